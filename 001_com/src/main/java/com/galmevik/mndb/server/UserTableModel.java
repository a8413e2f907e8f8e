/*
 * Backs a Swing user-editing table with a live list of MnUser rows and reports what changed since
 * that list was loaded. setData stores the live list and builds a snapshot of new MnUser objects
 * from it. Cell edits, addUser and deleteUser then change only the live list. The three getUsersTo
 * methods compare live rows with the snapshot by id to find rows to update, rows to insert and ids
 * to delete. Calling setData again resets that baseline.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.MnUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserTableModel extends AbstractTableModel {

	public static final long serialVersionUID = -4787608102560629043L;
	
	public static final int COL_USER = 0;
	public static final int COL_PW = 1;
	public static final int COL_ROLE = 2;
	public static final int COL_MAX_CON = 3;
	public static final int COL_DESC = 4;
	public static final int COL_CREATED = 5;
	public static final int COL_MODIFIED = 6;

	private static final String COL_USER_LABEL = "user";
	private static final String COL_PW_LABEL = "password";
	private static final String COL_ROLE_LABEL = "role";
	private static final String COL_MAX_CON_LABEL = "max. login";
	private static final String COL_DESC_LABEL = "description";
	private static final String COL_DESC_CREATED = "created";
	private static final String COL_DESC_MODIFIED = "modified";

	/**
	 * Maps each column index to its header label. The map is shared by all instances, and each
	 * constructor puts the same seven keys into it, so its size, and with it the column count,
	 * stays seven.
	 */
	private static final Map<Integer, String> columns = new HashMap<Integer, String>();
	private static final Logger logger = LogManager.getLogger(
			UserTableModel.class.getSimpleName());

	/**
	 * Holds MnUser objects built from each user passed to setData; this is the baseline that the
	 * getUsersTo methods compare against.
	 */
	public final List<MnUser> originalUserList = new ArrayList<MnUser>();
	private List<MnUser> userList = new ArrayList<MnUser>();

	public UserTableModel() {
		columns.put(COL_USER, COL_USER_LABEL);
		columns.put(COL_PW, COL_PW_LABEL);
		columns.put(COL_ROLE, COL_ROLE_LABEL);
		columns.put(COL_MAX_CON, COL_MAX_CON_LABEL);
		columns.put(COL_DESC, COL_DESC_LABEL);
		columns.put(COL_CREATED, COL_DESC_CREATED);
		columns.put(COL_MODIFIED, COL_DESC_MODIFIED);
		logger.debug(UserTableModel.class.getName() + ": " + 
				AbstractTableModel.class.getName());
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public int getRowCount() {
		if (userList == null) {
			return 0;
		} else {
			return userList.size();
		}
	}

	@Override
	public String getColumnName(int col) {
		return columns.get(col);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// Every column reports String except role, which reports the role enum class.
		Class<?> columnType = String.class;
		if (col == COL_ROLE) {
			columnType = MnUser.Role.class;
		}
		return columnType;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		boolean result = true;
		switch (col) {
			case UserTableModel.COL_CREATED:
				// fall-through
			case UserTableModel.COL_MODIFIED:
				result = false;
				break;
			default:
				result = true;
		}
		return result;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (userList == null) {
			return "";
		}
		MnUser user = userList.get(row);
		Object result;
		switch (col) {
			case COL_USER:
				result = user.getName();
				break;
			case COL_PW:
				result = user.getPw();
				break;
			case COL_ROLE:
				result = user.getRole();
				break;
			case COL_MAX_CON:
				// Max connections is returned as a string to match its String column class and the
				// String cast that setValueAt applies on edit.
				result = "" + user.getMaxConnections();
				break;
			case COL_DESC:
				result = user.getDescription();
				break;
			case COL_CREATED:
				result = user.getCreated();
				break;
			case COL_MODIFIED:
				result = user.getModified();
				break;
			default:
				result = "X";
		}
		// A null in the modified column is not warned about, and for the password only a
		// placeholder is traced, so its value never reaches the log.
		if (result == null && col != UserTableModel.COL_MODIFIED) {
			logger.warn(String.format(
				"getValueAt row=%d col=%d value is null!", row, col));
		} else if (col == COL_PW) {
			logger.trace(String.format("getValueAt row=%d col=%d value=%s", 
					row, col, "<super secret password>"));
		} else {
			logger.trace(String.format("getValueAt row=%d col=%d value=%s", 
					row, col, result));
		}
		return result;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (value == null) {
			logger.warn(String.format(
					"setValueAt row=%d col=%d value is null!", row, col));
			return;
		}
		// A row past the end is ignored with a warning instead of throwing.
		if (row >= userList.size()) {
			logger.warn(String.format("setValueAt row is %d but user_list" +
				".size is %d!", row, userList.size()));
			return;
		}
		MnUser user = userList.get(row);
		if (col == UserTableModel.COL_USER) {
			// Values are cast by column, so a non-String value in a string column throws
			// ClassCastException. The name is trimmed; other strings are stored as given.
			String str = (String)value;
			user.setName(str.trim());
		} else if (col == UserTableModel.COL_PW) {
			String str = (String)value;
			user.setPw(str);
		} else if (col == UserTableModel.COL_ROLE) {
			user.setRole((MnUser.Role)value);
		} else if (col == UserTableModel.COL_MAX_CON) {
			String str = (String)value;
			try {
				user.setMaxConnections(Integer.parseInt(str));
			} catch (NumberFormatException e) {
				logger.warn(String.format(
						"setValueAt row=%d col=%d value is not a number!", row, col));
			}
		} else if (col == UserTableModel.COL_DESC) {
			String str = (String)value;
			user.setDescription(str);
		}
	}

	/**
	 * Returns the live list itself rather than a copy.
	 */
	List<MnUser> getData() {
		return userList;
	}

	/**
	 * Replaces the table data and keeps a copy of each user to detect changes.
	 */
	void setData(List<MnUser> list) {
		// A null list is logged but still stored. getRowCount then returns 0, and getValueAt
		// returns an empty string.
		if (list == null) {
			logger.error("User list is null!");
		}
		userList = list;
		originalUserList.clear();
		if (userList != null) {
			for (MnUser user : userList) {
				originalUserList.add(new MnUser(user));
			}
		}
		fireTableDataChanged();
	}

	void addUser() {
		logger.debug("TableModel.addUser()");
		// The new user goes only into the live list, not the snapshot. It is later reported by
		// getUsersToInsert if its id is zero or less and its name is non-empty.
		MnUser user = new MnUser();
		userList.add(user);
		fireTableDataChanged();
	}

	void deleteUser(int index) {
		logger.debug(String.format("TableModel.deleteUser (index=%d)", index));
		userList.remove(index);
		fireTableDataChanged();
	}

	/**
	 * Returns the live users whose compare with the snapshot user of the same id is false. Users
	 * added after setData have no snapshot entry, so they never appear here.
	 */
	public List<MnUser> getUsersToUpdate() {
		List<MnUser> usersToUpdate = new ArrayList<MnUser>();

		for (MnUser origUser : originalUserList) {
			for (MnUser user : userList) {
				if (origUser.getId() == user.getId()) {
					if (!origUser.compare(user)) {
						usersToUpdate.add(user);
						logger.debug("User to Update: " + user.toString());
					}
				}
			}
		}

		return usersToUpdate;
	}

	public List<MnUser> getUsersToInsert() {
		List<MnUser> usersToInsert = new ArrayList<MnUser>();

		for (MnUser user : userList) {
			// A row with an empty name is skipped, so an added but unfilled row is not inserted.
			if ((user.getId() <= 0) && (!user.getName().isEmpty())) {
				usersToInsert.add(user);
				logger.debug("User to Insert: " + user.toString());
			}
		}

		return usersToInsert;
	}

	public List<Integer> getUsersToDelete() {
		List<Integer> usersToDelete = new ArrayList<Integer>();

		// Every snapshot id with no live user of that id, for example a row removed by deleteUser,
		// is returned for deletion.
		for (MnUser origUser : originalUserList) {
			boolean exist = false;
			for (MnUser user : userList) {
				if (origUser.getId() == user.getId()) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				usersToDelete.add(origUser.getId());
				logger.debug("User to Delete: " + origUser.getId());
			}
		}

		return usersToDelete;
	}
}
