package com.syvira.tac.agent.util;

import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.AttributeStatusDTOWrapper;
import com.syvira.tac.common.dto.ValidationStatusResultWrapper;
import com.syvira.tac.common.support.IAsyncUpdateDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Collects async update DTOs from a queue and sends them to the server in
 * batches grouped by DTO type.
 */
@Configurable
public class AsyncUpdaterThread extends Thread {

	public static final Logger logger = LoggerFactory.getLogger(AsyncUpdaterThread.class);

	@Autowired
	AgentService agentService;

	private volatile boolean exitFlag = false;

	/* This is the buckets to be used to collect the information */
	Map<Class<? extends IAsyncUpdateDTO>, List<IAsyncUpdateDTO>> bucket = new ConcurrentHashMap<>();

	/* This is counter status of the entries */
	Map<Class<? extends IAsyncUpdateDTO>, AtomicInteger> countMap = new ConcurrentHashMap<>();

	/* Queue of incoming update requests */
	BlockingQueue<IAsyncUpdateDTO> queue = new LinkedBlockingQueue<>();

	/* The executor hold the information about the agentId */
	AgentExecutor agentExecutor;

	private volatile Thread thread;

	public AsyncUpdaterThread(AgentExecutor agentExecutor) {
		this.agentExecutor = agentExecutor;
	}

	public void stopProcessing() {
		this.exitFlag = true;
		if (thread != null) {
			try {
				thread.join();
			} catch (Exception e) {
				logger.error("Error while joining the async updater.", e);
			}
		}

		logger.info("AsyncUpdaterThread - Stop signalled.");
	}

	/*
	 * This is for tracking the async update messages
	 */
	public void run() {
		// need id for tracking the execution and fetch the content using the ID
		LoadConfigFile.setAgentId(agentExecutor.getAgentId());
		// Recorded so stopProcessing can join this thread. Until run reaches here, stopProcessing
		// does not wait.
		thread = Thread.currentThread();
		while (true) {
			try {
				// A null poll means no item arrived within 300 ms, which is what triggers a flush,
				// so batches keep growing while items arrive less than 300 ms apart.
				IAsyncUpdateDTO dto = queue.poll(300, TimeUnit.MILLISECONDS);
				if (dto != null) {
					// insert into bucket
					bucket.computeIfAbsent(dto.getClass(), k -> new ArrayList<>()).add(dto);
					// The count covers only items still in the queue. Once moved into the bucket,
					// the item is tracked by its bucket key, which waitForPendingItems also
					// checks.
					decrementSize(dto);
				} else {
					if (bucket.size() != 0) {
						// Iterate over a copy of the keys, because removing from the bucket while
						// iterating its own key set would throw ConcurrentModificationException.
						Set<Class<? extends IAsyncUpdateDTO>> keys = new HashSet<>();
						keys.addAll(bucket.keySet());
						for (Class<? extends IAsyncUpdateDTO> keyClass : keys) {
							List<IAsyncUpdateDTO> list = bucket.get(keyClass);
							try {
								if (AttributeStatusDTOWrapper.class.isAssignableFrom(keyClass)) {
									agentService.sendAttributeStatus((List) list);
								} else if (ValidationStatusResultWrapper.class.isAssignableFrom(keyClass)) {
									agentService.sendValidationStatusResultRequest((List) list);
								}
								// Removed only after a successful send. A failed batch is logged
								// and then dropped by the clear below; it is not retried.
								bucket.remove(keyClass);
							} catch (Exception e) {
								logger.error("Error performing async update activity", e);
							}
						}
						bucket.clear();
					}
					// Exit only after stop is requested and the queue is drained, so items queued
					// before the stop are still sent.
					if (exitFlag && queue.isEmpty()) {
						logger.info("AsyncUpdaterThread - Stoped.");
						return;
					}
					// sleep for 1 sec and process the next data.
					TimeUnit.SECONDS.sleep(1);
				}
			} catch (Exception e) {
				logger.error("Error in Attribute Status", e);
			}
		}
	}

	private void incrementSize(IAsyncUpdateDTO obj) {
		countMap.computeIfAbsent(obj.getClass(), k -> new AtomicInteger(0)).incrementAndGet();
	}

	private void decrementSize(IAsyncUpdateDTO obj) {
		AtomicInteger integer = countMap.computeIfAbsent(obj.getClass(), k -> new AtomicInteger(0));
		if (integer.decrementAndGet() < 0) {
			logger.error("[DEVELOPER ERROR] The counter cannot be lesser than 0. Please validate.");
		}
	}

	/*
	 * This will add attribute status in queue
	 */
	public void addAttributeStatus(AttributeStatusDTO attribute, Integer testRunDetailId) throws InterruptedException {
		AttributeStatusDTOWrapper wrapper = new AttributeStatusDTOWrapper(testRunDetailId, attribute);
		// Count before enqueueing so the updater can never dequeue and decrement first, which
		// would drive the counter below zero.
		incrementSize(wrapper);
		queue.put(wrapper);
	}

	/*
	 * This will add validation result in queue
	 */
	public void addValidationStatusResult(Map<String, Object> saveValidationResult) throws InterruptedException {
		ValidationStatusResultWrapper wrapper = new ValidationStatusResultWrapper(saveValidationResult);
		incrementSize(wrapper);
		queue.put(wrapper);
	}

	/*
	 * This will wait until all the pending items of the given class are processed.
	 */
	public void waitForPendingItems(Class<? extends IAsyncUpdateDTO> dtoClass) {
		AtomicInteger integer = countMap.get(dtoClass);
		// Returns at once for a class that was never queued or has nothing pending.
		if (integer == null || (integer.get() == 0 && !bucket.containsKey(dtoClass))) {
			return;
		}
		// Waits with no timeout, polling every 50 ms. Interrupts are swallowed and the wait
		// continues.
		while (integer.get() != 0 || bucket.containsKey(dtoClass)) {
			try {
				TimeUnit.MILLISECONDS.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

}
