package com.syvira.tac.common.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for testing and validating DQV (Data Quality Validator) ClassLoader functionality.
 * This class provides test methods to verify that the DQV ClassLoader can properly load classes
 * and handle nested JAR structures such as Spring Boot JARs.
 */
public class DQVClassLoaderTestUtil {

    private static final Logger logger = LoggerFactory.getLogger(DQVClassLoaderTestUtil.class);

    /**
     * Result class to hold test results
     */
    public static class TestResult {
        private boolean success;
        private String message;
        private Exception exception;

        public TestResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        /**
         * The exception is kept only through this constructor. The two-argument form leaves it
         * null, and toString and printTestResults check for that.
         */
        public TestResult(boolean success, String message, Exception exception) {
            this.success = success;
            this.message = message;
            this.exception = exception;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(success ? "PASS" : "FAIL").append(": ").append(message);
            if (exception != null) {
                // A null exception message is appended as the text "null".
                sb.append(" - ").append(exception.getClass().getSimpleName()).append(": ").append(exception.getMessage());
            }
            return sb.toString();
        }
    }

    /**
     * Test the DQV ClassLoader by attempting to load a class from the DataQualityValidator JAR.
     * This method also tests the nested JAR loading capability.
     *
     * @return List of test results
     */
    public static List<TestResult> testDQVClassLoader() {
        List<TestResult> results = new ArrayList<>();

        logger.info("Starting DQV ClassLoader tests...");

        // Test 1: Check if DQV path exists
        results.add(testDQVPathExists());

        // Test 2: Check if we can get the DQV ClassLoader
        ClassLoader classLoader = null;
        try {
            classLoader = ClassPathUtil.getDQVClassLoader();
            results.add(new TestResult(true, "ClassLoader created successfully: " + classLoader.getClass().getName()));
        } catch (Exception e) {
            results.add(new TestResult(false, "Failed to create ClassLoader", e));
            // Tests 3 to 6 need the ClassLoader, so a failure here returns a list with only two
            // results.
            return results; // Can't continue without a ClassLoader
        }

        // Test 3: Check if Spring Boot JAR is detected
        results.add(testSpringBootJarDetection());

        // Test 4: Try to load the main DataQualityValidator class
        results.add(testLoadDataQualityValidatorClass(classLoader));

        // Test 5: Try to load specific nested JAR classes
        results.add(testLoadNestedJarClass(classLoader));

        // Test 6: Try to access methods via reflection
        results.add(testReflectionAccess(classLoader));

        // Passed and failed counts always add up to results.size(), because every result is
        // exactly one of the two.
        logger.info("DQV ClassLoader tests completed. Results: {} passed, {} failed",
                    results.stream().filter(TestResult::isSuccess).count(),
                    results.stream().filter(r -> !r.isSuccess()).count());

        return results;
    }

    /**
     * Test if the DQV path exists
     */
    private static TestResult testDQVPathExists() {
        try {
            // Check for both possible DQV paths
            File dqvPath1 = new File(CommonUtility.getBaseDir(), "dqv");
            File dqvPath2 = new File(CommonUtility.getBaseDir(), "data");

            if (dqvPath1.exists() || dqvPath2.exists()) {
                // When both directories exist, "dqv" wins over "data". exists() is also true for a
                // plain file with that name.
                String existingPath = dqvPath1.exists() ? dqvPath1.getAbsolutePath() : dqvPath2.getAbsolutePath();
                return new TestResult(true, "DQV path exists: " + existingPath);
            } else {
                return new TestResult(false, "DQV path does not exist. Checked: " +
                                    dqvPath1.getAbsolutePath() + " and " + dqvPath2.getAbsolutePath());
            }
        } catch (Exception e) {
            return new TestResult(false, "Error checking DQV path", e);
        }
    }

    /**
     * Test if a Spring Boot JAR is detected in the DQV path
     */
    private static TestResult testSpringBootJarDetection() {
        try {
            File dqvPath1 = new File(CommonUtility.getBaseDir(), "dqv");
            File dqvPath2 = new File(CommonUtility.getBaseDir(), "data");

            for (File path : new File[]{dqvPath1, dqvPath2}) {
                if (path.exists()) {
                    // listFiles returns null when the path is not a directory or cannot be read.
                    // The ".jar" match is case-sensitive, so "X.JAR" is skipped.
                    File[] jarFiles = path.listFiles((dir, name) -> name.endsWith(".jar"));
                    if (jarFiles != null) {
                        for (File jarFile : jarFiles) {
                            // Only the first JAR that listFiles returns is opened, and its result
                            // is returned at once, so the other JARs are never checked. listFiles
                            // gives no fixed order, so which JAR gets reported can vary.
                            try (JarFile jf = new JarFile(jarFile)) {
                                // A Spring Boot layout is recognised only by a "BOOT-INF/" entry
                                // in the JAR.
                                boolean isSpringBoot = jf.getEntry("BOOT-INF/") != null;
                                return new TestResult(true, String.format("JAR %s is %s Spring Boot JAR",
                                        jarFile.getName(), isSpringBoot ? "a" : "NOT a"));
                            }
                        }
                    }
                }
            }
            return new TestResult(false, "No JAR files found in DQV paths");
        } catch (Exception e) {
            return new TestResult(false, "Error detecting Spring Boot JAR", e);
        }
    }

    /**
     * Test loading the main DataQualityValidator class
     */
    private static TestResult testLoadDataQualityValidatorClass(ClassLoader classLoader) {
        try {
            // Passing true runs the static initializers. An Error thrown from them is not caught
            // by the Exception handlers and reaches the caller.
            Class<?> dqvClass = Class.forName("com.syvira.data.comparison.DataQualityValidator", true, classLoader);
            return new TestResult(true, "Successfully loaded DataQualityValidator class from: " +
                                (dqvClass.getProtectionDomain().getCodeSource() != null ?
                                 dqvClass.getProtectionDomain().getCodeSource().getLocation() : "unknown"));
        } catch (ClassNotFoundException e) {
            return new TestResult(false, "DataQualityValidator class not found", e);
        } catch (Exception e) {
            return new TestResult(false, "Error loading DataQualityValidator class", e);
        }
    }

    /**
     * Test loading specific classes that may come from nested JARs
     */
    private static TestResult testLoadNestedJarClass(ClassLoader classLoader) {
        // Try to load some commonly used classes that might be in nested JARs
        String[] testClasses = {
            "org.springframework.context.ApplicationContext",  // Spring Framework
            "org.slf4j.Logger",                                // SLF4J Logging
            "com.fasterxml.jackson.databind.ObjectMapper"      // Jackson
        };

        // The first class that loads ends the test with a pass. ClassNotFoundException only moves
        // on to the next name, and any other exception fails at once. The reported location shows
        // which JAR actually supplied the class.
        for (String className : testClasses) {
            try {
                Class<?> clazz = Class.forName(className, true, classLoader);
                return new TestResult(true, "Successfully loaded nested JAR class: " + className +
                                    " from: " + (clazz.getProtectionDomain().getCodeSource() != null ?
                                              clazz.getProtectionDomain().getCodeSource().getLocation() : "unknown"));
            } catch (ClassNotFoundException e) {
                // Continue to next test class
                continue;
            } catch (Exception e) {
                return new TestResult(false, "Error loading nested JAR class: " + className, e);
            }
        }

        return new TestResult(false, "Could not load any test classes from nested JARs");
    }

    /**
     * Test reflection access to methods in the DataQualityValidator
     */
    private static TestResult testReflectionAccess(ClassLoader classLoader) {
        try {
            Class<?> dqvClass = Class.forName("com.syvira.data.comparison.DataQualityValidator", true, classLoader);

            // Try to get the execute method via reflection
            Method executeMethod = null;
            try {
                // The three-String signature is tried first, and String[] only if it is missing.
                // getMethod finds public methods only, including inherited ones.
                executeMethod = dqvClass.getMethod("execute", String.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                // Try alternative method signature
                try {
                    executeMethod = dqvClass.getMethod("execute", String[].class);
                } catch (NoSuchMethodException ex) {
                    return new TestResult(false, "Execute method not found in DataQualityValidator", ex);
                }
            }

            if (executeMethod != null) {
                return new TestResult(true, "Successfully accessed execute method via reflection: " +
                                    executeMethod.toString());
            } else {
                return new TestResult(false, "Execute method is null");
            }
        } catch (ClassNotFoundException e) {
            return new TestResult(false, "DataQualityValidator class not found for reflection test", e);
        } catch (Exception e) {
            return new TestResult(false, "Error accessing methods via reflection", e);
        }
    }

    /**
     * Print test results in a formatted way
     */
    public static void printTestResults(List<TestResult> results) {
        System.out.println("\n========================================");
        System.out.println("DQV ClassLoader Test Results");
        System.out.println("========================================");

        int passCount = 0;
        int failCount = 0;

        for (int i = 0; i < results.size(); i++) {
            TestResult result = results.get(i);
            // Results are numbered from 1 in the order the tests were added.
            System.out.println(String.format("%d. %s", i + 1, result.toString()));

            if (result.isSuccess()) {
                passCount++;
            } else {
                failCount++;
                // Stack traces are printed only for failures that carry an exception. They go to
                // System.out so they stay in order with the numbered lines.
                if (result.getException() != null) {
                    System.out.println("   Stack trace:");
                    result.getException().printStackTrace(System.out);
                }
            }
        }

        System.out.println("========================================");
        System.out.println(String.format("Summary: %d passed, %d failed", passCount, failCount));
        System.out.println("========================================\n");
    }

    /**
     * Main method for running tests from command line
     */
    public static void main(String[] args) {
        logger.info("Running DQV ClassLoader tests...");

        List<TestResult> results = testDQVClassLoader();
        printTestResults(results);

        // Exit with appropriate code
        boolean allPassed = results.stream().allMatch(TestResult::isSuccess);
        // The exit code is 0 only when every result passed. The list always holds at least the
        // path check, so it is never empty here.
        System.exit(allPassed ? 0 : 1);
    }
}
