/*
 * Holds the settings for one test run execution as a mutable bean that Jackson can fill from JSON
 * and write back out through its getters and setters. Every field has a getter and a setter, and
 * these store or return the field as is, except that the browserUsageCode getter turns null into
 * 1. equals, hashCode and toString read the raw fields, so that default never reaches them. No
 * method checks values, so any mix of settings is accepted, including a plan whose fields are all
 * unset.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.enums.AdhocIndicator;

import java.util.Objects;

/**
 * Unknown JSON properties are skipped when deserialising. Fields without a modifier are visible to
 * the whole package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionPlan {
    /**
     * Boxed ids like this one stay null when the JSON omits them or sends null, so callers that
     * unbox them must check for null first.
     */
    Integer projectEnvId;
    Integer agentId;
    Integer testRunExecutionId;
    /**
     * Primitive flags like this one read false when the JSON omits them, so a missing flag and an
     * explicit false cannot be told apart.
     */
    boolean doNotFailTestCase;
    String browser;
    Integer planId;
    Integer type;
    String browserControl;
    Integer projectId;
    String tool;
    boolean debugModeInd;
    boolean skipAllValidations;
    boolean skipStandardValidations;
    boolean allowHealIdentifications;
    boolean captureScreenshot;
    String projectCode;
    /**
     * Boxed, so null (unset) is distinct from false; equals compares these with Objects.equals.
     */
    Boolean recordExecution;
    Boolean recordFailureOnly;
    String versionNo;
    String environmentName;
    /**
     * Primitive ints default to 0 when the JSON omits them.
     */
    int rerunMode;
    int navigationInd;
    String browserTitle;
    /**
     * Stays null until set; only the getter replaces null with 1, and every other member sees the
     * null.
     */
    Integer browserUsageCode;
    /**
     * Compared with == in equals, which is enough for enum constants.
     */
    private AdhocIndicator testRunType;
    /**
     * These two are private, unlike the fields above, so other classes in the package reach them
     * only through their accessors.
     */
    private String testRunName;
    private String testName;

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestRunName() {
        return testRunName;
    }

    /**
     * The parameter is called name, but Jackson takes the property name from the method, so the
     * JSON key is still testRunName.
     */
    public void setTestRunName(String name) {
        this.testRunName = name;
    }


    public Integer getProjectEnvId() {
        return projectEnvId;
    }


    public void setProjectEnvId(Integer projectEnvId) {
        this.projectEnvId = projectEnvId;
    }


    public Integer getAgentId() {
        return agentId;
    }


    public void setAgentId(Integer agentId) {
        this.agentId = agentId;
    }


    public Integer getTestRunExecutionId() {
        return testRunExecutionId;
    }


    public void setTestRunExecutionId(Integer testRunExecutionId) {
        this.testRunExecutionId = testRunExecutionId;
    }


    /**
     * With Jackson's default naming the is prefix maps this getter to the key doNotFailTestCase,
     * which matches the field and the setter.
     */
    public boolean isDoNotFailTestCase() {
        return doNotFailTestCase;
    }

    public void setDoNotFailTestCase(boolean doNotFailTestCase) {
        this.doNotFailTestCase = doNotFailTestCase;
    }


    public String getBrowser() {
        return browser;
    }


    public void setBrowser(String browser) {
        this.browser = browser;
    }


    public Integer getPlanId() {
        return planId;
    }


    public void setPlanId(Integer planId) {
        this.planId = planId;
    }


    public Integer getType() {
        return type;
    }


    public void setType(Integer type) {
        this.type = type;
    }


    public String getBrowserControl() {
        return browserControl;
    }


    public void setBrowserControl(String browserControl) {
        this.browserControl = browserControl;
    }


    public Integer getProjectId() {
        return projectId;
    }


    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }


    public String getTool() {
        return tool;
    }


    public void setTool(String tool) {
        this.tool = tool;
    }


    /**
     * Uses the get prefix rather than is, so bean tools see the property as debugModeInd.
     */
    public boolean getDebugModeInd() {
        return debugModeInd;
    }


    /**
     * Pairs with getDebugModeInd; both map to the key debugModeInd, so reading and writing JSON
     * use the same name.
     */
    public void setDebugModeInd(boolean debugModeInd) {
        this.debugModeInd = debugModeInd;
    }


    public boolean isSkipAllValidations() {
        return skipAllValidations;
    }


    public void setSkipAllValidations(boolean skipAllValidations) {
        this.skipAllValidations = skipAllValidations;
    }


    public boolean isSkipStandardValidations() {
        return skipStandardValidations;
    }


    public void setSkipStandardValidations(boolean skipStandardValidations) {
        this.skipStandardValidations = skipStandardValidations;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    /**
     * May return null; unboxing the result, as in if (plan.getRecordExecution()), throws
     * NullPointerException when the value was never set.
     */
    public Boolean getRecordExecution() {
        return recordExecution;
    }


    public void setRecordExecution(Boolean recordExecution) {
        this.recordExecution = recordExecution;
    }


    /**
     * Has the same null handling as getRecordExecution. No code here ties this flag to
     * recordExecution, so either can be set without the other.
     */
    public Boolean getRecordFailureOnly() {
        return recordFailureOnly;
    }


    public void setRecordFailureOnly(Boolean recordFailureOnly) {
        this.recordFailureOnly = recordFailureOnly;
    }


    public String getVersionNo() {
        return versionNo;
    }


    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    /**
     * Returns 0 when the value was never set, the same as an explicit 0, so callers cannot detect
     * an omitted rerunMode.
     */
    public int getRerunMode() {
        return rerunMode;
    }

    public void setRerunMode(int rerunMode) {
        this.rerunMode = rerunMode;
    }

    /**
     * Like rerunMode, this returns 0 both when unset and when explicitly 0.
     */
    public int getNavigationInd() {
        return navigationInd;
    }

    public void setNavigationInd(int navigationInd) {
        this.navigationInd = navigationInd;
    }


    public String getBrowserTitle() {
        return browserTitle;
    }


    public void setBrowserTitle(String browserTitle) {
        this.browserTitle = browserTitle;
    }


    public Integer getBrowserUsageCode() {
        // A null code reads as 1 here, but equals, hashCode and toString use the raw field. An
        // unset plan and one with an explicit 1 therefore return the same value yet are not equal.
        return browserUsageCode != null ? browserUsageCode : 1;
    }


    /**
     * Jackson serialises through the getter, so a plan with a null code is written out with 1.
     * Reading that JSON back stores 1, and the copy is then not equal to the original, because
     * equals compares the raw field.
     */
    public void setBrowserUsageCode(Integer browserUsageCode) {
        this.browserUsageCode = browserUsageCode;
    }


    /**
     * Null when unset; equals then matches only another plan whose testRunType is also null.
     */
    public AdhocIndicator getTestRunType() {
        return testRunType;
    }

    public void setTestRunType(AdhocIndicator testRunType) {
        this.testRunType = testRunType;
    }

    /**
     * Maps to the key allowHealIdentifications. In toString this field is printed last, not in
     * declaration order.
     */
    public boolean isAllowHealIdentifications() {
        return allowHealIdentifications;
    }

    public void setAllowHealIdentifications(boolean allowHealIdentifications) {
        this.allowHealIdentifications = allowHealIdentifications;
    }

    public boolean isCaptureScreenshot() {
        return captureScreenshot;
    }

    /**
     * The setter stores the value, and equals and hashCode include it, but toString leaves it out.
     */
    public void setCaptureScreenshot(boolean captureScreenshot) {
        this.captureScreenshot = captureScreenshot;
    }

    @Override
    public int hashCode() {
        // Hashes every field that equals compares except testRunName and testName. Plans that
        // differ only in those names share a hash but stay unequal, which the equals/hashCode
        // contract allows. A new field must go into equals and should go here too.
        return Objects.hash(agentId, browser, browserControl, browserTitle, browserUsageCode, debugModeInd,
                doNotFailTestCase, environmentName, navigationInd, planId, projectCode, projectEnvId, projectId,
                recordExecution, recordFailureOnly, rerunMode, skipAllValidations, skipStandardValidations,
                allowHealIdentifications, testRunExecutionId, testRunType, tool, type, versionNo, captureScreenshot);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // This check must come before the class test, since calling getClass on a null obj would
        // throw NullPointerException.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The cast cannot fail because the classes matched above. Primitive fields are compared
        // with ==, except allowHealIdentifications, which Objects.equals autoboxes to Boolean;
        // both forms give the same result for two booleans.
        ExecutionPlan other = (ExecutionPlan) obj;
        // The exact-class check above means a subclass instance is never equal to an
        // ExecutionPlan. This compares raw fields, not getters, so the browserUsageCode default of
        // 1 plays no part.
        return Objects.equals(agentId, other.agentId) && Objects.equals(browser, other.browser)
                && Objects.equals(browserControl, other.browserControl)
                && Objects.equals(browserTitle, other.browserTitle)
                && Objects.equals(browserUsageCode, other.browserUsageCode) && debugModeInd == other.debugModeInd
                && doNotFailTestCase == other.doNotFailTestCase
                && Objects.equals(environmentName, other.environmentName) && navigationInd == other.navigationInd
                && Objects.equals(planId, other.planId) && Objects.equals(projectCode, other.projectCode)
                && Objects.equals(projectEnvId, other.projectEnvId) && Objects.equals(projectId, other.projectId)
                && Objects.equals(recordExecution, other.recordExecution)
                && Objects.equals(recordFailureOnly, other.recordFailureOnly) && rerunMode == other.rerunMode
                && skipAllValidations == other.skipAllValidations
                && skipStandardValidations == other.skipStandardValidations
                && captureScreenshot == other.captureScreenshot
                && Objects.equals(testRunExecutionId, other.testRunExecutionId) && testRunType == other.testRunType
                && Objects.equals(tool, other.tool) && Objects.equals(type, other.type)
                && Objects.equals(versionNo, other.versionNo) && Objects.equals(testRunName, other.testRunName)
                && Objects.equals(testName, other.testName)
                && Objects.equals(allowHealIdentifications, other.allowHealIdentifications);
    }

    @Override
    public String toString() {
        // A new plan prints unset objects as null and primitives as false or 0, for example
        // ExecutionPlan [projectEnvId=null, agentId=null, testRunExecutionId=null,
        // doNotFailTestCase=false, and so on. Fields appear in declaration order, except that
        // allowHealIdentifications comes last.
        StringBuilder builder = new StringBuilder();
        // captureScreenshot is not printed. browserUsageCode shows the raw field, so it prints
        // null rather than the getter's default of 1.
        builder.append("ExecutionPlan [projectEnvId=").append(projectEnvId).append(", agentId=").append(agentId)
                .append(", testRunExecutionId=").append(testRunExecutionId).append(", doNotFailTestCase=")
                .append(doNotFailTestCase).append(", browser=").append(browser).append(", planId=").append(planId)
                .append(", type=").append(type).append(", browserControl=").append(browserControl).append(", projectId=")
                .append(projectId).append(", tool=").append(tool).append(", debugModeInd=").append(debugModeInd)
                .append(", skipAllValidations=").append(skipAllValidations).append(", skipStandardValidations=")
                .append(skipStandardValidations).append(", projectCode=").append(projectCode).append(", recordExecution=")
                .append(recordExecution).append(", recordFailureOnly=").append(recordFailureOnly).append(", versionNo=")
                .append(versionNo).append(", environmentName=").append(environmentName).append(", rerunMode=")
                .append(rerunMode).append(", navigationInd=").append(navigationInd).append(", browserTitle=")
                .append(browserTitle).append(", browserUsageCode=").append(browserUsageCode).append(", testRunType=")
                .append(testRunType).append(", testRunName=").append(testRunName).append(", testName=").append(testName)
                .append(", allowHealIdentifications=").append(allowHealIdentifications).append("]");
        return builder.toString();
    }

}
