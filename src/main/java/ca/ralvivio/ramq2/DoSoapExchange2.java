/*
 * Runs one exchange with remote SOAP web services, driven by command-line arguments, on a
 * background thread. run starts a second thread that calls doIt, which parses the arguments into
 * the shared ClientRamq object and validates them. doIt then gets machine credentials, either from
 * the id file or through doGenererId, and dispatches on the task to doEnvoiLot, doReceptionErreur,
 * doReceptionEtat, doGenererId or doActiverId. Each of those builds a JAX-WS port, points it at
 * its endpoint with setDestHeaderAndEndpoint, calls the service operations in a fixed order and
 * records its steps as Log entries in the shared LogComm. Progress text and bar changes go to the
 * UI thread through ClientRamq.display.syncExec, and static ClientRamq fields such as contextStr,
 * suppContextStr, zipFileName and pbSelectionTask carry state between the steps.
 */
package ca.ralvivio.ramq2;

import static ca.ralvivio.utilClientRamq.Infodata_util.getString;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.util1.JoinList;
import ca.ralvivio.utilClientRamq.CommandLineOptions;
import ca.ralvivio.utilClientRamq.Vfp;
import ca.ralvivio.utilClientRamq.ZipUnzip;
import ca.qc.gouv.ramq.dp.EnteteRAMQ;
import ca.qc.gouv.ramq.dp.IServDestiDP;
import ca.qc.gouv.ramq.dp.IServDestiDPCorrellerEnvoyerExceptionRamqFaultFaultMessage;
import ca.qc.gouv.ramq.dp.IServDestiDPEnvoyerLotFichierExceptionRamqFaultFaultMessage;
import ca.qc.gouv.ramq.dp.ObjectFactory;
import ca.qc.gouv.ramq.dp.ServDestiDP;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiEC;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiECCorrellerDemanderExceptionRamqFaultFaultMessage;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiFichErr;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.IServDestiFichErrCorrellerDemanderExceptionRamqFaultFaultMessage;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.ServDestiEC;
import ca.qc.gouv.ramq.opx1_servtranfmsgfich_svc._1.ServDestiFichErr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import opy1_servactividmachn_svc._1.IServActivIdMachn;
import opy1_servactividmachn_svc._1.IServActivIdMachnConfirmerActivationIdMachineExceptionRamqIntrnFaultFaultMessage;
import opy1_servactividmachn_svc._1.ServActivIdMachn;

import opy1_servgeneridmachn_svc._1.IServGenerIdMachn;
import opy1_servgeneridmachn_svc._1.IServGenerIdMachnConfirmerGenerationIDMachineExceptionRamqIntrnFaultFaultMessage;
import opy1_servgeneridmachn_svc._1.ServGenerIdMachn;

import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Extends Thread only to move the work off the caller: run hands it to a further thread, and every
 * other method works through the shared app object.
 */
public class DoSoapExchange2 extends Thread
{
	/**
	 * Shared application state: the exchange methods read credentials, the task, flags and the
	 * progress bar from it and write results such as gotIds, nErrCount and the argument array back
	 * into it.
	 */
	final ClientRamq app;
  
  class Reponse
  {
    int rep = -1;
    public void setRep(int r) { rep = r; }
    public int getRep() { return rep; }
  }
  Reponse answerConn;
  
  
  /**
   * The arguments are stored in app.fArgs rather than in this object, so constructing a new
   * exchange on the same app replaces the arguments any earlier exchange would parse.
   */
  public DoSoapExchange2(ClientRamq app, String[] args, String threadName)
  {
    super(threadName);
    this.app = app;
    this.app.fArgs = args;
  }
  
  public void run()
  {
    // run returns as soon as this inner thread is started; the real work happens in doIt, which is
    // synchronized, so two calls to doIt on the same instance run one after the other.
    Thread doItThread = new Thread("doitThread")
    {
      public void run()
      {
        doIt();
      }
    };
   
    doItThread.start();
  }
  public synchronized void doIt() 
  {
	answerConn = new Reponse();
	// The shared static progress counter is advanced before the first UI update so the bar moves
	// past its previous position.
	ClientRamq.pbSelectionTask++;
    // syncExec blocks this worker thread until the Runnable has run on the display thread; the
    // three guards make it return quietly when the app, its progress bar, or a disposed bar is no
    // longer there.
    ClientRamq.display.syncExec( new Runnable() 
    { 
    	public void run() 
    	{ 
    		if ( app == null )
    			return;
    		if ( app.getProgressBar() == null )
    			return;
    		if ( app.getProgressBar().isDisposed() )
    			return;
    		app.setTaskTexte(getString("DoSoapExchange.client_service_web"));
    		app.setSubTaskTexte(getString("DoSoapExchange.Check_internet_connexion"));
    		app.getProgressBar().setSelection(ClientRamq.pbSelectionTask); 
    	} 
    } );

	CommandLineOptions cOpts = new CommandLineOptions();
	String desc;
	desc = getString("ClientRamq.no_agence_desc");
	cOpts.addFlag("a", "Num\ufffdro_Agence", desc, false);
	desc = getString("ClientRamq.user_agence_desc");
	cOpts.addFlag("u", "User_Agence", desc, false);
	desc = getString("ClientRamq.mp_agence_desc");
	cOpts.addFlag("p", "Mot_de_passe", desc, false);
	desc = getString("ClientRamq.task_desc");
	cOpts.addFlag("t", "( domodpswd | envoilot | receptionerreur | receptionetat | genererid | activerid )", desc, false);
	desc = getString("ClientRamq.task_lot");
	cOpts.addFlag("l", "( act | rmx | sal | vac | den )", desc, false);
	desc = getString("ClientRamq.line_sep_desc");
	cOpts.addFlag( "line-separator", "( unix | mac | win)", desc, true);
	desc = getString("DoSoapExchange.changement_mot_passe_tipi");
	cOpts.addFlag( "modpswd", "", desc, true);
	desc = getString("ClientRamq.clean_desc");
	cOpts.addFlag( "clean", "", desc, true);
	desc = getString("ClientRamq.help_desc");
	cOpts.addFlag( "h", "", desc, true);
	desc = getString("ClientRamq.verbose_desc");
	cOpts.addFlag( "verbose", "", desc, true);
	desc = getString("ClientRamq.devel_desc");
	cOpts.addFlag( "devel", "", desc, true);
	desc = getString("ClientRamq.debug_desc");
	cOpts.addFlag( "debug", "", desc, true);
	desc = getString("Mode TEST de simulation");
	cOpts.addFlag( "test", "", desc, true);

	// Options not given on the command line come back as null from getProperty, which the checks
	// below rely on.
	Properties options = cOpts.getOptions(app.fArgs);

	// Help is printed and the method returns before any result file, done.txt or endSoapExchange
	// call is produced.
	if (options.getProperty("h") != null) 
	{
	  PrintWriter pw = new PrintWriter(System.out, true);
	  cOpts.printHelp(pw);
	  pw.flush();
	  return;
	}
    Vfp.deleteFile(ClientRamq.RESULTXML);
	// StringUtils.trim returns null for null, so a missing -a, -u, -p or -t stays null and is
	// caught by the completeness check below.
	app.noAgence = StringUtils.trim(options.getProperty("a"));
	app.codeAgence = StringUtils.trim(options.getProperty("u"));
	app.passeAgence = StringUtils.trim(options.getProperty("p"));
	app.fonction = StringUtils.trim(options.getProperty("t"));
	// With no -l option typeLot is the empty string, which doEnvoiLot later rejects.
	if ( options.getProperty("l") != null )
		app.typeLot = (options.getProperty("l")).trim();
	else 
		app.typeLot = "";
	// Boolean switches are true when the option is present at all, whatever value it carries.
	ClientRamq.lineSepStyle = options.getProperty("line-separator");
	ClientRamq.clean = options.getProperty("clean") != null;
	app.devel = options.getProperty("devel") != null;
	app.verbose = options.getProperty("verbose") != null;
	ClientRamq.debug = options.getProperty("debug") != null;
	// for debug - if we want to test...
	app.test = options.getProperty("test") != null;
	// These are process-wide defaults of commons-httpclient, so they apply to every client of that
	// library created later in this JVM, not only to this exchange.
	DefaultHttpParams.getDefaultParams().setParameter("http.protocol.cookie-policy", "compatibility");
	DefaultHttpParams.getDefaultParams().setParameter("http.protocol.single-cookie-header", true); 

	// Both are reset for each run: doActiverId uses nErrCount to allow a single retry, and
	// doEnvoiLot relies on zipFileName starting empty.
	app.nErrCount = 0;
	ClientRamq.zipFileName = "";
	// Example: with -a and -p missing, itemsManquant becomes items_noagence followed by
	// items_mpagence; the result file names them, done.txt receives ERROR, and the method returns
	// without calling endSoapExchange.
	if (app.noAgence == null || app.codeAgence == null || app.passeAgence == null || app.fonction == null) 
	{
		String itemsManquant = "";
		if (app.noAgence == null) 
		{
			itemsManquant += getString("ClientRamq.items_noagence");
		}
		if (app.codeAgence == null) 
		{
			itemsManquant += getString("ClientRamq.items_codeagence");
		}
		if (app.passeAgence == null) 
		{
			itemsManquant += getString("ClientRamq.items_mpagence");
		}
		if (app.fonction == null)
		{
			itemsManquant += getString("ClientRamq.items_task");
		}
		app.createResultFile("FMED-Client RAMQ" + 
				getString("ClientRamq.param_main_incomplets"),
				getString("ClientRamq.veuillez_spec_bons_param") +
				itemsManquant + ".", false);
		Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR");
		return;
	}
	// matches needs the whole string to fit, so a value such as envoilot2 is rejected; domodpswd
	// passes this check but no branch below dispatches it, so for it only the credential step runs
	// before endSoapExchange.
	if (!app.fonction.matches("(domodpswd|envoilot|receptionerreur|receptionetat|genererid|activerid)")) 
	{
		System.out.println("FMED-Client RAMQ");
		PrintWriter pw = new PrintWriter(System.out);
		cOpts.printUsage(pw);
		app.createResultFile("FMED-Client RAMQ" + 
				getString("ClientRamq.taks_non_valid"),
				getString("ClientRamq.veuillez_preciser_task") +
				app.fonction + getString("ClientRamq.recu"), false);
		Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR");
		return;
	}
	// Without -line-separator, or with a value other than win, unix or mac, ClientRamq.lineSep
	// keeps whatever value it already had.
	if ( ClientRamq.lineSepStyle != null )
	{
		if ( "win".equals( ClientRamq.lineSepStyle) )
			ClientRamq.lineSep = "\r\n";
		else if ( "unix".equals(ClientRamq.lineSepStyle) )
			ClientRamq.lineSep = "\n";
		else if ( "mac".equals(ClientRamq.lineSepStyle))
			ClientRamq.lineSep = "\r";
	}
	
//	 On set la phase de progression 
	ClientRamq.display.syncExec( new Runnable() 
	{ 
		public void run() 
		{ 
			app.setSubTaskTexte(getString("DoSoapExchange.check_certificat"));
			// The post-increment shows the counter's current value and then advances it for the
			// next step.
			if ( !app.getProgressBar().isDisposed() )
				app.getProgressBar().setSelection(ClientRamq.pbSelectionTask++); 
		} 
	} );

	LogComm logComm = ClientRamq.logComm;
	Log log = null;
	boolean success = true;
	File fileExist = new File(ClientRamq.ORDIDFILENAME);
	
	// When the id file exists its credentials are tried first; generation is the fallback when
	// they cannot be read, and both failure paths log the same error entry and show the log.
	if ( fileExist.exists() ) 
	{
		success = app.getIdsFromXml(logComm);
		if (success) {
			// gotIds makes setDestHeaderAndEndpoint switch from the agency code and password to
			// the machine id and password; it is set only after success, so the generation request
			// made from here is sent with the agency credentials.
			app.gotIds = true;
		}
		else
		{
			success = doGenererId(logComm);
			if ( success )
				app.gotIds = true;
			else
			{
				log = logComm.addLog();
				log.setAction("ERREUR");
				log.setContexte(getString("ClientRamq.generer_id_machine_mp"));
				log.setMessage(getString("ClientRamq.err_proc_voir_logs"));
				app.showLog(logComm);
			}
		}
	}
	else
	{
		// Il faut generer un id...
		success = doGenererId(logComm);
		if ( success )
			app.gotIds = true;
		else
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(getString("ClientRamq.generer_id_machine_mp"));
			log.setMessage(getString("ClientRamq.err_proc_voir_logs"));
			app.showLog(logComm);
		}
	}
	// The task is dispatched only when credentials were obtained; otherwise success stays false
	// and goes straight to endSoapExchange.
	if (success) 
	{
		int lAddToProgressBar = 0;
		// Activation adds steps to the bar before the task itself; example: envoilot with
		// mustActivateId true gets a maximum of 40 + 12 = 52, while activerid keeps 20 because
		// activation is the task.
		if ( app.mustActivateId && !app.fonction.equals("activerid") )
			lAddToProgressBar = 12;
		
		if (app.fonction.equals("envoilot")) 
		{
			app.maximumProgressBar = 40 + lAddToProgressBar;
	    ClientRamq.display.syncExec( new Runnable() 
	    { 
	    	public void run() 
	    	{ 
	    		if ( app.stopAll || app.getProgressBar().isDisposed() )
	    			return;
	    		app.getProgressBar().setMaximum(app.maximumProgressBar); 
	    	} 
	    } );
			success = doEnvoiLot(logComm);
			// With -clean the generated zip is deleted after the send attempt whether it succeeded
			// or not; the empty-name check skips it when no zip was produced.
			if ( ClientRamq.clean && !ClientRamq.zipFileName.equals(""))
				Vfp.deleteFile(ClientRamq.zipFileName);
		}
		else if (app.fonction.equals("receptionerreur")) 
		{
			app.maximumProgressBar = 25 + lAddToProgressBar;
      ClientRamq.display.syncExec( new Runnable() 
      { 
      	public void run() 
      	{ 
      		if ( app.stopAll || app.getProgressBar().isDisposed() )
      			return;
      		app.getProgressBar().setMaximum(app.maximumProgressBar); 
      	} 
      } );
			success = doReceptionErreur(logComm);
		}
		else if (app.fonction.equals("receptionetat")) 
		{
			app.maximumProgressBar = 25 + lAddToProgressBar;
      ClientRamq.display.syncExec( new Runnable() 
      { 
      	public void run() 
      	{ 
      		if ( app.stopAll || app.getProgressBar().isDisposed() )
      			return;
      		app.getProgressBar().setMaximum(app.maximumProgressBar); 
      	} 
      } );
			success = doReceptionEtat(logComm);
		}
		else if (app.fonction.equals("genererid")) 
		{
			// By the time this branch runs, gotIds is already true from the credential step above,
			// so this generation request is authenticated with the machine id rather than the
			// agency code.
			app.maximumProgressBar = 20 + lAddToProgressBar;
      ClientRamq.display.syncExec( new Runnable() 
      { 
      	public void run() 
      	{ 
      		if ( app.stopAll || app.getProgressBar().isDisposed() )
      			return;
      		app.getProgressBar().setMaximum(app.maximumProgressBar); 
      	} 
      } );
			success = doGenererId(logComm);
		}
		else if (app.fonction.equals("activerid")) 
		{
			app.maximumProgressBar = 20;
      ClientRamq.display.syncExec( new Runnable() 
      { 
      	public void run() 
      	{ 
      		if ( app.stopAll || app.getProgressBar().isDisposed() )
      			return;
      		app.getProgressBar().setMaximum(app.maximumProgressBar); 
      	} 
      } );
			success = doActiverId(logComm);
		}
	}
	// Reached for every run that passed validation; the early returns above for help, missing
	// parameters or an invalid task never call endSoapExchange.
	app.endSoapExchange(success);
  }
  	
	/**
	 * 1. Transfert DBF XML
	 * 2. initierEnvoi
	 * 3. envoyerLotFichier
	 * 4. correllerEnvoyer
	 */
	public boolean doEnvoiLot(LogComm logComm) 
	{
		// When the machine id must be activated, activation runs first and its failure stops the
		// send before any file is built.
		if ( app.mustActivateId )
		{
			if ( !doActiverId(logComm) )
				return false;
		}
    ClientRamq.display.syncExec( new Runnable() 
	    { 
	    	public void run() 
	    	{ 
	    		app.setTaskTexte(getString("DoSoapExchange.envoi_lot"));
	    	} 
	    } );
	    
		boolean bError = false;
		Log log = null;

		//=====================================================
		// 1. Fait le Transfert DBF

		if (app.nErrCount == 0) 
		{
			if ( app.typeLot.equals("act") )
			{
				ClientRamq.zipFileName  = DBFtoXMLActes.doit(logComm);
			}
			else if ( app.typeLot.equals("rmx") )
			{
				ClientRamq.zipFileName  = DBFtoXMLRmx.doit(logComm);
			}
			else if ( app.typeLot.equals("sal") )
			{
				ClientRamq.zipFileName  = DBFtoXMLSal.doit(logComm);
			}
			else if ( app.typeLot.equals("vac") )
			{
				ClientRamq.zipFileName  = DBFtoXMLVac.doit(logComm);
			}
			else
			{
				// Any other lot type, including den or the empty string, returns false here
				// without adding a log entry.
				return false;
			}
		}
		// An empty zip name is taken as failure of the DBFtoXML step, whose own entries are
		// already in the log.
		if (ClientRamq.zipFileName.equals("")) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(getString("ClientRamq.generer_xml_des_lots"));
			log.setMessage(getString("ClientRamq.err_transfert_ds_xml_voir_logs"));
			app.showLog(logComm);
			return false;
		}

		//=====================================================
		// 2. initierEnvoi

		ClientRamq.contextStr = getString("ClientRamq.initier_envoi");
		// The WSDL comes from the classpath, but the address written into it is replaced by the
		// endpoint set in setDestHeaderAndEndpoint.
		URL url = DoSoapExchange2.class.getClassLoader().getResource("servdestidp.wsdl");
		ServDestiDP service = new ServDestiDP(url);
		IServDestiDP dest = null;
		try 
		{
			dest = service.getBasicHttpBindingIServDestiDP();
			String prodUrl = "https://www4.prod.ramq.gouv.qc.ca/tip/OP/OPX_GereEchgInfoPaimt/OPX1_ServTranfMsgFich_svc/ServDestiDP.svc";
			setDestHeaderAndEndpoint((BindingProvider) dest, prodUrl);
		} 
		catch (Exception e) 
		{
			// Exceptions whose message contains Read timed out are kept out of the plugin warning
			// log and recorded only as a LogComm entry.
			if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "ServiceException": e.getMessage());
			if ( ClientRamq.debug )
				e.printStackTrace();
			return false;
		}

		ObjectFactory factory = new ObjectFactory();
		EnteteRAMQ entete = getEnteteRamq(factory);

		// The holder is both input and output: initierEnvoi fills the exchange number into the
		// header, and the same holder is passed to envoyerLotFichier and correllerEnvoyer so later
		// calls carry that number.
		Holder<EnteteRAMQ> hEnteteRAMQ = new Holder<EnteteRAMQ>(entete); 
		Holder<String> strErr = new Holder<String>();
		
		try 
		{
			dest.initierEnvoi(hEnteteRAMQ, strErr);
		} 
		catch (Exception e) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.ERRDIST_SOAP);
			log.setMessage(e.getMessage() == null ? "RemoteException"
					: "RemoteException : " + e.getMessage());
			// The message is classified only when it is present and no retry has happened yet: a
			// 401 writes the result file and ERROR to done.txt, a 302 adds the entry from
			// error302LogEvent, and a certificate or SSL handshake failure adds a certificate
			// entry; other cases become plugin warnings.
			if (e.getMessage() != null && app.nErrCount < 1 ) 
			{
				if (e.getMessage().indexOf("No trusted certificate") == -1
						&& e.getMessage().indexOf("SSLHandshakeException") == -1) 
				{
					if (e.getMessage().indexOf("401") != -1) 
					{
						log = logComm.addLog();
						log.setAction("ERREUR (401)");
						log.setContexte(ClientRamq.contextStr);
						log.setMessage(getString("DoSoapExchange.bad_pswd_do_mod_pswd"));
						if ( app.nErrCount < 1)
						{
							app.createResultFile("FMED-Client RAMQ" + 
									getString("DoSoapExchange.Verifier_code_passe_tipi"),  
									getString("DoSoapExchange.echec_connexion"), false);
							Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR");
							return false;
						}
					}
					else if (e.getMessage().indexOf("302") != -1) 
					{
						error302LogEvent(logComm);
						return false;
					}
					else
					{
						if ( e.getMessage().indexOf("Read timed out") == -1)
							ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					}
				} 
				else 
				{
					log = logComm.addLog();
					log.setAction("ERREURNo trusted certificate");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e.getMessage());
					if ( ClientRamq.debug )
						e.printStackTrace();
				}
			}
			else
			{
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
				
			}
			// Every failure of initierEnvoi ends the send here, whichever branch above logged it.
			return false;
		}
		
		// The call counts as failed when the service returned any error text or left the exchange
		// number empty; example: no error text and an empty number logs the
		// Aucun_nodchg_err_service_web message.
		if (!StringUtils.isEmpty(strErr.value) || StringUtils.isEmpty(hEnteteRAMQ.value.getNoEchgFich().getValue())) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr);
			log.setMessage(strErr.value == null || strErr.value.trim().length() == 0 ? getString("DoSoapExchange.Aucun_nodchg_err_service_web")
					: strErr.value);
			return false;
		}
		// A RESULTAT entry with only the context marks that initierEnvoi succeeded.
		log = logComm.addLog();
		log.setAction("RESULTAT");
		log.setContexte(ClientRamq.contextStr);

		//=====================================================
		// 3. envoyerLotFichier
		strErr = new Holder<String>();
		String typeFichier = "01";
		Holder<String> accRec = new Holder<String>();
		accRec.value = "";
		// The name sent to the service comes from Vfp.strTran applied to the zip path with
		// CLIENTRAMQPATH and an empty string.
		String nomFichier = Vfp.strTran(ClientRamq.zipFileName, ClientRamq.CLIENTRAMQPATH, "");
		File file = new File(ClientRamq.zipFileName);
		byte[] fBytes = null;
		try 
		{
			// On IOException only a stack trace is printed; fBytes stays null and is still passed
			// to envoyerLotFichier.
			fBytes = FileUtils.readFileToByteArray(file);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		ClientRamq.suppContextStr = getString("ClientRamq.envoyer_lot");
		try 
		{
			// accRec receives the acknowledgement number, which correllerEnvoyer needs; strErr
			// receives the service's error text.
			dest.envoyerLotFichier(typeFichier, nomFichier, fBytes, accRec, hEnteteRAMQ, strErr);
		} 
		catch (IServDestiDPEnvoyerLotFichierExceptionRamqFaultFaultMessage e) 
		{
			if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "RemoteException" : "RemoteException : " + e.getMessage());
			if ( ClientRamq.debug )
				e.printStackTrace();
			return false;
		}
		log = logComm.addLog();
		log.setAction("RESULTAT");
		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
		log.setMessage(ClientRamq.NOACCUSERCPT + accRec.value);

		// readErreur returning true is treated as an error; it records its own entries, and the
		// VOIRLOGPREC entry points to them.
		ReadXML readXML = new ReadXML();
		bError = readXML.readErreur(strErr.value, logComm); 
		if (bError) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
		} 
		else 
		{
			//=====================================================
			// 4. correllerEnvoyer
			ClientRamq.suppContextStr = getString("ClientRamq.correllet_lot");
			// A fresh holder keeps the error text of envoyerLotFichier from being read again as
			// the result of correllerEnvoyer.
			strErr = new Holder<String>();
			try 
			{
				// Correlation confirms the send using the acknowledgement number and the same
				// header that carries the exchange number.
				dest.correllerEnvoyer(accRec.value, hEnteteRAMQ, strErr); 
			} 
			catch (IServDestiDPCorrellerEnvoyerExceptionRamqFaultFaultMessage e) 
			{
				if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
					ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
				log = logComm.addLog();
				log.setAction("ERREUR");
				log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
				log.setMessage(e.getMessage() == null ? "RemoteException" : "RemoteException : " + e.getMessage());
				if ( ClientRamq.debug )
					e.printStackTrace();
				return false;
			}
			bError = readXML.readErreur(strErr.value, logComm);
			if (bError) 
			{
				log = logComm.addLog();
				log.setAction("ERREUR");
				log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.VOIRLOGPREC);
			} 
			else 
			{
				log = logComm.addLog();
				log.setAction("RESULTAT");
				log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.SUCCESCONFENVOI);
			}
		}
		// true only when both readErreur checks found no error.
		return !bError;
	}
	
	/**
	 * Reception d'erreur (reception de lot)
	 */
	public boolean doReceptionErreur(LogComm logComm)
	{
		// Same activation precondition as doEnvoiLot; a failed activation stops the reception.
		if ( app.mustActivateId )
		{
			if ( !doActiverId(logComm) )
				return false;
		}
		
		System.out.println("1"); 
		// contextStr is static, so the UI Runnable reads whatever value it holds when it runs on
		// the display thread.
		ClientRamq.contextStr = getString("ClientRamq.rcpt_erreur");
		ClientRamq.display.syncExec( new Runnable() 
	    { 
	    	public void run() 
	    	{ 
	    		if ( app.stopAll )
	    		{
	    			return;
	    		}
	    		app.setTaskTexte(getString("DoSoapExchange.reception_fichier_err"));
	    		app.setSubTaskTexte(ClientRamq.contextStr); 
	    	} 
	    } );

		boolean bError = false;
		Log log = null;
		System.out.println("2");

		// Test mode only advances the progress bar ten times and returns true; no service is
		// contacted and no file is written.
		if ( app.test )
		{
			for(int ii=0; ii<10; ii++)
			{
		    ClientRamq.display.syncExec( new Runnable() 
		    { 
		    	public void run() 
		    	{ 
		    		if ( app.stopAll || app.getProgressBar().isDisposed() )
		    		{
		    			return;
		    		}
		    		app.setSubTaskTexte(ClientRamq.contextStr + ": " + app.getProgressBar().getSelection());
		    		app.getProgressBar().setSelection(ClientRamq.pbSelectionTask++); 
		    	} 
		    } );
			}
			return true;
		}
		//	*******************************************************
		// 1. reclamer

		System.out.println("3");
		
		URL url = DoSoapExchange2.class.getClassLoader().getResource("servdestificherr.wsdl");
		ServDestiFichErr service = new ServDestiFichErr(url); 
		IServDestiFichErr dest = null;
		try 
		{
			dest = service.getBasicHttpBindingIServDestiFichErr();
			String prodUrl = "https://www4.prod.ramq.gouv.qc.ca/tip/OP/OPX_GereEchgInfoPaimt/OPX1_ServTranfMsgFich_svc/ServDestiFichErr.svc";
			setDestHeaderAndEndpoint((BindingProvider) dest, prodUrl);
		} 
		catch (Exception e) 
		{
			if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "ServiceException": e.getMessage());
			if ( ClientRamq.debug )
				e.printStackTrace();
			return false;
		}

		ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory factory = new ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory();
		ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ entete = getEnteteRamq(factory);

		Holder<ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ> hEnteteRAMQ = new Holder<ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ>(entete); 
		Holder<String> strErr = new Holder<String>();
		
		ClientRamq.suppContextStr = getString("ClientRamq.demander_lot");
		// The requested file name is built from the current millisecond count, for example
		// ER12345.ZIP for a count of 12345; the holder is in/out, so the service may return a
		// different name.
		Holder<String> strNomFich = new Holder<String>("ER" + System.currentTimeMillis() + ".ZIP");
		Holder<String> accRec = new Holder<String>("");
		// objRetour receives the returned archive bytes; accRec receives the acknowledgement
		// number used later by correllerDemander.
		Holder<byte[]> objRetour = new Holder<byte[]>();
		try 
		{
			dest.demanderLot(hEnteteRAMQ, "03",
					objRetour, strNomFich, accRec, strErr);
		} 
		catch (Exception e) 
		{
			if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			e.printStackTrace();

			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
			// The classification follows doEnvoiLot except that there is no 302 branch here; a 401
			// again writes the result file and ERROR to done.txt.
			if (e.getMessage() != null && app.nErrCount < 1 ) 
			{
				if (e.getMessage().indexOf("No trusted certificate") == -1
						&& e.getMessage().indexOf("SSLHandshakeException") == -1) 
				{
					if (e.getMessage().indexOf("401") != -1) 
					{
						if ( app.nErrCount < 1)
						{
							app.createResultFile("FMED-Client RAMQ" + 
									getString("DoSoapExchange.Verifier_code_passe_tipi"),  
									getString("DoSoapExchange.echec_connexion"), false);
							Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR");
							return false;
						}
					}
					else
					{
						ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					}
				} 
				else 
				{
					log = logComm.addLog();
					log.setAction("ERREURNo trusted certificate");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e.getMessage());
					if ( ClientRamq.debug )
						e.printStackTrace();
				}
			}
			else
			{
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
				
			}
			return false;
		}

		ClientRamq.suppContextStr = getString("ClientRamq.accuse_de_rcpt");
		log = logComm.addLog();
		log.setAction("RESULTAT");
		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
		// The exchange number is read from the header the service returned through hEnteteRAMQ,
		// next to the acknowledgement number.
		log.setMessage(
				ClientRamq.NOACCUSERCPT + accRec.value + ClientRamq.lineSep + ClientRamq.NOECHG_STR + hEnteteRAMQ.value.getNoEchgFich().getValue());

		ReadXML readXML = new ReadXML();
		bError = readXML.readErreur(strErr.value, logComm);
		if (bError) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
		} 
		else 
		{
				// 2. recuperer
				String strFile = strNomFich.value.toUpperCase();
				log = logComm.addLog();
				log.setAction("INFO");
				log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.PASERROKDECOMPR + strFile);

				ClientRamq.suppContextStr = getString("ClientRamq.unzip_fichier_recu");
				try 
				{
					// fileInClientFolder throws IOException for a name that resolves to the client
					// folder itself or outside it; the catch below turns that into bError true.
					File destFile = fileInClientFolder(strFile);
					byte[] attObj = objRetour.value;
					// A null or empty attachment skips both writing and unzipping, so bError keeps
					// the false value from readErreur and the flow continues to correlation.
					if (attObj != null && attObj.length > 0) 
					{
						FileUtils.writeByteArrayToFile(destFile, attObj);
						// unZip returning true means success, hence the negation into bError.
						bError = !ZipUnzip.unZip(ClientRamq.CLIENTRAMQPATH + strFile, logComm);
					}
				}
				catch (Exception e) 
				{
					ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					if ( ClientRamq.debug )
						e.printStackTrace();
					bError = true;
				}
				if (bError) 
				{
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr + ClientRamq.FICHIERJOINT);
					log.setMessage(getString("ClientRamq.pb_recuperation_fichier") + strFile
							+ getString("ClientRamq.ou_lors_unzip"));
				} 
				else 
				{
					log = logComm.addLog();
					log.setAction("RESULTAT");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(ClientRamq.FICHIEROBTENU);
					// 3. correller
					ClientRamq.suppContextStr = getString("ClientRamq.correllet_demander");
					strErr = new Holder<String>();
					try 
					{
						// Correlation confirms the reception with the acknowledgement number and
						// the header carrying the exchange number.
						dest.correllerDemander(accRec.value, hEnteteRAMQ, strErr);
					} 
					catch (IServDestiFichErrCorrellerDemanderExceptionRamqFaultFaultMessage e) 
					{
						if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
							ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
						log = logComm.addLog();
						log.setAction("ERREUR");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
						log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
						if ( ClientRamq.debug )
							e.printStackTrace();
						return false;
					}
					bError = readXML.readErreur(strErr.value, logComm);
					if (bError) 
					{
						log = logComm.addLog();
						log.setAction("ERREUR");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
						log.setMessage(ClientRamq.VOIRLOGPREC);
					} 
					else 
					{
						log = logComm.addLog();
						log.setAction("RESULTAT");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
						log.setMessage(getString("ClientRamq.succes_proc_rcpt_err_maj"));
						// 4. renomer
						ClientRamq.suppContextStr = getString("ClientRamq.renommer_erreurnr");
						String strTextFile = Vfp.strTran(strFile, ".ZIP", ".TXT");
						
						// An empty string from renameFile is taken as success; any other value is
						// logged as the error message, and in this method a failed rename does not
						// change the returned result.
						String rename = Vfp.renameFile(ClientRamq.CLIENTRAMQPATH + strTextFile,
								ClientRamq.CLIENTRAMQPATH + "ERREURNR");
						if ( ClientRamq.clean )
						{
							// With -clean the downloaded zip is removed after the rename attempt,
							// whatever its outcome.
							Vfp.deleteFile(ClientRamq.CLIENTRAMQPATH + strFile);
						}
						if (rename.equals("")) 
						{
							log = logComm.addLog();
							log.setAction("RESULTAT");
							log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
							log.setMessage(getString("ClientRamq.succes_etapes_rcpt_maj"));
						}
						else 
						{
							log = logComm.addLog();
							log.setAction("ERREUR");
							log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
							log.setMessage(rename);
						}
					}
				}
		}
		return (!bError);
	}

	public boolean doReceptionEtat(LogComm logComm) 
	{
		// Same activation precondition as the other tasks; a failed activation stops the
		// reception.
		if ( app.mustActivateId )
		{
			if ( !doActiverId(logComm) )
				return false;
		}
		ClientRamq.contextStr = getString("ClientRamq.rcpt_etat_compte");
		ClientRamq.display.syncExec( new Runnable() 
	    { 
	    	public void run() 
	    	{ 
	    		if ( app.stopAll )
	    		{
	    			return;
	    		}
	    		app.setTaskTexte(getString("DoSoapExchange.reception_etat_compte"));
	    		app.setSubTaskTexte(ClientRamq.contextStr); 
	    	} 
	    } );
		
		boolean bError = false;
		Log log = null;

		//	*******************************************************
		// 1. reclamer
		URL url = DoSoapExchange2.class.getClassLoader().getResource("servdestiec.wsdl");
		// Built from its own WSDL and endpoint, but it shares the header type and the demanderLot
		// and correllerDemander steps with doReceptionErreur.
		ServDestiEC service = new ServDestiEC(url); 
		IServDestiEC dest = null;
		try 
		{
			dest = service.getBasicHttpBindingIServDestiEC();
			
			String prodUrl = "https://www4.prod.ramq.gouv.qc.ca/tip/OP/OPX_GereEchgInfoPaimt/OPX1_ServTranfMsgFich_svc/ServDestiEC.svc";
			setDestHeaderAndEndpoint((BindingProvider) dest, prodUrl);
		} 
		catch (Exception e) 
		{
			// In this method every setup exception becomes a plugin warning, timeouts included.
			ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "ServiceException" : e.getMessage());
			if ( ClientRamq.debug )
				e.printStackTrace();
			return false;
		}

		ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory factory = 
			new ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory();
		ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ entete = getEnteteRamq(factory);

		Holder<ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ> hEnteteRAMQ = new Holder<ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ>(entete); 

		ClientRamq.suppContextStr = getString("ClientRamq.demander_lot");
		// The requested name is EC followed by the current millisecond count and .ZIP, for example
		// EC12345.ZIP; the service may replace it through the holder.
		Holder<String> nomFichier = new Holder<String>("EC" + System.currentTimeMillis() + ".ZIP");
		Holder<String> accRec = new Holder<String>();
		Holder<String> strErr = new Holder<String>();

		Holder<byte[]> objRetour = new Holder<byte[]>();
		try 
		{
			dest.demanderLot(hEnteteRAMQ, "03", 
					objRetour, nomFichier, accRec, strErr);
		} 
		catch (Exception e)
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());

			// Same classification as doReceptionErreur: no 302 branch, and a 401 writes the result
			// file and ERROR to done.txt.
			if (e.getMessage() != null && app.nErrCount < 1 ) 
			{
				if (e.getMessage().indexOf("No trusted certificate") == -1
						&& e.getMessage().indexOf("SSLHandshakeException") == -1) 
				{
					if (e.getMessage().indexOf("401") != -1) 
					{
						if ( app.nErrCount < 1)
						{
							app.createResultFile("FMED-Client RAMQ" + 
									getString("DoSoapExchange.Verifier_code_passe_tipi"),  
									getString("DoSoapExchange.echec_connexion"), false);
							Vfp.strToFile(ClientRamq.CLIENTRAMQPATH + "done.txt", "ERROR");
							return false;
						}
					}
					else
					{
						if ( e.getMessage().indexOf("Read timed out") == -1) 
							ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					}
				}
				else	
				{
					log = logComm.addLog();
					log.setAction("ERREURNo trusted certificate");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e.getMessage());
					if ( ClientRamq.debug )
						e.printStackTrace();
				}
			}
			else
			{
				if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
					ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			}
			return false;
		}

		ClientRamq.suppContextStr = getString("ClientRamq.accuse_de_rcpt");
		log = logComm.addLog();
		log.setAction("RESULTAT");
		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
		log.setMessage(
				ClientRamq.NOACCUSERCPT + accRec.value + ClientRamq.lineSep + ClientRamq.NOECHG_STR + hEnteteRAMQ.value.getNoEchgFich().getValue());

		ReadXML readXML = new ReadXML();
		bError = readXML.readErreur(strErr.value, logComm);
		if (bError) {
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
		} else {
				// 2. recuperer
				String strFile = nomFichier.value.toUpperCase();
				log = logComm.addLog();
				log.setAction("INFO");
				log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
				log.setMessage(ClientRamq.PASERROKDECOMPR + strFile);

				ClientRamq.suppContextStr = getString("ClientRamq.unzip_fichier_recu");
				try 
				{
					File destFile = fileInClientFolder(strFile);
					byte[] attObj = objRetour.value;
					// A null attachment makes this length check throw, which the catch below turns
					// into bError true; an empty array skips writing and unzipping and goes on to
					// correlation.
					if (attObj.length > 0) 
					{
						FileUtils.writeByteArrayToFile(destFile, attObj);
						bError = !ZipUnzip.unZip(ClientRamq.CLIENTRAMQPATH + strFile, logComm);
					}
				} 
				catch (Exception e) 
				{
					ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					if ( ClientRamq.debug )
						e.printStackTrace();
					bError = true;
				}
				if (bError) 
				{
					log = logComm.addLog();
					log.setAction("ERREUR");
					log.setContexte(ClientRamq.contextStr + ClientRamq.FICHIERJOINT);
					log.setMessage(getString("ClientRamq.pb_recuperation_fichier") + strFile
							+ getString("ClientRamq.ou_lors_unzip"));
				} else {
					log = logComm.addLog();
					log.setAction("RESULTAT");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(ClientRamq.FICHIEROBTENU);
					// 3. correller
					ClientRamq.suppContextStr = getString("ClientRamq.correllet_demander");
					strErr = new Holder<String>();
					try 
					{
						// Uses the acknowledgement number and header returned by demanderLot.
						dest.correllerDemander(accRec.value, hEnteteRAMQ, strErr);
					} 
					catch (IServDestiECCorrellerDemanderExceptionRamqFaultFaultMessage e) 
					{
						if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
							ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
						log = logComm.addLog();
						log.setAction("ERREUR");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
						log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
						if ( ClientRamq.debug )
							e.printStackTrace();
						return false;
					}
					bError = readXML.readErreur(strErr.value, logComm);
					if (bError) {
						log = logComm.addLog();
						log.setAction("ERREUR");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
						log.setMessage(ClientRamq.VOIRLOGPREC);
					} else {
						log = logComm.addLog();
						log.setAction("RESULTAT");
						log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
						log.setMessage(getString("ClientRamq.succes_maj"));
						// 4. renomer
						ClientRamq.suppContextStr = getString("ClientRamq.renommer_etatnr");
						String strTextFile = Vfp.strTran(strFile, ".ZIP", ".TXT");
						String rename = Vfp.renameFile(ClientRamq.CLIENTRAMQPATH + strTextFile,
								ClientRamq.CLIENTRAMQPATH + "ETATNR");
						if ( ClientRamq.clean )
							Vfp.deleteFile(ClientRamq.CLIENTRAMQPATH + strFile);
						// Here a failed rename also sets bError, so the method returns false even
						// though every service step succeeded.
						if (rename.equals("")) {
							log = logComm.addLog();
							log.setAction("RESULTAT");
							log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
							log.setMessage(getString("ClientRamq.succes_etapes_rcpt_maj"));
						} else {
							log = logComm.addLog();
							log.setAction("ERREUR");
							log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
							log.setMessage(rename);
							bError = true;
						}
					}
				}
		}
		return (!bError);
	}

	/**
	 * Prepares a JAX-WS port before its first call: it enables MTOM, sets the endpoint address,
	 * keeps the HTTP session and sets basic-auth credentials, so it must run before any operation
	 * on the port.
	 */
	protected void setDestHeaderAndEndpoint(BindingProvider provider, String prodUrl) 
	{
		SOAPBinding binding = (SOAPBinding) provider.getBinding();
		// With MTOM on, byte arrays such as the lot file and the returned archive travel as binary
		// attachments instead of inline base64.
		binding.setMTOMEnabled(true);
		Map<String, Object> req_ctx = provider.getRequestContext();
		// The system property ramq.url replaces the scheme and host of the production address.
		prodUrl = prodUrl.replace("https://www4.prod.ramq.gouv.qc.ca", System.getProperty("ramq.url", "https://www4.prod.ramq.gouv.qc.ca"));
		req_ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, prodUrl);
		// Keeping the session lets cookies set by one call be sent back on the next call made
		// through the same port, as in initierEnvoi followed by envoyerLotFichier.
		req_ctx.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		// Until gotIds is true the agency code and password authenticate; afterwards the machine
		// id and password in app.ordinateur_id are used.
		String username = app.gotIds ? app.ordinateur_id.getStrIDMachine()
				: app.codeAgence;
		String password = app.gotIds ? app.ordinateur_id.getStrMotDePasseMachine()
				: app.passeAgence;
		req_ctx.put(BindingProvider.USERNAME_PROPERTY, username);
		req_ctx.put(BindingProvider.PASSWORD_PROPERTY, password);
	}

	protected void setCookie(BindingProvider provider) 

	{
		Map<String, Object> req_ctx = provider.getRequestContext();
		Map<String, List<String>> headers = (Map<String, List<String>>) provider
				.getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS);
		List<String> cookies = headers.get("Set-cookie");
		List<String> lstCookies = new ArrayList<String>();
		for(String ss: cookies)
		{
			if ( ss.startsWith("RAMQ") )
			{
				lstCookies.add(ss.split(";")[0]);
			}
		}
		
		JoinList lstJoinCookies = new JoinList(";", lstCookies);
		String cookie = lstJoinCookies.toString() + ";";
		System.out.println("COOKIE J7=" + cookie);
		req_ctx.put(MessageContext.HTTP_REQUEST_HEADERS,
				Collections.singletonMap("Cookie", lstCookies));
	}
	
	/**
	 * Asks the service for a new machine id and password using the agency number, code and
	 * password, confirms the pair with confirmerGenerationIDMachine, and stores it through
	 * app.setIds; returns true only when every step succeeds.
	 */
	public boolean doGenererId(LogComm logComm) 
	{
		boolean bError = false;
		Log log = null;
		
	  ClientRamq.display.syncExec( new Runnable() 
    { 
    	public void run() 
    	{ 
    		// When the app is stopping or the bar is disposed, the Runnable skips both the task
    		// text and the maximum.
    		if ( app.stopAll || app.getProgressBar().isDisposed() )
    		{
    			return;
    		}
    		app.setTaskTexte(getString("DoSoapExchange.generer_id_machine"));
    		app.getProgressBar().setMaximum(app.maximumProgressBar); 
    	} 
    } );
    ClientRamq.contextStr = getString("ClientRamq.generer_code_mp_ordinateur");
		ClientRamq.suppContextStr = "";
		URL url = DoSoapExchange2.class.getClassLoader().getResource("servgenereridmachn.wsdl");
		ServGenerIdMachn service = new ServGenerIdMachn(url);

		
		IServGenerIdMachn dest = null;
		String prodUrl = "https://www4.prod.ramq.gouv.qc.ca/TIP/OP/OPY_InscSuspAgenc/OPY1_ServGenerIdMachn_svc/ServGenerIdMachn.svc";
		try 
		{
			dest = service.getBasicHttpBindingIServGenerIdMachn(); 
			setDestHeaderAndEndpoint((BindingProvider) dest, prodUrl);
		
		} 
		catch (Exception e) 
		{
			ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  	  	log = logComm.addLog();
  	  	log.setAction("ERREUR");
  	  	log.setContexte(ClientRamq.contextStr + ClientRamq.ERRINIT_SOAP);
  	  	log.setMessage(e.getMessage() == null ? "ServiceException": e.getMessage());
  	  	if ( ClientRamq.debug )
  	  		e.printStackTrace();
  	  	return false;
		}
   
  	ClientRamq.suppContextStr = getString("ClientRamq.genereridmachine");
  	
  	// The holders start as empty strings and are filled by genererIDMachine.
  	Holder<String> codeErreur = new Holder<String>("");
  	Holder<String> strIDMachine = new Holder<String>("");
  	Holder<String> strMotDePasseMachine = new Holder<String>("");
  	
  	try 
  	{
  		dest.genererIDMachine(codeErreur, 
  				app.noAgence, 
  				app.codeAgence, 
  				app.passeAgence, 
  				strIDMachine, strMotDePasseMachine);
  	} 
  	catch (Exception e) 
  	{
  		log = logComm.addLog();
  		log.setAction("ERREUR");
  		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
  		log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
  		// Any exception makes the method return false; the 401 and 302 branches only add
  		// explanatory entries before that.
  		bError = true;
  		if (e.getMessage() != null) 
  		{
  			if (e.getMessage().indexOf("No trusted certificate") == -1
  				&& e.getMessage().indexOf("SSLHandshakeException") == -1) 
  			{
  				if (e.getMessage().indexOf("401") != -1) 
  				{
  					log = logComm.addLog();
  					log.setAction("ERREUR (401)");
  					log.setContexte(ClientRamq.contextStr);
  					log.setMessage(getString("DoSoapExchange.bad_pswd_do_mod_pswd"));
  					if ( ClientRamq.debug )
  						e.printStackTrace();
  				}
  				else if (e.getMessage().indexOf("302") != -1) 
  				{
  					log = logComm.addLog();
  					log.setAction("INFO (302)");
  					log.setContexte(ClientRamq.contextStr);
  					log.setMessage(getString("DoSoapExchange.bad_pswd_do_mot_pswd"));
  					if ( ClientRamq.debug )
  						e.printStackTrace();
				  }
  				else
  				{
  					if ( e.getMessage().indexOf("Read timed out") == -1)
  						ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  				}
  			}
  			else 
  			{
  				log = logComm.addLog();
  				log.setAction("ERREURNo trusted certificate");
  				log.setContexte(ClientRamq.contextStr);
  				log.setMessage(e.getMessage());
  				if ( ClientRamq.debug )
  					e.printStackTrace();
  			}
  		}
  		else
  		{
  			if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
  				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  		}
  		if ( ClientRamq.debug )
  			e.printStackTrace();
  		// bError is true on this path, so the result is false.
  		return (!bError);
  	}
  	
		String newIdMachine = strIDMachine.value;
		String newMotDePasseMachine = strMotDePasseMachine.value;

    ReadXML readXML = new ReadXML();
    // An error reported by the service stops the method before the new pair is shown or confirmed.
    bError = readXML.readErreur(codeErreur.value, logComm);
		if (bError) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
			return !bError;
		}

		log = logComm.addLog();
  	log.setAction("INFO");
    log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
    log.setMessage(
    		getString("ClientRamq.reponse_ramq") +
  			getString("ClientRamq.code_ordinateur")+ newIdMachine + 
  			getString("ClientRamq.mp_assigne") + newMotDePasseMachine);

    ClientRamq.suppContextStr = getString("ClientRamq.confirmergeneration");
    
    codeErreur = new Holder<String>();
    try 
    {
    	System.out.println("noAgence:"+app.noAgence+ ", idMachine:"+newIdMachine);
    	// The new id and password are confirmed with the agency number before app.setIds stores
    	// them.
    	dest.confirmerGenerationIDMachine(codeErreur, app.noAgence,
    		newIdMachine, newMotDePasseMachine);
    } 
    catch (IServGenerIdMachnConfirmerGenerationIDMachineExceptionRamqIntrnFaultFaultMessage e) 
    {
    	if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  		log = logComm.addLog();
  		log.setAction("ERREUR");
  		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
  		log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
  		if ( ClientRamq.debug )
  			e.printStackTrace();
			return false;
    }

    // A non-blank error code fails the method; readErreur records the details.
    if ( !codeErreur.value.trim().equals("") )
    {
    	readXML.readErreur(codeErreur.value, logComm);
    	return false;
    }
    log = logComm.addLog();
    log.setAction("RESULTAT");
    log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
    log.setMessage(getString("ClientRamq.succes_maj"));

    // The result of setIds is used as an error flag, so the method returns its negation.
    bError = app.setIds(strIDMachine.value, strMotDePasseMachine.value, logComm);

		try {
			// Waits ten seconds before returning; an interruption only prints a stack trace and
			// the method still returns.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
   
		return (!bError);
	}
	
	/**
	 * Sends the current machine id and password to activerIDMachine, which returns a new password;
	 * confirmerActivationIdMachine then confirms old and new, and app.setIds stores the new
	 * password. app.cancelDoit is checked before each network step.
	 */
	public boolean doActiverId(LogComm logComm) 
	{
	  ClientRamq.display.syncExec( new Runnable() 
    { 
    	public void run() 
    	{ 
    		if ( app.stopAll )
    		{
    			return;
    		}
    		app.setTaskTexte(getString("DoSoapExchange.reactiver_mot_passe"));
    	} 
    } );

		ClientRamq.contextStr = getString("ClientRamq.changer_mp_ordinateur");
		ClientRamq.suppContextStr = "";
		boolean bError = false;
		Log log = null;
			
		// Cancellation is checked before the port is built, before activation and before
		// confirmation, returning false each time.
		if (app.cancelDoit)
			return false;

		URL url = DoSoapExchange2.class.getClassLoader().getResource("servactividmachn.wsdl");
		ServActivIdMachn service = new ServActivIdMachn(url);

		IServActivIdMachn dest = null;
		try 
		{
			dest = service.getBasicHttpBindingIServActivIdMachn();
			String prodUrl = "https://www4.prod.ramq.gouv.qc.ca/TIP/OP/OPY_InscSuspAgenc/OPY1_ServActivIdMachn_svc/ServActivIdMachn.svc";
			setDestHeaderAndEndpoint((BindingProvider) dest, prodUrl);
		} 
		catch (Exception e) 
		{
  		if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  		log = logComm.addLog();
  		log.setAction("ERREUR");
  		log.setContexte(ClientRamq.contextStr + ClientRamq.ERRINIT_SOAP);
  		log.setMessage(e.getMessage() == null ? "ServiceException": e.getMessage());
  		if ( ClientRamq.debug )
  			e.printStackTrace();
  		return false;
  	}

		if (app.cancelDoit)
			return false;

		Holder<String> codeErreur = new Holder<String>();
		// The old password travels to both service calls, so it is read once here before setIds
		// replaces it.
		String strIDMachine = app.ordinateur_id.getStrIDMachine();
		String strAncienMotDePasseMachine = app.ordinateur_id.getStrMotDePasseMachine();
		
		Holder<String> strMotDePasseMachine = new Holder<String>();

		try 
		{
			dest.activerIDMachine(codeErreur, 
					app.noAgence, 
					strIDMachine, 
					strAncienMotDePasseMachine, 
					strMotDePasseMachine
					);
		} 
		catch (Exception e) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
			log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
			// A 401 or 302 on the first attempt (nErrCount 0) sets bError, so no retry follows; a
			// certificate, SSL or other failure leaves it false and allows one retry.
			if (e.getMessage() != null) {
				if (e.getMessage().indexOf("No trusted certificate") == -1
						&& e.getMessage().indexOf("SSLHandshakeException") == -1) 
				{
					if (e.getMessage().indexOf("401") != -1) 
					{
						log = logComm.addLog();
						log.setAction("ERREUR (401)");
						log.setContexte(ClientRamq.contextStr);
						log.setMessage(getString("DoSoapExchange.bad_pswd_do_mod_pswd"));
						if ( ClientRamq.debug )
							e.printStackTrace();
						if ( app.nErrCount < 1) {
							bError = true;
						}
					}
					else if (e.getMessage().indexOf("302") != -1) 
					{
						log = logComm.addLog();
						log.setAction("INFO (302)");
						log.setContexte(ClientRamq.contextStr);
						log.setMessage(getString("DoSoapExchange.bad_pswd_do_mot_pswd"));
						if ( ClientRamq.debug )
							e.printStackTrace();
						if ( app.nErrCount < 1) {
							bError = true;
						}
					}
					else
					{
						if ( e.getMessage().indexOf("Read timed out") == -1)
							ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
					}
				}
				else 
				{
					log = logComm.addLog();
					log.setAction("ERREURNo trusted certificate");
					log.setContexte(ClientRamq.contextStr);
					log.setMessage(e.getMessage());
					if ( ClientRamq.debug )
						e.printStackTrace();
				}
			}
			else
			{
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
			}
			// Example: a first attempt ending in a timeout raises nErrCount from 0 to 1 and calls
			// this method again; if that second attempt also fails, nErrCount is 1, bError becomes
			// true and false is returned up both levels.
			if (!bError) {
				if ( app.nErrCount < 1) {
					app.nErrCount++;
					bError = !doActiverId(logComm);
				}
				else
					bError = true;
			}
			if ( ClientRamq.debug )
				e.printStackTrace();
			return (!bError);
		}
    
  	String newStrMotDePasseMachine = strMotDePasseMachine.value;
    ReadXML readXML = new ReadXML();
    bError = readXML.readErreur(codeErreur.value, logComm);
    System.out.println("Code d'erreur pour ActiverIDMachine: "+ codeErreur.value);
		if (bError) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
			return false;
		}
    log = logComm.addLog();
    log.setAction("RESULTAT");
    log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
    // The error-code line is included only when the service returned a non-blank code.
    log.setMessage(getString("ClientRamq.reponse_ramq") + ClientRamq.lineSep +
    		(codeErreur.value.trim().equals("") ? "" : getString("ClientRamq.msg_erreur") + codeErreur.value + ClientRamq.lineSep) +
  			getString("ClientRamq.code_machine")+ strIDMachine + ClientRamq.lineSep +
  			getString("ClientRamq.ancien_mp_machine") + strAncienMotDePasseMachine + ClientRamq.lineSep +
  			getString("ClientRamq.new_mp_machine") + newStrMotDePasseMachine
    );

    ClientRamq.suppContextStr = getString("ClientRamq.confirmeractivationidmachine");
    
		if (app.cancelDoit)
			return false;

		
    
    codeErreur = new Holder<String>();
    try 
    {
    	System.out.println("noAgence:"+app.noAgence+ "idMachine:"+strIDMachine);
    	// Both the old and the new password are sent so the service can confirm the change it just
    	// made.
    	dest.confirmerActivationIdMachine(codeErreur, app.noAgence, 
    		strIDMachine, 
    		strAncienMotDePasseMachine,
    		newStrMotDePasseMachine);
    } 
    catch (IServActivIdMachnConfirmerActivationIdMachineExceptionRamqIntrnFaultFaultMessage e) 
    {
    	if ( e.getMessage() != null && e.getMessage().indexOf("Read timed out") == -1  )
				ClientramqPlugin.getDefault().logWarning("Exception: ",   e);    
  		log = logComm.addLog();
  		log.setAction("ERREUR");
  		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr + ClientRamq.ERRINIT_SOAP);
  		log.setMessage(e.getMessage() == null ? "RemoteException": "RemoteException : " + e.getMessage());
  		if ( ClientRamq.debug )
  			e.printStackTrace();
			return false;
    }
    
    System.out.println("Code d'erreur pour ConfirmerIDMachine: "+ codeErreur.value);
    // An error from the confirmation fails the method before the new password is stored.
    bError = readXML.readErreur(codeErreur.value, logComm);
		if (bError) 
		{
			log = logComm.addLog();
			log.setAction("ERREUR");
			log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
			log.setMessage(ClientRamq.VOIRLOGPREC);
			return false;
		}

		log = logComm.addLog();
  	log.setAction("RESULTAT");
    log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
    log.setMessage(getString("ClientRamq.succes_maj"));
    
    // The result of setIds is used as an error flag, so the method returns its negation.
    bError = app.setIds(strIDMachine, newStrMotDePasseMachine, logComm); 
		return (!bError);
	}

	/**
	 * Resolves name against the client folder after canonicalizing both paths; example: ../x.zip
	 * resolves outside the folder and throws IOException, and an empty name resolves to the folder
	 * itself and also throws.
	 */
	private static File fileInClientFolder(String name) throws IOException
	{
		File base = new File(ClientRamq.CLIENTRAMQPATH).getCanonicalFile();
		File target = new File(ClientRamq.CLIENTRAMQPATH + name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
			throw new IOException("Nom de fichier invalide : " + name);
		return target;
	}

	/**
	 * Adds the 302 entry built from ClientRamq.ERROR302 and CONTACTRAMQ_CHECK; used when
	 * initierEnvoi fails with a 302.
	 */
	private void error302LogEvent(LogComm logComm)
	{
		Log log = logComm.addLog();
		log.setAction("ERREUR");
		log.setContexte(ClientRamq.ERROR302);
		log.setMessage(ClientRamq.CONTACTRAMQ_CHECK);
	}
    
    static class NtlmAuthenticator extends Authenticator
    {
    	private final String user ;
    	private final String password ;
	
    	protected NtlmAuthenticator(final String user, final String password)
    	{
    		this.user = user ;
    		this.password = password ;
    	}
       
    	protected PasswordAuthentication getPasswordAuthentication()
    	{
    		return new PasswordAuthentication(user, password.toCharArray());
    	}
    }

	/**
	 * Header for the reception services: agency number and ClientRamq.NODEVPRLOGCL are filled in,
	 * while the exchange number and state start empty and are filled by the service through the
	 * holder.
	 */
	protected ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ getEnteteRamq(ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.ObjectFactory factory) 
	{
		ca.qc.gouv.ramq.opz2_servtranfmsgfich_svc._1.EnteteRAMQ entete = factory.createEnteteRAMQ();
		entete.setIdEntIntvnEchg(factory.createEnteteRAMQIdEntIntvnEchg(app.noAgence));
		entete.setNoDevprLogcl(factory.createEnteteRAMQNoDevprLogcl(ClientRamq.NODEVPRLOGCL));
		entete.setNoEchgFich(factory.createEnteteRAMQNoEchgFich(""));
		entete.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich(""));
		return entete;
	}
	
	/**
	 * Same header as the overload above, built for the send service's own generated types, since
	 * the two services use separate generated packages.
	 */
	protected ca.qc.gouv.ramq.dp.EnteteRAMQ getEnteteRamq(ca.qc.gouv.ramq.dp.ObjectFactory factory) 
	{
		ca.qc.gouv.ramq.dp.EnteteRAMQ entete = factory.createEnteteRAMQ();
		entete.setIdEntIntvnEchg(factory.createEnteteRAMQIdEntIntvnEchg(app.noAgence));
		entete.setNoDevprLogcl(factory.createEnteteRAMQNoDevprLogcl(ClientRamq.NODEVPRLOGCL));
		entete.setNoEchgFich(factory.createEnteteRAMQNoEchgFich(""));
		entete.setEtatEchgFich(factory.createEnteteRAMQEtatEchgFich(""));
		return entete;
	}
}
