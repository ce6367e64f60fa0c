/*
 * Fills a window with ten buttons on the left and two empty panels. Once the window has been
 * painted, it captures the button panel into a ThanosSnap for the middle panel and a 10 by 10
 * top-to-bottom reveal for the right one, then runs the event loop.
 */
package com.calnemex.chat.ui.animation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ImageAnimationTester
{

	public static void main(String[] args)
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		
		shell.setText("Image BaseControlAnimation Example");
		shell.setSize(400, 600);
		shell.setLayout(new FillLayout());
		
		Composite compositeLeft = new Composite(shell, SWT.NONE);
		compositeLeft.setLayout(new FillLayout(SWT.VERTICAL));
		for (int i = 0; i < 10; i++)
		{
			Button b = new Button(compositeLeft, SWT.PUSH);
			b.setText("button " + i);
		}
		
		// Double buffering keeps the constantly repainted panel from flickering.
		final Composite compositeMiddle = new Composite(shell, SWT.DOUBLE_BUFFERED);

		final Composite compositeRight = new Composite(shell, SWT.DOUBLE_BUFFERED);
		
		shell.open();
		// Handles pending events without sleeping, so this loop ends once the queue is empty.
		while (display.readAndDispatch()) {
		}
		
		// Both animations are built after shell.open() and the first paint, so compositeLeft has
		// its laid-out size and its buttons drawn when its pixels are copied.
		final BaseControlAnimation thanos = new ThanosSnap(compositeLeft);
		compositeMiddle.addPaintListener(thanos);
		compositeMiddle.redraw();
		
		final BaseControlAnimation toptoBot = new ImageAnimationTopToBottom();
		toptoBot.chop(compositeLeft, new Point(10,10));
		compositeRight.addPaintListener(toptoBot);
		compositeRight.redraw();
		
		

		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
