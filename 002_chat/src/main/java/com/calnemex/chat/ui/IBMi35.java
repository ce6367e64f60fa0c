/*
 * Resizable dialog, 340 by 550 pixels at first, whose content area shows the Icons.IBMI35 image as
 * its background. Its button bar holds one default OK button, so pressing it simply closes the
 * dialog with the OK code.
 */
package com.calnemex.chat.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IBMi35 extends Dialog
{

	public IBMi35(Shell parentShell)
	{
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackgroundImage(Icons.getimage(parent.getDisplay(), Icons.IBMI35));
		

		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, "Jay!", true);
	}	
	
	@Override
	protected Point getInitialSize()
	{
		return new Point(340, 550);
	}
	
	@Override
	protected boolean isResizable()
	{
		return true;
	}

}
