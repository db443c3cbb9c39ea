package uk.co.norrotec.util;

import java.lang.reflect.Method;

/**
 * Helper functions for installation programs.
 */
public final class Installer {
	/**
	 * Private constructor to prevent instances.
	 */
	private Installer() { }
	
	/**
	 * Find out whether this is Windows, so that Windows specific settings can be used.
	 * 
	 * @return true if running on Windows.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").contains("Windows");
	}
	
	/**
	 * Find out whether this is Linux, so that Linux specific settings can be used.
	 * 
	 * @return true if running on Linux.
	 */
	public static boolean isLinux() {
		return System.getProperty("os.name").contains("Linux");
	}
	
	/**
	 * Find out whether the JVM is running in 64 bit mode.
	 * 
	 * @return boolean true means 64 bit JVM.
	 */
	public static boolean isJvm64() {
		String bits = System.getProperty("sun.arch.data.model");
		// If neither property is set, both isJvm64 and isJvm32 return false.
		if(bits == null) bits = System.getProperty("com.ibm.vm.bitmode");
		if(bits == null) return false;
		return bits.equals("64");
	}

	/**
	 * Find out whether the JVM is running in 32 bit mode.
	 * 
	 * @return boolean true means 32 bit JVM.
	 */
	public static boolean isJvm32() {
		String bits = System.getProperty("sun.arch.data.model");
		if(bits == null) bits = System.getProperty("com.ibm.vm.bitmode");
		if(bits == null) return false;
		return bits.equals("32");
	}
	
	/**
	 * Returns the java version for e.g. 1.6 it returns 6.
	 * 
	 * @return int the Java version, or 0 if it can't be determined
	 */
	public static int getJavaVersion() {
		String specVers = System.getProperty("java.specification.version");
		if(specVers == null) return 0;
		specVers = specVers.trim();
		// "1.6" becomes 6 and "1.8" becomes 8, while "11" is parsed unchanged. Anything that is
		// not an integer yields 0.
		if(specVers.startsWith("1.")) specVers = specVers.substring(2);
		try {
			return Integer.parseInt(specVers);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Run the main method of the given class, loaded by the given class loader.
	 * 
	 * @param cloader the class loader.
	 * @param mainClassName the class which contains the main method.
	 * @param args parameter that should be passed to the main method.
	 */
	public static void runMain(ClassLoader cloader,
				String mainClassName, String[] args) {
		try {
			Class<?> mainClass = cloader.loadClass(mainClassName);
			Method meth = mainClass.getMethod("main", new Class[]{String[].class});
			// The cast passes the array as the single String[] argument instead of spreading it as
			// varargs. The receiver is null because main is static.
			meth.invoke(null, (Object)args);
		} catch(Exception e) {
			// Method.invoke wraps whatever main throws in an InvocationTargetException, and
			// getCause unwraps it. Lookup failures have no cause here and go straight to the
			// rethrow.
			Throwable cause = e.getCause();
			if((cause instanceof InternalError)) {
				// Only the loss of an X display is turned into an exit; every other failure is
				// rethrown below.
				boolean missingX = cause.getMessage().contains("DISPLAY variable");
				missingX |= cause.getMessage().contains("X11Graphics");
				if(missingX) {
					System.err.println(cause.getMessage());
					System.err.println("You need to have an X-server running.");
					// Exits without rethrowing, so the caller never sees the exception.
					System.exit(23);
				}
			}
			// All other failures, checked ones included, are wrapped unchecked with the original
			// as cause.
			throw new RuntimeException("Can't call "+mainClassName+".main",e);
		}
	}
}
