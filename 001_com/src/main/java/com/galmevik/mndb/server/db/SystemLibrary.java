/*
 * Keeps the server's own bookkeeping in a system database named by DB_NAME: a server-version
 * table, a library table, a user table and a sequence table. Every public entry point first calls
 * createIfNecessary, which creates whatever database or table is missing and leaves DB_NAME as the
 * current database, so the later unqualified table calls act on it. Library ids come from the
 * library table, and getLibraryInternalName turns an id into a per-library name. User passwords
 * are stored encrypted with the user's name as an input and decrypted on read. Multi-user saves
 * run under a table write lock with auto-commit off, and are rolled back on the first failure.
 */
package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.Security;
import com.galmevik.mndb.common.Sequence;
import com.galmevik.mndb.server.MnProductVersion;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.rowset.CachedRowSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemLibrary {

	public static final String DB_NAME="mn_sysdb";
	public static final String DB_LIB_PREFIX="mn_l";		// the name is mn_lN where 'N' is the library number
	
	/**
	 * Table names inside DB_NAME. SERVER_TABLE, LIB_TABLE and USER_TABLE are public, while the
	 * sequence table is reachable only through the methods below.
	 */
	public static final String SERVER_TABLE = "server_table";
	public static final String LIB_TABLE = "library_table";
	public static final String USER_TABLE = "user_table";
	private static final String SEQUENCES_TABLE = "sequences_table";
	
	/**
	 * Column names of the server-version table; insertServerVersion fills all four.
	 */
	private static final String SERVER_TABLE_ID = "id";
	private static final String SERVER_TABLE_VERSION = "version";
	private static final String SERVER_TABLE_FIRSTRUN = "firstrun";
	private static final String SERVER_TABLE_FLAGS = "flags";

	/**
	 * Column names of the user table. The pw column holds the output of Security.encryptPW, not
	 * the plain password.
	 */
	private static final String USERS_TABLE_ID = "id";
	private static final String USERS_TABLE_NAME = "name";
	public static final String USERS_TABLE_PW = "pw";
	private static final String USERS_TABLE_ROLE= "rolex";
	private static final String USERS_TABLE_NUMLOGIN = "numlogin";
	private static final String USERS_TABLE_DESC = "description";
	public static final String USERS_TABLE_CREATED = "created";
	public static final String USERS_TABLE_MODIFIED = "modified";

	private static final String LIBS_TABLE_ID = "id";
	private static final String LIBS_TABLE_NAME = "name";
	private static final String LIBS_TABLE_CREATED = "created";

	/**
	 * Column names of the sequence table. Rows are looked up, updated and deleted by the name
	 * column.
	 */
	private static final String SEQUENCES_TABLE_NAME = "name";
	private static final String SEQUENCES_TABLE_MIN_VALUE = "min_value";
	private static final String SEQUENCES_TABLE_MAX_VALUE = "max_value";
	private static final String SEQUENCES_TABLE_INCREMENT = "inc";
	private static final String SEQUENCES_TABLE_LAST_VALUE = "last_val";

	/**
	 * Names and descriptions used only by initUsers to seed the seven default accounts, which all
	 * share one password.
	 */
	private static final String DEF_USER_PASSW = "database";
	private static final String DEF_USER_ADMIN = "Test";
	
	private static final String DEF_USER_ADMIN_DESC = "Test user with Admin rights";
	private static final String DEF_USER_SEARCHER = "TestSearcher";
	private static final String DEF_USER_SEARCHER_DESC = "Test user with Searcher rights";
	private static final String DEF_USER_READER = "TestReader";
	private static final String DEF_USER_READER_DESC = "Test user with Reader rights";
	private static final String DEF_USER_CREATOR = "TestCreator";
	private static final String DEF_USER_CREATOR_DESC = "Test user with Creator rights";
	private static final String DEF_USER_CONTRIBUTOR = "TestContributor";
	private static final String DEF_USER_CONTRIBUTOR_DESC = "Test user with Contributor rights";
	private static final String DEF_USER_AUTHOR = "TestAuthor";
	private static final String DEF_USER_AUTHOR_DESC = "Test user with Author rights";
	private static final String DEF_USER_EDITOR = "TestEditor";
	private static final String DEF_USER_EDITOR_DESC = "Test user with Editor rights";
	
	private static final Logger logger = LogManager.getRootLogger();

	/**
	 * Compares by exact, case-sensitive equality, so "MySQL" is accepted while "mysql" throws. A
	 * null aName throws nothing, because String.equals(null) is false.
	 */
	public static void checkReservedNames(String aName) throws ProtocolException {
		checkName(aName, "mn_sysdb");
		checkName(aName, "mysql");
		checkName(aName, "postgresql");
		checkName(aName, "oracle");
	}

	/**
	 * tname is the candidate and aName the reserved word, so the message quotes the reserved word.
	 */
	private static void checkName(String tname, String aName) throws ProtocolException {
		if (aName.equals(tname)) {
			throw new ProtocolException("Can't use reserved name '" + aName +"'");
		}
	}

	/**
	 * Is idempotent: each table is created only when it is missing, and existing tables are never
	 * altered. useDatabase runs unconditionally, so every caller ends with DB_NAME selected even
	 * when nothing was created.
	 */
	private static void createIfNecessary(Db db) throws SQLException {
		if ( ! db.databaseExists(DB_NAME) ) {
			db.createDatabase(DB_NAME);
		}
		
		db.useDatabase(DB_NAME);
		
		if ( ! db.tableExists(SERVER_TABLE, DB_NAME) ) {
			List<DbTableEntry> entry_list = new ArrayList<>();
			entry_list.add(new DbTableEntry(SERVER_TABLE_ID, (byte) 1, 1));
			entry_list.add(new DbTableEntry(SERVER_TABLE_VERSION, (byte) 5, 255));
			entry_list.add(new DbTableEntry(SERVER_TABLE_FIRSTRUN, (byte) 6));
			entry_list.add(new DbTableEntry(SERVER_TABLE_FLAGS, (byte) 2));
			logger.debug("db.createTable:");
			db.createTable(SERVER_TABLE, entry_list);
		}
	
		if ( ! db.tableExists(LIB_TABLE, DB_NAME) ) {
			List<DbTableEntry> entry_list = new ArrayList<>();
			entry_list.add(new DbTableEntry(LIBS_TABLE_ID, (byte) 1, 0, (byte) 1));
			entry_list.add(new DbTableEntry(LIBS_TABLE_NAME, (byte) 5));
			entry_list.add(new DbTableEntry(LIBS_TABLE_CREATED, (byte) 6));
			logger.debug("db.createTable:");
			db.createTable(LIB_TABLE, entry_list);
		}
	
		// initUsers runs only when the user table has just been created, so an existing user table
		// keeps its rows. initUsers calls this method again; the user table now exists, so that
		// nested call does not recurse further, but it may still create the sequence table.
		if ( ! db.tableExists(USER_TABLE, DB_NAME) ) {
			List<DbTableEntry> entry_list = new ArrayList<>();
			entry_list.add(new DbTableEntry(USERS_TABLE_ID, (byte) 1, 0, (byte) 1));
			entry_list.add(new DbTableEntry(USERS_TABLE_NAME, (byte) 5, 40));
			entry_list.add(new DbTableEntry(USERS_TABLE_PW, (byte) 5, 100));
			entry_list.add(new DbTableEntry(USERS_TABLE_ROLE, (byte) 3));
			entry_list.add(new DbTableEntry(USERS_TABLE_NUMLOGIN, (byte) 1));
			entry_list.add(new DbTableEntry(USERS_TABLE_DESC, (byte) 5, 255));
			entry_list.add(new DbTableEntry(USERS_TABLE_CREATED, (byte) 6));
			entry_list.add(new DbTableEntry(USERS_TABLE_MODIFIED, (byte) 6));
			logger.debug("db.createTable:");
			db.createTable(USER_TABLE, entry_list);
			
			initUsers(db);
		}
		
		if ( ! db.tableExists(SEQUENCES_TABLE, DB_NAME) ) {
			List<DbTableEntry> entry_list = new ArrayList<>();
			entry_list.add(new DbTableEntry(SEQUENCES_TABLE_NAME, (byte) 5, 100, (byte) 1));
			entry_list.add(new DbTableEntry(SEQUENCES_TABLE_MIN_VALUE, (byte) 1));
			entry_list.add(new DbTableEntry(SEQUENCES_TABLE_MAX_VALUE, (byte) 1));
			entry_list.add(new DbTableEntry(SEQUENCES_TABLE_INCREMENT, (byte) 1));
			entry_list.add(new DbTableEntry(SEQUENCES_TABLE_LAST_VALUE, (byte) 1));
			logger.debug("db.createTable:");
			db.createTable(SEQUENCES_TABLE, entry_list);
		}
	}

	/**
	 * what picks the string form of each row: 1 gives the name; 2 gives "name id"; 3 gives "name
	 * id millis", with millis taken from the created timestamp; 4 gives "id\tname\tyyyy-MM-dd
	 * HH:mm:ss"; 5 gives the id alone. Any other value adds nothing, so the list is empty.
	 */
	public static List<String> getLibraryList(Db aDb, int what) throws SQLException {
		createIfNecessary(aDb);
		
		List<String> list = new ArrayList<>();
		
		CachedRowSet rs = aDb.select(LIB_TABLE);

		while ( rs.next() ) {
			int lib_id = rs.getInt(LIBS_TABLE_ID);
			String libName = rs.getString(LIBS_TABLE_NAME);
			Timestamp cDate = Protocol.stringToTimeStamp(rs.getString(LIBS_TABLE_CREATED));

			switch (what) {
			case 1:
				list.add(libName);
				break;
			case 2:
				list.add(libName+" "+lib_id);
				break;
			case 3:
				list.add(libName+" "+lib_id+" "+cDate.getTime());
				break;
			case 4:
				// A new SimpleDateFormat is built on each row and formats in the JVM's default
				// time zone.
				String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
				list.add(""+lib_id+"\t"+libName+"\t"+dt);
				break;
			case 5:
				list.add(""+lib_id);
				break;
			}
		}
		rs.close();

		return list;
	}
	
	/**
	 * Reuses the "name id" strings from getLibraryList(db, 2) and returns -1 when no name matches.
	 * If several rows share the name, the last one read wins.
	 */
	public static int getLibraryId(Db db, String lib_name) throws SQLException {
		createIfNecessary(db);
		
		int id = -1;

		List<String> libList = getLibraryList(db, 2);

		for ( String str : libList ) {
			// Splits at the last space, so names that contain spaces still parse. For example, "My
			// Lib 7" gives the name "My Lib" and the id 7.
			int pos = str.lastIndexOf(' ');
			String id_str = str.substring(pos+1);
			String lib_str = str.substring(0,pos);
			if ( lib_str.equals(lib_name) ) {
				id = Integer.parseInt(id_str);
			}
		}
		
		return id;
	}
	
	/**
	 * Returns null when no row has lib_id. The split works the same way as in getLibraryId.
	 */
	public static String getLibraryName(Db db, int lib_id) throws SQLException {
		createIfNecessary(db);
		
		String result = null;

		List<String> libs = getLibraryList(db, 2);

		for ( String str : libs ) {
			int pos = str.lastIndexOf(' ');
			String id_str = str.substring(pos+1);
			String lib_str = str.substring(0,pos);
			if ( Integer.parseInt(id_str) == lib_id ) {
				result = lib_str;
			}
		}
		
		return result;
	}
	
	/**
	 * Pure string concatenation with no database check; for example, 3 gives "mn_l3".
	 */
	public static String getLibraryInternalName(int lib_id) {
		return DB_LIB_PREFIX+lib_id;
	}

	/**
	 * Matches on the id column, so a missing id changes no row.
	 */
	public static void updateLibraryName(Db aDb, int aLibId, String aNewName) throws SQLException {
		createIfNecessary(aDb);
		
		aDb.update(LIB_TABLE,
				Collections.singletonList(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue(LIBS_TABLE_ID, aLibId))), 
				Collections.singletonList(new DbTableValue(LIBS_TABLE_NAME, aNewName)));
	}

	/**
	 * Deletes every library-table row whose name equals aName. Nothing here drops the per-library
	 * database named by getLibraryInternalName.
	 */
	public static void deleteLibrary(Db aDb, String aName) throws SQLException {
		createIfNecessary(aDb);
		
		aDb.delete(LIB_TABLE, 
				Collections.singletonList(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue(LIBS_TABLE_NAME, aName))));
	}
		
	/**
	 * The id is read from autoInc before the insert and returned, so the caller can derive the
	 * internal name from it.
	 */
	public static int insertLibrary(Db aDb, String aName) throws SQLException {
		createIfNecessary(aDb);
		
		List<DbTableValue> valueList = new ArrayList<>();

		//Get the next available id 
		int id = aDb.autoInc(LIBS_TABLE_ID, aDb.fullTableName(LIB_TABLE));
		valueList.add(new DbTableValue(LIBS_TABLE_ID, String.valueOf(id), (byte) 1));
		valueList.add(new DbTableValue(LIBS_TABLE_NAME, aName, (byte) 3));
		valueList.add(new DbTableValue(LIBS_TABLE_CREATED, "NOW", (byte) 4));

		aDb.insert(LIB_TABLE, valueList);
		
		return id;
	}

	/**
	 * Reads only the version column and wraps each stored string in an MnProductVersion.
	 */
	public static List<MnProductVersion> getServerVersions(Db db) throws SQLException {
		createIfNecessary(db);
		
		List<MnProductVersion> versionList = new ArrayList<>();
		CachedRowSet res = db.select(SERVER_TABLE, Collections.singletonList(SERVER_TABLE_VERSION), SERVER_TABLE_VERSION);
		while ( res.next() ) {
			MnProductVersion version = new MnProductVersion(res.getString(SERVER_TABLE_VERSION));
			versionList.add(version);
		}
		return versionList;
	}
	
	/**
	 * Starts from a default-constructed MnProductVersion and keeps the greater of it and each
	 * stored version. An empty table therefore returns that default.
	 */
	public static MnProductVersion getMaxServerVersion(Db db) throws SQLException {
		MnProductVersion result = new MnProductVersion();
		
		List<MnProductVersion> svs = getServerVersions(db);
		
		for ( MnProductVersion vs : svs ) {
			if ( result.compareTo(vs) < 0 ) result = vs;
		}
		
		return result;
	}
	
	/**
	 * Stops at the first version that compares equal. createIfNecessary runs inside
	 * getServerVersions.
	 */
	public static boolean findServerVersion(Db db, MnProductVersion aVersion) throws SQLException {
		boolean result = false;
		List<MnProductVersion> svs = getServerVersions(db);
		for (MnProductVersion vs : svs) {
			if (aVersion.compareTo(vs) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	
	/**
	 * Every call adds a new row with a fresh id and flags set to 0, so inserting the same version
	 * twice stores it twice; findServerVersion can be used to check first.
	 */
	public static void insertServerVersion(Db db, MnProductVersion aVersion) throws SQLException {
		createIfNecessary(db);
		
		List<DbTableValue> value_list = new ArrayList<>();

		//Get the next available id 
		int id = db.autoInc(SERVER_TABLE_ID, db.fullTableName(SERVER_TABLE));
		value_list.add(new DbTableValue(SERVER_TABLE_ID, String.valueOf(id), (byte) 1));
		value_list.add(new DbTableValue(SERVER_TABLE_VERSION, aVersion.getProductVersion(), (byte) 3));
		value_list.add(new DbTableValue(SERVER_TABLE_FIRSTRUN, "NOW", (byte) 4));
		value_list.add(new DbTableValue(SERVER_TABLE_FLAGS, String.valueOf(0), (byte) 1));
		
		
		db.insert(SERVER_TABLE, value_list);
	}

	/**
	 * Filters by id when aId >= 0. Otherwise it filters by name when aName is non-empty, and
	 * otherwise it reads all rows. aName must not be null when aId is negative, because isEmpty is
	 * called on it.
	 */
	public static List<MnUser> getUsers(Db db, int aId, String aName) throws SQLException {
		createIfNecessary(db);
		db.useDatabase(DB_NAME);
		
		List<MnUser> usersList = new ArrayList<>();
		
		CachedRowSet res;
		
		if ( aId >= 0 ) {
			res = db.select(USER_TABLE, 
				null, 
				Collections.singletonList(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue(USERS_TABLE_ID, aId))),
				null);
		} else if ( ! aName.isEmpty() ) {
			res = db.select(USER_TABLE, 
					null, 
					Collections.singletonList(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue(USERS_TABLE_NAME, aName))),
					null);
		} else {
			res = db.select(USER_TABLE, USERS_TABLE_NAME);
		}
		
		while ( res.next() ) {
			// The password is decrypted with the stored name, which matches the name used by
			// encryptPW on insert and update.
			MnUser user = new MnUser(res.getInt(USERS_TABLE_ID), res.getString(USERS_TABLE_NAME), Security.decryptPW(res.getString(USERS_TABLE_NAME),res.getString(USERS_TABLE_PW)),
					MnUser.Role.fromInt(res.getInt(USERS_TABLE_ROLE)), res.getString(USERS_TABLE_DESC), res.getInt(USERS_TABLE_NUMLOGIN), 
					Protocol.stringToTimeStamp(res.getString(USERS_TABLE_CREATED)), Protocol.stringToTimeStamp(res.getString(USERS_TABLE_MODIFIED)));
			usersList.add(user);
		}
		res.close();

		return usersList;
	}

	public static List<MnUser> getUsers(Db db, int aId) throws SQLException {
		// With an empty name, a negative aId falls through to reading every user.
		return getUsers(db, aId, "");
	}
	
	public static List<MnUser> getUsers(Db db, String aName) throws SQLException {
		return getUsers(db, -1, aName);
	}
	
	/**
	 * Passes -1 and an empty name, so the full user list is returned.
	 */
	public static List<MnUser> getUsers(Db db) throws SQLException {
		return getUsers(db, -1);
	}
	
	public static MnUser getUser(Db db, int aId) throws SQLException {
		List<MnUser> usersList = getUsers(db, aId);
		// Returns the first matching row, or null when the id is unknown.
		if ( usersList.size() > 0 ) return usersList.get(0);
		return null;
	}

	/**
	 * The user's id is reassigned from autoInc when it is zero or negative, so the caller's MnUser
	 * object carries the new id afterwards. Failures are logged and appended to aError rather than
	 * thrown. The log message says updateUser even though this is the insert path.
	 */
	public static boolean insertUser(Db aDb, MnUser aUser, StringBuilder aError) {
		if (aUser == null || aUser.getName().trim().length() == 0) {
			aError.append("Null User");
			logger.warn("updateUser:" + aError);
			return false;
		}
		try {
			createIfNecessary(aDb);
			aDb.useDatabase("mn_sysdb");

			if ( aUser.getId() <= 0 ) {
				int userId = aDb.autoInc(SystemLibrary.USERS_TABLE_ID,aDb.fullTableName(SystemLibrary.USER_TABLE));
				aUser.setId(userId);			
			}
			
			List<DbTableValue> valueList = new ArrayList<>();
			valueList.add(new DbTableValue(USERS_TABLE_ID, aUser.getId()));
			valueList.add(new DbTableValue(USERS_TABLE_NAME, aUser.getName()));
			// Encryption takes the name as input, so the stored pw only decrypts under this exact
			// name.
			valueList.add(new DbTableValue(USERS_TABLE_PW, Security.encryptPW(aUser.getName(), aUser.getPw())));
			valueList.add(new DbTableValue(USERS_TABLE_ROLE, aUser.getRole()
					.intValue()));
			valueList.add(new DbTableValue(USERS_TABLE_NUMLOGIN, aUser
					.getMaxConnections()));
			valueList.add(new DbTableValue(USERS_TABLE_DESC, aUser
					.getDescription()));
			valueList.add(new DbTableValue(USERS_TABLE_CREATED, new Timestamp(
					Calendar.getInstance().getTimeInMillis())));
			valueList.add(new DbTableValue(USERS_TABLE_MODIFIED, "NULL",
					(byte) 4));
			aDb.insert(USER_TABLE, valueList);
			return true;
		} catch (Exception ex) {
			logger.error(ex);
			aError.append("Can't insert user ").append(aUser.getName());
			return false;
		}
	}

	/**
	 * Stops at the first failure. Users inserted before it stay written unless the caller rolls
	 * back, as saveUsersInBlock does. All messages go into the one shared aError.
	 */
	public static boolean insertUsers(Db aDb, List<MnUser> aUserList,
			StringBuilder aError) {
		for (MnUser aUser : aUserList) {
			if (!SystemLibrary.insertUser(aDb, aUser, aError))
				return false;
		}
		return true;
	}

	/**
	 * A null aColumns writes every editable column. Otherwise only the listed columns are written;
	 * id and created are never written. The row is matched by the user's id.
	 */
	public static boolean updateUser(Db aDb, MnUser aUser,
			List<String> aColumns, StringBuilder aError) {
		if ( aUser == null || aUser.getName().trim().length() == 0) {
			aError.append("Null User");
			logger.warn("updateUser:" + aError);
			return false;
		}
		try {
			createIfNecessary(aDb);
			aDb.useDatabase("mn_sysdb");

			List<DbCondition> whereConditions = new ArrayList<>();
			whereConditions.add(new DbCondition(DbCondition.ConditionType.AND,
					DbCondition.ComparisonType.EQUALS, new DbTableValue(
							SystemLibrary.USERS_TABLE_ID, aUser.getId())));
			List<DbTableValue> valueList = new ArrayList<>();
			if (aColumns == null || aColumns.contains(USERS_TABLE_NAME))
				valueList.add(new DbTableValue(USERS_TABLE_NAME, aUser
						.getName()));
			// The stored password depends on the name, so it is re-encrypted when the name changes
			if (aColumns == null || aColumns.contains(USERS_TABLE_PW)
					|| aColumns.contains(USERS_TABLE_NAME))
				valueList.add(new DbTableValue(USERS_TABLE_PW, Security
						.encryptPW(aUser.getName(), aUser.getPw())));
			if (aColumns == null || aColumns.contains(USERS_TABLE_ROLE))
				valueList.add(new DbTableValue(USERS_TABLE_ROLE, aUser.getRole()
						.intValue()));
			if (aColumns == null || aColumns.contains(USERS_TABLE_NUMLOGIN))
				valueList.add(new DbTableValue(USERS_TABLE_NUMLOGIN, aUser
						.getMaxConnections()));
			if (aColumns == null || aColumns.contains(USERS_TABLE_DESC))
				valueList.add(new DbTableValue(USERS_TABLE_DESC, aUser
						.getDescription()));
			// Modified is stamped on every update, whatever the aColumns selection.
			valueList.add(new DbTableValue(USERS_TABLE_MODIFIED, new Timestamp(
					Calendar.getInstance().getTimeInMillis())));
			aDb.update(USER_TABLE, whereConditions, valueList);
			return true;
		} catch (Exception ex) {
			logger.error(ex);
			aError.append("Can't save user ").append(aUser.getId());
			return false;
		}
	}

	/**
	 * Passes null columns, so each user is fully overwritten, and stops at the first failure.
	 */
	public static boolean updateUsers(Db aDb, List<MnUser> aUsers,
			StringBuilder aError) {
		for (MnUser aUser : aUsers) {
			if (!SystemLibrary.updateUser(aDb, aUser, null, aError))
				return false;
		}
		return true;
	}

	/**
	 * Looks the user up by id only; the name plays no part.
	 */
	public static boolean findUser(Db aDb, MnUser aUser) throws SQLException {
		createIfNecessary(aDb);
		aDb.useDatabase("mn_sysdb");

		List<DbCondition> whereConditions = new ArrayList<>();
		whereConditions.add(new DbCondition(DbCondition.ConditionType.AND,
				DbCondition.ComparisonType.EQUALS, new DbTableValue(
						SystemLibrary.USERS_TABLE_ID, aUser.getId())));
		return aDb.existRow(SystemLibrary.USER_TABLE, whereConditions);
	}

	/**
	 * A user whose id does not exist yet, including a zero or negative id, goes to insertUser,
	 * which assigns an id when it is zero or negative.
	 */
	public static boolean insertOrUpdateUser(Db aDb, MnUser aUser,
			StringBuilder aError) throws SQLException {
		if (findUser(aDb, aUser))
			return updateUser(aDb, aUser, null, aError);
		else
			return insertUser(aDb, aUser, aError);
	}

	/**
	 * Delete a user, or all users when aId is negative.
	 * 
	 * @param aDb
	 * @param aId
	 * @param aError
	 * @return true if successful, false otherwise.
	 */
	private static boolean deleteUsers(Db aDb, int aId, StringBuilder aError) {
		try {
			createIfNecessary(aDb);
			aDb.useDatabase("mn_sysdb");

			if (aId >= 0) {
				aDb.delete(
						SystemLibrary.USER_TABLE,
						Collections.singletonList(new DbCondition(
								DbCondition.ConditionType.AND,
								DbCondition.ComparisonType.EQUALS,
								new DbTableValue(SystemLibrary.USERS_TABLE_ID,
										aId))));
			} else {
				// Deletes every row of the user table.
				aDb.delete(SystemLibrary.USER_TABLE);
			}

			return true;
		} catch (Exception ex) {
			logger.error(ex);
			aError.append("Can't delete user ").append(aId);
			return false;
		}
	}

	public static boolean deleteUsers(Db aDb, StringBuilder aError) {
		return deleteUsers(aDb, -1, aError);
	}

	/**
	 * Ids are passed on as they are, so a negative entry in the list deletes every user.
	 */
	public static boolean deleteUsers(Db aDb, List<Integer> aUsers,
			StringBuilder aError) {
		for (Integer id : aUsers) {
			if (!deleteUsers(aDb, id.intValue(), aError))
				return false;
		}
		return true;
	}

	public static boolean deleteUser(Db aDb, int aId, StringBuilder aError) {
		return deleteUsers(aDb, aId, aError);
	}

	/**
	 * Deletes run first, then updates, then inserts, all under a WRITE lock on the user table with
	 * auto-commit off. Any failing step rolls back all three and restores auto-commit and the lock
	 * before returning false.
	 */
	public static boolean saveUsersInBlock(Db aDb, List<MnUser> aUsersToInsert,
			List<MnUser> aUsersToUpdate, List<Integer> aUsersToDelete,
			StringBuilder aError) {
		try {
			createIfNecessary(aDb);
			// The full name is taken after createIfNecessary has selected DB_NAME.
			String fTableName = aDb.fullTableName(SystemLibrary.USER_TABLE);
			aDb.lockTable(fTableName, "WRITE");
			aDb.setAutoCommit(false);
			
			//Deleting users if needed
			if (!deleteUsers(aDb, aUsersToDelete, aError)) {
				aDb.rollback();
				aDb.setAutoCommit(true);
				aDb.unlockTables();
				return false;
			}
			
			//Update users if needed
			if (!updateUsers(aDb, aUsersToUpdate, aError)) {
				aDb.rollback();
				aDb.setAutoCommit(true);
				aDb.unlockTables();
				return false;
			}
			
			//Inserting users if needed
			if (!insertUsers(aDb, aUsersToInsert, aError)) {
				aDb.rollback();
				aDb.setAutoCommit(true);
				aDb.unlockTables();
				return false;
			}

			aDb.commit();
			aDb.setAutoCommit(true);
			aDb.unlockTables();
			return true;
		} catch (Exception ex) {
			logger.error(ex);
			// Each cleanup call has its own try, so a failing rollback does not skip re-enabling
			// auto-commit or unlocking.
			try { aDb.rollback(); } catch (Exception e) { logger.error(e); }
			try { aDb.setAutoCommit(true); } catch (Exception e) { logger.error(e); }
			try { aDb.unlockTables(); } catch (Exception e) { logger.error(e); }
			aError.append("saveUsersInBlock : Unknown exception");
			return false;
		}
	}
		
	/**
	 * Replaces the whole user table with seven default users, ids 1 to 7, one per role. Because
	 * these ids are positive, insertUser keeps them instead of calling autoInc.
	 */
	public static void initUsers(Db aDb) throws SQLException {
		List<MnUser> users = new ArrayList<>();
		Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

		users.add(new MnUser(1, DEF_USER_ADMIN, DEF_USER_PASSW,
				MnUser.Role.ADMIN, DEF_USER_ADMIN_DESC, 0, now, null));
		users.add(new MnUser(2, DEF_USER_SEARCHER, DEF_USER_PASSW,
				MnUser.Role.SEARCHER, DEF_USER_SEARCHER_DESC, 0, now, null));
		users.add(new MnUser(3, DEF_USER_READER, DEF_USER_PASSW,
				MnUser.Role.READER, DEF_USER_READER_DESC, 0, now, null));
		users.add(new MnUser(4, DEF_USER_CREATOR, DEF_USER_PASSW,
				MnUser.Role.CREATOR, DEF_USER_CREATOR_DESC, 0, now, null));
		users.add(new MnUser(5, DEF_USER_CONTRIBUTOR, DEF_USER_PASSW,
				MnUser.Role.CONTRIBUTOR, DEF_USER_CONTRIBUTOR_DESC, 0, now,
				null));
		users.add(new MnUser(6, DEF_USER_AUTHOR, DEF_USER_PASSW,
				MnUser.Role.AUTHOR, DEF_USER_AUTHOR_DESC, 0, now, null));
		users.add(new MnUser(7, DEF_USER_EDITOR, DEF_USER_PASSW,
				MnUser.Role.EDITOR, DEF_USER_EDITOR_DESC, 0, now, null));

		// The delete and the inserts run in one transaction under a write lock, and are committed
		// together.
		createIfNecessary(aDb);
		aDb.lockTable(aDb.fullTableName(USER_TABLE), "WRITE");
		aDb.setAutoCommit(false);
		StringBuilder errMsg = new StringBuilder();
		deleteUsers(aDb, errMsg);
		insertUsers(aDb, users, errMsg);
		aDb.commit();
		aDb.setAutoCommit(true);
		aDb.unlockTables();
	}

	/**
	 * Maps property names to user-table columns in the form updateUser takes for aColumns.
	 * Matching is exact and case-sensitive. Unknown names are dropped, and repeated names give
	 * repeated columns.
	 */
	public static List<String> columnsFromJsonProperties(
			List<String> aJsonProperties) {
		List<String> columns = new ArrayList<>();
		for (String property : aJsonProperties) {
			if (property.equals("ID"))
				columns.add(SystemLibrary.USERS_TABLE_ID);
			if (property.equals("NAME"))
				columns.add(SystemLibrary.USERS_TABLE_NAME);
			if (property.equals("DESCRIPTION"))
				columns.add(SystemLibrary.USERS_TABLE_DESC);
			if (property.equals("MAX_CONNECTIONS"))
				columns.add(SystemLibrary.USERS_TABLE_NUMLOGIN);
			if (property.equals("PASSWORD"))
				columns.add(SystemLibrary.USERS_TABLE_PW);
			if (property.equals("ROLE"))
				columns.add(SystemLibrary.USERS_TABLE_ROLE);
			if (property.equals("CREATED"))
				columns.add(SystemLibrary.USERS_TABLE_CREATED);
			if (property.equals("MODIFIED"))
				columns.add(SystemLibrary.USERS_TABLE_MODIFIED);
		}
		return columns;
	}

	/**
	 * Writes all five fields as given; no id is generated, since rows are keyed by name. Failures
	 * are logged and reported through aError.
	 */
	public static boolean insertSequence(Db aDb, Sequence aSequence, StringBuilder aError) {
			if ( aSequence == null || aSequence.getName().trim().length() == 0) {
				aError.append("Null Sequence");
				logger.warn("insertSequence:" + aError);
				return false;
			}
			try {
				createIfNecessary(aDb);
				aDb.useDatabase("mn_sysdb");
	
				List<DbTableValue> valueList = new ArrayList<>();
				valueList.add(new DbTableValue(SEQUENCES_TABLE_NAME, aSequence.getName()));
				valueList.add(new DbTableValue(SEQUENCES_TABLE_MIN_VALUE, aSequence.getMinValue()));
				valueList.add(new DbTableValue(SEQUENCES_TABLE_MAX_VALUE, aSequence.getMaxValue()));
				valueList.add(new DbTableValue(SEQUENCES_TABLE_INCREMENT, aSequence.getIncrement()));
				valueList.add(new DbTableValue(SEQUENCES_TABLE_LAST_VALUE, aSequence.getLastValue()));
				
				aDb.insert(SEQUENCES_TABLE, valueList);
				return true;
			} catch (Exception ex) {
				logger.error(ex);
				aError.append("Can't insert sequence ").append(aSequence.getName());
				return false;
			}
	}

	/**
	 * Reads the sequence, then writes lastValue + increment back, but only when the result stays
	 * within [min, max]. For example, last 10, increment 5 and max 12 give 15, which is rejected
	 * and leaves the row unchanged. aNewValue is set only on success.
	 */
	public static boolean increaseSequence(Db aDb, String aSequenceName, AtomicInteger aNewValue, StringBuilder aError) {
		try {
			createIfNecessary(aDb);
			aDb.useDatabase("mn_sysdb");

			Sequence sequence = SystemLibrary.getSequence(aDb, aSequenceName);
			if (sequence == null) {
				aError.append("The sequence doesn't exist");
				logger.warn("increaseSequence:" + aError);
				return false;			
			}
			int newValue = sequence.getLastValue() + sequence.getIncrement();			
			// A negative increment can hit the lower bound: last 3, increment -5 and min 0 give
			// -2, which is rejected.
			if (newValue < sequence.getMinValue()) {
				aError.append("The sequence has reached the minimum value");
				logger.warn("increaseSequence:" + aError);
				return false;
			} 
			if (newValue > sequence.getMaxValue()) {
				aError.append("The sequence has reached the maximum value");
				logger.warn("increaseSequence:" + aError);
				return false;
			} 
			aDb.update(SEQUENCES_TABLE, 
					Collections.singletonList(new DbCondition(
							DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, 
							new DbTableValue(SEQUENCES_TABLE_NAME, aSequenceName))), 
					Collections.singletonList(new DbTableValue(SEQUENCES_TABLE_LAST_VALUE, newValue)));
			
			aNewValue.set(newValue);
			return true;
		} catch (Exception ex) {
			logger.error(ex);
			aError.append("Can't increase the sequence ").append(aSequenceName);
			return false;
		}
	}
	

	/**
	 * A non-empty aName selects that one sequence, while an empty aName reads all of them. aName
	 * must not be null.
	 */
	public static List<Sequence> getSequences(Db db, String aName) throws SQLException {
		createIfNecessary(db);
		db.useDatabase(DB_NAME);
		
		List<Sequence> sequenceList = new ArrayList<>();
		
		CachedRowSet res;
		
		if ( ! aName.isEmpty() ) {
			res = db.select(SEQUENCES_TABLE, 
					null, 
					Collections.singletonList(new DbCondition(DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, new DbTableValue(SEQUENCES_TABLE_NAME, aName))),
					null);
		} else {
			res = db.select(SEQUENCES_TABLE, SEQUENCES_TABLE_NAME);
		}
		
		while ( res.next() ) {
			Sequence sequence = new Sequence(
					res.getString(SEQUENCES_TABLE_NAME), 
					res.getInt(SEQUENCES_TABLE_MIN_VALUE), 
					res.getInt(SEQUENCES_TABLE_MAX_VALUE),
					res.getInt(SEQUENCES_TABLE_INCREMENT), 
					res.getInt(SEQUENCES_TABLE_LAST_VALUE)
					);
			sequenceList.add(sequence);
		}
		res.close();

		return sequenceList;
	}
	
	/**
	 * Returns the first row for aName, or null if none exists. increaseSequence relies on this
	 * null to report a missing sequence.
	 */
	public static Sequence getSequence(Db db, String aName) throws SQLException {
		List<Sequence> sequenceList = getSequences(db, aName);
		
		if ( sequenceList.size() > 0 ) 
			return sequenceList.get(0);
		
		return null;
	}

	/**
	 * Removes every sequence row whose name equals aSequence. It returns true unless the database
	 * call throws.
	 */
	public static boolean deleteSequence(Db aDb, String aSequence, StringBuilder aError) {
			try {
				createIfNecessary(aDb);
				aDb.useDatabase("mn_sysdb");
	
				aDb.delete(SEQUENCES_TABLE, 
							Collections.singletonList(new DbCondition(
									DbCondition.ConditionType.AND, DbCondition.ComparisonType.EQUALS, 
									new DbTableValue(SEQUENCES_TABLE_NAME, aSequence))));
				return true;
			} catch (Exception ex) {
				logger.error(ex);
				aError.append("Can't delete sequence ").append(aSequence);
				return false;
			}
	}
	
}
