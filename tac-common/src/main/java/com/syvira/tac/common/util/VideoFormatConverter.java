/*
 * Concatenates a list of video files into one video-only output by running an ffmpeg executable
 * that the static initializer looks up once, in the base directory, at class load. The method
 * builds a single command in a ProcessFileDetail, forks it, waits for it, and then decides from
 * the exit code and whether the output exists which files to keep and which to delete. The method
 * is static synchronized, so only one conversion runs at a time.
 */
package com.syvira.tac.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoFormatConverter {

	private static final Logger logger = LoggerFactory.getLogger(VideoFormatConverter.class);

	/**
	 * Resolved once at class load; a missing file is only logged here, and it makes each
	 * conversion return its input list unchanged.
	 */
	static File ffmpegExecutable = null;

	static {
		String execName = "ffmpeg.exe";
		if (!CommonUtility.isWindows()) {
			execName = "ffmpeg";
		}
		ffmpegExecutable = new File(CommonUtility.getBaseDir(), execName);
		if (!ffmpegExecutable.exists()) {
			logger.warn("ffmpeg file does not exists ({})", ffmpegExecutable.getAbsolutePath());
		}
	}

	private static class ProcessFileDetail {
		File						inFile;
		File						outFile;
		List<String>				commandList = null;
		Process 					process;
		boolean						isError = true;
	}

	/**
	 * Concatenates the video files into a single file using ffmpeg. On success the
	 * source files are deleted, otherwise the source files are returned.
	 */
	public static synchronized List<File> convertVideoFormat(List<File> fileList, String fromExt, String toExt) {
		if (!ffmpegExecutable.exists()) {
			return fileList;
		}
		List<File>	outList	= new ArrayList<>();
		File		outFile = null;
		ProcessFileDetail proc = null;
		proc = new ProcessFileDetail();
		proc.inFile				= null;
		proc.outFile			= outFile;
		proc.commandList		= new ArrayList<>();
		proc.commandList.add(ffmpegExecutable.getAbsolutePath());
		StringBuilder	opts	= new StringBuilder();
		opts.append("\"");
		int fileCnt = 0;
		for (File file : fileList) {
			if (outFile == null) {
				// The output name comes from the first file only, e.g. /rec/a.webm with fromExt
				// "webm" and toExt "mp4" gives /rec/a.mp4.
				outFile = new File(file.getAbsolutePath().replace("."+fromExt, "."+toExt)); 
			}
			proc.commandList.add("-i");
			proc.commandList.add("\"" + file.getAbsolutePath() + "\"");
			opts.append("[").append(fileCnt).append(":v:0]");
			fileCnt++;
		}
		// Two inputs give "[0:v:0][1:v:0] concat=n=2:v=1:a=0[outv]", which joins the first video
		// stream of each input in list order and leaves out audio.
		opts.append(" concat=n=").append(fileCnt).append(":v=1:a=0[outv]\"");
		proc.commandList.add("-filter_complex");
		proc.commandList.add(opts.toString());
		proc.commandList.add("-map");
		proc.commandList.add("\"[outv]\"");
		proc.commandList.add(outFile.getAbsolutePath());
		proc.outFile = outFile;
		Process converter = null;
		logger.info("Forking Video conversion: {}", proc.commandList);
		try {
			converter = new ProcessBuilder()
					.command(proc.commandList)
					.directory(new File(CommonUtility.getBaseDir()))
					.inheritIO()
					.start();
			proc.process = converter;
		} catch (IOException e) {
			logger.error("Process failed: {}", proc.commandList, e);
			if (converter != null) {
				proc.process = null;
				converter.destroyForcibly();
			}
		}
		Process p = proc.process;
		if (p != null) {
			try {
				int ret = p.waitFor();
				// Exit codes 0 and 255 are both taken as success, but success also requires the
				// output file to exist, checked just below.
				if (ret != 0 && ret != 255) {
					logger.error("Process failed with return code {}: {}", ret , proc.commandList);
				} else {
					proc.isError = false;
					logger.info("Process successfully completed: {}", proc.commandList);
				}
				if (!proc.isError) {
					if (!proc.outFile.exists()) {
						proc.isError = true;
					}
				}
				proc.process = null;
			} catch (InterruptedException e) {
				logger.error("Process failed: {}", proc.commandList, e);
			}
		}
		List<File> badFiles = new ArrayList<>();
		if (proc.isError) {
			outList.addAll(fileList);
			badFiles.add(proc.outFile);
		} else {
			outList.add(proc.outFile);
			badFiles.addAll(fileList);
		}
		for (File badFile : badFiles) {
			if (badFile != null && badFile.exists()) {
				// A file that cannot be deleted now is scheduled for deletion when the JVM exits.
				if (!badFile.delete()) {
					badFile.deleteOnExit();
				}
			}
		}
		return outList;
	}
}
