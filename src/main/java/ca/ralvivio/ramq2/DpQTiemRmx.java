package ca.ralvivio.ramq2;

import java.util.ArrayList;
import java.util.List;

/**
 * A quantité row of dp_qtrmx (also of dp_qtact and dp_qtsal) with its activities. The natural
 * order, ATTES+NCE then id, is the one the binary searches of the DBFtoXML converters rely on.
 */
public class DpQTiemRmx implements Comparable<DpQTiemRmx> {
	private String attes, nce, dat, mode_remu, plage_hre, refre, pdiem;
	private int id;
	private final List<Activite> activs = new ArrayList<Activite>();

	/** One of the numbered activity column sets (REFRE1, NAT1, ...) of the row. */
	public class Activite {
		private String refre, nat, empl, sect_disp, nbr_hre;

		public String getRefre() { return refre; }
		public void setRefre(String refre) { this.refre = refre; }
		public String getNat() { return nat; }
		public void setNat(String nat) { this.nat = nat; }
		public String getEmpl() { return empl; }
		public void setEmpl(String empl) { this.empl = empl; }
		public String getSect_disp() { return sect_disp; }
		public void setSect_disp(String sect_disp) { this.sect_disp = sect_disp; }
		public String getNbr_hre() { return nbr_hre; }
		public void setNbr_hre(String nbr_hre) { this.nbr_hre = nbr_hre; }
	}

	public int compareTo(DpQTiemRmx o) {
		int c = (attes + nce).compareTo(o.attes + o.nce);
		return c != 0 ? c : Integer.compare(id, o.id);
	}

	public void addActivs(Activite activ) { activs.add(activ); }
	public Activite getActiv(int i) { return activs.get(i); }
	public List<Activite> getActivs() { return activs; }
	public void setId(int id) { this.id = id; }
	public String getAttes() { return attes; }
	public void setAttes(String attes) { this.attes = attes; }
	public String getNce() { return nce; }
	public void setNce(String nce) { this.nce = nce; }
	public String getDat() { return dat; }
	public void setDat(String dat) { this.dat = dat; }
	public String getMode_remu() { return mode_remu; }
	public void setMode_remu(String mode_remu) { this.mode_remu = mode_remu; }
	public String getPlage_hre() { return plage_hre; }
	public void setPlage_hre(String plage_hre) { this.plage_hre = plage_hre; }
	public String getRefre() { return refre; }
	public void setRefre(String refre) { this.refre = refre; }
	public String getPdiem() { return pdiem; }
	public void setPdiem(String pdiem) { this.pdiem = pdiem; }
}
