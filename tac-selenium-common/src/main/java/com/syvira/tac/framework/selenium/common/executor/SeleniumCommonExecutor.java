package com.syvira.tac.framework.selenium.common.executor;

import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.ExpressionResult;
import com.syvira.tac.common.dto.FailureDetail;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.ValidationLinkInfo;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.handler.IHtmlHandler;
import com.syvira.tac.framework.common.handler.IScreenshotHandler;
import com.syvira.tac.framework.common.util.FrameworkUtility;
import com.syvira.tac.framework.common.validation.IValidation;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumUtility;
import com.syvira.tac.framework.selenium.common.validation.AgentSideValidation;
import com.syvira.tac.framework.selenium.common.validation.CacheResetAction;
import com.syvira.tac.framework.selenium.common.validation.ContentValidation;
import com.syvira.tac.framework.selenium.common.validation.DetermineLanguageValidation;
import com.syvira.tac.framework.selenium.common.validation.DialogAction;
import com.syvira.tac.framework.selenium.common.validation.EditabilityValidation;
import com.syvira.tac.framework.selenium.common.validation.ErrorMessageValidation;
import com.syvira.tac.framework.selenium.common.validation.ExistenceValidation;
import com.syvira.tac.framework.selenium.common.validation.KeyboardMouseAction;
import com.syvira.tac.framework.selenium.common.validation.ProcessAttributeAction;
import com.syvira.tac.framework.selenium.common.validation.RepeatAction;
import com.syvira.tac.framework.selenium.common.validation.ReturnFromContextValidation;
import com.syvira.tac.framework.selenium.common.validation.SwitchToContextValidation;
import com.syvira.tac.framework.selenium.common.validation.SyncBrowserAction;
import com.syvira.tac.framework.selenium.common.validation.VisibilityValidation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * The Selenium side of the command loop: it opens or switches the browser of each step, enters
 * the test data of the step's attributes with their validations, and saves screenshots and page
 * sources. The concrete beans are the framework's SeleniumExecutor and the agent's SpyExecutor.
 */
public abstract class SeleniumCommonExecutor extends Executor implements IScreenshotHandler, IHtmlHandler {

	private static final Logger logger = LoggerFactory.getLogger(SeleniumCommonExecutor.class);

	private static final String MAIN_SEARCH_CONTEXT = "MAIN_SEARCH_CONTEXT";

	private static final String BLANK_PAGE = "about:blank";

	@Autowired
	protected BrowserControls browserControls;

	@Autowired
	protected SearchContextHandler scHandler;

	@Autowired
	protected SeleniumUtility seleniumUtility;

	@Autowired
	private SeleniumAttributeHandler seleniumAttributeHandler;

	@Autowired
	private BrowserWindowHandler browserWindowHandler;

	/**
	 * This bean as the container holds it, so that executeTestData passes through SeleniumAspect.
	 */
	@Autowired
	@Lazy
	private SeleniumCommonExecutor self;

	private Object currentTestDataValue;

	private Map<String, String> fieldIdentifierAttributes;

	private Map<ValidationType, IValidation> webValidators;

	@Override
	public void init() {
		seleniumUtility.setApplicationType(getTechnologyCode());
	}

	/**
	 * Wait and the test run / test case markers only continue the loop. SwitchTo moves the
	 * framework to another run execution (debug mode), a completed run ends the loop unless it ran
	 * in debug mode, and an aborted run or a shutdown ends it.
	 */
	@Override
	public ExecutorAction processsMessageCommand(AgentCommand command) throws Exception {
		ExecutorAction action = ExecutorAction.CONTINUE;
		if (AgentCommandMessage.FrameworkShutdown.equals(command.getMsg())) {
			action = ExecutorAction.TERMINATE;
		} else if (AgentCommandMessage.SwitchTo.equals(command.getMsg())) {
			int newId = CommonUtility.getInt(command.getData().get("newId"));
			logger.info("Switching from test run execution {} to {}", command.getData().get("oldId"), newId);
			agentClient.initTestRunProperties(newId, false);
			agentClient.restartLoggingAtSwitchingTestRun(newId);
		} else if (AgentTestRunExecutionPhase.TestRunCompleted.equals(command.getPhase())) {
			if (command.isDebugModeInd()) {
				agentClient.waitOnDebug(getFrameworkCode());
			} else {
				action = ExecutorAction.TERMINATE;
			}
		} else if (AgentTestRunExecutionPhase.TestRunAborted.equals(command.getPhase())) {
			agentClient.sendAbortConfirmation(String.valueOf(command.getTestRunExecutionId()));
			action = ExecutorAction.TERMINATE;
		}
		logger.info("Message {} ({}) : {}", command.getMsg(), command.getPhase(), action);
		return action;
	}

	/**
	 * A step naming a browser opens it at the environment's address when it is not open yet, and
	 * makes it the current one otherwise; a newly opened browser becomes the main window and the main
	 * search context.
	 */
	@Override
	public void extractTestStep(TestStep testStep) throws Exception {
		ExecutionPlan plan = testStep.getExecutionPlan();
		setSkipAllValidations(plan.isSkipAllValidations());
		setSkipStandardValidations(plan.isSkipStandardValidations());
		setCaptureScreenshot(plan.isCaptureScreenshot());
		if (plan.getBrowser() != null && browserControls.changeCurrentBrowser(plan.getBrowser(), getUrl(testStep))) {
			browserWindowHandler.setMainBrowser(browserControls.getDriver().getWindowHandle(), null);
			scHandler.clean();
			scHandler.pushSearchContext(browserControls.getDriver(), MAIN_SEARCH_CONTEXT, null);
		}
	}

	private String getUrl(TestStep testStep) {
		String url = testStep.getExecutionPlan().getEnvironmentName();
		if (CommonUtility.isEmpty(url)) {
			url = testStep.getEnvironmentName();
		}
		return CommonUtility.isEmpty(url) ? BLANK_PAGE : url;
	}

	@Override
	public void extractTestStepData(TestStepData data) throws Exception {
		List<Transaction> transactions = getOrJson().getTransactions();
		Transaction transaction = transactions == null ? null
				: transactions.stream().filter(t -> Objects.equals(t.getTransactionId(), data.getTransactionId()))
						.findFirst().orElse(null);
		setAttributes(transaction == null ? null : transaction.getAttributes());
		SeleniumLocator.clearWebElementCache();
	}

	/**
	 * Each test data entry of the step, in order: the validations at entry and before the
	 * attribute, the data entry with its attribute status sent to the agent, then the validations
	 * after it and at exit. A failing data entry ends the step after its status is sent.
	 */
	@Override
	public void performFrameworkOperationInternal(Transaction transaction, TestStepData testStepData)
			throws Exception {
		for (TestDataValidationInfo testData : testStepData.getTestData()) {
			Attribute attribute = transaction.getAttributes() == null ? null
					: transaction.getAttributes().stream().filter(a -> Objects.equals(a.getId(), testData.getAttributeId()))
							.findFirst().orElse(null);
			if (attribute == null) {
				logger.warn("Attribute {} of the test data is not in transaction {}", testData.getAttributeId(),
						transaction.getTransactionName());
				continue;
			}
			setCurrentAttribute(attribute);
			setCurrentSeq(testData.getSeq());
			currentAttributeStatus = null;
			fieldIdentifierAttributes = null;
			validate(testData.getEntry(), "entry");
			validate(testData.getBefore(), "before");
			if (isValidToExecuteTestData(testData)) {
				enterTestData(attribute, testData);
			}
			validate(testData.getAfter(), "after");
			validate(testData.getExit(), "exit");
		}
	}

	private void enterTestData(Attribute attribute, TestDataValidationInfo testData) {
		setPhase(FrameworkPhase.DATA_ENTRY);
		long startTime = System.currentTimeMillis();
		try {
			self.executeTestData(attribute, testData.getTestDataValue());
		} finally {
			AttributeStatus status = getCurrentAttributeStatus();
			Object errorMessage = AttributeStatus.FAIL.equals(status) ? getFailureDetail().getMessage() : null;
			agentClient.attributeStatus(status, attribute, startTime, System.currentTimeMillis(), errorMessage,
					testData.getSeq(), testData.getTestDataValue(), testData.isSecretValueInd(), 0, getParentActionId(),
					getTestRunExecutionId(), getCurrentIterator(), fieldIdentifierAttributes);
		}
	}

	private void validate(List<ValidationLinkInfo> links, String position) throws Exception {
		if (!CommonUtility.isEmpty(links)) {
			performValidation(links, position);
		}
	}

	/**
	 * Enters one test data value into the attribute's element.
	 */
	public void executeTestData(Attribute attribute, Object testData) {
		seleniumAttributeHandler.setData(attribute, testData, null);
	}

	@Override
	public void populateFinalStepResponse(ValidationStatus stepStatus, FailureDetail failureDetail) {
		setCompletedTime(FrameworkUtility.completedTime());
	}

	@Override
	public void populateValidationErrorDetails(String stepStatus) {
		getFrameworkStepResponse().setVerificationStatus(stepStatus);
	}

	/**
	 * Built once: the page-reading validations, the switch / return of context, the actions the
	 * framework carries out on the browser, and those the agent carries out by itself.
	 */
	@Override
	public Map<ValidationType, IValidation> getValidators() {
		if (webValidators == null) {
			Map<ValidationType, IValidation> map = new EnumMap<>(ValidationType.class);
			map.put(ValidationType.CONTENT, new ContentValidation(seleniumAttributeHandler));
			map.put(ValidationType.ERRORMESSAGE, new ErrorMessageValidation(seleniumAttributeHandler, this));
			map.put(ValidationType.VISIBILITY, new VisibilityValidation(seleniumAttributeHandler));
			map.put(ValidationType.EDITABILITY, new EditabilityValidation(seleniumAttributeHandler));
			map.put(ValidationType.EXISTENCE, new ExistenceValidation(seleniumAttributeHandler));
			map.put(ValidationType.DETERMINELANGUAGE, new DetermineLanguageValidation(seleniumAttributeHandler));
			map.put(ValidationType.SWITCHTOCONTEXT, new SwitchToContextValidation(seleniumAttributeHandler, this,
					browserControls, browserWindowHandler, scHandler));
			map.put(ValidationType.RETURNFROMCONTEXT,
					new ReturnFromContextValidation(seleniumAttributeHandler, browserWindowHandler, scHandler));
			map.put(ValidationType.KEYBOARDMOUSE, new KeyboardMouseAction(seleniumAttributeHandler, this, browserControls));
			map.put(ValidationType.PROCESSATTRIBUTES, new ProcessAttributeAction(seleniumAttributeHandler, this));
			map.put(ValidationType.DIALOGACTIONS, new DialogAction(seleniumAttributeHandler, this, browserControls));
			map.put(ValidationType.REPEATACTION, new RepeatAction(seleniumAttributeHandler, this));
			map.put(ValidationType.CACHERESETACTION, new CacheResetAction(seleniumAttributeHandler, this, browserControls));
			map.put(ValidationType.SYNCBROWSERACTION, new SyncBrowserAction(seleniumAttributeHandler, this, browserControls));
			IValidation agentSide = new AgentSideValidation();
			for (ValidationType type : new ValidationType[] { ValidationType.CHECKPOINTPERFORMANCE,
					ValidationType.FILEDOWNLOAD, ValidationType.WAIT, ValidationType.SETPARAMETERACTION,
					ValidationType.RUNAPROGRAMACTION, ValidationType.USERINPUTACTION,
					ValidationType.EXPORTPARAMETERACTION, ValidationType.IMPORTPARAMETERACTION,
					ValidationType.DQVACTIONS, ValidationType.HTTPTRIGGERTESTRUN,
					ValidationType.ENDTESTEXECUTIONACTION }) {
				map.put(type, agentSide);
			}
			webValidators = map;
		}
		return webValidators;
	}

	@Override
	public boolean isValidToExecuteTestData(TestDataValidationInfo testDataInformation) {
		return !CommonUtility.isEmpty(testDataInformation.getTestDataValue());
	}

	@Override
	public void stop() {
		try {
			browserControls.closeAllBrowser();
		} catch (Exception e) {
			logger.error("Error while closing the browsers", e);
		}
		browserControls.stop();
	}

	/**
	 * Field identifiers holding an input value (${input_value}) are resolved by the agent for the
	 * attribute and the current sequence; the identifier attributes it reports go with the
	 * attribute's status.
	 */
	@Override
	public List<List<FieldDetail>> convertIndentifierValuefromTestData(List<List<FieldDetail>> fields,
			Integer rowNumber) {
		if (fields != null) {
			for (List<FieldDetail> group : fields) {
				for (FieldDetail field : group) {
					if (field.containsInputValue()) {
						ExpressionResult result = agentClient.getFieldIdentifierExpressionValue(field.getOriginalValue(),
								rowNumber, getCurrentSeq());
						if (result != null && !result.hasError()) {
							field.setValue(result.getOutput());
							fieldIdentifierAttributes = result.getIdentifierAttributeValues();
						}
					}
				}
			}
		}
		return fields;
	}

	/**
	 * The page, or the attribute's element, as a PNG in the logs folder named after the reference;
	 * null without a browser.
	 */
	@Override
	public File saveScreenshot(String path, String filename, Attribute value) {
		WebDriver driver = browserControls.getDriverAndSuppressError();
		if (driver == null) {
			return null;
		}
		File screenshot = value != null
				? seleniumAttributeHandler.findWebElement(value, FrameworkPhase.VALIDATION).getScreenshotAs(OutputType.FILE)
				: ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
		File target = new File(agentClient.getLogsFolder(), filename + ".png");
		try {
			FileUtils.copyFile(screenshot, target);
		} catch (IOException e) {
			throw new TACException(e);
		}
		logger.info("[{}] Screenshot saved : {}", path, target);
		return target;
	}

	/**
	 * The page source as an HTML file in the logs folder named after the reference.
	 */
	@Override
	public void saveHtmlContent(String path, String comparisionType) {
		WebDriver driver = browserControls.getDriverAndSuppressError();
		if (driver != null) {
			File target = new File(agentClient.getLogsFolder(), comparisionType + ".html");
			try {
				FileUtils.writeStringToFile(target, driver.getPageSource(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new TACException(e);
			}
			logger.info("[{}] Page source saved : {}", path, target);
		}
	}

	public Object getCurrentTestDataValue() {
		return currentTestDataValue;
	}

	public void setCurrentTestDataValue(Object currentTestDataValue) {
		this.currentTestDataValue = currentTestDataValue;
	}

	/**
	 * The agent's translation of the text into the application's language (the text itself when
	 * it has none).
	 */
	public String translateTestData(String data) {
		if (CommonUtility.isEmpty(data) || getTransactionId() == null) {
			return data;
		}
		Map<String, String> translated = agentClient.getTranslatedValue(Collections.singletonList(data), getProjectId(),
				getTransactionId());
		String ret = translated == null ? null : translated.get(data);
		return ret == null ? data : ret;
	}

	/**
	 * The column name of the current attribute, or its name when it has none.
	 */
	public String getTransactionColumnName() {
		Attribute attribute = getCurrentAttribute();
		return attribute.getColumnName() != null ? attribute.getColumnName() : attribute.getName();
	}

	/**
	 * The title of the current page, null without a browser.
	 */
	public String getPagetTitleActualValue() {
		WebDriver driver = browserControls.getDriverAndSuppressError();
		return driver == null ? null : driver.getTitle();
	}
}
