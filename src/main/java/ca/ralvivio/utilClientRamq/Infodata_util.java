package ca.ralvivio.utilClientRamq;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The client's messages, from messages.properties beside this class (UTF-8). */
public class Infodata_util {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ca.ralvivio.utilClientRamq.messages");

	/** The message of the key, or '!' + key + '!' when the bundle does not hold it. */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
