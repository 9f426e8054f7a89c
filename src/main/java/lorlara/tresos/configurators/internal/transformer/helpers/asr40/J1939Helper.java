/*
 * Static J1939 helpers used by the configurators. They resolve the physical channel, direction and
 * addresses of a J1939 TP connection, and the J1939 NM clusters, channels and nodes of an ECU.
 * They also test PDUs for dynamic-length signals, build reference paths into the ComM, J1939Nm and
 * J1939Rm configurations, decode source address, destination address and PGN from an extended CAN
 * id, and rank PDU instances by their Com-requestable layer. There is no state: each method works
 * only on its arguments and on the collectors and adaptors it calls.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939RequestableComPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class J1939Helper {
   /*
   * The order of the enum constants matters: compareComRequestableLayers
   * relies on it, so UPPER_LAYER sorts before LOWER_LAYER.
   */
   public enum ComReqPduLayer {
      /**
       * The upper layer adds no suffix, while the lower layer adds "LL".
       */
      UPPER_LAYER {
         @Override
         public String getInstSuffix() {
            return "" ;
         }
      },
      LOWER_LAYER {
         @Override
         public String getInstSuffix() {
            return "LL" ;
         }
      } ;
      
      /**
       * Each constant supplies its own suffix string.
       */
      public abstract String getInstSuffix() ;
   }
   
   /**
    * The J1939 request and acknowledgement PGNs, written in the 18-bit PGN layout that
    * getPGNFromExtendedCanId produces.
    */
   public static final Long PGN_RQST = 0x00EA00L ;
   public static final Long PGN_ACKM = 0x00E800L ;
   
   /**
    * Returns a channel only when the connection's cluster is a J1939 cluster with exactly one
    * physical channel; otherwise it returns null.
    */
   public static IPhysicalChannel getPhysicalChannelOfConnection( IJ1939TpConnection conn ) {
      IPhysicalChannel ret = null ;
      IJ1939TpConfig tpConfig = conn.getJ1939TpConfig() ;
      ICommunicationCluster clst = tpConfig.getCommunicationCluster() ;
      if ( (clst instanceof IJ1939Cluster) && 
            ( SystemModelAdaptor.getPhysChannelsOfCluster( clst ).size() == 1 ) ) {
         ret = SystemModelAdaptor.getPhysChannelsOfCluster( clst ).iterator().next() ;
      }
      return ret ;
   }

   public static CommunicationDirectionType getDirection( IJ1939TpConnection tpConn, IEcuInstance ecu ) {
      // IN is the default: a missing transmitter, or an ECU that is not connected as transmitter,
      // gives IN even if the ECU is not a receiver.
      CommunicationDirectionType ret = CommunicationDirectionType.IN ;
      Collection< ? extends ICommunicationConnector > connectorsOfEcu = Collector.getCommunicationConnectorsOfECUInstance( ecu ) ;
      IJ1939TpNode transmitter = tpConn.getTransmitter() ;
      if ( (transmitter != null) && connectorsOfEcu.contains( transmitter.getConnector() ) ) {
         ret = CommunicationDirectionType.OUT ;
      }
      return ret ;
   }
   
   /**
    * Returns (sender address, first receiver address), where "first" follows the receiver set's
    * iteration order; either element is null when its node is absent.
    */
   public static Pair< Long, Long > getSourceDestAddrs( IJ1939TpConnection j1939TpConn ) {
      Set< ? extends IJ1939TpNode > targets = j1939TpConn.getReceivers() ;
      IJ1939TpNode transmitter = j1939TpConn.getTransmitter() ;
      Long senderAddr = ( transmitter != null ) ? TpInfoCollector.getTpAddressOfNode( transmitter ) : null ;
      Long firstReceiverAddr = ( targets.size() > 0 ) ? TpInfoCollector.getTpAddressOfNode( targets.iterator().next() ) : null ;
      
      return new Pair< Long, Long >( senderAddr, firstReceiverAddr ) ;
   }
   
   public static Map< IJ1939NmCluster, LinkedHashSet< INmNode > > getJ1939NmClusters( IEcuInstance ecu, ISystem sys ) {
      // Only clusters of the J1939 bus types are fetched, which the casts in
      // getJ1939NmClustersWithoutDisabledAddressClaim depend on.
      Map< INmCluster, LinkedHashSet< INmNode > > j1939NmClusters = NmInfoCollector.getNmClustersAndNodesOfEcuInstance( ecu, sys, NmInfoCollector.J1939_BUS_TYPES );
      Collection< IJ1939NmCluster > j1939NmClustersToExport = getJ1939NmClustersWithoutDisabledAddressClaim( j1939NmClusters.keySet() ) ;
      Map< IJ1939NmCluster, LinkedHashSet< INmNode > > ret = new LinkedHashMap<>();
      // Keeps the filtered order and carries over each kept cluster's node set unchanged.
      for ( IJ1939NmCluster j1939NmClusterToExport : j1939NmClustersToExport ) {
         ret.put( j1939NmClusterToExport, j1939NmClusters.get(j1939NmClusterToExport) ) ;
      }
      return ret;
   }
   
   public static List< ICanPhysicalChannel > getJ1939PhysicalChannels( IEcuInstance ecu, ISystem sys ) {
      // Keeps channels that are CAN channels and that belong to a J1939 cluster.
      return Collector.getPhysicalChannelsOfECUInstance( ecu, sys ).stream()
            .filter( c -> (SystemModelAdaptor.getClusterOfPhysicalChannel(c) instanceof IJ1939Cluster) 
                  && (c instanceof ICanPhysicalChannel) )
            .map( c -> (ICanPhysicalChannel) c )
            .collect( Collectors.toList() );
   }

   /**
    * Every input cluster must be a J1939 NM cluster, or the cast throws ClassCastException. A
    * cluster is kept when its address-claim flag is unset or set to true.
    */
   private static Collection< IJ1939NmCluster > getJ1939NmClustersWithoutDisabledAddressClaim( Collection<INmCluster> allNmClusters ) {
      return allNmClusters.stream()
            .map(c->(IJ1939NmCluster)c)
            .filter(jc -> (!jc.isAddressClaimEnabledValid() || jc.getAddressClaimEnabled() ))
            .collect(Collectors.toList());
   }
   
   /**
    * Matches on the identity (==) of the underlying communication cluster and returns the first
    * node of the first matching cluster. It returns null when nothing matches, and expects that
    * cluster's node set to be non-empty.
    */
   public static INmNode getJ1939NmNodeOfPhysicalChannel(Map<IJ1939NmCluster,LinkedHashSet<INmNode>> j1939NmClusters, IPhysicalChannel chn) {
      INmNode ret = null;
      ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel( chn ) ;
      for (IJ1939NmCluster j1939NmCluster : j1939NmClusters.keySet() ) {
         if ( j1939NmCluster.getCommunicationCluster() == clst ) {
            ret = j1939NmClusters.get( j1939NmCluster ).iterator().next() ;
            break;
         }
      }
      return ret ;
   }

   /**
    * Three-valued result: null for PDUs that are not signal I-PDUs; otherwise true only if some
    * mapped signal has a valid system signal whose dynamic-length flag is valid and true.
    */
   public static Boolean isDynamicLengthPdu(IPdu pdu) {
      Boolean ret = null;
      if ( pdu instanceof IISignalIPdu ) {
         ret = containsDynLengthSignals( (IISignalIPdu) pdu );
      }
      return ret ;
   }
   
   private static boolean containsDynLengthSignals(IISignalIPdu iSignalIPdu) {
      return iSignalIPdu.getISignalToPduMappings().values().stream()
            .filter( s2p -> s2p.isISignalValid() )
            .map( (s2p) -> s2p.getISignal() )
            .filter( s -> s.isSystemSignalValid() )
            .map( s -> s.getSystemSignal() )
            .filter( s -> s.isDynamicLengthValid() && s.getDynamicLength() )
            .count() > 0 ;
   }

   public static String getComMNetworkHandleRef( String j1939ClstName, Map< String, String > options ) {
      // For example, cluster name "Clst" yields the ComM configuration path followed by
      // "/ComMConfigSet/Clst".
      return RefHelper.getConfigPath( "ComM", options ) + "/ComMConfigSet/" + j1939ClstName;
   }

   public static String getJ1939NmNodeRef( String j1939NmNodeName, Map< String, String > options ) {
      return RefHelper.getConfigPath( "J1939Nm", options ) + "/J1939NmConfigSet/" + j1939NmNodeName;
   }
   
   public static String getJ1939RmUserRef( String networkName, Map< String, String > options ) {
      // For network "Net" this yields the J1939Rm path followed by
      // "/J1939RmConfigSet/J1939RmNode_Net/J1939RmUser_J1939Dcm".
      return RefHelper.getConfigPath("J1939Rm",options)
               +"/J1939RmConfigSet/"+ "J1939RmNode_" + networkName +"/"
               + "J1939RmUser" + "_" + "J1939Dcm" ;
   }
   
   /**
    * Empty when the instance has no CAN frame triggering, its identifier is not valid, or its
    * addressing mode is not EXTENDED.
    */
   public static Optional< Long > getExtendedCanId( AbstractPduInstance pduInstance ) {
      ICanFrameTriggering canFT = getCanFrameTriggering( pduInstance ) ;
      return ( (canFT != null) ? getExtendedCanId( canFT ) : Optional.empty() ) ;
   }
   
   private static Optional< Long > getExtendedCanId( ICanFrameTriggering canFT ) {
      Optional< Long > ret = Optional.empty();
      if (canFT.isIdentifierValid() && (canFT.getCanAddressingMode() == CanAdressingModeType.EXTENDED )) {
         ret = Optional.of( canFT.getIdentifier() ) ;
      }
      return ret ;
   }

   public static ICanFrameTriggering getCanFrameTriggering( AbstractPduInstance pduInstance ) {
      ICanFrameTriggering ret = null ;
      AbstractFrameInstance frameInst = pduInstance.getFrameInstance() ;
      if ( frameInst != null ) {
         IFrameTriggering ft = frameInst.getFrameTriggering() ;
         if ( ft instanceof ICanFrameTriggering ) {
            ret = (ICanFrameTriggering) ft ;
         }
      }
      return ret ;
   }

   /**
    * Takes bit 24 as DP and bits 16–23 as PF. PS (bits 8–15) is part of the PGN only when PF >=
    * 240; below that, PS is the destination address. Example: 0x18FEF100 gives DP 0 and PF 0xFE,
    * so the PGN is 0xFEF1. For 0x18EA00F9, PF 0xEA is below 240, so the PGN is 0xEA00.
    */
   public static long getPGNFromExtendedCanId( long extCanId ) { 
      long dp = extractCanIdBits( extCanId, 0x1000000, 24 ) ;
      long pf = extractCanIdBits( extCanId, 0xFF0000, 16) ;
      long pgn = ( dp << 16 ) + ( pf << 8 ) ;
      if ( pf >= 240 ) {
         long ps = extractCanIdBits( extCanId, 0xFF00, 8 ) ;
         pgn += ps ;
      }
      return pgn ;
   }
   
   public static long getSAFromExtendedCanId( long extCanId ) {
      // The source address is the low 8 bits, so 0x18EA00F9 gives 0xF9.
      long sa = extractCanIdBits( extCanId, 0xFF, 0 ) ;
      return sa ;
   }
   
   public static long getDAFromExtendedCanId( long extCanId ) {
      // Returns 0 when PF >= 240, which cannot be told apart from a real destination address of 0.
      // For 0x18EA00F9 the result is 0x00.
      long ret = 0 ;
      long pf = extractCanIdBits( extCanId, 0xFF0000, 16) ;
      if ( pf < 240 ) {
         ret = extractCanIdBits( extCanId, 0xFF00, 8 ) ;
      }
      return ret ;
   }

   private static long extractCanIdBits( long canId, long mask, long shiftRight ) {
      // Masks first and then shifts, so each mask must cover exactly the bits that sit above the
      // shift.
      return (canId & mask) >> (int)shiftRight ;
   }

   public static Optional<ComReqPduLayer> getComRequestableLayer(AbstractPduInstance inst) {
      Optional<ComReqPduLayer> ret = Optional.empty();
      // A requestable Com PDU instance always has a layer, while a TP SDU instance may have none;
      // any other instance type gives empty.
      if ( inst instanceof J1939RequestableComPduInstance ) {
         ret = Optional.of(((J1939RequestableComPduInstance) inst).getComRequestablePduLayer());
      } else if ( inst instanceof J1939TpSduInstance ) {
         ret = ((J1939TpSduInstance) inst).getComRequestableSduLayer();
      }
      return ret;
   }

   public static boolean isComRequestableUpperLayerInstance(AbstractPduInstance inst) {
      // Comparing against a present Optional means an instance with no layer yields false.
      return getComRequestableLayer(inst).equals(Optional.of(ComReqPduLayer.UPPER_LAYER));
   }

   public static boolean isComRequestableLowerLayerInstance(AbstractPduInstance inst) {
      return getComRequestableLayer(inst).equals(Optional.of(ComReqPduLayer.LOWER_LAYER));
   }

   /**
    * Compares two AbstractPduInstances with respect to their J1939 Com Requestable Layers (UPPER/LOWER)
    * @param inst1
    * @param inst2
    * @return = 0 if both on the same layer or neither has a ComRequestable layer
    *         > 0 if inst1 on LOWER layer and inst2 on UPPER layer, or only inst1 has a ComRequestable layer
    *         < 0 if inst1 on UPPER layer and inst2 on LOWER layer, or only inst2 has a ComRequestable layer
    */
   public static int compareComRequestableLayers(AbstractPduInstance inst1, AbstractPduInstance inst2) {
      int ret = 0;
      Optional<ComReqPduLayer> l1 = getComRequestableLayer(inst1);
      Optional<ComReqPduLayer> l2 = getComRequestableLayer(inst2);

      if (l1.isPresent() || l2.isPresent()) {
        if (l1.isPresent() && l2.isPresent()) {
          // Enum compareTo follows declaration order, so LOWER against UPPER gives 1 and equal
          // layers give 0.
          ret = l1.get().compareTo(l2.get());
        } else {
          // An instance that has a layer ranks after one that has none, so an ascending sort puts
          // instances without a layer first.
          ret = l1.isPresent() ? 1 : -1;
        }
      }
      return ret;
   }
}
