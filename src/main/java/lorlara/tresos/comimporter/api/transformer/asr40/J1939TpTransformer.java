/*
 * Turns the J1939 transport-protocol connections of one ECU instance from the system model into
 * J1939Tp configuration containers. doTransform gathers the connections and builds a
 * DatagramInstanceCollector, and a J1939Info index of PDU instances that lie on J1939 clusters. It
 * then exports each connection that has a physical channel into the Rx or Tx channel list chosen
 * by its direction. A channel gets its CM, FC and DT N-PDU references and parameter-group
 * containers holding SDU references. Rx and Tx share one export path and differ only in the
 * parameter-name sets held in the constant parameter objects.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.J1939TpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Module name "J1939Tp" is handed to the base class; doTransform is the entry point, and every
 * other method is a private step reached from it.
 */
public class J1939TpTransformer extends AbstractV2ComTransformer {
    
    
    /**
     * Holds the parameter and container names that differ between Rx and Tx channels, so one
     * export routine can write either direction by picking RX_CHN_PARAMS or TX_CHN_PARAMS.
     */
    private static class J1939ChannelParameters {
        public final String cancellationSupport;
        public final String dynamicBlockCalculation;
        public final String protocolType;
        public final String retrySupport;
        public final String sourceAddress;
        public final String destAddress;
        
        /**
         * The FC names carry the opposite prefix in each constant (the Rx set uses
         * J1939TpTxFcNPdu), matching the flow-control instance that is looked up in the opposite
         * direction.
         */
        public final String cmNPduContainer;
        public final String cmNPduRef;
        public final String fcNPduContainer;
        public final String fcNPduRef;
        public final String dtNPduContainer;
        public final String dtNPduRef;
        public final String pgContainer;
        
        
        J1939ChannelParameters(String cancellationSupport, String dynamicBlockCalculation, String protocolType,
                String retrySupport, String sourceAddress, String destAddress, String cmNPduContainer, String cmNPduRef,
                String fcNPduContainer, String fcNPduRef, String dtNPduContainer, String dtNPduRef, String pgContainer) {
            this.cancellationSupport = cancellationSupport;
            this.dynamicBlockCalculation = dynamicBlockCalculation;
            this.protocolType = protocolType;
            this.retrySupport = retrySupport;
            this.sourceAddress = sourceAddress;
            this.destAddress = destAddress;
            this.cmNPduContainer = cmNPduContainer;
            this.cmNPduRef = cmNPduRef;
            this.fcNPduContainer = fcNPduContainer;
            this.fcNPduRef = fcNPduRef;
            this.dtNPduContainer = dtNPduContainer;
            this.dtNPduRef = dtNPduRef;
            this.pgContainer = pgContainer;
        }        
    }

    
    /**
     * Holds the per-parameter-group names for one direction; exportPgs picks the Rx or Tx instance
     * by the channel direction.
     */
    private static class J1939PGNParameters {   
        public final String pgn;
        public final String directNPduContainer;
        public final String directNPduRef;
        public final String sduContainer;
        public final String sduRef;        
        public final String dynLength;
        
        public J1939PGNParameters(String pgn, String directNPduContainer, String directNPduRef, String sduContainer,
                String sduRef, String dynLength) {
            this.pgn = pgn;
            this.directNPduContainer = directNPduContainer;
            this.directNPduRef = directNPduRef;
            this.sduContainer = sduContainer;
            this.sduRef = sduRef;
            this.dynLength = dynLength;
        }
    }
    
    
    /**
     * Used when the connection direction is IN; TX_PNG_PARAMS serves every other direction.
     */
    private static final J1939PGNParameters RX_PNG_PARAMS = new J1939PGNParameters(
        "J1939TpRxPgPGN",   
        "J1939TpRxDirectNPdu",
        "J1939TpRxDirectNPduRef",
        "J1939TpRxNSdu",
        "J1939TpRxNSduRef",
        "J1939TpRxPgDynLength"
    );
    
    private static final J1939PGNParameters TX_PNG_PARAMS  = new J1939PGNParameters(
        "J1939TpTxPgPGN",   
        "J1939TpTxDirectNPdu",
        "J1939TpTxDirectNPduRef",
        "J1939TpTxNSdu",
        "J1939TpTxNSduRef",
        "J1939TpTxPgDynLength"
    );
    
    
    /**
     * Chosen for IN connections; the Tx set below serves every other direction.
     */
    private static final J1939ChannelParameters RX_CHN_PARAMS = new J1939ChannelParameters(
        "J1939TpRxCancellationSupport",
        "J1939TpRxDynamicBlockCalculation",
        "J1939TpRxProtocolType",
        "J1939TpRxRetrySupport",
        "J1939TpRxSa",
        "J1939TpRxDa",
        "J1939TpRxCmNPdu",
        "J1939TpRxCmNPduRef",
        "J1939TpTxFcNPdu",
        "J1939TpTxFcNPduRef",
        "J1939TpRxDtNPdu",
        "J1939TpRxDtNPduRef",
        "J1939TpRxPg"
    );

    private static final J1939ChannelParameters TX_CHN_PARAMS = new J1939ChannelParameters(
        "J1939TpTxCancellationSupport",
        "J1939TpTxDynamicBlockCalculation",
        "J1939TpTxProtocolType",
        "J1939TpTxRetrySupport",
        "J1939TpTxSa",
        "J1939TpTxDa",
        "J1939TpTxCmNPdu",
        "J1939TpTxCmNPduRef",
        "J1939TpRxFcNPdu",
        "J1939TpRxFcNPduRef",
        "J1939TpTxDtNPdu",
        "J1939TpTxDtNPduRef",
        "J1939TpTxPg"
    );

    
    /**
     * Lookup index built once per doTransform call and passed through the export methods, together
     * with the collector and name mangler.
     */
    private static class J1939Info {
        public final DatagramInstanceCollector dic;
        public final INameMangler nm;
        /**
         * Keyed by physical channel and direction; holds only PDU instances whose channel's
         * cluster is an IJ1939Cluster.
         */
        private final Map<Pair<IPhysicalChannel, CommunicationDirectionType>, List<AbstractPduInstance>> j1939PduInsts;
        
        
        private J1939Info(DatagramInstanceCollector dic, INameMangler nm) {

            this.dic = dic;
            this.nm = nm;
            // Filled once here, so getPduInstance reads only this precomputed map and never
            // queries dic again.
            this.j1939PduInsts = getJ1939PduInstances();
        }

        
        private Map<Pair<IPhysicalChannel, CommunicationDirectionType>, List<AbstractPduInstance>> getJ1939PduInstances() {
            
            return dic.getAllPduInstances().stream()
                .filter(pi -> SystemModelAdaptor.getClusterOfPhysicalChannel(pi.getPhysicalChannel()) 
                        instanceof IJ1939Cluster)
                .collect(OrderedGrouper.groupingBy(pi -> new Pair<>(pi.getPhysicalChannel(), pi.getDirection())));
        }
        
        
        /**
         * Finds the instance of a PDU on a channel and direction by reference identity (==), not
         * equals. It returns the first match, or null when the key has no group or no instance
         * carries that PDU.
         */
        public AbstractPduInstance getPduInstance(Pair<IPhysicalChannel, CommunicationDirectionType> physChannelAndDir,
                IPdu pdu) {

            AbstractPduInstance ret = null;
            
            List<AbstractPduInstance> abstractPduInsts = j1939PduInsts.get(physChannelAndDir);
            if (abstractPduInsts != null) {
                for (AbstractPduInstance pduInst : abstractPduInsts) {
                    if (pduInst.getPdu() == pdu) {
                        ret = pduInst;
                        break;
                    }
                }
            }
            
            return ret;
        }
    }


    public J1939TpTransformer() {
        super("J1939Tp");
    }

    
    /**
     * Collects the ECU's J1939 TP connections and exports each one. An empty set yields a
     * NOTHING_TO_IMPORT status and creates no containers.
     */
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, 
            Map<String, ModuleConfiguration> modules, Map<String, String> options, 
            DCtxt dataContext, INameMangler nm) throws APIException {
        
        LinkedHashSet<IJ1939TpConnection> j1939TpConns = 
                TpInfoCollector.getJ1939TpConnectionsOfEcuInstance(ecuInstance, systemModel);
        
        if (!j1939TpConns.isEmpty()) {
            DatagramInstanceCollector dic = new DatagramInstanceCollector(
                ecuInstance, systemModel, nm, m_status);

            J1939Info info = new J1939Info(dic, nm);
            
            // Both channel lists are created before the loop, so one may stay empty when every
            // connection has the same direction.
            DCtxt cfgList = dataContext.ctr.nsAddCtrLst("J1939TpConfiguration");
            DCtxt cfg = cfgList.ctr.nsAddCtr("IDENTIFIABLE", 
                                             "J1939TpConfiguration");
            
            DCtxt rxChnList = cfg.ctr.nsAddCtrLst("J1939TpRxChannel");
            DCtxt txChnList = cfg.ctr.nsAddCtrLst("J1939TpTxChannel");
            
            for (IJ1939TpConnection tpConn : j1939TpConns) {
                
                IPhysicalChannel ch = J1939Helper.getPhysicalChannelOfConnection(tpConn);
                
                // A connection without a physical channel is skipped. A status naming the
                // qualified path of its TP config is recorded instead.
                if (ch != null) {
                    exportJ1939TpChannel(tpConn, ch, rxChnList, txChnList, info);
                }
                else {
                    IJ1939TpConfig tpCfg = tpConn.getJ1939TpConfig();
                    String j1939TpCfgPath = Collector.getQualifiedName(tpCfg, tpCfg.getARPackage());
                    
                    addStatus(J1939TpModelTransformerOperationStatus.TP_CFG_NO_CLUSTER(
                            j1939TpCfgPath));        
                }
            }
        }
        else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT(
                    "J1939TpConnection"));
        }
    }
    
    
    /**
     * Writes the shared channel parameters through the overload below, then adds the parameters of
     * only one direction. Rx gets buffer ratio and packets per block; Tx gets max packets per
     * block.
     */
    private void exportJ1939TpChannel(IJ1939TpConnection tpConn, IPhysicalChannel ch, DCtxt rxChnList,
            DCtxt txChnList, J1939Info info) {

        CommunicationDirectionType dir = J1939Helper.getDirection(tpConn, info.dic.getEcu());
        // IN goes to the Rx list; any other direction value goes to the Tx list.
        DCtxt chnList = dir == CommunicationDirectionType.IN ? rxChnList : txChnList;
        
        DCtxt channelCtr = exportJ1939TpChannel(tpConn, ch, chnList, info, dir);
        
        if (dir == CommunicationDirectionType.IN) {
            // When a model attribute's valid flag is false, null is passed, leaving it to
            // ParameterSetter how an absent value is written.
            ParameterSetter.setLong(
                tpConn.isBufferRatioValid() ? tpConn.getBufferRatio() : null, channelCtr,
                        "J1939TpRxDynamicBufferRatio", true, m_status);
        
            ParameterSetter.setLong(
                tpConn.isMaxBsValid() ? tpConn.getMaxBs() : null, channelCtr,
                        "J1939TpRxPacketsPerBlock", true, m_status);
        }
        else {
            ParameterSetter.setLong(
                tpConn.isMaxExpBsValid() ? tpConn.getMaxExpBs() : null, channelCtr,
                        "J1939TpTxMaxPacketsPerBlock", true, m_status);
        }
    }
    
    
    /**
     * Creates the channel container, named by the mangled connection name, and fills the
     * parameters common to both directions. Returns the container so the caller can add
     * direction-specific values.
     */
    private DCtxt exportJ1939TpChannel(IJ1939TpConnection tpConn, IPhysicalChannel ch, DCtxt chnList, 
            J1939Info info, CommunicationDirectionType dir) {

        J1939ChannelParameters cp = dir == CommunicationDirectionType.IN ? RX_CHN_PARAMS : TX_CHN_PARAMS;        
        DCtxt channelCtr = chnList.ctr.nsAddCtr("IDENTIFIABLE", info.nm.getMangledName(tpConn));
        
        ParameterSetter.setBool(   
            tpConn.isCancellationValid() ? tpConn.getCancellation() : null,
            channelCtr, cp.cancellationSupport, true, m_status);
            
        ParameterSetter.setBool(   
            tpConn.isDynamicBsValid() ? tpConn.getDynamicBs() : null,
            channelCtr, cp.dynamicBlockCalculation, true, m_status);
            
        // The protocol enumeration is written only when the broadcast attribute is valid.
        String protocol = getProtocolType(tpConn);
        if (protocol != null) {
            channelCtr.var.nsAddValue("ENUMERATION", cp.protocolType, protocol);
        }
            
        ParameterSetter.setBool(   
            tpConn.isRetryValid() ? tpConn.getRetry() : null,
            channelCtr, cp.retrySupport, true, m_status);

        // The first element of the pair is written as source address, the last as destination
        // address.
        Pair<Long, Long> sourceDestAddrs = J1939Helper.getSourceDestAddrs(tpConn);
        ParameterSetter.setLong(
            sourceDestAddrs.getFirst(),
            channelCtr, cp.sourceAddress, true, m_status);
        ParameterSetter.setLong(
            sourceDestAddrs.getLast(),
            channelCtr, cp.destAddress, true, m_status);
        
        // The CM instance is taken from the connection's flow-control PDU list, on the channel's
        // own direction.
        AbstractPduInstance cmPduInst = getCmPduInstance(
            new Pair<>(ch, dir), tpConn, info);
        exportNPduInstance(cmPduInst, channelCtr, cp.cmNPduContainer, cp.cmNPduRef);
             
        // Flow control travels against the data. For an IN (Rx) channel, the FC instance is looked
        // up among OUT instances of the same flow-control PDU list, and vice versa.
        CommunicationDirectionType fcDir = dir == CommunicationDirectionType.IN ? 
            CommunicationDirectionType.OUT : CommunicationDirectionType.IN;
        AbstractPduInstance fcPduInst = getCmPduInstance(
            new Pair<>(ch, fcDir), tpConn, info);
        exportNPduInstance(fcPduInst, channelCtr, cp.fcNPduContainer, cp.fcNPduRef);
                
        // The data-transfer instance is the connection's data PDU on the channel's own direction.
        // Null writes no DT container.
        AbstractPduInstance dataPduInst = info.getPduInstance(
            new Pair<>(ch, dir), tpConn.getDataPdu());
        exportNPduInstance(dataPduInst, channelCtr, cp.dtNPduContainer, cp.dtNPduRef);
        
        // The PG list container is always created, even when getPGsOfConnection returns no
        // parameter groups.
        DCtxt pgList = channelCtr.ctr.nsAddCtrLst(cp.pgContainer);
        exportPgs(pgList, tpConn, ch, info, dir);
        
        return channelCtr;
    }
    
    
    /**
     * A null instance writes nothing. Otherwise a container named by the instance name is created
     * and given the ECUC PDU reference.
     */
    private void exportNPduInstance(AbstractPduInstance nPduInst, DCtxt parentCtr, String containerName, 
            String pduEcuCRefName) {
        
        if (nPduInst != null) {
            String pduInstName = nPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
            DCtxt pduInstCtr = ShortNameHelper.createCtrWithSnAttr(
                parentCtr, containerName, pduInstName);
                
            exportPduInstanceRef(nPduInst, pduInstCtr, pduEcuCRefName);        
        }
    }
    
    
    /**
     * Writes one container per parameter group kept by getPGsOfConnection, in that map's order.
     * Each gets its PGN, optional direct N-PDU, SDU references and dynamic-length flag.
     */
    private void exportPgs(DCtxt pgList, IJ1939TpConnection tpConn, IPhysicalChannel ch, J1939Info info,
            CommunicationDirectionType dir) {

        J1939PGNParameters pp = dir == CommunicationDirectionType.IN ? RX_PNG_PARAMS : TX_PNG_PARAMS;        
        Map<IJ1939TpPg, Pair<List<J1939TpSduInstance>, Optional<AbstractPduInstance>>> pgs =
            getPGsOfConnection(tpConn, ch, info, dir);
        
        // Advances only for groups without a valid PGN, so generated names stay consecutive.
        // Example: PGNs 65280, none, none give Pg_65280, Pg_Idx_0, Pg_Idx_1.
        int idx = 0;
        for (Map.Entry<IJ1939TpPg, Pair<List<J1939TpSduInstance>, 
                Optional<AbstractPduInstance>>> entry : pgs.entrySet()) {

            IJ1939TpPg pg = entry.getKey();
            
            // ComRequestable upper-layer SDU instances are dropped here, after getPGsOfConnection
            // has already counted them. A group kept only because of them gets a container with no
            // SDU list.
            List<J1939TpSduInstance> sduInsts = entry.getValue().getFirst()
                    .stream()
                    .filter(sduInst -> !J1939Helper.isComRequestableUpperLayerInstance(sduInst))
                    .collect(Collectors.toList());
            
            Long pgn = pg.isPgnValid() ? pg.getPgn() : null;
            
            Pair<String, Integer> pgnNameNextIdx = getShortName(pgn, idx);
            String pgName = pgnNameNextIdx.getFirst();
            idx = pgnNameNextIdx.getLast();
            
            DCtxt pgCtr = pgList.ctr.nsAddCtr("IDENTIFIABLE", pgName);
            
            // An invalid PGN is passed as null; this call passes false where the other setters
            // pass true.
            ParameterSetter.setLong(pgn, pgCtr, pp.pgn, false, m_status);
            
            Optional<AbstractPduInstance> directNPduInst = entry.getValue().getLast();            
            exportNPduInstance(directNPduInst.orElse(null), pgCtr, pp.directNPduContainer, pp.directNPduRef);
            
            // The SDU list container is only created when at least one SDU instance survives the
            // filter.
            if (!sduInsts.isEmpty()) {
                DCtxt sduCtrList = pgCtr.ctr.nsAddCtrLst(pp.sduContainer);
                
                for (J1939TpSduInstance sduInst : sduInsts) {
                    DCtxt sduCtr = sduCtrList.ctr.nsAddCtr("IDENTIFIABLE", 
                        sduInst.getInstanceName(isAddInstanceSuffixOptionSet()));
                    
                    exportPduInstanceRef(sduInst, sduCtr, pp.sduRef);
                }
            }
            
            // calculation of the PG dynamic length flag from its SDUs
            Boolean dynPdus = containsDynamicLengthPDUs(sduInsts);
            
            // With no remaining SDUs, containsDynamicLengthPDUs returns null, and null is handed
            // to the setter.
            ParameterSetter.setBool(
                dynPdus, pgCtr, pp.dynLength, true, m_status);
        }
    }
    
    
    /**
     * Pairs each parameter group of the connection with its SDU instances in the given direction
     * and its optional direct N-PDU instance. Order follows tpConn.getTpPgs(), kept by the
     * LinkedHashMap.
     */
    private Map<IJ1939TpPg, Pair<List<J1939TpSduInstance>, Optional<AbstractPduInstance>>> 
    getPGsOfConnection(IJ1939TpConnection tpConn, IPhysicalChannel ch, J1939Info info,
            CommunicationDirectionType dir) {
        
        Map<IJ1939TpPg, Pair<List<J1939TpSduInstance>, Optional<AbstractPduInstance>>> ret = 
                new LinkedHashMap<>();

        Collection<J1939TpSduInstance> sduInsts = info.dic.getSduInstancesOfConnection(tpConn).stream()
                .filter(si -> si.getDirection() == dir)
                .collect(Collectors.toList());
        
        Map<IJ1939TpPg, List<J1939TpSduInstance>> groupedSduInsts 
            = sduInsts.stream().collect(OrderedGrouper.groupingBy(sduInst -> sduInst.getPg()));
        
        for (IJ1939TpPg pg : tpConn.getTpPgs()) {
            // A group with no SDU instance in this direction gets an empty list rather than null.
            List<J1939TpSduInstance> pgSduInsts = groupedSduInsts.containsKey(pg) ? 
                groupedSduInsts.get(pg) : Collections.emptyList();
                
            Optional<AbstractPduInstance> directNPduInst = Optional.ofNullable(
                    info.getPduInstance(new Pair<>(ch, dir),  pg.getDirectPdu()));  
                
            // Example: 0 SDU instances with a direct instance present gives 1, so the group is
            // kept; 0 with none gives 0, so it is dropped.
            int numberOfPdusOfPG = pgSduInsts.size() + (directNPduInst.isPresent() ? 1 : 0);
            
            // filter out pgs with no pdus
            if (numberOfPdusOfPG > 0) {
                ret.put(pg, new Pair<>(pgSduInsts, directNPduInst));
            }
        } 
        
        return ret;
    }
    
    
    /**
     * Returns null when broadcast is not valid, BAM when broadcast is true, and CMDT when it is
     * false.
     */
    private String getProtocolType(IJ1939TpConnection tpConn) {

        String ret = null;
        
        if (tpConn.isBroadcastValid()) {
            ret = tpConn.getBroadcast() ? "J1939TP_PROTOCOL_BAM" : "J1939TP_PROTOCOL_CMDT";
        }
        
        return ret;
    }
    
    
    /**
     * Returns the short name and the index to use next. The post-increment puts the current index
     * in the name and returns it plus one. Example: null PGN with idx 2 gives ("Pg_Idx_2", 3); PGN
     * 61184 gives ("Pg_61184", 2), leaving idx unchanged.
     */
    private Pair<String, Integer> getShortName(Long pgn, int idx) {
        
        StringBuilder b = new StringBuilder("Pg_");
        
        if (pgn != null) {
            b.append(pgn);
        }
        else {
            b.append("Idx_").append(idx++);
        }
        
        return new Pair<>(b.toString(), idx);
    }
    
    
    /**
     * Scans the connection's flow-control PDUs in order and returns the first one with an instance
     * on the given channel and direction, or null. It serves both the CM and the FC lookup.
     */
    private AbstractPduInstance getCmPduInstance(Pair<IPhysicalChannel, CommunicationDirectionType> physChannelAndDir,
            IJ1939TpConnection tpConn, J1939Info info) {

        AbstractPduInstance ret = null;
        
        // take the first flow control pdu for which a pdu instance exists
        for (INPdu fcPdu : tpConn.getFlowControlPdus()) {
            AbstractPduInstance fcPduInst = info.getPduInstance(physChannelAndDir, fcPdu);
            if (fcPduInst != null) {
                ret = fcPduInst;
                break;
            }
        }
        
        return ret;
    }
    
    
    /**
     * Builds the reference value from the instance name, using the same suffix option as the
     * container names, and the transformer's options map.
     */
    private void exportPduInstanceRef(AbstractPduInstance pduInst, DCtxt parentCtr,
            String refName) {
        
        String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
        
        RefHelper.addRefWithValue(    
            parentCtr, refName, 
            RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
    }
    
 
    /**
     * Three-state result: TRUE if any SDU's PDU has dynamic length, and FALSE only if all are
     * known non-dynamic. It is null for an empty collection or a mix of false and null, e.g.
     * {false, null} gives null.
     */
    private Boolean containsDynamicLengthPDUs(Collection<J1939TpSduInstance> sduInsts) {

        Boolean ret = null;
      
        Set<Boolean> dynLengthVals = new LinkedHashSet<>(sduInsts.stream()
                .map(pi -> pi.getPdu())
                .map(p -> J1939Helper.isDynamicLengthPdu(p))
                .collect(Collectors.toList())
        );
        
        if (dynLengthVals.contains(Boolean.TRUE)) {
            ret = Boolean.TRUE;
        }
        else if ((dynLengthVals.contains(Boolean.FALSE)) && (!dynLengthVals.contains(null))) {
            ret = Boolean.FALSE;
        }
        
        return ret;
    }
}
