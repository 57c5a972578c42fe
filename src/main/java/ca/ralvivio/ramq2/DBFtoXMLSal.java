package ca.ralvivio.ramq2;

import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Vfp;

import java.util.Iterator;

import org.tempuri.DP_SAL_xsd.ACTIV;
import org.tempuri.DP_SAL_xsd.DP;
import org.tempuri.DP_SAL_xsd.DP_RACIN;
import org.tempuri.DP_SAL_xsd.QTIEM;
import org.tempuri.DP_SAL_xsd.types.DPCHNType;
import org.tempuri.DP_SAL_xsd.types.DPENRGType;
import org.tempuri.DP_SAL_xsd.types.DPIND_SIGNAType;
import org.tempuri.DP_SAL_xsd.types.QTIEMMODE_REMUType;

/**
 * Builds the DP_SAL lots from the three timestamped DBF extracts (dp_entsal, dp_qtsal, fich_ctrl),
 * with the steps of DBFtoXMLActes: one XML file per lot listed in fich_ctrl, then fich_ctrl.xml,
 * all zipped. Returns the zip path, or "" on any failure.
 */
public class DBFtoXMLSal {

	public static String doit(LogComm logComm) {
		return DBFtoXMLActes.doit(logComm, "sal", "DBFtoXMLSal", "http://tempuri.org/DP_SAL.xsd", new DBFtoXMLActes.Lot<DP_RACIN, DP>() {
			public DP_RACIN racine() {
				return new DP_RACIN();
			}

			public DP dp(DP_RACIN racine, DpEntRmx aD) {
				DP dp = new DP();
				dp.setCHN(DPCHNType.valueOf(aD.getChn()));
				dp.setENRG(DPENRGType.valueOf(aD.getEnrg()));
				dp.setTRNSM(aD.getTrnsm());
				dp.setATTES(aD.getAttes());
				dp.setNCE(aD.getNce());
				dp.setDISP(aD.getDisp());
				// Optional elements are set only when they hold a value.
				if (Vfp.val(aD.getCpte_admn()) > 0) {
					dp.setCPTE_ADMN(aD.getCpte_admn());
				}
				if (aD.getCs_1().trim().length() > 0) {
					dp.setCS_1(aD.getCs_1());
				}
				if (aD.getCs_2().trim().length() > 0) {
					dp.setCS_2(aD.getCs_2());
				}
				if (Vfp.val(aD.getEtab()) > 0) {
					dp.setETAB(aD.getEtab());
				}
				if (Vfp.val(aD.getDd_fact()) > 0) {
					dp.setDD_FACT(aD.getDd_fact());
				}
				if (Vfp.val(aD.getDf_fact()) > 0) {
					dp.setDF_FACT(aD.getDf_fact());
				}
				if (Vfp.val(aD.getTot_hre()) > 0) {
					dp.setTOT_HRE(aD.getTot_hre());
				}
				if (aD.getCompl().trim().length() > 0) {
					dp.setCOMPL(aD.getCompl());
				}
				dp.setIND_SIGNA(DPIND_SIGNAType.valueOf(aD.getInd_signa()));
				dp.setPRE_CHEF(aD.getPre_chef());
				dp.setNOM_CHEF(aD.getNom_chef());
				dp.setDAT_SIGNA_CHEF(aD.getDat_signa_chef());
				racine.addDP(dp);
				return dp;
			}

			public void qtiem(DP dp, DpQTiemRmx quantite) {
				QTIEM qtiem = new QTIEM();
				qtiem.setDAT(quantite.getDat());
				qtiem.setMODE_REMU(QTIEMMODE_REMUType.valueOf(quantite.getMode_remu()));
				Iterator iterAct = quantite.getActivs().iterator();
				while (iterAct.hasNext()) {
					DpQTiemRmx.Activite act = (DpQTiemRmx.Activite) iterAct.next();
					// An activity whose NAT or REFRE evaluates to zero is dropped.
					if (Vfp.val(act.getNat()) == 0 || Vfp.val(act.getRefre()) == 0) {
						continue;
					}
					ACTIV activ = new ACTIV();
					activ.setREFRE(act.getRefre());
					activ.setNAT(act.getNat());
					activ.setEMPL(act.getEmpl());
					if (Vfp.val(act.getSect_disp()) > 0) {
						activ.setSECT_DISP(act.getSect_disp());
					}
					if (Vfp.val(act.getNbr_hre()) > 0) {
						activ.setNBR_HRE(act.getNbr_hre());
					}
					qtiem.addACTIV(activ);
				}
				dp.addQTIEM(qtiem);
			}
		});
	}
}
