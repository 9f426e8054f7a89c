/*
 * Builds the FlexRay TP configuration for one ECU instance under the given data context.
 * doTransform first groups the ECU's TP connections, pairing each single-SDU connection with the
 * first later single-SDU connection that mirrors it. It then exports each distinct connection
 * control once and the Rx/Tx PDU pools, and finally writes one FrTpConnection_n container per
 * group plus the general parameters. Pools are either taken from the system model's PDU pools or
 * built as numbered PduPool_n containers, and one check over all groups picks which. The maps
 * connCtrs and conn2Pools are shared by these phases, so controls and pools must be exported
 * before the connections that look them up.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FrTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NPduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.FrTpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer2;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnectionControl;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpPduPool;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.TpAckType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Transformer for the FlexRay TP (ASR4.0) model. Exports the connections, connection controls
 * and PDU pools of an ECU instance. A direct and a matching reversed single-SDU connection
 * are combined into one FrTpConnection container.
 */
public class FrTpTransformer extends AbstractV2ComTransformer {

    /**
     * Groups a direct connection with an optional reversed partner and answers SDU and N-PDU
     * instance queries for the group through the shared collector dic.
     */
    private static class FrTpConnection {
        /**
         * Never null for groups built by getFrTpConnections; all exported connection parameters
         * are read from this connection.
         */
        public final IFlexrayTpConnection direct;
        /**
         * Null when no mirroring single-SDU connection was found for direct.
         */
        public final IFlexrayTpConnection reversed;
        private final DatagramInstanceCollector dic;
        
        public FrTpConnection(IFlexrayTpConnection direct, IFlexrayTpConnection reversed,
                DatagramInstanceCollector dic) {
            this.direct = direct;
            this.reversed = reversed;
            this.dic = dic;
        }
        
        /**
         * Uses only the direct connection's pools and orders them by the local role: if the ECU
         * sends on direct, its rx and tx pools keep their places; otherwise they are swapped. The
         * result is (rx, tx), and either entry may be null, which exportSysTPduPoolsOfConn checks.
         */
        public Pair<IFlexrayTpPduPool, IFlexrayTpPduPool> getSysTpRxTxPduPool() {
            boolean isSender = isSenderOfConnection(direct);
            IFlexrayTpPduPool rxPduPool = isSender ? direct.getRxPduPool() : direct.getTxPduPool();
            IFlexrayTpPduPool txPduPool = isSender ? direct.getTxPduPool() : direct.getRxPduPool();
            return new Pair<>(rxPduPool, txPduPool);
        }
        
        /**
         * Takes the direct connection's direct SDU instance, falling back to its reversed one. It
         * then maps that instance's pool instance sets by the local role, as getSysTpRxTxPduPool
         * does, so the two stay aligned. With no SDU instance both sets are empty. The pair is
         * returned as (rx, tx) even though tx is computed first.
         */
        public Pair<Set<NPduInstance>, Set<NPduInstance>> getSysTpRxTxNPduInstances() {
            boolean isSender = isSenderOfConnection(direct);
            FrTpSduInstance directSduInstance = getDirectSduInstanceOfConnection(direct);
            FrTpSduInstance reversedSduInstance = getReversedSduInstanceOfConnection(direct);
            FrTpSduInstance sduInstance = directSduInstance != null ? directSduInstance :  reversedSduInstance;
            Set<NPduInstance> txPduPoolInstances = Collections.emptySet();
            Set<NPduInstance> rxPduPoolInstances = Collections.emptySet();
            if (sduInstance != null) {
                txPduPoolInstances = isSender ? sduInstance.getTxPoolPduInstances() : sduInstance.getRxPoolPduInstances();
                rxPduPoolInstances = isSender ? sduInstance.getRxPoolPduInstances() : sduInstance.getTxPoolPduInstances();
            }
            return new Pair<>(rxPduPoolInstances, txPduPoolInstances);
        }
        
        /**
         * Collects up to two SDU instances from direct and then from reversed, in that order. The
         * first becomes the "direct" entry and the second the "reversed" one; any further
         * instances are dropped. Example: direct has only a reversed SDU instance R1 and reversed
         * has only a direct one D2, giving (R1, D2).
         */
        public Pair<FrTpSduInstance, FrTpSduInstance> getDirectReversedSduInstances() {
            ArrayList<FrTpSduInstance> sduInstancesOfConnection = new ArrayList<>();
            sduInstancesOfConnection.addAll(getSduInstancesOfConnection(direct));
            sduInstancesOfConnection.addAll(getSduInstancesOfConnection(reversed));
            FrTpSduInstance directSduInstance = sduInstancesOfConnection.size() >= 1 ? sduInstancesOfConnection.get(0) : null;
            FrTpSduInstance reversedSduInstance = sduInstancesOfConnection.size() >= 2 ? sduInstancesOfConnection.get(1) : null;
            return new Pair<>(directSduInstance, reversedSduInstance);
        }
        
        /**
         * Gathers the pool N-PDU instances of up to four SDU instances. The LinkedHashSet drops
         * duplicates and keeps first-seen order. The instances are then split by their own
         * direction, IN into rx and OUT into tx, regardless of which pool they came from.
         */
        public Pair<Collection<NPduInstance>, Collection<NPduInstance>> getRxTxNPduInstances() {
            Set<NPduInstance> allNpduInstances = new LinkedHashSet<>();
            allNpduInstances.addAll(getNPduInstanceOfSduInstance(dic.getSduInstanceOfConnection(direct)));
            allNpduInstances.addAll(getNPduInstanceOfSduInstance(dic.getReversedSduInstanceOfConnection(direct)));
            allNpduInstances.addAll(getNPduInstanceOfSduInstance(dic.getSduInstanceOfConnection(reversed)));
            allNpduInstances.addAll(getNPduInstanceOfSduInstance(dic.getReversedSduInstanceOfConnection(reversed)));
            Collection<NPduInstance> rxNpduInstances = allNpduInstances.stream().filter(nPduInst -> nPduInst.getDirection() == CommunicationDirectionType.IN).collect(Collectors.toList());
            Collection<NPduInstance> txNpduInstances = allNpduInstances.stream().filter(nPduInst -> nPduInst.getDirection() == CommunicationDirectionType.OUT).collect(Collectors.toList());
            return new Pair<>(rxNpduInstances, txNpduInstances);
        }
        
        /**
         * True only if every SDU instance of both connections has, by local role, exactly the same
         * rx and tx pool sets as the whole group's direction split. Each instance's N-PDU
         * directions must also agree with its pool directions.
         */
        public boolean areNPduInstancesConsistent() {
            Pair<Collection<NPduInstance>, Collection<NPduInstance>> allRxTxNPduInsts = getRxTxNPduInstances();
            Set<NPduInstance> allRxPduInsts = new LinkedHashSet<>(allRxTxNPduInsts.getFirst());
            Set<NPduInstance> allTxPduInsts = new LinkedHashSet<>(allRxTxNPduInsts.getLast());
            return areNPduInstancesOfConnectionConsistent(direct, allRxPduInsts, allTxPduInsts) &&
                    areNPduInstancesOfConnectionConsistent(reversed, allRxPduInsts, allTxPduInsts);
        }
        
        /**
         * Stops at the first mismatching SDU instance. Set.equals compares contents, not order.
         * Example: a sender whose SDU tx pool is {A,B} and rx pool is {C} passes only if the
         * group-wide OUT set is exactly {A,B} and the IN set is exactly {C}.
         */
        private boolean areNPduInstancesOfConnectionConsistent(IFlexrayTpConnection conn, Set<NPduInstance> allRxPduInsts, Set<NPduInstance> allTxPduInsts) {
            boolean ret = true;
            for (FrTpSduInstance sduInst : getSduInstancesOfConnection(conn)) {
                boolean isSender = isSenderOfConnection(conn);
                Set<NPduInstance> rxPduInstsOfSdu = isSender ? sduInst.getRxPoolPduInstances() : sduInst.getTxPoolPduInstances();
                Set<NPduInstance> txPduInstsOfSdu = isSender ? sduInst.getTxPoolPduInstances() : sduInst.getRxPoolPduInstances();
                if (!sduInst.areNPduDirsConsistentWithPoolDirs() || 
                        !allRxPduInsts.equals(rxPduInstsOfSdu) || !allTxPduInsts.equals(txPduInstsOfSdu)) {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
        
        /**
         * Returns zero, one or two instances, direct first; nulls from the collector are skipped.
         */
        private Collection<FrTpSduInstance> getSduInstancesOfConnection(IFlexrayTpConnection conn) {
            Collection<FrTpSduInstance> ret = new ArrayList<>();
            FrTpSduInstance directSduInst = getDirectSduInstanceOfConnection(conn);
            if (directSduInst != null) {
                ret.add(directSduInst);
            }
            FrTpSduInstance reversedSduInst = getReversedSduInstanceOfConnection(conn);
            if (reversedSduInst != null) {
                ret.add(reversedSduInst);
            }
            return ret;
        }
        
        /**
         * The ECU counts as sender when the direct SDU instance is outgoing or the reversed SDU
         * instance is incoming. With neither instance present the result is false, so the pools
         * are treated as swapped.
         */
        private boolean isSenderOfConnection(IFlexrayTpConnection conn) {
            FrTpSduInstance directSduInstance = getDirectSduInstanceOfConnection(conn);
            FrTpSduInstance reversedSduInstance = getReversedSduInstanceOfConnection(conn);
            boolean ret =  (directSduInstance != null && directSduInstance.getDirection() == CommunicationDirectionType.OUT) 
                    ||
                    (reversedSduInstance != null && reversedSduInstance.getDirection() == CommunicationDirectionType.IN); 
            return ret;
        }
        
        private FrTpSduInstance getDirectSduInstanceOfConnection(IFlexrayTpConnection conn) {
            return dic.getSduInstanceOfConnection(conn);
        }
        
        private FrTpSduInstance getReversedSduInstanceOfConnection(IFlexrayTpConnection conn) {
            return dic.getReversedSduInstanceOfConnection(conn);
        }
        
        /**
         * Returns an empty immutable list for a null instance, otherwise a new list of rx pool
         * instances followed by tx pool instances. It may hold duplicates, which the callers' sets
         * remove.
         */
        private Collection<NPduInstance> getNPduInstanceOfSduInstance(FrTpSduInstance sduInst) {
            Collection<NPduInstance> ret = Collections.emptyList();
            if (sduInst != null) {
                ret = new ArrayList<>(sduInst.getRxPoolPduInstances());
                ret.addAll(sduInst.getTxPoolPduInstances());
            }
            return ret;
        }
        
        /**
         * Greedy pairing in input order. Each unprocessed connection starts a group, and if it
         * carries exactly one SDU, the first later unprocessed single-SDU connection that mirrors
         * it becomes its partner. The partner is marked processed so it never starts its own
         * group. Example: [A, B, C] where A and C mirror each other gives groups (A, C) and (B,
         * null). Connections with zero or two SDUs are never paired.
         */
        public static List<FrTpConnection> getFrTpConnections(Collection<IFlexrayTpConnection> connections,
                DatagramInstanceCollector dic) {
            ArrayList<IFlexrayTpConnection> connectionList = new ArrayList<>(connections);
            ArrayList<FrTpConnection> ret = new ArrayList<>();
            Set<IFlexrayTpConnection> processed = new LinkedHashSet<>();
            for (int directConnIdx = 0; directConnIdx < connectionList.size(); directConnIdx++) {
                IFlexrayTpConnection directTpConn = connectionList.get(directConnIdx);
                if (!processed.contains(directTpConn)) {
                    IFlexrayTpConnection reversedTpConn = null;
                    if (isSingleSduConnection(directTpConn)) {
                        for (int reversedConnIdx = directConnIdx+1; reversedConnIdx < connectionList.size(); reversedConnIdx++) {
                            IFlexrayTpConnection tmpTpConn = connectionList.get(reversedConnIdx);
                            if (isSingleSduConnection(tmpTpConn) && 
                                    !processed.contains(tmpTpConn) && 
                                    isDirectReversedFrTpConnectionPair(directTpConn, tmpTpConn)) {
                                reversedTpConn = tmpTpConn;
                                processed.add(reversedTpConn);
                                break;
                            }
                        }
                    }
                    ret.add(new FrTpConnection(directTpConn, reversedTpConn, dic));
                }
            }        
            return ret;
        }
        
        /**
         * A pair needs exactly one receiver on each side, each transmitter being the other's
         * receiver by identity, the same control object and no multicast on either. Both must also
         * have the same bandwidth-limitation state. With several receivers the result stays false.
         */
        private static boolean isDirectReversedFrTpConnectionPair(IFlexrayTpConnection conn1, IFlexrayTpConnection conn2) {
            boolean ret = false;
            if (conn1.getReceivers().size() == 1 && conn2.getReceivers().size() == 1) {
                ret = conn1.getReceivers().iterator().next() == conn2.getTransmitter() &&
                    conn2.getReceivers().iterator().next() == conn1.getTransmitter() &&
                    conn1.getTpConnectionControl() == conn2.getTpConnectionControl() &&
                    conn1.getMulticast() == null && conn2.getMulticast() == null &&
                    getBandwidthLimitation(conn1).equals(getBandwidthLimitation(conn2));
            }
            return ret;
        }
        
        /**
         * Exclusive or: exactly one of the direct and reversed TP SDUs is set.
         */
        private static boolean isSingleSduConnection(IFlexrayTpConnection conn) {
            return (conn.getDirectTpSdu() != null && conn.getReversedTpSdu() == null) ||
                    (conn.getDirectTpSdu() == null && conn.getReversedTpSdu() != null);
        }
        
        /**
         * Wraps the flag so an invalid value equals only another invalid value, while valid values
         * compare by their boolean.
         */
        private static Optional<Boolean> getBandwidthLimitation(IFlexrayTpConnection conn) {
            return conn.isBandwidthLimitationValid() ? Optional.of(conn.getBandwidthLimitation()) : Optional.empty(); 
        }
    }
    
    /**
     * Enum-to-literal table handed to setEnumParam for the FrTpAckType parameter; LinkedHashMap
     * keeps the insertion order.
     */
    private static final LinkedHashMap<Object,String> ACK_TYPE_VALS = getAckTypeVals();
    
    private static LinkedHashMap<Object,String> getAckTypeVals() {
        LinkedHashMap<Object,String> ret = new LinkedHashMap<>();
        ret.put(TpAckType.ACKWITHRT, "FRTP_ACK_WITH_RT");
        ret.put(TpAckType.NOACK, "FRTP_NO");
        return ret;
    }
    
    public FrTpTransformer() {
        super("FrTp");
    }
    
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
            Map<String, ModuleConfiguration> modules,
            Map<String, String> options, DCtxt dataContext, INameMangler nm)
            throws APIException {
        // The container lists below are created even when the ECU has no connections, so an empty
        // FrTpMultipleConfig can result.
        boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();
        DCtxt multipleConfigLst = dataContext.ctr.nsAddCtrLst("FrTpMultipleConfig");
        DCtxt multipleConfigCtr = multipleConfigLst.ctr.nsAddCtr("IDENTIFIABLE", "FrTpMultipleConfig");
        DCtxt connLst = multipleConfigCtr.ctr.nsAddCtrLst("FrTpConnection");
        DCtxt connCtrLst = multipleConfigCtr.ctr.nsAddCtrLst("FrTpConnectionControl");
        DCtxt txPduPoolLst = multipleConfigCtr.ctr.nsAddCtrLst("FrTpTxPduPool");
        DCtxt rxPduPoolLst = multipleConfigCtr.ctr.nsAddCtrLst("FrTpRxPduPool");
        // One collector is shared by all groups, so every SDU and N-PDU instance query goes
        // through the same instance.
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
        // Keyed by control object, so groups sharing a control reference one container.
        LinkedHashMap<IFlexrayTpConnectionControl,DCtxt> connCtrs = new LinkedHashMap<>();
        // Filled with an (rx, tx) container pair for every group by either pool branch; the
        // connection loop dereferences the entry, so each group must have one. Keys compare by
        // identity because FrTpConnection does not override equals.
        LinkedHashMap<FrTpConnection,Pair<DCtxt,DCtxt>> conn2Pools = new LinkedHashMap<>();
        // Registry of built pools with their member instances, used to reuse a pool whose members
        // match exactly.
        List<Pair<Collection<NPduInstance>, DCtxt>> rxPduPools = new LinkedList<>();
        List<Pair<Collection<NPduInstance>, DCtxt>> txPduPools = new LinkedList<>();
        // Keyed by system pool object; also caches a null result so such a pool is not exported
        // twice.
        LinkedHashMap<IFlexrayTpPduPool,DCtxt> poolCtrs = new LinkedHashMap<>();
        // One counter for Rx and Tx pools, so names interleave: a first group with both pools
        // yields PduPool_0 for Rx and PduPool_1 for Tx.
        int poolIdx = 0;
        Collection<FrTpConnection> frTpConnections = FrTpConnection.getFrTpConnections(
                TpInfoCollector.getFrTpConnectionsOfEcuInstance(ecuInstance, systemModel), dic);
        // Controls are exported first because exportConnection looks them up in connCtrs.
        for (FrTpConnection frTpConnection : frTpConnections) {
            exportConnectionControl(connCtrs, frTpConnection, connCtrLst, nm);
        }
        // One decision for all groups: a single inconsistent group makes every group use the built
        // PduPool_n containers.
        boolean poolDirsAreConsistentWithPduDirs = areNPdusConsistent(frTpConnections);
        for (FrTpConnection frTpConnection : frTpConnections) {
            if (!poolDirsAreConsistentWithPduDirs) {
                // The returned index must be carried forward, or later pools would reuse names.
                poolIdx = exportPduPoolsOfConn(frTpConnection, 
                        conn2Pools, rxPduPools, txPduPools, 
                        rxPduPoolLst, txPduPoolLst, poolIdx, addInstanceSuffix);
            } else {
                exportSysTPduPoolsOfConn(frTpConnection, conn2Pools, poolCtrs, 
                        rxPduPoolLst, txPduPoolLst, addInstanceSuffix, nm);
                
            }
        }
        LinkedHashSet<IFlexrayTpEcu> allFrTpEcus = new LinkedHashSet<>();
        // Counts every group in list order, giving the names FrTpConnection_0, FrTpConnection_1
        // and so on.
        int connSuffix = 0;
        for (FrTpConnection frTpConnection : frTpConnections) {
            exportConnection(connLst, frTpConnection, connSuffix, connCtrs, 
                    conn2Pools.get(frTpConnection).getFirst(), 
                    conn2Pools.get(frTpConnection).getLast(), 
                    ecuInstance, addInstanceSuffix);
            connSuffix++;
            // TP ECUs are collected from the TP config of both connections of the group, in
            // first-seen order without duplicates.
            allFrTpEcus.addAll(frTpConnection.direct.getFlexrayTpConfig().getTpEcus());
            if (frTpConnection.reversed != null) {
                allFrTpEcus.addAll(frTpConnection.reversed.getFlexrayTpConfig().getTpEcus());
            }
        }
        // FrTpGeneral is written only when at least one TP ECU was found, so no connections means
        // no general container.
        if (allFrTpEcus.size() > 0) {
            exportGeneralParams(allFrTpEcus, connCtrs, ecuInstance, dataContext);
        }
    }
    
    /**
     * Resolves the group's local rx and tx system pools and their instance sets and exports or
     * reuses each pool. It records the pair in conn2Pools, with null for a missing pool or one
     * that produced no container.
     */
    private void exportSysTPduPoolsOfConn(FrTpConnection connection,
            LinkedHashMap<FrTpConnection,Pair<DCtxt,DCtxt>> conn2Pools,
            LinkedHashMap<IFlexrayTpPduPool,DCtxt> poolCtrs,
            DCtxt rxPduPoolLst, DCtxt txPduPoolLst,
            boolean addInstanceSuffix, INameMangler nameMangler) {
        Pair<IFlexrayTpPduPool, IFlexrayTpPduPool> rxTxPduPool = connection.getSysTpRxTxPduPool();
        Pair<Set<NPduInstance>, Set<NPduInstance>> rxTxPoolNPduInstances = connection.getSysTpRxTxNPduInstances();
        IFlexrayTpPduPool sysRxPduPool = rxTxPduPool.getFirst();
        IFlexrayTpPduPool sysTxPduPool = rxTxPduPool.getLast();
        DCtxt dctxtSysRxPduPool = null;
        DCtxt dctxtSysTxPduPool = null;
        if (sysRxPduPool != null) {
            dctxtSysRxPduPool = exportSysTPduPoolOfConn(sysRxPduPool, poolCtrs, rxPduPoolLst, txPduPoolLst, 
                    rxTxPoolNPduInstances.getFirst(), addInstanceSuffix, nameMangler);
        }
        if (sysTxPduPool != null) {
            dctxtSysTxPduPool = exportSysTPduPoolOfConn(sysTxPduPool, poolCtrs, rxPduPoolLst, txPduPoolLst, 
                    rxTxPoolNPduInstances.getLast(), addInstanceSuffix, nameMangler);
        }
        conn2Pools.put(connection, new Pair<>(dctxtSysRxPduPool, dctxtSysTxPduPool));
    }
    
    /**
     * Reuses a container by pool identity. Otherwise it exports only when the instance set is
     * non-empty, and the first instance's direction chooses the Rx or Tx list. The pool is
     * therefore filed by its instances' direction, not by whether it was the connection's rx or tx
     * pool.
     */
    private DCtxt exportSysTPduPoolOfConn(IFlexrayTpPduPool pduPool,
            LinkedHashMap<IFlexrayTpPduPool,DCtxt> poolCtrs,
            DCtxt rxPduPoolLst, DCtxt txPduPoolLst,
            Set<NPduInstance> nPduInstsOfPool, boolean addInstanceSuffix,
            INameMangler nameMangler) {
        DCtxt poolCtr = null;
        if (poolCtrs.containsKey(pduPool)) {
            poolCtr = poolCtrs.get(pduPool);
        }
        else if (!nPduInstsOfPool.isEmpty()){
            CommunicationDirectionType poolPduDir = nPduInstsOfPool.iterator().next().getDirection();
            poolCtr = exportSysTPduPool(pduPool, poolPduDir == CommunicationDirectionType.IN ? rxPduPoolLst : txPduPoolLst, 
                    poolPduDir, addInstanceSuffix, nameMangler, nPduInstsOfPool);
            // Stores even a null container, so later groups sharing this pool also get null.
            poolCtrs.put(pduPool, poolCtr);
                                
        }
        return poolCtr;
    }
    
    /**
     * False as soon as one group is inconsistent; true for an empty collection.
     */
    private boolean areNPdusConsistent(Collection<FrTpConnection> connections) {
        boolean ret = true;
        for (FrTpConnection connection : connections) {
            if (!connection.areNPduInstancesConsistent()) {
                ret = false;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Builds a new Rx or Tx pool only when no registered pool has the same members and the local
     * set is non-empty. An empty set leaves a null reference. poolIdx grows only when a pool is
     * created, and the updated value is returned.
     */
    private int exportPduPoolsOfConn(FrTpConnection connection,
            LinkedHashMap<FrTpConnection,Pair<DCtxt,DCtxt>> conn2Pools,
            List<Pair<Collection<NPduInstance>, DCtxt>> rxPduPools,
            List<Pair<Collection<NPduInstance>, DCtxt>> txPduPools, 
            DCtxt rxPduPoolLst, DCtxt txPduPoolLst, int poolIdx,
            boolean addInstanceSuffix) {
        Pair<Collection<NPduInstance>, Collection<NPduInstance>> rxTxNPduInstances = connection.getRxTxNPduInstances();
        Collection<NPduInstance> localRxPool = rxTxNPduInstances.getFirst();
        Collection<NPduInstance> localTxPool = rxTxNPduInstances.getLast();
        DCtxt rxPduPoolCtr = getExistingPool(rxPduPools, localRxPool);
        DCtxt txPduPoolCtr = getExistingPool(txPduPools, localTxPool);
        if (rxPduPoolCtr == null && localRxPool.size() > 0) {
            rxPduPoolCtr = exportPduPool(localRxPool, rxPduPools, rxPduPoolLst, "Rx", poolIdx, addInstanceSuffix);
            poolIdx++;
        }
        if (txPduPoolCtr == null && localTxPool.size() > 0) {
            txPduPoolCtr = exportPduPool(localTxPool, txPduPools, txPduPoolLst, "Tx", poolIdx, addInstanceSuffix);
            poolIdx++;
        }
        conn2Pools.put(connection, new Pair<>(rxPduPoolCtr, txPduPoolCtr));
        return poolIdx;
    }

    /**
     * Registers the new pool in pduPools so getExistingPool can find it for later groups. Each
     * member gets a container named by its instance name holding a PDU reference built from that
     * name.
     */
    private DCtxt exportPduPool(Collection<NPduInstance> localPool,
            List<Pair<Collection<NPduInstance>, DCtxt>> pduPools,
            DCtxt pduPoolLst,
            String dirString, int poolIdx, boolean addInstanceSuffix) {
        DCtxt pduPoolCtr = pduPoolLst.ctr.nsAddCtr("IDENTIFIABLE", "PduPool_" + poolIdx);
        DCtxt pduLst = pduPoolCtr.ctr.nsAddCtrLst("FrTp" + dirString + "Pdu");
        for (NPduInstance pduInstance : localPool) {
            String pduName = pduInstance.getInstanceName(addInstanceSuffix);
            DCtxt pduCtr = pduLst.ctr.nsAddCtr("IDENTIFIABLE", pduName);
            RefHelper.addRefWithValue(pduCtr, "FrTp" + dirString + "PduRef", 
                    RefHelper.getEcuCPduReference(pduName, getOptionsMap()));                        
        }
        pduPools.add(new Pair<>(localPool, pduPoolCtr));
        return pduPoolCtr;
    }
    
    /**
     * Names the container after the mangled pool name plus _Rx or _Tx. It returns null when the
     * system pool has no N-PDUs, even if instances were passed. Entries are written from the given
     * instances, not from pduPool.getNPdus().
     */
    private DCtxt exportSysTPduPool(IFlexrayTpPduPool pduPool, DCtxt pduPoolLst, CommunicationDirectionType localDirOfPool,
            boolean addInstanceSuffix, INameMangler nameMangler, Set<NPduInstance> nPduInstsOfPool) {
        DCtxt ret = null;
        String dirString = localDirOfPool == CommunicationDirectionType.IN ? "Rx" : "Tx"; 
        if (pduPool.getNPdus().size() > 0) {
            DCtxt pduPoolCtr = pduPoolLst.ctr.nsAddCtr("IDENTIFIABLE", nameMangler.getMangledName(pduPool) + "_" + dirString);
            DCtxt pduLst = pduPoolCtr.ctr.nsAddCtrLst("FrTp" + dirString + "Pdu");
            for (NPduInstance pduInst : nPduInstsOfPool) {
                String pduName = pduInst.getInstanceName(addInstanceSuffix);
                DCtxt pduCtr = pduLst.ctr.nsAddCtr("IDENTIFIABLE", pduName);
                RefHelper.addRefWithValue(pduCtr, "FrTp" + dirString + "PduRef", 
                        RefHelper.getEcuCPduReference(pduName, getOptionsMap()));                        
            }
            ret = pduPoolCtr;
        }
        return ret;
    }

    /**
     * Matches by mutual containsAll, so order and duplicates are ignored: [A,B] matches [B,A,A].
     * The first match wins. An empty local set finds nothing, because only non-empty pools are
     * registered.
     */
    private DCtxt getExistingPool(List<Pair<Collection<NPduInstance>, DCtxt>> pduPools,
            Collection<NPduInstance> localPool) {
        DCtxt ret = null;
        for (Pair<Collection<NPduInstance>, DCtxt> pduPool : pduPools) {
            Collection<NPduInstance> pool = pduPool.getFirst();
            if (pool.containsAll(localPool) && localPool.containsAll(pool)) {
                ret = pduPool.getLast();
                break;
            }
        }
        return ret;
    }

    /**
     * Only the first TP ECU belonging to this ECU instance, checked by identity, supplies the
     * cycle time, full-duplex flag and cancellation. All matching ECUs are passed to the
     * consistency check, and a status is added for none or several.
     */
    private void exportGeneralParams(LinkedHashSet<IFlexrayTpEcu> allFrTpEcus, 
            LinkedHashMap<IFlexrayTpConnectionControl,DCtxt> connCtrs, 
            IEcuInstance ecuInstance, DCtxt dataContext) {
        LinkedHashSet<IFlexrayTpEcu> tpEcusOfEcuInstance = new LinkedHashSet<>();
        DCtxt frTpgeneral = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "FrTpGeneral");
        Boolean cancellation = null;
        for (IFlexrayTpEcu tpEcu : allFrTpEcus) {
            if (tpEcu.getEcuInstance() == ecuInstance) {
                if (tpEcusOfEcuInstance.size() == 0) {
                    ParameterTransformer pt = new ParameterTransformer(tpEcu, frTpgeneral);
                    pt.setFloatParam("CycleTimeMainFunction", "FrTpMainFuncCycle", m_status);
                    pt.setBooleanParam("FullDuplexEnabled", "FrTpFullDuplexEnable", m_status);
                    // Null when that ECU's cancellation is invalid; the fallback below then
                    // applies.
                    cancellation = tpEcu.isCancellationValid() ? tpEcu.getCancellation() : null;
                }
                tpEcusOfEcuInstance.add(tpEcu);
            }
        }
        ParameterConsistencyChecker.checkConsistency(tpEcusOfEcuInstance, 
                new String[] {"CycleTimeMainFunction", "FullDuplexEnabled", "Cancellation"}, m_status);
        if (tpEcusOfEcuInstance.size() == 0) {
            addStatus(FrTpModelTransformerOperationStatus.NO_FRTP_ECU());
        }
        else if (tpEcusOfEcuInstance.size() > 1) {
            addStatus(FrTpModelTransformerOperationStatus.MULTIPLE_FRTP_ECU());
        }
        // Fallback: cancellation becomes true if any exported control has transmitCancellation set
        // to true. If none does, the parameter is omitted rather than written as false.
        if (cancellation == null) {
            for (IFlexrayTpConnectionControl connCtr : connCtrs.keySet()) {
                ParameterTransformer2 pt2 = new ParameterTransformer2(null, connCtr, frTpgeneral);
                Boolean tcOfFrTpConnCtrl = pt2.getBooleanVal(null, "transmitCancellation", m_status);
                if (tcOfFrTpConnCtrl != null && tcOfFrTpConnCtrl) {
                    cancellation = true;
                    break;
                }
            }
        }
        if (cancellation != null) {
            frTpgeneral.var.nsAddBool("BOOLEAN", "FrTpTransmitCancellation", cancellation);
        }
        if (connCtrs.size() == 0) {
            addStatus(FrTpModelTransformerOperationStatus.NO_FRTP_CONNCTR());            
        }
    }

    /**
     * Control and pool references come from the maps filled earlier; either pool container may be
     * null. Bandwidth limitation, multicast and addresses are read from the direct connection
     * only.
     */
    private void exportConnection(DCtxt connLst, FrTpConnection connection,
            int connSuffix, LinkedHashMap<IFlexrayTpConnectionControl,DCtxt> connCtrs,
            DCtxt rxPduPoolCtr, DCtxt txPduPoolCtr, 
            IEcuInstance ecuInstance, boolean addInstanceSuffix) {
        DCtxt connDCtxt = connLst.ctr.nsAddCtr("IDENTIFIABLE", "FrTpConnection_" + connSuffix);
        RefHelper.addRefWithCtr(connDCtxt, "FrTpConCtrlRef", connCtrs.get(connection.direct.getTpConnectionControl()));
        RefHelper.addRefWithCtr(connDCtxt, "FrTpRxPduPoolRef", rxPduPoolCtr);
        RefHelper.addRefWithCtr(connDCtxt, "FrTpTxPduPoolRef", txPduPoolCtr);
        exportSdus(connDCtxt, connection, addInstanceSuffix);
        ParameterTransformer pt = new ParameterTransformer(connection.direct, connDCtxt);
        pt.setBooleanParam("BandwidthLimitation", "FrTpBandwidthLimitation", m_status);
        exportFrTpMultipleReceiverCon(connDCtxt, connection.direct);
        exportConnectionAddressParams(connDCtxt, connection.direct, ecuInstance);
    }
    
    /**
     * Without a transmitter no address is written. If this ECU owns the transmitter, the
     * transmitter's address goes to FrTpLa and the target to FrTpRa; otherwise the roles are
     * swapped. A missing address adds a status and omits the parameter.
     */
    private void exportConnectionAddressParams(DCtxt connDCtxt,
            IFlexrayTpConnection connection, IEcuInstance ecuInstance) {
        IFlexrayTpNode srcTpNode = connection.getTransmitter();
        if (srcTpNode == null) {
            return;
        }
        String tgtConnAddr = "FrTpLa";
        String srcConnAddr = "FrTpRa";
        if (TpInfoCollector.isTpNodeOwnedByEcuInstance(srcTpNode, ecuInstance)) {
            srcConnAddr = "FrTpLa";
            tgtConnAddr = "FrTpRa";
        }
        Long srcTpNodeAddress = TpInfoCollector.getTpAddressOfNode(srcTpNode);
        if (srcTpNodeAddress != null) {
            connDCtxt.var.nsAddInt("INTEGER", srcConnAddr, srcTpNodeAddress);
        }
        else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(srcConnAddr, connDCtxt.getPath()));
        }
        Long tgtAddress = getConnectionTargetAddress(connection, connDCtxt);
        if (tgtAddress != null) {
            connDCtxt.var.nsAddInt("INTEGER", tgtConnAddr, tgtAddress);
        }
        else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(tgtConnAddr, connDCtxt.getPath()));
        }
    }
    
    /**
     * A multicast address takes precedence. Several receivers without multicast add a status and
     * return null, so the caller adds a second status. Otherwise the single receiver's address is
     * used, or null when there is no receiver.
     */
    private Long getConnectionTargetAddress(IFlexrayTpConnection connection, DCtxt connDCtxt) {
        Long ret = null;
        Set<? extends IFlexrayTpNode> receivers = connection.getReceivers();
        Long mcAddressValue = TpInfoCollector.getMulticastTpAddressValue(connection);
        if (receivers.size() > 1 && mcAddressValue == null) {
            addStatus(FrTpModelTransformerOperationStatus.MULTIPLE_RECEIVERS_BUT_NO_MULTICAST
                    (connDCtxt.getPath()));
        }
        else if (mcAddressValue != null) {
            ret = mcAddressValue;
        }
        else {
            ret = receivers.size() > 0 ? TpInfoCollector.getTpAddressOfNode(
                  receivers.iterator().next()) : null;
        }
        return ret;
    }

    /**
     * The flag is always written: true only when a multicast address exists and is valid.
     */
    private void exportFrTpMultipleReceiverCon(DCtxt connDCtxt, IFlexrayTpConnection connection) {
        ITpAddress mcAddress = connection.getMulticast();
        if (mcAddress != null && mcAddress.isTpAddressValid()) {
            connDCtxt.var.nsAddBool("BOOLEAN", "FrTpMultipleReceiverCon", true);
        }
        else {
            connDCtxt.var.nsAddBool("BOOLEAN", "FrTpMultipleReceiverCon", false);
        }       
    }

    /**
     * Nothing is written unless there is a first SDU instance. Its direction picks the roles: IN
     * gives Rx for the direct SDU and Tx for the reversed one, and any other direction gives the
     * opposite. The direct container gets the instance name as its short name, while the reversed
     * container is named after its role.
     */
    private void exportSdus(DCtxt connDCtxt, FrTpConnection connection, boolean addInstanceSuffix) {
        Pair<FrTpSduInstance, FrTpSduInstance> directReversedSduInsts = 
                connection.getDirectReversedSduInstances();
        FrTpSduInstance sduInst = directReversedSduInsts.getFirst();
        if (sduInst != null) {
            CommunicationDirectionType directSduDir = sduInst.getDirection();
            String directDirString = directSduDir == CommunicationDirectionType.IN ? "Rx" : "Tx"; 
            String sduName = sduInst.getInstanceName(addInstanceSuffix);
            DCtxt directTpSduCtr = ShortNameHelper.createCtrWithSnAttr(connDCtxt, "FrTp" + directDirString + "Sdu", sduName);
            RefHelper.addRefWithValue(directTpSduCtr, "FrTp" + directDirString + "SduRef", 
                    RefHelper.getEcuCPduReference(sduName, getOptionsMap()));
            FrTpSduInstance reversedSduInst = directReversedSduInsts.getLast();
            if (reversedSduInst != null) {
                String reverseDirString = directSduDir == CommunicationDirectionType.IN ? "Tx" : "Rx"; 
                String reversedSduName = reversedSduInst.getInstanceName(isAddInstanceSuffixOptionSet());
                DCtxt reveresedTpSduCtr = connDCtxt.ctr.nsAddCtr("IDENTIFIABLE", "FrTp" + reverseDirString + "Sdu");
                RefHelper.addRefWithValue(reveresedTpSduCtr, "FrTp" + reverseDirString + "SduRef", 
                        RefHelper.getEcuCPduReference(reversedSduName, getOptionsMap()));                    
            }
        }        
    }

    /**
     * Creates one container per distinct control object; later groups with the same control reuse
     * it. A null control only adds a status, so no container exists for the group's control
     * reference.
     */
    private void exportConnectionControl(
            LinkedHashMap<IFlexrayTpConnectionControl,DCtxt> connCtrs,
            FrTpConnection connection, DCtxt connCtrLst, INameMangler nameMangler) {
        IFlexrayTpConnectionControl connCtr = connection.direct.getTpConnectionControl();
        if (connCtr != null) {
            if (!connCtrs.containsKey(connCtr)) {
                String connCtrName = nameMangler.getMangledName(connCtr);
                DCtxt connCtrDCtxt = connCtrLst.ctr.nsAddCtr("IDENTIFIABLE", connCtrName);
                ParameterTransformer pt = new ParameterTransformer(connCtr, connCtrDCtxt);
                pt.setEnumParam("AckType", "FrTpAckType", ACK_TYPE_VALS, m_status);
                pt.setIntParam("MaxAr", "FrTpMaxAr", m_status);
                pt.setIntParam("MaxAs", "FrTpMaxAs", m_status);
                pt.setIntParam("MaxBufferSize", "FrTpMaxBufferSize", m_status);
                pt.setIntParam("MaxFcWait", "FrTpMaxFCWait", m_status);
                pt.setIntParam("MaxFrIf", "FrTpMaxFrIf", m_status);
                pt.setIntParam("MaxRetries", "FrTpMaxRn", m_status);
                pt.setFloatParam("TimeBr", "FrTpTimeBr", m_status);
                pt.setFloatParam("TimeBuffer", "FrTpTimeBuffer", m_status);
                pt.setFloatParam("TimeFrIf", "FrTpTimeFrIf", m_status);
                pt.setFloatParam("TimeoutAr", "FrTpTimeoutAr", m_status);
                pt.setFloatParam("TimeoutAs", "FrTpTimeoutAs", m_status);
                pt.setFloatParam("TimeoutBs", "FrTpTimeoutBs", m_status);
                pt.setFloatParam("TimeoutCr", "FrTpTimeoutCr", m_status);
                pt.setIntParam("SeparationCycleExponent", "FrTpSCexp", m_status);
                pt.setIntParam("MaxNumberOfNpduPerCycle", "FrTpMaxNbrOfNPduPerCycle", m_status);
                connCtrs.put(connCtr, connCtrDCtxt);
            }
        }
        else {
            addStatus(FrTpModelTransformerOperationStatus.NO_FRTP_CONNCTR_OF_CONNECTION());
        }
    }
}
