package com.jalnenor.chemistry.chemlib.util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * <P>This object is a rectangle with handles in the 8 compass directions
 * and a center handle covering the rectangle itself.
 *
 * @see            java.awt.Rectangle
 *
 */

public class RectangleWithHandles extends Rectangle {

	static final long serialVersionUID = 1984755439666415572L;

	/**
	 * These values also index the handles and cursors arrays. C_HANDLE must stay last, because it
	 * covers the whole rectangle and lookups take the first match.
	 */
	public static final int NW_HANDLE = 0;
	public static final int N_HANDLE  = 1;
	public static final int NE_HANDLE = 2;
	public static final int W_HANDLE  = 3;
	public static final int E_HANDLE  = 4;
	public static final int SW_HANDLE = 5;
	public static final int S_HANDLE  = 6;
	public static final int SE_HANDLE = 7;
	public static final int C_HANDLE  = 8;

	protected static final int HANDLE_SIZE  = 6;

	protected Rectangle[] handles = null;
	/**
	 * Shared by all instances and filled once, by whichever constructor runs first.
	 */
	protected static Cursor[] cursors = null;

	public RectangleWithHandles() {
		super();
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(Dimension d) {
		super(d);
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(int width, int height) {
		super(width, height);
		setupCursors();
		setupHandles();

	}

	public RectangleWithHandles(int x, int y, int width, int height) {
		super(x, y, width, height);
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(Point p) {
		super(p);
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(Point p, Dimension d) {
		super(p,d);
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(Rectangle r) {
		super(r);
		setupCursors();
		setupHandles();
	}

	public RectangleWithHandles(RectangleWithHandles r) {
		super(r);
		setupCursors();
		setupHandles();
	}

	/**
	 * Cache the cursor objects for later use.
	 *
	 * @see #getCursor
	 */
	protected void setupCursors() {

		if (cursors == null) {
			cursors = new Cursor[9];
			cursors[NW_HANDLE] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			cursors[N_HANDLE]  = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			cursors[NE_HANDLE] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			cursors[W_HANDLE]  = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			cursors[C_HANDLE]  = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			cursors[E_HANDLE]  = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			cursors[SW_HANDLE] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			cursors[S_HANDLE]  = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			cursors[SE_HANDLE] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		}
	}

	/**
	 * Cache the handle rectangles for later use.  If the rectangle has changed,
	 * the handle rectangles are automatically repositioned here.
	 *
	 * @see #contains(int,int)
	 * @see #getHandleType(int,int)
	 * @see #paint
	 */
	protected void setupHandles() {
		if (handles == null) {
			handles = new Rectangle[9];
			for (int i = 0; i < 9; i++) {
				handles[i] = new Rectangle(HANDLE_SIZE, HANDLE_SIZE);
			}
		}

		// handles[C_HANDLE] always holds the bounds from the last update, so a match means the
		// rectangle has not changed since then. Rectangle setters leave the handles alone, so
		// every query calls this method first to catch up.
		if (equals(handles[8])) {
			return;  // Up to date.
		}

		// Handles are centred on the corners and edge midpoints. Example: x 10 and width 40 give
		// handle lefts 7, 27 and 47, centred at 10, 30 and 50.
		int x1 = x - HANDLE_SIZE / 2;
		int x2 = x + (width - HANDLE_SIZE) / 2;
		int x3 = x + width - HANDLE_SIZE / 2;

		int y1 = y - HANDLE_SIZE / 2;
		int y2 = y + (height - HANDLE_SIZE) / 2;
		int y3 = y + height - HANDLE_SIZE / 2;

		handles[NW_HANDLE].setLocation(x1, y1);
		handles[N_HANDLE].setLocation(x2, y1);
		handles[NE_HANDLE].setLocation(x3, y1);
		handles[W_HANDLE].setLocation(x1, y2);
		handles[E_HANDLE].setLocation(x3, y2);
		handles[SW_HANDLE].setLocation(x1, y3);
		handles[S_HANDLE].setLocation(x2, y3);
		handles[SE_HANDLE].setLocation(x3, y3);
		handles[C_HANDLE].setBounds(x, y, width, height);
	}

	/**
	 * Return the bounding box for the rectangle, including the handles.
	 */
	public Rectangle getBounds() {
		// Pads by a full HANDLE_SIZE on each side, more than the HANDLE_SIZE / 2 the handles reach
		// past the edges, so the box covers them with a margin.
		return new Rectangle(x - HANDLE_SIZE, y - HANDLE_SIZE, width + 2 * HANDLE_SIZE,
				height + 2 * HANDLE_SIZE);
	}

	/**
	 * Is the Point inside the rectangleWithHandles or on one of the handles?
	 *
	 * @return             true if contains(point.x, point.y) is true.
	 * @see                contains(int, int)
	 */
	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	/**
	 * Is the point given by x,y inside the rectangleWithHandles or on one of the handles?
	 *
	 * @return         true if the point x,y is inside the rectangle or on one of the
	 *                 handles.
	 * @see            Rectangle#contains
	 */
	public boolean contains(int x, int y) {
		// This overrides Rectangle.contains, so points on a handle just outside the edges also
		// count as inside.
		setupHandles();
		for (int i = 0; i < 9; i++) {
			if (handles[i].contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the type of the handle that contains the point.
	 *
	 * @return             The handle type or -1.
	 * @see                #getHandleType(int,int)
	 * @see                #W_HANDLE
	 * @see                #N_HANDLE
	 * @see                #S_HANDLE
	 * @see                #E_HANDLE
	 * @see                #NE_HANDLE
	 * @see                #NW_HANDLE
	 * @see                #SW_HANDLE
	 * @see                #SE_HANDLE
	 * @see                #C_HANDLE
	 */
	public int getHandleType(Point p) {
		return getHandleType(p.x, p.y);
	}

	/**
	 * Return the type of the handle that contains the point.
	 *
	 * @return             The handle type or -1.
	 * @see                #W_HANDLE
	 * @see                #N_HANDLE
	 * @see                #S_HANDLE
	 * @see                #E_HANDLE
	 * @see                #NE_HANDLE
	 * @see                #NW_HANDLE
	 * @see                #SW_HANDLE
	 * @see                #SE_HANDLE
	 * @see                #C_HANDLE
	 */
	public int getHandleType(int x, int y) {
		setupHandles();
		// Edge and corner handles are checked before C_HANDLE, so where one overlaps the interior,
		// the resize handle wins.
		for (int i = 0; i < 9; i++) {
			if (handles[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return the proper cursor to display for the handle type of the point.
	 * Returns null if the point is not inside any handle.
	 */
	public Cursor getCursor(Point p) {
		return getCursor(p.x, p.y);
	}

	/**
	 * Return the proper cursor to display for the handle type of the point.
	 * Returns null if the point is not inside any handle.
	 *
	 * @see            #getHandleType
	 */
	public Cursor getCursor(int x, int y) {
		setupHandles();
		for (int i = 0; i < 9; i++) {
			if (handles[i].contains(x, y)) {
				return cursors[i];
			}
		}
		return null;
	}

	/**
	 * Paint the rectangle and the handles.
	 *
	 * @param g  The Graphics context.
	 */
	public void paint(Graphics g) {
		setupHandles();
		g.drawRect(x, y, width, height);
		// Stops before C_HANDLE; the rectangle itself is drawn with drawRect instead of filled.
		for (int i = 0; i < 8; i++) {
			g.fill3DRect(handles[i].x, handles[i].y, handles[i].width,
					handles[i].height, false);
		}
	}
}
