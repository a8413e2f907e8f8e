/*
 * Shows a modal dialog that lists the users of the system library database in a JTable and lets
 * the operator add, delete and edit rows in memory before writing them back in one block. show
 * stores the server configuration and calls refresh, which opens a connection, applies patches for
 * mn_product, loads the users into user_table_model and resizes the table. The update button
 * rejects duplicate names, then rereads the users to detect changes made elsewhere since the last
 * load, and only then saves the inserts, updates and deletes the model has collected. Each button
 * handler calls finishEditing first so that a value still in a cell editor reaches the model.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.DbParams;
import com.galmevik.mndb.server.db.SystemLibrary;
import com.galmevik.mndb.server.db.SystemLibraryPatches;
import com.jalnenor.lego.graphics.GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class that allows to add (insert) users in the 'users' table of the System Library database.
 * A user list is loaded from the database and can be extended interactively before saving.
 * The user list is displayed in a JTable, new records are added to the table model in main memory 
 * and finally synchronized with the database on user request.
 *
 */
public class MnAdminUserDialog extends JDialog {
	
	static final long serialVersionUID = 5368730972815625876L;

	/**
	 * Static, so every dialog shares it; refresh passes it to SystemLibraryPatches on each load.
	 */
	public static MnProductVersion mn_product;
	
	private UserTableModel user_table_model; 
    private JTable user_table;
    private JScrollPane scroll_pane;

    // Combobox used as the cell editor of the role column
    private final JComboBox<MnUser.Role> role_box = new JComboBox<MnUser.Role>(MnUser.Role.values()); 

	/**
	 * Set by show and read by refresh and updateDbUserTable to build the database parameters; it
	 * stays null until show is called.
	 */
	MnServerConfig mn_config = null;

    private static final Logger logger = LogManager.getLogger(MnAdminUserDialog.class.getSimpleName());
	
	/**
	 * The panels are built before setPreferredSize runs, because that method reads
	 * user_table_model, user_table and scroll_pane, which createJTable creates.
	 */
	public MnAdminUserDialog(Frame owner, String title) {
		super(owner, title, true);
        
		getContentPane().add(createMainPanel(), BorderLayout.CENTER);
		getContentPane().add(createCommandPanel(), BorderLayout.SOUTH);
	    
	    // Closing the window only commits a pending cell edit; hiding is left to the dialog's
	    // default close operation.
	    addWindowListener(new WindowAdapter() {
	    	@Override
	    	public void windowClosing(WindowEvent e) {
	            System.out.println("Window Closing");
	            MnAdminUserDialog.this.finishEditing();
	    	}
		});

		// Forced sizing for the still empty model, so the first pack gets a 900 pixel wide
		// viewport.
		setPreferredSize(true);
		GUI.centerWindowOnFrame(owner, this);
		pack();
	}
	
	/**
	 * Sets mn_config and loads the list before setVisible, which blocks because the dialog is
	 * modal.
	 */
	public void show(MnServerConfig cfg) {
		mn_config = cfg;
		refresh();
		super.setVisible(true);
	}

	private void refresh() {
		try {
			// A new connection is opened for each load and closed once the users are read; on
			// SQLException the error is only logged and the table keeps its previous rows.
			Db db = Db.createInstance("admin", DbParams.getDbParamsFromConfig(mn_config));
			SystemLibraryPatches.addServerToDatabaseAndUpdate(db, mn_product);
			java.util.List<MnUser> users = SystemLibrary.getUsers(db);
			if (db != null) {
				db.close();
			}
			user_table_model.setData(users);
			setPreferredSize(true);
		} catch (SQLException e) {
            logger.error(e);
		}
	}
    
    private JPanel createCommandPanel() {
        JButton refresh_button = new JButton("Refresh");
        refresh_button.addActionListener(e -> {
            finishEditing();
            refresh();
        });
        
        JButton ok_button = new JButton("Update User Database");
        // The dialog closes only when validation and the save both succeed; on any failure it
        // stays open with the edits kept.
        ok_button.addActionListener(e -> {
            finishEditing();
			boolean ok = updateDbUserTable();
			if (ok) {
				setVisible(false);
			}
        });
        
        JButton cancel_button = new JButton("Cancel");
        cancel_button.addActionListener(e -> {
            finishEditing();
            setVisible(false);
        });
        
        JPanel command_panel = new JPanel(new GridLayout(1, 0, 5, 5));
        command_panel.setBorder(BorderFactory.createEmptyBorder(15, 0, 5, 0));
        command_panel.add(refresh_button);
        command_panel.add(ok_button);
        command_panel.add(cancel_button);
        return command_panel;
    }   
    
	private JPanel createMainPanel() {
		JPanel main_panel = new JPanel(new BorderLayout());
		main_panel.setBorder(BorderFactory.createEtchedBorder());
		main_panel.add(createJTable(), BorderLayout.CENTER);
		main_panel.add(createRest(), BorderLayout.SOUTH);
		return main_panel;
	}
	
    private JComponent createJTable() {
        user_table_model = new UserTableModel();
        user_table = new JTable(user_table_model);
        
        // Column 2 holds the role, so editing it opens a combo box of all MnUser.Role values
        // instead of a text field.
        TableColumn role_column = user_table.getColumnModel().getColumn(2);
        role_column.setCellEditor(new DefaultCellEditor(role_box));
 
        scroll_pane = new JScrollPane(user_table);
        scroll_pane.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        // This etched border replaces the empty border set on the line above.
        scroll_pane.setBorder(BorderFactory.createEtchedBorder());
        
        // Preferred widths for columns 0 to 6; the model must supply at least seven columns for
        // these calls.
        TableColumnModel cm = user_table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(70);
        cm.getColumn(1).setPreferredWidth(70);
        cm.getColumn(2).setPreferredWidth(100);
        cm.getColumn(3).setPreferredWidth(70);
        cm.getColumn(4).setPreferredWidth(160);
        cm.getColumn(5).setPreferredWidth(130);
        cm.getColumn(6).setPreferredWidth(130);
        // Three extra pixels per row, which setPreferredSize then uses in its height calculation.
        user_table.setRowHeight(user_table.getRowHeight() + 3);
                
        return scroll_pane;
    }
    
	private JComponent createRest() {
		JPanel rest_panel = new JPanel(new BorderLayout());
		rest_panel.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
		
        JButton add_button = new JButton("Add User");
        add_button.addActionListener(e -> {
        	finishEditing();
			System.out.println("addUser");
        	addUser();
		});
        
        JButton delete_button = new JButton("Delete Selected Users");
        delete_button.addActionListener(e -> {
        	finishEditing();
        	System.out.println("deleteUser");
            deleteUsers(user_table.getSelectedRows());
        });    
        
        rest_panel.add(add_button, BorderLayout.WEST);
        rest_panel.add(delete_button, BorderLayout.EAST);
        return rest_panel;
    }
	  
    /**
     * Appends a row, grows the viewport only if the non-forced rule in setPreferredSize allows it,
     * then scrolls so the new last row is shown.
     */
    private void addUser() {
    	user_table_model.addUser();
    	setPreferredSize(false);
        // make it visible
        int row_index = user_table_model.getRowCount() - 1;
        Rectangle rect = user_table.getCellRect(row_index, 0, true);
        user_table.scrollRectToVisible(rect);
	}
       
    /**
     * Removes from the highest index down: JTable returns selected rows in ascending order, so
     * deleting row 2 before row 5 would shift row 5 to index 4 and remove the wrong user.
     */
    private void deleteUsers(int [] indices) {
        for (int i = indices.length - 1; i >= 0; i--) {
            user_table_model.deleteUser(indices[i]); 
        }
    }
	
    private boolean updateDbUserTable() {
        List<MnUser> users = user_table_model.getData();
        for (MnUser user : users) {
        	System.out.println(user); 
        }
        
		// Each name is compared with every later name and appended once per position that has a
		// later copy, so names a, b, a, a yield "a a " because both index 0 and index 2 find a
		// match.
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < users.size() - 1; i++) {
			String name = users.get(i).getName();
			for (int j = i + 1; j < users.size(); j++) {
				String test_name = users.get(j).getName();
				if (name.equals(test_name)) {
					buf.append(name).append(" ");
					break;
				}
			}
		}
		
		if (buf.length() != 0) {
			String msg = "Duplicate Usernames: " + buf.toString();
            JOptionPane.showMessageDialog(this, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
            return false;
		}
		
        // A fresh read of the users table is compared with originalUserList, the snapshot the
        // model keeps from the last load.
        try {
            Db db = Db.createInstance("admin", DbParams.getDbParamsFromConfig(mn_config));
            java.util.List<MnUser> current_users = SystemLibrary.getUsers(db);
            boolean have_changes = false;
            // A different size counts as a change at once; with equal sizes each original user is
            // compared with the current user of the same id, and the first difference stops both
            // loops. An original whose id is not in the current list does not set the flag.
            if (current_users.size() == user_table_model.originalUserList.size()) {
				for (MnUser orig_user : user_table_model.originalUserList) {
					for (MnUser current_user : current_users) {
						if (orig_user.getId() == current_user.getId()) {
							if (!orig_user.compare(current_user)) {
								have_changes = true;
								break;
							}
						}
					}
					if (have_changes) {
						break;
					}
				}
			} else {
            	have_changes = true;
			}

			if (db != null) {
                db.close();
            }
			
            if (have_changes) {
				String msg = "Someone has made changes to the users table during this time, please refresh the panel again.";
				JOptionPane.showMessageDialog(this, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
				return false;
			}
        } catch (SQLException e) {
            logger.error(e);
            return false;
        }
        
        // A second connection performs the save; saveUsersInBlock receives the model's insert,
        // update and delete lists together and, when it returns false, its errMsg text is shown to
        // the operator.
        try {
            Db db = Db.createInstance("admin", DbParams.getDbParamsFromConfig(mn_config));
			StringBuilder errMsg = new StringBuilder();
            boolean ok = SystemLibrary.saveUsersInBlock(db, user_table_model.getUsersToInsert(), user_table_model.getUsersToUpdate(), user_table_model.getUsersToDelete(), errMsg);
			if (!ok) {
				JOptionPane.showMessageDialog(this, errMsg.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
				return false;
			}
            if (db != null) {
                db.close();
            }
            JOptionPane.showMessageDialog(this, "User database successfully updated", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (SQLException e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Sizes the viewport to the rows, capped at 200 pixels: with a row height of 19, 8 rows give
     * 152 and 12 rows give 200. Unless forced, it resizes only when the scroll pane is shorter
     * than that height plus 25 and no vertical scroll bar is shown.
     */
    private void setPreferredSize(boolean forced) {
        int num_peaks = user_table_model.getRowCount();
        int row_height = user_table.getRowHeight();
        int height = Math.min(200,  num_peaks * row_height);
        boolean sb_visible = scroll_pane.getVerticalScrollBar().isVisible();
        int min_height = height + 25;
        if (forced || (scroll_pane.getHeight() < min_height && !sb_visible)) {
            user_table.setPreferredScrollableViewportSize(new Dimension(900, height));
            pack();
        }
    }
    
    /**
     * stopCellEditing pushes the editor's value into the model; if the editor rejects the value,
     * editing goes on and the model keeps its old value.
     */
    private void finishEditing() {
        TableCellEditor tce = user_table.getCellEditor();
        if (tce != null) {
            tce.stopCellEditing();
        }
    }
}
