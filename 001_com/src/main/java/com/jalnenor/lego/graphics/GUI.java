/*
 * Static helpers that place Swing windows relative to a parent window or the screen, and that
 * build labels, fields, buttons, boxes and menus with the shared look set by the constants here.
 * The locate methods read the screen size from the parent's toolkit and the current bounds of both
 * windows. They hand these to one private routine that picks a side and then clamps the result to
 * the screen. The new window should already have its final size before locate is called, because
 * its current bounds drive the math. The factory methods read the focus and rollover constants, so
 * changing one of them changes every widget built afterwards.
 */
package com.jalnenor.lego.graphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * GUI
 * GUI static helper functions
 **/
public class GUI {
	public final static int FIELD_COL = 3;
	
	public final static int FONT_SIZE = 12;

	/**
	 * Side codes passed as where to locate and switched on in getLoc; any other value sends the
	 * new window to the screen's top-left corner.
	 */
	public final static byte   TOP = 1;
	public final static byte  LEFT = 2;
	public final static byte BOTTOM = 3;
	public final static byte RIGHT = 4;
	
	public final static byte CENTER = 5;
	
	/**
	 * Shared fonts at FONT_SIZE, except the BIG variants fixed at 24 points; the Pln factories
	 * below derive their plain font from each widget's default font rather than using these.
	 */
	public final static Font PLAIN_FONT    = new Font("SansSerif",        Font.PLAIN, FONT_SIZE);
	public final static Font  BOLD_FONT    = new Font("SansSerif",         Font.BOLD, FONT_SIZE);
	public final static Font   BIG_FONT    = new Font("SansSerif",         Font.BOLD,        24);

	public final static Font SERIF_FONT = new Font ("Serif", Font.PLAIN,          FONT_SIZE);
	public final static Font  BOLD_SERIF   = new Font ("Serif",  Font.BOLD,          FONT_SIZE);
	public final static Font   BIG_SERIF   = new Font ("Serif",  Font.BOLD,          24);
	
	public final static Font  PROP_FONT = new Font("Monospaced", Font.PLAIN, FONT_SIZE);
	public final static Font   FAT_PROP = new Font("Monospaced",  Font.BOLD, FONT_SIZE);
	public final static Font   BIG_PROP = new Font("Monospaced",  Font.BOLD,          24);
	
	/**
	 * Passed to setFocusPainted and setRolloverEnabled by every button, check box and radio button
	 * factory, so focus rings and rollover effects are off for all of them.
	 */
	public final static boolean PAINT_FOCUS = false;
	public final static boolean    ROLLOVER = false;
	
	
	/**
	 * Relative folder for icon files; ImageIcon with a String resolves it as a file path against
	 * the working directory, not the classpath.
	 */
	final static String ICON_PATH = "Icons/";
	
	/**
	 * Offsets newFrame from the parent's top-left corner by dx and dy, pulls it back so its right
	 * and bottom edges stay on screen, then clamps x and y to zero, so the top-left wins when the
	 * frame is larger than the screen. Example: screen 1280 wide, parent at x 1100, dx 30 and a
	 * frame 300 wide give 1130, which is moved back to 1280 - 300 = 980.
	 */
	public static void stagger(JFrame parentFrame, JFrame newFrame, int dx, int dy) {
		Dimension screen = parentFrame.getToolkit().getScreenSize();
		
		Point parentLocation = parentFrame.getLocation();
		Point newLocation = new Point(parentLocation.x+dx, parentLocation.y+dy);
		
		Rectangle newBounds = newFrame.getBounds();
		if (newLocation.x+newBounds.width > screen.width)
			newLocation.x = screen.width - newBounds.width;
		if (newLocation.y+newBounds.height > screen.height)
			newLocation.y = screen.height - newBounds.height;
	
		if (newLocation.x < 0)  newLocation.x = 0;
		if (newLocation.y < 0)  newLocation.y = 0;
		
		newFrame.setLocation(newLocation);
	}
	
	/**
	 * The three locate overloads differ only in the window types they accept; each reads the
	 * screen size from the parent's toolkit.
	 */
	public static void locate(JFrame parentFrame, JFrame newFrame, byte where) {
		Dimension screen = parentFrame.getToolkit().getScreenSize();
		
		Rectangle parentBounds = parentFrame.getBounds();
		Rectangle newBounds = newFrame.getBounds();
		
		Point newLocation = getLoc(screen, parentBounds, newBounds, where);
		
		newFrame.setLocation(newLocation);
	}

	public static void locate(JFrame parentFrame, JDialog newDialog, byte where) {
		Dimension screen = parentFrame.getToolkit().getScreenSize();
		
		Rectangle parentBounds = parentFrame.getBounds();
		Rectangle newBounds = newDialog.getBounds();
		
		Point newLocation = getLoc(screen, parentBounds, newBounds, where);
		
		newDialog.setLocation(newLocation);
	}
	
	public static void locate(JDialog parentDialog, JDialog newDialog, byte where) {
		Dimension screen = parentDialog.getToolkit().getScreenSize();
		
		Rectangle parentBounds = parentDialog.getBounds();
		Rectangle newBounds = newDialog.getBounds();
		
		Point newLocation = getLoc(screen, parentBounds, newBounds, where);
		
		newDialog.setLocation(newLocation);
	}
	
	// Places the new bounds on the requested side of the parent, falling back to the opposite side, kept on screen
	private static Point getLoc(Dimension screen, Rectangle parentBounds, Rectangle newBounds, int where) {
		
		Point newLocation = new Point();
		
		// TOP and LEFT try the space before the parent first and fall back to after it, while
		// BOTTOM and RIGHT try after first and fall back to before. When neither fits, TOP and
		// LEFT go to 0 and BOTTOM and RIGHT go to the far screen edge.
		switch (where) {
		case TOP:
			// The test is strictly greater than 0, so a window that would sit exactly at y 0
			// counts as not fitting above. Example: parent y 150 and new height 200 give -50, so
			// it tries below the parent.
			if (parentBounds.y-newBounds.height > 0)
				newLocation.y = parentBounds.y - newBounds.height;
			else if (parentBounds.y + parentBounds.height + newBounds.height < screen.height)
				newLocation.y = parentBounds.y + parentBounds.height;
			else newLocation.y = 0;
			// The cross axis is aligned with the parent's left edge; only the clamp below can
			// shift it.
			newLocation.x = parentBounds.x;
			break;
		case LEFT:
			if (parentBounds.x-newBounds.width > 0)
				newLocation.x = parentBounds.x - newBounds.width;
			else if (parentBounds.x + parentBounds.width + newBounds.width < screen.width)
				newLocation.x = parentBounds.x + parentBounds.width;
			else newLocation.x = 0;
			newLocation.y = parentBounds.y;
			break;
		case BOTTOM:
			// Example: screen 1024 high, parent y 600 and height 300, new height 200: 1100 is not
			// under 1024, so it tries above the parent at 400.
			if (parentBounds.y + parentBounds.height + newBounds.height < screen.height)
				newLocation.y = parentBounds.y + parentBounds.height;
			else if (parentBounds.y-newBounds.height > 0)
				newLocation.y = parentBounds.y - newBounds.height;
			else newLocation.y = screen.height-newBounds.height;
			newLocation.x = parentBounds.x;
			break;
		case RIGHT:
			if (parentBounds.x + parentBounds.width + newBounds.width < screen.width)
				newLocation.x = parentBounds.x + parentBounds.width;
			else if (parentBounds.x-newBounds.width > 0)
				newLocation.x = parentBounds.x - newBounds.width;
			else newLocation.x = screen.width-newBounds.width;
			newLocation.y = parentBounds.y;
			break;
		case CENTER:
			// Integer halves truncate, so odd sizes can land one pixel off center; the clamp below
			// still applies.
			newLocation.x = parentBounds.x + parentBounds.width/2 - newBounds.width/2;
			newLocation.y = parentBounds.y + parentBounds.height/2 - newBounds.height/2;
			break;
		// Unknown codes return the origin at once and skip the clamp below.
		default: newLocation.y = 0;
			 newLocation.x = 0;
			 return newLocation;
		}
		
		// The right and bottom edges are pulled in before the zero checks, so for a window larger
		// than the screen its top-left corner stays visible.
		if (newLocation.x+newBounds.width > screen.width)
			newLocation.x = screen.width - newBounds.width;
		if (newLocation.y+newBounds.height > screen.height)
			newLocation.y = screen.height - newBounds.height;
	
		if (newLocation.x < 0) newLocation.x = 0;
		if (newLocation.y < 0) newLocation.y = 0;
		
		return newLocation;
	}
	
	/* ------------------------------------------------------------------------------------------------------ 
	 * centerOnScreen(JFrame) - centers the given JFrame on the screen
	 * centerOnScreen(JDialog) - centers the given JDialog on the screen
	 * centerOnScreen(Window) - centers the given Window (any JFrame or JDialog, really) on the screen
	 * ------------------------------------------------------------------------------------------------------ */
	
	public static void centerOnScreen(JFrame frame) {
		Dimension screen = frame.getToolkit().getScreenSize();
		
		Dimension size = frame.getSize();
		
		Point newLocation = getCenterLoc(screen, size);
		frame.setLocation(newLocation);
		
	}
	
	public static void centerOnScreen(JDialog dialog) {
		Dimension screen = dialog.getToolkit().getScreenSize();
		
		Dimension size = dialog.getSize();
		
		Point newLocation = getCenterLoc(screen, size);
		
		dialog.setLocation(newLocation);
	}
	
	/**
	 * Calls whose static type is JFrame or JDialog pick the more specific overloads above; this
	 * one covers any other Window with the same result.
	 */
	public static void centerOnScreen(Window window) {
		Dimension screen = window.getToolkit().getScreenSize();
		
		Dimension size = window.getSize();
		
		Point newLocation = getCenterLoc(screen, size);
		
		window.setLocation(newLocation);
	}
	
	/**
	 * Halves the leftover space on each axis and does not clamp, so a window bigger than the
	 * screen gets a negative x or y. Example: screen 1280x800 and window 400x300 give (440, 250).
	 */
	private static Point getCenterLoc(Dimension screen, Dimension size) {
		
		int screenW = screen.width;
		int screenH = screen.height;

		int w = size.width;
		int h = size.height;
		
		Point newLocation = new Point((screenW - w)/2, (screenH - h)/2);
		
		return newLocation;

	}

	/**
	 * Centers within the frame's bounds rather than the screen and does no clamping; a window
	 * larger than the frame ends up above and left of the frame's corner. screenX and screenY are
	 * offsets added to the frame's location below.
	 */
	public static void centerWindowOnFrame(Frame frame, Window window) {

		Dimension frameSize = frame.getSize();
		Dimension windowSize = window.getSize();

		Point frameLoc = frame.getLocation();

		int screenX = (frameSize.width - windowSize.width) / 2;
		int screenY = (frameSize.height - windowSize.height) / 2;

		window.setLocation(frameLoc.x + screenX, frameLoc.y + screenY);

	}
	
	public static JLabel newBldJLabel() {		return newBldJLabel("", SwingConstants.LEFT); }
	
	public static JLabel newBldJLabel(String title) {	return newBldJLabel(title, SwingConstants.LEFT); }
	
	/**
	 * Keeps the look-and-feel default font; only the text and horizontal alignment are set.
	 */
	public static JLabel newBldJLabel(String title, int alignment) {
		JLabel label = new JLabel(title, alignment);
		
		return label;
	}
	
	public static JLabel newPlnJLabel() {             	return newPlnJLabel("",    SwingConstants.LEFT); }
	
	public static JLabel newPlnJLabel(String title) { 	return newPlnJLabel(title, SwingConstants.LEFT); }

	/**
	 * Copies the default font's family and size with the PLAIN style, so the label follows the
	 * look and feel without bold; the other Pln factories repeat these three steps.
	 */
	public static JLabel newPlnJLabel(String title, int alignment) {
		JLabel label = new JLabel(title, alignment);
		
		Font defaultFont = label.getFont();
		Font plainFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
		label.setFont(plainFont);
		
		return label;
	}
	
	public static JLabel newImgJLabel(String name) {
		// The name is lowercased before the path is built, so a name of Save loads Icons/save.gif.
		String upperName = name.toLowerCase();
		ImageIcon icon = new ImageIcon(ICON_PATH+upperName+".gif");
		JLabel label = new JLabel(icon);
		
		return label;
	}
	
	public static JTextField newPlnJTextField() {	JTextField textField = new JTextField();  return textField; } 
	public static JTextField newPlnJTextField(String contents) {	JTextField textField = new JTextField(contents);  return textField; } 
	public static JTextField newPlnJTextField(int columns) {	JTextField textField = new JTextField(columns);  return textField; }
	public static JTextField newPlnJTextField(String contents, int columns) {	JTextField textField = new JTextField(contents, columns);  return textField; }

	public static JPanel newBorderedJPanel(String title) {
		
		JPanel panel = new JPanel();
		
		// createTitledBorder returns a TitledBorder, which the cast below depends on; the title is
		// then placed on the top line and left-justified.
		panel.setBorder(BorderFactory.createTitledBorder(title));
		
		TitledBorder border = (TitledBorder)panel.getBorder();
		border.setTitlePosition(TitledBorder.TOP);
		border.setTitleJustification(TitledBorder.LEFT);
	
		return panel;
	}
	
	public static JButton newBldJButton()  { return newBldJButton("", true); }
	
	public static JButton newBldJButton(String title) { return newBldJButton(title, true); }
	
	/**
	 * The title-only and no-argument overloads pass true here, and the no-argument one passes an
	 * empty title.
	 */
	public static JButton newBldJButton(String title, boolean enabled) {
		JButton button = new JButton(title);

		button.setEnabled(enabled);
		button.setFocusPainted(PAINT_FOCUS);
		button.setRolloverEnabled(ROLLOVER);
		
		return button;
	}
	
	/**
	 * Has no text of its own, for use beside a separate label.
	 */
	public static JCheckBox newJCheckBox() {
		JCheckBox checkBox = new JCheckBox();
		checkBox.setFocusPainted(PAINT_FOCUS);
		checkBox.setRolloverEnabled(ROLLOVER);
		
		return checkBox;
	}

	public static JCheckBox newBldJCheckBox(String title) {
		JCheckBox checkBox = new JCheckBox(title);
		
		checkBox.setFocusPainted(PAINT_FOCUS);
		checkBox.setRolloverEnabled(ROLLOVER);
		
		return checkBox;
	}
	
	public static JCheckBox newPlnJCheckBox(String title) {
		JCheckBox checkBox = new JCheckBox(title);
		Font defaultFont = checkBox.getFont();
		Font plainFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
		checkBox.setFont(plainFont);
		
		checkBox.setFocusPainted(PAINT_FOCUS);
		checkBox.setRolloverEnabled(ROLLOVER);
		
		return checkBox;
	}

	public static JRadioButton newBldJRadioButton(String title) {
		JRadioButton radioButton = new JRadioButton(title);
		
		radioButton.setFocusPainted(PAINT_FOCUS);
		radioButton.setRolloverEnabled(ROLLOVER);
		
		return radioButton;
	}

	public static JRadioButton newPlnJRadioButton(String title) {
		JRadioButton radioButton = new JRadioButton(title);
		Font defaultFont = radioButton.getFont();
		Font plainFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
		radioButton.setFont(plainFont);
		
		radioButton.setFocusPainted(PAINT_FOCUS);
		radioButton.setRolloverEnabled(ROLLOVER);
		
		return radioButton;
	}

	/**
	 * The icon name doubles as the tooltip text unless a tipName is given; the tooltip keeps the
	 * caller's case, while the file name is lowercased.
	 */
	public static JButton newImgJButton(String name) { return newImgJButton(name, name, true); }

	public static JButton newImgJButton(String name, boolean enabled) { return newImgJButton(name, name, enabled); }
	
	public static JButton newImgJButton(String name, String tipName) { return newImgJButton(name, tipName, true); }
	
	public static JButton newImgJButton(String name, String tipName, boolean enabled) {
		String upperName = name.toLowerCase();
		ImageIcon icon = new ImageIcon(ICON_PATH+upperName+".gif");
		
		JButton button = new JButton(icon);
		button.setToolTipText(tipName);
		button.setEnabled(enabled);
		button.setFocusPainted(PAINT_FOCUS);
		button.setRolloverEnabled(ROLLOVER);
		
		return button;
	}
	
	public static JToggleButton newImgJToggleButton(String name, boolean withTips) { return newImgJToggleButton(name, withTips, true); }
	
	public static JToggleButton newImgJToggleButton(String name, boolean withTips, boolean enabled) {
		String upperName = name.toLowerCase();
		ImageIcon icon = new ImageIcon(ICON_PATH+upperName+".gif");
		
		JToggleButton button = new JToggleButton(icon);
		// The tooltip is the name as passed, before lowercasing, and is set only when withTips is
		// true.
		if (withTips)  button.setToolTipText(name);
		button.setEnabled(enabled);
		button.setFocusPainted(PAINT_FOCUS);
		button.setRolloverEnabled(ROLLOVER);
		
		return button;
	}
	
	/**
	 * Uses the same plain-font derivation as newPlnJLabel; the Bld combo box, tabbed pane and menu
	 * factories leave the default font untouched.
	 */
	public static JComboBox<String> newPlnJComboBox() {
		JComboBox<String> comboBox = new JComboBox<>();
		Font defaultFont = comboBox.getFont();
		Font plainFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
		comboBox.setFont(plainFont);
		
		return comboBox;
	} 
	
	/**
	 * The combo box is filled from the array's elements, with the first one selected when the
	 * array is not empty.
	 */
	public static JComboBox<String> newPlnJComboBox(String[] array) {
		JComboBox<String> comboBox = new JComboBox<>(array);
		Font defaultFont = comboBox.getFont();
		Font plainFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
		comboBox.setFont(plainFont);
			
		return comboBox;
	}

	public static JComboBox<String> newBldJComboBox() {
		JComboBox<String> comboBox = new JComboBox<>();
		
		return comboBox;
	} 
	
	public static JComboBox<String> newBldJComboBox(String[] array) {
		JComboBox<String> comboBox = new JComboBox<>(array);
			
		return comboBox;
	}


	public static JTabbedPane newBldJTabbedPane() {
		JTabbedPane tabbedPane = new JTabbedPane();
		
		return tabbedPane;
	}

	/**
	 * align is handed to JTabbedPane as the tab placement, which must be one of the TOP, BOTTOM,
	 * LEFT or RIGHT constants.
	 */
	public static JTabbedPane newBldJTabbedPane(int align) {
		JTabbedPane tabbedPane = new JTabbedPane(align);
		
		return tabbedPane;
	}

	public static JMenu newBldJMenu(String title) {
		
		JMenu menu = new JMenu(title);
		
		return menu;
	}
	
	public static JMenuItem newBldJMenuItem(String title) {
		
		JMenuItem menuItem = new JMenuItem(title);
		
		return menuItem;
	}
	
	/**
	 * The defaults give a label 100 by 25 and, through the next overload, a field 100 wide.
	 */
	public static Box createBox(String labelString, JComponent field) {	return createBox(labelString, field, 100, 25); }
	
	public static Box createBox(String labelString, JComponent field, int labelWidth, int labelHeight) {
		return createBox(labelString, field, labelWidth, labelHeight, labelWidth);
	}

	/**
	 * Lays out a right-aligned label, a fixed 10-pixel gap and the field in one row. The field
	 * takes labelHeight as its height so the two line up, and any preferred size it had before is
	 * overwritten.
	 */
	public static Box createBox(String labelString, JComponent field, int labelWidth, int labelHeight, int fieldWidth) {
		JLabel label = new JLabel(labelString, SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(labelWidth, labelHeight));
		
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(label);
		box.add(Box.createHorizontalStrut(10));
		field.setPreferredSize(new Dimension(fieldWidth, labelHeight));
		box.add(field);
		
		return box;
	}
}
