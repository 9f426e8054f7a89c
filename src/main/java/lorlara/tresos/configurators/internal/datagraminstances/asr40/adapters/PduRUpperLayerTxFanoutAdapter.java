/*
 * Detects upper-layer tx fan-outs, where one PDU has two or more supported outgoing instances, and
 * maps each such instance to the single source instance that stands for the group.
 * getPduRUpperLayerTxFanoutInfo first lets TxFanoutPduInstanceAdapter mark the lower-layer fan-out
 * instances and only then builds the destination-to-source map, whose split reads those marks.
 * PduRUpperLayerTxFanoutInfo wraps that map together with the lower-layer cluster/VLAN map. It
 * answers which instances are sources or destinations and which destinations belong to a source.
 * It also gives each source a name ending in "_Source".
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939RequestableComPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SecOCHelper;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PduRUpperLayerTxFanoutAdapter {
	
	/**
	 * A source instance is mapped to itself, so it is both a key and a value of the map; the
	 * destination queries exclude sources explicitly.
	 */
	public static class PduRUpperLayerTxFanoutInfo {
		
		private static final String SOURCE_PDU_INST_SUFFIX = "_Source";
		
		/**
		 * Key is a grouped (destination) instance, value is the source instance chosen for its
		 * PDU.
		 */
		private final Map<AbstractPduInstance, AbstractPduInstance> m_fanoutPduInstToSrcPduInstMap;
		private final Set<AbstractPduInstance> m_sourcePduInstances;
		private final AbstractInstanceFilter<AbstractPduInstance> m_fanoutDestPduInstanceFilter;
		private final Map<AbstractPduInstance, Set<IEntity>> m_fanOutPduInstsToClusterAndVLAN;
		
		private PduRUpperLayerTxFanoutInfo(
				final Map<AbstractPduInstance, AbstractPduInstance> fanoutPduInstToSrcPduInstMap,
				final Map<AbstractPduInstance, Set<IEntity>> fanOutPduInstsToClusterAndVLAN) {
			m_fanoutPduInstToSrcPduInstMap = fanoutPduInstToSrcPduInstMap;
			// The source set is a snapshot of the map's distinct values in insertion order, taken
			// once here, while the map itself is kept by reference.
			m_sourcePduInstances = new LinkedHashSet<AbstractPduInstance>(m_fanoutPduInstToSrcPduInstMap.values());
			// Keeps every instance that is not a pure destination, so filtering a list with it
			// drops the grouped instances except their source.
			m_fanoutDestPduInstanceFilter = new AbstractInstanceFilter<AbstractPduInstance>() {
				public boolean retainInst(final AbstractPduInstance inst) {
					return !isPduRULTxFanoutDestInstance(inst);
				}
			};
			// Kept unchanged and only handed out again by
			// getLowerLayerFanoutPduInstsToClusterAndVLANMap.
			m_fanOutPduInstsToClusterAndVLAN = fanOutPduInstsToClusterAndVLAN;
		}
		
		/**
		 * One pair per source, in insertion order; a source whose instance name is "Msg" yields
		 * the pair (source, "Msg_Source").
		 */
		public Collection<Pair<AbstractPduInstance, String>> getTxFanoutSourcePduInstsAndCtrNames(final boolean addInstanceSuffix) {
			final Collection<Pair<AbstractPduInstance, String>> ret = new LinkedList<Pair<AbstractPduInstance,String>>();
			for(final AbstractPduInstance srcPduInstance : m_sourcePduInstances)
				ret.add(new Pair<AbstractPduInstance, String>(srcPduInstance, getSourcePduInstanceName(srcPduInstance, addInstanceSuffix)));
			return ret;
		}
		
		public String getAboveTxFanoutInstanceName(final AbstractPduInstance inst, final boolean addInstanceSuffix) {
			// Only source instances get the "_Source" name; destinations and unrelated instances
			// return their own instance name.
			return m_sourcePduInstances.contains(inst) ?
					getSourcePduInstanceName(inst, addInstanceSuffix) :
					inst.getInstanceName(addInstanceSuffix);
		}
		
		public boolean isPduRUpperLayerTxFanoutSourcePduInst(final AbstractPduInstance inst) {
			return m_sourcePduInstances.contains(inst);
		}
		
		public boolean isPduRUpperLayerTxFanoutDestPduInst(final AbstractPduInstance inst) {
			return m_fanoutPduInstToSrcPduInstMap.keySet().contains(inst);
		}
		
		/**
		 * Linear scan with identity comparison. The result contains the source itself and, if one
		 * was mapped, a single lower-layer fan-out instance; an instance that is not a source
		 * yields an empty set.
		 */
		public Set<AbstractPduInstance> getTxFanoutDestinationPduInstanceSet(final AbstractPduInstance sourcePduInstance) {
			final Set<AbstractPduInstance> ret = new LinkedHashSet<AbstractPduInstance>();
			for(final Map.Entry<AbstractPduInstance, AbstractPduInstance> mapEntry : m_fanoutPduInstToSrcPduInstMap.entrySet())
				if(mapEntry.getValue() == sourcePduInstance)
					ret.add(mapEntry.getKey());
			return ret;
		}
		
		private String getSourcePduInstanceName(final AbstractPduInstance srcPduInstance, final boolean addInstanceSuffix) {
			final StringBuilder b = new StringBuilder(srcPduInstance.getInstanceName(addInstanceSuffix));
			b.append(SOURCE_PDU_INST_SUFFIX);
			return b.toString();
		}
		
		/**
		 * True for every mapped instance except the sources, which are keys of the map as well.
		 */
		public boolean isPduRULTxFanoutDestInstance(final AbstractPduInstance inst) {
			return !isPduRUpperLayerTxFanoutSourcePduInst(inst) && isPduRUpperLayerTxFanoutDestPduInst(inst);
		}
		
		public AbstractInstanceFilter<AbstractPduInstance> getFanoutDestPduInstanceFilter() {
			return m_fanoutDestPduInstanceFilter;
		}
		
		public Map<AbstractPduInstance, Set<IEntity>> getLowerLayerFanoutPduInstsToClusterAndVLANMap() {
			return m_fanOutPduInstsToClusterAndVLAN;
		}
		
	}
	
	/**
	 * @param allPduInstances PduInstances used to determine the upper layer tx fan-outs
	 * @param cpi The ChannelPortInfo
	 * @param allPduInstancesWithFrIfDuplicates All PduInstances, INCLUDING Pdu instances only appearing as FrIf-Per-ECU duplicates;
	 * these are marked as active for tx fan-out by <code> TxFanoutPduInstanceAdapter.setActiveForTxFanoutPduInstances </code>
	 */
	public static PduRUpperLayerTxFanoutInfo getPduRUpperLayerTxFanoutInfo(final Collection<AbstractPduInstance> allPduInstances,
			final ChannelPortInfoCollector.ChannelPortInfo cpi, final Collection<AbstractPduInstance> allPduInstancesWithFrIfDuplicates) {
		// This runs first because it marks instances as active for tx fan-out, and the split in
		// getPduRUpperLayerTxFanoutPduInstances reads those marks; it covers the collection with
		// FrIf duplicates, while the map is built from allPduInstances.
		final LinkedHashMap<AbstractPduInstance, Set<IEntity>> lowerLayerTxFanoutInfo = TxFanoutPduInstanceAdapter.setActiveForTxFanoutPduInstances(allPduInstancesWithFrIfDuplicates, cpi);
		return new PduRUpperLayerTxFanoutInfo(getPduRUpperLayerTxFanoutPduInstances(allPduInstances, cpi), lowerLayerTxFanoutInfo);
	}
	
	/**
	 * @param allPduInstances PduInstances as passed to <code> getPduRUpperLayerTxFanoutInfo</code>
	 * @return a Map of pduInstances that should be summarized to one pduInstance and the pduInstance to be used for them. The returned pduInstances
	 * are tx PDU instances of the same PDU; of the instances active for lower layer fan-out, at most one is included.
	 */
	private static LinkedHashMap<AbstractPduInstance, AbstractPduInstance> getPduRUpperLayerTxFanoutPduInstances(
			final Collection<AbstractPduInstance> allPduInstances, final ChannelPortInfoCollector.ChannelPortInfo cpi) {
		final LinkedHashMap<AbstractPduInstance, AbstractPduInstance> ret = new LinkedHashMap<AbstractPduInstance, AbstractPduInstance>();
		// filter pduInstances so that only supported tx PDU instances are contained in the list
		// filter first to be used PDU instances and group them afterwards
		final LinkedHashSet<AbstractPduInstance> allTxPduInsts = new LinkedHashSet<AbstractPduInstance>(
				AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance> () {
					public boolean retainInst(final AbstractPduInstance inst) {
						// Kept only if the instance is outgoing and is not a gateway target tx PDU
						// of its own channel per cpi. Its PDU type must also not be listed as
						// unsupported, it must be neither J1939 instance type, and it must not be
						// the payload of a cryptographic PDU instance.
						return  inst.getDirection() == CommunicationDirectionType.OUT &&
								!isRoutedGwDestPduInstance(inst) &&
								isOfSupportedPduType(inst) &&
								isOfSupportedPduInstanceType(inst) &&
								!SecOCHelper.isPayloadPduInstanceOfCryptographicPduInstance(inst);
					}
					private boolean isOfSupportedPduType(final AbstractPduInstance inst) {
						return !TypeMatcher.containsClass(UNSUPPORTED_PDU_TYPES, inst.getPdu());
					}
					private boolean isOfSupportedPduInstanceType(final AbstractPduInstance inst) {
						return  !(inst instanceof J1939RequestableComPduInstance) &&
								!(inst instanceof J1939TpSduInstance);
					}
					private boolean isRoutedGwDestPduInstance(final AbstractPduInstance inst) {					
						return cpi.getGwTargetTxPdusOfChannel(inst.getPhysicalChannel()).contains(inst.getPdu());
					}
				}, allPduInstances));
		// Each group holds every kept tx instance that references one PDU.
		final Map<IPdu, Collection<AbstractPduInstance>> pduToPduInstanceListMap = AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IPdu, AbstractPduInstance>() {
			public IPdu getGroup(final AbstractPduInstance inst) {
				return inst.getPdu();
			}
		}, allTxPduInsts);
		// map all tx PDU instances of the same PDU (with multiple tx instances) to one source PDU instance
		for(final Collection<AbstractPduInstance> txUpperLayerFanoutPduInsts : pduToPduInstanceListMap.values()) {
			// A PDU with a single kept tx instance has no fan-out and stays unmapped.
			if(txUpperLayerFanoutPduInsts.size() >= 2) {
				// The pair's first side is used as the upper-layer group and its last side as the
				// lower-layer group.
				final Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> tmp =
						AbstractInstanceFilter.split(FILTER_LOWER_LAYER_FANOUT_PDUS, txUpperLayerFanoutPduInsts);
				final Collection<AbstractPduInstance> upperLayerFanoutPduInsts = tmp.getFirst();
				final Collection<AbstractPduInstance> lowerLayerFanoutPduInsts = tmp.getLast();
				// A group made only of instances active for lower-layer fan-out produces no
				// entries.
				if(!upperLayerFanoutPduInsts.isEmpty()) {
					// The first upper-layer instance in iteration order becomes the source and is
					// also put as its own key. Example: PDU P with inactive A and B and active C
					// and D gives A->A, B->A, C->A, while D stays unmapped.
					final AbstractPduInstance sourcePduInstance = upperLayerFanoutPduInsts.iterator().next();
					for(final AbstractPduInstance destPduInstance : upperLayerFanoutPduInsts)
						ret.put(destPduInstance, sourcePduInstance);
					if(!lowerLayerFanoutPduInsts.isEmpty())
						ret.put(lowerLayerFanoutPduInsts.iterator().next(), sourcePduInstance);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Matched by TypeMatcher.containsClass against each instance's PDU; PDUs of these types are
	 * never grouped into an upper-layer fan-out.
	 */
	private static final List<Class<? extends IPdu>> UNSUPPORTED_PDU_TYPES = Arrays.asList(
			INmPdu.class,
			INPdu.class,
			IDcmIPdu.class
	);
	
	/**
	 * Keeps instances not active for tx fan-out, which the split uses to separate upper-layer
	 * candidates from lower-layer fan-out instances.
	 */
	private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_LOWER_LAYER_FANOUT_PDUS = new AbstractInstanceFilter<AbstractPduInstance>() {
		public boolean retainInst(final AbstractPduInstance inst) {
			return !inst.isActiveForTxFanout();
		}
	};
	
}
