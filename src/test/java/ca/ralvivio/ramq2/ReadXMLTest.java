/*
 * Exercises ReadXML.readErreur against a single LogComm that keeps its items across calls. Empty
 * or blank input gives false and logs nothing. Each message of an XML answer is logged, and the
 * result is true only when one has type ERREUR. Plain text that is not XML is logged as an ERREUR
 * with the text unchanged, and it also gives true.
 */
package ca.ralvivio.ramq2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ralvivio.ramq2.logcomm.LogComm;

import org.junit.Test;

public class ReadXMLTest {

	@Test
	public void unMessageDErreurSeulEstUneErreur() {
		ReadXML readXML = new ReadXML();
		LogComm logComm = new LogComm();
		assertFalse(readXML.readErreur(null, logComm));
		assertFalse(readXML.readErreur(" ", logComm));
		assertEquals(0, logComm.getLogCommItemCount());
		assertFalse(readXML.readErreur("<messages><message type=\"INFO\" code=\"A\">nouveau mot de passe</message></messages>", logComm));
		assertEquals("INFO", logComm.getLogCommItem(0).getLog().getAction());
		assertTrue(readXML.readErreur("<messages><message type=\"INFO\" code=\"A\">a</message>"
				+ "<message type=\"ERREUR\" code=\"B\">refus</message></messages>", logComm));
		// The INFO-only answer logged one item and this answer logs two, so the count is three and
		// the ERREUR item sits at index 2.
		assertEquals(3, logComm.getLogCommItemCount());
		assertTrue(logComm.getLogCommItem(2).getLog().getMessage().contains("refus"));
		assertTrue(readXML.readErreur("Service indisponible", logComm));
		assertEquals("ERREUR", logComm.getLogCommItem(3).getLog().getAction());
		assertEquals("Service indisponible", logComm.getLogCommItem(3).getLog().getMessage());
	}
}
