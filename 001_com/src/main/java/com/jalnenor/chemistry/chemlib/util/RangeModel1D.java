/*
 * Keeps the zoom within MIN_ZOOM..MAX_ZOOM and the scroll position within 0..scroll size minus
 * view size, and every setter clamps again. visibleMinimum and visibleMaximum turn the scrolled
 * part into a world range, and the two transform methods map linearly between that range and the
 * view, flipped for direction 2. The slider methods and zoomVtoS turn view distances and
 * selections back into scroll values that callers pass to setScrollPos or setScroll.
 */
package com.jalnenor.chemistry.chemlib.util;

/**
 * Maps one axis of world coordinates to view (screen) coordinates.
 * <p>The world runs from the world minimum to the world maximum; the view from the view minimum
 * to the view maximum (pixels). The zoom is a percentage: at 100 the whole world fills the view,
 * at 200 half of it. Zooming makes a scrollee (scroll area) of view size * zoom / 100 scroll
 * units (pixels), of which the view shows the part starting at the scroll position. The slider
 * is that part drawn to the view's scale. With direction 1 (LEFT_TO_RIGHT, TOP_TO_BOTTOM) the
 * world minimum is at the view minimum, with direction 2 (RIGHT_TO_LEFT, BOTTOM_TO_TOP) at the
 * view maximum.</p>
 */
public class RangeModel1D {

	/**
	 * 100 means no zoom, so the scrollee is never smaller than the view.
	 */
	public static final int MIN_ZOOM = 100;
	public static final int MAX_ZOOM = 1000000;

	/** A scroll position and zoom, as zoomVtoS computes them. */
	public static class ScrolleeCoords {
		public int position;
		public int zoom;

		public ScrolleeCoords(int position, int zoom) {
			this.position = position;
			this.zoom = zoom;
		}
	}

	private double world_min;
	private double world_max;
	private int view_min;
	private int view_max;
	private int scroll_pos;
	private int scroll_zoom;
	private int flags;
	/**
	 * Only 2 is tested, so any other value behaves as 1.
	 */
	private int direction = 1;

	public RangeModel1D() {
		// World 0..100 on view 0..100 with no zoom, so transform(37.0) gives 37.
		this(0.0, 100.0, 0, 100, 0, MIN_ZOOM, 0);
	}

	/**
	 * @param flags the mapping flags, kept for the caller
	 */
	public RangeModel1D(double world_min, double world_max, int view_min, int view_max, int scroll_pos, int scroll_zoom, int flags) {
		this.world_min = world_min;
		this.world_max = world_max;
		this.view_min = view_min;
		this.view_max = view_max;
		this.flags = flags;
		// Goes through setScroll, so an out-of-range zoom or position is clamped here too; a zoom
		// of 50 becomes 100.
		setScroll(scroll_pos, scroll_zoom);
	}

	public double getWorldMinimum() { return world_min; }
	public double getWorldMaximum() { return world_max; }
	public int getViewMinimum() { return view_min; }
	public int getViewMaximum() { return view_max; }
	public int getViewSize() { return view_max - view_min; }
	/** The scrollee is the view stretched by the zoom; this is the only zoom mode. */
	public int getZoomMode() { return 0; }
	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags; }
	public int getScrollPos() { return scroll_pos; }
	public int getScrollZoom() { return scroll_zoom; }
	public int getDirection() { return direction; }
	public void setDirection(int direction) { this.direction = direction; }

	/** @return the size of the scrollee in scroll units */
	public int getScrollSize() {
		// Example: view 0..200 at zoom 300 gives 600 scroll units.
		return (int) Math.round((double) getViewSize() * scroll_zoom / 100.0);
	}

	public void setWorld(double world_min, double world_max) {
		this.world_min = world_min;
		// The scroll position stays as it is; since it counts scroll units, the view keeps showing
		// the same fraction of the new world.
		this.world_max = world_max;
	}

	public void setView(int view_min, int view_max) {
		this.view_min = view_min;
		this.view_max = view_max;
		// The scroll size depends on the view size, so the old position is clamped again to the
		// new limit.
		setScrollPos(scroll_pos);
	}

	/** Sets the zoom (at least 100) and then the scroll position, kept inside the scrollee. */
	public void setScroll(int pos, int zoom) {
		scroll_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		setScrollPos(pos);
	}

	public void setScrollPos(int pos) {
		// The highest position puts the end of the scrollee at the end of the view: with 600 units
		// and a 200-pixel view the range is 0..400, and at zoom 100 only 0 is left.
		scroll_pos = Math.max(0, Math.min(pos, getScrollSize() - getViewSize()));
	}

	/** Changes the zoom about the centre of the visible part. */
	public void setScrollZoom(int zoom) {
		// The fraction of the scrollee at the centre of the view; Math.max avoids dividing by a
		// zero size.
		double centre = (scroll_pos + getViewSize() / 2.0) / Math.max(1, getScrollSize());
		scroll_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// Example: view 0..200, zoom 100, pos 0 gives a centre of 0.5. Zoom 200 makes 400 units
		// and pos 0.5*400-100 = 100, so world fractions 0.25..0.75 stay centred.
		setScrollPos((int) Math.round(centre * getScrollSize() - getViewSize() / 2.0));
	}

	/** @return the fraction of the world (0..1) at a scrollee position */
	private double fraction(double scroll_units) {
		int size = getScrollSize();
		// A zero scroll size maps every position to the world minimum.
		return size <= 0 ? 0.0 : scroll_units / size;
	}

	/** The lowest world value shown. */
	private double visibleMinimum() {
		return world_min + (world_max - world_min) * fraction(scroll_pos);
	}

	/** The highest world value shown. */
	private double visibleMaximum() {
		// Example: view 0..200, zoom 300, pos 200 gives fractions 1/3 and 2/3, so a world of
		// 0..100 shows 33.3..66.7.
		return world_min + (world_max - world_min) * fraction(scroll_pos + getViewSize());
	}

	/** @return the view coordinate of a world value */
	public int transform(double world) {
		double lo = visibleMinimum();
		double hi = visibleMaximum();
		// Linear inside the visible range; values outside it give coordinates outside the view
		// rather than being clamped. In the range above, 40.0 gives f = 0.2, that is 40 pixels, or
		// 160 for direction 2.
		double f = (hi == lo) ? 0.0 : (world - lo) / (hi - lo);
		double offset = f * getViewSize();
		return (int) Math.round(direction == 2 ? view_max - offset : view_min + offset);
	}

	/** @return the world value at a view coordinate */
	public double transform(int view) {
		int size = getViewSize();
		// The inverse of transform(double): in the example above, 40 pixels with direction 1 give
		// back about 40.0.
		double offset = (direction == 2) ? view_max - view : view - view_min;
		double f = (size == 0) ? 0.0 : offset / size;
		double lo = visibleMinimum();
		return lo + f * (visibleMaximum() - lo);
	}

	/** @return true if the world value is in the visible part */
	public boolean inside(double world) {
		// Taking min and max makes this hold also when world_min is larger than world_max.
		double lo = Math.min(visibleMinimum(), visibleMaximum());
		double hi = Math.max(visibleMinimum(), visibleMaximum());
		return world >= lo && world <= hi;
	}

	/** @return true if the view coordinate is in the view */
	public boolean inside(int view) {
		return view >= view_min && view <= view_max;
	}

	public boolean contains(int view) {
		return inside(view);
	}

	/** @return the length of the slider in view coordinates */
	public int getSliderLength() {
		// Example: view 200 at zoom 400 gives 50; at zoom 100 the slider fills the view.
		return (int) Math.round((double) getViewSize() * 100.0 / scroll_zoom);
	}

	/** @return the start of the slider in view coordinates */
	public int getSliderPos() {
		int offset = (int) Math.round(fraction(scroll_pos) * getViewSize());
		// Example: view 0..200, zoom 400, pos 200 of 800 units gives an offset of 50, so the
		// slider starts at 50, or at 200-50-50 = 100 for direction 2.
		return direction == 2 ? view_max - offset - getSliderLength() : view_min + offset;
	}

	/**
	 * @param distance how far the slider is dragged in view coordinates
	 * @return the scroll position after the drag
	 */
	public int sliderVtoS(int distance) {
		// Each pixel of slider movement is zoom/100 scroll units, so 10 pixels at zoom 400 are 40
		// units; direction 2 reverses the sign. The result is not clamped until it goes to
		// setScrollPos.
		double units = (double) distance * getScrollSize() / Math.max(1, getViewSize());
		return scroll_pos + (int) Math.round(direction == 2 ? -units : units);
	}

	/**
	 * @param pos the start of a part of the view
	 * @param length its length
	 * @return the scroll position and zoom at which that part fills the view
	 */
	public ScrolleeCoords zoomVtoS(int pos, int length) {
		double width = world_max - world_min;
		// The ends of the part become world values and then fractions of the whole world, so the
		// current zoom only enters through transform.
		double f1 = (transform(pos) - world_min) / width;
		double f2 = (transform(pos + length) - world_min) / width;
		// An empty part or a zero-width world leaves the position and zoom unchanged.
		if (length <= 0 || f1 == f2 || width == 0.0) {
			return new ScrolleeCoords(scroll_pos, scroll_zoom);
		}
		// Example: world 0..100, view 0..200, zoom 100, pos 0. A part from 50 of length 50 covers
		// world 25..50, fractions 0.25 and 0.5, which gives zoom 400 and position 0.25*200*4 =
		// 200, showing exactly that quarter. Math.min covers direction 2, where f1 is the larger
		// fraction.
		int zoom = (int) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.round(100.0 / Math.abs(f2 - f1))));
		return new ScrolleeCoords((int) Math.round(Math.min(f1, f2) * getViewSize() * zoom / 100.0), zoom);
	}
}
