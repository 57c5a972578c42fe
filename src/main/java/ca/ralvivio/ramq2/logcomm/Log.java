/*
 * Plain bean for one journal line: LogComm.addLog creates it empty and the caller fills it, and
 * Castor writes each property, such as action, as an element of logcomm.xml.
 */
package ca.ralvivio.ramq2.logcomm;

/** A log line: action (INFO, ERREUR, RESULTAT...), context and message. */
public class Log {

	private String action;
	private String contexte;
	private String message;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getContexte() {
		return contexte;
	}

	public void setContexte(String contexte) {
		this.contexte = contexte;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
