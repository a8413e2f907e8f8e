/*
 * Builds a dialog titled like its parent frame that holds the message in an AWT label on a light
 * grey background, sized to fit and centered on screen; setMessage changes only the label text and
 * does not resize the dialog.
 */
package com.jalnenor.lego.messages;

import com.jalnenor.lego.graphics.GUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;

import javax.swing.JDialog;

class TempDialog1 extends JDialog {

    static final long serialVersionUID = 3865352862290175438L;
    
    protected String message;
    Dimension size;
    int font_height;

    private Label label;
    
    public TempDialog1(Frame parent, String message) {
	super(parent, parent.getTitle());
	this.message = message;

	label = new Label(message);
	this.getContentPane().add(label);
	label.setBackground(new Color(228,230,232));

	pack();
	GUI.centerOnScreen(this);
    }

    public void setMessage(String message) {
	label.setText(message);
    }
}
