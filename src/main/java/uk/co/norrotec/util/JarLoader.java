package uk.co.norrotec.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A class loader that loads classes from the application's jar and from resources
 * extracted to a temporary directory.
 */
public class JarLoader extends URLClassLoader {
	/** Directory to which the resources that make up the application have been copied. */
	private File tempDir;

	/**
	 * Maps binary library file names to the paths of their extracted copies, so that
	 * System.loadLibrary can find them.
	 */
	private final Map<String, String> libMap;

	/**
	 * Creates a ClassLoader that loads classes from a set of URLs.
	 */
	private JarLoader(ClassLoader parent, URL[] urls, File tempDir,
			Map<String, String> libMap) {
		super(urls, parent);
		this.tempDir = tempDir;
		this.libMap = libMap;
	}

	/**
	 * The method gets called to find the required binary library.
	 */
	protected String findLibrary(String libName) {
		//is this library in the map?
		String nameInMap = libMap.get(libName);
		if (nameInMap != null) return nameInMap;

		//is this library file name in the map?
		nameInMap = libMap.get(System.mapLibraryName(libName));
		// System.mapLibraryName turns "foo" into "libfoo.so" on Linux or "foo.dll" on Windows,
		// which matches the file-name keys stored in create.
		if (nameInMap != null) return nameInMap;

		//do the normal search
		return super.findLibrary(libName);
	}

	/**
	 * Return the name of the directory to which the resources that make up the application
	 * have been copied.
	 * @return temporary directory containing the resource files
	 */
	public File getTempDir() {
		return tempDir;
	}

	/**
	 * Return the filename of the jar containing this class.
	 * @param cl the class loader containing the resource
	 * @return filename of the jar, or null if the class file cannot be found
	 */
	private static String getJarFilename(ClassLoader cl) {
		// The resource path of this class, for example uk/co/norrotec/util/JarLoader.class.
		String resName = JarLoader.class.getName().replace('.', '/') + ".class";

		URL url = cl.getResource(resName);
		if (url == null) return null;
		String path = url.getPath();

		try {
			// URLDecoder turns "+" into a space, so literal plus signs are escaped as %2B first to
			// keep them in the path.
			path = URLDecoder.decode(path.replace("+", "%2B"), //$NON-NLS-1$ //$NON-NLS-2$
				"UTF-8"); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}

		//convert file:/dir/app.jar!/path/of/Class.class
		//     to    /dir/app.jar
		if (path.startsWith("file:")) path = path.substring(5); //$NON-NLS-1$
		int pos = path.indexOf("!"); //$NON-NLS-1$
		if (pos >= 0) path = path.substring(0, pos);

		return path;
	}

	/**
	 * Read the list of resource filenames from the application's jar.
	 * @param cl the class loader containing the jar
	 * @return list of filenames
	 */
	private static List<String> getResources(ClassLoader cl) {
		ArrayList<String> list = new ArrayList<String>();
		ZipFile zf;

		try {
			String jarName = getJarFilename(cl);
			// When this class was loaded from a directory, the path is a class file rather than a
			// zip, and the list stays empty.
			zf = new ZipFile(jarName);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName();
				// Directory entries end in "/" and are skipped.
				if (!name.endsWith("/")) { //$NON-NLS-1$
					list.add(name);
				}
			}

			zf.close();
		} catch (IOException e) {
			//jar missing or unreadable: return the names read so far
		}

		return list;
	}

	/**
	 * Create a ClassLoader that loads classes from the application's jar and from a
	 * temporary extraction of the resources.
	 *
	 * @param resources A collection containing the names of the resource files that make up
	 *                  the application.
	 * @return the properly initialized class loader
	 */
	public static JarLoader create(Collection<String> resources) {
		//create a temporary directory for the resource files
		File tempDir = FileUtils.createTempDir();

		//list all the available resources
		ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		List<String> allResources = getResources(systemLoader);

		//copy all the resources that make up the application out of the jar
		//and into tempDir
		ArrayList<URL> urlList = new ArrayList<URL>();
		Map<String, String> libMap = new TreeMap<String, String>();

		//the application's own jar comes first
		try {
			String jarName = getJarFilename(systemLoader);
			// On failure the application jar is left out of the URLs.
			urlList.add(new File(jarName).toURI().toURL());
		} catch(Exception e) {
			// ignore
		}

		for (String r : resources) {
			for (String res : allResources) {
				//should we extract this resource?
				if (!res.equals(r) && (!res.startsWith(r) ||
						res.charAt(r.length()) != '/')) continue;

				String resForDest = res.replace('/', File.separatorChar);
				File dest = new File(tempDir, resForDest);
				try {
					// A single failed copy aborts the whole create.
					FileUtils.copyResource(res, dest);
				} catch (IOException e) {
					throw new RuntimeException("Can't copy " + res + //$NON-NLS-1$
						" to temporary directory", e); //$NON-NLS-1$
				}

				//separate out binary libraries in a special way, for
				//loadLibrary(libName)
				if (res.endsWith(".jar")) { //$NON-NLS-1$
					try {
						// URLClassLoader searches the URLs in order, so extracted jars come after
						// the application's own jar.
						urlList.add(dest.toURI().toURL());
					} catch (MalformedURLException e) {
						continue;
					}
				} else if (res.endsWith(".so") || res.endsWith(".dll")) { //$NON-NLS-1$ //$NON-NLS-2$
					int pos = res.lastIndexOf('/');
					String libName = res.substring(pos+1);
					// Keys are bare file names, so when two libraries share a name in different
					// folders, the later one replaces the earlier one.
					libMap.put(libName, dest.getAbsolutePath());
				}
			}
		}

		//convert list to array
		URL urls[] = new URL[urlList.size()];
		for (int i = 0; i < urlList.size(); i++) {
			urls[i] = urlList.get(i);
		}

		// The parent is the system loader's parent, so application classes come from these URLs
		// and not from the system class path.
		return new JarLoader(systemLoader.getParent(), urls, tempDir, libMap);
	}
}
