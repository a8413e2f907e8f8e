/*
 * Holds the server settings as public mutable fields with built-in defaults. load fills them at
 * startup from up to three properties files, and save writes them back to one file. load merges
 * MnServer.properties.default, MnServer.conf and MnServer.properties in that order, so a key in a
 * later file replaces the same key from an earlier one. save writes only MnServer.properties, with
 * keys in sorted order through SortedProperties. The database password is kept as plain text in
 * memory and written only in encrypted form. getADGroups turns the eight group-name fields into a
 * role-to-group map.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.MnUser.Role;
import com.galmevik.mndb.common.Security;
import com.jalnenor.lego.text.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MnServerConfig {

	/**
	 * auth_mode holds one of these texts, but load and save keep it as free text and do not check
	 * it against them.
	 */
	public static final String AUTH_MODE_DB = "Database";
	public static final String AUTH_MODE_AD = "Active Directory";

	public static final String AUTH_AD_PROTOCOL_LDAP = "LDAP";
	public static final String AUTH_AD_PROTOCOL_LDAPS = "LDAPS";

	/**
	 * These constants serve as the field initializers, and most of them also serve as the load
	 * fallbacks when a key is absent.
	 */
	public static final int MN_DEFAULT_PORT = 5504;
	public static final int MN_DEFAULT_TIMEOUT = 300;
	public static final int MN_DEFAULT_MAXCLIENTS = 0;
	public static final int LOG_SYNC_INTERVAL_DEFAULT = 60; // seconds

	public static final String AUTH_MODE_DEFAULT = AUTH_MODE_DB;
	public static final Role AUTH_AD_ROLE_DEFAULT = Role.NOAUTH;
	public static final String AUTH_AD_REFERRAL_DEFAULT = "throw";
	public static final int AUTH_AD_RETRIES_DEFAULT = 0;
	public static final boolean AUTH_AD_USE_CACHE_DEFAULT = false;
	public static final String AUTH_AD_PROTOCOL_DEFAULT = AUTH_AD_PROTOCOL_LDAP;

	public static final boolean MSS_USE_CACHE_DEFAULT = true;
	public static final int PEAK_SEARCH_METHOD_DEFAULT = 1;

	// Server settings.

	public int mn_port = MN_DEFAULT_PORT;
	public int mn_timeout = MN_DEFAULT_TIMEOUT;
	public int mn_maxclients = MN_DEFAULT_MAXCLIENTS;

	// Database settings.

	public String db_engine;
	public String db_qualifier;
	public String db_host;
	public int db_port;
	public String db_user;
	/**
	 * save never writes this field as DB_PW, only its encrypted form under DB_PASS. load still
	 * accepts a plain DB_PW from any of the files.
	 */
	public String db_pw; // in plain text; will NOT be saved in file
	public String db_name;

	// Configuration data that don't have a connection to the database go in this class

	public int log_sync_interval = LOG_SYNC_INTERVAL_DEFAULT;

	// Authentication settings

	public String auth_mode = AUTH_MODE_DEFAULT;
	public String auth_ad_protocol = AUTH_AD_PROTOCOL_DEFAULT;
	public String auth_ad_server;
	public String auth_ad_port;
	public String auth_ad_domain;
	public Role auth_ad_role = AUTH_AD_ROLE_DEFAULT;
	public String auth_ad_referral = AUTH_AD_REFERRAL_DEFAULT;
	public boolean auth_ad_use_cache = AUTH_AD_USE_CACHE_DEFAULT;
	public int auth_ad_retries = AUTH_AD_RETRIES_DEFAULT;
	public int auth_ad_verbose = 0;

	/**
	 * Each default is a fixed prefix plus the role's toString(). load falls back to the field's
	 * current value, so a missing key keeps whatever name the field already holds.
	 */
	public String auth_ad_group_noauth = "MnDB " + Role.NOAUTH.toString();
	public String auth_ad_group_searcher = "MnDB " + Role.SEARCHER.toString();
	public String auth_ad_group_reader = "MnDB " + Role.READER.toString();
	public String auth_ad_group_editor = "MnDB " + Role.EDITOR.toString();
	public String auth_ad_group_admin = "MnDB " + Role.ADMIN.toString();
	public String auth_ad_group_author = "MnDB " + Role.AUTHOR.toString();
	public String auth_ad_group_creator = "MnDB " + Role.CREATOR.toString();
	public String auth_ad_group_contributor = "MnDB " + Role.CONTRIBUTOR.toString();

	// MSS settings

	public boolean mss_use_cache = MSS_USE_CACHE_DEFAULT;
	public int peak_search_method = PEAK_SEARCH_METHOD_DEFAULT;

	static private final Logger log = LogManager.getLogger(MnServerConfig.class.getSimpleName());

	/**
	 * Saves the settings file. Returns 0 on success, -1 on error.
	 */
	public int save() {
		try {
			// A plain Properties would store keys in hash order. SortedProperties makes the
			// written file list them alphabetically.
			Properties p = new SortedProperties(); // in alphabetic order:

			// Appending "" turns each value into text. A null field becomes the literal "null",
			// and load later reads that back as the text "null".
			p.setProperty("MN_PORT", mn_port + "");
			p.setProperty("MN_TIMEOUT", mn_timeout + "");
			p.setProperty("MN_MAXCLIENTS", mn_maxclients + "");

			p.setProperty("DB_ENGINE", db_engine + "");
			p.setProperty("DB_QUALIFIER", db_qualifier + "");
			p.setProperty("DB_HOST", db_host + "");
			p.setProperty("DB_PORT", db_port + "");
			p.setProperty("DB_NAME", db_name + "");
			p.setProperty("DB_USER", db_user + "");
			// The password is encrypted together with db_user. load passes the trimmed DB_USER it
			// read to decryptPW, so both sides use the same user text.
			p.setProperty("DB_PASS", Security.encryptPW(db_user, db_pw) + "");

			p.setProperty("LOG_SYNC_INTERVAL", log_sync_interval + "");

			p.setProperty("MSS_USE_CACHE", mss_use_cache + "");

			p.setProperty("PEAK_SEARCH_METHOD", peak_search_method + "");

			p.setProperty("AUTH_MODE", auth_mode + "");
			p.setProperty("AUTH_AD_PROTOCOL", auth_ad_protocol + "");
			p.setProperty("AUTH_AD_SERVER", auth_ad_server + "");
			p.setProperty("AUTH_AD_PORT", auth_ad_port + "");
			p.setProperty("AUTH_AD_DOMAIN", auth_ad_domain + "");
			// The role is written by constant name. load also accepts a number here.
			p.setProperty("AUTH_AD_ROLE", auth_ad_role.name());
			p.setProperty("AUTH_AD_REFERRAL", auth_ad_referral + "");
			p.setProperty("AUTH_AD_USE_CACHE", auth_ad_use_cache + "");
			p.setProperty("AUTH_AD_RETRIES", auth_ad_retries + "");
			p.setProperty("AUTH_AD_VERBOSE", auth_ad_verbose + "");

			// Groups mapped to MestReNova roles - in arbitrary order:

			p.setProperty("AUTH_AD_GROUP_NOAUTH", auth_ad_group_noauth + "");
			p.setProperty("AUTH_AD_GROUP_SEARCHER", auth_ad_group_searcher + "");
			p.setProperty("AUTH_AD_GROUP_READER", auth_ad_group_reader + "");
			p.setProperty("AUTH_AD_GROUP_EDITOR", auth_ad_group_editor + "");
			p.setProperty("AUTH_AD_GROUP_ADMIN", auth_ad_group_admin + "");
			p.setProperty("AUTH_AD_GROUP_AUTHOR", auth_ad_group_author + "");
			p.setProperty("AUTH_AD_GROUP_CREATOR", auth_ad_group_creator + "");
			p.setProperty("AUTH_AD_GROUP_CONTRIBUTOR", auth_ad_group_contributor + "");

			// The relative path resolves against the process working directory, and any existing
			// file there is overwritten.
			File f = new File("MnServer.properties");
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, "MnServer configuration settings");
			}

			return 0;
		} catch (Exception e) {
			// Any failure, including a null auth_ad_role, is only logged, and the caller sees -1.
			log.warn(e);
			return -1;
		}
	}

	/**
	 * Loads the settings from file at startup. Returns 0 on success, -1 on error.
	 * 
	 * @return 0 on success, -1 on error.
	 */
	public int load() {
		Properties p = new Properties();

		// Each file is merged over the previous ones, and a missing file is skipped. If all three
		// are missing, every field below takes its fallback.
		loadPropertiesFromFile(p, "MnServer.properties.default");
		loadPropertiesFromFile(p, "MnServer.conf");
		loadPropertiesFromFile(p, "MnServer.properties");

		try {

			// Each int value has a fallback both in getProperty, for an absent key, and in
			// readIntValue's second argument.
			mn_port = Convert.readIntValue(p.getProperty("MN_PORT", "" + MN_DEFAULT_PORT), MN_DEFAULT_PORT);
			mn_timeout = Convert.readIntValue(p.getProperty("MN_TIMEOUT", "0"), 0);
			mn_maxclients = Convert.readIntValue(p.getProperty("MN_MAXCLIENTS", "0"), 0);

			db_engine = p.getProperty("DB_ENGINE", "").trim().toLowerCase();
			db_qualifier = p.getProperty("DB_QUALIFIER", "").trim().toLowerCase();
			db_host = p.getProperty("DB_HOST", "localhost").trim();
			db_port = Convert.readIntValue(p.getProperty("DB_PORT", "0"), 0);
			db_name = p.getProperty("DB_NAME", "").trim();
			db_user = p.getProperty("DB_USER", "").trim();
			db_pw = p.getProperty("DB_PW", ""); // plain text password

			// When DB_PASS is present, its decrypted value replaces any plain DB_PW read just
			// above.
			if (p.containsKey("DB_PASS"))
				db_pw = Security.decryptPW(db_user, p.getProperty("DB_PASS")); // encrypted password takes precedence

			// Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
			// such as "yes", becomes false.
			mss_use_cache = Boolean.parseBoolean(p.getProperty("MSS_USE_CACHE", MSS_USE_CACHE_DEFAULT + ""));
			log_sync_interval = Convert.readIntValue(p.getProperty("LOG_SYNC_INTERVAL", LOG_SYNC_INTERVAL_DEFAULT + ""), LOG_SYNC_INTERVAL_DEFAULT);

			peak_search_method = Convert.readIntValue(p.getProperty("PEAK_SEARCH_METHOD", PEAK_SEARCH_METHOD_DEFAULT + ""),
					PEAK_SEARCH_METHOD_DEFAULT);

			auth_mode = p.getProperty("AUTH_MODE", AUTH_MODE_DEFAULT).trim();
			auth_ad_protocol = p.getProperty("AUTH_AD_PROTOCOL", AUTH_AD_PROTOCOL_DEFAULT).trim();
			auth_ad_server = p.getProperty("AUTH_AD_SERVER", "").trim();
			auth_ad_port = p.getProperty("AUTH_AD_PORT", "").trim();
			auth_ad_domain = p.getProperty("AUTH_AD_DOMAIN", "").trim();

			String auth_ad_role_str = p.getProperty("AUTH_AD_ROLE", AUTH_AD_ROLE_DEFAULT.name());
			// The fallback -1 marks "not a non-negative number". For example, "2" goes through
			// Role.fromInt, while "READER" goes to Role.valueOf.
			int auth_ad_role_int = Convert.readIntValue(auth_ad_role_str, -1);
			// An unknown role name makes Role.valueOf throw, and the method returns -1. Fields
			// assigned above keep their new values, and those below keep their old ones.
			if (auth_ad_role_int >= 0)
				auth_ad_role = Role.fromInt(auth_ad_role_int); // numeric value
			else
				auth_ad_role = Role.valueOf(auth_ad_role_str.trim()); // role name

			auth_ad_referral = p.getProperty("AUTH_AD_REFERRAL", AUTH_AD_REFERRAL_DEFAULT).trim();
			auth_ad_use_cache = Boolean.parseBoolean(p.getProperty("AUTH_AD_USE_CACHE", AUTH_AD_USE_CACHE_DEFAULT + ""));
			auth_ad_retries = Convert.readIntValue(p.getProperty("AUTH_AD_RETRIES", AUTH_AD_RETRIES_DEFAULT + ""), 0);
			auth_ad_verbose = Convert.readIntValue(p.getProperty("AUTH_AD_VERBOSE", "0"), 0);

			// Groups mapped to MestReNova roles - in arbitrary order:

			auth_ad_group_noauth = p.getProperty("AUTH_AD_GROUP_NOAUTH", auth_ad_group_noauth).trim();
			auth_ad_group_searcher = p.getProperty("AUTH_AD_GROUP_SEARCHER", auth_ad_group_searcher).trim();
			auth_ad_group_reader = p.getProperty("AUTH_AD_GROUP_READER", auth_ad_group_reader).trim();
			auth_ad_group_editor = p.getProperty("AUTH_AD_GROUP_EDITOR", auth_ad_group_editor).trim();
			auth_ad_group_admin = p.getProperty("AUTH_AD_GROUP_ADMIN", auth_ad_group_admin).trim();
			auth_ad_group_author = p.getProperty("AUTH_AD_GROUP_AUTHOR", auth_ad_group_author).trim();
			auth_ad_group_creator = p.getProperty("AUTH_AD_GROUP_CREATOR", auth_ad_group_creator).trim();
			auth_ad_group_contributor = p.getProperty("AUTH_AD_GROUP_CONTRIBUTOR", auth_ad_group_contributor).trim();

			return 0;
		} catch (Exception e) {
			// A failure part-way leaves the object half loaded, and the caller only sees -1.
			log.error(e);
			return -1;
		}
	}

	/**
	 * Reads one properties file and copies its entries into aProperties, replacing keys that are
	 * already present. A missing file is logged at debug level, and any other error is logged as a
	 * warning. Neither is passed on.
	 */
	private void loadPropertiesFromFile(Properties aProperties, String aFileName) {
		try {
			InputStream fis = new FileInputStream(aFileName);

			// Loading into a separate Properties first means a read error leaves aProperties
			// unchanged.
			Properties p2 = new Properties();
			p2.load(fis);
			aProperties.putAll(p2);

			fis.close();
			log.info("Read " + aFileName);
		} catch (FileNotFoundException e) {
			log.debug("File " + aFileName + " not found - this is ok.");
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * Builds a new map on each call, so callers may change it without affecting these fields.
	 * Every one of the eight roles is present, even with an empty group name.
	 */
	public Map<Role, String> getADGroups() {
		Map<Role, String> roleGroups = new HashMap<>();

		roleGroups.put(Role.NOAUTH, auth_ad_group_noauth);
		roleGroups.put(Role.SEARCHER, auth_ad_group_searcher);
		roleGroups.put(Role.READER, auth_ad_group_reader);
		roleGroups.put(Role.EDITOR, auth_ad_group_editor);
		roleGroups.put(Role.CREATOR, auth_ad_group_creator);
		roleGroups.put(Role.CONTRIBUTOR, auth_ad_group_contributor);
		roleGroups.put(Role.AUTHOR, auth_ad_group_author);
		roleGroups.put(Role.ADMIN, auth_ad_group_admin);

		return roleGroups;
	}

	/**
	 * Overrides keySet, keys and entrySet to return keys in string order. Properties.store writes
	 * entries in sorted order whichever of these its implementation iterates.
	 */
	static class SortedProperties extends Properties {
		/**
		 * Overriding keySet to sort the key before returning the results
		 */
		@Override
		public Set<Object> keySet() {
			// The keys are copied into a TreeSet using natural ordering. That works here because
			// save only uses String keys.
			return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			// This is the same sorted copy as keySet, handed out as an Enumeration.
			return Collections.enumeration(new TreeSet<Object>(super.keySet()));
		}

		@Override
		public Set<java.util.Map.Entry<Object, Object>> entrySet() {
			Set<Map.Entry<Object, Object>> set1 = super.entrySet();
			// Entries are ordered by the toString of their keys. Map keys are unique, so the
			// TreeSet never drops an entry as a duplicate.
			Set<Map.Entry<Object, Object>> set2 = new TreeSet<Map.Entry<Object, Object>>(new Comparator<Map.Entry<Object, Object>>() {
				@Override
				public int compare(Map.Entry<Object, Object> arg0, Map.Entry<Object, Object> arg1) {
					String key1 = arg0.getKey().toString();
					String key2 = arg1.getKey().toString();
					return key1.compareTo(key2); // get the natural ordering of Strings
				}
			});

			set2.addAll(set1);

			// The result is a sorted, read-only snapshot. Changes to it cannot reach the
			// underlying table.
			return Collections.unmodifiableSet(set2);
		}

		private static final long serialVersionUID = 5368730972815625876L;
	}
}
