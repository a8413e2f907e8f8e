/*
 * Drives MnAdmin inside this JVM for tests that run it as a child program: main starts the admin
 * window, then each argument becomes one action on the showing components, found by walking every
 * visible window's component tree through allShowing. Steps that change Swing state run on the
 * event thread through invokeAndWait. open clicks through invokeLater instead, because that click
 * stays blocked while its modal dialog is showing; closeMessage then polls for the new dialog from
 * the calling thread. Any failure is printed to standard output, which the tests read, and the JVM
 * always exits at the end.
 */
package com.galmevik.mndb.server;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.galmevik.mndb.common.MnUser;

/**
 * Starts MnAdmin in this JVM and works its windows as a user does, one step per argument:
 * set:Label=value (the field in the row of that label), print:Label, click:Button (no dialog
 * follows), open:Button (a dialog follows: a message is printed as "MESSAGE: text" and closed),
 * cell:name:column=value (the user table, "new" for the last row), role:name=ROLE,
 * select:name and rows (prints "ROW: name role description" per user).
 */
public class MnAdminDriver {

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		System.out.flush();
		// the window and a modal dialog left open would keep the JVM alive
		System.exit(0);
	}

	static void run(String[] args) throws Exception {
		MnAdmin.main(new String[0]);
		for (String step : args) {
			// Split at the first colon only, so a value may itself hold colons; a step without a
			// colon, such as rows, gets an empty argument.
			String[] kv = step.split(":", 2);
			String arg = kv.length > 1 ? kv[1] : "";
			switch (kv[0]) {
				case "set":
					// Split at the first '=': 'set:Database Name=nofolder' puts nofolder into the
					// field in the row of the label 'Database Name'.
					String[] lv = arg.split("=", 2);
					SwingUtilities.invokeAndWait(() -> ((JTextComponent) field(lv[0])).setText(lv[1]));
					break;
				case "print":
					System.out.println("FIELD " + arg + "=" + ((JTextComponent) field(arg)).getText());
					break;
				case "click":
					SwingUtilities.invokeAndWait(() -> button(arg).doClick());
					break;
				case "open":
					// The dialogs already showing are noted before the click, so closeMessage can
					// tell the new one from those already open, such as the users dialog.
					List<Window> before = visibleDialogs();
					SwingUtilities.invokeLater(() -> button(arg).doClick());
					closeMessage(before);
					break;
				case "cell":
				case "role":
					String[] cv = arg.split("=", 2);
					// 'cell:Alice:1=pw' gives rc = [Alice, 1] and the value pw for column 1; a
					// role step uses only rc[0] and writes the Role constant named by the value
					// into column 2, so the value must be a Role name such as EDITOR.
					String[] rc = cv[0].split(":");
					SwingUtilities.invokeAndWait(() -> {
						JTable table = table();
						int row = row(table, rc[0]);
						if (kv[0].equals("role")) {
							table.getModel().setValueAt(MnUser.Role.valueOf(cv[1]), row, 2);
						} else {
							table.getModel().setValueAt(cv[1], row, Integer.parseInt(rc[1]));
						}
					});
					break;
				case "select":
					SwingUtilities.invokeAndWait(() -> {
						JTable table = table();
						int row = row(table, arg);
						table.setRowSelectionInterval(row, row);
					});
					break;
				case "rows":
					SwingUtilities.invokeAndWait(() -> {
						JTable table = table();
						for (int r = 0; r < table.getRowCount(); r++) {
							System.out.println("ROW: " + table.getValueAt(r, 0) + " " + ((MnUser.Role) table.getValueAt(r, 2)).name()
									+ " " + table.getValueAt(r, 4));
						}
					});
					break;
				default:
					throw new IllegalArgumentException(step);
			}
		}
	}

	/**
	 * Depth first, each parent before its children, appending to the given list and returning that
	 * same list.
	 */
	static List<Component> all(Container c, List<Component> found) {
		for (Component child : c.getComponents()) {
			found.add(child);
			if (child instanceof Container) {
				all((Container) child, found);
			}
		}
		return found;
	}

	static List<Component> allShowing() {
		List<Component> found = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				all(w, found);
			}
		}
		return found;
	}

	static List<Window> visibleDialogs() {
		List<Window> dialogs = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				dialogs.add(w);
			}
		}
		return dialogs;
	}

	static AbstractButton button(String text) {
		// The reduce keeps the last match in walk order, so when several showing windows have a
		// button with that text, the one met last is clicked.
		return (AbstractButton) allShowing().stream()
				.filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				.reduce((a, b) -> b).orElseThrow(() -> new IllegalStateException("no button " + text));
	}

	/** The field in the same layout row as the label. */
	static Component field(String label) {
		// Uses the first showing JLabel with exactly that text and returns the first other
		// component of its parent with the same gridy; the parent must use GridBagLayout or the
		// cast fails.
		for (Component c : allShowing()) {
			if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
				GridBagLayout layout = (GridBagLayout) c.getParent().getLayout();
				int row = layout.getConstraints(c).gridy;
				for (Component f : c.getParent().getComponents()) {
					if (f != c && layout.getConstraints(f).gridy == row) {
						return f;
					}
				}
			}
		}
		throw new IllegalStateException("no field " + label);
	}

	static JTable table() {
		// The first JTable found in any showing window; with none the orElseThrow ends the run.
		return (JTable) allShowing().stream().filter(c -> c instanceof JTable).findFirst().orElseThrow();
	}

	static int row(JTable table, String name) {
		if (name.equals("new")) {
			// 'new' means the last row, where the row from a just-clicked Add User is taken to be.
			return table.getRowCount() - 1;
		}
		for (int r = 0; r < table.getRowCount(); r++) {
			if (name.equals(table.getValueAt(r, 0))) {
				return r;
			}
		}
		throw new IllegalStateException("no user " + name);
	}

	/** Waits for a dialog that was not showing before; prints and closes it if it is a message. */
	static void closeMessage(List<Window> before) throws Exception {
		// Polls every 50 ms, at most 200 times, so about ten seconds pass before giving up.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			for (Window w : visibleDialogs()) {
				// The first showing dialog not in the before list is taken as the one the click
				// opened; it is disposed only when it holds a JOptionPane, and either way the wait
				// ends.
				if (before.contains(w)) {
					continue;
				}
				JOptionPane pane = (JOptionPane) all((Container) w, new ArrayList<>()).stream()
						.filter(c -> c instanceof JOptionPane).findFirst().orElse(null);
				if (pane != null) {
					System.out.println("MESSAGE: " + pane.getMessage());
					SwingUtilities.invokeAndWait(w::dispose);
				}
				return;
			}
			// Fewer dialogs than before means the click closed one, such as the dialog its own
			// button sits in, so no new dialog is awaited.
			if (visibleDialogs().size() < before.size()) {
				return;
			}
		}
		throw new IllegalStateException("no dialog");
	}
}
