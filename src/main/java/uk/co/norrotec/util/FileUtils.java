package uk.co.norrotec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for files.
 */
public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Create a new temporary folder, deleted with its contents when the program ends.
	 */
	public static File createTempDir() {
		try {
			File dir = Files.createTempDirectory("norrotec").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
			return dir;
		} catch (IOException e) {
			throw new IllegalStateException("Can't create a temporary folder", e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}

	/**
	 * Copy a resource of the class path into a file, creating its folders.
	 * @param resourceName the resource's name, without a leading '/'
	 */
	public static void copyResource(String resourceName, File dest) throws IOException {
		try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (in == null) throw new FileNotFoundException("No resource " + resourceName);
			File parent = dest.getParentFile();
			if (parent != null) parent.mkdirs();
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
