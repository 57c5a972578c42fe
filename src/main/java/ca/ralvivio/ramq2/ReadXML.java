package ca.ralvivio.ramq2;

import ca.ralvivio.ramq2.logcomm.Log;
import ca.ralvivio.ramq2.logcomm.LogComm;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the list of messages that the RAMQ services answer in strErr or codeErreur:
 * <messages><message type="ERREUR" code="...">texte</message>...</messages>
 */
public class ReadXML
{
	/**
	 * Adds one log entry per message and answers true when one of them is an ERREUR. A blank text
	 * holds no message; a text that is no such list counts as one error.
	 */
	public boolean readErreur(String text, LogComm logComm)
	{
		if (text == null || text.trim().length() == 0)
			return false;
		Element racine;
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Throws on a fatal error without printing it.
			builder.setErrorHandler(new DefaultHandler());
			racine = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
		}
		catch (Exception e)
		{
			racine = null;
		}
		if (racine == null || !racine.getTagName().equals("messages"))
		{
			addLog(logComm, "ERREUR", text);
			return true;
		}
		boolean erreur = false;
		NodeList messages = racine.getElementsByTagName("message");
		for (int i = 0; i < messages.getLength(); i++)
		{
			Element message = (Element) messages.item(i);
			String type = message.getAttribute("type");
			erreur |= type.equals("ERREUR");
			addLog(logComm, type, message.getAttribute("code") + " : " + message.getTextContent());
		}
		return erreur;
	}

	private void addLog(LogComm logComm, String action, String message)
	{
		Log log = logComm.addLog();
		log.setAction(action);
		log.setContexte(ClientRamq.contextStr + ClientRamq.suppContextStr);
		log.setMessage(message);
	}
}
