/*
 * Converts three timestamped DBF exports into XML files and bundles them in a ZIP. The method
 * reads the dossier headers and the per-dossier quantity rows into two lists and sorts both. It
 * also reads one control record per batch. For each batch it uses binary searches to collect that
 * batch's headers and each header's quantity rows, then marshals them into one XML file. Unless
 * only validation is requested, it then writes fich_ctrl.xml and zips that file with every batch
 * file. Progress and errors go to the LogComm log, prefixed with the shared static
 * ClientRamq.contextStr, which names the current phase.
 */
package ca.ralvivio.ramq2;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.Vfp;
import ca.ralvivio.utilClientRamq.ZipUnzip;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.tempuri.DP_RMX_xsd.ACTIV;
import org.tempuri.DP_RMX_xsd.DP;
import org.tempuri.DP_RMX_xsd.DP_RACIN;
import org.tempuri.DP_RMX_xsd.QTIEM;
import org.tempuri.DP_RMX_xsd.types.DPCHNType;
import org.tempuri.DP_RMX_xsd.types.DPENRGType;
import org.tempuri.DP_RMX_xsd.types.DPIND_SIGNAType;
import org.tempuri.DP_RMX_xsd.types.QTIEMMODE_REMUType;
import org.tempuri.DP_RMX_xsd.types.QTIEMPDIEMType;
import org.tempuri.DP_RMX_xsd.types.QTIEMPLAGE_HREType;
import org.tempuri.FICH_CTRL_xsd.FICH_CTRL;
import org.tempuri.FICH_CTRL_xsd.types.FICH_DPREMUType;

public class DBFtoXMLRmx {

	/**
	 * Returns the ZIP path on success, or "" when any step fails or zipping fails. When
	 * ClientRamq.toValidateDpOnly is set, it instead returns the trimmed NO_ATTES of the first
	 * batch, because that is what nameZipFile holds at that point. Errors are logged rather than
	 * rethrown.
	 */
	public static String doit(LogComm logComm) {
		ClientRamq.contextStr = Infodata_util.getString("DBFtoXMLRmx.dp_lecture_dbf");
		String dbfFile = null;
		String evaluatedData = null;
		String fichDpCtrlXML = Infodata_util.getString("DBFtoXMLRmx.fichctrl_xml");
		// Per-batch counters that are reset at the start of each batch; when positive they are
		// subtracted from that batch's control totals after its XML is written.
		int nbDossierRetireLot = 0;
		int honRetireLot = 0;
		QTIEM qtiem = null; // QTIEM du Dossier Patient
		List dpEnts = new ArrayList();
		DpEntRmx dpEnt = null;
		List dpQTiems = new ArrayList();
		DpQTiemRmx dpQTiem = null;
		int id = 0;
		String attesNcePrec = null;
		String attesNceActif = null;
		// Reusable probe objects that serve only as search keys for Collections.binarySearch on
		// the sorted lists; each search rewrites their fields.
		DpEntRmx dpEntTest = new DpEntRmx();
		DpQTiemRmx dpQtiemTest = new DpQTiemRmx();
		// Orders one dossier's quantity rows by the REFRE of their first activity slot. Each
		// DpQTiemRmx is built with three slots before any field is read, so getActiv(0) is always
		// present.
		Comparator QTiemCompare = new Comparator() {
			public int compare(Object o1, Object o2) {
				DpQTiemRmx r1 = (DpQTiemRmx) o1;
				DpQTiemRmx r2 = (DpQTiemRmx) o2;
				return r1.getActiv(0).getRefre().compareTo(r2.getActiv(0).getRefre());
			}
		};
		String noattes = null;
		String fileToOutput = null;
		String nameZipFile = null;
		InputStream inEnt = null, inQTiem = null, inFichCtrl = null;
		try {
			// DP_ENTRMX.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_entrmx" + ClientRamq.getTimeStamp() + ".dbf";
			inEnt = new FileInputStream(dbfFile);
			DBFReader readerEnt = new DBFReader(inEnt);
			int noFieldEnt = readerEnt.getFieldCount();
			String[] fieldNameEnt = new String[noFieldEnt];
			DBFField[] fieldsEnt = new DBFField[noFieldEnt];
			// Column names are cached once so that each row value can be mapped by name. Column
			// order in the DBF therefore does not matter, and columns with no mapping are ignored.
			for (int j = 0; j < noFieldEnt; j++) {
				fieldsEnt[j] = readerEnt.getField(j);
				fieldNameEnt[j] = fieldsEnt[j].getName();
			}
			id = 0;
			// Seed value for the previous ATTES, used to detect when a new run of records with the
			// same ATTES starts.
			attesNcePrec = "0000000";
			Object[] rowObjectsEnt;
			while ((rowObjectsEnt = readerEnt.nextRecord()) != null) {
				dpEnt = new DpEntRmx();
				// Every mapped value is cast to String, so each mapped column must come back from
				// the reader as text; any other type raises an exception that ends in the generic
				// catch.
				for (int k = 0; k < rowObjectsEnt.length; k++) {
					if (fieldNameEnt[k].equals("ATTES")) {
						dpEnt.setAttes((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("NCE")) {
						dpEnt.setNce((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("CHN")) {
						dpEnt.setChn((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("ENRG")) {
						dpEnt.setEnrg((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("TRNSM")) {
						dpEnt.setTrnsm((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("DISP")) {
						dpEnt.setDisp((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("CPTE_ADMN")) {
						dpEnt.setCpte_admn((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("CS_1")) {
						dpEnt.setCs_1((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("CS_2")) {
						dpEnt.setCs_2((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("ETAB")) {
						dpEnt.setEtab((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("DEPT")) {
						dpEnt.setDept((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("DD_FACT")) {
						dpEnt.setDd_fact((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("DF_FACT")) {
						dpEnt.setDf_fact((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("TOT_HRE")) {
						dpEnt.setTot_hre((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("TOT_PDIEM")) {
						dpEnt.setTot_pdiem((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("COMPL")) {
						// COMPL, PRE_CHEF and NOM_CHEF pass through StringUtils.removeAccent
						// before they are stored; the other fields are kept exactly as read.
						dpEnt.setCompl(StringUtils.removeAccent((String) rowObjectsEnt[k]));
					} else if (fieldNameEnt[k].equals("IND_SIGNA")) {
						dpEnt.setInd_signa((String) rowObjectsEnt[k]);
					} else if (fieldNameEnt[k].equals("PRE_CHEF")) {
						dpEnt.setPre_chef(StringUtils.removeAccent((String) rowObjectsEnt[k]));
					} else if (fieldNameEnt[k].equals("NOM_CHEF")) {
						dpEnt.setNom_chef(StringUtils.removeAccent((String) rowObjectsEnt[k]));
					} else if (fieldNameEnt[k].equals("DAT_SIGNA")) {
						dpEnt.setDat_signa_chef((String) rowObjectsEnt[k]);
					}
				}
				// Sets ids within a run of consecutive records with equal ATTES, resetting to 0
				// when ATTES changes. Because id is also incremented after each add, consecutive
				// rows with ATTES A, A, B get ids 0, 2, 0. What matters later is that the first
				// record of each run has id 0, since the batch lookup searches for that key.
				attesNceActif = dpEnt.getAttes();
				if (attesNcePrec.equals(attesNceActif)) {
					id += 1;
				} else {
					id = 0;
					attesNcePrec = attesNceActif;
				}
				dpEnt.setId(id);
				dpEnts.add(dpEnt);
				id += 1;
			}
			// The list must be sorted by DpEntRmx's own ordering, because the later binarySearch
			// calls rely on the same ordering.
			Collections.sort(dpEnts);

			Log log = logComm.addLog();
			log.setAction("INFO");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.fichier_entete_dp") + ClientRamq.lineSep + Infodata_util.getString("DBFtoXMLRmx.total_de")
					+ dpEnts.size() + Infodata_util.getString("DBFtoXMLRmx.dp_ds_lot"));

			// DP_QTRMX.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_qtrmx" + ClientRamq.getTimeStamp() + ".dbf";
			inQTiem = new FileInputStream(dbfFile);
			DBFReader readerQTiem = new DBFReader(inQTiem);
			int noFieldQtiem = readerQTiem.getFieldCount();
			String[] fieldNameQTiem = new String[noFieldQtiem];
			DBFField[] fieldsQTiem = new DBFField[noFieldQtiem];
			for (int j = 0; j < noFieldQtiem; j++) {
				fieldsQTiem[j] = readerQTiem.getField(j);
				fieldNameQTiem[j] = fieldsQTiem[j].getName();
			}
			id = 0;
			attesNcePrec = "00000000000";
			Object[] rowObjectsQTiem;
			while ((rowObjectsQTiem = readerQTiem.nextRecord()) != null) {
				dpQTiem = new DpQTiemRmx();
				// Three activity slots are created up front so that the REFRE1..3, NAT1..3 and
				// other numbered columns can write straight into getActiv(0), getActiv(1) and
				// getActiv(2).
				dpQTiem.addActivs(dpQTiem.new Activite());
				dpQTiem.addActivs(dpQTiem.new Activite());
				dpQTiem.addActivs(dpQTiem.new Activite());
				for (int k = 0; k < rowObjectsQTiem.length; k++) {
					if (fieldNameQTiem[k].equals("ATTES")) {
						dpQTiem.setAttes((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NCE")) {
						dpQTiem.setNce((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("DAT")) {
						// A DAT value that Vfp.val reads as zero or less is not stored. The
						// continue only skips this column, so the row is still kept.
						if (Vfp.val((String) rowObjectsQTiem[k]) <= 0) {
							continue;
						}
						dpQTiem.setDat((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("MODE_REMU")) {
						dpQTiem.setMode_remu((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("PLAGE_HRE")) {
						dpQTiem.setPlage_hre(((String) rowObjectsQTiem[k]).trim());
					} else if (fieldNameQTiem[k].equals("REFRE")) {
						dpQTiem.setRefre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("PDIEM")) {
						dpQTiem.setPdiem((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("REFRE1")) {
						dpQTiem.getActiv(0).setRefre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NAT1")) {
						dpQTiem.getActiv(0).setNat((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("EMPL1")) {
						dpQTiem.getActiv(0).setEmpl((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("SECT_DISP1")) {
						dpQTiem.getActiv(0).setSect_disp((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NBR_HRE1")) {
						dpQTiem.getActiv(0).setNbr_hre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("REFRE2")) {
						dpQTiem.getActiv(1).setRefre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NAT2")) {
						dpQTiem.getActiv(1).setNat((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("EMPL2")) {
						dpQTiem.getActiv(1).setEmpl((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("SECT_DISP2")) {
						dpQTiem.getActiv(1).setSect_disp((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NBR_HRE2")) {
						dpQTiem.getActiv(1).setNbr_hre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("REFRE3")) {
						dpQTiem.getActiv(2).setRefre((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NAT3")) {
						dpQTiem.getActiv(2).setNat((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("EMPL3")) {
						dpQTiem.getActiv(2).setEmpl((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("SECT_DISP3")) {
						dpQTiem.getActiv(2).setSect_disp((String) rowObjectsQTiem[k]);
					} else if (fieldNameQTiem[k].equals("NBR_HRE3")) {
						dpQTiem.getActiv(2).setNbr_hre((String) rowObjectsQTiem[k]);
					}
				}
				// Runs here are keyed on ATTES plus NCE, and there is no extra increment after the
				// add. Three consecutive rows for the same dossier therefore get ids 0, 1, 2.
				attesNceActif = dpQTiem.getAttes() + dpQTiem.getNce();
				if (attesNcePrec.equals(attesNceActif)) {
					id += 1;
				} else {
					id = 0;
					attesNcePrec = attesNceActif;
				}
				dpQTiem.setId(id);
				dpQTiems.add(dpQTiem);
			}
			// Sorted so that one dossier's rows can later be sliced out by binary search on ATTES,
			// NCE and id.
			Collections.sort(dpQTiems);

			log = logComm.addLog();
			log.setAction("INFO");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.fichier_dp") + ClientRamq.lineSep + Infodata_util.getString("DBFtoXMLRmx.total_de") + dpQTiems.size()
					+ Infodata_util.getString("DBFtoXMLRmx.ligne_ds_lot"));

			// FICH_CTRL.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "fich_ctrl" + ClientRamq.getTimeStamp() + ".dbf";
			inFichCtrl = new FileInputStream(dbfFile);
			DBFReader readerFichCtrl = new DBFReader(inFichCtrl);
			int noFieldFichCtrl = readerFichCtrl.getFieldCount();
			String[] fieldNameFichCtrl = new String[noFieldFichCtrl];
			DBFField[] fieldsFichCtrl = new DBFField[noFieldFichCtrl];
			for (int i = 0; i < noFieldFichCtrl; i++) {
				fieldsFichCtrl[i] = readerFichCtrl.getField(i);
				fieldNameFichCtrl[i] = fieldsFichCtrl[i].getName();
			}
			FICH_CTRL fichCtrl = new FICH_CTRL();
			org.tempuri.FICH_CTRL_xsd.FICH_DP fichDp = null;
			Object[] rowObjectsFichCtrl;
			// Each control record describes one batch and becomes one FICH_DP. Its NOM_FICH later
			// names that batch's XML output file.
			while ((rowObjectsFichCtrl = readerFichCtrl.nextRecord()) != null) {
				fichDp = new org.tempuri.FICH_CTRL_xsd.FICH_DP();
				for (int i = 0; i < rowObjectsFichCtrl.length; i++) {
					if (fieldNameFichCtrl[i].equals("LOGCL")) {
						fichDp.setLOGCL(((String) rowObjectsFichCtrl[i]).trim());
					} else if (fieldNameFichCtrl[i].equals("NOVERSI")) {
						fichDp.setVERSI((String) rowObjectsFichCtrl[i]);
					} else if (fieldNameFichCtrl[i].equals("ATTES")) {
						fichDp.setNO_ATTES((String) rowObjectsFichCtrl[i]);
					} else if (fieldNameFichCtrl[i].equals("NBRTOTDP")) {
						fichDp.setNBR_TOT_DP((String) rowObjectsFichCtrl[i]);
					} else if (fieldNameFichCtrl[i].equals("TOTENVOI")) {
						fichDp.setTOT_ENVOI((String) rowObjectsFichCtrl[i]);
					} else if (fieldNameFichCtrl[i].equals("REMU")) {
						// REMU is converted to its generated type with valueOf; a value that does
						// not convert raises an exception that ends in the generic catch.
						fichDp.setREMU(FICH_DPREMUType.valueOf((String) rowObjectsFichCtrl[i]));
					} else if (fieldNameFichCtrl[i].equals("DEVPR")) {
						fichDp.setDEVPR((String) rowObjectsFichCtrl[i]);
					} else if (fieldNameFichCtrl[i].equals("NOMFICHDP")) {
						fichDp.setNOM_FICH(((String) rowObjectsFichCtrl[i]).trim());
					}
				}
				log = logComm.addLog();
				log.setAction("INFO");
				log.setContexte(ClientRamq.contextStr + fichDpCtrlXML);
				log.setMessage(Infodata_util.getString("DBFtoXMLRmx.fic_ctrl_dp") + ClientRamq.lineSep + Infodata_util.getString("DBFtoXMLRmx.attest")
						+ fichDp.getNO_ATTES().toString() + Infodata_util.getString("DBFtoXMLRmx.nb_dp") + fichDp.getNBR_TOT_DP().toString()
						+ Infodata_util.getString("DBFtoXMLRmx.mnt_total") + fichDp.getTOT_ENVOI().toString() + ".");
				fichCtrl.addFICH_DP(fichDp);
			}
			// With no control records there is nothing to send, so the run is aborted through the
			// generic Exception handler.
			if (fichCtrl.getFICH_DPCount() == 0) {
				log = logComm.addLog();
				log.setAction("ERREUR");
				log.setContexte(ClientRamq.contextStr + fichDpCtrlXML);
				log.setMessage(Infodata_util.getString("DBFtoXMLRmx.aucun_lot_ds_fich_ctrl"));
				throw new Exception();
			}
			// From here on, error logs report the XML-creation phase instead of the DBF-reading
			// phase.
			ClientRamq.contextStr = Infodata_util.getString("DBFtoXMLRmx.dp_creation_xml");
			// The readers are finished, so the inputs are closed now; the outer finally closes
			// them again quietly for paths that skip this point.
			inFichCtrl.close();
			inEnt.close();
			inQTiem.close();

			boolean bError = false;
			int totalLot = fichCtrl.getFICH_DPCount();
			for (int i = 0; i < totalLot; i++) {
				// From here on, dbfFile only supplies context text for error logs.
				dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_EntRmx" + ClientRamq.getTimeStamp() + ".dbf";
				noattes = fichCtrl.getFICH_DP(i).getNO_ATTES().trim();
				nbDossierRetireLot = 0;
				honRetireLot = 0;

				// The ZIP is named after the first batch's attestation number only.
				if (nameZipFile == null) {
					nameZipFile = noattes;
				}
				// Each batch's XML is written under the client path with the file name given by
				// the control record.
				fileToOutput = ClientRamq.CLIENTRAMQPATH + fichCtrl.getFICH_DP(i).getNOM_FICH().trim();
				DP_RACIN dp_racin = new DP_RACIN();
				DP dp = null;
				dpEntTest.setAttes(noattes);
				dpEntTest.setId(0);
				// Finds the slice of headers for this batch. If the ordering places A/0 at index 0
				// and A/99999 would be inserted at index 2, the second search returns -3. -(-3)-1
				// gives endIdx 2, so the slice is subList(0, 2).
				int startIdx = Collections.binarySearch(dpEnts, dpEntTest);
				dpEntTest.setId(99999);
				int endIdx = Collections.binarySearch(dpEnts, dpEntTest);
				endIdx = (endIdx < 0 ? -endIdx - 1 : endIdx);
				// Guarantees a slice of at least one element when both searches resolve to the
				// same index.
				endIdx = (endIdx == startIdx ? endIdx + 1 : endIdx);
				// When no header with id 0 matches, the root stays empty, but an XML file is still
				// marshalled for the batch.
				if (startIdx > -1) {
					List subList = dpEnts.subList(startIdx, endIdx);
					if (subList.size() > 0) {
						Iterator it = subList.iterator();
						while (it.hasNext()) {
							DpEntRmx aD = ((DpEntRmx) it.next());
							dp = new DP();
							bError = false;
							// CHN, ENRG and IND_SIGNA go through generated valueOf conversions, so
							// a value outside the schema's set fails here rather than at
							// validation.
							dp.setCHN(DPCHNType.valueOf(aD.getChn()));
							dp.setENRG(DPENRGType.valueOf(aD.getEnrg()));
							dp.setTRNSM(aD.getTrnsm());
							dp.setATTES(aD.getAttes());
							dp.setNCE(aD.getNce());
							dp.setDISP(aD.getDisp());
							// Optional fields are set only when they carry data: numeric-like ones
							// when Vfp.val is positive, text ones when the trimmed value is
							// non-empty. Unset fields are left out of the XML.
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
							if (aD.getDept().trim().length() > 0) {
								dp.setDEPT(aD.getDept());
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
							if (Vfp.val(aD.getTot_pdiem()) > 0) {
								dp.setTOT_PDIEM(aD.getTot_pdiem());
							}
							if (aD.getCompl().trim().length() > 0) {
								dp.setCOMPL(aD.getCompl());
							}
							dp.setIND_SIGNA(DPIND_SIGNAType.valueOf(aD.getInd_signa()));
							dp.setPRE_CHEF(aD.getPre_chef());
							dp.setNOM_CHEF(aD.getNom_chef());
							dp.setDAT_SIGNA_CHEF(aD.getDat_signa_chef());

							dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_QtRmx" + ClientRamq.getTimeStamp() + ".dbf";
							// Collects this dossier's quantity rows using the same two-search
							// slicing, with ids bounded by 99 instead of 99999.
							dpQtiemTest.setAttes(dp.getATTES().toString());
							dpQtiemTest.setNce(dp.getNCE().toString());
							dpQtiemTest.setId(0);
							startIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
							dpQtiemTest.setId(99);
							endIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
							endIdx = (endIdx < 0 ? -endIdx - 1 : endIdx);
							endIdx = (endIdx == startIdx ? endIdx + 1 : endIdx);
							if (startIdx > -1) {
								List subLista = dpQTiems.subList(startIdx, endIdx);
								// Sorting the subList reorders that range in place inside
								// dpQTiems, so a dossier's QTIEM elements are emitted in order of
								// their first activity's REFRE.
								Collections.sort(subLista, QTiemCompare);
								if (subLista.size() > 0) {
									Iterator ita = subLista.iterator();
									while (ita.hasNext()) {
										DpQTiemRmx qt = ((DpQTiemRmx) ita.next());
										qtiem = new QTIEM();
										qtiem.setDAT(qt.getDat());
										qtiem.setMODE_REMU(QTIEMMODE_REMUType.valueOf(qt.getMode_remu()));
										qtiem.setPLAGE_HRE(QTIEMPLAGE_HREType.valueOf(qt.getPlage_hre()));
										qtiem.setREFRE(qt.getRefre());
										if (Vfp.val(qt.getPdiem()) > 0) {
											// PDIEM is optional and is set only when its value is
											// positive.
											qtiem.setPDIEM(QTIEMPDIEMType.valueOf(qt.getPdiem()));
										}
										Iterator iterAct = qt.getActivs().iterator();
										while (iterAct.hasNext()) {
											DpQTiemRmx.Activite act = (DpQTiemRmx.Activite) iterAct.next();
											// Activity slots whose NAT or REFRE evaluates to 0 are
											// treated as unused and dropped. A row with an empty
											// second and third slot therefore yields one ACTIV.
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
								}
							}
							dp_racin.addDP(dp);
						}
					}
				}

				// The Java charset "UNICODE" is an alias of UTF-16, so the bytes written match the
				// UTF-16 encoding declared in the XML header.
				String encoding = "UNICODE";
				FileOutputStream fos = new FileOutputStream(fileToOutput);
				OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
				Marshaller marshaller = new Marshaller(osw);
				marshaller.setEncoding("UTF-16");
				// Castor validates the object tree against the schema-generated descriptors before
				// writing, so a batch that breaks the schema is rejected here.
				marshaller.setValidation(true);
				marshaller.setNamespaceMapping("ns0", "http://tempuri.org/DP_RMX.xsd");
				try {
					marshaller.marshal(dp_racin);
				} catch (ValidationException ve) {
					evaluatedData = Infodata_util.getString("DBFtoXMLRmx.valid_lot");
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr + evaluatedData);
					log.setMessage(Infodata_util.getString("DBFtoXMLRmx.valid_lot_echec") + ClientRamq.lineSep + ve.getMessage());
					if (ClientRamq.debug) {
						ve.printStackTrace();
					}
					throw new Exception("ValidationException");
				} catch (MarshalException me) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DBFtoXMLRmx.marshal_dp_echec") + ClientRamq.lineSep + me.getMessage());
					if (ClientRamq.debug) {
						me.printStackTrace();
					}
					throw new Exception("MarshalException");
				} finally {
					// The writer is closed before the stream so that its buffered characters are
					// flushed, whether or not marshalling succeeded.
					osw.close();
					fos.close();
				}

				log = logComm.addLog();
				log.setAction("RESULTAT");
				log.setContexte(noattes + " " + ClientRamq.contextStr);
				log.setMessage(Infodata_util.getString("DBFtoXMLRmx.fichier_xml_succes_maj"));
				if (nbDossierRetireLot > 0) {
					// Subtracts the withdrawn counts and re-pads the totals with leading zeros:
					// NBR_TOT_DP "00012" minus 2 gives "10", which becomes "00010". TOT_ENVOI is
					// padded to 9 digits the same way.
					fichCtrl.getFICH_DP(i).setNBR_TOT_DP(Vfp.padL(String.valueOf(Integer.parseInt(fichCtrl.getFICH_DP(i).getNBR_TOT_DP()) - nbDossierRetireLot), 5, "0"));
					nbDossierRetireLot = 0;
					fichCtrl.getFICH_DP(i).setTOT_ENVOI(Vfp.padL(String.valueOf(Integer.parseInt(fichCtrl.getFICH_DP(i).getTOT_ENVOI()) - honRetireLot), 9, "0"));
					honRetireLot = 0;
				}
			}
			// In validation-only mode no control XML and no ZIP are produced, and the batch XML
			// files are left in place.
			if (!ClientRamq.toValidateDpOnly) {
				String encoding = "UNICODE";
				FileOutputStream fos = new FileOutputStream(ClientRamq.CLIENTRAMQPATH + "fich_ctrl.xml");
				OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
				Marshaller marshaller = new Marshaller(osw);
				marshaller.setEncoding("UTF-16");
				marshaller.setValidation(true);
				marshaller.setNamespaceMapping("ns0", "http://tempuri.org/FICH_CTRL.xsd");
				try {
					marshaller.marshal(fichCtrl);
				} catch (ValidationException ve) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DBFtoXMLRmx.valid_fich_ctrl_echec") + ClientRamq.lineSep + ve.getMessage());
					if (ClientRamq.debug) {
						ve.printStackTrace();
					}
					throw new Exception("ValidationException");
				} catch (MarshalException me) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString("DBFtoXMLRmx.marshal_fich_ctrl") + ClientRamq.lineSep + me.getMessage());
					if (ClientRamq.debug) {
						me.printStackTrace();
					}
					throw new Exception("MarshalException");
				} finally {
					osw.close();
					fos.close();
				}
				// ZIP DES FICHIERS XML LOGIQUES
				ClientRamq.contextStr = Infodata_util.getString("DBFtoXMLRmx.dp_zip");
				dbfFile = "";
				// Slot 0 holds fich_ctrl.xml, followed by one entry per batch in control-file
				// order, so the array has batch count plus one entries.
				String[] fileNames = new String[fichCtrl.getFICH_DPCount() + 1];
				fileNames[0] = ClientRamq.CLIENTRAMQPATH + "fich_ctrl.xml";
				for (int i = 0; i < fichCtrl.getFICH_DPCount(); i++) {
					fileNames[i + 1] = ClientRamq.CLIENTRAMQPATH + fichCtrl.getFICH_DP(i).getNOM_FICH().trim();
				}
				// For a first batch number N the archive becomes CLIENTRAMQPATH + "E" + N +
				// ".ZIP".
				nameZipFile = ClientRamq.CLIENTRAMQPATH + "E" + nameZipFile + ".ZIP";
				// ZipUnzip.zip reports success as true; on failure the caller gets "" rather than
				// a partial archive path.
				bError = !ZipUnzip.zip(nameZipFile, fileNames, logComm);
				if (bError) {
					nameZipFile = "";
					return nameZipFile;
				}
				// Cleanup deletes only the XML inputs that were zipped; the ZIP itself is kept.
				if (ClientRamq.clean) {
					for (int i = 0; i < fileNames.length; i++) {
						Vfp.deleteFile(fileNames[i]);
					}
					return nameZipFile;
				}
				return nameZipFile;
			}
			return nameZipFile;
		} catch (FileNotFoundException e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.err_zip_fichiers_xml") + Infodata_util.getString("DBFtoXMLRmx.aucun_lot_transmis") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
			nameZipFile = "";
		} catch (DBFException e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.err_lecture_dbf_aucun_lot_transmis") + Infodata_util.getString("DBFtoXMLRmx.a_ramq") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
			nameZipFile = "";
		} catch (IOException e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.err_ecriture_fichiers_aucun_lot_transmis") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
			nameZipFile = "";
		} catch (Exception e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString("DBFtoXMLRmx.aucun_lot_transmis_err") + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
			nameZipFile = "";
		} finally {
			// Runs on every path, covering streams left open when an exception struck before the
			// explicit closes.
			IOUtils.closeQuietly(inEnt, inQTiem, inFichCtrl);
		}
		return nameZipFile;
	}
}
