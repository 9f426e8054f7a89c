/*
 * Chooses the upper-layer module string for a PDU of an interface module, given the PDU, its
 * direction and its physical channel. Two RoutedPduCollector instances built from the
 * DatagramInstanceCollector are asked whether the PDU is routed on that direction and channel; if
 * so, it gets the PDUR entry. Any other PDU is classified by its interface type through a
 * class-to-function table, and general-purpose PDUs are further classified by their category. The
 * resulting enum value is translated through a map supplied by the caller. The caller's default
 * string is used whenever no type or no string is found.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IJ1939DcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IXcpPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Helper class for the IfUpperlayer parameter of Pdus of the If module.
 */
public class IfUpperLayerPduHelper {
    
    public static final String CATEGORY_XCP = "XCP";
    
    private static final String CATEGORY_GLOBAL_TIME = "GLOBAL_TIME";
    /**
     * Values are functions rather than fixed constants, so general-purpose PDUs can be classified
     * by their category at lookup time.
     */
    private static final LinkedHashMap<Class<? extends IPdu>, Function<IPdu, IfUpperLayerType>> PDU_TYPE_TO_UL_MAP = setupPduTypeToUpperLayerMap();
    /**
     * This map is declared after PDU_TYPE_TO_UL_MAP. That order works because the lambdas in that
     * table read this map only when they are applied, not while the table is being built.
     */
    private static final LinkedHashMap<String, IfUpperLayerType> CATEGORY_TO_UL_MAP = setupCategoryToUpperLayerMap();

    private final RoutedPduCollector m_routedXcpPduCollector;
    private final RoutedPduCollector m_routedNPduCollector;
    
    /**
     * The two collectors share the DatagramInstanceCollector and differ only in the predicate they
     * are given. One covers general-purpose I-PDUs whose category is XCP, the other covers any
     * N-PDU.
     */
    public IfUpperLayerPduHelper(DatagramInstanceCollector dic) {
        m_routedXcpPduCollector = new RoutedPduCollector(dic, pdu -> pdu instanceof IGeneralPurposeIPdu && 
                CATEGORY_XCP.equals(((IGeneralPurposeIPdu)pdu).getCategory()));
        m_routedNPduCollector = new RoutedPduCollector(dic, pdu -> pdu instanceof INPdu);
    }   

    private static LinkedHashMap<Class<? extends IPdu>, Function<IPdu, IfUpperLayerType>> setupPduTypeToUpperLayerMap() {
        LinkedHashMap<Class<? extends IPdu>, Function<IPdu, IfUpperLayerType>> ret = new LinkedHashMap<>();
        ret.put(INmPdu.class, p -> IfUpperLayerType.NM);
        ret.put(INPdu.class, p -> IfUpperLayerType.TP);
        ret.put(IISignalIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IMultiplexedIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IContainerIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IDcmIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IXcpPdu.class, p -> IfUpperLayerType.XCP);
        ret.put(ISecuredIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IUserDefinedIPdu.class, p -> IfUpperLayerType.PDUR);
        ret.put(IUserDefinedPdu.class, p -> IfUpperLayerType.CDD);

        ret.put(IJ1939DcmIPdu.class, p -> IfUpperLayerType.PDUR);
        
        // General-purpose I-PDUs map to TSYN for category GLOBAL_TIME, to XCP for category XCP,
        // and to PDUR otherwise. General-purpose PDUs use the same categories but fall back to CDD
        // instead.
        ret.put(IGeneralPurposeIPdu.class, p -> getUpperLayerTypeFromCategory(((IGeneralPurposeIPdu)p).getCategory(), IfUpperLayerType.PDUR));
        ret.put(IGeneralPurposePdu.class, p -> getUpperLayerTypeFromCategory(((IGeneralPurposePdu)p).getCategory(), IfUpperLayerType.CDD));
        
        return ret;
    }
    
    private static LinkedHashMap<String, IfUpperLayerType> setupCategoryToUpperLayerMap() {
        LinkedHashMap<String, IfUpperLayerType> ret = new LinkedHashMap<>();
        ret.put(CATEGORY_GLOBAL_TIME, IfUpperLayerType.TSYN);
        ret.put(CATEGORY_XCP, IfUpperLayerType.XCP);
        return ret;
    }
    
    /**
     * These values are the keys the caller's moduleULTypeToStringMap is expected to hold.
     */
    public enum IfUpperLayerType {
        NM,
        TP,
        PDUR,
        XCP,
        CDD,
        TSYN
    }
    
    private static IfUpperLayerType getUpperLayerTypeFromCategory(String category, IfUpperLayerType defaultULType) {
        // A null or unlisted category finds no entry and gets the default, e.g. category "DIAG" on
        // a general-purpose I-PDU yields PDUR.
        IfUpperLayerType ulType = CATEGORY_TO_UL_MAP.get(category);
        return (ulType != null) ? ulType : defaultULType;
    }

    /**
     * For example, an INmPdu that neither collector reports as routed maps to NM, and if the
     * caller's map has no NM entry, defaultULString is returned.
     */
    public String getUpperLayerType(IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel ch, Map<IfUpperLayerType, String> moduleULTypeToStringMap, String defaultULString) {
        String ulStringOfPdu = null;
        // Redirect routed XCP and NPDUs always to the PduR.
        if (!m_routedXcpPduCollector.isRoutedPdu(pdu, dir, ch) && !m_routedNPduCollector.isRoutedPdu(pdu, dir, ch)) {
            // A PDU whose type matches no table key gets a function yielding null, and that null
            // becomes the lookup key into moduleULTypeToStringMap.
            Function<IPdu, IfUpperLayerType> f = TypeMatcher.containsClass(PDU_TYPE_TO_UL_MAP.keySet(), pdu) ?
                    TypeMatcher.matchClass(PDU_TYPE_TO_UL_MAP, pdu) :
                        p -> null;
    
            IfUpperLayerType ulTypeOfPdu = f.apply(pdu);
            ulStringOfPdu = moduleULTypeToStringMap.get(ulTypeOfPdu);
        }
        else {
            ulStringOfPdu = moduleULTypeToStringMap.get(IfUpperLayerType.PDUR);
        }
        // The default also applies in the routed branch when the caller's map has no PDUR entry.
        return (ulStringOfPdu != null) ? ulStringOfPdu : defaultULString;
    }
}
