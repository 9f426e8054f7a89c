/*
 * Marks transmitted PDU instances as active for fanout when the same PDU goes out over more than
 * one distinct cluster or Ethernet channel. A nested filter keeps only instances that the helper
 * calls fanout candidates, that are not gateway targets on their own channel, and that sit
 * directly in a frame or a socket. The kept instances are grouped by PDU, and each group's set of
 * clusters and channels decides whether all of its members are flagged. The passed ChannelPortInfo
 * supplies the gateway target lookup.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TxFanoutPduInstanceAdapter {

    private static class TxFanoutPduInstanceFilter extends AbstractInstanceFilter<AbstractPduInstance> {

        /**
         * Gives the gateway target Tx PDUs for each physical channel, used to exclude gatewayed
         * instances.
         */
        private final ChannelPortInfoCollector.ChannelPortInfo m_cpi;

        public TxFanoutPduInstanceFilter(ChannelPortInfoCollector.ChannelPortInfo cpi) {
            this.m_cpi = cpi;
        }

        @Override
        public boolean retainInst(AbstractPduInstance i) {
            // The checks short-circuit, so the gateway lookup and the containment test run only
            // for fanout candidates.
            return TxPduFanoutHelper.isTxPduFanoutCandidate(i) &&
                   !isGwTargetPduInstance(i) &&
                   isDirectlySentInFrameOrSocket(i);
        }

        private boolean isGwTargetPduInstance(AbstractPduInstance i) {
            // Rejects an instance whose PDU is among the gateway target Tx PDUs of that instance's
            // own physical channel.
            return m_cpi.getGwTargetTxPdusOfChannel(i.getPhysicalChannel()).contains(i.getPdu());
        }

        private boolean isDirectlySentInFrameOrSocket(AbstractPduInstance pduInst) {
            AbstractContainment containment = pduInst.getContainment();
            // A containment of any other type, or a null one, fails both instanceof tests, so the
            // instance is dropped.
            return containment instanceof FrameContainment ||
                    containment instanceof SocketContainment;
        }
    }

    /**
     * Sets the active property of all Tx PDU instances that could be sent over several clusters to true.
     *
     * @param allPduInstances the PDU instances to filter from.
     * @return LinkedHashMap: Contains the Tx fanout PDU instances and their set of fanout clusters and VLANs.
     */
    public static LinkedHashMap<AbstractPduInstance, Set<IEntity>> setActiveForTxFanoutPduInstances(
            Collection<AbstractPduInstance> allPduInstances, ChannelPortInfoCollector.ChannelPortInfo cpi) {
        LinkedHashMap<AbstractPduInstance, Set<IEntity>> ret = new LinkedHashMap<>();
        Collection<AbstractPduInstance> potentialTxFanoutPDUs = AbstractInstanceFilter.apply(
                new TxFanoutPduInstanceFilter(cpi), allPduInstances);
        Map<IPdu, Collection<AbstractPduInstance>> pduToPduInsts =
                groupAccordingToPdu(potentialTxFanoutPDUs);
        for(Collection<AbstractPduInstance> pduInstsOfPdu : pduToPduInsts.values()) {
            Set<IEntity> fanoutClstAndVLANs = getClustersAndVLANsOfPduInstances(pduInstsOfPdu);
            // Fanout needs at least two distinct entries. For example, one PDU with instances on
            // two CAN clusters gives size 2, so both instances are flagged. Two instances on the
            // same cluster give size 1, so neither is flagged or returned.
            if(fanoutClstAndVLANs.size() > 1) {
                for(AbstractPduInstance pduInst : pduInstsOfPdu) {
                    pduInst.setActiveForTxFanout(true);
                    // All instances of one group map to the same shared set object.
                    ret.put(pduInst, fanoutClstAndVLANs);
                }
            }
        }
        return ret;
    }

    private static Map<IPdu, java.util.Collection<AbstractPduInstance>> groupAccordingToPdu(
            java.util.Collection<AbstractPduInstance> pduInsts) {
        return AbstractInstanceGrouper.group(
                new AbstractInstanceGrouper<IPdu, AbstractPduInstance>() {
            @Override
            public IPdu getGroup(AbstractPduInstance i) {
                return i.getPdu();
            }
        }, pduInsts);
    }

    private static Set<IEntity> getClustersAndVLANsOfPduInstances(Collection<AbstractPduInstance> pduInsts) {
        Set<IEntity> ret = new LinkedHashSet<>();
        for(AbstractPduInstance pduInst : pduInsts) {
            ICommunicationCluster clst = pduInst.getCommunicationCluster();
            // For an Ethernet cluster the physical channel is added instead of the cluster, so
            // instances on two channels of one Ethernet cluster count as two entries. The set
            // drops duplicates and keeps insertion order.
            ret.add(clst instanceof IEthernetCluster ? pduInst.getPhysicalChannel() : clst);
        }
        return ret;
    }
}
