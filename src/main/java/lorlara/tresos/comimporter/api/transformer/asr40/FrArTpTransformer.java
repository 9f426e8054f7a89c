/*
 * Builds the FlexRay ArTp configuration for one ECU from the system model. It collects the ECU's
 * ArTp connections and groups them by their channel. Under a FrArTpMultipleConfig container it
 * writes one channel container per channel, holding the channel parameters, the connections merged
 * by local/remote address pair, and the channel's N-PDU instances. A single
 * DatagramInstanceCollector supplies every SDU and PDU instance lookup. Each problem is recorded
 * through addStatus or m_status: an ECU with no connections, or a channel attribute that cannot be
 * mapped.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FrArTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.FrArTpAckType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.MaximumMessageLengthType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FrArTpTransformer extends AbstractV2ComTransformer {
    /**
     * Maps the model's acknowledgement type to the enumeration literal that is written. Any ack
     * type missing from this map makes get return null, and exportFrArTpChannel then reports
     * COULD_NOT_SET_PARAMETER instead of writing a value.
     */
    private static final LinkedHashMap<FrArTpAckType, String> ACK_TYPE_VALS = getAckTypeVals();
    /**
     * Same role as ACK_TYPE_VALS, but for the maximum message length; it feeds the FrArTpLm
     * parameter.
     */
    private static final LinkedHashMap<MaximumMessageLengthType, String> MAX_MSGLEN_TYPE_VALS = getMaxMsgLenTypeVals();

    /**
     * Fills a LinkedHashMap so iteration follows insertion order; lookups only use get, so the
     * order does not affect results.
     */
    private static LinkedHashMap<FrArTpAckType, String> getAckTypeVals() {
        LinkedHashMap<FrArTpAckType, String> ret = new LinkedHashMap<>();
        ret.put(FrArTpAckType.ACKWITHRT, "FRARTP_ACK_WITH_RT");
        ret.put(FrArTpAckType.ACKWITHOUTRT, "FRARTP_ACK_WITHOUT_RT");
        ret.put(FrArTpAckType.NOACK, "FRARTP_NO");
        return ret;
    }

    private static LinkedHashMap<MaximumMessageLengthType, String> getMaxMsgLenTypeVals() {
        LinkedHashMap<MaximumMessageLengthType, String> ret = new LinkedHashMap<>();
        ret.put(MaximumMessageLengthType.ISO6, "FRARTP_ISO6");
        ret.put(MaximumMessageLengthType.ISO, "FRARTP_ISO");
        ret.put(MaximumMessageLengthType.I4G, "FRARTP_L4G");
        return ret;
    }
    /**
     * Keeps a PDU instance only when both of these hold: its PDU is one of the channel's N-PDUs,
     * and it sits on a physical channel that carries an SDU instance of one of the channel's
     * connections.
     */
    private static class NPduInstanceFilter extends AbstractInstanceFilter<AbstractPduInstance> {
        private final Set<? extends INPdu> m_nPdusOfTpChannel;
        private final Set<IPhysicalChannel> m_physicalChannelsOfTpChannel;
        public NPduInstanceFilter (IFlexrayArTpChannel tpChannel, DatagramInstanceCollector dic) {
            m_nPdusOfTpChannel = tpChannel.getNPdus();
            // The physical-channel set is computed once here, so each retainInst call only needs
            // two set lookups.
            m_physicalChannelsOfTpChannel = getPhysicalChannelsOfTpChannel(dic, tpChannel);
        }

        /**
         * Both the direct and the reversed SDU instance of each connection add their physical
         * channel. A connection with neither instance adds nothing. If no connection has any
         * instance, the set stays empty and the filter rejects every PDU instance.
         */
        private Set<IPhysicalChannel> getPhysicalChannelsOfTpChannel(DatagramInstanceCollector dic, IFlexrayArTpChannel tpChannel) {
            Set<IPhysicalChannel> ret = new LinkedHashSet<>();
            for (IFlexrayArTpConnection tpConn : tpChannel.getTpConnections()) {
                SduInstance sduInst = dic.getSduInstanceOfConnection(tpConn);
                if(sduInst != null) {
                    ret.add(sduInst.getPhysicalChannel());
                }
                SduInstance revSduInst = dic.getReversedSduInstanceOfConnection(tpConn);
                if (revSduInst != null) {
                    ret.add(revSduInst.getPhysicalChannel());
                }
            }
            return ret;
        }

        @Override
        public boolean retainInst(AbstractPduInstance inst) {
            // Example: a PDU listed in getNPdus but found on a physical channel that holds none of
            // the channel's SDUs is dropped, because both checks must pass.
            return m_nPdusOfTpChannel.contains(inst.getPdu()) &&
                    m_physicalChannelsOfTpChannel.contains(inst.getPhysicalChannel());
        }

    }
    public FrArTpTransformer() {
        super("FrArTp");
    }
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
            Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
        // Keys are the channels that own at least one connection of this ECU. Each value holds
        // that channel's connections.
        Map<IFlexrayArTpChannel, Collection<IFlexrayArTpConnection>> frArTpChannelsAndConns = getFrArTpChannelsAndConnections(systemModel, ecuInstance);
        // With no channels, no container is created and only a NOTHING_TO_IMPORT status is added.
        if (!frArTpChannelsAndConns.keySet().isEmpty()) {
            // Created only when there is work to do. It is shared by all channels so that every
            // filter and SDU lookup draws on the same instance set.
            DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
            DCtxt multipleConfigCtr = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "FrArTpMultipleConfig");
            DCtxt dcTxtChnLst = multipleConfigCtr.ctr.nsAddCtrLst("FrArTpChannel");
            // idx follows the key-set iteration order and names the channel containers
            // FrArTpChannel_0, FrArTpChannel_1, and so on.
            int idx = 0;
            for (IFlexrayArTpChannel frArTpChannel : frArTpChannelsAndConns.keySet()) {
                exportFrArTpChannel(frArTpChannel, frArTpChannelsAndConns.get(frArTpChannel), dcTxtChnLst, idx, dic, nm);
                ++idx;
            }
        }else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("FrArTpChannel"));
        }
    }

    private Map<IFlexrayArTpChannel, Collection<IFlexrayArTpConnection>> getFrArTpChannelsAndConnections(ISystem sys, IEcuInstance ecu) {
        // The grouper puts each connection under the channel returned by getFlexrayArTpChannel.
        return AbstractInstanceGrouper.group(
                new AbstractInstanceGrouper<IFlexrayArTpChannel, IFlexrayArTpConnection>() {
                    @Override
                    public IFlexrayArTpChannel getGroup(IFlexrayArTpConnection inst) {
                        return inst.getFlexrayArTpChannel();
                    }
                },
                TpInfoCollector.getFrArTpConnectionsOfEcuInstance(ecu, sys));
    }

    private void exportFrArTpChannel(IFlexrayArTpChannel frArTpChannel, Collection<IFlexrayArTpConnection> frArTpConns, DCtxt dcTxtChnLst, int idx, DatagramInstanceCollector dic, INameMangler nm) {
        String channelName = "FrArTpChannel_" + String.valueOf(idx);
        DCtxt dctxtChn = dcTxtChnLst.ctr.nsAddCtr("IDENTIFIABLE", channelName);
        // Yields null for an ack type that has no entry in ACK_TYPE_VALS.
        String frArTpAckType = ACK_TYPE_VALS.get(frArTpChannel.getAckType());
        if(frArTpAckType != null) {
            dctxtChn.var.nsAddValue("ENUMERATION", "FrArTpAckType", frArTpAckType);
        }else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrArTpAckType", dctxtChn.getPath()));
        }
        // When the flag is valid, extended addressing true gives FRARTP_TB and false gives
        // FRARTP_OB. When it is not valid, no value is written and a status is reported.
        if(frArTpChannel.isExtendedAddressingValid()) {
            String adrType = frArTpChannel.getExtendedAddressing() ? "FRARTP_TB" : "FRARTP_OB";
            dctxtChn.var.nsAddValue("ENUMERATION", "FrArTpAdrType", adrType);
        }else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrArTpAdrType", dctxtChn.getPath()));
        }
        // The raw value and its validity flag are handed to ParameterSetter together with
        // m_status, which decides what is written.
        ParameterSetter.setbool(frArTpChannel.getMulticastSegmentation(), frArTpChannel.isMulticastSegmentationValid(), dctxtChn, "FrArTpGrpSeg", m_status);
        String tpLm = MAX_MSGLEN_TYPE_VALS.get(frArTpChannel.getMaximumMessageLength());
        if(tpLm != null) {
            dctxtChn.var.nsAddValue("ENUMERATION", "FrArTpLm", tpLm);
        }else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrArTpLm", dctxtChn.getPath()));
        }
        ParameterSetter.setlong(frArTpChannel.getMaxAr(), frArTpChannel.isMaxArValid(), dctxtChn, "FrArTpMaxAr", m_status);
        ParameterSetter.setlong(frArTpChannel.getMaxAs(), frArTpChannel.isMaxAsValid(), dctxtChn, "FrArTpMaxAs", m_status);
        ParameterSetter.setlong(frArTpChannel.getMaxBs(), frArTpChannel.isMaxBsValid(), dctxtChn, "FrArTpMaxBs", m_status);
        // The model's retry count is written under the name FrArTpMaxRn.
        ParameterSetter.setlong(frArTpChannel.getMaxRetries(), frArTpChannel.isMaxRetriesValid(), dctxtChn, "FrArTpMaxRn", m_status);
        // From here on, each optional attribute becomes null when its validity flag is false,
        // before it goes to ParameterSetter. The boolean argument is true only for FrArTpMaxWft
        // and FrArTpStMinGrpSeg.
        Long maxWft = frArTpChannel.isMaxFcWaitValid() ? Long.valueOf(frArTpChannel.getMaxFcWait()) : null;
        ParameterSetter.setLong(maxWft, dctxtChn, "FrArTpMaxWft", true, m_status);
        BigDecimal stMin = frArTpChannel.isMinimumSeparationTimeValid() ? BigDecimal.valueOf(frArTpChannel.getMinimumSeparationTime()) : null;
        ParameterSetter.setBigDecimal(stMin, dctxtChn, "FrArTpStMin", false, m_status);
        BigDecimal stMinMcast = frArTpChannel.isMinimumMulticastSeperationTimeValid() ? BigDecimal.valueOf(frArTpChannel.getMinimumMulticastSeperationTime()) : null;
        ParameterSetter.setBigDecimal(stMinMcast, dctxtChn, "FrArTpStMinGrpSeg", true, m_status);
        ParameterSetter.setbool(frArTpChannel.getCancellation(), frArTpChannel.isCancellationValid(), dctxtChn, "FrArTpTc", m_status);
        BigDecimal timeBr = frArTpChannel.isTimeBrValid() ? BigDecimal.valueOf(frArTpChannel.getTimeBr()) : null;
        ParameterSetter.setBigDecimal(timeBr, dctxtChn, "FrArTpTimeBr", false, m_status);
        BigDecimal timeCs = frArTpChannel.isTimeCsValid() ? BigDecimal.valueOf(frArTpChannel.getTimeCs()) : null;
        ParameterSetter.setBigDecimal(timeCs, dctxtChn, "FrArTpTimeCs", false, m_status);
        BigDecimal timeoutAr = frArTpChannel.isTimeoutArValid() ? BigDecimal.valueOf(frArTpChannel.getTimeoutAr()) : null;
        ParameterSetter.setBigDecimal(timeoutAr, dctxtChn, "FrArTpTimeoutAr", false, m_status);
        BigDecimal timeoutAs = frArTpChannel.isTimeoutAsValid() ? BigDecimal.valueOf(frArTpChannel.getTimeoutAs()) : null;
        ParameterSetter.setBigDecimal(timeoutAs, dctxtChn, "FrArTpTimeoutAs", false, m_status);
        BigDecimal timeoutBs = frArTpChannel.isTimeoutBsValid() ? BigDecimal.valueOf(frArTpChannel.getTimeoutBs()) : null;
        ParameterSetter.setBigDecimal(timeoutBs, dctxtChn, "FrArTpTimeoutBs", false, m_status);
        BigDecimal timeoutCr = frArTpChannel.isTimeoutCrValid() ? BigDecimal.valueOf(frArTpChannel.getTimeoutCr()) : null;
        ParameterSetter.setBigDecimal(timeoutCr, dctxtChn, "FrArTpTimeoutCr", false, m_status);
        DCtxt dcTxtConnLst = dctxtChn.ctr.nsAddCtrLst("FrArTpConnection");
        // Connections that share the same local and remote address are merged into one connection
        // container. A channel with three connections that use two distinct address pairs
        // therefore produces two containers.
        Map<Pair<Long, Long>, Collection<IFlexrayArTpConnection>> frArTpConnsByLocalRemoteAddrs = groupByLocalAndRemoteAddresses(frArTpConns, dic);
        for(Map.Entry<Pair<Long, Long>, Collection<IFlexrayArTpConnection>> frArTpConnsOfLocalRemoteAddr : frArTpConnsByLocalRemoteAddrs.entrySet()) {
            exportTpConnection(frArTpConnsOfLocalRemoteAddr.getKey(), frArTpConnsOfLocalRemoteAddr.getValue(), dcTxtConnLst, dic, nm);
        }
        // Filters every PDU instance the collector knows down to those belonging to this channel;
        // see NPduInstanceFilter.
        Collection<AbstractPduInstance> nPduInstsOfTpChannel = AbstractInstanceFilter.apply(new NPduInstanceFilter(frArTpChannel, dic), dic.getAllPduInstances());
        exportNPdus(nPduInstsOfTpChannel, dctxtChn);
    }

    private void exportNPdus(Collection<AbstractPduInstance> nPduInstsOfTpChannel, DCtxt frArTpChannel) {
        // The FrArTpPdu list is only created when at least one instance passed the filter.
        if(!nPduInstsOfTpChannel.isEmpty()) {
            DCtxt nPduCtrList = frArTpChannel.ctr.nsAddCtrLst("FrArTpPdu");
            for(AbstractPduInstance nPduInstance : nPduInstsOfTpChannel) {
                String pduInstName = nPduInstance.getInstanceName(isAddInstanceSuffixOptionSet());
                DCtxt nPduInstCtr = nPduCtrList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);
                // Only direction IN gives FRARTP_RX. Every other value, including null, gives
                // FRARTP_TX.
                String pduDirection = CommunicationDirectionType.IN == nPduInstance.getDirection() ? "FRARTP_RX" : "FRARTP_TX";
                nPduInstCtr.var.nsAddValue("ENUMERATION", "FrArTpPduDirection", pduDirection);
                // The reference is built from the same instance name that names the container, so
                // the two stay consistent.
                RefHelper.addRefWithValue(nPduInstCtr, "FrArTpPduRef", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
            }
        }
    }

    /**
     * frArTpConns must not be empty. Groups from groupByLocalAndRemoteAddresses always hold at
     * least one connection. The first connection alone supplies the container name and the
     * multicast flag.
     */
    private void exportTpConnection(Pair<Long, Long> localRemoteAddr, Collection<IFlexrayArTpConnection> frArTpConns, DCtxt dcTxtConnLst, DatagramInstanceCollector dic, INameMangler nm) {
        IFlexrayArTpConnection frArTpConn = frArTpConns.iterator().next();
        DCtxt dctxtConn = dcTxtConnLst.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(frArTpConn));
        // The value written is the result of isMulticastValid(), and the validity argument is
        // fixed at true.
        ParameterSetter.setbool(frArTpConn.isMulticastValid(), true, dctxtConn, "FrArTpMultRec", m_status);
        Pair<FrArTpSduInstance, FrArTpSduInstance> rxTxSdus = getRxTxSdus(frArTpConns, dic);
        // In the pair from getRxTxSdus, getLast is the TX SDU and getFirst is the RX SDU. A null
        // SDU results in no container.
        exportSdu(rxTxSdus.getLast(), dctxtConn, "FrArTpTxSdu", "FrArTpTxSduRef");
        exportSdu(rxTxSdus.getFirst(), dctxtConn, "FrArTpRxSdu", "FrArTpRxSduRef");
        // Local address first, remote address last, in the order built by getLocalRemoteAddrs.
        // Either address may be null.
        ParameterSetter.setLong(localRemoteAddr.getFirst(), dctxtConn, "FrArTpLa", false, m_status);
        ParameterSetter.setLong(localRemoteAddr.getLast(), dctxtConn, "FrArTpRa", false, m_status);
    }

    /**
     * From the ECU's point of view, a connection it sends on has its direct SDU as TX and its
     * reversed SDU as RX. A connection it receives on is the other way round. Each slot takes the
     * first non-null value found while iterating. Example: connection A, where the ECU sends, has
     * direct S1 and no reversed SDU, giving rx null and tx S1. Connection B, where the ECU
     * receives, has direct S2, which fills rx with S2. The result is (S2, S1).
     */
    private Pair<FrArTpSduInstance, FrArTpSduInstance> getRxTxSdus(Collection<IFlexrayArTpConnection> frArTpConns, DatagramInstanceCollector dic) {
        FrArTpSduInstance rxSduRet = null;
        FrArTpSduInstance txSduRet = null;
        for(IFlexrayArTpConnection frArTpConn : frArTpConns) {
            boolean isEcuSender = TpInfoCollector.isTpNodeOwnedByEcuInstance(frArTpConn.getSource(), dic.getEcu());
            FrArTpSduInstance directSduInst = dic.getSduInstanceOfConnection(frArTpConn);
            FrArTpSduInstance reversedSduInst = dic.getReversedSduInstanceOfConnection(frArTpConn);
            if(rxSduRet == null) {
                rxSduRet = isEcuSender ? reversedSduInst : directSduInst;
            }
            if(txSduRet == null) {
                txSduRet = isEcuSender ? directSduInst : reversedSduInst;
            }
        }
        return new Pair<>(rxSduRet, txSduRet);
    }

    /**
     * Keys are local/remote address pairs. Matching depends on Pair's equals and hashCode. The
     * LinkedHashMap keeps the order in which pairs are first seen, and each list keeps the
     * connections in iteration order.
     */
    private Map<Pair<Long, Long>, Collection<IFlexrayArTpConnection>> groupByLocalAndRemoteAddresses(Collection<IFlexrayArTpConnection> frArTpConns, DatagramInstanceCollector dic) {
        Map<Pair<Long, Long>, Collection<IFlexrayArTpConnection>> ret = new LinkedHashMap<>();
        for(IFlexrayArTpConnection frArTpConn : frArTpConns) {
            boolean isEcuSender = TpInfoCollector.isTpNodeOwnedByEcuInstance(frArTpConn.getSource(), dic.getEcu());
            Pair<Long, Long> localRemoteAddr = getLocalRemoteAddrs(frArTpConn, isEcuSender);
            Collection<IFlexrayArTpConnection> frArTpConnsOfAddressPair = null;
            // The first connection with a new pair creates its list. Later connections with an
            // equal pair are appended to that list.
            if(ret.containsKey(localRemoteAddr)) {
                frArTpConnsOfAddressPair = ret.get(localRemoteAddr);
            } else {
                frArTpConnsOfAddressPair = new LinkedList<>();
                ret.put(localRemoteAddr, frArTpConnsOfAddressPair);
            }
            frArTpConnsOfAddressPair.add(frArTpConn);
        }
        return ret;
    }

    private void exportSdu(FrArTpSduInstance sduInst, DCtxt dctxtConn, String containerName, String refName) {
        // A null SDU, meaning none was found in that direction, adds no container and no
        // reference.
        if(sduInst != null) {
            String sduInstName = sduInst.getInstanceName(isAddInstanceSuffixOptionSet());
            // The container takes the SDU instance name as its short name. The reference is built
            // from the same name.
            DCtxt sduCtr = ShortNameHelper.createCtrWithSnAttr(dctxtConn, containerName, sduInstName);
            RefHelper.addRefWithValue(sduCtr, refName, RefHelper.getEcuCPduReference(sduInstName, getOptionsMap()));
        }
    }

    /**
     * The receiver address is the multicast address when there is one, otherwise the address of
     * the first target. Example: the ECU sends with source address 5 and no multicast address, and
     * the first target has address 9, giving (5, 9). If the ECU receives instead, the result is
     * (9, 5).
     */
    private Pair<Long, Long> getLocalRemoteAddrs (IFlexrayArTpConnection frArTpConn, boolean isEcuSender) {
        Set<? extends IFlexrayArTpNode> targets = frArTpConn.getTargets();
        Long senderAddr = TpInfoCollector.getTpAddressOfNode(frArTpConn.getSource());
        // With no targets the receiver address is null unless a multicast address exists. Which
        // target counts as first depends on the Set's iteration order.
        Long firstReceiverAddr = targets.size() > 0 ? TpInfoCollector.getTpAddressOfNode(targets.iterator().next()) : null;
        Long multicastAddress = TpInfoCollector.getMulticastTpAddressValue(frArTpConn);
        Long receiverAddr = multicastAddress != null ? multicastAddress : firstReceiverAddr;
        return isEcuSender ? new Pair<>(senderAddr, receiverAddr) : new Pair<>(receiverAddr, senderAddr);
    }
}
