/*
 * Copies what a control shows into one image and cuts it into a grid of pieces. As a paint
 * listener, it passes each paint to the subclass's animateFrame and then queues a redraw of the
 * same widget, so frames keep coming while it stays attached. chop must run before the first
 * paint, because subclasses read the grid and pieces through the getters.
 */
package com.calnemex.chat.ui.animation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class BaseControlAnimation implements PaintListener
{
	private Control fSourceControl;
	/**
	 * Pieces are kept in row-major order: row 0 left to right, then row 1, and so on.
	 */
	private List<Image> fChops;
	private Point fMatrix;
	private Image fImage;
	
	public Control getSourceControl()
	{
		return fSourceControl;
	}
	
	public Image getImage()
	{
		return fImage;
	}
	
	public List<Image> getChops()
	{
		return fChops;
	}
	
	public Point getMatrix()
	{
		return fMatrix;
	}
	
	private boolean fIsDrawing = false;
	
	public void paintControl(PaintEvent e)
	{
		try
		{
			fIsDrawing = true;
			animateFrame(e);
			// A zero delay runs the runnable on a later turn of the event loop; its redraw fires
			// paintControl again, which is what keeps the animation going.
			e.display.timerExec(0, () -> {
				if (fIsDrawing) {
					return;
				}
				
				if (!e.widget.isDisposed())
				{
					((Composite)e.widget).redraw();
				}
			});
		} finally {
			fIsDrawing = false;
		}
	}
	
	public abstract void animateFrame(PaintEvent e);
	
	public void dispose()
	{
		if (fImage != null &&
			!fImage.isDisposed())
		{
			fImage.dispose();	
		}
		
		if (fChops != null)
		{
			fChops.forEach(i -> {
				if (!i.isDisposed())
				{
					i.dispose();
				}
			});
		}
	}
	
	/**
	 * Captures the control into an image and cuts it into a grid of
	 * pMatrix.x by pMatrix.y equally sized pieces.
	 */
	public void chop(Control pControl, Point pMatrix)
	{
		fSourceControl = pControl;
		fMatrix = pMatrix;
		Rectangle bounds = pControl.getBounds();
		// A control not laid out yet has no size; it is captured as one pixel, as an image needs one.
		bounds.width = Math.max(1, bounds.width);
		bounds.height = Math.max(1, bounds.height);
		fImage = new Image (Display.getDefault(), bounds.width, bounds.height);
		GC gc = new GC(pControl);
		gc.copyArea(fImage, 0, 0);
		gc.dispose();
		
		// Integer division drops the remainder: a 205 by 100 capture with a 10 by 5 grid gives 20
		// by 20 pieces, and the rightmost 5 pixel columns fall in no piece.
		int sizeX = (pMatrix.x > 0) ? bounds.width / pMatrix.x : bounds.width;
		int sizeY = (pMatrix.y > 0) ? bounds.height / pMatrix.y : bounds.height;
		
		fChops = new ArrayList<Image>();
		
		for (int y = 0; y < pMatrix.y; y++)
		{
			for (int x = 0; x < pMatrix.x; x++)
			{
				// Each piece is its own image, freed along with the capture in dispose.
				Image square = new Image (Display.getDefault(), sizeX, sizeY);
				gc = new GC(square);
				gc.drawImage(fImage, x * sizeX, y * sizeY, sizeX, sizeY, 0, 0, sizeX, sizeY);
				gc.dispose();
				fChops.add(square);
			}
		}
	}
}
