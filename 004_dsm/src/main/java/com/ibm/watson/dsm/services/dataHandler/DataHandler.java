package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IPeerSelector;
import com.ibm.watson.dsm.platform.PeerInstanceSelector;
import com.ibm.watson.dsm.platform.beans.BeanStorage;
import com.ibm.watson.dsm.platform.beans.IBeanQueryResult;
import com.ibm.watson.dsm.platform.beans.IBeanStorage;
import com.ibm.watson.dsm.platform.beans.ISharedBean;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.beans.NamedBeanQuery;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.RWLockedTupleStorageProxy;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A DataHandler provides interfaces for applications to put/get pieces of distributed data. It internally does this by
 * discovering and retrieving nearest copies after use of a name mapping technology to an individual DSM application.
 *
 */
public class DataHandler implements IDataHandler {
    // ~ Constants .......................................................

    final String ACCESSINFO_TABLE_NAME = "accessInfoTable";

    /**
     * isPrimary is limited to 0 or 1, and dsmName is the key, so each DSM name has at most one
     * access row.
     */
    final String CREATE_ACCESS_TABLE_STAT = "CREATE TABLE " + ACCESSINFO_TABLE_NAME
        + " (dsmName varchar(128) not null, frequency int default 0, " + "isPrimary int check "
        + "(isPrimary > -1 AND isPrimary < 2), primary key (dsmName))";

    /**
     * Used when the caller passes a non-positive limit.
     */
    static final int STORAGE_LIMIT = 3;

    /**
     * Timer period in milliseconds, used when the caller passes a non-positive interval.
     */
    static final int STORAGE_CHECK_INTERVAL = 60000; // one minute.

    // ~ Fields ................................................

    protected IBeanStorage beanStorage = new BeanStorage();

    protected IRWLockedTupleStorage accessInfoStorage;

    protected ITupleSetDescriptor accessInfoTable;

    protected ISharedBeanPlatform beanPlatform;

    protected IApplicationDescriptor appDesc;

    protected IRepositoryPolicyHandler repoHandler;

    protected INameMapper nameMapper;

    protected int repositoryItemCount = 0;

    protected int storageLimit;

    protected int storageCheckInterval;

    protected Timer storageCheckTimer;

    // Periodically triggers the repository check of the owning handler
    private class MyTimeTask extends TimerTask {
        private DataHandler dataHandler;


        MyTimeTask(DataHandler dh) {
            dataHandler = dh;
        }


        // Timer thread:
        @Override
        public void run() {
            dataHandler.run();
        }
    }


    /**
     * Constructor for the DataHandler
     *
     * @param appDesc Application descriptor
     * @param nameMapper name mapper
     * @param beanPlatform bean platform
     * @param topologyMonitor topology monitor
     * @param appTopology application topology
     * @param msgReceiver message receiver
     * @param repoHandler repository handler
     * @param enableMonitoring passed to the created bean platform
     * @param enablePolicy passed to the created bean platform
     * @param storageLimit storage limit
     * @param storageCheckInterval
     * @throws DSMException
     */
    public DataHandler(IApplicationDescriptor appDesc, INameMapper nameMapper, ISharedBeanPlatform beanPlatform,
        IPhysicalTopologyMonitor topologyMonitor, IApplicationTopology appTopology, IMessageReceiver msgReceiver,
        IRepositoryPolicyHandler repoHandler, boolean enableMonitoring, boolean enablePolicy,
        int storageLimit, int storageCheckInterval) throws DSMException {

        this.appDesc = appDesc;

        if (nameMapper != null) {
            this.nameMapper = nameMapper;
        }
        else {
            this.nameMapper = new MD5NameMapper(this.appDesc);
        }

        // No constructor takes an access-info storage, so the configured tuple storage is used.
        accessInfoStorage = new RWLockedTupleStorageProxy(DSMConfig.newConfiguredTupleStorage(null));
        if (!accessInfoStorage.isConnected(this.appDesc)) {
            accessInfoStorage.connect(this.appDesc);
        }

        // The access table must exist before its descriptor is read on the next line.
        accessInfoStorage.createStorage(this.appDesc, ACCESSINFO_TABLE_NAME, CREATE_ACCESS_TABLE_STAT);
        accessInfoTable = accessInfoStorage.getDescriptor(this.appDesc, ACCESSINFO_TABLE_NAME);

        if (beanPlatform == null) {
            this.beanPlatform =
                new SharedBeanPlatform(appDesc, beanStorage, appTopology, topologyMonitor, msgReceiver,
                    enableMonitoring, enablePolicy);
        }
        else {
            this.beanPlatform = beanPlatform;
        }

        if (repoHandler == null) {
            IReplicationPolicy replicationPolicy = new AllReplicatePolicy();
            // The default cleanup policy shares the same access table and storage that hold the
            // frequency counts.
            IRepositoryCleanupPolicy cleanupPolicy =
                new LFUCleanupPolicy(this.beanPlatform, ACCESSINFO_TABLE_NAME, accessInfoStorage);
            this.repoHandler =
                new RepositoryPolicyHandler(this.beanPlatform, accessInfoStorage, ACCESSINFO_TABLE_NAME,
                    replicationPolicy, cleanupPolicy);
        }
        else {
            this.repoHandler = repoHandler;
        }

        if (storageLimit > 0) {
            this.storageLimit = storageLimit;
        }
        else {
            this.storageLimit = STORAGE_LIMIT;
        }

        if (storageCheckInterval > 0) {
            this.storageCheckInterval = storageCheckInterval;
        }
        else {
            this.storageCheckInterval = STORAGE_CHECK_INTERVAL;
        }

        // The platform is started before the timer, so the first cleanup pass runs against a live
        // platform.
        this.beanPlatform.start();

        // The first run happens one interval after construction and then repeats every interval.
        // The timer thread is a daemon.
        storageCheckTimer = new Timer(true);
        // set timer to call method every interval
        storageCheckTimer.schedule(new MyTimeTask(this), this.storageCheckInterval, this.storageCheckInterval);

    }


    /**
     *
     * @param appDesc Application descriptor
     * @param beanPlatform platform for sharing beans
     */
    public DataHandler(IApplicationDescriptor appDesc, ISharedBeanPlatform beanPlatform) throws DSMException {
        this(appDesc, null, beanPlatform, null, null, null, null, false, false, 0, 0);
    }


    /**
     *
     * @param appDesc Application descriptor
     * @param storageLimit storage limit
     * @param storageCheckInterval
     */
    public DataHandler(IApplicationDescriptor appDesc, int storageLimit, int storageCheckInterval)
        throws DSMException {
        this(appDesc, null, null, null, null, null, null, false, false, storageLimit, storageCheckInterval);
    }


    /**
     *
     * @param appDesc Application descriptor
     * @throws DSMException
     */
    public DataHandler(IApplicationDescriptor appDesc) throws DSMException {
        this(appDesc, null, null, null, null, null, null, false, false, 0, 0);
    }


    /**
     *
     * @return Application descriptor
     */
    @Override
    public IApplicationDescriptor getApplicationDescriptor() {
        return appDesc;
    }


    /**
     *
     * @param appName Application name
     * @param dsmName DSM hashed name
     * @param bean share bean
     * @throws DSMException
     */
    private void saveData(String appName, String dsmName, SharedData bean) throws DSMException {
        // A save publishes three beans: the data under the DSM name, an empty directory marker
        // under the DSM name, and a mapping from the application name to the DSM name.
        String dataName = DataSharingBeanName.getDataBeanName(dsmName);
        String dirDataName = DataSharingBeanName.getDirDataName(dsmName);
        String nameMappingName = DataSharingBeanName.getNameMappingName(appName);

        SharedData emptyBean = new SharedData((byte)0);
        SharedData nameMapping = new SharedData(dsmName);

        beanPlatform.shareBeanData(dataName, bean);
        beanPlatform.shareBeanData(dirDataName, emptyBean);
        beanPlatform.shareBeanData(nameMappingName, nameMapping);
        // This counter drives periodic cleanup. It is synchronized with the timer thread.
        synchronized (this) {
            repositoryItemCount++;
        }
        System.out.println(appDesc.toString() + " saved [" + appName + ", " + dataName + "]");
    }


    /**
     *
     * @param name Bean name to search local / remote storage
     * @return true if data named name found; false otherwise
     * @throws DSMException
     */
    @Override
    public boolean hasData(String name) throws DSMException {
        String nameMappingName = DataSharingBeanName.getNameMappingName(name);
        ISharedBean sb = beanStorage.getByName(appDesc, nameMappingName);
        boolean isExist = false;

        // A local mapping bean is enough, so no remote query is made.
        if (sb != null) {
            return true;
        }

        List<? extends IBeanQueryResult> remoteResults =
            beanPlatform.queryRemoteData(TopologyRelationship.Reachable, new NamedBeanQuery(nameMappingName));

        for (IBeanQueryResult bqr : remoteResults) {
            if (bqr.getResults().size() > 0) {
                return true;
            }
        }

        return isExist;
    }


    /**
     *
     * @param name bean name to save data
     * @param object object associated with name
     * @throws DataHandlerException
     */
    @Override
    public void putData(String name, byte[] object) throws DataHandlerException {
        try {
            System.out.println("putting data  " + name);
            // Names already mapped locally or on a reachable peer are left unchanged; the put
            // returns silently.
            if (hasData(name)) {
                System.out.println("File exists in DSM! Use retrieve to get a copy");
                return;
            }

            String dsmName = nameMapper.getDsmHashName(object, appDesc);
            String dirName = DataSharingBeanName.getDirDataName(dsmName);
            boolean isExist = false;
            ISharedBean sb = beanStorage.getByName(appDesc, dirName);

            // The directory marker, not the data bean, shows that identical content is already
            // stored somewhere.
            if (sb != null) {
                isExist = true;
            }

            if (isExist == false) {
                List<? extends IBeanQueryResult> remoteResults =
                    beanPlatform.queryRemoteData(TopologyRelationship.Reachable, new NamedBeanQuery(dirName));

                for (IBeanQueryResult bqr : remoteResults) {
                    if (bqr.getResults().size() > 0) {
                        isExist = true;
                    }
                }
            }

            // Content is deduplicated: a second name for identical bytes only adds a mapping to
            // the existing DSM name.
            if (isExist == true) {
                System.out.println(name + ": object is found in DSM, " + appDesc.toString()
                    + " does not save data. Update name mapping only.");

                String nameMappingName = DataSharingBeanName.getNameMappingName(name);
                SharedData nameMapping = new SharedData(dsmName);

                try {
                    beanPlatform.shareBeanData(nameMappingName, nameMapping);
                }
                catch (DSMException e) {
                    throw e;
                }
                return;
            }

            // Maintain a data repository, does not need to keep an in-memory object copy.
            SharedData data = new SharedData(object);

            saveData(name, dsmName, data);

            ITupleSet tset =
                accessInfoStorage.query(appDesc, ACCESSINFO_TABLE_NAME, "SELECT * FROM " + ACCESSINFO_TABLE_NAME
                    + " WHERE dsmName='" + dsmName.replace("'", "''") + "'");

            // A fresh local save is recorded with frequency 0 and isPrimary 1.
            if (tset.isEmpty()) {
                tset = new TupleSet(accessInfoTable);
                tset.add(new Tuple(dsmName, 0, 1));
                accessInfoStorage.append(appDesc, tset);
            }
            else {
                // A row for a DSM name that was just found absent means the table and bean storage
                // disagree. This is reported to the caller.
                throw new DataHandlerException("Inconsistent metadata: DataHandler "
                    + "saves existing dsm data object. ");
            }

        }
        catch (IOException ioe) {
            throw new DataHandlerException(ioe.getMessage(), ioe);
        }
        catch (DSMException e) {
            throw new DataHandlerException(e.getMessage(), e);
        }
    }


    /**
     *
     * Gets DSM name associated with application namespace; else null.
     *
     * @param appName Application name
     * @return DSM hashed name of application name
     * @throws DSMException
     * @throws IOException
     */
    private String getExistingDsmDataName(String appName) throws DSMException, IOException {
        String nameMappingName = DataSharingBeanName.getNameMappingName(appName);
        ISharedBean sb = beanStorage.getByName(appDesc, nameMappingName);

        if (sb != null) {
            // Mapping beans hold the DSM name as a String, as written by saveData and putData.
            return (String)((SharedData)sb.getBean()).getObject();
        }

        List<? extends IBeanQueryResult> remoteResults =
            beanPlatform.queryRemoteData(TopologyRelationship.Reachable, new NamedBeanQuery(nameMappingName));

        for (IBeanQueryResult bqr : remoteResults) {
            List<ISharedBean> beans = bqr.getResults();
            // The first peer with a match wins; any other peers' mappings are ignored.
            if (beans.size() > 0) {
                SharedData result = (SharedData)beans.get(0).getBean();
                String dsmName = (String)result.getObject();
                return dsmName;
            }
        }

        return null;
    }


    /**
     * Updates the usage count associated with the DSM name.
     *
     * @param dsmName DSM hashed name
     * @throws DSMException
     */
    private void updateAccessFrequency(String dsmName) throws DSMException {

        ITupleSet tset =
            accessInfoStorage.query(appDesc, ACCESSINFO_TABLE_NAME, "SELECT * FROM " + ACCESSINFO_TABLE_NAME
                + " WHERE dsmName='" + dsmName.replace("'", "''") + "'");

        if (tset.isEmpty()) {
            tset = new TupleSet(accessInfoTable);
            // A DSM name first seen on access, such as a remote copy, starts at frequency 1 with
            // isPrimary 0.
            tset.add(new Tuple(dsmName, 1, 0));
            accessInfoStorage.append(appDesc, tset);
        }
        else {
            ITuple tuple = tset.get(0);
            Integer frequency = Integer.parseInt(tuple.get(1).getValueAsString());
            frequency++;
            Integer isPrimary = Integer.parseInt(tuple.get(2).getValueAsString());
            // The update is done as delete then append, keeping the same isPrimary. It is not
            // atomic.
            accessInfoStorage.delete(appDesc, tset);
            tset = new TupleSet(accessInfoTable);
            tset.add(new Tuple(dsmName, frequency, isPrimary));
            accessInfoStorage.append(appDesc, tset);
        }
    }


    /**
     *
     * @param name Bean name to retrieve data from local / remote storage
     * @return data associated with name; null if name not found.
     * @throws DSMException
     * @throws IOException
     * @throws DataHandlerException
     */
    @Override
    public byte[] getData(String name) throws DSMException, IOException, DataHandlerException {

        String dsmName = getExistingDsmDataName(name);
        if (dsmName == null) {
            return null;
        }

        String dirName = DataSharingBeanName.getDirDataName(dsmName);
        String dataName = DataSharingBeanName.getDataBeanName(dsmName);

        // The directory marker decides locality. The data bean is then assumed present under the
        // matching name.
        ISharedBean sb = beanStorage.getByName(appDesc, dirName);
        if (sb != null) {
            System.out.println(appDesc.toString() + ": " + name + " exists locally");
            sb = beanStorage.getByName(appDesc, dataName);
            updateAccessFrequency(dsmName);
            return (byte[])((SharedData)sb.getBean()).getObject();
        }

        List<? extends IBeanQueryResult> dirQueryResults =
            beanPlatform.queryRemoteData(TopologyRelationship.Reachable, new NamedBeanQuery(dirName));

        IApplicationDescriptor nearestAppDesc = null;
        for (IBeanQueryResult bqr : dirQueryResults) {
            if (bqr.getResults().size() > 0) {
                // Only the first peer reporting the directory marker is asked for the data.
                nearestAppDesc = bqr.getSource();
                break;
            }
        }

        if (nearestAppDesc != null) {
            IPeerSelector peerSelector = new PeerInstanceSelector(nearestAppDesc);
            List<? extends IBeanQueryResult> dataResults =
                beanPlatform.queryRemoteData(peerSelector, new NamedBeanQuery(dataName));

            System.out.println(appDesc.toString() + " retrieves " + name + " from " + nearestAppDesc.toString());

            for (IBeanQueryResult bqr : dataResults) {
                // Exactly one result is required. A peer returning zero or several is skipped, and
                // if none qualifies the metadata is treated as inconsistent.
                if (bqr.getResults().size() == 1) {
                    SharedData result = (SharedData)bqr.getResults().get(0).getBean();
                    updateAccessFrequency(dsmName);

                    // Replication also re-publishes the mapping and increments repositoryItemCount
                    // through saveData.
                    if (repoHandler.toReplicate(dsmName)) {
                        if (result != null) {
                            saveData(name, dsmName, result);
                        }
                    }

                    return (byte[])result.getObject();
                }
            }
            throw new DataHandlerException("Inconsistent metadata.");
        }
        return null;
    }


    /**
     * Called on the timer thread. The removed count returned by the policy is subtracted from the
     * tracked item count.
     */
    synchronized void run() {
        if (repositoryItemCount > storageLimit) {
            try {
                int numItemRemoved = repoHandler.cleanRepository(storageLimit, repositoryItemCount);
                repositoryItemCount = repositoryItemCount - numItemRemoved;
            }
            catch (DSMException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     *
     * @return a list of all the data in this repository
     * @throws DSMException
     */
    @Override
    public String getRepositoryListing() throws DSMException {
        ShowRepository sr = new ShowRepository(beanPlatform, accessInfoTable.getName(), accessInfoStorage);
        return sr.getRepositoryListing();

    }


    @Override
    protected void finalize() throws Throwable {

        // Runs only if the object is garbage collected. The daemon timer does not keep the JVM
        // alive.
        storageCheckTimer.cancel();

        beanPlatform.stop();

    }

}
