/*
 * Runs a list of linked validations and actions for the current step, passing each to the
 * IValidation registered for its ValidationType and reporting results to the agent through
 * IAgentClient. validate walks the links in order and gates each one on the current attribute
 * status, position and force flag. It then evaluates any validation condition and any chained
 * linked validation, by recursing into validate, before doValidation executes the link.
 * doValidation repeats a validation while the agent asks for a validation retry, and failIfInvalid
 * turns each reply into failure details, screenshots and HTML captures. State is shared through
 * the injected Executor: its execution order counter, current attribute and status, and failure
 * detail are read and written here, and a top-level call that completes stores the agent's next
 * action on it.
 */
package com.syvira.tac.framework.common.validation.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationLinkInfo;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.RetryAction;
import com.syvira.tac.common.enums.ScreenshotType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.RetryStepException;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.Watch;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.handler.IHtmlHandler;
import com.syvira.tac.framework.common.handler.IScreenshotHandler;
import com.syvira.tac.framework.common.util.ExecutionLogger;
import com.syvira.tac.framework.common.validation.IValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as FrameworkValidator; its only fields are the two injected collaborators
 * and the logger, so all progress lives in the executor and in the ValidationLinkInfo and
 * ValidationModel objects it mutates.
 */
@Component("FrameworkValidator")
public class Validator {

    /**
     * Provides the validation catalogue, the validator map keyed by ValidationType, the running
     * execution order counter and the current transaction, attribute and attribute status; it also
     * receives the next action and the failure details.
     */
    @Autowired
    Executor executor;

    /**
     * Remote side of every decision: it records actual statuses, evaluates validation conditions
     * and returns the next action after a top-level run.
     */
    @Autowired
    IAgentClient agentClient;

    private static final Logger logger = LoggerFactory.getLogger(Validator.class);

    /**
     * Maps the model's type code to a ValidationType with one override, so a CONTENT validation on
     * attribute -3 is looked up under ERRORMESSAGE in the validator map; every other combination
     * is returned unchanged.
     */
    private ValidationType getValidationType(ValidationModel currentValidation) {

        ValidationType validationType = ValidationType.getValidationType(currentValidation.getValidationType());

        // To support 'Error Message Validations'
        if (currentValidation.getAttributeId() != null
                && currentValidation.getAttributeId() == -3) {
            if (validationType.equals(ValidationType.CONTENT)) {
                validationType = ValidationType.ERRORMESSAGE;
            }
        }
        return validationType;
    }

    /**
     * Executes the given linked validations.
     *
     * @param validationLinkInfo
     * @param retry
     * @param parent             the parent validation
     * @param isChildValidation  'true' if this is the linked validation of another validation 'false' if regular
     *                           validation
     * @return
     * @throws Exception
     */
    public ValidationStatus validate(List<ValidationLinkInfo> validationLinkInfo, boolean retry, ValidationModel parent,
                                     boolean isChildValidation, String position, ValidationRequestWrapper requestWrapper) throws Exception {
        // Both the map and the later per-type lookup fail fast with a NullPointerException instead
        // of skipping the link, so every link that is not skipped needs a validator registered for
        // its type.
        Objects.requireNonNull(executor.getValidators(), "Validators were not found.");
        // Starts as FAIL and is only overwritten by doValidation or the repeat-action rules below,
        // so an empty list, or one where every link is skipped, returns FAIL; otherwise the most
        // recently assigned status is returned.
        ValidationStatus status = ValidationStatus.FAIL;
        // Read once per call, so pass screenshots for the whole loop follow the plan setting as it
        // was at the start.
        boolean isCaptureScreenShot = executor.getExecutionPlan().isCaptureScreenshot();
        logger.info("Skip All Validations: {}", executor.isSkipAllValidations());
        // Null for a top-level call; when linked validations run under a REPEATACTION parent, this
        // enables the success/failure overrides and the early return further down.
        ValidationType parentValidationType = parent == null ? null : ValidationType.getValidationType(parent.getValidationType());
        // Set only in top-level calls, once a link ends in a status whose configured action is
        // FAIL_TESTCASE; after that, remaining validations still run but the first action ends the
        // loop.
        boolean hasFailure = false;

        for (int i = 0; i < validationLinkInfo.size(); i++) {

            ValidationLinkInfo linkInfo = validationLinkInfo.get(i);
            // Each link takes the next number from the executor's shared counter before any skip
            // check, so skipped, gated and condition-false links still use up a number; e.g. with
            // the counter at 7 and three links they get 7, 8 and 9, the counter ends at 10, and
            // recursive linked-validation calls draw from the same counter.
            int currentExecutionOrder = executor.getExecutionOrder();
            linkInfo.setExecutionOrder(currentExecutionOrder);
            executor.setExecutionOrder(currentExecutionOrder+1);
            ValidationModel currentValidation = executor.getValidations().getNonErrMsgValidation(linkInfo.getValidationId());

            // A null from getNonErrMsgValidation is taken to mean an error message content
            // validation, which this loop does not run.
            if (currentValidation == null) {
                logger.info("[Ignoring] considering the validation is error message content validation. validationLinkId : {} , validationId : {} ", linkInfo.getValidationLinkId(), linkInfo.getValidationId());
                continue;
            }
            // Once a FAIL_TESTCASE outcome has been recorded, an item that is an action
            // (isValidation false) ends the loop, while further validations are still processed.
            if (hasFailure && !currentValidation.isValidation()) {
                logger.debug("Validation has failed. Can't execute Action and following validation in same position.validationLinkId : {}", linkInfo.getValidationLinkId());
                break;
            }
            ValidationType validationType = getValidationType(currentValidation);
            // find the corresponding validator for current validation
            IValidation validator = executor.getValidators().get(validationType);
            Objects.requireNonNull(validator, "Validator was not found for type : " + validationType);
            Watch validationWatch = new Watch();

            // Resolved outside the try so the later screenshot capture uses the same attribute;
            // null for validators that are not attribute based or when no attribute of the current
            // transaction matches.
            Attribute attribute = getAttributeForCurrentValidation(validator, currentValidation);

            try {
                // Gate for top-level links only: the link is skipped when it is not forced, the
                // position check fails, the attribute status is not PASS, either a status is set
                // or the current attribute is not a TRANSACTION, and it is not the case that the
                // status is FAIL with the perform indicator set. E.g. status FAIL, performInd
                // true, force false runs the link; status FAIL with performInd false skips it.
                // Links run with a parent always pass.
                if (parent == null && !validateValidationPosition(position, linkInfo.isForce()) && !linkInfo.isForce() &&
                        (executor.getCurrentAttributeStatus() != null || !executor.getCurrentAttribute().getTypeEnum().equals(BasicFieldType.TRANSACTION))
                        && (executor.getCurrentAttributeStatus() != AttributeStatus.FAIL || !linkInfo.isPerformInd())
                        && executor.getCurrentAttributeStatus() != AttributeStatus.PASS) {
                    // No status is assigned on this path, so status still holds FAIL or the
                    // previous link's result when the checks below run.
                    logger.info("Validation can't perform because current Attribute Status is :{} ", executor.getCurrentAttributeStatus());
                    ExecutionLogger.info(logger, "[FAIL] Validation \"{}\" can't performed, because current Attribute \"{}\" status is :{} ", currentValidation.getName(), executor.getCurrentAttribute().getName(), executor.getCurrentAttributeStatus());
                } else {
                    // Timing starts only on this branch, while the finally block stops the watch
                    // on every path.
                    validationWatch.start();
                    logger.info("=====> Performing {} validation for validation link id {}", validator.getClass().getName(), linkInfo.getValidationLinkId());

                    // handle "Perform Ind" case
                    if (executor.getCurrentAttributeStatus() == AttributeStatus.FAIL && linkInfo.isPerformInd() && attribute != null
                            && attribute.getName() != null) {
                        ExecutionLogger.info(logger, "Performing the validation '{}' even the Status of the Current Attribute \"{}\" is \"FAIL\". Ignoring Attribute failure, Because perform validation \"when test data is given\" is given.", currentValidation.getName(), attribute.getName());
                    }

                    /**
                     * Evaluate validation condition
                     */
                    if (!CommonUtility.isEmpty(currentValidation.getValidationCondition())) {
                        // Build the validation request.
                        boolean evaluationResult = evaluateValidationCondition(currentValidation, buildValidationRequest(validator, currentValidation, new ValidationRequestWrapper(), parent, isChildValidation, linkInfo));
                        // The condition goes to the agent in a request built from a fresh wrapper,
                        // separate from the one doValidation builds. A false result skips the link
                        // through continue, which still runs the finally block but bypasses the
                        // repeat-action overrides, hasFailure, the screenshot and the loop-ending
                        // checks for this link.
                        if (!evaluationResult) {
                            ExecutionLogger.info(logger, "[FAIL] Skipped validation '{}' of type {}, due to the validation condition '{}' is evaluated as false.", currentValidation.getName(), currentValidation.getValidationType(), currentValidation.getValidationCondition());
                            logger.debug("Conditionally skipping the {} validation ( validation link id {})  as validation condition evaluated as false.", validator.getClass().getName(), linkInfo.getValidationLinkId());
                            continue;
                        }
                    } else {
                        logger.debug("No validation condition is provided.");
                    }

                    // A chained validation runs first by recursing into validate with this
                    // validation as parent; unless it returns PASS, this link is skipped the same
                    // way as a false condition.
                    if (!doLinkedValidation(currentValidation, position)) {
                        logger.debug("Skipping the current validation as the linked validation got failed");
                        continue;
                    }
                    // Only this call produces a fresh status; it can throw RetryStepException or
                    // TACException out of the whole loop, after the finally block has logged the
                    // timing.
                    status = doValidation(validator, currentValidation, attribute, retry, parent, isChildValidation, linkInfo);
                }

                // set status as fail , if fail on success is true
                if (ValidationType.REPEATACTION.equals(parentValidationType) && currentValidation.getActionOnSuccessEnum()
                        .equals(ActionOnValidationFailure.FAIL_TESTCASE)) {
                    // Under a REPEATACTION parent, a link set to fail the testcase on success is
                    // forced to FAIL whatever it returned, and the message is copied into the
                    // caller's request when one was given.
                    status = ValidationStatus.FAIL;
                    logger.info("Action on Success is 'Fail testcase' , so setting status as fail for linked validation : {}", currentValidation.getValidationId());
                    String message = String.format("[FAIL] Failing linked validation : %s, because fail on success is enabled.",
                            currentValidation.getName());
                    ExecutionLogger.info(logger, message);
                    setFailureMessageInValidationRequest(requestWrapper, message);
                }

                if (ValidationType.REPEATACTION.equals(parentValidationType) && currentValidation.getActionOnFailureEnum()
                        .equals(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE) && ValidationStatus.FAIL == status) {
                    // Checked after the override above, so a forced FAIL is turned back into PASS
                    // when the failure action is DO_NOT_FAIL_TESTCASE; e.g. success action
                    // FAIL_TESTCASE with failure action DO_NOT_FAIL_TESTCASE turns any result into
                    // PASS.
                    status = ValidationStatus.PASS;
                    String message = "Status of the Linked Validation is marked as 'Pass'. Because, Action on Failure is 'Do Not Fail Testcase'.";
                    logger.info("Action on Failure is 'Do Not Fail' , so setting status as pass for linked validation : {}", currentValidation.getValidationId());
                    ExecutionLogger.info(logger, message);
                    setFailureMessageInValidationRequest(requestWrapper, message);
                }
                // Only top-level links set the flag: a FAIL whose failure action is FAIL_TESTCASE,
                // or a PASS whose success action is FAIL_TESTCASE.
                if (parent == null && ((ValidationStatus.FAIL.equals(status) &&
                        currentValidation.getActionOnFailureEnum().equals(ActionOnValidationFailure.FAIL_TESTCASE)) ||
                        (ValidationStatus.PASS.equals(status) &&
                                currentValidation.getActionOnSuccessEnum().equals(ActionOnValidationFailure.FAIL_TESTCASE)))) {
                    hasFailure = true;

                }
            } finally {
                // Runs on normal completion, on continue and on exceptions, so each link that
                // reaches the try logs its final status and elapsed time.
                validationWatch.stop();
                logger.info("=====> [{}] Performed {} validation for validation link id {}. Validation Time taken : {}", status, validator.getClass().getName(),
                            linkInfo.getValidationLinkId(), validationWatch.getElapsedTime());
            }
            /**
             * Capture the screen shot
             */
            if (ValidationStatus.PASS.equals(status) && isCaptureScreenShot) {
                // Passing links are captured here when the execution plan asks for screenshots;
                // failures are captured in failIfInvalid, when retry handling is on, according to
                // the validation's own screenshot flags.
                captureScreenShot(status, currentValidation, attribute);
            }

            // Stop the repeat action iteration once a linked validation fails
            if (parentValidationType != null && ValidationType.REPEATACTION.equals(parentValidationType) && status.equals(ValidationStatus.FAIL)) {
                // A failing link under a REPEATACTION parent returns at once, so the remaining
                // links of that iteration do not run and the caller sees FAIL.
                return status;
            } else {
                // Same stop rule as the check at the top of the loop, applied after the current
                // link, so an action that itself set hasFailure also ends the loop.
                if (parent == null && hasFailure && !currentValidation.isValidation()) {
                    logger.debug("Validation has failed. Can't execute Action and following validation in same position.validationLinkId : {}", linkInfo.getValidationLinkId());
                    break;
                }
            }
        }

        if (parent == null) {
            // Only the outermost call asks the agent what to do next, so recursive
            // linked-validation runs do not overwrite the executor's action on failure.
            getNextAction();
        }
        return status;
    }

    /**
     * Linked runs started by doLinkedValidation pass a null wrapper, so there is nothing to
     * annotate and the message only reaches the execution log.
     */
    private void setFailureMessageInValidationRequest(ValidationRequestWrapper requestWrapper, String message) {
        if (requestWrapper != null) {
            requestWrapper.getValidationRequest().setFailureMessage(message);
        }
    }

    /**
     * Saves a page screenshot, an element screenshot or both, depending on the validation's flags;
     * nothing is saved unless the executor implements IScreenshotHandler and a status is given.
     * Any exception is logged and swallowed, so screenshot problems never change the validation
     * result.
     */
    private void captureScreenShot(ValidationStatus status, ValidationModel currentValidation, Attribute attribute) {

        try {
            // Capture the screen shot and keep it in the screenshot storage
            String type = currentValidation.isValidation() ? "Validation" : "Action";

            List<String> types = new ArrayList<>();
            if (currentValidation.isEntirePage())
                types.add(ScreenshotType.PAGE.getTypeName());
            if (currentValidation.isCaptureAttribute())
                types.add(ScreenshotType.ELEMENT.getTypeName());

            for (String screenshotType : types) {
                // The reference joins kind, test run validation id and screenshot type name, e.g.
                // Validation-15-<type name>, or Validation-15-Retry_2-<type name> when the retry
                // count is 2; failIfInvalid copies both values onto the model.
                String reference = type + "-" + currentValidation.getTestRunValidationId() + "-" + screenshotType;
                if (currentValidation.getValidationRetryCount() > 0)
                    reference = type + "-" + currentValidation.getTestRunValidationId() + "-Retry_" + currentValidation.getValidationRetryCount() + "-" + screenshotType;

                // Only the element screenshot receives the attribute; the page screenshot is taken
                // with a null attribute.
                if (executor instanceof IScreenshotHandler && status != null)
                    ((IScreenshotHandler) executor).saveScreenshot(status.name(), reference,
                            ScreenshotType.ELEMENT.getTypeName().equals(screenshotType) ? attribute : null);
            }
        } catch (Exception e) {
            logger.error("Error occurred while saving screenshot : ", e);
        }
    }

    /**
     * Getting status of validation without handling of 'retry with step' exception
     *
     * @param validator
     * @param currentValidation        'currentValidation'
     * @param attribute                the attribute against which the 'currentValidation' is to be performed
     * @param retry                    'true' to run the post validation and retry handling, otherwise 'false'
     * @param parent                   the parent validation of the 'currentValidation'
     * @param isChildValidation        'true' if this is the linked validation of another validation 'false' if regular
     *                                 validation
     * @param linkInfo
     * @return
     * @throws Exception
     */
    private ValidationStatus doValidation(IValidation validator, ValidationModel currentValidation, Attribute attribute, boolean retry, ValidationModel parent,
                                          boolean isChildValidation, ValidationLinkInfo linkInfo) throws Exception {
        // Each pass of the loop runs the validator, reports to the agent and, when retry handling
        // is on, asks doRetry whether to repeat; the loop ends when doRetry returns false, and the
        // status of the last pass is returned.
        boolean retryValidation = false;
        ValidationStatus status = null;
        FrameworkValidationEntity validationEntity = null;

        ValidationType parentValidationType = parent == null ? null : ValidationType.getValidationType(parent.getValidationType());
        // Calling validator's validation
        int i = 0;
        try {
            do {
                // Taken before execute so the reported start time covers the validator's own work.
                String startTime = String.valueOf(System.currentTimeMillis());
                // Build the validation request.
                ValidationRequestWrapper requestWrapper = new ValidationRequestWrapper();
                // Only a null or FRAMEWORK execute location runs the validator here; other
                // validations are reported from a newly created wrapper.
                if (currentValidation.getExecuteAt() == null || ExecuteAt.FRAMEWORK.equals(currentValidation.getExecuteAt())) {
                    requestWrapper = validator.execute(currentValidation, attribute);
                }
                // The request is rebuilt from the new wrapper on every pass, so a retry pass picks
                // up the test run validation id that the previous pass stored on linkInfo.
                validationEntity = buildValidationRequest(validator, currentValidation, requestWrapper, parent, isChildValidation, linkInfo);
                if (attribute != null && attribute.getName() != null) {
                    validationEntity.setAssociateAttributeName(attribute.getName());
                }
                validationEntity.setStartTime(startTime);

                // Make actual status call to the agent
                validationEntity = agentClient.validationActualStatus(currentValidation, validationEntity);
                // Retry logic
                if (retry) {
                    // postValidation sees the entity as the agent returned it; doRetry then asks
                    // for another pass, returns normally, or throws RetryStepException for a step
                    // retry or TACException for an unknown retry action.
                    validator.postValidation(currentValidation, attribute, validationEntity);
                    retryValidation = doRetry(validationEntity, currentValidation);
                    // Set the testRunValidationId for transaction if validation is repeat action
                    if (parentValidationType != null && ValidationType.REPEATACTION.equals(parentValidationType) && retryValidation) {
                        // For a retried child of a repeat action, the agent's response status is
                        // read as a JSON string holding a test run validation id, e.g. a response
                        // of "42" puts 42 on linkInfo; a non-numeric value raises
                        // NumberFormatException.
                        String id = new ObjectMapper().readValue(validationEntity.getResponseStatus(), String.class);
                        linkInfo.setTestRunValidationId(Integer.valueOf(id));
                        logger.info("Test Run Validation Id : {} set to transaction validation : {}, repeat action validation : {}", id, linkInfo.getValidationId(), parent);
                    }
                    // Runs on every pass, not only the last, so each attempt updates the model's
                    // ids and may capture screenshots, HTML and failure details.
                    failIfInvalid(retryValidation, attribute, validationEntity, currentValidation, parent);
                }
                status = validationEntity.getStatus();
                requestWrapper.setValidationRequest(validationEntity);
                try {
                    // The retry counter i is passed through logValidationAndActionDetails so the
                    // log shows which attempt this is; errors while logging are only logged and
                    // never stop the retry loop.
                    i = logValidationAndActionDetails(currentValidation, requestWrapper, i, retry);
                } catch (Exception e) {
                    logger.error("Exception occured while logging - {}", e.getMessage());
                }
            } while (retryValidation);
        } catch (RetryStepException e) {
            // On a step retry, failure handling still runs for everything except a REPEATACTION
            // validation, using the retry flag left by the previous pass, and the exception is
            // rethrown to the caller.
            ExecutionLogger.info(logger, "Exception occurred while RetryStepExecution");
            if (!ValidationType.REPEATACTION.equals(getValidationType(currentValidation)))
                failIfInvalid(retryValidation, attribute, validationEntity, currentValidation, parent);
            throw e;
        }
        return status;
    }

    /**
     * Writes one execution log line per attempt: the validator's own log text plus a note on what
     * happens next. Returns the counter for the next pass, which is incremented only for a FAIL
     * when a retry count is configured.
     */
    private int logValidationAndActionDetails(ValidationModel currentValidation, ValidationRequestWrapper requestWrapper, int i, boolean retry) {
        ValidationType validationType = getValidationType(currentValidation);
        IValidation validator = executor.getValidators().get(validationType);
        FrameworkValidationEntity validationEntity = requestWrapper.getValidationRequest();
        Objects.requireNonNull(validator, "Validator was not found for type : " + validationType);
        ValidationStatus status = validationEntity.getStatus();
        String validationLog = "";
        String iterationMsg = "";
        validationLog = validator.getValidationLog(requestWrapper, currentValidation);

        if (retry) {
            Map<String, Object> currentValidationRetryObject = currentValidation.getRetry();
            // The configured number of retries is read from the retry map under "times"; without
            // it the branches below only describe the configured action.
            Object count = currentValidationRetryObject != null ? currentValidationRetryObject.get("times") : null;

            ActionOnValidationFailure actionOnFailureEnum = currentValidation.getActionOnFailureEnum();
            ActionOnValidationFailure actionOnSuccessEnum = currentValidation.getActionOnSuccessEnum();
            if (ValidationStatus.FAIL == status && count != null) {
                // validation status is fail and count is present

                iterationMsg = String.format("Retrying %s of %s.", i, count);

                // count is compared with equals against the boxed counter, so a count stored as
                // another numeric type such as Long never matches; e.g. with times 2 and repeated
                // failures the log shows "Retrying 0 of 2.", "Retrying 1 of 2." and then "Retrying
                // 2 of 2." followed by the failure action.
                if (count.equals(i)) {
                    if (currentValidation.getActionOnFailureEnum().equals(ActionOnValidationFailure.FAIL_TESTCASE)) {
                        iterationMsg += " Failing \"" + currentValidation.getName() + "\".";
                    } else if (actionOnFailureEnum.equals(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE)) {
                        iterationMsg += " Ignoring this failure.";
                    } else if (ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.FAIL_TESTCASE)) {
                        iterationMsg += " Failing '" + currentValidation.getName() + "'. because fail on success is enabled.";
                    } else if (actionOnFailureEnum.equals(ActionOnValidationFailure.SKIP_STEP) || (ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.SKIP_STEP))) {
                        iterationMsg += " Skipping the current step.";
                    } else if (actionOnFailureEnum.equals(ActionOnValidationFailure.SKIP_TESTCASE) || ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.SKIP_TESTCASE)) {
                        iterationMsg += " Skipped the testcase.";
                    }
                }
                i++;
            } else if (ValidationStatus.FAIL == status && actionOnFailureEnum.equals(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE)) {
                //Validation status is FAIL and Do not Fail
                iterationMsg += "Ignoring this failure.";
            } else if (ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.FAIL_TESTCASE)) {
                //Validation status is PASS, and Fail if success is true
                iterationMsg += "Failing \"" + currentValidation.getName() + "\". because fail on success is enabled.";
            } else if (ValidationStatus.FAIL == status && actionOnFailureEnum.equals(ActionOnValidationFailure.SKIP_STEP) ||
                    ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.SKIP_STEP)
            ) {
                //Action for the current status is SKIP STEP
                iterationMsg += "Skipping the current step.";
            } else if (ValidationStatus.FAIL == status && actionOnFailureEnum.equals(ActionOnValidationFailure.SKIP_TESTCASE) ||
                    ValidationStatus.PASS == status && actionOnSuccessEnum.equals(ActionOnValidationFailure.SKIP_TESTCASE)) {
                iterationMsg += " Skipped the testcase.";
            }

        }
        // Also logged when retry is off, in which case only the validator's log text is written.
        ExecutionLogger.info(logger, String.format("%s %s", validationLog, iterationMsg));
        return i;
    }

    /**
     * Do validation for link validation
     *
     * @param currentValidation
     * @return 'true' if the validation is 'SUCCESS' else 'false' the validation is 'FAILED'
     * @throws Exception
     */
    private boolean doLinkedValidation(ValidationModel currentValidation, String position) throws Exception {
        // Runs the single validation referenced by getLinkedValidations, where 0 means none, as a
        // child of the current one with retry handling on and no request wrapper, so it goes
        // through the full validate loop including its own condition and chained validations.
        boolean isValidationSuccess = true;
        if (currentValidation.getLinkedValidations() != 0) {
            logger.info("Performing linked validation of current validation.");
            List<ValidationLinkInfo> linkedValidations = new ArrayList<>();
            linkedValidations.add(new ValidationLinkInfo(0, currentValidation.getLinkedValidations(), false));
            ValidationStatus validationStatus = validate(linkedValidations, true, currentValidation, true, position, null);
            // Any result other than PASS, including one forced by the repeat-action rules, counts
            // as failure.
            isValidationSuccess = ValidationStatus.PASS == validationStatus;
            logger.info("Linked Validation status : {}", validationStatus);
        } else {
            logger.debug("No validation linked to current validation / action");
        }
        return isValidationSuccess;
    }

    private Attribute getAttributeForCurrentValidation(IValidation validator, ValidationModel currentValidation) {
        Attribute attribute = null;
        // The lookup searches only the current transaction's attributes; a null attribute id
        // matches nothing and yields null.
        if (validator.isAttributeBasedValidation()) {
            // attribute id -1 refers to the current attribute
            attribute = getAttribute(executor.getCurrentTransaction().getAttributes(), currentValidation.getAttributeId() != null && currentValidation.getAttributeId() == -1 ? executor.getCurrentAttribute().getId() : currentValidation.getAttributeId());
            logger.debug("Attribute for this validation : {}", attribute);
        } else {
            logger.debug("This validation is not attribute based.");
        }
        return attribute;
    }

    /**
     * Returns the first attribute whose id equals attributeId by int value, or null when
     * attributeId is null or nothing matches.
     */
    private Attribute getAttribute(List<Attribute> attributes, Integer attributeId) {
        return attributes.stream()
                .filter(e -> attributeId != null && (e.getId()).intValue() == attributeId.intValue())
                .findFirst().orElse(null);
    }

    /**
     * Checks whether the validation can be performed while the current attribute has no status: only if it is
     * forced or the position is not 'after'.
     *
     * @param position
     * @param isForce
     * @return
     */
    private boolean validateValidationPosition(String position, boolean isForce) {
        // True only while the current attribute has no status yet; position is then compared with
        // "after" only when the link is not forced, so a non-null position is needed on that path.
        return executor.getCurrentAttributeStatus() == null && (isForce || !position.equals("after"));
    }

    /**
     * Stores the agent's next action on the executor; a missing answer defaults to FAIL_TESTCASE,
     * so the testcase is failed.
     */
    private void getNextAction() throws IOException {
        ActionOnValidationFailure action = agentClient.getNextActionAfterValidation();
        if (action != null) {
            executor.setActionOnFailure(action);
            logger.info("Next action after {} validation : {}", executor.getValidationPosition(), action);
        } else {
            executor.setActionOnFailure(ActionOnValidationFailure.FAIL_TESTCASE);
            logger.error("Next action after validation was not received from agent. Failing the testcase.");

        }
    }

    /**
     * @param validationEntity
     * @param validationModel
     * @return
     * @throws RetryStepException if validation status is fail and the retry action send by the agent is "STEP"
     * @throws TACException       if validation status is fail and the retry action is unknown
     */
    private boolean doRetry(FrameworkValidationEntity validationEntity, ValidationModel validationModel) throws RetryStepException {
        // Decides whether doValidation loops again: only a FAIL with the agent's retry action
        // VALIDATION returns true. A null status, PASS, any other status, or a FAIL with no retry
        // action returns false; STEP throws RetryStepException and any other retry action throws
        // TACException.
        boolean retryValidation = false;
        ValidationStatus status = validationEntity.getStatus();
        if (status == null) {
            return retryValidation;
        }
        if (ValidationStatus.PASS == status) {
            logger.info("Validation - {} : Pass. Moving to Next Validation or Transaction Activity", validationModel.getValidationType());
        } else if (ValidationStatus.FAIL == status) {
            logger.info("Validation - {} : Fail. Skipped the Validation or Transaction Activity", validationModel.getValidationType());
            RetryAction retryAction = RetryAction.get(validationEntity.getRetryValidation());
            if (retryAction == null) {
                logger.debug("No retry action provided by agent for validationLinkId : {}", validationEntity.getValidationLinkId());
            } else if (retryAction.equals(RetryAction.VALIDATION)) {
                logger.info("[Retry] Retrying {} validation once again. ValidationLinkId : {}", validationModel.getValidationType(), validationEntity.getValidationLinkId());
                retryValidation = true;
            } else if (retryAction.equals(RetryAction.STEP)) {
                logger.info("[Retry] Retrying step once again. Caused by validationLinkId : {}", validationEntity.getValidationLinkId());
                throw new RetryStepException("Retrying step");
            } else
                throw new TACException("Unknown retry action : " + retryAction);
        }
        return retryValidation;
    }

    /**
     * Fills the wrapper's own request entity in place and returns that same object, so the wrapper
     * and the returned entity share every value set here: executor context (position, transaction,
     * current attribute, sequence), link data (ids, force, execution order) and model settings.
     */
    private FrameworkValidationEntity buildValidationRequest(IValidation validator, ValidationModel validationModel, ValidationRequestWrapper wrapper, ValidationModel parent,
                                                             boolean isChildValidation, ValidationLinkInfo linkInfo) {
        FrameworkValidationEntity validationRequest = wrapper.getValidationRequest();
        validationRequest.setValidationPosition(executor.getValidationPosition());
        validationRequest.setTransactionId(executor.getTransactionId());
        validationRequest.setValidationLinkId(linkInfo.getValidationLinkId());
        validationRequest.setTestRunValidationId(linkInfo.getTestRunValidationId());
        validationRequest.setValidationStatusId(validationModel.getValidationId());
        validationRequest.setComparisonType(validationModel.getComparisonType());
        validationRequest.setChildValidation(isChildValidation);
        validationRequest.setPositionAttributeName(executor.getCurrentAttribute().getName());
        validationRequest.setPositionAttributeId(executor.getCurrentAttribute().getId());
        validationRequest.setForce(linkInfo.isForce());
        validationRequest.setCurrentSeqId(executor.getCurrentSeq());

        validationRequest.setExecutionOrder(linkInfo.getExecutionOrder());


        ValidationType parentValidationType = parent == null ? null : ValidationType.getValidationType(parent.getValidationType());
        // Children of a REPEATACTION parent carry its current iterator, which failIfInvalid later
        // quotes as the row number in failure messages.
        if (ValidationType.REPEATACTION.equals(parentValidationType) && parent.getIterator() != null)
            validationRequest.setCurrentIterator(parent.getIterator());

        if (parent != null && parent.getValidationId() != null) {
            validationRequest.setParentActionId(parent.getValidationId());
        }

        // Validators with several actual values send the whole list; otherwise only the first
        // actual is used, and an empty list leaves the value unset.
        if (validator.hasMultipleActualValue()) {
            validationRequest.setValue(wrapper.getActuals());
        } else {
            if (!wrapper.getActuals().isEmpty()) {
                // For an action executed by the framework, the first actual is status text that is
                // parsed into the request status, and the entity's actual value, when present,
                // becomes its value.
                if (!validationModel.isValidation() && ExecuteAt.FRAMEWORK.equals(validationModel.getExecuteAt())) {
                    String statusString = wrapper.getActuals().get(0).toString();
                    validationRequest.setStatus(ValidationStatus.getValidationStatus(statusString));
                    if (wrapper.getValidationRequest() != null && wrapper.getValidationRequest().getActualValue() != null) {
                        validationRequest.setValue(wrapper.getValidationRequest().getActualValue());
                    }
                } else {
                    validationRequest.setValue(wrapper.getActuals().get(0));
                }
            }
        }
        // Failure and success actions travel as the model's raw codes; failIfInvalid compares the
        // success code with "f" when deciding whether to fail on success.
        validationRequest.setActionOnValidationFailure(validationModel.getActionOnFailure());
        validationRequest.setActionOnValidationSuccess(validationModel.getActionOnSuccess());
        validationRequest.setProtectedAttributeInd(validationModel.isProtectedAttributeInd());
        validationRequest.setSecretValueInd(validationModel.isSecretValueInd());
        return validationRequest;
    }

    /**
     * Evaluate validation condition
     *
     * @param request
     * @return Agent evaluation status - 'true' if the validation can be proceeded, 'false' if the validation can be skipped.
     * @throws TACException if the agent could not evaluate the condition
     */
    private boolean evaluateValidationCondition(ValidationModel currentValidation, FrameworkValidationEntity request) {
        // Only a response of PROCEED, in any letter case, lets the validation run. Any other
        // non-null response is reported to the agent as NOT_EXECUTED and returns false, while a
        // null or "error" response is reported as ERROR and aborts with TACException.
        boolean ret = false;
        String response = agentClient.evaluateValidationCondition(request);
        if (response != null && !response.equals("error")) {
            ret = "PROCEED".equalsIgnoreCase(response);
            if (!ret) {
                updateStatusParameterValue(currentValidation, request, ValidationStatus.NOT_EXECUTED);
            }
        } else {
            logger.error("Unable to evaluate the validation condition in the agent. Failing the test case.");
            updateStatusParameterValue(currentValidation, request, ValidationStatus.ERROR);
            throw new TACException("Test Error");
        }
        return ret;
    }

    /**
     * Records a status for a validation that did not run normally by posting the request back to
     * the agent; a JSON processing failure is rethrown unchecked as TACException.
     */
    private void updateStatusParameterValue(ValidationModel currentValidation, FrameworkValidationEntity request, ValidationStatus status) {
        try {
            request.setStatus(status);
            agentClient.validationActualStatus(currentValidation, request);
        } catch (JsonProcessingException e) {
            throw new TACException(e);
        }
    }

    /**
     * Turns a reported result into side effects. It copies the agent's test run validation id and,
     * during a retry, its retry count onto the model, and captures screenshots and HTML according
     * to the validation's flags. For non-passing or fail-on-success results it writes a message
     * and message code into the executor's failure detail, while a PASS without success code "f"
     * writes none.
     */
    private void failIfInvalid(boolean retryValidation, Attribute attribute, FrameworkValidationEntity validationEntity, ValidationModel validation, ValidationModel parent) {
        int id = attribute != null ? attribute.getId() : 0;
        String name = attribute != null ? attribute.getName() : null;
        ValidationType validationType = ValidationType.getValidationType(validation.getValidationType());
        ValidationType parentValidationType = parent != null ? ValidationType.getValidationType(parent.getValidationType()) : null;
        ValidationStatus status = validationEntity.getStatus();

        /**
         * Set the test run validation Id to the validation model
         */
        validation.setTestRunValidationId(validationEntity.getTestRunValidationId());
        // The retry count is copied only while another pass is coming, so later screenshot
        // references for this validation carry the Retry_ part once the count is above zero.
        if (retryValidation)
            validation.setValidationRetryCount(validationEntity.getCurrentValidationRetryCount());

        // Capture the screenshot based on the screenshot settings of the validation.
        if (((validation.isFailScreenshot() || validation.isRetryScreenshot()) && ValidationStatus.FAIL == status) ||
                (validation.isPassScreenshot() && ValidationStatus.PASS == status)) {
            // Retry screenshots are treated like fail screenshots: either flag captures a FAIL,
            // the pass flag captures a PASS, and other statuses capture nothing here.
            captureScreenShot(status, validation, attribute);
        }

        // Capture HTMl content, if validation is failed.
        if (ValidationStatus.PASS != status) {
            // Entered for any non-PASS status, a null one included, but the save call itself needs
            // a status, so a null status ends up saving nothing.
            boolean saveHtml = true;
            String validationId = CommonUtility.getAsString(validationEntity.getValidationStatusId());
            String type = validation.isValidation() ? "Validation" : "Action";
            // A status id containing abort or failure is never saved; otherwise every non-word
            // character is stripped and the rest must parse as an int, e.g. a quoted 42 becomes 42
            // and is saved as Validation-42, while an id that still has letters is not saved. A
            // null id skips this check and the reference ends in null.
            if (validationId != null) {
                if (!validationId.contains("abort") && !validationId.contains("failure")) {
                    validationId = validationId.replaceAll("\\W+", "").replace("\"", "");
                    try {
                        Integer.parseInt(validationId);
                    } catch (NumberFormatException e) {
                        logger.error("Error parsing validation id", e);
                        saveHtml = false;
                    }
                } else {
                    saveHtml = false;
                }
            }
            if (saveHtml) {
                try {
                    String reference = type + "-" + validationId;

                    /**
                     * Save the html content
                     */
                    if (executor instanceof IHtmlHandler && status != null)
                        ((IHtmlHandler) executor).saveHtmlContent(status.name(), reference);
                } catch (Exception e) {
                    logger.error("Error occurred while saving html content : ", e);
                }
            }
        }

        // For these types the failure detail and message carry a null attribute name.
        if (validationType.equals(ValidationType.CHECKPOINTPERFORMANCE) || validationType.equals(ValidationType.SWITCHTOCONTEXT) || validationType.equals(ValidationType.RETURNFROMCONTEXT))
            name = null;

        // Types whose message is taken from the executor's failure detail, replacing any message
        // chosen below.
        List<ValidationType> validations = Arrays.asList(ValidationType.KEYBOARDMOUSE, ValidationType.PROCESSATTRIBUTES);

        /**
         * Calculating message and message code.
         */
        String messageCode;
        String message = "";
        String positionMessage = "";
        // Before and after positions name the position attribute, e.g. " (validation before :
        // Username). "; any other position, null included, is quoted as " (validation at X). ".
        if (validationEntity.getValidationPosition() != null && (validationEntity.getValidationPosition().equalsIgnoreCase("before") || validationEntity.getValidationPosition().equalsIgnoreCase("after"))) {
            positionMessage = " (validation " + validationEntity.getValidationPosition() + " : " + validationEntity.getPositionAttributeName() + "). ";
        } else {
            positionMessage = " (validation at " + validationEntity.getValidationPosition() + "). ";
        }

        // First case: on the final attempt of a non-passing result where the agent reports the
        // attribute as not found, the message says the attribute is not displayed; during a retry
        // pass this case is skipped and the general message below is used.
        if (!retryValidation && status != null && ValidationStatus.PASS != status && !validationEntity.isAttributeFound()) {
            messageCode = String.format("%s \"%s\" is failed", "Validation", validation.getName());
            message = String.format("\"%s\" is not displayed %s - Test Step is failed", name, positionMessage + executor.getTransactionName());
            executor.getFailureDetail().updateFailureDetails(id, name, message, messageCode, executor.getTransactionStepId());
        } else if (status != null && (ValidationStatus.PASS != status || (ValidationStatus.PASS == status
                && validationEntity.getActionOnValidationSuccess().equalsIgnoreCase("f")))) {

            /**
             * calculate the expected value and message
             */
            String expectValue = "";
            // RETURNFROMCONTEXT codes omit the validation name; every other type names it.
            messageCode = "Validation" + (validationType.equals(ValidationType.RETURNFROMCONTEXT) ?
                    " is failed." : " \"" + validation.getName() + "\" is failed.");
            if (validationType.equals(ValidationType.CONTENT)
                    || validationType.equals(ValidationType.RETURNFROMCONTEXT)
                    || validationType.equals(ValidationType.EDITABILITY)
                    || validationType.equals(ValidationType.VISIBILITY)
                    || validationType.equals(ValidationType.DETERMINELANGUAGE)) {
                // Only these types report the actual value; it is masked as **** when the
                // attribute is protected or the request marks the value as secret.
                if (validationEntity != null && validationEntity.getValue() != null) {
                    String maskedValue = CommonUtility.getAsString(validationEntity.getValue());
                    if ((attribute != null && attribute.isProtectedAttribute()) || validationEntity.getSecretValueInd())
                        maskedValue = "****";
                    expectValue = " The actual value is '" + maskedValue + "'; ";
                }
            }
            if (validationType.equals(ValidationType.SWITCHTOCONTEXT)) {
                // Switch-to-context failures replace both message and code: frame or container by
                // context type, and any other context type, or a null name, is reported as the
                // browser not being opened.
                if (validation.getName() != null && validation.getContextType().equals("frame")) {
                    message = "Frame does not exist error";
                    messageCode = "Frame does not exist";
                } else if (validation.getName() != null && validation.getContextType().equals("container")) {
                    message = "Container does not exist error";
                    messageCode = "Container does not exist";
                } else {
                    message = " Browser is not opened ";
                    messageCode = " Browser is not opened";
                }
            } else if (parent != null && parentValidationType != null && parentValidationType.equals(ValidationType.REPEATACTION) && validationEntity.getParentActionId() != null && validationEntity.getCurrentIterator() != null) {
                // A child of a REPEATACTION parent reports the parent type and the row iterator,
                // e.g. Row Iteration #3, drops the actual value and always quotes the position in
                // the "at" form.
                message = parent.getValidationType() + " validation has failed During Row Iteration #" + validationEntity.getCurrentIterator() + "-> " + validation.getValidationType() + "validation is failed";
                positionMessage = " (validation at " + validationEntity.getValidationPosition() + "). ";
                expectValue = "";
            } else {
                // Otherwise the message comes from the executor's failure detail for dialog
                // actions when that text is not empty, then from the agent's failure reason, and
                // lastly from a generic text naming the validation type.
                String failureMessage = CommonUtility.getAsString(executor.getFailureDetail().getMessage());
                if (validationType.equals(ValidationType.DIALOGACTIONS) && !CommonUtility.isEmpty(failureMessage)) {
                    message = failureMessage;
                } else if (validationEntity.getFailureReason() != null) {
                    message = (String) validationEntity.getFailureReason();
                } else {
                    message = validation.getValidationType() + " validation has failed ";
                }
            }

            // Keyboard/mouse and process-attribute types always take the executor's failure
            // message, replacing whatever was chosen above, and fall back to the generic text when
            // it is empty.
            if (validationType != null && validations.contains(validationType)) {
                message = CommonUtility.getAsString(executor.getFailureDetail().getMessage());
                if (message == null || message.isEmpty())
                    message = validation.getValidationType() + " validation has failed ";
            }

            // The suffix separates a PASS failed by configuration from a real failure; both append
            // position, actual value and transaction name before the detail is stored.
            if (status == ValidationStatus.PASS && validationEntity.getActionOnValidationSuccess().equalsIgnoreCase("f")) {
                message += positionMessage + expectValue + executor.getTransactionName() + " - step failed due to 'fail on validation success' configuration.";
            } else {
                message += positionMessage + expectValue + executor.getTransactionName() + " - Step is failed.";
            }
            /**
             * Update the failure message to the failure detail object.
             */
            executor.getFailureDetail().updateFailureDetails(id, name, message, messageCode, executor.getTransactionStepId());
        }
    }
}
