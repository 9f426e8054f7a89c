/*
 * Collects the partial-networking (PN) data that one ECU instance of a system model needs for
 * transformation. The constructor does all the work once: it reads the ECU's PDU triggerings, maps
 * each relevant PNC mapping to its PDUs, gathers the channels each mapping reaches, and builds
 * channel handles from these; the query methods only read the stored results. The channel handle
 * types give CAN, FlexRay and UdpNm channels one interface, so callers can build ERA PDU, channel
 * and dummy IRA signal names the same way for each bus. Static helpers write PNC vector values,
 * wake-up positions and filter mask bytes into a DCtxt, and report undefined source values through
 * an APIOperationStatus instead.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComMModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ComInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystemMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdurIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.PncGatewayTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMappingIdent;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides helper methods to extract info about the PN properties of an
 * {@link IEcuInstance}.
 */
public class PncHelper {
	/**
	 * Fixed EIRA PDU names, one per bus Nm type; unlike ERA PDU names they carry no per-channel
	 * prefix.
	 */
	public static final String EIRA_PDU_CANNM_NAME = "CanNmPnEiraRxNSdu";
	public static final String EIRA_PDU_FRNM_NAME = "FlexRayNmPnEiraRxNSdu";
	public static final String EIRA_PDU_UDPNM_NAME = "UdpNmPnEiraRxNSdu";
	/**
	 * Appended to a mangled Nm cluster or VLAN name by the getEraPduName implementations, so each
	 * PN channel gets its own ERA PDU name.
	 */
	private static final String ERA_PDU_SUFFIX = "NmPnEraRxNSdu";
	/**
	 * Appended to the mangled name of a handle's ComM channel entity to form that channel's dummy
	 * IRA signal name.
	 */
	private static final String IRA_SIGNAL_SUFFIX = "NmPnIraTxNSdu";

	/**
	 * Prefix for the names of the switch port groups of a PNC.
	 */
	private static final String PREFIX_PNC_SW_PORT_GRP = "PNCSwtPortGrp_";

	/**
	 * General handle for an ECU's PNC-activated Nm Clusters. These handles
	 * remove the differences in managing CAN, FlexRay and Ethernet PNC (UdpNm)
	 * channels.
	 */
	public abstract static class AbstractPNCChannelHandle {
		/**
		 * Nm cluster the handle was built for; getPNCChannelHandleForNmCluster matches handles by
		 * the identity of this reference.
		 */
		private final INmCluster m_nmCluster;

		public AbstractPNCChannelHandle(INmCluster nmCluster) {
			super();
			m_nmCluster = nmCluster;
		}

		/**
		 * @return the nmCluster
		 */
		public INmCluster getNmCluster() {
			return m_nmCluster;
		}

		/**
		 * Whether this channel's connectors for the current ECU instance receive
		 * ERA PDUs, i.e. when they are of type {@link PncGatewayTypeEnum#ACTIVE ACTIVE}
		 * or {@link PncGatewayTypeEnum#PASSIVE PASSIVE}.
		 */
		public boolean isEcuReceivingEraPDUs() {
			// True when the filter keeps at least one of the handle's connectors, that is, one
			// whose PNC gateway type is ACTIVE or PASSIVE; a handle with no connectors gives
			// false.
			return 0 < AbstractInstanceFilter
					.apply(new AbstractInstanceFilter<ICommunicationConnector>() {

						@Override
						public boolean retainInst(ICommunicationConnector inst) {
							final PncGatewayTypeEnum pncGWType = inst.getPncGatewayType();
							return PncGatewayTypeEnum.ACTIVE == pncGWType
									|| PncGatewayTypeEnum.PASSIVE == pncGWType;
						}
					}, getCommConnectors()).size();
		}

		/**
		 * @param nm
		 *            name mangler to use.
		 * @return name of the dummy IRA signal which this channel brings into the
		 *         transformed NmIRA PDU.
		 */
		public String getDummyIraSignalName(INameMangler nm) {
			// The name depends only on the ComM channel entity, so handles sharing that entity
			// produce the same dummy name; for example, an entity mangled to X gives
			// XNmPnIraTxNSdu.
			final StringBuilder sb = new StringBuilder();
			sb.append(nm.getMangledName(getComMChannelEntity()))
					.append(IRA_SIGNAL_SUFFIX);
			return sb.toString();
		}

		/**
		 * @param inst
		 * @return whether the given {@link AbstractPduInstance} belongs to this
		 *         channel.
		 */
		public abstract boolean belongsToChannel(AbstractPduInstance inst);

		/**
		 * @param nm
		 * @return name of the PN channel (ComMChannel entity, Nm Cluster or
		 *         Ethernet Physical Channel).
		 */
		public abstract String getPNCChannelName(INameMangler nm);

		/**
		 * @param nm
		 * @return name of the corresponding ERA PDU.
		 */
		public abstract String getEraPduName(INameMangler nm);

		/**
		 * @return the ComM channel entity which physically represents the channel.
		 */
		public abstract IEntity getComMChannelEntity();

		/**
		 * @return the communication connectors of this handle's PN channel relevant
		 *         to the current ECU instance.
		 */
		protected abstract Set<ICommunicationConnector> getCommConnectors();
	}

	/**
	 * Handle for an Nm cluster that is not UdpNm: its ComM channel entity is the Nm cluster's
	 * communication cluster, and its ERA PDU and channel names come from the mangled Nm cluster
	 * name.
	 */
	public static class PNCChannelHandle extends AbstractPNCChannelHandle {
		/**
		 * Connectors of the ECU that also lie on a physical channel of this cluster; fixed at
		 * construction.
		 */
		private final Set<ICommunicationConnector> m_commConnsOfEcuAndPNCChn;

		/**
		 * C'tor.
		 * 
		 * @param nmCluster
		 * @param commConnsOfEcu
		 */
		public PNCChannelHandle(INmCluster nmCluster,
				Set<ICommunicationConnector> commConnsOfEcu) {
			super(nmCluster);
			// Works on a copy, so the ECU connector set passed in is left unchanged and can be
			// shared by all handles.
			m_commConnsOfEcuAndPNCChn = new LinkedHashSet<ICommunicationConnector>(
					commConnsOfEcu);
			m_commConnsOfEcuAndPNCChn.retainAll(getCommConnectorsOfPNCChn());
		}

		@Override
		public String getEraPduName(INameMangler nm) {
			final String mangledNmClusterName = nm.getMangledName(getNmCluster());
			return mangledNmClusterName + ERA_PDU_SUFFIX;
		}

		/**
		 * Union of connectors over every physical channel of the communication cluster; when the
		 * Nm cluster has no communication cluster the set is empty, and the handle then keeps no
		 * connectors.
		 */
		private Set<ICommunicationConnector> getCommConnectorsOfPNCChn() {
			final LinkedHashSet<ICommunicationConnector> ret = new LinkedHashSet<>();
			final ICommunicationCluster clst = getNmCluster()
					.getCommunicationCluster();
			if (null != clst) {
				for (IPhysicalChannel chn : SystemModelAdaptor
						.getPhysChannelsOfCluster(clst)) {
					ret.addAll(SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn));
				}
			}
			return ret;
		}

		@Override
		public String getPNCChannelName(INameMangler nm) {
			return nm.getMangledName(getNmCluster());
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectors() {
			return m_commConnsOfEcuAndPNCChn;
		}

		@Override
		public IEntity getComMChannelEntity() {
			return getNmCluster().getCommunicationCluster();
		}

		@Override
		public boolean belongsToChannel(AbstractPduInstance inst) {
			// Compared by reference, so a PDU instance belongs here only when it carries the very
			// cluster object this handle returns.
			return inst.getCommunicationCluster() == getComMChannelEntity();
		}

	}

	/**
	 * Handle for one VLAN of a UdpNm cluster; one UdpNm cluster can produce several such handles,
	 * and names and the ComM channel entity come from the VLAN rather than from the Nm cluster.
	 */
	public static class EthernetPNCChannelHandle extends AbstractPNCChannelHandle {
		private final Set<ICommunicationConnector> m_commConnsOfEcuAndPNCChn;
		/**
		 * Compared by reference in belongsToChannel and in getPNCChannelHandleForEthernetPhysChn.
		 */
		private IEthernetPhysicalChannel m_ethPhysChn;

		/**
		 * C'tor.
		 * 
		 * @param nmCluster
		 * @param ethPhysChn
		 * @param commConnsOfEcu
		 */
		public EthernetPNCChannelHandle(INmCluster nmCluster,
				IEthernetPhysicalChannel ethPhysChn,
				Set<ICommunicationConnector> commConnsOfEcu) {
			super(nmCluster);
			// Must be set before the connector filtering below, because getCommConnectorsOfPNCChn
			// reads this field.
			m_ethPhysChn = ethPhysChn;
			m_commConnsOfEcuAndPNCChn = new LinkedHashSet<ICommunicationConnector>(
					commConnsOfEcu);
			m_commConnsOfEcuAndPNCChn.retainAll(getCommConnectorsOfPNCChn());
		}

		/**
		 * @return the phys channel (VLAN) of this handle.
		 */
		public IEthernetPhysicalChannel getEthernetPhysicalChannel() {
			return m_ethPhysChn;
		}

		@Override
		public String getEraPduName(INameMangler nm) {
			final String mangledEthPhysChnName = nm.getMangledName(m_ethPhysChn);
			return mangledEthPhysChnName + ERA_PDU_SUFFIX;
		}

		/**
		 * Only connectors on this single VLAN count, not those of the rest of the Ethernet
		 * cluster.
		 */
		private Set<ICommunicationConnector> getCommConnectorsOfPNCChn() {
			return new LinkedHashSet<ICommunicationConnector>(
					SystemModelAdaptor.getCommConnectorsOfPhysChannel(m_ethPhysChn));
		}

		@Override
		public String getPNCChannelName(INameMangler nm) {
			return nm.getMangledName(m_ethPhysChn);
		}

		@Override
		public Set<ICommunicationConnector> getCommConnectors() {
			return m_commConnsOfEcuAndPNCChn;
		}

		@Override
		public IEntity getComMChannelEntity() {
			return m_ethPhysChn;
		}

		@Override
		public boolean belongsToChannel(AbstractPduInstance inst) {
			// Matches on the PDU instance's physical channel rather than its cluster, so PDUs on
			// other VLANs of the same cluster do not belong to this handle.
			return inst.getPhysicalChannel() == getComMChannelEntity();
		}
	}

	/**
	 * Packing byte orders that sigInstBearsPncVector accepts for a signal carrying the PNC vector.
	 */
	private static final Set<ByteOrderEnum> PNC_SIGNAL_ENUMS = setupPNCSignalEnumSet();

	private static Set<ByteOrderEnum> setupPNCSignalEnumSet() {
		Set<ByteOrderEnum> ret = new LinkedHashSet<ByteOrderEnum>();
		ret.add(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST);
		ret.add(ByteOrderEnum.OPAQUE);
		return ret;
	}

	/**
	 * One shared instance is stored as the value for every PNC mapping that is kept only for its
	 * directly mapped channels and has no PDUs of the ECU.
	 */
	private static final LinkedHashSet<IISignalIPdu> EMPTY_SIGNAL_PDU_SET = new LinkedHashSet<IISignalIPdu>();

	/**
	 * PNC vector offset in bytes, as used by the byte shifts and boundary checks below; null when
	 * the system marks it invalid.
	 */
	private final Long m_pncVectorOffset;

	/**
	 * PNC vector length in bytes, or null when the system marks it invalid.
	 */
	private final Long m_pncVectorLength;

	private final IEcuInstance m_ecu;

	/**
	 * PDU triggerings of this ECU, used to keep only those PduR routing group PDUs that the ECU
	 * itself triggers.
	 */
	private final Collection<IPduTriggering> m_pdutriggeringsOfEcuInstance;

	/**
	 * Handles of PN-enabled channels in Nm cluster iteration order; every first-match lookup below
	 * returns the earliest matching handle.
	 */
	private final LinkedHashSet<AbstractPNCChannelHandle> m_pncChannelHandles;

	/**
	 * Each PNC mapping relevant to this ECU, mapped to those of its PDUs that are also in the
	 * ECU's own I-signal I-PDU groups; an empty set marks a mapping kept only for its mapped
	 * channels.
	 */
	private final LinkedHashMap<IPncMapping, LinkedHashSet<IISignalIPdu>> m_pncMappingToPdusMap;

	private final ComDataTypeHelper.ISwDataDefPropsHelper m_swDataDefPropsHelper;

	public PncHelper(ISystem sys, IEcuInstance ecu) {
		m_ecu = ecu;

		// Must be filled before getPncToSignalPduMappings runs, because its fallback path calls
		// getMappedComMChnsOfPncMappingOfEcu, which reads this collection and m_ecu.
		m_pdutriggeringsOfEcuInstance = Collector
				.getIPduTriggeringsOfECUInstance(ecu, sys);

		final Set<IPncMapping> pncMappings = getPncMappingsOfSystem(sys);
		m_pncMappingToPdusMap = getPncToSignalPduMappings(pncMappings, ecu);
		final LinkedHashSet<IEntity> pncMappedEthPhysChnsAndClusters = collectPNCMappedEthPhysChannelsAndClustersConnectedToEcu(
				pncMappings);
		// Depends on m_pncMappingToPdusMap having been filled above, since getPncRelevantPdus
		// reads it.
		m_pncChannelHandles = collectPncEnabledNmClusters(sys, ecu,
				getPncRelevantPdus(), pncMappedEthPhysChnsAndClusters);
		// An invalid length or offset is stored as null, and later exports and checks treat null
		// as undefined.
		m_pncVectorLength = sys.isPncVectorLengthValid()
				? Long.valueOf(sys.getPncVectorLength()) : null;
		m_pncVectorOffset = sys.isPncVectorOffsetValid()
				? Long.valueOf(sys.getPncVectorOffset()) : null;

		m_swDataDefPropsHelper = new ComDataTypeHelper.SwDataDefPropsHelper(sys);
	}

	/**
	 * Returns a fresh copy on each call, so callers may change the result without touching shared
	 * state.
	 */
	private LinkedHashSet<ICommunicationConnector> getCommConnectorsOfEcu() {
		final LinkedHashSet<ICommunicationConnector> commConnectors = new LinkedHashSet<ICommunicationConnector>(
				TopologyCollector.getCommunicationConnectorsOfECUInstance(m_ecu));
		return commConnectors;
	}

	/**
	 * Gathers the PNC mappings of every system mapping, dropping duplicates and keeping first-seen
	 * order.
	 */
	private Set<IPncMapping> getPncMappingsOfSystem(ISystem sys) {
		final Set<IPncMapping> ret = new LinkedHashSet<IPncMapping>();
		for (ISystemMapping mapping : sys.getMappings().values()) {
			ret.addAll(mapping.getPncMappings());
		}
		return ret;
	}

	/**
	 * Union, over all PNC mappings, of the ComM channels each one reaches directly (through
	 * physical channels or PduR groups) that connect to this ECU; a member of this set enables a
	 * handle even without PNC-relevant PDUs.
	 */
	private LinkedHashSet<IEntity> collectPNCMappedEthPhysChannelsAndClustersConnectedToEcu(
			Set<IPncMapping> pncMappings) {
		final LinkedHashSet<IEntity> ret = new LinkedHashSet<IEntity>();
		for (IPncMapping pncMapping : pncMappings) {
			ret.addAll(getMappedComMChnsOfPncMappingOfEcu(pncMapping));
		}
		return ret;
	}

	/**
	 * Looks at each Nm cluster of the ECU across all bus types that has a communication cluster. A
	 * UdpNm cluster gives one Ethernet handle per VLAN that is directly PNC-mapped or carries a
	 * PNC-relevant PDU. Any other cluster gives one handle when its communication cluster is
	 * directly mapped or the ECU has a PNC-relevant PDU on it. Nm clusters without a communication
	 * cluster are skipped.
	 */
	private LinkedHashSet<AbstractPNCChannelHandle> collectPncEnabledNmClusters(
			ISystem sys, IEcuInstance ecu, LinkedHashSet<IISignalIPdu> pncRelevantPdus,
			LinkedHashSet<IEntity> pncMappedEthPhysChnsAndClusters) {
		final LinkedHashSet<AbstractPNCChannelHandle> ret = new LinkedHashSet<AbstractPNCChannelHandle>();
		final Set<INmCluster> nmClusters = NmInfoCollector
				.getNmClustersAndNodesOfEcuInstance(ecu, sys,
						NmInfoCollector.ALL_BUS_TYPES)
				.keySet();

		final LinkedHashSet<ICommunicationConnector> commConnectorsOfEcu = getCommConnectorsOfEcu();

		for (INmCluster nmCluster : nmClusters) {
			final ICommunicationCluster clst = NmInfoCollector
					.getCommunicationClusterOfNmCluster(nmCluster);
			if (null != clst) {
				if (nmCluster instanceof IUdpNmCluster) {
					for (IEthernetPhysicalChannel chn : NmInfoCollector
							.getVLANsOfUdpNmCluster((IUdpNmCluster) nmCluster)) {
						// The mapped set can hold VLANs as well as clusters, so the VLAN itself is
						// looked up here, while the other branch looks up the communication
						// cluster.
						if (pncMappedEthPhysChnsAndClusters.contains(chn)
								|| isVLANProcessingPNCRelevantPdus(chn, pncRelevantPdus)) {
							ret.add(new EthernetPNCChannelHandle(nmCluster, chn,
									commConnectorsOfEcu));
						}
					}
				} else {
					if (pncMappedEthPhysChnsAndClusters.contains(clst)
							|| isClusterProcessingPNCRelevantPdus(ecu, clst,
									pncRelevantPdus)) {

						ret.add(new PNCChannelHandle(nmCluster, commConnectorsOfEcu));
					}
				}
			}
		}
		return ret;
	}

	private boolean isVLANProcessingPNCRelevantPdus(IEthernetPhysicalChannel vlan,
			Set<IISignalIPdu> pncRelevantPdus) {
		// True when the VLAN carries at least one PNC-relevant PDU; all PDUs of the channel are
		// considered, not only the ECU's own.
		final Set<IPdu> pdusOfEthChn = GenericCollector.getPdusOfPhysicalChannel(vlan);
		pdusOfEthChn.retainAll(pncRelevantPdus);
		return !pdusOfEthChn.isEmpty();
	}

	/**
	 * Unlike the VLAN check, this one is limited to the PDUs this ECU has on the cluster.
	 */
	private boolean isClusterProcessingPNCRelevantPdus(IEcuInstance ecu,
			ICommunicationCluster clst, Set<IISignalIPdu> pncRelevantPdus) {
		final Set<IPdu> pdusOfCluster = GenericCollector
				.getPdusOfEcuInstanceAndCluster(ecu, clst);
		pdusOfCluster.retainAll(pncRelevantPdus);
		return !pdusOfCluster.isEmpty();
	}

	/**
	 * Collects the valid wake-up data masks of all CAN connectors of the ECU, whether or not their
	 * channel is PN-enabled, in the list form that getPnFilterMaskByte takes.
	 */
	public LinkedList<BigInteger> getCanWakeupDataMaskValues() {
		final LinkedList<BigInteger> ret = new LinkedList<BigInteger>();
		for (ICommunicationConnector conn : getCommConnectorsOfEcu()) {
			if (conn instanceof ICanCommunicationConnector) {
				final ICanCommunicationConnector canConn = (ICanCommunicationConnector) conn;
				if (canConn.isPncWakeupDataMaskValid()) {
					ret.add(canConn.getPncWakeupDataMask());
				}
			}
		}
		return ret;
	}

	/**
	 * Same scheme as the CAN variant, using the filter data masks of the ECU's FlexRay connectors.
	 */
	public LinkedList<BigInteger> getFlexRayFilterDataMaskValues() {
		final LinkedList<BigInteger> ret = new LinkedList<BigInteger>();
		for (ICommunicationConnector conn : getCommConnectorsOfEcu()) {
			if (conn instanceof IFlexrayCommunicationConnector) {
				final IFlexrayCommunicationConnector frConn = (IFlexrayCommunicationConnector) conn;
				if (frConn.isPncFilterDataMaskValid()) {
					ret.add(frConn.getPncFilterDataMask());
				}
			}
		}
		return ret;
	}

	/**
	 * Same scheme as the CAN variant, using the filter data masks of the ECU's Ethernet
	 * connectors.
	 */
	public LinkedList<BigInteger> getEthernetFilterDataMaskValues() {
		final LinkedList<BigInteger> ret = new LinkedList<BigInteger>();
		for (ICommunicationConnector conn : getCommConnectorsOfEcu()) {
			if (conn instanceof IEthernetCommunicationConnector) {
				final IEthernetCommunicationConnector ethConn = (IEthernetCommunicationConnector) conn;
				if (ethConn.isPncFilterDataMaskValid()) {
					ret.add(ethConn.getPncFilterDataMask());
				}
			}
		}
		return ret;
	}

	/**
	 * ORs all masks together, shifts the result right by the vector offset in bytes, then takes
	 * the next length bytes, least significant first. Example: masks 0x0F00 and 0x3000 with offset
	 * 1 and length 2 give 0x3F00, shifted to 0x3F, so the array is {0x3F, 0x00}. Returns null when
	 * the offset or length is undefined or the list is empty.
	 */
	public int[] getPnFilterMaskByte(LinkedList<BigInteger> wakeupDataMaskValues) {

		if (m_pncVectorOffset != null && m_pncVectorLength != null
				&& !wakeupDataMaskValues.isEmpty()) {

			BigInteger pncFilterMaskByte = BigInteger.valueOf(0);
			for (BigInteger wakeupDataMask : wakeupDataMaskValues) {
				pncFilterMaskByte = pncFilterMaskByte.or(wakeupDataMask);
			}

			pncFilterMaskByte =
					pncFilterMaskByte.shiftRight((m_pncVectorOffset.intValue()) * 8);

			int[] byteArray = new int[m_pncVectorLength.intValue()];

			for (int i = 0; i < m_pncVectorLength.intValue(); i++) {
				// Index 0 holds the byte at the vector offset; bytes beyond the width of the
				// combined mask come out as 0.
				byteArray[i] = pncFilterMaskByte.shiftRight(i * 8)
						.and(BigInteger.valueOf(0xFF)).intValue();
			}

			return byteArray;

		}
		return null;
	}

	/**
	 * Adds a list container named by the prefix plus PnFilterMaskByte, with one container per
	 * array element holding its index and value, so entry i records byte i of the vector. The
	 * array must not be null, so the null result of getPnFilterMaskByte has to be checked before
	 * calling.
	 */
	public void exportFilterMaskByte(DCtxt pnInfo, String moduleParamPrefix,
			int[] pnFilterMaskByte) {

		DCtxt filterMaskByteList = pnInfo.ctr
				.nsAddCtrLst(moduleParamPrefix + "PnFilterMaskByte");

		for (int i = 0; i < pnFilterMaskByte.length; i++) {
			DCtxt filterMaskByteCtr = filterMaskByteList.ctr.nsAddCtr(
					"IDENTIFIABLE",
					moduleParamPrefix + "PnFilterMaskByte_" + i);

			filterMaskByteCtr.var.nsAddInt("INTEGER",
					moduleParamPrefix + "PnFilterMaskByteIndex", i);

			filterMaskByteCtr.var.nsAddInt("INTEGER",
					moduleParamPrefix + "PnFilterMaskByteValue", pnFilterMaskByte[i]);

		}

	}

	/**
	 * A mapping is kept with those PDUs of its PDU groups that also occur in the ECU's I-signal
	 * I-PDU groups. Example: mapping PDUs {A, B} and ECU PDUs {B, C} give {B}. With no common PDU,
	 * the mapping is still kept with the empty set when it reaches some ComM channel of this ECU
	 * directly; otherwise it is dropped.
	 */
	private LinkedHashMap<IPncMapping, LinkedHashSet<IISignalIPdu>> getPncToSignalPduMappings(
			Set<IPncMapping> pncMappings, IEcuInstance ecu) {
		final LinkedHashMap<IPncMapping, LinkedHashSet<IISignalIPdu>> pncRelevantMappings2pdus = new LinkedHashMap<IPncMapping, LinkedHashSet<IISignalIPdu>>();
		final LinkedHashSet<IISignalIPdu> pdusOfPDUGroupsOfEcu = ComMChannelHelper
				.getPdusOfISignalIPduGroups(ComMChannelHelper.getEcuISignalIPduGroups(ecu));
		for (IPncMapping pncMapping : pncMappings) {
			LinkedHashSet<IISignalIPdu> pdusOfPduGroupsOfPncMappingAndEcu = ComMChannelHelper
					.getPdusOfISignalIPduGroups(getPncMappingISignalIPduGroups(pncMapping));
			pdusOfPduGroupsOfPncMappingAndEcu.retainAll(pdusOfPDUGroupsOfEcu);
			if (!pdusOfPduGroupsOfPncMappingAndEcu.isEmpty()) {
				pncRelevantMappings2pdus.put(pncMapping,
						pdusOfPduGroupsOfPncMappingAndEcu);
			} else if (!getMappedComMChnsOfPncMappingOfEcu(pncMapping).isEmpty()) {
				pncRelevantMappings2pdus.put(pncMapping, EMPTY_SIGNAL_PDU_SET);
			}
		}
		return pncRelevantMappings2pdus;
	}

	/**
	 * For each top-level PNC group, adds the groups that ComInfoCollector.getPduGroupsOfPduGroup
	 * returns for it, without duplicates.
	 */
	private LinkedHashSet<IISignalIPduGroup> getPncMappingISignalIPduGroups(
			IPncMapping pncMapping) {
		final LinkedHashSet<IISignalIPduGroup> ret = new LinkedHashSet<IISignalIPduGroup>();
		for (IISignalIPduGroup topLevelPncPduGroup : pncMapping.getPncGroups()) {
			ret.addAll(ComInfoCollector.getPduGroupsOfPduGroup(topLevelPncPduGroup));
		}
		return ret;
	}

	/**
	 * Union of all PDU sets in the map; mappings kept only for their channels add nothing here.
	 */
	private LinkedHashSet<IISignalIPdu> getPncRelevantPdus() {
		final LinkedHashSet<IISignalIPdu> pncRelevantPdus = new LinkedHashSet<IISignalIPdu>();
		for (LinkedHashSet<IISignalIPdu> pdusOfPncMapping : m_pncMappingToPdusMap
				.values()) {
			pncRelevantPdus.addAll(pdusOfPncMapping);
		}
		return pncRelevantPdus;
	}

	/**
	 * @return {@link IPncMapping}s relevant to this ECU instance.
	 */
	public Set<IPncMapping> getPncMappingsOfEcu() {
		// Returns the map's live key set view, not a copy, so removing from it would also remove
		// map entries.
		return m_pncMappingToPdusMap.keySet();
	}

	/**
	 * @return the handles of the PN-activated channels of this
	 *         {@link PncHelper}'s ECU instance.
	 */
	public LinkedHashSet<AbstractPNCChannelHandle> getPncChannelHandles() {
		// Returns the internal set itself.
		return m_pncChannelHandles;
	}

	public Long getPNCVectorOffset() {
		return m_pncVectorOffset;
	}

	public Long getPNCVectorLength() {
		return m_pncVectorLength;
	}

	/**
	 * True as soon as the Nm cluster of any handle has a runtime class assignable to the given
	 * type; false when there are no handles.
	 */
	private boolean isPNCEnabledNmClusterPresent(Class<? extends IEntity> clazz) {
		for (AbstractPNCChannelHandle pncChnHnd : m_pncChannelHandles) {
			if (clazz.isAssignableFrom(pncChnHnd.getNmCluster().getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by reference; for a UdpNm cluster with several VLAN handles only the first is
	 * returned, so getPNCChannelHandleForEthernetPhysChn is the lookup for a given VLAN.
	 */
	private AbstractPNCChannelHandle getPNCChannelHandleForNmCluster(
			INmCluster nmClst) {
		AbstractPNCChannelHandle ret = null;
		for (AbstractPNCChannelHandle hnd : m_pncChannelHandles) {
			if (hnd.getNmCluster() == nmClst) {
				ret = hnd;
				break;
			}
		}
		return ret;
	}

	/**
	 * @param canNmClst
	 * @return the {@link AbstractPNCChannelHandle "PN channel handle" (PNChnHnd)}
	 *         constructed for the given {@link ICanNmCluster}, or {@code null} if
	 *         the given {@link ICanNmCluster} is not PN-activated.
	 */
	public AbstractPNCChannelHandle getPNCChannelHandleForCanNmCluster(
			ICanNmCluster canNmClst) {
		return getPNCChannelHandleForNmCluster(canNmClst);
	}

	/**
	 * @param frNmClst
	 * @return the {@link AbstractPNCChannelHandle "PN channel handle" (PNChnHnd)}
	 *         constructed for the given {@link IFlexrayNmCluster}, or {@code null}
	 *         if the given {@link IFlexrayNmCluster} is not PN-activated.
	 */
	public AbstractPNCChannelHandle getPNCChannelHandleForFlexRayNmCluster(
			IFlexrayNmCluster frNmClst) {
		return getPNCChannelHandleForNmCluster(frNmClst);
	}

	/**
	 * @param ethPhysChn
	 * @return the "PNChnHnd" constructed for the given {@link IEthernetPhysicalChannel},
	 *         or {@code null} if the given {@link IEthernetPhysicalChannel} is not
	 *         PN-activated.
	 */
	public AbstractPNCChannelHandle getPNCChannelHandleForEthernetPhysChn(
			IEthernetPhysicalChannel ethPhysChn) {
		// Searches only Ethernet handles and matches their VLAN by reference; null when no handle
		// exists for that VLAN.
		AbstractPNCChannelHandle ret = null;
		for (AbstractPNCChannelHandle hnd : m_pncChannelHandles) {
			if (hnd instanceof EthernetPNCChannelHandle) {
				final EthernetPNCChannelHandle ethPNCChnHnd = (EthernetPNCChannelHandle) hnd;
				if (ethPNCChnHnd.getEthernetPhysicalChannel() == ethPhysChn) {
					ret = hnd;
					break;
				}
			}
		}
		return ret;
	}

	public boolean isPncEnabledCanNmClusterPresent() {
		return isPNCEnabledNmClusterPresent(ICanNmCluster.class);
	}

	public boolean isPncEnabledFrNmClusterPresent() {
		return isPNCEnabledNmClusterPresent(IFlexrayNmCluster.class);
	}

	public boolean isPncEnabledUdpNmClusterPresent() {
		return isPNCEnabledNmClusterPresent(IUdpNmCluster.class);
	}

	/**
	 * Writes the value as an integer parameter. When the value is null because the system leaves
	 * it undefined, nothing is written and a status naming the parameter, the container path and
	 * the system parameter is added instead.
	 */
	public static void exportPncVectorParam(String configParamName,
			String systemParamName, DCtxt pnInfo, Long valueToSet,
			APIOperationStatus status) {
		if (null == valueToSet) {
			status.addStatus(CommonModelTransformerOperationStatus
					.COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL(
							configParamName, pnInfo.getPath(), systemParamName,
							"System"));
		} else {
			pnInfo.var.nsAddInt("INTEGER", configParamName,
					valueToSet);
		}
	}

	/**
	 * Splits the car wake-up bit index into a bit within a byte and a byte index. Example: nmCWUBP
	 * 19 gives bit position 3 and byte position 2. When the position is invalid, neither parameter
	 * is written and each gets a not-set status.
	 */
	public static void exportCarWakeUpPositions(DCtxt parentContainer,
			boolean wakeUpBitPosValid, long nmCWUBP, String moduleParamPrefix,
			APIOperationStatus status) {
		if (wakeUpBitPosValid) {
			parentContainer.var.nsAddInt("INTEGER",
					moduleParamPrefix + "CarWakeUpBitPosition", nmCWUBP % 8);
			parentContainer.var.nsAddInt("INTEGER",
					moduleParamPrefix + "CarWakeUpBytePosition", nmCWUBP / 8);
		} else {
			status.addStatus(CommonModelTransformerOperationStatus
					.COULD_NOT_SET_PARAMETER(
							moduleParamPrefix + "CarWakeUpBitPosition",
							parentContainer.getPath()));
			status.addStatus(CommonModelTransformerOperationStatus
					.COULD_NOT_SET_PARAMETER(
							moduleParamPrefix + "CarWakeUpBytePosition",
							parentContainer.getPath()));
		}
	}

	/**
	 * Builds one 00 per vector byte, separated by spaces; for example, length 3 gives "00 00 00".
	 * Any length of 1 or less gives a single 00, and the length must not be null.
	 */
	public static String getPncSignalInitValue(Long pncVectorLength) {
		String ret = "00";
		for (int i = 0; i < pncVectorLength - 1; i++) {
			ret = ret + " 00";
		}
		return ret;
	}

	/**
	 * @param sigInst
	 * @param addInstanceSuffix
	 * @param status
	 * @return whether the signal instance bears the PN information, i.e. it holds
	 *         the whole PN vector.
	 */
	public boolean sigInstBearsPncVector(SignalInstance sigInst,
			boolean addInstanceSuffix, APIOperationStatus status) {
		// Stays false unless every check below passes; a missing signal, offset or length means
		// the signal cannot bear the vector.
		boolean bearsPncVector = false;
		final IISignalToIPduMapping sig2PduMapping = sigInst
				.getISignalToIPdumapping();
		final IISignal sig = sig2PduMapping.getISignal();

		final Long pncVectorOffset = getPNCVectorOffset();
		final Long pncVectorLength = getPNCVectorLength();

		if (null != sig && null != pncVectorOffset && null != pncVectorLength) {
			// Any issues found while resolving the Com signal type are added to the status passed
			// in.
			final String sigType = ComDataTypeHelper.getComSignalType(sig,
					m_swDataDefPropsHelper, status);

			// => only UINT8_N signals with OPAQUE or MOSTSIGNIFICANTBYTELAST byte order
			// => signal start position on byte boundary indicated by PncVectorOffset
			// => signal length >= PncVectorLength
			if ("UINT8_N".equals(sigType)
					&& PNC_SIGNAL_ENUMS.contains(sig2PduMapping.getPackingByteOrder())
					&& sig2PduMapping.isStartPositionValid()
					&& sig2PduMapping.getStartPosition() % 8 == 0
					&& ComInfoCollectorGeneric.calcBytesFromBits(
							sig2PduMapping.getStartPosition()) == pncVectorOffset
									.longValue()) {
				// An undefined signal length leaves the result false even when the type, byte
				// order and start position match.
				final Long signalLength = ComInfoCollector.getSignalLength(sig);
				if (null != signalLength) {
					final long sigByteLength = ComInfoCollectorGeneric
							.calcBytesFromBits(signalLength);
					if (sigByteLength >= pncVectorLength) {
						// A signal longer than the vector still qualifies but adds a status naming
						// the instance; a shorter one does not qualify. Example: with length 4, a
						// 6-byte signal qualifies with a status, and a 3-byte one fails.
						if (sigByteLength > pncVectorLength) {
							status.addStatus(ComMModelTransformerOperationStatus
									.COM_SIGNAL_LENGTH_GREATER_THAN_PNC_VECTOR_LENGTH(
											sigInst.getInstanceName(addInstanceSuffix),
											pncVectorLength));
						}
						bearsPncVector = true;
					}
				}
			}
		}

		return bearsPncVector;
	}

	/**
	 * First handle, in handle order, whose belongsToChannel accepts the instance; null when none
	 * does.
	 */
	private AbstractPNCChannelHandle getPNCChannelHandle(AbstractPduInstance inst) {
		AbstractPNCChannelHandle ret = null;
		for (AbstractPNCChannelHandle pncChannelHandle : m_pncChannelHandles) {
			if (pncChannelHandle.belongsToChannel(inst)) {
				ret = pncChannelHandle;
				break;
			}
		}
		return ret;
	}

	/**
	 * @param inst
	 * @return whether the given {@link AbstractPduInstance} requires a transformed
	 *         representation of {@link NmUserDataPduInstance} due to one of the PN
	 *         communication channels brought into ECU configuration.
	 */
	public boolean isNmUserDataPduInstRequiredForPNCOnPduInstChannel(
			AbstractPduInstance inst) {
		// Needs both a PN channel handle for the instance's channel and the OUT direction, so
		// received PDUs never qualify.
		return null != getPNCChannelHandle(inst)
				&& inst.getDirection() == CommunicationDirectionType.OUT;
	}

	/**
	 * @param inst
	 * @return whether the given {@link AbstractPduInstance} shall contain the IRA
	 *         signal.
	 */
	public boolean isNmUserDataPDURequiringContainedIraSignal(
			AbstractPduInstance inst) {
		return inst instanceof NmUserDataPduInstance
				&& isNmUserDataPduInstRequiredForPNCOnPduInstChannel(inst);
	}

	/**
	 * A dummy is needed only when none of the signal instances bears the whole PNC vector, so an
	 * empty collection needs one. Statuses raised by the checks go to the object that
	 * APIOperationStatus.getOkStatus() returns, not to any status of the caller.
	 */
	private boolean isDummyTxIRASignalRequiredForPduInstance(
			Collection<SignalInstance> sigInstsOfPduInst) {
		boolean iraSigInstFound = false;

		for (SignalInstance sigInst : sigInstsOfPduInst) {
			if (sigInstBearsPncVector(sigInst, true, APIOperationStatus.getOkStatus())) {
				iraSigInstFound = true;
				break;
			}
		}
		return !iraSigInstFound;
	}

	/**
	 * @param inst
	 * @param sigInstsOfPduInst
	 * @param nm
	 * @return the name of a dummy signal to be contained in the transformed NmIRA
	 *         Pdu.
	 */
	public String getDummyIraSignalName(NmUserDataPduInstance inst,
			Collection<SignalInstance> sigInstsOfPduInst, INameMangler nm) {
		// Null when the instance is on no PN channel or when one of its signals already carries
		// the vector; otherwise the channel-specific dummy name from the handle.
		String ret = null;
		final AbstractPNCChannelHandle pncChnHnd = getPNCChannelHandle(inst);

		if (null != pncChnHnd) {
			if (isDummyTxIRASignalRequiredForPduInstance(sigInstsOfPduInst)) {
				ret = pncChnHnd.getDummyIraSignalName(nm);
			}
		}
		return ret;
	}

	/**
	 * Turns the vector's byte offset within the whole PDU into a bit offset within the user data
	 * area by first subtracting the non-user-data bytes. Example: offset 4 with 2 non-user-data
	 * bytes gives 16 bits; offset 2 gives 0. Null when either value is undefined or the vector
	 * would start inside the non-user-data area.
	 */
	public Long getTxIRASignalBitOffset(NmUserDataPduInstance txNmUserDataPdu) {
		Long ret = null;
		final Long pncVectorOffset = getPNCVectorOffset();
		final Long nonUserDataAreaBytes = txNmUserDataPdu.getNonUserDataLengthBytes();

		if (null != pncVectorOffset && null != nonUserDataAreaBytes) {
			final long signalOffsetOpaque = (pncVectorOffset - nonUserDataAreaBytes)
					* 8;
			if (signalOffsetOpaque >= 0) {
				ret = signalOffsetOpaque;
			}
		}
		return ret;
	}

	/**
	 * @param pncIdentifier
	 * @return {@code ComMPnc_[pncIdentifier]}
	 */
	public static String getPNCContainerName(long pncIdentifier) {
		final StringBuilder b = new StringBuilder("ComMPnc_");
		b.append(String.valueOf(pncIdentifier));
		return b.toString();
	}

	/**
	 * @param pncId
	 * @param pncVectorOffsetBytes
	 * @param pncVectorLengthBytes
	 * @return whether the given PNC ID lies in the PNC vector boundaries, i.e. the
	 *         bit position indicated by the ID is within the PNC vector. If the
	 *         offset is {@code null}, {@code true} is returned; if only the length
	 *         is {@code null}, the upper boundary is not checked.
	 */
	public static boolean isPNCIdWithinPNCVectorBoundaries(long pncId,
			Long pncVectorOffsetBytes, Long pncVectorLengthBytes) {
		// Bit IDs run from offset times 8 up to, but not including, (offset plus length) times 8.
		// Example: offset 2 and length 3 accept IDs 16 through 39.
		boolean ret = true;
		if (null != pncVectorOffsetBytes) {
			ret = pncVectorOffsetBytes * 8 <= pncId;
			if (null != pncVectorLengthBytes) {
				ret = ret
						&& (pncVectorOffsetBytes + pncVectorLengthBytes) * 8 > pncId;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param pdus2comMChns
	 * @param pncMapping
	 * @return the ComM channels which belong to the given PNC partition and
	 *         referenced by each of its relevant PDUs. The PDU-channel mapping is
	 *         given by the {@link Map}. In addition, the ComM channels directly
	 *         referenced by the PNC partition itself (via {@link IPhysicalChannel}
	 *         references) are also included.
	 */
	public LinkedHashSet<IEntity> getComMChnsOfPncByReferencedPdusAndPhysChannels(
			LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2comMChns,
			IPncMapping pncMapping) {
		// Starts from the channels the mapping reaches directly, then adds the channels that the
		// map gives for each of its ECU-relevant PDUs. PDUs absent from the map are skipped, and a
		// mapping not relevant to this ECU contributes only its direct channels.
		final LinkedHashSet<IEntity> comMChnsOfMapping = new LinkedHashSet<IEntity>(
				getMappedComMChnsOfPncMappingOfEcu(pncMapping));

		if (m_pncMappingToPdusMap.containsKey(pncMapping)) {
			for (IISignalIPdu pduOfRelevantPncMapping : m_pncMappingToPdusMap
					.get(pncMapping)) {
				if (pdus2comMChns.containsKey(pduOfRelevantPncMapping)) {
					comMChnsOfMapping.addAll(pdus2comMChns.get(pduOfRelevantPncMapping));
				}
			}
		}
		return comMChnsOfMapping;
	}

	/**
	 * @param pncMapping
	 * @return the ComM channels of this ECU directly mapped to the given PNC
	 *         mapping, either via its mapped physical channels, or via the PDU
	 *         triggerings of this ECU contained in its PDUR groups.
	 */
	private Collection<IEntity> getMappedComMChnsOfPncMappingOfEcu(
			IPncMapping pncMapping) {
		// Both attributes are read by name through ParameterRetrieverAR44, so either may be
		// absent, and an absent attribute adds nothing.
		Collection<IEntity> ret = new LinkedHashSet<IEntity>();
		final Optional<Set<? extends IPhysicalChannel>> optPhysChns = new ParameterRetrieverAR44<Set<? extends IPhysicalChannel>>()
				.getAttribute(pncMapping, "PhysicalChannels");
		if (optPhysChns.isPresent()) {
			// only bring channel into configuration if it connects to this ECU
			ret.addAll(ComMChannelHelper.getComMChnsOfPhysChnsOfEcu(optPhysChns.get(), m_ecu));
		}
		ret.addAll(getMappedComMChnsOfPduRRoutingGroupOfPncMapping(pncMapping));
		return ret;
	}

	private Collection<IEntity> getMappedComMChnsOfPduRRoutingGroupOfPncMapping(
			IPncMapping pncMapping) {
		// Empty when the mapping has no PduR groups, so the result then depends only on what
		// ComMChannelHelper returns for no channels.
		Set<IPhysicalChannel> physChns = Collections.emptySet();
		final Optional<Set<? extends IPdurIPduGroup>> optPduRRoutingGroups = new ParameterRetrieverAR44<Set<? extends IPdurIPduGroup>>()
				.getAttribute(pncMapping, "PncPdurGroups");
		if (optPduRRoutingGroups.isPresent()) {
			// Flattens each PduR group into its PDU triggerings, keeps those of this ECU and
			// collects their physical channels; the set drops channels reached by several
			// triggerings.
			physChns = new LinkedHashSet<IPhysicalChannel>(
					optPduRRoutingGroups.get().stream().flatMap(g -> g.getIPdus().stream())
							.filter(pt -> m_pdutriggeringsOfEcuInstance.contains(pt))
							.map(pt -> pt.getPhysicalChannel()).collect(Collectors.toList()));
		}
		return ComMChannelHelper.getComMChnsOfPhysChnsOfEcu(physChns, m_ecu);
	}

	public static Map<IPncMapping, Collection<ICouplingPort>> groupSwitchPortsByPNCs(
			Collection<ICouplingPort> ports) {
		// Inverts the port-to-PNC references: each PNC maps to the ports that reference it, in
		// port order. A port with several PNCs appears under each of them, and a port with none
		// appears nowhere.
		final Map<IPncMapping, Collection<ICouplingPort>> ret = new LinkedHashMap<IPncMapping, Collection<ICouplingPort>>();
		for (ICouplingPort port : ports) {
			for (IPncMapping pncMapping : getPNCsOfSwithPort(port)) {
				final Collection<ICouplingPort> portsOfPNC;
				if (ret.containsKey(pncMapping)) {
					portsOfPNC = ret.get(pncMapping);
				} else {
					portsOfPNC = new LinkedList<ICouplingPort>();
					ret.put(pncMapping, portsOfPNC);
				}
				portsOfPNC.add(port);
			}
		}
		return ret;
	}

	public static String getNameOfSwitchPortGroupOfPnc(IPncMapping pnc) {
		// Example: PNC identifier 5 gives PNCSwtPortGrp_5.
		return PREFIX_PNC_SW_PORT_GRP + pnc.getPncIdentifier();
	}

	public static Collection<IPncMapping> getPNCsOfSwitchPorts(
			Collection<ICouplingPort> switchPorts) {
		// Union of the PNCs over all ports, without duplicates and in first-seen order.
		final Collection<IPncMapping> ret = new LinkedHashSet<IPncMapping>();
		for (ICouplingPort switchPort : switchPorts) {
			ret.addAll(getPNCsOfSwithPort(switchPort));
		}
		return ret;
	}

	private static Collection<IPncMapping> getPNCsOfSwithPort(ICouplingPort switchPort) {
		Collection<IPncMapping> ret = new LinkedHashSet<IPncMapping>();
		// A port listing the same PNC mapping more than once still yields it only once.
		for (IPncMappingIdent pncMappingIdent : switchPort.getPncMappings()) {
			ret.add(pncMappingIdent.getPncMapping());
		}
		return ret;
	}

	/**
	 * For ComM specification versions below 4.1.1 this returns the vector offset in bits (offset 2
	 * gives 16), or null when the offset is undefined; for 4.1.1 and later it always returns 0.
	 */
	public static Long getSubtractFromPNCIdentifier(Long pncVectorOffset,
			ModuleVersion comMSpecVersion) {
		Long ret = 0L;
		if (ModuleSpecVersionHelper.compareModuleVersions(comMSpecVersion,
				ModuleSpecVersionHelper.VERSION_4_1_1) < 0) {
			ret = null != pncVectorOffset ? Long.valueOf(pncVectorOffset * 8) : null;
		}
		return ret;
	}

}
