package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.HealingIdentification;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Helpers of the Selenium layer: replay type, staleness, identifier conversion for the page
 * script, and the waits an attribute asks for. Waits are in milliseconds and poll every 250 ms.
 */
@Component
public class SeleniumUtility {

	private static final Logger logger = LoggerFactory.getLogger(SeleniumUtility.class);

	private static final String REPLAY_TYPE = "tac:replaytype";

	private static final long POLL_INTERVAL = 250;

	@Autowired
	ApplicationContext context;

	@Autowired
	Executor executor;

	@Autowired
	SeleniumCommonExecutor seleniumExecutor;

	private String applicationType;

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * The attribute's maximum wait in milliseconds, -1 when it has none.
	 */
	public long getMaxWait(Attribute attribute) {
		return attribute.getMaxWaitInMilliSeconds();
	}

	/**
	 * An explicit replay flag on the attribute wins; otherwise the tac:replaytype locator of the
	 * identified group (the first when none was identified yet) decides.
	 */
	public boolean isReplayType(Attribute attribute) {
		Integer groupIndex = attribute.getIdentifiedGroupIndex() == null ? 0 : attribute.getIdentifiedGroupIndex();
		return attribute.isReplayType().orElseGet(() -> isReplayTypewithGroupIndex(attribute, groupIndex, false));
	}

	/**
	 * True when the group's tac:replaytype locator is blank or "true": the group is then located
	 * and driven through WebDriver instead of the page script. Without such a locator the default is
	 * returned.
	 */
	public boolean isReplayTypewithGroupIndex(Attribute attribute, Integer groupIndex, boolean defaultValue) {
		String value = attribute.getValueOfFieldType(REPLAY_TYPE, groupIndex);
		return value == null ? defaultValue : value.trim().isEmpty() || Boolean.parseBoolean(value.trim());
	}

	public boolean isStale(WebElement element) {
		WebElement raw = element instanceof WrapsElement ? ((WrapsElement) element).getWrappedElement() : element;
		try {
			raw.isEnabled();
			return false;
		} catch (StaleElementReferenceException e) {
			return true;
		}
	}

	/**
	 * Field identifiers or healing identifications as the plain maps the page script reads.
	 */
	public List<Map<String, Object>> castToSeleniumIdentifiers(List<?> identifiers) {
		ObjectMapper mapper = new ObjectMapper();
		List<Map<String, Object>> ret = new ArrayList<>();
		if (identifiers != null) {
			for (Object identifier : identifiers) {
				ret.add(mapper.convertValue(identifier, new TypeReference<Map<String, Object>>() {
				}));
			}
		}
		return ret;
	}

	public List<HealingIdentification> convertToHealingIdentification(List<Map<String, Object>> identifiers) {
		if (identifiers == null) {
			return new ArrayList<>();
		}
		return new ObjectMapper().convertValue(identifiers, new TypeReference<List<HealingIdentification>>() {
		});
	}

	public void waitForFixedTime(Attribute attribute) {
		logger.info("Waiting {} ms for attribute {}", attribute.getFixedWaitInMilliSeconds(), attribute.getName());
		sleep(attribute.getFixedWaitInMilliSeconds());
	}

	/**
	 * Waits up to the attribute's maximum wait for its elements; null when none appeared.
	 */
	public List<WebElement> waitForAttribute(Attribute attribute, boolean singleElement) {
		return pollForElements(attribute, singleElement, getMaxWait(attribute));
	}

	/**
	 * Waits the remaining time for the attribute's elements; null when none appeared or no time is
	 * left.
	 */
	public List<WebElement> attributeMaxWaitTime(Attribute attribute, long remainingTime, boolean singleElement) {
		return remainingTime > 0 ? pollForElements(attribute, singleElement, remainingTime) : null;
	}

	/**
	 * Waits up to the attribute's maximum wait for the attribute named by waitAttributeId: for its
	 * absence when the condition contains "not", otherwise for its presence (and the wait text, when
	 * one is given, in one of its elements).
	 */
	public void waitForOtherAttribute(Attribute attribute) {
		Attribute other = executor.getCurrentTransaction() == null ? null
				: executor.getCurrentTransaction().getAttributes().stream()
						.filter(a -> Objects.equals(a.getId(), attribute.getWaitAttributeId())).findFirst().orElse(null);
		if (other == null) {
			logger.warn("Attribute {} to wait for is not in the current transaction.", attribute.getWaitAttributeId());
			return;
		}
		boolean absence = attribute.getWaitAttributeCondition().toLowerCase().contains("not");
		String text = attribute.getWaitAttributeText();
		if (!CommonUtility.isEmpty(text) && attribute.getWaitAttributeTranslateInd()) {
			text = seleniumExecutor.translateTestData(text);
		}
		final String waitText = text;
		long end = System.currentTimeMillis() + getMaxWait(attribute);
		do {
			List<WebElement> found = findOnce(other, false);
			boolean present = !CommonUtility.isEmpty(found) && (CommonUtility.isEmpty(waitText)
					|| found.stream().anyMatch(e -> e.getText() != null && e.getText().contains(waitText)));
			if (present != absence) {
				return;
			}
			sleep(POLL_INTERVAL);
		} while (System.currentTimeMillis() < end);
		logger.warn("Wait condition '{}' on attribute {} was not met in time.", attribute.getWaitAttributeCondition(),
				other.getName());
	}

	public String getFieldIdentifierValue(List<FieldDetail> locators, String type) {
		return locators.stream().filter(l -> type.equalsIgnoreCase(l.getType())).map(FieldDetail::getValue).findFirst()
				.orElse(null);
	}

	private List<WebElement> pollForElements(Attribute attribute, boolean singleElement, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		do {
			List<WebElement> found = findOnce(attribute, singleElement);
			if (!CommonUtility.isEmpty(found)) {
				return found;
			}
			sleep(POLL_INTERVAL);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * One search without waits and without failing when nothing is found.
	 */
	private List<WebElement> findOnce(Attribute attribute, boolean singleElement) {
		SeleniumLocator.setWaitForAttribute(true);
		try {
			SeleniumLocator locator = (SeleniumLocator) context.getBean("seleniumLocator", attribute,
					FrameworkPhase.DATA_ENTRY);
			if (singleElement) {
				locator.getWebElement();
			}
			return locator.getWebElementsList();
		} catch (Exception e) {
			logger.debug("Attribute {} not found yet: {}", attribute.getName(), e.getMessage());
			return null;
		} finally {
			SeleniumLocator.setWaitForAttribute(false);
		}
	}

	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
