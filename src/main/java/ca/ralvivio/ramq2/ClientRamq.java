/*
 * Shows a small modal SWT progress window while a separate exchange thread does the SOAP work, and
 * saves machine ids, a filtered log and results as ISO-8859-1 XML files through Castor. The
 * constructor builds the window, starts this object as a thread whose run starts DoSoapExchange2,
 * and then pumps SWT events until the shell is disposed. endSoapExchange ends an exchange: it
 * writes the log file, appends and writes a result, writes done.txt, then closes the shell, which
 * ends that event loop. Static fields hold the single instance, the Display and the file paths,
 * and the stopAll flag shared by the threads halts label updates and the GIF animation. The
 * three-argument getInstance resets those statics and prefixes the paths with a folder, so it must
 * run before any file is used.
 */
package ca.ralvivio.ramq2;

import ca.ralvivio.dossier.lib.LibPlugin;
import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;
import ca.ralvivio.ramq2.logcomm.LogCommItem;
import ca.ralvivio.ramq2.ordinateur_id.Ordinateur_id;
import ca.ralvivio.ramq2.resultat.Detail;
import ca.ralvivio.ramq2.resultat.Resultat;
import ca.ralvivio.utilClientRamq.Infodata_util;
import ca.ralvivio.utilClientRamq.Vfp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.ImageLoaderEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * 
 * <p>
 * Classe principale, main, de notre utilitaire.
 * </p>
 * 
 */
public class ClientRamq extends Thread {

	public static final String APP_NAME = "FMED-Client RAMQ";
	/**
	 * Captured once when the class loads, as the decimal string of the current epoch milliseconds;
	 * it stays the same until getnewTimeStamp replaces it.
	 */
	private static String timeStamp = Calendar.getInstance().getTimeInMillis() +"";
	
	/**
	 * Get the static timeStamp identifier, ie. the time in milliseconds
	 * at which the current process was launched.
	 */
	public static final String getTimeStamp(){
		// Returns either the class-load value or the value from the last getnewTimeStamp call,
		// since both share this one static field.
		return timeStamp;
	}

	/**
	 * Generate a new timeStamp identifier, ie. the current time in milliseconds
	 */
	public static final String getnewTimeStamp(){
		// Overwrites the shared value, so every later getTimeStamp call returns this new one as
		// well.
		timeStamp = Calendar.getInstance().getTimeInMillis() +"";
		return timeStamp;
	}


	/**
	 * This and the other Infodata_util message constants are looked up once, when the class is
	 * initialised.
	 */
	public static final String APP_DESC = Infodata_util.getString("ClientRamq.app_desc");
	public static final String VERSION = "3.0.1";
	public static final String APP_URI = "http://www.vendor.example";
	public static final String NODEVPRLOGCL = "16147";
	/**
	 * RESULTXML, LOGFILENAME and ORDIDFILENAME are not final because the three-argument
	 * getInstance prefixes them with CLIENTRAMQPATH; with a path "C:/x/" the result file becomes
	 * "C:/x/resultat.xml".
	 */
	public static  String RESULTXML = "resultat.xml";
	public static  String LOGFILENAME = "logcomm.xml";
	public static  String ORDIDFILENAME = "ordinateur_id.xml";
	public static final String SUCCES_STR = "SUCCES";
	public static final String ERR_STR = "ERREUR";
	public static final String INFO_STR = "INFO";
	public static final String RESULTAT_STR = "RESULTAT";
	public static final String DEBUG_STR = "DEBUG";
	public static final String CONTACTRAMQ_CHECK = Infodata_util.getString("ClientRamq.call_ramq_check_id_pswd");
	public static final String ERRINIT_SOAP = Infodata_util.getString("ClientRamq.err_init_soap");
	public static final String ERRDIST_SOAP = Infodata_util.getString("ClientRamq.err_dist_soap");
	public static final String NOECHG_STR = Infodata_util.getString("ClientRamq.no_echg");
	public static final String NOACCUSERCPT  = Infodata_util.getString("ClientRamq.no_acc_rcpt");
	public static final String VOIRLOGPREC  = Infodata_util.getString("ClientRamq.voir_log_prec_maj");
	public static final String SUCCESCONFENVOI  = Infodata_util.getString("ClientRamq.succes_confirmation_envoi");
	public static final String ERROR401  = Infodata_util.getString("ClientRamq.error401");
	public static final String ERROR302  = Infodata_util.getString("ClientRamq.error302");
	public static final String LANCPROCMOTPASS  = Infodata_util.getString("ClientRamq.run_proc_activerid");
	public static final String PASERROKDECOMPR  = Infodata_util.getString("ClientRamq.pas_msg_err_run_unzip");
	public static final String FICHIERJOINT  = Infodata_util.getString("ClientRamq.fichier_joint");
	public static final String FICHIEROBTENU = Infodata_util.getString("ClientRamq.fichier_obtenu_succes_envoi_coreller");
	/**
	 * Looked up when the class loads; a missing "examples_images" bundle makes ResourceBundle
	 * throw and the class fail to initialise. Its keys supply the animation error texts.
	 */
	protected static final ResourceBundle BUNDLE = ResourceBundle.getBundle("examples_images");
	/**
	 * Prefix for options.txt, done.txt and the renamed id file; empty means paths relative to the
	 * working directory.
	 */
	public static String CLIENTRAMQPATH = "";

	// ****** Variables générales ******//
	public static String lineSepStyle;
	/**
	 * Used to separate lines inside the log messages built by getIdsFromXml and endSoapExchange.
	 */
	public static String lineSep = System.getProperty("line.separator");
	public static String activeKeystore = "ramqkey";
	public static String zipFileName;
	/**
	 * Shared log that setIds and endSoapExchange append to; showLog() writes it to LOGFILENAME.
	 */
	public  static LogComm logComm = new LogComm();
	/**
	 * The single instance: set by the constructor before the window is built, reused by
	 * getInstance, and cleared by initStaticMembers.
	 */
	public static ClientRamq app = null;
	/**
	 * Must be set before the constructor runs because the shell is created on it; main and the
	 * three-argument getInstance set it, the other getInstance variants do not.
	 */
	public static Display display;


	/**
	 * Last exception text from setIds or getIdsFromXml, appended to their error log message; a
	 * null exception message is replaced by the exception's class name.
	 */
	static String exceptionMsg = "";
	public static String contextStr = null;
	public static String suppContextStr = "";

	public String noAgence;

	/**
	 * codeAgence and passeAgence are written into the error log by endSoapExchange, the latter
	 * only in masked form.
	 */
	public String codeAgence;

	public String passeAgence;

	public String newPasseAgence = null;

	/**
	 * Inserted into the function text of each result written by endSoapExchange.
	 */
	public String fonction;

	public String typeLot;

	/**
	 * <p>
	 * The SWT shell in which the client ramq's panel is rendered.
	 * </p>
	 */
	public Shell shell = null;

	public boolean isDone = false;

	/** texte de la tâche en cours de l'utilitaire */
	public Label logTask;

	/** texte de la sous-tâche en cours de l'utilitaire */
	public Label logSubTask;

	/**
	 * Reset to 0 by initStaticMembers.
	 */
	public static int pbSelectionTask = 0;

	/**
	 * Handed to DoSoapExchange2 by run; comes from the constructor arguments, or from options.txt
	 * when fewer than three arguments are given.
	 */
	public String[] fArgs;
	public boolean modpswd = false;

	public static boolean clean = false;
	public boolean devel = false;

	/**
	 * si le programme est lancé avec l'option verbose
	 * tous les messages sont conservés dans la log,
	 * sinon seulement les erreurs et les résultats
	 */
	public boolean verbose = false;

	/**
	 * si le programme est lancé avec l'option debug
	 * les traces des exceptions sont imprimées sur la console
	 * */
	public static boolean debug = true;

	public static boolean toValidateDpOnly = false;

	public boolean test = false;


	/**
	 * Filled by setIds or getIdsFromXml; getOrdinateur_id creates an empty one when it is still
	 * null.
	 */
	public Ordinateur_id ordinateur_id;

	public int nErrCount = 0;

	/**
	 * true si les infos machine ont été trouvées
	 */
	public boolean gotIds = false;

	/**
	 * true si l'id machine doit être réactivé (plus de 30 jours depuis l'activation)
	 */
	public boolean mustActivateId = false;


	public FileWriter writer;

	/**
	 * Accumulates one Detail per createResultFile call; each call rewrites RESULTXML with all of
	 * them.
	 */
	public Resultat resultat = new Resultat();

	/**
	 * Maximum of the progress bar, applied once in createContents; createResultFile sets the
	 * selection to this value so the bar appears full.
	 */
	public int maximumProgressBar = 40;

	private ProgressBar progressBar;

	/* *********************************** Animation variables **************** */
	public Canvas imageCanvas = null;
	/**
	 * Read from the canvas on the UI thread and used to clear the off-screen image.
	 */
	protected  Color canvasBackground;  // background color of imageCanvas
	protected static String imgFileName = "icons/computer_surfing.gif";
	private final boolean transparent = true;
	private final boolean showMask = false;
	private final boolean showBackground = true;
	protected boolean animate = true;
	private final boolean incremental = false;
	protected int drawIncrement = 0;
	private int finalIncrement = 0;
	/**
	 * ix, iy, xscale and yscale are fixed, so paintImage draws each frame unscaled from its source
	 * origin.
	 */
	private final int ix = 0;
	private final int iy = 0;
	private final float xscale = 1.0f;
	private final float yscale = 1.0f;
	protected ImageData imageData;
	protected Image image;
	public ImageLoader loader = new ImageLoader();
	public int imageNumber = 0;
	/**
	 * Index into imageDataArray of the frame currently shown; it wraps to 0 after the last frame.
	 */
	public int imageDataIndex;        // index of image being drawn
	public Thread animateThread;
	protected GC imageCanvasGC;
	protected ImageData[] imageDataArray;
	/**
	 * Frames are composed here and then copied whole onto the canvas, so GIF frames that only
	 * cover part of the picture build on the earlier ones.
	 */
	protected Image offScreenImage;
	protected GC offScreenImageGC;
	protected Color bgColor;          // background color for disposal method 2
	public Button button;
	/**
	 * true if the user clicked cancel
	 * */
	public  boolean cancelDoit = false;

	public boolean calledFromMain = false;

	private final int windowWidth = 350;

	/**
	 * noAttest and erreurMessage are exposed as live lists through their getters and add methods.
	 */
	private List<String> noAttest = new ArrayList<String>();

	private List<String[]> erreurMessage = new ArrayList<String[]>();

	/**
	 * Number of successful results since the last failure: createResultFile adds 1 on success and
	 * sets 0 on failure, and showLog forces 0 when the first result item is an error or there are
	 * none.
	 */
	private int resultatCommunication =  0;


	/**
	*true if the last result written was a success
	*/
	public boolean succesCommunication =  false;

	/**
	 * Set when the exchange ends or is cancelled,
	 * stops the updates of the window and of the animation.
	 * */
	public boolean stopAll = false;


	protected Font font;

	/**
	 * Restores every static to its default, including app = null so the next constructor call
	 * builds a new window, and stores ramqPath as the path prefix; clean and debug become true.
	 */
	public static void initStaticMembers(String ramqPath){
		imgFileName = "icons/computer_surfing.gif";
		RESULTXML = "resultat.xml";
		LOGFILENAME = "logcomm.xml";
		ORDIDFILENAME = "ordinateur_id.xml";
		CLIENTRAMQPATH =  ramqPath;
		activeKeystore = "ramqkey";
		zipFileName = "";
		logComm = new LogComm();
		app = null;
		contextStr = "";
		suppContextStr ="";
		pbSelectionTask =0 ;
		clean = true;
		debug = true;
		toValidateDpOnly = false;
	}

	/**
	 * Initialise a new instance of the client_ramq
	 */

	public  ClientRamq( String[] args, String threadName, boolean calledFromMain ) {
		// The thread name is passed to Thread; the instance becomes the static app before anything
		// else so widgets and callbacks can reach it.
		super(threadName);
		app = this;
		app.calledFromMain = calledFromMain;

		// With fewer than three arguments, options.txt is split on single spaces: "a b c" gives
		// ["a","b","c"], while two spaces in a row give an empty element; without the file fArgs
		// stays null.
		if (args == null || args.length < 3) {
			if( Vfp.file( CLIENTRAMQPATH + "options.txt") ){
				String theArgs = Vfp.fileToStr(  CLIENTRAMQPATH + "options.txt" );
				app.fArgs = theArgs.split("[ ]");
			}
		}
		else{
			app.fArgs = args;
		}


		// A dialog-style shell that blocks input to the application's other windows while it is
		// open.
		app.shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		// animation
		app.shell.addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				try{
					imageCanvasGC.dispose();
					offScreenImage.dispose();
					offScreenImageGC.dispose();
					bgColor.dispose();
				}
				catch( RuntimeException e){}

			}
		});

		// This fixed size is what the centring below is computed from, before pack changes the
		// shell size.
		app.shell.setSize(windowWidth, 270);

		Monitor primary = display.getPrimaryMonitor ();

		Rectangle bounds = primary.getBounds ();
		Rectangle rect = app.shell.getBounds ();
		// Centres the 350x270 shell on the primary monitor: a monitor 1920 pixels wide at x 0
		// gives x = (1920 - 350) / 2 = 785.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		app.shell.setLocation (x, y);
		app.shell.setText( Infodata_util.getString("ClientRamq.module_client_ramq"));


		app.shell.setLayout( new FillLayout() );

		// createContents sets imageCanvas only when the image file exists, so the GC and the
		// animation are created only in that case.
		createContents(app.shell);
		if (imageCanvas != null)
			imageCanvasGC = new GC( imageCanvas);

		app.shell.pack();
		app.shell.open();
		// animation
		if (imageCanvas != null)
			app.menuOpen();
		/* run transactional logic */
		app.start();
		// Blocks the constructor until the shell is disposed, normally by endSoapExchange closing
		// it, so getInstance returns only after the window has gone.
		while (!app.shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		//animation
		stopAll=true;
		if (app.image != null)
			app.image.dispose();
		// A launch from main ends the JVM here with status 0.
		if( app.calledFromMain ){
			System.exit(0);
		}

	}



	/**
	 * Creates the Display only when no instance exists; getInstance then builds the window and
	 * does not return until it closes.
	 */
	public static void main( String[] args ) {

		if( app == null  ){
			display = new Display();
			app = ClientRamq.getInstance(args, true );
		}
	}

	/**
	 * <p>
	 * </p>
	 * 
	 * @return The static instance
	 */
	public static ClientRamq getInstance()  {
		// Returns the existing instance; otherwise builds one with null arguments, so options.txt
		// supplies them, on the Display already stored in display.
		ClientRamq cApp = app;
		if (cApp == null) {
			cApp = new ClientRamq(null,"ClientRamqThread", false );
		}
		return cApp;
	}

	/**
	 * Same as the no-argument version but passes the arguments and the main-launch flag to a new
	 * instance.
	 */
	public static ClientRamq getInstance( String[] args, boolean isCalledFromMain )  {
		ClientRamq cApp = app;
		if (cApp == null) {
			cApp = new ClientRamq(args,"ClientRamqThread", isCalledFromMain );
		}
		return cApp;
	}

	/**
	 * initStaticMembers clears app first, so cApp is null and a new window is built on every call;
	 * the file names then get the path prefix once.
	 */
	public static ClientRamq getInstance( String[] args, boolean isCalledFromMain, String path )  {
		initStaticMembers( path);
		ClientRamq cApp = app;
		ORDIDFILENAME = CLIENTRAMQPATH + ORDIDFILENAME;
		RESULTXML = CLIENTRAMQPATH + RESULTXML;
		LOGFILENAME = CLIENTRAMQPATH + LOGFILENAME;
		activeKeystore = CLIENTRAMQPATH + activeKeystore;
		imgFileName = CLIENTRAMQPATH + imgFileName;
		// Reuses the default Display or creates one on the first call.
		display = Display.getDefault();

		if (cApp == null) {
			cApp = new ClientRamq(args,"ClientRamqThread", isCalledFromMain );
		}
		return cApp;
	}

	@Override
	public void run(){
		// Runs on the ClientRamq thread and only starts the exchange thread, which receives this
		// instance to report progress and results back.
		DoSoapExchange2 doSoapExchange = new DoSoapExchange2( this, fArgs, "doSoapExchangeThread");
		doSoapExchange.start();
	}


	/**
	 * save the ids in a xml file
	 */

	public boolean setIds( String strIDMachine, String strMotDePasseMachine, LogComm logComm ) {
		// Builds a new Ordinateur_id dated today, writes it to ORDIDFILENAME, and logs an ERREUR
		// or INFO entry; it returns true when saving failed and false on success.
		boolean bError = false;
		ordinateur_id = new Ordinateur_id();
		ordinateur_id.setStrIDMachine( strIDMachine);
		ordinateur_id.setStrMotDePasseMachine( strMotDePasseMachine);
		ordinateur_id.setDateActivation( Vfp.dtoc(Vfp.today()) );

		// A freshly saved id counts as just activated, so no reactivation is needed.
		mustActivateId = false;
		exceptionMsg = "";

		java.io.FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			System.out.println("ORDIDFILENAME=" + ORDIDFILENAME );
			fos = new java.io.FileOutputStream(ORDIDFILENAME);
			osw = new OutputStreamWriter(fos, "ISO-8859-1");
			Marshaller marshaller = new Marshaller(osw);
			marshaller.setEncoding("ISO-8859-1");
			marshaller.marshal(ordinateur_id);
		} catch (org.exolab.castor.xml.MarshalException e) {
			exceptionMsg = e.getMessage()== null ? "MarshalException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} catch (org.exolab.castor.xml.ValidationException e) {
			exceptionMsg = e.getMessage() == null ? "ValidationException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} catch (IOException e) {
			exceptionMsg = e.getMessage() == null ? "IOException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} finally{
			// Closing the writer also closes the FileOutputStream beneath it.
			if( osw != null ){
				try {
					osw.close();
				} catch (IOException e) {if( debug ) e.printStackTrace();}
			}
		}

		if( bError ){
			Log log = logComm.addLog();
			log.setAction( ERR_STR );
			log.setContexte( Infodata_util.getString("ClientRamq.save_idmachine_mpmachine") );
			// The exception text is appended only when one was recorded.
			log.setMessage( Infodata_util.getString("ClientRamq.err_save_data_") +
					( exceptionMsg == null || exceptionMsg.equals("") ? "" : exceptionMsg ) );
			return bError;
		}
		else{
			Log log = logComm.addLog();
			log.setAction( INFO_STR );
			log.setContexte( Infodata_util.getString("ClientRamq.save_idmachine_mpmachine") );
			log.setMessage(  Infodata_util.getString("ClientRamq.save_data_local") );
		}
		return bError;
	}

	/**
	 * read the ids in a xml file
	 */
	public boolean getIdsFromXml(LogComm aLogComm) {
		// Reads ORDIDFILENAME into ordinateur_id and works out mustActivateId; unlike setIds it
		// returns true on success and false on failure.
		boolean bError = false;
		exceptionMsg = "";
		FileReader reader = null;

		try {
			reader = new FileReader(ORDIDFILENAME);
			ordinateur_id =
				(Ordinateur_id) Unmarshaller.unmarshal(Ordinateur_id.class,reader);
		} catch(org.exolab.castor.xml.MarshalException e) {
			exceptionMsg = e.getMessage()== null ? "MarshalException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} catch (FileNotFoundException e) {
			exceptionMsg = e.getMessage()== null ? "FileNotFoundException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} catch (org.exolab.castor.xml.ValidationException e) {
			exceptionMsg = e.getMessage()== null ? "ValidationException" : e.getMessage();
			if( debug ) e.printStackTrace();
			bError = true;
		} finally{
			// closeQuietly accepts a null reader, which is what remains when the file could not be
			// opened.
			IOUtils.closeQuietly(reader);
		}
		if( bError ){

			// conserve le fichier illisible sous le nom ID<date><nom du fichier>
			Vfp.renameFile( ORDIDFILENAME, CLIENTRAMQPATH + "ID" + Vfp.ttoc(Vfp.today(),0) + Vfp.strTran(ORDIDFILENAME, CLIENTRAMQPATH, ""));

			Log log = aLogComm.addLog();
			log.setAction( ERR_STR );
			log.setContexte( Infodata_util.getString("ClientRamq.restore_data_local") );
			log.setMessage(  Infodata_util.getString("ClientRamq.err_lors_restore_data_ord") + ORDIDFILENAME + "'."  +
					( exceptionMsg == null || exceptionMsg.equals("") ? "" : exceptionMsg ) );
			return !bError;
		}
		else{

			// Reactivation is needed when the activation date is missing, cannot be parsed by
			// Vfp.ctod, or lies more than 30 days back, that is once activation plus 30 days falls
			// before today.
			Calendar today = Vfp.today();
			mustActivateId = false;
			if( ordinateur_id.getDateActivation() == null ){
				mustActivateId = true;
			}
			else{
				Calendar dateActivation = Vfp.ctod( ordinateur_id.getDateActivation() );
				if( dateActivation == null ){
					mustActivateId = true;
				}
				else{
					dateActivation.add( Calendar.DATE , 30 );
					mustActivateId = dateActivation.before( today );
				}
			}
			// The logged date is the reactivation text alone when there is no date, the date
			// followed by that text when overdue, and the bare date otherwise.
			String cDate = ordinateur_id.getDateActivation() == null ? Infodata_util.getString("ClientRamq.id_a_reactiver") :
				mustActivateId ? ordinateur_id.getDateActivation() + Infodata_util.getString("ClientRamq.id_a_reactiver") :
						ordinateur_id.getDateActivation();
				Log log = aLogComm.addLog();
				log.setAction( INFO_STR );
				log.setContexte( Infodata_util.getString("ClientRamq.restore_data_local") );
				log.setMessage(  Infodata_util.getString("ClientRamq.data_restore_succes") + lineSep +
						ordinateur_id.getStrIDMachine() + "(" + masquer( ordinateur_id.getStrMotDePasseMachine() ) + ") " + cDate );
				return  ! bError;
		}
	}


	/**
	 * <p>Ecrit sous format xml les résultats de la
	 * soumissions des requêtes.
	 * </p>
	 * 
	 * @param theFonction
	 * @param msg
	 * @param result  
	 */
	public void createResultFile(String theFonction, String msg,  boolean result ) {

		// Appends a Detail to the shared resultat, updates the success counter, refreshes the
		// labels on the UI thread, then rewrites RESULTXML with every detail so far; failures are
		// only printed.
		boolean bError = false;
		Detail detail = resultat.addDetail();
		detail.setFonction( theFonction);
		detail.setMessage( msg) ;
		detail.setResultat(result ? SUCCES_STR : ERR_STR);
		succesCommunication =  result;
		if( result )
			addResultatCommunication();
		else
			setResultatCommunication( 0 );
		/** mise à jour de l'affichage dans le thread de l'interface */
		display.syncExec( new Runnable() {
			public void run () {
				setSubTaskTexte( " * * * " + detail.getResultat() + " * * *");
				if (getProgressBar() != null && ! getProgressBar().isDisposed() ){
					getProgressBar().setSelection( maximumProgressBar );
				}

			}});

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try
		{
			System.out.println("RESULTXML=" + RESULTXML );
			fos = new FileOutputStream(RESULTXML);
			osw = new OutputStreamWriter(fos, "ISO-8859-1");
			Marshaller marshaller = new Marshaller(osw);
			marshaller.setEncoding("ISO-8859-1");


			// Binds the result namespace to the prefix ns9 and points the schema location at the
			// plugin's Resultat.xsd.
			marshaller.setNamespaceMapping("ns9", "http://ca.ralvivio.ramq/Resultat.xsd");

			marshaller.setSchemaLocation( ClientramqPlugin.getLocation() + "Resultat.xsd");
			marshaller.marshal(resultat);
		} catch (org.exolab.castor.xml.ValidationException ve) {
			bError = true;
			if( debug ) ve.printStackTrace();
		} catch (org.exolab.castor.xml.MarshalException me) {
			bError = true;
			if( debug ) me.printStackTrace();
		} catch (FileNotFoundException e) {
			bError = true;
			if( debug ) e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			bError = true;
			if( debug ) e.printStackTrace();
		}
		catch (IOException e) {
			bError = true;
			if( debug ) e.printStackTrace();
		}
		finally{
			// Closing the writer already closes fos, so the second close has no further effect.
			try {
				if( osw != null ) osw.close();
			} catch (IOException e) {}
			try {
				if( fos != null ) fos.close();
			} catch (IOException e) {}
		}
		// The caller is not told about a write failure; only a message on standard error records
		// it.
		if( bError ){
			System.err.println( Infodata_util.getString("ClientRamq.err_creation_result_xml") );
		}
	}

	/**
	 * Writes the shared log, then clears cancelDoit.
	 */
	public void showLog(){
		showLog(logComm);
		cancelDoit = false;
	}

	/**
	 * Affiche la log de soumission
	 * 
	 * resultatCommunication
	 * = 0 if error
	 * une taille + grande si aucune erreur
	 * **/
	public void showLog(LogComm aLogComm) {

		// Writes the log to LOGFILENAME and recomputes resultatCommunication; when the filtered
		// log is empty, neither the file nor the counter is touched.
		boolean bError = false;
		int theResultat = getResultatCommunication();

		// Without verbose, only ERREUR and RESULTAT entries are copied into a new LogComm; the
		// shared log itself keeps every entry.
		if( ! verbose ){
			int size = aLogComm.getLogCommItemCount();
			LogCommItem logItem = null;
			LogComm newLogComm = new LogComm();

			for( int index = 0; index < size; index++ ){
				logItem = aLogComm.getLogCommItem( index);
				if( logItem.getLog().getAction().equals( ERR_STR) ||
						logItem.getLog().getAction().equals( RESULTAT_STR)){
					newLogComm.addLogCommItem( logItem );
				}
			}
			aLogComm = newLogComm;
		}

		if( debug ) System.out.println( aLogComm.toString() );

		if( aLogComm.getLogCommItemCount() > 0  ){
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;


			try
			{
				fos = new java.io.FileOutputStream(LOGFILENAME);
				osw = new OutputStreamWriter(fos, "ISO-8859-1");
				Marshaller marshaller = new Marshaller(osw);
				marshaller.setEncoding("ISO-8859-1");
				marshaller.setNamespaceMapping("ns5", "http://ca.ralvivio.ramq/LogComm.xsd");
				marshaller.setSchemaLocation( ClientramqPlugin.getLocation() + "logcomm.xsd");
				marshaller.marshal(aLogComm);
			} catch (org.exolab.castor.xml.ValidationException ve) {
				bError = true;
				if( debug ) ve.printStackTrace();
			} catch (org.exolab.castor.xml.MarshalException me) {
				bError = true;
				if( debug ) me.printStackTrace();
			} catch (FileNotFoundException e) {
				bError = true;
				if( debug ) e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				bError = true;
				if( debug ) e.printStackTrace();
			}catch (IOException e) {
				bError = true;
				if( debug ) e.printStackTrace();
			}
			finally{
				try {
					if( osw != null ) osw.close();
				} catch (IOException e) { }
				try {
					if( fos != null ) fos.close();
				} catch (IOException e) {}
			}
			if( bError ){
				System.err.println( Infodata_util.getString("ClientRamq.err_creation_logcomm_xml") );
			}

			try{
				// The counter is kept only when the result item at index 0 is not ERREUR: two
				// successes leave it at 2, while no items, an ERREUR item or a RuntimeException on
				// a missing part set it to 0.
				if( getResultat() != null && getResultat().getResultatItemCount() > 0  ){
					String resultatText = getResultat().getResultatItem()[0].getDetail().getResultat();
					if( resultatText.equals( ERR_STR) ){
						theResultat = 0;
					}
				}
				else{
					theResultat = 0;
				}
			}catch( RuntimeException  e ){
				e.printStackTrace();
				theResultat = 0;
			};
			/**
			 * resultat
			 */
			setResultatCommunication(  theResultat );

		}
	}



	/**
	 * Sleeps on the calling thread; an interrupt only prints the trace and returns early.
	 */
	public void pauseMe( int pause  ){

		try {
			Thread.sleep(  pause );
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Create contents of the window
	 * @param parent
	 */
	protected synchronized Control createContents(Composite parent) {
		// Lays out three equal columns: the image canvas in the middle column between empty
		// labels, or a full-width not-found text when the GIF is missing, then the task and
		// subtask lines, the progress bar, the version, and the Cancel button in the last column.
		font = LibPlugin.getDefault().getFont( new FontData("Arial", 9  , SWT.NORMAL));
		int largeur = windowWidth;
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout( new GridLayout( 3, true ));
		Label lblSpace = new Label(comp, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.heightHint = 10;
		lblSpace.setLayoutData( gridData);
		if( Vfp.file( imgFileName ) ){
			lblSpace = new Label(comp, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalSpan = 1;
			lblSpace.setLayoutData( gridData);
			imageCanvas = new Canvas(comp, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.horizontalSpan = 1;
			gridData.heightHint = 100;
			imageCanvas.setLayoutData( gridData);
			// The listener draws only after displayImage has created an image.
			imageCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					if (image != null)
						paintImage(event);
				}
			});
			lblSpace = new Label(comp, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalSpan = 1;
			lblSpace.setLayoutData( gridData);
		}
		else{
			Label imgLabel = new Label(comp, SWT.CENTER);
			imgLabel.setFont( font);
			gridData = new GridData();
			gridData.horizontalSpan = 3;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.widthHint = largeur;
			imgLabel.setLayoutData( gridData);
			imgLabel.setText( Infodata_util.getString("ClientRamq.file_") + imgFileName + Infodata_util.getString("ClientRamq.not_found") );
		}

		lblSpace = new Label(comp, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.heightHint = 10;
		lblSpace.setLayoutData( gridData);

		/** le texte de la tache principale */
		logTask = new Label(comp, SWT.CENTER);
		logTask.setFont( font);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.widthHint = largeur;
		logTask.setLayoutData( gridData);
		logTask.setText( "Nom de la t\ufffdche principale" );

		lblSpace = new Label(comp, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.heightHint = 10;
		lblSpace.setLayoutData( gridData);

		/** le texte de la sous-tache */
		logSubTask = new Label(comp, SWT.WRAP);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.widthHint = largeur;
		logSubTask.setLayoutData( gridData);
		logSubTask.setText( "Nom de la t\ufffdche secondaire..." );


		/** le texte de la progression des etapes */
		progressBar = new ProgressBar( comp, SWT.SMOOTH | SWT.HORIZONTAL | SWT.CENTER);
		// The maximum is fixed here; changing maximumProgressBar later does not resize the bar.
		progressBar.setMaximum( maximumProgressBar );

		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.widthHint = largeur - 40;
		gridData.heightHint = 20;
		progressBar.setLayoutData( gridData );

		lblSpace = new Label(comp, SWT.NONE);
		lblSpace.setAlignment(SWT.LEFT);
		lblSpace.setFont( font);
		lblSpace.setText( "  Version " + VERSION );
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		lblSpace.setLayoutData( gridData);

		lblSpace = new Label(comp, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		lblSpace.setLayoutData( gridData);
		button = new Button(comp, SWT.CENTER );
		button.setText( Infodata_util.getString("ClientRamq.cancel") );
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		button.setLayoutData( gridData);

		// Runs on the UI thread: both flags are set first so endSoapExchange takes its CANCEL
		// branch, and its 600 and 1500 ms pauses run on this thread.
		button.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				app.cancelDoit = true;
				app.stopAll = true;
				endSoapExchange( false );
			};
		});

		return comp;

	}


	/**
	 * Reads through the static instance and returns null when there is none.
	 */
	public ProgressBar getProgressBar(){
		return app == null ? null: app.progressBar;
	}

	public Label getLogSubTask(){
		return app.logSubTask;
	}

	/**
	 * Ignored once stopAll is set or the label is gone; the widget must be touched on the UI
	 * thread, so other threads wrap this in display.syncExec as createResultFile does.
	 */
	public synchronized void setSubTaskTexte( String s){
		if ( stopAll )
			return;
		if( app.getLogSubTask() != null && ! app.getLogSubTask().isDisposed() ){
			app.getLogSubTask().setText( s );
			app.getLogSubTask().update();
		}
	}

	public Label getLogTask(){
		return app.logTask;
	}

	/**
	 * Ignored once stopAll is set; unlike setSubTaskTexte it expects logTask to exist, that is,
	 * createContents to have run.
	 */
	public synchronized void setTaskTexte( String s){
		if ( stopAll )
			return;
		app.getLogTask().setText( s );
		app.getLogTask().update();
	}


	/**
	 * Ends an exchange: stops the labels and animation, writes the log, adds and writes a SUCCES
	 * or ERREUR result, logs the parameters on failure, writes done.txt and closes the window.
	 */
	public  void endSoapExchange( boolean success ){
		// Since stopAll is already true, the subtask text set inside createResultFile below is
		// skipped.
		stopAll = true;
		pauseMe(600);
		// showLog runs before the final detail is added, so its result check sees only earlier
		// details; createResultFile then sets the counter again.
		showLog(logComm);
		String msgFin = "";
		if( success ){
			createResultFile("FMED-Client RAMQ" + Infodata_util.getString("ClientRamq.resultat_run_de") + fonction + "'",
					Infodata_util.getString("ClientRamq.proc_done_succes"),
					true );
			msgFin = "SUCCESS";
		}
		else if(app.cancelDoit	){
			createResultFile("FMED-Client RAMQ" +Infodata_util.getString("ClientRamq.resultat_run_de") + fonction + "'",
					Infodata_util.getString("ClientRamq.cancelled_by_user"),
					false );
			msgFin = "CANCEL";
		}
		else{
			createResultFile("FMED-Client RAMQ" + Infodata_util.getString("ClientRamq.resultat_run_de") + fonction + "'",
					Infodata_util.getString("ClientRamq.erreur_see_log"),
					false );
			msgFin = "ERROR";
		}
		// For CANCEL and ERROR, logs the agency code and the machine id, with both passwords
		// masked and the machine values replaced by a "none" text when no ids were found.
		if( ! msgFin.equals("SUCCESS")  ){
			String idMachine = gotIds ? getOrdinateur_id().getStrIDMachine() :Infodata_util.getString("ClientRamq.aucun");
			String idMachinePswd = gotIds ? masquer( getOrdinateur_id().getStrMotDePasseMachine() ): Infodata_util.getString("ClientRamq.aucun");
			Log log = logComm.addLog();
			log.setAction( ERR_STR );
			log.setContexte( Infodata_util.getString("ClientRamq.info_parametre_id")  );
			log.setMessage(  Infodata_util.getString("ClientRamq.code_agence") + codeAgence + lineSep +
					Infodata_util.getString("ClientRamq.passe_agence") + masquer( passeAgence ) + lineSep + Infodata_util.getString("ClientRamq.idmachine")  + idMachine + lineSep +
					Infodata_util.getString("ClientRamq.idmachiine_pswd") + idMachinePswd  );
		}

		pauseMe( 1500);

		// done.txt holds SUCCESS, CANCEL or ERROR. It is written before the window is closed: a
		// launch through main ends the JVM as soon as the window is closed.
		Vfp.strToFile(  CLIENTRAMQPATH + "done.txt", msgFin);
		/** ferme la fenêtre si elle existe encore */
		display.syncExec(new Runnable() {
			public void run () {
				if ( app != null && app.shell != null &&   ! app.shell.isDisposed () ){
					app.shell.close();
				}
			}});
	}


	/**
	 * Null or empty gives ""; any other password gives a fixed eight asterisks, so its length is
	 * not shown.
	 */
	private static String masquer( String motDePasse ){
		return motDePasse == null || motDePasse.isEmpty() ? "" : "********";
	}

	/**
	 * animate is cleared first because animate() toggles it; all GIF frames are loaded, the first
	 * is shown, and animation starts only for more than one frame.
	 */
	void menuOpen(){
		animate = false;
		try {
			imageDataArray = loader.load(imgFileName);
			if (imageDataArray.length > 0) {
				imageDataIndex = 0;
				displayImage(imageDataArray[imageDataIndex]);
				animate();
			}
		}catch (SWTException e) {
			showErrorDialog(BUNDLE.getString("Reloading_lc"), imgFileName, e);
		}
	}

	/**
	 * Draws the current frame at its own x/y offset inside the logical screen; with a scale of 1,
	 * w and h equal the frame size. Any RuntimeException, such as a disposed image, sets stopAll
	 * and so halts the animation and label updates.
	 */
	void paintImage(PaintEvent event) {
		Image paintImage = image;
		int transparentPixel = imageData.transparentPixel;
		int w = Math.round(imageData.width * xscale);
		int h = Math.round(imageData.height * yscale);
		try{
			event.gc.drawImage(paintImage, ix, iy, imageData.width, imageData.height, 0 + imageData.x, 0 + imageData.y, w, h);
		}
		catch( RuntimeException e ){
			stopAll = true;
		}

	}

	/**
	 * Toggles the flag, and only when it becomes true with an image and at least two frames starts
	 * a daemon thread, which therefore does not keep the JVM alive; postAnimation runs after the
	 * loop even when it failed.
	 */
	void animate() {
		animate = !animate;
		if (animate && image != null && imageDataArray.length > 1) {
			animateThread = new Thread(BUNDLE.getString("Animation")) {
				public void run() {
					try {
						animateLoop();
					} catch (SWTException e) {
						display.syncExec(new Runnable() {
							public void run() {showErrorDialog(createMsg(BUNDLE.getString("Creating_image"), imageDataIndex + 1), imgFileName, e);}
						});
					}
					postAnimation();
				}
			};
			animateThread.setDaemon(true);
			animateThread.start();
		}
	}

	void animateLoop() {
		// The off-screen image has the logical screen size reported by the loader, so any frame
		// offset fits inside it.
		final Image anOffScreenImage = offScreenImage = new Image(null, loader.logicalScreenWidth, loader.logicalScreenHeight);
		final GC anOffScreenImageGC = offScreenImageGC = new GC(anOffScreenImage);
		// The canvas colour has to be read on the UI thread, since SWT widgets can only be read
		// there.
		display.syncExec(new Runnable() {
			public void run() {
				canvasBackground = imageCanvas.getBackground();
				if ( stopAll )
					return;
			}
		});
		anOffScreenImageGC.setBackground(canvasBackground);
		anOffScreenImageGC.fillRectangle(0, 0, loader.logicalScreenWidth, loader.logicalScreenHeight);
		anOffScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, imageData.x, imageData.y, imageData.width, imageData.height);
		// A loader repeatCount of 0 loops until stopped; otherwise the count drops each time the
		// last frame is reached: 3 frames with a count of 2 show frames 1,2,0,1,2 after the first
		// and stop.
		int repeatCount = loader.repeatCount;
		while (animate && (loader.repeatCount == 0 || repeatCount > 0)) {
			if ( stopAll )
				return;
			// Applies the outgoing frame's disposal method before drawing the next: background
			// fill clears its area with the GIF background colour, or with the canvas colour when
			// backgroundPixel is -1; fill-previous redraws the outgoing image; other methods leave
			// the picture as it is.
			switch (imageData.disposalMethod) {
			case SWT.DM_FILL_BACKGROUND:
				/* Fill with the background color before drawing. */
				bgColor = null;
				int backgroundPixel = loader.backgroundPixel;
				if (backgroundPixel != -1) {
					RGB backgroundRGB = imageData.palette.getRGB(backgroundPixel);
					bgColor = new Color(null, backgroundRGB);
				}
				try {
					anOffScreenImageGC.setBackground(bgColor != null ? bgColor : canvasBackground);
					anOffScreenImageGC.fillRectangle(imageData.x, imageData.y, imageData.width, imageData.height);
				} finally {
					// The colour is disposed straight after use, so each iteration creates its
					// own.
					if (bgColor != null)
						bgColor.dispose();
				}
				break;
			case SWT.DM_FILL_PREVIOUS:
				/* Restore the previous image before drawing. */
				anOffScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, imageData.x, imageData.y, imageData.width, imageData.height);
				break;
			}
			// Wraps to the first frame: with 3 frames, index 2 goes to 0.
			imageDataIndex = (imageDataIndex + 1) % imageDataArray.length;
			imageData = imageDataArray[imageDataIndex];
			// Swapped on the UI thread, so that paintImage never draws a disposed frame.
			display.syncExec(new Runnable() {
				public void run() {
					image.dispose();
					image = new Image(null, imageData);
				}
			});
			anOffScreenImageGC.drawImage(image, 0, 0, imageData.width, imageData.height, imageData.x, imageData.y, imageData.width, imageData.height);

			// Copies the whole composed picture to the canvas origin.
			imageCanvasGC.drawImage(anOffScreenImage, 0, 0);
			try {
				// GIF delays are in hundredths of a second, so ×10 gives milliseconds: a delay of
				// 5 gives 50 ms, and 1 gives 10 ms, raised to 40 by visibleDelay.
				Thread.sleep(visibleDelay(imageData.delayTime * 10));
			} catch (InterruptedException e) {}

			if (imageDataIndex == imageDataArray.length - 1)
				repeatCount--;
		}
	}

	/**
	 * On the UI thread: if the loop ended with animate still true, it only clears the flag; if
	 * animation was switched off, it shows the current frame again.
	 */
	void postAnimation() {
		display.syncExec(new Runnable() {
			public void run() {
				if (animate) {
					animate = false;
				} else
					displayImage(imageDataArray[imageDataIndex]);
				if ( stopAll )
					return;
			}
		});
	}


	/**
	 * Display the image in the Canvas
	 */

	void displayImage(ImageData newImageData) {
		// The old image is disposed first; if the new one cannot be built, image stays null and
		// the paint listener draws nothing.
		if (image != null)
			image.dispose();
		try {
			image = new Image(null, newImageData);
			imageData = newImageData;
		} catch (SWTException e) {
			showErrorDialog( BUNDLE.getString("Creating_from")+" ", "image x", e);

			image = null;
			return;
		}
		visibleDelay(imageData.delayTime * 10);
		// Redrawing triggers paintImage for the new frame.
		imageCanvas.redraw();
	}

	/**
	 * For progressive loading: the end event records the final increment count, and each other
	 * event gets a thread that yields until drawIncrement equals its increment count, so the
	 * increments are drawn in order; the thread for increment 2 waits until 0 and 1 have been
	 * drawn.
	 */
	void incrementalDataLoaded(final ImageLoaderEvent event) {
		if (event.endOfImage) {
			finalIncrement = event.incrementCount;
		} else {
			Thread incrementalThread = new Thread("Incremental") {
				public void run() {
					while (event.incrementCount != drawIncrement)
						this.yield();
					if ( stopAll )
						return;
					synchronized (imageCanvas) {
						if ( stopAll )
							return;
						drawIncrement++;
						if (image != null)
							image.dispose();
						image = new Image(null, event.imageData);
						imageData = event.imageData;
						imageCanvasGC.drawImage(image, 0, 0, imageData.width, imageData.height, imageData.x, imageData.y, imageData.width, imageData.height);
					}
					if ( stopAll )
						return;
					display.wake();
				}
			};
			incrementalThread.start();
		}
	}

	/**
	 * Lengthens short delays: 0 becomes 30, 10 becomes 40, 25 becomes 35, and 30 or more stay
	 * unchanged.
	 */
	static int visibleDelay(int ms) {
		if (ms < 20)
			return ms + 30;
		if (ms < 30)
			return ms + 10;
		return ms;
	}

	/**
	 * Takes the text after the last dot, compared without regard to case: "a.GIF" gives IMAGE_GIF,
	 * while "photo" has no dot, so the whole name is compared and -1 is returned.
	 */
	static int determineFileType(String filename) {
		String ext = filename.substring(filename.lastIndexOf('.') + 1);
		if (ext.equalsIgnoreCase("bmp"))
			return SWT.IMAGE_BMP;
		if (ext.equalsIgnoreCase("gif"))
			return SWT.IMAGE_GIF;
		if (ext.equalsIgnoreCase("ico"))
			return SWT.IMAGE_ICO;
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
			return SWT.IMAGE_JPEG;
		if (ext.equalsIgnoreCase("png"))
			return SWT.IMAGE_PNG;
		return -1;
	}

	/**
	 * Prints the formatted message, the SWT message and any cause to standard output, followed by
	 * the stack trace.
	 */
	void showErrorDialog(String operation, String filename, SWTException e) {
		System.out.println(createMsg(BUNDLE.getString("Error"), new String[] { operation, filename }) + e.getMessage() + (e.throwable != null ? ":\n" + e.throwable.toString() : "") + "\n");
		e.printStackTrace();
	}

	/**
	 * MessageFormat fills {0}, {1} and so on from args in order.
	 */
	static String createMsg(String msg, Object[] args) {
		MessageFormat formatter = new MessageFormat(msg);
		return formatter.format(args);
	}

	/**
	 * Single-argument form: arg fills {0}, as in the animation error message with the frame
	 * number.
	 */
	static String createMsg(String msg, Object arg) {
		MessageFormat formatter = new MessageFormat(msg);
		return formatter.format(new Object[] { arg });
	}

	/**
	 * Creates an empty id on first use, so callers never receive null.
	 */
	public final Ordinateur_id getOrdinateur_id() {
		if (ordinateur_id == null) {
			ordinateur_id = new Ordinateur_id();
		}
		return ordinateur_id;
	}

	public final String getNewPasseAgence() {
		return newPasseAgence;
	}

	public final void setNewPasseAgence(String newPasseAgence) {
		this.newPasseAgence = newPasseAgence;
	}

	/**
	 * Returns the live list, so the caller's changes show up here.
	 */
	public final List<String> getNoAttest() {
		return noAttest;
	}

	public final void setNoAttest(List<String> noAttest) {
		this.noAttest = noAttest;
	}
	public final void addNoAttest(String noAttest) {
		getNoAttest().add(noAttest);
	}

	public final Resultat getResultat() {
		return resultat;
	}

	public final void setResultat(Resultat resultat) {
		this.resultat = resultat;
	}

	public final int getResultatCommunication() {
		return resultatCommunication;
	}

	public final void setResultatCommunication(int resultatCommunication) {
		this.resultatCommunication = resultatCommunication;
	}

	/**
	 * Called by createResultFile on each success; failures reset the counter through
	 * setResultatCommunication(0).
	 */
	public final void addResultatCommunication() {
		this.resultatCommunication++;
	}


	public final List<String[]> getErreurMessage() {
		return erreurMessage;
	}

	public final void setErreurMessage(List<String[]> erreurMessage) {
		this.erreurMessage = erreurMessage;
	}
	/**
	 * Appends to the live list returned by getErreurMessage.
	 */
	public final void addErreurMessage(String[] value) {
		getErreurMessage().add(value);
	}
}
