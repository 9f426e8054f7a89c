/*
 * Gathers the IPv4 stack settings (ARP, AutoIP and fragmentation) of every Ethernet communication
 * connector that EthernetInfoCollector reports for an ECU in a system, and returns each distinct
 * set once. getIPV4Props maps each connector through createIpV4Props. createIpV4Props walks
 * EthIpProps, then Ipv4Props, then the three sub-entities with ParameterRetrieverAR44 and wraps
 * what it finds in the nested wrapper classes. All of these classes compare by value, so identical
 * settings from several connectors collapse into one entry. A shared all-empty sentinel marks
 * connectors without IPv4 data and is removed before returning.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <div class="en"> Provides properties of IpV4.</div>
 */
public class IpV4Props {

    /**
     * <div class="en">Container for IPV4 Arp properties.</div>
     */
    public static class IpV4ArpProps extends ASR45ObjectWrapper {
        /**
         * Each field holds whatever the inherited getAttribute returns for the named attribute of
         * the ArpProps entity, except tcpIpArpTableSizeMax, which comes from the connector.
         */
        public final Optional<Long> tcpIpArpNumGratuitousArpOnStartup;
        public final Optional<Boolean> tcpIpArpPacketQueueEnabled;
        public final Optional<Double> tcpIpArpRequestTimeout;
        public final Optional<Double> tcpIpArpTableEntryTimeout;
        public final Optional<Long> tcpIpArpTableSizeMax;

        /**
         * <div class="en">Provides the EthernetCommunicationConnector data.</div>
         *
         * @param ipV4ArpProps
         *            the ARP properties entity
         * @param conn
         *            connector providing the neighbor cache size
         */

        public IpV4ArpProps(final Optional<IEntity> ipV4ArpProps, final IEthernetCommunicationConnector conn) {
            // The entity, which may be empty, goes to the superclass first because the
            // getAttribute calls below are made on this wrapper.
            super(ipV4ArpProps);
            this.tcpIpArpNumGratuitousArpOnStartup = this.getAttribute("TcpIpArpNumGratuitousArpOnStartup");
            this.tcpIpArpPacketQueueEnabled = this.getAttribute("TcpIpArpPacketQueueEnabled");
            this.tcpIpArpRequestTimeout = this.getAttribute("TcpIpArpRequestTimeout");
            this.tcpIpArpTableEntryTimeout = this.getAttribute("TcpIpArpTableEntryTimeout");
            // The maximum table size is taken from the connector's neighbor cache size and not
            // from the ArpProps entity. It can therefore be present even when the ArpProps entity
            // is absent.
            this.tcpIpArpTableSizeMax = this.getNeighborCacheSize(conn);
        }

        /**
         * Returns empty when the connector reports its neighbor cache size as invalid. Otherwise
         * the size is boxed, so a valid size of 32 gives Optional.of(32L).
         */
        private Optional<Long> getNeighborCacheSize(final IEthernetCommunicationConnector conn) {
            return conn.isNeighborCacheSizeValid() ? Optional.of(Long.valueOf(conn.getNeighborCacheSize()))
                    : Optional.empty();
        }

        /**
         * Compares only the five Optional values, not the wrapped entity. Two connectors with the
         * same ARP settings therefore produce equal objects, which getIPV4Props relies on to drop
         * duplicates.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == this)
                return true;
            boolean isEqual = false;
            if (other instanceof IpV4ArpProps) {
                final IpV4ArpProps otherIpV4ArpProps = (IpV4ArpProps) other;
                isEqual = this.tcpIpArpNumGratuitousArpOnStartup
                        .equals(otherIpV4ArpProps.tcpIpArpNumGratuitousArpOnStartup) &&
                        this.tcpIpArpPacketQueueEnabled.equals(otherIpV4ArpProps.tcpIpArpPacketQueueEnabled) &&
                        this.tcpIpArpRequestTimeout.equals(otherIpV4ArpProps.tcpIpArpRequestTimeout) &&
                        this.tcpIpArpTableEntryTimeout.equals(otherIpV4ArpProps.tcpIpArpTableEntryTimeout) &&
                        this.tcpIpArpTableSizeMax.equals(otherIpV4ArpProps.tcpIpArpTableSizeMax);
            }
            return isEqual;
        }

        /**
         * Hashes the same five fields that equals compares, keeping set membership consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.tcpIpArpNumGratuitousArpOnStartup, this.tcpIpArpPacketQueueEnabled,
                    this.tcpIpArpRequestTimeout,
                    this.tcpIpArpTableEntryTimeout, this.tcpIpArpTableSizeMax);
        }
    }

    /**
     * <div class="en">Container for IPV4 AutoIP properties.</div>
     */
    public static class IpV4AutoIpProps extends ASR45ObjectWrapper {
        public final Optional<Double> tcpIpAutoIpInitTimeout;

        /**
         * Provides the EthernetCommunicationConnector data.
         *
         * @param autoIpProps
         *            the AutoIP properties entity
         */
        public IpV4AutoIpProps(final Optional<IEntity> autoIpProps) {
            super(autoIpProps);
            // Empty when the AutoIpProps entity or its attribute yields nothing through
            // getAttribute.
            this.tcpIpAutoIpInitTimeout = this.getAttribute("TcpIpAutoIpInitTimeout");
        }

        @Override
        public boolean equals(final Object other) {
            if (other == this)
                return true;
            boolean isEqual = false;
            if (other instanceof IpV4AutoIpProps) {
                final IpV4AutoIpProps otherIpV4AutoIpProps = (IpV4AutoIpProps) other;
                isEqual = this.tcpIpAutoIpInitTimeout.equals(otherIpV4AutoIpProps.tcpIpAutoIpInitTimeout);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.tcpIpAutoIpInitTimeout);
        }
    }

    /**
     * <div class="en">Container for IPV4 fragmentation properties.</div>
     */
    public static class IpV4FragmentationProps extends ASR45ObjectWrapper {

        public final Optional<Boolean> tcpIpIpFragmentationRxEnabled;
        public final Optional<Long> tcpIpIpNumFragments;
        public final Optional<Long> tcpIpIpNumReassDgrams;
        public final Optional<Double> tcpIpIpReassTimeout;

        /**
         * <div class="en">Provides the EthernetCommunicationConnector data.</div>
         *
         * @param ipv4FragmentationProps
         *            the fragmentation properties
         */
        public IpV4FragmentationProps(final Optional<IEntity> ipv4FragmentationProps) {
            super(ipv4FragmentationProps);
            // The four values are read independently, so any of them may be empty while the others
            // are present.
            this.tcpIpIpFragmentationRxEnabled = this.getAttribute("TcpIpIpFragmentationRxEnabled");
            this.tcpIpIpNumFragments = this.getAttribute("TcpIpIpNumFragments");
            this.tcpIpIpNumReassDgrams = this.getAttribute("TcpIpIpNumReassDgrams");
            this.tcpIpIpReassTimeout = this.getAttribute("TcpIpIpReassTimeout");
        }

        /**
         * Value equality over all four fields, matching hashCode below.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == this)
                return true;
            boolean isEqual = false;
            if (other instanceof IpV4FragmentationProps) {
                final IpV4FragmentationProps otherIpv4FragmentationProps = (IpV4FragmentationProps) other;
                isEqual = this.tcpIpIpFragmentationRxEnabled
                        .equals(otherIpv4FragmentationProps.tcpIpIpFragmentationRxEnabled) &&
                        this.tcpIpIpNumFragments.equals(otherIpv4FragmentationProps.tcpIpIpNumFragments) &&
                        this.tcpIpIpNumReassDgrams.equals(otherIpv4FragmentationProps.tcpIpIpNumReassDgrams) &&
                        this.tcpIpIpReassTimeout.equals(otherIpv4FragmentationProps.tcpIpIpReassTimeout);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.tcpIpIpFragmentationRxEnabled, this.tcpIpIpNumFragments, this.tcpIpIpNumReassDgrams,
                    this.tcpIpIpReassTimeout);
        }
    }

    /** Represents invalid IpV4Props. */
    private static final IpV4Props NONE_IP_V4_PROPS = new IpV4Props(Optional.empty(), Optional.empty(),
            Optional.empty());

    /**
     * All three are empty when a connector has EthIpProps but no Ipv4Props. When Ipv4Props exists,
     * all three are present even if their sub-entities are missing.
     */
    public final Optional<IpV4ArpProps> arpProps;
    public final Optional<IpV4AutoIpProps> autoIpProps;
    public final Optional<IpV4FragmentationProps> fragProps;

    /**
     * Private, so instances come only from createIpV4Props or the sentinel.
     */
    private IpV4Props(final Optional<IpV4ArpProps> arpProps, final Optional<IpV4AutoIpProps> autoIpProps,
            final Optional<IpV4FragmentationProps> fragProps) {
        this.arpProps = arpProps;
        this.autoIpProps = autoIpProps;
        this.fragProps = fragProps;
    }

    /**
     * The result keeps the connector order of first occurrence and holds no two equal entries.
     */
    public static List<IpV4Props> getIPV4Props(final IEcuInstance ecu, final ISystem sys) {

        // The LinkedHashSet removes duplicates using equals and hashCode while preserving
        // insertion order. Example: connectors giving settings A, A and the sentinel produce the
        // set {A, sentinel}, and after the removal below the result is [A].
        final Set<IpV4Props> tmp = new LinkedHashSet<>(EthernetInfoCollector.getEthernetCommConnectors(sys, ecu)
                .stream()
                .map(conn -> createIpV4Props(conn))
                .collect(Collectors.toList()));
        // Any all-empty instance also equals the sentinel, so connectors that have EthIpProps but
        // lack Ipv4Props are dropped here too.
        tmp.remove(NONE_IP_V4_PROPS); // remove invalid values
        return new ArrayList<>(tmp);
    }

    private static IpV4Props createIpV4Props(final IEthernetCommunicationConnector conn) {

        // The sentinel is returned unchanged when the connector has no EthIpProps.
        IpV4Props ret = NONE_IP_V4_PROPS;

        final ParameterRetrieverAR44<IEntity> entityRetriever = new ParameterRetrieverAR44<>();
        // Looks up the nested EthIpProps entity on the connector. Its Ipv4Props child is read from
        // it below.
        final Optional<IEntity> ethIpProps = entityRetriever.getAttribute(conn, "EthIpProps");

        if (ethIpProps.isPresent()) {
            final Optional<IEntity> ipV4Props = entityRetriever.getAttribute(ethIpProps.get(), "Ipv4Props");
            Optional<IpV4ArpProps> arpProps = Optional.empty();
            Optional<IpV4AutoIpProps> autoIpProps = Optional.empty();
            Optional<IpV4FragmentationProps> ipv4FragProps = Optional.empty();
            // Once Ipv4Props exists, all three wrappers are built even if the ArpProps,
            // AutoIpProps or FragmentationProps lookup returns empty. Such a wrapper then carries
            // empty values, apart from the ARP table size taken from the connector.
            if (ipV4Props.isPresent()) {
                arpProps = Optional
                        .of(new IpV4ArpProps(entityRetriever.getAttribute(ipV4Props.get(), "ArpProps"), conn));
                autoIpProps = Optional.of(
                        new IpV4AutoIpProps(entityRetriever.getAttribute(ipV4Props.get(), "AutoIpProps")));
                ipv4FragProps = Optional.of(new IpV4FragmentationProps(
                        entityRetriever.getAttribute(ipV4Props.get(), "FragmentationProps")));
            }
            // Built even when Ipv4Props is missing. The result then has three empty Optionals and
            // equals the sentinel.
            ret = new IpV4Props(arpProps, autoIpProps, ipv4FragProps);
        }
        return ret;
    }

    /**
     * Optional.equals delegates to the nested wrappers' value equality, so two instances match
     * only when every ARP, AutoIP and fragmentation value matches.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this)
            return true;
        boolean isEqual = false;
        if (other instanceof IpV4Props) {
            final IpV4Props otherIpV4Props = (IpV4Props) other;
            isEqual = this.arpProps.equals(otherIpV4Props.arpProps) &&
                    this.autoIpProps.equals(otherIpV4Props.autoIpProps) &&
                    this.fragProps.equals(otherIpV4Props.fragProps);
        }
        return isEqual;
    }

    /**
     * Combines the nested wrappers' hashes, consistent with equals, so the LinkedHashSet in
     * getIPV4Props can detect duplicates.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.arpProps, this.autoIpProps, this.fragProps);
    }
}
