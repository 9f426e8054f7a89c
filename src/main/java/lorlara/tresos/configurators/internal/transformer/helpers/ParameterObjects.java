/*
 * Holds the values that the Com transformation passes between steps, in small holder classes whose
 * fields are public and final and are set once by their constructors. ComListDCtxts builds the Com
 * container nodes from a root data context and is then stored in ConstantComInfo together with the
 * port maps, options and helpers that stay fixed for a run. SignalInfo's factory reads the
 * data-type helper from a ConstantComInfo to derive each signal's type, length and data
 * properties. The maps these holders reference are not copied, so they stay shared and mutable.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComDataTypeHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetTpAPIHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ParameterObjects {
    /**
     * Keeps the ComConfig container and the four container lists below it, so later steps can add
     * IPdus, signals, signal groups and IPdu groups without looking them up again.
     */
    public static class ComListDCtxts {
        final public DCtxt m_comConfig;
        final public DCtxt m_comIPduList;
        final public DCtxt m_comSignalList;
        final public DCtxt m_comSignalGroupList;
        final public DCtxt m_pduGroupList;

        /**
         * Private, so instances come only from newInstance, which guarantees that the lists are
         * children of the stored ComConfig.
         */
        private ComListDCtxts(final DCtxt comConfig, final DCtxt comIPduList, final DCtxt comSignalList, final DCtxt comSignalGroupList, final DCtxt pduGroupList) {
            super();
            m_comIPduList = comIPduList;
            m_comSignalList = comSignalList;
            m_comSignalGroupList = comSignalGroupList;
            m_pduGroupList = pduGroupList;
            m_comConfig = comConfig;
        }

        /**
         * Builds the tree top-down: a ComConfig container list under the root, one IDENTIFIABLE
         * ComConfig container in that list, then the four child lists inside it. Each node needs
         * its parent to exist first, so the order of these steps is fixed.
         */
        static public ComListDCtxts newInstance(final DCtxt rootDataContext) {
            final DCtxt comConfigList = rootDataContext.ctr.nsAddCtrLst("ComConfig");
            final DCtxt comConfig = comConfigList.ctr.nsAddCtr("IDENTIFIABLE", "ComConfig");
            final DCtxt comIPduList = comConfig.ctr.nsAddCtrLst("ComIPdu");
            final DCtxt comSignalList = comConfig.ctr.nsAddCtrLst("ComSignal");
            final DCtxt comSignalGroupList = comConfig.ctr.nsAddCtrLst("ComSignalGroup");
            final DCtxt pduGroupList = comConfig.ctr.nsAddCtrLst("ComIPduGroup");
            return new ComListDCtxts(comConfig, comIPduList, comSignalList, comSignalGroupList, pduGroupList);
        }
    };

    public static class SignalInfo {
        final public DCtxt m_dcTxt;
        final public IISignalToIPduMapping m_sigToPduMapping;

        /**
         * Passed through unchanged from the caller of the factory; nothing in this class computes
         * or checks it.
         */
        final public long m_nonUserDataAreaBytes;
        final public String m_dataType;
        /**
         * Boxed, and kept exactly as ComInfoCollector.getSignalLength returns it.
         */
        final public Long m_bitLength;

        final public ISwDataDefProps m_swDataDefProps;

        private SignalInfo(final DCtxt dcTxt, final IISignalToIPduMapping sigToPduMapping, final long nonUserDataBytes, final String dataType, final Long bitLength, final ISwDataDefProps swDataDefProps) {
            super();
            m_dcTxt = dcTxt;
            m_sigToPduMapping = sigToPduMapping;

            m_nonUserDataAreaBytes = nonUserDataBytes;
            m_dataType = dataType;
            m_bitLength = bitLength;
            m_swDataDefProps = swDataDefProps;
        }

        /**
         * Translates the packing byte order of a signal-to-PDU mapping into the byte order used by
         * ComInfoCollectorGeneric.
         */
        final static private LinkedHashMap<ByteOrderEnum, ComInfoCollectorGeneric.ByteOrder> PACKING_BYTE_ORDER_MAP = setupPackingByteOrdeMap();

        static private LinkedHashMap<ByteOrderEnum, ComInfoCollectorGeneric.ByteOrder> setupPackingByteOrdeMap() {
            final LinkedHashMap<ByteOrderEnum, ComInfoCollectorGeneric.ByteOrder> ret = new LinkedHashMap<>();
            ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST, ComInfoCollectorGeneric.ByteOrder.BIG_ENDIAN);
            ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST, ComInfoCollectorGeneric.ByteOrder.LITTLE_ENDIAN);
            // OPAQUE is packed like MOSTSIGNIFICANTBYTELAST, so both give LITTLE_ENDIAN.
            ret.put(ByteOrderEnum.OPAQUE, ComInfoCollectorGeneric.ByteOrder.LITTLE_ENDIAN);
            return ret;
        }

        public String getPath() {
            return m_dcTxt.getPath();
        }

        /**
         * Returns null for any packing byte order that is not one of the three mapped keys,
         * including a null one.
         */
        public ComInfoCollectorGeneric.ByteOrder getByteOrder() {
            return PACKING_BYTE_ORDER_MAP.get(m_sigToPduMapping.getPackingByteOrder());
        }

        /**
         * Reads everything from the signal instance's mapping: the signal, its Com type (problems
         * are reported into status), its bit length and its data-definition properties. The data
         * context and the non-user-data byte count are stored as given.
         */
        static public SignalInfo makeSignalInfoForSignalOrGroupSignal(final DCtxt dcTxtSignal, final long nonUserDataAreaBytes, final SignalInstance sigInst, final ConstantComInfo cci, final APIOperationStatus status) {
            final IISignalToIPduMapping sigToPduMapping = sigInst.getISignalToIPdumapping();
            final IISignal sig = sigToPduMapping.getISignal();
            final String sigType = ComDataTypeHelper.getComSignalType(sig, cci.m_swDataDefPropsHelper, status);
            final Long sigBitLength = ComInfoCollector.getSignalLength(sig);
            final ISwDataDefProps swDataDefProps = cci.m_swDataDefPropsHelper.getSwDataDefProps(sig);
            return new SignalInfo(dcTxtSignal, sigToPduMapping, nonUserDataAreaBytes, sigType, sigBitLength, swDataDefProps);
        }
    }

    public static class PduGroupInfo {
        /**
         * Maps a string key to the data context of an IPdu group; both maps are stored by
         * reference.
         */
        final public HashMap<String, DCtxt> m_pduGroupMap;
        /**
         * For each PDU, a list of group contexts, each paired with an optional communication
         * direction.
         */
        final public SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> m_ecuInstPduGroups;

        public PduGroupInfo(final HashMap<String, DCtxt> pduGroupMap,
                final SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> ecuInstPduGroups) {
            super();
            m_pduGroupMap = pduGroupMap;
            m_ecuInstPduGroups = ecuInstPduGroups;
        }
    };

    public static class ConstantComInfo {
        /**
         * Keyed by element and direction together, so the same signal or group can have a separate
         * port for each direction.
         */
        public final LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> m_signalPortMap;
        public final LinkedHashMap<Pair<IPdu, CommunicationDirectionType>, IIPduPort> m_pduPortMap;
        public final INameMangler m_nameMangler;
        public final DatagramInstanceCollector m_dic;
        public final ComDataTypeHelper.ISwDataDefPropsHelper m_swDataDefPropsHelper;
        public final ComListDCtxts m_comListDCtxts;
        public final boolean m_hasVariantHandlingSupport;
        public final boolean m_requiresDefaultPduGroups;
        final public Map<String, String> m_options;
        public final boolean m_addInstanceSuffix;
        public final EthernetTpAPIHelper ethTpApiHelper;

        public ConstantComInfo(final Map<String, String> options, final boolean addInstanceSuffix, final ComListDCtxts lists,
                final LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> signalPortMap,
                final LinkedHashMap<Pair<IPdu, CommunicationDirectionType>, IIPduPort> pduPortMap, final INameMangler nameMangler,
                final DatagramInstanceCollector dic, final ComDataTypeHelper.ISwDataDefPropsHelper swDataDefPropsHelper, final boolean hasVariantHandlingSupport, final boolean requiresDefaultPduGroups) {

            m_options = options;
            m_addInstanceSuffix = addInstanceSuffix;
            m_comListDCtxts = lists;
            m_signalPortMap = signalPortMap;
            m_pduPortMap = pduPortMap;
            m_nameMangler = nameMangler;
            m_dic = dic;
            m_swDataDefPropsHelper = swDataDefPropsHelper;
            m_hasVariantHandlingSupport = hasVariantHandlingSupport;
            m_requiresDefaultPduGroups = requiresDefaultPduGroups;
            // The only field not taken from a parameter. It is built from the collector's system,
            // so dic must not be null.
            ethTpApiHelper = new EthernetTpAPIHelper(dic.getSystem());

        }
    }

}
