package ca.ralvivio.ramq2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.exolab.castor.xml.Unmarshaller;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.BeforeClass;

import ca.ralvivio.ramq2.ordinateur_id.Ordinateur_id;
import ca.ralvivio.utilClientRamq.Vfp;

import serveur.ServeurRamq;

/**
 * Runs the client as a host does: on the UI thread, in a work folder of its own, against the
 * stand-in server. The window closes by itself at the end of a task; after an early exit (-h, a
 * refused command line) it is closed here once the exchange thread has ended.
 */
public abstract class EssaiClient {

	static final String AGENCE = "12345", CODE = "code", PASSE = "secret";
	static ServeurRamq serveur;
	static File recus;
	/** a first run, without ordinateur_id.xml: it obtains the ids that the other runs copy */
	static File premier;
	/** the widgets of the last window, as "Class:text" */
	static List<String> fenetre;
	private static int tour;

	@BeforeClass
	public static void demarreServeur() throws Exception {
		if (serveur != null)
			return;
		recus = Files.createTempDirectory("recus").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		serveur = new ServeurRamq(port, AGENCE, CODE, PASSE, recus);
		serveur.start();
		System.setProperty("ramq.url", "http://127.0.0.1:" + port);
		premier = dossier();
		lance(premier, args("receptionerreur", "-test", "-verbose"));
	}

	/** a folder holding the ids obtained by the first run, activated this many days ago */
	static File avecIds(int jours) throws IOException {
		File d = dossier();
		String ids = lit(premier, "ordinateur_id.xml");
		Calendar date = Vfp.today();
		date.add(Calendar.DATE, -jours);
		FileUtils.write(new File(d, "ordinateur_id.xml"), ids.replace(Vfp.dtoc(Vfp.today()), Vfp.dtoc(date)), "ISO-8859-1");
		return d;
	}

	static Ordinateur_id ids(File dossier) throws Exception {
		try (FileReader r = new FileReader(new File(dossier, "ordinateur_id.xml"))) {
			return (Ordinateur_id) Unmarshaller.unmarshal(Ordinateur_id.class, r);
		}
	}

	interface Appel {
		void run() throws Exception;
	}

	/** Runs with the client pointed at this address instead of the stand-in. */
	static void avecUrl(String url, Appel appel) throws Exception {
		String avant = System.getProperty("ramq.url");
		System.setProperty("ramq.url", url);
		try {
			appel.run();
		} finally {
			System.setProperty("ramq.url", avant);
		}
	}

	static File dossier() throws IOException {
		return Files.createTempDirectory("travail").toFile();
	}

	static String[] args(String tache, String... autres) {
		List<String> l = new ArrayList<String>(List.of("-a", AGENCE, "-u", CODE, "-p", PASSE, "-t", tache));
		l.addAll(List.of(autres));
		return l.toArray(new String[0]);
	}

	/** Runs the client in this folder through ClientRamq.getInstance, returns what it printed. */
	static String lance(File dossier, String... args) throws Exception {
		return execute(false, () -> ClientRamq.getInstance(args, false, dossier.getPath() + File.separator));
	}

	static String execute(boolean annuler, Appel appel) throws Exception {
		Display display = Display.getDefault();
		int ceTour = ++tour;
		PrintStream out = System.out;
		ByteArrayOutputStream copie = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new TeeOutputStream(out, copie), true));
		fenetre = null;
		// Queued before the exchange thread starts, so the click comes before its first step.
		if (annuler)
			display.asyncExec(() -> ClientRamq.app.button.notifyListeners(SWT.Selection, new Event()));
		display.timerExec(100, new Runnable() {
			public void run() {
				ClientRamq app = ClientRamq.app;
				if (ceTour != tour || app == null || app.shell == null || app.shell.isDisposed())
					return;
				if (travaille()) {
					display.timerExec(100, this);
					return;
				}
				fenetre = new ArrayList<String>();
				textes(app.shell, fenetre);
				app.shell.close();
			}
		});
		try {
			appel.run();
			while (travaille())
				if (!display.readAndDispatch())
					Thread.sleep(20);
		} finally {
			System.setOut(out);
		}
		return copie.toString();
	}

	/** true until the client's threads have run (each starts the next before it ends) */
	static boolean travaille() {
		// not yet started: the window may dispatch this timer while it opens, before app.start()
		if (ClientRamq.app != null && ClientRamq.app.getState() != Thread.State.TERMINATED)
			return true;
		// one snapshot of the group, which holds each thread from its start() to its end (the map of
		// getAllStackTraces leaves out a thread that ends while it is made, as at a hand-over)
		Thread[] threads = new Thread[1000];
		int n = Thread.currentThread().getThreadGroup().enumerate(threads);
		for (int i = 0; i < n; i++)
			if (threads[i].getName().equals("doSoapExchangeThread") || threads[i].getName().equals("doitThread"))
				return true;
		return false;
	}

	private static void textes(Control c, List<String> l) {
		String texte = c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : "";
		l.add(c.getClass().getSimpleName() + ":" + texte);
		if (c instanceof Composite)
			for (Control enfant : ((Composite) c).getChildren())
				textes(enfant, l);
	}

	/** the files of this folder that this process still holds open */
	static List<String> ouverts(File dossier) throws IOException {
		List<String> l = new ArrayList<String>();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String cible = Files.readSymbolicLink(fd.toPath()).toString();
				if (cible.startsWith(dossier.getPath() + File.separator))
					l.add(cible);
			} catch (IOException e) {
				// closed while listed
			}
		}
		return l;
	}

	static String lit(File dossier, String nom) throws IOException {
		File f = new File(dossier, nom);
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.ISO_8859_1) : null;
	}
}
