package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcValidationEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class GlobalTimeDomainCollector {

	private static final Map<GlobalTimeCrcValidationEnum, String> GT_CRC_VALIDATION_ENUM_MAP = setupGtCrcValidationEnumMap();

	/**
	 * 
	 * @return
	 *         <ul>
	 *         <li>CRCIGNORED -&gt; "CRC_IGNORED"</li>
	 *         <li>CRCNOTVALIDATED -&gt; "CRC_NOT_VALIDATED"</li>
	 *         <li>CRCVALIDATED -&gt; "CRC_VALIDATED"</li>
	 *         <li>CRCOPTIONAL -&gt; "CRC_OPTIONAL"</li>
	 *         </ul>
	 * 
	 * @see GlobalTimeCrcValidationEnum
	 */
	private static final Map<GlobalTimeCrcValidationEnum, String> setupGtCrcValidationEnumMap() {
		Map<GlobalTimeCrcValidationEnum, String> ret = new LinkedHashMap<>();
		ret.put(GlobalTimeCrcValidationEnum.CRCIGNORED, "CRC_IGNORED");
		ret.put(GlobalTimeCrcValidationEnum.CRCNOTVALIDATED, "CRC_NOT_VALIDATED");
		ret.put(GlobalTimeCrcValidationEnum.CRCVALIDATED, "CRC_VALIDATED");
		ret.put(GlobalTimeCrcValidationEnum.CRCOPTIONAL, "CRC_OPTIONAL");
		return ret;
	}

	private static final Map<GlobalTimeCrcSupportEnum, String> GT_CRC_SUPPORT_ENUM_MAP = setupGtCrcSupportEnumMap();

	/**
	 * 
	 * @return
	 *         <ul>
	 *         <li>CRCNOTSUPPORTED -&gt; "CRC_NOT_SUPPORTED"</li>
	 *         <li>CRCSUPPORTED -&gt; "CRC_SUPPORTED"</li>
	 *         </ul>
	 * 
	 * @see GlobalTimeCrcSupportEnum
	 */
	private static final Map<GlobalTimeCrcSupportEnum, String> setupGtCrcSupportEnumMap() {
		Map<GlobalTimeCrcSupportEnum, String> ret = new LinkedHashMap<>();
		ret.put(GlobalTimeCrcSupportEnum.CRCNOTSUPPORTED, "CRC_NOT_SUPPORTED");
		ret.put(GlobalTimeCrcSupportEnum.CRCSUPPORTED, "CRC_SUPPORTED");
		return ret;
	}

	/**
	 * Keeps PDU instances on one physical channel with one direction and one PDU.
	 */
	private static class GlobalTimeDomainPduInstFilter extends AbstractInstanceFilter<AbstractPduInstance> {

		private final CommunicationDirectionType dir;
		private final IPhysicalChannel chn;
		private final IGeneralPurposePdu pdu;

		public GlobalTimeDomainPduInstFilter(CommunicationDirectionType dir, IPhysicalChannel chn,
				IGeneralPurposePdu pdu) {
			super();
			this.dir = dir;
			this.chn = chn;
			this.pdu = pdu;
		}

		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			// This compares by identity. If no physical channel was found for the connector, chn
			// is null and only instances with a null channel match.
			return (inst.getPhysicalChannel() == chn) && (inst.getDirection() == dir) && (inst.getPdu() == pdu);
		}
	}

	/**
	 * Callers may pass null for either argument.
	 */
	public interface IGlobalTimeFilter {
		/**
		 * Returns true if the {@link IGlobalTimeMaster} matches the filter
		 * criteria
		 * @param master
		 *            the {@link IGlobalTimeMaster} which shall be checked
		 * @return see summary
		 */
		boolean matches(IGlobalTimeMaster master);

		/**
		 * Returns true if the {@link IGlobalTimeSlave} matches the filter
		 * criteria
		 * @param slave
		 *            the {@link IGlobalTimeSlave} which shall be checked
		 * @return see summary
		 */
		boolean matches(IGlobalTimeSlave slave);
	}

	/**
	 * A class to represent a pre-configured {@link IGlobalTimeFilter}. This
	 * allows to check if an {@link ICommunicationConnector} is of a specific
	 * type (i.e., the instance of the {@link ICommunicationConnector} is
	 * assignable to the class provided to the constructor) and that the
	 * {@link IGlobalTimeMaster} or {@link IGlobalTimeSlave} is of the expected
	 * specific type (i.e. through the same inheritance criteria as the
	 * {@link ICommunicationConnector}). In case that a specific type is
	 * expected for the instances, the respective classes must be provided to
	 * the constructor in {@code gtMasterClass} and {@code gtSlaveClass}.
	 */
	public static class GlobalTimeDomainFilter implements IGlobalTimeFilter {
		private final Class<? extends IGlobalTimeMaster> gtMasterClass;
		private final Class<? extends IGlobalTimeSlave> gtSlaveClass;
		private final Class<? extends ICommunicationConnector> commConnectorClass;

		/**
		 * Constructs a new {@link GlobalTimeDomainFilter} with the provided
		 * criteria.
		 * @param gtMasterClass
		 *            the expected class of the {@link IGlobalTimeMaster}
		 *            instances
		 * @param gtSlaveClass
		 *            the expected class of the {@link IGlobalTimeSlave}
		 *            instances
		 * @param commConnectorClass
		 *            the expected class of the {@link ICommunicationConnector}
		 *            instances
		 */
		public GlobalTimeDomainFilter(
				Class<? extends IGlobalTimeMaster> gtMasterClass,
				Class<? extends IGlobalTimeSlave> gtSlaveClass,
				Class<? extends ICommunicationConnector> commConnectorClass
		) {
			super();
			this.gtMasterClass = gtMasterClass;
			this.gtSlaveClass = gtSlaveClass;
			this.commConnectorClass = commConnectorClass;
		}

		@Override
		public boolean matches(IGlobalTimeMaster master) {
			// The class check runs first and rejects null, so getCommunicationConnector() is never
			// called on a null master. Keep this order.
			return this.isOfClass(this.gtMasterClass, master)
					&& this.isOfClass(this.commConnectorClass, master.getCommunicationConnector());
		}

		@Override
		public boolean matches(IGlobalTimeSlave slave) {
			return this.isOfClass(this.gtSlaveClass, slave)
					&& this.isOfClass(this.commConnectorClass, slave.getCommunicationConnector());
		}

		/**
		 * Matches subclasses too, and a null instance never matches.
		 */
		private boolean isOfClass(Class<?> clazz, IEntity instance) {
			return (instance != null) && clazz.isAssignableFrom(instance.getClass());
		}
	}

	/**
	 * The class holds only static helpers and is not meant to be instantiated.
	 */
	private GlobalTimeDomainCollector() {
		super();
	}

	/**
	 * Returns the domain's master if it sits on a connector of ecu, else null.
	 */
	public static IGlobalTimeMaster getGlobalTimeMasterOfEcuInTimeDomain(IGlobalTimeDomain gtDomain, IEcuInstance ecu) {
		IGlobalTimeMaster ret = null;
		IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfGlobalTimeDomain(gtDomain);
		if (gtMaster != null) {
			ICommunicationConnector conn = gtMaster.getCommunicationConnector();
			// The domain's single master counts for the ECU only when its connector is one of the
			// ECU's connectors. Otherwise the result is null.
			if (TopologyCollector.getCommunicationConnectorsOfECUInstance(ecu).contains(conn)) {
				ret = gtMaster;
			}
		}
		return ret;
	}

	public static IGlobalTimeSlave getGlobalTimeSlaveOfEcuInTimeDomain(IGlobalTimeDomain gtDomain, IEcuInstance ecu) {
		IGlobalTimeSlave ret = null;
		// loops over all slaves of gtDomain and returns the slave if
		// the respective connector is contained in connectors of given ECU
		Collection<? extends ICommunicationConnector> conns = TopologyCollector
				.getCommunicationConnectorsOfECUInstance(ecu);
		// If the ECU has slaves on several of its connectors in this domain, only the first in
		// getSlaves() order is returned.
		for (IGlobalTimeSlave gtSlave : gtDomain.getSlaves().values()) {
			ICommunicationConnector conn = gtSlave.getCommunicationConnector();
			if (conns.contains(conn)) {
				ret = gtSlave;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the domains sharing at least one connector with ecu, plus the abstract domains
	 * containing any of them.
	 */
	public static Collection<IGlobalTimeDomain> getGlobalTimeDomainsOfEcu(ISystem sys, final IEcuInstance ecu) {
		final Collection<? extends ICommunicationConnector> conns = TopologyCollector
				.getCommunicationConnectorsOfECUInstance(ecu);
		// get all global time domains sharing a connector with the ecu
		Collection<IGlobalTimeDomain> gtds = AbstractInstanceFilter
				.apply(
						new AbstractInstanceFilter<IGlobalTimeDomain>() {
							@Override
							public boolean retainInst(IGlobalTimeDomain inst) {
								Collection<ICommunicationConnector> connsOfEcuAndTimeDomain = GlobalTimeDomainCollector
										.getConnectorsOfGlobalTimeDomain(inst);
								// getConnectorsOfGlobalTimeDomain builds a new list on every call,
								// so retainAll changes no model collection.
								connsOfEcuAndTimeDomain.retainAll(conns);
								return !connsOfEcuAndTimeDomain.isEmpty();
							}
						},
						SystemModelAdaptor.getGlobalTimeDomains(sys)
				);
		// add the abstract domains of the sub domains found above
		Map<IGlobalTimeDomain, IGlobalTimeDomain> abstractSrcGTDMap = GlobalTimeDomainCollector
				.getSubDomainToAbstractGlobalTimeDomainMap(sys);
		Set<IGlobalTimeDomain> abstractGTDsOfEcu = new LinkedHashSet<>();
		// An abstract domain has no master and no slaves, so it has no connectors and can never
		// pass the filter above. Adding it here therefore cannot duplicate an entry. Since this is
		// a set, an abstract domain with several matching sub domains is added once.
		for (IGlobalTimeDomain tgtGTD : abstractSrcGTDMap.keySet()) {
			if (gtds.contains(tgtGTD)) {
				abstractGTDsOfEcu.add(abstractSrcGTDMap.get(tgtGTD));
			}
		}
		gtds.addAll(abstractGTDsOfEcu);
		return gtds;
	}

	/**
	 * Keeps the domains in which the ECU's master or slave matches gtBusTypeFilter.
	 */
	public static Collection<IGlobalTimeDomain> getBusTypeGlobalTimeDomains(
			final IEcuInstance ecu,
			Collection<IGlobalTimeDomain> allGtDomains, final IGlobalTimeFilter gtBusTypeFilter
	) {
		Collection<IGlobalTimeDomain> busTypeGtDomains = AbstractInstanceFilter
				.apply(
						new AbstractInstanceFilter<IGlobalTimeDomain>() {
							@Override
							public boolean retainInst(IGlobalTimeDomain inst) {
								return GlobalTimeDomainCollector.matchesGlobalTimeDomain(
										ecu, inst, gtBusTypeFilter
								);
							}
						},
						allGtDomains
				);
		return busTypeGtDomains;
	}

	/**
	 * Returns the {@link ICommunicationConnector}s of the
	 * {@link IGlobalTimeDomain}. All connectors that are linked as master and
	 * all connectors linked as slaves partners are returned in a new
	 * {@link Collection}. The returned {@link Collection} is modifiable and
	 * allows the caller to further process the connectors. Null connectors are
	 * skipped.
	 * @param gtDomain
	 *            the {@link IGlobalTimeDomain} to get the connectors from
	 * @return a {@link Collection} containing all connectors of the
	 *         GlobalTimeDomain
	 */
	private static Collection<ICommunicationConnector> getConnectorsOfGlobalTimeDomain(IGlobalTimeDomain gtDomain) {
		Collection<ICommunicationConnector> ret = new LinkedList<>();
		// add master's connector
		IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfGlobalTimeDomain(gtDomain);
		if (gtMaster != null) {
			ICommunicationConnector conn = gtMaster.getCommunicationConnector();
			if (conn != null) {
				ret.add(conn);
			}
		}
		// add slaves connectors
		for (IGlobalTimeSlave gtSlave : gtDomain.getSlaves().values()) {
			ICommunicationConnector conn = gtSlave.getCommunicationConnector();
			if (conn != null) {
				ret.add(conn);
			}
		}
		return ret;
	}

	/**
	 * Checks whether the {@code gtDomain} contains instances matching the
	 * {@code filter} in relation with the provided {@code ecu}.
	 * <p>
	 * The result is {@code true} if one of the {@link IGlobalTimeMaster} or
	 * {@link IGlobalTimeSlave} matches the filter criteria, else {@code false}.
	 * @param ecu
	 *            the {@link IEcuInstance} to check
	 * @param gtDomain
	 *            the {@link IGlobalTimeDomain} to be checked
	 * @param filter
	 *            the filter criteria to search for valid {@linkplain IGlobalTimeMaster}s and {@linkplain IGlobalTimeSlave}s in the {@link IGlobalTimeDomain}
	 * @return see summary
	 */
	public static boolean matchesGlobalTimeDomain(IEcuInstance ecu,
			IGlobalTimeDomain gtDomain, IGlobalTimeFilter filter) {
		// check master
		IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
		// check slave
		IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
		// Either argument may be null here, because the ECU may have no master or no slave in the
		// domain. Every IGlobalTimeFilter implementation has to accept null and return false for
		// it.
		return filter.matches(gtMaster) || filter.matches(gtSlave);
	}

	/**
	 * Maps each target domain (ECU is master) to its source domain (ECU is slave, linked through a
	 * gateway). Sources that are sub domains are replaced by their abstract domain.
	 */
	public static LinkedHashMap<IGlobalTimeDomain, IGlobalTimeDomain> getTgtToSrcGlobalTimeDomains(
			IEcuInstance ecu, ISystem sys, Collection<IGlobalTimeDomain> gtDomains
	) {
		LinkedHashMap<IGlobalTimeDomain, IGlobalTimeDomain> ret = new LinkedHashMap<>();
		LinkedHashMap<ICommunicationConnector, IGlobalTimeDomain> srcGTDs = GlobalTimeDomainCollector
				.getSrcGlobalTimeDomains(ecu, gtDomains);
		LinkedHashMap<IGlobalTimeDomain, ICommunicationConnector> tgtGTDs = GlobalTimeDomainCollector
				.getTgtGlobalTimeDomains(ecu, gtDomains);

		// Search for pairs of source and target GTD
		for (IGlobalTimeDomain tgtGTD : tgtGTDs.keySet()) {
			// Pairs a domain where the ECU is master with the domain where the ECU is slave on the
			// gateway's slave connector. The identity check keeps a domain from being listed as
			// its own source.
			IGlobalTimeDomain srcGTD = srcGTDs.get(tgtGTDs.get(tgtGTD));
			if ((srcGTD != null) && (srcGTD != tgtGTD)) {
				ret.put(tgtGTD, srcGTD);
			}
		}
		// replace sources that are sub domains by their abstract domain
		Map<IGlobalTimeDomain, IGlobalTimeDomain> srcGtd2abstractGtd = GlobalTimeDomainCollector
				.getSubDomainToAbstractGlobalTimeDomainMap(sys);
		// Overwriting the value of a key that is already present does not structurally modify an
		// insertion-ordered LinkedHashMap, so this put does not break the keySet iteration.
		for (IGlobalTimeDomain tgtGtd : ret.keySet()) {
			IGlobalTimeDomain srcGtd = ret.get(tgtGtd);
			IGlobalTimeDomain abstractGtd = srcGtd2abstractGtd.get(srcGtd);
			if (abstractGtd != null) {
				ret.put(tgtGtd, abstractGtd);
			}
		}
		// Every sub domain of the system that is not already a target is mapped to its abstract
		// domain, whether or not it belongs to the ECU or to gtDomains. Targets found via gateways
		// keep their gateway source.
		for (IGlobalTimeDomain srcGlobalTimeDomain : srcGtd2abstractGtd.keySet()) {
			if (!ret.containsKey(srcGlobalTimeDomain)) {
				ret.put(srcGlobalTimeDomain, srcGtd2abstractGtd.get(srcGlobalTimeDomain));
			}
		}
		return ret;
	}

	/**
	 * A domain mapped here appears as a key only if some abstract domain lists it as a sub domain.
	 */
	private static Map<IGlobalTimeDomain, IGlobalTimeDomain> getSubDomainToAbstractGlobalTimeDomainMap(ISystem sys) {
		Map<IGlobalTimeDomain, IGlobalTimeDomain> ret = new LinkedHashMap<>();
		// 1. loop over all global time domains
		for (IGlobalTimeDomain gtd : SystemModelAdaptor.getGlobalTimeDomains(sys)) {
			// 2. test if the global time domain is an abstract
			// domain; i.e., no master, no slaves
			if (GlobalTimeDomainCollector.isAbstractGlobalTimeDomain(gtd)) {
				// 3. if abstract, map each of its sub domains to it
				for (IGlobalTimeDomain subgtd : GlobalTimeDomainCollector.getSubDomains(gtd)) {
					// If a sub domain belongs to several abstract domains, the last abstract
					// domain visited wins.
					ret.put(subgtd, gtd);
				}
			}
		}
		return ret;
	}

	private static Set<? extends IGlobalTimeDomain> getSubDomains(IGlobalTimeDomain gtd) {
		// try the AR44 attribute first, fall back to the sub domains of the model
		Optional<Set<? extends IGlobalTimeDomain>> optSubDomains = new ParameterRetrieverAR44<Set<? extends IGlobalTimeDomain>>()
				.getAttribute(gtd, "GlobalTimeSubDomains");
		// An attribute that is present but empty is treated as absent, and the model's sub domains
		// are used instead.
		return optSubDomains.isPresent() && !optSubDomains.get().isEmpty()
				? optSubDomains.get()
				: gtd.getSubDomains();
	}

	private static boolean isAbstractGlobalTimeDomain(IGlobalTimeDomain gtd) {
		// Only master and slaves are checked, so a domain that has gateways but neither master nor
		// slaves still counts as abstract.
		return (GlobalTimeDomainCollector.getGlobalTimeMasterOfGlobalTimeDomain(gtd) == null)
				&& gtd.getSlaves().isEmpty();
	}

	private static LinkedHashMap<ICommunicationConnector, IGlobalTimeDomain> getSrcGlobalTimeDomains(
			IEcuInstance ecu, Collection<IGlobalTimeDomain> gtDomains) {
		LinkedHashMap<ICommunicationConnector, IGlobalTimeDomain> ret = new LinkedHashMap<>();
		for (IGlobalTimeDomain gtDomain : gtDomains) {
			IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
			if (gtSlave != null) {
				// If the ECU is slave in several domains on the same connector, the later domain
				// replaces the earlier one.
				ret.put(gtSlave.getCommunicationConnector(), gtDomain);
			}
		}
		return ret;
	}

	private static LinkedHashMap<IGlobalTimeDomain, ICommunicationConnector> getTgtGlobalTimeDomains(
			IEcuInstance ecu, Collection<IGlobalTimeDomain> gtDomains) {
		LinkedHashMap<IGlobalTimeDomain, ICommunicationConnector> ret = new LinkedHashMap<>();
		for (IGlobalTimeDomain gtDomain : gtDomains) {
			IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
			if (gtMaster != null) {
				ICommunicationConnector srcConn = GlobalTimeDomainCollector
						.getSourceConnectorForTargetGlobalTimeDomain(gtDomain, gtMaster);
				if (srcConn != null) {
					ret.put(gtDomain, srcConn);
				}
			}
		}
		return ret;
	}

	private static ICommunicationConnector getSourceConnectorForTargetGlobalTimeDomain(
			IGlobalTimeDomain gtDomain, IGlobalTimeMaster gtMaster
	) {
		ICommunicationConnector ret = null;
		// The first gateway whose master is gtMaster and which has a slave wins. Gateways without
		// a slave are skipped.
		for (IGlobalTimeGateway gw : gtDomain.getGateways().values()) {
			IGlobalTimeSlave gtSlave = gw.getSlave();
			if ((gw.getMaster() == gtMaster) && (gtSlave != null)) {
				ret = gtSlave.getCommunicationConnector();
				break;
			}
		}
		return ret;
	}

	private static IPhysicalChannel getPhysChannelOfCommConnector(
			final ICommunicationConnector conn,
			DatagramInstanceCollector dic) {
		// Get all physical channels for the given ECU
		Collection<IPhysicalChannel> physChns = TopologyCollector
				.getPhysicalChannelsOfECUInstance(dic.getEcu(), dic.getSystem());
		// Filter phys channels for given comm connector
		Collection<IPhysicalChannel> commConnectorPhysChns = AbstractInstanceFilter.apply(
				new AbstractInstanceFilter<IPhysicalChannel>() {
					@Override
					public boolean retainInst(IPhysicalChannel inst) {
						return SystemModelAdaptor.getCommConnectorsOfPhysChannel(inst).contains(conn);
					}
				},
				physChns
		);
		// return the first matching phys channel
		return GenericCollector.firstOrNull(commConnectorPhysChns);
	}

	public static Collection<AbstractPduInstance> getGlobalTimeMasterPdus(
			IGlobalTimeMaster gtMaster, DatagramInstanceCollector dic
	) {
		// Masters send, so their instances are filtered by direction OUT.
		return GlobalTimeDomainCollector.getGlobalTimePdus(
				gtMaster.getCommunicationConnector(), CommunicationDirectionType.OUT,
				GlobalTimeDomainCollector.fetchGlobalTimeDomainPdu(gtMaster, null), dic
		);
	}

	public static Collection<AbstractPduInstance> getGlobalTimeSlavePdus(
			IGlobalTimeSlave gtSlave, DatagramInstanceCollector dic
	) {
		// Slaves receive, so their instances are filtered by direction IN.
		return GlobalTimeDomainCollector.getGlobalTimePdus(
				gtSlave.getCommunicationConnector(), CommunicationDirectionType.IN,
				GlobalTimeDomainCollector.fetchGlobalTimeDomainPdu(null, gtSlave), dic
		);
	}

	/**
	 * Returns the {@link IGeneralPurposePdu} of the global time domain. If
	 * there is a {@link IPduTriggering} for the time domain whose I-PDU is an
	 * {@link IGeneralPurposePdu}, that PDU is returned. Else, the
	 * {@link IGeneralPurposePdu} is retrieved from the {@link IGlobalTimeDomain}.
	 * @param gtMaster
	 *            the {@link IGlobalTimeMaster}; used if not null
	 * @param gtSlave
	 *            the {@link IGlobalTimeSlave}; used if {@code gtMaster} is null
	 * @return the {@link IGeneralPurposePdu}
	 * @see GlobalTimeDomainCollector#getPduTriggeringOfGlobalTimeDomain(IGlobalTimeDomain)
	 */
	public static IGeneralPurposePdu fetchGlobalTimeDomainPdu(IGlobalTimeMaster gtMaster, IGlobalTimeSlave gtSlave) {
		// At least one argument must be non-null. With both null, gtSlave.getGlobalTimeDomain()
		// throws NullPointerException. If gtMaster is non-null, gtSlave is ignored.
		IGeneralPurposePdu ret = null;
		// Retrieve the global time domain
		IGlobalTimeDomain gtd = gtMaster != null
				? GlobalTimeDomainCollector.getGlobalTimeDomainOfGlobalTimeMaster(gtMaster)
				: gtSlave.getGlobalTimeDomain();
		// Retrieve the PDU triggering of the global time domain
		IPduTriggering pt = GlobalTimeDomainCollector.getPduTriggeringOfGlobalTimeDomain(gtd);
		// A triggering that carries another PDU type falls back to the domain's own global time
		// PDU, just like a missing triggering.
		if ((pt != null) && (pt.getIPdu() instanceof IGeneralPurposePdu)) {
			// return the pt.getIPdu()
			ret = (IGeneralPurposePdu) pt.getIPdu();
		} else {
			// otherwise use the global time PDU of the domain
			ret = gtd.getGlobalTimePdu();
		}
		return ret;
	}

	public static IAbstractGlobalTimeDomainProps getGlobalTimeDomainPropertyOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
		return SystemModelAdaptor.getGlobalTimeDomainPropertyOfGlobalTimeDomain(gtd);
	}

	public static Long getNetworkSegmentId(IGlobalTimeDomain gtd) {
		Long ret = null;
		// Get associated network segment configuration
		Optional<IEntity> optSegmentId = new ParameterRetrieverAR44<IEntity>()
				.getAttribute(gtd, "NetworkSegmentId");
		// This is a two-step lookup. The attribute on the domain yields an entity, and the
		// attribute of the same name on that entity yields the id. The result is null if either
		// step finds nothing.
		if (optSegmentId.isPresent()) { // Get the network segment id of it
			Optional<Long> optSegmentIdentification = new ParameterRetrieverAR44<Long>()
					.getAttribute(optSegmentId.get(), "NetworkSegmentId");
			ret = optSegmentIdentification.orElse(null);
		}
		return ret;
	}

	private static IGlobalTimeDomain getGlobalTimeDomainOfGlobalTimeMaster(IGlobalTimeMaster gtm) {
		Optional<IGlobalTimeDomain> optGtDomain = new ParameterRetrieverAR44<IGlobalTimeDomain>()
				.getAttribute(gtm, "GlobalTimeDomainOfGlobalTimeMaster");
		// orElse evaluates its argument eagerly, so the model lookup runs even when the attribute
		// is present.
		return optGtDomain.orElse(SystemModelAdaptor.getGlobalTimeDomain(gtm));
	}

	private static IGlobalTimeMaster getGlobalTimeMasterOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
		return SystemModelAdaptor.getGlobalTimeMasterOfGlobalTimeDomain(gtd);
	}

	private static IPduTriggering getPduTriggeringOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
		return SystemModelAdaptor.getPduTriggeringOfGlobalTimeDomain(gtd);
	}

	private static Collection<AbstractPduInstance> getGlobalTimePdus(
			ICommunicationConnector conn, CommunicationDirectionType dir, IGeneralPurposePdu pdu,
			DatagramInstanceCollector dic
	) {
		// Get phys channel of comm connector
		IPhysicalChannel gtdPhysChn = GlobalTimeDomainCollector.getPhysChannelOfCommConnector(conn, dic);
		// Filter all pdu instances of the collector for the specific
		// phys channel and pdu and direction
		GlobalTimeDomainPduInstFilter f = new GlobalTimeDomainPduInstFilter(dir, gtdPhysChn, pdu);
		return AbstractInstanceFilter.apply(f, dic.getAllPduInstances());
	}

	/**
	 * @return
	 *         <ul>
	 *         <li>CRCIGNORED -&gt; "CRC_IGNORED"</li>
	 *         <li>CRCNOTVALIDATED -&gt; "CRC_NOT_VALIDATED"</li>
	 *         <li>CRCVALIDATED -&gt; "CRC_VALIDATED"</li>
	 *         <li>CRCOPTIONAL -&gt; "CRC_OPTIONAL"</li>
	 *         </ul>
	 * 
	 * @see GlobalTimeCrcValidationEnum
	 */
	public static String getCRCValidationEnumString(GlobalTimeCrcValidationEnum crcValidation) {
		// Enum values without an entry, and null, give null.
		return GlobalTimeDomainCollector.GT_CRC_VALIDATION_ENUM_MAP.get(crcValidation);
	}

	/**
	 * @return
	 *         <ul>
	 *         <li>CRCNOTSUPPORTED -&gt; "CRC_NOT_SUPPORTED"</li>
	 *         <li>CRCSUPPORTED -&gt; "CRC_SUPPORTED"</li>
	 *         </ul>
	 * 
	 * @see GlobalTimeCrcSupportEnum
	 */
	public static String getCRCSupportEnumString(GlobalTimeCrcSupportEnum crcSupport) {
		// Enum values without an entry, and null, give null.
		return GlobalTimeDomainCollector.GT_CRC_SUPPORT_ENUM_MAP.get(crcSupport);
	}

	/**
	 * Returns the queried attribute from the {@link IGlobalTimeMaster}s
	 * of the provided {@link IEcuInstance} and {@link IGlobalTimeDomain}. The
	 * provided function must fetch the required attribute from the
	 * {@link IGlobalTimeMaster}.
	 * <p>
	 * If an unambiguous result can be found, then this attribute is returned. If
	 * no {@link IGlobalTimeMaster} can be found, then the {@code noMasterValue} is
	 * returned. If an ambiguous result is found, then an empty result is returned
	 * (aka {@link Optional#empty()}).
	 * @param ecu
	 *            the {@link IEcuInstance} to get the {@link IGlobalTimeMaster}s
	 *            from
	 * @param gtDomain
	 *            the {@link IGlobalTimeDomain} to fetch the
	 *            {@link IGlobalTimeMaster}s for
	 * @param f
	 *            the function to fetch attributes from the
	 *            {@link IGlobalTimeMaster}
	 * @param noMasterValue
	 *            the value to be returned if there was no
	 *            {@link IGlobalTimeMaster} to fetch the parameter from
	 * @return see summary
	 * @param <T>
	 *            the return type of {@code f} and the type of
	 *            {@code noMasterValue}
	 * @see GlobalTimeDomainCollector#getGlobalTimeMasterOfEcuInTimeDomain(IGlobalTimeDomain,
	 *      IEcuInstance)
	 */
	public static <T> Optional<T> getGlobalTimeMasterAttribute(
			IEcuInstance ecu, IGlobalTimeDomain gtDomain,
			Function<IGlobalTimeMaster, Optional<T>> f, T noMasterValue
	) {
		Optional<T> ret = Optional.empty();
		// Get all Global Time Masters of the ECU in the Global Time Domain
		Collection<IGlobalTimeMaster> gtMasters = GlobalTimeDomainCollector
				.getGlobalTimeMastersOfTimeDomain(ecu, gtDomain);
		// With no master, the result is Optional.of(noMasterValue), so noMasterValue must not be
		// null or Optional.of throws NullPointerException.
		if (gtMasters.isEmpty()) {
			// no time master -> use the value provided in the
			// "noMasterValue" parameter
			ret = Optional.of(noMasterValue);
		} else {
			// extract all attributes into a set
			Collection<Optional<T>> parameters = GlobalTimeDomainCollector
					.getGlobalTimeMasterAttrs(gtMasters, f);
			// if set has a single parameter only, then ok
			if (parameters.size() == 1) {
				ret = parameters.iterator().next();
			}
		}
		return ret;
	}

	/**
	 * Applies the provided function to all {@link IGlobalTimeMaster}s in
	 * {@code gtMasters} and returns the set of the distinct read attributes.
	 * @param gtMasters
	 *            the set of {@link IGlobalTimeMaster}s
	 * @param f
	 *            the function that is executed for every {@link IGlobalTimeMaster}
	 * @return the set of the read attributes
	 */
	private static <T> Set<Optional<T>> getGlobalTimeMasterAttrs(
			Collection<IGlobalTimeMaster> gtMasters, Function<IGlobalTimeMaster, Optional<T>> f
	) {
		// The insertion-ordered set removes equal results while keeping the order in which masters
		// first produced them.
		Set<Optional<T>> ret = new LinkedHashSet<>();
		for (IGlobalTimeMaster gtMaster : gtMasters) {
			ret.add(f.apply(gtMaster));
		}
		return ret;
	}

	/**
	 * Returns the {@link IGlobalTimeMaster}s of {@code ecu} that act as time
	 * master in {@code gtDomain}.
	 * <p>
	 * This definition complies to
	 * {@link #getGlobalTimeMasterOfEcuInTimeDomain(IGlobalTimeDomain, IEcuInstance)}
	 * but also handles abstract domains (no master and no slaves) by collecting
	 * the {@link IGlobalTimeMaster}s of their sub domains.
	 * @param ecu
	 *            the {@link IEcuInstance} the {@link IGlobalTimeMaster}s belong to
	 * @param gtDomain
	 *            the {@link IGlobalTimeDomain} to search the
	 *            {@link IGlobalTimeMaster}s for
	 * @return the {@link Collection} containing the {@link IGlobalTimeMaster}s
	 */
	private static Collection<IGlobalTimeMaster> getGlobalTimeMastersOfTimeDomain(
			IEcuInstance ecu, IGlobalTimeDomain gtDomain
	) {
		Collection<IGlobalTimeMaster> ret = new LinkedList<>();
		// Nested abstract domains are flattened by recursion, so masters from every level below
		// are collected.
		if (GlobalTimeDomainCollector.isAbstractGlobalTimeDomain(gtDomain)) {
			// if the given domain is abstract, then check each
			// sub domain for global time masters
			for (IGlobalTimeDomain subDomain : GlobalTimeDomainCollector.getSubDomains(gtDomain)) {
				// add every time master from the subdomain
				ret.addAll(GlobalTimeDomainCollector.getGlobalTimeMastersOfTimeDomain(ecu, subDomain));
			}
		} else {
			// domain is not abstract -> fetch single master from topology
			IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector
					.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
			if (gtMaster != null) {
				ret.add(gtMaster);
			}
		}
		return ret;
	}
}
