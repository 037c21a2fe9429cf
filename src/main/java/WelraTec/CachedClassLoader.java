package WelraTec;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A class loader that wraps the jar files and paths in a classpath.
 *
 */
public class CachedClassLoader extends URLClassLoader {

	/**
	 * Shared by all callers and keyed by the normalized full path, so different spellings of one
	 * path share a single loader.
	 */
	private static Hashtable cache = new Hashtable();

	// Creates a new instance of the CachedClassLoader class.
	public CachedClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Gets a CachedClassLoader object that wraps the specified path.
	 * @return a CachedClassLoader object that wraps the specified path.
	 */
	public static CachedClassLoader forPath(String path) throws Exception {
		String cacheLocation = Strings.normalizeCase(Strings.fullPath(path));
		CachedClassLoader loader;
		// Held across lookup and creation so that two threads never create two loaders for the
		// same path.
		synchronized (cache) {
			URL pathUrl = new File(path).toURL();
			if (cache.containsKey(cacheLocation)) {
				loader = (CachedClassLoader) cache.get(cacheLocation);
			} else {
				loader = CachedClassLoader.create(new URL[] { pathUrl }, Thread.currentThread().getContextClassLoader());
				cache.put(cacheLocation, loader);
			}
			// Runs on cache hits too; addURL skips URLs the loader already has.
			loader.addURL(pathUrl);
		}
		return loader;
	}

	/**
	 * Adds the specified URL to the list of
	 * URLs searched by the classloader.
	 *
	 * @param url the URL of the path to add
	 */
	@Override
	public void addURL(URL url) {
		// Linear scan of the current URLs; a URL already present is not added again.
		if (!Arrays.asList(getURLs()).contains(url)) {
			super.addURL(url);
		}
	}

	/**
	 * Creates a new class loader.
	 * @param urls the URLs of the classpath
	 * @param parent the parent class loader
	 */
	public static CachedClassLoader create(final URL[] urls, final ClassLoader parent) {
		// Created inside doPrivileged so that, under a security manager, creating the loader needs
		// only this code's permissions.
		return (CachedClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public CachedClassLoader createLoader() {
				return new CachedClassLoader(urls, parent);
			}
			@Override
			public Object run() {
				return createLoader();
			}
		});
	}

}
