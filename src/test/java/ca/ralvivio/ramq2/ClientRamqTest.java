/*
 * Runs each task of the client through EssaiClient's helpers, each in its own temporary folder,
 * and checks the files it leaves: done.txt with SUCCESS, ERROR or CANCEL, resultat.xml,
 * logcomm.xml, ordinateur_id.xml and the received files. Most runs copy the ids of the first run
 * through avecIds, so only the task under test talks to ServeurRamq. avecUrl points the client at
 * a closed port to make every call fail. Messages are compared through Infodata_util.getString, so
 * the checks follow messages.properties.
 */
package ca.ralvivio.ramq2;

import static ca.ralvivio.utilClientRamq.Infodata_util.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.ralvivio.ramq2.ordinateur_id.Ordinateur_id;
import ca.ralvivio.utilClientRamq.Vfp;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The jobs of the client, run as a host runs them, against the stand-in server. */
public class ClientRamqTest extends EssaiClient {

	@Test
	public void laFenetreMontreLaProgression() throws Exception {
		File d = dossier();
		FileUtils.copyDirectory(new File("travail/icons"), new File(d, "icons"));
		FileUtils.write(new File(d, "options.txt"), "-h\n", "ISO-8859-1");
		// Help is an early exit, so EssaiClient closes the window itself once the exchange thread
		// has ended, and records the widgets in fenetre just before that.
		lance(d, "-h");
		assertTrue(fenetre.contains("Canvas:"));
		assertTrue(fenetre.contains("Label:" + getString("DoSoapExchange.client_service_web")));
		assertTrue(fenetre.contains("Label:" + getString("DoSoapExchange.Check_internet_connexion")));
		assertTrue(fenetre.contains("ProgressBar:"));
		// contains compares whole "Class:text" entries, so the two spaces before Version must
		// match the label exactly.
		assertTrue(fenetre.contains("Label:  Version " + ClientRamq.VERSION));
		assertTrue(fenetre.contains("Button:" + getString("ClientRamq.cancel")));
	}

	@Test
	public void lAideEstImprimeeDepuisOptionsTxt() throws Exception {
		File d = dossier();
		FileUtils.write(new File(d, "options.txt"), "-h\n", "ISO-8859-1");
		String sortie = lance(d, "-h");
		// The task flag lists all six tasks the client accepts, then " : " and the description, as
		// printHelp writes each flag.
		assertTrue(sortie, sortie.contains("-t ( domodpswd | envoilot | receptionerreur | receptionetat | genererid | activerid ) : "
				+ getString("ClientRamq.task_desc")));
		assertTrue(sortie.contains("-verbose : " + getString("ClientRamq.verbose_desc")));
		// No task runs after help, so done.txt is never written.
		assertNull(lit(d, "done.txt"));
	}

	@Test
	public void lesOptionsManquantesSontNommees() throws Exception {
		File d = dossier();
		// -u and -p are left out, while -a is given.
		lance(d, "-a", AGENCE, "-t", "genererid", "-clean");
		String resultat = lit(d, "resultat.xml");
		// The names of the missing options follow one another with no separator, and the list ends
		// with a period; the -a option, which was given, is not named.
		assertTrue(resultat, resultat.contains(getString("ClientRamq.items_codeagence") + getString("ClientRamq.items_mpagence") + "."));
		assertFalse(resultat.contains(getString("ClientRamq.items_noagence")));
		assertEquals("ERROR", lit(d, "done.txt"));
		// A refused command line asks for no ids.
		assertNull(lit(d, "ordinateur_id.xml"));
	}

	@Test
	public void uneTacheInconnueEstRefusee() throws Exception {
		File d = dossier();
		String sortie = lance(d, args("etat"));
		assertTrue(sortie.contains(getString("CommandLineOptions.syntaxe")));
		// The refusal message is followed directly by the unknown task name.
		assertTrue(lit(d, "resultat.xml").contains(getString("ClientRamq.veuillez_preciser_task") + "etat"));
		assertEquals("ERROR", lit(d, "done.txt"));
	}

	@Test
	public void unPremierLancementObtientLesIds() throws Exception {
		// premier is the folder of the first run in demarreServeur, which started without
		// ordinateur_id.xml.
		Ordinateur_id ids = ids(premier);
		assertTrue(ids.getStrIDMachine().length() > 0);
		assertTrue(ids.getStrMotDePasseMachine().length() > 0);
		// The activation date is today's, in yyyy-MM-dd.
		assertEquals(Vfp.dtoc(Vfp.today()), ids.getDateActivation());
		assertTrue(lit(premier, "logcomm.xml").contains(getString("ClientRamq.code_ordinateur") + ids.getStrIDMachine()));
		assertEquals("SUCCESS", lit(premier, "done.txt"));
	}

	@Test
	public void unLancementParMainEcritDoneTxtAvantDeFinir() throws Exception {
		// A child JVM runs ClientRamq's main in folder d with this class path, and -Dramq.url
		// passes on the address set by demarreServeur.
		File d = avecIds(0);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dramq.url=" + System.getProperty("ramq.url"), ClientRamq.class.getName(), "-a", AGENCE, "-u", CODE, "-p", PASSE,
				"-t", "receptionerreur", "-test").directory(d).inheritIO().start();
		// The 60-second bound keeps a hung client from blocking the suite; exit 0 followed by a
		// present done.txt shows the file is written before the process ends.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("SUCCESS", lit(d, "done.txt"));
		// resultat.xml holds the French SUCCES of Detail, while done.txt holds SUCCESS.
		assertTrue(lit(d, "resultat.xml").contains("SUCCES"));
	}

	@Test
	public void desIdsIllisiblesSontRemplaces() throws Exception {
		File d = dossier();
		// This file is not XML, yet the run must succeed and leave ids that Castor can read.
		FileUtils.write(new File(d, "ordinateur_id.xml"), "illisible", "ISO-8859-1");
		lance(d, args("receptionerreur", "-test"));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		assertTrue(ids(d).getStrIDMachine().length() > 0);
	}

	@Test
	public void genereridObtientDeNouveauxIds() throws Exception {
		File d = avecIds(0);
		lance(d, args("genererid"));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		assertNotEquals(ids(premier).getStrIDMachine(), ids(d).getStrIDMachine());
		// ouverts reads /proc/self/fd, so an empty list means the task closed every file it opened
		// in d.
		assertEquals(List.of(), ouverts(d));
	}

	@Test
	public void activeridChangeLeMotDePasse() throws Exception {
		File d = dossier();
		lance(d, args("activerid", "-verbose"));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		String log = lit(d, "logcomm.xml");
		String nouveau = ids(d).getStrMotDePasseMachine();
		// With -verbose, both the new and the old password are logged, and the old one differs
		// from the new.
		assertTrue(log.contains(getString("ClientRamq.new_mp_machine") + nouveau));
		assertFalse(log.contains(getString("ClientRamq.ancien_mp_machine") + nouveau));
		// With no server, the attempt and its one retry fail: ERROR, and the ids stay.
		avecUrl("http://127.0.0.1:1", () -> lance(d, args("activerid")));
		assertEquals("ERROR", lit(d, "done.txt"));
		// The failed run keeps the ids that the first activerid wrote.
		assertEquals(nouveau, ids(d).getStrMotDePasseMachine());
	}

	@Test
	public void desIdsDePlusDe30JoursSontReactivesAvantLaReception() throws Exception {
		File d = dossier();
		lance(d, args("receptionerreur", "-test"));
		Ordinateur_id avant = ids(d);
		Calendar date = Vfp.today();
		// 31 days passes the limit; the test at 554 shows that 30 days does not.
		date.add(Calendar.DATE, -31);
		// Only the date text is rewritten; the id and password are kept.
		FileUtils.write(new File(d, "ordinateur_id.xml"), lit(d, "ordinateur_id.xml").replace(avant.getDateActivation(), Vfp.dtoc(date)), "ISO-8859-1");
		lance(d, args("receptionetat", "-verbose"));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		Ordinateur_id apres = ids(d);
		assertEquals(avant.getStrIDMachine(), apres.getStrIDMachine());
		// The id stays, the password changes and the date becomes today's: the ids were
		// reactivated.
		assertNotEquals(avant.getStrMotDePasseMachine(), apres.getStrMotDePasseMachine());
		assertEquals(Vfp.dtoc(Vfp.today()), apres.getDateActivation());
		String log = lit(d, "logcomm.xml");
		// The reactivation is logged before the account-state receipt starts.
		assertTrue(log.indexOf(getString("ClientRamq.changer_mp_ordinateur")) < log.indexOf(getString("ClientRamq.rcpt_etat_compte")));
		assertTrue(new File(d, "ETATNR").exists());
	}

	@Test
	public void laSimulationNAppelleAucunServiceEtIdsDe30JoursRestent() throws Exception {
		// Ids activated exactly 30 days ago.
		File d = avecIds(30);
		// Any real call would fail on port 1, so SUCCESS shows that -test reaches no service.
		avecUrl("http://127.0.0.1:1", () -> lance(d, args("receptionerreur", "-test", "-verbose")));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		assertFalse(lit(d, "logcomm.xml").contains(getString("ClientRamq.id_a_reactiver")));
		// Under -test nothing is received.
		assertNull(lit(d, "ERREURNR"));
	}

	/** The task leaves the received file, and logs the exchange number that the stand-in gave. */
	static void receptionLaisse(String tache, String recu) throws Exception {
		File d = avecIds(0);
		lance(d, args(tache));
		assertEquals("SUCCESS", lit(d, "done.txt"));
		// The received file carries the agency number ServeurRamq was started with.
		assertTrue(lit(d, recu).contains(AGENCE));
		// The exchange number is logged as NOECHG_STR followed by eight digits.
		assertTrue(lit(d, "logcomm.xml").matches("(?s).*" + ClientRamq.NOECHG_STR + "\\d{8}.*"));
		assertEquals(List.of(), ouverts(d));
	}

	@Test
	public void receptionerreurLaisseERREURNR() throws Exception {
		receptionLaisse("receptionerreur", "ERREURNR");
	}

	@Test
	public void receptionetatLaisseETATNR() throws Exception {
		receptionLaisse("receptionetat", "ETATNR");
	}

	@Test
	public void unMauvaisMotDePasseDAgenceDonne401() throws Exception {
		File d = dossier();
		// Only the agency password is wrong.
		lance(d, "-a", AGENCE, "-u", CODE, "-p", "faux", "-t", "genererid", "-verbose");
		assertEquals("ERROR", lit(d, "done.txt"));
		// The action carries the HTTP status of the refusal.
		assertTrue(lit(d, "logcomm.xml").contains("<action>ERREUR (401)</action>"));
		assertTrue(lit(d, "logcomm.xml").contains(getString("DoSoapExchange.bad_pswd_do_mod_pswd")));
		assertNull(lit(d, "ordinateur_id.xml"));
	}

	@Test
	public void annulerArreteLaTache() throws Exception {
		File d = avecIds(0);
		// true queues a click on the cancel button before the exchange thread starts, so the task
		// stops before its first step.
		execute(true, () -> ClientRamq.getInstance(args("activerid"), false, d.getPath() + File.separator));
		assertEquals("CANCEL", lit(d, "done.txt"));
		assertTrue(lit(d, "resultat.xml").contains(getString("ClientRamq.cancelled_by_user")));
		// The password still matches the first run's: activerid was stopped before it changed
		// anything.
		assertEquals(ids(premier).getStrMotDePasseMachine(), ids(d).getStrMotDePasseMachine());
	}

	@Test
	public void lesOptionsVerboseCleanEtLineSeparator() throws Exception {
		File sans = avecIds(0);
		lance(sans, args("receptionetat"));
		File avec = avecIds(0);
		try {
			lance(avec, args("receptionetat", "-verbose", "-clean", "-line-separator", "mac"));
		} finally {
			// lineSep is static, so it is reset for the tests that follow even if the run fails.
			ClientRamq.lineSep = System.lineSeparator();
		}
		// INFO entries appear only with -verbose.
		assertFalse(lit(sans, "logcomm.xml").contains("<action>INFO</action>"));
		assertTrue(lit(avec, "logcomm.xml").contains("<action>INFO</action>"));
		// Without -clean the received ZIP stays in the folder; with -clean it is removed.
		assertEquals(1, sans.list((dir, nom) -> nom.endsWith(".ZIP")).length);
		assertEquals(0, avec.list((dir, nom) -> nom.endsWith(".ZIP")).length);
		assertTrue(lit(sans, "logcomm.xml").contains(getString("ClientRamq.no_acc_rcpt")));
		assertFalse(lit(avec, "logcomm.xml").matches("(?s).*" + getString("ClientRamq.no_acc_rcpt") + "\\w+\n.*"));
		// With mac, a logged line ends with a carriage return, raw or as an XML character
		// reference, and never with a line feed.
		assertTrue(lit(avec, "logcomm.xml").matches("(?s).*" + getString("ClientRamq.no_acc_rcpt") + "\\w+(\r|&#13;|&#xd;).*"));
	}
}
