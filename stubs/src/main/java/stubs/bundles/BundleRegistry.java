package stubs.bundles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Stand-in for the OSGi bundle registry that script collections are looked up in: no OSGi
 * framework runs here. The bundles are the jars (or unpacked jar folders) in the folder named by
 * the system property script.bundles.dir; each has a class loader of its own over the class path
 * of this registry, and its names from its manifest (Bundle-SymbolicName, Bundle-Name).
 */
public final class BundleRegistry {

    public static final String BUNDLES_DIR = "script.bundles.dir";

    private static final Map<String, Bundle> BUNDLES = new HashMap<>();
    private static String loadedDir;

    private BundleRegistry() {
    }

    /** The class loader of the bundle of that symbolic name, or null if there is none. */
    public static synchronized ClassLoader getClassLoader(String symbolicName) {
        String dir = System.getProperty(BUNDLES_DIR);
        if (dir != null && !dir.equals(loadedDir)) {
            load(new File(dir));
            loadedDir = dir;
        }
        return BUNDLES.get(symbolicName);
    }

    /** The symbolic name of the bundle of that class loader, or null if it is not a bundle's. */
    public static String getSymbolicName(ClassLoader classLoader) {
        return classLoader instanceof Bundle ? ((Bundle) classLoader).symbolicName : null;
    }

    /** The name of the bundle of that class loader, or null if it is not a bundle's. */
    public static String getName(ClassLoader classLoader) {
        return classLoader instanceof Bundle ? ((Bundle) classLoader).name : null;
    }

    private static void load(File dir) {
        BUNDLES.clear();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                Bundle bundle = new Bundle(file.toURI().toURL());
                URL manifestUrl = bundle.findResource("META-INF/MANIFEST.MF");
                if (manifestUrl == null) {
                    continue;
                }
                try (InputStream in = manifestUrl.openStream()) {
                    Attributes attributes = new Manifest(in).getMainAttributes();
                    String symbolicName = attributes.getValue("Bundle-SymbolicName");
                    // directives such as ";singleton:=true" are not part of the name
                    bundle.symbolicName = symbolicName == null ? null : symbolicName.split(";")[0].trim();
                    bundle.name = attributes.getValue("Bundle-Name");
                }
                BUNDLES.put(bundle.symbolicName, bundle);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static final class Bundle extends URLClassLoader {
        private String symbolicName;
        private String name;

        Bundle(URL url) {
            super(new URL[] {url}, BundleRegistry.class.getClassLoader());
        }
    }
}
