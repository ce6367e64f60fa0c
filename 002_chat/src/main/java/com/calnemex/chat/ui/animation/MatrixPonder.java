/*
 * Draws an animated drive bay as a standalone demo: a rounded frame and, per drive, a black label
 * crossed by randomly styled lines, two dotted vertical lines drifting over it, and three LED
 * shapes with flickering colors. Start attaches the painter to the panel and Stop removes it.
 * While it is attached, each paint queues the next redraw 100 ms later, and fSubmitted keeps only
 * one redraw pending.
 */
package com.calnemex.chat.ui.animation;

import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MatrixPonder implements PaintListener
{
	/**
	 * Set while a frame is drawn; a paint that arrives meanwhile is skipped.
	 */
	private boolean fDrawing = false;
	private boolean fSubmitted;
	private int fNumberOfDrives = 1;
	/**
	 * The x position of the rightward-drifting dotted line; fHorm2 is the leftward one, and both
	 * wrap at the label edges.
	 */
	private int fHorm = 0;
	private int fHorm2 = 0;
	private Random fRnd = new Random();
	private Color fBlack;
	private Color fGray;
	private Color fDarkGray;
	private Color fDarkGreen;
	private Color fGreen;
	/**
	 * LED colors are kept between frames, so an LED for which no new color is picked keeps its
	 * last one.
	 */
	private Color[] fLedColor;
	private void init(Display pDisplay)
	{
		if (fLedColor != null)
		{
			return;
		}
		
		fBlack = pDisplay.getSystemColor(SWT.COLOR_BLACK);
		fGray = new Color(pDisplay,50,50,50);
		fDarkGray = pDisplay.getSystemColor(SWT.COLOR_DARK_GRAY);
		fDarkGreen = pDisplay.getSystemColor(SWT.COLOR_DARK_GREEN);
		fGreen = pDisplay.getSystemColor(SWT.COLOR_GREEN);
		
		fLedColor = new Color[6];
		
		for (int i = 0; i < 6; i++)
		{
			fLedColor[i] = pDisplay.getSystemColor(SWT.COLOR_BLACK);
		}
	}
	
	public static void main(String[] args)
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Detailed Drive Bay");
		shell.setLayout(new FillLayout(SWT.VERTICAL));
		
		final Composite top = new Composite(shell, SWT.DOUBLE_BUFFERED);
		final MatrixPonder ponder = new MatrixPonder();
		final Button button = new Button(shell, SWT.PUSH);
		button.setText("Start");
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (button.getText().equals("Stop"))
				{
					top.removePaintListener(ponder);
					top.redraw();
					button.setText("Start");
				} else {
					top.addPaintListener(ponder);
					top.redraw();
					button.setText("Stop");
				}
			}
		});
		shell.setSize(400, 200);
		shell.open();

		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		display.dispose();
	}

	private int pOf(int value, int percent)
	{
		// The percentage is computed in integers and truncated: pOf(398, 98) is 390.
		return value * percent / 100;
	}

	public void paintControl(PaintEvent e)
	{
		try
		{
			if (!(e.widget instanceof Composite))
			{
				return;
			}
			if (fDrawing)
			{
				return;
			}

			fDrawing = true;
			animate(e);
		} finally
		{
			fDrawing = false;
		}
	}

	private void animate(PaintEvent e)
	{
		Display dsp = e.display;
		
		init(e.display);
		
		Composite comp = (Composite) e.widget;
		GC gc = e.gc;
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		
		int x = (comp.getClientArea().width - comp.getClientArea().x);
		int y = (comp.getClientArea().height - comp.getClientArea().x);
		// Returning here also skips scheduling the next frame, so a small panel stays still until
		// another paint arrives.
		if (x < 50 || y < 50)
		{
			return;
		}
		
		gc.setBackground(fGray);
		gc.fillRoundRectangle(0, 0, x, y, 10, 10);
		gc.setBackground(fBlack);
		gc.fillRoundRectangle(5, 5, x - 10, y - 10, 5, 5);
		// For a 400 by 150 area and one drive: dSpace is 392, dWidth 392, dSpacing 3 / 2 = 1, dx
		// (400 - 392) / 2 + 1 = 5, and dHeight 120.
		int dSpace = pOf(x, 98);
		int dWidth = pOf(dSpace, 100) / fNumberOfDrives;
		int dSpacing = pOf(dSpace, 1) / (fNumberOfDrives + 1);
		int dHeight = pOf(y, 80);
		int dx = (x - dSpace) / 2 + dSpacing;
		for (int i = 0; i < fNumberOfDrives; i++)
		{
			if (i > 0)
			{
				dx = dx + dWidth + dSpacing;
			}
			Transform transform = new Transform(dsp);
			transform.translate(dx, 0);
			gc.setTransform(transform);
			
			gc.setBackground(fBlack);
			// With dWidth 392 and dHeight 120, the label sits at (7, 6) and is 376 wide and 96
			// high.
			Rectangle label = new Rectangle(pOf(dWidth, 2), pOf(dHeight, 5), pOf(dWidth, 96), pOf(dHeight, 80));
			gc.fillRectangle(label);
		
			int step = 4;
			int lines = label.height / step;
			for (int ix = 1; ix < lines; ix++)
			{
				// Even lines turn dark gray and multiples of 3 turn dark green, with green winning
				// on multiples of 6; other lines keep the previous color.
				if (ix % 2 == 0)
				{
					gc.setForeground(fDarkGray);
				}
				
				if (ix % 3 == 0)
				{
					gc.setForeground(fDarkGreen);
				}
				
		
				gc.setLineStyle(new Random().nextInt(4) + 1);
				gc.drawLine(label.x + 2, label.y + ix * step, label.x - 2 + label.width, label.y + ix * step);
				
				gc.setLineStyle(SWT.LINE_DOT);
				if (fRnd.nextInt(3) == 1)
				{
					// The offset runs from -width/4 to width/4 - 1, which is -94 to 93 for a
					// 376-wide label. The x check above keeps width/2 above zero, as nextInt
					// requires.
					int move = fRnd.nextInt(label.width / 2) - label.width / 4; 
					gc.drawLine(fHorm + move, label.y + step + 4, fHorm + move, label.height + 5);
					fHorm += fRnd.nextInt(3);
				}
				
				if (fRnd.nextInt(3) == 1)
				{
					int move = fRnd.nextInt(label.width / 2) - label.width / 4; 
					gc.drawLine(fHorm2 + move, label.y  + step + 4, fHorm2 + move, label.height + 5);
					fHorm2 -= fRnd.nextInt(3);
				}
			}
			
			if (fHorm > label.width)
			{
				fHorm = 0;
			}
			if (fHorm2 < 0)
			{
				fHorm2 = label.width;
			}
		
			gc.setLineStyle(SWT.LINE_SOLID);
		
			for (int j = 0; j < 3 ; j++)
			{
				// On each frame, each of the first three LEDs turns black with chance 18/20;
				// otherwise it turns green with chance 3/5, otherwise red with chance 3/5, and
				// otherwise it stays unchanged. That gives about 90%, 6%, 2.4% and 1.6%.
				if (new Random().nextInt(20) > 1)
				{
					fLedColor[j] = dsp.getSystemColor(SWT.COLOR_BLACK);
				} 
				else if (new Random().nextInt(5) > 1)
				{
					fLedColor[j] = dsp.getSystemColor(SWT.COLOR_GREEN);
				} 
				else if (new Random().nextInt(5) > 1)  
				{
					fLedColor[j] = dsp.getSystemColor(SWT.COLOR_RED);
				}
			}
			
		
			// Each shape takes a random one of the three colors and is 2% of the width across: 8
			// pixels for a 400-pixel width, placed at label.x, label.x + 16 and label.x + 32.
			gc.setBackground(fLedColor[fRnd.nextInt(3)]);
			gc.fillOval(label.x, label.height + label.y + 5, pOf(x, 2), pOf(x, 2));
			gc.setBackground(fLedColor[fRnd.nextInt(3)]);
			gc.fillOval(label.x + 2 * pOf(x, 2), label.height + label.y + 5, pOf(x, 2), pOf(x, 2));
			gc.setBackground(fLedColor[fRnd.nextInt(3)]);
			gc.fillRectangle(label.x + 4 * pOf(x, 2), label.height + label.y + 5, pOf(x, 2), pOf(x, 2));
			
			transform.dispose();
		}	
		
		// Schedule the next frame unless one is already pending
		if (!fSubmitted)
		{
			fSubmitted = true;	
			dsp.timerExec(100, () ->
			{
				if (!comp.isDisposed())
				{
					comp.redraw();
					fSubmitted = false;
				}
			});
		}
	}
}
