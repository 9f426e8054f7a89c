/*
 * Builds, for one ECU instance, the SDU instances of each transport protocol connection it takes
 * part in and bundles them into an SduInfo. collectConnectionsAndSduInstances first maps the ECU's
 * connectors to physical channels. It then gathers one TpConnSduInfo per SDU and connection for
 * CanTp, LinTp, FlexRay TP, FlexRay AR TP and J1939 TP, taking the direction from the PDU ports of
 * the ECU's connector or else from ChannelPortInfo. Records are grouped by SDU, and records
 * without a direction are reported instead of instantiated. DoIP and SOME/IP TP instances come
 * from the whole system, filtered by ChannelPortInfo, and the SduInfo constructor merges all kinds
 * into one ordered set.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FrArTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FrTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SomeIpTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector.ChannelPortInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2Set;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartTreeMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDoIpTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ISomeipTpConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the connection information of and creates the instances of
 * all SDUs situated on the ECU Instance {@link IEcuInstance}
 */
public class SduInstanceCollector {

	
	
	/**
	 * This class manages sdu instances and it's connections in one
	 * place for easy access. 
	 * 
	 * @see SduInfo#m_frTpConnections2frTpSduInstances
	 * @see SduInfo#m_frArTpConnections2frTpSduInstances
	 * @see SduInfo#m_canTpConnections2canTpSduInstances
	 * @see SduInfo#m_linTpConnections2linTpSduInstances
	 * @see SduInfo#m_ethernetSduInstances
	 * @see SduInfo#m_someIpTpSduInstances
	 * @see SduInfo#m_j1939TpConns2J1939TpSduInsts
	 * @see SduInfo#m_allSduInstances
	 * 
	 * For each ECU/ECCU, a SduInfo Object was created, 
	 * in which all SduInstances of this ECU were collected
	 */
	public static class SduInfo{
		
		/*
		 * LinTp
		 */
		public final LinkedHashMap<ILinTpConnection, LinTpSduInstance> m_linTpConnections2linTpSduInstances; 
		
		/*
		 * FrTp
		 */
		public final SmartMap2List<IFlexrayTpConnection, FrTpSduInstance> m_frTpConnections2frTpSduInstances; 
		/**
		 * Each FlexRay AR TP connection maps to a list holding the instances made from its direct
		 * and reversed SDU records; the getters below pick between them by isReversedSdu.
		 */
		public final SmartMap2List<IFlexrayArTpConnection, FrArTpSduInstance> m_frArTpConnections2frTpSduInstances; 

		/*
		 * CanTp
		 */
		public final LinkedHashMap<ICanTpConnection, CanTpSduInstance> m_canTpConnections2canTpSduInstances; 
		/**
		 * Inverse view of the CanTp instances: each CanTp SDU instance lists every connection
		 * whose instance compared equal to it under DefaultPduInstanceComparator, including the
		 * connections that were dropped from m_canTpConnections2canTpSduInstances.
		 */
		public final LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>> m_canTpSduInstance2Connections;
		
		/*
		 *  Ethernet for DoIP SDU instances
		 */
		public final LinkedHashSet<EthernetSduInstance> m_ethernetSduInstances;
		
		/*
		 *  SomeIp Tp SDU instances
		 */
		public final LinkedHashSet<SomeIpTpSduInstance> m_someIpTpSduInstances;
		
		
		/*
		 *  J1939 Tp SDU instances
		 */
		public final SmartMap2List<IJ1939TpConnection, J1939TpSduInstance> m_j1939TpConns2J1939TpSduInsts;
		
		/*
		 * This set is build from all HashMaps of SDU-Instances from above
		 */
		public final LinkedHashSet<SduInstance> m_allSduInstances;
		
		
		/**
		 * Constructor of the class.
		 * <b>
		 * Note: private - this class is created only via "collectConnectionsAndSduInstances" method of the "outer" class
		 */
		private SduInfo(
				SmartMap2List<IFlexrayTpConnection, FrTpSduInstance> 			frTpConnections2frTpSduInstances, 
				SmartMap2List<IFlexrayArTpConnection, FrArTpSduInstance> 		frArTpConnections2frTpSduInstances, 
				LinkedHashMap<ICanTpConnection, CanTpSduInstance> 				canTpConnections2canTpSduInstances,
				LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>> 	canTpSduInstance2Connections,
				LinkedHashMap<ILinTpConnection, LinTpSduInstance> 				linTpConnections2linTpSduInstances, 
				LinkedHashSet<EthernetSduInstance> 								ethSduInsts,
				LinkedHashSet<SomeIpTpSduInstance> 								someIpTpSduInstances,
				SmartMap2List<IJ1939TpConnection, J1939TpSduInstance> 			j1939TpConns2J1939TpSduInsts
				) {
			// The collections are assigned as passed, so the maps built by
			// collectConnectionsAndSduInstances are the very ones this object exposes.
			this.m_frTpConnections2frTpSduInstances 		= frTpConnections2frTpSduInstances;
			this.m_frArTpConnections2frTpSduInstances 		= frArTpConnections2frTpSduInstances;
			this.m_canTpConnections2canTpSduInstances 		= canTpConnections2canTpSduInstances;
			this.m_linTpConnections2linTpSduInstances 		= linTpConnections2linTpSduInstances;
			this.m_canTpSduInstance2Connections 			= canTpSduInstance2Connections;
			this.m_ethernetSduInstances						= ethSduInsts;
			this.m_someIpTpSduInstances						= someIpTpSduInstances;
			this.m_j1939TpConns2J1939TpSduInsts				= j1939TpConns2J1939TpSduInsts;
			
			// A TreeSet with DefaultPduInstanceComparator both sorts the instances and drops any
			// that the comparator rates equal to one already added, so an instance reachable from
			// two maps is kept once.
			Set<SduInstance> allSduInstances = new TreeSet<SduInstance>(DefaultPduInstanceComparator.INSTANCE);
			
			 // A FlexRay connection's list can hold both its direct and its reversed SDU instance,
			 // so every list is flattened into the set.
			 for(LinkedList<FrTpSduInstance> sduAndReversedSduOfConn : m_frTpConnections2frTpSduInstances.values()){
				 allSduInstances.addAll(sduAndReversedSduOfConn);
			 }
			 
			 for(LinkedList<FrArTpSduInstance> sduAndReversedSduOfConn : m_frArTpConnections2frTpSduInstances.values()){
				 allSduInstances.addAll(sduAndReversedSduOfConn);
			 }
			 
			// This is the map left after removeVWConnDuplicates, so each merged CanTp instance
			// enters once.
			allSduInstances.addAll(m_canTpConnections2canTpSduInstances.values());
			allSduInstances.addAll(m_linTpConnections2linTpSduInstances.values());
			allSduInstances.addAll(m_ethernetSduInstances);
			allSduInstances.addAll(someIpTpSduInstances);
			
			// A J1939 connection's list may also hold the extra instance made for a requestable
			// outgoing signal PDU, and it is added as well.
			for(LinkedList<J1939TpSduInstance> j1939TpSduInstance : m_j1939TpConns2J1939TpSduInsts.values()){
				allSduInstances.addAll(j1939TpSduInstance);
			}
			
			// Copying into a LinkedHashSet keeps the comparator order for iteration, while later
			// contains checks on the field use equals and hashCode rather than the comparator.
			this.m_allSduInstances = new LinkedHashSet<SduInstance>(allSduInstances);
		}
		
		
		
		// ////////////////////////////////////////////////////////////
		//             Interface for CanTp
		// ////////////////////////////////////////////////////////////
		
		public CanTpSduInstance getSduInstanceOfConnection(ICanTpConnection connection) {
			// Reads the map left after duplicate removal, so a connection dropped by
			// removeVWConnDuplicates yields null here even though getCanTpConnectionsOfSduInstance
			// still lists it.
			return m_canTpConnections2canTpSduInstances.get(connection);
		}
		
		/**
		 * Groups the connections that survived duplicate removal by their CanTp channel, so a
		 * channel appears only if a kept connection references it. Example: kept connections c1
		 * and c2 on channel A and c3 on channel B give {A: {c1, c2}, B: {c3}}.
		 */
		public LinkedHashMap<ICanTpChannel, LinkedHashSet<ICanTpConnection>> getCanTpChannelConnectionsToExport()
		{
			SmartMap2Set<ICanTpChannel, ICanTpConnection> tmp = new SmartMap2Set<ICanTpChannel, ICanTpConnection>();
			
			for(ICanTpConnection conn : this.m_canTpConnections2canTpSduInstances.keySet())
				tmp.putElem(conn.getCanTpChannel(), conn);
			
			// The SmartMap2Set is copied into the LinkedHashMap type the signature declares.
			return new LinkedHashMap<ICanTpChannel, LinkedHashSet<ICanTpConnection>>(tmp);
		}
		

		/**
		 * Returns every connection grouped under the instance, including those left out of the
		 * connection-to-instance map, or null when the instance is not a key.
		 */
		public LinkedList<ICanTpConnection> getCanTpConnectionsOfSduInstance(CanTpSduInstance inst) {
			return m_canTpSduInstance2Connections.get(inst);
		}
		
		
		// ////////////////////////////////////////////////////////////
		//             Interface for LinTp
		// ////////////////////////////////////////////////////////////
		
		public LinTpSduInstance getSduInstanceOfConnection(ILinTpConnection connection) {
			return m_linTpConnections2linTpSduInstances.get(connection);
		}

		
		// ////////////////////////////////////////////////////////////
		//             Interface for FrTp
		// ////////////////////////////////////////////////////////////
		
		private FrTpSduInstance getFrSduInstanceOfConnection(
				ITpConnection tpConn,
				SmartMap2List<? extends ITpConnection, FrTpSduInstance> map,
				boolean isReversed) {
			FrTpSduInstance sduInst = null;
			
			// Returns null when the connection has no entry or when none of its instances has the
			// requested reversed flag; otherwise the first match in list order wins.
			if(map.containsKey(tpConn)){
				for(FrTpSduInstance sduInstOfConn : map.get(tpConn)){
						if(sduInstOfConn.isReversedSdu() == isReversed){
							sduInst = sduInstOfConn;
							break;
						}
					}
			}
			return sduInst;
		}
		
		/**
		 * The public FlexRay TP getters differ only in the flag: false selects the direct SDU
		 * instance, true the reversed one.
		 */
		public FrTpSduInstance getSduInstanceOfConnection(IFlexrayTpConnection connection) {
			return getFrSduInstanceOfConnection(connection, m_frTpConnections2frTpSduInstances, false);
		}
		
		public FrTpSduInstance getReversedSduInstanceOfConnection(IFlexrayTpConnection connection) {
			return getFrSduInstanceOfConnection(connection, m_frTpConnections2frTpSduInstances, true);
		}
		
		// ////////////////////////////////////////////////////////////
		//             Interface for Fr-Autosar TP 
		// ////////////////////////////////////////////////////////////
		
		private FrArTpSduInstance getFrArSduInstanceOfConnection(
				ITpConnection tpConn,
				SmartMap2List<? extends ITpConnection, FrArTpSduInstance> map,
				boolean isReversed) {
			FrArTpSduInstance sduInst = null;
			
			// Same first-match search as getFrSduInstanceOfConnection over FrArTpSduInstance
			// lists, with null for an unknown connection or no flag match.
			if(map.containsKey(tpConn)){
				for(FrArTpSduInstance sduInstOfConn : map.get(tpConn)){
						if(sduInstOfConn.isReversedSdu() == isReversed){
							sduInst = sduInstOfConn;
							break;
						}
					}
			}
			return sduInst;
		}
		
		/**
		 * As with FlexRay TP, false selects the direct SDU instance and the reversed getter below
		 * passes true.
		 */
		public FrArTpSduInstance getSduInstanceOfConnection(IFlexrayArTpConnection connection) {
			return getFrArSduInstanceOfConnection(connection, m_frArTpConnections2frTpSduInstances, false);
		}
		
		public FrArTpSduInstance getReversedSduInstanceOfConnection(IFlexrayArTpConnection connection) {
			return getFrArSduInstanceOfConnection(connection, m_frArTpConnections2frTpSduInstances, true);
		}


		/**
		 * A J1939 connection can carry several SDUs, one instance per SDU of its parameter groups
		 * plus an extra one for requestable outgoing signal PDUs, so a collection is returned
		 * instead of one instance.
		 */
		public Collection<J1939TpSduInstance> getSduInstancesOfConnection(IJ1939TpConnection connection) {
			LinkedList<J1939TpSduInstance> sduInsts =  m_j1939TpConns2J1939TpSduInsts.get(connection);
			
			// Return Collections.emptyList() if nothing found, instead of null value
			return sduInsts != null ? sduInsts : Collections.<J1939TpSduInstance>emptyList();
		}
		
	}
	

	
	// ////////////////////////////////////////////////////////////
	//            Inner class for management of the
	//            SDUs and their corresponding connections 
	// ////////////////////////////////////////////////////////////
	
	private static class TpConnSduInfo {
		/**
		 * The SDU this record describes; getTpSdusAndConnectionChannelInfo groups the records by
		 * this field.
		 */
		public final IPdu sdu;
		/**
		 * Typed as IEntity because one record type serves all TP kinds;
		 * collectConnectionsAndSduInstances chooses the instance class with instanceof on it.
		 */
		public final IEntity tpConnection;
		/**
		 * Null when neither the ECU's PDU ports nor ChannelPortInfo gave a direction; such records
		 * are reported as UNKNOWN_SDU_DIR and produce no instance.
		 */
		public final CommunicationDirectionType tpConnDir;
		/**
		 * Channel of the ECU connector found for the connection, or null when none of the
		 * connection's connectors belongs to the ECU.
		 */
		public final IPhysicalChannel physChn;
		
		public TpConnSduInfo(IPdu sdu, IEntity tpConnection, CommunicationDirectionType tpConnDir, IPhysicalChannel physChn) {
			this.sdu 			= sdu;
			this.tpConnection 	= tpConnection;
			this.tpConnDir		= tpConnDir;
			this.physChn 		= physChn;
		}
	}
	
	
	
	
	// ////////////////////////////////////////////////////////////
	//                      Factory method
	// ////////////////////////////////////////////////////////////
	
	/**
	 * This method creates a SduInfo Object, in which all Tp-Connections situated on the specified (E)CU
	 * and their corresponding SDUs and given name mangler were collected
	 * 
	 * @param ecu - the (E)CU-instance
	 * @param sys - the system model
	 * @param nameMangler a name mangler
	 * @param status - an operation status
	 * @return SduInfo
	 */
	public static SduInfo collectConnectionsAndSduInstances(IEcuInstance ecu, ISystem sys, INameMangler nameMangler, ChannelPortInfo channelPortInfo, APIOperationStatus status) {
		
		// One accumulator per TP kind: the SmartMap2List maps can hold several instances per
		// connection, the CanTp and LinTp maps hold one.
		SmartMap2List<IFlexrayTpConnection, FrTpSduInstance> frTpConns2frTpSduInsts = new SmartMap2List<IFlexrayTpConnection, FrTpSduInstance>();
		SmartMap2List<IFlexrayArTpConnection, FrArTpSduInstance> frArTpConns2frTpSduInsts = new SmartMap2List<IFlexrayArTpConnection, FrArTpSduInstance>();
		SmartMap2List<IJ1939TpConnection, J1939TpSduInstance> j1939TpConns2J1939TpSduInsts = new SmartMap2List<IJ1939TpConnection, J1939TpSduInstance>();
		LinkedHashMap<ICanTpConnection, CanTpSduInstance> canTpConns2canTpSduInsts = new LinkedHashMap<ICanTpConnection, CanTpSduInstance>();
		LinkedHashMap<ILinTpConnection, LinTpSduInstance> linTpConns2linTpSduInsts = new LinkedHashMap<ILinTpConnection, LinTpSduInstance>();
		
		
		// Keys are SDUs; each value lists every connection and channel record found for that SDU
		// on this ECU.
		Map<IPdu, Collection<TpConnSduInfo>> tpConnSduInfo = getTpSdusAndConnectionChannelInfo(ecu, sys, channelPortInfo, status);
		
		for (IPdu sdu : tpConnSduInfo.keySet()) {
			
			Collection<TpConnSduInfo> sduInfos = tpConnSduInfo.get(sdu);
			// Counted once per SDU and passed to each of its instances. Example: records on
			// channels A, A and B give 2.
			int numPhysChns = getNumberOfPhysChns(sduInfos);
			

			for(TpConnSduInfo sduInfo : sduInfos){

				// Computed before the direction check; null unless the SDU is a secured PDU whose
				// payload PDU is also processed on the payload's channel in this direction.
				SduInstance authSduInst = createAuthenticatedSduInstanceFromSduInfo(sduInfo.sdu, sduInfo.tpConnDir, nameMangler, channelPortInfo);
				
				
				// Only records with a resolved direction become instances, since each constructor
				// below takes the direction.
				if(sduInfo.tpConnDir != null){
					if(sduInfo.tpConnection instanceof ICanTpConnection){
						// The map keeps one value per key, so a second record for the same CanTp
						// connection would replace the earlier instance.
						canTpConns2canTpSduInsts.put((ICanTpConnection)sduInfo.tpConnection, new CanTpSduInstance((ICanTpConnection)sduInfo.tpConnection, sduInfo.tpConnDir, sduInfo.physChn, sdu, numPhysChns, authSduInst, nameMangler));
					}
					else if (sduInfo.tpConnection instanceof ILinTpConnection) {
						linTpConns2linTpSduInsts.put((ILinTpConnection)sduInfo.tpConnection, new LinTpSduInstance((ILinTpConnection)sduInfo.tpConnection, sduInfo.tpConnDir, sduInfo.physChn, sdu, numPhysChns, authSduInst, nameMangler));
					}
					else if(sduInfo.tpConnection instanceof IFlexrayTpConnection){
						// putElem adds to the connection's list, so the direct and reversed SDU
						// instances of one FlexRay connection end up together although they come
						// from different SDU groups.
						frTpConns2frTpSduInsts.putElem((IFlexrayTpConnection)sduInfo.tpConnection, new FrTpSduInstance(sduInfo.tpConnDir, (IFlexrayTpConnection)sduInfo.tpConnection, sduInfo.physChn, sdu, authSduInst, nameMangler, numPhysChns));
					}else if(sduInfo.tpConnection instanceof IFlexrayArTpConnection){
						frArTpConns2frTpSduInsts.putElem((IFlexrayArTpConnection)sduInfo.tpConnection, new FrArTpSduInstance(sduInfo.tpConnDir, (IFlexrayArTpConnection)sduInfo.tpConnection, sduInfo.physChn, sdu, authSduInst, nameMangler, numPhysChns));
					}else if(sduInfo.tpConnection instanceof IJ1939TpConnection){
						IJ1939TpConnection j1939TpConn = (IJ1939TpConnection)sduInfo.tpConnection;
						
						// First parameter group of the connection that lists this SDU, or null; it
						// decides below whether an extra instance is added.
						IJ1939TpPg pg = getParameterGroupOfJ1939TpConnAndSdu (j1939TpConn , sdu);
						
						J1939TpSduInstance  sduInst = new J1939TpSduInstance(sduInfo.tpConnDir, j1939TpConn, pg ,sduInfo.physChn, sdu, nameMangler, numPhysChns);
						
						j1939TpConns2J1939TpSduInsts.putElem(j1939TpConn, sduInst);
						
						// For an outgoing SDU of a requestable PG that is a signal PDU, a second
						// J1939TpSduInstance is built with the first one passed to its
						// constructor, and both go into the connection's list.
						if( sduInfo.tpConnDir == CommunicationDirectionType.OUT && 
							isRequestablePG(pg) ) {

							if(sdu instanceof IISignalIPdu){
								J1939TpSduInstance  sduInstUL = new J1939TpSduInstance(sduInfo.tpConnDir, j1939TpConn, pg ,sduInfo.physChn, sdu, sduInst, nameMangler, numPhysChns);
								j1939TpConns2J1939TpSduInsts.putElem(j1939TpConn, sduInstUL);
							} 
						}
					}
					
				} else {
					// The channel name falls back to the text unknown for a record without a
					// channel, so the status message can still be built.
					String physChannelName = sduInfo.physChn != null?sduInfo.physChn.getShortName():"unknown";
					status.addStatus(InternalCollectorOperationStatus.UNKNOWN_SDU_DIR(sduInfo.sdu.getShortName(), physChannelName));
				}
			}
		}

		// CanTp instances are grouped by comparator equality; the full grouping goes to SduInfo,
		// while only the first connection per instance stays in the lookup map. Example:
		// connections c1 and c2 giving equal instances yield {i: [c1, c2]} and then {c1: i}.
		LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>> canTpSduToConnections = groupTxConnectionsByCanTpSduInstance(canTpConns2canTpSduInsts);
		LinkedHashMap<ICanTpConnection, CanTpSduInstance> canTpConns2canTpSduInstsNoVwDupls = removeVWConnDuplicates(canTpSduToConnections); 
		
		// DoIP and SOME/IP TP instances are not taken from the ECU's connectors but from every
		// such connection in the system, kept only where ChannelPortInfo lists the PDU.
		LinkedHashSet<EthernetSduInstance> ethSduInsts = createDoIPEthernetSduInstances(sys, channelPortInfo, nameMangler);
		LinkedHashSet<SomeIpTpSduInstance> someIpTpSduInsts = createSomeIpTpSduInstances(sys, channelPortInfo, nameMangler);
		
		// LinTp and FlexRay maps are passed as collected, without the grouping that CanTp gets.
		return new SduInfo(frTpConns2frTpSduInsts, 
				frArTpConns2frTpSduInsts,
				canTpConns2canTpSduInstsNoVwDupls, canTpSduToConnections, linTpConns2linTpSduInsts, 
				ethSduInsts, someIpTpSduInsts, 
				j1939TpConns2J1939TpSduInsts);
	}


	/**
	 * Creates ethernet SDU instances for all DoIP connections 
	 * 
	 * @param sys
	 * @param channelPortInfo
	 * @param nm
	 */
	private static LinkedHashSet<EthernetSduInstance> createDoIPEthernetSduInstances(ISystem sys, ChannelPortInfo channelPortInfo, INameMangler nm){
		LinkedHashSet<EthernetSduInstance> ret = new LinkedHashSet<EthernetSduInstance>();
		
		// Covers the DoIP connections of the whole system model, not just those of one ECU.
		Set<IDoIpTpConnection> sysDoIPConns = getSystemDoIPTpConnections(sys);
		for (IDoIpTpConnection sysDoIPConn : sysDoIPConns) {
			
			// Get the SDU of the DoIP connection
			IPduTriggering pt = sysDoIPConn.getTpSdu();
			// Connections without a TP SDU triggering are skipped with no status entry.
			if (pt != null){
				IPdu pdu = pt.getIPdu();
				// Test if the pdu is the input pdu
				if (channelPortInfo.getRxPdusOfChannel(pt.getPhysicalChannel()).contains(pdu)){
					// A PDU in the receive set of the triggering's channel gives an IN instance;
					// the independent check below can add an OUT instance too, so a PDU in both
					// sets yields two instances.
					CommunicationDirectionType dir = CommunicationDirectionType.IN;
					// A secured PDU also gets the instance of its payload in the same direction,
					// otherwise null is passed.
					SduInstance authSduInst = SduInstanceCollector.createAuthenticatedSduInstanceFromSduInfo(pdu, dir, nm, channelPortInfo);
					ret.add(new EthernetSduInstance(dir, sysDoIPConn, authSduInst, nm));
				}
				// Test if the pdu is the output pdu
				if (channelPortInfo.getTxPdusOfChannel(pt.getPhysicalChannel()).contains(pdu)){
					CommunicationDirectionType dir = CommunicationDirectionType.OUT;
					SduInstance authSduInst = SduInstanceCollector.createAuthenticatedSduInstanceFromSduInfo(pdu, dir, nm, channelPortInfo);
					ret.add(new EthernetSduInstance(dir, sysDoIPConn, authSduInst, nm));
				}
			}
		}

		return ret;
	}


	/**
	 * Creates SOME/IP-TP data gram instances for all SOME/IP connections 
	 * 
	 * @param sys
	 * @param channelPortInfo
	 * @param nm
	 */
	private static LinkedHashSet<SomeIpTpSduInstance> createSomeIpTpSduInstances(ISystem sys, ChannelPortInfo channelPortInfo, INameMangler nm){
		LinkedHashSet<SomeIpTpSduInstance> ret = new LinkedHashSet<SomeIpTpSduInstance>();
		
		Set<ISomeipTpConnection> sysSomeIpTpConns = getSystemSomeIpTpConnections(sys);
		for (ISomeipTpConnection sysSomeIpTpConn : sysSomeIpTpConns) {
			
			// Get the SDU of the SOME/IP-TP connection
			IPduTriggering pt = sysSomeIpTpConn.getTpSdu();
			// Same pattern as the DoIP method: skip connections without a triggering, then one
			// instance per direction in which ChannelPortInfo lists the PDU on the triggering's
			// channel.
			if (pt != null){
				IPdu pdu = pt.getIPdu();
				// Test if the pdu is the input pdu
				if (channelPortInfo.getRxPdusOfChannel(pt.getPhysicalChannel()).contains(pdu)){
					CommunicationDirectionType dir = CommunicationDirectionType.IN;
					SduInstance authSduInst = SduInstanceCollector.createAuthenticatedSduInstanceFromSduInfo(pdu, dir, nm, channelPortInfo);
					ret.add(new SomeIpTpSduInstance(dir, sysSomeIpTpConn, authSduInst, nm));
				}
				// Test if the pdu is the output pdu
				if (channelPortInfo.getTxPdusOfChannel(pt.getPhysicalChannel()).contains(pdu)){
					CommunicationDirectionType dir = CommunicationDirectionType.OUT;
					SduInstance authSduInst = SduInstanceCollector.createAuthenticatedSduInstanceFromSduInfo(pdu, dir, nm, channelPortInfo);
					ret.add(new SomeIpTpSduInstance(dir, sysSomeIpTpConn, authSduInst, nm));
				}
				
			}
				
			
		}

		return ret;
	}



	/**
	 * Collects all SomeIP-TP connections of the System and puts them into a Collection
	 * 
	 * @param sys - the system
	 * @return a collection of SomeIP-TP connections
	 */
	private static Set<ISomeipTpConnection> getSystemSomeIpTpConnections(ISystem sys) {
		LinkedHashSet<ISomeipTpConnection> ret = new LinkedHashSet<ISomeipTpConnection>();
		
		// getASR gives the model that getEntitiesByType searches; results arrive as IEntity and
		// are cast, and the LinkedHashSet drops repeats while keeping the query's order.
		for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sys), ISomeipTpConnection.class))
			ret.add((ISomeipTpConnection)ent);
		
		return ret;
	}


	/**
	 * Collects all DoIP connections of the System and puts them into a Collection
	 * 
	 * @param sys - the system
	 * @return a collection of DoIP-TP connections
	 */
	private static Set<IDoIpTpConnection> getSystemDoIPTpConnections(ISystem sys) {
		LinkedHashSet<IDoIpTpConnection> ret = new LinkedHashSet<IDoIpTpConnection>();
		
		// Same query as getSystemSomeIpTpConnections with IDoIpTpConnection as the type.
		for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sys), IDoIpTpConnection.class))
			ret.add((IDoIpTpConnection)ent);
		
		return ret;
	}


	/**
	 * Creates an authenticated SDU instance if the SDU is signed. Otherwise, null is returned.
	 * 	
	 * @param sdu - the PDU
	 * @param dir - the direction of the PDU (IN or OUT)
	 * @param nm - name mangler
	 * 
	 * @return an authenticated SDU instance if the SDU is signed. Otherwise, null is returned.
	 */
	private static SduInstance createAuthenticatedSduInstanceFromSduInfo(IPdu sdu, CommunicationDirectionType dir, INameMangler nm, ChannelPortInfo channelPortInfo){
		SduInstance ret = null;
		
		// Only secured PDUs have a payload triggering; any other PDU, or a secured one without a
		// payload triggering, gives null.
		if(sdu instanceof ISecuredIPdu) {
			ISecuredIPdu securedSdu = (ISecuredIPdu)sdu;
			IPduTriggering trg = securedSdu.getPayload();
		
			if(trg != null) {
				IPdu authenticatedSdu 			= trg.getIPdu();
				IPhysicalChannel ch 			= trg.getPhysicalChannel();
				
				// Any direction other than IN, null included, selects the transmit set.
				Set<IPdu> processedPdusOnChannelAndDir = (dir == CommunicationDirectionType.IN) ?
						channelPortInfo.getRxPdusOfChannel(ch) : 
						channelPortInfo.getTxPdusOfChannel(ch);
				
				// we may only add the signed sdu on the channel if the unsigned sdu is also on the
				// channel in the same direction.
				if (processedPdusOnChannelAndDir.contains(authenticatedSdu)) {
					// The instance describes the payload PDU on the payload's channel, not the
					// secured PDU itself.
					ret = new SduInstance(dir, ch, authenticatedSdu, nm);
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * This method returns how often an SDU is exported from an Ecu-Instance.
	 * In the simplest case (which is the standard case) it's 1 (i.e. the SDU
	 * occurs only on the exported ECU-Instance the collector is currently
	 * visiting). But in the case of multiplexing it can be bigger than 1
	 * (i.e. the SDU occurs on different ECU-Instances, which are mapped into
	 * a single exported ECU-Instance).
	 * 
	 * @param sduInfos
	 * @return the number of distinct physical channels of the given SDU infos
	 */
	private static int getNumberOfPhysChns(Collection<TpConnSduInfo> sduInfos){
		// The LinkedHashSet removes repeated channels, so the size is the number of distinct
		// channels, with null counting as one value.
		LinkedHashSet<IPhysicalChannel> physChns = new LinkedHashSet<IPhysicalChannel>();
		
		for(TpConnSduInfo sduInfo : sduInfos){
			physChns.add(sduInfo.physChn);
		}
		
		return physChns.size();
	}
	
	
	
	/**
	 * Inverts the connection-to-instance map. The SmartTreeMap2List is given
	 * DefaultPduInstanceComparator, so instances of different connections that compare equal share
	 * one key and their connections share one list.
	 */
	private static LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>> groupTxConnectionsByCanTpSduInstance (LinkedHashMap<ICanTpConnection, CanTpSduInstance> canTpConns2canTpSduInsts){
		SmartTreeMap2List<CanTpSduInstance, ICanTpConnection> ret = new SmartTreeMap2List<CanTpSduInstance, ICanTpConnection>(DefaultPduInstanceComparator.INSTANCE);
		
		for(ICanTpConnection connection : canTpConns2canTpSduInsts.keySet()){
			ret.putElem(canTpConns2canTpSduInsts.get(connection), connection);
		}
		
		// Copied into a LinkedHashMap that keeps the grouped map's iteration order.
		return new LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>>(ret);
	}

	// Keeps only the first connection of each CanTp SDU instance
	private static LinkedHashMap<ICanTpConnection, CanTpSduInstance> removeVWConnDuplicates(LinkedHashMap<CanTpSduInstance, LinkedList<ICanTpConnection>> canTpSduToConnections){
		LinkedHashMap<ICanTpConnection, CanTpSduInstance> ret = new LinkedHashMap<ICanTpConnection, CanTpSduInstance>();
		
		for(CanTpSduInstance cantpSduInst : canTpSduToConnections.keySet()){
			// The result is keyed by connection, so a lookup with any other connection of the same
			// instance finds nothing.
			ret.put(canTpSduToConnections.get(cantpSduInst).getFirst(), cantpSduInst);
		}		
		
		return ret;
	}
	

	
	
	/**
	 * The connector-to-channel map is computed once and shared by all five protocol collectors,
	 * whose records are joined in the order CanTp, LinTp, FlexRay TP, FlexRay AR TP, J1939 before
	 * grouping.
	 */
	private static Map<IPdu, Collection<TpConnSduInfo>> getTpSdusAndConnectionChannelInfo(IEcuInstance ecuInst, ISystem sysCfg, ChannelPortInfo channelPortInfo, APIOperationStatus status) {
		
				
		LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connections2PhysChn = getEcuConnsToPhysChns(ecuInst, sysCfg);
		
		LinkedList<TpConnSduInfo> tpConnInfos = addCanTpSdus(ecuInst, sysCfg, connections2PhysChn, channelPortInfo);
		tpConnInfos.addAll(addLinTpSdus(ecuInst, sysCfg, connections2PhysChn, channelPortInfo));
		tpConnInfos.addAll(addFrTpSdus(ecuInst, sysCfg, status, connections2PhysChn, channelPortInfo));
		tpConnInfos.addAll(addFrArTpSdus(ecuInst, sysCfg, status, connections2PhysChn, channelPortInfo));
		tpConnInfos.addAll(addJ1939TpSdus(ecuInst, sysCfg, connections2PhysChn, channelPortInfo));
		

		/*
		 * Build map from SDU to SDU info(s), which can be more than one
		 * because of multiplexing.
		 */
		return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IPdu, TpConnSduInfo>() {

			// Groups by the SDU object, so connections that carry the same SDU land in one
			// collection.
			@Override
			public IPdu getGroup(TpConnSduInfo inst) {
				return inst.sdu;
			}
			
		}, tpConnInfos);	
		
	}

	
	/**
	 * Produces up to two records per FlexRay TP connection, one for the direct and one for the
	 * reversed SDU, both on the channel of the ECU's local connector.
	 */
	private static LinkedList<TpConnSduInfo> addFrTpSdus(IEcuInstance ecuInst, ISystem sysCfg, APIOperationStatus status, LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connectors2PhysChn, ChannelPortInfo channelPortInfo) {
		LinkedList<TpConnSduInfo> ret = new LinkedList<TpConnSduInfo>();
		
		LinkedHashSet<IFlexrayTpConnection> frTpConnections 	= TpInfoCollector.getFrTpConnectionsOfEcuInstance(ecuInst, sysCfg);
		
		for(IFlexrayTpConnection tpConn : frTpConnections) {
						
			IIPdu directSDU			= tpConn.getDirectTpSdu();
			IIPdu reversedSDU		= tpConn.getReversedTpSdu();
			
			// If the ECU owns none of the connection's connectors, connector and channel are null
			// and the port-based direction lookup returns null.
			ICommunicationConnector nodeConnectorOfEcu = getLocalConnector(connectors2PhysChn.keySet(), TpInfoCollector.getCommConnectorsOfTpConnection(tpConn));
			IPhysicalChannel physChnOfConnection = connectors2PhysChn.get(nodeConnectorOfEcu);
			
			CommunicationDirectionType dirOfConn 	= getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, directSDU, channelPortInfo);
			CommunicationDirectionType dirOfRevSdu 	= getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, reversedSDU, channelPortInfo);
			
			if(directSDU != null){
				ret.add(new TpConnSduInfo(directSDU, tpConn, dirOfConn, physChnOfConnection));
			}
			
			if(reversedSDU != null){
				// The reversed record takes the connection's direction when known and falls back
				// to the reversed SDU's own. Example: direct OUT and reversed IN give OUT for
				// both; direct unknown and reversed IN give IN.
				CommunicationDirectionType dirOfReversedConn = dirOfConn != null ? dirOfConn : dirOfRevSdu;
				ret.add(new TpConnSduInfo(reversedSDU, tpConn, dirOfReversedConn, physChnOfConnection));
			}
			
			// A warning is raised when the reversed SDU resolves to the same direction as the
			// direct SDU, for example both OUT; an unresolved reversed direction never raises it.
			if((dirOfRevSdu != null) && (dirOfConn == dirOfRevSdu)){
				status.addStatus(InternalCollectorOperationStatus.INVALID_REV_SDU_DIR());
			}			
		}
		return ret;
	}

	/**
	 * Returns the first connector of the TP connection, in that collection's order, that the ECU
	 * also owns, or null when they share none.
	 */
	private static ICommunicationConnector getLocalConnector(Collection<? extends ICommunicationConnector> connsOfEcu, Collection<ICommunicationConnector> connectorsOfTpConn) {
		ICommunicationConnector ret = null;
		for (ICommunicationConnector connectorOftpConn : connectorsOfTpConn) {
			if(connsOfEcu.contains(connectorOftpConn)){
				ret = connectorOftpConn;
				break;
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * In this method the FR ArTp SDUs are added including x(sdu of possible connection) 
	 * 
	 * @param ecuInst
	 * @param sysCfg
	 * @param status
	 * @param channelPortInfo 
	 * @param connectors2PhysChn 
	 * @return ret
	 */
	private static LinkedList<TpConnSduInfo> addFrArTpSdus(
			IEcuInstance ecuInst, ISystem sysCfg, APIOperationStatus status,
				LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connectors2PhysChn, ChannelPortInfo channelPortInfo) {
		
		LinkedList<TpConnSduInfo> ret = new LinkedList<TpConnSduInfo>();
		
		LinkedHashSet<IFlexrayArTpConnection> frArTpConnections = TpInfoCollector.getFrArTpConnectionsOfEcuInstance(ecuInst, sysCfg);
		
		for(IFlexrayArTpConnection tpConn : frArTpConnections) {
			
			IIPdu directSDU			= tpConn.getDirectTpSdu();
			IIPdu reversedSDU		= tpConn.getReversedTpSdu();
			
			ICommunicationConnector nodeConnectorOfEcu = getLocalConnector(connectors2PhysChn.keySet(), TpInfoCollector.getCommConnectorsOfTpConnection(tpConn));
			IPhysicalChannel physChnOfConnection = connectors2PhysChn.get(nodeConnectorOfEcu);
			
			// Direction handling matches addFrTpSdus: the reversed record takes the direct
			// direction if known, and equal resolved directions raise INVALID_REV_SDU_DIR.
			CommunicationDirectionType dirOfConn 	= getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, directSDU, channelPortInfo);
			CommunicationDirectionType dirOfRevSdu 	= getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, reversedSDU, channelPortInfo);
			
			if(directSDU != null){
				ret.add(new TpConnSduInfo(directSDU, tpConn, dirOfConn, physChnOfConnection));
			}
			
			if(reversedSDU != null){
				CommunicationDirectionType dirOfReversedConn = dirOfConn != null ? dirOfConn : dirOfRevSdu;
				ret.add(new TpConnSduInfo(reversedSDU, tpConn, dirOfReversedConn, physChnOfConnection));
			}
			
			if((dirOfRevSdu != null) && (dirOfConn == dirOfRevSdu)){
				status.addStatus(InternalCollectorOperationStatus.INVALID_REV_SDU_DIR());
			}
		}
		return ret;
	}
	
	
	
	private static LinkedList<TpConnSduInfo> addJ1939TpSdus(IEcuInstance ecuInst, ISystem sysCfg, LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connectors2PhysChn, ChannelPortInfo channelPortInfo) {
		LinkedList<TpConnSduInfo> ret = new LinkedList<TpConnSduInfo>();
			
		LinkedHashSet<IJ1939TpConnection> j1939TpConns = TpInfoCollector.getJ1939TpConnectionsOfEcuInstance(ecuInst, sysCfg);
		for (IJ1939TpConnection j1939TpConn : j1939TpConns) {
			// SDUs of all parameter groups of the connection, each stored once.
			Collection<IIPdu> sdus = getSdusOfJ1939TpConnection(j1939TpConn);
			
			ICommunicationConnector nodeConnectorOfEcu = getLocalConnector(connectors2PhysChn.keySet(), TpInfoCollector.getCommConnectorsOfTpConnection(j1939TpConn));
			IPhysicalChannel physChnOfConnection = connectors2PhysChn.get(nodeConnectorOfEcu);
			
			// Unlike the other collectors, a connection with no channel on this ECU produces no
			// records at all.
			if(physChnOfConnection != null){
				for(IIPdu sdu : sdus ){
					// Each SDU gets its own direction, so one J1939 connection can hold SDUs in
					// both directions.
					CommunicationDirectionType dir = getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, sdu, channelPortInfo);
					ret.add(new TpConnSduInfo(sdu, j1939TpConn, dir, physChnOfConnection));
				}
			}
		}
		

		
		return ret;
	}
	
	
	/**
	 * Returns the first parameter group in getTpPgs order whose SDU list contains the SDU, or
	 * null; an SDU listed by several groups is tied to the first.
	 */
	private static IJ1939TpPg getParameterGroupOfJ1939TpConnAndSdu(IJ1939TpConnection tpConn, IPdu sdu) {
		
		IJ1939TpPg ret = null;
		for (IJ1939TpPg pg : tpConn.getTpPgs()) {
			if(pg.getSdus().contains(sdu)){
				ret = pg;
				break;
			}
		}
		
		return ret;
	}

	
	private static boolean isRequestablePG(IJ1939TpPg pg) {
		// Requires a non-null PG and a valid requestable attribute, and reads getRequestable only
		// after both checks pass.
		return pg != null && pg.isRequestableValid() && pg.getRequestable();
	}
	
	
	
	private static Collection<IIPdu> getSdusOfJ1939TpConnection(IJ1939TpConnection j1939TpCon) {
		// A LinkedHashSet keeps first-seen order and stores an SDU shared by several groups once.
		Collection<IIPdu> ret = new LinkedHashSet<IIPdu>();
		
		for (IJ1939TpPg pg : j1939TpCon.getTpPgs()) {
			ret.addAll(pg.getSdus());
		}
		
		return ret;
	}
	
	
	/**
	 * Walks the ECU's CanTp connections channel by channel and makes one record per connection
	 * that has a TP SDU.
	 */
	private static LinkedList<TpConnSduInfo> addCanTpSdus(IEcuInstance ecuInst, ISystem sysCfg, LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connectors2PhysChn, ChannelPortInfo channelPortInfo) {
		LinkedList<TpConnSduInfo> ret = new LinkedList<TpConnSduInfo>();
		
		// The collector is handed APIOperationStatus.getOkStatus() rather than the caller's status
		// object.
		SmartMap2Set<ICanTpChannel, ICanTpConnection> canTpChns2Conns = TpInfoCollector.getCanTpConnectionsOfEcuInstance(ecuInst, sysCfg, APIOperationStatus.getOkStatus());
		for(LinkedHashSet<ICanTpConnection> tpConns : canTpChns2Conns.values()) {
			for(ICanTpConnection tpConn : tpConns){
				IIPdu sdu = tpConn.getTpSdu();

				// Connections without a TP SDU are skipped with no status entry.
				if(sdu != null) {
					ICommunicationConnector nodeConnectorOfEcu = getLocalConnector(connectors2PhysChn.keySet(), TpInfoCollector.getCommConnectorsOfTpConnection(tpConn));
					IPhysicalChannel physChnOfConnection = connectors2PhysChn.get(nodeConnectorOfEcu);
					
					CommunicationDirectionType dirOfConnection = getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, sdu, channelPortInfo);
					ret.add(new TpConnSduInfo(sdu, tpConn, dirOfConnection, physChnOfConnection));
				}
			}
		}
		
		return ret;
	}




	/**
	 * Resolves a direction in two stages: the port-based overload first, then ChannelPortInfo.
	 * Receive is checked before transmit, so an SDU in both sets on the channel counts as IN; null
	 * remains when neither applies.
	 */
	private static CommunicationDirectionType getDirOfConnection(IPhysicalChannel physChnOfConnection, ICommunicationConnector nodeConnectorOfEcu, IIPdu sdu, ChannelPortInfo channelPortInfo) {
		
		// If not found via the PDU ports of the connector, the direction is
		// determined in an other way (over receive or transmit PDUs of the channel)
		CommunicationDirectionType dirOfConnection = getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, sdu);
		
		if(dirOfConnection == null){
			if(channelPortInfo.getRxPdusOfChannel(physChnOfConnection).contains(sdu)){
				dirOfConnection = CommunicationDirectionType.IN;
			}else if(channelPortInfo.getTxPdusOfChannel(physChnOfConnection).contains(sdu)){
				dirOfConnection = CommunicationDirectionType.OUT;
			}
		}
		return dirOfConnection;
	}
	
	/**
	 * Scans the channel's PDU triggerings for the SDU and returns the direction of the first port
	 * on the ECU's connector. Both tests use ==, so only the same model objects match; null when
	 * channel or connector is null or no such port exists.
	 */
	private static CommunicationDirectionType getDirOfConnection(IPhysicalChannel physChnOfConnection, ICommunicationConnector nodeConnectorOfEcu, IIPdu sdu){
		if(physChnOfConnection != null && nodeConnectorOfEcu != null) {
			for(IPduTriggering pt : physChnOfConnection.getPduTriggerings().values()) {
				if(pt.getIPdu() == sdu){
					for(IIPduPort pp : pt.getIPduPorts()){
						if(pp.getCommunicationConnector() == nodeConnectorOfEcu){
							return pp.getCommunicationDirection();
						}
					}
				}
			}
		}
		
		return null;
	}


	
	
	private static LinkedList<TpConnSduInfo> addLinTpSdus(IEcuInstance ecuInst, ISystem sysCfg, LinkedHashMap<ICommunicationConnector, IPhysicalChannel> connectors2PhysChn, ChannelPortInfo channelPortInfo) {
		
		LinkedList<TpConnSduInfo> ret = new LinkedList<TpConnSduInfo>();
		
		LinkedHashSet<ILinTpConnection> linTpConnections = TpInfoCollector.getLinTpConnectionsOfEcuInstance(ecuInst, sysCfg);
		for(ILinTpConnection tpConn : linTpConnections) {

			// LinTp uses the connection's N-SDU; connections without one produce no record.
			IIPdu sdu = tpConn.getLinTpNSdu();
			if(sdu != null){
				ICommunicationConnector nodeConnectorOfEcu = getLocalConnector(connectors2PhysChn.keySet(), TpInfoCollector.getCommConnectorsOfTpConnection(tpConn));
				IPhysicalChannel physChnOfConnection = connectors2PhysChn.get(nodeConnectorOfEcu);
				
				CommunicationDirectionType dir = getDirOfConnection(physChnOfConnection, nodeConnectorOfEcu, sdu, channelPortInfo);
				ret.add(new TpConnSduInfo(sdu, tpConn, dir, physChnOfConnection));
			}
		}
			
		return ret;
	}
	
	
	/**
	 * Map from connector to physical channel
	 * @param ecu
	 * @param sys
	 */
	private static LinkedHashMap<ICommunicationConnector, IPhysicalChannel> getEcuConnsToPhysChns (IEcuInstance ecu, ISystem sys) {
		
		// The ECU's channels and connectors come from TopologyCollector; the loop below joins
		// them.
		Collection<IPhysicalChannel>  physChns = TopologyCollector.getPhysicalChannelsOfECUInstance(ecu, sys);
		Collection<? extends ICommunicationConnector> ecuConns = TopologyCollector.getCommunicationConnectorsOfECUInstance(ecu);
		
		LinkedHashMap<ICommunicationConnector, IPhysicalChannel> ret = new LinkedHashMap<ICommunicationConnector, IPhysicalChannel>();
		
		
		for (IPhysicalChannel chn : physChns) {
			// Collect connectors of the current channel and intersect them with connectors of the current ECU
			LinkedHashSet<ICommunicationConnector> ecuConnsOnPhysChn = new LinkedHashSet<ICommunicationConnector>(SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn));
			ecuConnsOnPhysChn.retainAll(ecuConns);
			
			// A connector found on several channels maps to the last of them, since put replaces
			// the value while keeping the key's first position. Example: connector k on channels A
			// then B maps to B.
			for (ICommunicationConnector connOfChn : ecuConnsOnPhysChn) {
				ret.put(connOfChn, chn);
			}
		}
		return ret;
	}
}
