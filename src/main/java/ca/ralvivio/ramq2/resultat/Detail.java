package ca.ralvivio.ramq2.resultat;

/** A result: the function run, its message and SUCCES or ERREUR. */
public class Detail {

	private String fonction;
	private String message;
	private String resultat;

	public String getFonction() {
		return fonction;
	}

	public void setFonction(String fonction) {
		this.fonction = fonction;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResultat() {
		return resultat;
	}

	public void setResultat(String resultat) {
		this.resultat = resultat;
	}
}
