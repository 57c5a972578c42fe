package ca.ralvivio.ramq2.logcomm;

/** One entry of LogComm. */
public class LogCommItem {

	private Log log;

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		this.log = log;
	}
}
