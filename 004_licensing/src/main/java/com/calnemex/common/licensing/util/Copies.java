/*
 * Puts text on the system clipboard through SWT and can then show a short confirmation message.
 */
package com.calnemex.common.licensing.util;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class Copies {
	public static void copyToClipboard(Object[] toCopy, boolean showConfirmationDialog) {
		Clipboard cb = new Clipboard(Display.getDefault());
		TextTransfer textTransfer = TextTransfer.getInstance();

		// toCopy needs one element to match the single text transfer type; the clipboard is
		// disposed right after its contents are set.
		cb.setContents(toCopy, new Transfer[] { textTransfer });
		cb.dispose();

		if (showConfirmationDialog) {
			MiniMessage.get(550).openWait("Copied!");
		}
	}
}
