/*
 * Selects, for each communication cluster, one receive and one transmit NM PDU instance among the
 * PDU instances carried by CAN frames, and records the receive CAN ID range for that cluster. The
 * public entry point keeps only the CAN frame instances of the input map and gathers their NM PDU
 * instances. getCanNmPduInfo then folds these per cluster with CanNmPduInstances.merge, checking
 * them against an NM node of that cluster. Last, the input frame-to-PDU map is rewritten in place
 * so that each CAN frame keeps its non-NM PDU instances plus only the chosen NM instance for its
 * direction.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

public class CanNmPduInstanceAdapter
{
    /**
     * Holds the chosen receive and transmit NM PDU instances of one cluster, with the lowest and
     * highest receive CAN IDs seen; any of the four fields may be null.
     */
    public static class CanNmPduInstances
    {
        public final AbstractPduInstance m_txPduInst;
        public final AbstractPduInstance m_rxPduInst;
        public final Long m_rxLowerCanId;
        public final Long m_rxUpperCanId;
        
        /**
         * Derives the receive ID bounds from the receive instance's frame triggering; with a null
         * receive instance both bounds stay null.
         */
        private CanNmPduInstances( AbstractPduInstance rxPduInst, AbstractPduInstance txPduInst)
        {
            m_rxPduInst = rxPduInst;
            Pair<Long, Long> lowerUpperCanIds = getMinMaxCanIdOfPduInstance( m_rxPduInst );
            m_rxLowerCanId = lowerUpperCanIds.getFirst();
            m_rxUpperCanId = lowerUpperCanIds.getLast();
            m_txPduInst = txPduInst;
        }
        
        /**
         * Used by merge, which has already combined the bounds of two holders.
         */
        private CanNmPduInstances( AbstractPduInstance rxPduInst,
                                  Long rxlowerCanId,
                                  Long rxUpperCanId,
                                  AbstractPduInstance txPduInst)
        {
            m_rxPduInst = rxPduInst;
            m_rxLowerCanId = rxlowerCanId;
            m_rxUpperCanId = rxUpperCanId;
            m_txPduInst = txPduInst;
        }
        /**
         * Null-aware minimum: (7, 3) gives 3, (5, null) gives 5, and two nulls give null.
         */
        private static Long getLower(Long first, Long last)
        {
            if ((first != null) && (last != null))
            {
                return first.longValue() <= last.longValue() ? first : last;
            }
            
            return (first != null) ? first : last;
        }
        /**
         * Null-aware maximum: on equal values the second argument is returned, and (null, 9) gives
         * 9.
         */
        private static Long getUpper(Long first, Long last)
        {
            if ((first != null) && (last != null) )
            {
                return first.longValue() > last.longValue() ? first : last;
            }
            
            return (first != null) ? first : last;
        }
        
        private static Pair<Long, Long> getMinMaxCanIdOfPduInstance(AbstractPduInstance pduInstance)
        {
            Pair<Long, Long> ret = new Pair<>( (Long)null, (Long)null);
            if (pduInstance != null)
            {
                // The cast requires the instance to sit in a CAN frame, which holds because only
                // CAN frame instances reach here.
                ICanFrameTriggering ft = (ICanFrameTriggering) pduInstance.getFrameInstance().getFrameTriggering();
                ret = CanInfoCollector.getCanIdRangeOfCanFT( ft );
            }
            return ret;
        }
        
        /**
         * The receive instance kept is the one whose lower bound became the merged lower bound. If
         * the first has lower 20 and the last has 10, rxLower is 10, so last.m_rxPduInst wins,
         * while rxUpper still spans both holders. On a tie, including two null bounds, first wins.
         */
        private static CanNmPduInstances merge( CanNmPduInstances first, CanNmPduInstances last)
        {
            if ( (first != null) && (last != null) )
            {
                Long rxLower = getLower(first.m_rxLowerCanId,last.m_rxLowerCanId);
                Long rxUpper = getUpper(first.m_rxUpperCanId,last.m_rxUpperCanId);
                AbstractPduInstance rxInst = Optional.ofNullable( rxLower ).equals( Optional.ofNullable( first.m_rxLowerCanId ) ) ? first.m_rxPduInst : last.m_rxPduInst;
                // getCanNmPduInfo passes the new holder as first, so a later transmit instance
                // replaces an earlier one.
                AbstractPduInstance txInst =  first.m_txPduInst != null ? first.m_txPduInst : last.m_txPduInst;
                return new CanNmPduInstances( rxInst, rxLower, rxUpper, txInst );
            }
            return first == null ? last : first;
        }
        
        /**
         * IN selects the receive instance; any other direction selects the transmit instance.
         */
        private AbstractPduInstance getPduInstance(CommunicationDirectionType dir)
        {
            return  CommunicationDirectionType.IN == dir ? m_rxPduInst : m_txPduInst ;
        }
    }
    /**
     * Mutates orig and returns, per cluster, the NM PDU instances that were kept; clusters without
     * an entry in nmNodesOfClusters get none.
     */
    public static LinkedHashMap<ICommunicationCluster, CanNmPduInstances> extractCanNmRxPduInfoAndRemoveDuplicates(LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>> orig,
                                                                                                                   LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters)
    {
        Collection<AbstractFrameInstance> canFrmInsts = AbstractInstanceFilter.apply( new AbstractInstanceFilter<AbstractFrameInstance>()
        {
            @Override
            public boolean retainInst( AbstractFrameInstance inst)
            {
                return inst instanceof CanFrameInstance;
            }},
        orig.keySet());
        Collection<AbstractPduInstance> canNmPduInsts = getNmPduInstancesFromFrameInstances( canFrmInsts, orig);
        LinkedHashMap<ICommunicationCluster, CanNmPduInstances> canNmPduInfo = getCanNmPduInfo( canNmPduInsts, nmNodesOfClusters );
        // Must run after getCanNmPduInfo, because the filtering compares against the instances
        // chosen there.
        removeCanNmPduInstanceDuplicates( canNmPduInfo, canFrmInsts, orig );
        return canNmPduInfo;
    }
    
    /**
     * orig.get never returns null here, since frmInsts are drawn from orig's keys.
     */
    private static Collection<AbstractPduInstance> getNmPduInstancesFromFrameInstances( Collection<AbstractFrameInstance> frmInsts, LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>> orig)
    {
        Collection<AbstractPduInstance> ret = new LinkedList<>();
        
        for (AbstractFrameInstance frmInst : frmInsts)
        {
            ret.addAll(AbstractInstanceFilter.apply( new AbstractInstanceFilter<AbstractPduInstance>()
            {
                @Override
                public boolean retainInst( AbstractPduInstance inst)
                {
                    return inst.getPdu() instanceof INmPdu;
                }},
            orig.get( frmInst)));
        }
        return ret;
    }
    
    /**
     * A CAN frame whose cluster has no entry loses all of its NM PDU instances. Otherwise it keeps
     * only the instance chosen for the frame's direction, compared by identity, or none if that
     * slot is null.
     */
    private static void removeCanNmPduInstanceDuplicates( LinkedHashMap<ICommunicationCluster, CanNmPduInstances> canNmPduInfo, Collection<AbstractFrameInstance> canFrmInsts, LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>> orig)
    {
        for (AbstractFrameInstance canFrmInst : canFrmInsts)
        {
            ICanFrameTriggering ft = (ICanFrameTriggering) canFrmInst.getFrameTriggering();
            ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(ft.getPhysicalChannel());
            CommunicationDirectionType dir = canFrmInst.getDirection();
            CanNmPduInstances canNmPduInstsOfClst = canNmPduInfo.get( clst);
            final AbstractPduInstance canNmPduInstToRetain = canNmPduInstsOfClst != null ? canNmPduInstsOfClst.getPduInstance(dir) : null;
            Collection<AbstractPduInstance> pduInsts =orig.get( canFrmInst);
            Collection<AbstractPduInstance> pdusToRetain = AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>()
            {
                @Override
                public boolean retainInst( AbstractPduInstance inst)
                {
                   return  inst == canNmPduInstToRetain || ! (inst.getPdu() instanceof INmPdu);
                }
            }, pduInsts);
            // Putting under an existing key keeps the LinkedHashMap iteration order unchanged.
            orig.put( canFrmInst, new LinkedList<>( pdusToRetain));
        }
    }
    
    
    private static LinkedHashMap<ICommunicationCluster, CanNmPduInstances> getCanNmPduInfo(Collection<AbstractPduInstance> canNmPduInsts, LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters)
    {
        LinkedHashMap<ICommunicationCluster, CanNmPduInstances> retainRxCanNmPduInstMap = new LinkedHashMap<ICommunicationCluster, CanNmPduInstances>();
        for (AbstractPduInstance canNmPduInst : canNmPduInsts)
        {
            ICommunicationCluster clst = canNmPduInst.getCommunicationCluster();
            CommunicationDirectionType dir = canNmPduInst.getDirection();
            // NM PDU instances of clusters without NM node information are dropped, so those
            // clusters get no entry.
            if (nmNodesOfClusters.containsKey( clst))
            {
                // Only the element returned first by the set's iterator is checked; an empty set
                // would make next() throw NoSuchElementException.
                INmNode nmNode = nmNodesOfClusters.get( clst).iterator().next();
                if (nmNode != null)
                {
                    IPdu pdu = canNmPduInst.getPdu();
                    // An instance counts only if its direction matches and the node lists its PDU.
                    // An instance that fails both checks is still merged as an all-null holder,
                    // which creates the cluster entry without changing an existing one.
                    AbstractPduInstance rxPduInst = (dir == CommunicationDirectionType.IN) && nmNode.getRxNmPdus().contains( pdu) ? canNmPduInst : null;
                    AbstractPduInstance txPduInst = (dir == CommunicationDirectionType.OUT) && nmNode.getTxNmPdus().contains( pdu) ? canNmPduInst : null;
                    // Folds the new holder into any holder already stored for the cluster, so the
                    // final result depends on the order of canNmPduInsts.
                    retainRxCanNmPduInstMap.put( clst, CanNmPduInstances.merge( new CanNmPduInstances( rxPduInst, txPduInst), retainRxCanNmPduInstMap.get( clst)));
                }
            }
        }
        return retainRxCanNmPduInstMap;
    }
}
