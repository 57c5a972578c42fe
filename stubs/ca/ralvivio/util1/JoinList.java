/*
 * Stand-in for the maker's utility library: a list of texts joined with a separator.
 */
package ca.ralvivio.util1;

import java.util.List;

public class JoinList {

	private final String separator;
	private final List<String> items;

	public JoinList(String separator, List<String> items) {
		this.separator = separator;
		this.items = items;
	}

	/** The items joined with the separator. */
	@Override
	public String toString() {
		return String.join(separator, items);
	}
}
