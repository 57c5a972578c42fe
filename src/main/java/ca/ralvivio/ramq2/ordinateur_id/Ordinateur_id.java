/*
 * Bean holding the machine id, its password and the activation date, read from and written to
 * ordinateur_id.xml through Castor's introspection of its getters and setters.
 */
package ca.ralvivio.ramq2.ordinateur_id;

/**
 * The machine's ids and activation date, kept in ordinateur_id.xml (Castor's introspection).
 */
public class Ordinateur_id {

	private String strIDMachine;
	private String strMotDePasseMachine;
	/**
	 * Text yyyy-MM-dd as Vfp.dtoc writes it; the tests age it to force a reactivation.
	 */
	private String dateActivation;

	public String getStrIDMachine() {
		return strIDMachine;
	}

	public void setStrIDMachine(String strIDMachine) {
		this.strIDMachine = strIDMachine;
	}

	public String getStrMotDePasseMachine() {
		return strMotDePasseMachine;
	}

	public void setStrMotDePasseMachine(String strMotDePasseMachine) {
		this.strMotDePasseMachine = strMotDePasseMachine;
	}

	public String getDateActivation() {
		return dateActivation;
	}

	public void setDateActivation(String dateActivation) {
		this.dateActivation = dateActivation;
	}
}
