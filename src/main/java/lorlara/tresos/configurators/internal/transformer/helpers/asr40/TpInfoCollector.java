/*
 * Resolves transport-protocol elements (CAN, LIN, FlexRay, FlexRay ArTp and J1939) that belong to
 * an ECU instance or a TP connection: nodes, connections, communication connectors, PDUs and
 * addresses. Each protocol has a stateless singleton adapter that casts generic model entities to
 * that protocol's interfaces. A static map from connection and node interface types to these
 * adapters is used to resolve the adapter for an entity, and the public static methods delegate to
 * it. An ECU owns a TP node when they share a communication connector. A connection belongs to the
 * ECU when its sender or one of its receivers is such a node.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CanTpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2Set;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpPduPool;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A collector for various transport protocol specific information elements.
 * This class requires the presence of the flexray arTp model elements for full
 * functionality.
 */
public class TpInfoCollector {

	/**
	 * Retains only those TP configs that are instances of the given class, so each adapter can
	 * select its own protocol's configs from the system.
	 */
	private static class TpConfigSubClassFilter extends
			AbstractInstanceFilter<ITpConfig> {
		/**
		 * Runtime class token that is tested against each config; Class.isInstance returns false
		 * for null, so null configs are dropped.
		 */
		private final Class<? extends ITpConfig> m_clazz;

		public TpConfigSubClassFilter(Class<? extends ITpConfig> clazz) {
			this.m_clazz = clazz;
		}

		@Override
		public boolean retainInst(ITpConfig inst) {
			return m_clazz.isInstance(inst);
		}

	}

	/**
	 * Adapter interface for accessing specific methods to collect for a certain
	 * TP instance type.
	 */
	private interface ITpAdapter {
		/**
		 * Filter that selects the configs this adapter can cast without failing.
		 */
		TpConfigSubClassFilter getTpConfigSubClassFilter();

		/**
		 * Every implementation copies the config's node map values into a new insertion-ordered
		 * set.
		 */
		Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig);

		/**
		 * Implementations return a fresh set, so a connection listed twice is kept once.
		 */
		Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig);

		/**
		 * Get communication connectors of a {@link IEntity TP Node}
		 * 
		 * @param tpNode
		 * @return the connectors of the TP node
		 */
		Set<ICommunicationConnector> getCommConnectorsOfTpNode(IEntity tpNode);

		/**
		 * Converts the node's address element into a number through SystemModelAdaptor; the result
		 * may be null.
		 */
		Long getTpAddressOfNode(IEntity e);

		/**
		 * Receivers come back in a new set, so duplicate receivers collapse to one entry.
		 */
		Set<IEntity> getTpReceiverNodesOfTpConnection(ITpConnection tpConnection);

		IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection);

		/**
		 * Only the ArTp adapter reads cpi; the other adapters take their PDUs straight from the
		 * connection and ignore it.
		 */
		Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi);

		/**
		 * Returns null when the connection carries no multicast or broadcast address; J1939 yields
		 * a fixed broadcast value instead of reading an address element.
		 */
		Long getMulticastAddressOfTpConnection(ITpConnection tpConnection);
	}

	/**
	 * Handles CAN TP; every method casts its argument to a CAN interface, so passing another
	 * protocol's entity throws ClassCastException.
	 */
	private static class CanTpAdapter implements ITpAdapter {

		/**
		 * Stateless, so the single instance is shared by the adapter map and by direct callers.
		 */
		public final static CanTpAdapter INSTANCE = new CanTpAdapter();

		private static final TpConfigSubClassFilter FILTER_CANTP_CONFIG = new TpConfigSubClassFilter(
				ICanTpConfig.class);

		@Override
		public TpConfigSubClassFilter getTpConfigSubClassFilter() {
			return FILTER_CANTP_CONFIG;
		}

		@Override
		public Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig) {
			LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
			ICanTpConfig canTpConfig = (ICanTpConfig) tpConfig;
			ret.addAll(canTpConfig.getTpNodes().values());
			return ret;
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectorsOfTpNode(
				IEntity tpNode) {
			// Starts as the immutable empty set; retainAll on it has nothing to remove, so callers
			// that intersect the result in place still work when the node has no connector.
			Set<ICommunicationConnector> ret = Collections.emptySet();
			ICommunicationConnector conn = ((ICanTpNode) tpNode).getConnector();
			if (conn != null) {
				// A fresh mutable set is needed because callers shrink the returned set with
				// retainAll.
				ret = new LinkedHashSet<ICommunicationConnector>();
				ret.add(conn);
			}
			return ret;
		}

		@Override
		public Long getTpAddressOfNode(IEntity e) {
			// CAN addresses go through a CAN-specific conversion, while the other protocols use
			// getTpAddressValue.
			return SystemModelAdaptor
					.getCanTpAddressValue(((ICanTpNode) e).getTpAddress());
		}

		@Override
		public Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig) {
			Set<ITpConnection> ret = new LinkedHashSet<ITpConnection>();
			ret.addAll(((ICanTpConfig) tpConfig).getTpConnections());
			return ret;
		}

		@Override
		public Set<IEntity> getTpReceiverNodesOfTpConnection(
				ITpConnection tpConnection) {
			return new LinkedHashSet<IEntity>(
					((ICanTpConnection) tpConnection).getReceivers());
		}

		@Override
		public IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection) {
			return ((ICanTpConnection) tpConnection).getTransmitter();
		}

		@Override
		public Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			// Collects the data PDU first and then the flow-control PDU, skipping nulls; if both
			// references point to the same PDU, it appears once.
			ICanTpConnection canTpConnection = (ICanTpConnection) tpConnection;
			LinkedHashSet<INPdu> ret = new LinkedHashSet<INPdu>();
			INPdu dataPdu = canTpConnection.getDataPdu();
			if (dataPdu != null) {
				ret.add(dataPdu);
			}
			INPdu fcPdu = canTpConnection.getFlowControlPdu();
			if (fcPdu != null) {
				ret.add(fcPdu);
			}
			return ret;
		}

		@Override
		public Long getMulticastAddressOfTpConnection(
				ITpConnection tpConnection) {
			// The CAN multicast element is converted by the same CAN-specific helper that is used
			// for node addresses.
			ICanTpAddress address = ((ICanTpConnection) tpConnection)
					.getMulticast();
			return SystemModelAdaptor.getCanTpAddressValue(address);
		}

	}

	/**
	 * Handles LIN TP with the same structure as the CAN adapter, using LIN types, the generic
	 * address conversion and getFlowControl as the second PDU.
	 */
	private static class LinTpAdapter implements ITpAdapter {

		private static final TpConfigSubClassFilter FILTER_LINTP_CONFIG = new TpConfigSubClassFilter(
				ILinTpConfig.class);

		public final static LinTpAdapter INSTANCE = new LinTpAdapter();

		@Override
		public TpConfigSubClassFilter getTpConfigSubClassFilter() {
			return FILTER_LINTP_CONFIG;
		}

		@Override
		public Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig) {
			LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
			ILinTpConfig linTpConfig = (ILinTpConfig) tpConfig;
			ret.addAll(linTpConfig.getTpNodes().values());
			return ret;
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectorsOfTpNode(
				IEntity tpNode) {
			// Like CAN, an absent connector yields the immutable empty set, and a present one
			// yields a fresh mutable single-element set.
			Set<ICommunicationConnector> ret = Collections.emptySet();
			ICommunicationConnector conn = ((ILinTpNode) tpNode).getConnector();
			if (conn != null) {
				ret = new LinkedHashSet<ICommunicationConnector>();
				ret.add(conn);
			}
			return ret;
		}

		@Override
		public Long getTpAddressOfNode(IEntity e) {
			return SystemModelAdaptor
					.getTpAddressValue(((ILinTpNode) e).getTpAddress());
		}

		@Override
		public Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig) {
			Set<ITpConnection> ret = new LinkedHashSet<ITpConnection>();
			ret.addAll(((ILinTpConfig) tpConfig).getTpConnections());
			return ret;
		}

		@Override
		public Set<IEntity> getTpReceiverNodesOfTpConnection(
				ITpConnection tpConnection) {
			return new LinkedHashSet<IEntity>(
					((ILinTpConnection) tpConnection).getReceivers());
		}

		@Override
		public IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection) {
			return ((ILinTpConnection) tpConnection).getTransmitter();
		}

		@Override
		public Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			// The data PDU is added before the flow-control PDU; null references are skipped.
			ILinTpConnection linTpConnection = (ILinTpConnection) tpConnection;
			LinkedHashSet<INPdu> ret = new LinkedHashSet<INPdu>();
			INPdu dataPdu = linTpConnection.getDataPdu();
			if (dataPdu != null) {
				ret.add(dataPdu);
			}
			INPdu fcPdu = linTpConnection.getFlowControl();
			if (fcPdu != null) {
				ret.add(fcPdu);
			}
			return ret;
		}

		@Override
		public Long getMulticastAddressOfTpConnection(
				ITpConnection tpConnection) {
			ITpAddress address = ((ILinTpConnection) tpConnection)
					.getMulticast();
			return SystemModelAdaptor.getTpAddressValue(address);
		}

	}

	/**
	 * Handles FlexRay TP, where a node can have several connectors and a connection draws its PDUs
	 * from rx and tx pools.
	 */
	private static class FrTpAdapter implements ITpAdapter {

		private static final TpConfigSubClassFilter FILTER_FRTP_CONFIG = new TpConfigSubClassFilter(
				IFlexrayTpConfig.class);

		public final static FrTpAdapter INSTANCE = new FrTpAdapter();

		@Override
		public TpConfigSubClassFilter getTpConfigSubClassFilter() {
			return FILTER_FRTP_CONFIG;
		}

		@Override
		public Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig) {
			LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
			IFlexrayTpConfig frfTpConfig = (IFlexrayTpConfig) tpConfig;
			ret.addAll(frfTpConfig.getTpNodes().values());
			return ret;
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectorsOfTpNode(
				IEntity tpNode) {
			// All connectors of the node are copied into a new set, so callers may intersect it in
			// place.
			Set<ICommunicationConnector> ret = new LinkedHashSet<ICommunicationConnector>();
			IFlexrayTpNode frTpNode = (IFlexrayTpNode) tpNode;
			ret.addAll(frTpNode.getConnectors());
			return ret;
		}

		@Override
		public Long getTpAddressOfNode(IEntity e) {
			return SystemModelAdaptor
					.getTpAddressValue(((IFlexrayTpNode) e).getTpAddress());
		}

		@Override
		public Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig) {
			Set<ITpConnection> ret = new LinkedHashSet<ITpConnection>();
			ret.addAll(((IFlexrayTpConfig) tpConfig).getTpConnections());
			return ret;
		}

		@Override
		public Set<IEntity> getTpReceiverNodesOfTpConnection(
				ITpConnection tpConnection) {
			return new LinkedHashSet<IEntity>(
					((IFlexrayTpConnection) tpConnection).getReceivers());
		}

		@Override
		public IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection) {
			return ((IFlexrayTpConnection) tpConnection).getTransmitter();
		}

		@Override
		public Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			// Rx pool PDUs are added before tx pool PDUs, and a missing pool is skipped. Example:
			// rx {P1, P2} and tx {P2, P3} gives P1, P2, P3.
			IFlexrayTpConnection frTpConn = (IFlexrayTpConnection) tpConnection;
			LinkedHashSet<INPdu> ret = new LinkedHashSet<INPdu>();
			IFlexrayTpPduPool rxPduPool = frTpConn.getRxPduPool();
			if (rxPduPool != null) {
				ret.addAll(rxPduPool.getNPdus());
			}
			IFlexrayTpPduPool txPduPool = frTpConn.getTxPduPool();
			if (txPduPool != null) {
				ret.addAll(txPduPool.getNPdus());
			}
			return ret;
		}

		@Override
		public Long getMulticastAddressOfTpConnection(
				ITpConnection tpConnection) {
			ITpAddress address = ((IFlexrayTpConnection) tpConnection)
					.getMulticast();
			return SystemModelAdaptor.getTpAddressValue(address);
		}
	}

	/**
	 * Handles FlexRay ArTp. Connections hang below channels, senders and receivers are called
	 * source and targets, and PDUs are narrowed by channel-port information.
	 */
	private static class FrArTpAdapter implements ITpAdapter {

		private static final TpConfigSubClassFilter FILTER_FRARTP_CONFIG = new TpConfigSubClassFilter(
				IFlexrayArTpConfig.class);

		public final static FrArTpAdapter INSTANCE = new FrArTpAdapter();

		@Override
		public TpConfigSubClassFilter getTpConfigSubClassFilter() {
			return FILTER_FRARTP_CONFIG;
		}

		@Override
		public Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig) {
			LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
			IFlexrayArTpConfig frfArTpConfig = (IFlexrayArTpConfig) tpConfig;
			ret.addAll(frfArTpConfig.getTpNodes().values());
			return ret;
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectorsOfTpNode(
				IEntity tpNode) {
			// Copies every connector of the node into a mutable set for in-place intersection by
			// callers.
			Set<ICommunicationConnector> ret = new LinkedHashSet<ICommunicationConnector>();
			IFlexrayArTpNode frArTpNode = (IFlexrayArTpNode) tpNode;
			ret.addAll(frArTpNode.getConnectors());
			return ret;
		}

		@Override
		public Long getTpAddressOfNode(IEntity e) {
			return SystemModelAdaptor
					.getTpAddressValue(((IFlexrayArTpNode) e).getTpAddress());
		}

		@Override
		public Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig) {
			Set<ITpConnection> ret = new LinkedHashSet<ITpConnection>();
			// Gathers the connections of every channel of the config into one ordered set; a
			// connection reached twice is kept once.
			for (IFlexrayArTpChannel frArTpChannel : ((IFlexrayArTpConfig) tpConfig)
					.getTpChannels()) {
				ret.addAll(frArTpChannel.getTpConnections());
			}
			return ret;
		}

		@Override
		public Set<IEntity> getTpReceiverNodesOfTpConnection(
				ITpConnection tpConnection) {
			return new LinkedHashSet<IEntity>(
					((IFlexrayArTpConnection) tpConnection).getTargets());
		}

		@Override
		public IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection) {
			return ((IFlexrayArTpConnection) tpConnection).getSource();
		}

		@Override
		public Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			IFlexrayArTpConnection frArTpConn = (IFlexrayArTpConnection) tpConnection;
			// PDUs depend only on the connection's channel, so all connections of one channel get
			// the same PDU set.
			return getNPdusOfTpConnection(frArTpConn.getFlexrayArTpChannel(),
					cpi);
		}

		@Override
		public Long getMulticastAddressOfTpConnection(
				ITpConnection tpConnection) {
			ITpAddress address = ((IFlexrayArTpConnection) tpConnection)
					.getMulticast();
			return SystemModelAdaptor.getTpAddressValue(address);
		}

		/**
		 * Walks the physical channels of the cluster referenced by the channel's config and keeps
		 * each channel PDU that cpi reports as rx or tx on any of them. A null cluster gives an
		 * empty set. Example: the channel references A and B, and only A is in the rx PDUs of
		 * physical channel X, so the result is {A}.
		 */
		private Set<INPdu> getNPdusOfTpConnection(IFlexrayArTpChannel frArTpchn,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			Set<INPdu> ret = new LinkedHashSet<INPdu>();
			ICommunicationCluster clst = frArTpchn.getFlexrayArTpConfig()
					.getCommunicationCluster();
			if (clst != null) {
				for (IPhysicalChannel chn : SystemModelAdaptor
						.getPhysChannelsOfCluster(clst)) {
					/*
					 * add rx pdus of cpi.getRxPdusOfChannel(chn) and
					 * cpi.getTxPdusOfChannel(chn) that are referenced by
					 * frArTpchn.getNPdus()
					 */
					for (INPdu nPdu : frArTpchn.getNPdus()) {
						// A PDU that matches on several physical channels is added once, at the
						// position where it first matched.
						if (cpi.getRxPdusOfChannel(chn).contains(nPdu)
								|| cpi.getTxPdusOfChannel(chn).contains(nPdu)) {
							ret.add(nPdu);
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Handles J1939 TP. A connector counts only when marked valid, and the multicast result
	 * reflects the broadcast flag instead of an address element.
	 */
	private static class J1939TpAdapter implements ITpAdapter {

		/**
		 * Value returned as the multicast address of a connection whose broadcast flag is set.
		 */
		private static final Long J1939_BROADCAST_ADDRESS = Long.valueOf(255L);

		private static final TpConfigSubClassFilter FILTER_J1939TP_CONFIG = new TpConfigSubClassFilter(
				IJ1939TpConfig.class);

		public final static J1939TpAdapter INSTANCE = new J1939TpAdapter();

		@Override
		public TpConfigSubClassFilter getTpConfigSubClassFilter() {
			return FILTER_J1939TP_CONFIG;
		}

		@Override
		public Set<IEntity> getTpNodesOfTpConfig(ITpConfig tpConfig) {
			LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
			IJ1939TpConfig j1939TpConfig = (IJ1939TpConfig) tpConfig;
			ret.addAll(j1939TpConfig.getTpNodes().values());
			return ret;
		}

		@Override
		public Set<ITpConnection> getTpConnectionsOfTpConfig(ITpConfig tpConfig) {
			return new LinkedHashSet<ITpConnection>(
					((IJ1939TpConfig) tpConfig).getTpConnections());
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectorsOfTpNode(
				IEntity tpNode) {
			// The set stays empty but mutable when isConnectorValid is false, so getConnector is
			// not read in that case.
			Set<ICommunicationConnector> ret = new LinkedHashSet<ICommunicationConnector>();
			IJ1939TpNode j1939TpNode = (IJ1939TpNode) tpNode;
			if (j1939TpNode.isConnectorValid()) {
				ret.add(j1939TpNode.getConnector());
			}
			return ret;
		}

		@Override
		public Long getTpAddressOfNode(IEntity e) {
			return SystemModelAdaptor
					.getTpAddressValue(((IJ1939TpNode) e).getTpAddress());
		}

		@Override
		public Set<IEntity> getTpReceiverNodesOfTpConnection(
				ITpConnection tpConnection) {
			return new LinkedHashSet<IEntity>(
					((IJ1939TpConnection) tpConnection).getReceivers());
		}

		@Override
		public IEntity getTpSenderNodeOfTpConnection(ITpConnection tpConnection) {
			return ((IJ1939TpConnection) tpConnection).getTransmitter();
		}

		@Override
		public Set<INPdu> getNPdusOfTpConnection(ITpConnection tpConnection,
				ChannelPortInfoCollector.ChannelPortInfo cpi) {
			IJ1939TpConnection j1939TpConn = (IJ1939TpConnection) tpConnection;
			// Flow-control PDUs are added before the data PDU; a null data PDU is skipped.
			LinkedHashSet<INPdu> ret = new LinkedHashSet<INPdu>();
			ret.addAll(j1939TpConn.getFlowControlPdus());
			INPdu dataPdu = j1939TpConn.getDataPdu();
			if (dataPdu != null) {
				ret.add(dataPdu);
			}
			return ret;
		}

		@Override
		public Long getMulticastAddressOfTpConnection(
				ITpConnection tpConnection) {
			IJ1939TpConnection j1939TpConn = (IJ1939TpConnection) tpConnection;
			// getBroadcast is read only when isBroadcastValid is true. Example: valid and true
			// gives the broadcast constant, while valid and false, or not valid, gives null.
			return (j1939TpConn.isBroadcastValid() && j1939TpConn
					.getBroadcast()) ? J1939_BROADCAST_ADDRESS : null;
		}

	}

	/**
	 * Built once when the class is initialised. It holds ten entries: five connection interfaces
	 * and five node interfaces, each mapped to its protocol's singleton, so one lookup serves both
	 * connections and nodes.
	 */
	private static final LinkedHashMap<Class<? extends IEntity>, ITpAdapter> TP_ADAPTER_MAP = setupTpAdapterMap();

	/**
	 * A null entity yields null without calling TypeMatcher. Callers treat a null adapter as an
	 * unsupported entity and return an empty or null result.
	 */
	private static ITpAdapter getAdapter(IEntity ent) {
		return ent != null ? TypeMatcher.matchClass(TP_ADAPTER_MAP, ent) : null;
	}

	private static LinkedHashMap<Class<? extends IEntity>, ITpAdapter> setupTpAdapterMap() {
		LinkedHashMap<Class<? extends IEntity>, ITpAdapter> ret = new LinkedHashMap<Class<? extends IEntity>, ITpAdapter>();
		ret.put(ICanTpConnection.class, CanTpAdapter.INSTANCE);
		ret.put(ILinTpConnection.class, LinTpAdapter.INSTANCE);
		ret.put(IFlexrayArTpConnection.class, FrArTpAdapter.INSTANCE);
		ret.put(IFlexrayTpConnection.class, FrTpAdapter.INSTANCE);
		ret.put(IJ1939TpConnection.class, J1939TpAdapter.INSTANCE);

		ret.put(ICanTpNode.class, CanTpAdapter.INSTANCE);
		ret.put(ILinTpNode.class, LinTpAdapter.INSTANCE);
		ret.put(IFlexrayArTpNode.class, FrArTpAdapter.INSTANCE);
		ret.put(IFlexrayTpNode.class, FrTpAdapter.INSTANCE);
		ret.put(IJ1939TpNode.class, J1939TpAdapter.INSTANCE);
		return ret;
	}

	/**
	 * Adds the sender first and then the receivers, skipping a null sender; a node that is both
	 * sender and receiver appears once. An unsupported connection gives an empty set.
	 */
	private static LinkedHashSet<IEntity> getNodesOfTpConnection(
			ITpConnection tpConn) {
		LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
		ITpAdapter adapter = getAdapter(tpConn);
		if (adapter != null) {
			IEntity senderNode = adapter.getTpSenderNodeOfTpConnection(tpConn);
			if (senderNode != null) {
				ret.add(senderNode);
			}
			ret.addAll(adapter.getTpReceiverNodesOfTpConnection(tpConn));
		}
		return ret;
	}

	/**
	 * The result is the union of the connectors of the sender and of all receivers. The adapter is
	 * not null-checked here because, for an unsupported connection, getNodesOfTpConnection returns
	 * an empty set and the loop body never runs.
	 */
	public static Collection<ICommunicationConnector> getCommConnectorsOfTpConnection(
			ITpConnection tpConn) {
		Collection<ICommunicationConnector> ret = new LinkedHashSet<ICommunicationConnector>();
		ITpAdapter adapter = getAdapter(tpConn);
		for (IEntity nodeOfTpConn : getNodesOfTpConnection(tpConn)) {
			ret.addAll(adapter.getCommConnectorsOfTpNode(nodeOfTpConn));
		}
		return ret;
	}

	public static Collection<INPdu> getNPdusOfTpConnection(
			ITpConnection tpConn, ChannelPortInfoCollector.ChannelPortInfo cpi) {
		ITpAdapter adapter = getAdapter(tpConn);
		// An unsupported connection gives an immutable empty list, so callers must not modify the
		// result.
		return adapter != null ? adapter.getNPdusOfTpConnection(tpConn, cpi)
				: Collections.<INPdu> emptyList();
	}

	public static IEntity getSenderNodeOfTpConnection(ITpConnection tpConn) {
		ITpAdapter adapter = getAdapter(tpConn);
		// Returns null both for unsupported connections and for connections without a transmitter
		// or source.
		return adapter != null ? adapter.getTpSenderNodeOfTpConnection(tpConn)
				: null;
	}

	public static Set<IEntity> getReceiverNodesOfTpConnection(
			ITpConnection tpConn) {
		// Immutable empty default for unsupported connections; otherwise the adapter's fresh,
		// mutable set is returned.
		Set<IEntity> ret = Collections.emptySet();
		ITpAdapter adapter = getAdapter(tpConn);
		if (adapter != null) {
			ret = adapter.getTpReceiverNodesOfTpConnection(tpConn);
		}
		return ret;
	}

	/**
	 * Keeps each node of the config that shares at least one connector with the ECU. Example:
	 * nodes N1 on connector C1 and N2 on C2, with ECU connectors {C1}, gives {N1}.
	 */
	private static Set<IEntity> getTpNodesOfTpConfigAndEcu(
			ITpConfig tpConfig,
			ITpAdapter tpAdapter,
			Collection<? extends ICommunicationConnector> connsOfEcu) {
		Set<IEntity> ret = new LinkedHashSet<IEntity>();
		for (IEntity tpNode : tpAdapter.getTpNodesOfTpConfig(tpConfig)) {
			Set<ICommunicationConnector> connsOfTpNode = tpAdapter
					.getCommConnectorsOfTpNode(tpNode);
			// The in-place intersection relies on the adapters returning a new or empty set on
			// each call, so the model's own collections are never changed.
			connsOfTpNode.retainAll(connsOfEcu); // intersection
			if (!connsOfTpNode.isEmpty()) {
				ret.add(tpNode);
			}
		}
		return ret;
	}

	/**
	 * For each config of the adapter's protocol, the method finds the nodes the ECU owns and then
	 * keeps each connection whose sender or receivers include one of them. Example: the ECU owns
	 * N1, connection T1 goes from N2 to N1 and T2 goes from N2 to N3, so only T1 is kept.
	 */
	private static LinkedHashSet<ITpConnection> getTpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg, ITpAdapter tpAdapter) {
		LinkedHashSet<ITpConnection> ret = new LinkedHashSet<ITpConnection>();

		// Read once before the loop and reused for every config.
		Collection<? extends ICommunicationConnector> connsOfEcu = TopologyCollector
				.getCommunicationConnectorsOfECUInstance(ecuInst);

		for (ITpConfig tpConfig : getFilteredTpConfigsOfSystem(sysCfg,
				tpAdapter.getTpConfigSubClassFilter())) {
			Set<IEntity> tpNodesOfTpConfigAndEcu = getTpNodesOfTpConfigAndEcu(
					tpConfig, tpAdapter, connsOfEcu);

			/*
			 * we have a static TP configuration assigned to an ECU instance now
			 * if TP nodes are assigned to the ECU instance, this does not
			 * necessarily mean that the TP node instance must be part of a TP
			 * connection. For validation again nodes need to be extracted and
			 * compared with the connection again.
			 */

			for (ITpConnection tpConnection : tpAdapter
					.getTpConnectionsOfTpConfig(tpConfig)) {
				// The returned set is fresh, so retainAll can shrink it without touching the
				// connection.
				Set<IEntity> tpNodesOfTpConn = getNodesOfTpConnection(tpConnection);
				tpNodesOfTpConn.retainAll(tpNodesOfTpConfigAndEcu); // intersection
				if (!tpNodesOfTpConn.isEmpty()) {
					ret.add(tpConnection);
				}
			}
		}
		return ret;
	}

	private static Collection<ITpConfig> getFilteredTpConfigsOfSystem(
			ISystem sysCfg, AbstractInstanceFilter<ITpConfig> f) {
		// Returns the configs of the system that the filter retains, so the adapter's later casts
		// match the config type.
		return AbstractInstanceFilter.apply(f,
				SystemModelAdaptor.getTpConfigsOfSystem(sysCfg));
	}

	/**
	 * Collects all CAN TP connections of an ECU instance that are assigned to
	 * an CAN TP configuration and referencing the ECU instance as most local
	 * node.
	 * 
	 * @param ecuInst
	 * @param sysCfg
	 * @param status
	 * @return a map of CAN TP channels to a set of connections that is
	 *         referenced by the channel and is connected with the ECU instance.
	 */
	public static SmartMap2Set<ICanTpChannel, ICanTpConnection> getCanTpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg, APIOperationStatus status) {
		// Groups the ECU's CAN connections by their CAN TP channel. Connections without a channel
		// are skipped silently. Those with a channel but no TP SDU are not added, and a status
		// entry naming the channel is reported instead.
		SmartMap2Set<ICanTpChannel, ICanTpConnection> ret = new SmartMap2Set<ICanTpChannel, ICanTpConnection>();

		LinkedHashSet<ITpConnection> tpConns = getTpConnectionsOfEcuInstance(
				ecuInst, sysCfg, CanTpAdapter.INSTANCE);

		for (ITpConnection tpConn : tpConns) {
			// The cast holds because these connections come from CAN configs selected by the CAN
			// adapter's filter.
			ICanTpConnection canTpConnection = (ICanTpConnection) tpConn;
			ICanTpChannel canTpChannelofConnection = canTpConnection
					.getCanTpChannel();

			if (canTpChannelofConnection != null) {
				if (canTpConnection.getTpSdu() != null) {
					ret.putElem(canTpChannelofConnection, canTpConnection);
				} else {
					status.addStatus(CanTpModelTransformerOperationStatus
							.CONNECTION_NO_SDU(canTpChannelofConnection
									.getShortName()));
				}
			}
		}
		return ret;
	}

	public static boolean isTpNodeOwnedByEcuInstance(IEntity tpNode,
			IEcuInstance ecu) {
		// Stays false for a null node or a node type that has no adapter.
		boolean ret = false;
		ITpAdapter adapter = getAdapter(tpNode);
		if (adapter != null) {
			Set<ICommunicationConnector> tpConnsOfNode = adapter
					.getCommConnectorsOfTpNode(tpNode);
			// Intersects the node's fresh connector set with the ECU's connectors; any shared
			// connector makes the ECU the owner.
			tpConnsOfNode.retainAll(TopologyCollector
					.getCommunicationConnectorsOfECUInstance(ecu));
			ret = !tpConnsOfNode.isEmpty();
		}
		return ret;
	}

	/**
	 * The cast to T is unchecked, so the caller must pick a T that matches the adapter's
	 * connection type. Otherwise the mismatch surfaces only when the elements are later used as T.
	 */
	private static <T> LinkedHashSet<T> getTpConnectionsOfEcuInstanceGeneric(
			IEcuInstance ecuInst, ISystem sysCfg, ITpAdapter adapter) {
		LinkedHashSet<T> ret = new LinkedHashSet<T>();
		for (ITpConnection tpConnection : getTpConnectionsOfEcuInstance(
				ecuInst, sysCfg, adapter)) {
			@SuppressWarnings("unchecked")
			T typedTPConnection = (T) tpConnection;
			ret.add(typedTPConnection);
		}
		return ret;
	}

	public static LinkedHashSet<IFlexrayTpConnection> getFrTpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg) {
		// FlexRay TP connections, resolved through the FlexRay adapter and typed as
		// IFlexrayTpConnection.
		return getTpConnectionsOfEcuInstanceGeneric(ecuInst, sysCfg,
				FrTpAdapter.INSTANCE);
	}

	public static LinkedHashSet<IFlexrayArTpConnection> getFrArTpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg) {
		// ArTp connections, gathered through the channels of each ArTp config.
		return getTpConnectionsOfEcuInstanceGeneric(ecuInst, sysCfg,
				FrArTpAdapter.INSTANCE);
	}

	public static LinkedHashSet<IJ1939TpConnection> getJ1939TpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg) {
		// J1939 connections of the ECU, typed as IJ1939TpConnection.
		return getTpConnectionsOfEcuInstanceGeneric(ecuInst, sysCfg,
				J1939TpAdapter.INSTANCE);
	}

	public static LinkedHashSet<ILinTpConnection> getLinTpConnectionsOfEcuInstance(
			IEcuInstance ecuInst, ISystem sysCfg) {
		// LIN connections of the ECU, typed as ILinTpConnection.
		return getTpConnectionsOfEcuInstanceGeneric(ecuInst, sysCfg,
				LinTpAdapter.INSTANCE);
	}

	public static LinkedHashSet<ILinTpNode> getLinTpNodesOfEcuInstance(
			IEcuInstance ecu, ISystem sys) {
		// Unions the LIN nodes owned by the ECU across all LIN configs of the system, preserving
		// first-seen order.
		LinkedHashSet<ILinTpNode> ret = new LinkedHashSet<ILinTpNode>();
		for (ITpConfig tpConfig : getFilteredTpConfigsOfSystem(sys,
				LinTpAdapter.INSTANCE.getTpConfigSubClassFilter())) {
			LinkedHashSet<ILinTpNode> linTpNodesOfEcuAndConfig = getLinTpNodesOfTpConfigAndEcuInstance(
					ecu, tpConfig);
			ret.addAll(linTpNodesOfEcuAndConfig);
		}
		return ret;
	}

	public static LinkedHashSet<ILinTpNode> getLinTpNodesOfTpConfigAndEcuInstance(
			IEcuInstance ecu, ITpConfig tpConfig) {
		// tpConfig must be a LIN config, because the LIN adapter casts it; any other config type
		// throws ClassCastException.
		LinkedHashSet<ILinTpNode> linTpNodes = new LinkedHashSet<ILinTpNode>();
		Collection<? extends ICommunicationConnector> connsOfEcu = TopologyCollector
				.getCommunicationConnectorsOfECUInstance(ecu);

		for (IEntity tpNodeOfTpConfigAndEcu : getTpNodesOfTpConfigAndEcu(
				tpConfig, LinTpAdapter.INSTANCE, connsOfEcu)) {
			linTpNodes.add((ILinTpNode) tpNodeOfTpConfigAndEcu);
		}
		return linTpNodes;
	}

	/**
	 * Collects the multicast address of given TP connection
	 * 
	 * @param tpConn
	 * @return the multicast address, or null if none is available
	 */
	public static Long getMulticastTpAddressValue(ITpConnection tpConn) {
		// The adapter is resolved from the connection's own type, and null is returned when no
		// adapter matches.
		ITpAdapter adapter = getAdapter(tpConn);
		return adapter != null ? adapter
				.getMulticastAddressOfTpConnection(tpConn) : null;
	}

	/**
	 * Collects the TP address of given TP node
	 * 
	 * @param e
	 * @return the TP address, or null if none is available
	 */
	public static Long getTpAddressOfNode(IEntity e) {
		// getAdapter also resolves connection types, so e must be a TP node for the adapter's cast
		// to a node interface to succeed.
		ITpAdapter adapter = getAdapter(e);
		return adapter != null ? adapter.getTpAddressOfNode(e) : null;
	}
}
