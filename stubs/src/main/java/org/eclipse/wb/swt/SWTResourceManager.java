package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the SWT resource manager of WindowBuilder (org.eclipse.wb.swt), which no registry
 * serves: only the members the licensing pages call. Colors and fonts are cached and shared, so
 * callers must not dispose them.
 */
public class SWTResourceManager {
	private static final Map<Integer, Color> fColors = new HashMap<>();
	private static final Map<String, Font> fFonts = new HashMap<>();

	private SWTResourceManager() {
	}

	/**
	 * The system color of the given SWT.COLOR_* id.
	 */
	public static Color getColor(int pSystemColorID) {
		return fColors.computeIfAbsent(pSystemColorID, id -> Display.getDefault().getSystemColor(id));
	}

	/**
	 * A font of the given name, height in points and SWT style, created once per distinct triple.
	 */
	public static Font getFont(String pName, int pHeight, int pStyle) {
		String key = pName + '|' + pHeight + '|' + pStyle;
		Font font = fFonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getDefault(), pName, pHeight, pStyle);
			fFonts.put(key, font);
		}
		return font;
	}
}
