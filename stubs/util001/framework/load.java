/*
 * Stand-in for the string-protection runtime the app is built with, which is not served. The real
 * entry() restores the protected strings in CA; this one decodes nothing and only gives them
 * stand-in values that fit their callers.
 */
package util001.framework;

import util001.framework.init.CA;

public class load {

	public static void entry() {
		// A hook-link prefix of 6 characters, as AmbWebViewPlugin strips 6.
		CA.TB = "hooks:";
		// The separator between the default user agent and the game's.
		CA.AA = " ";
	}
}
