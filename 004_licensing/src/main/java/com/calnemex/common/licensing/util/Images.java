/*
 * Loads icons shipped inside the bundle that contains this class, caching both descriptors and
 * created images by bundle-relative path. getImage goes through getImageDescriptor, so each path
 * is located once and an image is rebuilt only after it has been disposed. The path constants
 * serve as keys for both caches. showHowToEnableFreeTrial uses getImage to show one of these icons
 * in a separate tabbed window.
 */
package com.calnemex.common.licensing.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Images {
	private Images() {
	}

	/**
	 * Maps each path to its descriptor; entries are only added, never removed.
	 */
	private static Map<String, ImageDescriptor> descriptors = new HashMap<String, ImageDescriptor>();
	/**
	 * Maps each path to its created image; a disposed entry is replaced on the next lookup.
	 */
	private static Map<String, Image> imageMap = new HashMap<String, Image>();

	/**
	 * Directory of the icons, relative to the bundle root.
	 */
	public static final String MAIN_DIR = "icons/";
	/**
	 * Each constant is a path under MAIN_DIR, relative to the bundle root, and is used as a cache
	 * key.
	 */
	public static final String ADD = "icons/add.png";
	public static final String ADD_BLUE = "icons/add-blue.png";
	public static final String ADD_PROPERTY = "icons/add-property.png";
	public static final String DELETE = "icons/delete.png";
	public static final String EDIT = "icons/edit.png";
	public static final String WIZARD_DEFAULT = "icons/new_wiz.gif";
	public static final String ERROR = "icons/error.gif";

	public static final String DETAILS = "icons/details.png";
	public static final String ATTRIBUTES = "icons/attributes.png";
	public static final String HELP = "icons/help.png";
	public static final String HELP_LIGHT_GRAY = "icons/help_light_gray.png";
	public static final String CLIPBOARD = "icons/clipboard.png";
	public static final String CLIPBOARD_GRAY = "icons/clipboard_gray.png";
	public static final String BUG = "icons/bug.png";
	public static final String LICENSE = "icons/license.png";
	public static final String ADMIN = "icons/administrator.png";
	public static final String EMAIL = "icons/email.png";
	public static final String PHONE = "icons/phone.png";
	public static final String WEBSITE = "icons/website.png";
	public static final String CERTIFICATE = "icons/certificate.png";
	public static final String SETTINGS = "icons/settings.png";
	public static final String SCHEMA_PROPERTIES = "icons/schema_props.png";
	public static final String RATING_STAR = "icons/star.png";
	public static final String PASTE = "icons/paste.png";
	public static final String CUT = "icons/cut.png";
	public static final String REVIEW = "icons/review.png";
	public static final String COLLAPSE = "icons/collapse.png";
	public static final String LESS_THAN = "icons/less_than.png";
	public static final String INTERNET = "icons/internet.png";
	public static final String CUSTOMER = "icons/customer.png";
	public static final String ANALYTICS = "icons/analytics.png";
	public static final String MORE_THAN = "icons/more_than.png";
	public static final String HOW_TO_ACTIVATE_FREE_TRIAL = "icons/howto-activate-trial.png";
	public static final String REFRESH = "icons/refresh.png";
	public static final String CANCEL = "icons/cancel.png";

	/**
	 * Returns an image descriptor for a path relative to this bundle's root.
	 * Descriptors are cached by path.
	 * 
	 * @param imagePath The file path relative to the bundle root. Don't start it
	 *                  with /
	 * @return The {@link ImageDescriptor} instance
	 */
	public static ImageDescriptor getImageDescriptor(final String imagePath) {

		if (descriptors.containsKey(imagePath))
			return descriptors.get(imagePath);

		// Finds the bundle holding this class, looks it up again by symbolic name, then searches
		// it for the relative path.
		String symbolicName = FrameworkUtil.getBundle(Images.class).getSymbolicName();
		Bundle bundle = Platform.getBundle(symbolicName);
		URL url = FileLocator.find(bundle, new Path(imagePath), null);
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);

		descriptors.put(imagePath, descriptor);

		return descriptor;
	}

	/**
	 * Returns a cached image only if it is not disposed; otherwise it creates a new image from the
	 * cached descriptor and stores it under the same path.
	 */
	public static Image getImage(final String imagePath) {
		Image image = imageMap.get(imagePath);
		if (image == null || image.isDisposed())
			imageMap.put(imagePath, getImageDescriptor(imagePath).createImage());

		return (imageMap.get(imagePath));
	}

	/**
	 * Opens a standalone shell with two tabs, and only the trial tab has content: the how-to image
	 * inside a scrolled area. The method returns right after opening and runs no event loop of its
	 * own.
	 */
	public static void showHowToEnableFreeTrial() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);
		folder.setFont(SWTResourceManager.getFont("Arial", 10, SWT.NORMAL));
		folder.setBorderVisible(true);
		folder.setSimple(false);

		CTabItem trialTab = new CTabItem(folder, SWT.NONE);
		CTabItem commercialTab = new CTabItem(folder, SWT.NONE);

		// Expanding in both directions, together with the minimum size set below, makes scroll
		// bars appear only when the shell is shrunk below the image size.
		ScrolledComposite trialScrolled = new ScrolledComposite(folder, SWT.H_SCROLL | SWT.V_SCROLL);
		trialScrolled.setLayout(new GridLayout(1, false));
		trialScrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		trialScrolled.setExpandHorizontal(true);
		trialScrolled.setExpandVertical(true);
		trialTab.setControl(trialScrolled);

		commercialTab.setText(" Commercial License  ");
		trialTab.setText(" Trial License ");

		Image image = getImage(HOW_TO_ACTIVATE_FREE_TRIAL);
		Label imgLabel = new Label(trialScrolled,SWT.NONE);
		imgLabel.setLayoutData(new FillLayout());
		imgLabel.setImage(image);
		imgLabel.setSize(image.getBounds().width, image.getBounds().height);

		trialScrolled.setContent(imgLabel);
		trialScrolled.setMinSize(image.getBounds().width, image.getBounds().height + 45);

		// Sized from the image, so an 800 by 600 image gives an 800 by 645 shell, matching the
		// scrolled minimum.
		shell.setSize(image.getBounds().width, image.getBounds().height + 45);
		shell.open();

	}

}
