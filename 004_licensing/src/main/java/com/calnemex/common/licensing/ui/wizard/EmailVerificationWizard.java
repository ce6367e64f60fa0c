/*
 * Single-page wizard that asks the server to send the verification mail again. The page prefills
 * the email field from the current license, and its modify listener refreshes the buttons so that
 * Finish follows the email check in isPageComplete. performFinish sends the trimmed address and
 * confirms in a message box on success; a failure leaves the wizard open with the error on the
 * page.
 */
package com.calnemex.common.licensing.ui.wizard;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.license.schemas.LicensedMachine;
import com.calnemex.common.licensing.requester.LicenseManager;
import com.calnemex.common.licensing.requester.LicenseRequester;
import com.calnemex.common.licensing.util.LicensingLogger;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Sends the email verification mail again, to the licensee email or to the address the user
 * corrects it to. Finish stays open with the server's answer when the request fails.
 */
public class EmailVerificationWizard extends Wizard {

	private final Config.Product fProduct;
	/**
	 * Kept so that performFinish can show a failure on the page.
	 */
	private WizardPage fPage;
	/**
	 * Null until createControl runs, which isPageComplete guards against.
	 */
	private Text fEmailTxt;

	public EmailVerificationWizard(Config.Product pProduct) {
		fProduct = pProduct;
		setWindowTitle("Email Address Confirmation");
	}

	@Override
	public void addPages() {
		fPage = new WizardPage("Email Verification") {
			@Override
			public void createControl(Composite pParent) {
				setTitle("Email Verification");
				setDescription("Send the email verification mail again to finish activating this license");
				Composite composite = new Composite(pParent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				new Label(composite, SWT.NONE).setText("Email:");
				fEmailTxt = new Text(composite, SWT.BORDER);
				fEmailTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				LicensedMachine license = LicenseManager.of(fProduct).getLicense();
				// With no license or no stored email the field starts empty, and Finish stays
				// disabled until a valid address is typed.
				if (license != null && license.getEmail() != null) {
					fEmailTxt.setText(license.getEmail());
				}
				// Each keystroke makes the container ask isPageComplete again.
				fEmailTxt.addModifyListener(e -> getContainer().updateButtons());
				setControl(composite);
			}

			@Override
			public boolean isPageComplete() {
				// Surrounding spaces are ignored here and in performFinish, so the address that
				// passed the check is the one sent.
				return fEmailTxt != null && EmailValidator.getInstance().isValid(fEmailTxt.getText().trim());
			}
		};
		addPage(fPage);
	}

	@Override
	public boolean performFinish() {
		String email = fEmailTxt.getText().trim();
		try {
			// Runs on the display thread, so the wizard waits for the server's answer.
			new LicenseRequester(fProduct).requestResendEmailVerificationMail(email);
		} catch (Throwable t) {
			LicensingLogger.log(t);
			fPage.setErrorMessage("Sorry. Sending the verification email failed! " + t.getMessage());
			// Returning false keeps the wizard open for a corrected address or a retry.
			return false;
		}
		MessageDialog.openInformation(getShell(), "Email Address Confirmation", "We've sent you an email at "
				+ email + ". Please follow the steps described there to finish activating this license.");
		return true;
	}
}
