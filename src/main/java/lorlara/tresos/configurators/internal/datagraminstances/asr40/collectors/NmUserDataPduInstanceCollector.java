/*
 * Builds the NM user data PDU instances for one ECU from its existing CanNm, FrNm and UdpNm PDU
 * instances. First it maps each NM PDU of the ECU's NM nodes to its NM cluster and NM ECU. It then
 * walks the rx and tx PDU instances of each bus kind. An instance gets a user data instance when
 * it carries a signal or signal group that is sent, or received on its channel, or when the PNC
 * helper asks for one. The non-user-data length given to each new instance depends on the cluster
 * kind and its control bit vector and node id settings.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.FrNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmCluster;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state; every member is static and all data flows through parameters and return values.
 */
public class NmUserDataPduInstanceCollector {

    /**
     * Results are keyed by the NM PDU instance they belong to and keep insertion order: CAN
     * clusters first, then FlexRay, then UDP, each following the input map's iteration order, rx
     * before tx. A later put with the same key replaces the earlier entry. The status parameter is
     * only written on the FlexRay path.
     */
    public static LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance> createNmUserDataPduInstances(
            Map<ICommunicationCluster, CanNmPduInstanceAdapter.CanNmPduInstances> canNmPduInstances,
            Map<IFlexrayCluster, FrNmPduInstanceAdapter.FrNmPduInstances> frNmPduInstances, Map<IEthernetPhysicalChannel, UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances> udpNmNodeAndPduInstances, PncHelper pncHelper,
            ChannelPortInfoCollector.ChannelPortInfo channelPortInfo, IEcuInstance ecu, ISystem sys,
            INameMangler nameMangler, APIOperationStatus status) {
        LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance> ret = new LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance>();

        // Computed once here and shared by all three loops, since each new instance looks its PDU
        // up in it for the non-user-data length.
        LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> nmPdus2NmClustersOfEcu = mapNmPdusToNmClustersOfEcuInstance(ecu, sys);

        for (ICommunicationCluster canClst : canNmPduInstances.keySet()) {
            CanNmPduInstanceAdapter.CanNmPduInstances canNmPduInsts = canNmPduInstances.get(canClst);
            NmUserDataPduInstance canNmRxPduUDInst = createUserDataPduInstanceForCanNmNPduInstance(
                    canNmPduInsts.m_rxPduInst, nmPdus2NmClustersOfEcu, pncHelper, channelPortInfo, nameMangler);
            // A null result means the rx instance is absent or needs no user data, so that key is
            // simply left out of the map.
            if (canNmRxPduUDInst != null) {
                ret.put(canNmPduInsts.m_rxPduInst, canNmRxPduUDInst);
            }
            NmUserDataPduInstance canNmTxPduUDInst = createUserDataPduInstanceForCanNmNPduInstance(
                    canNmPduInsts.m_txPduInst, nmPdus2NmClustersOfEcu, pncHelper, channelPortInfo, nameMangler);
            if (canNmTxPduUDInst != null) {
                ret.put(canNmPduInsts.m_txPduInst, canNmTxPduUDInst);
            }
        }

        // The rx and tx maps are handled by separate calls. Each can therefore contribute at most
        // one user data instance per FlexRay cluster.
        for (IFlexrayCluster frClst : frNmPduInstances.keySet()) {
            FrNmPduInstanceAdapter.FrNmPduInstances frNmPduInsts = frNmPduInstances.get(frClst);
            ret.putAll(createFrNmUserDataPduInstances(frNmPduInsts.m_rxNmPduToInstanceMap, nmPdus2NmClustersOfEcu, pncHelper,
                    channelPortInfo, nameMangler, status));
            ret.putAll(createFrNmUserDataPduInstances(frNmPduInsts.m_txNmPduToInstanceMap, nmPdus2NmClustersOfEcu, pncHelper,
                    channelPortInfo, nameMangler, status));
        }

        // Handled like CAN, except that the channel is read from the PDU instance itself rather
        // than from its frame.
        for (IEthernetPhysicalChannel udpChn : udpNmNodeAndPduInstances.keySet()) {
            UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances udpNmPduInsts = udpNmNodeAndPduInstances.get(udpChn);
            NmUserDataPduInstance udpNmRxPduUDInst = createUserDataPduInstanceForUdpNmNPduInstance(
                    udpNmPduInsts.m_rxPduInst, nmPdus2NmClustersOfEcu, pncHelper, channelPortInfo, nameMangler);
            if (udpNmRxPduUDInst != null) {
                ret.put(udpNmPduInsts.m_rxPduInst, udpNmRxPduUDInst);
            }
            NmUserDataPduInstance udpNmTxPduUDInst = createUserDataPduInstanceForUdpNmNPduInstance(
                    udpNmPduInsts.m_txPduInst, nmPdus2NmClustersOfEcu, pncHelper, channelPortInfo, nameMangler);
            if (udpNmTxPduUDInst != null) {
                ret.put(udpNmPduInsts.m_txPduInst, udpNmTxPduUDInst);
            }
        }

        return ret;
    }

    /**
     * Accepts only the first required instance, in the values order of the given map. Each later
     * required instance is left out and reported as TWO_USER_DATA_PDUS_FOUND, naming the accepted
     * PDU and the rejected one. An empty map yields an empty result.
     */
    private static LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance> createFrNmUserDataPduInstances(
            Map<INmPdu, AbstractPduInstance> pduToInstanceMap, LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> nmPdus2NmClustersOfEcu, PncHelper pncHelper,
            ChannelPortInfoCollector.ChannelPortInfo channelPortInfo, INameMangler nameMangler, APIOperationStatus status) {
        LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance> ret = new LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance>();
        // Tracks the PDU already given a user data instance; it stays null until the first match.
        IPdu userDataPdu = null;

        for (AbstractPduInstance nmPduInst : pduToInstanceMap.values()) {
            IPdu nmPdu = nmPduInst.getPdu();
            // The channel is reached through the frame instance's frame triggering, so each
            // FlexRay PDU instance here needs a frame instance.
            IPhysicalChannel chn = nmPduInst.getFrameInstance().getFrameTriggering().getPhysicalChannel();
            Set<IIdentifiable> rxSignalsAndSignalGroupsOfChn = channelPortInfo.getRxSignalsOfChannel(chn);
            if (isNmUserDataPduRequired(nmPduInst, pncHelper, rxSignalsAndSignalGroupsOfChn)) {
                if (userDataPdu != null) {
                    status.addStatus(InternalCollectorOperationStatus.TWO_USER_DATA_PDUS_FOUND(userDataPdu.getShortName(), nmPdu.getShortName()));
                } else {
                    ret.put(nmPduInst, new NmUserDataPduInstance(nmPduInst, nameMangler, getNonUserDataLengthOfNmPdu(nmPdus2NmClustersOfEcu, nmPduInst)));
                    userDataPdu = nmPdu;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null for a null instance or when no user data PDU is required. Otherwise it builds
     * one using the channel of the instance's frame triggering.
     */
    private static NmUserDataPduInstance createUserDataPduInstanceForCanNmNPduInstance(AbstractPduInstance canNmPduInstance,
            LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> nmPdus2NmClustersOfEcu, PncHelper pncHelper,
            ChannelPortInfoCollector.ChannelPortInfo channelPortInfo, INameMangler nameMangler) {
        if (canNmPduInstance == null) {
            return null;
        }

        IPhysicalChannel chn = canNmPduInstance.getFrameInstance().getFrameTriggering().getPhysicalChannel();
        Set<IIdentifiable> rxSignalsAndSignalGroupsOfChn = channelPortInfo.getRxSignalsOfChannel(chn);
        if (isNmUserDataPduRequired(canNmPduInstance, pncHelper, rxSignalsAndSignalGroupsOfChn)) {
            return new NmUserDataPduInstance(canNmPduInstance, nameMangler, getNonUserDataLengthOfNmPdu(nmPdus2NmClustersOfEcu, canNmPduInstance));
        }
        return null;
    }

    /**
     * Same decision as the CAN variant, but the rx signal set is looked up by the instance's own
     * physical channel.
     */
    private static NmUserDataPduInstance createUserDataPduInstanceForUdpNmNPduInstance(AbstractPduInstance udpNmPduInstance,
            LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> nmPdus2NmClustersOfEcu, PncHelper pncHelper,
            ChannelPortInfoCollector.ChannelPortInfo channelPortInfo, INameMangler nameMangler) {
        NmUserDataPduInstance ret = null;
        if (udpNmPduInstance != null) {
            Set<IIdentifiable> rxSignalsAndSignalGroupsOfChn = channelPortInfo
                    .getRxSignalsOfChannel(udpNmPduInstance.getPhysicalChannel());
            if (isNmUserDataPduRequired(udpNmPduInstance, pncHelper, rxSignalsAndSignalGroupsOfChn)) {
                Long nonUserDataLength = getNonUserDataLengthOfNmPdu(nmPdus2NmClustersOfEcu, udpNmPduInstance);
                ret = new NmUserDataPduInstance(udpNmPduInstance, nameMangler, nonUserDataLength);
            }
        }
        return ret;
    }

    /**
     * Maps each rx or tx NM PDU of the ECU's NM nodes, across all bus types, to the pair of its NM
     * cluster and the NM ECU of the cluster's first node.
     */
    private static LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> mapNmPdusToNmClustersOfEcuInstance(IEcuInstance ecu, ISystem sys) {
        LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> ret = new LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>>();

        LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClustersAndNodesOfEcu = NmInfoCollector.getNmClustersAndNodesOfEcuInstance(ecu, sys,
                NmInfoCollector.ALL_BUS_TYPES);

        for (INmCluster nmClst : nmClustersAndNodesOfEcu.keySet()) {
            // only the first node of the cluster is used
            INmNode nmNode = nmClustersAndNodesOfEcu.get(nmClst).iterator().next();
            INmEcu nmEcu = nmNode.getNmIfEcu();

            // Merging into one LinkedHashSet means a PDU listed as both rx and tx is mapped only
            // once per cluster.
            LinkedHashSet<INmPdu> allNmPdusOfNmNode = new LinkedHashSet<INmPdu>();
            allNmPdusOfNmNode.addAll(nmNode.getRxNmPdus());
            allNmPdusOfNmNode.addAll(nmNode.getTxNmPdus());

            // If a PDU appears under more than one cluster, the cluster iterated last overwrites
            // the pair.
            for (INmPdu nmPdu : allNmPdusOfNmNode) {
                ret.put(nmPdu, new Pair<INmCluster, INmEcu>(nmClst, nmEcu));
            }
        }

        return ret;
    }

    /**
     * True if the PDU carries a relevant signal, or else if the PNC helper needs it. The helper is
     * only consulted when the signal check fails, because || short-circuits.
     */
    private static boolean isNmUserDataPduRequired(AbstractPduInstance nmPduInstance, PncHelper pncHelper,
            Set<IIdentifiable> rxSignalsOfEcu) {
        // Despite its parameter name, callers pass the rx signals and signal groups of the
        // instance's channel, not of the whole ECU.
        return nmPduContainsProcessedSignals((INmPdu) nmPduInstance.getPdu(), nmPduInstance.getDirection(), rxSignalsOfEcu)
                || pncHelper.isNmUserDataPduInstRequiredForPNCOnPduInstChannel(nmPduInstance);
    }

    /**
     * Returns true at the first mapping whose signal or signal group counts. For OUT any mapped
     * signal or group counts; for other directions it must be in the given rx set. No mappings
     * gives false.
     */
    private static boolean nmPduContainsProcessedSignals(INmPdu pdu, CommunicationDirectionType dir, Set<IIdentifiable> rxSignalsOfEcu) {
        for (IISignalToIPduMapping mapping : pdu.getISignalToIPduMappings().values()) {
            // Mappings that carry neither a signal nor a signal group are skipped.
            if (mapping.getISignal() == null && mapping.getISignalGroup() == null) {
                continue;
            }
            // When a mapping has both, the signal is checked and the signal group is ignored.
            Object signalOrSignalGroup = (mapping.getISignal() != null ? mapping.getISignal() : mapping.getISignalGroup());
            if ((CommunicationDirectionType.OUT == dir || rxSignalsOfEcu.contains(signalOrSignalGroup))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the instance's PDU is not in the map, or its cluster is none of the three
     * kinds, because then no branch below matches.
     */
    private static Long getNonUserDataLengthOfNmPdu(LinkedHashMap<INmPdu, Pair<INmCluster, INmEcu>> nmPdus2NmClustersOfEcu,
            AbstractPduInstance pduInst) {
        INmCluster nmCluster = null;
        INmEcu nmEcu = null;
        Long nonUserDataLength = null;

        Pair<INmCluster, INmEcu> nmClusterAndEcu = nmPdus2NmClustersOfEcu.get(pduInst.getPdu());
        if (nmClusterAndEcu != null) {
            nmCluster = nmClusterAndEcu.getFirst();
            nmEcu = nmClusterAndEcu.getLast();
        }

        // FlexRay NM always reserves one byte, and a second one only when the node id setting is
        // valid and enabled. For example, a valid, enabled node id gives 2 and an unset one gives
        // 1.
        if (nmCluster instanceof IFlexrayNmCluster) {
            nonUserDataLength = 1L;
            if (nmEcu != null&& nmEcu.isNmNodeIdEnabledValid() && nmEcu.getNmNodeIdEnabled()) {
                //nid available
                nonUserDataLength = 2L;
            }
        } else if (nmCluster instanceof ICanNmCluster) {
            ICanNmCluster canNmCluster = (ICanNmCluster) nmCluster;
            // An invalid position becomes -1, which the helper treats like an absent field.
            long nmCbvPosition = canNmCluster.isNmCbvPositionValid()?canNmCluster.getNmCbvPosition():-1;
            long nmNidPosition = canNmCluster.isNmNidPositionValid()?canNmCluster.getNmNidPosition():-1;
            nonUserDataLength =  getNonUserDataByCbvNidPositions(nmCbvPosition, nmNidPosition) ;
        }else if (nmCluster instanceof IUdpNmCluster) {
            IUdpNmCluster udpNmCluster = (IUdpNmCluster) nmCluster;
            long nmCbvPosition = udpNmCluster.isNmCbvPositionValid()?udpNmCluster.getNmCbvPosition():-1;
            long nmNidPosition = udpNmCluster.isNmNidPositionValid()?udpNmCluster.getNmNidPosition():-1;
            nonUserDataLength =  getNonUserDataByCbvNidPositions(nmCbvPosition, nmNidPosition) ;
        }

        return nonUserDataLength;
    }

    /**
     * Returns the number of leading bytes taken by the control bit vector and node id, assuming
     * each sits at byte 0 or 1.
     */
    private static Long getNonUserDataByCbvNidPositions(long cbvPosition, long nidPosition) {
        // positions beyond the second byte are ignored
        if ( cbvPosition > 1 ) {
            cbvPosition = -1;
        }
        if (nidPosition > 1) {
            nidPosition = -1;
        }
        // Examples: cbv 0 and nid 1 give max(0,1)+1 = 2; cbv -1 and nid 0 give 1; both -1 give 0;
        // cbv 3 is reset to -1, so cbv 3 with nid 0 gives 1.
        return Math.max(cbvPosition, nidPosition) + 1;
    }
}
