/*
 * Puts a caller-supplied text area into a scroll pane that fills a dialog; closing the window only
 * hides it, so the same dialog and its text can be shown again later.
 */
package com.jalnenor.lego.messages;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

class MessageDialog extends JDialog {

    static final long serialVersionUID = 2327282643969226978L;


    public MessageDialog(Frame frame, JTextArea text_area) {
	super(frame, "Message Dialog");
	setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

	JScrollPane pane = new JScrollPane(text_area);
	getContentPane().add(pane, BorderLayout.CENTER);
	pack();
    }
}
