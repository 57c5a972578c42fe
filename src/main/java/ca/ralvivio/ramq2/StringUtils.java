package ca.ralvivio.ramq2;

import java.text.Normalizer;

/** Text functions of the lot converters. */
public class StringUtils {

	/** The text without its diacritics ("Hélène" gives "Helene"); null gives null. */
	public static String removeAccent(String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
