/*
 * Mutable record of one tracked file download: its location, file name, status, two timeouts and
 * two flags about waiting on the current and previous downloads. Jackson can build it through the
 * no-argument constructor and setters, and it skips any unknown JSON properties. The timeout
 * setters turn null into 120, so that default applies only when a setter is called; a timeout that
 * is never set stays null.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.enums.DownloadMonitorStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadMonitor {
    /**
     * toString prints this value under the label stepUniqueId.
     */
    int referenceId;
    String downloadLocation; // download location of the file
    String downloadFileName; // name of the file
    DownloadMonitorStatus status; // status of the file
    /**
     * Both timeouts stay null until their setters run, because nothing else assigns them.
     */
    Integer initiateTimeout;
    Integer downloadTimeout;
    /**
     * These are boxed flags, so null is a third state apart from false, and callers that unbox
     * them must handle it.
     */
    Boolean waitCurrentDownloadInd;
    Boolean waitPreviousDownloadInd;

    public DownloadMonitor() {
        //Empty constructor
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public DownloadMonitorStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadMonitorStatus status) {
        this.status = status;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * @return the initiateTimeout
     */
    public Integer getInitiateTimeout() {
        return initiateTimeout;
    }

    /**
     * @param initiateTimeout the initiateTimeout to set
     */
    public void setInitiateTimeout(Integer initiateTimeout) {
        // A null argument becomes 120, so setInitiateTimeout(null) stores 120 and
        // setInitiateTimeout(30) stores 30.
        this.initiateTimeout = (initiateTimeout == null) ? 120 : initiateTimeout;
    }

    /**
     * @return the downloadTimeout
     */
    public Integer getDownloadTimeout() {
        return downloadTimeout;
    }

    /**
     * @param downloadTimeout the downloadTimeout to set
     */
    public void setDownloadTimeout(Integer downloadTimeout) {
        // This uses the same null-to-120 substitution as setInitiateTimeout.
        this.downloadTimeout = (downloadTimeout == null) ? 120 : downloadTimeout;
    }

    public Boolean getWaitCurrentDownloadInd() {
        return waitCurrentDownloadInd;
    }

    public void setWaitCurrentDownloadInd(Boolean waitCurrentDownloadInd) {
        this.waitCurrentDownloadInd = waitCurrentDownloadInd;
    }

    public Boolean getWaitPreviousDownloadInd() {
        return waitPreviousDownloadInd;
    }

    public void setWaitPreviousDownloadInd(Boolean waitPreviousDownloadInd) {
        this.waitPreviousDownloadInd = waitPreviousDownloadInd;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Neither timeout appears in this text.
        builder.append("DownloadMonitor [downloadLocation=").append(downloadLocation).append(", downloadFileName=")
                .append(downloadFileName).append(", status=").append(status).append(", stepUniqueId=").append(referenceId)
                .append(", waitCurrentDownloadInd=").append(waitCurrentDownloadInd).append(", waitPreviousDownloadInd=")
                .append(waitPreviousDownloadInd).append("]");
        return builder.toString();
    }

}
