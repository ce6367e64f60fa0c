package com.calnemex.host;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the startup classes that HostRun runs in the workbench: runs {@link #start()} on the display thread, keeps what
 * the steps saw, writes it to the file named by {@value HostRun#OUT} and closes the workbench.
 */
public abstract class HostStartup implements IStartup {

	protected final Properties fSeen = new Properties();
	protected Display fDisplay;
	private boolean fDone;

	@Override
	public void earlyStartup() {
		fDisplay = PlatformUI.getWorkbench().getDisplay();
		fDisplay.asyncExec(() -> step(this::start));
	}

	protected abstract void start() throws Exception;

	/** Runs pStep; a failure is recorded as "error" and ends the run. */
	protected void step(Step pStep) {
		try {
			pStep.run();
		} catch (Throwable t) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			fSeen.put("error", trace.toString());
			finish();
		}
	}

	protected void finish() {
		if (fDone) return;
		fDone = true;
		try (OutputStream out = Files.newOutputStream(Path.of(System.getProperty(HostRun.OUT)))) {
			fSeen.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().close();
	}

	protected static List<Control> controls(Control pControl, List<Control> pAll) {
		pAll.add(pControl);
		if (pControl instanceof Composite c) for (Control child : c.getChildren()) controls(child, pAll);
		return pAll;
	}

	protected interface Step {
		void run() throws Exception;
	}
}
