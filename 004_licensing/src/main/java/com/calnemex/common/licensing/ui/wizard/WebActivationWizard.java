package com.calnemex.common.licensing.ui.wizard;

import org.eclipse.jface.wizard.Wizard;

/**
 * Activation through the browser: shows the request code and takes back the activation code the
 * activation site gives for it.
 */
public class WebActivationWizard extends Wizard {

	private final WebActivationWizardPage fPage;
	private String fActivationCode;

	public WebActivationWizard(String pActivationRequestCode, String pActivationSiteUrl) {
		setWindowTitle("License Activation");
		fPage = new WebActivationWizardPage(pActivationRequestCode, pActivationSiteUrl);
	}

	@Override
	public void addPages() {
		addPage(fPage);
	}

	@Override
	public boolean performFinish() {
		// Kept here because the page's widgets are disposed once the dialog closes.
		fActivationCode = fPage.getActivationCode();
		return true;
	}

	/**
	 * The pasted activation code, as typed; null until Finish.
	 */
	public String getActivationCode() {
		return fActivationCode;
	}
}
