/*
 * Stand-in for the RAMQ web services, which can't be had here: machine ids (ServGenerIdMachn,
 * ServActivIdMachn), batch sending (ServDestiDP), error reports (ServDestiFichErr) and account
 * statements (ServDestiEC). It serves the five WSDLs of src/main/resources on 127.0.0.1, at the
 * paths of the client's URLs, behind HTTP basic authentication (the agency's code and password, or
 * a confirmed machine id and its current password), and keeps its state in memory while it runs.
 * Refusals go in strErr or codeErreur as a list of messages:
 * <messages><message type="ERREUR" code="...">texte</message></messages>
 *
 * java -cp <classes and dependencies> serveur.ServeurRamq <port> <noAgence> <codeAgence> <passeAgence> <uploadFolder>
 * The client reaches it with -Dramq.url=http://127.0.0.1:<port>
 */
package serveur;

import ca.qc.gouv.ramq.dp.IServDestiDP;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiEC;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiFichErr;
import ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ;
import ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import opy1_servactividmachn_svc._1.IServActivIdMachn;
import opy1_servgeneridmachn_svc._1.IServGenerIdMachn;

/**
 * Requests are served one at a time on the HttpServer's own thread, so the state needs no lock.
 */
public class ServeurRamq
{
	private static final String OPX = "/tip/OP/OPX_GereEchgInfoPaimt/OPX1_ServTranfMsgFich_svc/";
	private static final String OPY = "/TIP/OP/OPY_InscSuspAgenc/";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final int port;
	private final String noAgence, codeAgence, passeAgence;
	private final File dossier;
	private final SecureRandom hasard = new SecureRandom();
	/** Confirmed machine ids and their current passwords. */
	private final Map<String, String> machines = new HashMap<>();
	/** Passwords waiting for confirmation: a new machine's, or a confirmed machine's next one. */
	private final Map<String, String> enAttente = new HashMap<>();
	private final Set<String> echangesOuverts = new HashSet<>();
	private final List<Envoi> envois = new ArrayList<>();
	/** Acknowledgement of each demanderLot not yet correlated, with its kind (ER or EC). */
	private final Map<String, String> demandes = new HashMap<>();
	private int compteur;
	private HttpServer serveur;

	private static class Envoi
	{
		String noEchg, accRec, nom, date;
		int taille;
		List<String> entrees;
		boolean correle;
	}

	public static void main(String[] args) throws IOException
	{
		new ServeurRamq(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4])).start();
		System.out.println("Serveur RAMQ de remplacement à l'écoute sur http://127.0.0.1:" + args[0]);
	}

	public ServeurRamq(int port, String noAgence, String codeAgence, String passeAgence, File dossier)
	{
		this.port = port;
		this.noAgence = noAgence;
		this.codeAgence = codeAgence;
		this.passeAgence = passeAgence;
		this.dossier = dossier;
	}

	public void start() throws IOException
	{
		dossier.mkdirs();
		serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		publie(OPX + "ServDestiDP.svc", new DestiDP());
		publie(OPX + "ServDestiFichErr.svc", new DestiFichErr());
		publie(OPX + "ServDestiEC.svc", new DestiEC());
		publie(OPY + "OPY1_ServGenerIdMachn_svc/ServGenerIdMachn.svc", new GenerIdMachn());
		publie(OPY + "OPY1_ServActivIdMachn_svc/ServActivIdMachn.svc", new ActivIdMachn());
		serveur.start();
	}

	private void publie(String chemin, Object service)
	{
		HttpContext contexte = serveur.createContext(chemin);
		contexte.setAuthenticator(new BasicAuthenticator("RAMQ")
		{
			public boolean checkCredentials(String user, String passe)
			{
				return (codeAgence.equals(user) && passeAgence.equals(passe)) || passe.equals(machines.get(user));
			}
		});
		Endpoint.create(service).publish(contexte);
	}

	static String message(String type, String code, String texte)
	{
		return "<messages><message type=\"" + type + "\" code=\"" + code + "\">" + texte + "</message></messages>";
	}

	private String nouveauNumero()
	{
		return String.format("%08d", ++compteur);
	}

	private String aleatoire(int longueur)
	{
		String lettres = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < longueur; i++)
			sb.append(lettres.charAt(hasard.nextInt(lettres.length())));
		return sb.toString();
	}

	private static String valeur(JAXBElement<String> element)
	{
		return element == null ? null : element.getValue();
	}

	/** The names of the entries of a ZIP, or null when the bytes are no readable ZIP. */
	private static List<String> entrees(byte[] zip)
	{
		List<String> noms = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				noms.add(e.getName());
		}
		catch (IOException e)
		{
			return null;
		}
		return noms.isEmpty() ? null : noms;
	}

	private static boolean estFichCtrl(String nom)
	{
		return nom.equalsIgnoreCase("fich_ctrl.xml");
	}

	private static long nbLots(Envoi envoi)
	{
		return envoi.entrees.stream().filter(n -> n.toLowerCase().endsWith(".xml") && !estFichCtrl(n)).count();
	}

	/** Error report: each file received, and what is wrong with it. */
	private String rapportErreurs()
	{
		StringBuilder sb = new StringBuilder("Rapport d'erreurs de l'agence " + noAgence + " produit le "
				+ LocalDateTime.now().format(DATE) + "\r\n");
		if (envois.isEmpty())
			sb.append("Aucun fichier reçu.\r\n");
		for (Envoi envoi : envois)
		{
			sb.append("Fichier " + envoi.nom + " (échange " + envoi.noEchg + ", accusé " + envoi.accRec + ") reçu le "
					+ envoi.date + ", " + envoi.taille + " octets : ");
			List<String> erreurs = new ArrayList<>();
			if (envoi.entrees.stream().noneMatch(ServeurRamq::estFichCtrl))
				erreurs.add("fich_ctrl.xml absent");
			if (nbLots(envoi) == 0)
				erreurs.add("aucun lot XML");
			if (!envoi.correle)
				erreurs.add("envoi non confirmé par correllerEnvoyer");
			sb.append(erreurs.isEmpty() ? "aucune erreur" : "ERREUR " + String.join(", ", erreurs)).append(".\r\n");
		}
		return sb.toString();
	}

	/** Account statement: the files received, their lots and sizes, and the totals. */
	private String etatDeCompte()
	{
		StringBuilder sb = new StringBuilder("État de compte de l'agence " + noAgence + " au "
				+ LocalDateTime.now().format(DATE) + "\r\n");
		long lots = 0, octets = 0;
		for (Envoi envoi : envois)
		{
			sb.append(envoi.date + "  " + envoi.nom + "  " + nbLots(envoi) + " lot(s)  " + envoi.taille + " octets  "
					+ (envoi.correle ? "confirmé" : "non confirmé") + "\r\n");
			lots += nbLots(envoi);
			octets += envoi.taille;
		}
		sb.append("Total : " + envois.size() + " fichier(s), " + lots + " lot(s), " + octets + " octets.\r\n");
		return sb.toString();
	}

	/** demanderLot of both reception services: kind ER (error report) or EC (account statement). */
	private String demanderLot(String genre, Holder<EnteteRAMQ> entete, Holder<byte[]> objRetour,
			Holder<String> nomFichier, Holder<String> accRec)
	{
		if (!noAgence.equals(valeur(entete.value.getIdEntIntvnEchg())))
			return message("ERREUR", "AGENCE", "Agence inconnue.");
		ObjectFactory factory = new ObjectFactory();
		String noEchg = nouveauNumero();
		entete.value.setNoEchgFich(factory.createEnteteRAMQNoEchgFich(noEchg));
		entete.value.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich("TRANSMIS"));
		nomFichier.value = new File(nomFichier.value).getName();
		String texte = genre.equals("ER") ? rapportErreurs() : etatDeCompte();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry(nomFichier.value.replaceFirst("(?i)\\.zip$", "") + ".TXT"));
			out.write(texte.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		objRetour.value = zip.toByteArray();
		accRec.value = "AR" + nouveauNumero();
		demandes.put(accRec.value, genre);
		return "";
	}

	private String correllerDemander(String genre, String accRec, Holder<EnteteRAMQ> entete)
	{
		if (accRec == null || !genre.equals(demandes.remove(accRec)))
			return message("ERREUR", "ACCUSE", "Accusé de réception inconnu.");
		entete.value.setEtatEchgFich(new ObjectFactory().createEnteteRAMQEtatEchgFich("TERMINE"));
		return "";
	}

	@WebService(endpointInterface = "ca.qc.gouv.ramq.dp.IServDestiDP", serviceName = "ServDestiDP",
			portName = "BasicHttpBinding_IServDestiDP", targetNamespace = "http://ramq.gouv.qc.ca/dp",
			wsdlLocation = "servdestidp.wsdl")
	public class DestiDP implements IServDestiDP
	{
		private final ca.qc.gouv.ramq.dp.ObjectFactory factory = new ca.qc.gouv.ramq.dp.ObjectFactory();

		public void initierEnvoi(Holder<ca.qc.gouv.ramq.dp.EnteteRAMQ> entete, Holder<String> strErr)
		{
			if (!noAgence.equals(valeur(entete.value.getIdEntIntvnEchg())))
			{
				strErr.value = message("ERREUR", "AGENCE", "Agence inconnue.");
				return;
			}
			String noEchg = nouveauNumero();
			echangesOuverts.add(noEchg);
			entete.value.setNoEchgFich(factory.createEnteteRAMQNoEchgFich(noEchg));
			entete.value.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich("OUVERT"));
			strErr.value = "";
		}

		public void envoyerLotFichier(String typeFichier, String nomFichier, byte[] fichier, Holder<String> accRec,
				Holder<ca.qc.gouv.ramq.dp.EnteteRAMQ> entete, Holder<String> strErr)
		{
			String noEchg = valeur(entete.value.getNoEchgFich());
			String nom = nomFichier == null ? "" : new File(nomFichier).getName();
			List<String> entrees = fichier == null ? null : entrees(fichier);
			if (!echangesOuverts.contains(noEchg))
				strErr.value = message("ERREUR", "ECHANGE", "Aucun échange ouvert sous ce numéro : appelez d'abord initierEnvoi.");
			else if (nom.isEmpty() || entrees == null)
				strErr.value = message("ERREUR", "FICHIER", "Le fichier reçu est absent ou n'est pas un ZIP lisible.");
			else
			{
				try
				{
					Files.write(new File(dossier, nom).toPath(), fichier);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
				echangesOuverts.remove(noEchg);
				Envoi envoi = new Envoi();
				envoi.noEchg = noEchg;
				envoi.accRec = "AR" + nouveauNumero();
				envoi.nom = nom;
				envoi.date = LocalDateTime.now().format(DATE);
				envoi.taille = fichier.length;
				envoi.entrees = entrees;
				envois.add(envoi);
				accRec.value = envoi.accRec;
				entete.value.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich("RECU"));
				strErr.value = "";
			}
		}

		public void correllerEnvoyer(String accRec, Holder<ca.qc.gouv.ramq.dp.EnteteRAMQ> entete, Holder<String> strErr)
		{
			String noEchg = valeur(entete.value.getNoEchgFich());
			strErr.value = message("ERREUR", "ACCUSE", "Accusé de réception inconnu pour cet échange.");
			for (Envoi envoi : envois)
			{
				if (envoi.accRec.equals(accRec) && envoi.noEchg.equals(noEchg))
				{
					envoi.correle = true;
					entete.value.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich("TERMINE"));
					strErr.value = "";
				}
			}
		}
	}

	@WebService(endpointInterface = "ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiFichErr",
			serviceName = "ServDestiFichErr", portName = "BasicHttpBinding_IServDestiFichErr",
			targetNamespace = "http://ramq.gouv.qc.ca/OPX1_ServTranfMsgFich_svc/1", wsdlLocation = "servdestificherr.wsdl")
	public class DestiFichErr implements IServDestiFichErr
	{
		public void demanderLot(Holder<EnteteRAMQ> entete, String typeFichier, Holder<byte[]> objRetour,
				Holder<String> nomFichier, Holder<String> accRec, Holder<String> strErr)
		{
			strErr.value = ServeurRamq.this.demanderLot("ER", entete, objRetour, nomFichier, accRec);
		}

		public void correllerDemander(String accRec, Holder<EnteteRAMQ> entete, Holder<String> strErr)
		{
			strErr.value = ServeurRamq.this.correllerDemander("ER", accRec, entete);
		}
	}

	@WebService(endpointInterface = "ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiEC",
			serviceName = "ServDestiEC", portName = "BasicHttpBinding_IServDestiEC",
			targetNamespace = "http://ramq.gouv.qc.ca/OPX1_ServTranfMsgFich_svc/1", wsdlLocation = "servdestiec.wsdl")
	public class DestiEC implements IServDestiEC
	{
		public void demanderLot(Holder<EnteteRAMQ> entete, String typeFichier, Holder<byte[]> objRetour,
				Holder<String> nomFichier, Holder<String> accRec, Holder<String> strErr)
		{
			strErr.value = ServeurRamq.this.demanderLot("EC", entete, objRetour, nomFichier, accRec);
		}

		public void correllerDemander(String accRec, Holder<EnteteRAMQ> entete, Holder<String> strErr)
		{
			strErr.value = ServeurRamq.this.correllerDemander("EC", accRec, entete);
		}
	}

	@WebService(endpointInterface = "opy1_servgeneridmachn_svc._1.IServGenerIdMachn", serviceName = "ServGenerIdMachn",
			portName = "BasicHttpBinding_IServGenerIdMachn", targetNamespace = "urn:OPY1_ServGenerIdMachn_svc/1",
			wsdlLocation = "servgenereridmachn.wsdl")
	public class GenerIdMachn implements IServGenerIdMachn
	{
		public void genererIDMachine(Holder<String> codeErreur, String no, String code, String passe,
				Holder<String> strIDMachine, Holder<String> strMotDePasseMachine)
		{
			strIDMachine.value = "";
			strMotDePasseMachine.value = "";
			codeErreur.value = message("ERREUR", "AGENCE", "Agence inconnue ou code et mot de passe de l'agence invalides.");
			if (noAgence.equals(no) && codeAgence.equals(code) && passeAgence.equals(passe))
			{
				strIDMachine.value = "M" + aleatoire(9);
				strMotDePasseMachine.value = aleatoire(12);
				enAttente.put(strIDMachine.value, strMotDePasseMachine.value);
				codeErreur.value = "";
			}
		}

		public void confirmerGenerationIDMachine(Holder<String> codeErreur, String no, String idMachine,
				String motDePasseMachine)
		{
			codeErreur.value = message("ERREUR", "MACHINE", "Identifiant de machine ou mot de passe inconnu.");
			if (noAgence.equals(no) && !machines.containsKey(idMachine) && motDePasseMachine != null
					&& motDePasseMachine.equals(enAttente.get(idMachine)))
			{
				machines.put(idMachine, enAttente.remove(idMachine));
				codeErreur.value = "";
			}
		}
	}

	@WebService(endpointInterface = "opy1_servactividmachn_svc._1.IServActivIdMachn", serviceName = "ServActivIdMachn",
			portName = "BasicHttpBinding_IServActivIdMachn", targetNamespace = "urn:OPY1_ServActivIdMachn_svc/1",
			wsdlLocation = "servactividmachn.wsdl")
	public class ActivIdMachn implements IServActivIdMachn
	{
		public void activerIDMachine(Holder<String> codeErreur, String no, String idMachine, String ancienMotDePasse,
				Holder<String> nouveauMotDePasse)
		{
			nouveauMotDePasse.value = "";
			codeErreur.value = message("ERREUR", "MACHINE", "Identifiant de machine ou mot de passe inconnu.");
			if (noAgence.equals(no) && ancienMotDePasse != null && ancienMotDePasse.equals(machines.get(idMachine)))
			{
				nouveauMotDePasse.value = aleatoire(12);
				enAttente.put(idMachine, nouveauMotDePasse.value);
				codeErreur.value = message("INFO", "ACTIVATION", "Le nouveau mot de passe entre en vigueur à la confirmation.");
			}
		}

		public void confirmerActivationIdMachine(Holder<String> codeErreur, String no, String idMachine,
				String ancienMotDePasse, String nouveauMotDePasse)
		{
			codeErreur.value = message("ERREUR", "MACHINE", "Identifiant de machine, mot de passe ou nouveau mot de passe inconnu.");
			if (noAgence.equals(no) && ancienMotDePasse != null && ancienMotDePasse.equals(machines.get(idMachine))
					&& nouveauMotDePasse != null && nouveauMotDePasse.equals(enAttente.get(idMachine)))
			{
				machines.put(idMachine, enAttente.remove(idMachine));
				codeErreur.value = "";
			}
		}
	}
}
