/*
 * Carries the result of registering an agent: its id, machine name, per-framework support
 * indicators with version strings, URLs, status, tenant and whether the registration was new. Most
 * fields are plain pass-through properties, but deletedInd and enabledInd are stored as 0/1
 * integers and exposed as booleans, with setters that accept a boxed Boolean. A new instance
 * starts with deletedInd 0, isActive 1 and enabledInd 1.
 */
package com.syvira.tac.common.dto;

public class AgentRegistrationResponseDto{

    private int agentId;

    /**
     * This and the other support indicators are raw ints passed through unchanged, unlike
     * deletedInd and enabledInd, which are converted to and from boolean.
     */
    private int codedUiSupportInd;

    private String codedUiVersion;

    private String machineName;

    private int qtpSupportInd;

    private String qtpVersion;

    private int seleniumSupportInd;

    private String seleniumVersion;

    private int soapUiSupportInd;

    private String soapUiVersion;

    /**
     * Only ever holds 0 or 1, because this default and setDeletedInd are its sole writers.
     */
    private int deletedInd = 0;

    /**
     * Defaults to 1 and, unlike deletedInd, is an int on both getter and setter, so any integer
     * can be stored.
     */
    private int isActive = 1;

    private String agentUrl;

    private String serverUrl;

    private String currentStatus;

    /**
     * Boxed so it can be null; no default is set, unlike the neighbouring indicators.
     */
    private Integer allowAllUsers;

    private int enabledInd = 1;
    
    /**
     * Defaults to false until setNewRegistration is called.
     */
    private boolean newRegistration;
    
    private String tenantId;

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public int getCodedUiSupportInd() {
        return codedUiSupportInd;
    }

    public void setCodedUiSupportInd(int codedUiSupportInd) {
        this.codedUiSupportInd = codedUiSupportInd;
    }

    public String getCodedUiVersion() {
        return codedUiVersion;
    }

    public void setCodedUiVersion(String codedUiVersion) {
        this.codedUiVersion = codedUiVersion;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public int getQtpSupportInd() {
        return qtpSupportInd;
    }

    public void setQtpSupportInd(int qtpSupportInd) {
        this.qtpSupportInd = qtpSupportInd;
    }

    public String getQtpVersion() {
        return qtpVersion;
    }

    public void setQtpVersion(String qtpVersion) {
        this.qtpVersion = qtpVersion;
    }

    public int getSeleniumSupportInd() {
        return seleniumSupportInd;
    }

    public void setSeleniumSupportInd(int seleniumSupportInd) {
        this.seleniumSupportInd = seleniumSupportInd;
    }

    public String getSeleniumVersion() {
        return seleniumVersion;
    }

    public void setSeleniumVersion(String seleniumVersion) {
        this.seleniumVersion = seleniumVersion;
    }

    public int getSoapUiSupportInd() {
        return soapUiSupportInd;
    }

    public void setSoapUiSupportInd(int soapUiSupportInd) {
        this.soapUiSupportInd = soapUiSupportInd;
    }

    public String getSoapUiVersion() {
        return soapUiVersion;
    }

    public void setSoapUiVersion(String soapUiVersion) {
        this.soapUiVersion = soapUiVersion;
    }

    /**
     * True only when the stored value is exactly 1.
     */
    public boolean getDeletedInd() {
        return deletedInd == 1;
    }

    /**
     * A null argument is treated as false and stores 0; for example setDeletedInd(null) followed
     * by getDeletedInd() returns false.
     */
    public void setDeletedInd(Boolean deletedInd) {
        this.deletedInd = (deletedInd != null && deletedInd) ? 1 : 0;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public Integer getAllowAllUsers() {
        return allowAllUsers;
    }

    public void setAllowAllUsers(Integer allowAllUsers) {
        this.allowAllUsers = allowAllUsers;
    }

    /**
     * Same 0/1 convention as getDeletedInd; a fresh instance reports true because of the default
     * of 1.
     */
    public boolean getEnabledInd() {
        return enabledInd == 1;
    }

    /**
     * Null maps to 0, so setEnabledInd(null) turns the default true into false.
     */
    public void setEnabledInd(Boolean enabledInd) {
        this.enabledInd = (enabledInd != null && enabledInd) ? 1 : 0;
    }

	public boolean isNewRegistration() {
		return newRegistration;
	}

	public void setNewRegistration(boolean newRegistration) {
		this.newRegistration = newRegistration;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

}
