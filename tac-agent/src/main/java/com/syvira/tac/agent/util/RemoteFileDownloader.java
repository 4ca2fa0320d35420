/*
 * Downloads files from the server's per-file remote endpoint into a local folder and can then
 * decompress or extract them. As a prototype-scoped thread, a caller sets the id, name, path, run
 * id and agent id, then starts it and polls isCompleted; afterwards filePath holds the final local
 * location. filedownLoad instead runs on the caller's thread and fetches a whole list of files
 * into one folder. Both paths check each file name with resolveInside before writing to disk.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.util.CompressionUtil;
import com.syvira.tac.common.util.FileUnzipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance, so the per-download fields below are not
 * shared between downloads.
 */
@Component
@Scope("prototype")
public class RemoteFileDownloader extends Thread{

    private static final Logger logger = LoggerFactory.getLogger(RemoteFileDownloader.class);

    @Autowired
    RestUtil restUtil;

    @Autowired
    AgentService agentService;

    FileUnzipUtil fileUnzipUtil;

    ValidationModel validationModel;

    private int fileId;

    private String fileName;

    /**
     * Set to false when run starts and to true in its finally block, so a polling caller sees
     * completion even when the download failed.
     */
    private boolean isCompleted;

    private String filePath;

    private boolean compressed;

    private int testRunExecutionId;

    private String agentId;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public int getTestRunExecutionId() {
        return testRunExecutionId;
    }

    public void setTestRunExecutionId(int testRunExecutionId) { this.testRunExecutionId = testRunExecutionId; }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        // A null agent id is stored as an empty string.
        this.agentId = agentId==null? "":agentId;
    }

    @Override
    public void run(){
        // The run id and agent id are set first because the TestRunLogger lookup below is keyed by
        // them.
        TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionId);
        isCompleted = false;
        LoadConfigFile.setAgentId(agentId);
        String remoteURL = String.format("/tre/files/%d/remoteFile",fileId);
        try{
            // With no path given, the file goes into a folder named after the file id inside the
            // run's upload folder, for example .../42 for file 42.
            if(filePath == null) {
                File tempFolder = TestRunLogger.getTestRunLogger(testRunExecutionId,agentId).getUploadFolder();
                File downloadFolder = new File(tempFolder.getAbsoluteFile(), String.valueOf(fileId));
                if (!downloadFolder.exists()) {
                    downloadFolder.mkdirs();
                }
                filePath = downloadFolder.getAbsolutePath();
            }
            // The returned path is discarded; the call only rejects a name that leaves the folder,
            // and it does so before anything is downloaded.
            resolveInside(filePath, fileName);
            // From here on, filePath holds the full file path rather than the folder, and
            // getFilePath reports that value.
            filePath = filePath + File.separator + fileName;

            Path path = Paths.get(filePath);
            File targetFile = restUtil.download(remoteURL, HttpMethod.GET, path, null, null);

            if(targetFile != null && targetFile.exists() && isCompressed()){
                // For compressed files, filePath is replaced by the location of the decompressed
                // output.
                filePath = CompressionUtil.decompressFile(targetFile).getAbsolutePath();
            }
            logger.info("Remote file : {} obtained from the server and placed in {}",fileId,filePath);
        }catch(Exception ex){
            // Errors are logged and not rethrown, so a caller can only tell failure from the
            // outcome and the logs.
            logger.error("Error occurred while obtaining the remote file : {}",fileId, ex);

        }finally {
            isCompleted = true;
        }
    }


    /**
     * Files are fetched in list order. Because the catch sits outside the loop, the first failure
     * stops all the remaining entries.
     */
    public void filedownLoad(List<UploadFileExecutionDTO> list,String filePath) {
        TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionId);
        LoadConfigFile.setAgentId(agentId);
        UploadFileExecutionDTO current = null;
        try {
            for (int i = 0; i < list.size(); i++) {

                UploadFileExecutionDTO uploadFileExecutionDTO = current = list.get(i);
                final String remoteURL = String.format("/tre/files/%d/remoteFile", uploadFileExecutionDTO.getFileId());
                Boolean extractInd = uploadFileExecutionDTO.isExtractInd();
                File targetFile;
                targetFile = restUtil.download(remoteURL, HttpMethod.GET, resolveInside(filePath, uploadFileExecutionDTO.getFileName()), null, null);

                    logger.info("Remote file : {} ({}) obtained from the server and placed in {}",
                        uploadFileExecutionDTO.getFileId(), uploadFileExecutionDTO.getFileName(), targetFile);


                // A null extract flag counts as false.
                if (targetFile != null && targetFile.exists() && extractInd != null && Boolean.TRUE.equals(extractInd)) {
                    try (InputStream zipInputStream = new FileInputStream(targetFile)) {
                        FileUnzipUtil.unzip(zipInputStream, filePath, false, false);
                        logger.info("Remote file : {} ({}) extracted to {}",
                            uploadFileExecutionDTO.getFileId(), uploadFileExecutionDTO.getFileName(), filePath);
                    }
                }
            }
        } catch(Exception ex){
            logger.error("Error occurred while obtaining the remote file : {}",
                current != null ? current.getFileId() : null, ex);
        }
    }

    /**
     * Normalising both paths before comparing them catches names with .. segments. With base
     * /data/a, the name ../b resolves to /data/b, which lies outside the base and is rejected. An
     * empty name or . resolves to the base itself and is also rejected.
     */
    private static Path resolveInside(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return target;
    }
}
