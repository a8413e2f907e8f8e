package com.jalnenor.chemistry.chemlib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A Java GUI component to display rangeable scales.
 */
public class Axis extends JComponent implements KeyListener {
	static final long serialVersionUID = 6080713757095915407L;

	/** Used to specify the direction of a scale. */
	public static final int LEFT_TO_RIGHT = 1;

	/** Used to specify the direction of a scale. */
	public static final int RIGHT_TO_LEFT = 2;

	/** Used to specify the direction of a scale. */
	public static final int TOP_TO_BOTTOM = 1;

	/** Used to specify the direction of a scale. */
	public static final int BOTTOM_TO_TOP = 2;

	/**
	 * Encapsulates the configuration of an {@link Axis Axis} world and scale.
	 * @see {@link Axis#getDefaultScaleConfiguration getDefaultScaleConfiguration} and
	 * {@link Axis#setDefaultScaleConfiguration setDefaultScaleConfiguration}
	 */
	public static class ScaleConfiguration {
		/** The world minimum */
		protected double minimum = -3;
		/** The world maximum */
		protected double maximum = 103;
		/** The scale minimum */
		protected double scale_minimum = 0;
		/** The scale maximum */
		protected double scale_maximum = 100;
		/** The scale increment */
		protected double scale_increment = 10;
		/** A flag indicating if the world minimum should be readjusted */
		protected boolean adjust_minimum = true;
		/** A flag indicating if the world maximum should be readjusted */
		protected boolean adjust_maximum = true;
		/** A flag indicating if the world scale minimum should be readjusted */
		protected boolean adjust_scale_minimum = true;
		/** A flag indicating if the world scale maximum should be readjusted */
		protected boolean adjust_scale_maximum = true;
		/** A flag indicating if the world scale increment should be readjusted */
		protected boolean adjust_scale_increment = true;

		/**
	      * Creates a default scale configuration using the default values,
		  * i.e. minimum=-3, maximum=103, scale_minimum=0, scale_maximum=100,
		  * scale_increment=10 and all adjust flags true.
	      */
		public ScaleConfiguration() {
		}

		/**
	      * Creates a scale configuration
	      * @param minimum The world minimum
	      * @param maximum The world maximum
	      * @param scale_minimum The scale minimum
	      * @param scale_maximum The scale maximum
	      * @param scale_increment The scale increment
	      */
		public ScaleConfiguration(
			double minimum,
			double maximum,
			double scale_minimum,
			double scale_maximum,
			double scale_increment) {
			// The adjust flags keep their default true in this constructor.
			this.minimum = minimum;
			this.maximum = maximum;
			this.scale_minimum = scale_minimum;
			this.scale_maximum = scale_maximum;
			this.scale_increment = scale_increment;
		}

		/**
	      * Creates a scale configuration
	      * @param minimum The world minimum
	      * @param adjust_minimum Set to true if minimum should be adjusted
	      * @param maximum The world maximum
	      * @param adjust_maximum Set to true if maximum should be adjusted
	      * @param scale_minimum The scale minimum
	      * @param adjust_scale_minimum Set to true if scale_minimum should be adjusted
	      * @param scale_maximum The scale maximum
	      * @param adjust_scale_maximum Set to true if scale_maximum should be adjusted
	      * @param scale_increment The scale increment
	      * @param adjust_scale_increment Set to true if scale_increment should be adjusted
	      */
		public ScaleConfiguration(
			double minimum,
			boolean adjust_minimum,
			double maximum,
			boolean adjust_maximum,
			double scale_minimum,
			boolean adjust_scale_minimum,
			double scale_maximum,
			boolean adjust_scale_maximum,
			double scale_increment,
			boolean adjust_scale_increment) {
			this.minimum = minimum;
			this.maximum = maximum;
			this.scale_minimum = scale_minimum;
			this.scale_maximum = scale_maximum;
			this.scale_increment = scale_increment;
			this.adjust_minimum = adjust_minimum;
			this.adjust_maximum = adjust_maximum;
			this.adjust_scale_minimum = adjust_scale_minimum;
			this.adjust_scale_maximum = adjust_scale_maximum;
			this.adjust_scale_increment = adjust_scale_increment;
		}

		/**
	      * Set method for the minimum property
	      * @see #getMinimum() */
		public void setMinimum(double minimum) {
			this.minimum = minimum;
		}

		/**
	      * Set method for the maximum property
	      * @see #getMaximum() */
		public void setMaximum(double maximum) {
			this.maximum = maximum;
		}

		/**
	      * Set method for the scale_minimum property
	      * @see #getScaleMinimum() */
		public void setScaleMinimum(double minimum) {
			this.scale_minimum = minimum;
		}

		/**
	      * Set method for the scale_maximum property
	      * @see #getScaleMaximum() */
		public void setScaleMaximum(double maximum) {
			this.scale_maximum = maximum;
		}

		/**
	      * Set method for the increment property
	      * @see #getScaleIncrement() */
		public void setScaleIncrement(double increment) {
			this.scale_increment = increment;
		}

		/**
	      * Set method for the adjust_minimum property
	      * @see #getAdjustMinimum() */
		public void setAdjustMinimum(boolean adjust) {
			this.adjust_minimum = adjust;
		}

		/**
	      * Set method for the adjust_maximum property
	      * @see #getAdjustMaximum() */
		public void setAdjustMaximum(boolean adjust) {
			this.adjust_maximum = adjust;
		}

		/**
	      * Set method for the adjust_scale_minimum property
	      * @see #getAdjustScaleMinimum() */
		public void setAdjustScaleMinimum(boolean adjust) {
			this.adjust_scale_minimum = adjust;
		}

		/**
	      * Set method for the adjust_scale_maximum property
	      * @see #getAdjustScaleMaximum() */
		public void setAdjustScaleMaximum(boolean adjust) {
			this.adjust_scale_maximum = adjust;
		}

		/**
	      * Set method for the adjust_scale_increment property
	      * @see #getAdjustScaleIncrement() */
		public void setAdjustScaleIncrement(boolean adjust) {
			this.adjust_scale_increment = adjust;
		}

		/**
	      * Get method for the minimum property
	      * @see #setMinimum(double) */
		public double getMinimum() {
			return minimum;
		}

		/**
	      * Get method for the maximum property
	      * @see #setMaximum(double) */
		public double getMaximum() {
			return maximum;
		}

		/**
	      * Get method for the scale_minimum property
	      * @see #setScaleMinimum(double) */
		public double getScaleMinimum() {
			return scale_minimum;
		}

		/**
	      * Get method for the scale_maximum property
	      * @see #setScaleMaximum(double) */
		public double getScaleMaximum() {
			return scale_maximum;
		}

		/**
	      * Get method for the increment property
	      * @see #setScaleIncrement(double) */
		public double getScaleIncrement() {
			return scale_increment;
		}

		/**
	      * Get method for the adjust_minimum property
	      * @see #setAdjustMinimum(boolean) */
		public boolean getAdjustMinimum() {
			return adjust_minimum;
		}

		/**
	      * Get method for the adjust_maximum property
	      * @see #setAdjustMaximum(boolean) */
		public boolean getAdjustMaximum() {
			return adjust_maximum;
		}

		/**
	      * Get method for the adjust_scale_minimum property
	      * @see #setAdjustScaleMinimum(boolean) */
		public boolean getAdjustScaleMinimum() {
			return adjust_scale_minimum;
		}

		/**
	      * Get method for the adjust_scale_maximum property
	      * @see #setAdjustScaleMaximum(boolean) */
		public boolean getAdjustScaleMaximum() {
			return adjust_scale_maximum;
		}

		/**
	      * Get method for the adjust_scale_increment property
	      * @see #setAdjustScaleIncrement(boolean) */
		public boolean getAdjustScaleIncrement() {
			return adjust_scale_increment;
		}
	}

	/**
	 * This palette supplies the default slider, title, label and control colors.
	 */
	private final Color primary1 = new Color(0x66, 0x66, 0x99);
	private final Color primary2 = new Color(0x99, 0x99, 0xcc);
	private final Color primary3 = new Color(0xcc, 0xcc, 0xff);

	/** Constant used to specify orientation option. */
	public static final byte HORIZONTAL = 1;
	/** Constant used to specify orientation option. */
	public static final byte VERTICAL = 2;

	/** The length of the major ticks, in pixels. */
	public static int MAJOR_TICK_LENGTH = 10;
	/** The length of the minor ticks, in pixels. */
	public static int MINOR_TICK_LENGTH = 5;
	/** The spacing between the title text and the axis, in pixels. */
	public static int TITLE_SPACING = 5;
	/** The large margin used around title controls and axis. */
	public static int MARGIN = 5;
	/** The spacing around the toggle button icons used on axis. */
	public static int ICON_SPACING = 2;
	/** The size of the toggle button icons used on axis. */
	public static int ICON_SIZE = 16;
	/** The size of the binary and regular markers drawn on axis. */
	public static int MARKER_SIZE = 8;

	/**
	 * This field is static, so every Axis shares one drag start point. It is set on a slider press
	 * and cleared on release.
	 */
	protected static Point start_pos = null;

	/** The scale orientation. */
	protected byte orientation = HORIZONTAL;
	/** The range model to use with this scale. */
	protected RangeModel1D range_model = null;
	/** The scale model to use with this scale.
	*/
	protected ScaleModel scale_model = null;
	/** The default scale world. */
	protected ScaleConfiguration default_scale_configuration =
		new ScaleConfiguration();

	/** The title string. */
	protected String title = "Axis";
	/** The title visibility flag. */
	protected boolean show_title = true;
	/** The scale zoom buttons visibility flag. */
	protected boolean show_zoom_controls = true;
	/** The scale user selection controls visibility flag. */
	protected boolean show_user_controls = false;
	/** The grid visibility flag. */
	protected boolean show_grid = true;
	/** The scale base line visibility flag. */
	protected boolean show_baseline = false;

	/** The color of the scroll slider. */
	protected Color slider_color = primary2;
	/** The font used for markers and labels. */
	protected Font markers_font = null;
	/**
	 * These are the fill colors of the marker triangles; their outlines use labels_color.
	 */
	protected Color markers_color = Color.orange;
	protected Color binary_markers_color = Color.green;
	/** The labels colors. */
	protected Color title_color = primary1.darker();
	/**
	 * labels_color also outlines markers, while control_color fills the icon backgrounds.
	 */
	protected Color labels_color = primary1.darker();
	protected Color control_color = primary2;

	/** The bounds for the sliding region. */
	protected Rectangle slider = new Rectangle();
	/** The bounds for this scale's labels, markers and ticks. */
	protected Rectangle scale_rect = null;
	/** The offscreen image used to paint the scale. */
	protected Image scale_image = null;

	/** The listeners for this scale. */
	protected Vector<AxisListener> listeners = new Vector<>();
	/** The Axis listeners for this scale. */
	protected Vector<Axis> axis_listeners = new Vector<>();
	/** The controls listeners for this scale. */
	protected Vector<AxisControlsListener> controls_listeners = null;

	/** The scale insets. */
	protected Insets insets = null;
	/** The modifier for the keyboard stepsize. */
	protected int key_modifier = 0;
	/** The markers list. */
	protected double markers[] = null;
	/** The binary markers list. */
	protected double binary_markers[] = null;
	/** The multiplying factor for binary markers. */
	protected double binary_markers_factor = 1.0;
	/** The binary markers label units. */
	protected String binary_markers_units = null;

	/**
	 * A toggle button icon drawn on the axis.
	 */
	protected static class Icon {
		/**
		 * mouseReleased uses these values to pick the action for a pressed icon.
		 */
		protected static final int RESET = 1;
		protected static final int HZOOM_IN = 2;
		protected static final int HZOOM_OUT = 3;
		protected static final int VZOOM_IN = 4;
		protected static final int VZOOM_OUT = 5;
		protected static final int HVZOOM_IN = 6;
		protected static final int SHOW_GRID = 7;
		protected static final int TOGGLE_UNITS_X = 8;
		protected static final int TOGGLE_UNITS_Y = 9;

		public Image normal = null;
		public Rectangle rect = null;
		public boolean pressed = false;
		public int index = 0;

		public Icon(int index, Image image) {
			this.index = index;
			normal = image;
		}
	}

	/**
	 * A panel of control icons drawn on the axis.
	 */
	protected abstract static class ZoomPanel {
		/**
		 * These images are shared by every panel of every Axis. The first panel built fills them
		 * once, in the slot order that createIcons implementations index.
		 */
		protected static Image images[] = null;

		/**
		 * The image bytes are decoded and loading blocks so the height can be checked. An
		 * interrupted wait returns null, and a height other than size is rescaled to size by size.
		 */
		protected static Image createImage(Component comp, byte gif[], int size) {
			Image image = Toolkit.getDefaultToolkit().createImage(gif);
			MediaTracker tracker = new MediaTracker(comp);
			tracker.addImage(image, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
				return null;
			}
			tracker = null;
			if (image.getHeight(null) != size)
				image = image.getScaledInstance(size, size, Image.SCALE_SMOOTH);
			return image;
		}

		protected Axis comp = null;
		protected Rectangle rect = new Rectangle();
		protected Vector<Icon> icons = new Vector<>();

		public ZoomPanel(Axis comp) {
			this.comp = comp;
			if (images == null) {
				// Slot order matters: DefaultZoomControls uses slots 0 to 4, RegionZoomControls
				// uses 1, 5 and 4, and DefaultUserControls uses 6 and 7.
				images = new Image[8];
				images[0] = createImage(comp, vzoomm_gif, ICON_SIZE);
				images[1] = createImage(comp, vzoomp_gif, ICON_SIZE);
				images[2] = createImage(comp, reset_gif, ICON_SIZE);
				images[3] = createImage(comp, hzoomm_gif, ICON_SIZE);
				images[4] = createImage(comp, hzoomp_gif, ICON_SIZE);
				images[5] = createImage(comp, hvzoomp_gif, ICON_SIZE);
				images[6] = createImage(comp, showgrid_gif, ICON_SIZE);
				images[7] = createImage(comp, toggle_hunits_gif, ICON_SIZE);
			}
			// createIcons runs inside the superclass constructor, before subclass fields are
			// initialised, so implementations use only icons and images.
			createIcons();
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Icon icon = (Icon) e.nextElement();
				icon.rect = new Rectangle(0, 0, ICON_SIZE, ICON_SIZE);
			}
			// Each icon takes its size plus ICON_SPACING on both sides, so five icons give 5 × 16
			// + 5 × 4 = 100 by 20 pixels.
			rect.width = icons.size() * ICON_SIZE + icons.size() * ICON_SPACING * 2;
			rect.height = ICON_SIZE + ICON_SPACING * 2;
		}

		protected abstract void createIcons();

		protected void setLocation(int x, int y) {
			rect.x = x;
			rect.y = y;
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Icon icon = (Icon) e.nextElement();
				// Icons sit ICON_SPACING inside their slot; starting from x 0 they land at 2, 22,
				// 42 and so on.
				x += ICON_SPACING;
				icon.rect.x = x;
				icon.rect.y = y + ICON_SPACING;
				x += icon.rect.width + ICON_SPACING;
			}
		}

		protected Rectangle getBounds() {
			return rect;
		}

		protected Icon onIcon(Point p) {
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Icon icon = (Icon) e.nextElement();
				if (icon.rect.contains(p))
					return icon;
			}
			return null;
		}

		public void paint(Graphics g) {
			Color foreground = g.getColor();
			g.setColor(comp.getControlColor());
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Icon icon = (Icon) e.nextElement();
				int x = icon.rect.x, y = icon.rect.y;
				int w = icon.rect.width, h = icon.rect.height;
				// The 3D frame extends half a spacing around the icon and is raised while the icon
				// is not pressed.
				g.fill3DRect(
					x - ICON_SPACING / 2,
					y - ICON_SPACING / 2,
					w + ICON_SPACING,
					h + ICON_SPACING,
					!icon.pressed);
				g.drawImage(icon.normal, x, y, comp);
			}
			g.setColor(foreground);
		}
	}

	/**
	 * The default zoom controls: vertical zoom, reset and horizontal zoom.
	 */
	protected static class DefaultZoomControls extends ZoomPanel {

		public DefaultZoomControls(Axis comp) {
			super(comp);
		}

		protected void createIcons() {
			icons.addElement(new Icon(Icon.VZOOM_OUT, images[0]));
			icons.addElement(new Icon(Icon.VZOOM_IN, images[1]));
			icons.addElement(new Icon(Icon.RESET, images[2]));
			icons.addElement(new Icon(Icon.HZOOM_OUT, images[3]));
			icons.addElement(new Icon(Icon.HZOOM_IN, images[4]));
		}

	}

	/**
	* The user controls: grid visibility and units toggle.
	*/
	protected static class DefaultUserControls extends ZoomPanel {
		public DefaultUserControls(Axis comp, boolean show_grid) {
			super(comp);
			setShowGrid(show_grid);
		}

		protected void createIcons() {
			icons.addElement(new Icon(Icon.SHOW_GRID, images[6]));
			icons.addElement(new Icon(Icon.TOGGLE_UNITS_X, images[7]));
		}

		protected void setShowGrid(boolean show_grid) {
			// Element 0 is the grid icon by createIcons' order, and its pressed state mirrors the
			// grid flag.
			icons.elementAt(0).pressed = show_grid;
		}
	}

	/**
	 * The zoom controls shown while a zoom region is selected.
	 */
	protected static class RegionZoomControls extends ZoomPanel {

		public RegionZoomControls(Axis comp) {
			super(comp);
		}

		protected void createIcons() {
			icons.addElement(new Icon(Icon.VZOOM_IN, images[1]));
			icons.addElement(new Icon(Icon.HVZOOM_IN, images[5]));
			icons.addElement(new Icon(Icon.HZOOM_IN, images[4]));
		}

	}

	protected ZoomPanel zoom_controls_panel = null;
	protected ZoomPanel user_controls_panel = null;

	/** The zoom region. */
	protected Rectangle zoom_rect = null;

	static final byte hzoomp_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 65, 8, 10, -47, -79, 112, 53, 65, 69, -117, 42, -116, 90, -57, -117, 65, 69, 16, -43, 39,
		113, 35, 103, 50, -44, -24, -110, 22, 20, 10, 111, 26, -97, 34, 76, -83, 108, -85, -13, -116, 13, 71, -32,
		-63, 48, 102, -69, -117, -15, -88, -12, 0, -105, -114, 37, 38, -22, -88, 70, 51, -109, -49, -19, -122, 77,
		0, 0, 59 };

	static final byte hzoomm_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 60, 8, 10, -47, -79, 112, 53, 65, 69, -117, 42, -116, 90, -57, -117, 1, -57, 125, -110, 40,
		-110, 12, 69, -84, 44, -123, -122, 2, -37, 90, 16, 108, -70, -32, 77, -125, -101, -24, 97, 12, -101, -27, 2,
		12, 18, 61, -88, 98, -122, -88, -108, 92, 28, 80, -121, 51, -12, -39, -19, -106, 9, 0, 59 };

	static final byte reset_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 70, 8, 10, -47, -79, -85, -87, 38, -86, -112, -21, -78, 97, -19, 120, 17, 99, 17, -124, 5,
		78, -63, 88, -107, 21, -24, -88, 2, -85, 1, 87, -70, -34, 109, 100, -57, -8, -52, -120, 43, -39, 73, 18,
		-32, 116, 4, -97, -116, 107, 87, 59, 65, 80, -104, -113, -13, -7, 116, 80, -81, 12, -94, 99, -117, -55, -90,
		64, 51, 95, 54, 1, 0, 59 };

	static final byte vzoomp_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 67, 8, 10, -47, -79, -85, -87, 38, -86, -112, -21, -78, 97, -19, 120, 17, 99, 17, -124, 5,
		78, 65, 71, 118, -96, 83, -111, 112, -87, 1, 87, 42, -60, -21, -52, -40, -81, 92, -99, 15, 94, 78, 39, 9,
		112, 58, -126, 79, -90, -59, -85, -99, 32, 40, -52, -25, 9, -123, 58, -86, -40, 29, 53, -85, -27, 90, 3, 9,
		0, 59 };
	static final byte vzoomm_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 62, 8, 10, -47, -79, -85, -87, 38, -86, -112, -21, -78, 97, -19, 120, 17, -45, 117, -32, 20,
		-116, 35, -24, 84, 68, -21, 86, -32, 117, 10, -18, -85, -103, 40, 25, -50, 104, 41, 5, -100, -47, 39, -93,
		-30, -55, 74, 16, 19, -26, -125, 76, 38, 29, -50, 40, 3, 35, -123, 64, -85, -42, 64, 2, 0, 59 };
	static final byte hvzoomp_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -14, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -128, -128, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16,
		0, 16, 0, 0, 3, 70, 8, 10, -47, -79, -85, -87, 38, -86, -112, -21, -78, 97, -19, 120, 17, 99, 17, -124, 5,
		78, 65, 71, 118, -96, 83, -111, 112, -87, 1, 87, 42, -60, -21, -52, -40, -81, 92, -99, 15, 94, 78, 39, 9,
		112, 58, -126, 79, -90, -59, -85, -99, 32, 40, -52, -25, 9, -123, 58, -86, -40, 93, -48, -63, -59, 104, 103,
		-32, 103, 35, 1, 0, 59 };

	static final byte showgrid_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -95, 0, 0, -64, -64, -64, 0, 0, 0, -1, -1,
		-1, -1, -1, -1, 33, -2, 14, 77, 97, 100, 101, 32, 119, 105, 116, 104, 32, 71, 73, 77, 80, 0, 33, -7, 4, 1,
		0, 0, 3, 0, 44, 0, 0, 0, 0, 16, 0, 16, 0, 0, 2, 50, -100, -113, 121, 18, -56, -34, -124, -100, -76, -114,
		-64, -126, -58, 91, -65, -15, 25, 33, -40, -112, -48, 105, 46, -91, 24, 85, -18, 116, 101, -101, -20, -107,
		-29, 109, -81, 41, -53, -85, 40, 126, 122, 9, 99, 29, 78, 103, -92, 80, 20, 0, 0, 59 };

	static final byte toggle_hunits_gif[] = {71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -95, 0, 0, -1, -1, -1, 0, 0, 0, -128,
		0, 0, -1, -1, -1, 33, -7, 4, 1, 10, 0, 3, 0, 44, 0, 0, 0, 0, 16, 0, 16, 0, 0, 2, 45, -100, -113, 105, -63,
		-19, -66, -128, 12, 18, -48, 9, -94, 30, 116, -85, -113, 60, 98, -112, 92, 85, 69, 42, 38, 10, 114, 103,
		-38, 94, 112, -53, -51, 52, 61, -114, -47, 123, 90, -103, 27, -6, 121, 110, -121, 2, 0, 59 };

	// ================================================ Constructors ==============================================
	/**
	* Creates a horizontal scale using a default range model.
	* @see RangeModel1D
	*/
	public Axis() {
		this(new RangeModel1D(), HORIZONTAL);
	}

	/**
	* Creates a scale with the given orientation using a default range model.
	* @see RangeModel1D
	*/
	public Axis(byte orientation) {
		this(new RangeModel1D(), orientation);
	}

	/**
	* Creates a horizontal scale using the specified range model object.
	* @param range_model the new range model.
	*/
	public Axis(RangeModel1D range_model) {
		this(range_model, HORIZONTAL);
	}

	/**
	* Creates a scale using the specified range model object.
	* @param range_model the new range model.
	* @param orientation the orientation, either HORIZONTAL or VERTICAL.
	*/
	public Axis(RangeModel1D range_model, byte orientation) {
		// setFont runs first because it builds markers_font, which getScaleBounds needs once
		// setShowUserControls calls setBounds.
		setFont(new Font("helvetica", Font.BOLD, 10));
		this.orientation = orientation;
		this.range_model = range_model;
		// scale_model must exist before setShowUserControls and reset, which both use it.
		this.scale_model = new ScaleModel(range_model);
		addMouseListener(new MousePressedHandler(this));

		// Only horizontal axes get zoom and user controls; vertical ones have neither panel.
		if (orientation == HORIZONTAL) {
			if (show_zoom_controls)
				zoom_controls_panel = new DefaultZoomControls(this);
			setShowUserControls(true);
			setDirection(LEFT_TO_RIGHT);
			insets = new Insets(0, 0, MARGIN, 0);
		} else {
			// Direction values 1 and 2 are shared by both orientations, so RIGHT_TO_LEFT is the
			// same value as BOTTOM_TO_TOP.
			setDirection(RIGHT_TO_LEFT);
			insets = new Insets(0, MARGIN, 0, 0);
		}
		// reset runs last so the default configuration is applied to the fully built models.
		reset();
	}

	/**
	 * Gets the default scale configuration.
	 * @return the default scale configuration.
	 */
	public final ScaleConfiguration getDefaultScaleConfiguration() {
		return default_scale_configuration;
	}

	/**
	 * Sets the default scale configuration.
	 * @param configuration the new default scale configuration.
	 */
	public final void setDefaultScaleConfiguration(ScaleConfiguration configuration) {
		// A null configuration is ignored.
		if (configuration == null)
			return;
		default_scale_configuration = configuration;

		// Scroll position and zoom are saved around reset so the view stays where it was under the
		// new configuration.
		int scroll_pos = getScrollPos();
		int zoom_fac = getZoomFactor();
		reset();
		setScroll(this, scroll_pos, zoom_fac);
	}

	/**
	 * Gets a copy of the current scale configuration.
	 * @return a copy of the current scale world.
	 */
	public final ScaleConfiguration getCurrentScaleConfiguration() {
		// A new object is returned, so changing it does not affect the axis.
		ScaleConfiguration d =
			new ScaleConfiguration(
				scale_model.getMinimum(),
				scale_model.getMaximum(),
				scale_model.getScaleMinimum(),
				scale_model.getScaleMaximum(),
				scale_model.getScaleIncrement());
		d.setAdjustMinimum(scale_model.adjustMinimum());
		d.setAdjustMaximum(scale_model.adjustMaximum());
		d.setAdjustScaleMinimum(scale_model.adjustScaleMinimum());
		d.setAdjustScaleMaximum(scale_model.adjustScaleMaximum());
		d.setAdjustScaleIncrement(scale_model.adjustScaleIncrement());
		return d;
	}

	/**
	 * Gets the space reserved around the scale.
	 * @return the space reserved around the scale, in pixels.
	 */
	public final Insets getInsets() {
		Dimension dim = getSize();
		// scale_rect is computed lazily because getInsets may be called before setBounds has built
		// it.
		if (scale_rect == null)
			scale_rect = getScaleBounds(true);
		if (orientation == HORIZONTAL) {
			// The right inset is half the extra width of the extended scale rect, e.g. (30 + 2) /
			// 2 = 16 for a 30-pixel label. The shared insets object is updated and returned, so a
			// caller holding it sees later changes.
			insets.right = (scale_rect.width - dim.width) / 2;
		} else {
			insets.top = (scale_rect.height - dim.height) / 2;
		}
		return insets;
	}

	/**
		 * Returns the range model.
		 */
	public final RangeModel1D getRangeModel1D() {
		return range_model;
	}

	/**
	 * Sets the color to use to draw labels and markers.
	 */
	public void setLabelColor(Color color) {
		labels_color = color;
		repaint();
	}

	/**
	 * Sets the color to use to draw the title.
	 */
	public void setTitleColor(Color color) {
		title_color = color;
		repaint();
	}

	/**
	* Sets the color used to draw the slider region.
	*/
	public void setSliderColor(Color color) {
		slider_color = color;
		repaint();
	}

	/**
	 * Sets the color to use to draw the control buttons.
	 */
	public void setControlColor(Color color) {
		control_color = color;
		repaint();
	}

	/**
	 * Sets the color to use to draw markers.
	 */
	public void setMarkersColor(Color color) {
		markers_color = color;
		repaint();
	}

	/**
	 * Sets the color to use to draw binary markers.
	 */
	public void setBinaryMarkersColor(Color color) {
		binary_markers_color = color;
		repaint();
	}

	/**
	 * Gets the color use to draw the labels and markers.
	 */
	public final Color getLabelColor() {
		return labels_color;
	}

	/**
	 * Gets the color use to draw the title.
	 */
	public final Color getTitleColor() {
		return title_color;
	}

	/**
	 * Gets the color use to draw the slider region.
	 */
	public final Color getSliderColor() {
		return slider_color;
	}

	/**
	 * Gets the color use to draw the control buttons.
	 */
	public final Color getControlColor() {
		return control_color;
	}

	/**
	 * Gets the color use to draw the markers.
	 */
	public final Color getMarkersColor() {
		return markers_color;
	}

	/**
	 * Gets the color use to draw the binary markers.
	 */
	public final Color getBinaryMarkersColor() {
		return binary_markers_color;
	}

	/** Overrides super's setFont(Font) to also store a version of font that is one point larger,
	  * used for markers.
	  */
	public void setFont(Font font) {
		super.setFont(font);
		// Markers use a font one point larger than the component font. The constructor calls this
		// too, so markers_font is set from construction on.
		markers_font = new Font(font.getName(), font.getStyle(), font.getSize() + 1);
	}

	// ======================================= Range Control  ============================================================

	/** Gets the orientation of this.
	  * @see #VERTICAL
	  * @see #HORIZONTAL
	  */
	public final int getOrientation() {
		return orientation;
	}

	/** Gets the direction of this Scale's range model.
	  * @see RangeModel1D#getScrollPos()
	  * @see RangeModel1D#setDirection(int)
	  */
	public final int getDirection() {
		return range_model.getDirection();
	}

	/** Sets the direction of this Scale's range model, repaints if necessary.
	  * @see RangeModel1D#getScrollPos()
	  * @see RangeModel1D#getDirection()
	  * Valid values are LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, and BOTTOM_TO_TOP.
	  */
	public void setDirection(int direction) {
		range_model.setDirection(direction);
		repaint();
	}

	/** Sets a single marker on this scale, repaints if necessary.
	  * @param position the marker location in world space.
	  */
	public synchronized void setMarker(double position) {
		// The list is cleared before adding, so exactly one marker remains.
		markers = null;
		addMarker(position);
	}

	/** Adds a marker to this scale, repaints if necessary.
	  * @param position the marker location in world space.
	  */
	public synchronized void addMarker(double position) {
		// The array grows by copying into a new one, so a paint already holding the old array
		// keeps a consistent one. Duplicates are kept.
		int num_markers = markers == null ? 0 : markers.length;
		double new_markers[] = new double[num_markers + 1];
		if (num_markers > 0)
			System.arraycopy(markers, 0, new_markers, 0, num_markers);
		new_markers[num_markers] = position;
		markers = new_markers;
		repaint();
	}

	/** Removes all normal markers, repaints if necessary.
	  */
	public void removeAllMarkers() {
		markers = null;
		repaint();
	}

	public synchronized void setBinaryMarkerUnits(String units) {
		setBinaryMarkerUnits(units, 1);
	}

	public synchronized void setBinaryMarkerUnits(String units, double factor) {
		binary_markers_units = units;
		binary_markers_factor = factor;
		// A zero factor is replaced by 1, so two-marker labels never collapse to zero.
		if (binary_markers_factor == 0)
			binary_markers_factor = 1;
		// The axis must have a parent here.
		getParent().repaint();
	}

	/** Sets a binary marker on this scale, repaints if necessary.
	  * @param position the marker location in world space.
	  * @param firstMarker true to start a new marker pair with this marker.
	  */
	public synchronized void setBinaryMarker(double position, boolean firstMarker) {
		// At most two positions are held. A non-first marker keeps element 0 and replaces element
		// 1; firstMarker true, or no markers yet, starts over with one.
		if (binary_markers != null && !firstMarker) {
			double temp = binary_markers[0];
			binary_markers = new double[2];
			binary_markers[0] = temp;
			binary_markers[1] = position;
		} else {
			binary_markers = new double[1];
			binary_markers[0] = position;
		}
		// true and false differ, so the property change always fires.
		firePropertyChange("setBinaryMarker", true, false);
		getParent().repaint();
	}

	public double[] getBinaryMarkers() {
		return binary_markers;
	}

	/** Removes all binary markers, repaints if necessary.
	  */
	public void removeAllBinaryMarkers() {
		binary_markers = null;
		// The guard is needed because reset() calls this from the constructor, before the axis has
		// a parent.
		if (getParent() != null)
			getParent().repaint();
	}

	/** Returns the scroll position of this Scale's range model.
	  * @see RangeModel1D#getScrollPos()
	  * @see RangeModel1D#getScrollZoom()
	  */
	protected final synchronized int getScrollPos() {
		return range_model.getScrollPos();
	}

	/** Sets the scroll position of this Scale's range model, repaints if necessary.
	  * @param pos The scroll position.
	  */
	protected final synchronized void setScrollPos(int pos) {
		// The position is compared after setting because the range model may adjust it. An
		// unchanged position means no redraw and no event.
		int old_pos = getScrollPos();
		range_model.setScrollPos(pos);
		if (old_pos == getScrollPos())
			return;

		slider = getSliderRect(false);
		// This draws at once through getGraphics rather than scheduling a repaint.
		drawScale(getGraphics());

		fireScrolled(new AxisEvent(this, 2604));
	}

	/** Moves the scroll position of this Scale's range model by the given amount.
	* @see RangeModel1D#getScrollPos()
	* @see RangeModel1D#getScrollZoom()
	* @param amount The move amount.
	*/
	protected final synchronized void moveSliderBy(int amount) {
		// The step is bracketed by the same two event codes a mouse drag sends on press and
		// release.
		fireScrolled(new AxisEvent(this, 2605));
		setScrollPos(getScrollPos() + amount);
		fireScrolled(new AxisEvent(this, 2606));
	}

	/** Returns the zoom factor as a percentage.
	  * @return The zoom factor of this Scale's range model.
	  */
	public final synchronized int getZoomFactor() {
		return range_model.getScrollZoom();
	}

	/** Sets the zoom factor, repaints if necessary.
	* @param zoom The zoom factor as a percentage.
	* @see RangeModel1D#setScrollZoom(int)
	*/
	public synchronized void setZoomFactor(int zoom) {
		setZoomFactor(this, zoom);
	}

	/** Gets the view region-select rectangle, null if none.
	  * @return The view region-select rectangle, null if none.
	  */
	public synchronized Rectangle getZoomRect() {
		return zoom_rect;
	}

	/** Sets the view region-select rectangle, null if none.
	* @param rect The view region-select rectangle, null if none.
	*/
	public synchronized void setZoomRect(Rectangle rect) {
		// Only horizontal axes have a zoom panel to swap, and the call is a no-op when both the
		// old and new rectangles are null.
		if (orientation != HORIZONTAL)
			return;

		if (rect == null && zoom_rect == null)
			return;
		zoom_rect = rect;
		// The old panel bounds are kept so the repaint also clears it; default controls are 100
		// pixels wide and region controls 60.
		Rectangle clip = zoom_controls_panel.getBounds();

		if (zoom_rect == null)
			zoom_controls_panel = new DefaultZoomControls(this);
		else
			zoom_controls_panel = new RegionZoomControls(this);
		Rectangle r = zoom_controls_panel.getBounds();
		Dimension d = getSize();
		// The panel is anchored to the bottom-right corner, as setBounds does.
		zoom_controls_panel.setLocation(d.width - r.width, d.height - r.height);

		clip = clip.union(r);
		repaint(clip.x, clip.y, clip.width, clip.height);
	}

	/** Zooms the scale to the region represented by rect.
	* @param rect The zoom region.
	*/
	public synchronized void zoomRegion(Rectangle rect) {
		if (rect == null)
			return;

		RangeModel1D.ScrolleeCoords sc = null;
		// Width drives this axis through rect.x, and height drives each auxiliary axis through
		// rect.y. A side of zero or less is left alone, which the single-direction zoom icons rely
		// on.
		if (rect.width > 0) {
			sc = range_model.zoomVtoS(rect.x, rect.width);
			setScroll(this, sc.position, sc.zoom);
		}
		if (rect.height > 0) {
			// Listener lists are cloned before iterating so listeners may add or remove themselves
			// during the calls.
			Vector list = (Vector) axis_listeners.clone();
			for (int i = 0; i < list.size(); i++) {
				Axis a = (Axis) list.elementAt(i);
				sc = a.range_model.zoomVtoS(rect.y, rect.height);
				setScroll(a, sc.position, sc.zoom);
			}
		}
	}

	// ========================================== Axis Component ===================================================
	/** Returns true if the title is shown.
	*/
	public boolean getShowTitle() {
		return show_title;
	}

	/** Sets the visibility of the title and repaints.
	* @param show_title The new value.
	*/
	public void setShowTitle(boolean show_title) {
		this.show_title = show_title;
		repaint();
	}

	/** Returns true if the user control button panel is shown.
	*/
	public boolean getShowUserControls() {
		return show_user_controls;
	}

	/** Sets the visibility of the user control buttons, does not repaint if
	* the new value is the same.
	* @param show_user_controls The new value.
	*/
	public void setShowUserControls(boolean show_user_controls) {
		// An unchanged value returns early. setBounds(getBounds()) re-places the panels for the
		// new setting.
		if (this.show_user_controls == show_user_controls)
			return;
		this.show_user_controls = show_user_controls;
		if (!show_user_controls)
			user_controls_panel = null;
		else
			user_controls_panel = new DefaultUserControls(this, show_grid);
		setBounds(getBounds());
		repaint();
	}

	/** Gets the title axis component string.
	  * @return The title string.
	  */
	public final String getTitle() {
		return title;
	}

	/** Sets the title axis component string.
	* @param title The title string.
	*/
	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	/** Draws or hides the base line in the scale model.
	* @param show_baseline The visibility flag.
	*/
	public void setShowBaseline(boolean show_baseline) {
		this.show_baseline = show_baseline;
		repaint();
	}

	/** Draws or hides the grid in the scale model.
	* @param show_grid The visibility flag.
	*/
	public void setShowGrid(boolean show_grid) {
		if (this.show_grid == show_grid)
			return;
		this.show_grid = show_grid;
		// Only DefaultUserControls is ever stored in user_controls_panel, so the cast holds. With
		// no panel the flag changes without a repaint.
		if (user_controls_panel != null) {
			((DefaultUserControls) user_controls_panel).setShowGrid(show_grid);
			repaint();
		}
	}

	// ========================================== Axis API ===================================================
	/** Sets the scale world, using the world minimum and maximum adjust flags of d.
	  * @param d The new world.
	  */
	public void setWorld(ScaleConfiguration d) {
		removeAllBinaryMarkers();
		// Only the world bits 0x10 and 0x20 change; scale bits already set are kept.
		int flags = scale_model.getAdjustmentFlags();
		System.out.println("Axis.setWorld1: flags=" + flags);
		// 0x10 adjusts the world minimum, 0x20 the world maximum
		if (d.getAdjustMinimum())
			flags |= 0x10;
		else
			flags &= ~0x10;
		if (d.getAdjustMaximum())
			flags |= 0x20;
		else
			flags &= ~0x20;
		scale_model.setAdjustmentFlags(flags);
		// Flags are set before the world so the model applies them to the new limits.
		scale_model.setWorld(d.getMinimum(), d.getMaximum());
		System.out.println("Axis.setWorld2: flags=" + flags);
	}

	/** Sets the scale range. Only parameters for which corresponding adjust
	* flags are set are taken over.
	 * @param xmin Scale axis minimum.
	* @param xmax Scale axis maximum.
	*/
	public void setScale(double xmin, double xmax) {
		removeAllBinaryMarkers();
		// Changes go into the default configuration object itself, so a later reset uses them.
		ScaleConfiguration d = getDefaultScaleConfiguration();
		if (scale_model.adjustScaleMinimum())
			d.setScaleMinimum(xmin);
		if (xmin > -1)
			d.setScaleMinimum(-1);
		if (scale_model.adjustScaleMaximum())
			d.setScaleMaximum(xmax);
		if (xmax < 1)
			d.setScaleMaximum(1);
		scale_model.setScale(d.getScaleMinimum(), d.getScaleMaximum());
		// The scale is re-fitted to the current zoom after the range changes.
		scale_model.adjustScale(range_model.getScrollZoom());
	}

	/** Reset this scale, using default world and flags.
	*/
	public void reset() {
		removeAllBinaryMarkers();
		ScaleConfiguration d = getDefaultScaleConfiguration();
		int flags = 0;
		// Flags start from 0, so every flag is rebuilt from the default configuration.
		scale_model.setWorld(d.getMinimum(), d.getMaximum());
		// Adjustment flags: world min 0x10, world max 0x20, scale min 1, scale max 2, scale increment 4
		if (d.getAdjustMinimum())
			flags |= 0x10;
		if (d.getAdjustMaximum())
			flags |= 0x20;
		if (d.getAdjustScaleMinimum())
			flags |= 1;
		if (d.getAdjustScaleMaximum())
			flags |= 2;
		if (d.getAdjustScaleIncrement())
			flags |= 4;
		scale_model.setAdjustmentFlags(flags);
		// The order is defaults, then resetScale, then adjustScale for the current zoom, since the
		// scale fit depends on the zoom.
		scale_model.setDefaultScale(d.getScaleMinimum(), d.getScaleMaximum(), d.getScaleIncrement());
		scale_model.resetScale();
		scale_model.adjustScale(getZoomFactor());
	}

	/** The TickIterator over the major ticks of the scale model.
	  * @see TickIterator
	  * @return The TickIterator for major ticks.
	  */
	public final TickIterator majorTicks() {
		return scale_model.majorTicks();
	}

	/** The TickIterator over the minor ticks of the scale model.
	  * @see TickIterator
	  * @return The TickIterator for minor ticks.
	  */
	public final TickIterator minorTicks() {
		return scale_model.minorTicks();
	}

	// ================================= Event Listeners =============================================
	/** Adds a scroll and zoom event listener to this Scale.
	  * @param listener The listener to add.
	  */
	public final void addAxisListener(AxisListener listener) {
		// The listener is told which axis it was registered on, by orientation, so one listener
		// can serve both a horizontal and a vertical axis.
		if (orientation == HORIZONTAL)
			listener.setAxisX(this);
		else
			listener.setAxisY(this);
		listeners.addElement(listener);
	}

	/** Removes a scroll listener from this Scale.
	  * @param listener The listener to remove.
	  */
	public final void removeAxisListener(AxisListener listener) {
		listeners.removeElement(listener);
	}

	/** Adds a controls event listener to this Scale.
	  * @param listener The listener to add.
	  */
	public final void addAxisControlsListener(AxisControlsListener listener) {
		// The list is created on first add; remove and the fire methods tolerate null.
		if (controls_listeners == null)
			controls_listeners = new Vector<>();
		controls_listeners.addElement(listener);
	}

	/** Removes a controls event listener from this Scale.
	  * @param listener The listener to remove.
	  */
	public final void removeAxisConstrolsListener(AxisControlsListener listener) {
		if (controls_listeners == null)
			return;
		controls_listeners.removeElement(listener);
	}

	/** Adds an auxilary scale to travel with this scale. The vertical zoom controls
	* of this scale act on the added scale.
	* @param listener The listener to add.
	*/
	public final void addAxisListener(Axis listener) {
		// Auxiliary axes receive this axis' vertical zoom and reset actions.
		axis_listeners.addElement(listener);
	}

	/** Removes an auxilary scale from this scale.
	* @see #addAxisListener(Axis)
	* @param listener The listener to remove.
	*/
	public final void removeAxisListener(Axis listener) {
		axis_listeners.removeElement(listener);
	}

	protected final void fireScrolled(AxisEvent evt) {
		// The list is cloned so listeners may add or remove during dispatch. Horizontal axes call
		// the X methods and vertical ones the Y methods.
		Vector list = (Vector) listeners.clone();
		if (orientation == HORIZONTAL)
			for (int i = 0; i < list.size(); i++)
				((AxisListener) list.elementAt(i)).scrollX(evt);
		else
			for (int i = 0; i < list.size(); i++)
				((AxisListener) list.elementAt(i)).scrollY(evt);
	}

	protected final void fireZoomed(AxisEvent evt) {
		Vector list = (Vector) listeners.clone();
		if (orientation == HORIZONTAL)
			for (int i = 0; i < list.size(); i++)
				((AxisListener) list.elementAt(i)).zoomX(evt);
		else
			for (int i = 0; i < list.size(); i++)
				((AxisListener) list.elementAt(i)).zoomY(evt);
	}

	protected final void fireShowGrid(boolean show_grid) {
		if (controls_listeners == null)
			return;
		Vector list = (Vector) controls_listeners.clone();
		for (int i = 0; i < list.size(); i++)
			((AxisControlsListener) list.elementAt(i)).setShowGrid(show_grid);
	}

	protected final void fireToggleUnitsX() {
		if (controls_listeners == null)
			return;
		Vector list = (Vector) controls_listeners.clone();
		for (int i = 0; i < list.size(); i++)
			((AxisControlsListener) list.elementAt(i)).toggleUnitsX();
	}

	protected final void fireToggleUnitsY() {
		if (controls_listeners == null)
			return;
		Vector list = (Vector) controls_listeners.clone();
		for (int i = 0; i < list.size(); i++)
			((AxisControlsListener) list.elementAt(i)).toggleUnitsY();
	}

	// ================================= Inner Classes ==========================================
	/**
	  * MousePressedHandler implements required MouseEvent processing for this scale.
	  */
	public class MousePressedHandler extends MouseAdapter {
		MouseMotionHandler handler = null;
		Icon icon = null;
		Axis axis = null;

		public MousePressedHandler(Axis axis) {
			this.axis = axis;
		}

		public void mousePressed(MouseEvent e) {
			// The slider takes the press before the icons do. A MouseMotionHandler is attached
			// only for the drag and removed on release.
			if (onSlider(e.getPoint())) {
				handler = new MouseMotionHandler();
				addMouseMotionListener(handler);
				start_pos = e.getPoint();
				fireScrolled(new AxisEvent(this, 2605));
			} else if ((icon = onIcon(e.getPoint())) != null) {
				// The icon is toggled on press for visual feedback; its action runs on release.
				icon.pressed = !icon.pressed;
				repaint();
			}
		}

		/**
		  * Processes mouseReleased events, removes the MouseMotionHandler.
		  */
		public void mouseReleased(MouseEvent e) {
			// A release after a drag ends the drag; otherwise the icon pressed earlier is acted
			// on.
			if (handler != null) {
				fireScrolled(new AxisEvent(this, 2606));
				removeMouseMotionListener(handler);
				handler = null;
				start_pos = null;
			} else if (icon != null) {
				Vector list = null;
				switch (icon.index) {
					// Reset zooms this axis and every auxiliary axis back to 100.
					case Icon.RESET :
						icon.pressed = false;
						setZoomFactor(axis, 100);
						list = (Vector) axis_listeners.clone();
						for (int i = 0; i < list.size(); i++) {
							Axis a = (Axis) list.elementAt(i);
							setZoomFactor(a, 100);
						}
						break;

					case Icon.HZOOM_IN :
						icon.pressed = false;
						// With a region selected, height 0 limits zoomRegion to this axis, and the
						// region is then dropped.
						if (zoom_rect != null) {
							Rectangle r = new Rectangle(zoom_rect);
							r.height = 0;
							zoomRegion(r);
							setZoomRect(null);
						} else
							setZoomFactor(axis, getZoomFactor() * 2);
						break;

					case Icon.HZOOM_OUT :
						icon.pressed = false;
						// Halving uses integer division, so 150 becomes 75; doubling 100 gives
						// 200.
						setZoomFactor(axis, getZoomFactor() / 2);
						break;

					// Vertical icons act only on the auxiliary axes, never on this one.
					case Icon.VZOOM_IN :
						icon.pressed = false;
						if (zoom_rect != null) {
							Rectangle r = new Rectangle(zoom_rect);
							r.width = 0;
							zoomRegion(r);
							setZoomRect(null);
						} else {
							list = (Vector) axis_listeners.clone();
							for (int i = 0; i < list.size(); i++) {
								Axis a = (Axis) list.elementAt(i);
								setZoomFactor(a, a.getZoomFactor() * 2);
							}
						}
						break;

					case Icon.VZOOM_OUT :
						icon.pressed = false;
						list = (Vector) axis_listeners.clone();
						for (int i = 0; i < list.size(); i++) {
							Axis a = (Axis) list.elementAt(i);
							setZoomFactor(a, a.getZoomFactor() / 2);
						}
						break;

					case Icon.HVZOOM_IN :
						icon.pressed = false;
						if (zoom_rect != null) {
							zoomRegion(zoom_rect);
							setZoomRect(null);
						}
						break;

					// The grid icon keeps its toggled state and passes it on; every other icon
					// springs back to unpressed.
					case Icon.SHOW_GRID :
						axis.fireShowGrid(icon.pressed);
						break;

					case Icon.TOGGLE_UNITS_X :
						icon.pressed = false;
						axis.fireToggleUnitsX();
						break;

					case Icon.TOGGLE_UNITS_Y :
						icon.pressed = false;
						axis.fireToggleUnitsY();
						break;
				}
				// This repaints the same area as the frame drawn by ZoomPanel.paint.
				repaint(
					icon.rect.x - ICON_SPACING / 2,
					icon.rect.y - ICON_SPACING / 2,
					icon.rect.width + ICON_SPACING,
					icon.rect.height + ICON_SPACING);
				icon = null;
			}
		}
	}

	/**
	  * MouseMotionHandler implements required MouseMotionEvent processing for the sliding region of this scale.
	  */
	public class MouseMotionHandler extends MouseMotionAdapter {

		public void mouseDragged(MouseEvent e) {
			// Get the distance traveled by the pointer from the start point.
			int new_spos;
			// This is the distance since the last point that changed the scroll.
			if (orientation == HORIZONTAL)
				new_spos = e.getX() - start_pos.x;
			else
				new_spos = e.getY() - start_pos.y;

			// Convert to scroll magnitude.
			new_spos = range_model.sliderVtoS(new_spos);
			// start_pos moves only when the scroll position changes, so small moves accumulate
			// until they amount to a scroll step.
			if (new_spos != range_model.getScrollPos()) {
				start_pos = e.getPoint();
				setScrollPos(new_spos);
			}
		}
	}

	/**
	  * Returns true if the given point is on the sliding region of this scale.
	  */
	protected boolean onSlider(Point p) {
		// Dragging is possible only when the zoom is above 100.
		return contains(p) && slider.contains(p) && range_model.getScrollZoom() > 100;
	}

	/**
	  * Returns the control icon at the given point, null if none.
	  */
	protected Icon onIcon(Point p) {
		Icon icon = null;
		// Zoom controls take precedence over user controls where they overlap.
		if (zoom_controls_panel != null && icon == null)
			icon = zoom_controls_panel.onIcon(p);
		if (user_controls_panel != null && icon == null)
			icon = user_controls_panel.onIcon(p);
		return icon;
	}

	/**
	  * Returns the sliding region in this scale's coordinate (if absolute)
	  * or the scale_rect relative coordinates.
	  * @return The sliding region in this scale's coordinates or scale_rect relative coordinates.
	  */
	protected Rectangle getSliderRect(boolean relative) {
		Rectangle r = new Rectangle();
		// With the baseline shown, the slider starts one pixel down and is 10 pixels high instead
		// of 11.
		if (orientation == HORIZONTAL) {
			r.x = range_model.getSliderPos();
			r.y = show_baseline ? 1 : 0;
			r.width = range_model.getSliderLength();
			r.height = MAJOR_TICK_LENGTH + (show_baseline ? 0 : 1);
		} else {
			// A relative rectangle uses scale_rect's width, the offscreen image; otherwise the
			// component's width is used. The slider is right-aligned at x = width - 11.
			int width = relative ? scale_rect.width : getSize().width;
			r.x = width - MAJOR_TICK_LENGTH - 1;
			r.y = range_model.getSliderPos();
			r.width = MAJOR_TICK_LENGTH + (show_baseline ? 0 : 1);
			r.height = range_model.getSliderLength();
		}
		return r;
	}

	/** Overrides super's setBounds.
		  * @param x The x value.
		  * @param y The y value.
		  * @param width The width value.
		  * @param height The height value.
		  */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// The view length follows the width or height, so the model maps world values to the
		// current size.
		if (orientation == HORIZONTAL)
			scale_model.setView(0, width);
		else
			scale_model.setView(0, height);
		scale_rect = getScaleBounds(true);
		// The image is recreated on every bounds change because its size follows scale_rect.
		scale_image = createImage(scale_rect.width, scale_rect.height);
		slider = getSliderRect(false);
		// The zoom panel goes bottom-right and the user panel bottom-left.
		if (zoom_controls_panel != null) {
			Rectangle r = zoom_controls_panel.getBounds();
			zoom_controls_panel.setLocation(width - r.width, height - r.height);
		}
		if (user_controls_panel != null) {
			Rectangle r = user_controls_panel.getBounds();
			user_controls_panel.setLocation(0, height - r.height);
		}
	}

	/**
	* Sets the zoom factor of the given axis, firing a zoom event and refreshing
	* its parent if the zoom changed.
	* @param zoom The zoom percent.
	* @see RangeModel1D#setScrollZoom(int)
	*/
	protected void setZoomFactor(Axis axis, int zoom) {
		int old = axis.range_model.getScrollZoom();
		axis.range_model.setScrollZoom(zoom);
		// The zoom is compared after setting because the model may change the value. There is no
		// event or refresh when it is unchanged.
		if (old == axis.range_model.getScrollZoom())
			return;

		axis.scale_model.adjustScale(axis.range_model.getScrollZoom());
		axis.fireZoomed(new AxisEvent(axis, 2566));
		axis.slider = axis.getSliderRect(false);
		// The parent is re-laid out and repainted, so the axis needs a parent here.
		axis.getParent().invalidate();
		axis.getParent().validate();
		axis.getParent().repaint();
	}

	/**
		 * Sets the scroll position and zoom factor of the given axis, firing a zoom event
		 * and refreshing its parent if the zoom changed.
		 * @param pos The scroll position.
		 * @param zoom The scroll zoom percent.
		 * @see RangeModel1D#setScroll(int, int)
		 */
	protected void setScroll(Axis axis, int pos, int zoom) {
		int old = axis.range_model.getScrollZoom();
		axis.range_model.setScroll(pos, zoom);
		// Only a zoom change triggers the event and refresh; a new position at the same zoom is
		// stored silently.
		if (old == axis.range_model.getScrollZoom())
			return;

		axis.scale_model.adjustScale(axis.range_model.getScrollZoom());
		axis.fireZoomed(new AxisEvent(axis, 2566));
		axis.slider = axis.getSliderRect(false);
		axis.getParent().invalidate();
		axis.getParent().validate();
		axis.getParent().repaint();
	}

	/**
		 * Returns the bounds of all labels, markers, ticks and slider in this',
		 * coordinates.
		 * @param extended A flag indicating if bounds should include label spacing.
		 * @return The scale bounds.
		 */
	protected Rectangle getScaleBounds(boolean extended) {
		FontMetrics fm = getFontMetrics(markers_font);
		Rectangle rect = new Rectangle();
		Dimension dim = getSize();
		// Labels sit one and a half major ticks out; with MAJOR_TICK_LENGTH 10, tl is 15.
		int tl = 3 * MAJOR_TICK_LENGTH / 2;
		int lw = fm.stringWidth(scale_model.getLongestLabel());
		int lh = fm.getAscent();

		// Horizontal bounds are 15 + ascent + 2 pixels high and as wide as the component. Extended
		// bounds grow by one label plus 2 so the end labels, centred on the first and last ticks,
		// fit; a 30-pixel label gives x -16 and width +32.
		if (orientation == HORIZONTAL) {
			rect.width = dim.width;
			rect.height = tl + lh + 2;
			rect.x = 0;
			rect.y = 0;
			if (extended) {
				rect.x = -lw / 2 - 1;
				rect.width += lw + 2;
			}
		} else {
			// Vertical bounds hug the right edge: the tick area plus the label width. Extended
			// bounds add half an ascent plus 1 above and below.
			rect.width = tl + lw;
			rect.height = dim.height;
			rect.x = dim.width - rect.width;
			rect.y = 0;
			if (extended) {
				rect.y = -lh / 2 - 1;
				rect.height += lh + 2;
			}
		}
		// Bounds are kept at least 2 by 2 so the offscreen image created from them is never empty.
		rect.width = Math.max(rect.width, 2);
		rect.height = Math.max(rect.height, 2);

		return rect;
	}

	/** Overrides super's to return this scale's preferred size.
		  */
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(markers_font);
		Rectangle rect = getScaleBounds(false);
		// The title band is as tall as the title text or the tallest control panel, whichever is
		// more.
		int title_size = show_title ? fm.getHeight() + TITLE_SPACING : 0;
		if (orientation == HORIZONTAL) {
			if (zoom_controls_panel != null) {
				Rectangle r = zoom_controls_panel.getBounds();
				title_size = Math.max(title_size, r.height);
			}
			if (user_controls_panel != null) {
				Rectangle r = user_controls_panel.getBounds();
				title_size = Math.max(title_size, r.height);
			}
			// The length is fixed at 200. The height is (15 + ascent + 2) + the 5-pixel bottom
			// margin + max(title height, 20).
			return new Dimension(200, rect.height + insets.bottom + title_size);
		}
		return new Dimension(rect.width + insets.left + title_size, 200);
	}

	/** Overrides super's paint.
		  */
	public void paint(Graphics g) {
		drawScale(g);
		if (zoom_controls_panel != null)
			zoom_controls_panel.paint(g);
		if (user_controls_panel != null)
			user_controls_panel.paint(g);
		if (show_title)
			drawTitle(g);
	}

	/**
	* Draws the title if any.
	* @param g The graphics context.
	*/
	protected void drawTitle(Graphics g) {
		Dimension d = getSize();
		Color foreground = g.getColor();
		g.setColor(title_color);
		// A horizontal title is centred just above the bottom inset; a vertical one sits at the
		// left inset, centred vertically.
		if (orientation == HORIZONTAL)
			StringRenderer.drawString(this, g, title, d.width / 2, d.height - insets.bottom, 66);
		else
			StringRenderer.drawString(this, g, title, insets.left, d.height / 2, 545);
		g.setColor(foreground);
	}

	/**
	* Draws this' markers.
	* @param g The graphics context.
	*/
	protected void drawMarkers(Graphics g) {
		g.setFont(markers_font);
		if (orientation == HORIZONTAL) {
			int x = 0, xoffset = -scale_rect.x;
			// Marker geometry with MAJOR_TICK_LENGTH 10: the triangle runs from y1 0 to base y2 9,
			// the bracket sits at y4 12 and the label row at y3 15.
			int y1 = 0, y2 = y1 + MAJOR_TICK_LENGTH - 1, y3 = 3 * MAJOR_TICK_LENGTH / 2, y4 = y2 + 3;

			// Draw the binary markers
			int i = 0;
			// Binary triangles are drawn first and regular markers afterwards, so regular markers
			// overlay them where they meet.
			while (binary_markers != null && i < binary_markers.length) {
				x = range_model.transform(binary_markers[i]);
				if (range_model.contains(x)) {
					x += xoffset;
					Polygon poly = new Polygon();
					poly.addPoint(x, y1);
					poly.addPoint(x - MARKER_SIZE / 2, y2);
					poly.addPoint(x + MARKER_SIZE / 2, y2);
					g.setColor(binary_markers_color);
					g.fillPolygon(poly);
					g.setColor(labels_color);
					g.drawPolygon(poly);
				}
				i++;
			}

			if (binary_markers != null) {
				// With one binary marker x2 equals x1, so the bracket and the midpoint collapse
				// onto that marker.
				int x1 = range_model.transform(binary_markers[0]) + xoffset,
					x2 = binary_markers.length == 2 ? (range_model.transform(binary_markers[1]) + xoffset) : x1;
				// The swap makes x1 the left end whatever order the markers were set in.
				if (x2 < x1) {
					x = x1;
					x1 = x2;
					x2 = x;
				}
				x = (x1 + x2) / 2;
				g.setColor(binary_markers_color);
				FontMetrics fm = getFontMetrics(getFont());
				// Bracket lines are clipped to the component's own width, starting at image x
				// xoffset, leaving out the half-label margins at both ends. The previous clip is
				// restored afterwards.
				Rectangle clip = g.getClipBounds();
				g.setClip(xoffset, scale_rect.y, getSize().width, scale_rect.height);

				// x1 line
				g.drawLine(x1, y2 + 1, x1, y4);
				// Each line is drawn twice, one pixel apart, giving a two-pixel stroke.
				g.drawLine(x1 + 1, y2 + 1, x1 + 1, y4);

				// x2 line
				if (binary_markers.length == 2) {
					g.drawLine(x2, y2 + 1, x2, y4);
					g.drawLine(x2 + 1, y2 + 1, x2 + 1, y4);
					g.drawLine(x1, y4, x2, y4);
					g.drawLine(x1, y4 + 1, x2, y4 + 1);
				}

				// x line
				g.drawLine(x, y2 + 3, x, y3 + 2);
				g.drawLine(x + 1, y2 + 3, x + 1, y3 + 2);

				if (clip != null)
					g.setClip(clip.x, clip.y, clip.width, clip.height);
				else
					g.setClip(scale_rect.x, scale_rect.y, scale_rect.width, scale_rect.height);

				// Draw the binary markers label
				if (range_model.contains(x - xoffset)) {
					// This is reached only when the midpoint x lies in the visible range of the
					// range model.
					String label;
					// With two markers the label is their distance times binary_markers_factor; 2
					// and 7 with factor 1000 give 5000. A single marker shows its own position,
					// unscaled and without units.
					if (binary_markers.length == 2)
						label = scale_model.format2(Math.abs(binary_markers[1] - binary_markers[0]) * binary_markers_factor);
					else
						label = scale_model.format2(binary_markers[0]);

					if (binary_markers_units != null && binary_markers.length == 2)
						label += binary_markers_units;

					g.setColor(labels_color);
					StringRenderer.drawImageString(
						this,
						binary_markers_color,
						g,
						label,
						x,
						y3,
						18);
				}
			}

			// Draw the markers
			i = 0;
			while (markers != null && i < markers.length) {
				x = range_model.transform(markers[i]);
				if (range_model.contains(x)) {
					x += xoffset;
					String label = scale_model.format2(markers[i]);
					Polygon poly = new Polygon();
					poly.addPoint(x, y1);
					poly.addPoint(x - MARKER_SIZE / 2, y2);
					poly.addPoint(x + MARKER_SIZE / 2, y2);
					g.setColor(markers_color);
					g.fillPolygon(poly);
					g.setColor(labels_color);
					g.drawPolygon(poly);
					StringRenderer.drawImageString(
						this,
						markers_color,
						g,
						label,
						x,
						y3,
						18);
				}
				i++;
			}
		} else {
			// Vertical axes draw only the regular markers; binary markers are not shown on them.
			int y = 0, yoffset = -scale_rect.y;
			// Triangles point right at the axis edge x1, with their base one tick length in;
			// labels go at x3.
			int x1 = scale_rect.width - 1, x2 = x1 - MAJOR_TICK_LENGTH + 1, x3 = scale_rect.width - 3 * MAJOR_TICK_LENGTH / 2;

			// Draw the markers
			for (int i = 0; markers != null && i < markers.length; i++) {
				y = range_model.transform(markers[i]) + yoffset;
				if (range_model.contains(y)) {
					String label = scale_model.format2(markers[i]);
					Polygon poly = new Polygon();
					poly.addPoint(x1, y);
					poly.addPoint(x2, y - MARKER_SIZE / 2);
					poly.addPoint(x2, y + MARKER_SIZE / 2);
					g.setColor(markers_color);
					g.fillPolygon(poly);
					g.setColor(labels_color);
					g.drawPolygon(poly);
					StringRenderer.drawImageString(this, markers_color, g, label, x3, y, 36);
				}
			}
		}
		g.setFont(getFont());
	}

	/**
		 * Draws the scale, including slider, axis, ticks, labels and markers.
		 * @param gc The graphics context.
		 */
	protected void drawScale(Graphics gc) {
		TickIterator te = null;
		ScaleModel.LabelIterator le = null;
		FontMetrics fm = getFontMetrics(getFont());
		String label;
		int num_labels = 0;
		Rectangle r = null;

		// Everything is drawn into the offscreen scale_image, which is sized to scale_rect, so
		// setBounds must have run first. The image is copied to gc at the end.
		Graphics g = scale_image.getGraphics();
		g.setFont(gc.getFont());
		g.setColor(getBackground());
		g.fillRect(0, 0, scale_rect.width, scale_rect.height);

		if (orientation == HORIZONTAL) {
			// xoffset turns component x into image x. The extended scale_rect starts half a label
			// left of the component origin, so component x 0 lands at -scale_rect.x, e.g. 16 for a
			// 30-pixel label.
			int x = 0, y1 = 0, y2 = 0, y3 = 0, xoffset = -scale_rect.x;

			// The relative slider rectangle is used because the image has scale_rect's size, not
			// the component's.
			r = getSliderRect(true);
			g.setColor(slider_color);
			g.fill3DRect(r.x + xoffset, r.y, r.width, r.height, true);
			g.setColor(gc.getColor());

			if (show_baseline)
				g.drawLine(x + xoffset, y1, r.width, y1);

			y1 = 0;
			y2 = y1 + MAJOR_TICK_LENGTH;
			te = majorTicks();
			while (te.hasMoreElements()) {
				x = te.nextPosition() + xoffset;
				g.drawLine(x, y1, x, y2);
				num_labels++;
			}

			y1 = 0;
			y2 = y1 + MINOR_TICK_LENGTH;
			te = minorTicks();
			while (te.hasMoreElements()) {
				x = te.nextPosition() + xoffset;
				g.drawLine(x, y1, x, y2);
			}

			// Labels
			int lw = 11 * fm.stringWidth(scale_model.getLongestLabel()) / 10;
			// Labels are thinned by powers of two until they fit, and lw adds 10 percent to the
			// widest label. Take 21 major ticks, a 30-pixel label (lw 33) and a 300-pixel scale:
			// 693 > 300 gives step 2 (10 labels, 330), then step 4 (5 labels, 165), so every
			// fourth label is drawn.
			int labels_step = 1;
			int size = num_labels * lw;
			// The loop ends at the latest when num_labels halves down to 0, since size is then 0.
			while (size > scale_rect.width) {
				labels_step *= 2;
				num_labels /= 2;
				size = num_labels * lw;
			}
			labels_step = Math.max(labels_step, 1);

			g.setColor(labels_color);
			y1 = 3 * MAJOR_TICK_LENGTH / 2;
			le = scale_model.labels(labels_step);
			while (le.hasMoreElements()) {
				label = le.nextLabel();
				StringRenderer.drawString(this, g, label, le.getPosition() + xoffset, y1, 18);
			}

			// Markers
			drawMarkers(g);
		} else {
			// A vertical image is right-aligned in the component, and yoffset shifts by half a
			// label height above the origin.
			int x1 = scale_rect.width - 1, x2 = x1, y = 0, yoffset = -scale_rect.y;

			r = getSliderRect(true);
			g.setColor(slider_color);
			g.fill3DRect(r.x, r.y + yoffset, r.width, r.height, true);
			g.setColor(gc.getColor());

			if (show_baseline)
				g.drawLine(x1, yoffset, x1, r.height);

			x1 = scale_rect.width - 1;
			x2 = x1 - MAJOR_TICK_LENGTH;
			te = majorTicks();
			while (te.hasMoreElements()) {
				y = te.nextPosition() + yoffset;
				g.drawLine(x1, y, x2, y);
				num_labels++;
			}

			x1 = scale_rect.width - 1;
			x2 = x1 - MINOR_TICK_LENGTH;
			te = minorTicks();
			while (te.hasMoreElements()) {
				y = te.nextPosition() + yoffset;
				g.drawLine(x1, y, x2, y);
			}

			// Labels
			int lh = 11 * fm.getAscent() / 10;
			// This is the same thinning as the horizontal case, using 110 percent of the font
			// ascent as the room each label needs along the height.
			int labels_step = 1;
			int size = num_labels * lh;
			while (size > scale_rect.height) {
				labels_step *= 2;
				num_labels /= 2;
				size = num_labels * lh;
			}
			labels_step = Math.max(labels_step, 1);

			g.setColor(labels_color);
			x1 = scale_rect.width - 3 * MAJOR_TICK_LENGTH / 2;
			le = scale_model.labels(labels_step);
			while (le.hasMoreElements()) {
				label = le.nextLabel();
				StringRenderer.drawString(this, g, label, x1, le.getPosition() + yoffset, 36);
			}

			// Markers
			drawMarkers(g);
		}
		// The image is copied only inside scale_rect, and the caller's clip is restored so later
		// painting of controls and title is not cut off.
		Rectangle clip = gc.getClipBounds();
		gc.setClip(scale_rect.x, scale_rect.y, scale_rect.width, scale_rect.height);
		gc.drawImage(scale_image, scale_rect.x, scale_rect.y, this);
		if (clip != null)
			gc.setClip(clip.x, clip.y, clip.width, clip.height);

	}

	// ================================ KeyListener ========================================================

	/**
	* Invoked when a key has been pressed.
	*/
	public void keyPressed(KeyEvent evt) {
		int increment = 5;
		int page_size = range_model.getViewSize();
		int delta = 0;

		// Shift and Control are remembered until released. Only Control changes the step, from 5
		// to one view page.
		switch (evt.getKeyCode()) {
			case KeyEvent.VK_SHIFT :
			case KeyEvent.VK_CONTROL :
				key_modifier = evt.getKeyCode();
				break;
		}
		// The last of Shift or Control pressed wins, so pressing Shift after Control brings the
		// step back to 5.
		delta = (key_modifier == KeyEvent.VK_CONTROL ? page_size : increment);

		if (orientation == HORIZONTAL) {

			switch (evt.getKeyCode()) {
				// Escape or Home resets the zoom here and on the auxiliary axes and moves nothing.
				case KeyEvent.VK_ESCAPE : // Reset
				case KeyEvent.VK_HOME : // Reset
					setZoomFactor(this, 100);
					Vector list = (Vector) axis_listeners.clone();
					for (int i = 0; i < list.size(); i++)
						setZoomFactor((Axis) list.elementAt(i), 100);
					delta = 0;
					break;

				case KeyEvent.VK_RIGHT :
					break;

				case KeyEvent.VK_LEFT :
					delta = -delta;
					break;

				default :
					delta = 0;
					break;
			}
		} else {
			// Page keys always move a full page, whatever the modifier.
			switch (evt.getKeyCode()) {
				case KeyEvent.VK_PAGE_UP :
					delta = -page_size;
					break;

				case KeyEvent.VK_PAGE_DOWN :
					delta = page_size;
					break;

				case KeyEvent.VK_DOWN :
					break;

				case KeyEvent.VK_UP :
					delta = -delta;
					break;

				default :
					delta = 0;
					break;
			}
		}
		// Keys not handled above leave delta at 0 and do nothing.
		if (delta != 0)
			moveSliderBy(delta);
	}

	/**
	* Invoked when a key has been released.
	*/
	public void keyReleased(KeyEvent evt) {
		// Releasing either modifier clears it.
		switch (evt.getKeyCode()) {
			case KeyEvent.VK_SHIFT :
			case KeyEvent.VK_CONTROL :
				key_modifier = 0;
				break;
		}
	}

	/**
	* Invoked when a key has been typed.
	*/
	public void keyTyped(KeyEvent e) {
	}
}
