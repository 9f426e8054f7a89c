package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDoIpTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpLogicAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpTpConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * This class collects information about the DoIP connections and DoIP interfaces of an ECU instance.
 */
public class DoIPConnectionInfoCollector {

    /**
     * The 16 bit address value of the lowest valid functional DoIP address.
     */
    private static final long DOIP_FUNCTIONAL_ADDRESS_LOW = 0xE000L;
    /**
     * The 16 bit address value of the highest valid functional DoIP address.
     */
    private static final long DOIP_FUNCTIONAL_ADDRESS_HIGH = 0xEFFFL;

    /**
     * Encapsulates the information about diagnostic connections.
     */
    public static class DoIpTpConnectionInfo {
        /** The DoIP tester address of the connection. */
        private final IDoIpLogicAddress sourceAddress;

        /**
         * The address of the DoIP entity/node of the connection.
         */
        private final IDoIpLogicAddress targetAddress;

        /**
         * The DoIP interface, which is associated with the connection.
         */
        public final IIdentifiable doIPInterface;

        /**
         * Create a new diagnostic connection information object.
         *
         * @param sourceAddr
         *            the address of the tester establishing the diagnostic connection
         * @param targetAddr
         *            the address of the DoIP entity with which the tester establishes the connection
         * @param doIPInterface
         *            the DoIP interface associated with the connection, may be {@code null}
         */
        public DoIpTpConnectionInfo(final IDoIpLogicAddress sourceAddr, final IDoIpLogicAddress targetAddr,
                                    final IIdentifiable doIPInterface) {
            sourceAddress = sourceAddr;
            targetAddress = targetAddr;
            this.doIPInterface = doIPInterface;
        }

        /**
         * Addresses are compared by their numeric value and the interface by identity. A null
         * address and an invalid address both have no value, so they are equal to each other.
         */
        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof DoIpTpConnectionInfo)) { return false; }
            final DoIpTpConnectionInfo o = (DoIpTpConnectionInfo) other;
            return sameAddress(sourceAddress, o.sourceAddress)
                    && sameAddress(targetAddress, o.targetAddress)
                    && doIPInterface == o.doIPInterface;
        }

        /**
         * Returns the address of the tester establishing the diagnostic connection.
         *
         * @return address of the tester of the diagnostic connection
         */
        public IDoIpLogicAddress getSourceAddress() {
            return sourceAddress;
        }

        /**
         * Gives the numeric source address, or null if the address is missing or invalid.
         */
        public Long getSourceAddressValue() {
            return getDoIpAddressValue(sourceAddress);
        }

        /**
         * Returns the DoIP address of the DoIP entity with which the DoIP tester communicates.
         *
         * @return the address of the DoIP entity
         */
        public IDoIpLogicAddress getTargetAddress() {
            return targetAddress;
        }

        /**
         * Gives the numeric target address, or null if the address is missing or invalid.
         */
        public Long getTargetAddressValue() {
            return getDoIpAddressValue(targetAddress);
        }

        @Override
        public int hashCode() {
            // based on the address values, consistent with equals
            return Objects.hash(getSourceAddressValue(), getTargetAddressValue(), doIPInterface);
        }

        private boolean sameAddress(final IDoIpLogicAddress first, final IDoIpLogicAddress second) {
            // Both values go through the same validity rule as hashCode, which keeps equals and
            // hashCode consistent.
            final Long firstAddrValue = getDoIpAddressValue(first);
            final Long secondAddrValue = getDoIpAddressValue(second);

            // Both values may be null, so the null case is handled before equals is called.
            return firstAddrValue == null ? secondAddrValue == null : firstAddrValue.equals(secondAddrValue);
        }
    }

    private final static class DoIpPduInstanceFilter extends AbstractInstanceFilter<AbstractPduInstance> {
        private final Set<IPdu> m_localRxPdus;
        private final Set<IPdu> m_localTxPdus;

        /**
         * Creates an instance of {@link DoIpPduInstanceFilter}.
         *
         * @param localRxPdus
         *            the set of locally received pdus
         * @param localTxPdus
         *            the set of locally sent pdus
         */
        public DoIpPduInstanceFilter(final Set<IPdu> localRxPdus, final Set<IPdu> localTxPdus) {
            m_localRxPdus = localRxPdus;
            m_localTxPdus = localTxPdus;
        }

        /**
         * Returns <code>true</code> if the parameter <code>pduInst</code> represents a locally received or locally
         * sent IPdu, which is of category <code>DoIP</code> .
         *
         * @param pduInst
         *            the pdu instance to check.
         * @return <code>true</code> if given pdu is of category DoIP and locally sent or received
         */
        @Override
        public boolean retainInst(final AbstractPduInstance pduInst) {
            // The category check comes first, so the direction sets are consulted only for DoIP
            // pdus.
            return isDoIPPduInstance(pduInst) && isLocallySentOrReceived(pduInst);
        }

        private boolean isLocallySentOrReceived(final AbstractPduInstance pduInst) {
            final IPdu pdu = pduInst.getPdu();

            final CommunicationDirectionType dir = pduInst.getDirection();
            // && binds tighter than ||, so each direction is checked only against its own set. A
            // pdu that is IN but only in the transmit set is rejected.
            return (dir == CommunicationDirectionType.IN && m_localRxPdus.contains(pdu))
                    || dir == CommunicationDirectionType.OUT && m_localTxPdus.contains(pdu);
        }
    }

    private final static class EthProtocolSocketInstanceFilter extends AbstractInstanceFilter<EthernetSocketInstance> {
        private final String m_protocol;

        /**
         * Creates a socket instance filter for instances of the specified protocol.
         *
         * @param protocol
         *            the protocol
         */
        public EthProtocolSocketInstanceFilter(final String protocol) {
            m_protocol = protocol;
        }

        @Override
        public boolean retainInst(final EthernetSocketInstance inst) {
            return usesProtocol(inst, m_protocol);
        }
    }

    private final static class DoIPPduInstanceGrouper
            extends AbstractInstanceGrouper<ISocketAddress, AbstractPduInstance> {

        private ISocketAddress getTesterSocketAddress(final AbstractPduInstance pduInstance) {
            // The remote address of the socket instance is taken as the tester address; the local
            // side belongs to the ECU.
            final ISocketAddress ret = pduInstance.getSocketInstance().getRemoteAddress();
            return ret;
        }

        /**
         * Groups the given pdu instance by the remote address of its socket instance, i.e. the tester socket address.
         *
         * @return the remote socket address of the socket instance of the given pdu instance
         */
        @Override
        public ISocketAddress getGroup(final AbstractPduInstance inst) {
            return getTesterSocketAddress(inst);
        }
    }

    private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_TX = new AbstractInstanceFilter<AbstractPduInstance>() {
        @Override
        public boolean retainInst(final AbstractPduInstance inst) {
            // Only OUT counts as transmitted, and the rx filter is built as the negation of this
            // filter.
            return CommunicationDirectionType.OUT == inst.getDirection();
        }
    };
    private static final AbstractInstanceGrouper<IEthernetPhysicalChannel, EthernetSocketInstance> GRP_SOCK_CHN = new AbstractInstanceGrouper<IEthernetPhysicalChannel, EthernetSocketInstance>() {
        @Override
        public IEthernetPhysicalChannel getGroup(final EthernetSocketInstance inst) {
            // The physical channel is used as the grouping key, i.e. the VLAN of the resulting
            // connection info.
            return inst.getPhysicalChannel();
        }
    };

    /**
     * This is the category value as expected for DoIP.
     */
    public static final String CATEGORY_DOIP = "DoIP";

    private final DoIpPduInstanceFilter m_doIpPduInstFilter;
    private final EthProtocolSocketInstanceFilter m_tcpSocketFilter;
    private final EthProtocolSocketInstanceFilter m_udpSocketFilter;
    private final AbstractInstanceFilter<AbstractPduInstance> m_txDoIpPduInstFilter;
    private final AbstractInstanceFilter<AbstractPduInstance> m_rxDoIpPduInstFilter;
    private final AbstractInstanceGrouper<ISocketAddress, AbstractPduInstance> m_doIPPduGrouper;

    /**
     * The receive and transmit pdu sets are resolved once per ECU and system. This is why each
     * call to getDiagnosticConnectionInfo builds a new collector.
     */
    private DoIPConnectionInfoCollector(final IEcuInstance ecu, final ISystem sys) {
        // A pdu that is only part of the system but is not received or sent by this ECU is
        // filtered out.
        m_doIpPduInstFilter = new DoIpPduInstanceFilter(Collector.getRxIPdusOfECUInstance(ecu, sys),
                                                        Collector.getTxIPdusOfECUInstance(ecu, sys));
        m_doIPPduGrouper = new DoIPPduInstanceGrouper();
        m_tcpSocketFilter = new EthProtocolSocketInstanceFilter("Tcp");
        m_udpSocketFilter = new EthProtocolSocketInstanceFilter("Udp");

        m_txDoIpPduInstFilter = AbstractInstanceFilter.and(FILTER_TX, m_doIpPduInstFilter);
        // The rx filter is "not OUT" combined with the DoIP filter. That filter keeps IN only for
        // pdus in the receive set and OUT only for pdus in the transmit set, so every other
        // direction is dropped and rx means IN here.
        m_rxDoIpPduInstFilter = AbstractInstanceFilter.and(AbstractInstanceFilter.not(FILTER_TX), m_doIpPduInstFilter);
    }

    /**
     * Returns <code>true</code> if the pdu of the parameter <code>pduInst</code> is a general purpose pdu of category
     * <code>DoIP</code> .
     *
     * @param pduInst
     *            the pdu instance to check.
     * @return <code>true</code> if given pdu is a general purpose pdu of category DoIP
     */
    public static boolean isDoIPPduInstance(final AbstractPduInstance pduInst) {
        final IPdu pdu = pduInst.getPdu();
        // Only general purpose pdus count, and the category "DoIP" is matched without regard to
        // case.
        return pdu instanceof IGeneralPurposePdu && CATEGORY_DOIP.equalsIgnoreCase(pdu.getCategory());
    }

    private static boolean usesProtocol(final EthernetSocketInstance socketInst, final String protocol) {
        String prot = null;
        final ISocketAddress localIPAddr = socketInst.getLocalAddress();
        if (localIPAddr != null) {
            prot = EthernetInfoCollector.getProtocolName(localIPAddr);
        }
        // A socket without a local address has no protocol and never matches. The comparison is
        // case-sensitive against "Tcp" or "Udp".
        return protocol.equals(prot);
    }

    /**
     * Returns all informations about the used DoIP connections of the given ECU instance, including Vehicle
     * Announcement UDP connections.
     *
     * @param dic
     *            provides the needed information about the actual use of socket connections from the communication
     *            matrix.
     * @param ecu
     *            the Ecu for which the DoIP connection info is requested
     * @param sys
     *            {@link ISystem}
     */
    public static Collection<DoIPConnectionInfo> getDiagnosticConnectionInfo(final DatagramInstanceCollector dic,
                                                                             final IEcuInstance ecu,
                                                                             final ISystem sys) {
        // The collector is built per call because its filters are bound to the given ECU and
        // system.
        return new DoIPConnectionInfoCollector(ecu, sys).getDoIPChannelInfos(dic);
    }

    /**
     * Returns the DoipSourceAddress and DoIpTargetAddress of the given <code>IDoIpTpConnection</code> object as a
     * {@link Pair} of {@link Long}.
     *
     * @param connection
     *            the tp connection partner of which the source and target tp connection addresses are requested
     * @return a pair object. The left entry is the source address; the right entry is the target address of the given
     *         connection.<br>
     *         The left or right entry is null, if the connection parameter is null or the address value of the
     *         corresponding element in the connection objects is unavailable.
     */
    public static Pair<Long, Long> getSrcTgtAddressOfDoIpTpConnection(final IDoIpTpConnection connection) {
        Long srcAddr = null;
        Long tgtAddr = null;

        // A null connection gives a pair whose two entries are both null instead of an exception.
        if (connection != null) {
            // Each entry is null on its own if that address is missing or invalid.
            srcAddr = getDoIpAddressValue(connection.getDoIpSourceAddress());
            tgtAddr = getDoIpAddressValue(connection.getDoIpTargetAddress());
        }
        return new Pair<Long, Long>(srcAddr, tgtAddr);
    }

    /**
     * Returns <code>true</code> if the given address lies within the range of functional DoIP addresses.
     */
    public static boolean isFunctionalAddress(final long address) {
        // Both bounds are inclusive: 0xE000 (57344) and 0xEFFF (61439) are functional, while
        // 0xDFFF and 0xF000 are not.
        return address >= DOIP_FUNCTIONAL_ADDRESS_LOW && address <= DOIP_FUNCTIONAL_ADDRESS_HIGH;
    }

    private static Long getDoIpAddressValue(final IDoIpLogicAddress addr) {
        // An address that is present but not valid gives null, the same as a missing address.
        // Callers cannot tell the two cases apart.
        return addr != null && addr.isAddressValid() ? Long.valueOf(addr.getAddress()) : null;
    }

    private Collection<DoIPConnectionInfo> getDoIPChannelInfos(final DatagramInstanceCollector dic) {
        final Collection<DoIPConnectionInfo> ret = new LinkedList<>();
        // Sockets are grouped by physical channel, so pdu instances of different channels never
        // end up in one connection.
        final Map<IEthernetPhysicalChannel, Collection<EthernetSocketInstance>> sisGrpedByChn = AbstractInstanceGrouper.group(GRP_SOCK_CHN,
                                                                                                      dic.getEthernetSockets());
        for (final IEthernetPhysicalChannel chn : sisGrpedByChn.keySet()) {
            final Collection<EthernetSocketInstance> sisOfChn = sisGrpedByChn.get(chn);

            // collect the DoIP pdu instances of all sockets of the channel
            final Collection<AbstractPduInstance> txTcpDoIPPduInsts = new LinkedList<>();
            final Collection<AbstractPduInstance> rxTcpDoIPPduInsts = new LinkedList<>();
            final Collection<AbstractPduInstance> txUdpDoIPPduInsts = new LinkedList<>();
            final Collection<AbstractPduInstance> rxUdpDoIPPduInsts = new LinkedList<>();
            // remember all socket instances carrying DoIP pdu instances
            final Set<EthernetSocketInstance> ethSocketInstsOfTcpPduInsts = new LinkedHashSet<>();
            for (final EthernetSocketInstance tcpsi : AbstractInstanceFilter.apply(m_tcpSocketFilter, sisOfChn)) {
                final Collection<AbstractPduInstance> txTcpDoIPPduInstsOfSocketInst = getDoIPPduInsts(tcpsi,
                                                                                                      m_txDoIpPduInstFilter,
                                                                                                      dic);
                final Collection<AbstractPduInstance> rxTcpDoIPPduInstsOfSocketInst = getDoIPPduInsts(tcpsi,
                                                                                                      m_rxDoIpPduInstFilter,
                                                                                                      dic);
                // Only socket instances carrying at least one DoIP pdu in either direction are
                // kept. Their pdus are merged into the channel-wide lists.
                if (txTcpDoIPPduInstsOfSocketInst.size() + rxTcpDoIPPduInstsOfSocketInst.size() > 0) {
                    // only socket instances which carry DoIP pdus shall be considered
                    txTcpDoIPPduInsts.addAll(txTcpDoIPPduInstsOfSocketInst);
                    rxTcpDoIPPduInsts.addAll(rxTcpDoIPPduInstsOfSocketInst);
                    ethSocketInstsOfTcpPduInsts.add(tcpsi);
                }
            }

            // remember all socket instances carrying DoIP pdu instances
            final Set<EthernetSocketInstance> ethSocketInstsOfUdpPduInsts = new LinkedHashSet<>();
            for (final EthernetSocketInstance udpsi : AbstractInstanceFilter.apply(m_udpSocketFilter, sisOfChn)) {
                final ISocketAddress vehicleAnnouncementSockAddr = getVehicleAnnouncementRemoteSocketAddr(udpsi);
                // A multicast remote address marks a vehicle announcement socket. Only its
                // transmitted pdus count, and it gets its own connection info right away with an
                // empty rx list.
                if (vehicleAnnouncementSockAddr != null) {
                    // this is a vehicle announcement socket connection
                    final Collection<AbstractPduInstance> vehAnnouncementPduInsts = getDoIPPduInsts(udpsi,
                                                                                                    m_txDoIpPduInstFilter,
                                                                                                    dic);
                    if (vehAnnouncementPduInsts.size() > 0) {
                        // make new DoIPConnectionInfo for Vehicle Announcement
                        final Collection<AbstractPduInstance> noPduInsts = Collections.emptyList();
                        ret.add(new DoIPConnectionInfo(chn, "Udp",
                                                       vehicleAnnouncementSockAddr,
                                                       vehAnnouncementPduInsts,
                                                       noPduInsts,
                                                       makeSingleElementSet(udpsi)));
                    }
                } else {
                    // collect PduInstances over socket connections
                    final Collection<AbstractPduInstance> txUdpDoIPPduInstsOfSocketInst = getDoIPPduInsts(udpsi,
                                                                                                          m_txDoIpPduInstFilter,
                                                                                                          dic);
                    final Collection<AbstractPduInstance> rxUdpDoIPPduInstsOfSocketInst = getDoIPPduInsts(udpsi,
                                                                                                          m_rxDoIpPduInstFilter,
                                                                                                          dic);

                    // Same rule as for TCP: a UDP socket without DoIP pdus contributes neither
                    // pdus nor a socket instance.
                    if (txUdpDoIPPduInstsOfSocketInst.size() + rxUdpDoIPPduInstsOfSocketInst.size() > 0) {
                        // only socket instances which carry DoIP pdus shall be considered
                        txUdpDoIPPduInsts.addAll(txUdpDoIPPduInstsOfSocketInst);
                        rxUdpDoIPPduInsts.addAll(rxUdpDoIPPduInstsOfSocketInst);
                        ethSocketInstsOfUdpPduInsts.add(udpsi);
                    }
                }
            }
            // add collected connections for socket instances
            ret.addAll(getDoIpConnectionInfos(chn, "Tcp",
                                              txTcpDoIPPduInsts, rxTcpDoIPPduInsts, ethSocketInstsOfTcpPduInsts));
            // add grouped connections sent via udp
            ret.addAll(getDoIpConnectionInfos(chn, "Udp",
                                              txUdpDoIPPduInsts, rxUdpDoIPPduInsts, ethSocketInstsOfUdpPduInsts));
        }

        return ret;
    }

    /**
     * Encapsulates information about a DoIP connection.
     *
     * To create an instance a VLAN, the used protocol, the tester socket address, a list of sent PduInstances, a list
     * of received PduInstances and the used socket instances have to be given.
     */
    public static class DoIPConnectionInfo {
        /**
         * The vlan.
         */
        public final IEthernetPhysicalChannel m_vlan;

        /**
         * The protocol string, i.e., Tcp or Udp.
         */
        public final String m_protocol;

        /**
         * The transmitted PduInstances of the connection.
         */
        public final Collection<AbstractPduInstance> m_txPduInsts;

        /**
         * The received PduInstances of the connection.
         */
        public final Collection<AbstractPduInstance> m_rxPduInsts;

        /**
         * The used tester socket address.
         */
        public final ISocketAddress m_testerSocketAddress;

        /**
         * The shortname suffix.
         */
        public final String m_shortNameSuffix;

        /**
         * The ethernet socket instances connecting the DoIp Tester and Entity.
         */
        public final Set<EthernetSocketInstance> m_socketInstances;

        /**
         * Create a new DoIPConnectionInfo instance.
         *
         * @param vlan
         *            the vlan to use.
         * @param protocol
         *            the used protocol
         * @param testerSocketAddress
         *            the socket address of the tester
         * @param txPduInsts
         *            the transmitted PduInstances of this connection
         * @param rxPduInsts
         *            the received PduInstances of this connection
         * @param socketInstances
         *            the socket instances
         * @param shortNameSuffix
         *            the shortname suffix of the connection
         */
        public DoIPConnectionInfo(final IEthernetPhysicalChannel vlan, final String protocol,
                                  final ISocketAddress testerSocketAddress,
                                  final Collection<AbstractPduInstance> txPduInsts,
                                  final Collection<AbstractPduInstance> rxPduInsts,
                                  final Set<EthernetSocketInstance> socketInstances, final String shortNameSuffix) {
            // The collections and the set are stored as given, not copied. The rx list of a
            // vehicle announcement info is an immutable empty list.
            m_vlan = vlan;
            m_protocol = protocol;
            m_txPduInsts = txPduInsts;
            m_rxPduInsts = rxPduInsts;
            m_testerSocketAddress = testerSocketAddress;
            m_shortNameSuffix = shortNameSuffix;
            m_socketInstances = socketInstances;
        }

        /**
         * Create a new DoIPConnectionInfo instance with an empty shortname suffix.
         *
         * @param vlan
         *            the vlan to use.
         * @param protocol
         *            the used protocol
         * @param testerSocketAddress
         *            the socket address of the tester
         * @param txPduInsts
         *            the transmitted PduInstances of this connection
         * @param rxPduInsts
         *            the received PduInstances of this connection
         * @param socketInstances
         *            the socket instances
         */
        public DoIPConnectionInfo(final IEthernetPhysicalChannel vlan, final String protocol,
                                  final ISocketAddress testerSocketAddress,
                                  final Collection<AbstractPduInstance> txPduInsts,
                                  final Collection<AbstractPduInstance> rxPduInsts,
                                  final Set<EthernetSocketInstance> socketInstances) {
            this(vlan, protocol, testerSocketAddress, txPduInsts, rxPduInsts, socketInstances, "");
        }
    }

    private static Collection<AbstractPduInstance> getDoIPPduInsts(
                                                                   final EthernetSocketInstance socketInst,
                                                                   final AbstractInstanceFilter<AbstractPduInstance> doIpPduInstFilter,
                                                                   final DatagramInstanceCollector dic) {
        return AbstractInstanceFilter.apply(doIpPduInstFilter, dic.getPduInstancesOfEthernetSocketInstance(socketInst));
    }

    /**
     * Returns the remote address of the given socket instance if it is a multicast address, otherwise
     * <code>null</code>.
     */
    private ISocketAddress getVehicleAnnouncementRemoteSocketAddr(final EthernetSocketInstance inst) {
        ISocketAddress ret = null;
        final ISocketAddress remoteAddress = inst.getRemoteAddress();
        if (EthernetInfoCollector.isMulticastAddress(remoteAddress)) {
            ret = remoteAddress;
        }
        return ret;
    }

    private Collection<DoIPConnectionInfo> getDoIpConnectionInfos(final IEthernetPhysicalChannel chn,
                                                                  final String protocol,
                                                                  final Collection<AbstractPduInstance> txDoIpPduInsts,
                                                                  final Collection<AbstractPduInstance> rxDoIpPduInsts,
                                                                  final Set<EthernetSocketInstance> socketInsts) {
        final LinkedList<DoIPConnectionInfo> ret = new LinkedList<>();
        /*
         * groups pdu instances by the tester socket address.
         */
        final Map<ISocketAddress, Collection<AbstractPduInstance>> gpedtxDoIPPduInsts = AbstractInstanceGrouper.group(m_doIPPduGrouper,
                                                                                              txDoIpPduInsts);
        final Map<ISocketAddress, Collection<AbstractPduInstance>> gpedrxDoIPPduInsts = AbstractInstanceGrouper.group(m_doIPPduGrouper,
                                                                                              rxDoIpPduInsts);

        // The tester addresses of transmitted pdus come first in their group order, followed by
        // testers that only receive. A tester seen in one direction only gets an empty collection
        // for the other.
        final Set<ISocketAddress> testerAddrs = new LinkedHashSet<ISocketAddress>(gpedtxDoIPPduInsts.keySet());
        testerAddrs.addAll(gpedrxDoIPPduInsts.keySet());
        for (final ISocketAddress testerAddr : testerAddrs) {
            // A null tester address can reach this point, and isValidDoIPConnectionInfo then drops
            // it.
            final Collection<AbstractPduInstance> txPduInsts = getCollectionForKeyOrEmptyCollection(gpedtxDoIPPduInsts,
                                                                                                    testerAddr);
            final Collection<AbstractPduInstance> rxPduInsts = getCollectionForKeyOrEmptyCollection(gpedrxDoIPPduInsts,
                                                                                                    testerAddr);

            // TCP connections are always split per socket instance, so socketInsts is used only on
            // the UDP path.
            ret.addAll("Tcp".equals(protocol) ? getDoIpTcpConnectionInfos(chn, testerAddr, txPduInsts, rxPduInsts)
                    : getDoIpUdpConnectionInfos(chn, testerAddr, txPduInsts, rxPduInsts, socketInsts));
        }
        return ret;
    }

    private <T> Set<T> makeSingleElementSet(final T element) {
        // A mutable LinkedHashSet is returned, so the set stored in a connection info can still be
        // changed later.
        return new LinkedHashSet<T>(Arrays.asList(element));
    }

    private Collection<DoIPConnectionInfo> getDoIpUdpConnectionInfos(final IEthernetPhysicalChannel chn,
                                                                     final ISocketAddress testerAddr,
                                                                     final Collection<AbstractPduInstance> txDoIPPduInsts,
                                                                     final Collection<AbstractPduInstance> rxDoIPPduInsts,
                                                                     final Set<EthernetSocketInstance> socketInsts) {
        Collection<DoIPConnectionInfo> ret = Collections.emptyList();
        // With at most two DoIP pdu instances in total (e.g. 1 tx + 1 rx) one connection is made.
        // It carries every UDP socket instance of the channel that had DoIP pdus, not only those
        // of this tester. Three or more (e.g. 2 tx + 1 rx) are split per socket instance.
        if (txDoIPPduInsts.size() + rxDoIPPduInsts.size() <= 2) {/* up to 2 pdus: a single connection */
            if (isValidDoIPConnectionInfo(testerAddr, txDoIPPduInsts, rxDoIPPduInsts)) {
                // Arrays.asList gives a fixed-size list. The caller only copies it with addAll.
                ret = Arrays.asList(new DoIPConnectionInfo(chn,
                                                           "Udp",
                                                           testerAddr,
                                                           txDoIPPduInsts,
                                                           rxDoIPPduInsts,
                                                           socketInsts));
            }
        } else {
            /*
             * If multiple EthernetSocketInstances connect the tester and the DoIP entity, we use the socket
             * instances to distinguish the connections.
             */
            ret = getDoIpConnectionInfosGroupedBySocket(chn, testerAddr, txDoIPPduInsts, rxDoIPPduInsts, "Udp");
        }
        return ret;
    }


    private Collection<DoIPConnectionInfo> getDoIpTcpConnectionInfos(final IEthernetPhysicalChannel chn,
                                                                     final ISocketAddress testerAddr,
                                                                     final Collection<AbstractPduInstance> txDoIpPduInsts,
                                                                     final Collection<AbstractPduInstance> rxDoIpPduInsts) {

        // TCP always makes one connection per socket instance, even for a single pdu.
        return getDoIpConnectionInfosGroupedBySocket(chn, testerAddr, txDoIpPduInsts, rxDoIpPduInsts, "Tcp");
    }

    /**
     * Creates one connection info per socket instance carrying the given pdu instances.
     */
    private Collection<DoIPConnectionInfo> getDoIpConnectionInfosGroupedBySocket(
                                                                                 final IEthernetPhysicalChannel chn,
                                                                                 final ISocketAddress testerAddr,
                                                                                 final Collection<AbstractPduInstance> txDoIpPduInsts,
                                                                                 final Collection<AbstractPduInstance> rxDoIpPduInsts,
                                                                                 final String protocol) {
        final LinkedList<DoIPConnectionInfo> ret = new LinkedList<>();
        /*
         * Distinguish connections to the same tester within the same VLAN by the socket instances carrying the pdu
         * instances.
         */
        final Map<EthernetSocketInstance, Collection<AbstractPduInstance>> txPduInstsGrpedBySocket = groupBySocketInstance(txDoIpPduInsts);
        final Map<EthernetSocketInstance, Collection<AbstractPduInstance>> rxPduInstsGrpedBySocket = groupBySocketInstance(rxDoIpPduInsts);
        // Socket instances carrying transmitted pdus come first, followed by those that only
        // receive.
        final Set<EthernetSocketInstance> usedSocketInstances = new LinkedHashSet<EthernetSocketInstance>(txPduInstsGrpedBySocket.keySet());
        usedSocketInstances.addAll(rxPduInstsGrpedBySocket.keySet());

        // Only created infos are counted, so a skipped socket instance leaves no gap. Three valid
        // sockets give the suffixes "", "_1" and "_2". The count starts again for each tester,
        // protocol and channel, so the same suffix can appear for different testers.
        int createdDoIPConnInfosSoFar = 0;
        for (final EthernetSocketInstance soConn : usedSocketInstances) {
            final Collection<AbstractPduInstance> txDoIPPduInsts = getCollectionForKeyOrEmptyCollection(txPduInstsGrpedBySocket,
                                                                                                        soConn);
            final Collection<AbstractPduInstance> rxDoIPPduInsts = getCollectionForKeyOrEmptyCollection(rxPduInstsGrpedBySocket,
                                                                                                        soConn);

            if (isValidDoIPConnectionInfo(testerAddr, txDoIPPduInsts, rxDoIPPduInsts)) {
                // The suffix is made before the counter is raised, so the first connection has no
                // suffix.
                final String suffix = makeDoIPTcpConnectionInfoShortNameSuffix(createdDoIPConnInfosSoFar);
                ret.add(new DoIPConnectionInfo(chn,
                                               protocol,
                                               testerAddr,
                                               txDoIPPduInsts,
                                               rxDoIPPduInsts,
                                               makeSingleElementSet(soConn),
                                               suffix));
                createdDoIPConnInfosSoFar++;
            }
        }

        return ret;
    }

    /**
     * Create a suffix string for a DoIPConnectionInfo object's short name if multiple DoIPConnectionInfo objects have
     * been created between the same endpoints.
     *
     * @param createdDoIPConnInfosSoFar
     *            the number of elements which have been generated before the current one
     * @return returns the given counter prefixed with an underscore, if <code>createdDoIPConnInfosSoFar</code> is
     *         greater than 0, otherwise an empty string.
     */
    private String makeDoIPTcpConnectionInfoShortNameSuffix(final int createdDoIPConnInfosSoFar) {
        String suffix = "";
        // Zero gives an empty suffix and any positive count n gives "_n". For example, 3 gives
        // "_3".
        if (createdDoIPConnInfosSoFar > 0) {
            suffix = new StringBuilder("_").append(createdDoIPConnInfosSoFar).toString();
        }
        return suffix;
    }

    /**
     * Returns false if the tester address is null or if no Pdu Instances exist.
     */
    private boolean isValidDoIPConnectionInfo(final ISocketAddress testerAddr,
                                              final Collection<AbstractPduInstance> txDoIPPduInsts,
                                              final Collection<AbstractPduInstance> rxDoIPPduInsts) {
        // A connection needs a tester address and at least one pdu instance in either direction.
        // One tx pdu with no rx pdu is enough.
        return testerAddr != null && txDoIPPduInsts.size() + rxDoIPPduInsts.size() > 0;
    }

    /**
     * Returns the collection mapped to the given key, or an empty collection if the key is not contained.
     */
    private <K, V> Collection<V> getCollectionForKeyOrEmptyCollection(final Map<K, Collection<V>> map, final K key) {
        Collection<V> ret = Collections.emptyList();
        // The collection held by the map is returned as is, not copied. The fallback empty list is
        // immutable, so callers must not add to the result.
        if (map.containsKey(key)) {
            ret = map.get(key);
        }
        return ret;
    }

    private Map<EthernetSocketInstance, Collection<AbstractPduInstance>> groupBySocketInstance(final Collection<AbstractPduInstance> doIPPduInsts) {

        // Pdu instances are keyed by their own socket instance, so each connection built from them
        // carries exactly one socket.
        return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<EthernetSocketInstance, AbstractPduInstance>() {
            @Override
            public EthernetSocketInstance getGroup(final AbstractPduInstance inst) {
                return inst.getSocketInstance();
            }
        }, doIPPduInsts);
    }

    /**
     * Returns a DoipTpConnectionInfo object for the given IDoIpTpConnection object and the given dedicated IEcuInstance
     * object. For the given IEcuInstance element, all used DoipInterface elements are processed to find the
     * DoipInterface element which is associated to the Tp config object of the parameter connection. if the DoipConfig
     * object doesn't have an DoipInterface element, which is associated to the Tp config object of the parameter
     * connection, the returned {@link DoIpTpConnectionInfo} instance has a {@code null} value for its doIPInterface
     * variable, otherwise the corresponding DoipInterface element.
     *
     * @param connection
     * @param ecu
     */

    public static DoIpTpConnectionInfo getDoIPTpConnectionInfo(final IDoIpTpConnection connection, final IEcuInstance ecu) {
        // The connection must not be null because it is dereferenced here. The address objects are
        // stored as given, and equality later uses only their values.
        final IIdentifiable doIPInterface = getDoIpInterface(ecu, connection);
        return new DoIpTpConnectionInfo(connection.getDoIpSourceAddress(), connection.getDoIpTargetAddress(), doIPInterface);
    }

    /**
     * Returns the DoIP interface of the given IEcuInstance element whose Tp config object is the one of the given
     * DoIpTpConnection object, or {@code null} if there is none.
     *
     * @param ecu
     * @param connection
     */
    public static IIdentifiable getDoIpInterface(final IEcuInstance ecu, final IDoIpTpConnection connection) {
        IIdentifiable ret = null;
        final IDoIpTpConfig doIPTpConfig = connection.getDoIpTpConfig();
        final List<IIdentifiable> ecuIfs = getDoIPInterfacesOfEcuInstance(ecu);
        for (final IIdentifiable doIPInterfaceOfEcu : ecuIfs) {
            final Optional<IEntity> tpCfgOfInterface = new ParameterRetrieverAR44<IEntity>().getAttribute(doIPInterfaceOfEcu, "DoipChannelCollection");
            // The tp config is compared by identity and the first matching interface wins. If the
            // connection has no tp config, the first interface without a channel collection
            // matches, because both sides are null.
            if (tpCfgOfInterface.orElse(null) == doIPTpConfig) {
                ret = doIPInterfaceOfEcu;
                break;
            }
        }
        return ret;
    }

    private static List<IIdentifiable> getDoIPInterfacesOfEcuInstance(final IEcuInstance ecu) {
        // An ECU without a DoIpConfig gives an immutable empty list, so no interface matches and
        // getDoIpInterface returns null.
        List<IIdentifiable> ret = Collections.emptyList();
        final Optional<IEntity> doIPConfig = new ParameterRetrieverAR44<IEntity>().getAttribute(ecu, "DoIpConfig");
        if (doIPConfig.isPresent()) {
            ret = new ParameterRetrieverAR44<IIdentifiable>().getListAttribute(doIPConfig.get(), "DoipInterfaces");
        }
        return ret;
    }

    /**
     * Returns the set of socket connection objects of the given DoipInterface object.
     *
     * @param doIPInterface
     * @return the set of socket connection objects of the given DoipInterface object.
     */
    public static Set<IEntity> getStaticSocketsOfDoIPInterface(final IIdentifiable doIPInterface) {
        final Optional<Set<IEntity>> optSocketConnections = new ParameterRetrieverAR44<Set<IEntity>>().getAttribute(doIPInterface, "SocketConnections");
        // A missing attribute gives an immutable empty set.
        return optSocketConnections.orElse(Collections.emptySet());
    }

    /**
     * Returns the list of DoipRoutingActivation objects being owned by the given DoipInterface object.
     *
     * @param doIPInterface
     * @return the list of DoipRoutingActivation objects being owned by the given DoipInterface object.
     */
    public static List<IIdentifiable> getRoutingActivationsOfDoIPInterface(final IIdentifiable doIPInterface) {
        return new ParameterRetrieverAR44<IIdentifiable>().getListAttribute(doIPInterface, "DoIpRoutingActivations");
    }

    /**
     * Returns the set of DoipTesterRoutingActivation objects being owned by the given IDoIpLogicAddress object.
     * 
     * @param testerLogicAddr
     * @return the set of DoipTesterRoutingActivation objects being owned by the given IDoIpLogicAddress object.
     */
    public static Set<IIdentifiable> getTesterRoutingActivationsOfLogicAddress(final IDoIpLogicAddress testerLogicAddr) {
        Optional<Set<IIdentifiable>> ret = Optional.empty();
        final Optional<IEntity> optAddrProps = new ParameterRetrieverAR44<IEntity>().getAttribute(testerLogicAddr, "DoIpLogicAddressProps");
        // Without address props, or without the activation attribute, the result is an immutable
        // empty set.
        if (optAddrProps.isPresent()) {
            ret = new ParameterRetrieverAR44<Set<IIdentifiable>>().getAttribute(optAddrProps.get(), "DoIpTesterRoutingActivations");
        }
        return ret.orElse(Collections.emptySet());
    }

    /**
     * Returns the set of IDoIpLogicAddress objects being targeted by the given DoipRoutingActivation object.
     *
     * @param staticRoutingActivation
     * @return the set of IDoIpLogicAddress objects being targeted by the given DoipRoutingActivation object.
     */
    public static Set<IDoIpLogicAddress> getTargetAddressesOfRoutingActivation(final IIdentifiable staticRoutingActivation) {
        final Set<IDoIpLogicAddress> ret = new LinkedHashSet<>();
        final Optional<Set<IEntity>> tgtAddrs = new ParameterRetrieverAR44<Set<IEntity>>().getAttribute(staticRoutingActivation,
                                                                                                        "DoIpTargetAddresss");
        if (tgtAddrs.isPresent()) {
            // Entries without a DoIpLogicAddress are skipped. The LinkedHashSet removes duplicates
            // and keeps their first-seen order.
            for (final IEntity tgtAddr : tgtAddrs.get()) {
                final Optional<IDoIpLogicAddress> optTgtLogicAddress = new ParameterRetrieverAR44<IDoIpLogicAddress>().getAttribute(tgtAddr,
                                                                                                                                    "DoIpLogicAddress");
                if (optTgtLogicAddress.isPresent()) {
                    ret.add(optTgtLogicAddress.get());
                }
            }
        }
        return ret;
    }
}
