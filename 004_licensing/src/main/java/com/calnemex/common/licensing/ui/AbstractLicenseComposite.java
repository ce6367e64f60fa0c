/*
 * Builds an Eclipse Forms page that shows and changes the licensing state of the product a
 * subclass returns from getProduct(). Construction runs initUi, which contacts the licensing
 * server on a background thread and then queues _createControl to build the activation group and
 * the status group; populateLicense then fills both. Activation runs online in activateLicense or
 * through the browser wizard in showWebActivationUi, and both end in proceedWithActivation, which
 * refreshes the widgets. Seat management replaces the status area with a table of machines.
 * Background threads share productConfig and send every widget update back to the UI thread
 * through asyncExec.
 */
package com.calnemex.common.licensing.ui;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.license.schemas.LicensedMachine;
import com.calnemex.common.licensing.license.schemas.ProductConfig;
import com.calnemex.common.licensing.requester.LicenseManager;
import com.calnemex.common.licensing.requester.LicenseRequester;
import com.calnemex.common.licensing.requester.LicensedMachineRequester;
import com.calnemex.common.licensing.requester.ProductInfoRequester;
import com.calnemex.common.licensing.requester.TouchRequester;
import com.calnemex.common.licensing.ui.wizard.EmailVerificationWizard;
import com.calnemex.common.licensing.ui.wizard.SeatsManagerAccessTokenWizard;
import com.calnemex.common.licensing.ui.wizard.WebActivationWizard;
import com.calnemex.common.licensing.util.Copies;
import com.calnemex.common.licensing.util.Dates;
import com.calnemex.common.licensing.util.Images;
import com.calnemex.common.licensing.util.LicensingLogger;
import com.calnemex.common.licensing.util.Preferences;
import com.calnemex.common.util.NetUtils;
import com.calnemex.common.util.ProxyInfo;

import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract so each product page supplies getProduct(). The other overridable hooks,
 * startUsingProductClicked, hasStartUsingProduct and getProductVersion, have defaults. Widgets are
 * built into the managed form's body, not into this composite itself.
 */
public abstract class AbstractLicenseComposite extends Composite {

	private Composite mainContainer;
	private Composite activationStatusContainer;
	private FormToolkit toolkit;
	/**
	 * Serves both as the label between key groups and as the regex passed to split. A lone hyphen
	 * matches itself literally, so keys and machine IDs split into their hyphen-separated groups.
	 */
	private String HYPHEN = "-";

	private static final String ARIAL = "Arial";

	private Color colorDarkGray = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
	private Color colorGreen = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN);
	private Color colorBlack = SWTResourceManager.getColor(SWT.COLOR_BLACK);
	private Color colorRed = SWTResourceManager.getColor(SWT.COLOR_RED);
	/**
	 * Unlike the other colours, which come from the resource manager, this one is constructed here
	 * on the default display.
	 */
	private Color colorBlue = new Color(Display.getDefault(), 0, 102, 204);

	/**
	 * The five key fields hold the groups of a 36-character key laid out 8-4-4-4-12, which is 32
	 * characters plus four hyphens. Their text limits and validateLicenseKey both rely on these
	 * group lengths.
	 */
	private StyledText licenseKeyTxt_1;
	private StyledText licenseKeyTxt_2;
	private StyledText licenseKeyTxt_3;
	private StyledText licenseKeyTxt_4;
	private StyledText licenseKeyTxt_5;

	/**
	 * A read-only mirror of machineId, split into the same 8-4-4-4-12 groups by populateMachineId.
	 */
	private StyledText machineIdTxt_1;
	private StyledText machineIdTxt_2;
	private StyledText machineIdTxt_3;
	private StyledText machineIdTxt_4;
	private StyledText machineIdTxt_5;

	private StyledText portTxt;
	private StyledText proxyHostTxt;
	private StyledText userNameTxt;

	private Button tosBtn;
	private Button trialBtn;
	private Button activateLicenseBtn;
	private Button commercialBtn;
	private Button useProxyBtn;

	/**
	 * The full hyphenated IDs as loaded from LicenseManager. The copy links put these values on
	 * the clipboard, not the field text, and refreshLicenseSeats queries seats by licenseKey.
	 */
	protected String machineId;
	protected String licenseKey;

	private Label statusLabel;
	private Label purchaseDateLbl;
	private Label purchaseDateTitleLbl;
	private Label expirationDateLbl;
	private Label licenseTypeLbl;
	private Label floatingLbl;
	private Label seatsLbl;
	private Label productVersionLbl;
	private Label trialHelpLbl;
	private Label trialLbl;
	private Label commercialLbl;

	private Label activationMsgLbl;
	private Label deactivateSeatLbl;

	private IManagedForm managedForm;

	private Hyperlink activationMsgLink;
	private Hyperlink deactivateSeatLink;
	private Hyperlink tosLink;
	private Hyperlink manageSeatsLink;

	private Group proxyGroup;
	private Group licenseActivationGroup;
	private Group licenseStatusGroup;

	private Composite licenseStatusComposite;
	private Composite proxyComposite;
	private Composite hostComposite;
	private Composite credentialsComposite;
	private Composite activationMsgComposite;
	private Composite licenseKeyComposite;
	private Composite seatDeactivationComposite;
	private Composite commercialButtonComposite;
	private Composite licenseContactInfoComposite;

	private Text passwordTxt;
	private CCombo httpSchemesCombo;

	private Section proxySettingsExpandableComposite;

	/**
	 * Written by background threads in initUi, _createControl and populateLicense, and read on the
	 * UI thread. It stays null when every server call for it fails, which hides the buy link text
	 * and the email section.
	 */
	private ProductConfig productConfig;

	/**
	 * Set from the product config when an expired trial is shown. A value of -1 skips the
	 * trial-count limit.
	 */
	private Integer maxTrialsPerUser;
	/**
	 * Set while a key field's modify listener rewrites its own text. The nested modify event this
	 * causes then only moves the caret to the end instead of normalising again.
	 */
	private boolean ignore;
	/**
	 * Once the first field's verify listener sets this, later edits there are refused until a
	 * valid 36-character key is pasted or the commercial radio button clears it.
	 */
	private boolean isBusyPastingLicense;
	/**
	 * True only while clearLicenseKeyInput runs. During that time fields two to five skip their
	 * modify logic, and the first field's verify listener lets the clearing edits through.
	 */
	private boolean isKeyInputClearing;

	/**
	 * Computed by readIsFloating. It controls the deactivate-seat link and its hint label, the
	 * Floating value, and whether the manage-seats link is created.
	 */
	private boolean isFloatingLicense;

	private ImageHyperlink cancelSubscriptionLink;
	private Composite seatsLabelValueComposite;
	private Composite emailComposite;

	private Table licensedMachinesTable;

	private StyledText emailTxt;
	private Button sendMeInfoBtn;

	/**
	 * These values select what the banner link in promptForStartUsage does: start using the
	 * product, open the browser activation wizard, or resend the verification email.
	 */
	private static final int ACTION_START_USING_PRODUCT = 1;
	private static final int ACTION_SHOW_ACTIVATION_VIA_WEB_UI = 2;
	private static final int ACTION_RESEND_EMAIL_VERIFICATION = 3;
	

	/**
	 * Uses the caller's managed form, and this composite becomes a child of that form.
	 */
	public AbstractLicenseComposite(IManagedForm managedForm) {
		super(managedForm.getForm(), SWT.NONE);
		this.managedForm = managedForm;
		initUi();
	}

	/**
	 * Creates its own managed form over the parent, then builds the same UI as the other
	 * constructor.
	 */
	public AbstractLicenseComposite(Composite parent) {
		super(parent, SWT.NONE);
		managedForm = new ManagedForm(parent);
		initUi();
	}

	/**
	 * Sets up the form header and shows the busy indicator with a contacting message, then does
	 * all network work off the UI thread. _createControl is queued on both the success and the
	 * failure path, so the page is always built, possibly without productConfig. The back link on
	 * the seats page calls this again after disposing mainContainer, which rebuilds the whole
	 * page.
	 */
	private void initUi() {
		managedForm.getForm().getBody().setLayout(new GridLayout(1, false));
		managedForm.getForm().setText("License Management");
		managedForm.getForm().setImage(Images.getImage("icons/license.png"));
		this.toolkit = managedForm.getToolkit();
		managedForm.getForm().setBusy(true);
		showInfo("Contacting the licensing server...");
		// When a stored license already has a key, the license is touched on the server and the
		// data file is nullified before the product config is fetched.
		new Thread(() -> {
			try {
				if (LicenseManager.of(getProduct()).getLicense() != null 
						&& LicenseManager.of(getProduct()).getLicense().getLicenseKey() != null) {
					
					new TouchRequester(getProduct()).touch(true);
					LicenseManager.of(getProduct()).nullifyDataFile();
				}
				
				JSONObject json = new ProductInfoRequester(getProduct()).getProductConfig();
				if (json != null) {
					productConfig = new ProductConfig(json);
				}

				// Widget creation must run on the UI thread, so this worker thread hands it off.
				asyncExec(() -> _createControl());
			} catch (Throwable t) {
				asyncExec(() -> _createControl());
				LicensingLogger.log(t);
			}
		}).start();
	}

	/**
	 * Runs on the UI thread and builds the page from top to bottom. If no machine ID can be read,
	 * it returns right after the machine ID row. In that case the terms checkbox, the activate
	 * button, the status group and the help links are never created, and populateLicense is not
	 * called. It ends by populating the license and installing the paste listeners, which both
	 * need the key fields to exist.
	 */
	private void _createControl() {
		managedForm.getForm().setBusy(false);
		clearMsg();

		mainContainer = new Composite(managedForm.getForm().getBody(), SWT.NONE);
		mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mainContainer.setLayout(new GridLayout(1, false));
		mainContainer.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		toolkit.paintBordersFor(mainContainer);

		activationStatusContainer = new Composite(mainContainer, SWT.NONE);
		activationStatusContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		activationStatusContainer.setLayout(new GridLayout(2, false));
		activationStatusContainer.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		toolkit.paintBordersFor(activationStatusContainer);

		licenseActivationGroup = new Group(activationStatusContainer, SWT.NONE);
		licenseActivationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		licenseActivationGroup.setLayout(new GridLayout(1, false));
		licenseActivationGroup.setForeground(colorDarkGray);
		toolkit.adapt(licenseActivationGroup);
		licenseActivationGroup.setText("Product Activation");

		commercialButtonComposite = new Composite(licenseActivationGroup, SWT.NONE);
		commercialButtonComposite.setLayout(new GridLayout(3, false));
		commercialButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		toolkit.adapt(commercialButtonComposite);

		commercialBtn = toolkit.createButton(commercialButtonComposite, null, SWT.RADIO);
		commercialLbl = toolkit.createLabel(commercialButtonComposite, "I have a commercial license", SWT.NONE);
		commercialLbl.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.NORMAL));

		// Choosing commercial unlocks and clears the key fields and resets acceptance of the
		// terms. It then tries to fill the key from the clipboard. isBusyPastingLicense is reset
		// first so that pasting into the first field works again.
		commercialBtn.addListener(SWT.Selection, event -> {
			enableLicenseKeyInput(true);
			clearLicenseKeyInput();
			trialHelpLbl.setText("");
			tosBtn.setSelection(false);
			tosBtn.setEnabled(true);
			tosBtn.setForeground(colorBlack);
			tosLink.setForeground(colorBlue);
			commercialButtonComposite.layout(true);
			validateLicenseKey();
			isBusyPastingLicense = false;
			pasteLicenseKey();
		});

		ImageHyperlink buyLicense = toolkit.createImageHyperlink(commercialButtonComposite, SWT.NONE);
		buyLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		// Fetches the config again only if initUi could not. The buy link gets its text and image
		// only when the config says the buy button is shown; until then the link has no text.
		new Thread(() -> {
			try {
				if (productConfig == null) {
					JSONObject json = new ProductInfoRequester(getProduct()).getProductConfig();
					if (json != null) {
						productConfig = new ProductConfig(json);
					}
				}

				if (productConfig != null && productConfig.isBuyButtonShown()) {
					asyncExec(() -> {
						buyLicense.setText("Buy a license!");
						buyLicense.setImage(Images.getImage("icons/certificate.png"));
						commercialButtonComposite.layout(true);
					});
				}
			} catch (Throwable t) {
				LicensingLogger.log(t);
			}
		}).start();

		buyLicense.setFont(SWTResourceManager.getFont("Trebuchet MS", 14, SWT.NORMAL));
		buyLicense.setUnderlined(false);
		buyLicense.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					openInExternalBrowser(getProduct().getBuySiteUrl());
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		trialBtn = toolkit.createButton(commercialButtonComposite, null, SWT.RADIO);
		// The guard is needed because a disabled radio can still deliver a selection event. For a
		// trial the key fields end up locked and empty. The help text appears only while the terms
		// are not yet accepted, and acceptance is then reset, so the user must tick it again.
		trialBtn.addListener(SWT.Selection, event -> {
			if (!trialBtn.isEnabled()) {
				event.doit = false;
				return;
			}

			enableLicenseKeyInput(!trialBtn.getSelection());
			clearLicenseKeyInput();
			enableLicenseKeyInput(false);

			if (!tosBtn.getSelection()) {
				trialHelpLbl.setForeground(colorGreen);
				trialHelpLbl.setText("Accept the terms below then click 'Activate License'");
			}

			tosBtn.setSelection(false);
			commercialButtonComposite.layout(true);
			validateLicenseKey();
		});
		trialLbl = toolkit.createLabel(commercialButtonComposite,
				new StringBuilder("I'd like to try ").append(getProduct().getName()).append(" for free!").toString(),
				SWT.NONE);
		trialLbl.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.NORMAL));
		trialHelpLbl = toolkit.createLabel(commercialButtonComposite, "", SWT.NONE);
		trialHelpLbl.setForeground(colorDarkGray);

		licenseKeyComposite = new Composite(licenseActivationGroup, SWT.NONE);
		licenseKeyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Thirteen columns: the row label, five fields of which the first and last span two
		// columns, four hyphen labels and the copy link. The intro label spans all thirteen.
		licenseKeyComposite.setLayout(new GridLayout(13, false));
		toolkit.adapt(licenseKeyComposite);

		Label kl = toolkit.createLabel(licenseKeyComposite,
				"For a commercial license, click in the first field below then paste your license key", SWT.NONE);
		kl.setForeground(colorDarkGray);
		kl.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 13, 1));

		toolkit.createLabel(licenseKeyComposite, "License Key:", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		licenseKeyTxt_1 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		licenseKeyTxt_1.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		licenseKeyTxt_1.setTextLimit(8);
		licenseKeyTxt_1.setWordWrap(false);
		licenseKeyTxt_1.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		// Trims and upper-cases the group, then moves focus to the next field once eight
		// characters are present. For example, typing "ab12cd34" becomes "AB12CD34" and focus
		// jumps to the second field. Unlike the later fields, this listener does not check
		// isKeyInputClearing.
		licenseKeyTxt_1.addModifyListener(e -> {
			if (ignore) {
				licenseKeyTxt_1.setSelection(licenseKeyTxt_1.getText().length());
				return;
			}

			ignore = true;
			licenseKeyTxt_1.setText(licenseKeyTxt_1.getText().trim().toUpperCase());
			ignore = false;

			if (licenseKeyTxt_1.getText().trim().length() == 8) {
				licenseKeyTxt_2.setFocus();
			}

			validateLicenseKey();
		});
		toolkit.adapt(licenseKeyTxt_1);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		licenseKeyTxt_2 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		licenseKeyTxt_2.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		licenseKeyTxt_2.setTextLimit(4);
		licenseKeyTxt_2.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		// Same normalisation as the first field, for a four-character group, with focus moving to
		// the third field.
		licenseKeyTxt_2.addModifyListener(e -> {
			if (ignore || isKeyInputClearing) {
				licenseKeyTxt_2.setSelection(licenseKeyTxt_2.getText().length());
				return;
			}

			ignore = true;
			licenseKeyTxt_2.setText(licenseKeyTxt_2.getText().trim().toUpperCase());
			ignore = false;

			if (licenseKeyTxt_2.getText().trim().length() == 4) {
				licenseKeyTxt_3.setFocus();
			}

			validateLicenseKey();
		});
		toolkit.adapt(licenseKeyTxt_2);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		licenseKeyTxt_3 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		licenseKeyTxt_3.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		licenseKeyTxt_3.setTextLimit(4);
		licenseKeyTxt_3.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		licenseKeyTxt_3.addModifyListener(e -> {
			if (ignore || isKeyInputClearing) {
				licenseKeyTxt_3.setSelection(licenseKeyTxt_3.getText().length());
				return;
			}

			ignore = true;
			licenseKeyTxt_3.setText(licenseKeyTxt_3.getText().trim().toUpperCase());
			ignore = false;

			if (licenseKeyTxt_3.getText().trim().length() == 4) {
				licenseKeyTxt_4.setFocus();
			}

			validateLicenseKey();
		});
		toolkit.adapt(licenseKeyTxt_3);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		licenseKeyTxt_4 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		licenseKeyTxt_4.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		licenseKeyTxt_4.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		licenseKeyTxt_4.setTextLimit(4);
		toolkit.adapt(licenseKeyTxt_4);
		toolkit.adapt(licenseKeyTxt_4);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		licenseKeyTxt_4.addModifyListener(e -> {
			if (ignore || isKeyInputClearing) {
				licenseKeyTxt_4.setSelection(licenseKeyTxt_4.getText().length());
				return;
			}

			ignore = true;
			licenseKeyTxt_4.setText(licenseKeyTxt_4.getText().trim().toUpperCase());
			ignore = false;

			if (licenseKeyTxt_4.getText().trim().length() == 4) {
				licenseKeyTxt_5.setFocus();
			}

			validateLicenseKey();
		});

		licenseKeyTxt_5 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		licenseKeyTxt_5.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		toolkit.adapt(licenseKeyTxt_5);
		licenseKeyTxt_5.setTextLimit(12);
		toolkit.adapt(licenseKeyTxt_5);
		licenseKeyTxt_5.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		// The last group has no next field, so this listener only normalises the text and
		// validates again.
		licenseKeyTxt_5.addModifyListener(e -> {
			if (ignore || isKeyInputClearing) {
				licenseKeyTxt_5.setSelection(licenseKeyTxt_5.getText().length());
				return;
			}

			ignore = true;
			licenseKeyTxt_5.setText(licenseKeyTxt_5.getText().trim().toUpperCase());
			ignore = false;

			validateLicenseKey();
		});

		// Copies the stored licenseKey field, not the text currently typed in the key fields.
		ImageHyperlink copyLicenseLink = toolkit.createImageHyperlink(licenseKeyComposite, SWT.NONE);
		copyLicenseLink.setImage(Images.getImage("icons/clipboard_gray.png"));
		copyLicenseLink.setToolTipText("Copy license key to clipboard");
		copyLicenseLink.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false, 1, 1));
		copyLicenseLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					Copies.copyToClipboard(new Object[] { licenseKey }, true);
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		toolkit.createLabel(licenseKeyComposite, "Machine ID:", SWT.NONE);

		// disable() makes the machine ID fields read-only. The chained setLayoutData call then
		// replaces the layout data that disable() set.
		machineIdTxt_1 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		disable(machineIdTxt_1).setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		machineIdTxt_1.setTextLimit(8);
		toolkit.adapt(machineIdTxt_1);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		machineIdTxt_2 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		disable(machineIdTxt_2).setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		machineIdTxt_2.setTextLimit(4);
		toolkit.adapt(machineIdTxt_2);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		machineIdTxt_3 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		disable(machineIdTxt_3).setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		machineIdTxt_3.setTextLimit(4);
		toolkit.adapt(machineIdTxt_3);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		machineIdTxt_4 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		disable(machineIdTxt_4).setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		machineIdTxt_4.setTextLimit(4);
		toolkit.adapt(machineIdTxt_4);

		toolkit.createLabel(licenseKeyComposite, HYPHEN, SWT.NONE);

		machineIdTxt_5 = new StyledText(licenseKeyComposite, SWT.SINGLE | SWT.BORDER | SWT.CENTER);
		disable(machineIdTxt_5).setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		toolkit.adapt(machineIdTxt_5);
		machineIdTxt_5.setTextLimit(12);

		ImageHyperlink copyMachineIdLink = toolkit.createImageHyperlink(licenseKeyComposite, SWT.NONE);
		copyMachineIdLink.setImage(Images.getImage("icons/clipboard_gray.png"));
		copyMachineIdLink.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false, 1, 1));
		copyMachineIdLink.setToolTipText("Copy Machine ID to clipboard");
		copyMachineIdLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					Copies.copyToClipboard(new Object[] { machineId }, true);
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		// machineId stays null when LicenseManager cannot provide one. populateMachineId then
		// shows an error, and the rest of the page is skipped.
		populateMachineId();

		if (machineId == null) {
			return;
		}

		Composite tosActivateComposite = new Composite(licenseActivationGroup, SWT.NONE);
		tosActivateComposite.setLayout(new GridLayout(1, false));
		tosActivateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		toolkit.adapt(tosActivateComposite);

		Composite tosButtonComposite = new Composite(tosActivateComposite, SWT.NONE);
		tosButtonComposite.setLayout(new GridLayout(2, false));
		tosButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true, 1, 1));
		toolkit.adapt(tosButtonComposite);

		tosBtn = toolkit.createButton(tosButtonComposite, null, SWT.CHECK);
		tosBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Validates again, and shows the email composite only when both the trial radio and the
		// terms checkbox are selected. The exclude flag removes the composite from the grid rather
		// than just hiding it, so the requestLayout calls are needed for the space to open or
		// close.
		tosBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateLicenseKey();

				if (emailComposite != null) {
					((GridData) emailComposite.getLayoutData()).exclude = !trialBtn.getSelection()
							|| !tosBtn.getSelection();
					emailComposite.requestLayout();
					licenseActivationGroup.requestLayout();
				}

				if (tosBtn.getSelection()) {
					trialHelpLbl.setText("");
				}
			}
		});

		tosLink = toolkit.createHyperlink(tosButtonComposite, "I accept the terms in the License Agreement", SWT.NONE);
		tosLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
		tosLink.setUnderlined(false);
		toolkit.adapt(tosLink);
		tosLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
		tosLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					openInExternalBrowser(getProduct().getTosUrl());
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		// The email section is built only when the server config asks for licensee email
		// verification and the stored license's email is not already verified. Its initial exclude
		// flag follows the same trial-and-terms rule as the terms listener.
		if (productConfig != null && productConfig.isVerfiyLicenseeEmailOn() && !isLicenseeEmailVerified()) {
			emailComposite = new Composite(tosButtonComposite, SWT.NONE);
			emailComposite.setLayout(new GridLayout(2, false));
			emailComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
			toolkit.adapt(emailComposite);

			((GridData) emailComposite.getLayoutData()).exclude = !trialBtn.getSelection() || !tosBtn.getSelection();

			toolkit.createLabel(emailComposite, "Please fill in your email:", SWT.NONE);

			emailTxt = new StyledText(emailComposite, SWT.SINGLE | SWT.BORDER);
			emailTxt.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			toolkit.adapt(emailTxt);
			// Every edit runs validation again, so the activate button tracks whether the email is
			// well formed.
			emailTxt.addModifyListener(e -> validateLicenseKey());

			toolkit.createLabel(emailComposite, "");

			sendMeInfoBtn = toolkit.createButton(emailComposite,
					new StringBuilder("Send me periodic info about ").append(getProduct().getName()).toString(),
					SWT.CHECK);
			sendMeInfoBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			sendMeInfoBtn.setForeground(colorDarkGray);
			// Defaults to opted in; activateLicense reads it only for trials.
			sendMeInfoBtn.setSelection(true);
		}

		Composite activateButtonComposite = new Composite(tosButtonComposite, SWT.NONE);
		activateButtonComposite.setLayout(new GridLayout(1, false));
		activateButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		toolkit.adapt(activateButtonComposite);

		addProxyUi(activateButtonComposite);

		toolkit.createLabel(activateButtonComposite, "");
		toolkit.createLabel(activateButtonComposite, "");

		activateLicenseBtn = toolkit.createButton(activateButtonComposite, "   Activate License   ", SWT.PUSH);
		activateLicenseBtn.setFont(SWTResourceManager.getFont("Trebuchet MS", 15, SWT.NORMAL));
		activateLicenseBtn.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 1, 1));
		activateLicenseBtn.setForeground(colorBlue);
		activateLicenseBtn.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Starts disabled. After that, validateLicenseKey is what turns it on as the user edits.
		activateLicenseBtn.setEnabled(false);
		// Validation is checked again before acting, so a click never starts activation when the
		// inputs fail the rules. The form is scrolled to its origin so the header banner that
		// activateLicense updates is in view.
		activateLicenseBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					if (!validateLicenseKey()) {
						return;
					}

					managedForm.getForm().setOrigin(0, 0);
					activateLicense();
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		addHowToActivateLink(activateButtonComposite);

		licenseStatusGroup = new Group(activationStatusContainer, SWT.NONE);
		licenseStatusGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		licenseStatusGroup.setLayout(new GridLayout(1, false));
		licenseStatusGroup.setForeground(colorDarkGray);
		licenseStatusGroup.setText("Product Status");
		toolkit.adapt(licenseStatusGroup);

		licenseStatusComposite = new Composite(licenseStatusGroup, SWT.NONE);
		licenseStatusComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		licenseStatusComposite.setLayout(new GridLayout(3, false));
		toolkit.adapt(licenseStatusComposite);

		toolkit.createLabel(licenseStatusComposite, "License Status:", SWT.NONE);
		statusLabel = toolkit.createLabel(licenseStatusComposite, "", SWT.SINGLE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		toolkit.createLabel(licenseStatusComposite, "Product:", SWT.NONE);
		productVersionLbl = toolkit.createLabel(licenseStatusComposite, "", SWT.SINGLE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		toolkit.createLabel(licenseStatusComposite, "License Type:", SWT.NONE);
		licenseTypeLbl = toolkit.createLabel(licenseStatusComposite, "", SWT.SINGLE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		toolkit.createLabel(licenseStatusComposite, "License Seats:", SWT.NONE);

		seatsLabelValueComposite = new Composite(licenseStatusComposite, SWT.NONE);
		seatsLabelValueComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		seatsLabelValueComposite.setLayout(new GridLayout(2, false));
		toolkit.adapt(seatsLabelValueComposite);

		seatsLbl = toolkit.createLabel(seatsLabelValueComposite, "", SWT.SINGLE);
		seatsLbl.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// readIsFloating must run before handleSeatsManagementUi, which adds the manage-seats link
		// only for floating licenses. A failure is logged and leaves the flag at its previous
		// value.
		try {
			readIsFloating();
		} catch (Throwable t) {
			LicensingLogger.log(t);
		}

		handleSeatsManagementUi();
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		toolkit.createLabel(licenseStatusComposite, "Floating:", SWT.NONE);
		floatingLbl = toolkit.createLabel(licenseStatusComposite, "", SWT.SINGLE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		purchaseDateTitleLbl = toolkit.createLabel(licenseStatusComposite, "Purchase Date:", SWT.NONE);
		purchaseDateLbl = toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		toolkit.createLabel(licenseStatusComposite, "Expiration Date:", SWT.NONE);
		expirationDateLbl = toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);
		toolkit.createLabel(licenseStatusComposite, "", SWT.NONE);

		seatDeactivationComposite = new Composite(licenseStatusGroup, SWT.NONE);
		seatDeactivationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		seatDeactivationComposite.setLayout(new GridLayout(1, false));
		toolkit.adapt(seatDeactivationComposite);

		deactivateSeatLink = toolkit.createHyperlink(seatDeactivationComposite,
				"Free this license seat by deactivating it", SWT.NONE);
		deactivateSeatLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
		deactivateSeatLink.setUnderlined(false);
		deactivateSeatLink.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		deactivateSeatLink.setVisible(isFloatingLicense);

		// Captured when the page is built. The click handler therefore uses the floating state of
		// that moment, even though proceedWithActivation recomputes the field later.
		final boolean final_isFloatingLicense = isFloatingLicense;
		deactivateSeatLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The link does nothing unless a license exists, its license status is Active
				// (compared case-insensitively) and the license was floating when the page was
				// built.
				try {
					if (LicenseManager.of(getProduct()).getLicense() == null
							|| !"Active"
									.equalsIgnoreCase(LicenseManager.of(getProduct()).getLicense().getLicenseStatus())
							|| !final_isFloatingLicense) {
						return;
					}

					clearMsg();
					managedForm.getForm().setBusy(true);
					promptForStartUsage(colorGreen, "Contacting the licensing server...", "");

					// Deactivation and the data-file reset run off the UI thread, and
					// populateLicense is then queued to redraw from the new state. The finally
					// block queues clearing the busy indicator and collapsing the proxy section
					// whether or not the call failed.
					new Thread(() -> {
						try {
							LicenseManager licenseManager = LicenseManager.of(getProduct());
							licenseManager.deactivate();
							licenseManager.nullifyDataFile();

							asyncExec(() -> {
								populateLicense();
								promptForStartUsage(null, "Congratulations! Deactivation succeeded!", null);
							});
						} catch (Throwable t) {
							LicensingLogger.log(t);
						} finally {
							syncExec(() -> {
								managedForm.getForm().setBusy(false);
								proxySettingsExpandableComposite.setExpanded(false);
							});
						}
					}).start();
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		deactivateSeatLbl = toolkit.createLabel(seatDeactivationComposite,
				"(You can always reactivate it if a seat is available)", SWT.LEFT | SWT.WRAP);
		deactivateSeatLbl.setForeground(colorDarkGray);
		deactivateSeatLbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		deactivateSeatLbl.setVisible(isFloatingLicense);

		licenseContactInfoComposite = new Composite(licenseStatusGroup, SWT.NONE);
		licenseContactInfoComposite.setLayoutData(new GridData(SWT.BOTTOM, SWT.NONE, true, false));
		licenseContactInfoComposite.setLayout(new GridLayout(1, false));
		toolkit.adapt(licenseContactInfoComposite);

		Composite needHelpComposite = new Composite(licenseContactInfoComposite, SWT.NONE);
		needHelpComposite.setLayoutData(new GridData(SWT.NONE, SWT.NONE, true, false));
		needHelpComposite.setLayout(new GridLayout(2, false));
		toolkit.adapt(needHelpComposite);

		toolkit.createLabel(needHelpComposite, "", SWT.SEPARATOR | SWT.HORIZONTAL);
		toolkit.createLabel(needHelpComposite, " Need help?", SWT.NONE).setForeground(colorDarkGray);

		cancelSubscriptionLink = toolkit.createImageHyperlink(licenseContactInfoComposite, SWT.NONE);
		cancelSubscriptionLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
		cancelSubscriptionLink.setUnderlined(false);
		cancelSubscriptionLink.setText("Cancel Subscription");
		cancelSubscriptionLink.setForeground(colorDarkGray);
		cancelSubscriptionLink.setImage(Images.getImage("icons/cancel.png"));
		toolkit.adapt(cancelSubscriptionLink);
		cancelSubscriptionLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));

		cancelSubscriptionLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					// The cancellation is requested only after the user confirms, on a worker
					// thread. Its failures are only logged, and no message is shown.
					if (!MessageDialog.openConfirm(getShell(), "Subscription Cancellation",
							"An email with a cancellation link will be sent to the buyer of this license!")) {
						return;
					}

					new Thread(() -> {
						try {
							LicenseManager.of(getProduct()).requestCancellation();
						} catch (Throwable t) {
							LicensingLogger.log(t);
						}
					}).start();
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		// Hidden and excluded from the layout unless the license is a subscription that is not
		// already cancelled. proceedWithActivation repeats this check after activation.
		cancelSubscriptionLink.setVisible(isSubscriptionLicense() && !isLicenseCancelled());
		((GridData) cancelSubscriptionLink.getLayoutData()).exclude = !(isSubscriptionLicense()) || isLicenseCancelled();

		ImageHyperlink helpdeskLink = toolkit.createImageHyperlink(licenseContactInfoComposite, SWT.NONE);
		helpdeskLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
		helpdeskLink.setUnderlined(false);
		helpdeskLink.setText("Online Support");
		helpdeskLink.setForeground(colorDarkGray);
		helpdeskLink.setImage(Images.getImage("icons/website.png"));
		toolkit.adapt(helpdeskLink);
		helpdeskLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
		helpdeskLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					openInExternalBrowser(getProduct().getHelpdeskUrl());
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		// Clicking either contact label copies its text to the clipboard on mouse down. The empty
		// callbacks exist because MouseListener requires all three methods.
		CLabel fl = new CLabel(licenseContactInfoComposite, SWT.LEFT);
		fl.setImage(Images.getImage("icons/phone.png"));
		fl.setText(getProduct().getContactPhone());
		fl.setToolTipText("Click to copy this phone number to clipboard!");
		fl.setForeground(colorDarkGray);
		toolkit.adapt(fl);
		fl.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Copies.copyToClipboard(new Object[] { getProduct().getContactPhone() }, true);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		CLabel el = new CLabel(licenseContactInfoComposite, SWT.LEFT);
		el.setImage(Images.getImage("icons/email.png"));
		el.setText(getProduct().getContactMail());
		el.setToolTipText("Click to copy this email to clipboard!");
		el.setForeground(colorDarkGray);
		toolkit.adapt(el);
		el.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Copies.copyToClipboard(new Object[] { getProduct().getContactMail() }, true);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		// populateLicense must come after all the status widgets it writes to have been created.
		populateLicense();
		addLicenseKeyPasteListener();
	}

	/**
	 * Adds the manage-seats link at most once. The null check stops a second link from being added
	 * when proceedWithActivation calls this again.
	 */
	private void handleSeatsManagementUi() {
		if (isFloatingLicense && manageSeatsLink == null) {
			manageSeatsLink = toolkit.createHyperlink(seatsLabelValueComposite, "Manage license seats", SWT.NONE);
			manageSeatsLink.setUnderlined(false);
			manageSeatsLink.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false));
			manageSeatsLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					createSeatsManagementUi();
				}
			});
		}
	}

	/**
	 * Runs on the UI thread, including the server calls for the token. It first makes sure the
	 * license has a seats-manager access token, asking the server for one when it is absent. If
	 * that token differs from the one saved in preferences for this license key, a wizard asks the
	 * user to enter it, and what they type is saved. Only then is the status area replaced by the
	 * seats table.
	 */
	private void createSeatsManagementUi() {
		Shell shell = Display.getCurrent().getActiveShell();
		if (shell == null) {
			shell = new Shell(Display.getCurrent());
		}

		try {
			LicensedMachine licensedMachine = LicenseManager.of(getProduct()).getLicense();
			String seatsManagerAccessToken = licensedMachine.getSeatsManagerAccessToken();

			LicenseRequester licenseRequester = new LicenseRequester(getProduct());
			// After a token is requested, the license is touched and the data file nullified, then
			// the license is read again so the new token comes from the refreshed license.
			if (seatsManagerAccessToken == null) {
				licenseRequester.getSeatsManagerAccessToken(licensedMachine.getLicenseKey());

				new TouchRequester(getProduct()).touch(true);
				LicenseManager.of(getProduct()).nullifyDataFile();
				licensedMachine = LicenseManager.of(getProduct()).getLicense();
			}

			seatsManagerAccessToken = licensedMachine.getSeatsManagerAccessToken();
			if (seatsManagerAccessToken == null) {
				showError("Cannot find the license seats manager access token!");
				return;
			}

			// The value saved is the token the user typed, not the server's. Cancelling the wizard
			// leaves the license page unchanged.
			if (!seatsManagerAccessToken
					.equals(Preferences.getLicenseSeatManagerAccessToken(licensedMachine.getLicenseKey()))) {
				SeatsManagerAccessTokenWizard wizard = new SeatsManagerAccessTokenWizard(seatsManagerAccessToken,
						getProduct());
				if (new WizardDialog(shell, wizard).open() != Dialog.OK) {
					return;
				}
				Preferences.setLicenseSeatManagerAccessToken(licensedMachine.getLicenseKey(),
						wizard.getInputSeatsManagerAccessToken());
			}
			// Disposing the activation and status container and adding a new child to
			// mainContainer swaps the page in place. The back link undoes this by disposing
			// mainContainer and calling initUi.
			activationStatusContainer.dispose();

			Composite manageSeatsComposite = new Composite(mainContainer, SWT.NONE);
			manageSeatsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			manageSeatsComposite.setLayout(new GridLayout(1, false));
			toolkit.adapt(manageSeatsComposite);

			Composite manageSeatsHeaderComposite = new Composite(manageSeatsComposite, SWT.NONE);
			manageSeatsHeaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			manageSeatsHeaderComposite.setLayout(new GridLayout(3, false));
			toolkit.adapt(manageSeatsHeaderComposite);

			Hyperlink backToLicenseInfoLink = toolkit.createHyperlink(manageSeatsHeaderComposite,
					"\u2190 Back to license info", SWT.NONE);
			backToLicenseInfoLink.setUnderlined(false);
			backToLicenseInfoLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
			backToLicenseInfoLink.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false));
			backToLicenseInfoLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					mainContainer.dispose();
					initUi();
				}
			});

			toolkit.createLabel(manageSeatsHeaderComposite,
					"\uD83D\uDCA1 Click the check-box to activate or deactivate a license seat")
					.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_YELLOW));

			Hyperlink refreshSeatsUiLink = toolkit.createHyperlink(manageSeatsHeaderComposite, "Refresh", SWT.NONE);
			refreshSeatsUiLink.setUnderlined(false);
			refreshSeatsUiLink.setFont(SWTResourceManager.getFont(ARIAL, 10, SWT.NORMAL));
			refreshSeatsUiLink.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
			refreshSeatsUiLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					refreshLicenseSeats();
				}
			});

			// SWT.CHECK gives each row a check box, and the selection listener turns a toggle into
			// an activate or deactivate request.
			licensedMachinesTable = new Table(manageSeatsComposite, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
			licensedMachinesTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			licensedMachinesTable.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					// Only check-box toggles act; plain row selection is ignored. The machine
					// object stored on the row holds its state as of the last refresh, so toggling
					// an active seat means deactivate.
					if (e.detail == SWT.CHECK) {
						LicensedMachine l = (LicensedMachine) e.item.getData("licensedMachine");

						if (!MessageDialog.openConfirm(getShell(),
								l.isActive() ? "Deactivate license seat" : "Activate license seat",
								String.format("Do you want to %s this seat with Machine ID:  %s?",
										l.isActive() ? "deactivate" : "activate", l.getMachineId()))) {
							// Reloading the table restores the check box the user just toggled.
							refreshLicenseSeats();
							return;
						}

						try {
							clearMsg();
							managedForm.getForm().setBusy(true);
							showInfo("Contacting the licensing server...");

							new Thread(() -> {
								try {
									if (l.isActive()) {
										new LicensedMachineRequester(getProduct()).deactivate(l.getLicenseKey(),
												l.getMachineId());
									} else {
										new LicensedMachineRequester(getProduct()).activate(l);
									}
									// On success the table is reloaded to show the server's new
									// seat states. On failure an error is shown instead. The busy
									// indicator is cleared in both cases.
									asyncExec(() -> refreshLicenseSeats());
								} catch (Throwable t) {
									LicensingLogger.log(t);
									syncExec(() -> showError("Sorry! Failed to contact the licensing server!"));
									return;
								} finally {
									syncExec(() -> managedForm.getForm().setBusy(false));
								}
							}).start();
						} catch (Exception e2) {
							LicensingLogger.log(e2);
						}
					}
				}
			});

			licensedMachinesTable.setLinesVisible(true);
			licensedMachinesTable.setHeaderVisible(true);

			TableColumn usernameColumn = new TableColumn(licensedMachinesTable, SWT.CENTER);
			usernameColumn.setMoveable(false);
			usernameColumn.setText("Seat User");
			usernameColumn.setWidth(250);

			TableColumn machineIdColumn = new TableColumn(licensedMachinesTable, SWT.CENTER);
			machineIdColumn.setMoveable(false);
			machineIdColumn.setText("Seat Machine ID");
			machineIdColumn.setWidth(450);

			TableColumn machineStatusColumn = new TableColumn(licensedMachinesTable, SWT.CENTER);
			machineStatusColumn.setMoveable(false);
			machineStatusColumn.setText("Seat Status");
			machineStatusColumn.setWidth(170);

			toolkit.adapt(licensedMachinesTable);
			mainContainer.layout(true);

			refreshLicenseSeats();
		} catch (Throwable t) {
			LicensingLogger.log(t);
		}
	}

	/**
	 * Empties the table at once, then refills it from the server on a worker thread. Seats are
	 * queried by the licenseKey field, which populateLicenseKey sets. When no local license
	 * exists, the thread returns without filling the table.
	 */
	private void refreshLicenseSeats() {
		licensedMachinesTable.removeAll();
		clearMsg();
		showInfo("Fetching license seats from the licensing server...");
		managedForm.getForm().setBusy(true);

		new Thread(() -> {
			LicensedMachine licensedMachine = LicenseManager.of(getProduct()).getLicense();
			if (licensedMachine == null) {
				return;
			}

			try {
				JSONArray machinesData = new LicensedMachineRequester(getProduct())
						.getLicensedMachinesByLicense(licenseKey, null, true, 50);

				// A null or empty result leaves the table empty and the fetching message in place.
				if (machinesData != null && !machinesData.isEmpty()) {
					asyncExec(() -> {
						for (Object data : machinesData) {
							LicensedMachine l = new LicensedMachine((JSONObject) data);
							TableItem ti = new TableItem(licensedMachinesTable, SWT.NONE);
							ti.setData("licensedMachine", l);
							// The row for the current machine gets " (This machine)" appended to
							// its user and its ID, and its ID is shown in black. String.valueOf
							// keeps a null user or ID printable there.
							boolean isCurrentMachine = licensedMachine != null
									&& (l.getMachineId().equals(licensedMachine.getMachineId()));
							ti.setText(0, isCurrentMachine
									? new StringBuilder(String.valueOf(l.getOsUsername())).append(" (This machine)").toString()
									: l.getOsUsername());
							ti.setForeground(0, colorDarkGray);
							ti.setText(1, isCurrentMachine
									? new StringBuilder(String.valueOf(l.getMachineId())).append(" (This machine)").toString()
									: l.getMachineId());
							ti.setText(2, l.getStatus());
							ti.setForeground(2, l.isActive() ? colorGreen : colorRed);
							ti.setForeground(1, isCurrentMachine ? colorBlack : colorDarkGray);
							ti.setChecked(l.isActive());
							
							// A seat that reports both active and deactivated is shown checked but
							// grayed.
							if (l.isActive() && l.isDeativated()) {
								ti.setGrayed(true);
							}
						}
						clearMsg();
					});
				}
			} catch (Throwable e3) {
				// A failure shows an error. The return inside the catch still runs the finally,
				// which clears the busy indicator.
				syncExec(() -> showError("Sorry! Failed to fetch license seats data from the licensing server!"));
				return;
			} finally {
				syncExec(() -> managedForm.getForm().setBusy(false));
			}
		}).start();
	}

	/**
	 * Reads text from the clipboard. Only a trimmed length of exactly 36, the size of an
	 * 8-4-4-4-12 key with hyphens, clears and refills the key fields. Any other content leaves
	 * them unchanged, and errors are only logged.
	 */
	private void pasteLicenseKey() {
		try {
			Clipboard clipboard = new Clipboard(managedForm.getForm().getDisplay());
			String maybeKey = (String) clipboard.getContents(TextTransfer.getInstance());
			if (maybeKey != null && maybeKey.trim().length() == 36) {
				clearLicenseKeyInput();
				populateLicenseKey(maybeKey.trim());
			}
		} catch (Throwable t) {
			LicensingLogger.log(t);
		}
	}

	/**
	 * A license counts as floating only if it is commercial, active or deactivated, and marked
	 * floating. No license means false.
	 */
	private void readIsFloating() {
		LicensedMachine lm = LicenseManager.of(getProduct()).getLicense();
		isFloatingLicense = lm != null && lm.isCommercial() && (lm.isActive() || lm.isDeativated()) && lm.isFloating();
	}

	/**
	 * This and the next two checks read the stored license on every call and treat a missing
	 * license as false.
	 */
	private boolean isSubscriptionLicense() {
		LicensedMachine lm = LicenseManager.of(getProduct()).getLicense();
		if (lm != null && lm.isSubscription()) {
			return true;
		}
		return false;
	}

	private boolean isLicenseCancelled() {
		LicensedMachine lm = LicenseManager.of(getProduct()).getLicense();
		if (lm != null && lm.isCancelled()) {
			return true;
		}
		return false;
	}

	private boolean isLicenseeEmailVerified() {
		LicensedMachine lm = LicenseManager.of(getProduct()).getLicense();
		if (lm != null && lm.isEmailVerified()) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the link only when getProduct() passes the product check at the top. The browser is
	 * opened from a queued runnable, not directly inside the mouse handler.
	 */
	private void addHowToActivateLink(Composite parent) {
		if (!getProduct().isOpenApiStudio()) {
			return;
		}
		Hyperlink howToActivateTrialLink = toolkit.createHyperlink(parent, "How to activate?", SWT.PUSH);
		howToActivateTrialLink.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 1, 1));
		howToActivateTrialLink.setUnderlined(false);
		howToActivateTrialLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					asyncExec(() -> openInExternalBrowser(getProduct().getInstallHelpUrl()));
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});
	}

	/**
	 * Builds a collapsible proxy section inside the activate area, with a checkbox, a host, port
	 * and scheme row, and a credentials row. initProxyUi fills these before the listeners are
	 * added, so the initial values do not trigger the listeners that save preferences.
	 */
	private void addProxyUi(Composite p) {
		proxySettingsExpandableComposite = managedForm.getToolkit().createSection(p, ExpandableComposite.TWISTIE);
		proxySettingsExpandableComposite.setText("Please set proxy settings if needed");
		proxySettingsExpandableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		proxySettingsExpandableComposite.setLayout(new GridLayout(1, false));
		proxySettingsExpandableComposite.setExpanded(false);
		proxySettingsExpandableComposite.setToggleColor(colorDarkGray);

		Composite proxySettingsExpandableClient = toolkit.createComposite(proxySettingsExpandableComposite, SWT.NONE);
		proxySettingsExpandableClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		proxySettingsExpandableClient.setLayout(new GridLayout(1, false));
		toolkit.adapt(proxySettingsExpandableClient);
		// The section shows and hides this composite only once it is set as the section's client.
		proxySettingsExpandableComposite.setClient(proxySettingsExpandableClient);

		proxyGroup = new Group(proxySettingsExpandableClient, SWT.NONE);
		proxyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		proxyGroup.setLayout(new GridLayout(1, false));
		proxyGroup.setForeground(colorDarkGray);
		toolkit.adapt(proxyGroup);

		useProxyBtn = toolkit.createButton(proxyGroup, "Use proxy (Check to enable fields below)", SWT.CHECK);
		useProxyBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

		proxyComposite = new Composite(proxyGroup, SWT.NONE);
		proxyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		proxyComposite.setLayout(new GridLayout(1, false));
		toolkit.adapt(proxyComposite);

		hostComposite = new Composite(proxyComposite, SWT.NONE);
		hostComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Five columns: host label, host field, port label, port field and scheme combo.
		hostComposite.setLayout(new GridLayout(5, false));
		toolkit.adapt(hostComposite);

		toolkit.createLabel(hostComposite, "Host", SWT.NONE)
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		proxyHostTxt = new StyledText(hostComposite, SWT.SINGLE | SWT.BORDER);
		proxyHostTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		proxyHostTxt.setWordWrap(false);
		proxyHostTxt.setEnabled(false);
		toolkit.adapt(proxyHostTxt);

		toolkit.createLabel(hostComposite, "Port", SWT.NONE)
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		portTxt = new StyledText(hostComposite, SWT.SINGLE | SWT.BORDER);
		portTxt.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false, 1, 1));
		portTxt.setTextLimit(5);
		toolkit.adapt(portTxt);
		portTxt.setEnabled(false);

		// Read-only, with HTTP selected by default.
		httpSchemesCombo = new CCombo(hostComposite, SWT.BORDER | SWT.READ_ONLY);
		httpSchemesCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		httpSchemesCombo.setItems(new String[] { "HTTP", "HTTPS" });
		httpSchemesCombo.select(0);
		httpSchemesCombo.setTextLimit(5);
		httpSchemesCombo.setEditable(false);
		httpSchemesCombo.setEnabled(false);

		toolkit.adapt(httpSchemesCombo);

		credentialsComposite = new Composite(proxyComposite, SWT.NONE);
		credentialsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		credentialsComposite.setLayout(new GridLayout(4, false));
		toolkit.adapt(credentialsComposite);

		Label kl = toolkit.createLabel(credentialsComposite, "(Username and password if required)", SWT.NONE);
		kl.setForeground(colorDarkGray);
		kl.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 4, 1));

		toolkit.createLabel(credentialsComposite, "Username", SWT.NONE);

		userNameTxt = new StyledText(credentialsComposite, SWT.SINGLE | SWT.BORDER);
		userNameTxt.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		toolkit.adapt(userNameTxt);

		toolkit.createLabel(credentialsComposite, "Password", SWT.NONE);

		passwordTxt = toolkit.createText(credentialsComposite, "", SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		passwordTxt.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));

		initProxyUi();

		useProxyBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableProxyUi(useProxyBtn.getSelection());

				try {
					Preferences.setIsUseProxy(useProxyBtn.getSelection(), true);
				} catch (Exception e1) {
					LicensingLogger.log(e1);
				}
			}
		});

		// Each edit saves the port at once. Empty text saves 80, "8080" saves 8080, and a
		// non-number such as "80a" shows an error instead of saving. The five-character limit
		// keeps values at or below 99999.
		portTxt.addModifyListener(e -> {
			try {
				clearMsg();
				String v = portTxt.getText().trim().isEmpty() ? null : portTxt.getText().trim();
				Preferences.setProxyPort(v != null ? Integer.parseInt(v) : 80, true);
			} catch (NumberFormatException e1) {
				showError("The port value must be an integer!");
			} catch (Exception e1) {
				LicensingLogger.log(e1);
			}
		});
	}

	/**
	 * The checkbox reflects the saved preference. The fields are filled from the proxy that
	 * NetUtils reports for the buy-site URI, and they are styled as in use only when such proxy
	 * info exists, whatever the checkbox says.
	 */
	private void initProxyUi() {
		Boolean isUseProxy = false;

		useProxyBtn.setSelection(Preferences.getIsUseProxy());
		ProxyInfo proxyInfo = NetUtils.getProxyInfo(URI.create(getProduct().getBuySiteUrl()));

		if (proxyInfo != null) {
			isUseProxy = true;
			proxyHostTxt.setText(proxyInfo.getProxyHost());
			httpSchemesCombo.setText(proxyInfo.getProxyType().toLowerCase());
			portTxt.setText(new StringBuilder().append(proxyInfo.getProxyPort()).toString());
			userNameTxt.setText(proxyInfo.getProxyUser());
			passwordTxt.setText(proxyInfo.getProxyPassword());
		}
		enableProxyUi(isUseProxy);
	}

	/**
	 * Besides recolouring the fields, this updates the checkbox label and the section title to say
	 * whether a proxy is in use. The group is laid out again because the label length changes.
	 */
	private void enableProxyUi(boolean isUseProxy) {
		credentialsComposite.setEnabled(isUseProxy);
		userNameTxt.setEnabled(false);
		passwordTxt.setEnabled(false);
		proxyHostTxt.setEnabled(false);
		portTxt.setEnabled(false);

		proxyHostTxt.setEditable(false);
		userNameTxt.setForeground(isUseProxy ? colorBlack : colorDarkGray);
		passwordTxt.setForeground(isUseProxy ? colorBlack : colorDarkGray);
		httpSchemesCombo.setForeground(isUseProxy ? colorBlack : colorDarkGray);

		httpSchemesCombo.setEnabled(false);

		proxyHostTxt.setForeground(isUseProxy ? colorBlack : colorDarkGray);
		portTxt.setForeground(isUseProxy ? colorBlack : colorDarkGray);

		useProxyBtn.setText(isUseProxy ? "Use proxy" : "Use proxy (Check to enable fields below)");

		proxySettingsExpandableComposite.setText(
				isUseProxy ? "Proxy settings: Enabled" : "Please set Eclipse Network proxy settings if needed");

		proxyGroup.layout(true);
	}

	/**
	 * These four methods drive the form header's single message slot. Each call replaces the
	 * previous message, and clearMsg removes it.
	 */
	public void showInfo(String msg) {
		managedForm.getForm().setMessage(msg, IMessageProvider.INFORMATION);
	}

	public void showError(String msg) {
		managedForm.getForm().setMessage(msg, IMessageProvider.ERROR);
	}

	public void showWarning(String msg) {
		managedForm.getForm().setMessage(msg, IMessageProvider.WARNING);
	}

	public void clearMsg() {
		managedForm.getForm().setMessage(null, IMessageProvider.NONE);
	}

	/**
	 * Click on activate button. Complete activation can be done by either:
	 * online method, whereby the licensing server is contacted, or via the
	 * browser, where the user would follow steps in the browser then copy and
	 * paste the activation code back in Eclipse.
	 */
	private void activateLicense() {
		// All widget state is read here on the UI thread and kept in finals, because the worker
		// thread below must not touch widgets. The banner is first blanked and then set to the
		// contacting message. The button and the key fields are locked so a second activation
		// cannot start meanwhile.
		clearMsg();
		promptForStartUsage(null, " ", " ");
		managedForm.getForm().setBusy(true);
		promptForStartUsage(colorGreen, "Contacting the licensing server to activate your license...", "");
		activateLicenseBtn.setEnabled(false);
		final boolean isTrial = trialBtn.getSelection();
		enableLicenseKeyInput(false);
		final String commercialKey = readLicenseKeyFromUi();
		clearMsg();
		// emailTxt and sendMeInfoBtn exist only when the email section was built. Without it, no
		// email is set and the opt-in is false.
		final String email = emailTxt == null ? null : emailTxt.getText();
		final boolean isSendMeInfo = sendMeInfoBtn == null ? false : sendMeInfoBtn.getSelection();

		new Thread(() -> {
			try {
				LicenseManager licenseManager = LicenseManager.of(getProduct());

				// A trial attaches the entered email and the opt-in to the current license, then
				// calls activate(true). A commercial activation resets the hardware ID, activates
				// with the typed key and nullifies the data file.
				if (isTrial) {
					if (email != null) {
						licenseManager.getLicense().setEmail(email);
					}
					licenseManager.getLicense().setSendMeInfo(isSendMeInfo);
					licenseManager.activate(true);
				} else {
					licenseManager.resetHardwareId(true);
					licenseManager.activate(false, commercialKey);
					licenseManager.nullifyDataFile();
				}
				// Called on the worker thread. It reads the license there and queues its own
				// widget updates.
				proceedWithActivation(false);
			} catch (Throwable t) {
				// A message containing "err_msg" is taken as an error answer from the server and
				// shown as is. Anything else counts as a connection failure, which expands the
				// proxy section and offers browser activation. For example, a timeout without that
				// text leads to the confirm dialog, where OK opens showWebActivationUi and Cancel
				// leaves the user to fill in proxy settings.
				boolean isValidServerResponse = t.getMessage() != null && t.getMessage().contains("err_msg");
				syncExec(() -> {
					enableLicenseKeyInput(true);
					activateLicenseBtn.setEnabled(true);

					if (!isValidServerResponse) {
						String msg = "Sorry! Failed contacting the licensing server!";
						promptForStartUsage(colorRed, new StringBuilder(msg)
								.append(" Please set Eclipse Network proxy settings below and retry. ").toString(),
								"Otherwise try activation via the browser.", ACTION_SHOW_ACTIVATION_VIA_WEB_UI);

						proxySettingsExpandableComposite.setExpanded(true);

						if (!MessageDialog.openConfirm(getShell(), "License Activation",
								new StringBuilder(msg).append(
										" \nClick Cancel to go back and retry with Eclipse Network proxy settings filled in. \nOr click OK to try activation via the browser")
										.toString())) {
							return;
						}
						showWebActivationUi();
					} else {
						promptForStartUsage(colorRed,
								new StringBuilder("Sorry. Activation failed! ").append(t.getMessage()).toString(),
								null);
					}
				});
				LicensingLogger.log(t);
			} finally {
				syncExec(() -> managedForm.getForm().setBusy(false));
			}
		}).start();
	}

	/**
	 * Does nothing when no license is loaded. Its queued UI work also returns early unless the
	 * license status is Active or Pending Email Verification. A pending license shows the
	 * verification prompt and an information dialog and keeps the activate button off; an active
	 * machine gets the success banner. After that, the choice buttons are locked, the floating
	 * state and seats link are recomputed, and the cancel link is checked again.
	 */
	private void proceedWithActivation(final boolean isWebActivation) {
		LicensedMachine licensedMachine = LicenseManager.of(getProduct()).getLicense();
		if (licensedMachine == null) {
			return;
		}

		final boolean isWaitingForEmailConfirmation = "Pending Email Verification"
				.equalsIgnoreCase(licensedMachine.getLicenseStatus());

		asyncExec(() -> {
			try {
				// Read inside the queued block because it is a widget and this method may be
				// called from a worker thread.
				boolean isTrial = trialBtn.getSelection();
				int trialsCount = licensedMachine.getTrialsCount();
				if (!isWaitingForEmailConfirmation && !"Active".equalsIgnoreCase(licensedMachine.getLicenseStatus())) {
					return;
				}

				populateLicense();
				boolean isMachineActive = "Active".equalsIgnoreCase(licensedMachine.getStatus());

				if (isWaitingForEmailConfirmation) {
					String msg = "We've sent you an email. Please follow the steps described there to finish activating this license.";
					activateLicenseBtn.setEnabled(false);
					promptForEmailVerification();
					MessageDialog.openInformation(getShell(), "Email Address Confirmation", msg);
				} else if (isMachineActive) {
					promptForStartUsage(null, "Congratulations! Activation succeeded!", hasStartUsingProduct()
							? new StringBuilder("Start using ").append(getProduct().getName()).toString() : "");
					// The rating dialog opens only for an online trial activation whose trials
					// count is above one. On a first trial, with a count of 1, it does not appear.
					if (
							!isWebActivation 
							&& trialsCount > 1 
							&& isTrial)
					{
						promptForRating();
					}

				}
				tosBtn.setEnabled(false);
				trialBtn.setEnabled(false);
				commercialBtn.setEnabled(true);

				readIsFloating();
				handleSeatsManagementUi();
				deactivateSeatLink.setVisible(isFloatingLicense);
				deactivateSeatLbl.setVisible(isFloatingLicense);
				floatingLbl.setText(isFloatingLicense ? "Yes" : "No");

				cancelSubscriptionLink.setVisible(isSubscriptionLicense() && !isLicenseCancelled());
				((GridData) cancelSubscriptionLink.getLayoutData()).exclude = !(isSubscriptionLicense())
						|| isLicenseCancelled();
				licenseContactInfoComposite.layout(true);
				licenseStatusGroup.layout(true);

			} catch (Throwable t) {
				enableLicenseKeyInput(true);
				activateLicenseBtn.setEnabled(true);
				LicensingLogger.log(t);
			} finally {
				// Runs after the catch as well, so a pending verification keeps the button
				// disabled even if the catch re-enabled it.
				if (isWaitingForEmailConfirmation) {
					activateLicenseBtn.setEnabled(false);
				}
				proxySettingsExpandableComposite.setExpanded(false);
				managedForm.getForm().setBusy(false);
			}
		});
	}


	/**
	 * Opens the rating dialog over the shell of the active workbench window.
	 */
	private void promptForRating() {
		RatingDialog dialog = new RatingDialog(getProduct(), PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), false);
		dialog.create();
		dialog.open();
	}

	private void promptForStartUsage(Color color, String msg1, String msg2) {
		promptForStartUsage(color, msg1, msg2, ACTION_START_USING_PRODUCT);
	}

	/**
	 * Replaces the form's head client on each call: the previous banner composite is disposed and
	 * a new label and hyperlink are built. The link gets text and a click action only when msg2 is
	 * non-empty, and actionType picks that action. A null colour means green. Callers pass
	 * single-space strings to leave a visually empty banner.
	 */
	private void promptForStartUsage(Color color, String msg1, String msg2, int actionType) {
		if (activationMsgComposite != null && !activationMsgComposite.isDisposed()) {
			activationMsgComposite.dispose();
		}

		activationMsgComposite = new Composite(managedForm.getForm().getForm().getHead(), SWT.NONE);
		activationMsgComposite.setLayout(new GridLayout(2, false));
		activationMsgComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		activationMsgLbl = toolkit.createLabel(activationMsgComposite, "");

		activationMsgLink = toolkit.createHyperlink(activationMsgComposite, "", SWT.NONE);
		managedForm.getForm().getForm().setHeadClient(activationMsgComposite);
		activationMsgLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(activationMsgLink);

		if (msg2 != null && !msg2.isEmpty()) {
			activationMsgLink.setText(msg2);
			activationMsgLink.setUnderlined(false);
			activationMsgLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					try {
						if (actionType == ACTION_START_USING_PRODUCT) {
							startUsingProductClicked();
						} else if (actionType == ACTION_SHOW_ACTIVATION_VIA_WEB_UI) {
							showWebActivationUi();
						} else if (actionType == ACTION_RESEND_EMAIL_VERIFICATION) {
							showResendEmailVerificationUi();
						}
					} catch (Exception e2) {
						LicensingLogger.log(e2);
					}
				}
			});
		}
		activationMsgLbl.setForeground(color != null ? color : colorGreen);
		activationMsgLbl.setText(msg1);
		activationMsgComposite.layout(true);
	}

	/**
	 * Opens the email verification wizard on the active shell, or on a new shell on the current
	 * display when none is active.
	 */
	protected void showResendEmailVerificationUi() {
		Shell shell = Display.getCurrent().getActiveShell();
		if (shell == null) {
			shell = new Shell(Display.getCurrent());
		}
		EmailVerificationWizard wizard = new EmailVerificationWizard(getProduct());
		new WizardDialog(shell, wizard).open();
	}


	/**
	 * Runs on the UI thread. Builds the same activation request the online path uses, marks it as
	 * browser mode, and adds the lower-cased typed key for a commercial activation. The JSON text
	 * is Base64-encoded so the user can carry it to the web activation page through the wizard.
	 * The code pasted back is decoded, parsed as JSON, marked as browser mode, activated locally
	 * and then handled by proceedWithActivation. Cancelling the wizard does nothing.
	 */
	private void showWebActivationUi() {
		try {
			Shell shell = Display.getCurrent().getActiveShell();
			if (shell == null) {
				shell = new Shell(Display.getCurrent());
			}
			boolean isTrial = trialBtn.getSelection();

			JSONObject activatonRequestBody = new LicenseRequester(getProduct()).buildActivationRequestBody(isTrial);
			activatonRequestBody.put("activation_mode", "Browser");

			if (!isTrial) {
				String commercialKey = readLicenseKeyFromUi();
				activatonRequestBody.put("license_key", commercialKey.toLowerCase());
			}

			String activationRequestCode = activatonRequestBody.toString();
			// getBytes here and new String on the decoded bytes below both use the platform
			// default charset.
			activationRequestCode = Base64.getEncoder().encodeToString(activationRequestCode.getBytes());

			WebActivationWizard wizard = new WebActivationWizard(activationRequestCode,
					getProduct().getProductWebActivationUrl());

			if (new WizardDialog(shell, wizard).open() != Dialog.OK) {
				return;
			}

			try {
				String activationCode = wizard.getActivationCode();
				byte[] activationCodeBytes = Base64.getDecoder().decode(activationCode);
				activationCode = new String(activationCodeBytes);

				JSONObject data = new JSONObject(activationCode.trim());
				data.put("activation_mode", "Browser");

				LicenseManager.of(getProduct()).activateWithData(data, isTrial);
				proceedWithActivation(true);
			} catch (Throwable t) {
				LicensingLogger.log(t);
				// A code that is not valid Base64 or JSON, or that activation rejects, ends up
				// here and is reported in the banner. Failures while building the request are
				// shown in the header message instead.
				promptForStartUsage(colorRed, new StringBuilder("Sorry. Activation failed. Invalid activation code! ")
						.append(t.getMessage()).toString(), null);
			}
		} catch (Throwable t) {
			LicensingLogger.log(t);
			promptForStartUsage(null, " ", " ");
			showError(
					new StringBuilder("Failed to activate this license: Reason: ").append(t.getMessage()).toString());
		}
	}

	/**
	 * The central refresh of the page from the stored license, called after build, deactivation
	 * and activation. It fills the key fields and status labels, then picks one state: expired,
	 * not licensed (for one of several reasons), or licensed with the days remaining. Everything
	 * is wrapped so that a failure is logged rather than thrown into the SWT event loop.
	 */
	private void populateLicense() {
		try {

			LicensedMachine licensedMachine = LicenseManager.of(getProduct()).getLicense();
			populateLicenseKey();
			validateLicenseKey();

			productVersionLbl.setText(
					new StringBuilder(String.valueOf(getProduct().getName())).append(" ").append(getProductVersion()).toString());

			if (licensedMachine != null) {
				// A license that is both a trial and a subscription gets the subscription title,
				// because that check runs second.
				if (licensedMachine.isTrial()) {
					purchaseDateTitleLbl.setText("Trial Started:");
				}

				if (licensedMachine.isSubscription()) {
					purchaseDateTitleLbl.setText("Subscription Date:");
				}

				if (licensedMachine.getLicenseCreationDate() != null) {
					purchaseDateLbl.setText(Dates.toLocalTimeNoMinutes(licensedMachine.getLicenseCreationDate()));
				}

				if (licensedMachine.getStatus() != null) {
					statusLabel.setText(licensedMachine.getStatus());
				}

				if (licensedMachine.getSeats() != null) {
					seatsLbl.setText(new StringBuilder().append(licensedMachine.getSeats()).toString());
					seatsLabelValueComposite.layout(true);

					// The plain seat count shown here is later replaced, asynchronously, by a
					// version that includes the active count once the server answers.
					countActiveSeats();
				}

				if (licensedMachine.getExpirationDate() != null) {
					if (licensedMachine.isSubscription() && !licensedMachine.isCancelled()) {
						expirationDateLbl.setText("Renews until you cancel");
					} else {
						expirationDateLbl.setText(Dates.toLocalTimeNoMinutes(licensedMachine.getExpirationDate()));
					}
				}

				if (licensedMachine.getType() != null) {
					String type = licensedMachine.getType();

					if (licensedMachine.isSubscription()) {
						type = new StringBuilder("Subscription").append((licensedMachine.isCancelled()) ? " (Cancelled)" : "").toString();
					}

					licenseTypeLbl.setText(type);
				}

				floatingLbl.setText(isFloatingLicense ? "Yes" : "No");
			}

			// An expired subscription triggers a fresh activation attempt and returns, which also
			// skips the layout refresh at the end.
			if (licensedMachine != null && licensedMachine.hasExpired()) {
				if (licensedMachine.isSubscription()) {
					activateLicense();
					return;
				}

				statusLabel.setForeground(colorRed);
				statusLabel.setText("Expired");

				clearLicenseKeyInput();

				if (!licensedMachine.isTrial()) {
					showError("Your license has expired!");
					trialBtn.setEnabled(false);
					trialLbl.setForeground(colorDarkGray);
				} else {
					// For an expired trial, the config is fetched off the UI thread if it is
					// missing. With maxTrialsPerPerson 2 and trialsCount 2, the trial choice is
					// disabled and commercial is preselected. With trialsCount 1, or a limit of
					// -1, the user is told another trial is possible.
					new Thread(() -> {
						try {
							if (productConfig == null) {
								JSONObject json = new ProductInfoRequester(getProduct()).getProductConfig();
								if (json != null) {
									productConfig = new ProductConfig(json);
								}
							}

							if (productConfig != null) {
								maxTrialsPerUser = productConfig.getMaxTrialsPerPerson();
								asyncExec(() -> {

									if (maxTrialsPerUser.intValue() != -1
											&& licensedMachine.getTrialsCount() >= maxTrialsPerUser.intValue()) {
										activateLicenseBtn.setEnabled(false);
										commercialBtn.setEnabled(true);
										commercialBtn.setSelection(true);
										trialBtn.setEnabled(false);
										trialLbl.setForeground(colorDarkGray);
										showError("Your trial license has expired. Please consider buying a license!");
									} else {
										showError(
												"Your trial license has expired. The good news: You're eligible for another trial period. Please proceed with activation below!");
									}

								});
							}
						} catch (Throwable t) {
							LicensingLogger.log(t);
						}
					}).start();
				}
			} else {
				// When the product is not licensed, the checks run in order. The corrupt-hardware
				// and email-verification cases win over the generic inactive case, and the
				// Deactivated seat case is reached only when the license status is Active. A
				// license with no status, or no license at all, falls to the welcome branch.
				if (!LicenseManager.of(getProduct()).isProductLicensed()) {
					if (licensedMachine != null && licensedMachine.getStatus() != null) {
						if (
								"Active".equalsIgnoreCase(licensedMachine.getLicenseStatus()) 
								&& "Active".equalsIgnoreCase(licensedMachine.getStatus()) 
								&& licensedMachine.hasCorruptHardwareId()
							) {
							commercialBtn.setSelection(false);
							trialBtn.setEnabled(false);
							statusLabel.setForeground(colorRed);
							statusLabel.setText("Invalid");
							showError("This license was not generated for this computer! Please contact us if this issue persists!");
							activateLicenseBtn.setEnabled(false);
							tosBtn.setEnabled(false);
							trialLbl.setEnabled(false);
							asyncExec(() -> populateLicenseKey());
						} else if ("Pending Email Verification"
								.equalsIgnoreCase(licensedMachine.getLicenseStatus())) {
							// A pending verification is shown as a locked, accepted trial with the
							// key fields disabled and a resend link in the banner.
							commercialBtn.setSelection(false);
							trialBtn.setEnabled(false);
							statusLabel.setForeground(colorRed);
							statusLabel.setText(licensedMachine.getLicenseStatus());
							promptForEmailVerification();
							activateLicenseBtn.setEnabled(false);
							tosBtn.setEnabled(false);
							tosBtn.setSelection(true);
							trialLbl.setEnabled(false);
							trialBtn.setSelection(true);
							enableLicenseKeyInput(false);
							asyncExec(() -> populateLicenseKey());
						} else if (!"Active".equalsIgnoreCase(licensedMachine.getLicenseStatus())) {
							commercialBtn.setSelection(false);
							trialBtn.setEnabled(false);
							statusLabel.setForeground(colorRed);
							statusLabel.setText(licensedMachine.getLicenseStatus());
							showError("This license is not active! Please contact us if this issue persists!");
							activateLicenseBtn.setEnabled(false);
							tosBtn.setEnabled(false);
							trialLbl.setEnabled(false);
							asyncExec(() -> populateLicenseKey());
						} else if ("Deactivated".equalsIgnoreCase(licensedMachine.getStatus())) {
							// A deactivated seat can be reactivated with the same commercial key,
							// so commercial and the terms are preselected and the activate button
							// is enabled directly.
							promptForStartUsage(null, " ", " ");
							statusLabel.setForeground(colorRed);
							statusLabel.setText("Deactivated");
							clearMsg();
							showWarning(
									"Deactivated license seat. Click 'Activate License' below to re-activate! (For seats management, click 'Manage license seats' below)");
							activateLicenseBtn.setEnabled(true);
							tosBtn.setEnabled(true);
							tosBtn.setSelection(true);
							commercialBtn.setSelection(true);
							trialBtn.setEnabled(false);
						}
					} else {
						statusLabel.setText("");
						clearLicenseKeyInput();
						showWarning(new StringBuilder("Welcome to ").append(getProduct().getName())
								.append(". Please proceed activating your license below!").toString());
					}
				} else {
					// When licensed, the commercial radio is disabled here. The queued block
					// below, which runs after this handler, enables it again.
					commercialBtn.setSelection(false);
					commercialBtn.setEnabled(false);
					deactivateSeatLink.setEnabled(isFloatingLicense && licensedMachine.isActive());
					tosLink.setForeground(colorDarkGray);
					trialLbl.setForeground(colorDarkGray);
					clearMsg();
					statusLabel.setForeground(colorGreen);

					if (licensedMachine != null && licensedMachine.getExpirationDate() != null) {

						// TimeUnit truncates toward zero. For a status of Active, 3.5 days left
						// gives 3, shown as "Active (3  days to go)". Less than a day gives 0,
						// shown as "Active ( Less than 1 day to go)", and exactly one day uses "
						// day to go".
						long daysLeft = TimeUnit.DAYS.convert(
								licensedMachine.getExpirationDate() - new Date().getTime(),
								TimeUnit.MILLISECONDS);
						statusLabel.setText(
								String.format("%s (%s %s)", 
										licensedMachine.getStatus(), 
										daysLeft == 0 ? "" : daysLeft,
										daysLeft == 0 ? "Less than 1 day to go" : daysLeft > 1 ? " days to go" : " day to go"
								));
					}

					// Queued so it runs after the current event. populateLicenseKey fires the key
					// fields' modify listeners, whose validation could enable the activate button,
					// so the button is disabled last.
					asyncExec(() -> {
						commercialBtn.setEnabled(true);
						trialBtn.setEnabled(false);
						trialBtn.setSelection(licensedMachine != null && licensedMachine.isTrial());
						populateLicenseKey();
						enableLicenseKeyInput(false);
						tosBtn.setSelection(true);
						tosBtn.setEnabled(false);
						activateLicenseBtn.setEnabled(false);
					});
				}
			}

			licenseStatusComposite.layout(true);
			mainContainer.layout(true);
		} catch (Throwable e) {
			LicensingLogger.log(e);
		}
	}

	/**
	 * Shows a red banner whose link opens the resend-verification wizard.
	 */
	private void promptForEmailVerification() {
		promptForStartUsage(colorRed,
				"This license is not yet active! Please check the email we've sent you to complete activating this license!",
				"Resend Email", ACTION_RESEND_EMAIL_VERIFICATION);
	}

	/**
	 * Delegates to LicenseManager. The status group shows this after the product name.
	 */
	protected String getProductVersion() {
		return LicenseManager.of(getProduct()).getProductVersion();
	}

	public void syncExec(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	public void asyncExec(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	/**
	 * Returns the same widget so callers can chain setLayoutData, which replaces the centred
	 * layout data set here.
	 */
	private StyledText disable(StyledText txt) {
		txt.setEditable(false);
		txt.setEnabled(false);
		txt.setForeground(colorDarkGray);
		txt.setFont(SWTResourceManager.getFont(ARIAL, 11, SWT.BOLD));
		txt.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER));
		return txt;
	}

	/**
	 * Enables the five key fields and makes them editable together, or locks them all; locked
	 * fields are greyed.
	 */
	protected void enableLicenseKeyInput(boolean b) {
		licenseKeyTxt_1.setEnabled(b);
		licenseKeyTxt_1.setEditable(b);

		licenseKeyTxt_2.setEnabled(b);
		licenseKeyTxt_2.setEditable(b);

		licenseKeyTxt_3.setEnabled(b);
		licenseKeyTxt_3.setEditable(b);

		licenseKeyTxt_4.setEnabled(b);
		licenseKeyTxt_4.setEditable(b);

		licenseKeyTxt_5.setEnabled(b);
		licenseKeyTxt_5.setEditable(b);

		if (!b) {
			setLicenseKeyInputForeground(colorDarkGray);
		} else {
			setLicenseKeyInputForeground(colorBlack);
		}
	}

	protected void setLicenseKeyInputForeground(Color color) {
		licenseKeyTxt_1.setForeground(color);
		licenseKeyTxt_2.setForeground(color);
		licenseKeyTxt_3.setForeground(color);
		licenseKeyTxt_4.setForeground(color);
		licenseKeyTxt_5.setForeground(color);
	}

	/**
	 * The flag makes fields two to five skip their modify logic and lets the first field's verify
	 * listener accept the removals. It is reset afterwards so that typing and pasting behave
	 * normally again.
	 */
	protected void clearLicenseKeyInput() {
		isKeyInputClearing = true;
		licenseKeyTxt_1.setText("");
		licenseKeyTxt_2.setText("");
		licenseKeyTxt_3.setText("");
		licenseKeyTxt_4.setText("");
		licenseKeyTxt_5.setText("");
		isKeyInputClearing = false;
	}

	/**
	 * Enables the activate button only when the terms are accepted, the email check passes, and
	 * either the trial radio is selected or all five groups have their exact lengths. The email
	 * counts only when commercial is not selected and the email field exists. Example: commercial,
	 * with "ABCD1234", "EF56", "7890", "AB12" and "CD3456789012" and the terms ticked, passes. If
	 * any group is one character short, the button stays off.
	 */
	private boolean validateLicenseKey() {
		boolean isValidEmail = commercialBtn.getSelection() || emailTxt == null
				|| EmailValidator.getInstance().isValid(emailTxt.getText());

		boolean missing = licenseKeyTxt_1.getText().trim().length() != 8
				|| licenseKeyTxt_2.getText().trim().length() != 4 || licenseKeyTxt_3.getText().trim().length() != 4
				|| licenseKeyTxt_4.getText().trim().length() != 4
				|| licenseKeyTxt_5.getText().trim().length() != 12;
		boolean isValid = (trialBtn.getSelection() || !missing) && tosBtn.getSelection() && isValidEmail;

		activateLicenseBtn.setEnabled(isValid);
		return isValid;
	}

	/**
	 * Expects five hyphen-separated groups. A null ID leaves the fields empty and shows an error
	 * instead.
	 */
	private void populateMachineId() {
		machineId = LicenseManager.of(getProduct()).getMachineId();
		if (machineId == null) {
			showError("Error while reading machine ID!");
			return;
		}

		String[] tokens = machineId.split(HYPHEN);

		machineIdTxt_1.setText(tokens[0].toUpperCase());
		machineIdTxt_2.setText(tokens[1].toUpperCase());
		machineIdTxt_3.setText(tokens[2].toUpperCase());
		machineIdTxt_4.setText(tokens[3].toUpperCase());
		machineIdTxt_5.setText(tokens[4].toUpperCase());
	}

	/**
	 * Also stores the key in the licenseKey field, which the copy link and the seats query read.
	 */
	private void populateLicenseKey() {
		licenseKey = LicenseManager.of(getProduct()).getLicenseKey();
		populateLicenseKey(licenseKey);
	}

	/**
	 * A null key leaves the fields untouched. Otherwise the key is split into five
	 * hyphen-separated groups.
	 */
	private void populateLicenseKey(String licenseKey) {
		if (licenseKey != null) {
			String[] tokens = licenseKey.split(HYPHEN);

			licenseKeyTxt_1.setText(tokens[0].toUpperCase());
			licenseKeyTxt_2.setText(tokens[1].toUpperCase());
			licenseKeyTxt_3.setText(tokens[2].toUpperCase());
			licenseKeyTxt_4.setText(tokens[3].toUpperCase());
			licenseKeyTxt_5.setText(tokens[4].toUpperCase());
		}
	}

	/**
	 * Joins the five field texts with hyphens, for example "ABCD1234-EF56-7890-AB12-CD3456789012",
	 * without checking their lengths.
	 */
	private String readLicenseKeyFromUi() {
		return new StringBuilder(licenseKeyTxt_1.getText()).append(HYPHEN).append(licenseKeyTxt_2.getText())
				.append(HYPHEN).append(licenseKeyTxt_3.getText()).append(HYPHEN).append(licenseKeyTxt_4.getText())
				.append(HYPHEN).append(licenseKeyTxt_5.getText()).toString();
	}

	private void addLicenseKeyPasteListener() {
		// Every edit to the first field is intercepted and the clipboard is read. If the clipboard
		// is empty, the edit is refused. A trimmed 36-character value containing hyphens replaces
		// the inserted text with its first group and fills the other four fields directly. For
		// other clipboard text the edit goes through as typed. In both non-key cases
		// isBusyPastingLicense stays set, so later edits are refused until it is cleared.
		licenseKeyTxt_1.addVerifyListener(event -> {
			if (isBusyPastingLicense || isKeyInputClearing) {
				event.doit = isKeyInputClearing;
				return;
			}

			isBusyPastingLicense = true;

			Clipboard clipboard = new Clipboard(managedForm.getForm().getDisplay());
			String maybeKey = (String) clipboard.getContents(TextTransfer.getInstance());

			if (maybeKey == null || maybeKey.trim().isEmpty()) {
				event.doit = false;
				return;
			}

			if (maybeKey.contains(HYPHEN) && maybeKey.trim().length() == 36) {

				final String[] tokens = maybeKey.trim().split(HYPHEN);

				event.text = tokens[0].toUpperCase();
				licenseKeyTxt_2.setText(tokens[1].toUpperCase());
				licenseKeyTxt_3.setText(tokens[2].toUpperCase());
				licenseKeyTxt_4.setText(tokens[3].toUpperCase());
				licenseKeyTxt_5.setText(tokens[4].toUpperCase());

				isBusyPastingLicense = false;
			}
		});

		// Ctrl+V anywhere in the display fills the key fields from the clipboard
		managedForm.getForm().getDisplay().addFilter(SWT.KeyDown, e -> {
			// Only the Ctrl bit of the state mask is tested, so Ctrl+V still matches when other
			// modifiers such as Shift are also held.
			if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'v') {
				pasteLicenseKey();
			}
		});
	}

	/**
	 * A worker thread asks the server how many machines on this license are Active and shows that
	 * beside the seat count. For example, 5 seats with 3 active becomes "5 (3 Active)". Any
	 * failure is swallowed, and the plain count stays.
	 */
	private void countActiveSeats() {
		new Thread(() -> {
			LicensedMachine licensedMachine = LicenseManager.of(getProduct()).getLicense();
			if (licensedMachine == null) {
				return;
			}

			try {
				long count = new LicensedMachineRequester(getProduct())
						.countMachinesByStatusAndLicense(licensedMachine.getLicenseKey(), "Active");

				asyncExec(() -> {
					seatsLbl.setText(licensedMachine.getSeats() + String.format(" (%s Active)", count));
					seatsLabelValueComposite.layout(true);
				});
			} catch (Throwable ignored) {
			}
		}).start();
	}

	public IManagedForm getManagedForm() {
		return managedForm;
	}

	/**
	 * Null until the queued _createControl has run. It is replaced when the seats page's back link
	 * rebuilds the page.
	 */
	public Composite getMainContainer() {
		return mainContainer;
	}

	/**
	 * The default does nothing. It is called when the user clicks the banner link shown after a
	 * successful activation.
	 */
	protected void startUsingProductClicked() {
		// can be overridden to allow for some action, like closing a dialog
	}

	/**
	 * With the default false, the success banner has no "Start using" link text, so there is no
	 * link to click.
	 */
	protected boolean hasStartUsingProduct() {
		return false;
	}

	protected abstract Config.Product getProduct();

	/**
	 * Package-private. A failure to open the URL is only logged.
	 */
	void openInExternalBrowser(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
		} catch (Throwable t) {
			LicensingLogger.log(t);
		}
	}
}
