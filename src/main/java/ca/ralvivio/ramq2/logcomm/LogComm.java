package ca.ralvivio.ramq2.logcomm;

import java.util.ArrayList;
import java.util.List;

/**
 * Journal of the exchange, written to logcomm.xml by Castor's introspection (see logcomm.xsd).
 */
public class LogComm {

	private final List<LogCommItem> items = new ArrayList<LogCommItem>();

	/** Appends a new entry and returns its Log, to be filled by the caller. */
	public Log addLog() {
		LogCommItem item = new LogCommItem();
		item.setLog(new Log());
		addLogCommItem(item);
		return item.getLog();
	}

	public LogCommItem getLogCommItem(int index) {
		return items.get(index);
	}

	public LogCommItem[] getLogCommItem() {
		return items.toArray(new LogCommItem[0]);
	}

	public void addLogCommItem(LogCommItem item) {
		items.add(item);
	}

	public int getLogCommItemCount() {
		return items.size();
	}
}
