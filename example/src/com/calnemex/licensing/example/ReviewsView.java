/*
 * Eclipse view for the licensing library's reviews page. An anonymous AbstractReviewsComposite
 * sits on a ManagedForm, and its product is LicenseView.PRODUCT, so changing that constant changes
 * both views. setFocus and dispose use the form that createPartControl created.
 */
package com.calnemex.licensing.example;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.ui.AbstractReviewsComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.part.ViewPart;

/**
 * The product's Reviews page: the library's reviews composite for the same product in a view.
 */
public class ReviewsView extends ViewPart {

	private ManagedForm fForm;

	@Override
	public void createPartControl(Composite pParent) {
		fForm = new ManagedForm(pParent);
		new AbstractReviewsComposite(fForm) {
			@Override
			protected Config.Product getProduct() {
				return LicenseView.PRODUCT;
			}
		};
	}

	@Override
	public void setFocus() {
		fForm.getForm().setFocus();
	}

	@Override
	public void dispose() {
		fForm.dispose();
		super.dispose();
	}
}
