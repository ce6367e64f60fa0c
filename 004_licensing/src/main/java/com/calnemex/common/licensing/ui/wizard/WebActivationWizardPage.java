/*
 * Builds a two-step wizard page for activating a license through a web site. Step one copies a
 * request code to the clipboard and opens the site in the system browser. Step two takes the
 * activation code the user pastes back. The request code and site URL come in through the
 * constructor, and the request code is shown read-only. Both text areas tell the container to
 * refresh its buttons, which re-runs isPageComplete, and getActivationCode hands the pasted text
 * to the caller while showBusy can show an indeterminate progress bar around finishing.
 */
package com.calnemex.common.licensing.ui.wizard;

import com.calnemex.common.licensing.util.Copies;
import com.calnemex.common.licensing.util.LicensingLogger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.SWTResourceManager;

public class WebActivationWizardPage extends WizardPage {

	/**
	 * Progress monitor captured from the container's run; once it is set, further busy requests do
	 * not start another run.
	 */
	private IProgressMonitor performFinishBusyMonitor;
	private Composite mainComposite;
	private StyledText webActivationRequestCodeInput;
	private StyledText webActivationCodeInput;
	/**
	 * Kept as given; the copy link copies this value, not the text area's current contents.
	 */
	private String activationRequestCode;
	private String activationSiteUrl;

	public WebActivationWizardPage(String activationRequestCode, String activationSiteUrl) {
		super("License Activation");
		setTitle("License Activation");
		setDescription("Activate online your OpenAPI studio license by following the first then the second steps below");
		this.activationRequestCode = activationRequestCode;
		this.activationSiteUrl = activationSiteUrl;
	}

	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mainComposite.setLayout(new GridLayout(1, false));

		Group requestCodeGroup = new Group(mainComposite, SWT.NONE);
		requestCodeGroup.setLayout(new GridLayout(1, false));
		requestCodeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		requestCodeGroup.setText("Request Code");

		Composite webActivationCodeInputTitleComposite = new Composite(requestCodeGroup, SWT.NONE);
		// Four columns put the step number, copy link, instruction text and site link on one row,
		// in that order.
		webActivationCodeInputTitleComposite.setLayout(new GridLayout(4, false));
		webActivationCodeInputTitleComposite.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false));

		Label label_1 = new Label(webActivationCodeInputTitleComposite, SWT.NONE);
		label_1.setText("1.");

		ImageHyperlink copyWebActivationInputLink = new ImageHyperlink(webActivationCodeInputTitleComposite,
				SWT.NONE);
		copyWebActivationInputLink.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		copyWebActivationInputLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		copyWebActivationInputLink.setText("Copy  the Request Code below");
		copyWebActivationInputLink.setUnderlined(false);

		// Copying happens on mouse down; a clipboard failure is only logged, and the confirmation
		// message appears only when the copy call returns normally.
		copyWebActivationInputLink.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				try {
					Copies.copyToClipboard(new Object[] { activationRequestCode }, true);
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		Label lblThenFollowThe = new Label(webActivationCodeInputTitleComposite, SWT.NONE);
		lblThenFollowThe.setText("then follow the instructions in this activation site: ");

		ImageHyperlink goToWebActivationLink = new ImageHyperlink(webActivationCodeInputTitleComposite, SWT.NONE);
		goToWebActivationLink.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		goToWebActivationLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		goToWebActivationLink.setText(activationSiteUrl);
		goToWebActivationLink.setUnderlined(false);

		// Program.launch passes the URL to the operating system's default handler; any exception
		// is only logged.
		goToWebActivationLink.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				try {
					Program.launch(activationSiteUrl);
				} catch (Exception e2) {
					LicensingLogger.log(e2);
				}
			}
		});

		webActivationRequestCodeInput = new StyledText(requestCodeGroup, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.NO_FOCUS);
		webActivationRequestCodeInput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		webActivationRequestCodeInput.setText(activationRequestCode);
		webActivationRequestCodeInput.setEditable(false);
		((GridData) webActivationRequestCodeInput.getLayoutData()).heightHint = 110;
		// The initial text is set before this listener is added, so only later changes trigger a
		// button update.
		webActivationRequestCodeInput.addModifyListener(e -> getContainer().updateButtons());

		Label label = new Label(mainComposite, SWT.NONE);
		label.setText("");

		Group activationCodeGroup = new Group(mainComposite, SWT.NONE);
		activationCodeGroup.setLayout(new GridLayout(1, false));
		activationCodeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		activationCodeGroup.setText("Activation Code");

		Label label_2 = new Label(activationCodeGroup, SWT.NONE);
		label_2.setText(
				"2. Once you get the Activation Code from the activation site, paste it below then click Finish");

		webActivationCodeInput = new StyledText(activationCodeGroup, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		webActivationCodeInput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		((GridData) webActivationCodeInput.getLayoutData()).heightHint = 110;
		webActivationCodeInput.addModifyListener(e -> getContainer().updateButtons());

		// Resizes the whole wizard shell each time this page's controls are created.
		getContainer().getShell().setSize(1000, 650);
		setControl(mainComposite);
	}

	/**
	 * Complete only when the request code is non-blank, the pasted activation code is longer than
	 * 200 characters, and the two differ after trimming. For example, pasting the request code
	 * itself back in keeps Finish disabled even if it is over 200 characters. The length check
	 * counts untrimmed text, so surrounding whitespace counts toward the 200.
	 */
	@Override
	public boolean isPageComplete() {
		if (!webActivationRequestCodeInput.getText().trim().isEmpty() && webActivationCodeInput.getText().length() > 200
				&& !webActivationRequestCodeInput.getText().trim().equals(webActivationCodeInput.getText().trim()))
			return true;

		return false;
	}

	/**
	 * With true, starts a cancelable forked run whose runnable only stores the monitor and begins
	 * an indeterminate task, then returns. With false, marks that monitor done. Nothing happens
	 * for true when a monitor is already stored, or for false when none is.
	 */
	public void showBusy(boolean b) {
		if (b && performFinishBusyMonitor == null) {
			try {
				getContainer().run(true, true, monitor -> {
					performFinishBusyMonitor = monitor;
					monitor.beginTask("Fetching...", IProgressMonitor.UNKNOWN);
				});
			} catch (Throwable t) {

			}
		} else if (!b && performFinishBusyMonitor != null)
			performFinishBusyMonitor.done();
	}

	/**
	 * Returns the raw text, untrimmed, exactly as typed or pasted.
	 */
	public String getActivationCode() {
		return webActivationCodeInput.getText();
	}
}
