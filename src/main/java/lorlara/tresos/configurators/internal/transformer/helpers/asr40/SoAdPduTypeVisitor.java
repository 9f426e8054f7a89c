package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedPdu;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Dispatches depending upon pdu class, protocol and pdu category
 * to obtain a registered value.
 * 
 * Clients may register the combination of pdu category, pdu class hierarchy, 
 * and protocol to receive a certain value.
 * 
 *
 */
public class SoAdPduTypeVisitor<T> {

	/**
	 * Constructor.
	 * @param pduInfoList List of Pdu infos (clazz, category, protocol) with their values
	 * @param defaultVal default val, returned when nothing is registered.
	 */
	public SoAdPduTypeVisitor(Collection<Pair<PduInfo, T>> pduInfoList, T defaultVal) {
		this.pduInfoList = pduInfoList;
		this.defaultVal = defaultVal;
	}
	
	/**
	 * Utility class for clients to get the pdu information
	 * back again.
	 *
	 */
	public static class PduInfo {
		private final Class<? extends IPdu> clazz;
		private final String category;
		private final String protocol;
		
		/**
		 * @param clazz Pdu class. Subtypes match the registered config
		 * @param category Pdu category; "null" matches all possible category, 
		 * a non null value is matched against the category (or cddType if CDD Pdu)
		 * @param protocol Protocol
		 */
		public PduInfo(Class<? extends IPdu> clazz, String category, String protocol) {
			this.clazz = clazz;
			this.category = category;
			this.protocol = protocol;
		}
	}
	
	/**
	 * @param pdu the pdu
	 * @return pdu category, gets either cddType or category
	 */
	private static String getCategoryFromPdu(IPdu pdu) {
		Function<IPdu, String> categoryAccessor = 
			TypeMatcher.matchClass(CATEGORY_ACCESSOR_MAP, pdu);
		// Pdu classes with no accessor in the map fall back to getCategory().
		return categoryAccessor!=null ? categoryAccessor.apply(pdu) : pdu.getCategory();
	}
	
	/**
	 * @return Static map of pdu classes to their category accessors. 
	 */
	private static Map<Class<? extends IPdu>, Function<IPdu, String>> setupCategoryAccessorMap() {
		// A LinkedHashMap keeps the accessors in insertion order.
		Map<Class<? extends IPdu>, Function<IPdu, String>> ret =
			new LinkedHashMap<Class<? extends IPdu>, Function<IPdu, String>>();


		// For CDD pdus the cddType is compared instead of the category.
		ret.put(IUserDefinedIPdu.class, p -> ((IUserDefinedIPdu) p).getCddType());
		ret.put(IUserDefinedPdu.class, p -> ((IUserDefinedPdu) p).getCddType());

		return ret;
	}
	
	/**
	 * @param pduInst pdu instace
	 * @return mapped value. First checks whether there is a 
	 * pdu info_i in pduInfoList that matches pduInst. (Matching
	 * is equal for protocol and category, and "instanceof" for clazz).
	 * The first hit in pduInfoList is returned as value, or the default 
	 * value, if none matches. 
	 */
	public T get(AbstractPduInstance pduInst) {
		// Returned unchanged when pduInfoList is empty or no entry matches.
		T ret = defaultVal;

		// Entries are tried in iteration order and the first match wins. More specific entries
		// (subclass, concrete category or protocol) must come before general ones, or they are
		// never reached.
		for (Pair<PduInfo, T> entry : pduInfoList) {
			PduInfo pduInfo = entry.getFirst();
			IPdu pdu = pduInst.getPdu();
			// isAssignableFrom lets a registered interface match every pdu class that implements
			// it.
			if (pduInfo.clazz.isAssignableFrom(pdu.getClass()) && 
			// matches protocol?
					equalsOrNull(getProtocolName(pduInst.getSocketInstance()),
							pduInfo.protocol)
					&&
					// matches category?
					equalsOrNull(getCategoryFromPdu(pdu), pduInfo.category)
					) {
				ret = entry.getLast();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * @param socketInst
	 * @return returns protocol name found at location "local" or "remote"
	 * which is not null. 
	 * @see EthernetInfoCollector#getProtocolName
	 */
	private static String getProtocolName(EthernetSocketInstance socketInst) {
		String ret = EthernetInfoCollector.getProtocolName(socketInst.getLocalAddress());
		// The remote address is consulted only when the local one gives no protocol name.
		if (ret==null) {
			ret = EthernetInfoCollector.getProtocolName(socketInst.getRemoteAddress());
		}
		return ret;
	}
	
	
	
	/**
	 * @param pduValue
	 * @param pduInfoValue
	 * @return return true if pdu info value equals pdu value or 
	 * if pdu info value is null
	 */
	private boolean equalsOrNull(String pduValue,
			String pduInfoValue) {
		// A null registered value is a wildcard. A non-null registered value never matches a null
		// pdu value.
		return pduInfoValue == null ||
			pduInfoValue.equals(pduValue)
			;
	}


	private final Collection<Pair<PduInfo, T>> pduInfoList;
	private final T defaultVal;
	private static final Map<Class<? extends IPdu>, Function<IPdu, String>> CATEGORY_ACCESSOR_MAP = 
		setupCategoryAccessorMap();
	
}
