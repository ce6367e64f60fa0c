/*
 * Reveals the captured pieces one more per frame, row by row, each stretched into a cell sized as
 * the painted widget's bounds divided by the grid, and starts over from a single piece after the
 * last one.
 */
package com.calnemex.chat.ui.animation;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class ImageAnimationTopToBottom extends BaseControlAnimation
{
	private int fCurrentIndex = 0;
	
	@Override
	public void animateFrame(PaintEvent e)
	{
		GC gc = e.gc;
		Rectangle clientArea = ((Control)e.widget).getBounds();
		int width = clientArea.width / getMatrix().x;
		int height = clientArea.height / getMatrix().y;
		int index = 0;
		// Draw the pieces row by row, up to and including the current index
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
				
				// With fCurrentIndex 12 and 10 columns, pieces 0 to 12 are drawn: all of row 0 and
				// the first three of row 1.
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
		
		if (fCurrentIndex >= getChops().size())
		{
			fCurrentIndex = 0;
		}
	}

}
