/*
 * Command-line tool that joins a namespace as a tuple-platform peer and waits for a named instance
 * to appear in the registry. It then either sends that instance one tuple set or queries and
 * prints its tables. main parses options and positional arguments and builds a TupleAdmin, whose
 * constructor wires a SharedTuplePlatform to either the in-memory or the configured topology
 * monitor. main then starts the platform, polls with waitForApp and dispatches to inserTuples or
 * readTuples, and its finally block stops the platform. Inserts come either from name=value
 * arguments or from a CSV file, while reads size every column across all returned tuple sets
 * before printing headers, rows and rules.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.EngineLogger;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IPeerSelector;
import com.ibm.watson.dsm.platform.PeerInstanceSelector;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.topology.physical.InternalPhysicalTopoMonitor;
import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.ISharedTuplePlatform;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleQueryResult;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.NamedTupleQuery;
import com.ibm.watson.dsm.platform.tuples.SharedTuplePlatform;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntry;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleMessage;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.platform.tuples.TupleSetDescriptor;
import com.ibm.watson.pml.util.CommandArgs;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance owns one platform, which must be started before any send, lookup or query and
 * stopped afterwards.
 */
public class TupleAdmin {

    /**
     * Printed for help and whenever too few positional arguments are given. The positions it
     * describes match main's indexing: the operation is at 0 and the table name at 3.
     */
    static final String Usage = " Sends/retrieves tuple to/from an application identified by a given name space and instance id.\n" +
                "\n" +
                "Insert Usage: java " + TupleAdmin.class.getName() + " insert [options] <namespace> <instance-id> <tablename> \\\n" +
                "              <column 0 name>=<value 0> <column 1 name>=<value 1> ...\n" +
                "Options: \\\n" +
                "-timeout <seconds> - wait for number of seconds before declaring failure in waiting for peers\\\n" +
                "Insert Usage: java " + TupleAdmin.class.getName() + " insert <namespace> <instance-id> <tablename> \\\n" +
                "              <csv file>\n" +
                "In both cases a) table name must be an input table, b) column names must match those defined in the\n" +
                "target table, and c) the types of values are inferred from the value. \n" +
                "Comma-separated value (csv) file must have its first record specify the column names.\n" +
                "\n" +
                "Read Usage: java " + TupleAdmin.class.getName() + " read <namespace> <instance-id> [<tablename>]\n" +
                "If the table name is not present, then all tables are read."+

                "Example:\n" + 
                "    ..." + TupleAdmin.class.getSimpleName() + " insert router router1 path src=1.2.3.4 dest=5.6.7.8\n" +
                "        - sends to application with id '1.2.3.4' in the 'router' namespace, a tuple insertion\n" +
                "          of tuple (1.2.3.4, 5,6.7.8) to the table named 'path'\n" +
                "    ..." + TupleAdmin.class.getSimpleName() + " insert router router1 path routes.csv\n" +
                "    ..." + TupleAdmin.class.getSimpleName() + " read router router1 path\n" +
                "        - reads the tuples in the 'path' table of instance 'router1' in the 'router' namespace\n";
    
    
    
    /**
     * Appended after every cell, including the last one on a row, so every header and row line
     * ends with this separator.
     */
    private static final String COLUMN_VALUE_SEP = " | ";
    
    /**
     * Created once in the constructor. Every instance method and main's registry listing go
     * through it.
     */
    ISharedTuplePlatform sharedTuplePlatform;
    
    /**
     * The descriptor carries only the namespace, and it is also the descriptor stamped on tuple
     * sets this tool builds. With isMemoryRegistry the monitor from
     * InternalPhysicalTopoMonitor.instance() is used, the same call TestDSMRuleEngine makes for an
     * internal registry; otherwise the monitor comes from DSMConfig.
     */
    public TupleAdmin(String namespace, boolean isMemoryRegistry) throws DSMException {
        IApplicationDescriptor appDesc = new ApplicationDescriptor(namespace);
        IPhysicalTopologyMonitor monitor;
        if (isMemoryRegistry) {
            monitor = InternalPhysicalTopoMonitor.instance();
        }
        else {
            monitor = DSMConfig.newConfiguredPhysicalTopologyMonitor();
        }
        // Storage comes from DSMConfig with a null argument, and messages arrive through a network
        // receiver. Nothing runs until start() is called.
        sharedTuplePlatform = new SharedTuplePlatform(appDesc,
                                                      DSMConfig.newConfiguredTupleStorage(null),
                                                      new UnstructuredTopology(), 
                                                      monitor,
                                                      new NetworkMessageReceiver());                
    }


    
    /**
     * Options are pulled out through CommandArgs first, then getArgs() supplies the remaining
     * positional arguments: operation, namespace, instance id, then tuple data. Argument errors
     * and DSMExceptions end the JVM with status 1.
     */
    public static void main(String[] args) {
        CommandArgs cmdargs = new CommandArgs(args);
        final int startTupleArgs = 3;  // the argument index where tuple info begins
        
        cmdargs.getFlag("-verbose");
        // The timeout is given in seconds with a default of 5, so 5 becomes 5000 ms. It bounds
        // both the registry wait and, for reads, the remote query.
        String timeoutStr = cmdargs.getOption("-timeout", "5");
        boolean isMemoryRegistry = cmdargs.getFlag("-memreg");
        int timeout = Integer.parseInt(timeoutStr)*1000;  // msec
        
        args = cmdargs.getArgs();
        
        if (cmdargs.getFlag("help")) {
            System.out.println(Usage);
            System.exit(0);
        }
        
        // Checked before args[0] to args[2] are indexed below.
        if (args.length < 3) {
            System.err.println("Expect at least 3 arguments");
            System.err.println(Usage);
            System.exit(1);
        }
                 
        String op = args[0];
        String appName = args[1];
        String targetInstanceID = args[2];
                
        if (op.equalsIgnoreCase("insert")) {
            // Insert needs the table name plus at least one name=value entry or a CSV file name,
            // so five positions, for example insert router router1 path routes.csv.
            if (args.length < 5) {
                System.err.println("Expect at least 5 arguments");
                System.err.println(Usage);
                System.exit(1);
            }
        }
        else if (op.equalsIgnoreCase("read")) {
            if (args.length < 3) {
                System.err.println("Expect at least 3 arguments");
                System.err.println(Usage);
                System.exit(1);
            }
        }
        TupleAdmin admin = null;
        // The target descriptor names both namespace and instance, unlike the admin's own
        // namespace-only descriptor.
        IApplicationDescriptor appDesc = new ApplicationDescriptor(appName, targetInstanceID);
        
        try {
            admin = new TupleAdmin(appName, isMemoryRegistry);
            admin.start();
                        
            System.out.println("Waiting for application: " + appDesc);
            // If the instance never registers, the registrations returned by
            // getRegistrations(null) are listed to help spot a wrong name or id, and nothing is
            // sent.
            if (!admin.waitForApp(appDesc, timeout)) {
                System.out.println("Target application not found in registry.  Tuples NOT sent.");
                Collection<IApplicationRegistration> regs = admin.sharedTuplePlatform.getTopologyMonitor().getRegistrations(null);
                System.out.println("Available registrations...");
                for (IApplicationRegistration r : regs) {
                    System.out.println(r.getApplicationDescriptor() + " : " + r.getURI() + " : " + r.getIPAddress());
                }
                return ;  // finally will stop platform
            }
            
            // An unknown operation still waits for the target before it is rejected in the else
            // branch.
            if (op.equalsIgnoreCase("insert")) {
                admin.inserTuples(args, startTupleArgs, appDesc);
            }
            else if (op.equalsIgnoreCase("read")) {
                admin.readTuples(args, timeout, startTupleArgs, appDesc);
            }
            else {
                System.out.println("Unrecognized command '" + op + "'");
            }                
        }
        catch(DSMException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        finally {
            if (admin != null) {
                try {
                    admin.stop();
                }
                catch(Exception e) { /* don't care */ }
            }
        }
    }



    /**
     * The optional table name sits at index 3; without it the NamedTupleQuery gets null, which the
     * usage text describes as reading all tables. The peer selector is built from the target
     * descriptor, and the query timeout is set before querying.
     */
    private void readTuples(String[] args, int timeoutMsecs, int startTupleArgs,
                            IApplicationDescriptor appDesc) {
        String tableName = args.length <= startTupleArgs ? null : args[startTupleArgs];
        
        IPeerSelector apps = new PeerInstanceSelector(appDesc);
        
        sharedTuplePlatform.setQueryTimeout(timeoutMsecs);
        List<? extends ITupleQueryResult> results = null;
        
        results = sharedTuplePlatform.queryRemoteData(apps, new NamedTupleQuery(tableName));
      
        // A null or empty list is reported as no peer answering within the timeout.
        if (results == null || results.size() == 0) {
            System.out.println("No peers responded in time.");
            return;
        }
        // Widths are computed across every returned tuple set before any output, so all printed
        // tables share one column layout by position.
        List<Integer> colWidths = getMaxColumnWidths(results);
        
        List<String> colFormats = getColumnFormats(colWidths);
        
        StringBuilder output = new StringBuilder();
        Formatter formatter  = new Formatter(output);
        
        output.append("Tuples...\n");
        // Each tuple set gets its two header lines and a rule, then its rows, then a closing rule
        // of the same width.
        for(ITupleQueryResult r : results) {
            List<ITupleSet> tsets = r.getResults();           
            for (ITupleSet tset : tsets) {
                int width = generateHeaders(tset, formatter, output, colWidths, colFormats);
                generateColumnValues(tset, formatter, output, colWidths, colFormats);
                writeHorizontalLine(output, width);
            }
        }
        System.out.print(output);
    }




    /**
     * Each row starts with the table name plus a five-character index such as [  0],
     * left-justified to widths[0]. The header pads an empty string to that width and appends five
     * spaces, so the colons line up. Example: table path gives widths[0]=4; the header is four
     * spaces plus "     :", the row is "path[  0]:", and both are ten characters. Entry j uses
     * width and format j+1 because slot 0 is the name column.
     */
    private void generateColumnValues(ITupleSet tset, Formatter formatter, StringBuilder output,
                                      List<Integer> colWidths, List<String> colFormats) {
        String tableName = tset.getName();
        for (int i=0; i<tset.size(); i++) {
            ITuple t = tset.get(i);
            String index = String.format("[%3d]", i);
            formatter.format(colFormats.get(0), tableName + index);
            output.append(":");
            for (int j=0; j<t.size(); j++) {
                ITupleEntry te = t.get(j);
                String v = te.getValueAsString();
                String fmt = colFormats.get(j+1);
                // Centering to the column width makes the value at least that wide, so the
                // right-justified format adds no further padding.
                v = StringUtils.center(v, colWidths.get(j+1));
                formatter.format(fmt, v);
                output.append(COLUMN_VALUE_SEP);
            }
            output.append("\n");
        }
        
    }




    /**
     * Writes two header lines under the shared widths: column names first, then rule types from
     * getRuleType(arrayLength). A rule is drawn beneath them, and its width is returned so the
     * caller can draw the closing rule to match.
     */
    private int generateHeaders(ITupleSet tset, Formatter formatter, StringBuilder output,
                                List<Integer> colWidths, List<String> colFormats) {
        ITupleSetDescriptor tdesc = tset.getDescriptor();
        int i = 0;
        
        int beginSize = output.length();
        output.append("\n");
        formatter.format(colFormats.get(i++), "");
        output.append("     :");
        List<IColumnDescriptor> cdescList  = tdesc.getColumns();
        for (IColumnDescriptor cdesc : cdescList) {
            String value = cdesc.getName();
            formatter.format(colFormats.get(i), StringUtils.center(value, colWidths.get(i)));
            output.append(COLUMN_VALUE_SEP);
            i++;
        }
        
        int endSize = output.length();
        output.append("\n");
        i = 0;
        // The second line puts the table name in slot 0, which is why getMaxColumnWidths counts
        // table names toward widths[0].
        formatter.format(colFormats.get(i++), tdesc.getName());
        output.append("     :");
        for (IColumnDescriptor cdesc : cdescList) {
            String value = cdesc.getType().getRuleType(cdesc.getArrayLength());
            formatter.format(colFormats.get(i), StringUtils.center(value, colWidths.get(i)));
            output.append(COLUMN_VALUE_SEP);
            i++;
        }
        output.append("\n");
        
        // endSize minus beginSize covers the leading newline plus the name line, so subtracting 2
        // yields that line's length less one. The rule therefore ends under the last '|' and skips
        // the separator's trailing space.
        int width = endSize-beginSize-2;  // subtract 2 for \n
        writeHorizontalLine(output, width);
        return width;
    }




    private void writeHorizontalLine(StringBuilder output, int width) {
        for (int j=0; j<width; j++) {
            output.append("-");
        }
        output.append("\n");
    }




    /**
     * Slot 0 is left-justified so names and row labels sit at the left edge; every other slot is
     * right-justified. A width of 7 gives %-7s for slot 0 and %7s elsewhere.
     */
    private List<String> getColumnFormats(List<Integer> colWidths) {
        List<String> formats = new ArrayList<String>();
        int i=0;
        for(Integer w : colWidths) {
            String fmt;
            if (i++ == 0) {
                fmt = "%-" + w + "s";
            }
            else {
                fmt = "%" + w + "s";
            }
            formats.add(fmt);
        }
        return formats;
    }




    private List<Integer> getMaxColumnWidths(
                                             List<? extends ITupleQueryResult> results) {
        List<Integer> widths = new ArrayList<Integer>();
        
        for(ITupleQueryResult tqr : results) {
            List<ITupleSet> tsets = tqr.getResults();
            for (ITupleSet tset : tsets) {
                ITupleSetDescriptor tdesc = tset.getDescriptor();
                int i=0;
                List<IColumnDescriptor> colDescList = tdesc.getColumns();
                String value = tset.getName();
                adjustMaxWidth(widths, i++, value);
                for (IColumnDescriptor cdesc : colDescList) {
                    value = cdesc.getName();
                    adjustMaxWidth(widths, i, value);
                    value = cdesc.getType().getRuleType(cdesc.getArrayLength());
                    // The rule type goes under the same index as the column name, which is only
                    // then advanced, so that column gets the wider of its name and its type.
                    adjustMaxWidth(widths, i++, value);
                }
                for (ITuple row : tset) {
                    // Row entries restart at 1 because slot 0 belongs to the table name.
                    i = 1;
                    for (ITupleEntry col : row) {
                        value = col.getValueAsString();
                        adjustMaxWidth(widths, i++, value);
                    }
                }
            }
        }
        return widths;
    }




    /**
     * Slot 0 is filled first and callers move through indexes one at a time, so when i equals the
     * list size add() puts the length exactly at index i. An existing width is only ever raised,
     * never lowered.
     */
    private void adjustMaxWidth(List<Integer> widths, int i, String value) {
        int length = value.length();
        if (widths.size() <= i) {
            widths.add(length);
        }
        else {
            Integer maxColWidth = widths.get(i);
            if (length > maxColWidth) {
                widths.set(i, length);
            }
            
        }
    }




    /**
     * A null set from parsing means the CSV file could not be read. Otherwise the set goes out as
     * a one-element array inside a TupleMessage, with null as the second argument, addressed to
     * the target descriptor.
     */
    private void inserTuples(String[] args, final int startTupleArgs,
                             IApplicationDescriptor appDesc) throws DSMException {
        ITupleSet tuples = parseTuples(args, startTupleArgs);
        if (tuples == null) {
            System.out.println("Tuples NOT sent.");
            return;
        }
        TupleMessage msg = new TupleMessage(new ITupleSet[] {tuples }, null);
        sharedTuplePlatform.sendMessage(appDesc, msg);
        System.out.println("Tuples sent.");
    }


    
    /**
     * Looks the target up once immediately, then sleeps one second between lookups until msec is
     * used up; the default 5000 ms allows up to five more lookups. An interrupted sleep still
     * counts its full interval, so the loop always ends.
     */
    private boolean waitForApp(IApplicationDescriptor appDesc, int msec) throws DSMException {
        IApplicationRegistration reg = sharedTuplePlatform.getTopologyMonitor().lookup(appDesc);
        if (reg != null) {
            // will return null if not registered or return non-null when registered
            return true;
        }
        int interval = 1000;  // msec
        while(msec > 0) {
            try {
                Thread.sleep(interval);
                reg = sharedTuplePlatform.getTopologyMonitor().lookup(appDesc);
                if (reg != null) {                    
                    return true;
                }
            }
            catch(InterruptedException e) { }
            msec -= interval;
        }
        return false;
    }

    
    
    
    /**
     * Index 3 is the table name, and only the argument after it is inspected. If it contains '=',
     * every following argument is read as name=value; otherwise it is taken as a CSV file name and
     * any later arguments are left unread.
     */
    private ITupleSet parseTuples(String[] args, int startIndex) throws DSMException {
        String tablename = args[startIndex++];
        if (args[startIndex].contains("=")) {
            return parseCommandLineTuple(args, startIndex, tablename);            
        }
        else {
            // Note: this assumes that only the tuples are specified so args char[] must have length 1
            return parseCSVTupleSet(args[startIndex], tablename);
            
        }
    }

    
    /**
     * A missing file or a read error prints a message and returns null, which inserTuples turns
     * into "Tuples NOT sent.". The reader is closed on every path, and the set is stamped with
     * this admin's namespace descriptor.
     */
    private ITupleSet parseCSVTupleSet(String fileName, String tablename) throws DSMException {
        ITupleSet tset = null;
        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
           tset = TupleSet.parseCSVTupleSet(getApplicationDescriptor(), tablename, reader);
        }catch (FileNotFoundException e) {
            System.err.println("File " + fileName + " not found.");
            return tset;
        } catch (IOException e) {
            System.err.println("I/O exception:  " + e.getMessage());
            return tset;
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch(IOException e) { /* we tried */ }
            }
        }
        return tset;
    }

    /**
     * All arguments form one tuple whose columns are named and typed from the arguments
     * themselves, each with array length 0; the target table's own definition is not consulted
     * here. Example: c1=1 yields one column c1 with whatever type TupleEntryType.inferType picks
     * for "1".
     */
    private ITupleSet parseCommandLineTuple(String[] args, int startIndex, String tablename) throws DSMException {
        List<IColumnDescriptor> cDescList = new ArrayList<IColumnDescriptor>();
        ITuple tuple = new Tuple();
        
        for (int i=startIndex; i<args.length; i++) {
            // String.split drops trailing empty strings, so "c1=" gives one part and triggers the
            // quoting hint, while "a=b=c" gives three parts. Either way the process exits with
            // status 1.
            String[] tmp = args[i].split("=");
            if (tmp.length != 2) {
                EngineLogger.logger.severe("Could not parse tuple entry from '" + args[i] + "'");
                if (tmp.length == 1) {
                    EngineLogger.logger.severe("Value not found for tuple entry " +
                                               tmp[0] + ". " +
                                               "If this is a Windows system, try adding double quotes around " +
                                               "the entry (i.e. \"foo=1.2.3.4\")");                        
                }
                Runtime.getRuntime().exit(1);
             }
            String name = tmp[0];
            String value = tmp[1];
          
            // The value is converted with the inferred type, so the entry object and the column
            // type agree.
            TupleEntryType type = TupleEntryType.inferType(value, false);
            IColumnDescriptor cDesc = new ColumnDescriptor(name, type, 0);
            cDescList.add(cDesc);
            tuple.add(new TupleEntry(TupleEntryType.stringToObject(value, type)));
        }
        ITupleSetDescriptor tDesc = new TupleSetDescriptor(getApplicationDescriptor(), tablename, cDescList);
        ITupleSet set = new TupleSet(tDesc, tuple);
        
        return set;
    }


    /**
     * Returns the namespace-only descriptor built in the constructor.
     */
    private IApplicationDescriptor getApplicationDescriptor() {
        return sharedTuplePlatform.getApplicationDescriptor();
    }
    
    
    /**
     * main calls start before waitForApp and calls this from its finally block.
     */
    private void stop() throws DSMException {
        sharedTuplePlatform.stop();
    }
    
    private void start() throws DSMException {
        sharedTuplePlatform.start();
    }
    
    
}
