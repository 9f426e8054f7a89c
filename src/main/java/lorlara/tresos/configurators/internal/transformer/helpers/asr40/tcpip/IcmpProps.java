/*
 * Reads the ICMP settings of an ECU instance from the model and exposes them as typed, optional
 * values. getIcmpProps looks up the ECU's "TcpIpIcmpProps" entity, then its "IcmpV4Props" and
 * "IcmpV6Props" sub-entities, and wraps each sub-entity in a wrapper class. Each wrapper's fields
 * read their named attributes once, when the wrapper is constructed. The constructor is private,
 * so getIcmpProps is the only way to build an IcmpProps.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip;

import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Optional;

/**
 * Internal class for accessing ICMP properties
 */
public class IcmpProps
{
    public final Optional<TcpIpIcmpV4Props> icmpV4Props;
    public final Optional<TcpIpIcmpV6Props> icmpV6Props;

    public static class TcpIpIcmpV4Props extends ASR45ObjectWrapper
    {
        /**
         * Field initializers run after the super constructor returns, so getAttribute reads from
         * the entity already handed to ASR45ObjectWrapper.
         */
        public final Optional<Boolean> tcpIpIcmpV4EchoReplyEnabled =
                getAttribute("TcpIpIcmpV4EchoReplyEnabled");

        public final Optional<Long> tcpIpIcmpV4Ttl = getAttribute("TcpIpIcmpV4Ttl");

        public TcpIpIcmpV4Props(final Optional<IEntity> icmpV4Props)
        {
            super(icmpV4Props);
        }
    }

    public static class TcpIpIcmpV6Props extends ASR45ObjectWrapper
    {
        public final Optional<Boolean> tcpIpIcmpV6EchoReplyAvoidFragmentation =
                getAttribute("TcpIpIcmpV6EchoReplyAvoidFragmentation");

        public final Optional<Boolean> tcpIpIcmpV6EchoReplyEnabled =
                getAttribute("TcpIpIcmpV6EchoReplyEnabled");

        public final Optional<Long> tcpIpIcmpV6HopLimit =
                getAttribute("TcpIpIcmpV6HopLimit");

        public final Optional<Boolean> tcpIpIcmpV6MsgDestinationUnreachableEnabled =
                getAttribute("TcpIpIcmpV6MsgDestinationUnreachableEnabled");

        public final Optional<Boolean> tcpIpIcmpV6MsgParameterProblemEnabled =
                getAttribute("TcpIpIcmpV6MsgParameterProblemEnabled");

        public TcpIpIcmpV6Props(final Optional<IEntity> icmpV6Props)
        {
            super(icmpV6Props);
        }
    }

    /**
     * Private so instances come only from getIcmpProps, which decides whether each part is
     * present.
     */
    private IcmpProps(final Optional<TcpIpIcmpV4Props> icmpV4Props,
            final Optional<TcpIpIcmpV6Props> icmpV6Props)
    {
        this.icmpV4Props = icmpV4Props;
        this.icmpV6Props = icmpV6Props;
    }

    public static Optional<IcmpProps> getIcmpProps(final IEcuInstance ecu)
    {
        // Stays empty when the ECU has no "TcpIpIcmpProps" attribute, so callers can tell an
        // absent ICMP configuration from a present one.
        Optional<IcmpProps> ret = Optional.empty();

        // One retriever serves both the ECU-level lookup and the nested sub-entity lookups, each
        // typed as IEntity.
        final ParameterRetrieverAR44<IEntity> entityRetriever =
                new ParameterRetrieverAR44<>();
        final Optional<IEntity> icmpProps =
                entityRetriever.<IEntity> getAttribute(ecu, "TcpIpIcmpProps");
        if(icmpProps.isPresent())
        {
            // Optional.of makes this wrapper present whenever TcpIpIcmpProps exists, even if the
            // "IcmpV4Props" lookup returns empty. In that case the wrapper holds an empty entity
            // instead.
            final Optional<TcpIpIcmpV4Props> icmpV4Props =
                    Optional.of(
                            new IcmpProps.TcpIpIcmpV4Props(
                                    entityRetriever.<IEntity> getAttribute(
                                            icmpProps.get(),
                                            "IcmpV4Props")));

            final Optional<TcpIpIcmpV6Props> icmpV6Props =
                    Optional.of(
                            new IcmpProps.TcpIpIcmpV6Props(
                                    entityRetriever.<IEntity> getAttribute(
                                            icmpProps.get(),
                                            "IcmpV6Props")));

            ret = Optional.of(new IcmpProps(icmpV4Props, icmpV6Props));
        }
        return ret;
    }
}
