/*
 * Converts three DBF tables into XML batch files and, unless only validation is requested, zips
 * them together with a control XML file. doit first reads the header table into DpEntVac rows and
 * the detail table into DpQTiemVac rows, gives each row an id within its group and sorts both
 * lists. The control table then yields one FICH_DP per batch. For each batch, binary searches on
 * the sorted lists select that batch's header rows and each header's detail rows, which are built
 * into a DP_RACIN tree and written out by a validating Castor Marshaller. The method returns the
 * zip path, or an empty string after any logged failure.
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
import org.tempuri.DP_VACAT_xsd.ACTIV;
import org.tempuri.DP_VACAT_xsd.DEPLA;
import org.tempuri.DP_VACAT_xsd.DP;
import org.tempuri.DP_VACAT_xsd.DPItem;
import org.tempuri.DP_VACAT_xsd.DP_RACIN;
import org.tempuri.DP_VACAT_xsd.QTIEM;
import org.tempuri.DP_VACAT_xsd.types.DPItemCHNType;
import org.tempuri.DP_VACAT_xsd.types.DPItemENRGType;
import org.tempuri.DP_VACAT_xsd.types.DPItemIND_SIGNAType;
import org.tempuri.DP_VACAT_xsd.types.QTIEMAMType;
import org.tempuri.DP_VACAT_xsd.types.QTIEMMODE_REMUType;
import org.tempuri.DP_VACAT_xsd.types.QTIEMNUITType;
import org.tempuri.DP_VACAT_xsd.types.QTIEMPMType;
import org.tempuri.DP_VACAT_xsd.types.QTIEMSOIRType;
import org.tempuri.FICH_CTRL_xsd.FICH_CTRL;
import org.tempuri.FICH_CTRL_xsd.FICH_DP;
import org.tempuri.FICH_CTRL_xsd.types.FICH_DPREMUType;

/**
 * Holds only the static doit entry point and keeps no state of its own; everything it shares with
 * the rest of the program passes through ClientRamq statics and the LogComm argument.
 */
public class DBFtoXMLVac {

    /**
     * Runs the whole conversion in one pass and reports progress and errors only as Log entries
     * added to logComm. ClientRamq.contextStr is rewritten at each stage, so error entries name
     * the step that failed. CLIENTRAMQPATH and getTimeStamp build every file name, and debug,
     * toValidateDpOnly and clean steer stack traces, zipping and cleanup. Every failure is caught
     * here and turns into an empty return. In validate-only mode the result is the first batch's
     * attestation number rather than a zip path.
     */
    public static String doit(LogComm logComm) {

        // Set before any file is opened, so a failure while reading the DBF tables is logged under
        // the reading-stage context.
        ClientRamq.contextStr = Infodata_util
                .getString("DBFtoXMLVac.dp_lecture_dbf");

        // Holds the path of the file currently being handled. The catch blocks append it to the
        // log context, so it is reassigned before each stage even when nothing is read from it.
        String dbfFile = null;
        String evaluatedData = null;
        // Fixed context text used for the log entries that describe control-file batches.
        String fichDpCtrlXML = Infodata_util
                .getString("DBFtoXMLVac.fichctrl_xml");
        // Per-batch counters that are reset at the start of every batch. When nombreDpRetireLot is
        // positive after a batch, both counters are subtracted from that batch's NBR_TOT_DP and
        // TOT_ENVOI.
        int nombreDpRetireLot = 0;
        int honRetireLot = 0;

        QTIEM qtiem = null;
        // Raw lists: dpEnts holds DpEntVac header rows and dpQTiems holds DpQTiemVac detail rows.
        // Both are sorted by natural order before any binary search runs on them.
        List dpEnts = new ArrayList();
        DpEntVac dpEnt = null;
        List dpQTiems = new ArrayList();
        DpQTiemVac dpQTiem = null;

        // Running sequence number within a group of rows that share the same key. It is reset to 0
        // whenever the key changes.
        int id = 0;
        // attesNcePrec is the previous row's group key and attesNceActif is the current row's. A
        // change between them starts a new id sequence.
        String attesNcePrec = null;
        String attesNceActif = null;
        // Probe objects reused as binary-search keys. Only their attestation, NCE and id are set
        // before each search.
        DpEntVac dpEntTest = new DpEntVac();
        DpQTiemVac dpQtiemTest = new DpQTiemVac();
        // Orders the detail rows of one header by the REFRE of their first activity, using
        // String.compareTo. The order is therefore lexicographic: "10" sorts before "9" unless the
        // values share a fixed width.
        Comparator QTiemCompare = new Comparator() {
            public int compare(Object o1, Object o2) {
                DpQTiemVac r1 = (DpQTiemVac) o1;
                DpQTiemVac r2 = (DpQTiemVac) o2;
                return r1.getActiv(0).getRefre().compareTo(
                        r2.getActiv(0).getRefre());
            }
        };
        // Trimmed attestation number of the batch being written. It is also the first part of the
        // success log context.
        String noattes = null;

        String fileToOutput = null;
        String nameZipFile = null;
        // Declared outside the try so that the finally block can close whichever streams were
        // opened before a failure.
        InputStream inEnt = null, inQTiem = null, inFichCtrl = null;

        try {

            // Header table path: the CLIENTRAMQPATH prefix, then "dp_entvac", the current
            // timestamp and ".dbf".
            dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_entvac"
                    + ClientRamq.getTimeStamp() + ".dbf";

            inEnt = new FileInputStream(dbfFile);
            DBFReader readerEnt = new DBFReader(inEnt);
            // Field names are captured once from the table header so that each record's values are
            // matched by column name rather than by position. Column order in the file does not
            // matter, and columns not listed below are ignored.
            int noFieldEnt = readerEnt.getFieldCount();
            String[] fieldNameEnt = new String[noFieldEnt];
            DBFField[] fieldsEnt = new DBFField[noFieldEnt];
            for (int j = 0; j < noFieldEnt; j++) {
                fieldsEnt[j] = readerEnt.getField(j);
                fieldNameEnt[j] = fieldsEnt[j].getName();
            }

            id = 0;
            // The seed only has to differ from the first row's ATTES. If it matched, the first row
            // would take the increment branch and get id 1 instead of 0, and the id-0 search for
            // that attestation would then fail.
            attesNcePrec = "0000000";
            Object[] rowObjectsEnt;

            // nextRecord returns null after the last record, which ends the loop.
            while ((rowObjectsEnt = readerEnt.nextRecord()) != null) {
                dpEnt = new DpEntVac();

                // Each mapped column is cast to String, so it must arrive from the reader as a
                // String. Any other type makes the cast throw, and the whole run ends in the
                // generic catch with an empty result.
                for (int k = 0; k < rowObjectsEnt.length; k++) {

                    // An if-else chain on exact, case-sensitive column names. A column whose name
                    // differs even in case is silently skipped, and its setter is never called.
                    if (fieldNameEnt[k].equals("CHN")) {
                        dpEnt.setChn((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("ENRG")) {
                        dpEnt.setEnrg((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("TRNSM")) {
                        dpEnt.setTrnsm((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("ATTES")) {
                        dpEnt.setAttes((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("NCE")) {
                        dpEnt.setNce((String) rowObjectsEnt[k]);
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
                    } else if (fieldNameEnt[k].equals("DD_FACT")) {
                        dpEnt.setDd_fact((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("DF_FACT")) {
                        dpEnt.setDf_fact((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("TOT_HRE")) {
                        dpEnt.setTot_hre((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("COMPL")) {
                        // COMPL, PRE_CHEF and NOM_CHEF pass through StringUtils.removeAccent
                        // before they are stored. Every other column is stored exactly as read.
                        dpEnt.setCompl(StringUtils
                                .removeAccent((String) rowObjectsEnt[k]));
                    } else if (fieldNameEnt[k].equals("IND_SIGNA")) {
                        dpEnt.setInd_signa((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("PRE_CHEF")) {
                        dpEnt.setPre_chef(StringUtils
                                .removeAccent((String) rowObjectsEnt[k]));
                    } else if (fieldNameEnt[k].equals("NOM_CHEF")) {
                        dpEnt.setNom_chef(StringUtils
                                .removeAccent((String) rowObjectsEnt[k]));
                    } else if (fieldNameEnt[k].equals("DAT_SIGNA")) {
                        // The DAT_SIGNA column feeds setDat_signa_chef, which is later written as
                        // DAT_SIGNA_CHEF.
                        dpEnt.setDat_signa_chef((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("LIEU_ORIG")) {
                        dpEnt.setLieu_orig((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("LIEU_ARRIV")) {
                        dpEnt.setLieu_arriv((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("DAT_ARRIV")) {
                        dpEnt.setDat_arriv((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("HRE_ARRIV")) {
                        dpEnt.setHre_arriv((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("KM")) {
                        dpEnt.setKm((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("MNT_DEPLA")) {
                        dpEnt.setMnt_depla((String) rowObjectsEnt[k]);
                    } else if (fieldNameEnt[k].equals("HRE_DEPLA")) {
                        dpEnt.setHre_depla((String) rowObjectsEnt[k]);
                    }
                } // for

                // The header group key is ATTES alone, unlike the detail table, which uses ATTES
                // plus NCE.
                attesNceActif = dpEnt.getAttes();
                // The id rises by two per row within a run of equal ATTES, because it is bumped
                // here and again after the add. Rows A, A, A get ids 0, 2, 4, and the next
                // different ATTES restarts at 0. If one attestation's rows are not contiguous,
                // each run restarts at 0 and ids repeat.
                if (attesNcePrec.equals(attesNceActif)) {
                    id++;
                } else {
                    id = 0;
                    attesNcePrec = attesNceActif;
                }
                dpEnt.setId(id);
                dpEnts.add(dpEnt);
                id++;
            } // while

            // trier le vecteur
            Collections.sort(dpEnts);

            // One summary entry for the header table: the context names the DBF path, and the
            // message includes dpEnts.size(), the number of header rows read.
            Log log = logComm.addLog();
            log.setAction("INFO");
            log
                    .setContexte(ClientRamq.contextStr
                            + dbfFile);
            log.setMessage(Infodata_util.getString("DBFtoXMLVac.fichier_entete_dp")
                    + ClientRamq.lineSep
                    + Infodata_util.getString("DBFtoXMLVac.total_de")
                    + dpEnts.size()
                    + Infodata_util.getString("DBFtoXMLVac.dp_ds_lot"));

            // Read QTIEM ####################################################

            dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_qtvac"
                    + ClientRamq.getTimeStamp() + ".dbf";
            // Detail table path, built the same way with the "dp_qtvac" prefix. dbfFile is updated
            // first, so a failure while reading this table is logged with this path.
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
            // Seed for the detail group key, which is ATTES followed by NCE. Like the header seed,
            // it only has to differ from the first row's key.
            attesNcePrec = "00000000000";
            Object[] rowObjectsQTiem;
            while ((rowObjectsQTiem = readerQTiem.nextRecord()) != null) {
                dpQTiem = new DpQTiemVac();
                // Three Activite slots are created before any column is read. This lets REFRE1..3,
                // NAT1..3 and the other numbered columns be stored by index 0..2 in any column
                // order. Slot 0 must exist for the REFRE comparator used later.
                dpQTiem.addActivs(dpQTiem.new Activite());
                dpQTiem.addActivs(dpQTiem.new Activite());
                dpQTiem.addActivs(dpQTiem.new Activite());

                for (int k = 0; k < rowObjectsQTiem.length; k++) {
                    if (fieldNameQTiem[k].equals("ATTES")) {
                        dpQTiem.setAttes((String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NCE")) {
                        dpQTiem.setNce((String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("DAT")) {
                        // A DAT whose Vfp.val is not positive is left unset on the row.
                        if (Vfp.val((String) rowObjectsQTiem[k]) > 0) {

                            dpQTiem.setDat((String) rowObjectsQTiem[k]);
                        }
                    } else if (fieldNameQTiem[k].equals("MODE_REMU")) {
                        dpQTiem.setMode_remu((String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NUIT")) {
                        // NUIT, AM, PM, SOIR and the NAT columns are trimmed because later code
                        // compares them with equals or parses them. A padded "N " would not match
                        // "N".
                        dpQTiem.setNuit(((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("AM")) {
                        dpQTiem.setAm(((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("PM")) {
                        dpQTiem.setPm(((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("SOIR")) {
                        dpQTiem.setSoir(((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("REFRE1")) {
                        dpQTiem.getActiv(0).setRefre(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NAT1")) {
                        dpQTiem.getActiv(0).setNat(
                                ((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("EMPL1")) {
                        dpQTiem.getActiv(0).setEmpl(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("SECT_DISP1")) {
                        dpQTiem.getActiv(0).setSect_disp(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NBR_HRE1")) {
                        dpQTiem.getActiv(0).setNbr_hre(
                                (String) rowObjectsQTiem[k]);

                    } else if (fieldNameQTiem[k].equals("REFRE2")) {
                        dpQTiem.getActiv(1).setRefre(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NAT2")) {
                        dpQTiem.getActiv(1).setNat(
                                ((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("EMPL2")) {
                        dpQTiem.getActiv(1).setEmpl(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("SECT_DISP2")) {
                        dpQTiem.getActiv(1).setSect_disp(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NBR_HRE2")) {
                        dpQTiem.getActiv(1).setNbr_hre(
                                (String) rowObjectsQTiem[k]);

                    } else if (fieldNameQTiem[k].equals("REFRE3")) {
                        dpQTiem.getActiv(2).setRefre(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NAT3")) {
                        dpQTiem.getActiv(2).setNat(
                                ((String) rowObjectsQTiem[k]).trim());
                    } else if (fieldNameQTiem[k].equals("EMPL3")) {
                        dpQTiem.getActiv(2).setEmpl(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("SECT_DISP3")) {
                        dpQTiem.getActiv(2).setSect_disp(
                                (String) rowObjectsQTiem[k]);
                    } else if (fieldNameQTiem[k].equals("NBR_HRE3")) {
                        dpQTiem.getActiv(2).setNbr_hre(
                                (String) rowObjectsQTiem[k]);

                    }

                } // for

                // The detail key concatenates ATTES and NCE. Here the id rises by one per row, so
                // rows with key AN, AN, AN get ids 0, 1, 2. The id-99 end probe used later assumes
                // fewer than 99 detail rows per key.
                attesNceActif = dpQTiem.getAttes() + dpQTiem.getNce();
                if (attesNcePrec.equals(attesNceActif)) {
                    id++;
                } else {
                    id = 0;
                    attesNcePrec = attesNceActif;
                }
                dpQTiem.setId(id);
                dpQTiems.add(dpQTiem);
            } // while

            // Sorted by natural order so that the per-header binary searches can find each
            // ATTES/NCE group as one contiguous range.
            Collections.sort(dpQTiems);

            // Summary entry for the detail table, giving the number of detail rows read.
            log = logComm.addLog();
            log.setAction("INFO");
            log
                    .setContexte(ClientRamq.contextStr
                            + dbfFile);
            log.setMessage(Infodata_util.getString("DBFtoXMLVac.fichier_dp")
                    + ClientRamq.lineSep
                    + Infodata_util.getString("DBFtoXMLVac.total_de")
                    + dpQTiems.size()
                    + Infodata_util.getString("DBFtoXMLVac.ligne_ds_lot"));

            // Read FICH_CTRL ###################################################

            dbfFile = ClientRamq.CLIENTRAMQPATH + "fich_ctrl"
                    + ClientRamq.getTimeStamp() + ".dbf";

            // Control table path, built with the "fich_ctrl" prefix. Each record in it describes
            // one batch to be written.
            inFichCtrl = new FileInputStream(dbfFile);
            DBFReader readerFichCtrl = new DBFReader(inFichCtrl);
            int noFieldFichCtrl = readerFichCtrl.getFieldCount();
            String[] fieldNameFichCtrl = new String[noFieldFichCtrl];
            DBFField[] fieldsFichCtrl = new DBFField[noFieldFichCtrl];

            for (int i = 0; i < noFieldFichCtrl; i++) {
                fieldsFichCtrl[i] = readerFichCtrl.getField(i);
                fieldNameFichCtrl[i] = fieldsFichCtrl[i].getName();
            }

            // One FICH_CTRL collects a FICH_DP for every control record. The batch loop later
            // walks them by index, so control-file order decides output order and the zip name.
            FICH_CTRL fichCtrl = new FICH_CTRL();
            FICH_DP fichDp = null;
            Object[] rowObjectsFichCtrl;
            while ((rowObjectsFichCtrl = readerFichCtrl.nextRecord()) != null) {

                fichDp = new FICH_DP();

                for (int i = 0; i < rowObjectsFichCtrl.length; i++) {
                    if (fieldNameFichCtrl[i].equals("LOGCL")) {
                        // LOGCL and NOMFICHDP are trimmed. NOMFICHDP becomes the output XML file
                        // name and a zip entry.
                        fichDp.setLOGCL(((String) rowObjectsFichCtrl[i]).trim());
                    } else if (fieldNameFichCtrl[i].equals("NOVERSI")) {
                        // The NOVERSI column is stored as VERSI, and ATTES is stored as NO_ATTES.
                        fichDp.setVERSI((String) rowObjectsFichCtrl[i]);
                    } else if (fieldNameFichCtrl[i].equals("ATTES")) {
                        fichDp.setNO_ATTES((String) rowObjectsFichCtrl[i]);
                    } else if (fieldNameFichCtrl[i].equals("NBRTOTDP")) {
                        fichDp.setNBR_TOT_DP((String) rowObjectsFichCtrl[i]);
                    } else if (fieldNameFichCtrl[i].equals("TOTENVOI")) {
                        fichDp.setTOT_ENVOI((String) rowObjectsFichCtrl[i]);
                    } else if (fieldNameFichCtrl[i].equals("REMU")) {
                        // REMU goes through the generated FICH_DPREMUType.valueOf. A value outside
                        // that type's enumeration throws and ends the run in the generic catch.
                        fichDp.setREMU(FICH_DPREMUType
                                .valueOf((String) rowObjectsFichCtrl[i]));
                    } else if (fieldNameFichCtrl[i].equals("DEVPR")) {
                        fichDp.setDEVPR((String) rowObjectsFichCtrl[i]);
                    } else if (fieldNameFichCtrl[i].equals("NOMFICHDP")) {
                        fichDp
                                .setNOM_FICH(((String) rowObjectsFichCtrl[i])
                                        .trim());
                    }

                } // for

                // One log entry per batch, with its attestation, DP count and total taken straight
                // from the control record.
                log = logComm.addLog();
                log.setAction("INFO");
                log.setContexte(ClientRamq.contextStr
                        + fichDpCtrlXML);
                log.setMessage(Infodata_util
                        .getString("DBFtoXMLVac.fic_ctrl_dp")
                        + ClientRamq.lineSep
                        + Infodata_util.getString("DBFtoXMLVac.attest")
                        + fichDp.getNO_ATTES().toString()
                        + Infodata_util.getString("DBFtoXMLVac.nb_dp")
                        + fichDp.getNBR_TOT_DP().toString()
                        + Infodata_util.getString("DBFtoXMLVac.mnt_total")
                        + fichDp.getTOT_ENVOI().toString() + ".");
                fichCtrl.addFICH_DP(fichDp);

            } // while

            // A control file with no records is an error. The empty Exception thrown here is
            // handled by the generic catch, which makes the method return an empty string.
            if (fichCtrl.getFICH_DPCount() == 0) {
                log = logComm.addLog();
                log.setAction("ERREUR");
                log
                        .setContexte(ClientRamq.contextStr
                                + fichDpCtrlXML);
                log.setMessage(Infodata_util
                        .getString("DBFtoXMLVac.aucun_lot_ds_fich_ctrl"));
                throw new Exception();
            }

            // Switched here so that every later failure is reported under the XML-creation stage.
            ClientRamq.contextStr = Infodata_util
                    .getString("DBFtoXMLVac.dp_creation_xml");

            // All three tables are fully read at this point. The finally block's closeQuietly
            // covers the early-exit paths, and closing these streams a second time has no effect.
            inFichCtrl.close();
            inEnt.close();
            inQTiem.close();

            // Write
            boolean bError = false;
            // Each iteration writes one XML file for one control-file batch.
            int totalLot = fichCtrl.getFICH_DPCount();
            for (int i = 0; i < totalLot; i++) {

                // Set only so that a failure log in this loop names a DBF path; nothing is read
                // from this path here.
                dbfFile = ClientRamq.CLIENTRAMQPATH + "dp_EntVac"
                        + ClientRamq.getTimeStamp() + ".dbf";

                // The trimmed attestation is the key for the header search. It finds rows only
                // when their stored ATTES compares equal to this trimmed form.
                noattes = fichCtrl.getFICH_DP(i).getNO_ATTES()
                        .trim();

                nombreDpRetireLot = 0;

                honRetireLot = 0;
                // The first batch's attestation is kept and later becomes the zip name. For
                // example, 1234 yields E1234.ZIP under CLIENTRAMQPATH. Later batches do not change
                // it.
                if (nameZipFile == null) {
                    nameZipFile = noattes;
                }
                // Output file for this batch: CLIENTRAMQPATH followed by the control record's
                // trimmed NOM_FICH.
                fileToOutput = ClientRamq.CLIENTRAMQPATH
                        + fichCtrl.getFICH_DP(i).getNOM_FICH()
                                .trim();

                // Root element for this batch. When no header row matches, it is still marshalled
                // with no DP children.
                DP_RACIN dp_racin = new DP_RACIN();
                DP dp = null;

                // recherche dans les dps correspondant a noattes;
                dpEntTest.setAttes(noattes);
                dpEntTest.setId(0);
                // The two probes bracket every header row of this lot. The id-0 probe finds the
                // first row. The id-99999 probe is not found and yields its insertion point, so
                // ids must stay below 99999. With rows [A0, A2, B0] and lot A, startIdx is 0 and endIdx
                // is -3, which becomes 2, so the range holds both A rows.
                int startIdx = Collections.binarySearch(dpEnts, dpEntTest);
                dpEntTest.setId(99999);
                int endIdx = Collections.binarySearch(dpEnts, dpEntTest);
                endIdx = (endIdx < 0) ? (-endIdx - 1) : endIdx;
                // This guard keeps the range from being empty when startIdx was found, so the id-0
                // row is always included.
                endIdx = (endIdx == startIdx) ? endIdx + 1 : endIdx;

                // A negative startIdx means no row with this attestation and id 0 exists. The
                // batch's file is then written with an empty root.
                if (startIdx > -1) {

                    // subList is a view of dpEnts, and the loop only reads header rows through it.
                    List subList = dpEnts.subList(startIdx, endIdx);
                    if (subList.size() > 0) {
                        for (Iterator it = subList.iterator(); it.hasNext();) {
                            DpEntVac aD = (DpEntVac) it.next();
                            dp = new DP();
                            DPItem dpItem = null;
                            DEPLA depla = null;

                            // Reset for every DP. A DP is appended to the root only while this
                            // flag is false.
                            bError = false;

                            // CHN, ENRG and IND_SIGNA go through generated valueOf converters, so
                            // an unexpected code throws and the whole run fails in the generic
                            // catch.
                            dp.setCHN(DPItemCHNType.valueOf(aD.getChn()));
                            dp.setENRG(DPItemENRGType.valueOf(aD.getEnrg()));
                            dp.setTRNSM(aD.getTrnsm());
                            dp.setATTES(aD.getAttes());
                            dp.setNCE(aD.getNce());
                            dp.setDISP(aD.getDisp());
                            // Optional elements are set only when they hold a positive value or
                            // non-blank text, so an empty column leaves the element out of the
                            // XML. CS_1, CS_2 and COMPL are trimmed for this test but stored
                            // untrimmed.
                            if (Vfp.val(aD.getCpte_admn()) > 0) {
                                dp.setCPTE_ADMN(aD.getCpte_admn());
                            }
                            if (aD.getCs_1().trim().length() > 0) {
                                dp.setCS_1(aD.getCs_1());
                            }
                            if (aD.getCs_2().trim().length() > 0) {
                                dp.setCS_2(aD.getCs_2());
                            }
                            dp.setETAB(aD.getEtab());
                            dp.setDD_FACT(aD.getDd_fact());
                            dp.setDF_FACT(aD.getDf_fact());
                            if (Vfp.val(aD.getTot_hre()) > 0) {
                                dp.setTOT_HRE(aD.getTot_hre());
                            }
                            if (aD.getCompl().trim().length() > 0) {
                                dp.setCOMPL(aD.getCompl());
                            }
                            dp.setIND_SIGNA(DPItemIND_SIGNAType.valueOf(aD
                                    .getInd_signa()));
                            dp.setPRE_CHEF(aD.getPre_chef());
                            dp.setNOM_CHEF(aD.getNom_chef());
                            dp.setDAT_SIGNA_CHEF(aD.getDat_signa_chef());

                            // A DEPLA travel block is created only when LIEU_ORIG is non-blank.
                            // The DPItem created with it is the same item that later receives this
                            // DP's QTIEM entries.
                            if ((aD.getLieu_orig() != null)
                                    && (aD.getLieu_orig().trim().length() > 0)) {
                                dpItem = new DPItem();
                                depla = new DEPLA();
                                depla.setLIEU_ORIG(aD.getLieu_orig());
                                depla.setLIEU_ARRIV(aD.getLieu_arriv());
                                depla.setDAT_ARRIV(aD.getDat_arriv());
                                depla.setHRE_ARRIV(aD.getHre_arriv());
                                depla.setKM(aD.getKm());
                                depla.setMNT_DEPLA(aD.getMnt_depla());
                                depla.setHRE_DEPLA(aD.getHre_depla());
                                dpItem.setDEPLA(depla);
                            }

                            // Write QTIEM
                            dbfFile = ClientRamq.CLIENTRAMQPATH
                                    + "dp_QtVac"
                                    + ClientRamq.getTimeStamp() + ".dbf";

                            // The detail probe uses the header's ATTES and NCE as read back from
                            // the DP, with ids 0 and 99 bracketing that key's rows, the same way
                            // as the header search.
                            dpQtiemTest.setAttes(dp.getATTES().toString());
                            dpQtiemTest.setNce(dp.getNCE().toString());
                            dpQtiemTest.setId(0);
                            startIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
                            dpQtiemTest.setId(99);
                            endIdx = Collections.binarySearch(dpQTiems, dpQtiemTest);
                            endIdx = (endIdx < 0) ? (-endIdx - 1) : endIdx;
                            endIdx = (endIdx == startIdx) ? endIdx + 1 : endIdx;
                            if (startIdx > -1) {
                                List subLista = dpQTiems.subList(startIdx, endIdx);
                                // Sorting the view reorders that range of dpQTiems in place, so
                                // the detail rows of this DP are written in order of their first
                                // REFRE.
                                Collections.sort(subLista, QTiemCompare);
                                if (subLista.size() > 0) {

                                    for (Iterator ita = subLista.iterator(); ita
                                            .hasNext();) {
                                        // The DPItem is created lazily, so a DP with neither
                                        // travel data nor detail rows gets no DPItem at all.
                                        if (dpItem == null) {
                                            dpItem = new DPItem();
                                        }
                                        // One QTIEM per detail row. MODE_REMU always goes through
                                        // its generated converter, while the four period flags are
                                        // optional.
                                        DpQTiemVac qt = (DpQTiemVac) ita.next();
                                        qtiem = new QTIEM();
                                        qtiem.setDAT(qt.getDat());
                                        qtiem.setMODE_REMU(QTIEMMODE_REMUType
                                                .valueOf(qt.getMode_remu()));
                                        // Each period flag is set only when it holds exactly its
                                        // own letter: N, A, P or S. Any other value, including
                                        // blank, leaves the element out.
                                        if (qt.getNuit().equals("N")) {
                                            qtiem.setNUIT(QTIEMNUITType
                                                    .valueOf(qt.getNuit()));
                                        }
                                        if (qt.getAm().equals("A")) {
                                            qtiem.setAM(QTIEMAMType.valueOf(qt
                                                    .getAm()));
                                        }
                                        if (qt.getPm().equals("P")) {
                                            qtiem.setPM(QTIEMPMType.valueOf(qt
                                                    .getPm()));
                                        }
                                        if (qt.getSoir().equals("S")) {
                                            qtiem.setSOIR(QTIEMSOIRType
                                                    .valueOf(qt.getSoir()));
                                        }

                                        // ajouter 1,n acti
                                        for (Iterator iterAct = qt
                                                .getActivs().iterator(); iterAct
                                                .hasNext();) {
                                            DpQTiemVac.Activite act = (DpQTiemVac.Activite) iterAct
                                                    .next();
                                            // An activity slot is written only when both NAT and
                                            // REFRE give a non-zero Vfp.val. A row that fills only
                                            // REFRE1 and NAT1 yields a single ACTIV, and the two
                                            // empty slots are skipped.
                                            if ((Vfp.val(act.getNat()) != 0)
                                                    && (Vfp.val(act.getRefre()) != 0)) {
                                                ACTIV activ = new ACTIV();
                                                activ.setREFRE(act.getRefre());
                                                activ.setNAT(act.getNat());
                                                activ.setEMPL(act.getEmpl());
                                                // SECT_DISP and NBR_HRE are optional inside ACTIV
                                                // and are set only when positive.
                                                if (Vfp.val(act.getSect_disp()) > 0) {
                                                    activ.setSECT_DISP(act.getSect_disp());
                                                }
                                                if (Vfp.val(act.getNbr_hre()) > 0) {
                                                    activ.setNBR_HRE(act.getNbr_hre());
                                                }
                                                qtiem.addACTIV(activ);
                                            }
                                        }

                                        // Every QTIEM of this DP goes into the single DPItem that
                                        // the DP carries.
                                        dpItem.addQTIEM(qtiem);

                                    }

                                }
                            }

                            // Attached only when travel data or at least one detail row produced
                            // an item.
                            if (dpItem != null) {
                                dp.addDPItem(dpItem);
                            }

                            if (!bError) {
                                dp_racin.addDP(dp);
                            }
                        }
                    }
                }

                // "UNICODE" is a Java alias for UTF-16, so the bytes the writer produces match the
                // UTF-16 encoding that the marshaller declares in the XML header.
                String encoding = "UNICODE";

                // set up stream
                FileOutputStream fos = new FileOutputStream(fileToOutput);
                OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);

                // With validation on, Castor checks the object tree against its generated
                // descriptors before writing. A missing required element or an invalid value
                // raises ValidationException.
                Marshaller marshaller = new Marshaller(osw);
                marshaller.setEncoding("UTF-16");
                marshaller.setValidation(true);

                // Binds the ns0 prefix to the DP_VACAT schema namespace used by the generated
                // classes.
                marshaller.setNamespaceMapping("ns0",
                        "http://tempuri.org/DP_VACAT.xsd");
                // Both Castor failures are logged with their message and rethrown as a plain
                // Exception. The outer generic catch then logs again and returns an empty string,
                // so one invalid batch stops all remaining batches and the zip.
                try {
                    marshaller.marshal(dp_racin);
                } catch (ValidationException ve) {
                    evaluatedData = Infodata_util
                            .getString("DBFtoXMLVac.valid_lot");
                    log = logComm.addLog();
                    log.setAction("ERREUR");
                    log.setContexte(ClientRamq.contextStr
                            + evaluatedData);
                    log.setMessage(Infodata_util
                            .getString("DBFtoXMLVac.valid_lot_echec")
                            + ClientRamq.lineSep + ve.getMessage());
                    if (ClientRamq.debug) {
                        ve.printStackTrace();
                    }
                    throw new Exception("ValidationException");
                } catch (MarshalException me) {

                    log = logComm.addLog();
                    log.setAction("ERREUR");
                    log.setContexte(ClientRamq.contextStr);
                    log.setMessage(Infodata_util
                            .getString("DBFtoXMLVac.marshal_dp_echec")
                            + ClientRamq.lineSep + me.getMessage());
                    if (ClientRamq.debug) {
                        me.printStackTrace();
                    }
                    throw new Exception("MarshalException");
                } finally {
                    // Runs on success and failure alike. Closing the writer flushes the encoded
                    // text into fos before fos is closed.
                    osw.close();
                    fos.close();
                }
                // Success entry for this batch, with its attestation at the front of the context.
                log = logComm.addLog();
                log.setAction("RESULTAT");
                log.setContexte(noattes + " " + ClientRamq.contextStr);
                log.setMessage(Infodata_util
                        .getString("DBFtoXMLVac.fichier_xml_succes_maj"));

                // Runs only when DPs were removed from the batch. It must come before
                // fich_ctrl.xml is marshalled so that the corrected totals reach that file. For
                // example, NBR_TOT_DP "00010" with 2 removed gives 8, which is passed to Vfp.padL
                // with width 5 and "0".
                if (nombreDpRetireLot > 0) {
                    // Mettre à jour fiche_ctrl pour ce lot

                    fichCtrl
                            .getFICH_DP(i)
                            .setNBR_TOT_DP(
                                    Vfp.padL(
                                            String.valueOf(Integer
                                                    .parseInt(
                                                            fichCtrl
                                                                    .getFICH_DP(
                                                                            i)
                                                                    .getNBR_TOT_DP())
                                                    - nombreDpRetireLot), 5,
                                            "0"));
                    nombreDpRetireLot = 0;

                    // TOT_ENVOI is adjusted the same way by honRetireLot, using width 9.
                    fichCtrl
                            .getFICH_DP(i)
                            .setTOT_ENVOI(
                                    Vfp.padL(
                                            String.valueOf(Integer
                                                    .parseInt(
                                                            fichCtrl
                                                                    .getFICH_DP(
                                                                            i)
                                                                    .getTOT_ENVOI())
                                                    - honRetireLot), 9, "0"));
                    honRetireLot = 0;
                }
            } // for

            // In validate-only mode the control XML and the zip are skipped. The batch XML files
            // stay on disk, and nameZipFile still holds the first attestation.
            if (!ClientRamq.toValidateDpOnly) {
                // Marshall du fichier fich_ctrl et compression

                // Write fich_ctrl
                String encoding = "UNICODE";

                // set up stream
                FileOutputStream fos = new FileOutputStream(ClientRamq.CLIENTRAMQPATH
                        + "fich_ctrl.xml");
                OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);

                Marshaller marshaller = new Marshaller(osw);
                marshaller.setEncoding("UTF-16");
                marshaller.setValidation(true);

                marshaller.setNamespaceMapping("ns0",
                        "http://tempuri.org/FICH_CTRL.xsd");
                // Failures are logged under the control-file message keys and rethrown to the
                // generic catch, which returns an empty string.
                try {
                    marshaller.marshal(fichCtrl);
                } catch (ValidationException ve) {
                    log = logComm.addLog();
                    log.setAction("ERREUR");
                    log.setContexte(ClientRamq.contextStr);
                    log.setMessage(Infodata_util
                            .getString("DBFtoXMLVac.valid_fich_ctrl_echec")
                            + ClientRamq.lineSep + ve.getMessage());
                    if (ClientRamq.debug) {
                        ve.printStackTrace();
                    }
                    throw new Exception("ValidationException");
                } catch (MarshalException me) {
                    log = logComm.addLog();
                    log.setAction("ERREUR");
                    log.setContexte(ClientRamq.contextStr);
                    log.setMessage(Infodata_util
                            .getString("DBFtoXMLVac.marshal_fich_ctrl")
                            + ClientRamq.lineSep + me.getMessage());
                    if (ClientRamq.debug) {
                        me.printStackTrace();
                    }
                    throw new Exception("MarshalException");
                } finally {
                    // Closes the writer before its underlying stream, on every path.
                    osw.close();
                    fos.close();
                }

                // Switched so that any failure from here on is reported under the zip stage.
                ClientRamq.contextStr = Infodata_util
                        .getString("DBFtoXMLVac.dp_zip");

                // Cleared so that zip-stage error logs do not append a stale DBF path.
                dbfFile = "";
                // One slot for the control file plus one per batch. With two batches the array
                // holds three names, and fich_ctrl.xml comes first.
                String[] fileNames = new String[fichCtrl.getFICH_DPCount() + 1];
                // fill with xml file names.
                fileNames[0] = ClientRamq.CLIENTRAMQPATH
                        + "fich_ctrl.xml";
                for (int i = 0; i < fichCtrl.getFICH_DPCount(); i++) {

                    // Rebuilds each batch's path the same way as in the write loop, so the zip
                    // takes exactly the files written above.
                    fileNames[i + 1] = ClientRamq.CLIENTRAMQPATH
                            + fichCtrl.getFICH_DP(i).getNOM_FICH()
                                    .trim();

                } // for

                // The first batch's attestation becomes the zip name: CLIENTRAMQPATH, then E, the
                // attestation and .ZIP.
                nameZipFile = ClientRamq.CLIENTRAMQPATH
                        + "E" + nameZipFile + ".ZIP";

                // call ZipUnzip
                bError = !ZipUnzip.zip(nameZipFile, fileNames, logComm);

                // A failed zip empties the return value. Otherwise the XML sources are deleted
                // only when ClientRamq.clean is set, and the DBF inputs are left in place.
                if (bError) {
                    nameZipFile = "";
                } else {
                    if (ClientRamq.clean) {
                        for (int i = 0; i < fileNames.length; i++) {
                            Vfp.deleteFile(fileNames[i]);
                        }
                    }
                }

            }// if (!ClientRamq.toValidateDpOnly)

        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass of it. It covers a missing DBF
            // table as well as an output file that cannot be created.
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr);
            log.setMessage(Infodata_util
                    .getString("DBFtoXMLVac.err_zip_fichiers_xml")
                    + Infodata_util.getString("DBFtoXMLVac.aucun_lot_transmis")
                    + ClientRamq.lineSep + e.getMessage());
            if (ClientRamq.debug) {
                e.printStackTrace();
            }
            nameZipFile = "";
        } catch (DBFException e) {
            // Reading errors raised by javadbf. Its log context appends dbfFile, so it names the
            // table that was being read.
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr
                    + dbfFile);
            log.setMessage(Infodata_util
                    .getString("DBFtoXMLVac.err_lecture_dbf_aucun_lot_transmis")
                    + Infodata_util.getString("DBFtoXMLVac.a_ramq")
                    + ClientRamq.lineSep + e.getMessage());
            if (ClientRamq.debug) {
                e.printStackTrace();
            }
            nameZipFile = "";

        } catch (IOException e) {
            // Write and close failures for the XML files. The result is emptied so that the caller
            // sends nothing.
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr
                    + dbfFile);
            log
                    .setMessage(Infodata_util
                            .getString("DBFtoXMLVac.err_ecriture_fichiers_aucun_lot_transmis")
                            + ClientRamq.lineSep + e.getMessage());
            if (ClientRamq.debug) {
                e.printStackTrace();
            }
            nameZipFile = "";
        } catch (Exception e) {
            // Catches everything else: the Exceptions rethrown after Castor failures, the
            // empty-control-file case, failed casts and rejected enumeration codes. The message
            // appends the exception's own message.
            Log log = logComm.addLog();
            log.setAction("ERREUR");
            log.setContexte(ClientRamq.contextStr
                    + dbfFile);
            log.setMessage(Infodata_util
                    .getString("DBFtoXMLVac.aucun_lot_transmis_err")
                    + e.getMessage());
            if (ClientRamq.debug) {
                e.printStackTrace();
            }
            nameZipFile = "";
        } finally {
            // closeQuietly skips null streams, so this is correct whichever stage failed, and it
            // repeats no harm for streams already closed above.
            IOUtils.closeQuietly(inEnt, inQTiem, inFichCtrl);
        }

        // Either the zip path, the first attestation in validate-only mode, or an empty string
        // after any failure.
        return nameZipFile;
    }

}
