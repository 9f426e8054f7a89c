/*
 * Finds the Service Discovery PDU instances that an ECU sends, receives, and receives by multicast
 * on one VLAN, optionally limited to one controller. The private constructor stores the socket
 * connection info and gathers the ECU's transmitted and received PDUs. getSdPdus then scans the
 * routes of each matching socket group and sorts qualifying PDU instances into three slots. A PDU
 * qualifies when the ECU itself sends or receives it in that direction, and it either is a
 * general-purpose PDU of category Sd or is user-defined on the SD port constant.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.PduAndSocketConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Optional;
import java.util.Set;

public class SdPduInstanceCollector {
    /** SD port number on which user-defined PDUs are regarded as SD PDUs */
    private static final Long BMW_SD_PORT_NUMBER = 30490L;
    /** SD PDUs must have this category (case insensitive) in order to be regarded as SD PDUs */
    private static final String AUTOSAR_SD_CATEGORY = "Sd";

    private final SoConnInfo m_soConnInfo;
    private final Optional<IEthernetCommunicationController> m_cc;
    private final IEthernetPhysicalChannel m_ch;
    /**
     * PDUs the ECU transmits, used to accept outgoing instances as local.
     */
    private final Set<IPdu> m_localTxPdus;
    /**
     * PDUs the ECU receives, used to accept incoming instances as local.
     */
    private final Set<IPdu> m_localRxPdus;

    /**
     * Any of the three slots is null when no matching instance was found.
     */
    public static final class SdPduInstances {
        public final AbstractPduInstance m_tx;
        public final AbstractPduInstance m_rx;
        public final AbstractPduInstance m_rxMulticast;

        private SdPduInstances(
                AbstractPduInstance tx,
                AbstractPduInstance rx,
                AbstractPduInstance rxMulticast) {
            m_tx = tx;
            m_rx = rx;
            m_rxMulticast = rxMulticast;
        }
    }

    public static SdPduInstances getSdPduInstancesOfEcuInSocketInsts(
            IEcuInstance ecu,
            ISystem systemModel,
            IEthernetPhysicalChannel ch,
            Optional<IEthernetCommunicationController> cc,
            SoConnInfo soConnInfo
            ) {
        // Each call builds a fresh collector, so the ECU's PDU sets are gathered again per call.
        return new SdPduInstanceCollector(ecu, systemModel, ch, soConnInfo, cc).getSdPdus();
    }

    private SdPduInstanceCollector(
            IEcuInstance ecu,
            ISystem systemModel,
            IEthernetPhysicalChannel ch,
            SoConnInfo soConnInfo,
            Optional<IEthernetCommunicationController> cc
            ) {
        m_soConnInfo = soConnInfo;
        m_cc = cc;
        m_ch = ch;
        m_localTxPdus = Collector.getTxIPdusOfECUInstance(ecu,  systemModel);
        m_localRxPdus = Collector.getRxIPdusOfECUInstance(ecu,  systemModel);
    }

    private SdPduInstances getSdPdus() {
        AbstractPduInstance sdPduInstanceTx = null;
        AbstractPduInstance sdPduInstanceRx = null;
        AbstractPduInstance sdPduInstanceRxMulticast = null;

        for (SoAdSoConnGroup grp : m_soConnInfo.getSoConnGroups()) {
            SocketAddress localAddress = grp.getLocalAddress();
            boolean localAddrIsMulticast = localAddress.isMulticastAddress();
            Long localPort = localAddress.getPort();
            // Only socket groups whose local address belongs to the controller (if given) and the
            // VLAN are scanned. Routes of all other groups are ignored.
            if (localAddress.isSocketAddressOfCCAndVLAN(m_cc, m_ch)) {
                for (SoAdSoConn soConn : grp.getSoConns()) {
                    for (PduAndSocketConnInfo pduAndSoConnInfo : soConn.getAllRoutes()) {
                        AbstractPduInstance pduInst = pduAndSoConnInfo.pduInst;
                        if (isSdPduInstance(pduInst, localPort)) {
                            // Incoming instances go to the receive slot or the multicast slot,
                            // depending on the local address. Every other direction falls to the
                            // transmit slot.
                            if (pduInst.getDirection() == CommunicationDirectionType.IN) {
                                if (localAddrIsMulticast) {
                                    // Each slot keeps the last qualifying instance found in
                                    // iteration order. Earlier matches are overwritten.
                                    sdPduInstanceRxMulticast = pduInst;
                                } else {
                                    sdPduInstanceRx = pduInst;
                                }
                            } else {
                                sdPduInstanceTx = pduInst;
                            }
                        }
                    }
                }
            }
        }
        return new SdPduInstances(sdPduInstanceTx, sdPduInstanceRx, sdPduInstanceRxMulticast);
    }

    /**
     * For example, a user-defined PDU routed on a different local port is rejected. A
     * general-purpose PDU with category "SD" is accepted whatever its port, since the category
     * test ignores case.
     */
    private boolean isSdPduInstance(AbstractPduInstance pduInst, Long localPort) {
        if (isLocallySentOrReceived(pduInst)) {
            IPdu pdu = pduInst.getPdu();
            // Both conditions are needed. A user-defined PDU with category Sd does not pass this
            // branch and must meet the port rule instead.
            if (AUTOSAR_SD_CATEGORY.equalsIgnoreCase(pdu.getCategory()) && pdu instanceof IGeneralPurposePdu) {
                return true;
            } else if (pdu instanceof IUserDefinedPdu && BMW_SD_PORT_NUMBER.equals(localPort)) {
                // user-defined PDUs on the SD port are treated as SD PDUs as well
                return true;
            }
        }
        return false;
    }

    private boolean isLocallySentOrReceived(AbstractPduInstance pduInst) {
        IPdu pdu = pduInst.getPdu();
        // The && operators bind tighter than ||, so the direction must match its own set. For
        // example, an incoming instance whose PDU appears only in the transmit set returns false.
        return (pduInst.getDirection() == CommunicationDirectionType.IN && m_localRxPdus.contains(pdu) ||
                pduInst.getDirection() == CommunicationDirectionType.OUT && m_localTxPdus.contains(pdu)
                );
    }
}
