package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceGrouper;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UdpNmPduInstanceAdapter {

    private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_RX =
            new AbstractInstanceFilter<AbstractPduInstance>() {
        @Override
        public boolean retainInst(AbstractPduInstance i) {
            return i.getDirection() == CommunicationDirectionType.IN;
        }
    };

    /**
     * Container for a UDP NM node and the PDU instances it sends and receives.
     */
    public static class UdpNmNodeAndPduInstances {
        public final INmNode m_nmNode;
        public final AbstractPduInstance m_rxPduInst;
        public final AbstractPduInstance m_txPduInst;

        private UdpNmNodeAndPduInstances(INmNode nmNode, AbstractPduInstance rxPduInst,
                                         AbstractPduInstance txPduInst) {
            this.m_nmNode = nmNode;
            this.m_rxPduInst = rxPduInst;
            this.m_txPduInst = txPduInst;
        }
    }

    /**
     * @param udpNmPduInstances the UDP NM PDU instances to group by physical channel.
     * @param nmNodesOfClusters map from cluster to its NM nodes.
     * @return map from UDP NM physical channel to the NM node and the PDU instances it shall send and receive.
     */
    public static Map<IEthernetPhysicalChannel, UdpNmNodeAndPduInstances> groupUdpNmPduInstances(
            Collection<AbstractPduInstance> udpNmPduInstances,
            LinkedHashMap< ICommunicationCluster, Set<INmNode>> nmNodesOfClusters) {
        Map<IEthernetPhysicalChannel, UdpNmNodeAndPduInstances> ret = new LinkedHashMap<>();
        Map<IPhysicalChannel, Collection<AbstractPduInstance>> groupedNmPduInstances = AbstractInstanceGrouper.group(
            PduInstanceGrouper.GRP_PHYS_CHN, udpNmPduInstances);
        for(IPhysicalChannel chn : groupedNmPduInstances.keySet()) {
            if(chn instanceof IEthernetPhysicalChannel &&
                    nmNodesOfClusters.containsKey(SystemModelAdaptor.getClusterOfPhysicalChannel(chn))) {
               Set<INmNode> nmNodes = nmNodesOfClusters.get(SystemModelAdaptor.getClusterOfPhysicalChannel(chn));
               ret.put((IEthernetPhysicalChannel)chn,
                       getUdpNmPduInstances(nmNodes, groupedNmPduInstances.get(chn)));
            }
        }
        return ret;
    }

    /**
     * Determines the UDP NM node that receives any Rx NM PDU, together with its Rx and Tx PDU instances.
     * @param nmNodes The NM Nodes to check.
     * @param pduInsts The PDU instances the node shall send/receive.
     * @return the UDP NM node and its Rx and Tx PDU instances.
     */
    private static UdpNmNodeAndPduInstances getUdpNmPduInstances(Set<INmNode> nmNodes,
                                                                Collection<AbstractPduInstance> pduInsts) {
        Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> rxTxPduInsts =
                AbstractInstanceFilter.split(FILTER_RX, pduInsts);
        INmNode nmNode = getFirstNmNodeReceivingAny(nmNodes, rxTxPduInsts.getFirst());
        AbstractPduInstance rxPduInst = getPduInstOfNodeAndDir(nmNode, rxTxPduInsts.getFirst(),
                CommunicationDirectionType.IN);
        AbstractPduInstance txPduInst = getPduInstOfNodeAndDir(nmNode, rxTxPduInsts.getLast(),
                CommunicationDirectionType.OUT);
        return new UdpNmNodeAndPduInstances(nmNode, rxPduInst , txPduInst);
    }

    /**
     * Returns the first node in Nodes that receives the PDU of any Rx PDU instance. Receiving here means
     * that the PDU is one of the Rx NM PDUs of the node.
     * @param nmNodes The Nodes to check.
     * @param rxPduInsts The Rx PDU instances to check.
     * @return The node if exists, otherwise null.
     */
    private static INmNode getFirstNmNodeReceivingAny(Set<INmNode> nmNodes,
                                                      Collection<AbstractPduInstance> rxPduInsts) {
        for(INmNode nmNode : nmNodes) {
            Set<? extends INmPdu> rxNmPdusOfNode = nmNode.getRxNmPdus();
            for(AbstractPduInstance rxPduInst : rxPduInsts) {
                if(rxNmPdusOfNode.contains(rxPduInst.getPdu())) {
                    return nmNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first PDU instance whose PDU is received (dir IN) or sent (otherwise) by nmNode.
     * Falls back to the first PDU instance if there is no such one or nmNode is null.
     * @param nmNode The node to check.
     * @param pduInsts to search in.
     * @param dir of the resulting PDU instance.
     * @return The resulting UDP NM PDU instance, or null if pduInsts is empty.
     */
    private static AbstractPduInstance getPduInstOfNodeAndDir(INmNode nmNode,
            Collection<AbstractPduInstance> pduInsts, CommunicationDirectionType dir) {
        AbstractPduInstance ret = pduInsts.isEmpty() ? null : pduInsts.iterator().next();
        if(nmNode != null) {
            Set<? extends INmPdu> nmPdusOfNode = dir == CommunicationDirectionType.IN ?
                    nmNode.getRxNmPdus() : nmNode.getTxNmPdus();
            for (AbstractPduInstance pduInst : pduInsts) {
                if (nmPdusOfNode.contains(pduInst.getPdu())) {
                    ret = pduInst;
                    break;
                }
            }
        }
        return ret;
    }
}
