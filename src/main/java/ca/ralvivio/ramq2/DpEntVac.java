/*
 * Extends the entête row with seven string fields and plain accessors. It inherits the
 * ATTES-then-id order, so lists of these rows can be sorted and range-searched in the same way.
 */
package ca.ralvivio.ramq2;

/** An entête row of dp_entvac: the fields of DpEntRmx (DEPT and TOT_PDIEM unused) plus the travel. */
public class DpEntVac extends DpEntRmx {
	/**
	 * Like the inherited fields, these are strings that stay null until set, and compareTo ignores
	 * them.
	 */
	private String lieu_orig, lieu_arriv, dat_arriv, hre_arriv, km, mnt_depla, hre_depla;

	public String getLieu_orig() { return lieu_orig; }
	public void setLieu_orig(String lieu_orig) { this.lieu_orig = lieu_orig; }
	public String getLieu_arriv() { return lieu_arriv; }
	public void setLieu_arriv(String lieu_arriv) { this.lieu_arriv = lieu_arriv; }
	public String getDat_arriv() { return dat_arriv; }
	public void setDat_arriv(String dat_arriv) { this.dat_arriv = dat_arriv; }
	public String getHre_arriv() { return hre_arriv; }
	public void setHre_arriv(String hre_arriv) { this.hre_arriv = hre_arriv; }
	public String getKm() { return km; }
	public void setKm(String km) { this.km = km; }
	public String getMnt_depla() { return mnt_depla; }
	public void setMnt_depla(String mnt_depla) { this.mnt_depla = mnt_depla; }
	public String getHre_depla() { return hre_depla; }
	public void setHre_depla(String hre_depla) { this.hre_depla = hre_depla; }
}
