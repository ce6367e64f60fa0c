/*
 * Drives a real ChatWidget in an SWT Shell against a local ChatServer, sending synthetic events
 * through notifyListeners and reading its controls back. For the whole class, user.home points at
 * a temporary folder, so ChatPreferences stores its settings there, where stored() reads them. The
 * display, the server and the preferences are shared by all tests. Each test gets a fresh Shell
 * and widget and waits until the widget has a chat and an editable prompt. Replies and dialogs
 * arrive through the display's event queue, so tests poll with waitFor, which keeps dispatching,
 * and answer modal dialogs from a timer.
 */
package com.calnemex.chat.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.ChatLog;
import com.calnemex.chat.core.Engine;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnemex.chat.ui.animation.ThanosSnap;

import stubs.chatserver.ChatServer;

/**
 * The chat plug-in's jobs outside the workbench: the real ChatWidget in a Shell, driven by SWT events, against the
 * chat server stand-in. The settings go to a temporary user.home.
 */
class ChatWidgetTest {

	/**
	 * Static, so one folder serves every test; settings saved by one test stay visible to later
	 * ones unless they are set back.
	 */
	@TempDir
	static Path fHome;

	private static String fOldHome;

	private static Display fDisplay;

	private static ChatServer fServer;

	private static String fEndpoint;

	private Shell fShell;

	private ChatWidget fWidget;

	@BeforeAll
	static void start() throws Exception {
		// user.home is switched before this class first touches ChatPreferences, and put back in
		// stop.
		fOldHome = System.getProperty("user.home");
		System.setProperty("user.home", fHome.toString());
		fServer = new ChatServer(0, "/v1");
		fEndpoint = "http://127.0.0.1:" + fServer.getPort() + "/v1/";
		// The endpoint preference sends the widget's requests to the local server, and the key
		// preference lets them authorize.
		ChatPreferences.instance().set("chat.endpoint", fEndpoint);
		ChatPreferences.instance().set(ChatPreferences.PREF_OPENAI_API_KEY, "test-key");
		fDisplay = Display.getDefault();
	}

	@AfterAll
	static void stop() {
		fDisplay.dispose();
		fServer.stop();
		System.setProperty("user.home", fOldHome);
	}

	@BeforeEach
	void open() {
		fShell = new Shell(fDisplay);
		fShell.setLayout(new FillLayout());
		fShell.setSize(800, 700);
		fWidget = new ChatWidget(fShell, SWT.NONE);
		fShell.open();
		// The widget is not ready right after construction: its chat and its editable prompt only
		// appear through later display events.
		waitFor(() -> chat() != null && fWidget.getPrompt().getEditable());
	}

	@AfterEach
	void close() {
		// Runs every event already queued before the shell is disposed, so pending work is handled
		// while the widget still exists.
		while (fDisplay.readAndDispatch()) {
		}
		fShell.dispose();
	}

	/**
	 * The active chat is taken as the engine's newest chat; this is null while the engine has
	 * none.
	 */
	private Chat chat() {
		return fWidget.getEngine().getChats().isEmpty() ? null : fWidget.getEngine().getChats().getLast();
	}

	/**
	 * Each pass dispatches one event, or sleeps 5 ms when the queue is empty, until the condition
	 * holds or 15 seconds pass. The UI thread has to keep dispatching for replies to reach the
	 * widget.
	 */
	private static void waitFor(BooleanSupplier pCondition) {
		long end = System.currentTimeMillis() + 15000;
		while (!pCondition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!fDisplay.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * A pre-order walk that includes pControl itself, so results follow child order within each
	 * composite; get(0) and the slider order depend on this.
	 */
	private static <T> List<T> find(Control pControl, Class<T> pType) {
		List<T> result = new ArrayList<>();
		if (pType.isInstance(pControl)) {
			result.add(pType.cast(pControl));
		}
		if (pControl instanceof Composite) {
			for (Control child : ((Composite) pControl).getChildren()) {
				result.addAll(find(child, pType));
			}
		}
		return result;
	}

	/**
	 * Settings controls are tagged with the data key "prefKey"; get() throws if no control carries
	 * pKey.
	 */
	private Control pref(String pKey) {
		return find(fWidget, Control.class).stream().filter(c -> pKey.equals(c.getData("prefKey"))).findFirst().get();
	}

	/**
	 * Tool items are matched by tooltip across every toolbar below pControl.
	 */
	private static ToolItem tool(Control pControl, String pToolTip) {
		return find(pControl, ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
				.filter(i -> pToolTip.equals(i.getToolTipText())).findFirst().get();
	}

	private static void click(ToolItem pItem) {
		// Calls the listeners directly, with no native click involved.
		pItem.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Sets both keyCode and character to pKey, so SWT.CR arrives as '\r' and letters arrive as
	 * themselves.
	 */
	private static void key(Control pControl, int pType, int pKey, int pMask) {
		Event event = new Event();
		event.keyCode = pKey;
		event.character = (char) pKey;
		event.stateMask = pMask;
		pControl.notifyListeners(pType, event);
	}

	private void enter(String pPrompt, int pMask) {
		StyledText prompt = fWidget.getPrompt();
		prompt.setText(pPrompt);
		prompt.setCaretOffset(pPrompt.length());
		// Both KeyDown and KeyUp are sent, as a real key press would.
		key(prompt, SWT.KeyDown, SWT.CR, pMask);
		key(prompt, SWT.KeyUp, SWT.CR, pMask);
	}

	/**
	 * Waits for a new response, a cleared prompt and the server's echo of pPrompt in the output,
	 * then returns the output text.
	 */
	private String send(String pPrompt) {
		int responses = chat().getResponses().size();
		enter(pPrompt, SWT.NONE);
		waitFor(() -> chat().getResponses().size() > responses && fWidget.getPrompt().getText().isEmpty()
				&& fWidget.getOutput().getText().contains("You asked: " + pPrompt));
		return fWidget.getOutput().getText();
	}

	private String tokens() {
		// The token label is the Label whose text ends with " Tokens".
		return find(fWidget, Label.class).stream().map(Label::getText).filter(t -> t.endsWith(" Tokens")).findFirst().get();
	}

	private static Properties stored() throws Exception {
		Properties properties = new Properties();
		// Reads the file afresh on each call, so assertions see the last save.
		try (FileInputStream in = new FileInputStream(fHome + "/.remain/com.calnemex.chatgpt/settings.properties")) {
			properties.load(in);
		}
		return properties;
	}

	/** Answers the next dialog that opens: records its title and texts, then presses the button labelled pButton. */
	private List<String> answer(String pButton) {
		List<String> seen = new ArrayList<>();
		// The timer fires on the UI thread while dialog.open() or waitFor runs the event loop. It
		// reschedules itself every 100 ms until a visible shell other than fShell appears.
		fDisplay.timerExec(100, new Runnable() {
			@Override
			public void run() {
				Shell dialog = Arrays.stream(fDisplay.getShells()).filter(s -> s != fShell && s.isVisible()).findFirst().orElse(null);
				if (dialog == null) {
					fDisplay.timerExec(100, this);
					return;
				}
				seen.add(dialog.getText());
				find(dialog, Text.class).forEach(t -> seen.add(t.getText()));
				// If no button has the label pButton, the dialog's first button is pressed
				// instead.
				find(dialog, Button.class).stream().filter(b -> pButton.equals(b.getText())).findFirst()
						.orElse(find(dialog, Button.class).get(0)).notifyListeners(SWT.Selection, new Event());
			}
		});
		// The list is filled later, when the timer finds the dialog.
		return seen;
	}

	/** Enter sends the prompt, the reply and the token count show, a progress bar or the animation while waiting. */
	@Test
	void promptEnterShowsReplyAndTokens() {
		// A Show listener records that the progress bar appeared while the request ran.
		ProgressBar progress = find(fWidget, ProgressBar.class).get(0);
		boolean[] shown = new boolean[1];
		progress.addListener(SWT.Show, e -> shown[0] = true);
		String output = send("Hello there");
		assertTrue(output.startsWith("Hello there"), output);
		assertTrue(output.contains("You asked: Hello there -- I got 1 context messages (1 system, 0 user, 0 assistant)."), output);
		// "Hello there" has no earlier exchange, so the echo counts 1 context message. The label
		// shows request plus response tokens.
		assertEquals(chat().getRequestTokens() + chat().getResponseTokens() + " Tokens", tokens());
		assertTrue(chat().getRequestTokens() > 0, "tokens");
		assertTrue(shown[0], "progress shown");
		waitFor(() -> !progress.getVisible());

		// Shift+Enter only adds a line delimiter to the prompt and sends nothing, so there is
		// still one response.
		enter("one", SWT.SHIFT);
		assertEquals("one" + fWidget.getPrompt().getLineDelimiter(), fWidget.getPrompt().getText());
		assertEquals(1, chat().getResponses().size());

		// With animations on, a Paint listener sits on the animation composite while the request
		// waits and is gone after the reply. The second prompt sees the first exchange, 3
		// messages.
		ChatPreferences.instance().set("activateAnimations", "true");
		try {
			Composite animation = fWidget.getAnimationComposite();
			enter(fWidget.getPrompt().getText() + "two", SWT.NONE);
			waitFor(() -> animation.getListeners(SWT.Paint).length > 0);
			waitFor(() -> chat().getResponses().size() == 2 && animation.getListeners(SWT.Paint).length == 0);
			assertTrue(fWidget.getOutput().getText().contains("You asked: one two -- I got 3 context messages"));
		} finally {
			// Setting null removes the preference, so later tests get the default again.
			ChatPreferences.instance().set("activateAnimations", null);
		}
	}

	/** New, discard, save as JSON, restore, the active chats tree and the update button. */
	@Test
	void toolbarNewDiscardSaveRestore() throws Exception {
		send("Hi there?");
		Chat first = chat();
		Engine engine = fWidget.getEngine();
		String name = fWidget.getGuessedChatFileName(first);
		// The name comes from the first prompt and may hold only letters, digits, '-', '_' and
		// '.', so the space and '?' of "Hi there?" do not survive.
		assertTrue(name.startsWith("Hi_there__") && name.endsWith(".json") && name.matches("[-_.A-Za-z0-9]+"), name);
		// The default save location lies in the settings folder under the temporary user.home.
		assertEquals(fHome + "/.remain/com.calnemex.chatgpt", pref("chat.save.location").getData("prefDefault"));
		// The toolbar's save and restore open a native file dialog; the path the chosen name goes to is driven here.
		Path file = fHome.resolve("chats/" + name);
		// The saved file holds exactly the chat's toString.
		assertTrue(fWidget.saveChatDelegate(first, file.toString()));
		assertEquals(first.toString(), Files.readString(file));

		click(tool(fWidget, "Start a new chat."));
		waitFor(() -> chat() != first && fWidget.getOutput().getText().isEmpty());
		assertEquals("0 Tokens", tokens());
		Chat second = chat();
		// Discarding drops the second chat from the engine and makes a new one, leaving the first
		// chat and the replacement.
		click(tool(fWidget, "Discard this chat and start a new one."));
		waitFor(() -> chat() != second);
		assertEquals(Arrays.asList(first, chat()), engine.getChats());

		// Restoring into the widget's engine makes the widget show the restored chat, its output
		// and its token total.
		Chat restored = Chat.fromString(fWidget.getEngine(), Files.readString(file));
		waitFor(() -> fWidget.getOutput().getText().contains("You asked: Hi there?"));
		assertEquals(first.toString(), restored.toString());
		assertEquals(first.getRequestTokens() + first.getResponseTokens() + " Tokens", tokens());

		click(tool(fWidget, "See active chats."));
		Tree tree = find(fWidget, Tree.class).get(0);
		// There are now three chats: the first, the replacement and the restored one, which comes
		// last and is labelled by its first prompt.
		assertEquals(3, tree.getItemCount());
		assertTrue(tree.getItem(2).getText().startsWith("Hi there?"));
		// The update button is disabled.
		assertFalse(tool(fWidget, "You are up to date!").getEnabled());

		// A chat changed since it was saved: new asks first.
		send("more");
		// Declines the save. The question dialog holds no Text, so only its title is recorded.
		List<String> seen = answer(IDialogConstants.NO_LABEL);
		click(tool(fWidget, "Start a new chat."));
		waitFor(() -> fWidget.getOutput().getText().isEmpty());
		assertEquals(Arrays.asList("Save the active chat?"), seen);
	}

	/** Settings are stored only when they differ from their default, removed when set back, and applied. */
	@Test
	void settingsStoredAppliedAndRemoved() throws Exception {
		// Saving stores a setting only when it differs from its default, so temperature, never
		// changed here, is absent.
		fWidget.showSettingsComposite();
		Text system = (Text) pref("chat.system.message");
		system.setText("Be brief.");
		click(tool(system.getParent(), "Save the preferences."));
		waitFor(() -> "Be brief.".equals(chat().getChatOptions().getSystemMessage()));
		assertEquals("Be brief.", stored().get("chat.system.message"));
		assertFalse(stored().containsKey("chat.temperature"));
		// An empty system message equals the default, so saving it removes the key and the chat's
		// options take "" again.
		system.setText("");
		click(tool(system.getParent(), "Save the preferences."));
		waitFor(() -> "".equals(chat().getChatOptions().getSystemMessage()));
		assertFalse(stored().containsKey("chat.system.message"));

		CCombo level = (CCombo) pref("log.loglevel");
		level.setText("Info");
		// Selection applies the level at once, and the save then stores it.
		level.notifyListeners(SWT.Selection, new Event());
		click(tool(level.getParent(), "Save the preferences."));
		assertEquals("Info", stored().get("log.loglevel"));
		// Forcing Error first shows that a newly built widget reads the stored Info level and
		// applies it.
		ChatLog.setWarningLogging(getClass(), false);
		ChatWidget second = new ChatWidget(fShell, SWT.NONE);
		fShell.layout();
		assertTrue(ChatLog.isInfoLogging());
		waitFor(() -> second.getPrompt().getEditable());
		level.setText("Warning");
		level.notifyListeners(SWT.Selection, new Event());
		assertTrue(ChatLog.isWarningLogging() && !ChatLog.isInfoLogging());
		// Error is the default level, so saving it removes the key.
		level.setText("Error");
		level.notifyListeners(SWT.Selection, new Event());
		click(tool(level.getParent(), "Save the preferences."));
		assertFalse(stored().containsKey("log.loglevel"));
		fWidget.setFocus();
		second.dispose();

		// A second server on "/v2" shows that a new endpoint takes effect. Saving rebuilds the
		// engine, the prompt stays uneditable until a MouseUp on it, and the next prompt reaches
		// the new server as the request's second entry, with a trailing newline.
		ChatServer other = new ChatServer(0, "/v2");
		Text endPoint = (Text) pref("chat.endpoint");
		try {
			Engine engine = fWidget.getEngine();
			endPoint.setText("http://127.0.0.1:" + other.getPort() + "/v2/");
			click(tool(endPoint.getParent(), "Save and Return to the Chat."));
			waitFor(() -> fWidget.getEngine() != engine && !fWidget.getPrompt().getEditable());
			fWidget.getPrompt().notifyListeners(SWT.MouseUp, new Event());
			waitFor(() -> fWidget.getPrompt().getEditable());
			send("moved");
			assertEquals("moved\n", other.getLastRequest().getJSONArray("messages").getJSONObject(1).getString("content"));
		} finally {
			// Restores the first server's endpoint for later tests.
			ChatPreferences.instance().set("chat.endpoint", fEndpoint);
			other.stop();
		}
	}

	/** Each slider maps its range to its text, starts at its default, and Ctrl+click resets it. */
	@Test
	void slidersMapToTheirValues() {
		// One row per slider in layout order: default text, text at the minimum, text at the
		// maximum.
		String[][] expected = { { "512", "0", "4096" }, { "0.7", "0.0", "1.0" }, { "1.0", "0.0", "1.0" },
				{ "0.0", "-2.0", "2.0" }, { "0.0", "-2.0", "2.0" } };
		List<Slider> sliders = find(fWidget, Slider.class);
		assertEquals(5, sliders.size());
		for (int i = 0; i < 5; i++) {
			Slider slider = sliders.get(i);
			Control[] siblings = slider.getParent().getChildren();
			// Each slider's value text is the control just before it in its parent.
			Text text = (Text) siblings[Arrays.asList(siblings).indexOf(slider) - 1];
			// An empty Selection shows the slider's current position, which is its default.
			slider.notifyListeners(SWT.Selection, new Event());
			assertEquals(expected[i][0], text.getText(), "default of slider " + i);
			for (int end = 1; end < 3; end++) {
				slider.setSelection(end == 1 ? slider.getMinimum() : slider.getMaximum());
				slider.notifyListeners(SWT.Selection, new Event());
				assertEquals(expected[i][end], text.getText(), "end of slider " + i);
			}
			Event ctrlClick = new Event();
			ctrlClick.stateMask = SWT.CTRL;
			// A MouseUp with Ctrl held puts the slider back to its default.
			slider.notifyListeners(SWT.MouseUp, ctrlClick);
			assertEquals(expected[i][0], text.getText(), "reset of slider " + i);
		}
	}

	/** The model list comes from the server once, however often the combo is opened. */
	@Test
	void modelListFromServer() {
		CCombo models = (CCombo) pref("chat.model");
		// Before the list loads, the combo shows the default model.
		assertEquals(Engine.DEFAULT_CHAT_MODEL, models.getText());
		waitFor(() -> {
			// Each MouseDown may start the load, and the loop polls until items arrive. The extra
			// MouseDown afterwards must not add duplicates.
			models.notifyListeners(SWT.MouseDown, new Event());
			return models.getItemCount() > 0;
		});
		models.notifyListeners(SWT.MouseDown, new Event());
		assertEquals(ChatServer.MODELS, Arrays.asList(models.getItems()));
	}

	/** The prompt's context menu and keys: select all, copy, paste, font bigger and smaller. */
	@Test
	void contextMenuAndKeys() {
		StyledText prompt = fWidget.getPrompt();
		prompt.setText("abc");
		Menu menu = prompt.getMenu();
		// Show is fired before the menu's items are read.
		menu.notifyListeners(SWT.Show, new Event());
		List<MenuItem> items = Arrays.asList(menu.getItems());
		// Items are matched by the start of their label.
		java.util.function.Consumer<String> choose = label -> items.stream().filter(i -> i.getText().startsWith(label))
				.findFirst().get().notifyListeners(SWT.Selection, new Event());
		choose.accept("Select All");
		assertEquals(new Point(0, 3), prompt.getSelection());
		choose.accept("Copy");
		prompt.setSelection(3);
		// The copied "abc" is pasted at offset 3, giving "abcabc".
		choose.accept("Paste");
		assertEquals("abcabc", prompt.getText());
		int height = prompt.getFont().getFontData()[0].getHeight();
		choose.accept("Increase Font");
		assertEquals(height + 1, prompt.getFont().getFontData()[0].getHeight());
		choose.accept("Decrease Font");
		assertEquals(height, prompt.getFont().getFontData()[0].getHeight());
		// Ctrl+'+' on KeyUp enlarges the font like the menu item does; Ctrl+A then selects all six
		// characters.
		key(prompt, SWT.KeyUp, '+', SWT.CTRL);
		assertEquals(height + 1, prompt.getFont().getFontData()[0].getHeight());
		prompt.setSelection(0);
		key(prompt, SWT.KeyUp, 'a', SWT.CTRL);
		assertEquals(new Point(0, 6), prompt.getSelection());
	}

	/** Subject and question make the question; Enter asks, Ctrl+A selects all, Cancel cancels. */
	@Test
	void questionDialog() {
		QuestionDialog dialog = QuestionDialog.create(fShell).setSubject("int x;");
		// Opening without blocking lets the test fill the second Text, the question; the first
		// Text holds the subject.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Text> texts = find(dialog.getShell(), Text.class);
		assertEquals("int x;", texts.get(0).getText());
		texts.get(1).setText("why?");
		key(texts.get(1), SWT.KeyUp, 'a', SWT.CTRL);
		assertEquals("why?", texts.get(1).getSelectionText());
		// Enter on KeyUp closes the dialog with OK. The question joins the subject, a blank line
		// and the typed text, ending in a newline.
		key(texts.get(1), SWT.KeyUp, SWT.CR, SWT.NONE);
		assertEquals(IDialogConstants.OK_ID, dialog.getReturnCode());
		assertEquals("int x;\n\nwhy?\n", dialog.getQuestion());

		dialog = QuestionDialog.create(fShell).setSubject("s");
		// This open blocks until the timer presses Cancel; it records the title, the subject and
		// the empty question.
		List<String> seen = answer(IDialogConstants.CANCEL_LABEL);
		assertEquals(IDialogConstants.CANCEL_ID, dialog.open());
		assertEquals(Arrays.asList("Ask the Ai...", "s", ""), seen);
	}

	/** With an API key (and no organization) the handler opens the dialog with the text selection as subject. */
	@Test
	void questionHandlerOpensDialogOnSelection() throws Exception {
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_SHELL_NAME, fShell);
		// The selection covers offsets 0 to 6 of the document, "int x;", which becomes the
		// subject.
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new TextSelection(new Document("int x; // y"), 0, 6));
		List<String> seen = answer(IDialogConstants.CANCEL_LABEL);
		new QuestionHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		assertEquals(Arrays.asList("Ask the Ai...", "int x;", ""), seen);
	}

	/** The IBMi35 dialog opens with its image. */
	@Test
	void ibmi35Dialog() {
		IBMi35 dialog = new IBMi35(fShell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The image is compared by identity, so the composite must use the very image that
		// Icons.getimage returns.
		assertTrue(find(dialog.getShell(), Composite.class).stream()
				.anyMatch(c -> c.getBackgroundImage() != null && c.getBackgroundImage() == Icons.getimage(fDisplay, Icons.IBMI35)));
		List<String> seen = new ArrayList<>();
		find(dialog.getShell(), Button.class).forEach(b -> seen.add(b.getText()));
		assertEquals(Arrays.asList("Jay!"), seen);
		dialog.close();
	}

	/** ThanosSnap paints a control under 10 pixels on a side, and one not yet laid out. */
	@Test
	void thanosSnapOnSmallControls() {
		// Uses sizes 5 and 0; the test passes when animateFrame throws nothing.
		for (int size : new int[] { 5, 0 }) {
			Composite control = new Composite(fShell, SWT.NONE);
			control.setSize(size, size);
			Event paint = new Event();
			paint.widget = control;
			// The GC is made on the control and disposed after each frame.
			paint.gc = new GC(control);
			new ThanosSnap(control).animateFrame(new PaintEvent(paint));
			paint.gc.dispose();
		}
	}

	/** The API key and organization come from the preferences, then the system property. */
	@Test
	void keyLookupOrder() {
		ChatPreferences preferences = ChatPreferences.instance();
		// The key preference wins over the system property. No organization preference is set, so
		// the property supplies it. Swapping which side is set reverses both results.
		System.setProperty("openai.api_key", "sys-key");
		System.setProperty("openai.organization", "sys-org");
		try {
			assertEquals("test-key", preferences.getAPIKey());
			assertEquals("sys-org", preferences.getOrganizationToken());
			preferences.set(ChatPreferences.PREF_OPENAI_API_KEY, null);
			preferences.set(ChatPreferences.PREF_OPENAI_ORGANIZATION, "org-pref");
			assertEquals("sys-key", preferences.getAPIKey());
			assertEquals("org-pref", preferences.getOrganizationToken());
		} finally {
			// Restores the properties and preferences that other tests depend on.
			System.clearProperty("openai.api_key");
			System.clearProperty("openai.organization");
			preferences.set(ChatPreferences.PREF_OPENAI_ORGANIZATION, null);
			preferences.set(ChatPreferences.PREF_OPENAI_API_KEY, "test-key");
		}
	}
}
