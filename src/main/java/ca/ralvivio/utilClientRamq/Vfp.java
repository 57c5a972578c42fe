package ca.ralvivio.utilClientRamq;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small file, date and text functions named after their FoxPro counterparts. The client's files
 * are in ISO-8859-1; dates are written as text yyyy-MM-dd.
 */
public class Vfp {

	private static final Pattern NUMBER = Pattern.compile("\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+))");

	public static boolean file(String path) {
		return new File(path).exists();
	}

	/** The file's text, or "" when it can't be read. */
	public static String fileToStr(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return "";
		}
	}

	/** Writes the text to the file, replacing it. */
	public static void strToFile(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** "" once renamed; else why not (an existing target is not replaced). */
	public static String renameFile(String from, String to) {
		try {
			Files.move(Paths.get(from), Paths.get(to));
			return "";
		} catch (IOException e) {
			return Infodata_util.getString("Vfp.renommer_echec") + from + " -> " + to + " (" + e + ")";
		}
	}

	/** Today at 00:00. */
	public static Calendar today() {
		return GregorianCalendar.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()));
	}

	/** The date as text, yyyy-MM-dd. */
	public static String dtoc(Calendar date) {
		return String.format("%tF", date);
	}

	/** The date (at 00:00) of a text yyyy-MM-dd, or null when the text is no such date. */
	public static Calendar ctod(String text) {
		try {
			return GregorianCalendar.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()));
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Date and time as yyyyMMddHHmmss, which can stand in a file name (the only form the client asks for). */
	public static String ttoc(Calendar time, int format) {
		return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", time);
	}

	/** The text with every occurrence of search replaced; an empty search changes nothing. */
	public static String strTran(String text, String search, String replacement) {
		return search.isEmpty() ? text : text.replace(search, replacement);
	}

	/** The number that begins the text after leading blanks, 0 when there is none (FoxPro's VAL). */
	public static double val(String text) {
		Matcher m = NUMBER.matcher(text == null ? "" : text);
		return m.lookingAt() ? Double.parseDouble(m.group(1)) : 0;
	}

	/** The text padded on the left with padChar's first character up to length (never cut). */
	public static String padL(String text, int length, String padChar) {
		return String.valueOf(padChar.charAt(0)).repeat(Math.max(0, length - text.length())) + text;
	}
}
