package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 *         Utility class to determine the ComMChannels, like Pdu-Channels/VLANs or (Channels of) Cluster (e.g. CanClusters).
 */
public class ComMChannelHelper {

    ////////////////////////////////////////////////////////////////////////////
    //                              Cluster and PDU Cluster Conditions
    ////////////////////////////////////////////////////////////////////////////
    public static LinkedHashMap<IPdu, LinkedList<IEntity>> getPdusAndComMChns(
                LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allComPduInstances,
                DatagramInstanceCollector dic) {
        LinkedHashMap<IPdu, LinkedList<IEntity>> ret = new LinkedHashMap<>();
        for (AbstractPduInstance pduInst : allComPduInstances.keySet()) {
            ret.put(pduInst.getPdu(), getComMChnsOfPduInst(pduInst, dic));
        }

        // Append all routed pduInstances whose pdu is not contained yet.
        for (AbstractPduInstance routedPduInst : getRoutedPduInstances(dic)) {
            IPdu pdu = routedPduInst.getPdu();
            if (!ret.containsKey(pdu)) {
                ret.put(pdu, getComMChnsOfPduInst(routedPduInst, dic));
            }
        }
        return ret;
    }

    private static Collection<AbstractPduInstance> getRoutedPduInstances(DatagramInstanceCollector dic) {
        Collection<AbstractPduInstance> ret = Collections.emptyList();
        IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(dic.getSystem(), dic.getEcu());

        if (gw != null) {
            GatewayInfoCollector.PduMappingInfo pmi = new GatewayInfoCollector.PduMappingInfo(gw, dic);
            LinkedHashSet<AbstractPduInstance> tmp = new LinkedHashSet<>(pmi.srcPduInsts.keySet());
            tmp.addAll(pmi.tgtPduInsts);
            // use only ISignalIPdu instances
            ret =
                        AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
                            @Override
                            public boolean retainInst(AbstractPduInstance inst) {
                                return inst.getPdu() instanceof IISignalIPdu;
                            }
                        }, tmp);
        }

        return ret;
    }

    public static LinkedList<IEntity> getComMChnsOfPduInst(AbstractPduInstance pduInst, DatagramInstanceCollector dic) {
        LinkedList<IEntity> ret = new LinkedList<>();
        if (pduInst.isActiveForTxFanout()) {
            // Fanout communication on gateway: pdu can be routed over multiple targets, so multiple clusters/VLANs can
            // be responsible
            ret.addAll(dic.getClustersAndVLANsForTxFanoutPduInstance(pduInst));
        } else {
            // otherwise: the physical channel (VLAN) for ethernet clusters, the cluster itself for all others
            ICommunicationCluster clst = pduInst.getCommunicationCluster();
            ret.add(clst instanceof IEthernetCluster ? pduInst.getPhysicalChannel() : clst);
        }
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                              ComM CONDITIONS
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Collect Com Pdus of PduGroups
     * 
     * @param pduGroups
     *            the ISignalIPduGroups to examine
     * @return All ISignalIPdus of the given groups.
     */
    public static LinkedHashSet<IISignalIPdu> getPdusOfISignalIPduGroups(
                LinkedHashSet<IISignalIPduGroup> pduGroups) {

        LinkedHashSet<IISignalIPdu> ret = new LinkedHashSet<>();
        for (IISignalIPduGroup pduGroup : pduGroups) {
            ret.addAll(SystemModelAdaptor.getISignalIPdusOfIPduGroup(pduGroup));
        }

        return ret;
    }

    /**
     * Returns all ISignalIPduGroups of all ISignalIPduGroup of the ECU.
     * 
     * @param ecu
     *            ECUInstance to examine
     * @return All ISignalIPduGroup associated with the ECU, including their children.
     */
    public static LinkedHashSet<IISignalIPduGroup> getEcuISignalIPduGroups(IEcuInstance ecu) {
        LinkedHashSet<IISignalIPduGroup> ret = new LinkedHashSet<>();
        for (IISignalIPduGroup pduGrp : ecu.getAssociatedComIPduGroups()) {
            ret.addAll(ComInfoCollector.getPduGroupsOfPduGroup(pduGrp));
        }
        return ret;
    }

    /**
     * For a given set of physical channels return the related ComM Channels e.g. pdu channels in case of ethernet
     * networks or cluster. Restrict this to the channels the given Ecu is attached to.
     */
    public static Collection<IEntity> getComMChnsOfPhysChnsOfEcu(Collection<? extends IPhysicalChannel> physChns,
                IEcuInstance ecu) {
        LinkedHashSet<ICommunicationConnector> commConnectorsOfEcu =
                    new LinkedHashSet<ICommunicationConnector>(TopologyCollector
                                .getCommunicationConnectorsOfECUInstance(ecu));
        Collection<IEntity> ret = new LinkedHashSet<IEntity>();
        for (IPhysicalChannel ch : physChns) {
            if (Collector.containsAny(SystemModelAdaptor.getCommConnectorsOfPhysChannel(ch), commConnectorsOfEcu)) {
                if (ch instanceof IEthernetPhysicalChannel) {
                    ret.add(ch);
                } else {
                    ret.add(SystemModelAdaptor.getClusterOfPhysicalChannel(ch));
                }
            }
        }
        return ret;
    }

    /**
     * Retrieves all VLANs or Clusters for specified ECUInstance.
     * 
     * @param sys
     *            The system.
     * @param ecu
     *            The ecuinstance
     * @return The list of VLANs or Clusters.
     */
    public static LinkedHashSet<IEntity> getComMChannels(ISystem sys, IEcuInstance ecu) {

        LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();

        Collection<IPhysicalChannel> allChnsOfEcu = TopologyCollector.getPhysicalChannelsOfECUInstance(ecu, sys);

        for (ICommunicationCluster cluster : Collector.getCommunicationClustersOfECUInstance(ecu, sys)) {
            if (cluster instanceof IEthernetCluster) {
                for (IPhysicalChannel ch : SystemModelAdaptor.getPhysChannelsOfCluster(cluster)) {
                    if (ch instanceof IEthernetPhysicalChannel && allChnsOfEcu.contains(ch)) {
                        ret.add(ch);
                    }
                }
            } else {
                ret.add(cluster);
            }
        }

        return ret;
    }

}
