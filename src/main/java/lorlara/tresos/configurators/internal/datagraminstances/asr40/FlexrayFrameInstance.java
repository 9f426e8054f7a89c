package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.CycleRepetitionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class containing FlexRay frame triggering information.
 */
public class FlexrayFrameInstance extends AbstractFrameInstance {
    private final IFlexrayFrameTriggering m_frameTriggering;
    private final Set<SlotBCCR> m_slotToBCCRSet;
    
    public final static class SlotBCCR {
        public final long slot;
        public final long bc;
        public final long cr;
        
        public SlotBCCR(final long slot, final long bc, final long cr) {
            this.slot = slot;
            this.bc = bc;
            this.cr = cr;
            
        }
        
        @Override
        public boolean equals(final Object o) {
            boolean ret = false;
            
            if (o instanceof SlotBCCR) {
                // Two entries are equal when their packed values from hashCode match, so
                // duplicates in the LinkedHashSet and hasSlotBCCR both depend on that packing.
                ret = ((SlotBCCR)o).hashCode() == this.hashCode();
            }
            
            return ret;
        }
        
        @Override
        public int hashCode() {
            // Packs the triple into one int: slot 5, bc 2, cr 4 gives 5 + 131072 + 67108864 =
            // 67239941.
            return (int)(slot + (bc << 16) + (cr << 24));
        }
    }
    
    private final static Map<Integer, String> CHN_ID_TO_CHN_STR_MAP = setupChannelIdToChannelStringMap();
    /**
     * Only the seven power-of-two repetitions from 1 to 64 are mapped. Any other type reads as -1
     * in getCRFromCycleRepetition.
     */
    private final static Map<CycleRepetitionType, Long> CR_TYPE_TO_CR_VALUE;
    static {
        CR_TYPE_TO_CR_VALUE = new HashMap<CycleRepetitionType, Long>();
        
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION1,  new Long( 1L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION2,  new Long( 2L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION4,  new Long( 4L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION8,  new Long( 8L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION16, new Long(16L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION32, new Long(32L));
        CR_TYPE_TO_CR_VALUE.put(CycleRepetitionType.CYCLEREPETITION64, new Long(64L));
    }
    
    private static Map<Integer, String> setupChannelIdToChannelStringMap() {
        final Map<Integer, String> ret = new LinkedHashMap<Integer, String>();
        
        ret.put(FlexRayInfoCollector.FLEXRAY_CHANNEL_A, "A");
        ret.put(FlexRayInfoCollector.FLEXRAY_CHANNEL_B, "B");
        ret.put(FlexRayInfoCollector.FLEXRAY_CHANNEL_AB, "AB");
        
        return ret;
    }
    
    /**
     * @param frameTriggering contains dataFrameElement to be wrapped,
     * 		  can be null.
     * @param direction of frame
     */
    public FlexrayFrameInstance(
    	final IFlexrayFrameTriggering frameTriggering,
    	final CommunicationDirectionType direction,
    	final List<SlotBCCR> slotToBccrList,
    	final INameMangler nm)
    {
        // A null triggering passes a null frame to the superclass.
        super(frameTriggering != null ? frameTriggering.getFrame() : null, direction, nm);
        
        // Keeps the first occurrence of each entry in list order. The slot, base cycle and cycle
        // repetition getters read the first entry, so an empty list makes them throw
        // NoSuchElementException.
        m_slotToBCCRSet = new LinkedHashSet<SlotBCCR>(slotToBccrList);
        m_frameTriggering = frameTriggering;
    }
    
    /**
     * @return frame triggering element
     */
    public IFlexrayFrameTriggering getFlexRayFrameTriggering() {
        return m_frameTriggering;
    }
    
    /**
     * @return slot ID of first element of m_slotToBCCRSet
     */
    public long getSlotID() {
        // The first entry is the first one in the constructor list, because LinkedHashSet keeps
        // insertion order.
        return m_slotToBCCRSet.iterator().next().slot;
    }
    
    public long getBaseCycle() {
        return m_slotToBCCRSet.iterator().next().bc;
    }
    
    public long getCycleRepetition() {
        return m_slotToBCCRSet.iterator().next().cr;
    }
    
    /**
     * Frames that carry an NPdu get the full slot and cycle suffix. All other frames get only
     * direction and cluster.
     */
    @Override
    public String getInstanceSuffix() {
        if (containsNPdu()) {
            return getFrameTriggeringSuffix();
        }
        
        return getReducedSuffix();
    }
    
    /**
     * @return  a String based on the slot id, channel, base cycle,
     * cycle repetition, direction of the frame and cluster
     */
    public String getFrameTriggeringSuffix() {
        return getFrameTriggeringSuffix(getChannelString(getFrameTriggering()));
    }
    
    public static String getChannelString(final IFrameTriggering ft) {
        // Falls back to "A" when the channel id is not A, B or AB.
        String channel = "A";
        final Integer chnId = FlexRayInfoCollector.getChannelId(ft.getPhysicalChannel());
        
        if (CHN_ID_TO_CHN_STR_MAP.containsKey(chnId)) {
            channel = CHN_ID_TO_CHN_STR_MAP.get(chnId);
        }
        
        return channel;
    }
    
    /**
     * @param channel channel designator
     * @return  a String based on the slot id, given channel, base cycle,
     * cycle repetition, direction of the frame and cluster
     */
    public String getFrameTriggeringSuffix(final String channel) {
        return getFrameTriggeringSuffix(
        		getDirection(),
        		channel,
        		m_slotToBCCRSet.iterator().next(),
        		getClstSuffix());
    }
    
    /**
     * @return suffix based on cluster only
     */
    public String getClusterSuffix() {
        return getClstSuffix();
    }
    
    /**
     * @param dir direction of communication, see CommunicationDirectionType
     * @param channel channel designator
     * @param slotBCCR slot designator, base cycle and cycle repetition
     * @param clstSuffix suffix derived from cluster short name
     * @return framing element suffix according to channel and slot
     */
    public static String getFrameTriggeringSuffix(final CommunicationDirectionType dir,
    		final String channel, final SlotBCCR slotBCCR, final String clstSuffix)
    {
        // Only IN maps to "R". Every other direction, null included, gives "T".
        final String dirSuffix = (dir == CommunicationDirectionType.IN ? "R" : "T");
        
        // base cycle and cycle repetition are written with at least two digits
        final String baseCycle = (slotBCCR.bc <= 9 ? "0" : "") + Long.toString(slotBCCR.bc);
        final String cycleRepetition = (slotBCCR.cr <= 9 ? "0" : "") + Long.toString(slotBCCR.cr);
        
        // For example, slot 12, channel "A", bc 3, cr 16, direction OUT and cluster suffix "_C1"
        // give "12A0316T_C1".
        return Long.toString(slotBCCR.slot)
                		+ channel
                		+ baseCycle
                		+ cycleRepetition
                		+ dirSuffix
                		+ clstSuffix;
    }
    
    
    /**
     * @return suffix based on direction and cluster short name only
     */
    public String getReducedSuffix() {
        // Uses the same direction rule as the static suffix builder, so both suffix forms agree on
        // R and T.
        final String dirSuffix = (
        		getDirection() == CommunicationDirectionType.IN
        		? "R" : "T");
        
        return dirSuffix + getClstSuffix();
    }
    
    /**
     * @return true if NPdu was found,
     * <i>this</i> frame instance may not contain NPdu's
     */
    public boolean containsNPdu() {
        final IFrame frm = getFrame();
        // Returns on the first NPdu found. A frame with no PDU mappings gives false.
        for (final IPduToFrameMapping pduToFrameMapping: frm.getPduToFrameMappings().values()) {
            if (pduToFrameMapping.getPdu() instanceof INPdu) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return the qualified name
     */
    public String getQualifiedName() {
        final IPhysicalChannel chn = m_frameTriggering.getPhysicalChannel();
        final ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(chn);
        
        // The path is built as cluster path / channel / triggering / slot / frame. With a cluster
        // path "/P/Clst", channel "ChA", triggering "FT1", slot 7 and frame "Frm" the result is
        // "/P/Clst/ChA/FT1/7/Frm".
        String qualifiedName = Collector.getQualifiedName(clst, clst.getARPackage());
        qualifiedName += "/" + chn.getShortName();
        qualifiedName += "/" + m_frameTriggering.getShortName();
        // The slot comes from the first SlotBCCR entry, not from the triggering element.
        qualifiedName += "/" + Long.toString(getSlotID());
        qualifiedName += "/" + m_frameTriggering.getFrame().getShortName();
        
        return qualifiedName;
    }
    
    /**
     * @param cr CycleRepetitionType (1, 2, 4, 8, 16, 32, 64)
     * @return CycleRepetitionType as a long value (1, 2, 4, 8, 16, 32 or 64),
     * -1 if the type is unknown
     */
    public static long getCRFromCycleRepetition(final CycleRepetitionType cr) {
        // Stays -1 for unmapped types and for null, since HashMap.containsKey(null) is false here.
        long ret = -1;
        
        if (CR_TYPE_TO_CR_VALUE.containsKey(cr)) {
            ret = CR_TYPE_TO_CR_VALUE.get(cr).longValue();
        }
        
        return ret;
    }


	@Override
	public IFrameTriggering getFrameTriggering() {
		return m_frameTriggering;
	}


	/**
	 * Returns the internal set itself, so changes made by callers alter what the slot, base cycle
	 * and cycle repetition getters return.
	 */
	public Set<SlotBCCR> getSlotToBCCRSet() {
		return m_slotToBCCRSet;
	}
	
	/**
	 * Matches by packed value, not by object identity.
	 */
	public boolean hasSlotBCCR(final SlotBCCR otherSlotBCCR) {
		return m_slotToBCCRSet.contains(otherSlotBCCR);
	}
}
