/*
 * Runs a Swing window that edits the server's configuration. At start it loads an MnServerConfig
 * into three tabs of fields (database, server, users). On Save, on a connection test or before
 * opening user management, it copies the fields back into that same config object. Every button
 * and combo box reports to the single actionPerformed handler, which dispatches by event source.
 * The shared mn_config is the only link between the fields and the database test, the user dialog
 * and the saved file, so saveValues must run before each of those uses.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.DbDriverType;
import com.galmevik.mndb.server.db.DbParams;
import com.jalnenor.lego.graphics.GUI;
import com.jalnenor.lego.text.Convert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Administration GUI for MnServer (MnServerAdmin): database, server and user settings,
 * with additional handling to manage the DB and users directly.
 *
 */
public class MnAdmin implements ActionListener
{

	/**
	 * Set once in main and also handed to MnAdminUserDialog; the constructor reads it for the
	 * window title, so it must be set before any MnAdmin is built.
	 */
	private static MnProductVersion mn_product;

	/**
	 * Entries of the auth mode combo box; actionPerformed compares the selection against these
	 * exact strings, so renaming one here also changes which panel gets enabled there.
	 */
	private static final String[] auth_modes = new String[] {"Database", "Active Directory"};
	/**
	 * Referral choices for directory lookups; saveValues stores the chosen string unchanged in the
	 * config.
	 */
	private static final String[] auth_referral = new String[] {"follow", "ignore", "throw"};
	private static final String[] auth_ad_protocols = new String[] {"LDAP", "LDAPS"};

	private final JFrame main_frame;

	/**
	 * Filled from DbDriverType.getDriverTypes() in createDataPanel and disabled there, so the
	 * driver shown follows the loaded config's qualifier rather than a user choice.
	 */
	private final JComboBox<DbDriverType> cb_db_engine = new JComboBox<>();


	private final JTextField txt_db_host        = new JTextField("localhost");	// e.g. 127.0.0.1 or localhost
	private final JTextField txt_db_port        = new JTextField("");			// "" = default-port of engine
	private final JTextField txt_db_name        = new JTextField("");			// database name
	private final JTextField txt_db_user        = new JTextField("");			// db username
	private final JPasswordField txt_db_pw      = new JPasswordField("");		// db password for mn_server

	private final JButton btn_test_connection   = new JButton("Test DB connection");

	private final JButton btn_server_menu       = new JButton("Server Maintenance Menu");

	private final JLabel lbl_db_engine          = new JLabel("Database Engine");
	private final JLabel lbl_db_host            = new JLabel("Database Host");
	private final JLabel lbl_db_port            = new JLabel("Database Port");
	private final JLabel lbl_db_name            = new JLabel("Database Name");
	private final JLabel lbl_db_user            = new JLabel("Database User");
	private final JLabel lbl_db_pw              = new JLabel("User Password");

	/**
	 * The initial texts 5504, 300 and 0 equal the second arguments saveValues passes to
	 * Convert.readIntValue for these fields.
	 */
	private final JTextField txt_server_port    = new JTextField("5504");
	private final JTextField txt_server_timeout = new JTextField("300");
	private final JTextField txt_server_maxclients = new JTextField("0");
	private final JTextField txt_server_log_sync_interval = new JTextField(60);

	private final JLabel lbl_server_port        = new JLabel("Server Port");
	private final JLabel lbl_server_timeout     = new JLabel("Server Timeout (Minutes)");
	private final JLabel lbl_server_maxclients  = new JLabel("Max. Clients");
	private final JLabel lbl_server_log_sync_interval  = new JLabel("Log Sync Interval (Seconds)");

	private final JLabel lbl_auth_mode          = new JLabel("Mode");
	/**
	 * Its selection decides in actionPerformed which of muPanel and adPanel is enabled.
	 */
	private final JComboBox<String> cb_auth_mode          = new JComboBox<>(auth_modes);
	private final JButton btn_manage_users      = new JButton("Manage Users...");

	private final JLabel lbl_auth_ad_protocol   = new JLabel("Protocol");
	private final JComboBox<String> cb_auth_ad_protocol   = new JComboBox<>(auth_ad_protocols);
	private final JLabel lbl_auth_ad_server     = new JLabel("Server");
	private final JTextField txt_auth_ad_server = new JTextField("");
	private final JLabel lbl_auth_ad_port       = new JLabel("Port");
	private final JTextField txt_auth_ad_port   = new JTextField("");
	private final JLabel lbl_auth_ad_domain     = new JLabel("Domain");
	private final JTextField txt_auth_ad_domain = new JTextField("");
	private final JLabel lbl_auth_ad_default_role     = new JLabel("Default Role");
	/**
	 * Lists every MnUser.Role constant; fillValues selects the configured auth_ad_role and
	 * saveValues casts the selection back to a role.
	 */
	private final JComboBox<MnUser.Role> cb_auth_ad_default_role = new JComboBox<>(MnUser.Role.values());
	private final JLabel lbl_auth_ad_referral     = new JLabel("Referrals");
	private final JComboBox<String> cb_auth_ad_referral = new JComboBox<>(auth_referral);
	private final JLabel lbl_auth_ad_retries     = new JLabel("Retries");
	private final JTextField txt_auth_ad_retries = new JTextField("");
	private final JLabel lbl_auth_ad_verbose     = new JLabel("Log level");
	private final JTextField txt_auth_ad_verbose = new JTextField("");

	private final JLabel lbl_auth_ad_use_cache   = new JLabel("Use cache");
	private final JCheckBox chk_auth_ad_use_cache = new JCheckBox();

	private final JLabel lbl_auth_ad_groups      = new JLabel("Active Directory Groups:");
	/**
	 * Each group label shows the role's own toString text, and the field beside it holds the
	 * directory group mapped to that role; fillValues and saveValues pair the fields and config
	 * entries by role name.
	 */
	private final JLabel lbl_auth_ad_group_noauth    = new JLabel(MnUser.Role.NOAUTH.toString());
	private final JTextField txt_auth_ad_group_noauth    = new JTextField("");

	private final JLabel lbl_auth_ad_group_searcher  = new JLabel(MnUser.Role.SEARCHER.toString());
	private final JTextField txt_auth_ad_group_searcher  = new JTextField("");

	private final JLabel lbl_auth_ad_group_reader    = new JLabel(MnUser.Role.READER.toString());
	private final JTextField txt_auth_ad_group_reader    = new JTextField("");

	private final JLabel lbl_auth_ad_group_editor    = new JLabel(MnUser.Role.EDITOR.toString());
	private final JTextField txt_auth_ad_group_editor    = new JTextField("");

	private final JLabel lbl_auth_ad_group_admin     = new JLabel(MnUser.Role.ADMIN.toString());
	private final JTextField txt_auth_ad_group_admin     = new JTextField("");

	private final JLabel lbl_auth_ad_group_author    = new JLabel(MnUser.Role.AUTHOR.toString());
	private final JTextField txt_auth_ad_group_author    = new JTextField("");

	private final JLabel lbl_auth_ad_group_creator    = new JLabel(MnUser.Role.CREATOR.toString());
	private final JTextField txt_auth_ad_group_creator    = new JTextField("");

	private final JLabel lbl_auth_ad_group_contributor    = new JLabel(MnUser.Role.CONTRIBUTOR.toString());
	private final JTextField txt_auth_ad_group_contributor    = new JTextField("");


	/**
	 * Built during field initialisation so createDataPanel can add rows to them; this works
	 * because createPanel touches no instance fields.
	 */
	private final JPanel modePanel = createPanel("");
	private final JPanel adPanel = createPanel("Active Directory");
	private final JPanel muPanel = createPanel("Database");


	private final JButton btn_save              = new JButton("Save");
	private final JButton btn_close             = new JButton("Close/Cancel");

	/**
	 * The one config object shared by fillValues, saveValues, the connection test, the user dialog
	 * and Save.
	 */
	private final MnServerConfig mn_config		= new MnServerConfig();

	/**
	 * Created on the first successful Manage Users click and reused on later clicks.
	 */
	private MnAdminUserDialog manage_user_dialog = null;


	/** The logger. */
	private static final Logger logger = LogManager.getLogger(MnAdmin.class.getSimpleName());

	/**
	 * Program entry
	 */
	public static void main(String args[])
	{
		// -----------------------------------------------------------------------
		// Init the versions and component name of MnAdmin
		try {
			// Date of release of the current MnDB version
			Date release_date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2024-11-15");
			// The date parse above must succeed before this runs; otherwise the catch exits before
			// mn_product is read further down.
			mn_product = new MnProductVersion(UUID.fromString("c39ae7e5-1e38-4241-97cf-66dea3af78a0"), "MnDB-MyData", "2.2.0", "875", "2.2.0_875", release_date);
			// MnAdminUserDialog reads product data from its own static field, so the record is
			// copied there before any dialog is created.
			MnAdminUserDialog.mn_product = mn_product;
		}
		catch (ParseException e) {
			// The process exits with status -1 here since the constructor reads mn_product for the
			// frame title and cannot proceed without it.
			logger.error("Unable to parse product release date from '2024-11-15'.");
			System.exit(-1);
		}
		// -----------------------------------------------------------------------

		logger.info("MnAdmin Version " + mn_product.getProductVersion());

		new MnAdmin();

	}

	/**
	 * Constructor, prepares GUI and updates fields with config
	 */
	public MnAdmin()
	{
			main_frame = new JFrame("MnServerAdmin Vsn " + mn_product.getProductVersion());
			// Closing the window ends the whole process, like Close/Cancel, without saving.
			main_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// Building the panels also fills cb_db_engine with its driver entries, which must
			// exist before fillValues selects one.
			main_frame.getContentPane().add(createMainPanel(), BorderLayout.CENTER);

			// Runs after the panels exist so loaded values land in built components; pack then
			// sizes the frame from the panels' preferred sizes.
			fillValues();
			main_frame.pack();
			GUI.centerOnScreen(main_frame);
			main_frame.setVisible(true);
	}

	/**
	 * Update the GUI elements with config data
	 */
	private void fillValues()
	{
		// load data from default config source; keep the GUI defaults if that fails
		final int rv = mn_config.load();
		// A load result of -1 leaves every field at its declared default; any other result is
		// treated as a successful load.
		if (rv == -1)
		{
			return;
		}

		// server
		txt_server_port.setText( ("" + mn_config.mn_port) );
		txt_server_timeout.setText( ("" + mn_config.mn_timeout) );
		txt_server_maxclients.setText( ("" + mn_config.mn_maxclients) );
		txt_server_log_sync_interval.setText( ("" + mn_config.log_sync_interval) );

		// database
		DbDriverType drvType;
		// The driver is derived from the qualifier alone: an empty db_qualifier picks
		// drvSqliteStandard and any other text picks drvSqliteEncrypted; db_engine is not
		// consulted.
		if ( mn_config.db_qualifier.isEmpty() )
			drvType = DbDriverType.drvSqliteStandard;
		else
			drvType = DbDriverType.drvSqliteEncrypted;

		cb_db_engine.setSelectedItem(drvType);
		// Called directly so the host, port, name, user and password fields are enabled to match
		// the loaded driver without relying on the combo box listener.
		refreshByDriverSelected(drvType);
		txt_db_host.setText(mn_config.db_host);
		// A stored port of 0 shows as an empty field, e.g. 0 becomes "" and 5432 becomes "5432";
		// saveValues passes 0 as the fallback when reading it back.
		txt_db_port.setText(""+(mn_config.db_port != 0 ? mn_config.db_port : ""));
		txt_db_name.setText(mn_config.db_name);
		txt_db_user.setText(mn_config.db_user);
		txt_db_pw.setText(mn_config.db_pw);		// plaintext version

		// users
		cb_auth_mode.setSelectedItem("Database");
		// For a non-editable combo box, a value not among its entries leaves the current selection
		// unchanged.
		cb_auth_ad_protocol.setSelectedItem(mn_config.auth_ad_protocol);
		txt_auth_ad_server.setText(mn_config.auth_ad_server);
		txt_auth_ad_port.setText(mn_config.auth_ad_port);
		txt_auth_ad_domain.setText(mn_config.auth_ad_domain);
		cb_auth_ad_default_role.setSelectedItem(mn_config.auth_ad_role);
		cb_auth_ad_referral.setSelectedItem(mn_config.auth_ad_referral);
		txt_auth_ad_retries.setText("" + mn_config.auth_ad_retries);
		txt_auth_ad_verbose.setText("" + mn_config.auth_ad_verbose);
		chk_auth_ad_use_cache.setSelected( mn_config.auth_ad_use_cache );

		// Concatenation with an empty string turns each value into text; a null value would appear
		// as the text null.
		txt_auth_ad_group_noauth.setText("" + mn_config.auth_ad_group_noauth);
		txt_auth_ad_group_searcher.setText("" + mn_config.auth_ad_group_searcher);
		txt_auth_ad_group_reader.setText("" + mn_config.auth_ad_group_reader);
		txt_auth_ad_group_editor.setText("" + mn_config.auth_ad_group_editor);
		txt_auth_ad_group_admin.setText("" + mn_config.auth_ad_group_admin);
		txt_auth_ad_group_author.setText("" + mn_config.auth_ad_group_author);
		txt_auth_ad_group_creator.setText("" + mn_config.auth_ad_group_creator);
		txt_auth_ad_group_contributor.setText("" + mn_config.auth_ad_group_contributor);
	}

	/**
	 * Fill the config object from the GUI values
	 */
	private void saveValues()
	{
		// database data
		DbDriverType drvConfig = (DbDriverType) cb_db_engine.getSelectedItem();	// error if not a valid selection
		assert drvConfig != null;
		// Engine and qualifier both come from the one selected driver, so they always agree with
		// each other.
		mn_config.db_engine = drvConfig.getEngine();
		mn_config.db_qualifier = drvConfig.getQualifier();
		mn_config.db_host = txt_db_host.getText();
		// The port fallback of 0 matches the empty field that fillValues shows for a port of 0.
		mn_config.db_port = Convert.readIntValue(txt_db_port.getText(), 0);
		mn_config.db_name = txt_db_name.getText();
		mn_config.db_user = txt_db_user.getText();
		// The password char array is turned into a String so the config can hold it alongside the
		// other settings.
		mn_config.db_pw   = new String( txt_db_pw.getPassword() );

		// server data
		mn_config.mn_port = Convert.readIntValue(txt_server_port.getText(), 5504);
		mn_config.mn_timeout = Convert.readIntValue(txt_server_timeout.getText(), 300);
		mn_config.mn_maxclients = Convert.readIntValue(txt_server_maxclients.getText(), 0);
		mn_config.log_sync_interval = Convert.readIntValue(txt_server_log_sync_interval.getText(), 60);

		// users data

		mn_config.auth_mode = (String) cb_auth_mode.getSelectedItem();
		mn_config.auth_ad_protocol = (String)cb_auth_ad_protocol.getSelectedItem();
		// Text settings for directory access are trimmed so leading or trailing spaces in server,
		// port, domain or group names are not stored.
		mn_config.auth_ad_domain = txt_auth_ad_domain.getText().trim();
		mn_config.auth_ad_server = txt_auth_ad_server.getText().trim();
		mn_config.auth_ad_port = txt_auth_ad_port.getText().trim();
		// Cast back from the combo box, so the stored role is one of the MnUser.Role constants it
		// was filled with.
		mn_config.auth_ad_role = (MnUser.Role)cb_auth_ad_default_role.getSelectedItem();
		mn_config.auth_ad_referral = (String)cb_auth_ad_referral.getSelectedItem();
		mn_config.auth_ad_retries = Convert.readIntValue( txt_auth_ad_retries.getText(), 0);
		mn_config.auth_ad_verbose = Convert.readIntValue( txt_auth_ad_verbose.getText(), 0);
		mn_config.auth_ad_use_cache = chk_auth_ad_use_cache.isSelected();

		mn_config.auth_ad_group_noauth = txt_auth_ad_group_noauth.getText().trim();
		mn_config.auth_ad_group_searcher = txt_auth_ad_group_searcher.getText().trim();
		mn_config.auth_ad_group_reader = txt_auth_ad_group_reader.getText().trim();
		mn_config.auth_ad_group_editor = txt_auth_ad_group_editor.getText().trim();
		mn_config.auth_ad_group_admin = txt_auth_ad_group_admin.getText().trim();
		mn_config.auth_ad_group_author = txt_auth_ad_group_author.getText().trim();
		mn_config.auth_ad_group_creator = txt_auth_ad_group_creator.getText().trim();
		mn_config.auth_ad_group_contributor = txt_auth_ad_group_contributor.getText().trim();
	}


	/**
	 * Puts the tabbed data area in the centre and the Save and Close/Cancel row at the bottom;
	 * building these also registers this object as listener on the buttons and combo boxes.
	 */
	private JComponent createMainPanel()
	{
	    final JPanel panel = new JPanel(new BorderLayout());

	    JComponent data_panel = createDataPanel();
	    panel.add(data_panel, BorderLayout.CENTER);

	    JComponent command_panel = createCommandPanel();
	    panel.add(command_panel, BorderLayout.SOUTH);

	    return panel;
	}

	/**
	 * Sets the flag on the container and, recursively, on every nested component, so a panel and
	 * all labels and fields inside it switch together; e.g. enableComponents(adPanel, false) greys
	 * every directory row and group field.
	 */
	public void enableComponents(Container container, boolean enable) {
	    Component[] components = container.getComponents();
	    container.setEnabled(enable);

	    for (Component component : components) {
	        component.setEnabled(enable);
	        if (component instanceof Container) {
	            enableComponents((Container)component, enable);
	        }
	    }
	}

	/**
	 * Builds all three tabs with one shared GridBagConstraints object; addRow and this method
	 * change it in place, so each fill, anchor and weighty setting carries over to later rows
	 * until changed again.
	 */
	private JComponent createDataPanel()
	{
		JTabbedPane tabbed_pane = new JTabbedPane(JTabbedPane.TOP);

		GridBagConstraints c = new GridBagConstraints();
		JPanel panel;

		// create layout for label and text field
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1.0;
		panel = createPanel("Database settings for MnServer");
		// Label and field rows get a small vertical weight, so they stay packed near the top while
		// rows with weight 1.0 take most of the spare height.
		c.weighty = 0.1;

		// db engine
		addRow(panel, lbl_db_engine, cb_db_engine, c, 0);
		// fillValues relies on these entries being present when it selects a driver.
		for ( DbDriverType drv : DbDriverType.getDriverTypes() )
		{
			cb_db_engine.addItem(drv);
		}

		addRow(panel, lbl_db_host, txt_db_host, c, 1);
		addRow(panel, lbl_db_port, txt_db_port, c, 2);
		addRow(panel, lbl_db_name, txt_db_name, c, 3);
		addRow(panel, lbl_db_user, txt_db_user, c, 4);
		addRow(panel, lbl_db_pw,   txt_db_pw,   c, 5);

		txt_db_user.setToolTipText("The name used by MnServer to connect to the DB");
		txt_db_name.setToolTipText("Name for PostgreSQL, SID for Oracle, ignored for MySQL");
		txt_db_port.setToolTipText("If left empty, the default ports of the database engines are used");

		cb_db_engine.setEnabled(false);

		// push components up to the top of the panel
		c.weighty = 1.0;
		// From here weighty is 1.0, so rows 6 to 9 share most of the spare height while rows 0 to
		// 5 keep 0.1 each.
		addRow(panel, null, Box.createVerticalGlue(), c, 6);

		addRow(panel, null, btn_test_connection, c, 7);
		addRow(panel, null, btn_server_menu, c, 8);

		// push components up to the top of the panel
		addRow(panel, null, Box.createVerticalGlue(), c, 9);

		// actionPerformed tells all sources apart by identity, so each must be registered on this
		// same instance.
		cb_db_engine.addActionListener(this);
		btn_test_connection.addActionListener(this);
		btn_server_menu.addActionListener(this);

		tabbed_pane.add("Database", panel);


		// Create Server tab panel
		panel = createPanel("MnServer settings for Mnova");
		// Reset to 0.1 because the Database tab left weighty at 1.0.
		c.weighty = 0.1;
		addRow(panel, lbl_server_port,       txt_server_port, c, 1);
		addRow(panel, lbl_server_timeout,    txt_server_timeout, c, 2);
		addRow(panel, lbl_server_maxclients, txt_server_maxclients, c, 3);
		addRow(panel, lbl_server_log_sync_interval,      txt_server_log_sync_interval, c, 4);
		c.weighty = 1.0;
		addRow(panel, null, Box.createVerticalGlue(), c, 4);
		txt_server_timeout.setToolTipText("Idle time (in minutes) after which the server closes the connection from a client");
		txt_server_maxclients.setToolTipText("The maximal number of concurrent clients (0=unlimited)");
		txt_server_port.setToolTipText("The port MestreNova connects to");
		txt_server_log_sync_interval.setToolTipText("Max. time between synchronizing the server logs to disk (in seconds).");
		tabbed_pane.add("Mnova", panel);


		// Replaces the titled border from createPanel with plain padding.
		modePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		c.weighty = 1.0;
		addRow(modePanel, lbl_auth_mode, cb_auth_mode, c, 1);
		cb_auth_mode.addActionListener(this);

		// muPanel holds only the Manage Users button, so enabling it is what enables user
		// management in database mode.
		addRow(muPanel, null, btn_manage_users, c, 2);
		btn_manage_users.addActionListener(this);

		// Active Directory panel

		addRow(adPanel, lbl_auth_ad_protocol, cb_auth_ad_protocol, c, 1);
		addRow(adPanel, lbl_auth_ad_server, txt_auth_ad_server, c, 2);
		addRow(adPanel, lbl_auth_ad_port, txt_auth_ad_port, c, 3);
		addRow(adPanel, lbl_auth_ad_domain, txt_auth_ad_domain, c, 4);
		addRow(adPanel, lbl_auth_ad_default_role, cb_auth_ad_default_role, c, 5);
		addRow(adPanel, lbl_auth_ad_referral, cb_auth_ad_referral, c, 6);
		addRow(adPanel, lbl_auth_ad_retries, txt_auth_ad_retries, c, 7);
		addRow(adPanel, lbl_auth_ad_verbose, txt_auth_ad_verbose, c, 8);
		addRow(adPanel, lbl_auth_ad_use_cache, chk_auth_ad_use_cache, c, 9);


		// A 5 pixel strut separates the connection settings from the group mapping rows.
		addRow(adPanel, null, Box.createVerticalStrut(5), c, 10);

		// Passing null as the field leaves column 1 empty, so the heading stands alone in its row.
		addRow(adPanel, lbl_auth_ad_groups, null, c, 11);
		addRow(adPanel, lbl_auth_ad_group_noauth, txt_auth_ad_group_noauth, c, 12);
		addRow(adPanel, lbl_auth_ad_group_searcher, txt_auth_ad_group_searcher, c, 13);
		addRow(adPanel, lbl_auth_ad_group_reader, txt_auth_ad_group_reader, c, 14);
		addRow(adPanel, lbl_auth_ad_group_creator, txt_auth_ad_group_creator, c, 15);
		addRow(adPanel, lbl_auth_ad_group_contributor, txt_auth_ad_group_contributor, c, 16);
		addRow(adPanel, lbl_auth_ad_group_author, txt_auth_ad_group_author, c, 17);
		addRow(adPanel, lbl_auth_ad_group_editor, txt_auth_ad_group_editor, c, 18);
		addRow(adPanel, lbl_auth_ad_group_admin, txt_auth_ad_group_admin, c, 19);

		panel = createPanel("");
		panel.setBorder( BorderFactory.createEmptyBorder() );
		// BOTH and FIRST_LINE_START let the three sub-panels fill their cells; gridx and gridy are
		// set directly here instead of through addRow.
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.gridx = 0;
		c.gridy = 1;
		panel.add(modePanel, c);
		c.gridy = 2;
		panel.add(muPanel, c);
		c.gridy = 3;
		panel.add(adPanel, c);

		// The mode and directory panels start disabled and hidden, so the Users tab initially
		// shows only the Manage Users button.
		enableComponents(modePanel, false);
		enableComponents(adPanel, false);
		modePanel.setVisible(false);
		adPanel.setVisible(false);

		tabbed_pane.add("Users", panel);

		return tabbed_pane;
	}

	/**
	 * Create default panel for data display with Box title and a GridBagLayout
	 * @return the new panel
	 */
	private JPanel createPanel(String title)
	{
		// Each panel requests 550 by 580 pixels, which pack takes into account when sizing the
		// frame.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setPreferredSize(new Dimension(550, 580));
		// Outer padding, then the titled border, then inner padding with 20 pixels at the top
		// below the title.
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(10, 10, 10, 10),
			BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(title),
					BorderFactory.createEmptyBorder(20, 10, 10, 10))));
		return panel;
	}


	private JComponent createCommandPanel()
	{
		// One row of two equal cells with 5 pixel gaps, so Save and Close/Cancel get the same
		// width.
		JPanel panel = new JPanel(new GridLayout(1, 2, 5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));

		panel.add(btn_save);

		panel.add(btn_close);

		btn_save.addActionListener(this);
		btn_close.addActionListener(this);
		return panel;
	}

	/**
	 * Places label in column 0 and field in column 1 of the given row by writing gridx and gridy
	 * into the shared constraints; either may be null to leave that cell empty, and the new gridx
	 * and gridy stay in c afterwards.
	 */
	private void addRow(JPanel panel, Component label, Component field, GridBagConstraints c, int row)
	{
		c.gridy = row;
		if (label != null)
		{
			c.gridx = 0;
			panel.add(label, c);
		}

		if (field != null)
		{
			c.gridx = 1;
			panel.add(field, c);
		}
	}

	/**
	 * The test, user and save branches each call saveValues first so they work on the current
	 * field contents rather than the last loaded config.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cb_db_engine)
		{
			DbDriverType drvConfig = (DbDriverType) cb_db_engine.getSelectedItem();
			assert drvConfig != null;
			refreshByDriverSelected(drvConfig);
		}
		else if (e.getSource() == btn_test_connection)
		{
			// copy the GUI settings into the config object
			saveValues();

			// testDBConnection appends either the connection description or the exception text; a
			// result of 0 selects the "SUCCEDED: " prefix and anything else "FAILED: ".
			StringBuffer msg_buf = new StringBuffer();
			final int rv = testDBConnection(msg_buf);
			final String msg = (rv == 0 ? "SUCCEDED: " : "FAILED: ") + msg_buf.toString();
			JOptionPane.showMessageDialog(main_frame, msg, "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
		} else if (e.getSource() == btn_server_menu) {
			// The window is minimised while MnServer.main runs with "-menu"; because this runs on
			// the event thread, it is restored only after that call returns.
			main_frame.setState(java.awt.Frame.ICONIFIED );
			String args[] = { "-menu" };
			MnServer.main( args );
			main_frame.setState(java.awt.Frame.NORMAL );
		}
		else if (e.getSource() == cb_auth_mode)
		{
			final String mode = (String)cb_auth_mode.getSelectedItem();
			assert (mode != null);
			// Exactly one of the two panels is enabled for each mode string; these literals must
			// match the auth_modes entries.
			enableComponents(muPanel, mode.equals("Database"));
			enableComponents(adPanel, mode.equals("Active Directory"));
		}
		else if (e.getSource() == btn_manage_users)
		{
			// The database connection must succeed before the dialog opens; on failure the user
			// sees only a short error, while the details go to the log.
			saveValues();
			StringBuffer msg_buf = new StringBuffer();
			final int rv = testDBConnection(msg_buf);
			logger.info("Test Connection: " + msg_buf.toString());
			if (rv != 0) {
				JOptionPane.showMessageDialog(main_frame, "Connection to database failed", "ERROR", JOptionPane.ERROR_MESSAGE);
			}
			else {
				// Each show call passes the freshly saved config, so a reused dialog still sees
				// the current settings.
				if (manage_user_dialog == null) {
					manage_user_dialog = new MnAdminUserDialog(main_frame, "Manage MnServer Users");
				}
				manage_user_dialog.show(mn_config);
			}
		}
		else if (e.getSource() == btn_save)
		{
			// copy the GUI settings into the config object
			saveValues();

			// save the config
			mn_config.save();

			JOptionPane.showMessageDialog(main_frame, "Configuration saved successfully.\n\nThe MnDB server needs to be restarted for the changes to take effect.", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
		}
		else if (e.getSource() == btn_close)
		{
			// Ends the process without saving; unsaved field edits are lost.
			System.exit(0);
		}
	}

	/**
	 * Opens a temporary Db instance named mn_test from the current mn_config, reads its metadata
	 * and closes it. It returns 0 with a description in msg, or -1 with the exception text when a
	 * SQLException is thrown.
	 */
	private int testDBConnection(StringBuffer msg)
	{
		try
		{
			// Gen pseudo DB to test connection
			final Db db = Db.createInstance("mn_test", DbParams.getDbParamsFromConfig(mn_config));

			// get info on the current connection
			final DatabaseMetaData md = db.getMetaData();
			assert md != null;

			logger.info("DatabaseProductName = '" + md.getDatabaseProductName() + "'");
			logger.info("DatabaseMajorVersion = '" + md.getDatabaseMajorVersion() + "'");
			logger.info("DatabaseMinorVersion = '" + md.getDatabaseMinorVersion() + "'");
			logger.info("UserName = '" + md.getUserName() + "'");

			// E.g. a product named X, major version 3, minor version 45 and user u give "X 3.45
			// User=u".
			String db_version = md.getDatabaseProductName() +" " + md.getDatabaseMajorVersion() + "."
					+ md.getDatabaseMinorVersion() +" User=" + md.getUserName();

			db.close();

			msg.append(db_version);
			return 0;
		}
		catch (SQLException e)
		{
			// Only SQLException is caught; it is logged with its stack trace, and its text goes
			// back for the dialog.
			logger.error("Error", e);
			msg.append(e.toString());
			return -1;
		}
	}

	/**
	 * Enables each field together with its label according to what the driver reports as editable.
	 * Their text is not cleared, so saveValues still saves the values of disabled fields.
	 */
	private void refreshByDriverSelected(DbDriverType aDriver)
	{
		txt_db_host.setEnabled(aDriver.isHostEditable());
		lbl_db_host.setEnabled(aDriver.isHostEditable());
		txt_db_port.setEnabled(aDriver.isPortEditable());
		lbl_db_port.setEnabled(aDriver.isPortEditable());
		txt_db_name.setEnabled(aDriver.isDbNameEditable());
		lbl_db_name.setEnabled(aDriver.isDbNameEditable());
		txt_db_user.setEnabled(aDriver.isUserEditable());
		lbl_db_user.setEnabled(aDriver.isUserEditable());
		txt_db_pw.setEnabled(aDriver.isPasswordEditable());
		lbl_db_pw.setEnabled(aDriver.isPasswordEditable());
	}

}
