/*
 * Resolves the files the automation framework must upload and judges the error messages captured
 * during a transaction against the run's configured standard validations. It also fetches
 * reference-data values from the server. Upload entries go through processUploadFiles, which sends
 * each one to local, remote-download or linked-attribute handling; the linked case loops back
 * through processUploadFiles. performStandardValidations reads the shared per-run
 * TestRunExecutionData singleton, finds the next attribute with getNextAttributeIdAndType and
 * hands each validation position to validateErrorMessageValidations. The upload maps live in that
 * singleton, so resetUploadFileInstance must run between executions to clear them.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.RemoteFileDownloader;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationLinkInfo;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.VariableUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class AgentServiceImpl implements AgentService {

    private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

    /**
     * HTTP helper used only by the reference-data lookups at the end of the class, which GET
     * server paths built from the project code.
     */
    @Autowired
    RestUtil restUtil;

    /**
     * Adds one absolute path to the DTO's file paths for each entry, in list order. It returns
     * true as soon as a remote download is unfinished and stops there, so the framework can call
     * again. Any other failure sets the DTO's error message and throws TACException. Example: for
     * entries [local, remote still downloading, local], the first path is added, retry becomes
     * true and the third entry is never read.
     */
    private boolean processUploadFiles(FrameworkUploadFileDTO frameworkUploadFileDTO, List<UploadFileExecutionDTO> fileExecutionDTOs) {
        boolean retry =  false;
        for(UploadFileExecutionDTO fileExecutionDTO : fileExecutionDTOs) {
            // Local entries never ask for a retry; they either add a path or throw.
            if(fileExecutionDTO.isLocal()) {
                addLocalUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            } else if(fileExecutionDTO.getLinkedFileId() == 0) {
                retry =  addRemoteUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            } else {
                retry =  addAttributeUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            }

            // Paths already added for earlier entries stay in the DTO when the loop stops early.
            if(retry) {
                break;
            }
        }

        return retry;
    }

    /**
     * Returns the absolute path of an existing file and allows a pattern only in the last name
     * component. The name is passed to String.matches, so it is a Java regular expression, not a
     * shell glob. Example: "report_.*" selects the first file in the folder whose whole name
     * matches. The order comes from listFiles, which the platform does not sort.
     */
    private String resolveFilePath(FrameworkUploadFileDTO frameworkUploadFileDTO, String filePath) {

        File file = new File(filePath);
        String fileName = file.getName();
        String folderPath = file.getParent();
        if(folderPath.contains("*")) {
            throw new TACException(String.format("Folder path contains wildcard, file path is : %s", filePath));
        }

        if(fileName.contains("*")) {
            File[] allFiles = file.getParentFile().listFiles();
            for(File fileInFolder : allFiles) {
                if(fileInFolder.getName().matches(fileName)) {
                    file = fileInFolder;
                    break;
                }
            }
        }

        // When nothing matched, file still refers to the pattern name itself, which does not
        // exist, so the not-found error is raised here.
        if(!file.exists()) {
            // The message goes on the DTO before the throw so the framework gets the reason along
            // with the failure.
            frameworkUploadFileDTO.setErrorMessage(String.format("File \"%s\" is not found.", filePath));
            logger.error("File : \"{}\" not available in agent.", filePath);
            throw new TACException(String.format("File \"%s\" is not found.", filePath));
        }

        return file.getAbsolutePath();
    }

    /**
     * Looks up the entry's file id in the run's local-upload map. Paths that hold variable
     * placeholders are replaced by the result of evaluateExpression before the file on disk is
     * located. An id missing from the map sets the DTO error and throws.
     */
    private void addLocalUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {
        Map<Integer, String> localUploadFiles = TestRunExecutionData.getTestRunExecutionData().getLocalUploadFiles();

        if(localUploadFiles.containsKey(fileExecutionDTO.getFileId())) {
            String filePath = localUploadFiles.get(fileExecutionDTO.getFileId());

            // If filePath contains parameter, then the parameter value need to be replaced
            if(VariableUtils.containsVariable(filePath)) {
                filePath = evaluateExpression(filePath);
                logger.info("file path contains parameter, updated file path is :{}", filePath);
            }

            filePath = resolveFilePath(frameworkUploadFileDTO, filePath);
            frameworkUploadFileDTO.getFilePaths().add(filePath);
        } else {
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Local File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. File id : {}", fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }

    }

    /**
     * Returns true only when a downloader is registered for the file id but has not completed; in
     * that case nothing is added to the DTO. A finished download adds its path, and an
     * unregistered id throws.
     */
    private boolean addRemoteUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {

        Map<Integer, RemoteFileDownloader> remoteFileMonitors = TestRunExecutionData.getTestRunExecutionData().getRemoteFileMonitors();
        boolean retry = false;
        int fileId = fileExecutionDTO.getFileId();
        if (remoteFileMonitors.containsKey(fileId)) {
            RemoteFileDownloader remoteFileDownloader = remoteFileMonitors.get(fileId);
            if(remoteFileDownloader.isCompleted()) {
                String filePath = remoteFileDownloader.getFilePath();
                filePath = resolveFilePath(frameworkUploadFileDTO, filePath);
                frameworkUploadFileDTO.getFilePaths().add(filePath);
            } else {
                logger.warn("Remote file {} is still downloading from server. So asking framework to retry once.", fileId);
                retry = true;
            }
        } else {
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Remote File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. File id : {}", fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }

        return  retry;
    }

    /**
     * The entry's linked file id selects another upload entry from the attribute-upload map. That
     * entry goes back through processUploadFiles as a one-item list, so it can be local, remote or
     * linked again, and its retry flag passes straight to the caller.
     */
    private boolean addAttributeUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {
        Map<Integer, UploadFileExecutionDTO> attributeUploadFiles = TestRunExecutionData.getTestRunExecutionData().getAttributeUploadFiles();
        Integer attributeId = fileExecutionDTO.getLinkedFileId();

        if(attributeUploadFiles.containsKey(attributeId)) {
            // add this to upload files again
            UploadFileExecutionDTO newFileExecutionDTO = attributeUploadFiles.get(attributeId);
            return processUploadFiles(frameworkUploadFileDTO, Arrays.asList(newFileExecutionDTO));
        } else {
            // The DTO message reports the entry's own file id, although the failed lookup used the
            // linked id; the log line carries both.
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Linked File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. Linked File id : {} and File id : {}", fileExecutionDTO.getLinkedFileId(), fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }
    }

    /**
     * Empties the three upload maps in the shared run data and deletes the logger's upload folder
     * with its contents. A failed delete is only logged, so this method never throws for I/O
     * problems.
     */
    @Override
    public void resetUploadFileInstance(int testRunExecutionId, TestRunLogger testRunLogger) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

        testRunExecutionData.getAttributeUploadFiles().clear();
        testRunExecutionData.getLocalUploadFiles().clear();
        testRunExecutionData.getRemoteFileMonitors().clear();
        File uploadFolder = testRunLogger.getUploadFolder();
        if(uploadFolder.exists()) {
            try {
                FileUtils.deleteDirectory(uploadFolder);
                logger.info("Upload folder : {} was deleted successfully.", uploadFolder);
            } catch (IOException e) {
                logger.error("Unable to delete the upload folder : {}.", uploadFolder, e);
            }
        }
    }

    /**
     * Keeps CONTENT-type validations bound to the dialog or error-message marker attribute; a null
     * list gives an empty list. Example: with isDialog true, only models whose attribute id is -2
     * remain.
     */
    private List<ValidationModel> filterContentValidations(List<ValidationModel> contentValidations,boolean isDialog){
        // -2 marks dialog message content, -3 marks error message content
        int attributeId = isDialog ? -2 : -3;
        // The null check on getAttributeId is needed because comparing the Integer with an int
        // unboxes it, which throws on null.
        if(contentValidations != null)
            return contentValidations.stream().filter(model -> model.getValidationType().equals(ValidationType.CONTENT.name()) && model.getAttributeId() != null && model.getAttributeId() == attributeId).collect(Collectors.toList());

        return new ArrayList<>();
    }

    /**
     * Keeps only models whose validation type string equals the DIALOGACTIONS enum name; a null
     * list gives an empty list.
     */
    private List<ValidationModel> filterDialogActionValidations(List<ValidationModel> validations) {
        if(validations != null)
            return validations.stream().filter(model -> model.getValidationType().equals(ActionTypes.DIALOGACTIONS.name())).collect(Collectors.toList());

        return new ArrayList<>();
    }

    /**
     * Returns the attribute that follows attributeId among the first transaction's attributes that
     * the run visits. Visited means: it has non-empty test data, is read-only, is a non-clickable
     * label or is a grid. Example with visited ids [5, 8, 12]: "0" gives id 5 with its type, "8"
     * gives 12, "12" gives id "0" with a null type, and "7" gives null. "0" also gives null when
     * no attribute qualifies.
     */
    public  Map<String,String> getNextAttributeIdAndType(String attributeId,List<Transaction> transactions, List<TestDataValidationInfo> attributeTestdata) {
        Map<String, String> attributeInfo = new HashMap<>();
        attributeInfo.put("id", "0");
        attributeInfo.put("type", null);
        List<Attribute> attributeList = transactions.get(0).getAttributes();

        // removeIf changes the list passed in; performStandardValidations passes the run's
        // "testData" list, so entries with null or empty values are dropped from it for later
        // calls too.
        attributeTestdata.removeIf(v -> v.getTestDataValue() == null || v.getTestDataValue().isEmpty());
        Set<Integer> testdataSet = attributeTestdata.stream().map(TestDataValidationInfo::getAttributeId).collect(Collectors.toSet());
        // The filter keeps the transaction's attribute order, so "next" means the next qualifying
        // attribute in declaration order.
        List<Attribute> attributes = attributeList.stream()
                .filter(attribute -> testdataSet.contains(attribute.getId())
                        || attribute.getReadOnly()
                        || ("label".equalsIgnoreCase(attribute.getType()) && !attribute.getClickableInd())
                        || "grid".equalsIgnoreCase(attribute.getType()))
                .collect(Collectors.toList());

        // attributeId must be numeric, otherwise parseInt throws; the only caller passes
        // String.valueOf of an int.
        if (Integer.parseInt(attributeId) == 0 && !attributes.isEmpty()) {
            attributeInfo.put("id", String.valueOf(attributes.get(0).getId()));
            attributeInfo.put("type", attributes.get(0).getType());
            return attributeInfo;
        }


        for (int i = 0; i < attributes.size(); i++) {
            if (String.valueOf(attributes.get(i).getId()).equals(attributeId)) {
                if (i + 1 < attributes.size()) {
                    attributeInfo.put("id", String.valueOf(attributes.get(i + 1).getId()));
                    attributeInfo.put("type", attributes.get(i + 1).getType());
                    return attributeInfo;
                } else {
                    // Id "0" with a null type tells the caller the current attribute was the last
                    // one, which performStandardValidations treats as the "exit" position.
                    return attributeInfo;
                }
            }
        }

        // Null means the current id is not among the visited attributes; the caller then skips the
        // validation block.
        return null;
    }

    /**
     * Starts from a do-not-fail response and returns at the first decision. Application errors
     * with no "validations" entry give action "F", except for a dialog whose next attribute is an
     * alert. With validations and a known next attribute, the current position is "entry" for
     * attribute 0 and "after" otherwise. The position for the next attribute is "before" when its
     * id is positive and "exit" when it is 0. Each position's content validations then run, and
     * the first failing result is returned.
     */
    @Override
    /**
     *Logic For Standard value Validations
     *
     * This API will receive a StandardErrorInfo object which contains
     * error messages captured by the framework.
     *
     *  It means, the entry_error_message, before_error_message, after_error_messsage and
     *  exit_error_message will be received in applicationError and systemError lists.
     *
     *  If the system error list is non empty, then the testcase should be marked as failure.
     *
     *
     */
    public ErrorValidationsResponse performStandardValidations
            (StandardErrorInfo validationDetails, int transactionAttributeId, boolean isDialog) throws JsonProcessingException {
        // The shared validation map supplies the keys "variables", "transactions", "testData" and
        // "validations" read here.
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> testRunData = testRunExecutionData.getValidationData();
        Map<String, Object> filteredTestRunData=new HashMap<>();
        Map<String,String> nextAttribute=null;
        Integer nextAttributeId=null;
        String nextAttributeType = null;

        ObjectMapper objectMapper = new ObjectMapper();
        ErrorValidationsResponse errorValidationsResponse = new ErrorValidationsResponse();
        errorValidationsResponse.setAction(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey());
        List<String> systemErrors = validationDetails.getSystemErrors();
        List<String> appErrors = validationDetails.getApplicationErrors();

        // The variables are written to JSON and read back into a new map before EncryptUtil
        // processes them, so the map handed to EncryptUtil is separate from the one in
        // testRunData.
        Map<String, Object> variables = EncryptUtil.getMaskedVariablesMapWithNewCopy(
                objectMapper.readValue(objectMapper.writeValueAsString(testRunData.get("variables")),
                        new TypeReference<Map<String, Object>>() {
                        }));

        // filteredTestRunData is only read by the log line below, so the log shows the EncryptUtil
        // variables and not the raw ones.
        filteredTestRunData.putAll(testRunData);
        filteredTestRunData.put("variables",variables);

        logger.info("validation data recieved: {}, application errors :{}",filteredTestRunData,appErrors.size());

        // System errors win over everything else, and their messages become the response's error
        // list.
        if(!systemErrors.isEmpty()){
            errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());
            errorValidationsResponse.setErrorMessageList(systemErrors);

            logger.info("Response returned from agent for standard error validations [A]: {}",errorValidationsResponse);
            return errorValidationsResponse;
        }

        // A negative attribute id skips the lookup and leaves nextAttribute null, which also keeps
        // the validation block below from running.
        if(testRunData !=null && transactionAttributeId>=0)
        {
             nextAttribute=getNextAttributeIdAndType(String.valueOf(transactionAttributeId),(List<Transaction>) testRunData.get("transactions"),(List<TestDataValidationInfo>) testRunData.get("testData"));
           logger.info("next attribute map is: {} for current attribute id {}",nextAttribute,transactionAttributeId);
            if(nextAttribute!=null)
            {
                // An id of "0" becomes 0 here, meaning no next attribute exists.
                nextAttributeId=Integer.valueOf((String) nextAttribute.get("id"));
                nextAttributeType = (String) nextAttribute.get("type");
                logger.info("Next attribute id is: {}, and type is : {}",nextAttributeId,nextAttributeType);
            }
        }



        // Example: a dialog with application errors, no configured validations and an "alert" next
        // attribute is not failed here. It also misses the validation block, so it ends with the
        // default do-not-fail action.
        if((!appErrors.isEmpty() && (testRunData != null && testRunData.get("validations") == null))  &&
           (!isDialog || (nextAttributeType ==null || !nextAttributeType.equalsIgnoreCase("alert")))){
            errorValidationsResponse.setAction("F");
            errorValidationsResponse.setErrorMessageList(appErrors);

            logger.info("Response returned from agent for standard error validations [B]: {}",errorValidationsResponse);
            return errorValidationsResponse;
        }

           // Runs only when validations are configured and the next-attribute lookup found the
           // current attribute.
           if((testRunData != null && testRunData.get("validations") != null) && (transactionAttributeId>=0 && nextAttribute!=null))
           {
               Validations valData = (Validations)testRunData.get("validations");
               logger.info("Validations received for performing standardValidation {} ",valData);
               // Link lists are keyed by the position names "entry", "after", "before" and "exit".
               Map<String, List<ValidationLinkInfo>> valLinks = validationDetails.getValidationLinkInfo();

               List<ValidationLinkInfo> currentContentValidations = new ArrayList<>();
               List<ValidationLinkInfo> previousAttributeContentValidations = new ArrayList<>();

               List<ValidationLinkInfo> currentActions = new ArrayList<>();

               // Attribute id 0 stands for the transaction's entry point, so entry links apply;
               // any other id uses the links placed after that attribute.
               if(transactionAttributeId==0) {
                   currentContentValidations = valLinks.get("entry");
                   if (isDialog) {
                       // Dialog actions configured at the current position count as handling the
                       // dialog when no content validation exists.
                       currentActions.addAll(valData.getDialogueAction(valLinks.get("entry")));
                   }
               }
               else
               {
                   currentContentValidations = valLinks.get("after");
                   if (isDialog) {
                       currentActions.addAll(valData.getDialogueAction(valLinks.get("after")));
                   }
               }

               // nextAttributeId is non-null here because nextAttribute was non-null; 0 means the
               // current attribute was last, so exit links apply.
               if(nextAttributeId>0) {
                   previousAttributeContentValidations = valLinks.get("before");
               }
               else {
                   previousAttributeContentValidations = valLinks.get("exit");
               }

               //If App has any validation, if yes, then will not fail the transaction
               // and if no content validations for those positions, then check if action check has been performed, if not showing error
               if(!appErrors.isEmpty())
               {
                   if(CommonUtility.isEmpty(currentContentValidations) && CommonUtility.isEmpty(previousAttributeContentValidations))
                   {

                   if ((isDialog && ((nextAttributeType != null && nextAttributeType.equalsIgnoreCase("alert")) || !currentActions.isEmpty()))){

                   }
                   else
                   {
                       errorValidationsResponse.setAction("F");
                       errorValidationsResponse.setErrorMessageList(appErrors);

                   }
                   logger.info("Response returned from agent for standard error validations [C]: {}",errorValidationsResponse);
                   return errorValidationsResponse;
               }
                   else
                   {   if(isDialog){
                       // A dialog whose positions do have content validations returns do-not-fail
                       // without evaluating them. Only non-dialog flows, or flows without
                       // application errors, reach the evaluation below.
                       logger.info("Response returned from agent for standard error validations [D]: {}",errorValidationsResponse);
                       return errorValidationsResponse;
                   }
               }
               }
               // The current position is checked first; a failing result returns at once, so the
               // other position is not evaluated.
               if(!CommonUtility.isEmpty(currentContentValidations))
               {
                   // The response is replaced, so a passing result here is itself replaced when
                   // the other position also has validations.
                   errorValidationsResponse=validateErrorMessageValidations(currentContentValidations, validationDetails, transactionAttributeId == 0 ? "entry" : "after",isDialog, valData);
                   errorValidationsResponse.setValidationPosition(transactionAttributeId==0?"entry":"after");
                   if(errorValidationsResponse.getAction() !=null && errorValidationsResponse.getAction().equals("F"))
                    return errorValidationsResponse;
               }

               if(!CommonUtility.isEmpty(previousAttributeContentValidations))
               {
                   // Uses the same rule as the earlier choice between the before and exit links,
                   // so the reported position matches the links being checked.
                   String positionPrevious = ((nextAttributeId == 0) ? "exit" : "before");

                   errorValidationsResponse = validateErrorMessageValidations(previousAttributeContentValidations,
                           validationDetails, positionPrevious, isDialog, valData);
                   errorValidationsResponse.setValidationPosition(positionPrevious );

                   if(errorValidationsResponse.getAction() !=null && errorValidationsResponse.getAction().equals("F")){

                       return errorValidationsResponse;

                   }

               }

           }
        // Reached only when no check failed; the action may still be the initial do-not-fail
        // value.
        logger.info("Standard validation response being sent to framework : {}",errorValidationsResponse);

        return errorValidationsResponse;
    }



    /**
     * For each link whose model exists in valData, it builds a FrameworkValidationEntity that
     * carries all captured application errors as its value, and getValidationStatus evaluates it.
     * The dialog or error-message content set is chosen by isDialog. The result fails when a model
     * whose action on failure is fail-testcase reports FAIL. It also fails when failure reasons
     * were collected and application errors remain after those reasons are removed.
     */
    public ErrorValidationsResponse validateErrorMessageValidations(List<ValidationLinkInfo> valLinks,
                                               StandardErrorInfo valDetails, String valPosition, boolean isDialog, Validations valData) throws JsonProcessingException {


        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> testRunData = testRunExecutionData.getValidationData();
        ObjectMapper objectMapper = new ObjectMapper();
        ErrorValidationsResponse errorValidationsResponse = new ErrorValidationsResponse();
        errorValidationsResponse.setAction(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey());

        List<String> failureReasons = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        for (ValidationLinkInfo contVal : valLinks) {
            ValidationModel m = isDialog ? valData.getErrMsgDialogContentValidation(contVal.getValidationId())
                    : valData.getErrMsgContentValidation(contVal.getValidationId());
            // A link whose validation id has no model in the chosen set is skipped without any
            // message.
            if (m == null) continue;
            FrameworkValidationEntity e = new FrameworkValidationEntity();

            e.setTestRunValidationId(contVal.getTestRunValidationId());
            e.setValue(valDetails.getApplicationErrors());
            e.setValidationLinkId(contVal.getValidationLinkId());
            e.setValidationPosition(valPosition);
            e.setActualValue(null);
            e.setColumnHeading(null);
            e.setValidationStatusId(contVal.getValidationId());
            // The transaction id comes from the shared validation data, not from the link.
            e.setTransactionId(CommonUtility.getInt(testRunData.get("transactionId")));
            e.setAttributeFound(true);
            e.setActColumnData(null);
            e.setFailureReason(null);
            // The start time is epoch milliseconds written as a string.
            e.setStartTime(String.valueOf(System.currentTimeMillis()));
            e.setComparisonType(m.getComparisonType());
            e.setTacAUTLanguage(null);

            //  Get the result of the single STD validation and check if it's a fail
            FrameworkValidationEntity result = getValidationStatus(e, m);
            // A FAIL on a model whose action is not fail-testcase does not set the action here,
            // but its failure reasons still feed the check below.
            if (result != null && result.getStatus() != null && result.getStatus() == ValidationStatus.FAIL &&
                    (m.getActionOnFailure().equals(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey()))) {

                errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());

                String errorMessage = String.format("The actual Value is \"%s\".",result.getName(),result.getValue());

                if (valLinks.size() == 1) {
                    errorMsgList.add(errorMessage);

                } else {
                    errorMsgList.add(errorMessage);
                }


            }
            // The failure reason is read as a JSON array of strings and added to the collected
            // reasons.
            if (result != null && result.getFailureReason() != null) {

                failureReasons.addAll(objectMapper.readValue(CommonUtility.getAsString(result.getFailureReason()), new TypeReference<ArrayList<String>>() {
                }));

            }


        }

        if (errorMsgList != null && !errorMsgList.isEmpty()) {
            errorValidationsResponse.setErrorMessageList(errorMsgList);
        }
        // Example: reasons ["Bad date"] and application errors ["Bad date", "Required"] leave
        // ["Required"], so the response fails and reports "Required". Errors of only ["Bad date"]
        // leave an empty list, and this clause does not fail.
        List<String> updatedErrorList=removeResidualErrors(failureReasons, valDetails.getApplicationErrors());
        // The second clause keeps any action other than do-not-fail, which only a counted FAIL
        // above can set.
        if ((!failureReasons.isEmpty() && !updatedErrorList.isEmpty())||
            (errorValidationsResponse.getAction() !=null && !errorValidationsResponse.getAction().equals(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey()))) {
            errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());
           errorMsgList = new ArrayList<>();
            errorMsgList.add("Validation failure");
            // When no application errors are left, the response keeps any per-validation messages
            // set above.
            if (!updatedErrorList.isEmpty()) {
                errorValidationsResponse.setErrorMessageList(updatedErrorList);
            }


        }

        return errorValidationsResponse;
    }

    /**
     * At its only call, the first argument holds failure reasons. No reasons give an empty list,
     * so the caller's first fail clause is false. Otherwise every occurrence of each reason is
     * removed, in place, from the list passed as appErrors, and that same list is returned.
     */
    private List<String> removeResidualErrors(List<String> systemErrors, List<String> appErrors) {
        if(systemErrors.isEmpty()) return new ArrayList<>();
        appErrors.removeAll(systemErrors);
        return appErrors;
    }

    /**
     * A null project code falls back to the current run's project. The response body is parsed by
     * Jackson as a plain JSON number. Every error is logged and swallowed, so null means either no
     * response or a failure.
     */
    @Override
    public Number getNextNumericValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        Number value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/nextNumericValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for nextNumericValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = new ObjectMapper().readValue(response, Number.class);
            }
        } catch (Exception e) {
            logger.error("Error reading nextNumbericValue for {}", referenceDataName,e );
        }

        return value;
    }

    /**
     * Same flow and null-on-error rule as getNextNumericValue, against the currentNumericValue
     * path.
     */
    @Override
    public Number getCurrentNumericValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        Number value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/currentNumericValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for currentNumericValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = new ObjectMapper().readValue(response, Number.class);
            }
        } catch (Exception e) {
            logger.error("Error reading currentNumbericValue for {}", referenceDataName,e );
        }

        return value;
    }

    /**
     * The response body is returned as raw text without JSON parsing. Unlike the numeric lookups,
     * failures are rethrown.
     */
    @Override
    public String getCurrentTextValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        String value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/currentTextValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for currentTextValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading currentTextValue for {}", referenceDataName,e );
            // When the exception has a message, only the message is kept and the cause is not
            // attached; otherwise the cause is wrapped.
            if(e.getMessage() != null) throw  new TACException(e.getMessage());
            throw new TACException("Error reading currentTextValue for: '" + referenceDataName + "'", e);
        }

        return value;
    }

    /**
     * The path includes the current test run execution id. A null response gives null, and errors
     * are rethrown as in getCurrentTextValue.
     */
    @Override
    public String lockStatus(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String value = null;
        try {
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String baseUrl = String.format("/tre/projects/%s/lockStatus/%s/testRunExecutionId/%d", projectCode, referenceDataName,testRunExecutionId);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for lockStatus of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading lockStatus for {}", referenceDataName,e );
            if(e.getMessage() != null) throw  new TACException(e.getMessage());
            throw new TACException("Error reading lockStatus for: '" + referenceDataName + "'", e);
        }

        return value;
    }

    /**
     * Same as the two-argument lockStatus, with the reference text value added as a further path
     * segment, inserted as-is by String.format.
     */
    @Override
    public String lockStatus(String projectCode, String referenceDataName, String referenceDataTextValue) {
        if (projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String value = null;
        try {
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String baseUrl = String.format("/tre/projects/%s/lockStatus/%s/testRunExecutionId/%d/referenceDataTextValue/%s",
                    projectCode, referenceDataName, testRunExecutionId, referenceDataTextValue);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for lockStatus of : {}. Response : {}", referenceDataName, response);
            if (response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading lockStatus for {}", referenceDataName, e);
            if (e.getMessage() != null) throw new TACException(e.getMessage());
            throw new TACException("Error reading lockStatus for: '" + referenceDataName + "'", e);
        }
        return value;

    }

}
