/*
 * Stand-in for the string-protection runtime's table of protected strings, which is not served.
 * load.entry() fills it with stand-in values.
 */
package util001.framework.init;

public class CA {

	public static String TB = null;
	public static String AA = null;
}
