/*
 * Builds, for one ECU instance of a system model, a table that maps model entities to generated
 * names. Each name carries a prefix, stays within a length limit and does not clash within its
 * class. The public mangleNames(ISystem, IEcuInstance, String) creates the instance and then calls
 * one private collector per domain: controllers, channels, frames and PDUs, transport protocols,
 * Ethernet, NM, diagnostics, time sync, crypto, IDS and DLT. Each collector hands entities in
 * batches to mangleNames(Collection, NameMangler, String), which resolves a base name, asks
 * ShortNameGenerator for a free variant and stores it in the nested MangledNames table, where the
 * first name given to an entity is kept. Several collectors fill a shared PDU set that is named
 * only when mangleFramePduAndSignalNames runs, so the order of calls in the factory matters.
 */
package lorlara.tresos.configurators.internal.namemangler;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.FrameTriggeringCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2Set;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComManagementMappingHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticParameterHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticProtocolHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticServiceDispatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IDiagnosticServiceInstanceHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IpduMInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.AbstractServiceInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ServiceCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ServiceSocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticAbstractDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDynamicDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameterIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticRoutine;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvironmentalCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryAddressableRangeAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicID;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticPowertrainFreezeFrame;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticextendeddatarecord.IDiagnosticExtendedDataRecord;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticProtocol;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IReferrable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDoIpTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionBundle;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionIpduIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortDetails;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortStructuralElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortTrafficClassAssignment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPriorityRegeneration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IMacMulticastGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfigIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDynamicPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDynamicPartAlternative;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IStaticPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnectionControl;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpPduPool;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates mangled (shortened and unique) names for a set of PDUs, Frames and
 * Signals and stores the mappings in a map.
 */
public class NameMangler implements INameMangler {

	/* * * * * * * * *
	 *    Inner classes
	 * * * * * * * * */

	private static class MangledNames {

		/**
		 * Placeholder returned by getMangledName when an object's class has no table or its entry
		 * is missing or null; entities whose base name resolved to null end up here too, because a
		 * null name is stored for them.
		 */
		private static final String UNKNOWN_MANGLED_NAME = "<MangledNameNotAvailable>";
		/**
		 * Base name used by getEntityShortName for a LIN slave configuration whose ident is null
		 * or has no valid short name; when several configs fall back to it, the batch's name set
		 * and ShortNameGenerator must tell the results apart.
		 */
		private static final String LIN_SLAVE_CONFIG_DEFAULT_NAME = "LinSlaveConfig";
		/**
		 * Base name for a socket connection without a valid short label.
		 */
		private static final String SOCKET_CONNECTION_DEFAULT_NAME = "SocketConnection";
		/**
		 * Base name for a DoIP TP connection whose ident is missing or has no valid short name.
		 */
		private static final String DOIP_TP_CONNECTION_DEFAULT_NAME = "DoIpTpConnection";
		/**
		 * Base name for a FlexRay ArTp connection whose ident is missing or has no valid short
		 * name.
		 */
		private static final String FR_ARTP_CONNECTION_DEFAULT_NAME = "FrArTpConnection";
		/**
		 * Base name for a J1939 TP connection whose ident is missing or has no valid short name.
		 */
		private static final String J1939TP_CONNECTION_DEFAULT_NAME = "J1939TpConnection";

		/**
		 * Mangled names for a specific IIdentifiable class
		 */
		private static class MangledNamesOfClass {

			/**
			 * Key = Orig. IIdentifier or just an Object (for IDs which don't have a
			 * short name) Value = Mangled Name
			 */
			private Map<IEntity, String> m_MangledNamesOfClass = new LinkedHashMap<>();

			public MangledNamesOfClass() {
			}

			/**
			 * Returns the mangled name of a specific IIdentifiable
			 * 
			 * @param id
			 * @return null, if no mangled name was found
			 */
			public String getMangledName(Object id) {
				// Lookup is by the entity object itself, so it relies on the entity's equals and
				// hashCode; an Object that is not an IEntity finds nothing and yields null.
				return m_MangledNamesOfClass.get(id);
			}

			/**
			 * Adds a mangled name to the map
			 * 
			 * @param id
			 * @param mangledName
			 */
			public void addMangledName(IEntity id, String mangledName) {
				// Only the first name stored for an entity is kept; if a later batch names the
				// same entity again, that new name is dropped here, although generateMangledName
				// has already reserved it in that batch's local set. A null name counts as stored
				// too, so it also blocks later names.
				if (!m_MangledNamesOfClass.containsKey(id)) {
					m_MangledNamesOfClass.put(id, mangledName);
				}
			}
		}

		/**
		 * Key = Class of IIdentifiable, Value = MangledNamesOfClass
		 */
		private Map<Class<? extends IEntity>, MangledNamesOfClass> m_mangledNameMap = new LinkedHashMap<>();

		public MangledNames() {
		}

		/**
		 * Returns the mangled name of a specific IEntity
		 * 
		 * @param id
		 * @return UNKNOWN_MANGLED_NAME, if no mangled name was found
		 */
		public String getMangledName(Object id) {
			// Keyed by the runtime class of id, so a lookup finds a name only when the object's
			// concrete class equals the one recorded when it was named; a null id fails at
			// getClass with a NullPointerException.
			String tmp = null;
			if (m_mangledNameMap.containsKey(id.getClass())) {
				MangledNamesOfClass mnoc = m_mangledNameMap.get(id.getClass());
				tmp = mnoc.getMangledName(id);
			}
			// A missing class table and a missing or null entry both map to the placeholder, so
			// callers of this method never receive null.
			return tmp != null ? tmp : UNKNOWN_MANGLED_NAME;
		}

		/**
		 * Adds a mangled name to the map
		 * 
		 * @param id
		 * @param mangledName
		 */
		public void addMangledName(IEntity id, String mangledName) {
			// Entries are grouped by concrete runtime class; two implementation classes behind one
			// interface get separate tables, and their names are only checked against each other
			// when both classes appear in the same batch.
			MangledNamesOfClass mnoc;
			if (m_mangledNameMap.containsKey(id.getClass())) {
				// retrieve the existing map for this class
				mnoc = m_mangledNameMap.get(id.getClass());
			} else {
				// create a new map for this class
				mnoc = new MangledNamesOfClass();
				// The new table is registered before the name is added, so later calls for the
				// same class reuse it.
				m_mangledNameMap.put(id.getClass(), mnoc);
			}
			mnoc.addMangledName(id, mangledName);
		}

		/**
		 * Returns the set of allocated names for the specified class
		 * 
		 * @param identClass                  the class to get the names for
		 * @param minAllocElementsForEmptySet the size that should be pre-allocated
		 *                                    for an empty result Set
		 * @return a Set of allocated names, either a copy of the existing set or an
		 *         empty new one
		 */
		public Set<String> getMangledNameSetOfClass(Class<?> identClass, int minAllocElementsForEmptySet) {
			// A null identClass is allowed: looking up a null key in a LinkedHashMap just finds
			// nothing, which mangleNames relies on for mixed batches.
			MangledNamesOfClass mnoc = m_mangledNameMap.get(identClass);
			// Existing names are copied into a fresh HashSet, so the caller can add to it without
			// changing the stored table; names become permanent only through addMangledName. The
			// empty case uses the batch size as initial capacity, so 40 entities give a set sized
			// for 40 entries, and a size of zero is accepted.
			return mnoc != null ? new HashSet<>(mnoc.m_MangledNamesOfClass.values())
					: new HashSet<>(minAllocElementsForEmptySet);
		}
	}

	/* * * * * * * *
	 * Static fields
	 * * * * * * * */
	/**
	 * Maximum length of the mangled names generated by
	 * {@link #mangleNames(ISystem, IEcuInstance, String)}
	 */
	private static final int MAX_NAME_LENGTH_EXT = 110;

	/* * * * * * * * 
	 * Field members
	 * * * * * * * * */
	private MangledNames m_mangledNames = null;
	/**
	 * Upper bound passed to ShortNameGenerator for every name; the public factory sets it to
	 * MAX_NAME_LENGTH_EXT.
	 */
	private int m_maxNameLength;

	/* * * * * * * *
	 * Constructors
	 * * * * * * * */

	protected NameMangler(int maxNameLength) {
		// Each instance starts with an empty table; names accumulate only through the static
		// mangleNames helpers that write into it.
		m_mangledNames = new MangledNames();
		m_maxNameLength = maxNameLength;
	}

	/* * * * * * * * * * * * * *
	 * Get/Set methods for fields 
	 * * * * * * * * * * * * * */

	private MangledNames getMangledNames() {
		return m_mangledNames;
	}

	/**
	 * Returns the mangled Name for the specified IIdentifiable
	 * 
	 * @param id
	 * @return "&lt;MangledNameNotAvailable&gt;", if no name was found
	 */
	@Override
	public String getMangledName(Object id) {
		// Delegates to the nested table, so unknown objects return the placeholder text rather
		// than null.
		return m_mangledNames.getMangledName(id);
	}

	/* * * * * * * * * * * * * *
	 * protected/private methods
	 * * * * * * * * * * * * * */
	/**
	 * This method will mangle the names of all identifiables in the Collection
	 * <code>identsToMangle</code> and add it to the <code>nameMangler</code>. <br>
	 * This method does no checking whether all mangledNames fit into the allowed
	 * AUTOSAR spec.
	 * 
	 * @param identsToMangle the entities to be processed
	 * @param nameMangler    the mangler to use (write to)
	 * @param prefix         the prefix to add to the mangled names
	 */
	protected static void mangleNames(Collection<? extends IEntity> identsToMangle, NameMangler nameMangler,
			String prefix) {
		// The batch writes directly into the target mangler's table; the local name set built
		// below keeps names distinct within this batch and against earlier batches of the same
		// class.
		MangledNames mangledNames = nameMangler.getMangledNames();
		// A homogeneous batch yields its single class; a mixed or empty batch yields null.
		Class<?> identClass = getIdentClass(identsToMangle);
		// For a single class this is a copy of all names already given to that class; for null it
		// starts empty and is sized for the batch.
		Set<String> set = mangledNames.getMangledNameSetOfClass(identClass, identsToMangle.size());
		// In a mixed batch the set is seeded with the names of every distinct class present; a
		// batch holding a LIN master and a CAN controller of different classes therefore avoids
		// the names of both classes and of each other.
		if (identClass == null) {
			identsToMangle.stream().map(ident -> ident.getClass()).distinct()
					.forEach(cls -> set.addAll(mangledNames.getMangledNameSetOfClass(cls, 0)));
		}
		// The limit is read once per batch and passed to every name generation.
		int maxNameLength = nameMangler.getMaxNameLength();
		// Entities are named in iteration order. In insertion-ordered collections, the earlier of
		// two clashing entities keeps the plain base name and the later one gets whatever variant
		// ShortNameGenerator derives.
		for (IEntity id : identsToMangle) {
			String mangledName = generateMangledName(id, set, prefix, maxNameLength);
			// A null name from an entity without a short name is stored as well; getMangledName
			// then reports the placeholder for it.
			mangledNames.addMangledName(id, mangledName);
		}
	}

	/**
	 * A set of runtime classes decides whether the batch is homogeneous: three frames of one class
	 * give that class, while two classes or an empty collection give null.
	 */
	private static Class<?> getIdentClass(Collection<? extends IEntity> identsToMangle) {
		Class<?> ret = null;
		Set<Class<?>> collectedClasses = new LinkedHashSet<>(
				identsToMangle.stream().map(ident -> ident.getClass()).collect(Collectors.toList()));
		if (collectedClasses.size() == 1) {
			ret = collectedClasses.iterator().next();
		}
		return ret;
	}

	/**
	 * The APIException comes from getEntityShortName for unsupported entity types. That method has
	 * no throws clause, so the exception type is unchecked and propagates out of the public
	 * factory.
	 */
	private static String generateMangledName(IEntity id, Set<String> set, String prefix, int maxNameLength)
			throws APIException {
		String shortName = getEntityShortName(id);
		// Entities whose short name is null are skipped without reserving a name; the caller
		// stores null for them.
		if (shortName == null) {
			return null;
		}
		// The prefix is joined to the base name before generation: with prefix "Ecu1_" and short
		// name "Speed" the candidate is "Ecu1_Speed", checked against the batch set and the length
		// limit.
		String mangledName = ShortNameGenerator.getUniqueAndValidShortName(prefix + shortName, set, maxNameLength);
		// Adding the result here is what makes later entities in the same batch avoid it.
		set.add(mangledName);
		return mangledName;
	}

	/**
	 * The base name comes from the entity itself where it has one, otherwise from a sub-object or
	 * a fixed default; the checks are ordered, and the first matching interface decides.
	 */
	private static String getEntityShortName(IEntity id) {
		String shortName = null;
		// cases may overlap, need to be carefully designed
		if (id instanceof IIdentifiable) {
			// take short name of the object
			shortName = ((IIdentifiable) id).getShortName();
		} else if (id instanceof IReferrable) {
			// take short name of the object
			shortName = ((IReferrable) id).getShortName();
		} else if (id instanceof ISocketConnection) {
			// Take short name of the object, or take preset, if there is no short name on
			// the object
			ISocketConnection soConn = (ISocketConnection) id;
			// Without a valid short label every socket connection starts from the same default, so
			// three unlabeled connections in one batch compete for one base and rely on
			// ShortNameGenerator and the shared set to become distinct.
			shortName = soConn.isShortLabelValid() ? soConn.getShortLabel() : MangledNames.SOCKET_CONNECTION_DEFAULT_NAME;
		} else if (id instanceof ILinSlaveConfig) {
			// Take short name of the subobject, or take preset, if there is no short name
			// on the object
			ILinSlaveConfigIdent ident = (((ILinSlaveConfig) id).getIdent());
			// The ident may be null; a null ident and an invalid short name both fall back to the
			// LIN slave config default.
			shortName = ident != null && ident.isShortNameValid() ? ident.getShortName()
					: MangledNames.LIN_SLAVE_CONFIG_DEFAULT_NAME;
		} else if (id instanceof IDoIpTpConnection) {
			// Take short name of the subobject, or take preset, if there is no short name
			// on the object
			ITpConnectionIdent ident = ((IDoIpTpConnection) id).getIdent();
			// DoIP, FlexRay ArTp and J1939 TP connections follow the same pattern through their
			// ITpConnectionIdent.
			shortName = ident != null && ident.isShortNameValid() ? ident.getShortName() : MangledNames.DOIP_TP_CONNECTION_DEFAULT_NAME;
		} else if (id instanceof IFlexrayArTpConnection) {
			// Take short name of the subobject, or take preset, if there is no short name
			// on the object
			ITpConnectionIdent ident = ((IFlexrayArTpConnection) id).getIdent();
			shortName = ident != null && ident.isShortNameValid() ? ident.getShortName() : MangledNames.FR_ARTP_CONNECTION_DEFAULT_NAME;
		} else if (id instanceof IJ1939TpConnection) {
			// Take short name of the subobject, or take preset, if there is no short name
			// on the object
			ITpConnectionIdent ident = ((IJ1939TpConnection) id).getIdent();
			shortName = ident != null && ident.isShortNameValid() ? ident.getShortName() : MangledNames.J1939TP_CONNECTION_DEFAULT_NAME;
		} else {
			// Any other entity type aborts the whole naming run, because nothing between here and
			// the public factory catches this exception.
			throw new APIException(
					"Could not generate mangled name for class \"" + id.getClass().getCanonicalName() + "\"");
		}
		// May be null when an IIdentifiable or IReferrable has no short name set;
		// generateMangledName then returns null.
		return shortName;
	}

	/* * * * * * * * * * * * * *
	 * public static methods
	 * * * * * * * * * * * * * */
	/**
	 * Generates mangled (shortened and unique) names for the entities related to
	 * the given ECU instance.
	 * <p>
	 * 
	 * @param sysCfg  the ISystem database
	 * @param ecuInst the source ECUInstance to filter from:
	 *                <ul>
	 *                <li>communication controllers, connectors, coupling ports and
	 *                physical channels of the ECU</li>
	 *                <li>frame triggerings, frames, PDUs, signals and signal
	 *                groups</li>
	 *                <li>PDU groups and LIN schedule tables</li>
	 *                <li>FlexRayArTp, FlexRayTp, LinTp, J1939Tp, CanTp
	 *                entities</li>
	 *                <li>Ethernet Topology elements (e.g. Socket addresses,
	 *                connection bundles, connections, etc.)</li>
	 *                <li>Nm clusters and Nm nodes of the ECU</li>
	 *                <li>diagnostic elements of the ECU</li>
	 *                <li>crypto service, IDS and DLT elements</li>
	 *                </ul>
	 * @param prefix  the prefix to add to the mangled names
	 * @return a NameMangler containing the result
	 */
	public static NameMangler mangleNames(ISystem sysCfg, IEcuInstance ecuInst, String prefix) {

		// Uses the fixed 110-character limit. Every collector below writes into this one instance,
		// and the table keeps the first name per entity, so the call order decides which batch
		// names an entity that several collectors reach.
		NameMangler ret = new NameMangler(MAX_NAME_LENGTH_EXT);

		// The ECU instance itself is named first, as a batch of one, so its name is in place
		// before anything else.
		ArrayList<IIdentifiable> ecuInstIdent = new ArrayList<>(1);
		ecuInstIdent.add(ecuInst);
		mangleNames(ecuInstIdent, ret, prefix);

		mangleCtrNames(sysCfg, ecuInst, ret, prefix);
		mangleNames(ecuInst.getConnectors().values(), ret, prefix);
		mangleNames(Collector.getCommConnectorPortsOfECUInstance(ecuInst), ret, prefix);
		// Clusters are named here; later NM and MAC multicast passes fetch the clusters again but
		// only to reach other entity types.
		mangleNames(Collector.getCommunicationClustersOfECUInstance(ecuInst, sysCfg), ret, prefix);
		// The VLANs of the ECU's switches join the physical channel batch, so they are named
		// together with the channels and are also scanned below for slave-to-slave LIN frame
		// triggerings.
		Collection<IPhysicalChannel> physChns = TopologyCollector.getPhysicalChannelsOfECUInstance(ecuInst, sysCfg);
		physChns.addAll(getVLANsOfEcuSwitches(ecuInst));
		mangleNames(physChns, ret, prefix);
		Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ecuFTDirs = FrameTriggeringCollector
				.getFrameTriggeringsOfECUInstance(ecuInst, sysCfg);
		// Only the triggering of each pair is kept; the direction plays no part in naming.
		ArrayList<IFrameTriggering> ecuFTs = new ArrayList<>(ecuFTDirs.size());
		for (Pair<IFrameTriggering, CommunicationDirectionType> ecuFTDir : ecuFTDirs) {
			ecuFTs.add(ecuFTDir.getFirst());
		}
		// Slave to Slave frame triggerings are collected separately per channel
		for (IPhysicalChannel chn : physChns) {
			// Slave-to-slave LIN triggerings are collected per channel and appended before the
			// frame triggering batch, so their frames and signals are named too.
			Collection<ILinFrameTriggering> slave2SlavefrmTrgs = Collector.getSlaveToSlaveFrameTriggeringsOfChannel(chn,
					sysCfg);
			ecuFTs.addAll(slave2SlavefrmTrgs);
		}

		// Named as one batch; ecuFTs is reused later by mangleFramePduAndSignalNames to reach
		// frames and their PDUs.
		mangleNames(ecuFTs, ret, prefix);

		// These PDU triggerings feed three later steps: PDU and signal collection, DoIP connection
		// filtering and SecOC crypto lookups.
		Collection<? extends IPduTriggering> ecuPduTs = Collector.getIPduTriggeringsOfECUInstance(ecuInst, sysCfg);
		mangleNames(ecuPduTs, ret, prefix);

		// Shared accumulator. The CanTp, FlexRay TP, FlexRay ArTp, J1939 TP, LIN TP and Ethernet
		// steps only add PDUs to it, and mangleFramePduAndSignalNames names them in one batch. Any
		// step that adds PDUs must run before that call, or its PDUs and their signals get no
		// names. The Ethernet step also returns its socket addresses, including remote and service
		// addresses added inside it, and these are reused for TLS crypto naming.
		Set<IPdu> ecuPdus = new LinkedHashSet<>();
		// CANTP connections have their PDUs assigned to their channel
		mangleCanTpChannels(sysCfg, ecuInst, ret, prefix, ecuPdus);

		// collect PDUs of Fr Tp entities
		mangleFrTpEntities(sysCfg, ecuInst, ret, prefix, ecuPdus);

		// collect PDUs of Fr Ar Tp connections
		mangleFrArTpEntities(sysCfg, ecuInst, ret, prefix, ecuPdus);

		// collect PDUs of J1939 Tp entities
		mangleJ1939TpEntities(sysCfg, ecuInst, ret, prefix, ecuPdus);

		// collect PDUs of Lin Tp connections of ECUI
		addLinTpConnectionSdus(sysCfg, ecuInst, ecuPdus);

		// collect PDUs of Socket connections
		Collection<ISocketAddress> socketAddresses = mangleEthernetEntities(sysCfg, ecuInst, prefix, ret, ecuPdus);

		// collect Frames, Signals, PDUs, SignalGroups from collected ecuFrmTrgs
		// incl. NMPDUs and Lin FT for slave to slave signals
		mangleFramePduAndSignalNames(ecuFTs, ecuPduTs, ret, prefix, ecuPdus);

		// Runs after the frame and PDU pass; PDU groups, PDU router groups and LIN schedule tables
		// each form a batch of their own.
		mangleIPduGroupNames(ecuInst, ret, prefix);
		mangleNames(ecuInst.getAssociatedPdurIPduGroups(), ret, prefix);

		mangleNames(Collector.getLinScheduleTablesOfECUInstance(sysCfg, ecuInst), ret, prefix);

		// NM elements are derived from the system and the ECU only, not from the sets gathered
		// above.
		mangleNmClusters(sysCfg, ecuInst, ret, prefix);

		// Diagnostic connections are taken from the whole system model, without filtering by ECU.
		mangleDiagnosticConnections(sysCfg, ret, prefix);
		// Needs ecuPduTs to select the DoIP connections whose TP SDU is one of this ECU's PDU
		// triggerings.
		mangleDoIPTpConnections(sysCfg, ecuInst, ecuPduTs, ret, prefix);

		// Service tables are handled before contribution sets, and protocols are named only in the
		// service table pass, since the contribution set pass skips them.
		mangleDiagnosticServiceTables(sysCfg, ecuInst, ret, prefix);
		mangleGlobalTimeElements(sysCfg, ecuInst, ret, prefix);
		mangleDiagnosticContributionSet(ecuInst, ret, prefix);
		// Coupling ports that an Ethernet controller refers to were already named in
		// mangleCtrNames; for those, the names generated here are discarded because the first
		// stored name is kept.
		mangleCouplingElementsAndCouplingPortsOfEcu(ecuInst, ret, prefix);
		mangleMacMulticastAddresses(sysCfg, ecuInst, ret, prefix);
		mangleComManagementMappingsAndComMgrUserNeeds(sysCfg, ecuInst, ret, prefix);
		// Needs both ecuPduTs for SecOC mappings and the socket addresses returned by the Ethernet
		// step for TLS cipher suites.
		mangleSecOcCryptoServiceMappingEntities(ecuPduTs, socketAddresses, ret, prefix);
		mangleIdsmEntities(ecuInst, ret, prefix);
		mangleDltEntities(ecuInst, ret, prefix);

		// The table is complete; callers read it through getMangledName.
		return ret;
	}

	private static void mangleDltEntities(IEcuInstance ecu, NameMangler nm, String prefix) {
		// The DLT configuration of the ECU supplies the log channels, and the applications are
		// derived from it.
		DltConfigHelper.DltConfig dltConfig = DltConfigHelper.getDltConfig(ecu, Collections.emptyList());
		List<DltConfigHelper.DltLogChannel> dltLogChns = dltConfig.getDltLogChannels();
		List<DltConfigHelper.DltApplication> dltApps = DltConfigHelper.getDltApplications(dltConfig);

		// Log channels, applications and contexts form three separate batches, each unwrapped to
		// model entities first.
		mangleNames(getEntityList(dltLogChns), nm, prefix);
		mangleNames(getEntityList(dltApps), nm, prefix);
		mangleNames(getEntityList(getDltContexts(dltLogChns, dltApps)), nm, prefix);
	}

	private static Set<DltConfigHelper.DltContext> getDltContexts(List<DltConfigHelper.DltLogChannel> dltLogChns,
			List<DltConfigHelper.DltApplication> dltApps) {
		// Contexts of log channels come first, then those of applications; the LinkedHashSet drops
		// repeats according to the wrapper's equals.
		Set<DltConfigHelper.DltContext> ret = new LinkedHashSet<>();
		for (DltConfigHelper.DltLogChannel dltLogChannel : dltLogChns) {
			ret.addAll(dltLogChannel.getApplicationContexts());
		}
		for (DltConfigHelper.DltApplication dltApp : dltApps) {
			ret.addAll(dltApp.getContexts());
		}
		return ret;
	}

	private static <T extends ASR45ObjectWrapper> Set<IEntity> getEntityList(Collection<T> objWrapperElements) {
		// Collectors.toSet gives no guaranteed iteration order, so, unlike the LinkedHashSet
		// batches elsewhere, which entity of a clashing pair keeps the plain name does not follow
		// input order; equal entities collapse into one.
		return objWrapperElements.stream().map(el -> el.getEntity()).collect(Collectors.toSet());
	}

	private static void mangleIdsmEntities(IEcuInstance ecu, NameMangler nm, String prefix) {
		// Walks every IDS design's elements and sorts related entities into four batches: common
		// elements, block states, event filters and context props.
		SecurityExtractCollector coll = new SecurityExtractCollector(ecu);
		Collection<IEntity> idsCommonElements = new LinkedHashSet<>();
		Collection<IEntity> blockStates = new LinkedHashSet<>();
		Collection<IEntity> securityEventFilters = new LinkedHashSet<>();
		Collection<IEntity> securityEventContextProps = new LinkedHashSet<>();

		for (SecurityExtractCollector.IIdsDesign des : coll.getIdsDesigns()) {
			for (SecurityExtractCollector.IIdsCommonElement el : des.getElements()) {
				// Each element is added first, whatever its kind; the instanceof checks below are
				// independent, so an element matching several types contributes to each.
				addIfPresent(ASR45ObjectWrapper.getEntity(el), idsCommonElements);

				// collect context props + IDS common elements of context mappings
				if (el instanceof SecurityExtractCollector.ISecurityEventContextMapping) {
					SecurityExtractCollector.ISecurityEventContextMapping ctxMapping = (SecurityExtractCollector.ISecurityEventContextMapping) el;
					for (SecurityExtractCollector.ISecurityEventContextProps props : ctxMapping.getMappedSecurityEvents()
							.values()) {
						// A context props entity and its security event go to different batches;
						// the event joins the common elements.
						addIfPresent(ASR45ObjectWrapper.getEntity(props), securityEventContextProps);
						addIfPresent(ASR45ObjectWrapper.getEntity(props.getSecurityEvent()), idsCommonElements);
					}
					// The IDSM instance and filter chain that a context mapping refers to are also
					// common elements; the set drops them if the design already listed them.
					addIfPresent(ASR45ObjectWrapper.getEntity(ctxMapping.getIdsmInstance()), idsCommonElements);
					addIfPresent(ASR45ObjectWrapper.getEntity(ctxMapping.getFilterChain()), idsCommonElements);
				}

				// collect block states from IDS instance
				if (el instanceof SecurityExtractCollector.IIdsmInstance) {
					SecurityExtractCollector.IIdsmInstance idsmInst = (SecurityExtractCollector.IIdsmInstance) el;
					// Block states of an IDSM instance are held in a map; only its values are
					// named.
					for (SecurityExtractCollector.IBlockState blockState : idsmInst.getBlockStates().values()) {
						addIfPresent(ASR45ObjectWrapper.getEntity(blockState), blockStates);
					}
				}

				// collect filter chains
				if (el instanceof SecurityExtractCollector.ISecurityEventFilterChain) {
					// The four filter kinds of a chain share one batch, so their names are unique
					// across those filter classes; absent filters are skipped by addIfPresent.
					SecurityExtractCollector.ISecurityEventFilterChain secExtFilterChain = (SecurityExtractCollector.ISecurityEventFilterChain) el;
					// collect all mapped filters from chain
					addIfPresent(ASR45ObjectWrapper.getEntity(secExtFilterChain.getAggregation()), securityEventFilters);
					addIfPresent(ASR45ObjectWrapper.getEntity(secExtFilterChain.getOneEveryN()), securityEventFilters);
					addIfPresent(ASR45ObjectWrapper.getEntity(secExtFilterChain.getState()), securityEventFilters);
					addIfPresent(ASR45ObjectWrapper.getEntity(secExtFilterChain.getThreshold()), securityEventFilters);
				}
			}
		}
		// Common elements of various classes form a mixed batch, so their names avoid each other
		// and all names those classes already hold.
		mangleNames(idsCommonElements, nm, prefix);
		mangleNames(blockStates, nm, prefix);
		mangleNames(securityEventFilters, nm, prefix);
		mangleNames(securityEventContextProps, nm, prefix);
	}

	/**
	 * Null guard shared by the IDS collection, so a null entity from a wrapper lookup adds
	 * nothing.
	 */
	private static void addIfPresent(IEntity ent, Collection<IEntity> collection) {
		if (ent != null) {
			collection.add(ent);
		}
	}

	private static void mangleSecOcCryptoServiceMappingEntities(Collection<? extends IPduTriggering> ecuPduTs,
			Collection<ISocketAddress> socketAddresses, NameMangler nm, String prefix) {
		// Three batches are filled from two sources: SecOC crypto service mappings of the ECU's
		// PDU triggerings, and TLS cipher suites of its socket addresses.
		Collection<IEntity> cryptoServicePrimitives = new LinkedHashSet<>();
		Collection<IEntity> cryptoServiceQueues = new LinkedHashSet<>();
		Collection<IEntity> cryptoServiceKeys = new LinkedHashSet<>();
		for (IPduTriggering pt : ecuPduTs) {
			// A triggering without a mapping is skipped; a mapping may yield any combination of
			// primitive, queue and key.
			Optional<IEntity> csmOpt = CryptoServiceInfoCollector.getSecOCCryptoServiceMappingOfPduTriggering(pt);
			if (csmOpt.isPresent()) {
				IEntity csm = csmOpt.get();
				Optional<IEntity> cryptoServicePrimitive = CryptoServiceInfoCollector
						.getCryptoServicePrimitiveOfCryptoServiceMapping(csm);
				if (cryptoServicePrimitive.isPresent()) {
					cryptoServicePrimitives.add(cryptoServicePrimitive.get());
				}
				Optional<IEntity> cryptoServiceQueue = CryptoServiceInfoCollector
						.getCryptoServiceQueueOfCryptoServiceMapping(csm);
				if (cryptoServiceQueue.isPresent()) {
					cryptoServiceQueues.add(cryptoServiceQueue.get());
				}
				Optional<IEntity> cryptoServiceKey = CryptoServiceInfoCollector
						.getCryptoServiceKeyOfCryptoServiceMapping(csm);
				if (cryptoServiceKey.isPresent()) {
					cryptoServiceKeys.add(cryptoServiceKey.get());
				}
			}
		}
		// Cipher suites from all socket addresses are merged into an insertion-ordered set, so a
		// suite shared by several addresses is processed once.
		Set<IEntity> tlsCipherSuites = new LinkedHashSet<>(socketAddresses.stream()
				.flatMap(sa -> CryptoServiceInfoCollector.getTLSCipherSuitesOfSocketAddress(sa).stream())
				.collect(Collectors.toList())
				);
		// Preshared keys of the suites join the SecOC keys in one set, so a key used by both is
		// named once.
		Collection<IEntity> tlsKeys = tlsCipherSuites.stream()
				.map(cs -> CryptoServiceInfoCollector.getPresharedKeyOfTLSCipherSuite(cs))
				.filter(optKey -> optKey.isPresent())
				.map(optKey -> optKey.get())
				.collect(Collectors.toList());
		cryptoServiceKeys.addAll(tlsKeys);

		// Primitives of the suites likewise join the SecOC primitives.
		Collection<IEntity> tlsPrimitives = tlsCipherSuites.stream()
				.flatMap(cs -> CryptoServiceInfoCollector.getCryptoServicePrimitivesOfTLSCipherSuite(cs).stream())
				.collect(Collectors.toList());
		cryptoServicePrimitives.addAll(tlsPrimitives);
		// Certificates are collected into a list, so a certificate used by two suites appears
		// twice; only the first name generated for it is stored.
		Collection<IEntity> tlsCertificates = tlsCipherSuites.stream()
				.flatMap(cs -> getCertificatesOfCiphersuite(cs).stream()).collect(Collectors.toList());

		// The queue batch holds SecOC queues alone, as no queues are taken from the TLS suites.
		mangleNames(cryptoServicePrimitives, nm, prefix);
		mangleNames(cryptoServiceQueues, nm, prefix);
		mangleNames(cryptoServiceKeys, nm, prefix);
		mangleNames(tlsCertificates, nm, prefix);
	}

	/**
	 * Combines the certificate chains of the local and the remote certificate; the LinkedHashSet
	 * removes certificates that both chains share.
	 */
	private static Set<IEntity> getCertificatesOfCiphersuite(IEntity tlsCipherSuite) {
		Set<IEntity> certs = new LinkedHashSet<>();
		// Local certificate and related certificate chain
		IEntity localCert = CryptoServiceInfoCollector.getLocalCertificateOfCiphersuite(tlsCipherSuite);
		// A missing certificate is passed as an empty Optional rather than null;
		// CryptoServiceInfoCollector decides what the chain lookup returns then.
		certs.addAll(CryptoServiceInfoCollector.getCertificateChainOfCertificate(Optional.ofNullable(localCert)));
		// Remote certificate and related certificate chain
		IEntity remoteCert = CryptoServiceInfoCollector.getRemoteCertificateOfCiphersuite(tlsCipherSuite);
		certs.addAll(CryptoServiceInfoCollector.getCertificateChainOfCertificate(Optional.ofNullable(remoteCert)));
		return certs;
	}

	private static void mangleComManagementMappingsAndComMgrUserNeeds(ISystem sysCfg, IEcuInstance ecu, NameMangler nm,
			String prefix) {
		// The helper is built from system and ECU; mappings are named before user needs.
		ComManagementMappingHelper helper = new ComManagementMappingHelper(sysCfg, ecu);
		mangleNames(helper.getComManagementMappings(), nm, prefix);
		mangleNames(helper.getComMgrUserNeeds(), nm, prefix);
	}

	private static Collection<? extends IPhysicalChannel> getVLANsOfEcuSwitches(IEcuInstance ecuInst) {
		// VLANs are reached through the coupling elements returned as the ECU's switches, not
		// through its controllers.
		return EthernetInfoCollector
				.getVLANsofCouplingElements(EthernetInfoCollector.getSwitchesOfEcu(ecuInst));
	}

	private static void mangleMacMulticastAddresses(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret,
			String prefix) {
		Collection<IMacMulticastGroup> macMulticastGrps = new LinkedList<>();
		// Keeps only the Ethernet clusters among the ECU's clusters; the filter works on a fresh
		// LinkedList copy.
		Collection<ICommunicationCluster> ethClsts = AbstractInstanceFilter
				.apply(new AbstractInstanceFilter<ICommunicationCluster>() {
					@Override
					public boolean retainInst(ICommunicationCluster inst) {
						return inst instanceof IEthernetCluster;
					}
				}, new LinkedList<>(Collector.getCommunicationClustersOfECUInstance(ecuInst, sysCfg)));
		for (ICommunicationCluster clst : ethClsts) {
			// The cast relies on the filter above having kept only clusters for which retainInst
			// returned true.
			macMulticastGrps.addAll(SystemModelAdaptor.getMacMulticastGroups((IEthernetCluster) clst));
		}
		// Groups of all Ethernet clusters form one batch; the LinkedList keeps duplicates, and a
		// repeated group keeps its first name.
		mangleNames(macMulticastGrps, ret, prefix);
	}

	private static void mangleGlobalTimeElements(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret,
			String prefix) {
		// Domains are named first, then the ECU's masters and slaves together.
		Collection<IGlobalTimeDomain> gtDomainsOfEcu = GlobalTimeDomainCollector.getGlobalTimeDomainsOfEcu(sysCfg,
				ecuInst);
		Collection<IIdentifiable> gtMastersSlavesOfEcu = new LinkedList<>();
		for (IGlobalTimeDomain gtDomain : gtDomainsOfEcu) {
			IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain,
					ecuInst);
			IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecuInst);
			// master and slave can be null
			if (gtMaster != null) {
				// Master and slave are each optional per domain, so a domain may add none, one or
				// both.
				gtMastersSlavesOfEcu.add(gtMaster);
			}
			if (gtSlave != null) {
				gtMastersSlavesOfEcu.add(gtSlave);
			}
		}
		mangleNames(gtDomainsOfEcu, ret, prefix);
		// Masters and slaves form a mixed batch when their classes differ, so a master and a slave
		// with the same short name get distinct names.
		mangleNames(gtMastersSlavesOfEcu, ret, prefix);
	}

	private static Collection<ISocketAddress> mangleEthernetEntities(ISystem sysCfg, IEcuInstance ecuInst,
			String prefix, NameMangler ret, Set<IPdu> ecuPdus) {
		// On ETH physical channels
		// collect socket addresses + bundles + sockets
		// collect ServiceInstances + EventHandlers + EventGroups
		LinkedHashSet<IAbstractServiceInstance> serviceInstances = new LinkedHashSet<>();
		// Together with serviceInstances these accumulators are insertion-ordered sets; insertion
		// order decides which entity keeps the plain name in a clash, so the collection order
		// below matters.
		LinkedHashSet<IEventHandler> eventHandlers = new LinkedHashSet<>();
		LinkedHashSet<IConsumedEventGroup> eventGroups = new LinkedHashSet<>();
		LinkedHashSet<INetworkEndpoint> neps = new LinkedHashSet<>();
		LinkedHashSet<ISocketAddress> socketAddressesToMangle = new LinkedHashSet<>();
		LinkedHashSet<ISocketConnectionBundle> socketBundles = new LinkedHashSet<>();
		LinkedHashSet<ISocketConnection> socketConnections = new LinkedHashSet<>();
		// Ethernet on ECUI
		for (IPhysicalChannel chn : TopologyCollector.getPhysicalChannelsOfECUInstance(ecuInst, sysCfg)) {
			// Only Ethernet channels carry socket configuration; channels of other types are
			// skipped.
			if (chn instanceof IEthernetPhysicalChannel) {
				IEthernetPhysicalChannel ethChn = (IEthernetPhysicalChannel) chn;

				// ECUI on Socket addresses
				ISoAdConfig soAdConfig = ethChn.getSoAdConfig();
				// Network endpoints of every Ethernet channel of the ECU are collected, whether or
				// not the channel has a SoAd configuration.
				for (INetworkEndpoint nep : ethChn.getNetworkEndpoints().values()) {
					neps.add(nep);
				}

				// Without a SoAd configuration there are no bundles, so the channel contributes no
				// sockets, addresses or socket PDUs.
				if (soAdConfig != null) {
					for (ISocketConnectionBundle bundle : SystemModelAdaptor.getSocketConnectionBundles(soAdConfig)) {
						// System on Socket connection bundle
						socketBundles.add(bundle);
						// System on Socket connection target/source
						for (ISocketConnection connection : bundle.getBundledConnections()) {
							// System on Socket connections
							socketConnections.add(connection);

							// Holds the bundle's server port and the connection's client port,
							// with nulls left out.
							LinkedHashSet<ISocketAddress> socketAddresses = getSocketAddressesOfConnection(connection);
							socketAddressesToMangle.addAll(socketAddresses);
							// PDUs are recorded only for connections with at least one address; a
							// connection with neither port adds nothing to the shared PDU set.
							if (!socketAddresses.isEmpty()) {
								addPdusOfSocketConnection(connection, ecuPdus);
							}
							// collect service instances, event handlers and event groups of the
							// application endpoints of the socket addresses
							for (ISocketAddress addr : socketAddresses) {
								// Service instances and their event parts come from the
								// application endpoints of these addresses; an address without an
								// endpoint contributes nothing.
								IApplicationEndpoint aep = addr.getApplicationEndpoint();
								if (aep != null) {
									// Provided and consumed instances share one set, which makes
									// the service instance batch a mixed one when their classes
									// differ.
									serviceInstances.addAll(aep.getProvidedServiceInstances().values());
									serviceInstances.addAll(aep.getConsumedServiceInstances().values());
									for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances()
											.values()) {
										eventHandlers.addAll(SystemModelAdaptor.getEventHandlers(psi));
									}
									for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances()
											.values()) {
										eventGroups.addAll(csi.getConsumedEventGroups().values());
									}
								}
							}
						}
					}
				}
			}
		}

		// Supplies the services of the service model for this ECU; used here for routing groups,
		// instances, handlers and event groups, and again in mangleSocketAddresses.
		ServiceCollector serviceCollector = new ServiceCollector(sysCfg, ecuInst);

		// Routing Groups of current system and routing groups of the collected services
		ArrayList<IEntity> routingGroups = new ArrayList<>();
		// System-level routing groups come first, then those of the collected services; the
		// ArrayList keeps duplicates, which keep their first name.
		routingGroups.addAll(SystemModelAdaptor.getSoAdRoutingGroupsOfSystem(sysCfg));
		for (ServiceSocketAdapterRoutingGroup rg : serviceCollector.getRoutingGroups()) {
			routingGroups.add(rg.getEntity());
		}
		// Routing groups are named before any other Ethernet entity.
		mangleNames(routingGroups, ret, prefix);
		serviceInstances.addAll(serviceCollector.getServiceInstances());
		eventHandlers.addAll(serviceCollector.getEventHandlers());
		eventGroups.addAll(serviceCollector.getConsumedEventGroups());

		Collection<IApplicationEndpoint> localAEPS = EthernetInfoCollector
				.getApplicationEndpointsOfEcuInstance(sysCfg, ecuInst);
		// Socket addresses of the ECU's own application endpoints are appended after those found
		// through the bundles.
		socketAddressesToMangle.addAll(localAEPS.stream().map(aep -> aep.getSocketAddress())
				.filter(sa -> !socketAddressesToMangle.contains(sa)).collect(Collectors.toList()));

		// Naming order is service instances, event handlers, event groups, endpoints, IPsec rules,
		// socket addresses with static sockets, then bundles and connections.
		mangleNames(serviceInstances, ret, prefix);
		mangleNames(eventHandlers, ret, prefix);
		mangleNames(eventGroups, ret, prefix);
		mangleNames(neps, ret, prefix);

		// collect IPSec rules for network end points of ECUI
		mangleNames(getIPSecRulesForNetworkEndpoints(neps), ret, prefix);

		// This call also appends remote and service addresses to socketAddressesToMangle, so the
		// set returned below is larger than what was collected in this method.
		mangleSocketAddresses(socketAddressesToMangle, serviceCollector, ret, prefix);

		mangleNames(socketBundles, ret, prefix);
		mangleNames(socketConnections, ret, prefix);

		return socketAddressesToMangle;
	}

	private static Collection<IEntity> getIPSecRulesForNetworkEndpoints(Collection<INetworkEndpoint> neps) {
		// Each endpoint's IPsec rules are flattened and unwrapped to raw model entities; a rule
		// shared by two endpoints appears twice in the list and keeps its first name.
		return neps.stream()
				.map(nep -> IPSecHelper.getIPSecRulesForLocalAddress(nep))
				.flatMap(ipsecRules -> ipsecRules.stream())
				.map(ipsecRule -> ipsecRule.getIpSecRuleRaw())
				.collect(Collectors.toList());
	}

	private static void mangleSocketAddresses(LinkedHashSet<ISocketAddress> socketAddressesToMangle,
			ServiceCollector serviceCollector, NameMangler nm, String prefix) {
		LinkedHashSet<IEntity> staticSocketConnections = new LinkedHashSet<>();
		LinkedHashSet<ISocketAddress> remoteAddressesOfStaticSoConns = new LinkedHashSet<>();
		// Only addresses present when the loop starts are scanned; remote addresses appended later
		// do not contribute static sockets of their own.
		for (ISocketAddress sa : socketAddressesToMangle) {
			for (IEntity staticSoConn : EthernetInfoCollector.getStaticSocketsOfSocketAddress(sa)) {
				Optional<ISocketAddress> remoteAddressOpt = EthernetInfoCollector
						.getRemoteSocketAddressOfStaticSocketConnection(staticSoConn);
				// Static connections without a remote address are still named below; only the
				// address lookup yields nothing for them.
				if (remoteAddressOpt.isPresent()) {
					ISocketAddress remoteAddr = remoteAddressOpt.get();
					remoteAddressesOfStaticSoConns.add(remoteAddr);
				}
			}
			// Static socket connections are gathered apart from the bundle connections and named
			// in their own batch.
			staticSocketConnections.addAll(EthernetInfoCollector.getStaticSocketsOfSocketAddress(sa));
		}

		// Add remote addresses of static socket connections in case they are not
		// already collected
		remoteAddressesOfStaticSoConns.removeAll(socketAddressesToMangle);
		// Removing known addresses first means only new remote addresses are appended, after the
		// existing ones, so existing positions in the order stay unchanged.
		socketAddressesToMangle.addAll(remoteAddressesOfStaticSoConns);

		// mangle socket addresses for services and
		// event multicast groups (consumed and provided)
		for (AbstractServiceInstance service : serviceCollector.getServices()) {
			// Remote unicast addresses and event multicast addresses of every service are appended
			// when not already present.
			for (ISocketAddress remoteAddress : service.getRemoteUnicastAddresses()) {
				if (!socketAddressesToMangle.contains(remoteAddress)) {
					socketAddressesToMangle.add(remoteAddress);
				}
			}

			// also collect local event multicast addresses
			Collection<ISocketAddress> localRemoteEventMulticastAddrs = new ArrayList<>(
					service.getLocalEventMulticastAddresses());
			// Local and remote event multicast addresses are merged into one list before the
			// membership check.
			localRemoteEventMulticastAddrs.addAll(service.getRemoteEventMulticastAddresses());

			for (ISocketAddress evtSocketAddr : localRemoteEventMulticastAddrs) {
				if (!socketAddressesToMangle.contains(evtSocketAddr)) {
					socketAddressesToMangle.add(evtSocketAddr);
				}
			}
		}

		// All addresses are one batch, so an address found both locally and as a remote gets a
		// single name.
		mangleNames(socketAddressesToMangle, nm, prefix);
		// also mangle the static socket connections
		mangleNames(staticSocketConnections, nm, prefix);
	}

	private static final void mangleCouplingElementsAndCouplingPortsOfEcu(IEcuInstance ecu, NameMangler nm,
			String prefix) {
		// Coupling elements of the ECU, their ports, the ports' structural elements and the
		// ingress elements are all derived from this one collection.
		Collection<ICouplingElement> ces = EthernetInfoCollector.getCouplingElementsOfEcu(ecu);
		Collection<ICouplingPort> ports = EthernetInfoCollector.getPortsOfCouplingElements(ces);
		Collection<ICouplingPortStructuralElement> structEls = getStructuralElementsOfPorts(ports);
		Pair<Collection<IEthernetPriorityRegeneration>, Collection<ICouplingPortTrafficClassAssignment>> ingressElemsOfPorts = getEthIngressElementsOfPorts(
				ports);

		// Named in the order structural elements, ports, coupling elements, then priority
		// regenerations and traffic class assignments.
		mangleNames(structEls, nm, prefix);
		mangleNames(ports, nm, prefix);
		mangleNames(ces, nm, prefix);
		mangleNames(ingressElemsOfPorts.getFirst(), nm, prefix);
		mangleNames(ingressElemsOfPorts.getLast(), nm, prefix);
	}

	private static Pair<Collection<IEthernetPriorityRegeneration>, Collection<ICouplingPortTrafficClassAssignment>> getEthIngressElementsOfPorts(
			Collection<ICouplingPort> ports) {
		Collection<IEthernetPriorityRegeneration> ret1 = new LinkedHashSet<>();
		Collection<ICouplingPortTrafficClassAssignment> ret2 = new LinkedHashSet<>();
		// Ports without details contribute nothing; the two kinds of ingress elements are kept
		// apart so each forms its own batch.
		for (ICouplingPort port : ports) {
			ICouplingPortDetails details = port.getCouplingPortDetails();
			if (details != null) {
				ret1.addAll(SystemModelAdaptor.getEthernetPriorityRegenerations(details));
				ret2.addAll(SystemModelAdaptor.getEthernetTrafficClassAssignments(details));
			}
		}
		// The first element holds the priority regenerations, the last the traffic class
		// assignments.
		return new Pair<>(ret1, ret2);
	}

	private static void mangleDiagnosticConnections(ISystem sysCfg, NameMangler nm, String prefix) {
		// Every diagnostic connection in the model is named, regardless of which ECU it serves.
		mangleNames(SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg), IDiagnosticConnection.class),
				nm, prefix);
	}

	private static void mangleDoIPTpConnections(ISystem sysCfg, IEcuInstance ecu,
			Collection<? extends IPduTriggering> ecuPduTs, NameMangler nm, String prefix) {
		// Copied into a LinkedHashSet so the membership check per connection is a hash lookup
		// rather than a scan.
		LinkedHashSet<IPduTriggering> ecuPTs = new LinkedHashSet<>(ecuPduTs);
		LinkedList<IDoIpTpConnection> doIPTpConnsOfEcu = new LinkedList<>();
		LinkedHashSet<IIdentifiable> doIpInterfacesOfEcu = new LinkedHashSet<>();
		LinkedHashSet<IIdentifiable> doIPRoutingActivationsOfEcu = new LinkedHashSet<>();

		// collect all doIP elements related to ECU -> for each pduTriggering of ECUI
		// (get link from tp sdu to doIP)
		for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg),
				IDoIpTpConnection.class)) {
			IDoIpTpConnection doIPTpConn = (IDoIpTpConnection) ent;
			// A DoIP connection belongs to the ECU when its TP SDU is one of the ECU's PDU
			// triggerings.
			if (ecuPTs.contains(doIPTpConn.getTpSdu())) {
				doIPTpConnsOfEcu.add(doIPTpConn);

				// collect DoIP interfaces
				IIdentifiable doIpInterface = DoIPConnectionInfoCollector.getDoIpInterface(ecu, doIPTpConn);
				// Connections for which no DoIP interface is found are still named, but add no
				// interface or routing activations.
				if (doIpInterface != null) {
					doIpInterfacesOfEcu.add(doIpInterface);
					// Collect Routing activations
					doIPRoutingActivationsOfEcu
							.addAll(DoIPConnectionInfoCollector.getRoutingActivationsOfDoIPInterface(doIpInterface));
				}
			}
		}

		// Connections, interfaces and routing activations form three batches; connections without
		// a valid ident start from the DoIP default base name.
		mangleNames(doIPTpConnsOfEcu, nm, prefix);
		mangleNames(doIpInterfacesOfEcu, nm, prefix);
		mangleNames(doIPRoutingActivationsOfEcu, nm, prefix);
	}

	private static void mangleDiagnosticServiceTables(ISystem sysCfg, IEcuInstance ecu, NameMangler nm, String prefix) {
		Set<IDiagnosticServiceTable> diagServiceTablesEcu = new LinkedHashSet<>();
		Set<IDiagnosticServiceInstance> diagServiceInstancesEcu = new LinkedHashSet<>();
		Set<IDiagnosticAbstractDataIdentifier> diagDataIdents = new LinkedHashSet<>();
		Set<IDiagnosticDynamicDataIdentifier> diagDynamicDataIdent = new LinkedHashSet<>();
		Set<IDiagnosticParameterIdentifier> diagParameterIdentifier = new LinkedHashSet<>();
		Set<IDiagnosticDataElement> diagDataElements = new LinkedHashSet<>();
		Set<IDiagnosticSession> diagSessions = new LinkedHashSet<>();
		Set<IDiagnosticSecurityLevel> diagSecurityLevels = new LinkedHashSet<>();
		Set<IDiagnosticRoutine> diagRoutines = new LinkedHashSet<>();
		Set<IDiagnosticProtocol> diagProtocols = new LinkedHashSet<>();
		Set<IDiagnosticMemoryIdentifier> diagMemIdentifiers = new LinkedHashSet<>();
		Set<IDiagnosticEnvironmentalCondition> diagEnvConditions = new LinkedHashSet<>();

		// The model holds service tables of all ECUs; only those whose ECU instance is this very
		// object, compared by identity, are kept.
		for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg),
				IDiagnosticServiceTable.class)) {
			IDiagnosticServiceTable dst = (IDiagnosticServiceTable) ent;
			if (dst.getEcuInstance() == ecu)
				diagServiceTablesEcu.add(dst);
		}

		for (IDiagnosticServiceTable dst : diagServiceTablesEcu) {
			// Each service instance is checked against every service kind below independently, not
			// as an else-if chain, so an instance implementing several interfaces feeds several
			// sets.
			for (IDiagnosticServiceInstance dsi : dst.getServiceInstances()) {
				diagServiceInstancesEcu.add(dsi);

				// conditions = service access permission and environmental condition
				diagEnvConditions.addAll(getEnvironmentalConditionsOfService(dsi));
				if (dsi instanceof IDiagnosticDataByIdentifier) {
					IDiagnosticDataByIdentifier did = (IDiagnosticDataByIdentifier) dsi;
					// Each referenced element below is taken only after its matching validity
					// check passes, so unresolved references add nothing.
					if (did.isDataIdentifierValid()) {
						diagDataIdents.add(did.getDataIdentifier());
					}
				}
				if (dsi instanceof IDiagnosticIOControl) {
					IDiagnosticIOControl ioControl = (IDiagnosticIOControl) dsi;
					if (ioControl.isDataIdentifierValid()) {
						diagDataIdents.add(ioControl.getDataIdentifier());
					}
				}
				if (dsi instanceof IDiagnosticReadDataByPeriodicID) {
					IDiagnosticReadDataByPeriodicID dataByPeriodicID = (IDiagnosticReadDataByPeriodicID) dsi;
					if (dataByPeriodicID.isDataIdentifierValid()) {
						diagDataIdents.add(dataByPeriodicID.getDataIdentifier());
					}
				}
				if (dsi instanceof IDiagnosticDynamicallyDefineDataIdentifier) {
					IDiagnosticDynamicallyDefineDataIdentifier diagDynamicDefineDataIdent = (IDiagnosticDynamicallyDefineDataIdentifier) dsi;
					if (diagDynamicDefineDataIdent.isDataIdentifierValid()) {
						// Dynamically defined identifiers go to their own set and batch, apart
						// from static data identifiers.
						diagDynamicDataIdent.add(diagDynamicDefineDataIdent.getDataIdentifier());
					}
				}
				if (dsi instanceof IDiagnosticSessionControl) {
					IDiagnosticSessionControl dsc = (IDiagnosticSessionControl) dsi;
					if (dsc.isDiagnosticSessionValid()) {
						diagSessions.add(dsc.getDiagnosticSession());
					}
				}
				if (dsi instanceof IDiagnosticSecurityAccess) {
					IDiagnosticSecurityAccess dsa = (IDiagnosticSecurityAccess) dsi;
					if (dsa.isSecurityLevelValid()) {
						diagSecurityLevels.add(dsa.getSecurityLevel());
					}
				}
				if (dsi instanceof IDiagnosticRoutineControl) {
					IDiagnosticRoutineControl drc = (IDiagnosticRoutineControl) dsi;
					if (drc.isRoutineValid()) {
						diagRoutines.add(drc.getRoutine());
					}
				}
				if (dsi instanceof IDiagnosticRequestCurrentPowertrainData) {
					IDiagnosticRequestCurrentPowertrainData drc = (IDiagnosticRequestCurrentPowertrainData) dsi;
					// A current powertrain data request contributes its single PID.
					if (drc.isPidValid()) {
						diagParameterIdentifier.add(drc.getPid());
					}
				}
				if (dsi instanceof IDiagnosticRequestPowertrainFreezeFrameData) {
					IDiagnosticRequestPowertrainFreezeFrameData drc = (IDiagnosticRequestPowertrainFreezeFrameData) dsi;
					IDiagnosticPowertrainFreezeFrame freezeFrame = drc.getFreezeFrame();
					// A freeze frame contributes each PID whose size is valid; a request without a
					// freeze frame contributes none.
					if (freezeFrame != null) {
						for (IDiagnosticParameterIdentifier iDiagnosticParameterIdentifier : freezeFrame.getPids()) {
							if (iDiagnosticParameterIdentifier.isPidSizeValid()) {
								diagParameterIdentifier.add(iDiagnosticParameterIdentifier);
							}
						}
					}
				}
				if (dsi instanceof IDiagnosticMemoryAddressableRangeAccess) {
					IDiagnosticMemoryAddressableRangeAccess dmba = (IDiagnosticMemoryAddressableRangeAccess) dsi;
					// Memory ranges are added without a validity check.
					diagMemIdentifiers.addAll(dmba.getMemoryRanges());
				}
			}
			// collect diag protocols of tables
			diagProtocols.addAll(DiagnosticProtocolHelper.getProtocolsOfDiagnosticServiceTable(dst));
		}

		// Collect data elements ref. by data identifiers
		for (IDiagnosticAbstractDataIdentifier ddi : diagDataIdents) {
			// Data elements are gathered only for plain data identifiers; other identifier kinds
			// in this set are skipped.
			if (ddi instanceof IDiagnosticDataIdentifier) {
				diagDataElements.addAll(DiagnosticParameterHelper.getValidDataElementsOfDiagnosticParameters(
						((IDiagnosticDataIdentifier) ddi).getDataElements()));
			}
		}

		// Twelve batches in fixed order; an entity found in more than one set keeps the name from
		// the earlier batch.
		mangleNames(diagServiceTablesEcu, nm, prefix);
		mangleNames(diagServiceInstancesEcu, nm, prefix);
		mangleNames(diagDataElements, nm, prefix);
		mangleNames(diagSessions, nm, prefix);
		mangleNames(diagSecurityLevels, nm, prefix);
		mangleNames(diagDataIdents, nm, prefix);
		mangleNames(diagDynamicDataIdent, nm, prefix);
		mangleNames(diagParameterIdentifier, nm, prefix);
		mangleNames(diagRoutines, nm, prefix);
		mangleNames(diagProtocols, nm, prefix);
		mangleNames(diagMemIdentifiers, nm, prefix);
		mangleNames(diagEnvConditions, nm, prefix);
	}

	private static List<IDiagnosticEnvironmentalCondition> getEnvironmentalConditionsOfService(
			IDiagnosticServiceInstance dsi) {
		// Collects up to two permissions and keeps the environmental conditions they carry. An
		// instance permission with condition C1 and a service class without a permission yield
		// [C1]; two permissions sharing one condition yield it twice, which the caller's set
		// reduces to one.
		List<IDiagnosticAccessPermission> accessPermissions = new ArrayList<>();
		// The instance's own permission may be null; nulls are filtered out at the end.
		accessPermissions.add(dsi.getAccessPermission());
		// When a handler exists for the instance, the permission of its service class is
		// considered as well.
		Optional<IDiagnosticServiceInstanceHandler> sih = DiagnosticServiceDispatcher.getHandlerForServiceInstance(dsi);
		if (sih.isPresent()) {
			// service permission of the service class
			IDiagnosticServiceClass srvClass = sih.get().getServiceClass(dsi);
			if (srvClass != null) {
				accessPermissions.add(srvClass.getAccessPermission());
			}
		}
		// collect environmental conditions
		return accessPermissions.stream().filter(permission -> permission != null)
				.map(permission -> permission.getEnvironmentalCondition())
				.filter(condition -> condition != null)
				.collect(Collectors.toList());

	}

	private static Collection<ICouplingPortStructuralElement> getStructuralElementsOfPorts(
			Collection<ICouplingPort> ports) {
		// Ports without details are skipped; the LinkedList keeps duplicates when a port is passed
		// twice.
		Collection<ICouplingPortStructuralElement> ret = new LinkedList<ICouplingPortStructuralElement>();
		for (ICouplingPort port : ports) {
			ICouplingPortDetails details = port.getCouplingPortDetails();
			if (details != null) {
				ret.addAll(details.getCouplingPortStructuralElements().values());
			}
		}
		return ret;
	}

	private static void mangleDiagnosticContributionSet(IEcuInstance ecu, NameMangler nm, String prefix) {
		Set<IDiagnosticCommonElement> commonElements = new LinkedHashSet<>();
		Set<IDiagnosticDataElement> dataElements = new LinkedHashSet<>();
		Set<IDiagnosticEvent> diagnosticEvents = new LinkedHashSet<>();
		Set<IDiagnosticFimAliasEvent> fimAliasEvents = new LinkedHashSet<>();
		Set<IDiagnosticFimEventGroup> fimEventGroups = new LinkedHashSet<>();

		// Common elements of every diagnostic contribution set of the ECU are sorted by type into
		// five batches.
		for (IDiagnosticContributionSet contributionSet : DiagnosticInfoCollector
				.getDiagnosticContributionSetsOfEcu(ecu)) {

			for (IDiagnosticCommonElement commonElement : SystemModelAdaptor.getElements(contributionSet)) {

				if (commonElement instanceof IDiagnosticEvent) {
					IDiagnosticEvent diagnosticEvent = (IDiagnosticEvent) commonElement;
					diagnosticEvents.add(diagnosticEvent);
					// Events, FIM alias events and FIM event groups go to their own sets and skip
					// the remaining checks through continue.
					continue;
				}
				if (commonElement instanceof IDiagnosticFimAliasEvent) {
					IDiagnosticFimAliasEvent fimAliasEvent = (IDiagnosticFimAliasEvent) commonElement;
					fimAliasEvents.add(fimAliasEvent);
					continue;
				}
				if (commonElement instanceof IDiagnosticFimEventGroup) {
					IDiagnosticFimEventGroup fimEventGroup = (IDiagnosticFimEventGroup) commonElement;
					fimEventGroups.add(fimEventGroup);
					continue;
				}
				if (commonElement instanceof IDiagnosticProtocol) {
					// protocol names are generated with the diagnostic service tables
					continue;
				}

				// collect all elements comparing by reference
				commonElements.add(commonElement);

				// collect DataElements only for DataIdentifier
				if (commonElement instanceof IDiagnosticDataIdentifier) {
					// Data identifiers stay in commonElements as well; only their valid data
					// elements go to the separate data element batch.
					IDiagnosticDataIdentifier identifier = (IDiagnosticDataIdentifier) commonElement;
					dataElements.addAll(DiagnosticParameterHelper
							.getValidDataElementsOfDiagnosticParameters(identifier.getDataElements()));
				}
				// check if those belongs to IDiagnosticExtendedDataRecord
				if (commonElement instanceof IDiagnosticExtendedDataRecord) {
					IDiagnosticExtendedDataRecord dataRecord = (IDiagnosticExtendedDataRecord) commonElement;
					dataElements.addAll(DiagnosticParameterHelper
							.getValidDataElementsOfDiagnosticParameters(dataRecord.getRecordElements()));
				}

				// check if those belongs to IDiagnosticTroubleCodeProps
				if (commonElement instanceof IDiagnosticTroubleCodeProps) {
					IDiagnosticTroubleCodeProps dtcp = (IDiagnosticTroubleCodeProps) commonElement;
					// Extended data records referenced by trouble code props join commonElements
					// even when the contribution set does not list them; the set drops repeats.
					for (IDiagnosticExtendedDataRecord dataRecord : SystemModelAdaptor.getExtendedDataRecords(dtcp)) {
						commonElements.add(dataRecord);
						dataElements.addAll(getDataElementsOfDiagnosticExtendedDataRecord(dataRecord));
					}
				}
			}
		}

		// commonElements holds many classes, so it is a mixed batch whose names are unique across
		// all of them.
		mangleNames(commonElements, nm, prefix);
		mangleNames(dataElements, nm, prefix);
		mangleNames(diagnosticEvents, nm, prefix);
		mangleNames(fimAliasEvents, nm, prefix);
		mangleNames(fimEventGroups, nm, prefix);
	}

	private static Set<IDiagnosticDataElement> getDataElementsOfDiagnosticExtendedDataRecord(
			IDiagnosticExtendedDataRecord dataRecord) {
		// Same lookup as the inline one used for extended data records listed directly.
		return DiagnosticParameterHelper
				.getValidDataElementsOfDiagnosticParameters(dataRecord.getRecordElements());
	}

	private static void addPdusOfSocketConnection(ISocketConnection connection, Set<IPdu> ecuPdus) {
		// Collect PDUs used for Signal-based communication
		for (ISocketConnectionIpduIdentifier pduIdent : connection.getPdus()) {
			// A PDU identifier may name a PDU directly, through a PDU triggering, or both; each
			// non-null PDU found is added.
			IPdu pdu = pduIdent.getPdu();
			if (pdu != null) {
				ecuPdus.add(pdu);
			}
			IPduTriggering pduTrg = pduIdent.getPduTriggering();
			if (pduTrg != null) {
				IPdu pduTrgPdu = pduTrg.getIPdu();
				if (pduTrgPdu != null) {
					ecuPdus.add(pduTrgPdu);
				}
			}
		}
		// Collect PDU used for TP-based communication
		INPdu nPdu = connection.getNPdu();
		// The N-PDU of the connection covers TP-based traffic.
		if (nPdu != null) {
			ecuPdus.add(nPdu);
		}
	}

	private static LinkedHashSet<ISocketAddress> getSocketAddressesOfConnection(ISocketConnection connection) {
		LinkedHashSet<ISocketAddress> ret = new LinkedHashSet<>();
		// The server port comes from the connection's bundle, so the connection must belong to a
		// bundle; the client port comes from the connection itself. Equal ports collapse into one
		// entry.
		ISocketAddress serverPort = connection.getSocketConnectionBundle().getServerPort();
		ISocketAddress remotePort = connection.getClientPort();
		if (serverPort != null) {
			ret.add(serverPort);
		}
		if (remotePort != null) {
			ret.add(remotePort);
		}
		return ret;
	}

	private static void addLinTpConnectionSdus(ISystem sysCfg, IEcuInstance ecuInst, Set<IPdu> ecuPdus) {
		LinkedHashSet<ILinTpConnection> linTpConnections = TpInfoCollector.getLinTpConnectionsOfEcuInstance(ecuInst,
				sysCfg);
		for (ILinTpConnection conn : linTpConnections) {
			// Only the N-SDU of each LIN TP connection is gathered; it is named later with the
			// shared PDU set.
			IIPdu sdu = conn.getLinTpNSdu();
			if (sdu != null) {
				ecuPdus.add(sdu);
			}
		}
	}

	private static void mangleNmClusters(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix) {
		// The ECU's clusters decide which NM clusters belong to it.
		Collection<? extends ICommunicationCluster> clusters = Collector.getCommunicationClustersOfECUInstance(ecuInst,
				sysCfg);

		Set<INmCluster> nmClustersToMangle = new LinkedHashSet<>();
		Set<INmNode> nmNodesToMangle = new LinkedHashSet<>();
		Set<INmEcu> nmEcusToMangle = new LinkedHashSet<>();

		for (INmConfig nmConfig : SystemModelAdaptor.getNmConfigsOfSystem(sysCfg)) {
			for (INmCluster nmCluster : nmConfig.getNmClusters().values()) {

				ICommunicationCluster clstOfNmClst = NmInfoCollector.getCommunicationClusterOfNmCluster(nmCluster);
				// An NM cluster is kept when its communication cluster is one of the ECU's, even
				// if none of its nodes refers to the ECU's controllers.
				if (clusters.contains(clstOfNmClst)) {
					// collect controllers of ECUI on this cluster
					Collection<ICommunicationController> ctrs = TopologyCollector
							.getControllersOfEcuInstanceAndCluster(ecuInst, clstOfNmClst);
					// collect all NM nodes referring to the controllers
					for (INmNode nmNode : nmCluster.getNmNodes().values()) {
						// A node belongs to the ECU when its controller is one of the ECU's
						// controllers on that cluster; its NM ECU is kept too when present.
						if (ctrs.contains(nmNode.getController())) {
							if (nmNode.getNmIfEcu() != null) {
								nmEcusToMangle.add(nmNode.getNmIfEcu());
							}
							nmNodesToMangle.add(nmNode);
						}
					}
					nmClustersToMangle.add(nmCluster);
				}
			}
		}

		// Clusters, nodes and NM ECUs form three batches in that order.
		mangleNames(nmClustersToMangle, ret, prefix);
		mangleNames(nmNodesToMangle, ret, prefix);
		mangleNames(nmEcusToMangle, ret, prefix);
	}

	private static void mangleFrTpEntities(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix,
			Set<IPdu> ecuPdus) {
		Set<IFlexrayTpConnectionControl> frTpConnCtrls = new LinkedHashSet<>();
		Set<IFlexrayTpPduPool> rxPduPools = new LinkedHashSet<>();
		Set<IFlexrayTpPduPool> txPduPools = new LinkedHashSet<>();

		LinkedHashSet<IFlexrayTpConnection> frTpConnections = TpInfoCollector.getFrTpConnectionsOfEcuInstance(ecuInst,
				sysCfg);
		for (IFlexrayTpConnection frTpConnection : frTpConnections) {
			// Rx pools, tx pools and connection controls are separate batches; a pool used for
			// both rx and tx keeps the name from the rx batch, which runs first.
			if (frTpConnection.getRxPduPool() != null) {
				rxPduPools.add(frTpConnection.getRxPduPool());
			}
			if (frTpConnection.getTxPduPool() != null) {
				txPduPools.add(frTpConnection.getTxPduPool());
			}
			if (frTpConnection.getTpConnectionControl() != null) {
				frTpConnCtrls.add(frTpConnection.getTpConnectionControl());
			}
			// Direct and reversed TP SDUs go to the shared PDU set for naming later.
			IIPdu directTpSdu = frTpConnection.getDirectTpSdu();
			IIPdu reversedTpSdu = frTpConnection.getReversedTpSdu();
			if (directTpSdu != null) {
				ecuPdus.add(directTpSdu);
			}
			if (reversedTpSdu != null) {
				ecuPdus.add(reversedTpSdu);
			}
		}
		mangleNames(frTpConnCtrls, ret, prefix);
		mangleNames(rxPduPools, ret, prefix);
		mangleNames(txPduPools, ret, prefix);
	}

	private static void mangleFrArTpEntities(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix,
			Set<IPdu> ecuPdus) {
		LinkedHashSet<IFlexrayArTpConnection> frArTpConnections = TpInfoCollector
				.getFrArTpConnectionsOfEcuInstance(ecuInst, sysCfg);
		for (IFlexrayArTpConnection frArTpConnection : frArTpConnections) {
			IIPdu directTpSdu = frArTpConnection.getDirectTpSdu();
			IIPdu reversedTpSdu = frArTpConnection.getReversedTpSdu();
			if (directTpSdu != null) {
				ecuPdus.add(directTpSdu);
			}
			if (reversedTpSdu != null) {
				ecuPdus.add(reversedTpSdu);
			}
		}
		// The connections themselves are named; without a valid ident they start from the FlexRay
		// ArTp default base name.
		mangleNames(frArTpConnections, ret, prefix);
	}

	private static void mangleJ1939TpEntities(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix,
			Set<IPdu> ecuPdus) {
		// collect PDUs of tp entities
		LinkedHashSet<IJ1939TpConnection> j1939TpConnections = TpInfoCollector
				.getJ1939TpConnectionsOfEcuInstance(ecuInst, sysCfg);
		for (IJ1939TpConnection j1939TpConnection : j1939TpConnections) {
			for (IJ1939TpPg pg : j1939TpConnection.getTpPgs()) {
				// The SDUs of every parameter group are added, so a connection with several groups
				// contributes all of them.
				ecuPdus.addAll(pg.getSdus());
			}
		}
		mangleNames(j1939TpConnections, ret, prefix);
	}

	private static void mangleCanTpChannels(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix,
			Set<IPdu> ecuPdus) {
		Set<ICanTpChannel> canTpChns = new LinkedHashSet<>();
		SmartMap2Set<ICanTpChannel, ICanTpConnection> canTpChnToConnections = TpInfoCollector
				.getCanTpConnectionsOfEcuInstance(ecuInst, sysCfg, APIOperationStatus.getOkStatus());
		// Only channels are named here; each channel's connections only supply their TP SDUs to
		// the shared set.
		for (ICanTpChannel canTpChn : canTpChnToConnections.keySet()) {
			canTpChns.add(canTpChn);
			for (ICanTpConnection conn : canTpChnToConnections.get(canTpChn)) {
				ecuPdus.add(conn.getTpSdu());
			}
		}
		mangleNames(canTpChns, ret, prefix);
	}

	private static void mangleCtrNames(ISystem sysCfg, IEcuInstance ecuInst, NameMangler ret, String prefix) {
		// Get the communication controllers from the ECU-Instance

		LinkedList<IIdentifiable> ccList = new LinkedList<>(ecuInst.getCommControllers().values());
		// LIN slave configs of masters, coupling ports of Ethernet controllers and LIN slaves of
		// the ECU are gathered alongside the controllers.
		LinkedList<IEntity> linSlaveConfigs = new LinkedList<>();
		// Coupling ports referenced by the Ethernet controllers
		LinkedList<ICouplingPort> ethCCCouplingPorts = new LinkedList<>();

		for (ICommunicationController cc : ecuInst.getCommControllers().values()) {
			if (cc instanceof ILinMaster) {
				ILinMaster master = (ILinMaster) cc;
				// Slave configs are reached through the ECU's LIN masters and form their own
				// batch, each named from its ident or the LIN slave config default.
				linSlaveConfigs.addAll(SystemModelAdaptor.getLinSlavesOfLinMaster(master));
			}
			if (cc instanceof IEthernetCommunicationController) {
				// add all coupling ports of the Ethernet controller
				ethCCCouplingPorts
					.addAll(SystemModelAdaptor.getCouplingPortsOfEthernetCC((IEthernetCommunicationController) cc));
			}
		}

		Set<ILinSlave> linSlaves = Collector.getLinSlavesOfEcuInstance(sysCfg, ecuInst);
		for (ILinSlave linSlave : linSlaves) {
			// LIN slaves of the ECU join the controller batch unless already listed as
			// controllers; the check uses equals in a linear scan of the LinkedList.
			if (!ccList.contains(linSlave)) {
				ccList.add(linSlave);
			}
		}

		// When the controllers belong to more than one class, this is a mixed batch, so a CAN and
		// a LIN controller with the same short name get distinct names.
		mangleNames(ccList, ret, prefix);
		mangleNames(linSlaveConfigs, ret, prefix);

		// Coupling ports and their structural elements
		mangleNames(ethCCCouplingPorts, ret, prefix);
		// Structural elements of these ports are named here too;
		// mangleCouplingElementsAndCouplingPortsOfEcu later reaches the ports of the ECU's
		// coupling elements, and whichever batch names an entity first keeps its name.
		mangleNames(getStructuralElementsOfPorts(ethCCCouplingPorts), ret, prefix);

	}

	private static void mangleFramePduAndSignalNames(Collection<? extends IFrameTriggering> ecuFTs,
			Collection<? extends IPduTriggering> ecuPduTs, NameMangler nameMangler, String prefix, Set<IPdu> ecuPdus) {

		Set<IFrame> ecuFrames = new LinkedHashSet<>();
		Set<IISignalToIPduMapping> ecuISignalToIPduMappings = new LinkedHashSet<>();
		Set<IISignal> ecuISignals = new LinkedHashSet<>();
		Set<IISignalGroup> ecuISignalsGroups = new LinkedHashSet<>();
		Set<ISystemSignal> ecuSystemSignals = new LinkedHashSet<>();
		Set<ISystemSignalGroup> ecuSystemSignalGroups = new LinkedHashSet<>();

		// collect all PDUs for PDU triggerings of current ECU
		for (IPduTriggering ecuPduT : ecuPduTs) {
			// PDUs of the ECU's triggerings and their sub-PDUs join the shared set, next to those
			// the TP and Ethernet steps added.
			IPdu abstrIPdu = ecuPduT.getIPdu();
			if (abstrIPdu != null) {
				ecuPdus.add(abstrIPdu);
				// A fresh visited set is used per top-level PDU, so a sub-PDU reachable from two
				// PDUs is collected twice but lands in the set once.
				ecuPdus.addAll(getSubPdusOfPdu(abstrIPdu, new LinkedHashSet<>()));
			}
		}

		// add Frames and PDUs in frames
		for (IFrameTriggering ecuFT : ecuFTs) {
			// substituted frames are taken into account as well
			for (IFrame ecuFrame : Collector.getSubstitutedFramesOfFrame(ecuFT.getFrame())) {
				// Substituted frames are covered as well; null entries are skipped, and each
				// frame's PDUs and their sub-PDUs are added.
				if (ecuFrame != null) {
					ecuFrames.add(ecuFrame);
					for (IPdu frmPdu : Collector.getPdusOfFrame(ecuFrame)) {
						ecuPdus.add(frmPdu);
						// add sub-PDUs of multiplexed PDUs, ContainerIPdu and SecOC PDU
						ecuPdus.addAll(getSubPdusOfPdu(frmPdu, new LinkedHashSet<>()));
					}
				}
			}
		}

		// add signals and signal groups for those collected PDUs
		for (IPdu pdu : ecuPdus) {
			// Signals and groups come from every PDU in the shared set, so PDUs added by the TP
			// and Ethernet steps contribute theirs as well.
			addSigsSigGrpsAndSig2PduMappings(pdu, ecuISignalToIPduMappings, ecuISignals, ecuISignalsGroups,
					ecuSystemSignals, ecuSystemSignalGroups);
		}

		// process and generate names for collected entities

		mangleNames(ecuFrames, nameMangler, prefix);
		// Frames, PDUs, mappings, signals, signal groups, system signals and system signal groups
		// are named in this order; the PDU batch mixes PDU classes and is therefore unique across
		// them.
		mangleNames(ecuPdus, nameMangler, prefix);
		mangleNames(ecuISignalToIPduMappings, nameMangler, prefix);
		mangleNames(ecuISignals, nameMangler, prefix);
		mangleNames(ecuISignalsGroups, nameMangler, prefix);
		mangleNames(ecuSystemSignals, nameMangler, prefix);
		mangleNames(ecuSystemSignalGroups, nameMangler, prefix);
	}

	private static void addMuxedSubPdus(IMultiplexedIPdu muxedPdu, Set<IPdu> ecuPdus) {
		// The static part's PDU and each dynamic alternative's PDU are added; they are not
		// searched for further sub-PDUs.
		Optional<IStaticPart> osp = SystemModelAdaptor.getStaticPart(muxedPdu);
		if (osp.isPresent()) {
			IISignalIPdu staticMuxedSignalPdu = osp.get().getIPdu();
			if (staticMuxedSignalPdu != null) {
				ecuPdus.add(staticMuxedSignalPdu);
			}
		}
		Optional<IDynamicPart> odp = SystemModelAdaptor.getDynamicPart(muxedPdu);
		if (odp.isPresent()) {
			for (IDynamicPartAlternative dpa : odp.get().getDynamicPartAlternatives()) {
				IISignalIPdu dynamicMuxedPdu = dpa.getIPdu();
				if (dynamicMuxedPdu != null) {
					ecuPdus.add(dynamicMuxedPdu);
				}
			}
		}
	}

	/**
	 * Recursive sub-PDU lookup that guards against cycles with pdusCollectedSoFar, where a PDU
	 * already visited returns an empty set. A container C holding secured PDU S with payload A
	 * yields {S, A}; if S's payload were C itself, C would be added but not expanded again, giving
	 * {S, C}.
	 */
	private static Set<IPdu> getSubPdusOfPdu(IPdu pdu, Set<IPdu> pdusCollectedSoFar) {
		// The immutable empty set is returned for other PDU kinds and for PDUs already visited;
		// callers only read the result.
		Set<IPdu> ret = Collections.emptySet();
		if (!pdusCollectedSoFar.contains(pdu)) {
			pdusCollectedSoFar.add(pdu);
			// so far only Multiplexed PDUs, SecOC PDUs and Container PDUs are handled.
			if (pdu instanceof IMultiplexedIPdu || pdu instanceof IContainerIPdu || pdu instanceof ISecuredIPdu) {
				ret = new LinkedHashSet<>();
				if (pdu instanceof IMultiplexedIPdu) {
					addMuxedSubPdus((IMultiplexedIPdu) pdu, ret);
				} else if (pdu instanceof IContainerIPdu) {
					IContainerIPdu containerIPdu = (IContainerIPdu) pdu;
					for (IPduTriggering pt : IpduMInfoCollector.getContainedPduTriggerings(containerIPdu)) {
						IPdu containedIPdu = pt.getIPdu();
						if (containedIPdu != null) {
							ret.add(containedIPdu);
							// Contained PDUs are expanded recursively, so nested containers and
							// secured PDUs inside them are followed.
							ret.addAll(getSubPdusOfPdu(containedIPdu, pdusCollectedSoFar));
						}
					}
				} else {
					ISecuredIPdu securedIPdu = (ISecuredIPdu) pdu;
					// The payload triggering is read only when it is marked valid.
					if (securedIPdu.isPayloadValid()) {
						IPduTriggering authPT = securedIPdu.getPayload();
						IPdu authPdu = authPT.getIPdu();
						if (authPdu != null) {
							ret.add(authPdu);
							ret.addAll(getSubPdusOfPdu(authPdu, pdusCollectedSoFar));
						}
					}
				}
			}
		}
		return ret;
	}

	private static void addSigsSigGrpsAndSig2PduMappings(IPdu pdu,
			Set<IISignalToIPduMapping> ecuISignalToIPduMappings, Set<IISignal> ecuISignals,
			Set<IISignalGroup> ecuISignalsGroups, Set<ISystemSignal> ecuSystemSignals,
			Set<ISystemSignalGroup> ecuSystemSignalGroups) {
		Collection<? extends IISignalToIPduMapping> sigToPduMappings = null;
		// Only signal PDUs and NM PDUs carry signal-to-PDU mappings; any other PDU adds nothing.
		if (pdu instanceof IISignalIPdu) {
			sigToPduMappings = ((IISignalIPdu) pdu).getISignalToPduMappings().values();
		} else if (pdu instanceof INmPdu) {
			sigToPduMappings = ((INmPdu) pdu).getISignalToIPduMappings().values();
		}
		if (sigToPduMappings != null) {
			for (IISignalToIPduMapping sigToPduMapping : sigToPduMappings) {
				ecuISignalToIPduMappings.add(sigToPduMapping);
				// A mapping may carry a signal, a signal group or both; each is followed to its
				// system-level counterpart when one is present.
				IISignal iSignal = sigToPduMapping.getISignal();
				IISignalGroup sigGrp = sigToPduMapping.getISignalGroup();
				if (iSignal != null) {
					ecuISignals.add(iSignal);
					ISystemSignal sysSig = iSignal.getSystemSignal();
					if (sysSig != null) {
						ecuSystemSignals.add(sysSig);
					}
				}
				if (sigGrp != null) {
					ecuISignalsGroups.add(sigGrp);
					ISystemSignalGroup sysSigGrp = sigGrp.getSystemSignalGroup();
					if (sysSigGrp != null) {
						ecuSystemSignalGroups.add(sysSigGrp);
					}
				}
			}
		}
	}

	private static void mangleIPduGroupNames(IEcuInstance ecuInst, NameMangler nameMangler, String prefix) {
		// Copying into a LinkedHashSet drops repeated groups while keeping their order.
		LinkedHashSet<IISignalIPduGroup> pduGrps = new LinkedHashSet<>(Collector.getPduGroupsOfEcuInstance(ecuInst));
		mangleNames(pduGrps, nameMangler, prefix);
	}

	/**
	 * Returns the max name length that is used for name mangling
	 * 
	 * @return the max name length
	 */
	public int getMaxNameLength() {
		return m_maxNameLength;
	}

}
