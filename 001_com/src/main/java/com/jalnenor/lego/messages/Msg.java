/*
 * Static message logger: each message at or above write_level goes to standard output with a
 * severity header. Messages above DEBUG are also appended to one shared text area when dialog use
 * is on, and its dialog pops up once the severity reaches show_level. A partial line (newline
 * false) suppresses the header for the text that continues it on standard output. The text area is
 * built lazily inside message, and only while dialog use is on, so messages logged while it is off
 * never reach the dialog.
 */
package com.jalnenor.lego.messages;

import com.jalnenor.lego.graphics.GUI;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;

public class Msg {
    public final static byte DEBUG   =  8;
    public final static byte INFO    =  9;
    public final static byte WARNING = 12;
    public final static byte ERROR   = 13;

    private static boolean header_needed = true;
    /**
     * With 10, INFO (9) is only added to the text area, while WARNING and ERROR also open the
     * dialog.
     */
    public static byte show_level  = 10;
    /**
     * Debug messages with a level below 8 are dropped entirely; e.g. debug(5, s) returns at the
     * first check in message.
     */
    public static byte write_level = 8;
    private static String greeting = "Message Board\n\n";
    private static JTextArea text_area;
    /**
     * Offset where the next appended text starts; it begins just after the greeting, so the
     * greeting itself is never selected.
     */
    private static int msg_start = greeting.length();
    private static JDialog dialog = null;
    private static boolean use_dialog = false;

    private static synchronized void init() {
	if (text_area == null && use_dialog) {
	    text_area = new JTextArea(greeting, 10, 40);
	    text_area.setEditable(false);
	}
    }

    public static synchronized void setGreeting(String g) {
	greeting = g + "\n\n";
	msg_start = greeting.length();
    }

    public static void useDialog(boolean val) { use_dialog = val; }

    public static synchronized void debug(int level, String str) { message((byte) level, str, true); }
    public static synchronized void debug(int level, String str, boolean newline) { message((byte) level, str, newline); }
    public static synchronized void info(String str) { message(INFO, str, true); }
    public static synchronized void info(String str, boolean newline) { message(INFO, str, newline); }
    public static synchronized void warning(String str) { message(WARNING, str, true); }
    public static synchronized void warning(String str, boolean newline) { message(WARNING, str, newline); }
    public static synchronized void error(String str) { message(ERROR, str, true); }
    synchronized public void error(String str, boolean newline) { message(ERROR, str, newline); }

    private static void message(int severe, String info, boolean newline) {
	if (severe < write_level)
	    return;

	init();

	// Levels 10 and 11 match no branch and get no header.
	if (header_needed) {
	    if (severe <= DEBUG)
		System.out.print("DEBUG"+severe+": ");
	    else if (severe == INFO)
		System.out.print("INFO: ");
	    else if (severe == WARNING)
		System.out.print("WARNING: ");
	    else if (severe == ERROR)
		System.out.print("ERROR: ");
	}

	if (newline) {
	    System.out.println(info);
	    header_needed = true;
	} else {
	    System.out.print(info);
	    header_needed = false;
	}

	// Debug output at level 8 or lower never reaches the dialog.
	if (severe > DEBUG)
	    setDialog(severe, info, newline);
    }

    private static void setDialog(int severe, String info, boolean newline) {
	if (!use_dialog)
	    return;
	if (severe <= DEBUG)
	    addMessage("DEBUG"+severe+": ");
	else if (severe == INFO)
	    addMessage("INFO: ");
	else if (severe == WARNING)
	    addMessage("WARNING: ");
	else if (severe == ERROR)
	    addMessage("ERROR: ");

	// Unlike standard output, each dialog entry gets a header and a line break whatever the
	// newline flag says.
	addMessage(info+"\n");
	if (severe >= show_level)
	    showDialog();
    }


    /**
     * Selects the text just appended so the newest text is highlighted; e.g. with the default
     * greeting of 15 characters, appending "INFO: " selects offsets 15 to 21 and moves msg_start
     * to 21.
     */
    private final static void addMessage(String msg) {
	text_area.append(msg);
	int msg_end = msg_start + msg.length();
	text_area.setSelectionStart(msg_start);
	text_area.setSelectionEnd(msg_end);
	msg_start = msg_end;

	text_area.setColumns(40);
    }

    public static void placeDialog(JFrame neighbor, byte where) {
	// The dialog is built only once, with a fresh Frame as owner; a neighbor only moves it next to
	// that window through GUI.locate.
	if (dialog == null) {
	    init();
	    dialog = new MessageDialog(new Frame(), text_area);
	    text_area.setSelectionStart(msg_start);
	}

	if (neighbor != null) {
	    GUI.locate(neighbor, dialog, where);
	}
    }
    public static void showDialog() { 
	placeDialog(null, (byte) 0);
	dialog.setVisible(true); 
    }

}
