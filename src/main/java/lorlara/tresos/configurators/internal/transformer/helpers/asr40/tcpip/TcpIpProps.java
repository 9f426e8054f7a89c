/*
 * Reads the TcpIpProps entity of an ECU instance and exposes its UDP and TCP settings as typed
 * Optional fields. getTcpIpProps finds that entity with ParameterRetrieverAR44, then builds
 * UdpProps and TcpProps from its child entities of the same names. Each wrapper hands its possibly
 * empty entity to ASR45ObjectWrapper and then reads its attributes by name with getAttribute.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip;

import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Optional;

public class TcpIpProps {
	public static class UdpProps extends ASR45ObjectWrapper {
		/**
		 * Declared as Long, which fixes the type getAttribute is asked for.
		 */
		public final Optional<Long> udpTtl;

		public UdpProps(Optional<IEntity> udpProps) {
			super(udpProps);
			// Runs after super(udpProps), because getAttribute is an inherited member of the
			// wrapper.
			udpTtl = getAttribute("UdpTtl");
		}
	}

	public static class TcpProps extends ASR45ObjectWrapper {
		public final Optional<Boolean> tcpCongestionAvoidanceEnabled;
		public final Optional<Double> tcpDelayedAckTimeout;
		public final Optional<Boolean> tcpFastRecoveryEnabled;
		public final Optional<Boolean> tcpFastRetransmitEnabled;
		public final Optional<Double> tcpFinWait2Timeout;
		public final Optional<Boolean> tcpKeepAliveEnabled;
		public final Optional<Double> tcpKeepAliveInterval;
		public final Optional<Long> tcpKeepAliveProbesMax;
		public final Optional<Double> tcpKeepAliveTime;
		public final Optional<Long> tcpMaxRtx;
		public final Optional<Double> tcpMsl;
		public final Optional<Boolean> tcpNagleEnabled;
		public final Optional<Long> tcpReceiveWindowMax;
		public final Optional<Double> tcpRetransmissionTimeout;
		public final Optional<Boolean> tcpSlowStartEnabled;
		public final Optional<Long> tcpSynMaxRtx;
		public final Optional<Double> tcpSynReceivedTimeout;
		public final Optional<Long> tcpTtl;

		/**
		 * Reads all eighteen attributes by name. Flags are Boolean, timeouts, intervals, times and
		 * Msl are Double, and counts, window size and TTL are Long.
		 */
		public TcpProps(Optional<IEntity> tcpProps) {
			super(tcpProps);
			tcpCongestionAvoidanceEnabled = getAttribute("TcpCongestionAvoidanceEnabled");
			tcpDelayedAckTimeout = getAttribute("TcpDelayedAckTimeout");
			tcpFastRecoveryEnabled = getAttribute("TcpFastRecoveryEnabled");
			tcpFastRetransmitEnabled = getAttribute("TcpFastRetransmitEnabled");
			tcpFinWait2Timeout = getAttribute("TcpFinWait2Timeout");
			tcpKeepAliveEnabled = getAttribute("TcpKeepAliveEnabled");
			tcpKeepAliveInterval = getAttribute("TcpKeepAliveInterval");
			tcpKeepAliveProbesMax = getAttribute("TcpKeepAliveProbesMax");
			tcpKeepAliveTime = getAttribute("TcpKeepAliveTime");
			tcpMaxRtx = getAttribute("TcpMaxRtx");
			tcpMsl = getAttribute("TcpMsl");
			tcpNagleEnabled = getAttribute("TcpNagleEnabled");
			tcpReceiveWindowMax = getAttribute("TcpReceiveWindowMax");
			tcpRetransmissionTimeout = getAttribute("TcpRetransmissionTimeout");
			tcpSlowStartEnabled = getAttribute("TcpSlowStartEnabled");
			tcpSynMaxRtx = getAttribute("TcpSynMaxRtx");
			tcpSynReceivedTimeout = getAttribute("TcpSynReceivedTimeout");
			tcpTtl = getAttribute("TcpTtl");
		}
	}

	public final Optional<UdpProps> udpProps;
	public final Optional<TcpProps> tcpProps;

	/**
	 * Returns empty only when the ECU has no TcpIpProps entity. Otherwise both inner Optionals are
	 * always present, even when a UdpProps or TcpProps child is missing, because Optional.of wraps
	 * a wrapper built from an empty entity. Callers must therefore check the individual setting
	 * fields, not udpProps.isPresent().
	 */
	public static Optional<TcpIpProps> getTcpIpProps(IEcuInstance ecu) {
		Optional<TcpIpProps> ret = Optional.empty();
		// One retriever typed to IEntity serves both the ECU lookup and the two child lookups.
		ParameterRetrieverAR44<IEntity> entityRetriever = new ParameterRetrieverAR44<>();
		Optional<IEntity> tcpIpProps = entityRetriever.getAttribute(ecu, "TcpIpProps");
		if (tcpIpProps.isPresent()) {
			Optional<UdpProps> udpProps = Optional.of(new UdpProps(entityRetriever.getAttribute(tcpIpProps.get(), "UdpProps")));
			Optional<TcpProps> tcpProps = Optional.of(new TcpProps(entityRetriever.getAttribute(tcpIpProps.get(), "TcpProps")));
			ret = Optional.of(new TcpIpProps(udpProps, tcpProps));
		}
		return ret;
	}

	/**
	 * Private, so getTcpIpProps is the only way to build an instance.
	 */
	private TcpIpProps(Optional<UdpProps> udpProps, Optional<TcpProps> tcpProps) {
		this.udpProps = udpProps;
		this.tcpProps = tcpProps;
	}
}
