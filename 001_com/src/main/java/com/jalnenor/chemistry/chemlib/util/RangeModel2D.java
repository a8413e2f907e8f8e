package com.jalnenor.chemistry.chemlib.util;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.models.PointModel;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Maps world coordinates to screen coordinates.
 */

public class RangeModel2D {

	/**
	 * Each axis is mapped on its own; every getter and setter below hands off to one of these two.
	 */
	protected RangeModel1D xrange = null;
	protected RangeModel1D yrange = null;

	public RangeModel2D(RangeModel1D xrange, RangeModel1D yrange) {
		this.xrange = xrange;
		this.yrange = yrange;
	}

	public RangeModel2D() {
		xrange = new RangeModel1D(0.0, 100.0, 0, 100, 0, 100, 5);
		yrange = new RangeModel1D(0.0, 100.0, 0, 100, 0, 100, 10);
	}

	/**
	 * The x arguments build xrange and the y arguments build yrange, each in the order
	 * RangeModel1D's constructor takes them.
	 */
	public RangeModel2D(double world_xmin, double world_xmax, double world_ymin, double world_ymax,
			int view_xmin, int view_xmax, int view_ymin, int view_ymax,
			int scroll_xpos, int scroll_xzoom, int scroll_ypos, int scroll_yzoom,
			int xflags, int yflags) {
		xrange = new RangeModel1D(world_xmin, world_xmax, view_xmin, view_xmax, scroll_xpos, scroll_xzoom, xflags);
		yrange = new RangeModel1D(world_ymin, world_ymax, view_ymin, view_ymax, scroll_ypos, scroll_yzoom, yflags);
	}

	/**
	 * Return the minimum coordinate in x to be plotted.
	 *
	 * @see setWorld
	 */
	public final double getWorldMinimumX() {
		return xrange.getWorldMinimum();
	}

	/**
	 * Return the maximum coordinate in x to be plotted.
	 *
	 * @see setWorld
	 */
	public final double getWorldMaximumX() {
		return xrange.getWorldMaximum();
	}

	/**
	 * Return the minimum y coordinate to be plotted.
	 *
	 * @see setWorld
	 */
	public final double getWorldMinimumY() {
		return yrange.getWorldMinimum();
	}

	/**
	 * Return the maximum y coordinate to be plotted.
	 *
	 * @see setWorld
	 */
	public final double getWorldMaximumY() {
		return yrange.getWorldMaximum();
	}

	/**
	 * Get the minimum x coordinate where drawing can occur.
	 */
	public final int getViewMinimumX() {
		return xrange.getViewMinimum();
	}

	/**
	 * Get the maximum x coordinate where drawing can occur.
	 */
	public final int getViewMaximumX() {
		return xrange.getViewMaximum();
	}

	/**
	 * Get the minimum y coordinate where drawing can occur.
	 */
	public final int getViewMinimumY() {
		return yrange.getViewMinimum();
	}

	/**
	 * Get the maximum y coordinate where drawing can occur.
	 */
	public final int getViewMaximumY() {
		return yrange.getViewMaximum();
	}

	/**
	 * Get the zoom mode that determines how scroll range is computed from slider
	 * range.
	 * @see RangeModel1D
	 */
	public final int getZoomModeX() {
		return xrange.getZoomMode();
	}

	public final int getZoomModeY() {
		return yrange.getZoomMode();
	}

	/**
	 * Get the flags describing the mapping function between world coordinates
	 * and view (screen) coordinates.
	 *
	 * @see   RangeModel1D
	 */
	public final int getFlagsX() {
		return xrange.getFlags();
	}

	public final int getFlagsY() {
		return yrange.getFlags();
	}

	/**
	 * Get the rectangle which describes the viewable (screen) area in screen
	 * coordinates: the view minima in x and y and the view sizes of both axes.
	 */
	public final Rectangle getViewRect() {
		Rectangle r  = new Rectangle(xrange.getViewMinimum(), yrange.getViewMinimum(),
				xrange.getViewSize(), yrange.getViewSize());
		return r;
	}

	/**
	 * Get the position of the slider.
	 */
	public final int getScrollPosX() {
		return xrange.getScrollPos();
	}

	public final int getScrollPosY() {
		return yrange.getScrollPos();
	}

	/**
	 * Get the fraction of the sliders range that can be viewed at a time.
	 */
	public final int getScrollZoomX() {
		return xrange.getScrollZoom();
	}

	public final int getScrollZoomY() {
		return yrange.getScrollZoom();
	}

	/**
	 * Get the length of the slider.
	 */
	public final int getScrollSizeX() {
		return xrange.getScrollSize();
	}

	public final int getScrollSizeY() {
		return yrange.getScrollSize();
	}

	/**
	 * Transform world coordinates to view (screen) coordinates.  What exactly
	 * this transformation will be depends on the flags of each axis.
	 *
	 * @see   RangeModel1D for more about the exact nature of this transformation.
	 */
	public Point transform(double x, double y) {
		// The overload is chosen by argument type. Double or PointInterface arguments map world to
		// view, while int or Point arguments map view to world, so int literals convert the other
		// way.
		return new Point(xrange.transform(x), yrange.transform(y));
	}

	public Point transform(PointInterface p) {
		return new Point(xrange.transform(p.getX()), yrange.transform(p.getY()));
	}

	/**
	 * Transform view (screen) coordinates to world coordinates.
	 *
	 * @see   RangeModel1D
	 */
	public PointInterface transform(int x, int y) {
		return new PointModel(xrange.transform(x), yrange.transform(y));
	}

	public PointInterface transform(Point p) {
		return new PointModel(xrange.transform(p.x), yrange.transform(p.y));
	}

	/**
	 * Transform an array of world coordinates to screen coordinates.
	 *
	 * @param clip     true = clip, false = no clipping
	 * @param compress true = remove pixel fills, false = no compression
	 */
	public Polygon transform(PointInterface[] points, boolean clip, boolean compress) {
		// Returns null when no points remain, including for an empty array. With clip set, the
		// kept run goes from one before the first point with x in the visible world range to one
		// after the last such point, so segments entering and leaving the view are still drawn.
		// Example: ten points whose first inside index is 3 and last is 6 keep indices 2 to 7,
		// which is six points.
		int istart = 0;
		int iend = 0;
		int num_points = points.length;

		if (clip) {
			// The view edges are turned back into world x. The swap below keeps wx1 <= wx2 when
			// the view minimum maps to the larger world value.
			double wx1 = xrange.transform(getViewMinimumX());
			double wx2 = xrange.transform(getViewMaximumX());

			if (wx2 < wx1) {
				double z = wx1;
				wx1 = wx2;
				wx2 = z;
			}

			int i;
			// When no point is inside, this loop ends at num_points - 1 and the next ends at -1.
			// That gives istart 0 and iend num_points - 1, so the whole array is kept.
			for (i = 0; i < num_points - 1; i++) {
				double x = points[i].getX();
				if (wx1 <= x && x <= wx2) {
					break;
				}
			}

			int j;
			for (j = num_points - 1; j >= 0; j--) {
				double x = points[j].getX();
				if (wx1 <= x && x <= wx2) {
					break;
				}
			}

			istart = Math.min(i, j) - 1;
			istart = Math.max(istart, 0);

			iend = Math.max(i, j) + 1;
			iend = Math.min(iend, (num_points - 1));

		} else {
			istart = 0;
			iend = num_points - 1;
		}

		// For an empty array iend is -1 on both branches, so n is 0.
		int n = Math.max(iend - istart + 1, 0);
		if (n == 0) {
			return null;
		}

		// Twice n slots, because compression can emit two vertices for one screen column. Without
		// compression only the first n are filled.
		int[] px = new int[2 * n];
		int[] py = new int[2 * n];
		int j;

		if (!compress) {
			j = 0;
			for (int i = istart; i <= iend; i++, j++) {
				PointInterface p = points[i];
				px[j] = xrange.transform(p.getX());
				py[j] = yrange.transform(p.getY());
			}
		} else {
			int i, k, ix;
			double ymin, ymax;
			PointInterface p;
			// Points falling on the same screen column are reduced to their y extremes.
			for (i = istart, j = 0; i <= iend; j++) {
				p = points[i];
				ix = xrange.transform(p.getX());

				ymin = ymax = p.getY();

				for (k = i + 1; k <= iend; k++) {
					p = points[k];
					if (xrange.transform(p.getX()) != ix) {
						break;
					}
					ymin = Math.min(ymin, p.getY());
					ymax = Math.max(ymax, p.getY());
				}
				// k is at least i + 1, so each pass consumes one or more points.
				i = k;
				// These are world y values. A column wholly above zero keeps only its largest y,
				// and one wholly below zero keeps only its smallest. A column touching or crossing
				// zero keeps both as a vertical stroke, using an extra slot.
				if (ymin > 0 && ymax > 0) {
					px[j] = ix;
					py[j] = yrange.transform(ymax);
				} else if (ymin < 0 && ymax < 0) {
					px[j] = ix;
					py[j] = yrange.transform(ymin);
				} else {
					px[j] = ix;
					py[j] = yrange.transform(ymin);
					j++;
					px[j] = ix;
					py[j] = yrange.transform(ymax);
				}
			}
		}
		// j is the vertex count: n without compression, and the number of emitted vertices with
		// it.
		return new Polygon(px, py, j);
	}

	/**
	 * contains repeats inside for each argument type.
	 */
	public final boolean inside(double x, double y) {
		return (xrange.inside(x) && yrange.inside(y));
	}

	public final boolean contains(double x, double y) {
		return (xrange.inside(x) && yrange.inside(y));
	}

	public final boolean inside(int x, int y) {
		return (xrange.inside(x) && yrange.inside(y));
	}

	public final boolean contains(int x, int y) {
		return (xrange.inside(x) && yrange.inside(y));
	}

	public final void setRangeModel1DX(RangeModel1D new_map) {
		if (new_map == xrange) {
			return;
		}
		xrange = new_map;
	}

	public final void setRangeModel1DY(RangeModel1D new_map) {
		if (new_map == yrange) {
			return;
		}
		yrange = new_map;
	}

	public final void setWorld(double xwminimum, double xwmaximum, double ywminimum, double ywmaximum) {
		xrange.setWorld(xwminimum, xwmaximum);
		yrange.setWorld(ywminimum, ywmaximum);
	}

	/**
	 * Takes a size, not a far corner: the axis ranges become x to x + width and y to y + height.
	 */
	public final void setView(int x, int y, int width, int height) {
		xrange.setView(x, x + width);
		yrange.setView(y, y + height);
	}

	public final void setView(Rectangle r) {
		xrange.setView(r.x, r.x + r.width);
		yrange.setView(r.y, r.y + r.height);
	}

	public final void setScrollX(int spos, int szoom) {
		xrange.setScroll(spos, szoom);
	}

	public final void setScrollY(int spos, int szoom) {
		yrange.setScroll(spos, szoom);
	}

	public final void setFlagsX(int flags) {
		xrange.setFlags(flags);
	}

	public final void setFlagsY(int flags) {
		yrange.setFlags(flags);
	}

	public final void setScrollPosX(int pos) {
		xrange.setScrollPos(pos);
	}

	public final void setScrollPosY(int pos) {
		yrange.setScrollPos(pos);
	}

	public final void setScrollZoomX(int zoom) {
		xrange.setScrollZoom(zoom);
	}

	public final void setScrollZoomY(int zoom) {
		yrange.setScrollZoom(zoom);
	}

	/**
	 * Zoom in on the given part of the view, so that the rectangle maps
	 * to the boundaries of the viewable (screen) area.
	 */
	public final void setZoomRect(Rectangle r) {
		// Each axis turns its part of the view rectangle into a scroll position and zoom and
		// applies it. The x and y axes do not affect each other.
		RangeModel1D.ScrolleeCoords sc = xrange.zoomVtoS(r.x, r.width);
		xrange.setScroll(sc.position, sc.zoom);

		sc = yrange.zoomVtoS(r.y, r.height);
		yrange.setScroll(sc.position, sc.zoom);
	}

	/**
	 * Get slider position in x and y.  An alternative is to get the RangeModel1D
	 * directly.
	 */
	public final int getSliderPosX() {
		return xrange.getSliderPos();
	}

	public final int getSliderPosY() {
		return yrange.getSliderPos();
	}

	public final int getSliderLengthY() {
		return yrange.getSliderLength();
	}

	/**
	 * Get the RangeModel1D map for the x-axis.
	 */
	public final RangeModel1D getRangeModel1DX() {
		return xrange;
	}

	/**
	 * Get the RangeModel1D map for the y-axis.
	 */
	public final RangeModel1D getRangeModel1DY() {
		return yrange;
	}
}
