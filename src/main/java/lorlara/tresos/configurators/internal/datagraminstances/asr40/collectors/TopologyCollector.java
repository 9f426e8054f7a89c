/*
 * Derives an ECU instance's topology from the system model: its connectors, the controllers it
 * uses on one cluster's channels, and the physical channels it is attached to. Both channel-based
 * queries start from the ECU's connectors and match them against the connectors that
 * SystemModelAdaptor reports for each physical channel. Results are gathered in LinkedHashSets, so
 * duplicates collapse and first-seen order is kept.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class TopologyCollector {
    
    /**
     * Returns the values of the ECU's connector map, so the order follows that map's iteration
     * order.
     */
    public static Collection<? extends ICommunicationConnector> getCommunicationConnectorsOfECUInstance(IEcuInstance ecuInst) {
        return ecuInst.getConnectors().values();
    }
    
    public static Collection<ICommunicationController> getControllersOfEcuInstanceAndCluster(IEcuInstance ecu,
                                                                                             ICommunicationCluster clst) {
        // Copying into a set drops repeated channels, so each channel is scanned only once per
        // connector.
        final LinkedHashSet<IPhysicalChannel> physChnClst = new LinkedHashSet<IPhysicalChannel>(SystemModelAdaptor.getPhysChannelsOfCluster(clst));
        final LinkedHashSet<ICommunicationController> ret = new LinkedHashSet<ICommunicationController>();
        final Collection<? extends ICommunicationConnector> ecuCommCons = getCommunicationConnectorsOfECUInstance(ecu);
        for(ICommunicationConnector connOfEcu: ecuCommCons) {
            // Connectors without a controller are skipped, so null never enters the result.
            final ICommunicationController cc = connOfEcu.getCommController();
            if(cc != null) {
                for(IPhysicalChannel chn: physChnClst) {
                    // A connector that appears on two channels of the cluster adds its controller
                    // twice, but the set keeps one entry.
                    if(SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn).contains(connOfEcu)) {
                        ret.add(connOfEcu.getCommController());
                    }
                }
            }
        }
        return ret;
    }
    
    public static Collection<IPhysicalChannel> getPhysicalChannelsOfECUInstance(IEcuInstance ecuInst, ISystem sysCfg) {
        LinkedHashSet<IPhysicalChannel> physChannels = new LinkedHashSet<IPhysicalChannel>();
        // Holding the connectors in a hash set makes each membership test below a hash lookup
        // rather than a scan.
        Set<ICommunicationConnector> ecuInstComCons = new LinkedHashSet<ICommunicationConnector>();
        ecuInstComCons.addAll(getCommunicationConnectorsOfECUInstance(ecuInst));

        // The scan covers every cluster, so the result is ordered by cluster and then by channel;
        // an ECU without connectors yields an empty set.
        for(ICommunicationCluster clst: SystemModelAdaptor.getCommunicationClustersOfSystem(sysCfg)) {
            for(IPhysicalChannel clstPhysChn: SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
                for(ICommunicationConnector connOfChn: SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
                    if(ecuInstComCons.contains(connOfChn)) {
                        physChannels.add(clstPhysChn);
                        // Once one connector of the ECU matches, the channel is added and its
                        // remaining connectors are skipped.
                        break;
                    }
                }
            }
        }
        
        return physChannels;
    }
}
