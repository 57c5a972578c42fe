package ca.ralvivio.utilClientRamq;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The flags of the command line: "-name value", or "-name" alone (value "true") for a flag whose
 * argument description is empty. E.g. -a 12345 -u code -p secret -t envoilot -l rmx -clean
 */
public class CommandLineOptions {

	private record Flag(String name, String arg, String description, boolean optional) {
	}

	private final Map<String, Flag> flags = new LinkedHashMap<String, Flag>();

	public void addFlag(String name, String argDescription, String description, boolean optional) {
		flags.put(name, new Flag(name, argDescription, description, optional));
	}

	/**
	 * An entry for each known flag given. Tokens are trimmed and empty ones skipped (the arguments
	 * may come from a file split on spaces); unknown tokens are ignored.
	 */
	public Properties getOptions(String[] args) {
		Properties options = new Properties();
		List<String> tokens = new ArrayList<String>();
		if (args != null)
			for (String arg : args)
				if (!arg.trim().isEmpty())
					tokens.add(arg.trim());
		for (int i = 0; i < tokens.size(); i++) {
			Flag flag = tokens.get(i).startsWith("-") ? flags.get(tokens.get(i).substring(1)) : null;
			if (flag == null)
				continue;
			if (flag.arg().isEmpty())
				options.setProperty(flag.name(), "true");
			else if (i + 1 < tokens.size())
				options.setProperty(flag.name(), tokens.get(++i));
		}
		return options;
	}

	/** The syntax line. */
	public void printUsage(PrintWriter out) {
		StringBuilder line = new StringBuilder(Infodata_util.getString("CommandLineOptions.syntaxe"));
		for (Flag flag : flags.values())
			line.append(flag.optional() ? " [" + usage(flag) + "]" : " " + usage(flag));
		out.println(line);
		out.flush();
	}

	/** The usage, then each flag with its argument and description. */
	public void printHelp(PrintWriter out) {
		printUsage(out);
		for (Flag flag : flags.values())
			out.println("  " + usage(flag) + " : " + flag.description());
		out.flush();
	}

	private static String usage(Flag flag) {
		return "-" + flag.name() + (flag.arg().isEmpty() ? "" : " " + flag.arg());
	}
}
