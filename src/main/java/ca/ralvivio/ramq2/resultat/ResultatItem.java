/*
 * Holder of one Detail, which Resultat.addDetail creates and appends.
 */
package ca.ralvivio.ramq2.resultat;

/** One entry of Resultat. */
public class ResultatItem {

	private Detail detail;

	public Detail getDetail() {
		return detail;
	}

	public void setDetail(Detail detail) {
		this.detail = detail;
	}
}
