package ca.ralvivio.ramq2;

/**
 * A quantité row of dp_qtvac: the fields of DpQTiemRmx (PLAGE_HRE, REFRE and PDIEM unused) plus
 * the period flags.
 */
public class DpQTiemVac extends DpQTiemRmx {
	private String nuit, am, pm, soir;

	public String getNuit() { return nuit; }
	public void setNuit(String nuit) { this.nuit = nuit; }
	public String getAm() { return am; }
	public void setAm(String am) { this.am = am; }
	public String getPm() { return pm; }
	public void setPm(String pm) { this.pm = pm; }
	public String getSoir() { return soir; }
	public void setSoir(String soir) { this.soir = soir; }
}
