/*
 * Eclipse view for the licensing library's licence page. createPartControl builds a ManagedForm on
 * the parent and places on it an anonymous AbstractLicenseComposite that names PRODUCT. setFocus
 * and dispose work through that form, so createPartControl must run first.
 */
package com.calnemex.licensing.example;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.ui.AbstractLicenseComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.part.ViewPart;

/**
 * The product's License page: the library's licence composite for one product in a view.
 */
public class LicenseView extends ViewPart {

	/**
	 * ReviewsView reads this constant too, so both pages always show the same product.
	 */
	public static final Config.Product PRODUCT = Config.Product.OpenApi;
	private ManagedForm fForm;

	@Override
	public void createPartControl(Composite pParent) {
		fForm = new ManagedForm(pParent);
		new AbstractLicenseComposite(fForm) {
			@Override
			protected Config.Product getProduct() {
				return PRODUCT;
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
