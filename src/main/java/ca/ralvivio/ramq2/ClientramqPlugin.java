package ca.ralvivio.ramq2;

import java.net.URL;

/**
 * The client's plug-in object: one instance, a warning log on the console and the location of the
 * schemas of resultat.xml and logcomm.xml. The client runs from main, without OSGi.
 */
public class ClientramqPlugin {

	private static final ClientramqPlugin DEFAULT = new ClientramqPlugin();

	public static ClientramqPlugin getDefault() {
		return DEFAULT;
	}

	public void logWarning(String message, Throwable e) {
		System.err.println(message + e);
	}

	/**
	 * The folder (URL, ending with "/") that holds Resultat.xsd and logcomm.xsd: the classpath root
	 * they are on, a folder or a jar.
	 */
	public static String getLocation() {
		URL url = ClientramqPlugin.class.getResource("/Resultat.xsd");
		if (url == null)
			return "";
		String s = url.toString();
		return s.substring(0, s.length() - "Resultat.xsd".length());
	}
}
