package com.syvira.tac.common.util;

import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.DownloadMonitorStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DFM monitors a download directory for newly created files after starting.
 * Once the device agent identifies the download request triggered from the app,
 * it sets the status as inititated. A download is treated as complete once a
 * non-temporary file is created after a partial/temporary file, or the monitor
 * ends with a failure reason on timeout.
 */

public class DownloadFileMonitor implements Runnable {
    /**
     * Lifecycle: start() registers the watch on a new thread. run() ends on a final file, a
     * timeout, shutdown() or an error. getDownloadedFile() joins that thread before reading the
     * result.
     */
    private static final Logger logger = LoggerFactory.getLogger(DownloadFileMonitor.class);

    private String fileNamePattern = null;
    private String downloadDir = null;
    private Browser browser = null;
    private File downloadedFile = null;

    private Thread t = null;
    private long initiateTimeOut = 120L; // Value in seconds
    private long downloadTimeOut = 120L; // Value in seconds
    /**
     * Once this becomes INITIATED it stays INITIATED; setDownloadMonitorStatus ignores all later
     * changes.
     */
    private volatile DownloadMonitorStatus currentStatus; // by default set to MONITOR
    private CountDownLatch latch = null;

    private String failureReason = null;
    private String messageCode = null;

    /**
     * Zero means no file has been created in the watched folder yet. isDownloadInitiated() and the
     * choice of timeout in run() both test for it.
     */
    private long downloadStartTime = 0;

    private Integer testRunExecutionId = null;
    /**
     * Set to false by shutdown() or when the watch key can no longer be reset. run() checks it at
     * most about one second late because of the 1 s poll.
     */
    private volatile boolean validToRun = true;
    
    //Test Download Prefix
    private String prefix = null;
    
    private String frameworkName = null;
    
    /**
     * Set after the first successful move, so later calls return the moved file without renaming
     * or moving again.
     */
    private boolean isMoved = false;

    /**
     * Constructs the downloadfilemonitor with download directory where the files
     * are downloaded.
     * 
     * @param downloadDir
     *                                        Directory where the files are downloaded
     * @param fileNamePattern
     *                                        Pattern for the name of the file
     * @param browser
     *                                        Browser
     * @param testRunExecutionId
     *                                        Test run id
     * @param prefix
     *                                        Prefix added to the downloaded file name
     * @param frameworkName
     *                                        Framework of the execution
     */
    public DownloadFileMonitor(String downloadDir, String fileNamePattern, Browser browser, Integer testRunExecutionId,
    		String prefix, String frameworkName) {
        this.downloadDir = downloadDir;
        this.fileNamePattern = fileNamePattern;
        this.browser = browser;
        this.currentStatus = DownloadMonitorStatus.MONITOR;
        this.testRunExecutionId = testRunExecutionId;
        this.prefix = prefix;
        this.frameworkName = frameworkName;
    }

    /**
     * Explicit time out could better be given by the caller to monitor till which
     * the download should begin.
     * 
     * @param initiateTimeOut
     */
    public DownloadFileMonitor setInitiateTimeout(long initiateTimeOut) {
        this.initiateTimeOut = initiateTimeOut;
        return this;
    }

    /**
     * Explicit time out could better be given by the caller to monitor till which
     * the download should complete or get timeout.
     * 
     * @param downloadTimeOut
     */
    public DownloadFileMonitor setDownloadTimeout(long downloadTimeOut) {
        this.downloadTimeOut = downloadTimeOut;
        return this;
    }

    public DownloadFileMonitor setDownloadPrefix(String prefix) {
        this.prefix = prefix;
		return this;
	}

    public String getFrameworkName() {
		return frameworkName;
	}

	public void setFrameworkName(String frameworkName) {
		this.frameworkName = frameworkName;
	}

	/**
     * This interface gets called by the agent based on its decisioning to do with
     * the downloaded files
     * 
     * @param newStatus
     */
    public DownloadFileMonitor setDownloadMonitorStatus(DownloadMonitorStatus newStatus) {

        // INITIATED is final. After it, neither the agent nor run() can send the monitor back to
        // MONITOR or AGENT_TO_DECIDE.
        if (!DownloadMonitorStatus.INITIATED.equals(currentStatus)) {
            logger.debug("Changing download monitor status from {} to {}", currentStatus, newStatus);
            this.currentStatus = newStatus;
        } else {
            logger.debug("Download monitor status not changed to {} as it is already running in INITIATED status",
                    newStatus);
        }
        return this;
    }

    /**
     * @return Test run execution id
     */
    public Integer getTestRunExecutionId() {
        return testRunExecutionId;
    }

    /**
     * This will start DownloadFileMonitor and wait on a latch until the monitoring
     * thread has set up watching the download folder.
     */
    public void start() {
        // A new latch per start(), counted down by run() after the watch is registered or
        // registration fails.
        latch = new CountDownLatch(1);
        
        File d = null;
        //Web Execution
        if("web".equalsIgnoreCase(frameworkName)) {
        	d = new File(downloadDir);
        } else { //Mobile Execution
        	d = new File(downloadDir, prefix);
        }
        
        if (!d.exists()) {
            d.mkdirs();
        }
        // Replaced with the absolute path before the thread starts, because run() and the
        // final-file lookup resolve against it.
        downloadDir = d.getAbsolutePath();

        t = new Thread(this);

        t.start();
        try {
            // Returns once run() is watching or has failed. An interrupt also ends the wait and
            // keeps the thread's interrupt flag.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the monitor to finish, then returns the downloaded file, renamed
     * with the prefix and moved to the given downloads folder when one is given.
     * 
     * @return Downloaded file.
     */
    public File getDownloadedFile(File downloadsFolder) {
        // Blocks until run() ends. That can take the whole initiate or download timeout, plus the
        // time the final file's size keeps changing.
        if (t != null && t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        
        if(!isMoved) {

            /**
             * Renaming file with prefix
             */
            if (downloadedFile != null) {
                String fileName = FilenameUtils.getName(downloadedFile.getAbsolutePath());
                String filePath = FilenameUtils.getFullPath(downloadedFile.getAbsolutePath());

                // For example, prefix "run7" and file "report.zip" give "run7$report.zip". A name
                // that already starts with the prefix is left as is.
                if (!fileName.startsWith(prefix)) {
                    String newFileName = prefix + "$" + fileName;

                    File targetFile = new File(filePath, newFileName);

                    boolean renamed = downloadedFile.renameTo(targetFile);

                    // If the rename fails, downloadedFile keeps its original name and the move
                    // below uses that name.
                    if (!renamed) {
                        logger.error("Unable to rename the downloaded file ({}) with tac prefix : {}", downloadedFile,
                                prefix);
                    } else {
                        downloadedFile = targetFile;
                        logger.debug("Successfully renamed the downloaded file ({}) with tac prefix : {}",
                                downloadedFile, prefix);
                    }
                }
            }

            /**
             * Moving file from downloads folder to execution specific folder
             */
            if (downloadedFile != null && downloadsFolder != null) {
                // The target is a subfolder named by the prefix under the given folder.
                downloadsFolder = new File(downloadsFolder, prefix);
                if (!downloadsFolder.exists()) {
                    downloadsFolder.mkdirs();
                }

                Path sourceFolder = downloadedFile.getParentFile().toPath(); // Path to source folder
                Path sourceFile = downloadedFile.toPath(); // Path to downloaded file
                Path targetFolder = downloadsFolder.toPath(); // Path to target folder

                try {
                    File directory = new File(sourceFolder.toString());
                    File[] filesList = directory.listFiles();

                    for (File file : filesList) {
                        if (!file.isDirectory()) {
                            Path targetFile = targetFolder.resolve(sourceFile.getFileName());
                            // REPLACE_EXISTING overwrites a file of the same name already in the
                            // target folder.
                            Files.move(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                            downloadedFile = targetFile.toFile();
                            isMoved = true;
                            break;
                        }
                    }
                    logger.info("Moved the source file {} to target folder {}", sourceFile, targetFolder); 
                } catch (IOException e) {
                	logger.warn("Can't move the source file {} to target folder {}", sourceFile, targetFolder);
                }
            }
        }
        
        // Null when run() found no final file: a timeout, a shutdown, a watch error, or a download
        // that never produced one.
        return downloadedFile;
    }

    /**
     * Exectution time failure reason
     * 
     * @return Failure reason to be set by the calling class
     */
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Message code to be displayed on the dashboard when dfm fails
     * 
     * @return Message code
     */
    public String getMessageCode() {
        return messageCode;
    }

    /**
     * Returns true if a failure reason is set or the download start time has been
     * recorded.
     * 
     * @return true if failure reason is witten or started downloading a file
     */
    public boolean isDownloadInitiated() {
        // A failure also counts as initiated, so a caller polling this stops waiting once run()
        // has given up.
        boolean ret = true;

        // A blank failure reason is treated as no failure.
        if (failureReason != null && !failureReason.trim().isEmpty()) {
            logger.debug("Returning isDownloadInitiated as true as download get failed with reason : {}",
                    failureReason);
        } else if (downloadStartTime > 0) {
            logger.debug("Returning isDownloadInitiated as true as download start time : {}", downloadStartTime);
        } else {
            ret = false;
            logger.debug(
                    "Returning isDownloadInitiated as false. As there is no progress in download ( start time #{}, failure reason #{})",
                    downloadStartTime, failureReason);
        }

        return ret;
    }

    /**
     * Returns true if the thread has completed running, then download is completed
     * 
     * @return true if the thread is not active
     */
    public boolean isDownloadCompleted() {
        // False before start(), because the thread does not exist yet.
        boolean ret = t != null && !t.isAlive();

        logger.debug("File download is {} completed", ret ? "" : "not");

        return ret;
    }

    /**
     * Stops the monitoring loop so that the dfm thread ends gracefully instead of
     * running into a timeout.
     */
    public void shutdown() {
        // Does not join the thread. run() sees the flag on its next loop pass and ends without a
        // failure reason.
        validToRun = false;

        if (t != null && t.isAlive()) {
            logger.debug("Gracefully shutdowning DFM. Monitoring in {} and it {} started download a file.", downloadDir,
                    downloadStartTime > 0 ? "" : "not");
        }
    }

    @Override
    public void run() {
        WatchService watchService = null;
        // Cleared on each run so results from an earlier run do not leak into this one.
        failureReason = null;
        messageCode = null;
        Path downloadFolderPath = Paths.get(downloadDir);
        logger.info("Start monitoring for new file at {}, with timeout {} sec.", downloadFolderPath, initiateTimeOut);
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // DELETE events are received too. They only feed the partial-file flag below; only
            // CREATE events start or finish a download.
            downloadFolderPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException e1) {
            messageCode = "Error occured while monitoring.";
            failureReason = String.format("Error monitoring the download folder '%s'", downloadFolderPath);
            logger.error(failureReason, e1);
            // release the caller waiting in start() before ending this thread
            if (latch != null) {
                // Without this countDown, start() would wait forever when registration fails.
                latch.countDown();
            }
            return;
        }

        // The initiate timeout counts from here, which is after registration and before start() is
        // released.
        long monitorStartTime = System.currentTimeMillis();

        if (latch != null) {
            latch.countDown();
        }

        String finalFile = null;
        WatchKey watchKey = null;
        List<WatchEvent<?>> aPolledEvents = null;
        boolean isPartialFileGenerated = false;

        try {
            while (validToRun) {
                // AGENT_TO_DECIDE is turned back into MONITOR, so the initiate timeout keeps
                // running while the agent decides.
                if (currentStatus == DownloadMonitorStatus.AGENT_TO_DECIDE) {
                    setDownloadMonitorStatus(DownloadMonitorStatus.MONITOR);
                }

                if (currentStatus == DownloadMonitorStatus.MONITOR) {
                    // if its download has not yet started yet, then apply initiate timeout
                    long currentDuration = (System.currentTimeMillis() - monitorStartTime) / 1000;
                    logger.info("Current Duration in MONITOR status = {}, initiateTimeOut = {}", currentDuration,
                            initiateTimeOut);

                    if (currentDuration > initiateTimeOut) {
                        failureReason = String.format(
                                "Download initiation timed out after %d seconds (actual: exceeds %ds).", initiateTimeOut,
                                currentDuration);
                        messageCode = "File download is not initiated within timeout setting.";
                        break;
                    }
                } else {
                    // if its download has already started, then apply download timeout
                    long currentDuration = (System.currentTimeMillis()
                            - (downloadStartTime > 0 ? downloadStartTime : monitorStartTime)) / 1000;
                    logger.info("Current Duration in INITIATED status = {}, downloadTimeOut = {}", currentDuration,
                            downloadTimeOut);

                    if (currentDuration > downloadTimeOut) {
                        failureReason = String.format("Download timed out after %d seconds (actual: exceeds %ds).",
                                downloadTimeOut, currentDuration);
                        messageCode = "File download is not completed within timeout setting.";
                        break;
                    }
                }

                // wait for key to be signaled
                watchKey = watchService.poll(1, TimeUnit.SECONDS);

                if (watchKey == null) {
                    // no new download events ... wait a bit more ...
                    continue;
                }

                aPolledEvents = watchKey.pollEvents();
                // Reset returns false once the folder is no longer watchable. The loop then ends
                // with no final file and no failure reason.
                if (!watchKey.reset()) {
                    validToRun = false;
                }

                for (WatchEvent<?> event : aPolledEvents) {
                    WatchEvent.Kind<?> kind = event.kind();
                    String fileName = event.context().toString();
                    // The event context is a name relative to the watched folder, not a full path.
                    boolean isCurrentFilePartial = partiallyDownloadingFile(fileName);

                    // once found the first partial, treat this whole as
                    // partial-download process
                    isPartialFileGenerated = isPartialFileGenerated || isCurrentFilePartial;

                    logger.info("kind = {}, fileName = {}", kind, fileName);

                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {

                        // we have a match ... so switch status ...
                        if (downloadStartTime == 0) {
                            downloadStartTime = System.currentTimeMillis();
                        }

                        if (currentStatus == DownloadMonitorStatus.MONITOR) {
                            setDownloadMonitorStatus(DownloadMonitorStatus.INITIATED);
                            logger.debug("Changing to Initiated status as download initiation identified by agent.");
                        }

                        // even if the override is done, just try to wait for the final file
                        if (isPartialFileGenerated && !isCurrentFilePartial && fileName != null) {
                            // successful case
                            logger.info("Final file found : {} in {}", fileName, downloadDir);
                            finalFile = fileName;
                        }
                    }
                }

                if (finalFile != null) {
                    // move on!
                    break;
                }
            }

            // once we sensed that the download is completed ... wait for
            // the final file size to stop changing ...
            if (finalFile != null) {
                downloadedFile = new File(downloadDir, finalFile);

                if (downloadedFile.exists()) {

                    // This assumption might get flawed in case of
                    // multiple download at the same time (especialy when
                    // using parallel device agent)
                    long oldSize = downloadedFile.length();

                    // Needs 6 unchanged reads in a row, 50 ms apart, so at least 300 ms of stable
                    // size. Any change resets the count. There is no upper bound while the size
                    // keeps changing.
                    int numTimesSizeNotChanged = 0;
                    while (true) {
                        Thread.sleep(50);

                        long newSize = downloadedFile.length();

                        if (oldSize == newSize) {
                            numTimesSizeNotChanged++;

                            if (numTimesSizeNotChanged > 5) {
                                // for 6 checks (300ms) if the size is not changed we can assume the file
                                // download completed ...
                                // and break out of here ...
                                break;
                            }
                        } else {
                            numTimesSizeNotChanged = 0;
                            oldSize = newSize;
                        }
                    }
                } else {
                    // file not found ...
                    messageCode = "File not found.";
                    failureReason = String.format("Downloaded file '%s' is not found in the folder.",
                            downloadedFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Exceptions here, including interrupts during the size check, leave failureReason
            // unset.
            logger.warn("Error monitoring downloading file", e);
        } finally {
            if (watchService != null) {
                try {
                    watchService.close();
                } catch (IOException e) {
                    logger.error("Error closing watch service", e);
                }
            }
        }
    }

    private boolean partiallyDownloadingFile(String fileName) {
        boolean ret = false;

        if (fileName != null) {
            // Suffix checks are case-sensitive; for example, "a.CRDOWNLOAD" counts as a final
            // name.
            if (fileName.endsWith(".partial")) {
                ret = true;
            } else {
                // temporary file suffixes used by browsers while downloading
                if (fileName.endsWith(".tmp") || fileName.endsWith(".crdownload")) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Manual harness: each flag runs one scenario against the logs folder under the base
     * directory.
     */
    public static void main(String[] args) throws Exception {
        boolean parallelTest = true;
        boolean normalTest = false;
        boolean initiateTimeoutTest = false;
        boolean downloadTimeoutTest = false;
        boolean normalTempTest = false;
        boolean parallelTempTest = false;
        boolean truelyParallelTest = false;
        boolean truelyParallelTempTest = false;

        if (parallelTest) {
            CountDownLatch l = new CountDownLatch(1);
            DownloadSimulator ds1 = new DownloadSimulator("one", l, 0, 0);
            DownloadSimulator ds2 = new DownloadSimulator("two", null, 0, 0);

            ds1.start();
            // ds2 starts only after ds1 has marked its monitor INITIATED, so the two downloads
            // overlap in one folder.
            l.await();

            ds2.start();
        }

        if (normalTest) {
            DownloadSimulator ds3 = new DownloadSimulator("normal", null, 0, 0);
            ds3.start();
        }

        if (initiateTimeoutTest) {
            // 12 s before any file appears is past the simulator's 10 s initiate timeout, so this
            // run ends with an initiation failure.
            DownloadSimulator ds4 = new DownloadSimulator("initiate-timeout", null, 12, 0);
            ds4.start();
        }

        if (downloadTimeoutTest) {
            // Writing for 12 s passes the 10 s download timeout, so the monitor gives up before
            // the final rename.
            DownloadSimulator ds5 = new DownloadSimulator("download-timeout", null, 0, 12);
            ds5.start();
        }

        if (normalTempTest) {
            DownloadSimulator ds6 = new DownloadSimulator("normal", null, 0, 0, true);
            ds6.start();
        }

        if (parallelTempTest) {
            CountDownLatch l = new CountDownLatch(1);
            DownloadSimulator ds1 = new DownloadSimulator("one", l, 0, 0, true);
            DownloadSimulator ds2 = new DownloadSimulator("two", null, 0, 0, true);

            ds1.start();
            l.await();

            ds2.start();
        }

        if (truelyParallelTest) {
            CountDownLatch l = new CountDownLatch(1);
            DownloadSimulator ds1 = new DownloadSimulator("one", l, 0, 0);
            DownloadSimulator ds2 = new DownloadSimulator("two", null, 0, 0);

            ds1.start();
            Thread.sleep(1000);
            ds2.start();
        }

        if (truelyParallelTempTest) {
            CountDownLatch l = new CountDownLatch(1);
            DownloadSimulator ds1 = new DownloadSimulator("one", l, 0, 0, true);
            DownloadSimulator ds2 = new DownloadSimulator("two", null, 0, 0, true);

            ds1.start();
            Thread.sleep(1000);
            ds2.start();
        }
    }

    private static class DownloadSimulator extends Thread {

        int initiateTimeout = 10;
        int downloadTimeout = 10;
        /**
         * Evaluated before the constructors run, so the default simulated delays are 6 s each.
         * Only values above zero override them.
         */
        int actualInitiateTimeout = initiateTimeout - 4;
        int actualDownloadTimeout = downloadTimeout - 4;
        String ref = null;
        CountDownLatch l;

        boolean createTmpFileFirst = false;

        public DownloadSimulator(String ref, CountDownLatch l, int actualInitiateTimeout, int actualDownloadTimeout) {
            this(ref, l, actualInitiateTimeout, actualDownloadTimeout, false);
        }

        public DownloadSimulator(String ref, CountDownLatch l, int actualInitiateTimeout, int actualDownloadTimeout,
                boolean createTmpFileFirst) {
            this.ref = ref;
            this.l = l;

            if (actualInitiateTimeout > 0) {
                this.actualInitiateTimeout = actualInitiateTimeout;
            }

            if (actualDownloadTimeout > 0) {
                this.actualDownloadTimeout = actualDownloadTimeout;
            }

            this.createTmpFileFirst = createTmpFileFirst;
        }

        @Override
        public void run() {
            String downloadsFolderPath = new File(CommonUtility.getBaseDir(), "logs").getAbsolutePath();

            File ftmp = new File(downloadsFolderPath, ref + "-test.tmp");

            File f = new File(downloadsFolderPath, ref + "-test.zip.partial");

            if (f.exists()) {
                f.delete();
            }

            File f1 = new File(downloadsFolderPath, ref + "-test.txt");

            if (f1.exists()) {
                f1.delete();
            }

            File f2 = new File(downloadsFolderPath, ref + "-test.tmp");

            if (f2.exists()) {
                f2.delete();
            }

            DownloadFileMonitor dfm = new DownloadFileMonitor(downloadsFolderPath, null, Browser.IE, 0, "",
					null)
                    .setInitiateTimeout(initiateTimeout).setDownloadTimeout(downloadTimeout)
                    .setDownloadMonitorStatus(DownloadMonitorStatus.MONITOR);

            // Blocks until this simulator's monitor is watching, so the files created below
            // produce events.
            dfm.start();

            logger.info(Thread.currentThread() + ": Sleeping until the download is initiated - "
                    + actualInitiateTimeout + "s.");
            try {
                Thread.sleep(actualInitiateTimeout * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (createTmpFileFirst) {
                logger.info(Thread.currentThread() + ": Creating temp file: " + ftmp.getAbsolutePath());

                // write one byte to the file
                logger.info(Thread.currentThread() + ": Writing to tmp file (10ms wait)");
                try (FileOutputStream fos = new FileOutputStream(ftmp)) {
                    fos.write((byte) 'A');

                    // this is to make sure there is one event sent to the dfm when the file gets
                    // created
                    // and then the next download event (rename here) to be reported ... this
                    // simulates the real
                    // device agent ...
                    Thread.sleep(10);
                } catch (Exception e) {
                }

                logger.info(Thread.currentThread() + ": Renaming tmp file to partial file: " + f.getAbsolutePath());
                ftmp.renameTo(f);
            } else {
                logger.info(Thread.currentThread() + ": Creating partial file: " + f.getAbsolutePath());
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Set explicitly, the way the device agent would after recognising the download.
            dfm.setDownloadMonitorStatus(DownloadMonitorStatus.INITIATED);

            if (l != null) {
                l.countDown();
            }

            // write to the downloaded file ... every second for around
            // 'actualDownloadTimeout'
            logger.info(Thread.currentThread() + ": Writing to partial file for around " + actualDownloadTimeout
                    + "s.");
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                // write every second to the partial file ...
                for (int i = 0; i < actualDownloadTimeout; i++) {
                    fos.write((byte) 'A');
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
            }

            logger.info(Thread.currentThread() + ": Renaming file to " + f1.getAbsolutePath());
            // The rename produces the final, non-temporary name that run() waits for.
            f.renameTo(f1);

            // write every 25ms for around 2.5s to complete the download ...
            logger.info(Thread.currentThread() + ": Writing to final file");
            try (FileOutputStream fos = new FileOutputStream(f1, true)) {
                for (int i = 0; i < 100; i++) {
                    fos.write((byte) 'B');
                    Thread.sleep(25);
                }
            } catch (Exception e) {
            }

            // get the downloaded file ...
            logger.info(Thread.currentThread() + ": Downloaded File = " + dfm.getDownloadedFile(null));

            logger.info(Thread.currentThread() + ": Failure Reason = " + dfm.getFailureReason());
        }
    }
}
