package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;

import java.util.LinkedHashSet;

/**
 * Helper for tx fanout generation for Pdus.
 */
public class TxPduFanoutHelper {

    /** Suffix which is appended to the names of tx fanout source entities */
    private static final String FANOUT_SUFFIX = "_T";
    /** Pdu types for which tx fanout is supported. */
    private static final LinkedHashSet<Class<? extends IPdu>> PDU_TYPES_TX_FANOUT_SUPPORTED =
            getPduTypesSupportingTxFanout();


    /**
     * Hidden ctor .
     */
    private TxPduFanoutHelper() {
        super();
    }

    private static LinkedHashSet<Class<? extends IPdu>> getPduTypesSupportingTxFanout() {
        LinkedHashSet<Class<? extends IPdu>> ret = new LinkedHashSet<Class<? extends IPdu>>();
        ret.add(IISignalIPdu.class);
        ret.add(IMultiplexedIPdu.class);
        ret.add(IContainerIPdu.class);
        ret.add(IUserDefinedIPdu.class);
        ret.add(IGeneralPurposeIPdu.class);
        ret.add(ISecuredIPdu.class);
        return ret;
    }

    /**
     * @param pi The PduInstance to check.
     * @return true if the PduInstance qualifies as transmit fanout candidate.
     */
    public static boolean isTxPduFanoutCandidate(AbstractPduInstance pi)
    {
        AbstractContainment containment = pi.getContainment();
        boolean isTxFanoutContainment =
            (containment instanceof FrameContainment) ||
            (containment instanceof SocketContainment);
        return pi.getDirection() == CommunicationDirectionType.OUT
               && isTxFanoutSupportedForPduType(pi.getPdu())
               && isTxFanoutContainment;
    }

    private static boolean isTxFanoutSupportedForPduType(IPdu pdu) {
        return TypeMatcher.containsClass(PDU_TYPES_TX_FANOUT_SUPPORTED, pdu);
    }

    /**
     * @param srcPdu The src pdu
     * @param nm The INameMangler
     * @return The name of an Pdu entity for the source pdu
     */
    public static String getTxFanoutSourcePduName(IPdu srcPdu, INameMangler nm) {
        return nm.getMangledName(srcPdu) + FANOUT_SUFFIX;
    }

    /**
     * @param srcSignalGrp The src signal group
     * @param nm The INameMangler
     * @return The name of an signal group entity for the source signal group
     */
    public static String getTxFanoutSourceSignalGrpName(IISignalGroup srcSignalGrp, INameMangler nm) {
        return nm.getMangledName(srcSignalGrp) + FANOUT_SUFFIX;
    }

    /**
     * @param srcSignal The src signal
     * @param nm The INameMangler
     * @return The name of an signal entity for the source signal
     */
    public static String getTxFanoutSourceSignalName(IISignal srcSignal, INameMangler nm) {
        return nm.getMangledName(srcSignal) + FANOUT_SUFFIX;
    }

    /**
     * @param pduInst
     *        The pdu instance which instance name for modules above PDUR should be returned
     *
     * @param pduRULTxFanoutInfo The tx fanout info of the PduR upper layers
     * @param nm The INameMangler
     * @param addInstSuffix true if instance suffix should be added
     * @return Returns an instance name for modules above PDUR. If the PDU instance is active for
     *         tx fanout, the name of the source PDU is returned. Otherwise, the name provided by
     *         the PduR upper layer tx fanout info is returned.
     */
    public static String getTxFanoutPduInstNameForModulesAbovePduR(AbstractPduInstance pduInst,
            PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm,
            boolean addInstSuffix)
    {
        return pduInst.isActiveForTxFanout() ?
               getTxFanoutSourcePduName(pduInst.getPdu(), nm) :
               pduRULTxFanoutInfo.getAboveTxFanoutInstanceName(pduInst, addInstSuffix);
    }
}
