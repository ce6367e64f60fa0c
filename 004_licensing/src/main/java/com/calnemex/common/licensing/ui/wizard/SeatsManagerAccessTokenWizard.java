/*
 * Single-page wizard that takes the seats manager access token. The page's field must match the
 * token given to the constructor before Finish is enabled, and a modify listener refreshes that
 * state. A link asks the server to mail the token and reports the outcome on the page.
 * performFinish copies the trimmed input so that it can be read after the dialog closes.
 */
package com.calnemex.common.licensing.ui.wizard;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.requester.LicenseRequester;
import com.calnemex.common.licensing.util.LicensingLogger;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Asks for the license seats manager access token; Finish is enabled once the input matches the
 * token of the license. A link asks the server to mail the token to the licensee.
 */
public class SeatsManagerAccessTokenWizard extends Wizard {

	/**
	 * Compared with the trimmed input; a null value never matches, leaving Finish disabled.
	 */
	private final String fExpectedToken;
	private final Config.Product fProduct;
	private Text fTokenTxt;
	private String fInputToken;

	public SeatsManagerAccessTokenWizard(String pExpectedToken, Config.Product pProduct) {
		fExpectedToken = pExpectedToken;
		fProduct = pProduct;
		setWindowTitle("License Seats Management");
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("Seats Manager Access Token") {
			@Override
			public void createControl(Composite pParent) {
				setTitle("Seats Manager Access Token");
				setDescription("Enter the access token that was mailed to the licensee to manage the license seats");
				Composite composite = new Composite(pParent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				new Label(composite, SWT.NONE).setText("Access token:");
				fTokenTxt = new Text(composite, SWT.BORDER);
				fTokenTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// Each keystroke makes the container ask isPageComplete again.
				fTokenTxt.addModifyListener(e -> getContainer().updateButtons());

				Hyperlink sendMailLink = new Hyperlink(composite, SWT.NONE);
				sendMailLink.setText("Don't have it? Send me the access token by email");
				// Colored blue to look like a link; spans both grid columns below.
				sendMailLink.setForeground(pParent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
				sendMailLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
				sendMailLink.addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent pEvent) {
						try {
							// Runs on the display thread; on success it clears any earlier error
							// and shows an information message.
							new LicenseRequester(fProduct).requestSendSeatsManagerAccessTokenMail();
							setErrorMessage(null);
							setMessage("The access token was sent to the licensee email address.",
									IMessageProvider.INFORMATION);
						} catch (Throwable t) {
							LicensingLogger.log(t);
							// The message includes the exception's text; the page stays as it was.
							setErrorMessage("Sorry. Sending the access token failed! " + t.getMessage());
						}
					}
				});
				setControl(composite);
			}

			@Override
			public boolean isPageComplete() {
				// Exact, case-sensitive comparison after trimming: " ABC " matches "ABC", but
				// "abc" does not.
				return fTokenTxt != null && fTokenTxt.getText().trim().equals(fExpectedToken);
			}
		});
	}

	@Override
	public boolean performFinish() {
		// Copied while the widget still exists; Finish is enabled only on a match, so the copy
		// equals the expected token.
		fInputToken = fTokenTxt.getText().trim();
		return true;
	}

	/**
	 * The token entered, null until Finish.
	 */
	public String getInputSeatsManagerAccessToken() {
		return fInputToken;
	}
}
