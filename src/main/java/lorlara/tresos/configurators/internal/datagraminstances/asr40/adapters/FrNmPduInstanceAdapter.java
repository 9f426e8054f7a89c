/*
 * Groups network-management PDU instances by communication cluster and handles only FlexRay
 * clusters that have an entry in the given node map. For each such cluster, the first NM node is
 * used to keep only the instances of its received and transmitted NM PDUs. FrNmPduInstances then
 * picks one representative ("fan-in") instance per PDU and direction, namely the one whose frame
 * sorts lowest. It also maps every other instance of that PDU to the representative. The grouper
 * GRP_CLST and the splitter SPLIT_DIR are stateless and shared by all calls.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FrNmPduInstanceAdapter
{
    /**
     * Buckets PDU instances by the cluster their instance reports.
     */
    private final static AbstractInstanceGrouper<ICommunicationCluster, AbstractPduInstance> GRP_CLST = createClusterGrouper();
    /**
     * Retains instances whose direction is IN; the split treats the first part as received and the
     * last as transmitted.
     */
    private final static AbstractInstanceFilter<AbstractPduInstance> SPLIT_DIR = createDirSplitter();
    
    /**
     * Orders NM PDUs by their qualified name within their AR package. As a TreeMap comparator, two
     * PDU objects with equal qualified names therefore count as one key.
     */
    private static class NmPduComparator implements Comparator<INmPdu>
    {
        public int compare(INmPdu o1, INmPdu o2)
        {
            // Identical references short-circuit, so no names are computed.
            if (o1 == o2)
            {
                return 0;
            }

            String o1QualifiedName = Collector.getQualifiedName(o1, o1.getARPackage());
            String o2QualifiedName = Collector.getQualifiedName(o2, o2.getARPackage());
            return o1QualifiedName.compareTo(o2QualifiedName);
        }
    }
    
    /**
     * Keeps only instances whose PDU is in the given node's PDU set; matching uses the set's
     * contains.
     */
    private static class NmPduInstancesOfNodeFilter
            extends AbstractInstanceFilter<AbstractPduInstance>
    {
        private final Set<? extends INmPdu> m_pdusOfNode;

        public NmPduInstancesOfNodeFilter(Set<? extends INmPdu> pdusOfNode)
        {
            m_pdusOfNode = pdusOfNode;
        }

        @Override
        public boolean retainInst(AbstractPduInstance inst)
        {
            return m_pdusOfNode.contains(inst.getPdu());
        }
    }

    /**
     * Per-direction results for one cluster: representative instance per PDU, plus a map from each
     * non-representative instance to its representative.
     */
    public static class FrNmPduInstances
    {
        /**
         * Keyed in qualified-name order, because it is copied from the sorted TreeMap.
         */
        public final Map<INmPdu, AbstractPduInstance> m_rxNmPduToInstanceMap;
        /**
         * Holds only instances that were not chosen as representative; representatives map to
         * nothing here.
         */
        public final Map<AbstractPduInstance, AbstractPduInstance> m_rxNmPduInstanceFanInMap;

        public final Map<INmPdu, AbstractPduInstance> m_txNmPduToInstanceMap;
        public final Map<AbstractPduInstance, AbstractPduInstance> m_txNmPduInstanceFanInMap;

        private FrNmPduInstances(Collection<AbstractPduInstance> rxNmPduInstances,
                                 Collection<AbstractPduInstance> txNmPduInstances)
        {
            // Fan-in maps are built while the PDU maps are still name-sorted TreeMaps, so their
            // lookups go through NmPduComparator.
            Map<INmPdu, AbstractPduInstance> rxNmPduToInstanceMap = getNmPduToPduInstanceMap(rxNmPduInstances);
            m_rxNmPduInstanceFanInMap = getNmPduInstanceFanInMap(rxNmPduToInstanceMap, rxNmPduInstances);
            Map<INmPdu, AbstractPduInstance> txNmPduToInstanceMap = getNmPduToPduInstanceMap(txNmPduInstances);
            m_txNmPduInstanceFanInMap = getNmPduInstanceFanInMap(txNmPduToInstanceMap, txNmPduInstances);
            
            // The LinkedHashMap copy keeps the name order, but later lookups rely on the PDUs'
            // equals/hashCode.
            m_rxNmPduToInstanceMap = new LinkedHashMap<INmPdu, AbstractPduInstance>( rxNmPduToInstanceMap);
            m_txNmPduToInstanceMap = new LinkedHashMap<INmPdu, AbstractPduInstance>( txNmPduToInstanceMap);
        }

        /**
         * Representatives, received first then transmitted. A PDU chosen in both directions
         * appears twice.
         */
        public Collection<AbstractPduInstance> getFanInPduInstances()
        {
            Collection<AbstractPduInstance> ret = new LinkedList<>();
            ret.addAll(m_rxNmPduToInstanceMap.values());
            ret.addAll(m_txNmPduToInstanceMap.values());
            return ret;
        }

        /**
         * Sorts instances by frame order number so the representative choice does not depend on
         * input order; the first instance per PDU wins.
         */
        private Map<INmPdu, AbstractPduInstance> getNmPduToPduInstanceMap( Collection<AbstractPduInstance> nmPduInstsOfSameDirection)
        {
            Map<INmPdu, AbstractPduInstance> ret = new TreeMap<>( new NmPduComparator());

            // we need to sort frame instance in order to create a deterministic mapping
            LinkedList<AbstractPduInstance> sortedNmPduInsts = new LinkedList<>( nmPduInstsOfSameDirection);
            Collections.sort(sortedNmPduInsts,new Comparator<AbstractPduInstance>()
            {
                public int compare(AbstractPduInstance o1, AbstractPduInstance o2)
                {
                    // The long difference is reduced to its sign, which avoids truncating it to
                    // int. Collections.sort is stable, so ties keep input order.
                    long res = getOrderNumber(o1.getFrameInstance()) - getOrderNumber(o2.getFrameInstance());
                    return res == 0 ? 0 : res < 0 ? -1 : 1;
                }

                // Packs slot ID, base cycle and cycle repetition into 8-bit steps, then adds two
                // low bits, with bit 0 set for a channel ID above 0. Example: slot 5, base cycle
                // 1, repetition 4 on a channel with ID 1 gives ((5<<8)+1)=1281, then
                // (1281<<8)+4=327940, then <<2 = 1311760, plus 1 = 1311761. Non-FlexRay frame
                // instances get 0.
                private long getOrderNumber(AbstractFrameInstance fi)
                {
                    long orderNumber = 0;
                    if (fi instanceof FlexrayFrameInstance)
                    {
                        FlexrayFrameInstance ffi = (FlexrayFrameInstance) fi;
                        orderNumber = ffi.getSlotID();
                        orderNumber =  (orderNumber << 8) + ffi.getBaseCycle();
                        orderNumber =  (orderNumber << 8) + ffi.getCycleRepetition();
                        orderNumber =  orderNumber << 2;
                        if (FlexRayInfoCollector.getChannelId(ffi.getFrameTriggering().getPhysicalChannel()) > 0)
                        {
                            orderNumber += 1;
                        }
                    }
                    return orderNumber;
                }
            });
               
            for (AbstractPduInstance nmPduInst : sortedNmPduInsts)
            {
                INmPdu nmPdu = (INmPdu)nmPduInst.getPdu();

                // Only the first, lowest-ordered instance of each PDU is kept.
                if (!ret.containsKey(nmPdu))
                {
                    ret.put(nmPdu, nmPduInst);
                }
            }
            return ret;
        }

        /**
         * Walks every instance again and links it to the representative found for its PDU.
         */
        private Map<AbstractPduInstance, AbstractPduInstance> getNmPduInstanceFanInMap( Map<INmPdu, AbstractPduInstance> nmPduToFanInMap,
                                                                                        Collection<AbstractPduInstance> nmPduInstsOfSameDirection)
        {
            Map<AbstractPduInstance, AbstractPduInstance> pduInstanceFanInMap = new LinkedHashMap<>();
            for (AbstractPduInstance nmPduInst : nmPduInstsOfSameDirection)
            {
                INmPdu nmPdu = (INmPdu)nmPduInst.getPdu();
                AbstractPduInstance pduFanInInst = nmPduToFanInMap.get(nmPdu);
                // Reference comparison skips the representative itself.
                if (pduFanInInst != nmPduInst)
                {
                    pduInstanceFanInMap.put( nmPduInst, pduFanInInst);
                }
            }
            return pduInstanceFanInMap;
        }
    }
    
    /**
     * Result has one entry per handled FlexRay cluster, in the grouping's iteration order.
     * Clusters without a node entry, or whose first node is null, are left out.
     */
    public static Map<IFlexrayCluster,FrNmPduInstances> groupFrNmPdusInstances( Collection<AbstractPduInstance> nmPduInstances, LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters)
    {
        Map<IFlexrayCluster,FrNmPduInstances> ret = new LinkedHashMap<> ();
        // Groups by cluster first, so each cluster's instances are filtered against that cluster's
        // node only.
        Map<ICommunicationCluster, Collection<AbstractPduInstance>> nmPduInstancesGrouped = AbstractInstanceGrouper.group( GRP_CLST, nmPduInstances);
        
        for (Map.Entry<ICommunicationCluster, Collection<AbstractPduInstance>> entry : nmPduInstancesGrouped.entrySet())
        {
            ICommunicationCluster clst = entry.getKey();
            if (clst instanceof IFlexrayCluster)
            {
                if (nmNodesOfClusters.containsKey(clst))
                {
                    // Only the first node of the set is used. An empty set makes next() throw
                    // NoSuchElementException, so each set present must hold at least one element.
                    INmNode nmNode = nmNodesOfClusters.get( clst).iterator().next();
                    if (nmNode != null)
                    {
                        // Filters this cluster's instances against the node's received and
                        // transmitted NM PDU sets.
                        ret.put( (IFlexrayCluster)clst, getFrNmPduInstances( entry.getValue(), nmNode.getRxNmPdus(), nmNode.getTxNmPdus() ) );
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Splits by direction before filtering, so a PDU listed for the node is only matched with
     * instances of the matching direction.
     */
    private static FrNmPduInstances getFrNmPduInstances(Collection<AbstractPduInstance> nmpduInsts,Set<? extends INmPdu> rxPdusOfNodeInClst, Set<? extends INmPdu> txPdusOfNodeInClst)
    {
        Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> rxTxPduInsts = AbstractInstanceFilter.split( SPLIT_DIR, nmpduInsts);
        Collection<AbstractPduInstance> rxNmPduInstsOfNode = AbstractInstanceFilter.apply( new NmPduInstancesOfNodeFilter( rxPdusOfNodeInClst), rxTxPduInsts.getFirst());
        Collection<AbstractPduInstance> txNmPduInstsOfNode = AbstractInstanceFilter.apply( new NmPduInstancesOfNodeFilter( txPdusOfNodeInClst), rxTxPduInsts.getLast());
        
        return new FrNmPduInstances(rxNmPduInstsOfNode, txNmPduInstsOfNode);
    }
    
    /**
     * Group key is the instance's own communication cluster.
     */
    private static AbstractInstanceGrouper<ICommunicationCluster, AbstractPduInstance> createClusterGrouper()
    {
        return new AbstractInstanceGrouper<ICommunicationCluster, AbstractPduInstance>()
        {
            @Override
            public ICommunicationCluster getGroup( AbstractPduInstance inst)
            {
                return inst.getCommunicationCluster();
            }
        };
    }
    
    /**
     * Direction test used with split; everything not IN goes to the transmitted side.
     */
    private static AbstractInstanceFilter<AbstractPduInstance> createDirSplitter()
    {
        return new AbstractInstanceFilter<AbstractPduInstance>()
        {
            @Override
            public boolean retainInst( AbstractPduInstance inst)
            {
                return inst.getDirection() == CommunicationDirectionType.IN;
            }
        };
    }
}
