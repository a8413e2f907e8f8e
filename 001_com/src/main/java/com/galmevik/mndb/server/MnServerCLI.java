/*
 * Runs the server's maintenance commands, picked by the first program argument or from an
 * interactive menu: listing, exporting, importing and deleting libraries, and running the unit
 * tests. Export reads a library's definition, then walks compound ids from 1 to the last entry and
 * writes definitions, per-compound data and each page's chunks through XchgWriter. Import parses
 * the file's first chunk into a LibDef, checks it against an existing library or creates a new
 * one, then parses, writes and clears each later chunk through LibWriter. All commands share the
 * static config, which main loads before anything else. Each command opens its own Db instance,
 * and prompts share getUserInput and getLibName.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.Menu;
import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.libdef.XchgParser;
import com.galmevik.mndb.common.libdef.XchgSplitter;
import com.galmevik.mndb.common.libdef.XchgWriter;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.DbPageInfo;
import com.galmevik.mndb.server.db.DbParams;
import com.galmevik.mndb.server.db.LibCreator;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.LibWriter;
import com.galmevik.mndb.server.db.SystemLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.platform.engine.discovery.ClassNameFilter;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

public class MnServerCLI
{
    /**
     * Size handed to XchgSplitter.nextChunk for every import batch after the first, so each batch
     * is parsed, written and cleared before the next one is read.
     */
    public static final int CHUNK_SIZE = 25;

    /**
     * Shared by every command and menu entry, which all build their DbParams from it, so it has to
     * be loaded in main before any of them runs.
     */
    private static final MnServerConfig mn_config = new MnServerConfig();
    private static final Logger logger = LogManager.getLogger(MnServerCLI.class.getSimpleName());

    public static void main( final String[] args )
    {
        // load signals success with 0; any other result ends the program before a command is
        // dispatched or a database is opened.
        if ( mn_config.load() != 0 )
        {
            logger.fatal("Could not load config file. ");
            return;
        }
        logger.info("Running in Maintenance mode");
        // The first argument picks the command and the rest go unparsed to its handler, which does
        // its own option parsing.
        final String cmd = args[0];
        final String[] cmdargs = Arrays.copyOfRange(args, 1, args.length);
        // Each alias is matched exactly and case-sensitively, so "-H" is not a help request and
        // falls through to the unknown-command branch.
        final String[] helpArgs = {"-h", "-help", "-?", "/h", "/help", "/?"};
        final String usage = "\n------------------------------------------\n"
                + "Known commands include: \n"
                + "  -list : List libraries\n"
                + "  -export [-file <filename>] [-format <format>] <db> : Export data\n"
                + "  -import [-db <db>] [-overwrite] <filename> : Import data\n"
                + "  -delete <db> : Delete a library\n"
                + "  -test : Run unit tests\n"
                + "  -menu : Launch the maintenance menu\n"
                + "  -help : Show this help message\n"
                + "------------------------------------------\n";
        if (cmd.equals("-list"))
        {
            listLibraries();
        }
        else if (cmd.equals("-delete"))
        {
            deleteLibrary(cmdargs);
        }
        else if (cmd.equals("-export"))
        {
            exportData(cmdargs);
        }
        else if (cmd.equals("-import"))
        {
            importData(cmdargs);
        }
        else if (cmd.equals("-test"))
        {
            runUnitTests();
        }
        else if (cmd.equals("-menu"))
        {
            maintenanceMenu();
        }
        else if (Arrays.asList(helpArgs).contains(cmd))
        {
            System.out.println(usage);
        }
        else
        {
            // An unknown command is only logged; main still returns normally.
            logger.fatal("Maintenance mode: Unknown command '" + cmd + "'. Use '-help' for help.");
        }
    }

    private static void maintenanceMenu()
    {
        // Delete is given an empty argument array so getLibName lists the libraries and prompts.
        // runLoop keeps serving entries until the "q" exit entry is chosen.
        Menu mainMenu = new Menu("MnServer Maintenance Menu");
        mainMenu.addEntry("l", "List libraries", MnServerCLI::listLibraries);
        mainMenu.addEntry("e", "Export data", MnServerCLI::menuExport);
        mainMenu.addEntry("i", "Import data", MnServerCLI::menuImport);
        mainMenu.addEntry("d", "Delete a library", () -> deleteLibrary(new String[] {}));
        mainMenu.addEntry("t", "Run unit tests", MnServerCLI::runUnitTests);
        mainMenu.addExitEntry("q", "Quit", () -> logger.info("Bye."));
        mainMenu.runLoop();
    }

    private static void listLibraries()
    {
        logger.debug("List libraries [BEG]");
        try
        {
            Db db = Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
            List<String> libs = SystemLibrary.getLibraryList(db, 4);
            // With an empty result the header and separators are skipped and only this message is
            // printed.
            if (libs.isEmpty())
            {
                System.out.println("No libraries could be found.");
            }
            else
            {
                System.out.printf("%d Libraries:%n", libs.size());
                System.out.println("---------------------------------------------");
                for (String lib : libs)
                {
                    System.out.println(lib);
                }
                System.out.println("---------------------------------------------");
            }
        }
        catch (SQLException ex)
        {
            // A database error here is logged and not rethrown, so a prompt in getLibName still
            // follows a failed listing.
            logger.error(ex);
        }
        logger.debug("List Libraries [END]");
    }

    private static void menuExport()
    {
        try
        {
            Db db = Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
            // An empty argument makes getLibName list and prompt. It returns null after logging
            // when the name is blank or unknown, which ends the export here.
            String libName = getLibName(db, "", "Library to export");
            if (libName == null)
            {
                return;
            }
            // Pressing Enter accepts the timestamped default path. An empty password is the
            // default.
            String filename = getUserInput("File path", defaultExportFilePath(libName));
            String password = getUserInput("Password", "");
            // The format string only reaches the start log line; the output is always written
            // through XchgWriter.
            exportData(libName, filename, password, "Xchg");
        }
        catch (SQLException ex)
        {
            logger.error(ex);
        }
    }

    /**
     * Options can appear in any order, and the single positional argument is the library. A
     * missing -file stays null so the export builds a default path, -format defaults to "xchg" and
     * -password to the empty string.
     */
    private static void exportData(String[] args)
    {
        Options options = new Options();
        options.addOption("help", "Show help for export command");
        options.addOption("file", true, "file name");
        options.addOption("format", true, "export format");
        options.addOption("password", true, "connection password");

        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cmd = parser.parse(options, args);
            // -help prints usage and returns before the argument-count check, so "-export -help"
            // works without naming a library.
            if (cmd.hasOption("help"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("MnServer -export [-file <filename>] [-format <format>] <db>", options);
                return;
            }
            String[] targets = cmd.getArgs();
            // For example "-export -file out.xchg lib1 lib2" leaves two positional arguments and
            // is refused, because one call exports exactly one library.
            if (targets.length != 1)
            {
                System.err.println("Error: Exactly one library must be specified.");
                return;
            }
            String file = cmd.getOptionValue("file", null);
            String format = cmd.getOptionValue("format", "xchg");
            String password = cmd.getOptionValue("password", "");
            exportData(targets[0], file, password, format);
        }
        catch (ParseException e)
        {
            System.err.println( "Parsing failed. Reason: " + e.getMessage());
        }
    }

    private static void exportData(String aLibName, String filename, String aPassword, String format)
    {
        logger.info(String.format("Export: db=%s file=%s format=%s [BEG]", aLibName, filename, format));
        long start_time = System.currentTimeMillis();
        try
        {
            DbParams params = DbParams.getDbParamsFromConfig(mn_config);
            Db db = Db.createInstance("service", params);
            // getLibName also accepts a numeric id and turns it into the library name, so "-export
            // 7" reads the library whose id is 7.
            String libName = getLibName(db, aLibName, "Library to export");
            LibReader lr = new LibReader(db);
            LibDef ld = lr.readLibraryDefinition(libName);
            lr.close();
            // A missing definition ends the export before any output file is opened.
            if (ld == null)
            {
                return;
            }
            // With a configured password "x", any other supplied value throws. With no configured
            // password, only protected libraries are checked, and there any non-empty supplied
            // value throws. The exception is caught below and logged, so no file is written.
            if ((!params.getPassword().equals("")  || (params.getPassword().equals("") && ld.isProtected())) && !aPassword.equals(params.getPassword()))
            {
                throw new SQLException("Incorrect Password");
            }
            String path = filename;
            if (path == null || path.trim().isEmpty())
            {
                path = defaultExportFilePath(ld.getLibName());
            }
            // FileWriter truncates an existing file at this path. XchgWriter and the raw newline
            // writes below share this one writer, so their output interleaves in call order.
            FileWriter fw = new FileWriter(path);
            XchgWriter xw = new XchgWriter(fw);
            xw.writeDefinitions(ld);

            // Every id from 1 to the last entry is visited, so ids with no data still cost a read
            // but need not add to the counts.
            int cid_max = lr.findLastEntry();
            int cid_count = 0;
            int item_count = 0;
            int page_count = 0;
            for (int cid = 1; cid <= cid_max; cid++)
            {
                // cid_count grows by the number of compound ids ld reports after this read, which
                // gives the record total in the final log line.
                lr.readCompound(cid);
                List<Integer> cids = ld.fetchCompoundIds();
                logger.debug(String.format("cids: %s", cids));
                cid_count += cids.size();
                // The compound's data goes out before its pages, so in the file each record is
                // followed by its page blocks.
                xw.writeData(ld);
                for (int m = 0; m < ld.numMethods(); m++)
                {
                    MethodDef md = ld.getMethod(m);
                    // Each spec number under this method and compound counts as one item, whether
                    // or not a page is found for it.
                    List<Short> spec_ids = md.fetchSpecNumbers(cid);
                    item_count += spec_ids.size();
                    logger.debug(String.format("Method: %d (%s) Spec IDs: %s",
                            md.getId(), md.getName(), spec_ids));
                    for (short spec_nr : spec_ids)
                    {
                        // A missing page is skipped after being counted as an item. For 3 spec ids
                        // with one missing page, item_count grows by 3 and page_count by 2.
                        DbPageInfo page_info = lr.getPageInfo(cid, md.getId(), spec_nr);
                        if (page_info == null)
                        {
                            logger.debug(String.format("Page for (%d:%d:%d) not found", cid, md.getId(), spec_nr));
                            continue;
                        }
                        // The page header, with its number, name and size, is written before the
                        // page body.
                        xw.printPageInfo(page_info.page_nr, page_info.name, page_info.size);
                        ByteArrayOutputStream pageStream = new ByteArrayOutputStream();
                        // Chunks are fetched with seq_nr counting up from 1 until a null comes
                        // back, then joined into one buffer. Chunks of 100, 100 and 40 bytes give
                        // one 240-byte printPageChunk call.
                        for (int seq_nr = 1;; seq_nr++)
                        {
                            byte[] data = lr.getPageChunk(page_info.page_nr, seq_nr);
                            if (data == null)
                            {
                                break;
                            }
                            logger.trace("pg_nr=" + page_info.page_nr + " seq_nr=" + seq_nr + " len=" + data.length);
                            pageStream.write(data);
                        }
                        xw.printPageChunk(pageStream.toByteArray());
                        pageStream.reset();
                        // The newline is written straight to the FileWriter and ends each page
                        // block.
                        fw.write("\n");
                        page_count++;
                    }
                }
                // Clearing the loaded data after each compound keeps one compound's data in ld at
                // a time, so it is not written again with the next id.
                ld.removeAllData();
            }
            // Closing flushes the writer, so File.length below reports the full size written.
            fw.close();
            long end_time = System.currentTimeMillis();
            // The library's own totals from the reader are logged next to the counts taken from
            // the file, so the two can be compared.
            logger.info(String.format("Library '%s' contains: %d records, %d pages.", ld.getLibName(), lr.getNumEntries(), lr.getNumPages()));
            logger.info(String.format("Wrote file %s (%d bytes): %d records, %d items, %d pages. Time taken: %d ms.",
                    path, new File(path).length(), cid_count, item_count, page_count, end_time - start_time));
        }
        catch ( SQLException | IOException ex )
        {
            logger.error(ex);
        }
        logger.info("Export library [END]");
    }

    private static String defaultExportFilePath(String aLibName)
    {
        // The file lands in the working directory as "<library>-yyyyMMdd-HHmmss.xchg", using the
        // system time zone, so exports made in different seconds get different names.
        String curPath = System.getProperty("user.dir") + System.getProperty("file.separator"); //get current directory
        Instant now = Instant.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
        return String.format("%s%s-%s.xchg", curPath, aLibName, formatter.format(now));
    }

    private static void menuImport()
    {
        try
        {
            Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
            String path = "";
            // With a null default, an empty answer stays empty, so the prompt repeats until a path
            // is typed.
            while (path == null || path.isEmpty())
            {
                path = getUserInput("Import file", null);
            }
            File file = new File(path);

            // Directories and unreadable paths are refused here, before the library name and
            // overwrite prompts.
            if (!file.isFile() || !file.canRead())
            {
                System.out.println("The file does not exist or cannot be read");
                return;
            }

            String fileName = file.getName();
            // The default library name is the file name up to its first dot, so "spectra.v2.xchg"
            // suggests "spectra".
            String libNameDefault = fileName.substring(0, fileName.indexOf("."));
            String libName = getUserInput("Import to library", libNameDefault);
            String overwrite = getUserInput("Overwrite existing entries [y,n]?", "n");
            // Only "y" or "Y" turns overwrite on; the default "n" or any other answer leaves it
            // off.
            importData(path, libName, overwrite.toLowerCase().equals("y"));
        }
        catch (SQLException ex)
        {
        logger.error(ex);
        }
    }

    private static void importData(String[] args)
    {
        Options options = new Options();
        options.addOption("help", "Show help for import command");
        options.addOption("db", true, "Library name or id to import into.");
        options.addOption("overwrite", "Overwrite existing records with the same id.");

        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption("help"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("MnServer -import [-db <db>] [-overwrite] < file>", options);
                return;
            }
            String[] targets = cmd.getArgs();
            if (targets.length != 1)
            {
                System.err.println("Error: Path to import file must be specified.");
                return;
            }
            // Without -db the name stays null and importData builds it from the file name.
            String libName = cmd.getOptionValue("db", null);
            boolean overwrite = cmd.hasOption("overwrite");
            importData(targets[0], libName, overwrite);
        }
        catch (ParseException e)
        {
            System.err.println("Parsing failed. Reason: " + e.getMessage());
        }
    }

    private static void importData(String filename, String aLibName, boolean overwrite)
    {
        long start_time = System.currentTimeMillis();
        try
        {
            XchgSplitter xsp = new XchgSplitter(filename);
            // The chunk read with size 0 is parsed alone into a new LibDef with id -1. This yields
            // the definition that is compared against or used to create the library before any
            // batch is written.
            List<String> lines = xsp.nextChunk(0);
            XchgParser parser = new XchgParser(lines);
            LibDef ld = new LibDef(aLibName, -1);
            parser.parseXchg(ld, true);

            String libName = aLibName;
            if (libName == null || libName.trim().isEmpty())
            {
                // With no library name given, the file name up to its first dot is used, e.g.
                // "data/spectra.xchg" gives "spectra".
                String fileName = new File(filename).getName();
                libName = fileName.substring(0, fileName.indexOf("."));
            }

            // ld takes the resolved name, which the lookup and library creation below use.
            ld.setLibName(libName);

            Db db = Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
            LibReader lr = new LibReader(db);
            int lib_id = SystemLibrary.getLibraryId(db, libName);
            // A non-negative id means the library already exists; the imported definition must
            // then match the stored one.
            if (lib_id >= 0)
            {
                logger.info(String.format("Library '%s' already exists: %d.", libName, lib_id));
                LibDef ldl = lr.readLibraryDefinition(lib_id);
                if (ldl == null)
                {
                    logger.fatal("Can't read layout for library " + libName + ".");
                    return;
                }
                // differenceTo gives null when the definitions agree, and otherwise a description.
                // On a mismatch both definitions go to the debug log and nothing is imported.
                String diff = ld.differenceTo(ldl);
                if (diff != null)
                {
                    logger.debug("=============");
                    logger.debug("ld: \n" + ld.printContents());
                    logger.debug("-------------");
                    logger.debug("ldl: \n" + ldl.printContents());
                    logger.debug("=============");
                    logger.error("inconsistent library definitions: " + diff);
                    return;
                }
                // Taking over the stored library's id makes the written data go into the existing
                // library.
                ld.setLibId(ldl.getLibId());
            }
            else
            {
                // Overwrite only makes sense for an existing library, so it is refused here before
                // a new library is created.
                if (overwrite)
                {
                    logger.fatal(String.format("Overwrite specified but library '%s' does not exist.", libName));
                    return;
                }
                logger.info(String.format("Library '%s' does not exist.", libName));
                // The library is created from the parsed definition. The creator's connection is
                // then closed, and writing goes through the separate LibWriter.
                LibCreator lib_creator = new LibCreator(db, ld);
                lib_creator.createLibrary();
                lib_creator.closeConnection();
            }
            System.out.println(ld.toString());

            logger.info(String.format("Before import: %d entries in library '%s'.", lr.getNumEntries(), ld.getLibName()));

            LibWriter lib_writer = new LibWriter(db, mn_config);
            // Each batch is parsed into the same ld, written, then cleared, so at most one batch
            // of data sits in memory. A null chunk ends the loop.
            while ((lines = xsp.nextChunk(CHUNK_SIZE)) != null)
            {
                XchgParser parser2 = new XchgParser(lines);
                parser2.parseXchg(ld, true);

                lib_writer.setLibraryDefinition(ld);
                lib_writer.writeAllData(overwrite);
                ld.removeAllData();
            }
            lib_writer.close();
            xsp.close();
            logger.info("Finished import: used time=" + (System.currentTimeMillis() - start_time) + " ms");
            // Logging the entry count before and after shows how many entries the import added.
            logger.info(String.format("After import: %d entries in library '%s'.", lr.getNumEntries(), ld.getLibName()));
        }
        catch (SQLException | IOException | ProtocolException ex)
        {
            logger.error(ex);
        }
    }

    private static void deleteLibrary(String[] args)
    {
        logger.debug("Delete library [BEG]");
        try
        {
            Db db = Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
            // Without an argument, getLibName lists the libraries and prompts. A null result means
            // a blank or unknown library, and nothing is deleted.
            String libName = getLibName(db, (args.length > 0 ? args[0] : ""), "Library to delete");
            if (libName != null)
            {
                LibReader lr = new LibReader(db);
                // The full definition is read first because deleteLibrary takes it, and its id
                // goes into the confirmation log.
                LibDef ld = lr.readLibraryDefinition(libName);
                lr.close();
                LibCreator lib_creator = new LibCreator(db, ld);
                lib_creator.deleteLibrary(ld);
                logger.info("Database '" + libName + "' (" + ld.getLibId() + ") has been deleted.");
            }
        }
        catch (SQLException | ProtocolException ex)
        {
            logger.error(ex);
        }
        logger.debug("Delete library [END]");
    }

    /**
     * Resolves a library given by name or by id and returns its name, or null after logging when
     * input is blank, unknown or a lookup fails. Callers stop on null.
     */
    private static String getLibName(Db db, String arg, String prompt)
    {
        String libName = arg;
        try
        {
            if (libName == null || libName.trim().isEmpty())
            {
                listLibraries();
                libName = getUserInput(prompt, null);
            }
            if (libName == null || libName.trim().isEmpty())
            {
                logger.error("No library specified.");
                return null;
            }
            int lib_id = SystemLibrary.getLibraryId(db, libName);
            // A name lookup runs first. Only when it fails and the text is all digits is it read
            // as an id, so "12" with no library of that name resolves to the name of library 12.
            if (lib_id < 0  && libName.matches("\\d+"))
            {
                lib_id = Integer.parseInt(libName);
                if (lib_id > 0)
                {
                    libName = SystemLibrary.getLibraryName(db, lib_id);
                }
            }
            logger.debug("Library ID: " + lib_id);
            logger.debug("Library Name: " + libName);
            if (lib_id < 0)
            {
                logger.error("Library '" + libName + "' not found");
                return null;
            }
        }
        catch (SQLException ex)
        {
            logger.error(ex);
            return null;
        }
        return libName;
    }

    /**
     * Prints the prompt and reads one line from the input shared with Menu. Input is trimmed, so a
     * blank or whitespace-only answer returns the default, which may be null.
     */
    private static String getUserInput(String prompt, String default_value)
    {
        String output = prompt;
        if (default_value != null)
        {
            output += " (Default: " + default_value + ")";
        }
        output += ": ";
        System.out.print(output);
        System.out.flush();
        String input = Menu.input.nextLine().trim();
        if (input == null || input.isEmpty()) input = default_value;
        return input;
    }

    private void fillLibrary_OLD(String filename, String aLibName, boolean overwrite) throws Exception
    {
        // This local config shadows the static one and is used without load being called on it.
        MnServerConfig mn_config = new MnServerConfig();
        long start_time = System.currentTimeMillis();
        Db db = Db.createInstance("service", DbParams.getDbParamsFromConfig(mn_config));
        XchgSplitter xsp = new XchgSplitter(filename);
        List<String> lines;
        LibWriter lib_writer = new LibWriter(db, mn_config);
        // Each chunk gets its own LibDef built from a fresh id lookup by name, is parsed into it
        // and is handed to the writer, with no definition check or library creation first.
        while ((lines = xsp.nextChunk(CHUNK_SIZE)) != null)
        {
            int lib_id = SystemLibrary.getLibraryId(db, aLibName);
            LibDef lib_def = new LibDef(aLibName, lib_id);
            XchgParser parser = new XchgParser(lines);
            parser.parseXchg(lib_def, true);
            lib_writer.setLibraryDefinition(lib_def);
            lib_writer.writeAllData(overwrite);
        }
        lib_writer.close();
        xsp.close();
        logger.debug("Finished fillLibrary: used time=" + (System.currentTimeMillis() - start_time) + " ms");
    }

    /**
     * Finds every test class in the com.galmevik.mndb package tree, runs it through the JUnit
     * Platform launcher and prints a summary.
     */
    private static void runUnitTests()
    {
        logger.info("Launching unit tests");
        LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectPackage("com.galmevik.mndb"))
                .filters(ClassNameFilter.includeClassNamePatterns(".*"))
                .build();
        Launcher launcher = LauncherFactory.create();
        SummaryGeneratingListener listener = new SummaryGeneratingListener();
        launcher.registerTestExecutionListeners(listener);
        // The root log level is saved, switched off while the tests run so their logging does not
        // flood the console, then restored to the saved value.
        Level level = LogManager.getRootLogger().getLevel();
        Configurator.setRootLevel(Level.OFF);
        launcher.execute(request);
        Configurator.setRootLevel(level);
        TestExecutionSummary summary = listener.getSummary();
        logger.info("Unit tests finished.");
        System.out.println("\n------------------------------------------\n"
                + "Tests started: " + summary.getTestsStartedCount()
                + "\nTests failed: " + summary.getTestsFailedCount()
                + "\nTests succeeded: " + summary.getTestsSucceededCount()
                + "\n------------------------------------------\n");
        // Each failure is printed with its test source and exception after the counts.
        if (summary.getTestsFailedCount() > 0)
        {
            for (TestExecutionSummary.Failure f : summary.getFailures())
            {
                System.out.println(f.getTestIdentifier().getSource() + "\n"
                        + "Exception " + f.getException());
            }
        }
    }
}
