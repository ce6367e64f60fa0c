/*
 * Shows a short-lived popup: a borderless, always-on-top shell holding a read-only green text box,
 * placed above a given control or at the mouse pointer. The popup then fades out and disposes
 * itself. Callers chain get and above, then show text through open on the UI thread, through
 * submit from any thread via asyncExec, or through openWait, which also pumps events until the
 * fade has disposed the shell.
 */
package com.calnemex.common.licensing.util;

import java.awt.MouseInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MiniMessage {
	private StyledText fStyledText;
	private Shell fShell;
	private int fWaitBeforeFade = 0;
	private Control fControl;

	private MiniMessage(int pWaitBeforeFade) {
		fWaitBeforeFade = pWaitBeforeFade;
	}

	public static MiniMessage get(int pWaitBeforeFade) {
		return new MiniMessage(pWaitBeforeFade);
	}

	public MiniMessage above(Control pControl) {
		fControl = pControl;
		return this;
	}

	public void openWait(String message) {
		doOpen(message, true);
	}

	public void submit(String text) {
		Runnable runner = () -> doOpen(text, false);
		Display.getDefault().asyncExec(runner);
	}

	public void open(String text) {
		doOpen(text, false);
	}

	/**
	 * Order matters here. createContents must run before setText because it creates fStyledText,
	 * and pack must run before getLocation, which reads the packed shell size. The focus owner is
	 * captured before open and refocused afterwards so the popup does not keep focus. Any
	 * exception is printed and swallowed.
	 */
	private void doOpen(String text, boolean wait) {
		try {
			Display display = Display.getDefault();
			fShell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginWidth = 1;
			gridLayout.marginHeight = 1;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			createContents(fShell, 0);
			setText(text);
			Control focusControl = display.getFocusControl();
			// This replaces the layout createContents set on the shell, so the 1-pixel margins
			// here are the ones in effect.
			fShell.setLayout(gridLayout);
			fShell.pack();
			fShell.setLocation(getLocation());
			fShell.open();
			fShell.layout();
			if (focusControl != null)
				focusControl.forceFocus();
			// Runs on the calling (UI) thread; the fader reschedules itself
			// through timerExec.
			Fader fader = new Fader(fWaitBeforeFade);
			Thread thread = new Thread(fader);
			thread.run();
			while (wait && !fShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With the 10 ms tick, alpha drops by 5 per tick from 255. After 50 ticks it reaches 5 and the
	 * next tick disposes the shell, so the fade lasts about half a second after the initial wait.
	 */
	private class Fader implements Runnable {
		int fAlpha = 255;
		private int fTimerWait = 10;
		private int fWaitBeforeFade = 0;

		public Fader(int pWaitBeforeFade) {
			fWaitBeforeFade = pWaitBeforeFade;
		}

		@Override
		public void run() {
			if (fWaitBeforeFade > 0) {
				fShell.getDisplay().timerExec(fWaitBeforeFade, this);
				// The wait is cleared so the next timer callback starts fading instead of waiting
				// again.
				fWaitBeforeFade = 0;
			} else {
				if (fAlpha <= 5) {
					fShell.dispose();
				} else {
					fAlpha -= 5;
					if (fAlpha < 255) {
						fShell.setAlpha(fAlpha);
					}
					fShell.getDisplay().timerExec(fTimerWait, this);
				}
			}
		}
	}

	private Point getLocation() {
		if (fControl != null && !fControl.isDisposed()
				&& fControl.getParent() != null) {
			// This centres the popup horizontally over the control and 10 pixels above its top,
			// then converts parent coordinates to display ones. For example, a control at x 100
			// that is 80 wide, with a 60-wide popup, gives x = 100 + 40 - 30 = 110.
			return fControl.getParent().toDisplay(
					fControl.getLocation().x + fControl.getSize().x / 2
							- fShell.getSize().x / 2,
					fControl.getLocation().y - fShell.getSize().y - 10);
		} else {
			return new Point(MouseInfo.getPointerInfo().getLocation().x,
					MouseInfo.getPointerInfo().getLocation().y
							- fShell.getSize().y);
		}
	}

	private void setText(String string) {
		fStyledText.setText(string);
	}

	private void createContents(Composite parent, int style) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 9;
		gridLayout.marginHeight = 9;
		parent.setLayout(gridLayout);
		fStyledText = new StyledText(parent, SWT.BORDER);
		fStyledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		fStyledText.setEditable(false);
		fStyledText.setEnabled(false);
		fStyledText.setBackground(parent.getDisplay().getSystemColor(
				SWT.COLOR_DARK_GREEN));
		fStyledText.setForeground(parent.getDisplay().getSystemColor(
				SWT.COLOR_WHITE));
	}
}
