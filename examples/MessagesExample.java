/*
 * Opens a small frame, fills the Msg message board with a greeting, an info line and a warning,
 * places the board at the frame and shows it. It then shows an InstantMessage owned by the same
 * frame.
 */
package examples;

import com.jalnenor.lego.messages.InstantMessage;
import com.jalnenor.lego.messages.Msg;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Example: the message board of Msg, and an InstantMessage that closes itself after three seconds.
 */
public class MessagesExample {

	public static void main(String[] args) {
		JFrame frame = new JFrame("Messages example");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new JLabel("  The message board and an instant message are open.  "));
		frame.pack();
		frame.setVisible(true);

		Msg.useDialog(true);
		Msg.setGreeting("MnDB message board");
		Msg.info("Library 'test' opened.");
		Msg.warning("2 records without a structure.");
		Msg.placeDialog(frame, (byte) 0);
		Msg.showDialog();

		// Created after the board is shown and owned by the same frame; 3000 is the time in
		// milliseconds behind the three seconds named above.
		new InstantMessage(frame, "Search finished: 3 hits").show(3000);
	}
}
