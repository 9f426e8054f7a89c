package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpConfig;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The {@link EthernetTpAPIHelper} provides the EthernetTp PDUs by Physical
 * Channel. Handling of EthernetTp PDUs is different to CAN and FlexRay TP PDUs.
 * Whereas CAN and FlexRay Tp PDUs are referenced by
 * {@link CanTpSduInstance CanTpSduInstances} and {@link FlexrayTpSduInstance
 * FlexRayTpSduInstances} you need an additional API to check whether a
 * {@link AbstractPduInstance} represents an EthernetTp PDU or not. Therefore
 * this {@link EthernetTpAPIHelper} collects all EthernetTp PDUs of a
 * {@link ITpConfig EthernetTpConfigs} <em>of a contained system</em> and
 * returns the list of PhysicalChannel&lt;-->Pdu Pairs.
 *
 */
public class EthernetTpAPIHelper {

    private final Set<Pair<IPhysicalChannel, IPdu>> ethTpPduSet;

    /**
     * Constructs an {@link EthernetTpAPIHelper} for a given {@link ISystem}.
     *
     * @param system
     *            The {@link ISystem} this {@link EthernetTpAPIHelper} works on.
     */
    public EthernetTpAPIHelper(ISystem system) {
        ethTpPduSet = getEthTpPduSetOfSystem(system);
    }

    /**
     * Tells you whether the given {@link AbstractPduInstance} represents an
     * Ethernet TP PDU or not.
     *
     * @param pduInst
     *            The {@link AbstractPduInstance} in question
     * @return true if the given {@link AbstractPduInstance} represents an
     *         Ethernet TP PDU, otherwise false.
     */
    public boolean isEthTpPduInstance(AbstractPduInstance pduInst) {
        return ethTpPduSet.contains(new Pair<>(pduInst.getPhysicalChannel(), pduInst.getPdu()));
    }

    /**
     * Provides all {@link IEthernetTpPdu EthernetTpPdus} of a given
     * {@link ISystem}
     *
     * @param system
     *            The {@link ISystem} in question
     *
     * @return The set of contained {@link IEthernetTpPdu EthernetTpPdu} in
     *         conjunction with their corresponding {@link IPhysicalChannel} in
     *         the given {@link ISystem}
     */
    private Set<Pair<IPhysicalChannel, IPdu>> getEthTpPduSetOfSystem(ISystem system) {
        Set<Pair<IPhysicalChannel, IPdu>> ret = new LinkedHashSet<>();
        for (ITpConfig tpConfig : SystemModelAdaptor.getTpConfigsOfSystem(system)) {
            if (SystemModelAdaptor.isEthTpConfig(tpConfig)) {
                ret.addAll(getEthTpPduSetOfEthTpConfig(tpConfig));
            }
        }
        return ret;
    }

    /**
     * Provides all {@link IEthernetTpPdu EthernetTpPdus} of a given
     * {@link ITpConfig} which represents an {@link ITpConfig EthernetTpConfig}
     *
     * @param ethTpConfig
     *            The {@link ITpConfig} which represents an
     *            {@link ITpConfig EthernetTpConfig} in question
     * @return The set of contained {@link IEthernetTpPdu EthernetTpPdu} in
     *         conjunction with their corresponding {@link IPhysicalChannel}
     *         contained by the given {@link ITpConfig EthernetTpConfig}
     */
    private Set<Pair<IPhysicalChannel, IPdu>> getEthTpPduSetOfEthTpConfig(ITpConfig ethTpConfig) {
        Set<Pair<IPhysicalChannel, IPdu>> ret = new LinkedHashSet<>();
        ParameterRetrieverAR44<Set<? extends ITpConnection>> entityListRetriever = new ParameterRetrieverAR44<>();
        Optional<Set<? extends ITpConnection>> optEthTpConns = entityListRetriever.getAttribute(ethTpConfig,
                "TpConnections");
        if (optEthTpConns.isPresent()) {
            for (ITpConnection tpConn : optEthTpConns.get()) {
                ret.addAll(getPduTriggeringOfEthTpConnection(tpConn));
            }
        }
        return ret;
    }


    /**
     * Helper method that retrieves all PduTriggerings of a given
     * {@link ITpConnection}.
     *
     * @param ethTpConnection
     *         The {@link ITpConnection} in question
     *
     * @return The set of contained {@link IEthernetTpPdu EthernetTpPdu} in
     *         conjunction with their corresponding {@link IPhysicalChannel}
     *         contained by the given {@link ITpConnection}
     */
    private Set<Pair<IPhysicalChannel, IPdu>> getPduTriggeringOfEthTpConnection(ITpConnection ethTpConnection) {
        Set<Pair<IPhysicalChannel, IPdu>> ret = new LinkedHashSet<>();
        ParameterRetrieverAR44<Set<? extends IPduTriggering>> entityListRetriever = new ParameterRetrieverAR44<>();
        Optional<Set<? extends IPduTriggering>> optEthPduTriggerings = entityListRetriever.getAttribute(ethTpConnection, "TpSdus");
        if (optEthPduTriggerings.isPresent()) {
            for (IPduTriggering pt : optEthPduTriggerings.get()) {
                IPdu pdu = pt.getIPdu();
                ret.add(new Pair<>(pt.getPhysicalChannel(), pdu));
                // For a secured PDU, also add its payload PDU
                if (pdu instanceof ISecuredIPdu) {
                    IPduTriggering ptPayloadPdu = ((ISecuredIPdu) pdu).getPayload();
                    if (ptPayloadPdu != null) {
                        ret.add(new Pair<>(ptPayloadPdu.getPhysicalChannel(), ptPayloadPdu.getIPdu()));
                    }
                }
            }
        }
        return ret;
    }

}
