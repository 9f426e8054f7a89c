/*
 * Finds the frame triggerings an ECU instance takes part in by matching the ECU's connector ports
 * against each triggering's frame ports on the relevant physical channels. The two pair-returning
 * entry points choose the channels: every channel of the ECU, or only those also in a given
 * cluster. Both then share one loop that pairs each triggering with each distinct direction seen
 * on matching ports. A separate LIN path returns, without directions, the triggerings that have a
 * frame port on a connector whose controller is an ILinSlave.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class FrameTriggeringCollector {

	public static Collection<Pair<IFrameTriggering, CommunicationDirectionType>> getFrameTriggeringsOfECUInstance(
			IEcuInstance val, ISystem sysCfg) {
		return getFrameTriggeringsOfChannelsAndEcuInstance(val, TopologyCollector
				.getPhysicalChannelsOfECUInstance(val, sysCfg));
	}

	/**
	 * A triggering yields one pair per distinct direction on this ECU's ports, so one with both an
	 * IN and an OUT port gives two pairs, and one with no matching port gives none.
	 */
	private static Collection<Pair<IFrameTriggering, CommunicationDirectionType>> getFrameTriggeringsOfChannelsAndEcuInstance(
			IEcuInstance val, Collection<IPhysicalChannel> chns) {
		Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ret = new ArrayList<>();
		for (IPhysicalChannel ecuInstChn : chns) {
			// Copied into a set so the per-frame-port contains checks are hash lookups and
			// repeated ports collapse.
			LinkedHashSet<ICommConnectorPort> commPorts = new LinkedHashSet<>(
					getCommConnectorPortsOfECUInstanceAndChannel(val, ecuInstChn));
			for (IFrameTriggering ft : ecuInstChn.getFrameTriggerings().values()) {
				for (CommunicationDirectionType dir : getConnectionDirectionTypesOfFrameTriggeringsAndCommConnectorPorts(
						commPorts, ft)) {
					ret.add(new Pair<IFrameTriggering, CommunicationDirectionType>(ft, dir));
				}
			}
		}
		return ret;
	}

	private static Collection<? extends ICommConnectorPort> getCommConnectorPortsOfECUInstanceAndChannel(
			IEcuInstance val, IPhysicalChannel chn) {
		Collection<ICommConnectorPort> ret = new ArrayList<>();
		for (ICommunicationConnector conn : TopologyCollector.getCommunicationConnectorsOfECUInstance(val)) {
			// Only connectors attached to this channel contribute ports, so ports on other
			// channels of the same ECU never match here.
			if (SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn).contains(conn)) {
				ret.addAll(conn.getEcuCommPortInstances().values());
			}
		}
		return ret;
	}

	private static Collection<CommunicationDirectionType> getConnectionDirectionTypesOfFrameTriggeringsAndCommConnectorPorts(
			Set<ICommConnectorPort> ports, IFrameTriggering ft) {
		// The set drops repeated directions while keeping first-seen order, so two IN ports give a
		// single IN entry.
		Set<CommunicationDirectionType> ret = new LinkedHashSet<>();
		for (IFramePort fp : ft.getFramePorts()) {
			// Matching uses the set's contains, so a frame port counts only when it equals one of
			// the ECU's connector ports.
			if (ports.contains(fp)) {
				ret.add(fp.getCommunicationDirection());
			}
		}
		return ret;
	}

	public static Collection<Pair<IFrameTriggering, CommunicationDirectionType>> getFrameTriggeringsOfECUInstanceAndCluster(
			IEcuInstance val, ISystem sys, ICommunicationCluster clst) {
		// The ECU's channels are held as a set only for membership checks; the result follows the
		// cluster's channel order.
		LinkedHashSet<IPhysicalChannel> ecuInstChn = new LinkedHashSet<>(TopologyCollector
				.getPhysicalChannelsOfECUInstance(val, sys));
		Collection<IPhysicalChannel> chns = new ArrayList<>();
		for (IPhysicalChannel clstChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
			if (ecuInstChn.contains(clstChn)) {
				chns.add(clstChn);
			}
		}
		return getFrameTriggeringsOfChannelsAndEcuInstance(val, chns);
	}

	public static Collection<IFrameTriggering> getLinSlaveFrameTriggeringsOfLinChannel(
			IEcuInstance ecu, ILinPhysicalChannel ch) {
		Collection<IFrameTriggering> ret = new LinkedHashSet<>();
		Collection<ICommConnectorPort> linSlavePortsOfEcu = getLinSlavePorts(ecu);
		// With no LIN slave ports the loop is skipped and an empty set is returned.
		if (!linSlavePortsOfEcu.isEmpty()) {
			for (IFrameTriggering ft : ch.getFrameTriggerings().values()) {
				Collection<ICommConnectorPort> ports = new ArrayList<>(ft.getFramePorts());
				// The copy is narrowed to frame ports that are also slave ports; a non-empty
				// result means this ECU takes part as a slave.
				ports.retainAll(linSlavePortsOfEcu);
				if (!ports.isEmpty()) {
					ret.add(ft);
				}
			}
		}
		return ret;
	}

	private static Collection<ICommConnectorPort> getLinSlavePorts(IEcuInstance ecu) {
		Collection<ICommConnectorPort> ret = new LinkedHashSet<>();
		for (ICommunicationConnector conn : ecu.getConnectors().values()) {
			ICommunicationController cc = conn.getCommController();
			// Connectors whose controller is not an ILinSlave, including a null controller, fail
			// this test and add no ports.
			if (cc instanceof ILinSlave) {
				ret.addAll(conn.getEcuCommPortInstances().values());
			}
		}
		return ret;
	}
}
