/*
 * Checks Vfp helpers: val reads the number at the start of a text after leading blanks, or gives
 * 0. ctod undoes dtoc and gives null for any text that is not a real date.
 */
package ca.ralvivio.utilClientRamq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class VfpTest {

	@Test
	public void valLitLeNombreQuiCommenceLeTexte() {
		assertEquals(12.0, Vfp.val("  12abc"), 0);
		assertEquals(0.0, Vfp.val("abc"), 0);
		assertEquals(0.0, Vfp.val("    "), 0);
		assertEquals(0.0, Vfp.val("000000"), 0);
	}

	@Test
	public void ctodRefuseUnTexteQuiNEstPasUneDate() {
		Calendar jour = Vfp.today();
		assertEquals(jour, Vfp.ctod(Vfp.dtoc(jour)));
		// February never has a 30th, so ctod gives null rather than a rolled-over date.
		assertNull(Vfp.ctod("2026-02-30"));
		assertNull(Vfp.ctod("inconnue"));
	}
}
