/*
 * Static lookups over the system model: the ECU's frame port for a triggering and direction, PDU
 * sets per channel or per ECU and cluster, the triggering of a PDU on a channel, and the ECU's
 * channels in clusters chosen by a predicate. Small conversion and collection helpers follow.
 * Results are LinkedHashSets, which keep model order and drop duplicates.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GenericCollector {

	/**
	 * Returns the first frame port of ft that is one of the ECU's connector ports and has
	 * direction dir. Returns null when ft is null or no port qualifies.
	 */
	public static IFramePort getFramePortForEcuInstanceFrameTriggeringAndDir(IEcuInstance ecu,
			IFrameTriggering ft, CommunicationDirectionType dir) {
		Collection<? extends ICommConnectorPort> commPorts =
				Collector.getCommConnectorPortsOfECUInstance(ecu);
		// Copied into a set so that the membership test is made per frame port.
		Set<? extends ICommConnectorPort> commPortSet = new LinkedHashSet<ICommConnectorPort>(commPorts);
		if (ft != null) {
			for (IFramePort pt : ft.getFramePorts()) {
				if (commPortSet.contains(pt) && (pt.getCommunicationDirection() == dir)) {
					return pt;
				}
			}
		}
		return null;
	}

	public static Set<IPdu> getPdusOfEcuInstanceAndCluster(IEcuInstance ecu, ICommunicationCluster clst) {
		Set<IPdu> ret = new LinkedHashSet<IPdu>();
		for (IPhysicalChannel chn : Collector.getPhysicalChannelsOfECUInstanceAndCluster(ecu, clst)) {
			ret.addAll(getPdusOfPhysicalChannel(chn));
		}
		return ret;
	}

	public static Set<IPdu> getPdusOfPhysicalChannel(IPhysicalChannel chn) {
		Set<IPdu> ret = new LinkedHashSet<IPdu>();
		// Triggerings that carry no PDU are skipped, so the result never contains null.
		for (IPduTriggering pt : chn.getPduTriggerings().values()) {
			IPdu pdu = pt.getIPdu();
			if (pdu != null) {
				ret.add(pdu);
			}
		}
		return ret;
	}

	/**
	 * Matches by identity and returns the first triggering in the channel's iteration order, or
	 * null if the PDU is not triggered there.
	 */
	public static IPduTriggering getPduTriggeringForPduOnChannel(IPdu pdu, IPhysicalChannel ch) {
		IPduTriggering ret = null;
		for (IPduTriggering pt : ch.getPduTriggerings().values()) {
			if (pt.getIPdu() == pdu) {
				ret = pt;
				break;
			}
		}
		return ret;
	}

    /**
     * A channel of an accepted cluster is included as soon as any one of its connectors belongs to
     * the ECU; the set ignores repeat hits.
     */
    public static Collection<IPhysicalChannel> getPhysicalChannelsOfECUInstance(IEcuInstance ecuInst, ISystem sysCfg,
            Predicate<ICommunicationCluster> clstComp) {
		LinkedHashSet<IPhysicalChannel> physChannels = new LinkedHashSet<IPhysicalChannel>();
		Set<ICommunicationConnector> ecuInstComCons = new LinkedHashSet<ICommunicationConnector>();
		ecuInstComCons.addAll(TopologyCollector.getCommunicationConnectorsOfECUInstance(ecuInst));
		for (ICommunicationCluster clst : SystemModelAdaptor.getCommunicationClustersOfSystem(sysCfg)) {
	        if (clstComp.test(clst)) {
			    for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
			        for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
			            if (ecuInstComCons.contains(connOfChn)) {
			                physChannels.add(clstPhysChn);
			            }
			        }
			    }
	        }
        }
		return physChannels;
	}

	public static Long getClusterSpeedInBits(ICommunicationCluster clst) {
		return SystemModelAdaptor.getClusterSpeedInBits(clst);
	}

	public static Long convertSecondsToNanoSeconds(double seconds) {
		// Rounds the nanosecond product to a whole number, half up. For example, 0.0015 s gives
		// 1500000. Rounding applies to the double product, which may already carry binary error.
		// NaN or infinite input makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal bd = new BigDecimal(seconds * 1e9).setScale(0, RoundingMode.HALF_UP);
		return bd.longValue();
	}

	public static <T> T firstOrNull(Collection<T> input) {
		// Returns the first element in iteration order, or null for an empty collection; a null
		// first element looks the same as empty.
		return input.isEmpty() ? null : input.iterator().next();
	}

	public static <T> T singleOrNull(Collection<T> input) {
		// Returns null for an empty collection and for one with two or more elements, not only
		// when the element itself is null.
		return (input.size() == 1) ? input.iterator().next() : null;
	}

}
