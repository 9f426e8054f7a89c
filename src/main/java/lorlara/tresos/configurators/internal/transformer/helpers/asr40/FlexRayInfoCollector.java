/*
 * Collects FlexRay data for an ECU from a system model and works it into the forms the transformer
 * needs. It narrows generic clusters and controllers to their FlexRay types, turns physical
 * channels into the integer ids 0 or 1, and picks a channel name for a controller from the
 * channels its connectors sit on. It also decides whether two frame instances can be merged on one
 * slot, base cycle and repetition, and builds a map from slot to base-cycle and repetition pairs
 * for a frame triggering. Every method is static and no state is shared;
 * getFlexRayClustersAndCtrsOfEcuInstance chains the cluster and controller filters, and
 * getChannels relies on getChannelId.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.FlexRayInfoCollectorGeneric;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayAbsolutelyScheduledTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.FlexrayChannelName;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCycle;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleCounter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleRepetition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FlexRayInfoCollector {

	/**
	 * These values are also indices into the channelNames array of getChannels, so that array
	 * needs at least three entries, ordered A, B, AB.
	 */
	public static final int FLEXRAY_CHANNEL_A = 0;
	public static final int FLEXRAY_CHANNEL_B = 1;
	public static final int FLEXRAY_CHANNEL_AB = 2;
	
	public static Collection<IFlexrayCommunicationController> getFlexrayControllersOfEcuInstanceAndCluster(IEcuInstance ecu, IFlexrayCluster clst)
	{
		// The LinkedHashSet keeps the order in which TopologyCollector returns controllers and
		// holds a controller only once.
		LinkedHashSet<IFlexrayCommunicationController> ret = new LinkedHashSet<IFlexrayCommunicationController>();
		Collection<ICommunicationController> ctrs = TopologyCollector.getControllersOfEcuInstanceAndCluster(ecu,clst);
		for (ICommunicationController ctr: ctrs)
		{
			// Controllers of other bus types are skipped, so the result is empty if the ECU has no
			// FlexRay controller in the cluster.
			if (ctr instanceof IFlexrayCommunicationController)
				ret.add((IFlexrayCommunicationController)ctr);
		}

		return ret;
	}

	/**
	 * Returns FLEXRAY_CHANNEL_A or FLEXRAY_CHANNEL_B; FLEXRAY_CHANNEL_AB is never returned here.
	 */
	public static int getChannelId(IPhysicalChannel chn){
		if (chn instanceof IFlexrayPhysicalChannel)
		{
			IFlexrayPhysicalChannel frChn = (IFlexrayPhysicalChannel) chn;
			if (frChn.isChannelNameValid()) {
				if (frChn.getChannelName() == FlexrayChannelName.CHANNELA) {
					return FLEXRAY_CHANNEL_A;
				}
				if (frChn.getChannelName() == FlexrayChannelName.CHANNELB) {
					return FLEXRAY_CHANNEL_B;
				}
			}
		}
		// Reached for non-FlexRay channels, for an invalid channel name, and for any name other
		// than CHANNELA or CHANNELB.
		return -1;
	}

	public static Collection<IFlexrayCluster> getFlexrayClustersOfEcuInstance(IEcuInstance ecu, ISystem sys)
	{
		// A LinkedList keeps the order of the clusters and, unlike the controller set, does not
		// drop duplicates.
		Collection<IFlexrayCluster> clusters = new LinkedList<IFlexrayCluster>();

		Collection<? extends ICommunicationCluster> communicationClusters = Collector.getCommunicationClustersOfECUInstance(ecu, sys);

		for (ICommunicationCluster clst: communicationClusters)
		{
			if (clst instanceof IFlexrayCluster)
				clusters.add((IFlexrayCluster) clst);
		}
		return clusters;
	}

	public static LinkedHashSet<Pair<IFlexrayCluster,IFlexrayCommunicationController>> getFlexRayClustersAndCtrsOfEcuInstance(IEcuInstance ecu,ISystem sys){
		LinkedHashSet<Pair<IFlexrayCluster,IFlexrayCommunicationController>> ret = new LinkedHashSet<Pair<IFlexrayCluster,IFlexrayCommunicationController>>();


		// Pairs each FlexRay cluster with each of its FlexRay controllers on the ECU, so clusters
		// with one and two controllers give three pairs; a cluster without a FlexRay controller
		// adds none.
		for (IFlexrayCluster frCluster:getFlexrayClustersOfEcuInstance(ecu,sys))
			for (IFlexrayCommunicationController frCC:getFlexrayControllersOfEcuInstanceAndCluster(ecu,frCluster))
				ret.add(new Pair<IFlexrayCluster,IFlexrayCommunicationController>(frCluster,frCC));

		return ret;
	}

	/**
	 * Works out which FlexRay channels of the cluster the controller's connectors are attached to
	 * and returns the matching entry of channelNames.
	 */
	public static String getChannels(IEcuInstance ecu, ICommunicationController ctrl, IFlexrayCluster clst, String[] channelNames) {
		Collection<ICommunicationConnector> connsOfCtr = Collector.getCommunicationConnectorsOfController(ecu, ctrl);
		boolean chnA = false;
		boolean chnB = false;
		for (ICommunicationConnector conn: connsOfCtr) {
			if (conn instanceof IFlexrayCommunicationConnector) {
				// Each physical channel of the cluster is searched for the connector, and the
				// match is by object identity, so the same model instance must appear in both
				// lists.
				for (IPhysicalChannel clstPhysChn: SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
					for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
						if (conn == connOfChn) {
							// An id of -1 sets neither flag, so such a channel does not affect the
							// result.
							int channelId = FlexRayInfoCollector.getChannelId(clstPhysChn);
							if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_A) {
								chnA = true;
							}
							if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_B) {
								chnB = true;
							}
						}
					}
				}
			}
		}
		// Both flags give index 2 and B alone gives index 1. Anything else gives index 0,
		// including when no connector matched at all; a controller attached only to CHANNELB
		// returns channelNames[1].
		if (chnA & chnB) {
			return channelNames[FLEXRAY_CHANNEL_AB];
		} else if (chnB) {
			return channelNames[FLEXRAY_CHANNEL_B];
		} else {
			return channelNames[FLEXRAY_CHANNEL_A];
		}
	}

	/**
	 * Checks whether two {@link FlexrayFrameInstance}s can be merged on the specified {@link SlotBCCR}.
	 * 
	 * @param frameInstA The left hand side {@link FlexrayFrameInstance}.
	 * @param frameInstB The right hand side {@link FlexrayFrameInstance}.
	 * @param slotBCCR The specified {@link SlotBCCR} that is targeted.
	 * @return true if the {@link FlexrayFrameInstance}s are mergeable on the specified {@link SlotBCCR}. False otherwise.
	 */
	public static boolean areMergeableFrameInstsOnSlotBCCR(FlexrayFrameInstance frameInstA, FlexrayFrameInstance frameInstB, FlexrayFrameInstance.SlotBCCR slotBCCR) {
		boolean ret = false;
		// If either instance lacks the requested slot, base cycle and repetition, the method
		// returns false without reading any triggering data.
		if (frameInstA.hasSlotBCCR(slotBCCR) && frameInstB.hasSlotBCCR(slotBCCR)) {
			// Set information of A
			IFrame frmA = frameInstA.getFrame();
			CommunicationDirectionType dirA = frameInstA.getDirection();
			// A null Boolean or Long here means the attribute is not valid on the triggering,
			// which keeps "unset" apart from a real value.
			Boolean ppA = null;
			Long messageIdA = null;
			Boolean allowDynLSduLenA = null;
			IFlexrayFrameTriggering ftA = frameInstA.getFlexRayFrameTriggering();
			IPhysicalChannel physChA = ftA.getPhysicalChannel();
			if (ftA.isPayloadPreambleIndicatorValid()) {
				ppA = ftA.getPayloadPreambleIndicator();
			}
			if (ftA.isMessageIdValid()) {
				messageIdA = ftA.getMessageId();
			}
			if (ftA.isAllowDynamicLSduLengthValid()) {
				allowDynLSduLenA = ftA.getAllowDynamicLSduLength();
			}
			
			// Set information of B
			IFrame frmB = frameInstB.getFrame();
			CommunicationDirectionType dirB = frameInstB.getDirection();
			Boolean ppB = null;
			Long messageIdB = null;
			Boolean allowDynLSduLenB = null;
			IFlexrayFrameTriggering ftB = frameInstB.getFlexRayFrameTriggering();
			IPhysicalChannel physChB = ftB.getPhysicalChannel();
			if (ftB.isPayloadPreambleIndicatorValid()) {
				ppB = ftB.getPayloadPreambleIndicator();
			}
			if (ftB.isMessageIdValid()) {
				messageIdB = ftB.getMessageId();
			}
			if (ftB.isAllowDynamicLSduLengthValid()) {
				allowDynLSduLenB = ftB.getAllowDynamicLSduLength();
			}

			// Two unset values count as equal, but set against unset does not: message id 5 on A
			// and none on B makes this false.
			boolean areMessageIdsEqual = (messageIdA == null && messageIdB == null) || (messageIdA != null && messageIdB != null && messageIdA.longValue() == messageIdB.longValue());
			boolean arePayloadPreambleBitsEqual = (ppA == null && ppB == null) || (ppA != null && ppB != null && ppA.booleanValue() == ppB.booleanValue());
			// The final test also needs the very same frame object, the same direction and
			// different physical channels, since a merge combines one frame sent on two channels.
			boolean areAllowDynPduLensEqual = (allowDynLSduLenA == null && allowDynLSduLenB == null) || (allowDynLSduLenA != null && allowDynLSduLenB != null && allowDynLSduLenA.booleanValue() == allowDynLSduLenB.booleanValue());
			
			/** frames same, directions same, messageIds, payloadPreambles and allowDynLSduLens both unset or same, physChannels different */
			ret = frmA == frmB && dirA == dirB && areMessageIdsEqual && arePayloadPreambleBitsEqual && areAllowDynPduLensEqual && physChA != physChB;
		}
		return ret;
	}

	/**
	 * Gives back a {@link Map} of the specified {@link SlotBCCR}s of a {@link IFlexrayFrameTriggering}.
	 * 
	 * @param ft {@link IFlexrayFrameTriggering} built upon to access the {@link SlotBCCR}s assigned.
	 * @return {@link Map} of a slot of one {@link IFlexrayFrameTriggering} with the {@link Set} of base cycles and
	 * cycle repetitions in which the {@link IFrame} is transmitted inside.
	 */
	public static Map<Long,Set<Pair<Short,Short>>> getSlotBCCRMapFromFlexRayFrameTriggering(IFlexrayFrameTriggering ft) {
		// The LinkedHashMap keeps slots in the order their first timing appears.
		Map<Long,Set<Pair<Short,Short>>> bccrMap = new LinkedHashMap<Long,Set<Pair<Short,Short>>>();
		for (IFlexrayAbsolutelyScheduledTiming ast: ft.getAbsolutelyScheduledTimings()) {
			ICommunicationCycle commCycle = ast.getCommunicationCycle();
			// Timings without a valid slot id or without a communication cycle add nothing, not
			// even a map key.
			if (ast.isSlotIDValid() && commCycle != null) {
				Long slotId = ast.getSlotID();
				Set<Pair<Short,Short>> bccrSet = null;
				// A slot's set is created on first sight, so a slot whose cycles are all invalid
				// or out of range still ends up in the map with an empty set.
				if (bccrMap.containsKey(slotId)) {
					bccrSet = bccrMap.get(slotId);
				} else {
					bccrSet = new HashSet<Pair<Short,Short>>();
					bccrMap.put(slotId, bccrSet);
				}
				if (commCycle instanceof ICycleRepetition) {
					ICycleRepetition cr = (ICycleRepetition)commCycle;
					if (cr.isBaseCycleValid() && cr.isCycleRepetitionValid()) {
						// The double cast unboxes the returned value to int and then narrows it to
						// short.
						short baseCycle = (short) (int) SystemModelAdaptor.getBaseCycle(cr);
						short cycleRepetition = (short) (int) FlexrayFrameInstance.getCRFromCycleRepetition(cr.getCycleRepetition());
						
						// Base cycles outside 0 to 63 or repetitions outside 1 to 64 are dropped,
						// which also guards against values changed by the narrowing to short.
						if (baseCycle >= 0 && baseCycle <= 63 && cycleRepetition >= 1 && cycleRepetition <= 64) {	
							bccrSet.add(new Pair<Short,Short>(new Short(baseCycle),new Short(cycleRepetition)));
						}
					}
				} else if (commCycle instanceof ICycleCounter)  {
					// A cycle counter is stored as the base cycle with repetition 64, meaning one
					// cycle out of every 64.
					ICycleCounter cc = (ICycleCounter)commCycle;
					if (cc.isCycleCounterValid()) {
						short baseCycle = (short) (int) SystemModelAdaptor.getCycleCounter(cc);
						bccrSet.add(new Pair<Short,Short>(new Short(baseCycle),new Short((short)64)));
					}
				}
			}
		}
		
		// Reduce found base cycles
		for (Long slot: bccrMap.keySet()) {
			// Only the values of existing keys are replaced, which is not a structural change, so
			// iterating over keySet while calling put does not throw
			// ConcurrentModificationException.
			bccrMap.put(slot, FlexRayInfoCollectorGeneric.reduceBCCRList(bccrMap.get(slot)));
		}
		
		// For slot 3 with a repetition timing of base 1, repetition 4 and a counter timing of 5,
		// the set before reduction is {(1,4),(5,64)}.
		return bccrMap;
	}
}
