/*
 * Draws fMaxNumberOfStars star polygons, filled yellow up to the current count, each fStarSize
 * wide with GAP between them. A mouse release at x selects star x / (fStarSize + GAP) + 1, so with
 * 32-pixel stars, x = 70 selects star 3.
 */
package org.eclipse.nebula.widgets.opal.starrating;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Stand-in for the Nebula Opal star rating widget, which no registry serves: only the members the
 * licensing pages call. A row of drawn stars; a click on a star selects it and the ones before it,
 * then notifies the selection listeners with this widget as the event's item.
 */
public class StarRating extends Composite {

	public enum SIZE {
		SMALL, BIG
	}

	private static final int GAP = 2;
	private int fStarSize = 32;
	private int fMaxNumberOfStars = 5;
	private int fCurrentNumberOfStars;
	private final List<SelectionListener> fListeners = new ArrayList<>();

	public StarRating(Composite pParent, int pStyle) {
		super(pParent, pStyle | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent pEvent) {
				int star = pEvent.x / (fStarSize + GAP) + 1;
				if (pEvent.x >= 0 && star <= fMaxNumberOfStars) {
					setCurrentNumberOfStars(star);
					Event event = new Event();
					event.widget = StarRating.this;
					event.item = StarRating.this;
					event.display = getDisplay();
					SelectionEvent selection = new SelectionEvent(event);
					for (SelectionListener listener : new ArrayList<>(fListeners)) {
						listener.widgetSelected(selection);
					}
				}
			}
		});
	}

	private void paint(GC pGc) {
		pGc.setAntialias(SWT.ON);
		double outer = fStarSize / 2.0 - 1, inner = outer * 0.4;
		for (int i = 0; i < fMaxNumberOfStars; i++) {
			double cx = i * (fStarSize + GAP) + fStarSize / 2.0, cy = fStarSize / 2.0;
			int[] points = new int[20];
			for (int p = 0; p < 10; p++) {
				double r = p % 2 == 0 ? outer : inner, a = -Math.PI / 2 + p * Math.PI / 5;
				points[2 * p] = (int) Math.round(cx + r * Math.cos(a));
				points[2 * p + 1] = (int) Math.round(cy + r * Math.sin(a));
			}
			if (i < fCurrentNumberOfStars) {
				pGc.setBackground(getDisplay().getSystemColor(SWT.COLOR_YELLOW));
				pGc.fillPolygon(points);
			}
			pGc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			pGc.drawPolygon(points);
		}
	}

	@Override
	public Point computeSize(int pWHint, int pHHint, boolean pChanged) {
		return new Point(pWHint != SWT.DEFAULT ? pWHint : fMaxNumberOfStars * (fStarSize + GAP),
				pHHint != SWT.DEFAULT ? pHHint : fStarSize + 1);
	}

	public void setSizeOfStars(SIZE pSize) {
		fStarSize = pSize == SIZE.SMALL ? 16 : 32;
		redraw();
	}

	public void setMaxNumberOfStars(int pMax) {
		fMaxNumberOfStars = pMax;
		redraw();
	}

	public void setCurrentNumberOfStars(int pCurrent) {
		fCurrentNumberOfStars = Math.max(0, Math.min(pCurrent, fMaxNumberOfStars));
		redraw();
	}

	public int getCurrentNumberOfStars() {
		return fCurrentNumberOfStars;
	}

	public void addSelectionListener(SelectionListener pListener) {
		fListeners.add(pListener);
	}
}
