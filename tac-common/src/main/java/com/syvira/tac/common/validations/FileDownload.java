/*
 * Validates a file download step as the FILEDOWNLOAD handler registered with ValidationManager.
 * validate reads the file path on the actual entity and may store it in a result variable. It then
 * decides by whether a file exists and whether one was expected. When name, size or type checks
 * are enabled it runs them through validateDownloadedFile, which needs every enabled check to
 * pass. The checks share the entity's execution log list, append to its failure message instead of
 * replacing it, and record the actual name, size and type on the entity. agentCommonUtil is
 * fetched lazily before the checks, since the size and name checks use it to resolve expressions.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompareUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.VariableUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Component;

@Component
public class FileDownload extends Validation {
 ExpressionUtil expressionUtil;
 /**
  * Looked up from the bean helper rather than injected, and stays null if that lookup fails.
  */
 AgentCommonUtil agentCommonUtil;

 /**
  * Despite the getter-style name it returns nothing: it fills agentCommonUtil only while still
  * null, and lookup errors are logged and swallowed.
  */
 public void getAgentCommonUtil() {
  if (agentCommonUtil == null) {
   try {
    agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
   } catch (Exception e) {
    logger.info("Error occured while getting agentCommonUtil from AutowireHelper");
   }
  }
 }

 public void afterPropertiesSet() throws Exception {
  ValidationManager.addValidationType(ValidationType.FILEDOWNLOAD, this);
 }

 @Override
 public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
   Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
  ValidationStatus status = null;
  String filePath = null;
  List<String> executionLogs = actualVal.getExecutionLogs();
  getAgentCommonUtil();
  // The file path and the incoming failure message are cast to String, so other types would raise
  // ClassCastException.
  if (actualVal.getFilePath() != null) {
   filePath = (String) actualVal.getFilePath();
  }
  String failureReason = null;
  if (actualVal.getFailureMessage() != null)
   failureReason = (String) actualVal.getFailureMessage();
  // When a variable name is set, the path, which may be null, is saved to it through a freshly
  // looked-up bean; any failure is only printed.
  if (expectVal.getVariableName() != null) {
   try {
    AgentCommonUtil data = (AgentCommonUtil) AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
    data.updateResultParameterValue(expectVal.getVariableName(), filePath);
   } catch (Exception e) {
    e.printStackTrace();
   }
  }
  File downloadedFile = null;
  if (filePath != null)
   downloadedFile = new File(filePath);
  // A null path or a path pointing at nothing counts as no download.
  if (downloadedFile != null && downloadedFile.exists()) {
   actualVal.setFileExists("yes");
   // A file that exists but was not expected fails, whatever detail checks are enabled.
   if (!expectVal.isFileExists()) {
    status = ValidationStatus.FAIL;
    String message = "File download validation Failed as it was not expected to download any file but a file downloaded.";
    executionLogs.add(message);
    actualVal.setFailureMessage(message);
    logger.info(message);
   } else if (!expectVal.isFileNameChecked() && !expectVal.isFileSizeChecked() && !expectVal.isFileTypeChecked()) {
    logger.info("File exists, validation of File download is passed. Parameters in downloaded file : {}", downloadedFile);
    executionLogs.add("File exists. Validation status marked as 'PASS'.");
    status = ValidationStatus.PASS;
   } else {
    status = validateDownloadedFile(expectVal, downloadedFile, actualVal);
   }
  } else {
   if (!expectVal.isFileExists()) {
    status = ValidationStatus.PASS;
    executionLogs.add("Marking file download validations as 'PASS' due to not expected to download any file and no file downloaded.");
    logger.info("File download validation passed as it was not expected to download any file and no file downloaded.");
   } else {
    status = ValidationStatus.FAIL;
    // The failure text reuses the failure message the entity carried on entry, which may be null.
    executionLogs.add(String.format("File download validation failed, due to '%s'.", new Object[] { failureReason }));
    logger.info("File download validation failed because of \"{}\"", new Object[] { failureReason });
   }
   // The fileExists flag is set to yes or no on every path through validate.
   actualVal.setFileExists("no");
  }
  if (!executionLogs.isEmpty())
   actualVal.setExecutionLogs(executionLogs);
  return status;
 }

 /**
  * Each enabled check runs even after an earlier one fails, so every failure is logged and
  * appended before the combined result is returned.
  */
 private ValidationStatus validateDownloadedFile(ValidationModel expectVal, File file, FrameworkValidationEntity actualVal) {
  boolean fileNameStatus = true;
  boolean fileSizeStatus = true;
  boolean fileTypeStatus = true;
  if (expectVal.isFileNameChecked())
   fileNameStatus = validateFileName(file, expectVal, actualVal);
  if (expectVal.isFileSizeChecked())
   fileSizeStatus = validateFileSize(file, expectVal, actualVal);
  if (expectVal.isFileTypeChecked())
   fileTypeStatus = validateFileTypes(file, expectVal, actualVal);
  return (fileNameStatus && fileSizeStatus && fileTypeStatus) ? ValidationStatus.PASS : ValidationStatus.FAIL;
 }

 /**
  * Compares the extension after the last dot with the expected list, ignoring case; e.g.
  * report.PDF with types [pdf, csv] passes, and a name with no extension yields an empty
  * extension.
  */
 private boolean validateFileTypes(File file, ValidationModel expectVal, FrameworkValidationEntity actualVal) {
  List<String> types = expectVal.getFileTypes();
  try {
   String extension = FilenameUtils.getExtension(file.toString());
   List<String> executionLogs = actualVal.getExecutionLogs();
   boolean ret = types.stream().anyMatch(e -> e.equalsIgnoreCase(extension));
   String message = String.format("Actual file type '%s' %s present in expected file type(s) - %s.", new Object[] { extension,
     ret ? "is" : "is not", types });
   executionLogs.add(message);
   logger.info("File type validation of File download is {}. Parameters are file : {}, types : {}", new Object[] { ret ? "passed" : "failed", file,
     types });
   actualVal.setActualFileType(extension);
   if (!executionLogs.isEmpty())
    actualVal.setExecutionLogs(executionLogs);
   // Failure text is appended to any earlier message so several failed checks report together.
   if (!ret) {
    String currentMessage = (actualVal.getFailureMessage() != null) ? (String) actualVal.getFailureMessage() : "";
    actualVal.setFailureMessage(currentMessage.concat(message));
   }
   return ret;
  } catch (Exception e) {
   logger.info("Unable to validate the file type. Parameters are file : {}, types : {}", file, types);
   throw e;
  }
 }

 /**
  * Both bounds are expressions resolved through agentCommonUtil and then turned into bytes in the
  * chosen unit; a missing or negative bound becomes open ended.
  */
 private boolean validateFileSize(File file, ValidationModel expectVal, FrameworkValidationEntity actualVal) {
  String format = expectVal.getFileSizeFormat();
  String actualFrom = expectVal.getFileSizeFrom();
  String actualTo = expectVal.getFileSizeTo();
  try {
   List<String> executionLogs = actualVal.getExecutionLogs();
   Object fromObject = this.agentCommonUtil.getExpressionValueOfExpression(actualFrom);
   Object toObject = this.agentCommonUtil.getExpressionValueOfExpression(actualTo);
   boolean secretFromInd = (EncryptUtil.isSecretParameterPresent(actualFrom) || EncryptUtil.isEncryptedValuePresentInObject(fromObject));
   boolean secretToInd = (EncryptUtil.isSecretParameterPresent(actualTo) || EncryptUtil.isEncryptedValuePresentInObject(toObject));
   // A missing from bound becomes Integer.MIN_VALUE and a missing to bound Integer.MAX_VALUE; e.g.
   // from null and to 2 in kb gives MIN_VALUE to 2048 bytes.
   long from = getEvaluatedValue(format, fromObject, Integer.MIN_VALUE);
   long to = getEvaluatedValue(format, toObject, Integer.MAX_VALUE);
   // Both ends of the range are inclusive.
   boolean ret = (from <= file.length() && file.length() <= to);
   String actualSizeByteFormat = getByteToFormat(file.length(), format);
   // When the expression resolved to something other than its own text, the message shows both as
   // value (expression).
   boolean isEqualsFrom = Objects.equals(fromObject, actualFrom);
   boolean isEqualsTo = Objects.equals(toObject, actualTo);
   Object processedFromValue = isEqualsFrom ? actualFrom : (CommonUtility.getAsString(fromObject) + " (" + actualFrom + ")");
   Object processToValue = isEqualsTo ? actualTo : (CommonUtility.getAsString(toObject) + " (" + actualTo + ")");
   if (secretFromInd)
    processedFromValue = "****";
   if (secretToInd)
    processToValue = "****";
   String indication = ret ? "is" : "is not";
   String message = null;
   // The to bound falls back to Integer.MAX_VALUE, which is non-negative, so this test turns on
   // whether a to expression was given; the from bound falls back to Integer.MIN_VALUE, so a
   // missing or negative from picks the at-most sentence.
   if (actualTo != null && to >= 0L) {
    if (actualFrom != null && from >= 0L) {
     message = String.format("Actual file size '%s' %s in between expected file size from '%s %s' to '%s %s'.", new Object[] {
       actualSizeByteFormat, indication, processedFromValue, format, processToValue, format });
     executionLogs.add(message);
    } else {
     message = String.format("Actual file size '%s' %s lesser than or equals to expected file size '%s %s'.", new Object[] { actualSizeByteFormat,
       (indication), (processToValue), (format) });
     executionLogs.add(message);
    }
   } else {
    message = String.format("Actual file size '%s' %s greater than or equals to expected file size '%s %s'.", new Object[] { actualSizeByteFormat,
      indication, processedFromValue, format });
    executionLogs.add(message);
   }
   logger.info(
     "File size validation of File download is {}. Parameters are file : {}, file length : {}, format : {}, from : {}, to : {}", new Object[] {
       ret ? "passed" : "failed", file, file.length(), format, processedFromValue, processToValue });
   if (!executionLogs.isEmpty())
    actualVal.setExecutionLogs(executionLogs);
   if (!ret) {
    String currentMessage = (actualVal.getFailureMessage() != null) ? (String) actualVal.getFailureMessage() : "";
    actualVal.setFailureMessage(currentMessage.concat(message));
   }
   // Stores the formatted size, not the raw byte count.
   actualVal.setActualFileSize(actualSizeByteFormat);
   return ret;
  } catch (Exception e) {
   logger.info("Unable to validate the file size. Parameters are file : {}, format : {}, from : {}, to : {}", file, format, actualFrom, actualTo);
   throw e;
  }
 }

 /**
  * Returns the default for a null or negative value; otherwise CommonUtility.getInt turns the
  * value into an int before it is scaled to bytes.
  */
 private long getEvaluatedValue(String format, Object value, int defaultValue) {
  long retValue = 0L;
  if (value != null) {
   int actualIntValue = CommonUtility.getInt(value);
   retValue = (actualIntValue < 0) ? defaultValue : convertToByteFormat(actualIntValue, format);
  } else {
   retValue = defaultValue;
  }
  return retValue;
 }

 /**
  * kb multiplies by 1024 and mb by 1024*1024, widened to long first, so e.g. 4096 mb gives
  * 4294967296; any other unit is taken as bytes.
  */
 private long convertToByteFormat(int value, String format) {
  long ret = value;
  if ("mb".equalsIgnoreCase(format)) {
   ret = ((long) value * 1024 * 1024);
  } else if ("kb".equalsIgnoreCase(format)) {
   ret = ((long) value * 1024);
  }
  return ret;
 }

 private String getByteToFormat(long value, String format) {
  if ("mb".equalsIgnoreCase(format))
   return convertByteToMegaByte(value);
  if ("kb".equalsIgnoreCase(format))
   return convertByteToKiloByte(value);
  return value + " " + format.toUpperCase();
 }

 /**
  * Only lengths above 1024*1024 bytes are shown in MB; e.g. 2097152 gives 2 MB, exactly 1048576
  * gives 1024 KB, and 5000 gives 4.88 KB.
  */
 private String convertByteToMegaByte(long value) {
  double ret = 0.0D;
  double temp = 0.0D;
  if (value > 1024L) {
   temp = value / 1024.0D;
   if (temp > 1024.0D) {
    ret = temp / 1024.0D;
    return formatFileSize(ret, "mb");
   }
   return convertByteToKiloByte(value);
  }
  return convertByteToKiloByte(value);
 }

 /**
  * Lengths above 1024 bytes are shown in KB, otherwise as raw bytes in B; exactly 1024 bytes
  * prints 1024 B.
  */
 private String convertByteToKiloByte(long value) {
  double ret = value;
  String format = "kb";
  if (value > 1024L) {
   ret = value / 1024.0D;
  } else {
   format = "b";
  }
  return formatFileSize(ret, format);
 }

 private String formatFileSize(double value, String format) {
  // Whole numbers print with no decimals and others with two, e.g. 3.0 gives 3 and 4.8828 gives
  // 4.88.
  String stringFormat = "%" + ((value % 1.0D != 0.0D) ? ".2" : ".0") + "f %s";
  return String.format(stringFormat, new Object[] { Double.valueOf(value), format.toUpperCase() });
 }

 private boolean validateFileName(File file, ValidationModel expectVal, FrameworkValidationEntity actualVal) {
  List<String> executionLogs = actualVal.getExecutionLogs();
  String expectedFileName = expectVal.getFileName();
  String fileName = expectedFileName;
  boolean secretInd = false;
  try {
   boolean ret = false;
   String withoutExtensionMessage = null;
   String withExtension = FilenameUtils.getName(file.getAbsolutePath());
   String withoutExtension = FilenameUtils.getBaseName(file.getAbsolutePath());
   // Stored names can carry a tac prefix of three underscore-number groups and a dollar sign, such
   // as tac_1_2_3$report; such names go through removeTacFilePrefix before comparing.
   if (withoutExtension.matches("^tac(_\\d*){3}\\$.+")) {
    withExtension = VariableUtils.removeTacFilePrefix(withExtension);
    withoutExtension = VariableUtils.removeTacFilePrefix(withoutExtension);
   }
   expectedFileName = expectedFileName.trim();
   // An expected name holding a variable is evaluated and written back to the model; the log shows
   // **** when the expression or its result is secret.
   if (!CommonUtility.isEmpty(expectedFileName) && Boolean.TRUE.equals(VariableUtils.containsVariable(expectedFileName))) {
    String fileNameExpression = expectedFileName;
    expectedFileName = this.agentCommonUtil.getEvaluateExpression(expectedFileName);
    expectVal.setFileName(expectedFileName);
    secretInd = (EncryptUtil.isSecretParameterPresent(fileNameExpression) || EncryptUtil.isEncryptedValuePresentInObject(expectedFileName));
    fileName = secretInd ? "****" : expectedFileName;
    executionLogs.add(String.format("Evaluated file path is \"%s\" (%s).", new Object[] { fileName, fileNameExpression }));
    logger.info("Evaluated file name for file download validation is: '{}' ({})", fileName, fileNameExpression);
   }
   // Names already starting with tac:re: are used as they stand, and any other name goes through
   // VariableUtils.toRegex first.
   if (!expectedFileName.startsWith("tac:re:"))
    expectedFileName = VariableUtils.toRegex(expectedFileName, true);
   // The name is matched first without its extension and only then with it, so either form of the
   // expected name can pass.
   ret = CompareUtility.compareString(withoutExtension, expectedFileName, false, true, ValidationComparisonType.equals);
   if (!ret) {
    String message = String.format(
      "Actual file name '%s' is not valid when compare with expected file name '%s' without extension.",
      new Object[] { withoutExtension, fileName });
    executionLogs.add(message);
    withoutExtensionMessage = message;
   }
   ret = (ret || CompareUtility.compareString(withExtension, expectedFileName, false, true,
     ValidationComparisonType.equals));
   if (!ret) {
    String message = String.format(
      "Actual file name '%s' is not valid when compare with expected file name '%s' with extension.",
      new Object[] { withExtension, fileName });
    executionLogs.add(message);
    // Reached only when the first check also failed, so withoutExtensionMessage was set just above.
    actualVal.setFailureMessage(withoutExtensionMessage.concat(message));
   }
   Object status = ret ? "passed" : "failed";
   logger.info("File name validation of File download is {}. Parameters are file : {}, expected file name {}", new Object[] { status, file,
     fileName });
   // The recorded name includes the extension and has already been through any tac prefix
   // handling.
   actualVal.setActualFileName(withExtension);
   return ret;
  } catch (Exception e) {
   executionLogs.add(String.format("Unable to validate the file name. Expected file name '%s'.", new Object[] { fileName }));
   logger.info("Unable to validate the file name. Parameters are file : {}, expected file name {}", file, fileName);
   throw e;
  }
 }
}
