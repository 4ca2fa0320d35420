package com.syvira.tac.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds argument lists for ProcessBuilder and can swap a leading "java" launcher for a copy found
 * in a "java" folder next to the base directory.
 */
public class ProcessUtil {
    private static final Logger logger = LoggerFactory.getLogger(ProcessUtil.class);

    @Deprecated
    public static List<String> getCommandLineArgumentsOld(String... commandLines) {
        List<String> ret = new ArrayList<>();

        // A double-quoted run is captured in group 1 without its quotes; anything else is a run of
        // non-whitespace in group 2. For example, a "b c" d gives [a, b c, d].
        String regex = "\"([^\"]*)\"|(\\S+)";

        Pattern pattern = Pattern.compile(regex);
        for (String commandLine : commandLines) {
            Matcher m = pattern.matcher(commandLine);
            while (m.find()) {
                if (m.group(1) != null) {
                    ret.add(m.group(1));
                } else {
                    ret.add(m.group(2));
                }
            }
        }

        return ret;
    }
    /**
     * Each string is split on its own and the results are appended in argument order. No arguments
     * give an empty list.
     */
    public static List<String> getCommandLineArguments(String ... commandLines) {
        List<String> ret = new ArrayList<>();

        for (String commandLine : commandLines) {
            ret.addAll(parseCommandLineEnhanced(commandLine));
        }

        return ret;
    }

    /**
     * Only a plain space separates tokens outside quotes, so tabs stay inside a token, and quote
     * characters are dropped. Empty tokens are never added, so "" adds nothing. Inside quotes, \"
     * becomes a literal quote, so "say \"hi\"" gives [say "hi"]. Outside quotes, \" is kept as
     * both characters.
     */
    private static List<String> parseCommandLineEnhanced(final String input) {
        List<String> result = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder current = new StringBuilder();
        
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            // A quote right after a backslash never toggles quoting. Outside quotes it falls
            // through and is appended literally.
            if (c == '"' && (i == 0 || input.charAt(i-1) != '\\')) {
                inQuotes = !inQuotes;
            } else if (c == ' ' && !inQuotes) {
                if (current.length() > 0) {
                    result.add(current.toString());
                    current = new StringBuilder();
                }
            } else if (c == '\\' && i + 1 < input.length() && input.charAt(i+1) == '"' && inQuotes) {
                // Handle escaped quotes inside quoted strings
                current.append('"');
                // Step past the quote so it is not read again as a closing quote.
                i++; // Skip the next quote
            } else {
                current.append(c);
            }
        }
        
        // Flushes the last token. An unclosed quote simply runs to the end of the input.
        if (current.length() > 0) {
            result.add(current.toString());
        }
        
        return result;
    }

    /**
     * Enhances command arguments to use local Java installation if available.
     * 
     * This method checks for a local Java folder in the current directory or parent directory
     * and uses it instead of the system Java if found.
     * 
     * @param commandArgs The original command arguments
     * @param preferLocalJava Whether to prefer local Java over system Java
     * @return The enhanced command arguments with local Java path if applicable
     */
    public static List<String> useLocalJavaIfAvailable(List<String> commandArgs, boolean preferLocalJava) {
        // Null or empty input is returned as the same instance. Every other path returns a new
        // list, so callers must not depend on getting a copy here.
        if (commandArgs == null || commandArgs.isEmpty()) {
            return commandArgs;
        }
        
        if (!preferLocalJava) {
            logger.debug("Using system Java as requested");
            return new ArrayList<>(commandArgs);
        }
        
        String localJavaPath = findLocalJavaExecutable();
        if (localJavaPath == null) {
            logger.debug("No local Java found, using system Java");
            return new ArrayList<>(commandArgs);
        }
        
        logger.info("Found local Java at: {}, using it instead of system Java", localJavaPath);
        return replaceJavaCommand(commandArgs, localJavaPath);
    }
    
    /**
     * Checks if system Java is available, and if not, uses local Java if available.
     */
    public static List<String> useSystemJavaIfAvailable(List<String> commandArgs) {
        // Unlike useLocalJavaIfAvailable, the local copy is used only when "java -version" fails.
        // A local copy is only searched for once that check has failed.
        if (commandArgs == null || commandArgs.isEmpty()) {
            return commandArgs;
        }
        
        // Check if this is a Java command
        if (!isJavaCommand(commandArgs)) {
            logger.debug("Not a Java command, returning as-is");
            return new ArrayList<>(commandArgs);
        }
        
        // Check if system java is available
        if (isSystemJavaAvailable()) {
            logger.debug("System Java is available, using system Java");
            return new ArrayList<>(commandArgs);
        }
        
        // System java not available, try local java
        String localJavaPath = findLocalJavaExecutable();
        if (localJavaPath == null) {
            logger.debug("No local Java found, using system Java (may fail)");
            return new ArrayList<>(commandArgs);
        }
        
        logger.info("System Java not available, using local Java at: {}", localJavaPath);
        return replaceJavaCommand(commandArgs, localJavaPath);
    }
    
    /**
     * Overloaded method with default behavior (prefer local Java).
     * 
     * @param commandArgs The original command arguments
     * @return The enhanced command arguments with local Java path if applicable
     */
    public static List<String> useLocalJavaIfAvailable(List<String> commandArgs) {
        return useLocalJavaIfAvailable(commandArgs, true);
    }
    
    /**
     * Finds the local Java executable by looking for a Java folder in the base directory.
     *
     * @return The absolute path to the Java executable, or null if not found
     */
    private static String findLocalJavaExecutable() {
        // Check current directory first
        String currentDirJava = checkJavaInDirectory(CommonUtility.getBaseDir());
        if (currentDirJava != null) {
            return currentDirJava;
        }
        
        // Check parent directory
        File baseDir = new File(CommonUtility.getBaseDir());
        // The base directory is searched first and its parent second, and the first match wins. A
        // root base directory has no parent, so only the base itself is searched.
        String parentDir = baseDir.getParent();
        if (parentDir != null) {
            String parentDirJava = checkJavaInDirectory(parentDir);
            if (parentDirJava != null) {
                return parentDirJava;
            }
        }
        
        return null;
    }
    
    /**
     * Checks for Java in the specified directory.
     * 
     * @param dirPath The directory to check for a java folder
     * @return The path to java executable if found, null otherwise
     */
    private static String checkJavaInDirectory(String dirPath) {
        if (dirPath == null) {
            return null;
        }
        
        // The expected layout is <dir>/java/bin/java or <dir>/java/bin/java.exe.
        File javaDir = new File(dirPath, "java");
        if (!javaDir.exists() || !javaDir.isDirectory()) {
            return null;
        }
        
        // Check for bin directory with java executable
        File binDir = new File(javaDir, "bin");
        if (!binDir.exists() || !binDir.isDirectory()) {
            return null;
        }
        
        // Check for java executable (Windows and Linux/Mac)
        File javaExe = new File(binDir, "java.exe");
        // java.exe is tried before java, so a bin folder holding both returns the .exe.
        if (javaExe.exists() && javaExe.canExecute()) {
            return javaExe.getAbsolutePath();
        }
        
        File javaBin = new File(binDir, "java");
        if (javaBin.exists() && javaBin.canExecute()) {
            return javaBin.getAbsolutePath();
        }
        
        return null;
    }
    
    /**
     * Checks if the command is a Java command.
     * 
     * @param commandArgs The command arguments
     * @return true if this is a Java command
     */
    private static boolean isJavaCommand(List<String> commandArgs) {
        if (commandArgs == null || commandArgs.isEmpty()) {
            return false;
        }
        
        // Check direct java command
        if ("java".equals(commandArgs.get(0))) {
            return true;
        }
        
        // Check java in shell commands
        if (commandArgs.size() >= 3) {
            String first = commandArgs.get(0);
            String second = commandArgs.get(1);
            String third = commandArgs.get(2);
            // The shell form is [bash|cmd|cmd.exe, -c|/c, "java ..."]. The script must start with
            // "java " including the space, so a bare "java" script does not match.
            return isShellCommand(first, second) && third != null && third.startsWith("java ");
        }
        
        return false;
    }
    
    /**
     * Checks if system Java is available.
     * 
     * @return true if java command is available in PATH
     */
    private static boolean isSystemJavaAvailable() {
        try {
            // This starts a child process on every call and blocks until it exits. If no java is
            // found on PATH, start throws, and that is reported as unavailable.
            ProcessBuilder pb = new ProcessBuilder("java", "-version");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            logger.debug("System Java not available: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Replaces the java command in the command arguments with a local Java path.
     * 
     * @param commandArgs The original command arguments
     * @param localJavaPath The path to the local Java executable
     * @return The modified command arguments
     */
    private static List<String> replaceJavaCommand(List<String> commandArgs, String localJavaPath) {
        // Works on a copy so the caller's list is left unchanged.
        List<String> result = new ArrayList<>(commandArgs);
        
        // Handle direct java command
        if (result.size() > 0 && "java".equals(result.get(0))) {
            result.set(0, localJavaPath);
            logger.debug("Replaced direct java command with local Java: {}", localJavaPath);
            return result;
        }
        
        // Handle java in shell commands
        if (result.size() >= 3) {
            String first = result.get(0);
            String second = result.get(1);
            String third = result.get(2);
            
            if (isShellCommand(first, second) && third != null && third.startsWith("java ")) {
                // substring(5) drops the 5 characters of "java ". For example, "java -jar a.jar"
                // with /opt/x/java/bin/java becomes "/opt/x/java/bin/java -jar a.jar".
                String newCommand = localJavaPath + " " + third.substring(5);
                result.set(2, newCommand);
                logger.debug("Replaced java in shell command with local Java: {}", localJavaPath);
            }
        }
        
        return result;
    }
    
    /**
     * Helper method to identify shell command patterns.
     */
    private static boolean isShellCommand(String first, String second) {
        // The match is exact and case-sensitive. The switch must be lowercase -c for bash and /c
        // for cmd.
        return ("bash".equals(first) && "-c".equals(second)) ||
               ("cmd.exe".equals(first) && "/c".equals(second)) ||
               ("cmd".equals(first) && "/c".equals(second));
    }
}
