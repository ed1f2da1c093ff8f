/*
 * Finds classes under the file-system roots of the context class loader. Each class is loaded
 * without being initialized, and those the predicate accepts are returned.
 */
package com.sap.gateway.v4.rt.core.extensions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the application's own classes: the class folders of the context class loader (for a web
 * application WEB-INF/classes).
 */
class ClassHelper {

	private static final Logger logger = LoggerFactory.getLogger(ClassHelper.class);

	static List<Class<?>> loadClassesFromClasspath(Predicate<Class<?>> filter) {
		List<Class<?>> found = new ArrayList<Class<?>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			for (URL root : Collections.list(loader.getResources(""))) {
				// Roots inside jars are ignored, so only exploded class directories are scanned.
				if (!"file".equals(root.getProtocol())) {
					continue;
				}
				Path dir = Paths.get(root.toURI());
				try (Stream<Path> files = Files.walk(dir)) {
					files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
						// The path relative to the root becomes the binary name, e.g.
						// com/x/A$B.class gives com.x.A$B.
						String name = dir.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
						name = name.substring(0, name.length() - ".class".length());
						try {
							// Passing false keeps static initializers from running, even for
							// classes the filter rejects.
							Class<?> clazz = Class.forName(name, false, loader);
							if (filter.test(clazz)) {
								found.add(clazz);
							}
						} catch (Throwable e) {
							// A class that fails to load, e.g. because a dependency is absent, is
							// skipped at debug level and the scan goes on.
							logger.debug("Class {} skipped: {}", name, e.toString());
						}
					});
				}
			}
		} catch (IOException | URISyntaxException e) {
			// An I/O or URI error ends the scan of all remaining roots, and the classes found so
			// far are still returned.
			logger.error("Error while scanning the class path", e);
		}
		return found;
	}
}
