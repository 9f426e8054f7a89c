package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SocketAddress;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects the crypto services of an ECU instance: the crypto service primitives, keys and queues
 * mapped to the secured PDUs processed by SecOC, and the TLS connections (with their cipher suites,
 * pre-shared keys and certificates) of the socket connections of the ECU.
 */
public class CryptoServiceInfoCollector {

	private static final String TLS_CLIENT = "TLS_CLIENT";
	private static final String TLS_SERVER = "TLS_SERVER";

	/**
	 * A crypto service element of the system model; equal to another of the same kind for the same model element.
	 * An instance without model element ({@link #isValid()} is false) stands for a missing element.
	 */
	public abstract static class CryptoServiceElement {
		protected final IEntity entity;

		protected CryptoServiceElement(IEntity entity) {
			this.entity = entity;
		}

		public IEntity getEntity() {
			return entity;
		}

		public boolean isValid() {
			return entity != null;
		}

		@Override
		public boolean equals(Object other) {
			return other != null && other.getClass() == getClass() && ((CryptoServiceElement) other).entity == entity;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(entity);
		}
	}

	/**
	 * A crypto service primitive (algorithm family, mode and secondary family) of the system model.
	 * An instance without model element ({@link #isValid()} is false) stands for a missing primitive.
	 */
	public static class CryptoServicePrimitive extends CryptoServiceElement {
		public CryptoServicePrimitive(IEntity entity) {
			super(entity);
		}

		public Optional<String> getAlgorithmFamily() {
			return new ParameterRetrieverAR44<String>().getAttribute(entity, "AlgorithmFamily");
		}

		public Optional<String> getAlgorithmMode() {
			return new ParameterRetrieverAR44<String>().getAttribute(entity, "AlgorithmMode");
		}

		public Optional<String> getAlgorithmSecondaryFamily() {
			return new ParameterRetrieverAR44<String>().getAttribute(entity, "AlgorithmSecondaryFamily");
		}
	}

	/**
	 * A crypto service key of the system model.
	 * An instance without model element ({@link #isValid()} is false) stands for a missing key.
	 */
	public static class CryptoServiceKey extends CryptoServiceElement {
		public CryptoServiceKey(IEntity entity) {
			super(entity);
		}

		/**
		 * @return the length of the key in bits, if given
		 */
		public Optional<Long> getKeyBitLength() {
			return new ParameterRetrieverAR44<Long>().getAttribute(entity, "Length");
		}
	}

	/**
	 * A crypto service queue of the system model.
	 * An instance without model element ({@link #isValid()} is false) stands for a missing queue.
	 */
	public static class CryptoServiceQueue extends CryptoServiceElement {
		public CryptoServiceQueue(IEntity entity) {
			super(entity);
		}

		public Optional<Long> getQueueSize() {
			return new ParameterRetrieverAR44<Long>().getAttribute(entity, "QueueSize");
		}
	}

	/**
	 * A crypto service certificate of the system model together with the chain of its next higher
	 * certificates.
	 */
	public static class CryptoServiceCertificate {
		private final IEntity entity;

		/**
		 * The next higher certificate in the certificate hierarchy, if any.
		 */
		public final Optional<CryptoServiceCertificate> nextHigherCertificate;

		private CryptoServiceCertificate(IEntity entity, Optional<CryptoServiceCertificate> nextHigherCertificate) {
			this.entity = entity;
			this.nextHigherCertificate = nextHigherCertificate;
		}

		/**
		 * Creates the certificate of the given model element and of its chain of next higher certificates.
		 */
		private static CryptoServiceCertificate create(IEntity certificate) {
			List<IEntity> chain = getCertificateChainOfCertificate(Optional.of(certificate));
			Optional<CryptoServiceCertificate> next = Optional.empty();
			// built from the top of the hierarchy downwards, so that each certificate knows its next higher one
			for (int i = chain.size() - 1; i >= 0; i--) {
				next = Optional.of(new CryptoServiceCertificate(chain.get(i), next));
			}
			return next.get();
		}

		public String getMangledName(INameMangler nm) {
			return nm.getMangledName(entity);
		}

		/**
		 * @return the short name of the certificate
		 */
		public String getName() {
			return new ParameterRetrieverAR44<String>().getAttribute(entity, "ShortName").orElse(null);
		}

		public Optional<String> getAlgorithmFamily() {
			return new ParameterRetrieverAR44<String>().getAttribute(entity, "AlgorithmFamily");
		}

		/**
		 * @return the format of the certificate as given in the model, e.g. "X-509" or "CVC"
		 */
		public Optional<String> getFormat() {
			return ParameterRetrieverAR44.getEnumValueAsString(entity, "Format");
		}

		public Optional<Long> getMaximumLength() {
			return new ParameterRetrieverAR44<Long>().getAttribute(entity, "MaximumLength");
		}

		/**
		 * @return this certificate followed by its next higher certificates, from the lowest to the highest level
		 */
		public List<CryptoServiceCertificate> getCertificateChain() {
			List<CryptoServiceCertificate> ret = new LinkedList<>();
			Optional<CryptoServiceCertificate> cert = Optional.of(this);
			while (cert.isPresent()) {
				ret.add(cert.get());
				cert = cert.get().nextHigherCertificate;
			}
			return ret;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof CryptoServiceCertificate && ((CryptoServiceCertificate) other).entity == entity;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(entity);
		}
	}

	/**
	 * The PSK identity of a TLS cipher suite.
	 */
	public static class TLSPskIdentity {
		private final IEntity pskIdentity;

		private TLSPskIdentity(IEntity pskIdentity) {
			this.pskIdentity = pskIdentity;
		}

		/**
		 * @return the PSK identity, used by the client
		 */
		public Optional<String> getPskIdentity() {
			return new ParameterRetrieverAR44<String>().getAttribute(pskIdentity, "PskIdentity");
		}

		/**
		 * @return the PSK identity hint, provided by the server
		 */
		public Optional<String> getPskIdentityHint() {
			return new ParameterRetrieverAR44<String>().getAttribute(pskIdentity, "PskIdentityHint");
		}

		private Optional<CryptoServiceKey> getPreSharedKey() {
			return getEntityAttribute(pskIdentity, "PreSharedKey").map(key -> new CryptoServiceKey(key));
		}
	}

	/**
	 * The named elliptic curves (TLS supported groups) known to the importer.
	 */
	public enum NamedCurve {
		X_25519(29L, "CRYPTO_ALGOFAM_ED25519"),
		SECP_256_R_1(23L, "CRYPTO_ALGOFAM_ECCNIST");

		/** The TLS id of the named curve. */
		public final long id;
		/** The Csm algorithm family of signatures with keys on this curve. */
		public final String algoFamily;

		private NamedCurve(long id, String algoFamily) {
			this.id = id;
			this.algoFamily = algoFamily;
		}

		private static Optional<NamedCurve> fromId(long id) {
			Optional<NamedCurve> ret = Optional.empty();
			for (NamedCurve curve : values()) {
				if (curve.id == id) {
					ret = Optional.of(curve);
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * The TLS signature schemes known to the importer.
	 */
	public enum SignatureScheme {
		ECDSA_SECP256R1_SHA256(0x0403L, "ecdsa_secp256r1_sha256", "CRYPTO_ALGOFAM_SHA2_256"),
		ED_25519(0x0807L, "ed25519", null);

		/** The TLS id of the signature scheme. */
		public final long id;
		/** The Csm (secondary) algorithm family of the hash of the signature scheme, null if the scheme has none of its own. */
		public final String algoFamily;

		private final String tlsName;

		private SignatureScheme(long id, String tlsName, String algoFamily) {
			this.id = id;
			this.tlsName = tlsName;
			this.algoFamily = algoFamily;
		}

		/**
		 * @param scheme the signature scheme as given in the model: its TLS id (decimal or hexadecimal) or its TLS name
		 */
		private static Optional<SignatureScheme> fromString(String scheme) {
			Optional<SignatureScheme> ret = Optional.empty();
			String name = scheme.trim().toLowerCase(Locale.ROOT).replace('-', '_');
			Long id = null;
			try {
				id = Long.decode(scheme.trim());
			} catch (NumberFormatException e) {
				id = null;
			}
			for (SignatureScheme s : values()) {
				if ((id != null && s.id == id) || s.tlsName.equals(name)) {
					ret = Optional.of(s);
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * A TLS cipher suite of the system model.
	 */
	public interface ITLSCipherSuite {

		/** @return the TLS id of the cipher suite, if given */
		Optional<Long> getCiphersuiteId();

		Optional<Long> getCiphersuitePriority();

		Optional<CryptoServicePrimitive> getAuthentication();

		Optional<CryptoServicePrimitive> getEncryption();

		List<CryptoServicePrimitive> getKeyExchanges();

		/** @return the known named curves of the cipher suite */
		Set<NamedCurve> getNamedCurves();

		/** @return the known signature schemes of the cipher suite */
		Set<SignatureScheme> getSignatureSchemes();

		Optional<CryptoServiceCertificate> getLocalCertificate();

		Optional<CryptoServiceCertificate> getRemoteCertificate();

		Optional<TLSPskIdentity> getPskIdentity();

		Optional<Boolean> getUseExtensionEncryptThenMac();

		Optional<Boolean> getUseSecurityExtensionRecordSizeLimit();
	}

	/**
	 * A TLS cipher suite of a TLS crypto service mapping. The switches of the security extensions are
	 * taken from the properties of the cipher suite, else from the mapping.
	 */
	private static class TLSCipherSuite implements ITLSCipherSuite {
		private final IEntity cipherSuite;
		private final IEntity tlsCryptoServiceMapping;

		private TLSCipherSuite(IEntity cipherSuite, IEntity tlsCryptoServiceMapping) {
			this.cipherSuite = cipherSuite;
			this.tlsCryptoServiceMapping = tlsCryptoServiceMapping;
		}

		@Override
		public Optional<Long> getCiphersuiteId() {
			return new ParameterRetrieverAR44<Long>().getAttribute(cipherSuite, "CipherSuiteId");
		}

		@Override
		public Optional<Long> getCiphersuitePriority() {
			return new ParameterRetrieverAR44<Long>().getAttribute(cipherSuite, "Priority");
		}

		@Override
		public Optional<CryptoServicePrimitive> getAuthentication() {
			return getEntityAttribute(cipherSuite, "Authentication").map(csp -> new CryptoServicePrimitive(csp));
		}

		@Override
		public Optional<CryptoServicePrimitive> getEncryption() {
			return getEntityAttribute(cipherSuite, "Encryption").map(csp -> new CryptoServicePrimitive(csp));
		}

		@Override
		public List<CryptoServicePrimitive> getKeyExchanges() {
			return getEntitiesAttribute(cipherSuite, "KeyExchanges").stream()
					.map(csp -> new CryptoServicePrimitive(csp))
					.collect(Collectors.toList());
		}

		@Override
		public Set<NamedCurve> getNamedCurves() {
			Set<NamedCurve> ret = new LinkedHashSet<>();
			for (IEntity curve : getEntitiesAttribute(cipherSuite, "EllipticCurves")) {
				Optional<Long> curveId = new ParameterRetrieverAR44<Long>().getAttribute(curve, "NamedCurveId");
				if (curveId.isPresent()) {
					NamedCurve.fromId(curveId.get()).ifPresent(ret::add);
				}
			}
			return ret;
		}

		@Override
		public Set<SignatureScheme> getSignatureSchemes() {
			Set<SignatureScheme> ret = new LinkedHashSet<>();
			for (IEntity signature : getEntitiesAttribute(cipherSuite, "Signatures")) {
				Optional<String> scheme = new ParameterRetrieverAR44<String>().getAttribute(signature, "SignatureScheme");
				if (scheme.isPresent()) {
					SignatureScheme.fromString(scheme.get()).ifPresent(ret::add);
				}
			}
			return ret;
		}

		@Override
		public Optional<CryptoServiceCertificate> getLocalCertificate() {
			return Optional.ofNullable(getLocalCertificateOfCiphersuite(cipherSuite)).map(cert -> CryptoServiceCertificate.create(cert));
		}

		@Override
		public Optional<CryptoServiceCertificate> getRemoteCertificate() {
			return Optional.ofNullable(getRemoteCertificateOfCiphersuite(cipherSuite)).map(cert -> CryptoServiceCertificate.create(cert));
		}

		@Override
		public Optional<TLSPskIdentity> getPskIdentity() {
			return getEntityAttribute(cipherSuite, "PskIdentity").map(pskId -> new TLSPskIdentity(pskId));
		}

		@Override
		public Optional<Boolean> getUseExtensionEncryptThenMac() {
			return getExtensionSwitch("TcpIpTlsUseSecurityExtensionForceEncryptThenMac", "UseSecurityExtensionForceEncryptThenMac");
		}

		@Override
		public Optional<Boolean> getUseSecurityExtensionRecordSizeLimit() {
			return getExtensionSwitch("TcpIpTlsUseSecurityExtensionRecordSizeLimit", "UseSecurityExtensionRecordSizeLimit");
		}

		private Optional<Boolean> getExtensionSwitch(String propsAttrName, String mappingAttrName) {
			Optional<IEntity> props = getEntityAttribute(cipherSuite, "Props");
			Optional<Boolean> ret = props.isPresent()
					? new ParameterRetrieverAR44<Boolean>().getAttribute(props.get(), propsAttrName)
					: Optional.empty();
			if (!ret.isPresent()) {
				ret = new ParameterRetrieverAR44<Boolean>().getAttribute(tlsCryptoServiceMapping, mappingAttrName);
			}
			return ret;
		}
	}

	/**
	 * The TLS cipher suites supported by the importer, with the crypto service primitives they need.
	 */
	public enum TLSCiphersuiteTemplate {
		TLS_PSK_WITH_AES_128_GCM_SHA256(168L, false,
				PrimitiveTemplate.of("CRYPTO_ALGOFAM_SHA2_256"),
				Optional.of(PrimitiveTemplate.of("CRYPTO_ALGOFAM_AES", "CRYPTO_ALGOMODE_GCM"))),
		TLS_PSK_WITH_NULL_SHA256(176L, false,
				PrimitiveTemplate.of("CRYPTO_ALGOFAM_SHA2_256"),
				Optional.empty()),
		TLS_ECDHE_ECDSA_WITH_NULL_SHA(49158L, true,
				PrimitiveTemplate.of("CRYPTO_ALGOFAM_SHA1"),
				Optional.empty()),
		TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(49195L, true,
				PrimitiveTemplate.of("CRYPTO_ALGOFAM_SHA2_256"),
				Optional.of(PrimitiveTemplate.of("CRYPTO_ALGOFAM_AES", "CRYPTO_ALGOMODE_GCM"))),
		TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(49187L, true,
				PrimitiveTemplate.of("CRYPTO_ALGOFAM_SHA2_256"),
				Optional.of(PrimitiveTemplate.of("CRYPTO_ALGOFAM_AES", "CRYPTO_ALGOMODE_CBC")));

		/**
		 * The algorithm family and, if it matters, the algorithm mode that a crypto service primitive of a
		 * cipher suite must have.
		 */
		public static class PrimitiveTemplate {
			public final String algorithmFamily;
			public final Optional<String> algorithmMode;

			private PrimitiveTemplate(String algorithmFamily, Optional<String> algorithmMode) {
				this.algorithmFamily = algorithmFamily;
				this.algorithmMode = algorithmMode;
			}

			private static PrimitiveTemplate of(String algorithmFamily) {
				return new PrimitiveTemplate(algorithmFamily, Optional.empty());
			}

			private static PrimitiveTemplate of(String algorithmFamily, String algorithmMode) {
				return new PrimitiveTemplate(algorithmFamily, Optional.of(algorithmMode));
			}

			private boolean matches(CryptoServicePrimitive csp) {
				return csp.getAlgorithmFamily().equals(Optional.of(algorithmFamily))
						&& (!algorithmMode.isPresent() || csp.getAlgorithmMode().equals(algorithmMode));
			}
		}

		/** The name of the cipher suite (TlsCiphersuiteName). */
		public final String ciphersuiteName;
		/** The TLS id of the cipher suite. */
		public final long ciphersuiteId;
		/** Whether the cipher suite uses an (ephemeral) key exchange with certificate based signatures. */
		public final boolean usesKeyExchange;
		/** The MAC / hash primitive of the cipher suite. */
		public final PrimitiveTemplate cspAuthentication;
		/** The encryption primitive of the cipher suite, empty for cipher suites without encryption. */
		public final Optional<PrimitiveTemplate> cspEncryption;

		private TLSCiphersuiteTemplate(long ciphersuiteId, boolean usesKeyExchange, PrimitiveTemplate cspAuthentication,
				Optional<PrimitiveTemplate> cspEncryption) {
			this.ciphersuiteName = name();
			this.ciphersuiteId = ciphersuiteId;
			this.usesKeyExchange = usesKeyExchange;
			this.cspAuthentication = cspAuthentication;
			this.cspEncryption = cspEncryption;
		}

		/**
		 * Finds the template of a cipher suite: by the cipher suite id if the cipher suite has one, else by its
		 * authentication, encryption and key exchange primitives.
		 * 
		 * @param optCiphersuite the cipher suite, may be empty
		 * @return the matching template, empty if there is no cipher suite or it is not supported
		 */
		public static Optional<TLSCiphersuiteTemplate> findMatchingTemplate(Optional<ITLSCipherSuite> optCiphersuite) {
			Optional<TLSCiphersuiteTemplate> ret = Optional.empty();
			if (optCiphersuite.isPresent()) {
				ITLSCipherSuite cs = optCiphersuite.get();
				Optional<Long> ciphersuiteId = cs.getCiphersuiteId();
				for (TLSCiphersuiteTemplate template : values()) {
					boolean matches = ciphersuiteId.isPresent()
							? template.ciphersuiteId == ciphersuiteId.get().longValue()
							: template.matchesPrimitives(cs);
					if (matches) {
						ret = Optional.of(template);
						break;
					}
				}
			}
			return ret;
		}

		private boolean matchesPrimitives(ITLSCipherSuite cs) {
			Optional<CryptoServicePrimitive> authentication = cs.getAuthentication();
			Optional<CryptoServicePrimitive> encryption = cs.getEncryption();
			boolean encryptionMatches = cspEncryption.isPresent()
					? encryption.isPresent() && cspEncryption.get().matches(encryption.get())
					: !encryption.isPresent();
			return authentication.isPresent() && cspAuthentication.matches(authentication.get())
					&& encryptionMatches
					&& usesKeyExchange == !cs.getKeyExchanges().isEmpty();
		}
	}

	/**
	 * The Csm job of a secured PDU instance, with the crypto service primitive, key and queue of the
	 * SecOC crypto service mapping of the PDU triggering of the secured PDU.
	 */
	public static class CsmJobForSecOC {
		public final CryptoServicePrimitive csp;
		public final CryptoServiceKey csk;
		public final CryptoServiceQueue csq;
		private final AbstractPduInstance securedPduInst;

		private CsmJobForSecOC(AbstractPduInstance securedPduInst, IEntity secOCCryptoServiceMapping) {
			this.securedPduInst = securedPduInst;
			this.csp = new CryptoServicePrimitive(getCryptoServicePrimitiveOfCryptoServiceMapping(secOCCryptoServiceMapping).orElse(null));
			this.csk = new CryptoServiceKey(getCryptoServiceKeyOfCryptoServiceMapping(secOCCryptoServiceMapping).orElse(null));
			this.csq = new CryptoServiceQueue(getCryptoServiceQueueOfCryptoServiceMapping(secOCCryptoServiceMapping).orElse(null));
		}

		/**
		 * @return the name of the Csm job: the name of the secured PDU instance as seen by the modules above the PduR
		 */
		public String getShortName(PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm,
				boolean addInstSuffix) {
			return TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(securedPduInst, pduRULTxFanoutInfo, nm, addInstSuffix);
		}
	}

	/**
	 * A TLS connection: a socket connection whose local socket address has a TLS crypto service mapping.
	 */
	public static class TLSConnection {
		private final SoAdSoConnGroup soConnGroup;
		private final SoAdSoConn soConn;
		private final IEntity tlsCryptoServiceMapping;
		private final Optional<ITLSCipherSuite> ciphersuite;
		private final Optional<Long> maxTransmissionUnit;

		private TLSConnection(SoAdSoConnGroup soConnGroup, SoAdSoConn soConn, IEntity tlsCryptoServiceMapping, IEcuInstance ecu) {
			this.soConnGroup = soConnGroup;
			this.soConn = soConn;
			this.tlsCryptoServiceMapping = tlsCryptoServiceMapping;
			this.ciphersuite = selectCiphersuite(tlsCryptoServiceMapping);
			this.maxTransmissionUnit = getMaximumTransmissionUnit(ecu, soConnGroup.getLocalAddress());
		}

		/**
		 * The cipher suite of the connection: the first cipher suite of the mapping that is supported, else the first one.
		 */
		private static Optional<ITLSCipherSuite> selectCiphersuite(IEntity tlsCryptoServiceMapping) {
			List<ITLSCipherSuite> ciphersuites = SystemModelAdaptor.getCipherSuitesOfCryptoServiceMapping(tlsCryptoServiceMapping).stream()
					.map(cs -> new TLSCipherSuite(cs, tlsCryptoServiceMapping))
					.collect(Collectors.toList());
			Optional<ITLSCipherSuite> ret = ciphersuites.stream()
					.filter(cs -> TLSCiphersuiteTemplate.findMatchingTemplate(Optional.of(cs)).isPresent())
					.findFirst();
			if (!ret.isPresent()) {
				ret = ciphersuites.stream().findFirst();
			}
			return ret;
		}

		private static Optional<Long> getMaximumTransmissionUnit(IEcuInstance ecu, SocketAddress localAddress) {
			Long ret = null;
			IEthernetPhysicalChannel vlan = localAddress.getVLAN();
			if (vlan != null) {
				ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(vlan);
				if (clst instanceof IEthernetCluster) {
					for (IEthernetCommunicationController cc : EthernetInfoCollector.getEthernetControllersOfEcuInstanceAndCluster(ecu, (IEthernetCluster) clst)) {
						if (localAddress.getAllSAs().stream().anyMatch(sa -> EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, cc))) {
							ret = EthernetInfoCollector.getMaximumTransmissionUnit(cc, vlan);
							break;
						}
					}
				}
			}
			return Optional.ofNullable(ret);
		}

		/**
		 * @return the local address of the connection, shared by all TLS connections of one TlsConnection container
		 */
		public SocketAddress getLocalAddress() {
			return soConnGroup.getLocalAddress();
		}

		/**
		 * @return the name of the TlsConnection container of the local address of this connection
		 */
		public String getTlsConnectionContainerName(INameMangler nm) {
			Collection<ISocketAddress> localSAs = getLocalAddress().getAllSAs();
			return localSAs.isEmpty() ? soConnGroup.getMangledName() : nm.getMangledName(localSAs.iterator().next());
		}

		/**
		 * @return the name of this TLS connection: the name of its socket connection
		 */
		public String getMangledName(INameMangler nm) {
			return soConn.getMangledName();
		}

		/**
		 * @return the AUTOSAR path of the socket connection, or of its local (and remote) socket address
		 */
		public String getASPath() {
			String ret;
			EthernetSocketInstance socketInst = soConn.getAllRoutes().iterator().next().socketInst;
			IEntity socket = socketInst.getEntity();
			if (socket != null) {
				ret = SystemModelAdaptor.getASPath(socket);
			} else {
				StringBuilder b = new StringBuilder(SystemModelAdaptor.getASPath(socketInst.getLocalAddress()));
				if (socketInst.getRemoteAddress() != null) {
					b.append(" -> ").append(SystemModelAdaptor.getASPath(socketInst.getRemoteAddress()));
				}
				ret = b.toString();
			}
			return ret;
		}

		/**
		 * @return whether this is a DTLS connection, i.e. a connection over UDP
		 */
		public boolean isDTLsConnection() {
			return "Udp".equals(getLocalAddress().getProtocol());
		}

		/**
		 * @return "TLS_SERVER" if the local address is the server of the connection, "TLS_CLIENT" else; empty if
		 *         the transport protocol of the local address is unknown
		 */
		public Optional<String> getTlsEndpointType() {
			Optional<String> ret = Optional.empty();
			if (getLocalAddress().getProtocol() != null) {
				ret = Optional.of(soConnGroup.isServer() ? TLS_SERVER : TLS_CLIENT);
			}
			return ret;
		}

		public Optional<ITLSCipherSuite> getCiphersuite() {
			return ciphersuite;
		}

		/**
		 * @return whether the connection needs a local certificate: always for the server of a cipher suite with
		 *         key exchange, for the client only if the server requests client authentication
		 */
		public boolean needsLocalCertificate() {
			Optional<String> endpointType = getTlsEndpointType();
			return usesCertificates() && endpointType.isPresent()
					&& (TLS_SERVER.equals(endpointType.get()) || isClientAuthenticationRequested());
		}

		/**
		 * @return whether the connection needs a remote certificate: always for the client of a cipher suite with
		 *         key exchange, for the server only if it requests client authentication
		 */
		public boolean needsRemoteCertificate() {
			Optional<String> endpointType = getTlsEndpointType();
			return usesCertificates() && endpointType.isPresent()
					&& (TLS_CLIENT.equals(endpointType.get()) || isClientAuthenticationRequested());
		}

		private boolean usesCertificates() {
			Optional<TLSCiphersuiteTemplate> template = TLSCiphersuiteTemplate.findMatchingTemplate(ciphersuite);
			return template.isPresent() && template.get().usesKeyExchange;
		}

		private boolean isClientAuthenticationRequested() {
			return new ParameterRetrieverAR44<Boolean>().getAttribute(tlsCryptoServiceMapping, "UseClientAuthenticationRequest").orElse(Boolean.FALSE);
		}

		/**
		 * @return the length in bits of the pre-shared key of the cipher suite, if given
		 */
		public Optional<Long> getPSKLengthBits() {
			return ciphersuite.flatMap(cs -> cs.getPskIdentity())
					.flatMap(pskIdentity -> pskIdentity.getPreSharedKey())
					.flatMap(psk -> psk.getKeyBitLength());
		}

		/**
		 * @return the MTU of the Ethernet controller of the local address on its VLAN, if known
		 */
		public Optional<Long> getMaxTransmissionUnit() {
			return maxTransmissionUnit;
		}

		public Set<NamedCurve> getNamedCurves() {
			return ciphersuite.isPresent() ? ciphersuite.get().getNamedCurves() : Collections.emptySet();
		}

		public Set<SignatureScheme> getSignatureSchemes() {
			return ciphersuite.isPresent() ? ciphersuite.get().getSignatureSchemes() : Collections.emptySet();
		}
	}

	private final Map<AbstractPduInstance, CsmJobForSecOC> securedPduInstanceToCsmJobMap;
	private final List<TLSConnection> tlsConnections;

	/**
	 * Collects the crypto services of the ECU of the given datagram instances.
	 * 
	 * @param dic the datagram instances of the ECU
	 * @param soConnInfo the socket connections of the ECU; if empty, no TLS connections are collected
	 */
	public CryptoServiceInfoCollector(DatagramInstanceCollector dic, Optional<SoConnInfo> soConnInfo) {
		this.securedPduInstanceToCsmJobMap = collectCsmJobsForSecOC(dic);
		this.tlsConnections = soConnInfo.isPresent() ? collectTLSConnections(soConnInfo.get(), dic.getEcu()) : Collections.emptyList();
	}

	/**
	 * @return the Csm jobs of the secured PDU instances whose PDU triggering has a SecOC crypto service mapping
	 */
	public Map<AbstractPduInstance, CsmJobForSecOC> getSecuredPduInstanceToCsmJobMap() {
		return securedPduInstanceToCsmJobMap;
	}

	/**
	 * @return the TLS connections of the socket connections of the ECU
	 */
	public List<TLSConnection> getTLSConnections() {
		return tlsConnections;
	}

	private static Map<AbstractPduInstance, CsmJobForSecOC> collectCsmJobsForSecOC(DatagramInstanceCollector dic) {
		Map<AbstractPduInstance, CsmJobForSecOC> ret = new LinkedHashMap<>();
		Collection<AbstractPduInstance> securedPduInsts = new LinkedList<>(SecOCHelper.getSecuredAndPayloadPduInstances(dic).getFirst());
		for (SduInstance sduInst : dic.getAllSduInstances()) {
			if (sduInst.getAuthenticatedSduInstance() != null) {
				securedPduInsts.add(sduInst);
			}
		}
		for (AbstractPduInstance securedPduInst : securedPduInsts) {
			IPduTriggering pt = GenericCollector.getPduTriggeringForPduOnChannel(securedPduInst.getPdu(), securedPduInst.getPhysicalChannel());
			if (pt != null) {
				Optional<IEntity> secOCCryptoServiceMapping = getSecOCCryptoServiceMappingOfPduTriggering(pt);
				if (secOCCryptoServiceMapping.isPresent()) {
					ret.put(securedPduInst, new CsmJobForSecOC(securedPduInst, secOCCryptoServiceMapping.get()));
				}
			}
		}
		return ret;
	}

	private static List<TLSConnection> collectTLSConnections(SoConnInfo soConnInfo, IEcuInstance ecu) {
		List<TLSConnection> ret = new LinkedList<>();
		for (SoAdSoConnGroup soConnGroup : soConnInfo.getSoConnGroups()) {
			Optional<IEntity> tlsCryptoServiceMapping = soConnGroup.getLocalAddress().getAllSAs().stream()
					.map(sa -> getTLSCryptoServiceMappingOfSocketAddress(sa))
					.filter(mapping -> mapping.isPresent())
					.map(mapping -> mapping.get())
					.findFirst();
			if (tlsCryptoServiceMapping.isPresent()) {
				for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
					ret.add(new TLSConnection(soConnGroup, soConn, tlsCryptoServiceMapping.get(), ecu));
				}
			}
		}
		return ret;
	}

	/**
	 * @return the SecOC crypto service mapping of the PDU triggering, if any
	 */
	public static Optional<IEntity> getSecOCCryptoServiceMappingOfPduTriggering(IPduTriggering pt) {
		return getEntityAttribute(pt, "SecOcCryptoMapping");
	}

	/**
	 * @return the authentication primitive of a SecOC crypto service mapping, if any
	 */
	public static Optional<IEntity> getCryptoServicePrimitiveOfCryptoServiceMapping(IEntity cryptoServiceMapping) {
		return getEntityAttribute(cryptoServiceMapping, "Authentication");
	}

	public static Optional<IEntity> getCryptoServiceQueueOfCryptoServiceMapping(IEntity cryptoServiceMapping) {
		return getEntityAttribute(cryptoServiceMapping, "CryptoServiceQueue");
	}

	public static Optional<IEntity> getCryptoServiceKeyOfCryptoServiceMapping(IEntity cryptoServiceMapping) {
		return getEntityAttribute(cryptoServiceMapping, "CryptoServiceKey");
	}

	/**
	 * @return the TLS cipher suites of the TLS crypto service mapping of the application endpoint of the socket address
	 */
	public static Collection<IEntity> getTLSCipherSuitesOfSocketAddress(ISocketAddress sa) {
		Optional<IEntity> tlsCryptoServiceMapping = getTLSCryptoServiceMappingOfSocketAddress(sa);
		return tlsCryptoServiceMapping.isPresent()
				? SystemModelAdaptor.getCipherSuitesOfCryptoServiceMapping(tlsCryptoServiceMapping.get())
				: Collections.emptyList();
	}

	/**
	 * @return the pre-shared key of the PSK identity of the cipher suite, if any
	 */
	public static Optional<IEntity> getPresharedKeyOfTLSCipherSuite(IEntity tlsCipherSuite) {
		Optional<IEntity> pskIdentity = getEntityAttribute(tlsCipherSuite, "PskIdentity");
		return pskIdentity.isPresent() ? getEntityAttribute(pskIdentity.get(), "PreSharedKey") : Optional.empty();
	}

	/**
	 * @return the authentication, encryption and key exchange primitives of the cipher suite
	 */
	public static Collection<IEntity> getCryptoServicePrimitivesOfTLSCipherSuite(IEntity tlsCipherSuite) {
		Set<IEntity> ret = new LinkedHashSet<>();
		getEntityAttribute(tlsCipherSuite, "Authentication").ifPresent(ret::add);
		getEntityAttribute(tlsCipherSuite, "Encryption").ifPresent(ret::add);
		ret.addAll(getEntitiesAttribute(tlsCipherSuite, "KeyExchanges"));
		return ret;
	}

	/**
	 * @return the certificate of the local endpoint of the cipher suite, or null
	 */
	public static IEntity getLocalCertificateOfCiphersuite(IEntity tlsCipherSuite) {
		return getEntityAttribute(tlsCipherSuite, "Certificate").orElse(null);
	}

	/**
	 * @return the certificate of the remote endpoint of the cipher suite, or null
	 */
	public static IEntity getRemoteCertificateOfCiphersuite(IEntity tlsCipherSuite) {
		return getEntityAttribute(tlsCipherSuite, "RemoteCertificate").orElse(null);
	}

	/**
	 * @param certificate the certificate, may be empty
	 * @return the certificate followed by its next higher certificates, from the lowest to the highest level;
	 *         empty if there is no certificate
	 */
	public static List<IEntity> getCertificateChainOfCertificate(Optional<IEntity> certificate) {
		List<IEntity> ret = new LinkedList<>();
		Optional<IEntity> cert = certificate;
		// a certificate already in the chain ends it, so that a cyclic hierarchy does not loop
		while (cert.isPresent() && !ret.contains(cert.get())) {
			ret.add(cert.get());
			cert = getEntityAttribute(cert.get(), "NextHigherCertificate");
		}
		return ret;
	}

	private static Optional<IEntity> getTLSCryptoServiceMappingOfSocketAddress(ISocketAddress sa) {
		IApplicationEndpoint aep = sa.getApplicationEndpoint();
		return aep != null ? getEntityAttribute(aep, "TlsCryptoMapping") : Optional.empty();
	}

	private static Optional<IEntity> getEntityAttribute(IEntity ent, String attrName) {
		return new ParameterRetrieverAR44<IEntity>().getAttribute(ent, attrName);
	}

	/**
	 * @return the elements of a multiple attribute, whether the model holds them as collection or as map
	 */
	private static Collection<IEntity> getEntitiesAttribute(IEntity ent, String attrName) {
		Collection<IEntity> ret = new LinkedList<>();
		Optional<Object> val = new ParameterRetrieverAR44<Object>().getAttribute(ent, attrName);
		if (val.isPresent()) {
			Collection<?> elements = val.get() instanceof Map ? ((Map<?, ?>) val.get()).values()
					: val.get() instanceof Collection ? (Collection<?>) val.get() : Collections.emptyList();
			for (Object element : elements) {
				if (element instanceof IEntity) {
					ret.add((IEntity) element);
				}
			}
		}
		return ret;
	}
}
