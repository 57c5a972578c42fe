/*
 * Tests envoilot through the host example HoteClientRamq. For each lot kind, DBF extracts (headers
 * dp_ent, quantities dp_qt, control fich_ctrl.dbf) are written into a folder with copied ids, the
 * client is run, and the ZIP that ServeurRamq keeps in recus is opened and its XML checked. The
 * other cases run their own HTTP server through avecUrl: one whose DestiDP refuses every
 * acknowledgement, one that answers 302. They then check done.txt, logcomm.xml and resultat.xml
 * for the error.
 */
package ca.ralvivio.ramq2;

import static ca.ralvivio.utilClientRamq.Infodata_util.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.w3c.dom.Document;

import ca.qc.gouv.ramq.dp.EnteteRAMQ;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.sun.net.httpserver.HttpServer;

import hote.HoteClientRamq;
import serveur.ServeurRamq;

/** envoilot, started by the host example: DBF extracts of two lots become XML lots, zipped and sent. */
public class EnvoiLotTest extends EssaiClient {

	/**
	 * Column names of the header extract, in the order of the values that extraits writes.
	 */
	static final String[] ENT = { "ATTES", "NCE", "CHN", "ENRG", "TRNSM", "DISP", "CPTE_ADMN", "CS_1", "CS_2", "ETAB", "DEPT",
			"DD_FACT", "DF_FACT", "TOT_HRE", "TOT_PDIEM", "COMPL", "IND_SIGNA", "PRE_CHEF", "NOM_CHEF", "DAT_SIGNA", "LIEU_ORIG",
			"LIEU_ARRIV", "DAT_ARRIV", "HRE_ARRIV", "KM", "MNT_DEPLA", "HRE_DEPLA" };
	static final String[] QT = { "ATTES", "NCE", "DAT", "MODE_REMU", "PLAGE_HRE", "REFRE", "PDIEM", "NUIT", "AM", "PM", "SOIR",
			"REFRE1", "NAT1", "EMPL1", "SECT_DISP1", "NBR_HRE1", "REFRE2", "NAT2", "EMPL2", "SECT_DISP2", "NBR_HRE2" };

	/**
	 * Writes character fields only. Each field is as wide as the longest value in its column,
	 * starting from 1; for example, COMPL gets 17 for "Visite à domicile".
	 */
	static void dbf(File f, String[] champs, List<String[]> lignes) throws IOException {
		DBFField[] fields = new DBFField[champs.length];
		for (int i = 0; i < champs.length; i++) {
			fields[i] = new DBFField();
			fields[i].setName(champs[i]);
			fields[i].setDataType(DBFField.FIELD_TYPE_C);
			int largeur = 1;
			for (String[] ligne : lignes)
				largeur = Math.max(largeur, ligne[i].length());
			fields[i].setFieldLength(largeur);
		}
		DBFWriter writer = new DBFWriter();
		writer.setFields(fields);
		for (String[] ligne : lignes)
			writer.addRecord(ligne);
		try (OutputStream out = new FileOutputStream(f)) {
			writer.write(out);
		}
	}

	/**
	 * The extracts of two lots, ATTES premier and premier+1: two DPs in the first, one in the
	 * second, each with quantities; chn is the CHN of the last DP.
	 */
	static File extraits(String lot, int premier, String chn) throws IOException {
		// Ids activated today, so envoilot does no reactivation first.
		File d = avecIds(0);
		String a1 = String.valueOf(premier), a2 = String.valueOf(premier + 1);
		List<String[]> ent = new ArrayList<String[]>();
		// Three DPs: NCE 0001 and 0002 under ATTES a1, and NCE 0001 under a2, whose CHN is chn.
		for (String[] cle : new String[][] { { a1, "0001", "O" }, { a1, "0002", "N" }, { a2, "0001", chn } })
			ent.add(new String[] { cle[0], cle[1], cle[2], "N", "00001", "1234567", "000123", "A1", "  ", "12345", "DEP", "20261201",
					"20261215", "0008", "0000", "Visite à domicile", "O", "Zoé", "Théberge", "20261216", "MONTREAL", "QUEBEC",
					"20261205", "0800", "250", "00100", "0300" });
		dbf(new File(d, "dp_ent" + lot + ".dbf"), ENT, ent);
		List<String[]> qt = new ArrayList<String[]>();
		// Four quantity rows, two of them for a1/0001.
		for (String[] cle : new String[][] { { a1, "0001" }, { a1, "0001" }, { a1, "0002" }, { a2, "0001" } })
			qt.add(new String[] { cle[0], cle[1], "20261202", "1", "A", "99", "1", "N", " ", "P", " ", "0" + qt.size() + "1", "12",
					"E1", "0003", "0002", "002", "13", "E2", "0000", "0000" });
		dbf(new File(d, "dp_qt" + lot + ".dbf"), QT, qt);
		List<String[]> ctrl = new ArrayList<String[]>();
		// NBRTOTDP matches the DP count of each ATTES, and NOMFICHDP names the XML entry expected
		// in the ZIP.
		ctrl.add(new String[] { "LOGI", "01", a1, "00002", "000001000", lot.toUpperCase(), "DEV1", "lot1.xml" });
		ctrl.add(new String[] { "LOGI", "01", a2, "00001", "000000500", lot.toUpperCase(), "DEV1", "lot2.xml" });
		dbf(new File(d, "fich_ctrl.dbf"), new String[] { "LOGCL", "NOVERSI", "ATTES", "NBRTOTDP", "TOTENVOI", "REMU", "DEVPR",
				"NOMFICHDP" }, ctrl);
		return d;
	}

	/** The stand-in's DestiDP, whose correllerEnvoyer refuses every acknowledgement. */
	@WebService(endpointInterface = "ca.qc.gouv.ramq.dp.IServDestiDP", serviceName = "ServDestiDP",
			portName = "BasicHttpBinding_IServDestiDP", targetNamespace = "http://ramq.gouv.qc.ca/dp", wsdlLocation = "servdestidp.wsdl")
	public static class CorrelationRefusee extends ServeurRamq.DestiDP {
		/**
		 * DestiDP is an inner class of ServeurRamq, so its constructor needs the running serveur
		 * as enclosing instance.
		 */
		public CorrelationRefusee() {
			serveur.super();
		}

		public void correllerEnvoyer(String accRec, Holder<EnteteRAMQ> entete, Holder<String> strErr) {
			// Every acknowledgement gets this error message back; the client logs it as "ACCUSE :
			// Accusé refusé.".
			strErr.value = "<messages><message type=\"ERREUR\" code=\"ACCUSE\">Accusé refusé.</message></messages>";
		}
	}

	static void envoie(File d, String lot) throws Exception {
		// Runs on the UI thread like lance, but through the host example; -clean removes the local
		// ZIP.
		execute(false, () -> HoteClientRamq.lance(d.getPath(), args("envoilot", "-l", lot, "-clean")));
	}

	/** envoilot of the rmx lots with the client pointed at this server, stopped afterwards. */
	static void envoieVers(HttpServer serveur, File d) throws Exception {
		serveur.start();
		try {
			avecUrl("http://127.0.0.1:" + serveur.getAddress().getPort(), () -> envoie(d, "rmx"));
		} finally {
			// stop(0) runs even when the send fails, so the port never stays bound.
			serveur.stop(0);
		}
	}

	/** Two lots sent: the stand-in holds E<first ATTES>.ZIP with fich_ctrl.xml and one XML per lot. */
	static void deuxLotsEnvoyes(String lot, int premier, String espace) throws Exception {
		File d = extraits(lot, premier, "O");
		envoie(d, lot);
		assertEquals("SUCCESS", lit(d, "done.txt"));
		// The ZIP is named E plus the first ATTES, which keeps the name unique in the shared recus
		// folder.
		try (ZipFile zip = new ZipFile(new File(recus, "E" + premier + ".ZIP"))) {
			List<String> noms = new ArrayList<String>();
			zip.stream().forEach(e -> noms.add(e.getName()));
			// The control file comes first, then one entry per lot, named as NOMFICHDP gives them.
			assertEquals(List.of("fich_ctrl.xml", "lot1.xml", "lot2.xml"), noms);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document lot1 = factory.newDocumentBuilder().parse(zip.getInputStream(new ZipEntry("lot1.xml")));
			// The namespace depends on the lot kind, as passed in espace.
			assertEquals("http://tempuri.org/" + espace + ".xsd", lot1.getDocumentElement().getNamespaceURI());
			assertEquals(2, lot1.getElementsByTagNameNS("*", "DP").getLength());
			// Accents are removed on the way into the XML.
			assertEquals("Visite a domicile", lot1.getElementsByTagNameNS("*", "COMPL").item(0).getTextContent());
			Document ctrl = factory.newDocumentBuilder().parse(zip.getInputStream(new ZipEntry("fich_ctrl.xml")));
			// One FICH_DP per control row.
			assertEquals(2, ctrl.getElementsByTagNameNS("*", "FICH_DP").getLength());
		}
		// -clean removed the sent ZIP from the work folder.
		assertFalse(new File(d, "E" + premier + ".ZIP").exists());
	}

	@Test
	public void rmx() throws Exception {
		deuxLotsEnvoyes("rmx", 1000001, "DP_RMX");
	}

	@Test
	public void vac() throws Exception {
		deuxLotsEnvoyes("vac", 2000001, "DP_VACAT");
	}

	@Test
	public void act() throws Exception {
		deuxLotsEnvoyes("act", 3000001, "DP_ACTES");
	}

	@Test
	public void sal() throws Exception {
		deuxLotsEnvoyes("sal", 4000001, "DP_SAL");
	}

	@Test
	public void uneValeurHorsEnumerationNEnvoieAucunLot() throws Exception {
		// A CHN of X is outside the accepted values, so validation stops every lot.
		File d = extraits("rmx", 5000001, "X");
		envoie(d, "rmx");
		assertEquals("ERROR", lit(d, "done.txt"));
		assertTrue(lit(d, "logcomm.xml").contains("aucun lot transmis"));
		assertFalse(new File(recus, "E5000001.ZIP").exists());
	}

	@Test
	public void unMotDePasseDeMachineRefuseDonne401() throws Exception {
		File d = extraits("rmx", 6000001, "O");
		// Only the machine password in the copied ids is replaced.
		FileUtils.write(new File(d, "ordinateur_id.xml"), lit(d, "ordinateur_id.xml").replace(ids(d).getStrMotDePasseMachine(), "faux"), "ISO-8859-1");
		execute(false, () -> HoteClientRamq.lance(d.getPath(), args("envoilot", "-l", "rmx", "-verbose")));
		assertEquals("ERROR", lit(d, "done.txt"));
		assertTrue(lit(d, "logcomm.xml").contains("<action>ERREUR (401)</action>"));
		assertTrue(lit(d, "resultat.xml").contains(getString("DoSoapExchange.echec_connexion")));
		assertFalse(new File(recus, "E6000001.ZIP").exists());
	}

	@Test
	public void uneCorrelationRefuseeFinitEnErreur() throws Exception {
		File d = extraits("rmx", 7000001, "O");
		// Port 0 lets the system pick a free port, which envoieVers reads back.
		HttpServer refus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path the client calls for DestiDP.
		Endpoint.create(new CorrelationRefusee()).publish(refus.createContext("/tip/OP/OPX_GereEchgInfoPaimt/OPX1_ServTranfMsgFich_svc/ServDestiDP.svc"));
		envoieVers(refus, d);
		assertEquals("ERROR", lit(d, "done.txt"));
		assertTrue(lit(d, "logcomm.xml").contains("ACCUSE : Accusé refusé."));
	}

	@Test
	public void uneRedirectionDonne302() throws Exception {
		File d = extraits("rmx", 8000001, "O");
		HttpServer redirige = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets a 302 to an https address, with no body.
		redirige.createContext("/", echange -> {
			echange.getResponseHeaders().add("Location", "https://127.0.0.1/");
			echange.sendResponseHeaders(302, -1);
			echange.close();
		});
		envoieVers(redirige, d);
		assertEquals("ERROR", lit(d, "done.txt"));
		assertTrue(lit(d, "logcomm.xml").contains(ClientRamq.ERROR302));
		// resultat.xml is still written after the redirect.
		assertTrue(new File(d, "resultat.xml").exists());
	}
}
