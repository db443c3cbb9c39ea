package uk.co.norrotec.util;

/**
 * Something, usually an exception, that the user can get help on.
 */
public interface Helpful {
	/**
	 * @return the id of the help entry, or null if there is none
	 */
	String getHelpId();
}
