/*
 * Dialog that collects a star rating, a name and a comment for the product and sends it to the
 * rating server. Once the fields exist, createDialogArea starts a background lookup of this
 * machine's earlier rating for the running version; the display thread applies the result to
 * fRating and, when no stars are picked yet, to the fields. okPressed requires at least one star,
 * then updates the rating when fRating is set or adds a new one otherwise, and closes only when
 * the request does not throw.
 */
package com.calnemex.common.licensing.ui;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.license.schemas.Rating;
import com.calnemex.common.licensing.requester.LicenseManager;
import com.calnemex.common.licensing.requester.RatingRequester;
import com.calnemex.common.licensing.util.Images;
import com.calnemex.common.licensing.util.LicensingLogger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.nebula.widgets.opal.starrating.StarRating;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

/**
 * Rates the product with stars, a comment and a name. When the server holds this machine's rating
 * of the running product version, it is shown and Submit updates it instead of adding one.
 * Submit closes with OK only once the server took the rating.
 */
public class RatingDialog extends TitleAreaDialog {

	/**
	 * Supplies the name and version for the titles, and is passed to the requesters and
	 * LicenseManager.
	 */
	private final Config.Product fProduct;
	private final boolean fIsResizable;
	private StarRating fStarRating;
	private Text fUserNameTxt;
	private Text fCommentTxt;
	/**
	 * Null until the lookup finds an earlier rating; written only on the display thread, and it
	 * decides between update and add in okPressed.
	 */
	private Rating fRating;

	public RatingDialog(Config.Product pProduct, Shell pParentShell, boolean pIsResizable) {
		super(pParentShell);
		fProduct = pProduct;
		fIsResizable = pIsResizable;
	}

	@Override
	protected void configureShell(Shell pShell) {
		super.configureShell(pShell);
		pShell.setText("Rate " + fProduct.getName());
	}

	@Override
	protected boolean isResizable() {
		return fIsResizable;
	}

	@Override
	protected Control createDialogArea(Composite pParent) {
		Composite area = (Composite) super.createDialogArea(pParent);
		setTitle("How do you like " + fProduct.getName() + " " + fProduct.getVersion() + "?");
		setMessage("Rate it from one to five stars and tell us why.");
		setTitleImage(Images.getImage(Images.RATING_STAR));

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Rating:");
		fStarRating = new StarRating(composite, SWT.NONE);
		fStarRating.setSizeOfStars(StarRating.SIZE.BIG);
		// The code treats a count of 0 as no stars picked.
		fStarRating.setMaxNumberOfStars(5);
		new Label(composite, SWT.NONE).setText("Your name:");
		fUserNameTxt = new Text(composite, SWT.BORDER);
		fUserNameTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite, SWT.NONE).setText("Comment:");
		fCommentTxt = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData commentData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size of the comment box; it still grows with the dialog because it fills and
		// grabs both ways.
		commentData.widthHint = 420;
		commentData.heightHint = 110;
		fCommentTxt.setLayoutData(commentData);

		// Called last because the lookup's callback writes into the fields created above.
		loadRating();
		return area;
	}

	/**
	 * Looks up the earlier rating on a worker thread. A failure is logged and leaves a new rating;
	 * the earlier values fill the fields only while the user has not picked stars.
	 */
	private void loadRating() {
		new Thread(() -> {
			try {
				// Runs off the display thread, so the dialog opens without waiting for the server.
				JSONObject json = new RatingRequester(fProduct).getRatingByMachineAndProductVersion(
						LicenseManager.of(fProduct).getMachineId(), fProduct.getVersion());
				// No earlier rating: fRating stays null and Submit adds a new one.
				if (json == null) {
					return;
				}
				Rating rating = new Rating(json);
				// Widgets may be touched only on the display thread, so the result is queued
				// there.
				fStarRating.getDisplay().asyncExec(() -> {
					// The dialog may have closed before the reply arrived; the fields share one
					// parent and are disposed together.
					if (fStarRating.isDisposed()) {
						return;
					}
					// Set even when the user already picked stars, so Submit updates the existing
					// rating but sends the user's own entries.
					fRating = rating;
					if (fStarRating.getCurrentNumberOfStars() == 0) {
						fStarRating.setCurrentNumberOfStars(rating.getRating());
						// Null values become empty strings, since SWT's setText rejects null.
						fUserNameTxt.setText(rating.getUserName() == null ? "" : rating.getUserName());
						fCommentTxt.setText(rating.getComment() == null ? "" : rating.getComment());
					}
				});
			} catch (Throwable t) {
				// Any failure, including a malformed reply, leaves the dialog rating anew.
				LicensingLogger.log(t);
			}
		}).start();
	}

	@Override
	protected void createButtonsForButtonBar(Composite pParent) {
		createButton(pParent, IDialogConstants.OK_ID, "Submit", true);
		createButton(pParent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		int stars = fStarRating.getCurrentNumberOfStars();
		// Returning without calling super keeps the dialog open with the message.
		if (stars < 1) {
			setErrorMessage("Please click a star to rate.");
			return;
		}
		try {
			RatingRequester requester = new RatingRequester(fProduct);
			if (fRating != null) {
				// The update is keyed by machine id and product version, the same keys the lookup
				// used.
				requester.updateRating(LicenseManager.of(fProduct).getMachineId(), fProduct.getVersion(), stars,
						fCommentTxt.getText(), fUserNameTxt.getText());
			} else {
				requester.rate(stars, fCommentTxt.getText(), fUserNameTxt.getText());
			}
		} catch (Throwable t) {
			LicensingLogger.log(t);
			setErrorMessage("Sorry. Rating failed! " + t.getMessage());
			// Keeps the dialog open so the user can submit again.
			return;
		}
		// Reached only when the request returned without throwing; closes the dialog with OK.
		super.okPressed();
	}
}
