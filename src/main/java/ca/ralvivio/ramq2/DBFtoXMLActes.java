/*
 * Turns the three extracts into one validated XML file per lot, in fixed stages. First it reads
 * each DBF into memory, giving every row a sequence id within its key, and sorts the rows so they
 * can be binary-searched. Then, for each control row, it collects that lot's entêtes and each
 * entête's quantités by key range and builds schema objects through the Lot callbacks. It marshals
 * each lot with Castor, then writes the control file and the zip. The static ClientRamq.contextStr
 * is reassigned at each stage, so every log entry, including those from the catch blocks, names
 * the stage in which it was written.
 */
package ca.ralvivio.ramq2;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.Vfp;
import ca.ralvivio.utilClientRamq.ZipUnzip;
import com.linuxense.javadbf.DBFException;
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
import org.tempuri.DP_ACTES_xsd.ACTIV;
import org.tempuri.DP_ACTES_xsd.DP;
import org.tempuri.DP_ACTES_xsd.DP_RACIN;
import org.tempuri.DP_ACTES_xsd.QTIEM;
import org.tempuri.DP_ACTES_xsd.types.DPCHNType;
import org.tempuri.DP_ACTES_xsd.types.DPENRGType;
import org.tempuri.DP_ACTES_xsd.types.DPIND_SIGNAType;
import org.tempuri.DP_ACTES_xsd.types.QTIEMMODE_REMUType;
import org.tempuri.FICH_CTRL_xsd.FICH_CTRL;
import org.tempuri.FICH_CTRL_xsd.FICH_DP;
import org.tempuri.FICH_CTRL_xsd.types.FICH_DPREMUType;

/**
 * Builds the DP_ACTES lots from the three timestamped DBF extracts (dp_entact, dp_qtact,
 * fich_ctrl), as DBFtoXMLRmx does for the RMX lots: one XML file per lot listed in fich_ctrl, then
 * fich_ctrl.xml, all zipped. Returns the zip path, or "" on any failure. DBFtoXMLSal takes the
 * same steps with its own schema.
 */
public class DBFtoXMLActes {

	/**
	 * Supplies the "act" file infix, the message-key prefix, the DP_ACTES namespace and a Lot that
	 * maps the in-memory rows to the generated DP_ACTES classes.
	 */
	public static String doit(LogComm logComm) {
		return doit(logComm, "act", "DBFtoXMLActes", "http://tempuri.org/DP_ACTES.xsd", new Lot<DP_RACIN, DP>() {
			public DP_RACIN racine() {
				return new DP_RACIN();
			}

			// Builds one DP from one entête row. CHN, ENRG and IND_SIGNA go through the generated
			// valueOf, so an unknown code throws and aborts the whole run, just as REMU does.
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
				// Text fields count as present when they are non-blank after trimming, and numeric
				// ones when Vfp.val is above zero. The value that is set keeps its original
				// padding.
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

			// Builds one QTIEM from one quantité row and fills it with up to three ACTIV elements,
			// one for each activity slot that survives the zero check.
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
				// The QTIEM is attached even when all three activities were dropped, in which case
				// it holds no ACTIV.
				dp.addQTIEM(qtiem);
			}
		});
	}

	/** The part of a lot type that depends on its schema: the root, a DP, a QTIEM. */
	interface Lot<R, D> {
		/**
		 * Called once per lot, so each lot's XML file has its own root holding only that lot's
		 * DPs.
		 */
		R racine();

		/** A DP from an entête, added to the root. */
		D dp(R racine, DpEntRmx entete);

		/** A QTIEM from a quantité, added to the DP. */
		void qtiem(D dp, DpQTiemRmx quantite);
	}

	/**
	 * Converts the extracts of the lot type lot (dp_ent<lot>, dp_qt<lot>) into lots of the schema
	 * of namespace espace, with the message keys of cle.
	 */
	static <R, D> String doit(LogComm logComm, String lot, String cle, String espace, Lot<R, D> lotType) {
		// contextStr is static and shared with the rest of the client, for example ReadXML, so it
		// prefixes every log entry until it is reassigned.
		ClientRamq.contextStr = Infodata_util.getString(cle + ".dp_lecture_dbf");
		String dbfFile = null;
		String fichDpCtrlXML = Infodata_util.getString(cle + ".fichctrl_xml");
		// Raw lists filled in file order, then sorted in their natural order so the lot loop can
		// range-search them.
		List dpEnts = new ArrayList();
		List dpQTiems = new ArrayList();
		int id = 0;
		String attesNcePrec = null;
		String attesNceActif = null;
		// Search keys for binarySearch; only their key fields are set before each search.
		DpEntRmx dpEntTest = new DpEntRmx();
		DpQTiemRmx dpQtiemTest = new DpQTiemRmx();
		// Orders the quantity rows of a DP by the REFRE of their first activity.
		Comparator QTiemCompare = new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((DpQTiemRmx) o1).getActiv(0).getRefre().compareTo(((DpQTiemRmx) o2).getActiv(0).getRefre());
			}
		};
		String nameZipFile = null;
		InputStream inEnt = null, inQTiem = null, inFichCtrl = null;
		try {
			// DP_ENT<LOT>.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_ent" + lot + ClientRamq.getTimeStamp() + ".dbf";
			inEnt = new FileInputStream(dbfFile);
			DBFReader readerEnt = new DBFReader(inEnt);
			// Column names are read once, and each record's values are matched to them by
			// position. Columns can therefore appear in any order, and unknown columns are
			// ignored.
			int noFieldEnt = readerEnt.getFieldCount();
			String[] fieldNameEnt = new String[noFieldEnt];
			for (int j = 0; j < noFieldEnt; j++) {
				fieldNameEnt[j] = readerEnt.getField(j).getName();
			}
			// Ids restart at 0 on each new ATTES (rows of one ATTES must be contiguous), as the id-0
			// search below needs.
			attesNcePrec = "0000000";
			Object[] rowObjectsEnt;
			// nextRecord returns null after the last record, which ends the loop.
			while ((rowObjectsEnt = readerEnt.nextRecord()) != null) {
				DpEntRmx dpEnt = new DpEntRmx();
				for (int k = 0; k < rowObjectsEnt.length; k++) {
					Object value = rowObjectsEnt[k];
					if (fieldNameEnt[k].equals("ATTES")) {
						dpEnt.setAttes((String) value);
					} else if (fieldNameEnt[k].equals("NCE")) {
						dpEnt.setNce((String) value);
					} else if (fieldNameEnt[k].equals("CHN")) {
						dpEnt.setChn((String) value);
					} else if (fieldNameEnt[k].equals("ENRG")) {
						dpEnt.setEnrg((String) value);
					} else if (fieldNameEnt[k].equals("TRNSM")) {
						dpEnt.setTrnsm((String) value);
					} else if (fieldNameEnt[k].equals("DISP")) {
						dpEnt.setDisp((String) value);
					} else if (fieldNameEnt[k].equals("CPTE_ADMN")) {
						dpEnt.setCpte_admn((String) value);
					} else if (fieldNameEnt[k].equals("CS_1")) {
						dpEnt.setCs_1((String) value);
					} else if (fieldNameEnt[k].equals("CS_2")) {
						dpEnt.setCs_2((String) value);
					} else if (fieldNameEnt[k].equals("ETAB")) {
						dpEnt.setEtab((String) value);
					} else if (fieldNameEnt[k].equals("DD_FACT")) {
						dpEnt.setDd_fact((String) value);
					} else if (fieldNameEnt[k].equals("DF_FACT")) {
						dpEnt.setDf_fact((String) value);
					} else if (fieldNameEnt[k].equals("TOT_HRE")) {
						dpEnt.setTot_hre((String) value);
					} else if (fieldNameEnt[k].equals("COMPL")) {
						// COMPL, PRE_CHEF and NOM_CHEF are stored with accents removed. All other
						// fields are stored exactly as read.
						dpEnt.setCompl(StringUtils.removeAccent((String) value));
					} else if (fieldNameEnt[k].equals("IND_SIGNA")) {
						dpEnt.setInd_signa((String) value);
					} else if (fieldNameEnt[k].equals("PRE_CHEF")) {
						dpEnt.setPre_chef(StringUtils.removeAccent((String) value));
					} else if (fieldNameEnt[k].equals("NOM_CHEF")) {
						dpEnt.setNom_chef(StringUtils.removeAccent((String) value));
					} else if (fieldNameEnt[k].equals("DAT_SIGNA")) {
						// The DBF column is DAT_SIGNA, while the field it fills is dat_signa_chef.
						dpEnt.setDat_signa_chef((String) value);
					}
				}
				// Example: successive ATTES values A, A, B give ids 0, 1, 0. The first row gets id
				// 0 unless its ATTES equals the starting value.
				attesNceActif = dpEnt.getAttes();
				if (attesNcePrec.equals(attesNceActif)) {
					id += 1;
				} else {
					id = 0;
					attesNcePrec = attesNceActif;
				}
				dpEnt.setId(id);
				dpEnts.add(dpEnt);
			}
			// Sorting by ATTES, then id, must happen before the binarySearch calls in the lot
			// loop, which need a list in that order.
			Collections.sort(dpEnts);

			Log log = logComm.addLog();
			log.setAction("INFO");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString(cle + ".fichier_entete_dp") + ClientRamq.lineSep + Infodata_util.getString(cle + ".total_de")
					+ dpEnts.size() + Infodata_util.getString(cle + ".dp_ds_lot"));

			// DP_QT<LOT>.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_qt" + lot + ClientRamq.getTimeStamp() + ".dbf";
			inQTiem = new FileInputStream(dbfFile);
			DBFReader readerQTiem = new DBFReader(inQTiem);
			int noFieldQtiem = readerQTiem.getFieldCount();
			String[] fieldNameQTiem = new String[noFieldQtiem];
			for (int j = 0; j < noFieldQtiem; j++) {
				fieldNameQTiem[j] = readerQTiem.getField(j).getName();
			}
			// The id count restarts for the quantité file. Ids here are kept per ATTES+NCE key,
			// not per ATTES.
			id = 0;
			// Same rule as for the entêtes, on ATTES+NCE.
			attesNcePrec = "00000000000";
			Object[] rowObjectsQTiem;
			while ((rowObjectsQTiem = readerQTiem.nextRecord()) != null) {
				DpQTiemRmx dpQTiem = new DpQTiemRmx();
				// Three activity slots, filled by the numbered columns REFRE1..3, NAT1..3, ...
				dpQTiem.addActivs(dpQTiem.new Activite());
				dpQTiem.addActivs(dpQTiem.new Activite());
				dpQTiem.addActivs(dpQTiem.new Activite());
				for (int k = 0; k < rowObjectsQTiem.length; k++) {
					Object value = rowObjectsQTiem[k];
					String name = fieldNameQTiem[k];
					if (name.equals("ATTES")) {
						dpQTiem.setAttes((String) value);
					} else if (name.equals("NCE")) {
						dpQTiem.setNce((String) value);
					} else if (name.equals("DAT")) {
						// A date that is not positive stays unset, and the lot then fails validation.
						if (Vfp.val((String) value) > 0) {
							dpQTiem.setDat((String) value);
						}
					} else if (name.equals("MODE_REMU")) {
						dpQTiem.setMode_remu((String) value);
					} else if (name.matches("(REFRE|NAT|EMPL|SECT_DISP|NBR_HRE)[1-3]")) {
						// The slot comes from the last character of the column name. For "NAT2",
						// the character '2' minus '1' gives 1, which is the second of the three
						// slots created above.
						DpQTiemRmx.Activite act = dpQTiem.getActiv(name.charAt(name.length() - 1) - '1');
						if (name.startsWith("REFRE")) {
							act.setRefre((String) value);
						} else if (name.startsWith("NAT")) {
							act.setNat((String) value);
						} else if (name.startsWith("EMPL")) {
							act.setEmpl((String) value);
						} else if (name.startsWith("SECT_DISP")) {
							act.setSect_disp((String) value);
						} else {
							act.setNbr_hre((String) value);
						}
					}
				}
				// The key is the plain concatenation that DpQTiemRmx.compareTo also uses. ATTES
				// "A" with NCE "01" gives "A01", so both the id numbering and the search group
				// rows by it.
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
			// The same sort precondition applies here: the per-DP range search below relies on
			// this order.
			Collections.sort(dpQTiems);

			log = logComm.addLog();
			log.setAction("INFO");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString(cle + ".fichier_dp") + ClientRamq.lineSep + Infodata_util.getString(cle + ".total_de") + dpQTiems.size()
					+ Infodata_util.getString(cle + ".ligne_ds_lot"));

			// FICH_CTRL.DBF
			dbfFile = ClientRamq.CLIENTRAMQPATH + "fich_ctrl" + ClientRamq.getTimeStamp() + ".dbf";
			inFichCtrl = new FileInputStream(dbfFile);
			DBFReader readerFichCtrl = new DBFReader(inFichCtrl);
			int noFieldFichCtrl = readerFichCtrl.getFieldCount();
			String[] fieldNameFichCtrl = new String[noFieldFichCtrl];
			for (int i = 0; i < noFieldFichCtrl; i++) {
				fieldNameFichCtrl[i] = readerFichCtrl.getField(i).getName();
			}
			FICH_CTRL fichCtrl = new FICH_CTRL();
			Object[] rowObjectsFichCtrl;
			while ((rowObjectsFichCtrl = readerFichCtrl.nextRecord()) != null) {
				FICH_DP fichDp = new FICH_DP();
				for (int i = 0; i < rowObjectsFichCtrl.length; i++) {
					Object value = rowObjectsFichCtrl[i];
					if (fieldNameFichCtrl[i].equals("LOGCL")) {
						// LOGCL and NOMFICHDP are trimmed when read, while NO_ATTES is trimmed
						// later, where it is used as a search key.
						fichDp.setLOGCL(((String) value).trim());
					} else if (fieldNameFichCtrl[i].equals("NOVERSI")) {
						fichDp.setVERSI((String) value);
					} else if (fieldNameFichCtrl[i].equals("ATTES")) {
						fichDp.setNO_ATTES((String) value);
					} else if (fieldNameFichCtrl[i].equals("NBRTOTDP")) {
						fichDp.setNBR_TOT_DP((String) value);
					} else if (fieldNameFichCtrl[i].equals("TOTENVOI")) {
						fichDp.setTOT_ENVOI((String) value);
					} else if (fieldNameFichCtrl[i].equals("REMU")) {
						// An unknown REMU makes valueOf throw, which aborts the run.
						fichDp.setREMU(FICH_DPREMUType.valueOf((String) value));
					} else if (fieldNameFichCtrl[i].equals("DEVPR")) {
						fichDp.setDEVPR((String) value);
					} else if (fieldNameFichCtrl[i].equals("NOMFICHDP")) {
						fichDp.setNOM_FICH(((String) value).trim());
					}
				}
				// One INFO entry is written per control row, before that row is added to the
				// control object.
				log = logComm.addLog();
				log.setAction("INFO");
				log.setContexte(ClientRamq.contextStr + fichDpCtrlXML);
				log.setMessage(Infodata_util.getString(cle + ".fic_ctrl_dp") + ClientRamq.lineSep + Infodata_util.getString(cle + ".attest")
						+ fichDp.getNO_ATTES() + Infodata_util.getString(cle + ".nb_dp") + fichDp.getNBR_TOT_DP()
						+ Infodata_util.getString(cle + ".mnt_total") + fichDp.getTOT_ENVOI() + ".");
				fichCtrl.addFICH_DP(fichDp);
			}
			// An empty control file is logged as ERREUR here. The bare Exception then lands in the
			// last catch, which adds a second entry and leads to returning "".
			if (fichCtrl.getFICH_DPCount() == 0) {
				log = logComm.addLog();
				log.setAction("ERREUR");
				log.setContexte(ClientRamq.contextStr + fichDpCtrlXML);
				log.setMessage(Infodata_util.getString(cle + ".aucun_lot_ds_fich_ctrl"));
				throw new Exception();
			}
			// From here on, log entries are attributed to the XML-creation stage.
			ClientRamq.contextStr = Infodata_util.getString(cle + ".dp_creation_xml");
			// The inputs are closed once all three files have been read. The finally block closes
			// them again, which only matters when reading failed before this point.
			inFichCtrl.close();
			inEnt.close();
			inQTiem.close();

			for (int i = 0; i < fichCtrl.getFICH_DPCount(); i++) {
				// dbfFile from here on only gives log context to the catch blocks.
				dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_ent" + lot + ClientRamq.getTimeStamp() + ".dbf";
				// Trimmed so that it matches the ATTES stored in the entête rows, which the binary
				// search compares with compareTo.
				String noattes = fichCtrl.getFICH_DP(i).getNO_ATTES().trim();
				// The zip name comes from the first lot's ATTES.
				if (nameZipFile == null) {
					nameZipFile = noattes;
				}
				// The same path expression is rebuilt for the zip list, so the zip picks up
				// exactly the files written here.
				String fileToOutput = ClientRamq.CLIENTRAMQPATH + fichCtrl.getFICH_DP(i).getNOM_FICH().trim();
				R dp_racin = lotType.racine();
				// This lot's entêtes: from the id-0 row of its ATTES to the insertion point of id
				// 99999.
				dpEntTest.setAttes(noattes);
				dpEntTest.setId(0);
				// Returns the index of the (ATTES, 0) row, or a negative value when this lot has
				// no entêtes, in which case the lot is written with an empty root.
				int startIdx = Collections.binarySearch(dpEnts, dpEntTest);
				dpEntTest.setId(99999);
				int endIdx = Collections.binarySearch(dpEnts, dpEntTest);
				// Id 99999 is normally absent, so the search returns -(insertion point)-1. For
				// [(A,0),(A,1),(B,0)], the result is -3, giving endIdx 2, which is just past A's
				// last row.
				endIdx = (endIdx < 0 ? -endIdx - 1 : endIdx);
				endIdx = (endIdx == startIdx ? endIdx + 1 : endIdx);
				if (startIdx > -1) {
					// The iterator is taken over this range before startIdx and endIdx are reused
					// for the quantités, so reusing those variables does not change the entêtes
					// being walked.
					Iterator it = dpEnts.subList(startIdx, endIdx).iterator();
					while (it.hasNext()) {
						DpEntRmx aD = ((DpEntRmx) it.next());
						D dp = lotType.dp(dp_racin, aD);
						// Only sets the log context, so a failure while adding quantités names the
						// quantité file.
						dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_qt" + lot + ClientRamq.getTimeStamp() + ".dbf";
						// This DP's quantités: the same range search on ATTES+NCE, ids below 99.
						dpQtiemTest.setAttes(aD.getAttes());
						dpQtiemTest.setNce(aD.getNce());
						dpQtiemTest.setId(0);
						// The same search is repeated on the quantité list, keyed by this entête's
						// ATTES and NCE.
						startIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
						dpQtiemTest.setId(99);
						endIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
						endIdx = (endIdx < 0 ? -endIdx - 1 : endIdx);
						endIdx = (endIdx == startIdx ? endIdx + 1 : endIdx);
						if (startIdx > -1) {
							List subLista = dpQTiems.subList(startIdx, endIdx);
							// Reorders dpQTiems only inside this key's range.
							Collections.sort(subLista, QTiemCompare);
							// The quantités are passed to the callback in REFRE order, which is
							// the order their QTIEM elements take inside the DP.
							Iterator ita = subLista.iterator();
							while (ita.hasNext()) {
								lotType.qtiem(dp, (DpQTiemRmx) ita.next());
							}
						}
					}
				}

				// "UNICODE" is UTF-16 with a byte order mark, as for the other lots.
				FileOutputStream fos = new FileOutputStream(fileToOutput);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UNICODE");
				Marshaller marshaller = new Marshaller(osw);
				// The encoding declared in the XML header is set to match the UTF-16 bytes that
				// the writer produces.
				marshaller.setEncoding("UTF-16");
				// With validation on, one invalid lot stops the whole run, and no zip is produced.
				marshaller.setValidation(true);
				// Binds the prefix ns0 to the namespace of this lot type's schema.
				marshaller.setNamespaceMapping("ns0", espace);
				try {
					marshaller.marshal(dp_racin);
				} catch (ValidationException ve) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr + Infodata_util.getString(cle + ".valid_lot"));
					log.setMessage(Infodata_util.getString(cle + ".valid_lot_echec") + ClientRamq.lineSep + ve.getMessage());
					if (ClientRamq.debug) {
						ve.printStackTrace();
					}
					throw new Exception("ValidationException");
				} catch (MarshalException me) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString(cle + ".marshal_dp_echec") + ClientRamq.lineSep + me.getMessage());
					if (ClientRamq.debug) {
						me.printStackTrace();
					}
					throw new Exception("MarshalException");
				} finally {
					// Runs on success and on failure alike, so the file handle is released before
					// the exception is rethrown.
					osw.close();
					fos.close();
				}

				// A RESULTAT entry is written only once the lot's file has been marshalled and
				// validated.
				log = logComm.addLog();
				log.setAction("RESULTAT");
				log.setContexte(noattes + " " + ClientRamq.contextStr);
				log.setMessage(Infodata_util.getString(cle + ".fichier_xml_succes_maj"));
			}
			// In validation-only mode neither fich_ctrl.xml nor the zip is created, and the bare
			// ATTES of the first lot is returned.
			if (!ClientRamq.toValidateDpOnly) {
				// The control file always gets the fixed name fich_ctrl.xml in CLIENTRAMQPATH,
				// whatever the lot type.
				FileOutputStream fos = new FileOutputStream(ClientRamq.CLIENTRAMQPATH + "fich_ctrl.xml");
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UNICODE");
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
					log.setMessage(Infodata_util.getString(cle + ".valid_fich_ctrl_echec") + ClientRamq.lineSep + ve.getMessage());
					if (ClientRamq.debug) {
						ve.printStackTrace();
					}
					throw new Exception("ValidationException");
				} catch (MarshalException me) {
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(Infodata_util.getString(cle + ".marshal_fich_ctrl") + ClientRamq.lineSep + me.getMessage());
					if (ClientRamq.debug) {
						me.printStackTrace();
					}
					throw new Exception("MarshalException");
				} finally {
					osw.close();
					fos.close();
				}
				// ZIP DES FICHIERS XML LOGIQUES
				ClientRamq.contextStr = Infodata_util.getString(cle + ".dp_zip");
				// Clears the path so that the catch blocks log only the zip-stage context.
				dbfFile = "";
				// fich_ctrl.xml first, then one entry per lot in fich_ctrl order.
				String[] fileNames = new String[fichCtrl.getFICH_DPCount() + 1];
				fileNames[0] = ClientRamq.CLIENTRAMQPATH + "fich_ctrl.xml";
				for (int i = 0; i < fichCtrl.getFICH_DPCount(); i++) {
					fileNames[i + 1] = ClientRamq.CLIENTRAMQPATH + fichCtrl.getFICH_DP(i).getNOM_FICH().trim();
				}
				// Example: if the first lot's ATTES is "1234567", the zip is CLIENTRAMQPATH +
				// "E1234567.ZIP".
				nameZipFile = ClientRamq.CLIENTRAMQPATH + "E" + nameZipFile + ".ZIP";
				// When zipping fails, the XML files are kept and "" is returned.
				if (!ZipUnzip.zip(nameZipFile, fileNames, logComm)) {
					return "";
				}
				// XML files are deleted only after a successful zip.
				if (ClientRamq.clean) {
					for (int i = 0; i < fileNames.length; i++) {
						Vfp.deleteFile(fileNames[i]);
					}
				}
			}
			// This is the only path that returns a non-empty value.
			return nameZipFile;
		} catch (FileNotFoundException e) {
			// Reached when any of the three DBF files, or an output file, cannot be opened.
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr);
			log.setMessage(Infodata_util.getString(cle + ".err_zip_fichiers_xml") + Infodata_util.getString(cle + ".aucun_lot_transmis") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
		} catch (DBFException e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString(cle + ".err_lecture_dbf_aucun_lot_transmis") + Infodata_util.getString(cle + ".a_ramq") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString(cle + ".err_ecriture_fichiers_aucun_lot_transmis") + ClientRamq.lineSep + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Catches the exceptions thrown above for an empty control file or a failed marshal or
			// validation, along with valueOf failures and any other runtime error.
			Log log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + dbfFile);
			log.setMessage(Infodata_util.getString(cle + ".aucun_lot_transmis_err") + e.getMessage());
			if (ClientRamq.debug) {
				e.printStackTrace();
			}
		} finally {
			// Closes any of the three inputs that are still open, whichever path left the try
			// block.
			IOUtils.closeQuietly(inEnt, inQTiem, inFichCtrl);
		}
		// Reached only after one of the catch blocks has logged the failure.
		return "";
	}
}
