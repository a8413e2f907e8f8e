/*
 * Shows a message in a TempDialog1 and, given a positive duration in milliseconds, hides it again
 * from this object's own thread after sleeping that long; otherwise the dialog stays up until hide
 * is called.
 */
package com.jalnenor.lego.messages;

import java.awt.Frame;

import javax.swing.JDialog;

public class InstantMessage extends Thread {
    private Frame frame;
    private String message;
    private TempDialog1 spd = null;
    private int duration = 0;

    public InstantMessage(Frame frame, String message) {
	this.frame = frame;
	this.message = message;
	spd = new TempDialog1(frame,message);
    }

    public void hide() {
	spd.setVisible(false);
    }

    public void show() { 
	show(0);
    }

    public void show(int duration) { 
	this.duration = duration;
	spd.setVisible(true);
	// A Thread can be started only once, so a second timed show on the same instance throws
	// IllegalThreadStateException.
	if (duration > 0)
	    start();
    }

    public void run() {
	if (duration > 0) {
	    try {
		sleep(duration);
	    } catch (InterruptedException e) {}
	    spd.setVisible(false);
	}
    }

    public JDialog getDialog() { return spd; }
    public void setMessage(String message) { spd.setMessage(message); }
}
