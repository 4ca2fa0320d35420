/*
 * Builds class loaders that add jars and class folders from directories under the base or home
 * directory (drivers, lib, dqv or data) on top of the thread's context class loader. Folder
 * scanners walk directories to collect jar URLs; a jar that contains a BOOT-INF/ entry is expanded
 * into a URL for BOOT-INF/classes/ plus one URL per nested BOOT-INF/lib jar, using Spring Boot's
 * loader JarFile looked up by reflection. The static initializer registers Spring Boot's URL
 * protocol handler so those nested jar URLs can be opened. Driver and lib loaders are cached in
 * one shared map keyed by a relative path name; the dqv loaders are built anew on each call.
 */
package com.syvira.tac.common.util;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClassPathUtil {

    static Logger gLogger = LoggerFactory.getLogger(ClassPathUtil.class);

    /**
     * Folder names resolved against the home directory; DEFAULT_LIB_PATH doubles as the cache key
     * for the lib loader.
     */
    private final static String DEFAULT_DRIVER_PATH = "drivers";
    private final static String DEFAULT_LIB_PATH = "lib";

    /**
     * Both candidate folders are fixed from CommonUtility.getBaseDir() once, when the class is
     * initialized.
     */
    private static File DEFAULT_DQV_PATH_1 = new File(CommonUtility.getBaseDir(), "dqv");
    private static File DEFAULT_DQV_PATH_2 = new File(CommonUtility.getBaseDir(), "data");

    static {
        // Register Spring Boot's URL protocol handler for nested JAR support
        registerSpringBootUrlProtocolHandler();
    }

    /**
     * Reflection keeps the Spring Boot loader optional: a missing class is only logged at debug
     * and any other exception at warn, so class initialization goes on either way.
     */
    private static void registerSpringBootUrlProtocolHandler() {
        try {
            // Only register if Spring Boot loader classes are available
            Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.JarFile");
            Method registerMethod = jarFileClass.getMethod("registerUrlProtocolHandler");
            registerMethod.invoke(null);
            gLogger.info("Spring Boot URL protocol handler registered successfully for nested JAR support");
        } catch (ClassNotFoundException e) {
            gLogger.debug("Spring Boot loader classes not found - nested JAR support not available: {}", e.getMessage());
        } catch (Exception e) {
            gLogger.warn("Failed to register Spring Boot URL protocol handler (nested JARs may not work): {}", e.getMessage());
        }
    }

    /**
     * Maps a driver path string (or "lib") to the loader built for it, so repeated lookups reuse
     * one loader instead of reopening the jars.
     */
    private static Map<String, ClassLoader> driversClassLoaderMap = new ConcurrentHashMap<>();

    /**
     * Defaults to the JVM working directory when the class is initialized; setHomeDir replaces it.
     */
    private static File homeDir = new File(System.getProperty("user.dir"));

    /**
     * The presence of use-old-cl.txt in the base directory only flips which folder is tried first.
     * Example: with both dqv and data present and no trigger file, the data folder is used;
     * creating the trigger file switches to dqv. A new loader is built on every call.
     */
    public static ClassLoader getDQVClassLoader() {
        File triggerFile = new File(CommonUtility.getBaseDir(), "use-old-cl.txt");
        gLogger.info("Checking for class loader trigger file: {} => {}", triggerFile.getAbsolutePath(), (triggerFile.exists() ? "Exists": "Does not exist"));
        if (!triggerFile.exists()) {
            // No trigger file: prefer the 'data' folder, then the 'dqv' folder
            if (DEFAULT_DQV_PATH_2 != null && DEFAULT_DQV_PATH_2.exists()) {
                return getDqvClassLoader1(DEFAULT_DQV_PATH_2);
            } else if (DEFAULT_DQV_PATH_1 != null && DEFAULT_DQV_PATH_1.exists()) {
                return getDqvClassLoader1(DEFAULT_DQV_PATH_1);
            }
        } else {
            // Trigger file present: prefer the 'dqv' folder, then the 'data' folder
            if (DEFAULT_DQV_PATH_1 != null && DEFAULT_DQV_PATH_1.exists()) {
                return getDqvClassLoader1(DEFAULT_DQV_PATH_1);
            } else if (DEFAULT_DQV_PATH_2 != null && DEFAULT_DQV_PATH_2.exists()) {
                return getDqvClassLoader1(DEFAULT_DQV_PATH_2);
            }
        }

        // Reached only when neither folder exists, whichever order was chosen.
        throw new IllegalArgumentException("DQV Path is not set or does not exist. Either 'DQV' or 'data' folder should exist in the base directory: " + CommonUtility.getBaseDir() + ".");
    }

    /**
     * Same as passing no database type and no path, so only the home drivers folder is searched
     * and the "drivers" cache entry is used.
     */
    public static ClassLoader getDriversClassLoader() {
        return getDriversClassLoader(null, null);
    }

    public static ClassLoader getDriversClassLoader(String driverPath) {
        return getDriversClassLoader(null, driverPath);
    }

    /**
     * Does not scan for jars: the folder itself becomes the single classpath entry of a
     * LocalFirstClassLoader. A missing folder yields the context class loader, and nothing is
     * cached.
     */
    public static ClassLoader getDqvClassLoader(String path) {

        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader urlCl = originalClassLoader;

        File libFolder = new File(path);
        if (!libFolder.exists()) {
            gLogger.trace("Additional class folder is not found at {}", libFolder);
        } else {
            List<Path> jarFiles = new ArrayList<>();
            jarFiles.add(libFolder.toPath().toAbsolutePath()); // Add the folder itself to class loader.
            urlCl = new LocalFirstClassLoader(jarFiles, originalClassLoader);
        }

        return urlCl;
    }
    /**
     * Collects jars lying directly in the folder, then everything under its lib subfolder
     * recursively. Returns the context class loader when the folder is missing or no URLs were
     * found; the result is not cached.
     */
    public static ClassLoader getDqvClassLoader1(File path) {

        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        File dataFolder = path;

        if (!dataFolder.exists()) {
            gLogger.trace("Additional class folder is not found at {}", dataFolder);
            return originalClassLoader;
        }

        List<URL> jarFiles = new ArrayList<>();
        // Non-recursive here so the lib subfolder is not scanned twice by the recursive pass
        // below.
        gatherJarFileURLList(dataFolder, jarFiles, false); // Looking for jar file in the data folder itself.
        File dataLibFolder = new File(dataFolder, "lib");
        if (dataLibFolder.exists()) {
            gLogger.info("Data lib folder found at {}", dataLibFolder);
            gatherJarFileURLList(dataLibFolder, jarFiles, true);
        } else {
            gLogger.warn("Data lib folder not found at {}", dataLibFolder);
        }

        gLogger.info("Setting additional Class Loader to {}", jarFiles);

        // Pass the additional URLs to drivers or lib to the child classloader
        if (jarFiles.isEmpty()) {
            return originalClassLoader;
        } else {
            return new CustomClassLoader(jarFiles.toArray(new URL[0]), originalClassLoader);
        }
    }

    /**
     * Only a loader built from at least one URL is cached; a missing or empty lib folder is
     * rechecked on every call and yields the context class loader.
     */
    public static ClassLoader getLibClassLoader() {
        if (driversClassLoaderMap.containsKey(DEFAULT_LIB_PATH)) {
            return driversClassLoaderMap.get(DEFAULT_LIB_PATH);
        }

        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader urlCl = originalClassLoader;

        File libFolder = new File(getHomeDir(), DEFAULT_LIB_PATH);
        if (!libFolder.exists()) {
            gLogger.trace("Additional class folder is not found at {}", libFolder);
            return originalClassLoader;
        } else {
            List<URL> jarFiles = new ArrayList<>();
            gatherJarFileURLList(libFolder, jarFiles, true);

            gLogger.info("Setting additional Class Loader to {}", jarFiles);

            // Pass the additional URLs to drivers or lib to the child classloader
            if (jarFiles.isEmpty()) {
                return originalClassLoader;
            } else {
                urlCl = new CustomClassLoader(jarFiles.toArray(new URL[0]), originalClassLoader);
                driversClassLoaderMap.put(DEFAULT_LIB_PATH, urlCl);
                return urlCl;
            }
        }
    }

    /**
     * Check if the given JAR file is a Spring Boot fat JAR by checking if it contains BOOT-INF directory
     * @param jarFile the JAR file to check
     * @return true if it's a Spring Boot fat JAR, false otherwise
     */
    private static boolean isSpringBootJar(File jarFile) {
        try {
            // Any failure to open or read the jar counts as a plain jar, so the caller adds it
            // directly.
            try (JarFile jf = new JarFile(jarFile)) {
                return jf.getEntry("BOOT-INF/") != null;
            }
        } catch (Exception e) {
            gLogger.trace("Error checking if JAR is Spring Boot JAR: {}", jarFile, e);
            return false;
        }
    }

    /**
     * Extract all JAR URLs from a Spring Boot fat JAR using Spring Boot loader.
     * This method loads the JAR as a nested JarFile which allows us to enumerate
     * the nested JARs inside BOOT-INF/lib/, and also handles the BOOT-INF/classes/
     * directory for application classes.
     *
     * @param jarFile the Spring Boot fat JAR file
     * @return List of URLs including BOOT-INF/classes/ and all nested JARs in BOOT-INF/lib/
     * @throws Exception if there's an error loading the JAR
     */
    private static List<URL> getSpringBootJarUrls(File jarFile) throws Exception {
        List<URL> urls = new ArrayList<>();

        // Add the BOOT-INF/classes/ directory URL (for application classes)
        String jarUrlPrefix = "jar:" + jarFile.toURI() + "!/";
        // Added without checking that BOOT-INF/classes/ exists. Example: /opt/app/x.jar gives
        // jar:file:/opt/app/x.jar!/BOOT-INF/classes/.
        URL classesUrl = new URL(jarUrlPrefix + "BOOT-INF/classes/");
        urls.add(classesUrl);

        // Use Spring Boot's JarFile API to access nested JARs properly
        Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.JarFile");
        Constructor<?> constructor = jarFileClass.getConstructor(File.class);

        // The Spring Boot JarFile is used only to list entries and is closed afterwards; the URLs
        // themselves are plain strings built from the prefix.
        try (Closeable springBootJar = (Closeable) constructor.newInstance(jarFile)) {
            // Enumerate all entries and find nested JARs in BOOT-INF/lib/
            Method entriesMethod = jarFileClass.getMethod("entries");
            @SuppressWarnings("unchecked")
            Enumeration<JarEntry> entries = (Enumeration<JarEntry>) entriesMethod.invoke(springBootJar);

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Look for nested JARs in BOOT-INF/lib/
                if (entryName.startsWith("BOOT-INF/lib/") && entryName.endsWith(".jar")) {
                    // Construct the nested JAR URL
                    URL nestedJarUrl = new URL(jarUrlPrefix + entryName + "!/");
                    // Example: entry BOOT-INF/lib/a.jar becomes
                    // jar:file:/opt/app/x.jar!/BOOT-INF/lib/a.jar!/, a doubly nested URL that
                    // needs the protocol handler registered in the static block.
                    urls.add(nestedJarUrl);
                }
            }
        }

        gLogger.debug("Created {} URLs from Spring Boot JAR: {}", urls.size(), jarFile.getName());

        return urls;
    }

    /**
     * Synchronized so that only one loader is built per cache key. Candidate folders are tried in
     * order and the first that exists wins. Example: path "oracle" with type "ORACLE" tries
     * home/oracle, home/drivers/oracle, oracle relative to the working directory (or as an
     * absolute path), home/drivers/oracle again from the type, then home/drivers. The cache key is
     * only the path, so a later call with the same path but another type returns the first loader.
     */
    public static synchronized ClassLoader getDriversClassLoader(String dbType, String driverPath) {
        boolean nonEmptyDriverPath = true;
        if (driverPath == null || driverPath.trim().isEmpty()) {
            nonEmptyDriverPath = false;
            // A null or blank path leaves only the type folder (if any) and the default drivers
            // folder as candidates.
            driverPath = DEFAULT_DRIVER_PATH;
        }

        if (driversClassLoaderMap.containsKey(driverPath)) {
            return driversClassLoaderMap.get(driverPath);
        }

        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        List<URL> jarFiles = new ArrayList<>();
        File defaultDriversFolder = new File(getHomeDir(), DEFAULT_DRIVER_PATH);
        List<File> listOfDriversPath = new ArrayList<>();
        if (nonEmptyDriverPath) {
            listOfDriversPath.add(new File(getHomeDir(), driverPath));
            listOfDriversPath.add(new File(defaultDriversFolder, driverPath));
            listOfDriversPath.add(new File(driverPath));
        }
        if (dbType != null) {
            // Type folders are looked up in lower case, so "ORACLE" and "oracle" find the same
            // folder.
            listOfDriversPath.add(new File(defaultDriversFolder, dbType.toLowerCase()));
        }
        listOfDriversPath.add(defaultDriversFolder);

        File driversFolder = null;
        for (File f : listOfDriversPath) {
            if (!f.exists()) {
                gLogger.warn("Driver Path '{}' does not exist.", f);
            } else {
                gLogger.info("Driver Path '{}' exists.", f);
                driversFolder = f;
                break;
            }
        }

        ClassLoader urlCl = originalClassLoader;

        // Add all jar files inside driver folder to the new class loader
        if (driversFolder == null) {
            // The context class loader is still cached below, so a folder created later is not
            // picked up for this key.
            gLogger.error("Unable to find Driver Path '{}'. Defaulting to context class loader.", driverPath);
        } else {
            gatherJarFileURLList(driversFolder, jarFiles, true);
            gLogger.info("Setting additional Class Loader to {}", jarFiles);
            // Unlike the lib and dqv loaders, a CustomClassLoader is built here even when no jars
            // were found.
            urlCl = new CustomClassLoader(jarFiles.toArray(new URL[0]), originalClassLoader);
        }

        // Caches whatever was chosen under the normalized path, including the fallback loader.
        driversClassLoaderMap.put(driverPath, urlCl);
        return urlCl;
    }

    /**
     * Produces a classpath string with entries relative to the home directory rather than absolute
     * paths. Example on Unix with drivers/pg/x.jar:
     * ".:XeadDBAutomationExecutor.jar:drivers/pg/x.jar".
     */
    public static String getDriversClassPath() {

        File driversFolder = new File(getHomeDir(), DEFAULT_DRIVER_PATH);
        StringBuilder classPathData = new StringBuilder();
        classPathData.append(".").append(File.pathSeparator).append("XeadDBAutomationExecutor.jar");

        if (driversFolder.exists()) {
            gatherJarFileList(driversFolder, DEFAULT_DRIVER_PATH, classPathData);
        }


        return classPathData.toString();
    }

    /**
     * Walks depth-first, always recursing, and joins with "/" whatever the platform. A folder
     * holding .class files is appended after its own jars and subfolders.
     */
    private static void gatherJarFileList(File folder, String prefix, StringBuilder classPathData) {
        boolean hasClasses = false;
        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                if (f.getName().endsWith(".jar")) {
                    classPathData.append(File.pathSeparator).append(prefix).append("/").append(f.getName());
                } else if (f.getName().endsWith(".class")) {
                    hasClasses = true;
                }
            } else if (f.isDirectory()) {
                gatherJarFileList(f, prefix + "/" + f.getName(), classPathData);
            }
        }

        if (hasClasses) {
            classPathData.append(File.pathSeparator).append(prefix);
        }
    }

    /**
     * Adds each jar's URL, expanding Spring Boot fat jars into nested URLs, and descends into
     * subfolders only when recursive is true. A folder that directly holds .class files is itself
     * added as a classpath root.
     */
    private static void gatherJarFileURLList(File folder, List<URL> jarFiles, boolean recursive) {
        boolean hasClasses = false;
        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                if (f.getName().endsWith(".jar")) {
                    // Check if it's a Spring Boot fat JAR
                    if (isSpringBootJar(f)) {
                        try {
                            jarFiles.addAll(getSpringBootJarUrls(f));
                            gLogger.info("Processed Spring Boot JAR: {} (nested JARs loaded)", f.getName());
                        } catch (Exception e) {
                            gLogger.error("Error processing Spring Boot JAR: {}", f, e);
                            // Fallback to adding the JAR directly if extraction fails
                            try {
                                // If expansion fails the outer jar is still added as a single URL,
                                // so its top-level entries stay reachable.
                                jarFiles.add(f.toURI().toURL());
                            } catch (MalformedURLException ex) {
                                gLogger.error("Error adding JAR to ClassLoader: {}", f, ex);
                            }
                        }
                    } else {
                        // Regular JAR - add directly
                        try {
                            jarFiles.add(f.toURI().toURL());
                        } catch (MalformedURLException e) {
                            gLogger.error("Error adding JAR to ClassLoader: {}", f, e);
                        }
                    }
                } else if (f.getName().endsWith(".class")) {
                    hasClasses = true;
                }
            } else if (recursive && f.isDirectory()) {
                // A separate list per subfolder keeps that subfolder's index-0 class folder at the
                // head of its own group rather than at the front of the caller's list.
                List<URL> nestedJarFiles = new LinkedList<>();
                gatherJarFileURLList(f, nestedJarFiles, recursive);
                if (nestedJarFiles.size() > 0) {
                    jarFiles.addAll(nestedJarFiles);
                }
            }
        }

        if (hasClasses) {
            try {

                // Index 0 puts the class folder ahead of every URL already in the list passed in,
                // so its classes are listed first.
                jarFiles.add(0, folder.toURI().toURL());
            } catch (MalformedURLException e) {
                gLogger.error("Error adding folder {} to ClassLoader.", folder.toString(), e);
            }
        }
    }

    /**
     * Same walk as the URL variant, but producing absolute paths, always recursing and with no
     * Spring Boot jar handling.
     */
    private static void gatherJarFilePathList(File folder, List<Path> jarFiles) {
        boolean hasClasses = false;
        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                if (f.getName().endsWith(".jar")) {
                    jarFiles.add(f.toPath().toAbsolutePath());
                } else if (f.getName().endsWith(".class")) {
                    hasClasses = true;
                }
            } else if (f.isDirectory()) {
                List<Path> nestedJarFiles = new LinkedList<>();
                gatherJarFilePathList(f, nestedJarFiles);
                if (nestedJarFiles.size() > 0) {
                    jarFiles.addAll(nestedJarFiles);
                }
            }
        }

        if (hasClasses) {
            jarFiles.add(0, folder.toPath().toAbsolutePath());
        }
    }

    /**
     * Affects only loaders built afterwards; cached entries, keyed by relative names such as
     * "drivers", keep pointing into the old directory.
     */
    public static void setHomeDir(String homeDir) {
        ClassPathUtil.homeDir = new File(homeDir);
    }

    public static File getHomeDir() {
        return homeDir;
    }

    /**
     * Returns the full URL of the class file resource, not just a jar name. Example: com.a.B is
     * looked up as /com/a/B.class, giving something like jar:file:/x/app.jar!/com/a/B.class, or a
     * file: URL when it loads from a folder. The result is null when the resource is not found or
     * the lookup throws.
     */
    public static String getJarName(Class<?> clz) {
        String ret = null;

        try {
            URL location = clz.getResource('/' + clz.getName().replace('.', '/') + ".class");
            if (location != null) {
                ret = location.toExternalForm();
            }
        } catch (Exception e) {
            // lookup failure leaves the result as null
        }

        return ret;
    }
}
