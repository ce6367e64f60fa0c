/*
 * Drives the workbench UI from the display thread by polling: each step waits with await until a
 * control with a given text appears, then runs the next. This chains start, activateTrial,
 * newRating and rate in that order. Results go into the inherited fSeen map, and finish is called
 * once the rating dialog has closed. Controls are found by visible text, tooltip or class simple
 * name, so renamed labels or classes break the steps.
 */
package com.calnemex.common.licensing.host;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.host.HostStartup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Startup class of LicensingHostTest, run in the workbench by HostRun beside the example bundle: sets a manual HTTP proxy
 * as the Network Connections preference page does, opens the License view, activates a trial as a user does, opens the
 * Reviews view and submits a rating through RatingDialog, writes what the pages showed and closes the workbench.
 */
public class LicensingHostStartup extends HostStartup {

	/**
	 * Prefix of the example bundle's view ids; the simple view name is appended.
	 */
	private static final String VIEWS = "com.calnemex.licensing.example.";
	private IWorkbenchPage fPage;

	@Override
	protected void start() throws Exception {
		// Records "true" or "false" for whether Config.getEnvironmentInfo() returns a value.
		fSeen.put("activator", String.valueOf(Config.getEnvironmentInfo() != null));
		// Walks every preference node in pre-order and records the label of the Network
		// Connections node if it is registered.
		for (IPreferenceNode node : PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
			if (node.getId().equals("org.eclipse.ui.net.NetPreferences")) fSeen.put("networkPage", node.getLabelText());
		}
		var context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		IProxyService proxies = context.getService(context.getServiceReference(IProxyService.class));
		proxies.setSystemProxiesEnabled(false);
		proxies.setProxiesEnabled(true);
		IProxyData http = proxies.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		http.setHost("127.0.0.1");
		http.setPort(3128);
		proxies.setProxyData(new IProxyData[] { http });
		// An empty non-proxied list leaves no host excluded from the proxy.
		proxies.setNonProxiedHosts(new String[0]);
		fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		fPage.showView(VIEWS + "LicenseView");
		// Polls the workbench shell for the Activate License control, then continues in
		// activateTrial.
		await(() -> find(fPage.getWorkbenchWindow().getShell(), "Activate License"), this::activateTrial);
	}

	private void activateTrial(Control pActivate) throws Exception {
		// The loop climbs to the nearest ScrolledForm ancestor, whose getMessage is read by
		// reflection as the welcome text. Such an ancestor must exist, or getParent eventually
		// returns null.
		Control page = pActivate.getShell(), form = pActivate;
		while (!form.getClass().getSimpleName().equals("ScrolledForm")) form = form.getParent();
		fSeen.put("welcome", String.valueOf(call(form, "getMessage")));
		List<Control> all = controls(form, new ArrayList<>());
		// The product value is the control right after the Product: label in the list controls
		// returns. The proxy joins the controls one and three places after the Host label, so the
		// layout order of those rows matters.
		fSeen.put("product", text(all.get(all.indexOf(find(form, "Product:")) + 1)));
		for (int i = 0; i < all.size(); i++) if (all.get(i) instanceof Label l && l.getText().equals("Host")) fSeen.put("proxy", text(all.get(i + 1)) + ":" + text(all.get(i + 3)));
		Button trial = null, terms = null;
		for (Control c : all) {
			// trial ends as the last radio button in the list, terms as the first check box with
			// no text.
			if (c instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) trial = b; // the second radio
			if (c instanceof Button b && (b.getStyle() & SWT.CHECK) != 0 && b.getText().isEmpty() && terms == null) terms = b;
		}
		click(trial);
		click(terms);
		// Activation is started by a MouseDown event on the control, not a Selection.
		pActivate.notifyListeners(SWT.MouseDown, new Event());
		// The server refuses the activation. This step records the failure text, opens the second
		// view and waits there for its Error: text.
		await(() -> find(page, "Sorry. Activation failed!"), c -> {
			fSeen.put("trial", text(c));
			fPage.showView(VIEWS + "ReviewsView");
			await(() -> find(page, "Error:"), this::newRating);
		});
	}

	private void newRating(Control pError) throws Exception {
		fSeen.put("reviews", text(pError));
		Control add = null;
		// The New Rating control is found by tooltip; if several match, the last one wins.
		for (Control c : controls(pError.getShell(), new ArrayList<>())) if ("New Rating".equals(c.getToolTipText())) add = c;
		// The wait for the RatingDialog shell is scheduled before Enter is sent, because the Enter
		// handler does not return until the dialog closes. The timer fires inside the dialog's
		// event loop, so rate runs there.
		await(() -> {
			for (Shell s : fDisplay.getShells()) if (s.getData() != null && s.getData().getClass().getSimpleName().equals("RatingDialog")) return s;
			return null;
		}, this::rate);
		Event enter = new Event();
		enter.character = SWT.CR;
		add.notifyListeners(SWT.KeyDown, enter); // Enter on the link; returns when the dialog closes
		// Reached only after the dialog has closed.
		finish();
	}

	private void rate(Control pDialog) throws Exception {
		List<Text> texts = new ArrayList<>();
		for (Control c : controls(pDialog, new ArrayList<>())) {
			// StarRating is set to 4 stars by reflection. Editable Text fields are collected in
			// order, and the dialog must have at least two.
			if (c.getClass().getSimpleName().equals("StarRating")) c.getClass().getMethod("setCurrentNumberOfStars", int.class).invoke(c, 4);
			if (c instanceof Text t && t.getEditable()) texts.add(t);
		}
		texts.get(0).setText("Host test");
		texts.get(1).setText("Rated in the workbench.");
		click(find(pDialog, "Submit"));
		// An empty string is recorded when no failure message shows. Cancel then closes the dialog
		// so the Enter call in newRating returns.
		Control failed = find(pDialog, "Sorry. Rating failed!");
		fSeen.put("rating", failed == null ? "" : text(failed));
		click(find(pDialog, "Cancel"));
	}

	/** Runs pNext with the control pFind returns, once it returns one; polls for 30 s. */
	private void await(Supplier<Control> pFind, Next pNext) {
		// 150 tries, each after 200 ms, make 30 s.
		await(pFind, pNext, 150);
	}

	private void await(Supplier<Control> pFind, Next pNext, int pTries) {
		// Each try is a new timerExec on the display thread, with the body passed through step. No
		// control yet schedules another try with one fewer left; after the last, it throws with
		// everything seen so far.
		fDisplay.timerExec(200, () -> step(() -> {
			Control c = pFind.get();
			if (c != null) pNext.run(c);
			else if (pTries > 0) await(pFind, pNext, pTries - 1);
			else throw new IllegalStateException("Timed out; seen so far: " + fSeen);
		}));
	}

	private static void click(Control pButton) {
		((Button) pButton).setSelection(true);
		// The selection is set first, so Selection listeners read the checked state.
		pButton.notifyListeners(SWT.Selection, new Event());
	}

	/** The first control under pRoot whose text starts with pText. */
	private static Control find(Control pRoot, String pText) {
		// Only visible controls with a positive height count, so hidden controls with the same
		// text are skipped.
		if (pRoot != null) for (Control c : controls(pRoot, new ArrayList<>())) if (c.isVisible() && c.getSize().y > 0 && text(c).startsWith(pText)) return c;
		return null;
	}

	private static String text(Control pControl) {
		String text = pControl instanceof Button b ? b.getText() : pControl instanceof Label l ? l.getText()
				: pControl instanceof CLabel l ? l.getText() : pControl instanceof Text t ? t.getText()
				: pControl instanceof StyledText t ? t.getText() : null;
		// Other control types give an empty string, never null, so startsWith in find always has a
		// string.
		return text == null ? "" : text.strip();
	}

	private static Object call(Object pTarget, String pMethod) throws Exception {
		return pTarget.getClass().getMethod(pMethod).invoke(pTarget);
	}

	/**
	 * Like Runnable, but takes the found control and may throw, so steps can use reflection and
	 * showView without wrapping.
	 */
	private interface Next {
		void run(Control pControl) throws Exception;
	}
}
