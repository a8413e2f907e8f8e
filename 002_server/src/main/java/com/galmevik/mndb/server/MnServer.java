package com.galmevik.mndb.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galmevik.mndb.common.MnUser;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.Security;
import com.galmevik.mndb.common.Sequence;
import com.galmevik.mndb.common.libdef.DbData;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.libdef.XchgParser;
import com.galmevik.mndb.common.libdef.XchgWriter;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.DbDriverType;
import com.galmevik.mndb.server.db.DbPageInfo;
import com.galmevik.mndb.server.db.DbParams;
import com.galmevik.mndb.server.db.LibCreator;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.LibUtil;
import com.galmevik.mndb.server.db.LibWriter;
import com.galmevik.mndb.server.db.SystemLibrary;
import com.galmevik.mndb.server.db.SystemLibraryPatches;
import com.galmevik.mndb.server.search.LibSearcher;
import com.jalnenor.chemistry.MolCT.SuperAtoms;
import com.jalnenor.lego.files.FileUtil;
import com.jalnenor.lego.text.Convert;
import com.jalnenor.lego.text.MultiRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;

public class MnServer extends Thread
{
    private final static int MAIN_MODE = 1;
    private final static int SEARCH_MODE = 2;
    private static final MnServerConfig mn_config = new MnServerConfig();
    public static MnProductVersion mn_product;

    private final static ThreadGroup thread_group = new ThreadGroup("MnServer");
    private final static List<MnServer> client_list = new ArrayList<>();
    private final static Logger logger = LogManager.getLogger(MnServer.class.getSimpleName());
    private static long last_log_sync_time = System.currentTimeMillis();
    private static int last_id = 0;//a static variable in order to have unique client ID for each connection
    public static Map<String, Integer> lastCid = new HashMap<>();

    private int main_id = 0;//in SEARCH mode: main_id <- to MAIN mode ID
    private final int id;//a unique ID for every connection
    private final Protocol p;
    private Db db;

    private MnUser user = null;
    private String user_temp_dir = null;
    private int mode = 0;
    private boolean stopped = false;

    private Socket getSocket()
    {
        return p.getSocket();
    }

    public static String getVersionString()
    {
        return MnServer.mn_product.getProductVersion();
    }

    public static void main(String[] args)
    {
        try {
            final Date release_date = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2024-11-15");

            MnServer.mn_product = new MnProductVersion(UUID.fromString("c39ae7e5-1e38-4241-97cf-66dea3af78a0"),
                    "MnDB-MyData",
                    "2.2.0",
                    "875",
                    "2.2.0_875",
                    release_date);

        } catch (ParseException e) {
            MnServer.logger.error("Unable to parse product release date from '2024-11-15'.");
            System.exit(-1);
        }

        logger.info("==========================");
        logger.info(MnServer.mn_product.getProductName() + " - MnServer, Vsn " + MnServer.mn_product.getProductBuild());

        logger.info("java.version=" + System.getProperty("java.version"));
        logger.debug("java.specification.version=" + System.getProperty("java.specification.version"));
        logger.debug("java.vm.version=" + System.getProperty("java.vm.version"));
        logger.debug("java.vm.info=" + System.getProperty("java.vm.info"));
        logger.debug("java.class.path=" + System.getProperty("java.class.path"));
        logger.debug("java.library.path=" + System.getProperty("java.library.path"));
        logger.debug("java.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
        logger.debug("java.home=" + System.getProperty("java.home"));

        logger.debug("os.name=" + System.getProperty("os.name"));
        logger.debug("user.dir=" + System.getProperty("user.dir"));
        logger.debug("user.home=" + System.getProperty("user.home"));
        logger.debug("user.name=" + System.getProperty("user.name"));

        logger.debug("Default Locale=" + Locale.getDefault());

        logger.debug("NumArgs=" + args.length);
        for (int i = 0; i < args.length; i++) {
            logger.debug("    " + i + ": " + args[i]);
        }

        // we use the US locale, no matter the OS config
        if (!Locale.getDefault().equals(Locale.US)) {
            Locale.setDefault(Locale.US);
            logger.debug("Setting locale to " + Locale.getDefault());
        }

        if (MnServer.mn_config.load() != 0) {
            logger.fatal("Could not load config file. ");
            System.exit(-1);
        }

        // check if DbEngine in config file is correct
        if (DbDriverType.getDriverType(MnServer.mn_config.db_engine.toLowerCase(),
                MnServer.mn_config.db_qualifier.toLowerCase()) == null) {
            logger.fatal("Unsupported database engine '" + MnServer.mn_config.db_engine + "'.");
            System.exit(-1);
        }

        Db init_db = null;
        try {

            init_db = Db.createInstance("mn_init", DbParams.getDbParamsFromConfig(MnServer.mn_config));

            String res = testConnection(init_db);
            logger.info(res);

            if (res.equals("NOT CONNECTED")) {
                System.exit(-1);
            }
        } catch (SQLException e) {
            logger.fatal(e);
            System.exit(-1);
        }

        SystemLibraryPatches.addServerToDatabaseAndUpdate(init_db, MnServer.mn_product);
        init_db.close();

        SuperAtoms.readDefinition("resources/SuperAtoms.txt");

        if (args.length > 0) {
            MnServerCLI.main(args);
            return;
        }

        // check if trial or license is still valid if necessary
        try {
            Db license_db = Db.createInstance("mn_license", DbParams.getDbParamsFromConfig(MnServer.mn_config));

            boolean res = License.detectInvalidProducts(license_db);
            license_db.close();
            if (!res) {
                System.exit(-1);
            }
        } catch (Exception e) {
            logger.fatal(e);
            e.printStackTrace();
            System.exit(-1);
        }

        try {
            Db cache_db = Db.createInstance("mn_cache", DbParams.getDbParamsFromConfig(MnServer.mn_config));
            LibSearcher.initializeCaches(cache_db);
            cache_db.close();
        } catch (Exception e) {
            logger.fatal(e);
            e.printStackTrace();
            System.exit(-1);
        }

        logger.info(MnServer.mn_product.getProductName() + ", Vsn " + MnServer.mn_product.getProductBuild() + " started up successfully.");
        logger.info("Listening port is " + MnServer.mn_config.mn_port);

        try {
            final ServerSocket ss = new ServerSocket(MnServer.mn_config.mn_port);
            logger.info("Listening on " + ss.toString() + " - Waiting for clients...");
            flush_logs_now();
            while (true) {
                Socket client_socket = ss.accept();

                if (!client_socket.getInetAddress().toString().equals("/127.0.0.1") &&
                        !client_socket.getInetAddress().toString().equals("/0:0:0:0:0:0:0:1")) {
                    logger.warn("Only local connections allowed. Connection refused : " + client_socket.getInetAddress().toString());
                    client_socket.close();
                } else {
                    MnServer mn_server = new MnServer(client_socket);
                    MnServer.client_list.add(mn_server);
                    if (MnServer.mn_config.mn_maxclients > 0 && MnServer.client_list.size() > MnServer.mn_config.mn_maxclients) {
                        String msg = "Max. connections (" + MnServer.mn_config.mn_maxclients + ") exceeded";
                        logger.warn(msg);
                        try {
                            mn_server.p.sendHeader("TEXT");
                            mn_server.p.sendLine("DENIED");
                            mn_server.p.sendLine(msg);
                            mn_server.p.sendEnd();
                        } catch (IOException e) {
                            logger.warn(e.toString());
                        }
                        endConnection(mn_server);
                        try {
                            mn_server.p.close();
                        } catch (Exception e) {
                            logger.warn(e.toString());
                        }
                        continue;
                    }

                    final Socket sock = mn_server.getSocket();
                    logger.info("Connected to " + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() +
                            " on local port " + sock.getLocalPort());
                    mn_server.start();
                }
            }  // while

        } catch (IOException e) {
            MnServer.logger.warn(e.toString());
            e.printStackTrace();
            return;
        }
    }

    private MnServer(Socket socket)
    throws IOException
    {
        super(MnServer.thread_group, "MnServer " + (MnServer.last_id + 1));
        this.id = ++last_id;
        this.p = new Protocol(socket);
        this.setPriority(Thread.MIN_PRIORITY);
        lastCid = new HashMap<>();
    }

    @Override
    public void run()
    {
        MnServer.logger.info("new MnServer id=" + id + " running");

        try {
            p.getSocket().setSoTimeout(MnServer.mn_config.mn_timeout * 60 * 1000);//configured timeout in minutes
            p.sendHeader("TEXT");
            p.sendLine("ACCEPTED");
            p.sendLine("ServerThread " + this.id);
            p.sendLine(mn_product.getProductVersion());
            p.sendEnd();

            db = Db.createInstance("S" + this.id, DbParams.getDbParamsFromConfig(MnServer.mn_config));

            while (!this.stopped) {
                readSafeRequest();
            }

        } catch (SQLException es) {
            logger.warn("SQLException:", es);
        } catch (Exception e) {
            logger.warn("Exception:", e);
        } finally {

            // the user_temp_dir need to be cleared after each session or connection closed
            try {
                if (user != null && mode == MAIN_MODE && main_id != 0) {
                    if (!user.getName().equals("testuser")) {
                        FileUtil.deleteDirectory(new File(user_temp_dir));
                    }
                }
                if (db != null) {
                    db.close();
                }
                MnServer.endConnection(this);
                p.close();
            } catch (Exception exc) {
                //NOP
            }
        }

        logger.info("MnServer id=" + id + " is quitting");//gone means a client has quit
        MnServer.flush_logs_now();
    }

    private synchronized static void endConnection(MnServer mns)
    {
        MnServer.client_list.remove(mns);
        final Socket sock = mns.getSocket();
        logger.info("Connection to " + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() + " closed");
        logger.info("NumConnections=" + MnServer.client_list.size() + " (active count=" + activeCount() + ")");
    }

    private static int numLogins(String aUser)
    {
        int count = 0;
        aUser = aUser.toLowerCase();
        for (MnServer s : MnServer.client_list) {
            if (s.user != null) {
                if (aUser.equals(s.user.getName().toLowerCase())) {
                    count++;
                }
            }
        }
        return (count);
    }

    private void readSafeRequest()
    throws IOException
    {
        try {
            readRequest();
        } catch (SocketTimeoutException e) {
            logger.info("Idle Timeout");
            this.p.sendHeader("TEXT");
            this.p.sendLine("Idle Timeout on ServerThread " + this.id);
            this.p.sendEnd();
            this.stopped = true;//quit connection
        } catch (NotAuthorizedException e) {
            logger.warn("NotAuthorizedException: " + e.getMessage());
            p.denyRequest("Not enough privileges: " + e.getMessage());
        } catch (SQLException e) {
            logger.warn("SQLException: ", e);
            p.failRequest("Server error: " + e.getMessage());
        } catch (Exception e) {
            logger.warn("Exception: ", e);
            p.failRequest("Server error: " + e.getMessage());
        }
    }

    private void readRequest()
    throws IOException, ProtocolException, SQLException, NotAuthorizedException
    {
        String header = p.receiveLine();//request header line
        String cmd;
        logger.debug(this.id + ": readRequest: " + "Headerline='" + header + "'");
        cmd = p.receiveLine();//e.g.: LOGIN
        logger.info(this.id + ": readRequest: " + "command='" + cmd + "'");
        if (user == null) {
            if (!"LOGIN".equals(cmd)) {
                String msg = p + " denied, user must login first";
                p.denyRequest(msg);
                throw new ProtocolException(msg);
            }
            handleLoginRequest();
        } else {
            if ("LOGIN".equals(cmd)) {
                String msg = "login already performed";
                p.denyRequest(msg);
                throw new ProtocolException(msg);
            }
            if (!permissionOK(cmd)) {
                p.consumeRequest();
                throw new NotAuthorizedException("Not enough privileges to execute command " + cmd);
            } else {
                handleCommand(cmd);
            }
        }
        MnServer.flush_logs();
        Thread.yield();
    }

    /**
     * Check if command is valid and invoke request handler
     * @param cmd command
     */
    private void handleCommand(String cmd)
    throws IOException, ProtocolException, SQLException, NotAuthorizedException
    {
        if ("GETFEATURE".equals(cmd)) {
            handleGetFeatureRequest();
        } else if ("GETPROPERTIES".equals(cmd)) {
            handleGetPropertiesRequest();
        } else if ("CREATELIBRARY".equals(cmd)) {
            handleCreateLibraryRequest();
        } else if ("DELETELIBRARY".equals(cmd)) {
            handleDeleteLibraryRequest();
        } else if ("MODIFYLIBRARY".equals(cmd)) {
            handleModifyLibraryRequest();
        } else if ("GETLIBRARYINFO".equals(cmd)) {
            handleGetLibraryInfoRequest();
        } else if ("GETLIBRARYPROPERTIES".equals(cmd)) {
            handleGetLibraryPropertiesRequest();
        } else if ("GETLIBRARYLIST".equals(cmd)) {
            handleGetLibraryListRequest();
        } else if ("GETCOMPOUND".equals(cmd)) {
            handleGetCompoundRequest();
        } else if ("STORECOMPOUND".equals(cmd)) {
            handleStoreCompoundRequest();
        } else if ("SEARCH".equals(cmd)) {
            handleSearchRequest();
        } else if ("GETHITLIST".equals(cmd)) {
            handleGetHitlistRequest();
        } else if ("SAVEFILE".equals(cmd)) {
            handleSaveFileRequest();
        } else if ("STOREPAGE".equals(cmd)) {
            handleStorePageRequest();
        } else if ("GETPAGE".equals(cmd)) {
            handleGetPageRequest();
        } else if ("DELETEPAGE".equals(cmd)) {
            handleDeletePageRequest();
        } else if ("DELETEITEM".equals(cmd)) {
            handleDeleteItemRequest();
        } else if ("GETUSERS".equals(cmd)) {
            handleGetUsersRequest();
        } else if ("ADDUSER".equals(cmd)) {
            handleAddUserRequest();
        } else if ("UPDATEUSER".equals(cmd)) {
            handleUpdateUserRequest();
        } else if ("DELETEUSER".equals(cmd)) {
            handleDeleteUserRequest();
        } else if ("CHANGEPASSWORD".equals(cmd)) {
            handleChangePasswordRequest();
        } else if ("ADDSEQUENCE".equals(cmd)) {
            handleAddSequenceRequest();
        } else if ("INCSEQUENCE".equals(cmd)) {
            handleIncSequenceRequest();
        } else if ("DELETESEQUENCE".equals(cmd)) {
            handleDeleteSequenceRequest();
        } else if ("QUIT".equals(cmd) || "EXIT".equals(cmd) || "BYE".equals(cmd)) {
            handleQuitRequest();
        } else {
            p.consumeRequest();
            p.denyRequest("Unknown request: " + cmd);
        }
    }

    /**
     * check if command is permitted for user's role
     * @param cmd command string
     * @return command ok?
     */
    private boolean permissionOK(String cmd)
    {
        MnUser.Role role = user.getRole();
        if (role == MnUser.Role.NOAUTH) {
            return false;
        }
        if (cmd.equals("QUIT")) {
            return true;
        }
        if (cmd.equals("GETFEATURE")) {
            return true;
        }
        if (cmd.equals("GETPROPERTIES")) {
            return true;
        }
        if (cmd.equals("GETLIBRARYPROPERTIES")) {
            return true;
        }
        if (cmd.equals("GETLIBRARYLIST")) {
            return true;
        }
        if (cmd.equals("GETLIBRARYINFO")) {
            return true;
        }
        if (cmd.equals("CHANGEPASSWORD")) {
            return true;
        }

        switch (role) {
            case SEARCHER:
                switch (cmd) {
                    case "SEARCH":
                    case "GETHITLIST":
                    case "SAVEFILE":
                        return true;

                    default:
                        return false;
                }

            case READER:
                switch (cmd) {
                    case "SEARCH":
                    case "GETHITLIST":
                    case "SAVEFILE":
                    case "GETCOMPOUND":
                    case "GETPAGE":
                        return true;

                    default:
                        return false;
                }

            case CREATOR:
                switch (cmd) {
                    case "SEARCH":
                    case "GETHITLIST":
                    case "SAVEFILE":
                    case "GETCOMPOUND":
                    case "GETPAGE":
                    case "STORECOMPOUND":
                    case "STOREPAGE":
                    case "INCSEQUENCE":
                        return true;

                    default:
                        return false;
                }

            case CONTRIBUTOR:
            case AUTHOR:
            case EDITOR:
                switch (cmd) {
                    case "SEARCH":
                    case "GETHITLIST":
                    case "SAVEFILE":
                    case "GETCOMPOUND":
                    case "GETPAGE":
                    case "STORECOMPOUND":
                    case "STOREPAGE":
                    case "DELETEITEM":
                    case "INCSEQUENCE":
                        return true;

                    default:
                        return false;
                }

            case ADMIN:
                return true;

            default:
                return false;
        }
    }

    /**
     * Handle user login, check with user library or AD
     * @throws IOException read or send errors
     * @throws ProtocolException login data error
     */
    private void handleLoginRequest()
    throws IOException, ProtocolException
    {
        MnServer.logger.debug(" --- handleLoginRequest");

        // read ACCESS mode (MAIN or SEARCH)
        String tuser = null;
        String pw = null;
        String line = this.p.receiveLine();
        if ("MAIN".equals(line)) {
            mode = MAIN_MODE;
            main_id = id;
        } else if ("SEARCH".equals(line)) {
            mode = SEARCH_MODE;
            main_id = 0;
        } else {
            String msg = "Unknown Mode (neither MAIN nor SEARCH, but '" + line + "')";
            MnServer.logger.warn(msg);
            if (!"\u0004".equals(line)) {
                p.consumeRequest();
            }
            p.denyRequest(msg);
            throw new ProtocolException(msg);
        }

        // read USER name and password and compare them with the data from library
        line = this.p.receiveLine();
        if (line != null) {
            line = this.p.receiveLine();
            tuser = line;
        }
        if (line != null) {
            line = this.p.receiveLine();
            pw = Security.decryptPW(tuser, line);
        }
        if (line != null) {
            line = this.p.receiveLine();
        }
        if (!"\u0004".equals(line)) {
            // in SEARCH mode the ID of the MAIN connection follows
            if (mode == SEARCH_MODE) {
                assert line != null;
                main_id = Integer.parseInt(line);
            }
            p.consumeRequest();
        }

        MnUser mn_user = null;
        MnServer.logger.debug("Using auth mode '" + MnServer.mn_config.auth_mode + "'");
        if (MnServer.mn_config.auth_mode.equals("Database")) {
            List<MnUser> users = null;
            try {
                users = SystemLibrary.getUsers(this.db);
            } catch (java.sql.SQLException e) {
                logger.warn(e.toString());
            }
            if (users == null) {
                p.failRequest("Can't read user database");
                throw new ProtocolException("Can't read user database");
            }

            MnServer.logger.debug("" + users.size() + " users.");
            for (MnUser temp : users) {
                if (!temp.getName().equals(tuser)) {
                    continue;
                }
                if (temp.getPw().equals(pw)) {
                    mn_user = temp;
                }
                break;
            }

            if (mn_user == null) {
                p.denyRequest("User or password incorrect");
                stopped = true;
                return;
            }

            String user_dir = "users/" + tuser;
            user_temp_dir = user_dir + "/temp" + this.main_id;
            if (mode == MAIN_MODE) {
                int maxc = mn_user.getMaxConnections();
                if (maxc > 0) {
                    if (MnServer.numLogins(tuser) >= maxc) {
                        String msg = "User login limit (" + maxc + " for " + tuser + ") exceeded";
                        logger.warn(msg);
                        p.denyRequest(msg);
                        stopped = true;
                        return;
                    }
                }

                File ud = new File(user_dir);
                if (!ud.exists()) {
                    if (ud.mkdirs()) {
                        MnServer.logger.debug("User directory created Successfully");
                    }
                }

                File tf = new File(user_temp_dir);
                if (!tf.exists()) {
                    if (tf.mkdir()) {
                        MnServer.logger.debug("User temp directory created Successfully");
                    }
                }
            }
            MnServer.logger.info("User " + mn_user.getName() + " accepted with role " + mn_user.getRole().name() + ".");

            user = mn_user;
            db.setUser(user.getName());
            this.p.sendHeader("TEXT");
            this.p.sendLine("ACCEPTED");
            this.p.sendLine("user " + user.getName() + " accepted");
            this.p.sendLine("" + this.id);
            this.p.sendEnd();

        } else if (MnServer.mn_config.auth_mode.equals("Active Directory")) {
            p.failRequest("Configuration error - Can't read user database");
            throw new ProtocolException("Configuration error - Can't read user database");

        } else {
            p.failRequest("Unknown auth mode '" + MnServer.mn_config.auth_mode + "'");
            throw new ProtocolException("Unknown auth mode '" + MnServer.mn_config.auth_mode + "'");
        }
    }

    private void handleGetFeatureRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleGetFeatureRequest");

        String feature_name = this.p.receiveLine();
        p.consumeRequest();
        List<String> features = new ArrayList<>();
        features.add("PEAKSQUERY_JSON");
        features.add("MULTIPLE_MOLECULES");
        features.add("LIBRARY_PROPERTIES");

        if (MnServer.mn_config.auth_mode.equals("Database") && this.user.getRole() == MnUser.Role.ADMIN) {
            features.add("USER_MANAGEMENT");
        }

        if (MnServer.mn_config.auth_mode.equals("Database")) {
            features.add("USER_PASSWORD_CHANGE");
        }

        String answer = (features.contains(feature_name)) ? "YES" : "NO";

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine(answer);
        this.p.sendEnd();
    }

    private void handleGetPropertiesRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleGetPropertiesRequest");

        p.consumeRequest(null);

        Map<String, Object> properties = new HashMap<>();
        properties.put("PRODUCT_NAME", MnServer.mn_product.getProductName());
        properties.put("PRODUCT_BUILD", MnServer.mn_product.getProductBuild());
        properties.put("DB_ENGINE", MnServer.mn_config.db_engine);

        ObjectMapper objectMapper = new ObjectMapper();
        String response = "";
        try {
            response = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(properties);
        } catch (JsonProcessingException ex) {
            logger.error(ex);
        }

        p.sendHeader("TEXT");
        p.sendLine("ACCEPTED");
        p.sendLine(response);
        p.sendEnd();
    }

    private void handleGetLibraryListRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleGetLibraryListRequest");
        p.consumeRequest(null);
        List<String> lib_list = SystemLibrary.getLibraryList(this.db, 2);

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("" + lib_list.size());

        for (String s : lib_list) {
            this.p.sendLine(s, false);//do not flush each line
        }
        this.p.sendEnd();
    }

    private void handleGetLibraryInfoRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleGetLibraryInfoRequest");

        String lib_name = this.p.receiveLine();
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        LibDef ld = lr.readLibraryDefinition(lib_name);
        if (ld == null) {
            lr.close();
            this.p.failRequest("can't read library " + lib_name);
            return;
        }
        int last_cid = lr.findLastEntry();
        lr.close();

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("" + last_cid);
        sendXchg(ld);
        this.p.sendEnd();
    }

    private void handleGetLibraryPropertiesRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleGetLibraryPropertiesRequest");

        String lib_name = this.p.receiveLine();
        String property = this.p.receiveLine();
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        int libraryID = lr.useLibrary(lib_name);
        if (libraryID < 0) {
            lr.close();
            this.p.failRequest("can't read library " + lib_name);
            return;
        }

        Map<String, Object> properties = new HashMap<>();

        if (property.equals("RECORD_NUM") || property.isEmpty()) {
            properties.put("RECORD_NUM", String.format("%d", lr.getNumEntries()));
        }
        if (property.equals("RECORD_MAX") || property.isEmpty()) {
            properties.put("RECORD_MAX", String.format("%d", lr.findLastEntry()));
        }
        if (property.equals("RECORD_MIN") || property.isEmpty()) {
            properties.put("RECORD_MIN", String.format("%d", lr.findFirstEntry()));
        }
        if (property.equals("LIBRARY_ID") || property.isEmpty()) {
            properties.put("LIBRARY_ID", String.format("%d", libraryID));
        }
        if (properties.size() == 0) {
            p.failRequest("Unknown property: " + property);
            lr.close();
            return;
        }
        lr.close();

        ObjectMapper objectMapper = new ObjectMapper();
        String response = "";
        try {
            response = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(properties);
        } catch (JsonProcessingException ex) {
            logger.error(ex);
            p.failRequest("can't compose json response " + lib_name);
            return;
        }
        p.acceptRequest(response);
    }

    private void handleGetUsersRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleGetUsersRequest");

        final String userFilter = this.p.receiveLine();
        this.p.consumeRequest();

        int userId;
        try {
            userId = Integer.parseInt(userFilter);
        } catch (NumberFormatException e) {
            String errMsg = "Invalid UserId '" + userFilter + "'";
            logger.error(errMsg);
            this.p.failRequest(errMsg);
            return;
        }
        List<MnUser> userList = SystemLibrary.getUsers(this.db, userId);
        List<String> usersJsonList = new ArrayList<>();
        for (MnUser user : userList) {
            StringBuilder jsonUser = new StringBuilder();
            StringBuilder errMessage = new StringBuilder();
            if (Protocol.userToJson(user, jsonUser, null, errMessage)) {
                usersJsonList.add(jsonUser.toString());
            } else {
                this.p.failRequest(errMessage.toString());
                return;
            }
        }

        String usersJson = "";
        if (usersJsonList.size() > 0) {
            usersJson = "[" + String.join(",", usersJsonList) + "]";
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine(Integer.toString(usersJsonList.size()));
        this.p.sendLine(usersJson);
        this.p.sendEnd();
    }

    private void handleAddUserRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleAddUserRequest");

        List<String> jsonRequest = new ArrayList<>();
        this.p.consumeRequest(jsonRequest);
        String json = String.join("", jsonRequest);

        MnUser user = new MnUser();
        StringBuilder errMsg = new StringBuilder();
        if (!Protocol.userFromJson(user, json, null, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        if (!SystemLibrary.insertUser(this.db, user, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine(String.valueOf(user.getId()));
        this.p.sendLine("User '" + user.getName() + "' added");
        this.p.sendEnd();
    }

    private void handleUpdateUserRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleUpdateUserRequest");

        List<String> jsonRequest = new ArrayList<>();
        this.p.consumeRequest(jsonRequest);
        String json = String.join("", jsonRequest);

        MnUser user = new MnUser();
        StringBuilder errMsg = new StringBuilder();
        List<String> columnsToUpdate = new ArrayList<>();
        if (!Protocol.userFromJson(user, json, columnsToUpdate, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        // check if somebody else has made some change in the user
        final MnUser curUser = SystemLibrary.getUser(this.db, user.getId());
        if (curUser.getModified() != null && (user.getModified() == null
                || curUser.getModified().compareTo(user.getModified()) > 0)) {
            this.p.failRequest("Someone has made changes in the user " + user.getName() +
                    " during this time, please refresh the panel again.");
            return;
        }

        if (!SystemLibrary.updateUser(this.db, user, SystemLibrary.columnsFromJsonProperties(columnsToUpdate),
                errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("User '" + user.getName() + "' updated");
        this.p.sendEnd();
    }

    private void handleDeleteUserRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleDeleteUserRequest");

        final String userIds = this.p.receiveLine();
        this.p.consumeRequest();

        final MultiRange usersRange = new MultiRange(userIds);
        StringBuilder errMsg = new StringBuilder();
        if (!SystemLibrary.deleteUsers(this.db, usersRange.toList(), errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("User '" + user.getName() + "' deleted");
        this.p.sendEnd();
    }

    private void handleChangePasswordRequest()
    throws IOException, SQLException, NotAuthorizedException
    {
        MnServer.logger.debug(" --- handleChangePasswordRequest");

        final String userName = this.p.receiveLine();
        this.p.receiveLine();
        final String newPassword = this.p.receiveLine();
        this.p.consumeRequest();

        // check if user executing the password change is the same expected in the request
        if (!this.user.getName().equals(userName)) {
            throw new NotAuthorizedException("Permission denied to change the user password.");
        }

        final List<MnUser> userList = SystemLibrary.getUsers(this.db, userName);
        MnUser user = null;
        for (MnUser tmpUser : userList) {
            if (tmpUser.getName().equals(userName)) {
                user = tmpUser;
                break;
            }
        }

        if (user == null) {
            this.p.failRequest("The user " + userName + " doesn't exist");
            return;
        }

        user.setPw(Security.decryptPW(user.getName(), newPassword));

        StringBuilder errMsg = new StringBuilder();
        List<String> columns = new ArrayList<>();
        columns.add("pw");
        if (!SystemLibrary.updateUser(this.db, user, columns, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("User password changed");
        this.p.sendEnd();
    }

    private void handleAddSequenceRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleAddSequenceRequest");

        final List<String> jsonRequest = new ArrayList<>();
        this.p.consumeRequest(jsonRequest);
        final String json = String.join("", jsonRequest);

        final Sequence sequence = new Sequence();
        StringBuilder errMsg = new StringBuilder();
        if (!Protocol.sequenceFromJson(sequence, json, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        if (!SystemLibrary.insertSequence(this.db, sequence, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("Sequence '" + sequence.getName() + "' created");
        this.p.sendEnd();
    }

    private void handleIncSequenceRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleIncSequenceRequest");

        final String sequenceName = this.p.receiveLine();
        this.p.consumeRequest();

        StringBuilder errMsg = new StringBuilder();
        AtomicInteger newValue = new AtomicInteger();
        if (!SystemLibrary.increaseSequence(this.db, sequenceName, newValue, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine(newValue.toString());
        this.p.sendLine("Sequence '" + sequenceName + "' increased");
        this.p.sendEnd();
    }

    private void handleDeleteSequenceRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleDeleteSequenceRequest");

        final String sequence = this.p.receiveLine();
        this.p.consumeRequest();

        StringBuilder errMsg = new StringBuilder();
        if (!SystemLibrary.deleteSequence(this.db, sequence, errMsg)) {
            this.p.failRequest(errMsg.toString());
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("Sequence '" + sequence + "' deleted");
        this.p.sendEnd();
    }

    private void handleGetCompoundRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleGetCompoundRequest");

        String req_lib_name = this.p.receiveLine();
        this.p.receiveLine();
        String req_ids = this.p.receiveLine();
        String req_method = this.p.receiveLine();
        String req_fields = this.p.receiveLine();
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        LibDef ld = lr.readLibraryDefinition(req_lib_name);
        if (ld == null) {
            MnServer.logger.warn(this.id + ": unknown library " + req_lib_name);
            lr.close();
            this.p.failRequest("illegal or missing library '" + req_lib_name + "'");
            return;
        }

        MultiRange id_range = new MultiRange(req_ids);
        MultiRange field_range = new MultiRange(req_fields);

        int method_id = -1;
        if (Convert.str_no_int(req_method)) {
            MethodDef md = ld.findMethod(req_method, -1);
            if (md != null) {
                method_id = md.getId();
            }
        } else {
            MethodDef md = ld.findMethod(Convert.str2int(req_method));
            if (md != null) {
                method_id = md.getId();
            }
        }

        try {
            lr.readCompounds(id_range, method_id, field_range);
            lr.close();

            XchgWriter xwp = new XchgWriter(this.p);
            int num_bytes = xwp.countBytes(ld);
            num_bytes += "ACCEPTED".length() + 3;

            this.p.sendHeader("BINARY", 0, 0, num_bytes);
            this.p.sendLine("ACCEPTED");
            xwp.writeXchg(ld);
            this.p.sendEnd();

        } catch (SQLException e) {
            this.p.failRequest(e.toString());
            MnServer.logger.warn(e.toString());
            e.printStackTrace();
        }
    }

    private void handleCreateLibraryRequest()
    throws SQLException, IOException, ProtocolException
    {
        MnServer.logger.debug(" --- handleCreateLibraryRequest");

        String lib_name = this.p.receiveLine();
        List<String> lines = new ArrayList<>();
        String line;
        while (true) {
            line = this.p.receiveLine();
            if (line.equals("\u0004")) {
                int xid = SystemLibrary.getLibraryId(db, lib_name);
                if (xid >= 0) {
                    this.p.failRequest("Library " + lib_name + " already exists");
                    return;
                }

                LibDef ld = new LibDef(lib_name, -1);
                XchgParser parser = new XchgParser(lines);
                int rv = parser.parseXchg(ld, true);
                if (rv != 0) {
                    this.p.failRequest("syntax error in exchange file");
                    return;
                }

                LibCreator lib_creator = null;

                try {
                    lib_creator = new LibCreator(db, ld);
                    lib_creator.createLibrary();
                    this.p.sendHeader("TEXT");
                    this.p.sendLine("ACCEPTED");
                    this.p.sendLine("Library '" + lib_name + "' created");
                    this.p.sendEnd();

                } catch (SQLException e) {
                    this.p.failRequest("library creation failed: " + lib_name);
                    logger.warn(this.id + ": " + e.toString());
                    e.printStackTrace();
                } finally {
                    if (lib_creator != null) {
                        lib_creator.closeConnection();
                    }
                }
                break;//exit while loop with success or failure
            } else {
                lines.add(line);          //read until sentinel
            }
        }
    }

    private void handleDeleteLibraryRequest()
    throws SQLException, IOException, ProtocolException
    {
        MnServer.logger.debug(" --- handleDeleteLibraryRequest");

        String lib_name = this.p.receiveLine();
        this.p.consumeRequest();

        LibDef ld = null;
        LibReader lr = new LibReader(db);
        try {
            ld = lr.readLibraryDefinition(lib_name);
        } catch (java.sql.SQLException e) {
            logger.warn(e.toString());
        }
        lr.close();

        int lib_id = SystemLibrary.getLibraryId(db, lib_name);
        assert ld != null;
        ld.setLibId(lib_id);
        LibCreator lib_creator = new LibCreator(db, ld);

        try {
            lib_creator.deleteLibrary(ld);
            this.p.sendHeader("TEXT");
            this.p.sendLine("ACCEPTED");
            this.p.sendLine("Library '" + lib_name + "' deleted");
            this.p.sendEnd();
        } catch (java.sql.SQLException e) {
            MnServer.logger.warn(this.id + ": " + e.toString());
            p.failRequest("Error: Could not delete database " + lib_name + ".\nReason: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        lib_creator.closeConnection();
    }

    private void handleModifyLibraryRequest()
    throws SQLException, IOException, ProtocolException
    {
        MnServer.logger.debug(" --- handleModifyLibraryRequest");

        ModifyLibraryHandler mlh = new ModifyLibraryHandler(this.db, this.p);
        mlh.handleRequest();
    }

    private void handleDeleteItemRequest()
    throws SQLException, IOException, NotAuthorizedException
    {
        MnServer.logger.debug(" --- handleDeleteItemRequest");

        String lib_name = this.p.receiveLine();
        String line = this.p.receiveLine();

        String type = "UNKNOWN";
        if (line.startsWith("COMPOUND")) {
            type = "COMPOUND";
        } else if (line.startsWith("METHOD")) {
            type = "METHOD";
        }

        if (type.equals("UNKNOWN")) {
            this.p.consumeRequest();
            this.p.failRequest("illegal or missing term '" + line + "'");
            return;
        }

        String methodName = null;
        if (type.equals("METHOD")) {
            methodName = line.substring(6).trim();
        }

        String cid_range;
        String snr_range = null;
        cid_range = this.p.receiveLine();
        if (type.equals("METHOD")) {
            snr_range = this.p.receiveLine();
            if (snr_range.toUpperCase().equals("ALL")) {
                snr_range = null;
            } else if (snr_range.equals("")) {
                this.p.consumeRequest();
                this.p.failRequest("Unspecified Item Range");
                return;
            }
        }
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        LibDef ld = lr.readLibraryDefinition(lib_name);
        if (ld == null) {
            MnServer.logger.warn(this.id + ": unknown library " + lib_name);
            lr.close();
            this.p.failRequest("illegal or missing library '" + lib_name + "'");
            return;
        }
        if (ld.isProtected()) {
            MnServer.logger.warn(this.id + ": protected database " + lib_name);
            lr.close();
            this.p.failRequest("Can't delete items in the protected database " + lib_name);
            return;
        }

        // check permissions
        for (int m = 0; m < ld.numMethods(); m++) {
            MethodDef md = ld.getMethod(m);
            if (!type.equals("COMPOUND") && !md.getName().equals(methodName)) {
                continue;  // when deleting by method, only the named method is checked
            }
            logger.debug(String.format("- method id=%d name=%s: ", md.getId(), md.getName()));

            FieldDef fd = md.findField("User");
            if (fd != null) {
                lr.readCompounds(new MultiRange(cid_range), md.getId(), new MultiRange(fd.getId()));

                MultiRange cid_mr = new MultiRange(cid_range);
                for (int cid = cid_mr.next(); cid != Integer.MAX_VALUE; cid = cid_mr.next()) {
                    List<Integer> snr_mr_list = new MultiRange(snr_range != null && !snr_range.isEmpty() ? snr_range : "-1").toList();

                    List<DbData> dataList = fd.getAllData();
                    for (DbData user_data : dataList) {
                        if (user_data != null &&
                                (snr_mr_list.contains(user_data.getSpecNr()) || snr_mr_list.contains(-1))) {

                            boolean ok = this.user.getRole() == MnUser.Role.EDITOR ||
                                    this.user.getRole() == MnUser.Role.ADMIN ||
                                    (this.user.getRole() == MnUser.Role.AUTHOR && user_data.getData().equals(this.user.getName()));
                            if (!ok) {
                                String msg = String.format(
                                        "Permission denied to delete item %s %d of record %d",
                                        md.getName(), user_data.getSpecNr(), cid);

                                throw new NotAuthorizedException(msg);
                            }
                        }
                    }
                }
            } else {
                logger.debug("User field not found.");
            }
        }

        lr.close();

        LibUtil lib_util = new LibUtil(db);

        try {
            int count;
            if (type.equals("COMPOUND")) {
                count = lib_util.deleteCompounds(ld, cid_range);
            } else {
                count = lib_util.deleteItems(ld, ld.findMethod(methodName, -1), cid_range, snr_range);
            }

            this.p.sendHeader("TEXT");
            this.p.sendLine("ACCEPTED");
            this.p.sendLine("" + count + " items deleted");
            this.p.sendEnd();

        } catch (SQLException e) {
            this.p.failRequest("deletion of items failed: " + lib_name);
            MnServer.logger.warn(this.id + ": " + e.toString());
            e.printStackTrace();
        } finally {
            lib_util.close();
        }
    }

    private void handleStoreCompoundRequest()
    throws IOException, SQLException, ProtocolException, NotAuthorizedException
    {
        MnServer.logger.debug(" --- handleStoreCompoundRequest");

        // read the lib def and all data
        String lib_name = this.p.receiveLine();
        LibDef ld = new LibDef(lib_name, -1);
        XchgParser parser = new XchgParser(this.p);
        int rv = parser.parseXchg(ld, true);
        if (rv != 0) {
            this.p.failRequest("Error in exchange file");
            return;
        }

        LibReader lr = new LibReader(db);
        LibDef ldl = lr.readLibraryDefinition(lib_name);

        if (ldl == null) {
            MnServer.logger.warn(this.id + ": unknown library " + lib_name);
            lr.close();
            this.p.failRequest("Can't read library " + lib_name);
            return;
        }
        if (ldl.isProtected()) {
            MnServer.logger.warn(this.id + ": protected database " + lib_name);
            lr.close();
            this.p.failRequest("Can't modify the protected database " + lib_name);
            return;
        }

        String diff = ld.differenceTo(ldl);
        if (diff != null) {
            MnServer.logger.debug("=============");
            MnServer.logger.debug("ld: \n" + ld.printContents());
            MnServer.logger.debug("-------------");
            MnServer.logger.debug("ldl: \n" + ldl.printContents());
            MnServer.logger.debug("=============");

            this.p.failRequest("inconsistent library definitions: " + diff);
            return;
        }
        ld.setLibId(ldl.getLibId());

        // check permissions
        boolean permission = false;
        if (EnumSet.of(MnUser.Role.ADMIN, MnUser.Role.EDITOR).contains(this.user.getRole())) {
            permission = true;

        } else if (this.user.getRole() == MnUser.Role.CREATOR) {
            permission = true;
            //creator is allowed to add compounds, but not modify them
            for (int cid : ld.fetchCompoundIds()) {
                if (cid > 0) {
                    throw new NotAuthorizedException("Permission denied to modify record.");
                }
            }
        } else if (this.user.getRole() == MnUser.Role.CONTRIBUTOR) {
            permission = true;

            for (int cid : ld.fetchCompoundIds()) {
                logger.debug(String.format("cid=%d", cid));
                if (cid > 0) { // new compounds get a negative cid !!
                    lr.readCompound(cid);
                    for (int m = 0; m < ld.numMethods(); m++) {
                        MethodDef md = ld.getMethod(m);
                        for (short snr : md.fetchSpecNumbers(cid)) {
                            logger.debug(String.format("cid=%d mid=%d snr=%d", cid, md.getId(), snr));

                            // has the dataitem in the previous set
                            List<Short> snr_existing = ldl.findMethod(md.getId()).fetchSpecNumbers(cid);
                            logger.debug(String.format("Existing: %s", snr_existing));
                            if (snr_existing.contains(snr)) {

                                //not allowed to modify existing dataitems
                                String msg = String.format(
                                        "Permission denied to overwrite item %s %d of record %d",
                                        md.getName(), snr, cid);
                                throw new NotAuthorizedException(msg);
                            }
                        }
                    }
                }
            }
        } else if (this.user.getRole() == MnUser.Role.AUTHOR) {
            permission = true;

            for (int cid : ld.fetchCompoundIds()) {
                logger.debug(String.format("cid=%d", cid));
                if (cid > 0) { // new compounds get a negative cid!
                    lr.readCompound(cid);
                    for (int m = 0; m < ld.numMethods(); m++) {
                        MethodDef md = ld.getMethod(m);
                        for (short snr : md.fetchSpecNumbers(cid)) {
                            logger.debug(String.format("cid=%d mid=%d snr=%d", cid, md.getId(), snr));

                            // has the dataitem in the previous set
                            List<Short> snr_existing = ldl.findMethod(md.getId()).fetchSpecNumbers(cid);
                            logger.debug(String.format("Existing: %s", snr_existing));
                            if (snr_existing.contains(snr)) {

                                // Author can't overwrite other user's dataitems
                                FieldDef fd = ldl.findMethod(md.getId()).findField("User");
                                if (fd != null) {
                                    String user_data = (String) fd.getData(cid, snr);
                                    logger.debug(String.format("- User data: %s", user_data));

                                    boolean ok = (user_data == null || user_data.equals(this.user.getName()));
                                    if (!ok) {
                                        String msg = String.format(
                                                "Permission denied to overwrite item %s %d of record %d (Owner: %s)",
                                                md.getName(), snr, cid, user_data);
                                        throw new NotAuthorizedException(msg);
                                    }
                                } else {
                                    logger.debug("No User field");
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!permission) {
            throw new NotAuthorizedException("Permission denied.");
        }

        lr.close();

        int last_cid_written;
        LibWriter lw = new LibWriter(this.db, MnServer.mn_config);
        try {
            lw.setLibraryDefinition(ld);
            last_cid_written = lw.writeAllData(true);
            p.sendHeader("TEXT");
            p.sendLine("ACCEPTED");
            p.sendLine("" + last_cid_written);
            p.sendEnd();
        } catch (SQLException e) {
            p.failRequest(e.toString());
            e.printStackTrace();
        }
        lw.close();
    }

    private void sendXchg(LibDef ld)
    throws IOException
    {
        String temp_filename = user_temp_dir + "/temp.xchg";
        FileWriter fw = new FileWriter(temp_filename);
        XchgWriter xw = new XchgWriter(fw);
        xw.writeXchg(ld);
        fw.close();
        sendFile(temp_filename);
    }

    private void handleSearchRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleSearchRequest");

        SearchParameters sp = new SearchParameters();

        sp.hitlist_number = Integer.parseInt(this.p.receiveLine());

        int num_libs = Integer.parseInt(this.p.receiveLine());
        for (int i = 0; i < num_libs; i++) {
            sp.addLibrary(this.p.receiveLine());
        }

        sp.method_name = this.p.receiveLine();
        sp.field_name = this.p.receiveLine();

        StringTokenizer tok = new StringTokenizer(this.p.receiveLine());
        sp.max_hits = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) {
            sp.min_hitq = Integer.parseInt(tok.nextToken());
        } else {
            sp.min_hitq = 1000;
        }

        tok = new StringTokenizer(this.p.receiveLine());
        sp.type = tok.nextToken();
        sp.category = tok.nextToken();

        if (sp.category.equals("HITLIST")) {
            int hid = Integer.parseInt(tok.nextToken());
            sp.restriction_list = user_temp_dir + "/Hitlist." + hid;
        }

        // description line, followed by the query lines
        sp.description = this.p.receiveLine();
        List<String> lines = new ArrayList<>();
        this.p.consumeRequest(lines);
        sp.setQuery(lines);

        LibSearcher ls = new LibSearcher(db, this.user_temp_dir, MnServer.mn_config);
        ls.searchLibraries(sp, p);
    }

    private void handleGetHitlistRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleGetHitlistRequest");

        String line = this.p.receiveLine();
        int hitlist_id = Integer.parseInt(line);
        this.p.consumeRequest();

        sendFileProtocol(user_temp_dir + "/Hitlist." + hitlist_id);
    }

    private void handleSaveFileRequest()
    throws IOException, ProtocolException
    {
        MnServer.logger.debug(" --- handleSaveFileRequest");

        String name = this.p.receiveLine();
        String fname = this.user_temp_dir + "/" + name;
        boolean inside = isInsideDir(new File(this.user_temp_dir), new File(fname));
        String line = this.p.receiveLine();
        if ("BINARY".equals(line)) {
            int num_bytes = Integer.parseInt(this.p.receiveLine());
            if (!inside) {
                // consume the bytes being sent in order to keep the connection in a consistent state
                this.p.receiveBytes(num_bytes);
                this.p.consumeRequest();
                this.p.failRequest("Invalid file name '" + name + "'");
                return;
            }
            FileOutputStream fos = new FileOutputStream(fname);
            saveFileInChunks(fos, num_bytes);
            fos.close();
            p.consumeRequest();

        } else if ("ASCII".equals(line)) {
            if (!inside) {
                do {
                    line = this.p.receiveLine();
                } while (line != null && !line.equals("\u0004"));
                this.p.failRequest("Invalid file name '" + name + "'");
                return;
            }
            PrintWriter pw = new PrintWriter(new FileWriter(fname));
            while (true) {
                line = this.p.receiveLine();
                if (line.equals("\u0004")) {
                    pw.close();
                    break;
                }
                pw.println(line);
            }
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendEnd();
    }

    private static boolean isInsideDir(File base, File f)
    throws IOException
    {
        return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    private void handleGetFileRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleGetFileRequest");

        String fname = this.p.receiveLine();//e.g. L0000xyz
        String dir = this.p.receiveLine();
        if (dir != null && !dir.equals("\u0004")) {
            this.p.consumeRequest();
        }
        if (dir == null || dir.length() == 0) {
            //default is the current user temp dir
            dir = this.user_temp_dir;
        }
        sendFileProtocol(dir + "/" + fname);
    }

    private void handleStorePageRequest()
    throws IOException, ProtocolException, SQLException
    {
        MnServer.logger.debug(" --- handleStorePageRequest");

        String library = this.p.receiveLine();
        int page_nr = Integer.parseInt(this.p.receiveLine());
        String page_name = this.p.receiveLine();
        String line = this.p.receiveLine();

        if ("BINARY".equals(line)) {
            // read page size
            int num_bytes = Integer.parseInt(this.p.receiveLine());
            if (num_bytes <= 0) {
                this.p.consumeRequest();
                this.p.failRequest("num_bytes = " + num_bytes);
                return;
            }

            LibWriter lw = new LibWriter(this.db, MnServer.mn_config);
            int lib_id = SystemLibrary.getLibraryId(this.db, library);
            LibDef ld = new LibDef(library, lib_id);
            try {
                lw.setLibraryDefinition(ld);
            } catch (SQLException e) {
                // we have to consume the bytes being send in order to keep the connection in a consistent state
                this.p.receiveBytes(num_bytes);
                this.p.consumeRequest();
                this.p.failRequest(e.toString());
                MnServer.logger.warn(e.toString());
                e.printStackTrace();
                return;
            }

            // look up an existing page by number and name; otherwise a new page is created
            LibReader lr = new LibReader(this.db);
            DbPageInfo page_info = lr.getPageInfo(page_nr, page_name);
            if (page_info == null) {
                logger.debug("Page " + page_nr + " (" + page_name + ") not found -- Creating new page.");
                page_nr = lw.createNewPageNr(num_bytes, page_name);
            } else {
                page_nr = page_info.page_nr;
                logger.debug("Replacing page " + page_nr + " (" + page_name + ").");
                lw.replacePageNr(page_nr, num_bytes, page_name);
                lw.removePage(page_nr);
            }

            int chunk_size = 1000 * 1024;
            int bytes_to_write = num_bytes;
            int i = 0;
            while (bytes_to_write > 0) {
                int bytes_to_read = Math.min(chunk_size, bytes_to_write);
                byte[] chunk = this.p.receiveBytes(bytes_to_read);
                lw.writePageChunk(page_nr, i + 1, chunk);
                bytes_to_write -= chunk.length;
                i++;
            }
            lw.close();
        }
        this.p.consumeRequest();

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("" + page_nr);
        this.p.sendEnd();
    }

    private void handleGetPageRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleSendPageRequest");

        String lib_name = this.p.receiveLine();
        int page_nr = Integer.parseInt(this.p.receiveLine());
        String name = this.p.receiveLine();
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        LibDef ld = lr.readLibraryDefinition(lib_name);
        if (ld == null) {
            MnServer.logger.warn(this.id + ": unknown library " + lib_name);
            lr.close();
            this.p.failRequest("can't read library " + lib_name);
            return;
        }

        DbPageInfo page_info = lr.getPageInfo(page_nr, name);
        if (page_info == null) {
            String msg = "Page " + page_nr + " (" + name + ") not found";
            this.p.failRequest(msg);
            return;
        }

        MnServer.logger.debug("handleGetPageRequest: page_size=" + page_info.size + " name=" + name);
        int byte_count = "ACCEPTED".length() + 1;    //  # bytes + '\n'

        String pgnr = "" + page_info.page_nr;
        byte_count += pgnr.length() + 1;
        byte_count += page_info.name.getBytes(StandardCharsets.UTF_8).length + 1;
        byte_count += 2;                                //  one '\n' per packet

        byte_count += "BINARY".length() + 1;        //  # bytes + '\n'
        String pgsz = "" + page_info.size;
        byte_count += pgsz.length() + 1;
        byte_count += page_info.size;
        byte_count += 2;                                //  one '\n' per packet

        int seq_nr;
        this.p.sendHeader("BINARY", 0, 0, byte_count);
        this.p.sendLine("ACCEPTED");
        this.p.sendLine("" + page_info.page_nr);
        this.p.sendLine(page_info.name);
        this.p.sendLine("1");
        this.p.sendLine("BINARY");
        this.p.sendLine("" + page_info.size);
        seq_nr = 1;
        while (true) {
            byte[] data = lr.getPageChunk(page_info.page_nr, seq_nr);
            if (data == null) {
                break;
            }
            MnServer.logger.debug("LibReader.getPageChunk: pg_nr=" + page_info.page_nr + " seq_nr=" + seq_nr + " datalen=" + data.length);
            this.p.sendBytes(data);
            seq_nr++;
        }
        this.p.sendEnd();
    }

    private void handleDeletePageRequest()
    throws IOException, SQLException
    {
        MnServer.logger.debug(" --- handleDeletePageRequest");

        String lib_name = this.p.receiveLine();
        int page_nr = Integer.parseInt(this.p.receiveLine());
        String name = this.p.receiveLine();
        this.p.consumeRequest();

        LibReader lr = new LibReader(db);
        LibDef ld = lr.readLibraryDefinition(lib_name);
        if (ld == null) {
            MnServer.logger.warn(this.id + ": unknown library " + lib_name);
            lr.close();
            this.p.failRequest("can't read library " + lib_name);
            return;
        }

        DbPageInfo page_info = lr.getPageInfo(page_nr, name);
        if (page_info == null) {
            this.p.failRequest("Page " + page_nr + " (" + name + ") not found");
            return;
        }
        lr.close();

        LibUtil lib_util = new LibUtil(db);

        try {
            lib_util.deletePage(ld, page_info);
            p.sendHeader("TEXT");
            p.sendLine("ACCEPTED");
            p.sendLine("Page '" + page_info.page_nr + "' deleted");
            p.sendEnd();

        } catch (SQLException e) {
            this.p.failRequest("deletion of page  " + lib_name + " failed");
            MnServer.logger.warn(this.id + ": " + e.toString());
            e.printStackTrace();
        } finally {
            lib_util.close();
        }
    }

    private void saveFileAtOnce(FileOutputStream fos, int num_bytes)
    throws IOException, ProtocolException
    {
        long startTime = System.currentTimeMillis();
        byte[] bytes = this.p.receiveBytes(num_bytes);
        fos.write(bytes);
        MnServer.logger.debug("saveFileAtOnce; used time: " + (System.currentTimeMillis() - startTime));
    }

    private void saveFileInChunks(FileOutputStream fos, int num_bytes)
    throws IOException, ProtocolException
    {
        long startTime = System.currentTimeMillis();
        int bufSize = p.getSocket().getReceiveBufferSize();
        byte[] bytes = new byte[bufSize];
        while (num_bytes > 0) {
            final int nBytes = Math.min(num_bytes, bufSize);
            final int rv = this.p.read(bytes, 0, nBytes);
            if (rv < 0) {
                MnServer.logger.warn("rv=" + rv + ": aborted");
                throw new ProtocolException("receiveBytes returns -1");
            }
            num_bytes -= rv;
            fos.write(bytes, 0, rv);
        }
        MnServer.logger.debug("saveFileInChunks; used time: " + (System.currentTimeMillis() - startTime));
    }

    private void handleQuitRequest()
    throws IOException
    {
        MnServer.logger.debug(" --- handleQuitRequest");

        this.p.consumeRequest();
        this.stopped = true;
    }

    private void sendFileProtocol(String filename)
    throws IOException
    {
        File f = new File(filename);
        if (!f.exists()) {
            this.p.failRequest("File " + filename + " not found");
            return;
        }

        this.p.sendHeader("TEXT");
        this.p.sendLine("ACCEPTED");
        sendFile(filename);
        this.p.sendEnd();
    }

    private void sendFile(String filename)
    throws IOException
    {
        BufferedReader br = new BufferedReader(new FileReader(filename));
        String line;
        int count = 0;
        while ((line = br.readLine()) != null) {
            count++;
            boolean flush = (count % 100) == 0;
            this.p.sendLine(line, flush);//flush each 100 lines
        }
        br.close();
    }

    private static String testConnection(Db db)
    {
        MnServer.logger.debug("Testing database connection...");

        String result = "NOT CONNECTED";
        try {
            if (db == null) {
                MnServer.logger.warn("db is null");
                return (result);
            }

            final DatabaseMetaData md = db.getMetaData();
            MnServer.logger.debug("DatabaseProductName = '" + md.getDatabaseProductName() + "'");
            MnServer.logger.debug("DatabaseMajorVersion = '" + md.getDatabaseMajorVersion() + "'");
            MnServer.logger.debug("DatabaseMinorVersion = '" + md.getDatabaseMinorVersion() + "'");
            MnServer.logger.debug("UserName = '" + md.getUserName() + "'");

            result = md.getDatabaseProductName() + " " +
                    md.getDatabaseMajorVersion() + "." +
                    md.getDatabaseMinorVersion() +
                    " User=" + md.getUserName();

            MnServer.logger.debug("... succeeded");

        } catch (java.sql.SQLException e) {
            MnServer.logger.warn(e.toString());
            MnServer.logger.info("... failed");
        }
        return (result);
    }

    public static void flush_logs()
    {
        final long log_flush_interval = MnServer.mn_config.log_sync_interval * 1000;
        if (log_flush_interval > 0 &&
                System.currentTimeMillis() - MnServer.last_log_sync_time > log_flush_interval) {
            flush_logs_now();
        }
    }

    public static void flush_logs_now()
    {
        try {
            long time_started = System.currentTimeMillis();
            final LoggerContext logCtx = (LoggerContext) LogManager.getContext();
            for (final org.apache.logging.log4j.core.Logger logger : logCtx.getLoggers()) {
                for (final Appender appender : logger.getAppenders().values()) {
                    if (appender instanceof AbstractOutputStreamAppender) {
                        ((AbstractOutputStreamAppender) appender).getManager().flush();
                    }
                }
            }
            MnServer.last_log_sync_time = System.currentTimeMillis();
            MnServer.logger.debug("Flushed logs in " + (System.currentTimeMillis() - time_started) + " ms.");
        } catch (RuntimeException e) {
            MnServer.logger.error("Failed flushing logs", e);
        }
    }
}
