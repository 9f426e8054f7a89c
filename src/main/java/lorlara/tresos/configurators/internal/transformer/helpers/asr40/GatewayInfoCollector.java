/*
 * Works out, for one gateway, which received PDU instances are routed to which sent PDU instances,
 * and answers topology questions about the PDUs an ECU receives. The PduMappingInfo constructor
 * drives the routing work. It builds the SecOC payload-to-crypto map, then fetches the gateway's
 * IPdu mappings grouped by source triggering. It turns every source and target triggering into a
 * (channel, PDU) key and looks each key up among the collector's PDU and SDU instances, grouped by
 * that key and by direction. Pairs that resolve become MappedPduInstance records. The static
 * helpers read only the system model and need no collector.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.ITargetIPduRef;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class GatewayInfoCollector {

	/**
	 * Keeps every instance that is not an SduInstance. getRoutedPduInstances applies it so that
	 * SDU instances enter the mapping step only through the separate SDU list.
	 */
	public static final AbstractInstanceFilter<AbstractPduInstance> PDU_INSTANCE_FILTER =
		new AbstractInstanceFilter<AbstractPduInstance>() {
			@Override
			public boolean retainInst(AbstractPduInstance inst) {
				return !(inst instanceof SduInstance);
			}
	};

	/**
	 * Routing result for one gateway, computed entirely in the constructor; the two public fields
	 * are views over the same MappedPduInstance records.
	 */
	public static final class PduMappingInfo {
		/**
		 * Each source instance maps to all records starting from it, so one received PDU routed to
		 * three targets yields a collection of three.
		 */
		public final Map<AbstractPduInstance, Collection<MappedPduInstance>> srcPduInsts;
		/**
		 * Distinct target instances in first-seen order; a target reached from several sources
		 * appears once.
		 */
		public final Set<AbstractPduInstance> tgtPduInsts;
		
		/**
		 * Read by findRoutedPduInstance to decide between a payload instance and its partner
		 * sharing one (channel, PDU) key.
		 */
		private final Map<AbstractPduInstance, AbstractPduInstance> payloadInstToCryptoInstMap;

		public PduMappingInfo(IGateway gw, DatagramInstanceCollector dic) {
			// Must run before getMappedPduInstsForGw, because that call reaches
			// findRoutedPduInstance, which reads this map.
			payloadInstToCryptoInstMap = SecOCHelper.getPayloadToCryptoPduInstsMap(dic);
			Collection<MappedPduInstance> mappedPduInsts = getMappedPduInstsForGw(gw, dic);
			srcPduInsts = groupMappedPduInstsBySrcPduInst(mappedPduInsts);
			tgtPduInsts = getRoutedTgtPduInsts(mappedPduInsts);
		}

		private Map<AbstractPduInstance, Collection<MappedPduInstance>>
				groupMappedPduInstsBySrcPduInst(Collection<MappedPduInstance> mappedPIs) {
			return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<AbstractPduInstance, MappedPduInstance>() {
				@Override
				public AbstractPduInstance getGroup(MappedPduInstance inst) {
					return inst.srcPduInst;
				}}, mappedPIs);
		}

		private Set<AbstractPduInstance> getRoutedTgtPduInsts(Collection<MappedPduInstance> mappedPIs) {
			// The LinkedHashSet drops repeated targets while keeping the order of the mapped
			// records.
			Set<AbstractPduInstance> ret = new LinkedHashSet<>();
			for (MappedPduInstance mpi : mappedPIs) {
				ret.add(mpi.tgtPduInst);
			}
			return ret;
		}

		// TODO Use caching !!!
		private Collection<MappedPduInstance> getMappedPduInstsForGw(IGateway gw, DatagramInstanceCollector dic) {
			Collection<MappedPduInstance> ret = new LinkedList<MappedPduInstance>();
			Collection<AbstractPduInstance> pduInsts = GatewayInfoCollector.getRoutedPduInstances(dic);
			Collection<AbstractPduInstance> sduInsts = new LinkedList<AbstractPduInstance>(dic.getAllSduInstances());
			Map<IPduTriggering, Collection<IIPduMapping>> gwPduMappings = getPduMappingsOfGateway(gw);
			// These two sets gather every (channel, PDU) key used as a source or as a target by
			// any valid mapping. findRoutedPduInstance later checks them to see whether a crypto
			// PDU is itself routed.
			Set<Pair<IPhysicalChannel, IPdu>> sourcePDUs = new LinkedHashSet<Pair<IPhysicalChannel,IPdu>>();
			Set<Pair<IPhysicalChannel, IPdu>> destinationPDUs = new LinkedHashSet<Pair<IPhysicalChannel,IPdu>>();
			// The first pass only fills the key sets, which the second pass needs complete before
			// it resolves any instance.
			for (IPduTriggering srcTrg : gwPduMappings.keySet()) {
				Pair<IPhysicalChannel, IPdu> sourcePdu = getFromPduTrg(srcTrg);
				sourcePDUs.add(sourcePdu);
				Set<Pair<IPhysicalChannel, IPdu>> destPdusOfSourcePdu = new LinkedHashSet<Pair<IPhysicalChannel,IPdu>>();
				for (IIPduMapping pduMapping : gwPduMappings.get(srcTrg)) {
					IPduTriggering tgtTrg = pduMapping.getTargetIPdu().getTargetIPdu();
                    Pair<IPhysicalChannel, IPdu> destPdu = getFromPduTrg(tgtTrg);
					destPdusOfSourcePdu.add(destPdu);
					destinationPDUs.add(destPdu);
				}
			}
			// RECEPTION OF PDU
			Map<Pair<IPhysicalChannel, IPdu>, Collection<AbstractPduInstance>> srcPduInstsGrped =
					getPduInstsGroupedByPhysChannelAndPdu(pduInsts, CommunicationDirectionType.IN);
			// Map.putAll replaces rather than merges, so for a key present in both groupings the
			// SDU instances take the place of the PDU instances.
			srcPduInstsGrped.putAll(getPduInstsGroupedByPhysChannelAndPdu(sduInsts, CommunicationDirectionType.IN));
			// SENDING OF PDU
			Map<Pair<IPhysicalChannel, IPdu>, Collection<AbstractPduInstance>> tgtPduInstsGrped =
					getPduInstsGroupedByPhysChannelAndPdu(pduInsts, CommunicationDirectionType.OUT);
			tgtPduInstsGrped.putAll(getPduInstsGroupedByPhysChannelAndPdu(sduInsts, CommunicationDirectionType.OUT));
			// Second pass: a mapping contributes a record only when both its source key and its
			// target key resolve to one instance; any other mapping is dropped without notice.
			for (IPduTriggering srcTrg  : gwPduMappings.keySet()) {
				AbstractPduInstance srcPduInst = getGWPduInstance(getFromPduTrg(srcTrg), srcPduInstsGrped, sourcePDUs);
				if (srcPduInst != null) {
					for (IIPduMapping pduMapping : gwPduMappings.get(srcTrg)) {
						IPduTriggering tgtTrg = pduMapping.getTargetIPdu().getTargetIPdu();
						AbstractPduInstance tgtPduInst = getGWPduInstance(getFromPduTrg(tgtTrg), tgtPduInstsGrped, destinationPDUs);
						if (tgtPduInst != null) {
							ret.add(new MappedPduInstance(srcPduInst, tgtPduInst, pduMapping));
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Resolves a key to one instance. Absent key → null; one instance → that instance; two →
		 * the payload/auth choice; three or more → null. For example, a key holding a payload and
		 * an authentic instance goes to findRoutedPduInstance.
		 */
		private AbstractPduInstance getGWPduInstance(
				Pair<IPhysicalChannel, IPdu> key,
				Map<Pair<IPhysicalChannel, IPdu>, Collection<AbstractPduInstance>> map,
				Set<Pair<IPhysicalChannel, IPdu>> allPdus) {
			AbstractPduInstance ret = null;
			if (map.containsKey(key)) {
				Collection<AbstractPduInstance> pduInsts = map.get(key);
				if (pduInsts.size() == 1) {
					ret = pduInsts.iterator().next();
				}
				else if (pduInsts.size() == 2) {
					Iterator<AbstractPduInstance> it = pduInsts.iterator();
					AbstractPduInstance first = it.next();
					AbstractPduInstance second = it.next();
					ret = findRoutedPduInstance(first, second, allPdus);
				}
			}
			return ret;
		}

		// Picks the payload instance if its crypto PDU is part of the mapped PDUs, otherwise the other instance.
		private AbstractPduInstance findRoutedPduInstance(AbstractPduInstance first, AbstractPduInstance second,
				Set<Pair<IPhysicalChannel, IPdu>> allPdus) {
			// Stays null unless both are PduInstance, exactly one is flagged as payload, and the
			// crypto map gives a PduInstance for it. For example, first is the payload and its
			// crypto instance sits on (chA, Pc). If (chA, Pc) is in allPdus, first is returned;
			// otherwise second is returned.
			AbstractPduInstance ret = null;
			if ((first instanceof PduInstance) && (second instanceof PduInstance)) {
				PduInstance firstPI = (PduInstance)first;
				PduInstance secondPI = (PduInstance)second;
				// If both flags are equal (two payloads or two non-payloads), the pair cannot be
				// told apart and null is returned.
				if (firstPI.isPayloadPduInstanceOfCryptoPduInstance() != secondPI.isPayloadPduInstanceOfCryptoPduInstance()) {
					PduInstance payloadPduInstance = firstPI.isPayloadPduInstanceOfCryptoPduInstance() ? firstPI : secondPI;
					PduInstance authPduInstance = payloadPduInstance == firstPI ? secondPI : firstPI;
					AbstractPduInstance crypto = payloadInstToCryptoInstMap.get(payloadPduInstance);
					if (crypto instanceof PduInstance) {
						PduInstance cryptoPduInstance = (PduInstance)crypto;
						Pair<IPhysicalChannel, IPdu> key = new Pair<IPhysicalChannel, IPdu>(cryptoPduInstance.getPhysicalChannel(), cryptoPduInstance.getPdu());
						ret = allPdus.contains(key) ? payloadPduInstance : authPduInstance;
					}
				}
			}
			return ret;
		}

		private Pair<IPhysicalChannel, IPdu> getFromPduTrg(IPduTriggering pt) {
			return new Pair<IPhysicalChannel, IPdu>(pt.getPhysicalChannel(), pt.getIPdu());
		}

		private Map<Pair<IPhysicalChannel, IPdu>, Collection<AbstractPduInstance>> getPduInstsGroupedByPhysChannelAndPdu(
				Collection<AbstractPduInstance> insts, final CommunicationDirectionType dir) {
			// Only instances whose direction equals dir are kept (IN for the receiving side, OUT
			// for the sending side) before they are grouped by their own channel and PDU.
			Collection<AbstractPduInstance> instsOfDir = AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
				@Override
				public boolean retainInst(AbstractPduInstance inst) {
					return inst.getDirection() == dir;
				}
			}, insts);
			return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<Pair<IPhysicalChannel, IPdu>, AbstractPduInstance>() {
				@Override
				public Pair<IPhysicalChannel, IPdu> getGroup(AbstractPduInstance inst) {
					return new Pair<IPhysicalChannel, IPdu>(inst.getPhysicalChannel(), inst.getPdu());
				}}, instsOfDir);
		}

	}

	/**
	 * One routing edge: the received instance, the sent instance, and the mapping that links them.
	 * Several edges may share a source.
	 */
	public static class MappedPduInstance {
		public final AbstractPduInstance srcPduInst;
		public final AbstractPduInstance tgtPduInst;
		public final IIPduMapping pduMapping;

		public MappedPduInstance(AbstractPduInstance srcPduInst, AbstractPduInstance tgtPduInst, IIPduMapping pduMapping) {
			this.srcPduInst = srcPduInst;
			this.tgtPduInst = tgtPduInst;
			this.pduMapping = pduMapping;
		}
	}

	/**
	 * Compares ECUs by identity and returns the first match. Returns null if no gateway belongs to
	 * the ECU; getPduMappingsOfGateway accepts that null and gives an empty map.
	 */
	public static IGateway getGatewayElementOfECUInstance(ISystem systemModel, IEcuInstance ecuInstance) {
		IGateway ret = null;
		for (IGateway gw : SystemModelAdaptor.getGatewaysOfSystem(systemModel)) {
			if (gw.getEcu() == ecuInstance) {
				ret = gw;
				break;
			}
		}
		return ret;
	}

	public static Map<IPduTriggering, Collection<IIPduMapping>> getPduMappingsOfGateway(IGateway gw) {
		// Keeps only mappings whose source triggering, target reference and target triggering are
		// all non-null and carry a non-null PDU. Callers can therefore call getPhysicalChannel and
		// getIPdu on both ends. A null gateway filters an empty list.
		LinkedList<IIPduMapping> gwPduMappings = new LinkedList<IIPduMapping>(
    			AbstractInstanceFilter.apply(new AbstractInstanceFilter<IIPduMapping>() {
					@Override
					public boolean retainInst(IIPduMapping inst) {
						ITargetIPduRef tgtPduRef = inst.getTargetIPdu();
						return 	isValidTrgWithValidPdu(inst.getSourceIPdu()) &&
								(tgtPduRef != null) &&
								isValidTrgWithValidPdu(tgtPduRef.getTargetIPdu());
					}

					private boolean isValidTrgWithValidPdu(IPduTriggering trg) {
						return (trg != null) && (trg.getIPdu() != null);
					}},
					gw != null ? gw.getIPduMappings() : Collections.<IIPduMapping>emptyList())
    			);
    	// Keys are source triggerings; each key holds every valid mapping that starts from it.
    	return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IPduTriggering, IIPduMapping>() {
			@Override
			public IPduTriggering getGroup(IIPduMapping inst) {
				return inst.getSourceIPdu();
			}}, gwPduMappings);
	}

	/**
	 * Collects the PDUs the ECU receives on the channels it reaches through ctrl within clst.
	 * These are the PDUs of triggerings with an IN port on those connectors, plus the source PDUs
	 * of the ECU's gateway mappings found on the same channels.
	 */
	public static Set<IPdu> getRxIPdusOfECUInstanceClusterAndCtrl(IEcuInstance ecu, ISystem systemModel,
			ICommunicationCluster clst, ICommunicationController ctrl) {
		Set<IPdu> ret = new LinkedHashSet<IPdu>();
		Set<IPduTriggering> pduTriggeringsOfEcuClstAndCtrl = new LinkedHashSet<IPduTriggering>();
		// Empty when the ECU has no gateway, so only the port-direction PDUs are returned then.
		Set<IPduTriggering> pduTrgMappingsSrcPTs =
				getPduMappingsOfGateway(getGatewayElementOfECUInstance(systemModel, ecu)).keySet();
		Pair<LinkedHashSet<IPhysicalChannel>, LinkedHashSet<ICommConnectorPort>> ftChnsCommConnports =
				getChannelsAndCommConnPortsOfEcuInstanceClusterAndController(ecu, clst, ctrl);
		for (IPhysicalChannel chn : ftChnsCommConnports.getFirst()) {
			Collection<? extends IPduTriggering> iPduTriggerings = chn.getPduTriggerings().values();
			for (IPduTriggering pt : iPduTriggerings) {
				pduTriggeringsOfEcuClstAndCtrl.add(pt);
				for (CommunicationDirectionType dir :
					getConnectionDirectionTypesOfPduTriggeringsAndCommConnectorPorts(ftChnsCommConnports.getLast(), pt)) {
					// A triggering with both IN and OUT ports on these connectors still adds its
					// PDU once; triggerings without a PDU are skipped.
					if ((dir == CommunicationDirectionType.IN) && (pt.getIPdu() != null)) {
						ret.add(pt.getIPdu());
					}
				}
			}
		}
		// Gateway source PDUs count as received even without an IN port on these connectors. Their
		// getIPdu is non-null because getPduMappingsOfGateway filtered the mappings.
		for (IPduTriggering ptOfSrcMapping : pduTrgMappingsSrcPTs) {
			if (pduTriggeringsOfEcuClstAndCtrl.contains(ptOfSrcMapping)) {
				ret.add(ptOfSrcMapping.getIPdu());
			}
		}
		return ret;
	}

	/**
	 * Returns the cluster channels where some connector both belongs to the ECU and uses ctrl,
	 * together with every port instance of those matching connectors.
	 */
	private static Pair<LinkedHashSet<IPhysicalChannel>, LinkedHashSet<ICommConnectorPort>>
			getChannelsAndCommConnPortsOfEcuInstanceClusterAndController(IEcuInstance ecu,
																		 ICommunicationCluster clst,
																		 ICommunicationController ctrl) {
		LinkedHashSet<IPhysicalChannel> ftChns = new LinkedHashSet<>();
		LinkedHashSet<ICommConnectorPort> ccCommConnPorts = new LinkedHashSet<ICommConnectorPort>();
		LinkedHashSet<IPhysicalChannel> clstChn = new LinkedHashSet<>(SystemModelAdaptor.getPhysChannelsOfCluster(clst));
		Collection<? extends ICommunicationConnector> ecuCommCons = TopologyCollector.getCommunicationConnectorsOfECUInstance(ecu);
		for (IPhysicalChannel clstPhysChn : clstChn) {
			for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
				// The controller is compared by identity, so a null ctrl matches only connectors
				// whose getCommController returns null.
				if (ecuCommCons.contains(connOfChn) && (connOfChn.getCommController() == ctrl)) {
					ccCommConnPorts.addAll(connOfChn.getEcuCommPortInstances().values());
					ftChns.add(clstPhysChn);
				}
            }
        }
		return new Pair<>(ftChns, ccCommConnPorts);
	}

	private static Collection<CommunicationDirectionType> getConnectionDirectionTypesOfPduTriggeringsAndCommConnectorPorts(
			Set<ICommConnectorPort> ports, IPduTriggering pt) {
		Set<CommunicationDirectionType> ret = new LinkedHashSet<CommunicationDirectionType>();
		// Only ports of this triggering that are among the ECU's connector ports count; the set
		// holds each direction at most once.
		for (IIPduPort pp : pt.getIPduPorts()) {
			if (ports.contains(pp))
				ret.add(pp.getCommunicationDirection());
		}
		return ret;
	}

	private static Collection<AbstractPduInstance> getRoutedPduInstances(DatagramInstanceCollector dic) {
		return AbstractInstanceFilter.apply(PDU_INSTANCE_FILTER, dic.getAllPduInstances());
	}

}
