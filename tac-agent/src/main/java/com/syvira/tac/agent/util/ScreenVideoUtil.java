/*
 * Records the primary screen into per-step QuickTime movies and takes full-screen JPEG
 * screenshots, with optional Gaussian blur. startRecording always stops the previous recorder
 * first. stopRecording hands that recorder to a background thread, which stops it and then polls
 * the static step-status map every 100 ms until the step's status is completed. The thread then
 * uploads converted files, keeps them under a marked name, or deletes them, as the step's
 * ScreenRecorderConfig decides. Those threads are queued per run execution id, so
 * waitForVideoThreadsToComplete can join them before a run is finished.
 */
package com.syvira.tac.agent.util;

import com.jhlabs.image.GaussianFilter;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.FileUtil;
import com.syvira.tac.common.util.VideoFormatConverter;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.monte.media.Format;
import org.monte.media.FormatKeys;
import org.monte.media.Registry;
import org.monte.media.VideoFormatKeys;
import org.monte.media.math.Rational;
import org.monte.screenrecorder.ScreenRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScreenVideoUtil {

    private static final Logger logger = LoggerFactory.getLogger(ScreenVideoUtil.class);

    @Autowired
    AgentService agentService;

    /**
     * Step status keyed by test run detail id, shared between the code that reports step results
     * and the stop threads that poll it. startRecording seeds an entry, setStepStatus and
     * closeAllRunningAsCompleted change it, and a stop thread removes it once it reads a completed
     * status.
     */
    static final Map<Integer, TestStepStatus> stepStatusMap = new ConcurrentHashMap<>();
    /**
     * Stop threads for each run execution id, queued as they are created so they can be joined
     * together when the run ends.
     */
    static final Map<Integer, LinkedBlockingQueue<Thread>> testRunVideoThreadMap = new ConcurrentHashMap<>();

    /**
     * The value put here is what the stop thread for this detail id is polling for; a status whose
     * isCompletedStatus is true lets that thread finish.
     */
    public static void setStepStatus(Integer testRunDetailId, TestStepStatus status) {
        stepStatusMap.put(testRunDetailId, status);
    }
    
    /**
     * Overwrites every step that has no status yet or an incomplete one with the given run status.
     * When that status counts as completed, any stop thread still polling those steps is released.
     */
    public static void closeAllRunningAsCompleted(TestStepStatus testRunStatus) {
        for (Map.Entry<Integer, TestStepStatus> e : stepStatusMap.entrySet()) {
            if (e.getValue() == null || e.getValue().isIncompleteStatus()) {
                e.setValue(testRunStatus);
            }
        }
    }

    /**
     * computeIfAbsent creates the queue atomically the first time an id is seen, so concurrent
     * calls for the same run add to one shared queue.
     */
    public static void addVideoThread(Integer testRunExecutionId, Thread t) {
        testRunVideoThreadMap.computeIfAbsent(testRunExecutionId, k -> new LinkedBlockingQueue<>()).add(t);
    }

    /**
     * drainTo moves the queued threads into a local list and empties the queue, so threads added
     * after this point are not joined by this call. Each live thread is joined in turn; an
     * interrupt is logged and the loop goes on to the next thread.
     */
    public static void waitForVideoThreadsToComplete(Integer testRunExecutionId) {
        if (testRunVideoThreadMap.containsKey(testRunExecutionId)) {
            LinkedBlockingQueue<Thread> q = testRunVideoThreadMap.get(testRunExecutionId);
            List<Thread> l = new ArrayList<Thread>();
            q.drainTo(l);
            for (Thread t : l) {
                if (t.isAlive()) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        logger.error("Error joining the video conversion thread.", e);
                    }
                }
            }
        }
    }

    int videoSeqNo = 1;
    /**
     * The recorder currently running for this instance, or null; read and replaced only inside the
     * synchronized start and stop methods.
     */
    TacScreenRecorder screenRecorder = null;
    /**
     * Both this method and stopRecording lock this instance, so only one recorder per instance
     * runs at a time. The name base is "Video-Step-" plus the detail id, or "Video-Step-0" when
     * the id is null. Any Exception or Error, such as a missing display, is logged and not
     * rethrown.
     */
    public synchronized void startRecording(ScreenRecorderConfig config) {
        stopRecording();
        String videoName = "Video-Step-" + (config.getTestRunDetailId() != null ? config.getTestRunDetailId() : "0");
        // Maximum length in seconds, defaulting to 300 when the property is absent.
        Integer maxVideoDuration = LoadConfigFile.getInstance().getPropertyAsIntger("max-video-duration-in-secs", 300);
        TestRunExecutionData.getCurrentTestRunExecutionId();
        try {
            // Only the primary screen is recorded.
            final GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            File videoFolder = TestRunLogger.getTestRunLogger(config.getTestRunExecutionId(), LoadConfigFile.getAgentId()).getMediaFolder();
            logger.info("Starting screen recording: {}/{}", videoFolder, videoName);
            // JPEG-compressed 24-bit video at 15 fps and quality 1.0, with a key frame every 15 *
            // 60 = 900 frames, which is one per minute at 15 fps. The mouse track uses the "black"
            // encoding at 30 fps, and the audio format is null.
            screenRecorder = new TacScreenRecorder(gc, null,
                new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.FILE, FormatKeys.MimeTypeKey, "video/quicktime"),
                new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, FormatKeys.EncodingKey, "jpeg",
                           VideoFormatKeys.CompressorNameKey, "jpeg",
                           VideoFormatKeys.DepthKey, 24, 
                           FormatKeys.FrameRateKey, Rational.valueOf(15.0),
                           VideoFormatKeys.QualityKey, 1.0f,
                           FormatKeys.KeyFrameIntervalKey, 15 * 60),
                new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, FormatKeys.EncodingKey, "black",
                           FormatKeys.FrameRateKey, Rational.valueOf(30.0)),
                null, videoFolder);
            // Converts seconds to milliseconds: the default 300 becomes 300000.
            screenRecorder.setMaxRecordingTime(maxVideoDuration * 1000);
            screenRecorder.setConfig(config);
            screenRecorder.setFileName(videoName);
            // Seeds the entry with NULL so the stop thread has a value to poll. putIfAbsent does
            // not overwrite a status that was already set for the same detail id.
            stepStatusMap.putIfAbsent(config.getTestRunDetailId(), TestStepStatus.NULL);
            screenRecorder.start();
            videoSeqNo++;
        } catch (Exception | Error e) {
            logger.error("Error recording screen", e);
        }
    }

    /**
     * Does nothing when no recorder is running. The run execution id and agent id are read here on
     * the calling thread and set again at the top of the worker thread, so calls made from that
     * thread see the same run and agent.
     */
    public synchronized void stopRecording() {
        if (screenRecorder != null) {
            final TacScreenRecorder prevRecorder = screenRecorder;
            final int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            final String agentId = LoadConfigFile.getAgentId();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionId);
                    LoadConfigFile.setAgentId(agentId);
                    Integer testRunDetailId = prevRecorder.getConfig().getTestRunDetailId();
                    try {
                        logger.info("Stopping screen recording for TestRunDetailId: {}, Config: {}", testRunDetailId, prevRecorder.getConfig());
                        // A failure to stop is only logged; the thread still waits for the status
                        // and handles whatever files the recorder lists.
                        prevRecorder.stop();
                    } catch (IOException e) {
                        logger.error("Error stopping screen recording", e);
                    }
                    TestStepStatus testStepStatus = null;
                    // Wait until the step reports a completed status, then upload, keep or delete the recording
                    do {
                        testStepStatus = stepStatusMap.get(testRunDetailId);
                        if (testStepStatus != null && testStepStatus.isCompletedStatus()) {
                            // Removing the entry means a later recording with the same detail id
                            // is seeded again with NULL rather than seeing this finished status.
                            stepStatusMap.remove(testRunDetailId);
                            List<File> videoFiles = prevRecorder.getCreatedMovieFiles();

                            // Both decisions use the step's final status, so failure-only settings
                            // are applied after the step result is known.
                            boolean retainVideo = prevRecorder.getConfig().getRetainRecording(testStepStatus);
                            logger.info("TestRunDetailId: {}. Recorded Files: {}", testRunDetailId, videoFiles);

                            boolean sendToServer = prevRecorder.getConfig().getSendToServer(testStepStatus);
                            logger.info("TestRunDetailId: {}. SendToServer: {}", testRunDetailId, sendToServer);
                            // Sending takes priority: when both flags are true, the converted
                            // files are uploaded and not renamed.
                            if (sendToServer) {
                                List<File> mp4Files = VideoFormatConverter.convertVideoFormat(videoFiles, "mov", "mp4");
                                logger.info("TestRunDetailId: {}. Converted Files (.mov to .mp4): {}", testRunDetailId, mp4Files);
                                for (File f : mp4Files) {
                                    TestRunLogger.getTestRunLogger(testRunExecutionId, agentId).sendFile(f);
                                }
                            } else if (retainVideo) {
                                // Kept recordings are also converted from .mov to .mp4 and then
                                // renamed with the tac$noupload$ prefix in their own folder.
                                List<File> mp4Files = VideoFormatConverter.convertVideoFormat(videoFiles, "mov", "mp4");
                                logger.info("TestRunDetailId: {}. Retaining Video Files. Converted Files (.mov to .mp4): {}", testRunDetailId, mp4Files);
                                for (File f : mp4Files) {
                                    f.renameTo(new File(f.getParentFile(), "tac$noupload$" + f.getName()));
                                }
                            } else {
                                // When neither sending nor keeping applies, the original
                                // recordings are deleted. A file that cannot be deleted now, for
                                // example because it is still open, is scheduled for deletion when
                                // the JVM exits.
                                for (File f : videoFiles) {
                                    logger.info("TestRunDetailId: {}. Deleting Video File: {}", testRunDetailId, f);
                                    if (!f.delete()) {
                                        f.deleteOnExit();
                                    }
                                }
                            }
                            // The only way out of the loop.
                            return;
                        } else {
                            try {
                                // The loop has no timeout, so this thread runs until setStepStatus
                                // or closeAllRunningAsCompleted gives the step a completed status.
                                // An interrupt is ignored and polling continues.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    } while (true);
                }
            });
            // The thread is registered before it starts so that waitForVideoThreadsToComplete can
            // see it. The field is cleared so the next startRecording builds a new recorder.
            addVideoThread(testRunExecutionId, t);
            t.start();
            screenRecorder = null;
        }
    }
    
    /**
     * Result holder for getScreenshot. In the shown code, data is set to an empty array and both
     * sizes to 0 after a successful send, and the fields keep their defaults when capture fails,
     * because the image itself goes out through the run logger.
     */
    public static class CompressedFileInfo {
        public byte[] data;
        public long uncompressedSize;
        public long compressedSize;
    }
    
    // ---------------------------Screenshot starts----------------------------------------
    public CompressedFileInfo getScreenshot(Integer testRunExecutionId, String fileName, boolean isBlur, String screenshotFilePath) {
        // An explicit screenshotFilePath wins; otherwise FileUtil derives the source name from the
        // media folder with the flag true. If that file exists, it is sent as is, after being
        // blurred in place when isBlur is set. Otherwise a new capture is written to the name
        // FileUtil derives with the flag false. Any failure creates an error file named fileName +
        // "-Exception" in the media folder and is logged rather than thrown.
        CompressedFileInfo compressedFileInfo = new CompressedFileInfo();
        TestRunLogger logger1 = TestRunLogger.getTestRunLogger(testRunExecutionId, LoadConfigFile.getAgentId());
        File mediaFolder = logger1.getMediaFolder();
        try {
            File jpgFileName, originalFileName;
            if(screenshotFilePath != null)
                originalFileName = new File(screenshotFilePath);
            else
                originalFileName = FileUtil.getScreenshotFileName(mediaFolder, fileName, true);
            jpgFileName = FileUtil.getScreenshotFileName(mediaFolder, fileName, false);
           if (originalFileName.exists()) {
                jpgFileName = originalFileName;
                if (isBlur) {
                    // The blurred image is written over the same file. A null result means the
                    // read failed, and the unblurred file is still sent below.
                    if(blurImage(jpgFileName, jpgFileName) == null) {
                        logger.error("Unable to blur the image {}", jpgFileName);
                    } 
                }
            } else {
                ByteArrayOutputStream compressed = getScreenshot(isBlur);
                Files.write(jpgFileName.toPath(), compressed.toByteArray(), StandardOpenOption.CREATE);
            }
            logger1.sendFile(jpgFileName);
            compressedFileInfo.data = new byte[] {};
            compressedFileInfo.uncompressedSize = 0;
            compressedFileInfo.compressedSize = compressedFileInfo.data.length;
        } catch (Exception | Error e) {
            FileUtil.createStandardErrorFile(mediaFolder, fileName + "-Exception");
            logger.error("Error taking screenshot", e);
        }
        return compressedFileInfo;
    }

    /**
     * The headless property is set to false before Robot is built, because Robot cannot be
     * constructed in a headless environment. The capture rectangle starts at 0,0 with the default
     * toolkit's screen size. Closing a ByteArrayOutputStream has no effect, so its bytes stay
     * readable by the caller.
     */
    public ByteArrayOutputStream getScreenshot(boolean isBlur) throws AWTException, IOException {
        System.setProperty("java.awt.headless", "false");
        Robot robot = new Robot();
        Rectangle rectangle = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        BufferedImage image=robot.createScreenCapture(rectangle);
        if(isBlur)
        	image = blurImage(image);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", compressed);
        compressed.close();
        return compressed;
    }
    
    /**
     * Reads the file, blurs it and, when a target is given, writes it as JPEG, truncating any
     * existing content. It returns the blurred image, or null when reading or writing throws an
     * IOException.
     */
    private BufferedImage blurImage(File original, File blur) {
        try {
            BufferedImage image = ImageIO.read(original);
            image = blurImage(image);
            if(blur != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", output);
                output.close();
                Files.write(blur.toPath(), output.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
            return image;
        } catch(IOException e) {
            logger.error("Unable to read image", e);
        }
        return null;
    }
    
    private BufferedImage blurImage(BufferedImage input) {
    	// Gaussian blur with radius 15; the destination has the same width, height and image type
    	// as the input.
    	GaussianFilter filter = new GaussianFilter(15);
        BufferedImage blurred = new BufferedImage(input.getWidth(), input.getHeight(), input.getType());
        filter.filter(input, blurred);
        return blurred;
    }
    
    /**
     * Holds two groups of flags: testRun* settings decide uploading to the server, and local*
     * settings decide keeping files on the agent. By default nothing is recorded, failure-only is
     * on in both groups, test-run sending is on and local retention is on.
     */
    public static class ScreenRecorderConfig {
        private Integer testRunExecutionId;
        private Integer testRunDetailId;

        /**
         * Only stored and printed in the shown code.
         */
        private boolean executionPlanRecordOnlyFailed;
        // Users can turn off recording or on, also turn on capture failure only and /or turn on delete captured elements
        private boolean testRunRecordExecution = false;
        private boolean testRunRecordFailureOnly = true;
        private boolean testRunSendToServer = true;
        private boolean testRunRetainRecording = false;
        // Users can turn off recording or on, also turn on capture failure only and /or turn on delete captured elements
        private boolean localRecordExecution = false;
        private boolean localRecordFailureOnly = true;
        private boolean localSendToServer = false;
        private boolean localRetainRecording = true;

        public boolean isExecutionPlanRecordOnlyFailed() {
            return executionPlanRecordOnlyFailed;
        }

        public void setExecutionPlanRecordOnlyFailed(boolean executionPlanRecordOnlyFailed) {
            this.executionPlanRecordOnlyFailed = executionPlanRecordOnlyFailed;
        }

        public Integer getTestRunExecutionId() {
            return testRunExecutionId;
        }

        public void setTestRunExecutionId(Integer testRunExecutionId) {
            this.testRunExecutionId = testRunExecutionId;
        }

        public void setTestRunDetailId(Integer testRunDetailId) {
            this.testRunDetailId = testRunDetailId;
        }

        public Integer getTestRunDetailId() {
            return testRunDetailId;
        }

        public boolean getRecordExecution() {
            // Recording is wanted when either group asks for it.
            return testRunRecordExecution || localRecordExecution;
        }

        public boolean getRecordFailureOnly() {
            // Failure-only applies only when both groups ask for it; if either group wants every
            // step, every step is recorded.
            return testRunRecordFailureOnly && localRecordFailureOnly;
        }

        public boolean getSendToServer() {
            // Raw flag, without the recording and status checks done by the overload below.
            return testRunSendToServer;
        }

        /**
         * Sending requires test-run recording and sending to both be on. With failure-only set and
         * a known status, the status decides; with a null status the send flag, true here, is
         * returned. Example: record, send and failure-only all on, and a status whose
         * treatAsFailedForRecording is false, returns false.
         */
        public boolean getSendToServer(TestStepStatus status) {
            if (testRunRecordExecution && testRunSendToServer) {
                if (testRunRecordFailureOnly && status != null) {
                    return status.treatAsFailedForRecording();
                }
                return testRunSendToServer;
            }
            return false;
        }

        /**
         * Depends only on the local flags. localRecordExecution is not read here, but its setter
         * copies its value into localRetainRecording.
         */
        public boolean getRetainRecording(TestStepStatus status) {
            if (localRetainRecording) {
                if (localRecordFailureOnly && status != null) {
                    return status.treatAsFailedForRecording();
                }
                return localRetainRecording;
            }
            return false;
        }

        public boolean getTestRunRecordExecution() {
            return testRunRecordExecution;
        }

        public void setTestRunRecordExecution(boolean testRunRecordExecution) {
            this.testRunRecordExecution = testRunRecordExecution;
            // Turning test-run recording on or off also turns sending on or off, and no other
            // shown setter changes testRunSendToServer.
            this.testRunSendToServer = testRunRecordExecution;
        }

        public void setTestRunRecordFailureOnly(Boolean recordFailureOnly) {
            // A null argument keeps failure-only on.
            this.testRunRecordFailureOnly = recordFailureOnly == null ? true : recordFailureOnly;
        }

        public Boolean getTestRunRecordFailureOnly() {
            return testRunRecordFailureOnly;
        }

        public Boolean getTestRunSendToServer() {
            return testRunSendToServer;
        }

        public Boolean getTestRunRetainRecording() {
            return testRunRetainRecording;
        }

        public boolean getLocalRecordExecution() {
            return localRecordExecution;
        }

        public void setLocalRecordExecution(boolean localRecordExecution) {
            this.localRecordExecution = localRecordExecution;
            // Also copies the value into localRetainRecording, so a later setLocalRetainRecording
            // call is needed to change retention separately.
            this.localRetainRecording = localRecordExecution;
        }

        public boolean getLocalRecordFailureOnly() {
            return localRecordFailureOnly;
        }

        public void setLocalRecordFailureOnly(boolean localRecordFailureOnly) {
            this.localRecordFailureOnly = localRecordFailureOnly;
        }

        public boolean getLocalSendToServer() {
            return localSendToServer;
        }

        public boolean getLocalRetainRecording() {
            return localRetainRecording;
        }

        public void setLocalRetainRecording(boolean localRetainRecording) {
            // False falls back to localRecordExecution, so retention cannot be turned off while
            // local recording is on. Record on plus retain(false) leaves it true; record off plus
            // retain(false) gives false.
            this.localRetainRecording = localRetainRecording ? true : localRecordExecution;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ScreenRecorderConfig [testRunExecutionId=").append(testRunExecutionId)
                    .append(", testRunDetailId=").append(testRunDetailId)
                    .append(", executionPlanRecordOnlyFailed=").append(executionPlanRecordOnlyFailed)
                    .append(", testRunRecordExecution=").append(testRunRecordExecution)
                    .append(", testRunRecordFailureOnly=").append(testRunRecordFailureOnly)
                    .append(", testRunSendToServer=").append(testRunSendToServer)
                    .append(", testRunRetainRecording=").append(testRunRetainRecording)
                    .append(", localRecordExecution=").append(localRecordExecution)
                    .append(", localRecordFailureOnly=").append(localRecordFailureOnly)
                    .append(", localSendToServer=").append(localSendToServer)
                    .append(", localRetainRecording=").append(localRetainRecording)
                    .append("]");
            return builder.toString();
        }
    }

    /**
     * Monte ScreenRecorder that also carries a file-name base and the step's config; the stop
     * thread reads that config to decide what to do with the files.
     */
    static class TacScreenRecorder extends ScreenRecorder {

        private String fileName = null;
        private ScreenRecorderConfig config = null;

        public TacScreenRecorder(GraphicsConfiguration cfg, Format fileFormat, Format screenFormat,
                Format mouseFormat, Format audioFormat)
                throws IOException, AWTException {
            super(cfg, fileFormat, screenFormat, mouseFormat, audioFormat);
        }

        public TacScreenRecorder(GraphicsConfiguration cfg, Rectangle captureArea, Format fileFormat,
                Format screenFormat,
                Format mouseFormat, Format audioFormat, File movieFolder)
                throws IOException, AWTException {
            super(cfg, captureArea, fileFormat, screenFormat, mouseFormat, audioFormat, movieFolder);
        }

        public TacScreenRecorder(GraphicsConfiguration cfg, Rectangle captureArea, Format fileFormat,
                Format screenFormat,
                Format mouseFormat, Format audioFormat)
                throws IOException, AWTException {
            super(cfg, captureArea, fileFormat, screenFormat, mouseFormat, audioFormat);
        }

        public TacScreenRecorder(GraphicsConfiguration cfg) throws IOException, AWTException {
            super(cfg);
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public ScreenRecorderConfig getConfig() {
            return config;
        }

        public void setConfig(ScreenRecorderConfig config) {
            this.config = config;
        }

        @Override
        protected File createMovieFile(Format fileFormat) throws IOException {
            if (!movieFolder.exists()) {
                movieFolder.mkdirs();
            } else if (!movieFolder.isDirectory()) {
                throw new TACException("\"" + movieFolder + "\" is not a directory.");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            return new File(movieFolder, (fileName == null ? "ScreenRecording" : fileName) + "-dt" + dateFormat.format(new Date()) + "."
                    + Registry.getInstance().getExtension(fileFormat));
        }
    }

    /**
     * Manual run with local-only flags: records for 35 seconds, marks detail id 0 as PASSED so the
     * stop thread can finish, then stops.
     */
    public static void main1(String[] args) {
        ScreenVideoUtil util = new ScreenVideoUtil();
        ScreenRecorderConfig config = new ScreenRecorderConfig();
        config.setTestRunDetailId(0);
        config.setLocalRecordExecution(true);
        config.setLocalRecordFailureOnly(false);
        config.setLocalRetainRecording(true);
        util.startRecording(config);
        try {
            Thread.sleep(35000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setStepStatus(0, TestStepStatus.PASSED);
        util.stopRecording();
    }

    /**
     * Manual run that writes one blurred capture to a local file.
     */
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream out = new ScreenVideoUtil().getScreenshot(true);
        java.nio.file.Files.write((new File("d:/temp/blurred.jpg")).toPath(), out.toByteArray(), StandardOpenOption.CREATE);
    }
}
