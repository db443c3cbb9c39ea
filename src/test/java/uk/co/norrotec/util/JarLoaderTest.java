package uk.co.norrotec.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs a main class from a jar through JarLoader and Installer, in a JVM of its own. */
public class JarLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The launcher: what a program's start does. */
	public static class Launch {
		public static void main(String[] args) {
			Installer.runMain(JarLoader.create(Arrays.asList("app")), App.class.getName(), args);
		}
	}

	/** The program run through the loader. */
	public static class App {
		public static void main(String[] args) throws Exception {
			// the loader's class is its own copy from the jar, so it is reached by reflection
			ClassLoader loader = App.class.getClassLoader();
			File tempDir = (File) loader.getClass().getMethod("getTempDir").invoke(loader);
			File data = new File(tempDir, "app" + File.separator + "data.txt");
			System.out.println(args[0] + " " + new String(Files.readAllBytes(data.toPath())));
			try {
				System.loadLibrary("fake");
			} catch (UnsatisfiedLinkError e) {
				// the extracted file is found, but it is no library
				System.out.println(e.getMessage().contains(tempDir.getPath()) ? "found" : e.getMessage());
			}
		}
	}

	@Test
	public void runsMainFromJarWithExtractedResources() throws Exception {
		File jar = tmp.newFile("app.jar");
		Path classes = Paths.get(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path mainClasses = Paths.get(JarLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Path root : new Path[] {mainClasses, classes}) {
				try (Stream<Path> files = Files.walk(root.resolve("uk/co/norrotec/util"))) {
					for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						out.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
						out.write(Files.readAllBytes(p));
					}
				}
			}
			out.putNextEntry(new JarEntry("app/data.txt"));
			out.write("resource".getBytes());
			out.putNextEntry(new JarEntry("app/libfake.so"));
			out.write("no library".getBytes());
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-cp", jar.getPath(), Launch.class.getName(), "hello")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
		assertEquals("hello resource\nfound\n", output);
	}
}
