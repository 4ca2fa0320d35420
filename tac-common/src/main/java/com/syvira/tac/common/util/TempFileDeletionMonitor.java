package com.syvira.tac.common.util;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages deletion of temporary files in a background thread.
 * Files are added to a queue and deleted if they are at least 15 minutes old.
 */
public class TempFileDeletionMonitor {
    private static final Logger logger = LoggerFactory.getLogger(TempFileDeletionMonitor.class);
    
    // Queue to store files for deletion
    private static final ConcurrentLinkedQueue<FileDeletionEntry> fileQueue = new ConcurrentLinkedQueue<>();
    
    // Scheduler for file cleanup
    private static volatile ScheduledExecutorService scheduler = newScheduler();
    
    private static ScheduledExecutorService newScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread, so pending deletions never keep the JVM alive.
            Thread t = new Thread(r, "TempFileDeletionMonitor");
            t.setDaemon(true);
            return t;
        });
    }
    
    // Flag to track if the monitor is running
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    
    // Default settings
    private static final long DEFAULT_CLEANUP_INTERVAL_MINUTES = 20;
    /**
     * Age is counted from when the entry was queued, not from the file's modification time.
     */
    private static final long DEFAULT_FILE_AGE_THRESHOLD_MINUTES = 15;
    /**
     * With MAX_RETRY_ATTEMPTS = 2, a file gets three delete attempts (retry counts 0, 1, 2). After
     * that it is handed to deleteOnExit.
     */
    private static final int MAX_RETRY_ATTEMPTS = 2;
    
    // Static initializer to start the monitor when the class is loaded
    static {
        // Loading the class, for example through the first addFileForDeletion call, starts the
        // scheduler. The shutdown hook stops it when the JVM exits normally.
        startMonitor();
        
        // Add shutdown hook to properly stop the scheduler
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Shutting down TempFileDeletionMonitor");
            stopMonitor();
        }));
    }
    
    /**
     * Class to hold file deletion entry information
     */
    private static class FileDeletionEntry {
        private final File file;
        private final long addedTime;
        private int retryCount;
        
        public FileDeletionEntry(File file) {
            this.file = file;
            this.addedTime = System.currentTimeMillis();
            this.retryCount = 0;
        }
        
        public File getFile() {
            return file;
        }
        
        public long getAddedTime() {
            return addedTime;
        }
        
        public int getRetryCount() {
            return retryCount;
        }
        
        public void incrementRetryCount() {
            this.retryCount++;
        }
        
        public boolean hasExceededMaxRetries() {
            return retryCount >= MAX_RETRY_ATTEMPTS;
        }
    }
    
    /**
     * Add a file to the deletion queue
     * 
     * @param file The file to be deleted
     */
    public static void addFileForDeletion(File file) {
        if (file == null) {
            logger.warn("Attempted to add null file to deletion queue");
            return;
        }
        
        FileDeletionEntry entry = new FileDeletionEntry(file);
        fileQueue.offer(entry);
        logger.debug("Added file to deletion queue: {}", file.getAbsolutePath());
    }
    
    /**
     * Add a file path to the deletion queue
     * 
     * @param filePath The path of the file to be deleted
     */
    public static void addFileForDeletion(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            logger.warn("Attempted to add null or empty file path to deletion queue");
            return;
        }
        
        addFileForDeletion(new File(filePath));
    }
    
    /**
     * Start the file deletion monitor with default settings
     */
    public static void startMonitor() {
        // compareAndSet makes sure only one periodic task is scheduled while running. The first
        // run comes 20 minutes after start, and each later run comes 20 minutes after the previous
        // one ends.
        if (isRunning.compareAndSet(false, true)) {
            if (scheduler.isShutdown()) {
                scheduler = newScheduler();
            }
            // Schedule the cleanup task to run every DEFAULT_CLEANUP_INTERVAL_MINUTES minutes
            scheduler.scheduleWithFixedDelay(
                TempFileDeletionMonitor::cleanupFiles,
                DEFAULT_CLEANUP_INTERVAL_MINUTES,
                DEFAULT_CLEANUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES
            );
            
            logger.info("TempFileDeletionMonitor started with {} minute intervals", DEFAULT_CLEANUP_INTERVAL_MINUTES);
        }
    }
    
    /**
     * Stop the file deletion monitor
     */
    public static void stopMonitor() {
        if (isRunning.compareAndSet(true, false)) {
            // Waits up to 5 seconds for a run in progress before interrupting it.
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            logger.info("TempFileDeletionMonitor stopped");
        }
    }
    
    /**
     * Get the current size of the deletion queue
     * 
     * @return The number of files in the queue
     */
    public static int getQueueSize() {
        return fileQueue.size();
    }
    
    /**
     * Clear all files from the deletion queue without deleting them
     */
    public static void clearQueue() {
        // Only the queue entries are dropped. The files stay on disk.
        fileQueue.clear();
        logger.info("TempFileDeletionMonitor queue cleared");
    }
    
    /**
     * Internal method to clean up files that are old enough
     */
    private static void cleanupFiles() {
        logger.debug("Starting file cleanup process. Queue size: {}", fileQueue.size());
        
        long currentTime = System.currentTimeMillis();
        // 15 * 60 * 1000 = 900000 ms. Since runs are 20 minutes apart, a queued file is usually
        // deleted roughly 15 to 35 minutes after being added.
        long thresholdTime = currentTime - (DEFAULT_FILE_AGE_THRESHOLD_MINUTES * 60 * 1000);
        
        FileDeletionEntry entry;
        // The loop stops at the first entry that is still too young, assuming the entries behind
        // it are younger. Requeued entries go to the tail, so a failed entry can be retried again
        // in the same run, or it waits behind a young entry until a later run.
        while ((entry = fileQueue.poll()) != null) {
            // Check if the file is old enough to be deleted
            if (entry.getAddedTime() <= thresholdTime) {
                processFileEntry(entry, thresholdTime);
            } else {
                // Re-add to the queue if not old enough and wait for the next run
                fileQueue.offer(entry);
                break;
            }
        }
        
        logger.debug("File cleanup process completed");
    }
    
    /**
     * Process a single file entry for deletion
     * 
     * @param entry The file entry to process
     * @param thresholdTime The time threshold for file age
     */
    private static void processFileEntry(FileDeletionEntry entry, long thresholdTime) {
        File file = entry.getFile();
        String filePath = file.getAbsolutePath();
        
        // Check if the entry is old enough
        if (entry.getAddedTime() > thresholdTime) {
            // Not old enough yet, re-add to queue and skip processing
            fileQueue.offer(entry);
            logger.debug("File not old enough for deletion, requeued: {}", filePath);
            return;
        }
        
        // Check if file exists
        if (!file.exists()) {
            // A missing file is dropped without using up a retry.
            logger.debug("File no longer exists, removing from queue: {}", filePath);
            // File already deleted, no need to re-add to the queue
            return;
        }
        
        // Attempt to delete the file
        boolean deleted = false;
        try {
            // File.delete reports failure by returning false, and it also returns false for a
            // non-empty directory.
            deleted = file.delete();
        } catch (SecurityException e) {
            logger.warn("Security exception while deleting file: {}", filePath, e);
        } catch (Exception e) {
            logger.warn("Exception while deleting file: {}", filePath, e);
        }
        
        if (deleted) {
            logger.info("Successfully deleted file: {}", filePath);
            // File deleted successfully, no need to re-add to the queue
        } else {
            // Check if we've exceeded max retries
            if (entry.hasExceededMaxRetries()) {
                // Mark for deletion on exit and stop trying
                try {
                    // The file is only removed if the JVM terminates normally.
                    file.deleteOnExit();
                    logger.info("Marked file for deleteOnExit after {} failed attempts: {}", 
                               entry.getRetryCount(), filePath);
                } catch (Exception e) {
                    logger.warn("Failed to mark file for deleteOnExit: {}", filePath, e);
                }
                // Don't re-add to queue after max retries
            } else {
                // Increment retry count and re-add to queue
                entry.incrementRetryCount();
                // The entry goes to the tail with its original queue time, so it is still old
                // enough on its next pass.
                fileQueue.offer(entry);
                logger.debug("File deletion failed, requeued for retry (attempt {}/{}): {}", 
                           entry.getRetryCount(), MAX_RETRY_ATTEMPTS, filePath);
            }
        }
    }
}
