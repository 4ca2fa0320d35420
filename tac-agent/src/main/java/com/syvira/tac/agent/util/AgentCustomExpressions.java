package com.syvira.tac.agent.util;

import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.communication.commands.PauseAllExecutionsCommand;
import com.syvira.tac.common.communication.commands.ResumeAllExecutionsCommand;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.ProjectVersionRequestDTO;
import com.syvira.tac.common.enums.ReferenceDataUnlockType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CustomExpressions;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.jexl3.JexlEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions made available to expressions run on the agent. Reference data, lookup and test data
 * calls fetch AgentService through AutowireHelperUtil on every call instead of holding it in a
 * field. Overloads without a project code pass null, except nextTextFrom and unlockReferenceData,
 * which use the project code given at construction.
 */
public class AgentCustomExpressions extends CustomExpressions {

    private static final Logger logger = LoggerFactory.getLogger(AgentCustomExpressions.class);
    private AgentContext agentContext;
    private String projectCode;

    /**
     * Returns the whole AgentContext, not only its parameter map. column, testdata and hasTestdata
     * read from it.
     */
    public AgentContext getParameterVariableMap() {
        return this.agentContext;
    }

    public void setParameterVariableMap(AgentContext parameterVariableMap) {
        this.agentContext = parameterVariableMap;
    }

    /**
     * Default option to call other APIs.
     *
     * @param lenient     lenient mode if true. {@see CustomExpressions.constructor}
     * @param projectCode projectCode field
     */
    public AgentCustomExpressions(boolean lenient, String projectCode) {
        // Leaves the context null, so column throws and testdata and hasTestdata fail until
        // setParameterVariableMap is called.
        super(lenient);
        this.projectCode = projectCode;
    }

    /**
     * Enable projectCode to call other APIs
     *
     * @param lenient              lenient mode if true. {@see CustomExpressions.constructor}
     * @param projectCode          projectCode field
     * @param parameterVariableMap parameterVariableMap
     */
    public AgentCustomExpressions(boolean lenient, String projectCode, AgentContext parameterVariableMap) {
        super(lenient);
        this.projectCode = projectCode;
        this.agentContext = parameterVariableMap;
    }

    /**
     * Returns the current browser selected for the current execution.
     */
    public String currentBrowser() throws Exception {
        // These four functions read from the per-run execution data. A value under the key that is
        // not a String fails the cast with ClassCastException.
        return (String) TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().get("tac_current_browser");
    }

    /**
     * Returns the current agent for the current execution.
     */
    public String currentAgent() throws Exception {
        return (String) TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().get("tac_current_agent");
    }

    /**
     * Returns the current tool for the current execution.
     */
    public String currentTool() throws Exception {
        return (String) TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().get("tac_current_tool");
    }

    /**
     * Returns the current environment for the current execution.
     */
    public String currentEnvironment() throws Exception {
        return (String) TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().get("tac_current_environment");
    }

    private boolean isTacAutVersion(Object id, String versionType, String currentVersion, CompareMethod compareMethod, String projectCode, String referenceVersion) throws Exception {
        // The server returns the ordered version list for this id and type. The list is lowercased
        // before compareVersions sees it.
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        return compareVersions(compareMethod, projectCode, currentVersion, referenceVersion,
                convertAllToLowercase(agentService.getAutVersionOrdersFromServer(new ProjectVersionRequestDTO(id, versionType))));
    }

    private boolean isTacAutVersionByProjectCode(CompareMethod compareMethod, String projectCode, String currentVersion, String referenceVersion) throws Exception {
        // The project code serves twice: as the lookup id, with type "project_code", and as the
        // project passed on to compareVersions.
        return isTacAutVersion(projectCode, "project_code", currentVersion,
                compareMethod, projectCode, referenceVersion);
    }

    private boolean isTacAutVersionByProjectCode(CompareMethod compareMethod, String projectCode, String referenceVersion) throws Exception {
        // The current version is resolved for the project code passed in, not the one held by this
        // instance.
        String currentVersion = tacAutVersion(projectCode);
        return isTacAutVersionByProjectCode(compareMethod, projectCode, currentVersion, referenceVersion);
    }

    /**
     * Returns whether the version selected for the current execution is before the given 'referenceVersion'.
     *
     * @param referenceVersion Reference version
     * @param projectCode      project code
     */

    public boolean tacAutVersionIsBefore(String projectCode, String referenceVersion) throws Exception {
        return isTacAutVersionByProjectCode(CompareMethod.BEFORE, projectCode, referenceVersion);
    }

    /**
     * Returns whether the version selected for the current execution is after the given 'referenceVersion'.
     *
     * @param referenceVersion Reference version
     * @param projectCode      project code
     */

    public boolean tacAutVersionIsAfter(String projectCode, String referenceVersion) throws Exception {
        return isTacAutVersionByProjectCode(CompareMethod.AFTER, projectCode, referenceVersion);
    }

    /**
     * Returns whether the version selected for the current execution is before the given 'version'.
     *
     * @param version Reference version
     */
    public boolean tacAutVersionIsBefore(String version) throws Exception {
        // The single-argument forms use the project code given at construction, both for the
        // current version and for the version order list.
        String currentVersion = tacAutVersion(projectCode);
        return isTacAutVersionByProjectCode(CompareMethod.BEFORE, projectCode, currentVersion, version);
    }

    /**
     * Returns whether the version selected for the current execution is after the given 'version'.
     *
     * @param version Reference version
     */
    public boolean tacAutVersionIsAfter(String version) throws Exception {
        String currentVersion = tacAutVersion(projectCode);
        return isTacAutVersionByProjectCode(CompareMethod.AFTER, projectCode, currentVersion, version);
    }

    /**
     * Gets next numeric value from the reference data sheet
     *
     * @param referenceDataName the data sheet/file name
     * @return the next unique number
     */
    public Number nextNumberFrom(String referenceDataName) throws Exception {
        // A null project code is passed through to the service as it is.
        return nextNumberFromProject(null, referenceDataName);
    }

    /**
     * Gets next numeric value from the reference data sheet
     *
     * @param projectCode       project code
     * @param referenceDataName the data sheet/file name
     * @return the next unique number
     */
    public Number nextNumberFromProject(String projectCode, String referenceDataName) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        Number nextNumericValue = agentService.getNextNumericValue(projectCode, referenceDataName);
        return nextNumericValue;
    }

    /**
     * Gets current numeric value from the reference data sheet
     *
     * @param referenceDataName the data sheet/file name
     * @return the current unique number
     */
    public Number currentNumberFrom(String referenceDataName) throws Exception {
        return currentNumberFromProject(null, referenceDataName);
    }

    /**
     * Gets current numeric value from the reference data sheet
     *
     * @param projectCode       project code
     * @param referenceDataName the data sheet/file name
     * @return the current unique number
     */
    public Number currentNumberFromProject(String projectCode, String referenceDataName) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        Number currentNumericValue = agentService.getCurrentNumericValue(projectCode, referenceDataName);
        return currentNumericValue;
    }

    /**
     * Gets the current text value from the reference data sheet
     *
     * @param referenceDataName the data sheet/file name
     * @return returns the current text value. If there is no value it returns an empty string.
     */
    public String currentTextFrom(String referenceDataName) throws Exception {
        return currentTextFromProject(null, referenceDataName);
    }

    /**
     * Gets the current text value from the reference data sheet
     *
     * @param projectCode       project code
     * @param referenceDataName the data sheet/file name
     * @return returns the current text value. If there is no value it returns an empty string.
     */
    public String currentTextFromProject(String projectCode, String referenceDataName) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        String currentTextValue = null;
        String referenceData = null;
        try {
            referenceData = agentService.getCurrentTextValue(projectCode, referenceDataName);
            currentTextValue = referenceData;
            // A null from the service becomes an empty string, so callers can test the length
            // without a null check.
            if (currentTextValue == null) {
                currentTextValue = "";
            }
            return currentTextValue;
        } catch (TACException tacException) {
            throw tacException;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                throw new TACException(e.getMessage(), e);
            } else {
                throw new TACException("Exception occured while reading reference data", e);
            }
        }
    }

    /**
     * Gets the next text value from the reference data sheet
     *
     * @param referenceDataName the data sheet/file name
     */
    public String nextTextFrom(String referenceDataName) throws Exception {
        // Passes this instance's project code and the unlock type NONE. getNextTextFrom instead
        // passes null for both.
        return nextTextFromProject(projectCode, referenceDataName, ReferenceDataUnlockType.NONE, null);
    }

    /**
     * Gets the next text value from the reference data sheet
     *
     * @param projectCode          project code
     * @param referenceDataName    the data sheet/file name
     * @param referenceUnlockType  ReferenceDataUnlockType
     * @param referenceDataSeqText ReferenceDataSeqText
     * @return returns the next text value. If there is no value it returns an empty string.
     */
    public String nextTextFromProject(String projectCode, String referenceDataName, ReferenceDataUnlockType referenceUnlockType, String referenceDataSeqText) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        String nextTextValue = null;
        String referenceData = null;
        try {
            // Same null-to-empty and exception wrapping as currentTextFromProject. The caller,
            // including waitLock, can rely on a non-null result.
            referenceData = agentService.getNextTextValue(projectCode, referenceDataName, referenceUnlockType, referenceDataSeqText);
            nextTextValue = referenceData;
            if (nextTextValue == null) {
                nextTextValue = "";
            }
            return nextTextValue;
        } catch (TACException tacException) {
            throw tacException;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                throw new TACException(e.getMessage(), e);
            } else {
                throw new TACException("Exception occured while reading reference data", e);
            }
        }
    }

    /**
     * Gets the lock status for the reference data sheet. This method accepts only 'reference data name' as input parameter. A line will be fetched from
     * the sheet in the order of id irrespective of lock. And the details like reference text value, last used time, last used tag, execution id, last used
     * status will be retrieved and returned as string.
     *
     * @param referenceDataName the data sheet/file name.
     * @return the details regarding the reference data sheet.
     */
    public String lockStatus(String referenceDataName) throws Exception {
        return this.lockStatus(null, referenceDataName);
    }

    /**
     * Gets the lock status for the reference data sheet. This method accepts only 'reference data name' as input parameter. A line will be fetched from
     * the sheet in the order of id irrespective of lock. And the details like reference text value, last used time, last used tag, execution id, last used
     * status will be retrieved and returned as string.
     *
     * @param projectCode       project code
     * @param referenceDataName the data sheet/file name.
     * @return the details regarding the reference data sheet.
     */
    public String lockStatus(String projectCode, String referenceDataName) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        String lockStatusValue = null;
        String referenceData = null;
        try {
            // Same null-to-empty and exception wrapping as currentTextFromProject.
            referenceData = agentService.lockStatus(projectCode, referenceDataName);
            lockStatusValue = referenceData;
            if (lockStatusValue == null) {
                lockStatusValue = "";
            }
            return lockStatusValue;
        } catch (TACException tacException) {
            throw tacException;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                throw new TACException(e.getMessage(), e);
            } else {
                throw new TACException("Exception occured while reading reference data", e);
            }
        }
    }

    /**
     * Gets the lock status for the reference data sheet. This method accepts 'reference data name' and 'text value' as input parameter. The search will be
     * done on the text value and the details like reference text value, last used time, last used tag, execution id, last used status will be retrieved
     * and returned as string.
     *
     * @param referenceDataName      the data sheet/file name.
     * @param referenceDataTextValue the unique text value to search.
     * @return the details regarding the reference data sheet.
     */
    public String lockStatusForItem(String referenceDataName, String referenceDataTextValue) throws Exception {
        return this.lockStatusForItem(null, referenceDataName, referenceDataTextValue);
    }

    /**
     * Gets the lock status for the reference data sheet. This method accepts 'reference data name' and 'text value' as input parameter. The search will be
     * done on the text value and the details like reference text value, last used time, last used tag, execution id, last used status will be retrieved
     * and returned as string.
     *
     * @param projectCode            project code
     * @param referenceDataName      the data sheet/file name.
     * @param referenceDataTextValue the unique text value to search.
     * @return the details regarding the reference data sheet.
     */
    public String lockStatusForItem(String projectCode, String referenceDataName, String referenceDataTextValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        String lockStatusValue = null;
        String referenceData = null;
        try {
            // Same null-to-empty and exception wrapping as currentTextFromProject, with the search
            // narrowed to the given text value.
            referenceData = agentService.lockStatus(projectCode, referenceDataName, referenceDataTextValue);
            lockStatusValue = referenceData;
            if (lockStatusValue == null) {
                lockStatusValue = "";
            }
            return lockStatusValue;
        } catch (TACException tacException) {
            throw tacException;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                throw new TACException(e.getMessage(), e);
            } else {
                throw new TACException("Exception occured while reading reference data", e);
            }
        }
    }

    /**
     * Waits for a specific time to get the nextTextValue of the reference data
     *
     * @param referenceDataName      the data sheet/file name
     * @param timeout                the time to wait in seconds
     * @param referenceUnlockType    ReferenceUnlockType
     * @param referenceDataTextValue ReferenceDataTextValue
     * @return returns returns the next text value.
     */
    public String waitLock(String referenceDataName, int timeout, ReferenceDataUnlockType referenceUnlockType, String referenceDataTextValue) throws Exception {
        String nextTextValue = null;

        try {
            // The timeout is in seconds. With timeout 5 the expiry is now plus 5000 ms, giving
            // roughly six attempts one second apart. With -1 the expiry is already a second in the
            // past, so only one attempt is made.
            long timeoutExpiryTimestamp = System.currentTimeMillis() + timeout * 1000;

            while (true) {
                if (referenceDataTextValue != null) {
                    nextTextValue = nextTextFromProject(null, referenceDataName, referenceUnlockType, referenceDataTextValue);
                } else {
                    nextTextValue = nextTextFromProject(null, referenceDataName, referenceUnlockType, null);
                }
                // nextTextFromProject never returns null, so length is safe here. Any non-empty
                // value ends the wait at once.
                if (nextTextValue.length() > 0) {
                    break;
                }
                if (System.currentTimeMillis() >= timeoutExpiryTimestamp) {
                    break;
                }
                // Waits one second between attempts. An interrupt during the sleep lands in the
                // generic catch below.
                TimeUnit.SECONDS.sleep(1);
            }

            if (nextTextValue == null || nextTextValue.isEmpty()) {
                String message = " for: '" + referenceDataName + "'" + ", unlockOn: " + referenceUnlockType + ", TextValue: '" +
                        referenceDataTextValue + "'";
                // Only -1 drops the "Timeout exceeded" prefix. Any other value, including 0, is
                // reported as a timeout.
                if (timeout != -1) {
                    throw new TACException("Timeout exceeded - Unable to get the reference data" + message);
                } else {
                    throw new TACException("Unable to get the reference data" + message);
                }
            }

        } catch (TACException tacException) {
            // TACExceptions thrown above are caught here first and pass through unchanged, so the
            // message rewriting below applies only to other exceptions.
            throw tacException;
        } catch (Exception e) {
            // Other exceptions are reworded by message content. "Timeout" and "ReferenceData" each
            // get their own text, and anything else is wrapped with the sheet name.
            if (e.getMessage() != null && e.getMessage().contains("Timeout")) {
                throw new TACException("Timeout exceeded - Unable to get the reference data " + e);
            }
            if (e.getMessage() != null && e.getMessage().contains("ReferenceData")) {
                throw new TACException(e.getMessage() + e);
            } else {
                throw new TACException("Error reading nextTextValue for: '" + referenceDataName + "'", e);
            }
        }
        return nextTextValue;
    }

    /**
     * Gets the next text value from the reference data sheet
     *
     * @param referenceDataName the data sheet/file name
     * @return returns the next text value. If there is no value it returns an empty string
     */
    public String getNextTextFrom(String referenceDataName) throws Exception {
        // Passes null for the project code, the unlock type and the sequence text.
        return this.nextTextFromProject(null, referenceDataName, null, null);
    }

    /**
     * Gets the next text value of the reference data, to be unlocked at test case end.
     *
     * @param referenceDataName the data sheet/file name
     * @return returns the next text value. If there is no value an exception is thrown.
     */
    public String waitLockAndGetNextTextFrom(String referenceDataName) throws Exception {
        // A timeout of -1 means a single attempt. An empty result raises "Unable to get the
        // reference data" without the timeout prefix.
        return this.waitLock(referenceDataName, -1, ReferenceDataUnlockType.TESTCASE_END, null);
    }

    /**
     * Waits until the reference data is unlocked for a given timeout period and returns the next text value.
     *
     * @param referenceDataName the data sheet/file name
     * @param timeout           the time to wait in seconds
     * @return returns the next text value. If there is no value it waits and returns the next text value.
     */
    public String waitLockAndGetNextTextFrom(String referenceDataName, int timeout) throws Exception {
        return this.waitLock(referenceDataName, timeout, ReferenceDataUnlockType.TESTCASE_END, null);
    }

    /**
     * Waits until the reference data is unlocked for a given timeout period with given unlockType and returns the next text value.
     *
     * @param referenceDataName the data sheet/file name
     * @param timeout           the time to wait in seconds
     * @param unlockType        is a unlock area for the unlock a reference
     * @return returns the next text value. If there is no value it waits and returns the next text value.
     */
    public String waitLockAndGetNextTextFrom(String referenceDataName, int timeout, String unlockType) throws Exception {
        // The unlock type text is mapped through ReferenceDataUnlockType.getUnlockType before
        // waiting.
        return this.waitLock(referenceDataName, timeout, ReferenceDataUnlockType.getUnlockType(unlockType), null);
    }

    /**
     * Gets the next text value of the reference data matching the referenceDataTextValue, to be unlocked at test case end.
     *
     * @param referenceDataName      the data sheet/file name
     * @param referenceDataTextValue the value to find.
     * @return returns the next text value. If there is no value an exception is thrown.
     */
    public String waitLockAndGetNextTextFrom(String referenceDataName, String referenceDataTextValue) throws Exception {
        return this.waitLock(referenceDataName, -1, ReferenceDataUnlockType.TESTCASE_END, referenceDataTextValue);
    }

    /**
     * Waits until the reference data is unlocked for a given timeout period and until it finds the referenceDataTextValue and returns the next text
     * value.
     *
     * @param referenceDataName      the data sheet/file name
     * @param timeout                the time to wait in seconds
     * @param referenceDataTextValue the value to find.
     * @return returns the next text value. If there is no value it waits and returns the next text value.
     */
    public String waitLockAndGetTextFrom(String referenceDataName, int timeout, String referenceDataTextValue) throws Exception {
        // Same as the four-argument waitLockAndGetNextTextFrom with the unlock type fixed to
        // TESTCASE_END.
        return this.waitLock(referenceDataName, timeout, ReferenceDataUnlockType.TESTCASE_END, referenceDataTextValue);

    }

    /**
     * Waits until the reference data is unlocked for a given timeout period with given unlockType and until it finds the referenceDataTextValue and
     * returns the next text value.
     *
     * @param referenceDataName      the data sheet/file name
     * @param timeout                the time to wait in seconds
     * @param unlockType             is a unlock area for the unlock a reference
     * @param referenceDataTextValue the value to find.
     * @return returns the next text value. If there is no value it waits and returns the next text value.
     */
    public String waitLockAndGetNextTextFrom(String referenceDataName, int timeout, String unlockType, String referenceDataTextValue) throws Exception {
        return this.waitLock(referenceDataName, timeout, ReferenceDataUnlockType.getUnlockType(unlockType), referenceDataTextValue);
    }

    /**
     * Unlock the given referenceDataTextValue based on referenceDataName
     *
     * @param referenceDataName      the referenceName
     * @param referenceDataTextValue the value to unlock.
     */
    public String unlockReferenceData(String referenceDataName, String referenceDataTextValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        // Uses the project code given at construction, not null as most other single-project
        // helpers do.
        return agentService.unlockReferenceTextFromProject(this.projectCode, referenceDataName, referenceDataTextValue);
    }

    /**
     * Look up from a data sheet.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     *
     * @param referenceDataName data sheet name
     * @param lookupValue       look up value
     * @return the look up result or null if the look up result not found.
     */
    public String lookup(String referenceDataName, Object lookupValue) throws Exception {
        // The null project code is passed on to the service unchanged.
        return this.lookupProject(null, referenceDataName, lookupValue);
    }

    /**
     * Look up from a data sheet. Optionally additional keys can be passed.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     *
     * @param referenceDataName data sheet name
     * @param lookupValue       look up value
     * @param additionalValue   optional additional lookup key. if more than one is given as additional lookup values, pass them separated by ':'.
     * @return the look up result or null if the look up result not found.
     */
    public String lookup(String referenceDataName, Object lookupValue, String additionalValue) throws Exception {
        return this.lookupProject(null, referenceDataName, lookupValue, additionalValue);
    }

    /**
     * Look up from a data sheet.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     *
     * @param projectCode       project code
     * @param referenceDataName data sheet name
     * @param lookupValue       look up value
     * @return the look up result or null if the look up result not found.
     */
    public String lookupProject(String projectCode, String referenceDataName, Object lookupValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        return agentService.getLookupValue(projectCode, referenceDataName, lookupValue);
    }

    /**
     * Look up from a data sheet. Optionally additional keys can be passed.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     *
     * @param projectCode       project code
     * @param referenceDataName data sheet name
     * @param lookupValue       look up value
     * @param additionalValue   optional additional lookup key. if more than one is given as additional lookup values, pass them separated by ':'.
     * @return the look up result or null if the look up result not found.
     */
    public String lookupProject(String projectCode, String referenceDataName, Object lookupValue, String additionalValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        // Additional lookup keys stay a single ':'-separated string here and are passed on as
        // given.
        return agentService.getLookupValue(projectCode, referenceDataName, lookupValue, additionalValue);
    }

    /**
     * Look up a value from a data sheet by row and column.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     * <p>
     * The call can be made as
     * <p>
     * Object value = this.matrixLookup("userDetails", "1", "name");
     *
     * @param referenceDataName data sheet name
     * @param rowLookupValue    look up value for row
     * @param colLookupValue    look up value for column
     * @return the look up result or null if the look up result not found.
     */
    public Object matrixLookup(String referenceDataName, Object rowLookupValue, Object colLookupValue) throws Exception {
        return this.matrixLookupProject(null, referenceDataName, rowLookupValue, colLookupValue);
    }

    /**
     * Look up a value from a data sheet by row and column. Optionally additional keys can be passed.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     * <p>
     * The call can be made as
     * <p>
     * Object value = this.matrixLookup("userDetails", "1", "name");
     *
     * @param referenceDataName data sheet name
     * @param rowLookupValue    look up value for row
     * @param colLookupValue    look up value for column
     * @param additionalValue   optional additional lookup key. if more than one is given as additional lookup values, pass them separated by ':'.
     * @return the look up result or null if the look up result not found.
     */
    public Object matrixLookup(String referenceDataName, Object rowLookupValue, Object colLookupValue, String additionalValue) throws Exception {
        // Delegates with a null project code. Row, column and additional keys are passed through
        // unchanged.
        return this.matrixLookupProject(null, referenceDataName, rowLookupValue, colLookupValue, additionalValue);
    }

    /**
     * Look up a value from a data sheet by row and column.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     * <p>
     * The call can be made as
     * <p>
     * Object value = this.matrixLookup("userDetails", "1", "name");
     *
     * @param projectCode       project code
     * @param referenceDataName data sheet name
     * @param rowLookupValue    look up value for row
     * @param colLookupValue    look up value for column
     * @return the look up result or null if the look up result not found.
     */
    public Object matrixLookupProject(String projectCode, String referenceDataName, Object rowLookupValue, Object colLookupValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        return agentService.getMatrixLookupValue(projectCode, referenceDataName, rowLookupValue, colLookupValue);
    }

    /**
     * Look up a value from a data sheet by row and column. Optionally additional keys can be passed.
     * <p>
     * For example, consider the sheet "userDetails" contains following data
     * <p>
     * id | name | age
     * 1  | abc  | 22
     * 2  | def  | 23
     * 3  | ghi  | 24
     * <p>
     * The call can be made as
     * <p>
     * Object value = this.matrixLookup("userDetails", "1", "name");
     *
     * @param projectCode       project code
     * @param referenceDataName data sheet name
     * @param rowLookupValue    look up value for row
     * @param colLookupValue    look up value for column
     * @param additionalValue   optional additional lookup key. if more than one is given as additional lookup values, pass them separated by ':'.
     * @return the look up result or null if the look up result not found.
     */
    public Object matrixLookupProject(String projectCode, String referenceDataName, Object rowLookupValue, Object colLookupValue, String additionalValue) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        return agentService.getMatrixLookupValue(projectCode, referenceDataName, rowLookupValue, colLookupValue, additionalValue);
    }

    /**
     * Read the test data of the specific test data attribute.
     *
     * @param attributeName test data attribute name
     * @return the test data value of the attribute.
     */
    public String testdata(String attributeName) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        // The row is chosen by the current "seq" value from the context's parameter map.
        String testDataValue = agentService.getTestDataForAttribute(attributeName, this.getAttributeCurrentSeq());
        return testDataValue;
    }

    /**
     * Check whether the test data attributes exists.
     *
     * @param attributeNames is a list of test data attributes.
     * @return the boolean value based on the test data attributes.
     */
    public boolean hasTestdata(String... attributeNames) throws Exception {
        AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        String testDataValue;
        boolean isValueExist = false;
        String seq = this.getAttributeCurrentSeq();
        // Stops at the first attribute with a non-blank value. A whitespace-only value counts as
        // missing, and an empty argument list gives false.
        for (String attributeName : attributeNames) {
            testDataValue = agentService.getTestDataForAttribute(attributeName, seq);
            if (testDataValue != null && testDataValue.trim().length() > 0) {
                isValueExist = true;
                break;
            }
        }
        return isValueExist;
    }

    private String getAttributeCurrentSeq() {
        // Requires agentContext to be set. The "seq" entry must be a String, or the cast fails.
        return (String) this.agentContext.getParameterVariableMap().get("seq");
    }

    private AgentService getAgentService() {
        AgentService agentService;
        try {
            // Any lookup failure is rethrown as TACException, which is unchecked, since this
            // method declares no throws clause.
            agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
        } catch (Exception e) {
            throw new TACException(e);
        }

        return agentService;
    }

    /**
     * Generates the values for the test data attribute.
     *
     * @return the generated value of the attribute
     */
    public String generate() throws Exception {
        // The attribute id comes from the JEXL thread context of the evaluation in progress.
        // Without a context this throws TACException.
        if (JexlEngine.getThreadContext() != null) {
            Integer attributeId = (Integer) JexlEngine.getThreadContext().get("tac_current_attribute_id");

            // A missing id raises NullPointerException with this message, not TACException.
            Objects.requireNonNull(attributeId, "Attribute id cannot be null to generate test data");
            String value = getAgentService().generateTestDataForAttribute(attributeId);
            return value;
        }
        throw new TACException("Unable to generate attribute data");
    }

    /**
     * Retrieves the value of the Column.
     *
     * @param expression Column Header Name
     * @return Column value.
     */
    public String column(String expression) {
        // A null context throws. A context without a parameter map yields an empty string, a
        // missing key or null value yields null, and anything else yields its toString.
        if (agentContext != null) {
            if (agentContext.getParameterVariableMap() != null) {
                Object value = agentContext.getParameterVariableMap().get(expression);
                if (value == null) {
                    return null;
                }
                return value.toString();
            }
            return "";
        } else {
            throw new TACException("Error evaluating the column function");
        }
    }

    /**
     * Pause all the executions.
     *
     * @return the boolean value. true if there are no exceptions.
     */
    public boolean pauseAllExecutions() {
        boolean isSuccess = false;
        // Failures are logged and reported as false rather than thrown.
        try {
            MasterAgentExecutor masterAgentExecutor = (MasterAgentExecutor) AutowireHelperUtil.getBeanObj(MasterAgentExecutor.class);
            PauseAllExecutionsCommand pauseAllExecutionsCommand = new PauseAllExecutionsCommand();
            // The sender id is the agent id as text. A null id becomes the string "null".
            pauseAllExecutionsCommand.setSenderReferenceId(LoadConfigFile.getAgentId() + "");
            masterAgentExecutor.pauseAllAgentExecutors(pauseAllExecutionsCommand);
            isSuccess = true;
        } catch (Exception e) {
            logger.error("Error pausing all agent executors", e);
        }
        return isSuccess;
    }

    /**
     * Resume all the executions.
     *
     * @return the boolean value. true if there are no exceptions.
     */
    public boolean resumeAllExecutions() {
        boolean isSuccess = false;
        try {
            MasterAgentExecutor masterAgentExecutor = (MasterAgentExecutor) AutowireHelperUtil.getBeanObj(MasterAgentExecutor.class);
            ResumeAllExecutionsCommand resumeAllExecutionsCommand = new ResumeAllExecutionsCommand();
            // Same sender id rule and failure handling as pauseAllExecutions.
            resumeAllExecutionsCommand.setSenderReferenceId(LoadConfigFile.getAgentId() + "");
            masterAgentExecutor.resumeAllAgentExecutors(resumeAllExecutionsCommand);
            isSuccess = true;
        } catch (Exception e) {
            logger.error("Error resuming all agent executors", e);
        }
        return isSuccess;
    }

}
