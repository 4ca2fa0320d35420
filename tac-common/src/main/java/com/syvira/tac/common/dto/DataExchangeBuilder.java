/*
 * Assembles DataExchange response envelopes that carry a status, either a single item or a
 * collection of items, and a list of messages, and wraps them in Spring ResponseEntity objects.
 * The outer builder collects those parts and sets them on a new envelope when build is called. The
 * nested item, items and message builders each fill one object in place and return that same
 * instance from build. Static helpers on the nested builders chain these steps: build the item or
 * collection, wrap it in an envelope, optionally append a message, and choose the HTTP status.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.DataExchangeMessageStatus;
import com.syvira.tac.common.enums.ExchangeStatus;
import com.syvira.tac.common.util.CommonUtility;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Fluent construction of the nested DataExchange envelope.
 */
public class DataExchangeBuilder<T> {
	private ExchangeStatus status;
	private DataExchangeItem<T> item;
	private DataExchangeItems<T> items;
	/**
	 * Starts as an empty list, so addMessage needs no null check and build always passes a
	 * non-null message list to the envelope.
	 */
	private List<DataExchangeMessage> messages = new ArrayList<DataExchangeMessage>();

	public DataExchangeBuilder<T> withStatus(ExchangeStatus status) {
		this.status = status;
		return this;
	}

	public DataExchangeBuilder<T> withItem(DataExchangeItem<T> item) {
		this.item = item;
		return this;
	}

	public DataExchangeBuilder<T> withItems(DataExchangeItems<T> items) {
		this.items = items;
		return this;
	}

	public DataExchangeBuilder<T> addMessage(DataExchangeMessage message) {
		this.messages.add(message);
		return this;
	}

	/**
	 * Each call creates a new envelope from the current fields. Item and items are set
	 * independently, so a caller can supply both, and any part never supplied stays null.
	 */
	public DataExchange<T> build() {
		DataExchange<T> dataExchange = new DataExchange<>();
		dataExchange.setStatus(this.status);
		dataExchange.setItem(this.item);
		dataExchange.setItems(this.items);
		dataExchange.setMessages(this.messages);
		return dataExchange;
	}

	public static class DataExchangeItemBuilder<T> {
		/**
		 * There is one item instance per builder: every setter mutates it and build returns that
		 * same object, so changes made after build show through the earlier result.
		 */
		private DataExchangeItem<T> item = new DataExchangeItem<T>();

		public DataExchangeItemBuilder<T> withMasterKey(MasterKey masterKey) {
			this.item.setMasterKey(masterKey);
			return this;
		}

		public DataExchangeItemBuilder<T> withData(T data) {
			this.item.setData(data);
			return this;
		}

		/**
		 * The parent list is created only on the first call, so an item that never receives a
		 * parent value keeps parentValues null rather than empty.
		 */
		public DataExchangeItemBuilder<T> addParentValue(ParentValueData parentValue) {
			if (this.item.getParentValues() == null) {
				this.item.setParentValues(new ArrayList<ParentValueData>());
			}
			this.item.getParentValues().add(parentValue);
			return this;
		}

		public DataExchangeItem<T> build() {
			return this.item;
		}

		/**
		 * Shared by the single-item helpers: wraps body in a fresh item with no master key or
		 * parent values, then in an envelope with the given status and an empty message list.
		 */
		private static <T> DataExchange<T> data(ExchangeStatus status, T body) {
			DataExchangeItem<T> item = new DataExchangeItemBuilder<T>().withData(body).build();
			return new DataExchangeBuilder<T>().withStatus(status).withItem(item).build();
		}

		public static <T> ResponseEntity<DataExchange<T>> getResponseEntity(T body, HttpStatus status) {
			return getResponseEntity(ExchangeStatus.SUCCESS, body, status);
		}

		public static <T> ResponseEntity<DataExchange<T>> getResponseEntity(ExchangeStatus eStatus, T body,
				HttpStatus status) {
			return new ResponseEntity<DataExchange<T>>(data(eStatus, body), status);
		}

		/**
		 * Always answers HTTP 200 with ExchangeStatus.SUCCESS, and only the appended message
		 * carries the given type, so ok(body, "saved", DataExchangeMessageStatus.WARN) still
		 * yields a successful envelope holding one WARN message.
		 */
		public static <T> ResponseEntity<DataExchange<T>> buildDataExchangeWithMessage(T body, String message,
				DataExchangeMessageStatus status) {
			DataExchange<T> dataExchange = data(ExchangeStatus.SUCCESS, body);
			DataExchangeMessage msg = new DataExchangeMessageBuilder().withMessage(message).withType(status).build();
			dataExchange.getMessages().add(msg);
			return ResponseEntity.ok(dataExchange);
		}

		public static <T> ResponseEntity<DataExchange<T>> ok(T body, String message) {
			return buildDataExchangeWithMessage(body, message, DataExchangeMessageStatus.SUCCESS);
		}

		public static <T> ResponseEntity<DataExchange<T>> ok(T body) {
			return ResponseEntity.ok(data(ExchangeStatus.SUCCESS, body));
		}

		public static <T> ResponseEntity<DataExchange<T>> ok(T body, String message, DataExchangeMessageStatus status) {
			return buildDataExchangeWithMessage(body, message, status);
		}

	}

	public static class DataExchangeItemsBuilder<T> {
		private DataExchangeItems<T> items = new DataExchangeItems<T>();

		public DataExchangeItemsBuilder<T> addItem(T item) {
			if (this.items.getData() == null) {
				this.items.setData(new ArrayList<T>());
			}
			this.items.getData().add(item);
			return this;
		}

		public DataExchangeItems<T> build() {
			return this.items;
		}

		/**
		 * Adds the list's elements one by one to a new collection. When CommonUtility.isEmpty
		 * reports the list empty, addItem is never called, so no data list is created here. For
		 * [a, b] with SUCCESS, the envelope carries items.data = [a, b] and no single item.
		 */
		private static <T> DataExchange<T> data(ExchangeStatus status, List<T> items) {
			DataExchangeItemsBuilder<T> builder = new DataExchangeItemsBuilder<T>();
			if (!CommonUtility.isEmpty(items)) {
				for (T item : items) {
					builder.addItem(item);
				}
			}
			return new DataExchangeBuilder<T>().withStatus(status).withItems(builder.build()).build();
		}

		public static <T> ResponseEntity<DataExchange<T>> getResponseEntity(List<T> body, HttpStatus status) {
			return getResponseEntity(ExchangeStatus.SUCCESS, body, status);
		}

		public static <T> ResponseEntity<DataExchange<T>> getResponseEntity(ExchangeStatus eStatus, List<T> body,
				HttpStatus status) {
			return new ResponseEntity<DataExchange<T>>(data(eStatus, body), status);
		}

		/**
		 * Unlike the single-item variant, the message type is fixed to SUCCESS; the envelope is
		 * built first and the message is appended afterwards.
		 */
		public static <T> ResponseEntity<DataExchange<T>> ok(List<T> body, String message) {
			DataExchangeMessage msg = new DataExchangeMessageBuilder().withMessage(message)
					.withType(DataExchangeMessageStatus.SUCCESS).build();
			DataExchange<T> dataExchange = data(ExchangeStatus.SUCCESS, body);
			dataExchange.getMessages().add(msg);
			return ResponseEntity.ok(dataExchange);
		}

		public static <T> ResponseEntity<DataExchange<T>> ok(List<T> body) {
			return ResponseEntity.ok(data(ExchangeStatus.SUCCESS, body));
		}
	}

	public static class DataExchangeMessageBuilder {
		private DataExchangeMessage message = new DataExchangeMessage();

		public DataExchangeMessageBuilder withField(String field) {
			this.message.setField(field);
			return this;
		}

		public DataExchangeMessageBuilder withMessage(String message) {
			this.message.setMessage(message);
			return this;
		}

		public DataExchangeMessageBuilder withType(DataExchangeMessageStatus type) {
			this.message.setType(type);
			return this;
		}

		public DataExchangeMessage build() {
			return this.message;
		}
	}

	public static <T> ResponseEntity<DataExchange<T>> ok(T body) {
		return DataExchangeBuilder.DataExchangeItemBuilder.ok(body);
	}

	/**
	 * Reports failure as HTTP 500 with ExchangeStatus.FAILURE and a single ERROR message; no item
	 * or collection is attached, so both stay null.
	 */
	public static <T> ResponseEntity<DataExchange<T>> error(String message) {
		DataExchangeMessage msg = new DataExchangeMessageBuilder().withMessage(message)
				.withType(DataExchangeMessageStatus.ERROR).build();
		DataExchange<T> ret = new DataExchangeBuilder<T>().withStatus(ExchangeStatus.FAILURE).addMessage(msg).build();
		return ResponseEntity.internalServerError().body(ret);
	}

	/**
	 * Same as the one-argument error, except that the message also names the field it refers to.
	 */
	public static <T> ResponseEntity<DataExchange<T>> error(String message, String field) {
		DataExchangeMessage msg = new DataExchangeMessageBuilder().withMessage(message).withField(field)
				.withType(DataExchangeMessageStatus.ERROR).build();
		DataExchange<T> ret = new DataExchangeBuilder<T>().withStatus(ExchangeStatus.FAILURE).addMessage(msg).build();
		return ResponseEntity.internalServerError().body(ret);
	}

	/**
	 * Returns only a WARN message, not a response; the caller must attach it to an envelope, for
	 * example with addMessage.
	 */
	public static <T> DataExchangeMessage warn(String message, String field) {
		return new DataExchangeMessageBuilder().withMessage(message).withField(field)
				.withType(DataExchangeMessageStatus.WARN).build();
	}

	public static <T> DataExchangeMessage info(String message, String field) {
		return new DataExchangeMessageBuilder().withMessage(message).withField(field)
				.withType(DataExchangeMessageStatus.INFO).build();
	}
}
