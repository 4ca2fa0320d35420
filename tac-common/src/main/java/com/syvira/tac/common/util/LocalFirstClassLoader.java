package com.syvira.tac.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A custom ClassLoader that first searches directories and JAR files locally
 * before delegating to the parent ClassLoader. Supports indexing all resources
 * (classes AND non-class resources like properties, XML, images, etc.) across
 * multiple directories and all JAR files for fast access.
 */
public class LocalFirstClassLoader extends ClassLoader {

	/**
	 * Scan progress, duplicate warnings and JAR indexing failures are all reported through this
	 * logger.
	 */
	private static final Logger logger = Logger.getLogger(LocalFirstClassLoader.class.getName());

	// Multiple directory paths to load from
	private final List<Path> rootDirectories;

	// Pre-indexed available classes for quick lookup
	private final Set<String> availableClasses;

	// Pre-indexed available resources for quick lookup
	private final Set<String> availableResources;

	// Resource URL cache for class and non-class resources
	private final Map<String, URL> resourceUrls;

	// Cache for JAR files and their metadata
	private final Map<String, JarFileInfo> jarFileCache;

	// Mapping from class name to JAR file path
	private final Map<String, String> classToJarMapping;

	// Mapping from resource path to JAR file path
	private final Map<String, String> resourceToJarMapping;

	// Mapping from class name to directory path
	private final Map<String, String> classToDirectoryMapping;

	// Mapping from resource path to directory path
	private final Map<String, String> resourceToDirectoryMapping;

	// Track duplicate classes for warning purposes
	private final Map<String, String> duplicateClasses;

	// Track duplicate resources for warning purposes
	private final Map<String, String> duplicateResources;

	// Lock for thread-safe class loading
	private final Object classLoadingLock = new Object();

	// Statistics
	private volatile int classesLoaded = 0;

	/**
	 * Cache entry for JAR file information
	 */
	private static class JarFileInfo {
		/**
		 * The name sets are filled only during the constructor's scan and read afterwards, so they
		 * are plain HashSets.
		 */
		private final String jarPath;
		private final Set<String> classNames;
		private final Set<String> resourcePaths;
		private JarFile jarFile;
		private volatile boolean isOpen = false;

		JarFileInfo(String jarPath) {
			this.jarPath = jarPath;
			this.classNames = new HashSet<>();
			this.resourcePaths = new HashSet<>();
		}

		/**
		 * Opens the JAR lazily on first class read and keeps it open for later reads. After
		 * close() the next call opens it again.
		 */
		synchronized JarFile getJarFile() throws IOException {
			if (!isOpen || jarFile == null) {
				jarFile = new JarFile(jarPath);
				isOpen = true;
			}
			return jarFile;
		}

		/**
		 * Only a handle opened by getJarFile is closed here. The handle used for indexing is
		 * closed by indexJarFile itself.
		 */
		synchronized void close() throws IOException {
			if (isOpen && jarFile != null) {
				jarFile.close();
				isOpen = false;
			}
		}

		void addClassName(String className) {
			classNames.add(className);
		}

		void addResourcePath(String resourcePath) {
			resourcePaths.add(resourcePath);
		}

		boolean containsClass(String className) {
			return classNames.contains(className);
		}

		boolean containsResource(String resourcePath) {
			return resourcePaths.contains(resourcePath);
		}

		/**
		 * Returns a copy, so callers cannot change the index.
		 */
		Set<String> getClassNames() {
			return new HashSet<>(classNames);
		}

		Set<String> getResourcePaths() {
			return new HashSet<>(resourcePaths);
		}
	}

	/**
	 * Constructor with single root directory path
	 * 
	 * @param directoryPath The root directory containing class files
	 * @param parent        The parent ClassLoader
	 */
	public LocalFirstClassLoader(String directoryPath, ClassLoader parent) {
		this(Arrays.asList(Paths.get(directoryPath)), parent);
	}

	/**
	 * Constructor with multiple root directory paths
	 * 
	 * @param directoryPaths List of directory paths containing class files and
	 *                       JARs
	 * @param parent         The parent ClassLoader
	 */
	public LocalFirstClassLoader(List<Path> directoryPaths, ClassLoader parent) {
		// A null parent falls back to the thread's context loader, so a null parent never leaves
		// this loader with only the bootstrap loader as parent.
		super(parent != null ? parent : Thread.currentThread().getContextClassLoader());

		// A null or empty list is rejected. Paths that do not exist are accepted and only logged
		// during the scan.
		if (directoryPaths == null || directoryPaths.size() == 0) {
			throw new IllegalArgumentException("At least one directory path must be provided");
		}

		// Copied, so later changes to the caller's list do not change the search order.
		this.rootDirectories = new ArrayList<>();
		this.rootDirectories.addAll(directoryPaths);

		// Concurrent collections let loadClass, getStats and close read the indexes from other
		// threads.
		this.availableClasses = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
		this.availableResources = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
		this.resourceUrls = new ConcurrentHashMap<>();
		this.jarFileCache = new ConcurrentHashMap<>();
		this.classToJarMapping = new ConcurrentHashMap<>();
		this.resourceToJarMapping = new ConcurrentHashMap<>();
		this.classToDirectoryMapping = new ConcurrentHashMap<>();
		this.resourceToDirectoryMapping = new ConcurrentHashMap<>();
		this.duplicateClasses = new ConcurrentHashMap<>();
		this.duplicateResources = new ConcurrentHashMap<>();

		try {
			// Scan all directories and index all classes and resources
			scanDirectories();
		} catch (IOException e) {
			// Only errors from walking a root directory end up here. An unreadable JAR is logged
			// and skipped.
			throw new RuntimeException("Failed to initialize LocalFirstClassLoader", e);
		}
	}

	/**
	 * Scans all root directories to find and index all classes, resources, and JAR
	 * files
	 */
	private void scanDirectories() throws IOException {
		int totalClasses = 0;
		int totalResources = 0;
		int totalJars = 0;

		// List order sets precedence: when two roots hold the same class or resource, the earlier
		// root wins.
		for (int i = 0; i < rootDirectories.size(); i++) {
			Path rootDir = rootDirectories.get(i);

			if (!Files.exists(rootDir) || !Files.isDirectory(rootDir)) {
				logger.warning("Directory does not exist or is not a directory: " + rootDir);
				continue;
			}

			logger.info("Scanning directory " + (i + 1) + "/" + rootDirectories.size() + ": " + rootDir);

			DirectoryScanResult result = scanSingleDirectory(rootDir, i);
			totalClasses += result.classCount;
			totalResources += result.resourceCount;
			totalJars += result.jarCount;
		}

		// Totals count only first occurrences, since duplicates are neither indexed nor counted.
		logger.info(String.format(
				"LocalFirstClassLoader initialized: %d classes, %d resources, %d JARs indexed",
				totalClasses, totalResources, totalJars));

		// Log warnings for non-resolved duplicates
		if (!duplicateClasses.isEmpty()) {
			// This counts distinct names, not occurrences. A class found in three places counts
			// once.
			logger.warning("Found " + duplicateClasses.size() + " duplicate classes. Using first occurrence only.");
		}
		if (!duplicateResources.isEmpty()) {
			logger.warning("Found " + duplicateResources.size() + " duplicate resources. Using first occurrence only.");
		}
	}

	/**
	 * Result holder for directory scanning
	 */
	private static class DirectoryScanResult {
		int classCount = 0;
		int resourceCount = 0;
		int jarCount = 0;
	}

	/**
	 * Scans a single directory for classes, resources, and JAR files
	 */
	private DirectoryScanResult scanSingleDirectory(Path rootDir, int directoryIndex) throws IOException {
		DirectoryScanResult result = new DirectoryScanResult();
		String dirPath = rootDir.toString();

		// Index classes and resources from directory structure
		Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// The name is lowercased, so extensions like ".CLASS" or ".Jar" are also matched.
				String fileName = file.getFileName().toString().toLowerCase();

				if (fileName.endsWith(".class")) {
					// Handle class files
					String className = getClassNameFromPath(rootDir.relativize(file));

					// Check for duplicates
					if (handleDuplicateClass(className, dirPath)) {
						availableClasses.add(className);
						classToDirectoryMapping.put(className, dirPath);
						// Store URL for resource access
						resourceUrls.put(className.replace('.', '/') + ".class", file.toUri().toURL());
						result.classCount++;
					}

				} else if (fileName.endsWith(".jar")) {
					// Handle JAR files
					String jarPath = file.toAbsolutePath().toString();
					// The JAR is cached even if indexing it failed, so it still counts in
					// jarFilesIndexed.
					JarFileInfo jarInfo = new JarFileInfo(jarPath);

					// Index classes in JAR
					DirectoryScanResult jarResult = indexJarFile(jarInfo, dirPath);
					result.classCount += jarResult.classCount;
					result.resourceCount += jarResult.resourceCount;
					result.jarCount++;

					// Cache JAR info for later use
					jarFileCache.put(jarPath, jarInfo);

				} else if (isIndexableResource(fileName)) {
					// Handle non-class resources (properties, XML, JSON, images, etc.)
					String resourcePath = rootDir.relativize(file).toString()
							.replace(File.separatorChar, '/');

					// Check for duplicates
					if (handleDuplicateResource(resourcePath, dirPath)) {
						availableResources.add(resourcePath);
						resourceToDirectoryMapping.put(resourcePath, dirPath);
						resourceUrls.put(resourcePath, file.toUri().toURL());
						result.resourceCount++;
					}
				}

				return FileVisitResult.CONTINUE;
			}
		});

		return result;
	}

	/**
	 * Determines if a file should be indexed as a resource
	 */
	private boolean isIndexableResource(String fileName) {
		// Skip JAR and class files (handled separately)
		if (fileName.endsWith(".jar") || fileName.endsWith(".class")) {
			// These are handled by their own branches, so they are never indexed twice.
			return false;
		}

		// Skip META-INF entries
		String upperFileName = fileName.toUpperCase();
		// Directory files pass only their file name, so the two path checks can match only JAR
		// entry names such as "a/META-INF/x".
		if (upperFileName.startsWith("META-INF") ||
				upperFileName.contains("/META-INF/") ||
				upperFileName.contains("\\META-INF\\")) {
			return false;
		}

		// Include all other files as potential resources
		return true;
	}

	/**
	 * Handles duplicate class detection with warning
	 */
	private boolean handleDuplicateClass(String className, String location) {
		// First occurrence wins. Later ones are logged and dropped, and only the first location is
		// stored in duplicateClasses.
		if (availableClasses.contains(className)) {
			// Track duplicate
			String firstLocation = duplicateClasses.get(className);
			if (firstLocation == null) {
				// Find original location
				firstLocation = classToDirectoryMapping.get(className);
				if (firstLocation == null) {
					firstLocation = classToJarMapping.get(className);
				}
				duplicateClasses.put(className, firstLocation);
			}

			logger.warning("Duplicate class found: " + className +
					" (first: " + firstLocation + ", ignored: " + location + ")");
			return false;
		}
		return true;
	}

	/**
	 * Handles duplicate resource detection with warning
	 */
	private boolean handleDuplicateResource(String resourcePath, String location) {
		// Same first-wins rule as handleDuplicateClass, applied to non-class resources.
		if (availableResources.contains(resourcePath)) {
			// Track duplicate
			String firstLocation = duplicateResources.get(resourcePath);
			if (firstLocation == null) {
				// Find original location
				firstLocation = resourceToDirectoryMapping.get(resourcePath);
				if (firstLocation == null) {
					firstLocation = resourceToJarMapping.get(resourcePath);
				}
				duplicateResources.put(resourcePath, firstLocation);
			}

			logger.warning("Duplicate resource found: " + resourcePath +
					" (first: " + firstLocation + ", ignored: " + location + ")");
			return false;
		}
		return true;
	}

	/**
	 * Indexes all classes and resources in a JAR file
	 */
	private DirectoryScanResult indexJarFile(JarFileInfo jarInfo, String containingDirectory) {
		DirectoryScanResult result = new DirectoryScanResult();

		// Indexing uses its own short-lived handle, so no JAR stays open after construction unless
		// a class is later read from it.
		try (JarFile jarFile = new JarFile(jarInfo.jarPath)) {
			Enumeration<JarEntry> entries = jarFile.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();

				if (entry.isDirectory()) {
					continue;
				}

				String entryName = entry.getName();

				if (entryName.endsWith(".class")) {
					// Handle class files
					String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');

					// Check for duplicates
					if (handleDuplicateClass(className, jarInfo.jarPath)) {
						availableClasses.add(className);
						jarInfo.addClassName(className);
						classToJarMapping.put(className, jarInfo.jarPath);

						// Try to create resource URL for JAR entry
						try {
							// If the URL cannot be built, the class stays indexed and findClass
							// defines it with a null CodeSource.
							URL resourceUrl = new URL("jar:file:" + jarInfo.jarPath + "!/" + entryName);
							resourceUrls.put(entryName, resourceUrl);
						} catch (Exception e) {
							logger.warning("Could not create URL for JAR entry: " + entryName);
						}
						result.classCount++;
					}

				} else if (isIndexableResource(entryName)) {
					// Handle non-class resources in JAR
					// Check for duplicates
					if (handleDuplicateResource(entryName, jarInfo.jarPath)) {
						availableResources.add(entryName);
						jarInfo.addResourcePath(entryName);
						resourceToJarMapping.put(entryName, jarInfo.jarPath);

						// Try to create resource URL for JAR entry
						try {
							URL resourceUrl = new URL("jar:file:" + jarInfo.jarPath + "!/" + entryName);
							resourceUrls.put(entryName, resourceUrl);
						} catch (Exception e) {
							logger.warning("Could not create URL for JAR resource: " + entryName);
						}
						result.resourceCount++;
					}
				}
			}

		} catch (IOException e) {
			// Entries indexed before the read error stay indexed, and their counts are lost from
			// this result.
			logger.log(Level.WARNING, "Could not index JAR file: " + jarInfo.jarPath, e);
		}

		return result;
	}

	/**
	 * Convert file path to class name
	 */
	private String getClassNameFromPath(Path classPath) {
		// Removes the 6 characters of ".class". For example, "com/x/Foo.class" becomes
		// "com.x.Foo".
		String pathStr = classPath.toString()
				.replace(File.separatorChar, '.');
		// Remove .class extension
		return pathStr.substring(0, pathStr.length() - 6);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// One lock is shared by every class name, so all loads through this loader run one at a
		// time.
		synchronized (getClassLoadingLockObject(name)) {

			// First check if class is already loaded
			Class<?> clazz = findLoadedClass(name);
			if (clazz != null) {
				if (resolve) {
					resolveClass(clazz);
				}
				return clazz;
			}

			// Try to load from local paths first
			if (availableClasses.contains(name)) {
				try {
					clazz = findClass(name);
					// Counts only classes defined here. The count is volatile so getStats reads a
					// current value.
					classesLoaded++;
					if (resolve) {
						resolveClass(clazz);
					}
					return clazz;
				} catch (ClassNotFoundException e) {
					// Fall through to parent
				}
			}

			// Delegate to parent classloader
			return super.loadClass(name, resolve);
		}
	}

	/**
	 * The name is ignored, so every class shares classLoadingLock.
	 */
	private Object getClassLoadingLockObject(String className) {
		return classLoadingLock;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// This method should only be called for classes we know are available

		if (!availableClasses.contains(name)) {
			throw new ClassNotFoundException("Class not available in local path: " + name);
		}

		byte[] classData = loadClassData(name);
		if (classData == null) {
			throw new ClassNotFoundException("Could not load class data for: " + name);
		}

		try {
			// Create a proper ProtectionDomain for the class
			URL classUrl = resourceUrls.get(name.replace('.', '/') + ".class");
			java.security.CodeSource codeSource = classUrl != null
					? new java.security.CodeSource(classUrl, (java.security.cert.Certificate[]) null)
					: null;
			java.security.ProtectionDomain protectionDomain = new java.security.ProtectionDomain(codeSource, null);

			// Define package if needed
			int dot = name.lastIndexOf('.');
			if (dot != -1) {
				String pkgName = name.substring(0, dot);
				// definePackage throws if the package already exists, so it is defined only once
				// per package, under the shared lock.
				if (getPackage(pkgName) == null) {
					definePackage(pkgName, null, null, null, null, null, null, null);
				}
			}

			return defineClass(name, classData, 0, classData.length, protectionDomain);
		} catch (Exception e) {
			// Any definition error, including format or security errors, becomes
			// ClassNotFoundException, so loadClass falls back to the parent.
			throw new ClassNotFoundException("Failed to define class: " + name, e);
		}
	}

	/**
	 * Load class data from directory or JAR file
	 */
	private byte[] loadClassData(String className) {
		// First try from directory mapping (for classes from directories)
		String directoryPath = classToDirectoryMapping.get(className);
		// A class sits in only one of the two mappings. If its file is gone or unreadable, the JAR
		// lookup returns null and findClass throws.
		if (directoryPath != null) {
			String classFilePath = className.replace('.', File.separatorChar) + ".class";
			Path classFile = Paths.get(directoryPath).resolve(classFilePath);

			if (Files.exists(classFile)) {
				try {
					return Files.readAllBytes(classFile);
				} catch (IOException e) {
					logger.log(Level.WARNING, "Error reading class file: " + classFile, e);
				}
			}
		}

		// Try from JAR files if not found in directories
		return loadFromJarFileDirect(className);
	}

	/**
	 * Load class data directly from JAR file by locating the class
	 */
	private byte[] loadFromJarFileDirect(String className) {
		String jarPath = classToJarMapping.get(className);
		if (jarPath == null) {
			return null;
		}

		JarFileInfo jarInfo = jarFileCache.get(jarPath);
		if (jarInfo == null || !jarInfo.containsClass(className)) {
			return null;
		}

		String entryName = className.replace('.', '/') + ".class";

		try {
			// This handle is kept open for later loads and released only by close().
			JarFile jarFile = jarInfo.getJarFile();
			JarEntry entry = jarFile.getJarEntry(entryName);

			if (entry == null) {
				return null;
			}

			try (InputStream is = jarFile.getInputStream(entry)) {
				return readAllBytes(is);
			}

		} catch (IOException e) {
			logger.log(Level.WARNING, "Error reading from JAR: " + jarPath, e);
			return null;
		}
	}

	/**
	 * Read all bytes from input stream
	 */
	private byte[] readAllBytes(InputStream is) throws IOException {
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		// Reads in 8 KB chunks until end of stream.
		byte[] data = new byte[8192];
		int bytesRead;

		while ((bytesRead = is.read(data)) != -1) {
			buffer.write(data, 0, bytesRead);
		}

		return buffer.toByteArray();
	}

	@Override
	protected URL findResource(String name) {
		// getResource is not overridden, so ClassLoader asks the parent first and calls this only
		// on a miss. Resources are parent-first, unlike classes.
		return resourceUrls.get(name);
	}

	@Override
	protected Enumeration<URL> findResources(String name) {
		// Duplicates are dropped during the scan, so this returns at most one URL.
		URL resource = findResource(name);
		if (resource != null) {
			return java.util.Collections.enumeration(java.util.Collections.singletonList(resource));
		}
		return java.util.Collections.enumeration(java.util.Collections.emptyList());
	}

	/**
	 * Get all available non-class resources
	 */
	public Set<String> getAvailableResources() {
		return new HashSet<>(availableResources);
	}

	/**
	 * Find resources by pattern (useful for dynamic loading)
	 */
	public List<URL> findResourcesMatching(String pattern) {
		List<URL> matchingResources = new ArrayList<>();
		for (String resourcePath : availableResources) {
			// The pattern is a full-match regular expression, not a glob; for example ".*\\.xml".
			// An invalid pattern throws PatternSyntaxException.
			if (resourcePath.matches(pattern)) {
				URL url = resourceUrls.get(resourcePath);
				if (url != null) {
					matchingResources.add(url);
				}
			}
		}
		return matchingResources;
	}

	/**
	 * Get statistics about the classloader
	 */
	public ClassLoaderStats getStats() {
		int totalJarClasses = 0;
		int totalJarResources = 0;
		// JAR counts come from each JAR's own name sets.
		for (JarFileInfo jarInfo : jarFileCache.values()) {
			totalJarClasses += jarInfo.getClassNames().size();
			totalJarResources += jarInfo.getResourcePaths().size();
		}

		// Direct counts are derived: with 120 classes indexed and 100 of them from JARs,
		// directClassFiles is 20.
		return new ClassLoaderStats(
				availableClasses.size(),
				classesLoaded,
				availableResources.size(),
				jarFileCache.size(),
				totalJarClasses,
				totalJarResources,
				availableClasses.size() - totalJarClasses,
				availableResources.size() - totalJarResources,
				duplicateClasses.size(), // duplicate classes
				duplicateResources.size(), // duplicate resources
				rootDirectories.size() // number of directories
		);
	}

	/**
	 * Get duplicate classes information
	 */
	public Map<String, String> getDuplicateClasses() {
		return new HashMap<>(duplicateClasses);
	}

	/**
	 * Get duplicate resources information
	 */
	public Map<String, String> getDuplicateResources() {
		return new HashMap<>(duplicateResources);
	}

	/**
	 * Get the list of directory paths
	 */
	public List<String> getDirectoryPaths() {
		List<String> paths = new ArrayList<>();
		for (Path path : rootDirectories) {
			paths.add(path.toString());
		}
		return paths;
	}

	/**
	 * Close all opened JAR files and clear caches
	 */
	public void close() throws IOException {
		// Failures are collected so every JAR gets closed and every cache cleared before any error
		// is thrown.
		List<IOException> exceptions = new ArrayList<>();

		for (JarFileInfo jarInfo : jarFileCache.values()) {
			try {
				jarInfo.close();
			} catch (IOException e) {
				exceptions.add(e);
			}
		}

		jarFileCache.clear();
		classToJarMapping.clear();
		resourceToJarMapping.clear();
		classToDirectoryMapping.clear();
		resourceToDirectoryMapping.clear();
		// With the index empty, later loads go to the parent, but classes already defined are
		// still returned by findLoadedClass.
		availableClasses.clear();
		availableResources.clear();
		resourceUrls.clear();
		duplicateClasses.clear();
		duplicateResources.clear();

		if (!exceptions.isEmpty()) {
			IOException composite = new IOException("Multiple errors occurred while closing JAR files");
			for (IOException e : exceptions) {
				composite.addSuppressed(e);
			}
			throw composite;
		}
	}

	/**
	 * Statistics class for the classloader
	 */
	public static class ClassLoaderStats {
		/**
		 * An immutable snapshot taken when getStats was called.
		 */
		public final int totalAvailableClasses;
		public final int classesLoaded;
		public final int totalAvailableResources;
		public final int jarFilesIndexed;
		public final int jarClasses;
		public final int jarResources;
		public final int directClassFiles;
		public final int directResourceFiles;
		public final int duplicateClasses;
		public final int duplicateResources;
		public final int directoryCount;

		ClassLoaderStats(int totalAvailableClasses, int classesLoaded, int totalAvailableResources,
				int jarFilesIndexed, int jarClasses, int jarResources,
				int directClassFiles, int directResourceFiles,
				int duplicateClasses, int duplicateResources, int directoryCount) {
			this.totalAvailableClasses = totalAvailableClasses;
			this.classesLoaded = classesLoaded;
			this.totalAvailableResources = totalAvailableResources;
			this.jarFilesIndexed = jarFilesIndexed;
			this.jarClasses = jarClasses;
			this.jarResources = jarResources;
			this.directClassFiles = directClassFiles;
			this.directResourceFiles = directResourceFiles;
			this.duplicateClasses = duplicateClasses;
			this.duplicateResources = duplicateResources;
			this.directoryCount = directoryCount;
		}

		@Override
		public String toString() {
			return String.format(
					"ClassLoaderStats{directories=%d, classes=%d(loaded=%d), resources=%d, "
							+ "jars=%d, jarClasses=%d, jarResources=%d, "
							+ "directFiles=%d, directResources=%d, duplicateClasses=%d, duplicateResources=%d}",
					directoryCount, totalAvailableClasses, classesLoaded, totalAvailableResources, jarFilesIndexed,
					jarClasses, jarResources, directClassFiles, directResourceFiles,
					duplicateClasses, duplicateResources);
		}
	}
}
