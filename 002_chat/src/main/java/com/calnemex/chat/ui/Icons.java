/*
 * Loads images by name and caches them in one static ImageRegistry shared by all callers. Inside a
 * running platform each image comes from this bundle's icons folder. Outside it, the icons folder
 * is found on disk by climbing up from the class location, and a @2x file is chosen on high-zoom
 * displays. Failed loads fall back to a warning image. main is a standalone demo that cycles a
 * button through numbered download frames.
 */
package com.calnemex.chat.ui;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Icons
{

	
	public static final String 
	        ADD = "add",
	        PREFERENCES = "preferences",
	        SAVE = "save",
	        FOLDER = "folder",
	        DELETE = "delete",
	        BACK = "backward_nav",
	        CHATLOGO = "chatlogo",
	        GITHUB = "github",
	        IBMI35 = "ibmi35",
	        DIALOG_CHATLOGO = "dialogchatlogo";
	
	private static ImageRegistry fImages;
	/**
	 * URL of the on-disk icons folder; it is set once, together with fImages, on the first load
	 * made outside the platform.
	 */
	private static URL fIconsHome;
	

	public static void main(String[] args)
	{
		Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setLayout(new GridLayout(1, false));
		final Button button = new Button(shell, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.setImage(Icons.getimage(display, "/anim/dl/download1"));
		button.setData("img", "/anim/dl/download1");
		

		// Each tick reads the current frame number back from the button's "img" data;
		// "/anim/dl/download7" gives 7, so frame 8 is shown and the task reschedules itself in 80
		// ms. On frame 19 it shows frame 1 and waits 2000 ms instead.
		Runnable runner = new Runnable()
		{		
		public void run()
			{
					if (display.isDisposed()) return;
					String img = (String)button.getData("img");
					int i = Integer.parseInt(img.replace("/anim/dl/download",""));		
					if (i == 19) {
						button.setData("img","/anim/dl/download1");
						button.setImage(Icons.getimage(display, "/anim/dl/download1"));
						button.redraw();
						display.timerExec(2000, this);
						return;
					}
					i++;		
					button.setImage(Icons.getimage(display,"/anim/dl/download"+i));
					button.setData("img","/anim/dl/download"+i);
					button.redraw();
					display.timerExec(80, this);
			}
		};
		display.timerExec(80, runner);

		shell.pack();
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		display.dispose();	}

	
	
	/**
	 * Returns the cached image when there is one, so a name keeps its first image whichever loader
	 * produced it. Otherwise it uses the bundle loader when the platform runs and the file loader
	 * when it does not.
	 */
	public static Image getimage(Display pDisplay, String pImageName)
	{
		if (fImages != null && fImages.get(pImageName) != null) return fImages.get(pImageName);
		if (Platform.isRunning()) return getImage(pImageName);

		return getImage(pDisplay, pImageName);
	}
	

	private static Image getImage(Display pDisplay, String pImageName)
	{
		char sep = File.separatorChar;

		try
		{

			if (fImages == null)
			{
				// Walk up from the class location until an "icons" folder is found
                File start = new File(Icons.class.getResource(".").toURI());
				File f = new File(start.getPath() + sep + "icons");
				while (!f.exists())
				{
					start = start.getParentFile();
					f = new File(start.getPath() + sep + "icons");
				}
					
				fIconsHome = f.toURI().toURL();
				fImages = new ImageRegistry(pDisplay);				
			}

			if (fImages.get(pImageName) != null) return fImages.get(pImageName);

			int zoom = DPIUtil.getDeviceZoom();
			String largeIcon = "";
			if (zoom > 150) largeIcon = "@2x";

			File f = new File(MessageFormat.format("{0}{1}{2}{3}.png", new File(fIconsHome.toURI()).getPath(), sep, pImageName, largeIcon));			
			ImageDescriptor im = ImageDescriptor.createFromURL(f.toURI().toURL());
			fImages.put(pImageName, im.createImage());


		} catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the system warning icon is returned without being cached, so the next
			// call tries the file again.
			return pDisplay.getSystemImage(SWT.ICON_WARNING);
		}

		return fImages.get(pImageName);
	}

	private static Image getImage(String pImageName)
	{
		try
		{
			Bundle bundle = FrameworkUtil.getBundle(Icons.class);			
			if (fImages == null) fImages = new ImageRegistry(Display.getDefault());			
			ImageDescriptor im = AbstractUIPlugin.imageDescriptorFromPlugin(bundle.getSymbolicName(), "icons/" + pImageName + ".png");
			fImages.put(pImageName, im.createImage());
		} catch (Exception e)
		{
			// A failed bundle load caches the workbench warning decoration under the name, so
			// later calls return it without retrying.
			fImages.put(pImageName,PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_WARNING));
		}
		return fImages.get(pImageName);
	}

}
