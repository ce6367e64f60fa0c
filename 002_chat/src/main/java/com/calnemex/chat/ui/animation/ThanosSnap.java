/*
 * Captures a control into a grid of pieces of roughly 10 by 10 pixels and reveals them one more
 * per frame, row by row, stretched to the painted widget's size. It starts over after the last
 * piece. The constructor also stores a flow-field side length normalized by
 * normalizeFlowFieldSize.
 */
package com.calnemex.chat.ui.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class ThanosSnap extends BaseControlAnimation
{
	private Point fFlowFieldSize;
	
	/**
	 * A 205 by 98 control gives a 20 by 9 grid, and chop then cuts pieces of 205 / 20 = 10 by 98 /
	 * 9 = 10 pixels.
	 */
	public ThanosSnap(Control pControl)
	{
		// At least one piece a side, so a control under 10 pixels on a side still gives a grid
		// that animateFrame can divide by.
		int x = Math.max(1, pControl.getSize().x / 10);
		int y = Math.max(1, pControl.getSize().y / 10);
		
		chop(pControl, new Point(x, y));
		setupFlowField(new Point(20, 20));
	}
	
	
	private void setupFlowField(Point pflowfieldSize)
	{
		normalizeFlowFieldSize(pflowfieldSize);
		int row = fFlowFieldSize.x / 2;
		int col = fFlowFieldSize.x / 2;
		
		Random rnd = new Random();
		
		List<Vector> flowfield = new ArrayList<>();
		for (int i = 0 ; i < Math.pow(fFlowFieldSize.x, 2); i++)
		{
			Vector vector = Vector.newVector(1.0, 1.0);
			flowfield.add(vector);
		}				
	}
	
	/**
	 * Makes the flow field square with an odd side length.
	 */
	private void normalizeFlowFieldSize(Point pflowfieldSize)
	{
		fFlowFieldSize = new Point(pflowfieldSize.x, pflowfieldSize.y);
		// 20 is even, so the requested 20 by 20 becomes 21 by 21.
		if (fFlowFieldSize.x % 2 != 1)
		{
			fFlowFieldSize.x++;
		}
		
		if (fFlowFieldSize.x != fFlowFieldSize.y)
		{
			fFlowFieldSize.y = fFlowFieldSize.x;
		}
	}
	
	private void setupFlowField()
	{
		Rectangle bounds = getSourceControl().getBounds();
	}
	
	/**
	 * The index of the last piece drawn in the coming frame; 0 draws only the top-left piece.
	 */
	private int fCurrentIndex = 0;
	
	@Override
	public void animateFrame(PaintEvent e)
	{
		GC gc = e.gc;
		Rectangle clientArea = ((Control)e.widget).getBounds();
		int width = clientArea.width / getMatrix().x;
		int height = clientArea.height / getMatrix().y;
		int index = 0;
		for (int y = 0; y < getMatrix().y; y++)
		{
			for (int x = 0; x < getMatrix().x; x++)
			{
				final Image currentImage = getChops().get(index++);
				gc.drawImage(
					currentImage,
					0,
					0, 
					currentImage.getBounds().width,
					currentImage.getBounds().height,
					x * width, 
					y * height, 
					width, 
					height);
				
				if ((index > fCurrentIndex))
				{
					break;
				}
			}
			
			if (index > fCurrentIndex)
			{
				break;
			}
		}
		
		fCurrentIndex++;
		
		// After the last piece, the next frame draws a single piece again.
		if (fCurrentIndex >= getChops().size())
		{
			fCurrentIndex = 0;
		}
	}
	
}
