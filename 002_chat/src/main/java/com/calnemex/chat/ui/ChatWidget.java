/*
 * Builds an SWT chat panel that stacks four pages under one StackLayout (the chat, an animation
 * shown while waiting, tabbed settings and a list of active chats) and switches between them by
 * changing the layout's top control. Settings fields carry a preference key and a default through
 * setData. restoreSettings loads them from ChatPreferences, and saveSettings writes changed ones
 * back and queues a SettingsChangedEvent on the engine's PropertyChangeSupport. The widget listens
 * on that same support: propertyChange moves each event onto the UI thread, where prompts show a
 * waiting indicator, responses are appended, token counts update and setting changes re-push chat
 * options or rebuild the engine. The engine is created lazily from the stored key and endpoint,
 * and chats are saved and restored as text files in a year.month folder under the save location.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.ChatLog;
import com.calnemex.chat.core.Engine;
import com.calnemex.chat.core.ModelEngine;
import com.calnemex.chat.core.Response;
import com.calnemex.chat.core.events.ChatChangeEvent;
import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ChatSubmittedEvent;
import com.calnemex.chat.core.events.EngineChangeEvent;
import com.calnemex.chat.core.events.ResponseReceivedEvent;
import com.calnemex.chat.core.events.TokensChangedEvent;
import com.calnemex.chat.ui.animation.MatrixPonder;
import com.calnemex.chat.ui.events.SettingsChangedEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Calendar;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Represents a Chat widget which interacts with the OpenAI Chat Bot.
 *
 */
public class ChatWidget extends Composite implements PropertyChangeListener {

	/**
	 * Must match one of the items given to the log level combo; a stored level equal to this skips
	 * the initial re-apply in createLogSettings.
	 */
	private static final String DEFAULT_LOGLEVEL = "Error";

	/**
	 * Fallback for both penalty preferences in setChatOptions; it matches the "0.0" default of the
	 * two penalty text fields.
	 */
	private static final String DEFAULT_PENALTY = "0.0";

	/**
	 * Shared by the temperature text, the initial slider position (0.7 × 100 = 70 percent) and the
	 * fallback in setChatOptions, so changing it moves all three together.
	 */
	private static final String DEFAULT_TEMPERATURE = "0.7";

	/**
	 * The strings "false" and "true" as stored for check boxes; getControlValue writes them, and
	 * restoreSettings and isAnimationRequired compare against TRUE, so any other stored text reads
	 * as unchecked.
	 */
	private static final String FALSE = String.valueOf(false);
	private static final String TRUE = String.valueOf(true);
	private static final String PREF_LOGLEVEL = "log.loglevel";
	/** The preference key for the chat model */
	private static final String PREF_CHAT_MODEL = "chat.model";
	private static final String PREF_ACTIVATE_ANIMATIONS = "activateAnimations";
	/** The preference key for the api endpoint. */
	private static final String PREF_API_ENDPOINT = "chat.endpoint";
	private static final String PREF_FREQUENCY_PENALTY = "chat.frequency.penalty";
	private static final String PREF_PRESENCE_PENALTY = "chat.presence.penalty";
	private static final String PREF_TOP_P = "chat.top.p";
	private static final String PREF_MAX_RESPONSE_LENGTH = "chat.max.response.length";
	/**
	 * Unlike their neighbours, PREF_DEFAULT and PREF_KEY are not preference names but setData keys
	 * on settings controls: a control with a PREF_KEY is loaded and saved under that preference,
	 * and its PREF_DEFAULT is the value that counts as no setting.
	 */
	private static final String PREF_DEFAULT = "prefDefault";
	private static final String PREF_CHAT_SAVE_LOCATION = "chat.save.location";
	private static final String PREF_SYSTEM_MESSAGE = "chat.system.message";
	private static final String PREF_KEY = "prefKey";
	private static final String PREF_TEMPERATURE = "chat.temperature";
	/**
	 * Only THEME_DARK is ever compared; this value and any other, including null, get the light
	 * colors.
	 */
	public static final String THEME_LIGHT = "light";
	private static final String THEME_DARK = "dark";
	
	
	/**
	 * Null until getEngine builds one from preferences; restartEngine sets it back to null and
	 * rebuilds it. While set, this widget is registered on its PropertyChangeSupport.
	 */
	private Engine fEngine;
	private ChatPreferences fPreferences = ChatPreferences.instance();
	/**
	 * The active chat, or null when there is none; it is assigned only in eventChatChanged,
	 * restoreChat, clearChat and restartEngine, and restoreUI ties the prompt's editability to it.
	 */
	private Chat fChat;
	private StyledText fPrompt;
	private StyledText fOutput;

	/**
	 * A style bit of value 256 that only this class understands; the constructor removes it before
	 * calling Composite and records it in fHideToolbar.
	 */
	public static int NO_TOOLBAR = 1 << 8;

	private boolean fHideToolbar;
	private Composite fAnimationcomposite;
	private StackLayout fStackLayout;
	private Composite fChatComposite;
	/**
	 * Paint listener that draws the animation; it is attached only while the animation composite
	 * is on top.
	 */
	private MatrixPonder fAnimation = new MatrixPonder();
	private Composite fSettingsComposite;
	private CTabFolder fSettingsTabFolder;
	/**
	 * Created on the default display and owning the form colors, so the dispose listener disposes
	 * it together with the widget.
	 */
	private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());

	private String fTheme;
	/**
	 * The toString() text of the chat as last written to disk, or null; isSaveChatRequired
	 * compares the current text with it, and eventChatChanged clears it for each new chat.
	 */
	private String fLastSavedChat;
	private Label fTokenCounter;
	/**
	 * Built by setEngine around the engine; the model combo's mouse-down handler does nothing
	 * while it is null.
	 */
	private ModelEngine fModelEngine;
	private Composite fChatListComposite;
	private TreeViewer fActiveChatListViewer;
	private ProgressBar fProgressBar;
	/**
	 * Set after the missing-token question was asked once, so later engine rebuilds neither ask
	 * again nor look for bundle-supplied keys.
	 */
	private boolean fTokenDialogShown;
	/**
	 * True while an update animation is scheduled; animateDownload ignores calls during that time.
	 */
	private boolean fIsAnimating;
	private ToolItem fUpdatesToolItem;

	/**
	 * Constructor accepting a parent composite and a style.
	 */
	public ChatWidget(Composite parent, int style) {
		// XOR clears the bit only because the test proved it is set: a style of SWT.BORDER |
		// NO_TOOLBAR reaches Composite as SWT.BORDER.
		super(parent, (style & NO_TOOLBAR) == NO_TOOLBAR ? style ^ NO_TOOLBAR : style);
		fHideToolbar = (style & NO_TOOLBAR) == NO_TOOLBAR;
		// The controls must exist before createChat, because getEngine may open a dialog on this
		// widget's shell, and restoreUI later writes into fOutput and fPrompt.
		createControls();
		// Builds the engine from preferences if needed and asks it for a chat; fChat itself is
		// only set when a ChatChangeEvent reaches eventChatChanged.
		createChat();
		// The toolkit's colors and the listener on the engine go with the widget.
		addDisposeListener(e -> {
			formToolkit.dispose();
			fEngine.getPropertyChangeSupport().removePropertyChangeListener(this);
		});
	}

	/**
	 * Set the engine
	 * 
	 * @param pEngine
	 */
	public ChatWidget setEngine(Engine pEngine) {
		// Detaching first means events from the previous engine no longer reach propertyChange.
		if (fEngine != null) {
			fEngine.getPropertyChangeSupport().removePropertyChangeListener(this);
		}
		fEngine = pEngine;
		fEngine.getPropertyChangeSupport().addPropertyChangeListener(this);
		// The stored model and endpoint are pushed into every engine this widget adopts, whether
		// built by createEngine or passed in by a caller.
		fEngine.setChatModelId(fPreferences.get(PREF_CHAT_MODEL, Engine.DEFAULT_CHAT_MODEL));
		fEngine.setEndPoint(fPreferences.get(PREF_API_ENDPOINT, "https://api.openai.com/v1/"));
		// The model combo lists models through this object, so it is rebuilt for each engine.
		// Returning this lets calls be chained.
		fModelEngine = new ModelEngine(pEngine);
		return this;
	}

	/**
	 * Create and initialize the controls.
	 */
	private void createControls() {
		// All pages are children of this widget, and the stack layout shows only topControl; the
		// show methods switch pages by changing topControl and requesting a layout.
		fStackLayout = new StackLayout();
		setLayout(fStackLayout);

		// Must come first: it creates fOutput and fPrompt, which setFocus, restoreUI and the event
		// handlers use, and it is the page visible at start.
		fChatComposite = createChatComposite(this, getStyle());
		fStackLayout.topControl = fChatComposite;

		// Double buffering keeps the constantly repainted animation from flickering.
		fAnimationcomposite = createAnimationComposite(this, getStyle() | SWT.DOUBLE_BUFFERED);
		fAnimationcomposite.addListener(SWT.MouseUp, e -> showChatComposite());
		// createSettingComposite also loads every keyed settings control from the preferences.
		fSettingsComposite = createSettingComposite(this, getStyle());

		fChatListComposite = createChatListComposite(this, getStyle());

	}

	/**
	 * @param pComposite
	 * @param pStyle
	 * @return
	 */
	private Composite createChatListComposite(Composite pComposite, int pStyle) {

		// Two columns: an empty filler label, then the right-aligned back and save toolbar, and
		// below them the tree spanning both.
		Composite chatListComposite = new Composite(pComposite, pStyle);
		chatListComposite.setLayout(new GridLayout(2, false));

		new Label(chatListComposite, SWT.NONE);

		ToolBar toolBar = new ToolBar(chatListComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// The back button here saves the settings under this composite; it holds no keyed
		// controls, so back simply returns to the chat.
		fillSettingsToolbar(toolBar);

		// The viewer's input is the engine, set each time showActiveChatLists opens this page.
		fActiveChatListViewer = new TreeViewer(chatListComposite, SWT.BORDER | SWT.CHECK);
		Tree tree = fActiveChatListViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		formToolkit.paintBordersFor(tree);

		fActiveChatListViewer.setContentProvider(new ChatWidgetActiveChatContentProvider());
		fActiveChatListViewer.setLabelProvider(new ChatWidgetActiveChatLabelProvider());

		return chatListComposite;
	}

	/**
	 * Perhaps this is due to a bug in failing dialogs, but we must load then
	 * opening the Animation composite, or we will have a zero width animation
	 * composite
	 */
	protected ChatWidget addAnimationListeners() {
		// Adds a second mouse-up handler like the one from createControls; showChatComposite only
		// swaps the top page, so two runs on one click act like one.
		getAnimationComposite().addListener(SWT.MouseUp, e -> showChatComposite());
		return this;
	}

	protected Composite getAnimationComposite() {
		return fAnimationcomposite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Composite#setFocus()
	 */
	public boolean setFocus() {
		// The composite takes focus first, then the prompt; the returned result is the prompt's.
		super.setFocus();
		return fPrompt.setFocus();
	}

	protected Composite createSettingComposite(Composite pComposite, int pStyle) {
		Composite settingsComposite = new Composite(pComposite, pStyle);
		settingsComposite.setLayout(new GridLayout(1, false));

		// Each tab's control is a composite built by one create...Settings method, and
		// restoreAllSettings, save and the toolbar buttons walk those controls.
		fSettingsTabFolder = new CTabFolder(settingsComposite, SWT.FLAT);
		fSettingsTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		formToolkit.adapt(fSettingsTabFolder);

		createSettingsTabs(fSettingsTabFolder);

		// Loads values before the first display, so fields show stored preferences rather than
		// their construction text.
		restoreAllSettings();

		// Needs at least one tab; an override of createSettingsTabs that creates none makes
		// getItem(0) throw.
		fSettingsTabFolder.setSelection(fSettingsTabFolder.getItem(0));
		return settingsComposite;

	}

	private void restoreAllSettings() {
		// Each tab is walked from its top control down.
		for (CTabItem item : fSettingsTabFolder.getItems()) {
			restoreSettings(item.getControl());
		}
	}

	/**
	 * @param pControl
	 */
	protected void restoreSettings(Control pControl) {

		// CCombo is a Composite too, so it takes this branch and its own PREF_KEY is never read
		// here; the model and log level combos get their text from preferences when they are
		// created.
		if (pControl instanceof Composite) {
			for (Control control : ((Composite) pControl).getChildren()) {
				restoreSettings(control);
			}
		} else if (pControl instanceof Text) {

			// Controls without a PREF_KEY, such as labels and toolbars, are skipped.
			String key = (String) pControl.getData(PREF_KEY);
			if (key != null) {
				String dft = (String) pControl.getData(PREF_DEFAULT);
				// A keyed Text or Button needs a PREF_DEFAULT or a stored value; with neither,
				// value is null and the setText or equals call below fails.
				String value = fPreferences.get(key, dft);
				((Text) pControl).setText(value);
			}
		} else if (pControl instanceof Button) {
			String key = (String) pControl.getData(PREF_KEY);
			if (key != null) {
				String dft = (String) pControl.getData(PREF_DEFAULT);
				// A stored "true" checks the box; with the key absent, the FALSE default leaves it
				// unchecked.
				String value = fPreferences.get(key, dft);
				((Button) pControl).setSelection(value.equals(ChatWidget.TRUE));
			}

		}

	}

	/**
	 * Iterates over controls and stores their values.
	 * 
	 * @param pControl
	 * @return true if successful
	 */
	protected boolean saveSettings(Control pControl) {
		// Any failure, including a preference write that throws, is logged by error and reported
		// as false instead of propagating.
		try {
			// CCombo is excluded here so it is saved below as one value instead of being walked
			// into.
			if (pControl instanceof Composite && !(pControl instanceof CCombo)) {
				for (Control control : ((Composite) pControl).getChildren()) {
					saveSettings(control);
				}
				// Children's results are not combined: each logs its own failures, so this branch
				// always returns true for a tab.
				return true;
			} else if (pControl instanceof Text || pControl instanceof Button || pControl instanceof CCombo) {
				String key = (String) pControl.getData(PREF_KEY);
				if (key == null) {
					// Unkeyed leaves count as success.
					return true;
				}

				String dft = (String) pControl.getData(PREF_DEFAULT);
				// Null when the key is not stored, meaning the default is in effect.
				String stored = fPreferences.get(key, null);
				// Never null for these three types, since getControlValue only reaches its null
				// return after an Assert that throws.
				String ctrlValue = getControlValue(pControl);
				// The body runs when the value is the default or differs from what is stored, so
				// an unchanged non-default value writes nothing. For temperature with default
				// "0.7": nothing stored and value "0.3" stores "0.3" with an event from null to
				// "0.3"; later "0.7" with "0.3" stored deletes the key with an event from "0.3" to
				// "0.7"; "0.7" with nothing stored changes nothing.
				if (ctrlValue == null || ctrlValue.equals(dft) || !ctrlValue.equals(stored)) {
					if (stored != null && ctrlValue.equals(dft)) {
						// Back to the default, so we want to remove the setting.
						deletePreference(key);
						// The event's new value is the default, which is what readers of the key
						// now get.
						submitEvent(new SettingsChangedEvent(this, key, stored, dft));
					}
					if (ctrlValue != null && !ctrlValue.equals(dft)) {
						// ok modifications that we want to be permanent.
						fPreferences.set(key, ctrlValue);
						submitEvent(new SettingsChangedEvent(this, key, stored, ctrlValue));
					}
				}
			}
			// Also reached for controls of other types, which are ignored.
			return true;
		} catch (Exception e) {
			error(e);
			return false;
		}

	}

	/**
	 * Submit an event asynchronously
	 * 
	 * @param pEvent
	 */
	private void submitEvent(final PropertyChangeEvent pEvent) {
		// getEngine may build an engine here, which can ask for the token. The event is queued on
		// the UI thread, and PropertyChangeSupport skips events whose old and new values are equal
		// and non-null; this widget is one of the listeners, so propertyChange hands it to
		// eventSettingsChanged.
		if (getEngine() != null) {
			getDisplay().asyncExec(() -> fEngine.getPropertyChangeSupport().firePropertyChange(pEvent));
		}
	}

	/**
	 * Retrieve the value from the control as a string. We are not interested in the
	 * true string value.
	 * 
	 * @param pControl
	 * 
	 * @return string representation of value
	 */
	private String getControlValue(Control pControl) {

		// Check boxes map to the TRUE and FALSE strings, which restoreSettings compares against.
		if (pControl instanceof Button) {
			return ((Button) pControl).getSelection() ? TRUE : FALSE;
		} else if (pControl instanceof Text) {
			return ((Text) pControl).getText();
		} else if (pControl instanceof CCombo) {
			return ((CCombo) pControl).getText();
		} else if (pControl instanceof Combo) {
			return ((Combo) pControl).getText();
		}

		// Assert.isLegal(false, ...) throws IllegalArgumentException, so any other control type
		// fails here.
		Assert.isLegal(false, "Invalid Control");
		return null;

	}

	/**
	 * Delete the preference key from the store
	 * 
	 * @param key
	 */
	private void deletePreference(String key) {
		// Removal is left to ChatPreferences by passing null; saveSettings calls this only when a
		// stored value goes back to the default.
		fPreferences.set(key, null);
	}

	protected CTabFolder getSettingsTabFolder() {
		return fSettingsTabFolder;
	}

	/**
	 * Override this method if you want to create another tab of custom settings.
	 */
	protected void createCustomSettings(CTabFolder settingsTabFolder) {

	}

	protected void setPromptContextMenu() {
		// A fresh manager per text; createChatComposite calls each of these methods once.
		MenuManager menuMgr = new MenuManager();
		createBasicTextContextMenu(menuMgr, fPrompt);
	}

	protected void setOutputContextMenu() {
		MenuManager menuMgr = new MenuManager();
		createBasicTextContextMenu(menuMgr, fOutput);
	}

	protected void createBasicTextContextMenu(MenuManager menuMgr, StyledText pStyledText) {
		// The manager creates the menu on the given text, so the actions added below appear in
		// that text's context menu.
		Menu menu = menuMgr.createContextMenu(pStyledText);

		pStyledText.setMenu(menu);

		Action action = new Action("Select All") {
			@Override
			public void run() {

				pStyledText.selectAll();
			}
		};

		menuMgr.add(action);

		action = new Action("Cut") {
			@Override
			public void run() {
				pStyledText.cut();
			}

			// Cut, Paste and both font entries are offered only while the text is editable and
			// enabled; Select All and Copy have no such check.
			@Override
			public boolean isEnabled() {
				if (pStyledText.getEditable() && pStyledText.isEnabled()) {
					return true;
				} else {
					return false;
				}
			}
		};
		menuMgr.add(action);
		action = new Action("Copy") {
			@Override
			public void run() {
				pStyledText.copy();
			}

		};
		menuMgr.add(action);

		action = new Action("Paste") {
			@Override
			public void run() {
				pStyledText.paste();
			}

			@Override
			public boolean isEnabled() {
				if (pStyledText.getEditable() && pStyledText.isEnabled()) {
					return true;
				} else {
					return false;
				}
			}

		};
		menuMgr.add(action);

		action = new Action("Increase Font") {
			@Override
			public void run() {
				increaseFont(pStyledText, 1);
			}

			@Override
			public boolean isEnabled() {
				if (pStyledText.getEditable() && pStyledText.isEnabled()) {
					return true;
				} else {
					return false;
				}
			}

			// Reported to the menu as Ctrl with the keypad plus key; handleKeyUp separately
			// changes the font for Ctrl with '+', '=' and '-'.
			@Override
			public int getAccelerator() {
				return SWT.CTRL | SWT.KEYPAD_ADD;
			}
		};
		menuMgr.add(action);

		action = new Action("Decrease Font") {
			@Override
			public void run() {
				increaseFont(pStyledText, -1);
			}

			@Override
			public boolean isEnabled() {
				if (pStyledText.getEditable() && pStyledText.isEnabled()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int getAccelerator() {
				return SWT.CTRL | SWT.KEYPAD_SUBTRACT;
			}
		};
		menuMgr.add(action);
	}

	/**
	 * Override this method if you wish to set custom settings or independent
	 * settings by a specialized composite
	 */
	protected void createSettingsTabs(CTabFolder settingsTabFolder) {
		// The order here is tab order, so the chat tab is index 0 and is the one selected first.
		createChatSettings(settingsTabFolder);
		createLogSettings(settingsTabFolder);
		createGeneralSettings(settingsTabFolder);
		createCustomSettings(settingsTabFolder);
	}

	/**
	 * @param settingsTabFolder
	 */
	protected void createChatSettings(CTabFolder settingsTabFolder) {
		CTabItem tabChatSettings;
		// Three columns: labels take one column and most fields two, and the first row is an empty
		// label beside the toolbar spanning the other two.
		tabChatSettings = new CTabItem(settingsTabFolder, SWT.NONE);
		tabChatSettings.setText("Chat");

		// The parent is the fSettingsTabFolder field, not the parameter, so this method assumes
		// both are the same folder.
		Composite chatSettingsComposite = formToolkit.createComposite(fSettingsTabFolder, SWT.NONE);
		tabChatSettings.setControl(chatSettingsComposite);
		formToolkit.paintBordersFor(chatSettingsComposite);
		chatSettingsComposite.setLayout(new GridLayout(3, false));
		new Label(chatSettingsComposite, SWT.NONE);

		ToolBar toolBar = new ToolBar(chatSettingsComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		fillSettingsToolbar(toolBar);

		Label lblEndPoint = formToolkit.createLabel(chatSettingsComposite, "API Endpoint", SWT.NONE);
		lblEndPoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		Text endPoint = new Text(chatSettingsComposite, SWT.BORDER);
		endPoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// PREF_KEY and PREF_DEFAULT tie this field to the endpoint preference, which setEngine
		// reads with the same key and default.
		endPoint.setData(PREF_KEY, PREF_API_ENDPOINT);
		endPoint.setData(PREF_DEFAULT, "https://api.openai.com/v1/");

		// Replaces the layout data set just above, so the field spans two columns.
		endPoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label lblApiKey = formToolkit.createLabel(chatSettingsComposite, "API Key", SWT.NONE);
		lblApiKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// PASSWORD masks the typed key; eventCloack also masks it in the settings log message.
		Text APIKey = new Text(chatSettingsComposite, SWT.BORDER | SWT.PASSWORD);
		APIKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		APIKey.setData(PREF_KEY, "openai.api_key");
		APIKey.setData(PREF_DEFAULT, "");

		APIKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(chatSettingsComposite, SWT.NONE);
		Hyperlink apiKey = formToolkit.createHyperlink(chatSettingsComposite,
				"https://platform.openai.com/account/api-keys", SWT.NONE);
		apiKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		formToolkit.paintBordersFor(apiKey);

		apiKey.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The link's label is the address itself, so launching the label opens that page
				// with the system's handler.
				Program.launch(e.getLabel());
			}
		});

		Label lblOrganization = formToolkit.createLabel(chatSettingsComposite, "Organization Token", SWT.NONE);
		lblOrganization.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		Text organizationToken = formToolkit.createText(chatSettingsComposite, "",
				SWT.BORDER | SWT.PASSWORD);
		organizationToken.setData(PREF_KEY, "openai.organization");
		organizationToken.setData(PREF_DEFAULT, "");

		organizationToken.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(chatSettingsComposite, SWT.NONE);
		Hyperlink orgLink = formToolkit.createHyperlink(chatSettingsComposite,
				"https://platform.openai.com/account/org-settings", SWT.NONE);
		orgLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		formToolkit.paintBordersFor(orgLink);

		orgLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				Program.launch(e.getLabel());
			}
		});

		// Three empty labels fill one whole row as a spacer; the same pattern appears before the
		// system message.
		new Label(chatSettingsComposite, SWT.NONE);
		new Label(chatSettingsComposite, SWT.NONE);
		new Label(chatSettingsComposite, SWT.NONE);

		Label lblModelToUse = new Label(chatSettingsComposite, SWT.NONE);
		lblModelToUse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		formToolkit.adapt(lblModelToUse, true, true);
		lblModelToUse.setText("Model to Use");

		CCombo modelToUse = new CCombo(chatSettingsComposite, SWT.BORDER);
		modelToUse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		formToolkit.adapt(modelToUse);
		formToolkit.paintBordersFor(modelToUse);
		modelToUse.setData(PREF_KEY, PREF_CHAT_MODEL);
		modelToUse.setData(PREF_DEFAULT, Engine.DEFAULT_CHAT_MODEL);
		// restoreSettings does not restore a CCombo, so its text is taken from the preference
		// here.
		modelToUse.setText(fPreferences.get(PREF_CHAT_MODEL, Engine.DEFAULT_CHAT_MODEL));
		modelToUse.setToolTipText("Combo items will be filled after you start a chat..");
		// The list is filled on a mouse-down once an engine exists. IDs already present are
		// filtered out, so repeated clicks add only new models, sorted by ID. After filling, the
		// combo becomes read-only, so only listed models can be chosen.
		modelToUse.addListener(SWT.MouseDown, e -> {
			if (fModelEngine != null) {
				fModelEngine.getModels().stream()
						.sorted((m1, m2) -> m1.getID().compareTo(m2.getID()))
						.map(model -> model.getID()).filter(id -> modelToUse.indexOf(id) < 0).forEach(modelToUse::add);
				modelToUse.setToolTipText(null);
				modelToUse.setEditable(false); // Prevent entering incorrect model names
			}
		});

		Label lblNewLabel = formToolkit.createLabel(chatSettingsComposite, "Max Response Token", SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Text maxResponseLength = formToolkit.createText(chatSettingsComposite, "New Text", SWT.NONE);
		// Read-only, so the slider is the only way to change it; this text is what gets saved.
		maxResponseLength.setEditable(false);
		maxResponseLength.setText("512");
		maxResponseLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		maxResponseLength.setData(PREF_KEY, PREF_MAX_RESPONSE_LENGTH);
		maxResponseLength.setData(PREF_DEFAULT, "512");

		Slider responseLengthSlider = new Slider(chatSettingsComposite, SWT.NONE);
		responseLengthSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The slider keeps SWT's default thumb of 10, so its highest selection is 4086; the
		// mapping helpers stretch that back to 4096.
		responseLengthSlider.setMaximum(4096);
		responseLengthSlider.setMinimum(0);
		// Ctrl+click resets to the 12.5 percent position: round((0 + 4096 − 10) × 12.5 / 100) =
		// round(510.75) = 511.
		responseLengthSlider.addListener(SWT.MouseUp,
				e -> setSliderDefault(responseLengthSlider, getPercentageMapped(responseLengthSlider, 12.5), e));

		responseLengthSlider.addListener(SWT.Selection, e -> {
			// Selection 511 maps to round(511 / 4086 × 4096) = 512 and then to "512"; the right
			// end, 4086, gives "4096".
			maxResponseLength.setText(mapSliderToDoubleAndRound(responseLengthSlider, 0.0, 4096.0, 0));

		});
		responseLengthSlider
				.setToolTipText(MessageFormat.format("Default {0}. CTRL+Click to reset", Integer.valueOf(512)));

		formToolkit.adapt(responseLengthSlider, true, true);
		// Setting the selection in code fires no Selection event, so the text keeps the "512" set
		// above.
		responseLengthSlider.setSelection(getPercentageMapped(responseLengthSlider, 12.5));

		Label lblTemperature = formToolkit.createLabel(chatSettingsComposite, "Temperature", SWT.NONE);
		lblTemperature.setToolTipText(
				"Controls randomness. The closer to 0 the more determenistic the answers will be. ");
		lblTemperature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Text temperature = new Text(chatSettingsComposite, SWT.BORDER);
		temperature.setEditable(false);
		temperature.setText(DEFAULT_TEMPERATURE);

		temperature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		temperature.setData(PREF_KEY, PREF_TEMPERATURE);
		temperature.setData(PREF_DEFAULT, DEFAULT_TEMPERATURE);
		formToolkit.adapt(temperature, true, true);

		Slider tempSlider = new Slider(chatSettingsComposite, SWT.NONE);
		tempSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The slider keeps its default range of 0 to 100 with thumb 10, so 70 percent is round(90
		// × 70 / 100) = 63. The handler maps 63 to round(63 / 90 × 100) = 70 and then to 70 / 100
		// = 0.7, shown as "0.7".
		tempSlider.setSelection(getPercentageMapped(tempSlider, Float.parseFloat(DEFAULT_TEMPERATURE) * 100));
		tempSlider.addListener(SWT.Selection, e -> temperature.setText(mapSliderToDoubleAndRound(tempSlider, 0.0, 1, 2)));
		tempSlider.addListener(SWT.MouseUp, e -> setSliderDefault(tempSlider, getPercentageMapped(tempSlider, 70), e));
		tempSlider.setToolTipText(MessageFormat.format("Default {0}. CTRL+Click to reset", Float.valueOf(DEFAULT_TEMPERATURE)));

		formToolkit.adapt(tempSlider, true, true);

		Label lblTopP = formToolkit.createLabel(chatSettingsComposite, "Top P", SWT.NONE);
		lblTopP.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Text topP = formToolkit.createText(chatSettingsComposite, "New Text", SWT.NONE);
		topP.setEditable(false);
		topP.setText("1.00");

		topP.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		topP.setData(PREF_KEY, PREF_TOP_P);
		topP.setData(PREF_DEFAULT, "1.00");

		Slider topPSlider = new Slider(chatSettingsComposite, SWT.NONE);
		topPSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		topPSlider.setSelection(100);
		topPSlider.addListener(SWT.Selection, e -> topP.setText(mapSliderToDoubleAndRound(topPSlider, 0.0, 1, 2)));
		// Ctrl+click resets to getPercentageMapped(100) = 90, the right end, which the handler
		// maps to 100 and then to 1.0.
		topPSlider.addListener(SWT.MouseUp, e -> setSliderDefault(topPSlider, getPercentageMapped(topPSlider, 100), e));
		topPSlider.setToolTipText(MessageFormat.format("Default {0}. CTRL+Click to reset", Float.valueOf(1)));

		formToolkit.adapt(topPSlider, true, true);

		Label lblFreqPenalty = formToolkit.createLabel(chatSettingsComposite, "Frequency Penalty", SWT.NONE);
		lblFreqPenalty.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Text frequencyPenalty = formToolkit.createText(chatSettingsComposite, "New Text", SWT.NONE);
		frequencyPenalty.setEditable(false);

		frequencyPenalty.setText("0.0");
		frequencyPenalty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		frequencyPenalty.setData(PREF_KEY, PREF_FREQUENCY_PENALTY);
		frequencyPenalty.setData(PREF_DEFAULT, "0.0");

		Slider freqPenSlider = new Slider(chatSettingsComposite, SWT.NONE);
		freqPenSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The range −2 to 2 spans 4, so selection s shows round(s / 90 × 100) / 100 × 4 − 2 with
		// two decimals: 0 gives −2.0, 45 gives 0.0 and 90 gives 2.0.
		freqPenSlider.addListener(SWT.Selection, e -> frequencyPenalty.setText(mapSliderToDoubleAndRound(freqPenSlider, -2, 2, 2)));
		freqPenSlider.addListener(SWT.MouseUp, e -> setSliderDefault(freqPenSlider, getPercentageMapped(freqPenSlider, 50), e));
		freqPenSlider.setToolTipText(MessageFormat.format("Default {0}. CTRL+Click to reset", Float.valueOf(0)));
		// The midpoint, which the mapping turns into 0.0.
		freqPenSlider.setSelection(getPercentageMapped(freqPenSlider, 50));

		formToolkit.adapt(freqPenSlider, true, true);

		Label lblPresencePenalty = formToolkit.createLabel(chatSettingsComposite, "Presence Penalty", SWT.NONE);
		lblPresencePenalty.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Text presencePenalty = formToolkit.createText(chatSettingsComposite, "0.0",
				SWT.NONE);
		presencePenalty.setEditable(false);
		presencePenalty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		presencePenalty.setData(PREF_KEY, PREF_PRESENCE_PENALTY);
		presencePenalty.setData(PREF_DEFAULT, "0.0");

		Slider presPenaltySlider = new Slider(chatSettingsComposite, SWT.BORDER);
		presPenaltySlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Same mapping as the frequency penalty; 50 percent is selection 45, which shows 0.0.
		presPenaltySlider.setSelection(getPercentageMapped(presPenaltySlider, 50));
		presPenaltySlider.addListener(SWT.Selection, e -> presencePenalty.setText(mapSliderToDoubleAndRound(presPenaltySlider, -2, 2, 2)));
		presPenaltySlider.addListener(SWT.MouseUp, e -> setSliderDefault(presPenaltySlider, getPercentageMapped(presPenaltySlider, 50), e));
		presPenaltySlider.setToolTipText(MessageFormat.format("Default {0}. CTRL+Click to reset", Float.valueOf(0)));

		formToolkit.adapt(presPenaltySlider, true, true);

		new Label(chatSettingsComposite, SWT.NONE);
		new Label(chatSettingsComposite, SWT.NONE);
		new Label(chatSettingsComposite, SWT.NONE);

		Label lblSystemMessage = formToolkit.createLabel(chatSettingsComposite, "System Message", SWT.NONE);
		lblSystemMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));

		// Multi-line and growing with the tab as its last row; with an empty default, nothing is
		// stored until text is entered.
		Text systemMessage = formToolkit.createText(chatSettingsComposite, "", SWT.MULTI | SWT.WRAP);
		systemMessage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		systemMessage.setData(PREF_KEY, PREF_SYSTEM_MESSAGE);
		systemMessage.setData(PREF_DEFAULT, "");

	}

	/**
	 * Reset slider to default if ctrl is held down when we are notified of mouseUp
	 * 
	 * @param pSlider
	 * @param pDefault
	 * @param pEvent
	 */
	public void setSliderDefault(Slider pSlider, int pDefault, Event pEvent) {
		// Only a Ctrl+mouse-up resets; a plain release leaves the slider where it was dragged.
		if (pEvent != null && (pEvent.stateMask & SWT.CONTROL) == SWT.CONTROL) {
			pSlider.setSelection(pDefault);
			Event event = new Event();
			// SWT sends no Selection event when the selection is set in code, so listeners are
			// notified by hand and the bound text updates through the same mapping.
			pSlider.notifyListeners(SWT.Selection, event);

		}
	}

	/**
	 * Scale slider to get a value for a range.
	 * 
	 * @param pSlider
	 * @param pPercent (100 and down)
	 * 
	 * @return value
	 */
	private int getPercentageMapped(Slider pSlider, double pPercent) {
		// Takes the percentage of (min + max − thumb), which with min 0 is the highest reachable
		// selection: for max 100 and thumb 10, 50 percent gives 45.
		return (int) Math.round((pSlider.getMinimum() + pSlider.getMaximum() - pSlider.getThumb()) * pPercent / 100);
	}

	/**
	Calculate the mapped value using the formula for linear interpolation:
	(x - old_min) / (old_max - old_min) * (new_max - new_min) + new_min
	*/
	private int getSelectionMapped(Slider pSlider) {
	    // Stretches the reachable range, min to max − thumb, onto min to max, so the right end
	    // reports the full maximum: with 0 to 4096 and thumb 10, 4086 becomes 4096 and 2043
	    // becomes 2048.
	    double value = pSlider.getSelection();
	    double min = pSlider.getMinimum();
	    double max = pSlider.getMaximum() - pSlider.getThumb();
	    double newMin = pSlider.getMinimum(); // Set the new minimum value
	    double newMax = pSlider.getMaximum(); // Set the new maximum value

	    double result = ((value - min) / (max - min)) * (newMax - newMin) + newMin;

	    return (int) Math.round(result);
	}

	/**
	 * Map slider to new scale and round to whole numbers
	 * 
	 * @param pSlider
	 * @param pNewMin
	 * @param pNewMax
	 * @return mapped value as int if no decimalPos, string representation otherwise
	 */
	private String mapSliderToDoubleAndRound(Slider pSlider, double pNewMin, double pNewMax, int pDecimalPositions) {
	    // The stretched selection, already rounded to a whole number, is mapped linearly from min
	    // to max onto pNewMin to pNewMax.
	    double value = getSelectionMapped(pSlider);
	    double min = pSlider.getMinimum();
	    double max = pSlider.getMaximum(); 
	    double result = ((value - min) / (max - min)) * (pNewMax - pNewMin) + pNewMin;

	    // Round to the specified decimal positions
	    result = Math.round(result * Math.pow(10, pDecimalPositions)) / Math.pow(10, pDecimalPositions);

	    // With no decimals, the integer string avoids a ".0" suffix, giving "512" rather than
	    // "512.0".
	    if (pDecimalPositions == 0)
	        return Integer.toString((int) result);
	    return Double.toString(result);
	}
	/**
	 * @param settingsTabFolder
	 */
	protected void createLogSettings(CTabFolder settingsTabFolder) {
		// Two columns: filler label and toolbar, then the level row, then the log list spanning
		// both.
		CTabItem tabLog = new CTabItem(settingsTabFolder, SWT.NONE);
		tabLog.setText("Log");

		Composite logSettingsComposite = formToolkit.createComposite(fSettingsTabFolder, SWT.NONE);
		formToolkit.paintBordersFor(logSettingsComposite);
		tabLog.setControl(logSettingsComposite);
		logSettingsComposite.setLayout(new GridLayout(2, false));
		new Label(logSettingsComposite, SWT.NONE);
		ToolBar toolBar = new ToolBar(logSettingsComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		formToolkit.adapt(toolBar);
		formToolkit.paintBordersFor(toolBar);
		fillSettingsToolbar(toolBar);

		Label lblLogLevel = new Label(logSettingsComposite, SWT.NONE);
		lblLogLevel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		formToolkit.adapt(lblLogLevel, true, true);
		lblLogLevel.setText("Log Level");

		CCombo logLevel = new CCombo(logSettingsComposite, SWT.BORDER);
		logLevel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		formToolkit.adapt(logLevel);
		formToolkit.paintBordersFor(logLevel);
		logLevel.setData(PREF_KEY, PREF_LOGLEVEL);
		logLevel.setData(PREF_DEFAULT, DEFAULT_LOGLEVEL);
		// Read-only, so only the three listed levels can be stored.
		logLevel.setEditable(false); // Prevent typos
		logLevel.setItems(new String[] { "Error", "Warning", "Info" });
		logLevel.setText(fPreferences.get(PREF_LOGLEVEL, DEFAULT_LOGLEVEL));
		// Error turns warning logging off; Warning turns info off and warning on; Info turns info
		// on. Any flag a branch does not name is left as it was.
		logLevel.addListener(SWT.Selection, e -> {
			if (logLevel.getText().equals("Error")) {
				ChatLog.setWarningLogging(getClass(), false);
			}
			if (logLevel.getText().equals("Warning")) {
				ChatLog.setInfoLogging(getClass(), false);
				ChatLog.setWarningLogging(getClass(), true);
			}
			if (logLevel.getText().equals("Info")) {
				ChatLog.setInfoLogging(getClass(), true);
			}
			logSettingsComposite.layout(true);
		});
		// The handler runs only on selection, so a stored non-default level is applied at creation
		// by firing it once; a stored "Error" leaves ChatLog's flags as they are.
		if (!DEFAULT_LOGLEVEL.equals(logLevel.getText())) {
			logLevel.notifyListeners(SWT.Selection, new Event()); // apply the stored level
		}

		List logList = new List(logSettingsComposite, SWT.BORDER | SWT.MULTI);
		logList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));

		// The list is rebuilt while painting only when the session log is non-empty and its size
		// differs from the item count, so an unchanged log is not re-added on every paint.
		logList.addListener(SWT.Paint, e -> {
			if (ChatLog.getSessionLog().size() > 0 && logList.getItemCount() != ChatLog.getSessionLog().size()) {
				logList.removeAll();
				int size = ChatLog.getSessionLog().size();
				// Added from the last entry to the first, so the newest log line is at the top.
				for (int i = size; i > 0; i--) {
					logList.add(ChatLog.getSessionLog().get(i - 1));
				}
				// Queued to run after this paint: selecting the last item scrolls it into view,
				// and deselecting leaves nothing highlighted.
				e.display.asyncExec(() -> {
					logList.setSelection(logList.getItemCount() - 1);
					logList.deselect(logList.getSelectionIndex());
				});
			}
		});
		formToolkit.adapt(logList, true, true);

		ToolItem clearLog = new ToolItem(toolBar, SWT.NONE);
		clearLog.setImage(Icons.getimage(getDisplay(), "delete"));
		clearLog.addListener(SWT.Selection, e -> {
			// Both are cleared because the paint handler never refreshes the list for an empty
			// log.
			ChatLog.getSessionLog().clear();
			logList.removeAll();
		});
		clearLog.setToolTipText("Clear the log.");
	}

	/**
	 * @param settingsTabFolder
	 */
	protected void createGeneralSettings(CTabFolder settingsTabFolder) {
		CTabItem tabGeneral = new CTabItem(settingsTabFolder, SWT.NONE);
		tabGeneral.setText("General");

		Composite generalSettingsComposite = formToolkit.createComposite(fSettingsTabFolder, SWT.NONE);
		formToolkit.paintBordersFor(generalSettingsComposite);
		tabGeneral.setControl(generalSettingsComposite);
		// Two columns: filler and toolbar, a spacer row, then label and field rows.
		generalSettingsComposite.setLayout(new GridLayout(2, false));

		new Label(generalSettingsComposite, SWT.NONE);
		ToolBar toolBar = new ToolBar(generalSettingsComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		fillSettingsToolbar(toolBar);

		new Label(generalSettingsComposite, SWT.NONE);
		new Label(generalSettingsComposite, SWT.NONE);

		Label lblApiKey = formToolkit.createLabel(generalSettingsComposite, "Save Location", SWT.NONE);
		lblApiKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		Text chatSaveLocation = new Text(generalSettingsComposite, SWT.BORDER);
		chatSaveLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		chatSaveLocation.setData(PREF_KEY, PREF_CHAT_SAVE_LOCATION);
		// The default comes from ChatPreferences at creation; getChatSaveLocation falls back to
		// the same value.
		chatSaveLocation.setData(PREF_DEFAULT, fPreferences.getSaveLocation());
		chatSaveLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		formToolkit.createLabel(generalSettingsComposite, "Activate Animations");
		Button activateAnimationsButton = formToolkit.createButton(generalSettingsComposite, "", SWT.CHECK);
		activateAnimationsButton.setData(PREF_KEY, PREF_ACTIVATE_ANIMATIONS);
		// Stored as "true" or "false"; isAnimationRequired reads this key to choose between the
		// animation and the progress bar.
		activateAnimationsButton.setData(PREF_DEFAULT, FALSE);

	}

	protected Composite createAnimationComposite(Composite pComposite, int pStyle) {
		// Left blank: the MatrixPonder paint listener draws on it while it is on top, and
		// subclasses may return another composite.
		return new Composite(pComposite, pStyle);
	}

	protected Composite createChatComposite(Composite pComposite, int pStyle) {
		Composite chatComposite = new Composite(pComposite, pStyle);
		// Three columns: the output spans the first row, the middle row holds the token label,
		// progress bar and toolbar, and the prompt spans the last row.
		GridLayout gl_fchatComposite = new GridLayout(3, false);
		gl_fchatComposite.verticalSpacing = 2;
		chatComposite.setLayout(gl_fchatComposite);

		fOutput = createOutputText(chatComposite);
		setOutputContextMenu();
		fOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		fOutput.getVerticalBar().setVisible(false);

		// fChat is still null during construction, so the output starts disabled and the prompt
		// read-only; restoreUI switches both when a chat arrives.
		fOutput.setEnabled(fChat != null);
		fOutput.setHorizontalIndex(2);

		Composite statusBar = formToolkit.createComposite(chatComposite, SWT.NONE);
		statusBar.setLayout(new GridLayout(1, false));
		statusBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		formToolkit.paintBordersFor(statusBar);

		fTokenCounter = formToolkit.createLabel(statusBar, "", SWT.NONE);
		fTokenCounter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		fProgressBar = new ProgressBar(chatComposite, SWT.SMOOTH | SWT.INDETERMINATE);
		GridData gd_ProgressBar = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_ProgressBar.widthHint = 50;
		fProgressBar.setLayoutData(gd_ProgressBar);
		formToolkit.adapt(fProgressBar, true, true);
		// Shown by eventChatSubmitted when animations are off, and hidden again by
		// eventResponseReceived.
		fProgressBar.setVisible(false); // Only when we need it

		ToolBar toolBar = new ToolBar(chatComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		fillChatToolbar(toolBar);

		fPrompt = createPromptText(chatComposite);
		setPromptContextMenu();

		// BOTTOM with no vertical grab keeps the prompt at its computed height; calculateSpace
		// changes that height through heightHint.
		fPrompt.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 3, 1));
		fPrompt.getVerticalBar().setVisible(false);

		fPrompt.setFocus();
		fPrompt.setEditable(fChat != null); // NO chat no input
		addPromptListeners();
		addOutPutListeners();

		return chatComposite;
	}

	/**
	 * Listeners for consuming the text entered in the output
	 */
	protected void addOutPutListeners() {
		fOutput.addListener(SWT.KeyUp, event -> handleKeyUp(fOutput, event));
	}

	/**
	 * Listeners for consuming the text entered in the prompt
	 */
	protected void addPromptListeners() {
		fPrompt.addListener(SWT.KeyUp, event -> {
			handleKeyUp(fPrompt, event);
		});

		// While no chat exists the prompt is read-only, and clicking it starts one; this is how a
		// new chat begins after restartEngine empties the UI.
		fPrompt.addListener(SWT.MouseUp, event -> {
			if (!fPrompt.getEditable()) {
				createChat();
			}
		});

		fPrompt.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Grows the prompt to fit its text on every edit, which takes space from the
				// output above.
				calculateSpace(fOutput, fPrompt);

			}

		});

	}

	protected StyledText createPromptText(Composite chatComposite) {
		// Unlike the output, the prompt also has a horizontal scroll bar.
		return new StyledText(chatComposite, SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	}

	protected StyledText createOutputText(Composite chatComposite) {
		return new StyledText(chatComposite, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
	}

	public Composite showAnimationComposite() {
		fStackLayout.topControl = fAnimationcomposite;
		// Removed before adding so that repeated calls never register the paint listener twice.
		fAnimationcomposite.removePaintListener(fAnimation);
		fAnimationcomposite.addPaintListener(fAnimation);
		fAnimationcomposite.requestLayout();

		return fAnimationcomposite;
	}

	public boolean isAnimationRequired() {

		// Only the exact stored string "true" enables it; a missing key falls back to FALSE.
		return ChatWidget.TRUE.equals(fPreferences.get(PREF_ACTIVATE_ANIMATIONS, ChatWidget.FALSE));

	}

	/**
	 * Go to the main chat composite.
	 */
	public Composite showChatComposite() {
		// Detaching the listener stops the animation painting while hidden; every page switch
		// except showAnimationComposite does this.
		fAnimationcomposite.removePaintListener(fAnimation);
		fStackLayout.topControl = fChatComposite;
		fChatComposite.requestLayout();

		return fChatComposite;
	}

	/**
	 * Go the settings composite
	 */
	public Composite showSettingsComposite() {
		fAnimationcomposite.removePaintListener(fAnimation);
		fStackLayout.topControl = fSettingsComposite;
		// Reloads all fields from the preferences, so edits left unsaved on an earlier visit are
		// discarded.
		restoreAllSettings();
		fSettingsComposite.requestLayout();

		return fSettingsComposite;
	}

	/**
	 * Handles pressing enter, increasing and decreasing the font in the text field
	 * 
	 * @param pText
	 * @param event
	 */
	private void handleKeyUp(StyledText pText, Event event) {

		// select all
		if (event.stateMask == SWT.CONTROL && event.keyCode == 97) {
			// The tests compare stateMask for equality, so only Ctrl alone counts: Ctrl+Shift+A
			// does not select all. Key code 97 is lowercase 'a'.
			pText.selectAll();

			// Increase font
		} else if (event.stateMask == SWT.CONTROL && (event.keyCode == '+' || event.keyCode == '=')) {
			increaseFont(pText, 1);
			// decrease font
		} else if (event.stateMask == SWT.CONTROL && event.keyCode == '-') {
			increaseFont(pText, -1);

			// new line
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.CR) {
			// Because this branch comes before the submit branch, Shift+Enter never submits;
			// clearing the Shift bit changes only this event's own state.
			event.stateMask = event.stateMask ^ SWT.SHIFT;
			// this lets us still type a new line with shift + return instead of submitting

			// submit
		} else if (event.keyCode == SWT.CR && pText == fPrompt) {
			// Only Enter in the prompt submits. Other modifiers such as Ctrl do not block it, and
			// Enter in the output does nothing here.
			handleEnterPressed(event);
		}
	}

	/**
	 * Increase or descreases the font in a text by the amount of points specified
	 * 
	 * @param pText
	 * @param pIncrement
	 */
	private void increaseFont(StyledText pText, int pIncrement) {
		// getFontData returns new FontData objects, so the heights change without touching the
		// current font.
		FontData[] data = pText.getFont().getFontData();
		for (FontData fd : data) {
			int height = fd.getHeight();
			// A negative height makes FontData.setHeight throw, which bounds how far repeated
			// decreases can go.
			fd.setHeight(height + pIncrement);
		}
		Font font = new Font(getDisplay(), data);
		pText.setFont(font);

		// Only fonts created here are stored under "oldFont" and disposed; the text's original
		// font is never disposed by this method.
		Font oldFont = (Font) pText.getData("oldFont");
		if (oldFont != null && !oldFont.isDisposed()) {
			oldFont.dispose();
		}
		pText.setData("oldFont", font);
	}

	protected StyledText getOutput() {
		return fOutput;
	}

	protected StyledText getPrompt() {
		return fPrompt;
	}

	/**
	 * Prompt is submitted. Create and send the request.
	 * 
	 * @param event
	 */
	private void handleEnterPressed(Event event) {
		try {
			// A prompt that starts with this keyword after trimming is not sent to the chat.
			// Instead it stores built-in key values, shows a dialog over a temporary shell, and
			// restarts the engine so the new keys are used.
			if (fPrompt.getText().trim().startsWith("ibmi35")) {
				// uh oh, we have an easter egg
				setKeys();
				Shell pus = new Shell(getDisplay());
				pus.setBackgroundImage(Icons.getimage(getDisplay(), "ibmi35"));
				IBMi35 pu = new IBMi35(getShell());
				pu.open();
				// The temporary shell is disposed once open returns.
				pus.dispose();
				getPrompt().setText("");
				restartEngine();
			} else {
				// With no active chat this throws, and the catch below logs it.
				fChat.chatSubmit(fPrompt.getText());
			}
		} catch (Exception e) {
			error(e);
		}
		// Set for every Enter that reaches this method, whether the submit worked or not.
		event.doit = false;

	}

	private void setKeys() {
		// Writes the API key and organization preferences with values that decode turns from
		// Base64 into text; the caller restarts the engine to use them.
		fPreferences.set("openai.api_key",
				decode("c2stMVN6NHcyMGRkNVd0eDU5RE5HQUlUM0JsYmtGSjBSU3NlV1BsbDF5RFRDV240TnF2"));
		fPreferences.set("openai.organization", 
				decode("b3JnLURsNk5pTEZYdzIyeTMzMVBmUEFxYnpJRw=="));
	}

	private void setOMSKeys() {
		// Outside a running OSGi platform there is no bundle context, so nothing is set.
		if (!Platform.isRunning()) {
			return;
		}

		Bundle[] bundles = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			// Keys are set only when a bundle with this symbolic name is installed; the first
			// match sets both values and ends the scan.
			if ("nl.remain.core".equals(bundle.getSymbolicName())) {
				fPreferences.set("openai.api_key", decode(
						"c2stZzJzWmlCMlpoNWZIZ1BwT0JzSTlUM0JsYmtGSjg0TVhhMGtTTlFpYWVsMjZPbHNy"));
				fPreferences.set("openai.organization",
						decode("b3JnLURsNk5pTEZYdzIyeTMzMVBmUEFxYnpJRw=="));
				return;
			}
		}

	}

	private String decode(String pString) {
		// The decoded bytes become a String in the platform default charset.
		return new String(Base64.getDecoder().decode(pString));
	}

	private void showProgressBar(boolean pShow) {
		fProgressBar.setVisible(pShow);

	}

	/**
	 * Fill toolbar of chat composite
	 * 
	 * @param toolBar
	 */
	protected void fillChatToolbar(ToolBar toolBar) {
		
		// the update button is enabled when a chat reports that a new version is available.
		
		fUpdatesToolItem = new ToolItem(toolBar, SWT.NONE);
		// Disabled and showing frame 1 until animateDownload learns from a chat that an update
		// exists; selecting it runs the update command through runCommand.
		fUpdatesToolItem.setImage(Icons.getimage(getDisplay(), "/anim/dl/download1"));
		fUpdatesToolItem.addListener(SWT.Selection, e -> runCommand("org.eclipse.equinox.p2.ui.sdk.update"));
		fUpdatesToolItem.setToolTipText("You are up to date!");
		fUpdatesToolItem.setEnabled(false);
		
		
		ToolItem issues = new ToolItem(toolBar, SWT.NONE);
		issues.setImage(Icons.getimage(getDisplay(), "github"));
		// Opens the project's issue page with the system handler.
		issues.addListener(SWT.Selection, e -> Program.launch("https://github.com/calnemex/aichat"));
		issues.setToolTipText("File an issue or enhancement request.");
		
		
		ToolItem activeChats = new ToolItem(toolBar, SWT.NONE);
		activeChats.setImage(Icons.getimage(getDisplay(), "chatlogo"));
		activeChats.addListener(SWT.Selection, e -> showActiveChatLists());
		activeChats.setToolTipText("See active chats.");

		ToolItem restore = new ToolItem(toolBar, SWT.NONE);
		restore.setImage(Icons.getimage(getDisplay(), "folder"));
		// restoreChat offers to save the current chat first, and aborts if that save is cancelled.
		restore.addListener(SWT.Selection, e -> restoreChat());
		restore.setToolTipText("Restore a saved chat.");

		ToolItem save = new ToolItem(toolBar, SWT.NONE);
		save.setImage(Icons.getimage(getDisplay(), "save"));
		save.addListener(SWT.Selection, e -> save());
		save.setToolTipText("Save this chat.");

		ToolItem clearChat = new ToolItem(toolBar, SWT.NONE);
		clearChat.setImage(Icons.getimage(getDisplay(), "delete"));
		// Drops the engine's last chat and starts a new one without offering to save.
		clearChat.addListener(SWT.Selection, e -> clearChat());
		clearChat.setToolTipText("Discard this chat and start a new one.");

		ToolItem newChat = new ToolItem(toolBar, SWT.NONE);
		newChat.setImage(Icons.getimage(getDisplay(), "add"));
		newChat.addListener(SWT.Selection, e -> createChat());
		newChat.setToolTipText("Start a new chat.");

		ToolItem preferences = new ToolItem(toolBar, SWT.NONE);
		preferences.setImage(Icons.getimage(getDisplay(), "preferences"));
		preferences.addListener(SWT.Selection, e -> showSettingsComposite());
		preferences.setToolTipText("Open the settings.");
	}
		
	protected void showActiveChatLists() {
		fAnimationcomposite.removePaintListener(fAnimation);
		fStackLayout.topControl = fChatListComposite;
		// Set on every opening, so the tree shows the current engine's chats even after a restart.
		fActiveChatListViewer.setInput(fEngine);
		fChatListComposite.requestLayout();
	}

	/**
	 * Override this if you wish to change the settings toolbar
	 * 
	 * @param toolBar
	 */
	protected void fillSettingsToolbar(ToolBar toolBar) {
		ToolItem back = new ToolItem(toolBar, SWT.NONE);
		back.setImage(Icons.getimage(getDisplay(), "backward_nav"));
		back.addListener(SWT.Selection, e -> {
			// toolBar.getParent() is the composite of the tab holding this toolbar, so back and
			// save store only that tab's fields. Other tabs keep their edits until saved from
			// their own toolbar or discarded by showSettingsComposite. Back returns to the chat
			// even when saving failed.
			saveSettings(toolBar.getParent());
			showChatComposite();
		});
		back.setToolTipText("Save and Return to the Chat.");

		ToolItem save = new ToolItem(toolBar, SWT.NONE);
		save.setImage(Icons.getimage(getDisplay(), "save"));
		save.addListener(SWT.Selection, e -> saveSettings(toolBar.getParent()));
		save.setToolTipText("Save the preferences.");
	}

	/**
	 * What we want to be saved when the user performs a save of this widget.
	 */
	protected boolean save() {
		// With the chat composite on top the chat is saved; with any other page on top, every
		// settings tab is saved.
		if (fStackLayout.topControl == fChatComposite) {
			return saveChat(fChat);
		}
		boolean overallSuccess = true;
		for (CTabItem item : fSettingsTabFolder.getItems()) {
			// Every tab is attempted; a failed tab does not stop the rest.
			boolean success = saveSettings(item.getControl());
			if (!success) {
				overallSuccess = false; // only if all succeeded
			}
		}
		return overallSuccess;

	}

	private void createChat() {
		if (getEngine() == null) {
			return;
		}
		// The widget takes over the new chat only in eventChatChanged.
		getEngine().createChat();

	}

	public Engine getEngine() {
		if (fEngine == null) {
			// setEngine registers this widget and pushes the stored model and endpoint into the
			// new engine.
			setEngine(createEngine());
		}
		return fEngine;
	}

	private Engine createEngine() {
		String token = fPreferences.getAPIKey();
		String organizationToken = fPreferences.getOrganizationToken();
		// A null or blank key, while the dialog has not been shown, lets setOMSKeys supply keys
		// from an installed bundle; both values are then read again.
		if ((token == null || (token.trim().isEmpty())) && !fTokenDialogShown) {
			setOMSKeys();
		}
		token = fPreferences.getAPIKey();
		organizationToken = fPreferences.getOrganizationToken();

		// Only a null key triggers the question; a blank one goes straight to building the engine.
		// The question is asked at most once per widget, whatever the answer.
		if (token == null && !fTokenDialogShown) {
			if (MessageDialog.openQuestion(getShell(), "Token not set",
					"I could not find your API token. "
							+ "Please set your token in the environment variable OPENAI_API_KEY or "
							+ "set the java property openai.api_key. " + "The organization token can be "
							+ "set using the OPENAI_ORGANIZATION environment variable or through the java property openai.organization. "
							+ "\n\nOpen the preferences to set your API keys.")) {
				// Queued twice, so it comes after the first chat's own queued handling, which shows the
				// chat composite.
				getDisplay().asyncExec(() -> getDisplay().asyncExec(() -> showSettingsComposite()));
			}
			fTokenDialogShown = true;
		}
		// The engine is built even without a key; it is not installed here, which is left to the
		// caller.
		Engine newEngine = new Engine(token, organizationToken);

		if (fEngine != null) {
			// The old engine's listeners hear that it is being replaced before the caller swaps
			// engines.
			fEngine.getPropertyChangeSupport().firePropertyChange(new EngineChangeEvent(this,
					ChatProperties.PROP_ENGINE_REPLACED, fEngine, newEngine));
		}
		return newEngine;
	}

	protected void clearChat() {
		// fChat is cleared right after; with fChat null, eventChatChanged finds no chat to offer
		// for saving.
		getEngine().getChats().removeLast();
		fChat = null;
		createChat();
	}

	/**
	 * Ask the user if he wants to save the chat?
	 * 
	 * @param pChat
	 * @return true if one likes to save
	 */
	protected boolean isSaveChatRequired(Chat pChat) {
		// Asks only for a chat with responses whose text differs from the last save, so a saved,
		// unchanged chat returns false without a dialog. Otherwise the result is the user's
		// answer.
		if (pChat != null && !pChat.getResponses().isEmpty()) {
			if (!pChat.toString().equals(fLastSavedChat)) {
				return MessageDialog.openQuestion(getShell(), "Save the active chat?",
						"This action is going to update or replace the active chat.\n\n" + "Do you want to save the active chat first?");
			}
		}
		return false;
	}

	/**
	 * Save a chat
	 * 
	 * @param pChat
	 * @return true if the chat has been saved
	 */
	protected boolean saveChat(Chat pChat) {
		if (pChat == null || pChat.getResponses().isEmpty()) {
			// A missing or empty chat is reported to the user and counts as not saved.
			MessageDialog.openInformation(getShell(), "Nothing to save", "There is nothing to save..");
			return false;
		}

		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		// The dialog opens in the current year.month folder, which may not exist yet;
		// saveChatDelegate creates missing folders.
		String location = getChatSaveLocation();
		dialog.setFilterPath(location);
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		dialog.setFileName(getGuessedChatFileName(pChat));
		// Asks for confirmation before replacing an existing file.
		dialog.setOverwrite(true);
		dialog.setText("Save Chat");

		String fileName = dialog.open();

		// Null means the dialog was cancelled.
		if (fileName != null) {
			return saveChatDelegate(pChat, fileName);
		} else {
			return false;
		}

	}

	/**
	 * @return the directory and path where all the chats get saved
	 */
	private String getChatSaveLocation() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added and the month has no leading zero: in the
		// third month the folder ends in "/chats/" followed by the year and ".3".
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		String saveLocation = fPreferences.get(PREF_CHAT_SAVE_LOCATION, fPreferences.getSaveLocation());
		return saveLocation + "/chats" + "/" + year + "." + month;
	}

	/**
	 * Save the chat to a text file
	 * 
	 * @param chat
	 * @param pAbsoluteFilename
	 * @return true on success
	 */
	protected boolean saveChatDelegate(Chat chat, String pAbsoluteFilename) {

		File file = new File(pAbsoluteFilename);
		if (!file.exists()) {
			// Parent folders are created first, so a path in a year.month folder that does not
			// exist yet still works.
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				error(e);
				return false;
			}
		}

		// FileOutputStream truncates an existing file, so the chat text replaces the old content
		// entirely.
		try (FileOutputStream out = new FileOutputStream(file);) {
			out.write(chat.toString().getBytes(Charset.forName("UTF-8")));
		} catch (IOException e) {
			error(e);
			return false;
		}
		// Recorded only after a successful write, so isSaveChatRequired keeps asking after a
		// failure.
		setLastSavedChat(chat);
		return true;

	}

	/**
	 * Restore a chat
	 * 
	 * @return the restored chat
	 */
	protected Chat restoreChat() {

		// A cancelled or failed save aborts the restore, so the unsaved chat is not replaced.
		if (isSaveChatRequired(fChat)) {
			boolean saved = saveChat(fChat);
			if (!saved) {
				return null;
			}
		}

		File file = new File(getChatSaveLocation());
		// Created so the dialog can open in this month's folder even before anything was saved
		// there.
		file.mkdirs();

		FileDialog dialog = new FileDialog(getShell());
		dialog.setFilterPath(file.getPath());
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });

		String fileName = dialog.open();
		if (fileName == null) {
			return null;
		}

		file = new File(fileName);
		if (!file.exists()) {
			return null;
		}

		try {
			// Read as UTF-8, the encoding saveChatDelegate writes, and rebuilt by Chat.fromString
			// against the current engine.
			fChat = Chat.fromString(getEngine(), new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")));
		} catch (IOException e) {
			error(e);
			return null;
		}

		return fChat;
	}

	protected void setLastSavedChat(Chat pChat) {
		// The whole serialized text is kept, so isSaveChatRequired compares exactly.
		fLastSavedChat = pChat.toString();
	}

	/**
	 * Create a chat name for title, save.
	 * 
	 * @param chat
	 * @return the filename
	 */
	protected String getGuessedChatFileName(Chat chat) {
		// The caller must make sure the chat has at least one response. Every character outside
		// [-_.A-Za-z0-9] becomes "_", so "Hi there?" followed by the date text becomes "Hi_there_"
		// plus the date with its spaces and colons replaced, and ".json".
		String fileName = chat.getResponses().get(0).getMessage().getMessage();
		fileName = fileName + Calendar.getInstance().getTime().toString();
		fileName = fileName.replaceAll("[^-_.A-Za-z0-9]", "_");
		return fileName + ".json";

	}

	/**
	 * Adjust the size of the prompt and make output text smaller, so that it is
	 * possible to enter more text in the prompt area.
	 *
	 * @param output
	 * @param prompt
	 */
	private void calculateSpace(StyledText output, StyledText prompt) {
		// Relies on the prompt's layout data being the GridData set in createChatComposite.
		GridData layoutData = (GridData) prompt.getLayoutData();
		Point spaceUsed = getSpaceUsed(prompt);
		// Text that lays out 80 pixels high with a 1-pixel border gets a height hint of 82.
		layoutData.heightHint = spaceUsed.y;
		prompt.getParent().layout();
		prompt.getVerticalBar().setVisible(false);
		// Once the output above has shrunk below 200 pixels, the prompt shows its own scroll bar;
		// otherwise the bar stays hidden.
		if (output.getBounds().height < 200) {
			prompt.getVerticalBar().setVisible(true);
		}
	}

	/**
	 * Return the amount of space occupied by the text typed into the text
	 * composite.
	 *
	 * @param text
	 * @return Point
	 */
	protected Point getSpaceUsed(StyledText text) {
		GC gc = new GC(text);
		TextLayout layout = new TextLayout(text.getDisplay());

		try {
			layout.setText(text.getText()); // set the layout text to be identical
			layout.setFont(text.getFont()); // identical font
			layout.setWidth(text.getClientArea().width);// set wrapping width
			// getBounds gives the size of the wrapped text, and the border width is added on both
			// sides for height and width.
			Rectangle bounds = layout.getBounds();
			int height = bounds.height + text.getBorderWidth() * 2;
			int width = bounds.width + text.getBorderWidth() * 2;
			return new Point(width, height);
		} finally {
			// Both are disposed in finally so they are released even if measuring throws.
			layout.dispose();
			gc.dispose();

		}
	}

	protected void error(Exception pException) {
		// The exception's message becomes the log text, with the exception attached.
		ChatLog.logError(getClass(), pException.getMessage(), pException);
	}

	/**
	 * Empty, so SWT's subclass check accepts this class and its subclasses.
	 */
	protected void checkSubclass() {
	}

	/**
	 * Implement the PropertyChangeListener interface and handle updates on the UI.
	 */
	public void propertyChange(PropertyChangeEvent pEvent) {
		// Engine events may arrive on any thread, so handling is queued on the UI thread; events
		// matching none of the five classes are dropped.
		getDisplay().asyncExec(() -> {
			if (pEvent instanceof ChatSubmittedEvent) {
				eventChatSubmitted((ChatSubmittedEvent) pEvent);
			} else if (pEvent instanceof ChatChangeEvent) {
				eventChatChanged((ChatChangeEvent) pEvent);
			} else if (pEvent instanceof ResponseReceivedEvent) {
				eventResponseReceived((ResponseReceivedEvent) pEvent);
			} else if (pEvent instanceof TokensChangedEvent) {
				eventTokensChanged((TokensChangedEvent) pEvent);
			} else if (pEvent instanceof SettingsChangedEvent) {
				eventSettingsChanged((SettingsChangedEvent) pEvent);
			}
		});
	}

	/**
	 * If we are interested in a change of a couple of settings...
	 * 
	 * @param pEvent
	 */
	protected void eventSettingsChanged(SettingsChangedEvent pEvent) {

		// Values of the two key preferences are masked by eventCloack before logging.
		final String messageString = MessageFormat.format("Property {0}.  Changed from {1} to {2}",
				pEvent.getPropertyName(), eventCloack(pEvent, pEvent.getOldValue()), eventCloack(pEvent, pEvent.getNewValue()));
		ChatLog.logInfo(getClass(), messageString);

		// Any key starting with "chat" re-pushes all options, including chat.endpoint and
		// chat.save.location; an endpoint change also restarts the engine below.
		if (pEvent.getPropertyName().startsWith("chat")) {
			setChatOptions();
		}
		if (PREF_API_ENDPOINT.equals(pEvent.getPropertyName()) || "openai.api_key".equals(pEvent.getPropertyName())
				|| "openai.organization".equals(pEvent.getPropertyName())) {
			// Credentials and endpoint apply only to a new engine, so the engine is rebuilt and
			// the UI emptied.
			restartEngine();
		}
	}

	/**
	 * Don't want to show api key in plain.
	 * 
	 * @param pEvent
	 * @param valueToCloak
	 * @return
	 */
	private String eventCloack(SettingsChangedEvent pEvent, String valueToCloak) {
		if (valueToCloak == null) {
			return null;
		}
		if (!"openai.api_key".equals(pEvent.getPropertyName())
				&& !"openai.organization".equals(pEvent.getPropertyName())) {
			return valueToCloak;
		}
		// Short values are hidden completely; longer ones keep their first six characters, so a
		// 12-character value "abcdefghijkl" logs as "abcdef" followed by 21 asterisks.
		if (valueToCloak.length() < 10) {
			return "*****";
		}
		return valueToCloak.substring(0, 6) + "*********************";
	}

	private void restartEngine() {
		// Called for its side effect of firing the replacement event to the old engine's
		// listeners; the Engine it returns is dropped, and getEngine below builds the one that is
		// kept.
		createEngine();
		// Clearing fEngine makes getEngine() build a new engine from the current preferences, once
		// this widget no longer listens to the old one. The UI is then emptied and stays read-only
		// until a new chat arrives.
		fEngine.getPropertyChangeSupport().removePropertyChangeListener(this);
		fEngine = null;
		fEngine = getEngine(); // recreate
		this.fChat = null;
		// No new chat is started; the prompt stays read-only until the user clicks it, which calls
		// createChat.
		restoreUI(this.fChat); // also recreate UI.
	}

	protected void eventTokensChanged(TokensChangedEvent pEvent) {
		updateTokens(pEvent.getNewValue());
	}

	protected void updateTokens(int pTotalTokens) {
		if (fTokenCounter != null) {
			// A total of 1234 shows as "1234 Tokens".
			fTokenCounter.setText(pTotalTokens + " Tokens");
			// The label sits in the status bar inside the chat composite, so the chat composite is
			// laid out again to fit the new width.
			fTokenCounter.getParent().getParent().requestLayout();
		}
	}

	protected void eventResponseReceived(ResponseReceivedEvent pEvent) {
		Response response = pEvent.getNewValue();
		// Appends to the output instead of rebuilding it, so earlier exchanges stay.
		restoreResponseInUI(response);
		showProgressBar(false);
		// Also leaves the animation page if it was shown while waiting.
		showChatComposite();
		fPrompt.setText("");
		// wait for UI update.
		getDisplay().asyncExec(() -> fPrompt.setFocus());
	}

	protected ChatWidget restoreResponseInUI(Response response) {

		if (response.getException() != null) {
			// The dialog does not end the method; the response's message is still appended below.
			MessageDialog.openConfirm(getShell(), "Error received",
					"The model returned an invalid response. " + response.getException().getMessage()
							+ "\n\nThis may be caused by the following:\n\n"
							+ "1. The length of the chat is too long\n"
							+ "2. A network error\n\n"
							+ "Check the logs and the Eclipse Error log for more information");
		}

		fOutput.append(response.getMessage().getMessage());
		fOutput.append(System.lineSeparator());
		// Each response message adds its description on its own line, and a blank line separates
		// exchanges.
		response.getResponseMessages().forEach(msg -> {
			fOutput.append(msg.getDescription());
			fOutput.append(System.lineSeparator());
		});
		fOutput.append(System.lineSeparator());
		return this;
	}

	protected void eventChatSubmitted(ChatSubmittedEvent pEvent) {

		// The prompt is cleared and the waiting indicator is shown now, before the response event
		// queued after this one. The indicator is the animation or the progress bar, depending on
		// the preference.
		fPrompt.getDisplay().syncExec(() -> {
			// propertyChange already runs this on the UI thread, where syncExec runs the block at
			// once.
			fPrompt.setText("");
			calculateSpace(fOutput, fPrompt);
			if (isAnimationRequired()) {
				showAnimationComposite();
			} else {
				showProgressBar(true);
			}
		});
	}

	protected void eventChatChanged(ChatChangeEvent pEvent) {

		// Offers to save the old chat before it is replaced (restoreChat has already made the
		// restored chat the active one). Options are pushed only to a chat without responses, so a
		// restored chat keeps the options it was saved with.
		final Runnable runner = () -> {
			// Offers to save the current chat only when a different chat replaces it.
			if (fChat != pEvent.getNewValue() && isSaveChatRequired(fChat)) {
				saveChat(fChat);
			}
			fChat = pEvent.getNewValue();
			// The new chat counts as never saved, so isSaveChatRequired asks once it has
			// responses.
			fLastSavedChat = null;
			if (fChat.getLastResponse() == null) {
				setChatOptions();
			}
			restoreUI(fChat);
			// Each chat reports whether an update exists, and that drives the toolbar item.
			animateDownload(fChat.isNewVersionAvailable());
		};
		// Coming through propertyChange this is already the UI thread and runs at once; direct
		// calls from other threads are queued.
		if (Thread.currentThread() == getDisplay().getThread()) {
			runner.run();
		} else {
			getDisplay().asyncExec(runner);
		}
	}
	
	private void animateDownload(boolean pAnimate) {
		// we don't want to start 2 animations as the engine is created twice.
		if (fIsAnimating) {
			return; 
		}
		// Cleared again at once when no update is reported; otherwise only when the last sweep
		// ends.
		fIsAnimating = true;
		if (!pAnimate) {
			// With no update, the item goes back to disabled and "up to date".
			fUpdatesToolItem.setEnabled(false);
			fUpdatesToolItem.setToolTipText("You are up to date!");
			fIsAnimating = false;
			return;
		}
		
		
		fUpdatesToolItem.setEnabled(true);
		fUpdatesToolItem.setToolTipText("An update is available.");

		// The current frame is kept on the item as its image path; the very first run starts at
		// frame 0, later runs at frame 1.
		if (fUpdatesToolItem.getData("img") == null) {
			fUpdatesToolItem.setData("img", "/anim/dl/download0");
		}
		
		// An array so that the anonymous Runnable can change the counter it captures.
		int[] loop = new int[1];
		loop[0] = 0;
		
		final Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				// Stops the timer chain once the display is gone.
				if (getDisplay().isDisposed()) {
					return;
				}
				String img = (String) fUpdatesToolItem.getData("img");
				// The frame number is the path with its prefix removed, so "/anim/dl/download7"
				// gives 7.
				int i = Integer.parseInt(img.replace("/anim/dl/download", ""));
				 
				
				// Frame 19 ends a sweep: the item shows frame 1 and, after a two-second pause,
				// sweeps again. loop counts the pauses, so after five pauses the sixth arrival at
				// 19 stops the animation, six sweeps in all.
				if (i == 19) {
					// let's not keep animating		
					fUpdatesToolItem.setData("img", "/anim/dl/download1");
					fUpdatesToolItem.setImage(Icons.getimage(getDisplay(), "/anim/dl/download1"));
					fUpdatesToolItem.getParent().redraw();
					
					if (loop[0] < 5) {
						loop[0] = loop[0] + 1;
						getDisplay().timerExec(2000, this);
					} else {
						fIsAnimating = false;
					}
					return;
				} 
				
					
				i+=1;
				fUpdatesToolItem.setImage(Icons.getimage(getDisplay(), "/anim/dl/download" + i));
				fUpdatesToolItem.setData("img", "/anim/dl/download" + i);
				// The next frame follows after 80 ms, so a sweep of 18 steps from frame 1 takes
				// about 1.4 seconds.
				getDisplay().timerExec(80, this);
			}
		};
		// The first frame runs from the UI queue; later ones are chained through timerExec.
		getDisplay().asyncExec(runner); 
	}

	private void setChatOptions() {
		// Without a chat there is nothing to configure.
		if (fChat == null) {
			return;
		}

		// Each option has its own try, so a stored value that does not parse, such as a
		// non-numeric temperature, is logged while the remaining options are still set.
		try {
			fChat.getChatOptions().setSystemMessage(fPreferences.get(PREF_SYSTEM_MESSAGE, ""));
		} catch (Exception e) {
			error(e);
		}

		try {
			fChat.getChatOptions()
					.setTemperature(Float.parseFloat(fPreferences.get(PREF_TEMPERATURE, DEFAULT_TEMPERATURE)));
		} catch (Exception e) {
			error(e);
		}

		try {
			// Parsed as an int, matching the whole-number text the response length slider writes.
			fChat.getChatOptions()
					.setMaxTokens(Integer.parseInt(fPreferences.get(PREF_MAX_RESPONSE_LENGTH, "512")));
		} catch (Exception e) {
			error(e);
		}

		try {
			fChat.getChatOptions().setPresencePenalty(Float.parseFloat(fPreferences.get(PREF_PRESENCE_PENALTY, DEFAULT_PENALTY)));
		} catch (Exception e) {
			error(e);
		}

		try {
			fChat.getChatOptions().setFrequencyPenalty(Float.parseFloat(fPreferences.get(PREF_FREQUENCY_PENALTY, DEFAULT_PENALTY)));
		} catch (Exception e) {
			error(e);
		}

		try {
			// The model comes from the same key that setEngine pushes to the engine.
			fChat.getChatOptions().setModelID(fPreferences.get(PREF_CHAT_MODEL, Engine.DEFAULT_CHAT_MODEL));
		} catch (Exception e) {
			error(e);
		}
		info("Chat options were set.");
	}

	protected void info(String message) {
		ChatLog.logInfo(getClass(), message);
	}

	/**
	 * This method must be called on UI thread.
	 * 
	 * @param pChat
	 */
	protected void restoreUI(Chat pChat) {

		// Everything is reset first, so a null chat leaves an empty output, zero tokens and a
		// read-only prompt.
		getOutput().setText("");
		getPrompt().setText("");
		updateTokens(0);
		getOutput().setEnabled(false);
		getPrompt().setEditable(false);

		if (pChat == null) {
			return;
		}

		getOutput().setEnabled(true);
		getPrompt().setEditable(true);

		// Shows the sum of the chat's request and response tokens.
		updateTokens((pChat.getRequestTokens() + pChat.getResponseTokens()));

		// Replays every stored response in order, the same way a live response is appended.
		pChat.getResponses().forEach(response -> {
			restoreResponseInUI(response);
		});
		showChatComposite();
		getPrompt().setFocus();
	}

	protected void applyTheme(Control pControl) {
		// Toolkit colors affect controls the toolkit creates later; the recursive pass recolors
		// the existing tree.
		FormColors colors = formToolkit.getColors();
		if (THEME_DARK.equals(fTheme)) {
			colors.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			colors.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		} else { // THEME_LIGHT or unknown...
			colors.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			colors.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		applyThemeRecursive(pControl);
	}

	protected void setTheme(String pTheme, Control pControl) {
		// Stored so that applyThemeColors, called for each control, uses the same theme.
		fTheme = pTheme;
		applyTheme(pControl);
	}

	private void applyThemeRecursive(Control pControl) {
		// Each parent is colored before its children.
		applyThemeColors(pControl);

		if (pControl instanceof Composite) {
			for (Control control : ((Composite) pControl).getChildren()) {
				applyThemeRecursive(control);
			}
		}
	}

	protected void applyThemeColors(Control pControl) {
		if (THEME_DARK.equals(fTheme)) {
			// System colors belong to the display and are not disposed here.
			pControl.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			pControl.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		} else { // THEME_LIGHT or unknown...
			pControl.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			pControl.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
	}
	

	private void runCommand(String pCommandId) {
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			// No triggering event is passed. Failures such as an unknown command id or a missing
			// or disabled handler are logged, not thrown.
			handlerService.executeCommand(pCommandId, null);
		} catch (Exception e) {
			error(e);
		}
	}

}
