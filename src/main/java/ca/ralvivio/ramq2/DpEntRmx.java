/*
 * Holds one entête row as the strings read from the DBF, plus an integer id that the reader
 * assigns rather than a column. The reader numbers rows within each ATTES and then sorts by
 * compareTo, so a search probe needs only ATTES and id set.
 */
package ca.ralvivio.ramq2;

/**
 * An entête row of dp_entrmx (also of dp_entact and dp_entsal). The natural order, ATTES then
 * id, is the one the binary searches of the DBFtoXML converters rely on.
 */
public class DpEntRmx implements Comparable<DpEntRmx> {
	/**
	 * All fields are strings and stay null until set. The Actes and Sal reader never sets dept or
	 * tot_pdiem.
	 */
	private String attes, nce, chn, enrg, trnsm, disp, cpte_admn, cs_1, cs_2, etab, dept, dd_fact, df_fact, tot_hre, tot_pdiem, compl, ind_signa,
			pre_chef, nom_chef, dat_signa_chef;
	/**
	 * The row's position among rows sharing its ATTES, counted from 0 in file order. There is no
	 * getter: only compareTo reads it.
	 */
	private int id;

	/**
	 * Comparison is lexicographic on ATTES, then numeric on id. ("A",1) against ("A",0) gives a
	 * positive result, while "10" sorts before "9". NCE plays no part in the order.
	 */
	public int compareTo(DpEntRmx o) {
		int c = attes.compareTo(o.attes);
		return c != 0 ? c : Integer.compare(id, o.id);
	}

	public void setId(int id) { this.id = id; }
	public String getAttes() { return attes; }
	public void setAttes(String attes) { this.attes = attes; }
	public String getNce() { return nce; }
	public void setNce(String nce) { this.nce = nce; }
	public String getChn() { return chn; }
	public void setChn(String chn) { this.chn = chn; }
	public String getEnrg() { return enrg; }
	public void setEnrg(String enrg) { this.enrg = enrg; }
	public String getTrnsm() { return trnsm; }
	public void setTrnsm(String trnsm) { this.trnsm = trnsm; }
	public String getDisp() { return disp; }
	public void setDisp(String disp) { this.disp = disp; }
	public String getCpte_admn() { return cpte_admn; }
	public void setCpte_admn(String cpte_admn) { this.cpte_admn = cpte_admn; }
	public String getCs_1() { return cs_1; }
	public void setCs_1(String cs_1) { this.cs_1 = cs_1; }
	public String getCs_2() { return cs_2; }
	public void setCs_2(String cs_2) { this.cs_2 = cs_2; }
	public String getEtab() { return etab; }
	public void setEtab(String etab) { this.etab = etab; }
	public String getDept() { return dept; }
	public void setDept(String dept) { this.dept = dept; }
	public String getDd_fact() { return dd_fact; }
	public void setDd_fact(String dd_fact) { this.dd_fact = dd_fact; }
	public String getDf_fact() { return df_fact; }
	public void setDf_fact(String df_fact) { this.df_fact = df_fact; }
	public String getTot_hre() { return tot_hre; }
	public void setTot_hre(String tot_hre) { this.tot_hre = tot_hre; }
	public String getTot_pdiem() { return tot_pdiem; }
	public void setTot_pdiem(String tot_pdiem) { this.tot_pdiem = tot_pdiem; }
	public String getCompl() { return compl; }
	public void setCompl(String compl) { this.compl = compl; }
	public String getInd_signa() { return ind_signa; }
	public void setInd_signa(String ind_signa) { this.ind_signa = ind_signa; }
	public String getPre_chef() { return pre_chef; }
	public void setPre_chef(String pre_chef) { this.pre_chef = pre_chef; }
	public String getNom_chef() { return nom_chef; }
	public void setNom_chef(String nom_chef) { this.nom_chef = nom_chef; }
	public String getDat_signa_chef() { return dat_signa_chef; }
	public void setDat_signa_chef(String dat_signa_chef) { this.dat_signa_chef = dat_signa_chef; }
}
