/*
 * Collects values for IPduM configuration from the database model: the header id of a contained
 * PDU for a requested header type, the little-endian position of a selector field if that field
 * fits in one byte, and the pairs of contained-PDU properties and PDU triggerings of a container
 * PDU. getHeaderId dispatches through a static getter map built once when the class loads.
 * getContainedPduTriggerings is built on getContainedIPduProps and falls back to the container's
 * own triggering list when that yields no pairs. Every method is static, and the only shared state
 * is the read-only getter map.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.transformer.helpers.IPduMInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ContainerIPduHeaderTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Collector class responsible for collecting information needed for IPduM
 * configuration from Tresos database model.
 */
public class IpduMInfoCollector {
   /**
    * Maps each header type to the getter that reads that header id; the null key stands for "no
    * type requested", which LinkedHashMap permits as a key.
    */
   private static final Map< ContainerIPduHeaderTypeEnum, Function< IContainedIPduProps, Long > > HEADER_TYPE_TO_GETTER_MAP = setupHeaderTypeToGetterMap() ;
   
   private static Map< ContainerIPduHeaderTypeEnum, Function< IContainedIPduProps, Long > > setupHeaderTypeToGetterMap() {
      LinkedHashMap< ContainerIPduHeaderTypeEnum, Function< IContainedIPduProps, Long > > ret = new LinkedHashMap<>() ;
      ret.put( ContainerIPduHeaderTypeEnum.LONGHEADER, p -> getLongHeader( p ) ) ;
      ret.put( ContainerIPduHeaderTypeEnum.SHORTHEADER, p -> getShortHeader( p ) ) ;
      ret.put( ContainerIPduHeaderTypeEnum.NOHEADER, p -> null ) ;
      // With no requested type, the long header id wins when it is valid; otherwise the short
      // header id is used, or null if neither is valid.
      ret.put( null, p -> ( getLongHeader( p ) != null ? getLongHeader( p ) : getShortHeader( p ) ) ) ;
      return ret ;
   }
   
   private static Long getLongHeader( IContainedIPduProps p ) {
      // Returns null rather than a value when the valid flag is unset, so callers can tell a
      // missing id from an id of zero.
      return ( p.isHeaderIdLongHeaderValid() ? p.getHeaderIdLongHeader() : null ) ;
   }
   
   private static Long getShortHeader( IContainedIPduProps p ) {
      return ( p.isHeaderIdShortHeaderValid() ? p.getHeaderIdShortHeader() : null ) ;
   }
   
   /**
    * Yields null for null props, for the NOHEADER type, or when the selected header id is not
    * valid.
    */
   public static Long getHeaderId( IContainedIPduProps props, ContainerIPduHeaderTypeEnum reqHeaderIdType ) {
      Long ret = null ;
      if ( props != null ) {
         Function< IContainedIPduProps, Long > f = HEADER_TYPE_TO_GETTER_MAP.get( reqHeaderIdType ) ;
         ret = f.apply( props ) ;
      }
      return ret ;
   }

   /**
    * Check if input bit ranges (in little endian bit numbering) are located
    * on the same byte. Bit ranges with more than one entries will return true.
    * @param bitRangesLE input - expected in little endian bit numbering.
    * @return true if input bitRange is crossing byte borders, false otherwise
    */
   private static boolean isByteBoundaryCrossed( List< Pair< Long, Long > > bitRangesLE ) {
      // Starts as true, so an empty list or a list of several ranges (a big-endian field split
      // over bytes) counts as crossing.
      boolean ret = true ;
      if ( bitRangesLE.size() == 1 ) {
         Pair< Long, Long > bitRangeLE = bitRangesLE.get( 0 ) ;
         long startByteMux = bitRangeLE.getFirst() / 8 ;
         // The last bit is start + length - 1. For example, start 4 and length 4 gives bytes 0 and
         // 0, so it does not cross; start 6 and length 4 gives (6+4-1)/8 = 1, against start byte
         // 0, so it crosses.
         long endByteMux = (bitRangeLE.getFirst() + bitRangeLE.getLast() - 1) / 8 ;
         ret = ( startByteMux != endByteMux ) ;   
      }
      return ret ;
   }

   /**
    * Returns (start, length) in little-endian bit numbering, or null when the field does not lie
    * within a single byte.
    */
   public static Pair< Long, Long > getSelectorFieldPosition( ByteOrderEnum selFieldByteOrder, long startPos, long length ) {
      Pair< Long, Long > ret = null ;
      List<Pair<Long,Long>> bitRangesLE ;
      // Only the big-endian order is converted; any other value, including null, is taken as
      // already little-endian.
      if ( selFieldByteOrder == ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST ) {
         bitRangesLE = IPduMInfoCollectorGeneric.convertBigEndianBitRange( startPos, length );
      } else {
         bitRangesLE = new ArrayList<>();
         bitRangesLE.add(new Pair<>(startPos,length));
      }
      if ( ! isByteBoundaryCrossed( bitRangesLE ) ) {
         ret = bitRangesLE.get( 0 ) ;
      }
      return ret ;
   }
   
   public static List< Pair< IContainedIPduProps, IPduTriggering > > getContainedIPduProps( IContainerIPdu containerIPdu ) {
      List< Pair< IContainedIPduProps, IPduTriggering > > ret = new ArrayList<>() ;
      // The attribute is looked up by the name string exactly as written, through the AR 4.4
      // parameter retriever.
      Optional< Set< ? extends IContainedIPduProps > > optContainedIPduProps = new ParameterRetrieverAR44<Set< ? extends IContainedIPduProps >>().getAttribute( containerIPdu, "ContainedIPduTriggeringPropss" ) ;
      // Preferred path: pairs each props entry with its own contained triggering, and skips
      // entries whose triggering is absent.
      if ( optContainedIPduProps.isPresent() && (optContainedIPduProps.get().size() > 0 ) ) {
         ParameterRetrieverAR44<IPduTriggering> ptpr = new ParameterRetrieverAR44<>() ;
         for ( IContainedIPduProps containedIPduProps : optContainedIPduProps.get() ) {
            Optional<IPduTriggering> optPT = ptpr.getAttribute( containedIPduProps, "ContainedPduTriggering" ) ;
            if ( optPT.isPresent() ) {
               ret.add( new Pair<>( containedIPduProps, optPT.get() ) ) ;
            }
         }
      } else {
         // Fallback path: takes the props from each triggering's PDU, and skips triggerings whose
         // PDU is not an IIPdu.
         for ( IPduTriggering containedPT : containerIPdu.getContainedPduTriggerings() ) {
            IPdu containedPdu = containedPT.getIPdu();
            if ( containedPdu instanceof IIPdu ) {
               IContainedIPduProps containedIPduProps = ((IIPdu) containedPdu).getContainedIPduProps();
               ret.add( new Pair<>(containedIPduProps, containedPT ) ) ;
            }
         }
      }
      return ret ;
   }

   public static List< IPduTriggering > getContainedPduTriggerings( IContainerIPdu containerIPdu ) {
      List< IPduTriggering > ptsOfAggregatedContainedIPduProps = 
            getContainedIPduProps( containerIPdu ).stream()
            .map( propsAndPT -> propsAndPT.getLast() )
            .collect( Collectors.toList() ) ;
      // When no pairs were found, returns a copy of all contained triggerings of the container,
      // including those whose PDU is not an IIPdu.
      return ptsOfAggregatedContainedIPduProps.isEmpty()
            ? new ArrayList<>( containerIPdu.getContainedPduTriggerings() )
            : ptsOfAggregatedContainedIPduProps ;
   }
}
