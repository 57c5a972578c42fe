/*
 * Stand-in for the host application's library (its plug-in object), which the client asks for
 * the fonts of its window: a font is made once per FontData on the display and handed out again.
 */
package ca.ralvivio.dossier.lib;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class LibPlugin {

	private static final LibPlugin DEFAULT = new LibPlugin();

	private final Map<FontData, Font> fonts = new HashMap<FontData, Font>();

	public static LibPlugin getDefault() {
		return DEFAULT;
	}

	/** The font of fd on the default display, made on the first call (on the UI thread). */
	public synchronized Font getFont(FontData fd) {
		return fonts.computeIfAbsent(fd, d -> new Font(Display.getDefault(), d));
	}
}
