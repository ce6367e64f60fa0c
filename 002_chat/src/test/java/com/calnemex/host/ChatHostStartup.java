/*
 * Drives the chat plug-in inside a running workbench as a chain of timed steps on the display
 * thread, each wrapped in step so that any exception records an error and ends the run. start
 * stores the endpoint preference, opens the chat view and probes the question command twice: once
 * with no text selected, once with no active window. It then opens a temporary file and selects
 * its text. ask runs the question command, answer fills in and submits the dialog that blocks it,
 * and awaitReply polls the chat view before finish writes fSeen.
 */
package com.calnemex.host;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Startup class of ChatHostTest, run in the workbench by HostRun: opens the chat view through its command, then asks about
 * a text selection through the question command and QuestionDialog, writes what it saw and closes the workbench.
 */
public class ChatHostStartup extends HostStartup {

	/**
	 * Written to the temporary file and selected whole; the test compares the dialog's subject
	 * field and the last request message with it.
	 */
	static final String SUBJECT = "int sub(int a, int b) {\n\treturn a - b;\n}";
	static final String QUESTION = "Why does it subtract?";

	private IWorkbenchPage fPage;
	private IHandlerService fHandlers;

	@Override
	protected void start() throws Exception {
		fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		fHandlers = fPage.getWorkbenchWindow().getService(IHandlerService.class);
		// what the settings tab stores, in the bundle's configuration-scope preferences
		ConfigurationScope.INSTANCE.getNode("com.calnemex.security").put("chat.endpoint", System.getProperty("openai.endpoint"));
		// A missing or failing handler throws here, and step records it as the run's error;
		// otherwise findView checks that the handler showed the view.
		fHandlers.executeCommand("com.calnemex.chat.openChat", null);
		fSeen.put("view", String.valueOf(fPage.findView("com.calnemex.chat.ui.ChatView") != null));
		try {
			// No editor is open yet, so a disabled handler makes executeCommand throw
			// NotEnabledException, which is recorded as "disabled".
			fHandlers.executeCommand("com.calnemex.chat.question", null);
			fSeen.put("questionWithoutText", "enabled");
		} catch (NotEnabledException e) {
			fSeen.put("questionWithoutText", "disabled");
		}
		// asked off the display thread, as during startup, where the workbench has no active window
		IHandler question = (IHandler) Platform.getBundle("com.calnemex.security").loadClass("com.calnemex.chat.ui.QuestionHandler")
				.getConstructor().newInstance();
		// get blocks this display step until isEnabled returns on a pool thread; an exception
		// there comes back wrapped in ExecutionException and ends the run through step.
		fSeen.put("questionWithoutWindow", String.valueOf(CompletableFuture.supplyAsync(question::isEnabled).get()));
		Path file = Files.writeString(Files.createTempFile("chathost", ".txt"), SUBJECT + "\n");
		// Removed only when the workbench JVM exits.
		file.toFile().deleteOnExit();
		IEditorPart editor = openFile(file.toUri());
		// The range starts at offset 0 and has length SUBJECT.length(), so it leaves out the
		// trailing newline and the dialog's subject should equal SUBJECT exactly.
		editor.getSite().getSelectionProvider().setSelection(new TextSelection(0, SUBJECT.length()));
		// The delay lets the editor settle before asking.
		fDisplay.timerExec(500, () -> step(this::ask));
	}

	private void ask() throws Exception {
		fPage.activate(fPage.getActiveEditor()); // as a click in the editor does
		// Queued before the command because executeCommand does not return while the dialog is
		// open; the timer fires from the dialog's own event loop.
		fDisplay.timerExec(300, () -> step(() -> answer(50)));
		fHandlers.executeCommand("com.calnemex.chat.question", null); // returns when the dialog closes
		// Up to 100 polls 200 ms apart, about 20 seconds, for the reply.
		fDisplay.timerExec(200, () -> step(() -> awaitReply(100)));
	}

	/** Fills in and asks QuestionDialog, which blocks the command. */
	private void answer(int pTries) {
		for (Shell shell : fDisplay.getShells()) {
			// A JFace window keeps itself as its shell's data, so the dialog is recognised by its
			// class name.
			if (shell.getData() != null && shell.getData().getClass().getSimpleName().equals("QuestionDialog")) {
				List<Control> controls = controls(shell, new ArrayList<>());
				List<Text> texts = new ArrayList<>();
				// Text fields in creation order: the first holds the selected subject, the second
				// takes the question.
				for (Control c : controls) if (c instanceof Text t) texts.add(t);
				fSeen.put("subject", texts.get(0).getText());
				texts.get(1).setText(QUESTION);
				for (Control c : controls) {
					// Sends a selection event to the Ask button, the same event a click delivers.
					if (c instanceof Button b && b.getText().equals("Ask")) b.notifyListeners(SWT.Selection, new Event());
				}
				return;
			}
		}
		// Retries every 200 ms, 50 more times; when the tries run out, nothing more is scheduled
		// here.
		if (pTries > 0) fDisplay.timerExec(200, () -> step(() -> answer(pTries - 1)));
	}

	private void awaitReply(int pTries) {
		String output = "", tokens = "";
		for (Shell shell : fDisplay.getShells()) {
			for (Control c : controls(shell, new ArrayList<>())) {
				if (!c.isVisible() || !inChatWidget(c)) continue;
				if (c instanceof StyledText t) output += t.getText();
				if (c instanceof Label l && l.getText().endsWith(" Tokens")) tokens = l.getText();
			}
		}
		// Keeps polling while QUESTION occurs at most once; at zero tries it records whatever is
		// shown and finishes, so the test's assertions report the shortfall.
		if (output.indexOf(QUESTION) == output.lastIndexOf(QUESTION) && pTries > 0) {
			fDisplay.timerExec(200, () -> step(() -> awaitReply(pTries - 1)));
			return;
		}
		fSeen.put("output", output);
		fSeen.put("tokens", tokens);
		finish();
	}

	private static boolean inChatWidget(Control pControl) {
		// Matches the control itself or any ancestor whose class has that exact name.
		for (Control c = pControl; c != null; c = c.getParent()) {
			if (c.getClass().getName().equals("com.calnemex.chat.ui.ChatWidget")) return true;
		}
		return false;
	}

	/** IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(uri)), as File > Open File does. */
	private IEditorPart openFile(URI pUri) throws Exception {
		Class<?> fileStore = Class.forName("org.eclipse.core.filesystem.IFileStore");
		// Static methods are invoked with a null receiver; a failure inside them arrives as
		// InvocationTargetException and is recorded by step.
		Object fileSystem = Class.forName("org.eclipse.core.filesystem.EFS").getMethod("getLocalFileSystem").invoke(null);
		Object store = Class.forName("org.eclipse.core.filesystem.IFileSystem").getMethod("getStore", URI.class).invoke(fileSystem, pUri);
		return (IEditorPart) Class.forName("org.eclipse.ui.ide.IDE").getMethod("openEditorOnFileStore", IWorkbenchPage.class, fileStore)
				.invoke(null, fPage, store);
	}
}
