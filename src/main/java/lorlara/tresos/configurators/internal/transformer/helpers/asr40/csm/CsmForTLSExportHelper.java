package lorlara.tresos.configurators.internal.transformer.helpers.asr40.csm;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceKey;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceQueue;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.ITLSCipherSuite;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.NamedCurve;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.SignatureScheme;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSCiphersuiteTemplate;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSConnection;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class CsmForTLSExportHelper {

	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection </br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive for the generation of the PSK-based pre-master secret.</br>
	 * Corresponding primitive: {@link #CSP_MACGEN_PREMASTER_SHA2_256}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_PRM_PREMASTER = "PRFPreMasterSecret";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive for the generation of the actual PSK-based master secret</br>
	 * Corresponding primitive: {@link #CSP_MACGEN_MASTER_SHA2_256}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_PRM_MASTER = "PRFMasterSecret";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive for the computation of the MAC digest</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_MAC_GENERATE = "MACGenerate";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive that verifies MAC digests</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_MAC_VERIFY = "MACVerify";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a hash primitive</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_HASH = "Hash";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every exported TLS connection</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a random number generation primitive</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_RANDOM = "Random";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey>. Nothing is exported in case of a cipher suite without encryption / decryption.
	 * </br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive to encrypt the record payload.</br>
	 * Corresponding primitive: e.g. {@link #CSP_ENCRYPT_AES_128_GCM}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_ENCRYPT = "Encrypt";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey>. Nothing is exported in case of a cipher suite without encryption / decryption.
	 * </br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive to decrypt the record payload.</br>
	 * Corresponding primitive: e.g. {@link #CSP_DECRYPT_AES_128_GCM}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_DECRYPT = "Decrypt";
	/**
	 * Each prefix corresponds to one <CsmKey> for every TLS connection that uses signature generation or verification</br>
	 */
	public static final String PREFIX_EPHEMERAL = "Ephemeral";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every TLS connection whose cipher suite supports signatures and that needs a local
	 * certificate</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive to generate a signature.</br>
	 * 
	 * Corresponding primitive: {@link #CSP_SIGNATURE_GENERATE}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_SIGGEN = "SignatureGenerate";
	/**
	 * Each prefix corresponds to one <CsmJob> container and one <CsmKey> for every TLS connection whose cipher suite supports signatures and that needs a remote
	 * certificate</br>
	 * 
	 * This is a prefix for a <CsmJob> container that refers to a primitive to verify a signature.</br>
	 * 
	 * Corresponding primitive: {@link #CSP_SIGNATURE_VERIFY}</br>
	 * The container names are in the format: [prefix][mangled TLS connection name]
	 */
	public static final String PREFIX_SIGVERIFY = "SignatureVerify";

	private static final CsmPrimitive CSP_MACGEN_PREMASTER_SHA2_256 = new CsmPrimitive("CsmMacGenerate",
			Arrays.asList(
					CsmParam.param("CsmMacGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateAlgorithmKeyLength", context -> CsmParam.getPreMasterSecretLengthFromPSKLength(context)),
					CsmParam.param("CsmMacGenerateAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacGenerateResultLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACGEN_MASTER_SHA2_256 = new CsmPrimitive("CsmMacGenerate",
			Arrays.asList(
					CsmParam.param("CsmMacGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmMacGenerateAlgorithmKeyLength", 48),
					CsmParam.param("CsmMacGenerateAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacGenerateResultLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_SIGNATURE_GENERATE = new CsmPrimitive("CsmSignatureGenerate",
			Arrays.asList(
					CsmParam.paramWithEnumContextFunction("CsmSignatureGenerateAlgorithmFamiliy", context -> CsmParam.getAlgofamFromEllipticCurve(context)),
					CsmParam.paramWithEnumContextFunction("CsmSignatureGenerateAlgorithmSecondaryFamily", context -> CsmParam.getAlgofamFromSignatureAlgorithm(context))
					));;

	private static final CsmPrimitive CSP_SIGNATURE_VERIFY = new CsmPrimitive("CsmSignatureVerify",
			Arrays.asList(
					CsmParam.paramWithEnumContextFunction("CsmSignatureVerifyAlgorithmFamiliy", context -> CsmParam.getAlgofamFromEllipticCurve(context)),
					CsmParam.paramWithEnumContextFunction("CsmSignatureVerifyAlgorithmSecondaryFamily", context -> CsmParam.getAlgofamFromSignatureAlgorithm(context))
					));

	private static final CsmPrimitive CSP_MACGEN_SHA2_256 = new CsmPrimitive("CsmMacGenerate",
			Arrays.asList(
					CsmParam.param("CsmMacGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmMacGenerateAlgorithmKeyLength", 32),
					CsmParam.param("CsmMacGenerateAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacGenerateResultLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACVERIFY_SHA2_256 = new CsmPrimitive("CsmMacVerify",
			Arrays.asList(
					CsmParam.param("CsmMacVerifyAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmMacVerifyAlgorithmKeyLength", 32),
					CsmParam.param("CsmMacVerifyAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacVerifyCompareLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacVerifyDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACGEN_SHA2_256_GCM = new CsmPrimitive("CsmMacGenerate",
			Arrays.asList(
					CsmParam.param("CsmMacGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmMacGenerateAlgorithmKeyLength", 32),
					CsmParam.param("CsmMacGenerateResultLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACVERIFY_SHA2_256_GCM = new CsmPrimitive("CsmMacVerify",
			Arrays.asList(
					CsmParam.param("CsmMacVerifyAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmMacVerifyAlgorithmKeyLength", 32),
					CsmParam.param("CsmMacVerifyCompareLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmMacVerifyDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACGEN_SHA_160 = new CsmPrimitive("CsmMacGenerate",
			Arrays.asList(
					CsmParam.param("CsmMacGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA1"),
					CsmParam.param("CsmMacGenerateAlgorithmKeyLength", 20),
					CsmParam.param("CsmMacGenerateAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacGenerateResultLength", 20),
					CsmParam.paramWithNumericContextFunction("CsmMacGenerateDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_MACVERIFY_SHA_160 = new CsmPrimitive("CsmMacVerify",
			Arrays.asList(
					CsmParam.param("CsmMacVerifyAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA1"),
					CsmParam.param("CsmMacVerifyAlgorithmKeyLength", 20),
					CsmParam.param("CsmMacVerifyAlgorithmMode", "CRYPTO_ALGOMODE_HMAC"),
					CsmParam.param("CsmMacVerifyCompareLength", 20),
					CsmParam.paramWithNumericContextFunction("CsmMacVerifyDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_ENCRYPT_AES_128_GCM = new CsmPrimitive("CsmAEADEncrypt",
			Arrays.asList(
					CsmParam.param("CsmAEADEncryptAlgorithmFamiliy", "CRYPTO_ALGOFAM_AES"),
					CsmParam.param("CsmAEADEncryptAlgorithmKeyLength", 16),
					CsmParam.param("CsmAEADEncryptAlgorithmMode", "CRYPTO_ALGOMODE_GCM"),
					CsmParam.param("CsmAEADEncryptTagLength", 16),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptAssociatedDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptCiphertextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptPlaintextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_DECRYPT_AES_128_GCM = new CsmPrimitive("CsmAEADDecrypt",
			Arrays.asList(
					CsmParam.param("CsmAEADDecryptAlgorithmFamiliy", "CRYPTO_ALGOFAM_AES"),
					CsmParam.param("CsmAEADDecryptAlgorithmKeyLength", 16),
					CsmParam.param("CsmAEADDecryptAlgorithmMode", "CRYPTO_ALGOMODE_GCM"),
					CsmParam.param("CsmAEADDecryptTagLength", 16),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptAssociatedDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptCiphertextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptPlaintextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_ENCRYPT_AES_128_CBC = new CsmPrimitive("CsmAEADEncrypt",
			Arrays.asList(
					CsmParam.param("CsmAEADEncryptAlgorithmFamiliy", "CRYPTO_ALGOFAM_AES"),
					CsmParam.param("CsmAEADEncryptAlgorithmKeyLength", 16),
					CsmParam.param("CsmAEADEncryptAlgorithmMode", "CRYPTO_ALGOMODE_CBC"),
					CsmParam.param("CsmAEADEncryptTagLength", 16),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptAssociatedDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptCiphertextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADEncryptPlaintextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_DECRYPT_AES_128_CBC = new CsmPrimitive("CsmAEADDecrypt",
			Arrays.asList(
					CsmParam.param("CsmAEADDecryptAlgorithmFamiliy", "CRYPTO_ALGOFAM_AES"),
					CsmParam.param("CsmAEADDecryptAlgorithmKeyLength", 16),
					CsmParam.param("CsmAEADDecryptAlgorithmMode", "CRYPTO_ALGOMODE_CBC"),
					CsmParam.param("CsmAEADDecryptTagLength", 16),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptAssociatedDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptCiphertextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context)),
					CsmParam.paramWithNumericContextFunction("CsmAEADDecryptPlaintextMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_HASH_SHA2_256 = new CsmPrimitive("CsmHash",
			Arrays.asList(
					CsmParam.param("CsmHashAlgorithmFamiliy", "CRYPTO_ALGOFAM_SHA2_256"),
					CsmParam.param("CsmHashResultLength", 32),
					CsmParam.paramWithNumericContextFunction("CsmHashDataMaxLength", context -> CsmParam.getMaximumDataLengthFromMTU(context))
					));;

	private static final CsmPrimitive CSP_RNG_256 = new CsmPrimitive("CsmRandomGenerate",
			Arrays.asList(
					CsmParam.param("CsmRandomGenerateAlgorithmFamiliy", "CRYPTO_ALGOFAM_RNG"),
					CsmParam.param("CsmRandomGenerateResultLength", 32)
					));

	private static final CsmPrimitivesForTLSCipherSuite CSM_P_TLS_PSK_WITH_AES_128_GCM_SHA256 = new CsmPrimitivesForTLSCipherSuite(
			CSP_MACGEN_PREMASTER_SHA2_256,
			CSP_MACGEN_MASTER_SHA2_256,
			CSP_MACGEN_SHA2_256_GCM,
			CSP_MACVERIFY_SHA2_256_GCM,
			CSP_ENCRYPT_AES_128_GCM,
			CSP_DECRYPT_AES_128_GCM,
			CSP_HASH_SHA2_256,
			"CsmAEADEncryptKeyRef",
			"CsmAEADDecryptKeyRef");

	private static final CsmPrimitivesForTLSCipherSuite CSM_P_TLS_PSK_WITH_NULL_SHA256 = new CsmPrimitivesForTLSCipherSuite(
			CSP_MACGEN_PREMASTER_SHA2_256,
			CSP_MACGEN_MASTER_SHA2_256,
			CSP_MACGEN_SHA2_256,
			CSP_MACVERIFY_SHA2_256,
			null,
			null,
			CSP_HASH_SHA2_256);

	private static final CsmPrimitivesForTLSCipherSuite CSM_P_TLS_ECDHE_ECDSA_WITH_NULL_SHA = new CsmPrimitivesForTLSCipherSuite(
			CSP_MACGEN_PREMASTER_SHA2_256,
			CSP_MACGEN_MASTER_SHA2_256,
			CSP_MACGEN_SHA_160,
			CSP_MACVERIFY_SHA_160,
			null,
			null,
			CSP_HASH_SHA2_256,
			CSP_SIGNATURE_GENERATE,
			CSP_SIGNATURE_VERIFY,
			null,
			null);

	private static final CsmPrimitivesForTLSCipherSuite CSM_P_TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CsmPrimitivesForTLSCipherSuite(
			CSP_MACGEN_PREMASTER_SHA2_256,
			CSP_MACGEN_MASTER_SHA2_256,
			CSP_MACGEN_SHA2_256_GCM,
			CSP_MACVERIFY_SHA2_256_GCM,
			CSP_ENCRYPT_AES_128_GCM,
			CSP_DECRYPT_AES_128_GCM,
			CSP_HASH_SHA2_256,
			CSP_SIGNATURE_GENERATE,
			CSP_SIGNATURE_VERIFY,
			"CsmAEADEncryptKeyRef",
			"CsmAEADDecryptKeyRef");

	private static final CsmPrimitivesForTLSCipherSuite CSM_P_TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CsmPrimitivesForTLSCipherSuite(
			CSP_MACGEN_PREMASTER_SHA2_256,
			CSP_MACGEN_MASTER_SHA2_256,
			CSP_MACGEN_SHA2_256,
			CSP_MACVERIFY_SHA2_256,
			CSP_ENCRYPT_AES_128_CBC,
			CSP_DECRYPT_AES_128_CBC,
			CSP_HASH_SHA2_256,
			CSP_SIGNATURE_GENERATE,
			CSP_SIGNATURE_VERIFY,
			"CsmAEADEncryptKeyRef",
			"CsmAEADDecryptKeyRef");

	private static final Map<Long, CsmPrimitivesForTLSCipherSuite> TLS_CIPHERSUITES_TO_PRIMITIVES_MAP = generateTlsCiphersuiteToPrimitivesMap();

	/**
	 * Maps the TLS cipher suite ids to the primitives needed for them.
	 */
	private static Map<Long, CsmPrimitivesForTLSCipherSuite> generateTlsCiphersuiteToPrimitivesMap() {
		Map<Long, CsmPrimitivesForTLSCipherSuite> ret = new LinkedHashMap<>();
		ret.put(168L,
				CSM_P_TLS_PSK_WITH_AES_128_GCM_SHA256);
		ret.put(176L,
				CSM_P_TLS_PSK_WITH_NULL_SHA256);
		ret.put(49158L,
				CSM_P_TLS_ECDHE_ECDSA_WITH_NULL_SHA);
		ret.put(49195L,
				CSM_P_TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256);
		ret.put(49187L,
				CSM_P_TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256);

		return ret;
	}

	public static class CsmImportInfo {
		public final DCtxt csmJobList;
		public final DCtxt csmQueueList;
		public final DCtxt csmKeyList;
		public final DCtxt csmPrimitiveList;
		public final DatagramInstanceCollector dic;
		public final INameMangler nm;
		public Map<CryptoServiceQueue, DCtxt> exportedCryptoServiceQueueToDCtxtMap = new LinkedHashMap<> ();
		public Map<CryptoServiceKey, DCtxt> exportedCryptoServiceKeyToDCtxtMap = new LinkedHashMap<> ();

		private CsmImportInfo (DCtxt dataContext, DatagramInstanceCollector dic, INameMangler nm) {
			DCtxt csmJobs = dataContext.ctr.nsAddCtr ("IDENTIFIABLE", "CsmJobs");
			this.csmJobList = csmJobs.ctr.nsAddCtrLst ("CsmJob");
			DCtxt csmQueues = dataContext.ctr.nsAddCtr ("IDENTIFIABLE", "CsmQueues");
			this.csmQueueList = csmQueues.ctr.nsAddCtrLst ("CsmQueue");
			DCtxt csmKeys = dataContext.ctr.nsAddCtr ("IDENTIFIABLE", "CsmKeys");
			this.csmKeyList = csmKeys.ctr.nsAddCtrLst ("CsmKey");
			this.csmPrimitiveList = dataContext.ctr.nsAddCtrLst ("CsmPrimitives");
			this.dic = dic;
			this.nm = nm;
		}

		public static CsmImportInfo create (DCtxt dataContext, DatagramInstanceCollector dic, INameMangler nm) {
			return new CsmImportInfo (dataContext, dic, nm);
		}
	}

	private static class CsmPrimitivesForTLSCipherSuite {
		public final CsmPrimitive preMaster;
		public final CsmPrimitive master;
		public final CsmPrimitive macGenerate;
		public final CsmPrimitive macVerify;
		public final CsmPrimitive encrypt;
		public final CsmPrimitive decrypt;
		public final CsmPrimitive hash;
		public final CsmPrimitive sigGenerate;
		public final CsmPrimitive sigVerify;
		public final String encryptKeyRefName;
		public final String decryptKeyRefName;

		public CsmPrimitivesForTLSCipherSuite(CsmPrimitive preMaster, CsmPrimitive master, CsmPrimitive macGenerate, CsmPrimitive macVerify,
				CsmPrimitive encrypt, CsmPrimitive decrypt, CsmPrimitive hash,
				CsmPrimitive sigGenerate, CsmPrimitive sigVerify, String encryptKeyRefName, String decryptKeyRefName) {
			this.preMaster = preMaster;
			this.master = master;
			this.macGenerate = macGenerate;
			this.macVerify = macVerify;
			this.encrypt = encrypt;
			this.decrypt = decrypt;
			this.hash = hash;
			this.sigGenerate = sigGenerate;
			this.sigVerify = sigVerify;
			this.encryptKeyRefName = encryptKeyRefName;
			this.decryptKeyRefName = decryptKeyRefName;
		}

		public CsmPrimitivesForTLSCipherSuite(CsmPrimitive preMaster, CsmPrimitive master, CsmPrimitive macGenerate, CsmPrimitive macVerify,
				CsmPrimitive encrypt, CsmPrimitive decrypt, CsmPrimitive hash,
				String encryptKeyRefName, String decryptKeyRefName) {
			this(preMaster, master, macGenerate, macVerify, encrypt, decrypt, hash, null, null, encryptKeyRefName, decryptKeyRefName);
		}

		public CsmPrimitivesForTLSCipherSuite(CsmPrimitive preMaster, CsmPrimitive master, CsmPrimitive macGenerate, CsmPrimitive macVerify,
				CsmPrimitive encrypt, CsmPrimitive decrypt, CsmPrimitive hash) {
			this(preMaster, master, macGenerate, macVerify, encrypt, decrypt, hash, null, null, null, null);
		}
	}

	@SuppressWarnings("unused")
	private static class CsmPrimitive {
		private final String containerTypeName;
		private final Collection<CsmParam> params;

		public CsmPrimitive(String containerTypeName, Collection<CsmParam> params) {
			this.containerTypeName = containerTypeName;
			this.params = params;
		}

		public Pair<DCtxt, DCtxt> write(String containerName, DCtxt parent, CsmPrimitiveContext context) {
			DCtxt container = parent.ctr.nsAddCtr("IDENTIFIABLE", containerName);
			DCtxt dctxtPrimitive = container.ctr.nsAddCtr("IDENTIFIABLE", this.containerTypeName);
			DCtxt dctxtPrimitiveConfig = ShortNameHelper.createCtrWithSnAttr(dctxtPrimitive, containerTypeName + "Config", containerName);
			for (CsmParam param : this.params) {
				param.write(dctxtPrimitiveConfig, context);
			}
			return new Pair<DCtxt, DCtxt>(container, dctxtPrimitiveConfig);
		}
	}

	/**
	 * Class that stores all context that is necessary to fill context dependent primitive parameters from the information available from the TLS connection
	 */
	private static class CsmPrimitiveContext {
		private final Optional<Long> pskLengthBits;
		private final Optional<Long> maximumTransmissionUnit;
		private final Set<NamedCurve> namedCurves;
		private final Set<SignatureScheme> signatureAlgorithms;

		public CsmPrimitiveContext(Optional<Long> pskLengthBits, Optional<Long> maximumTransmissionUnit,
				Set<NamedCurve> namedCurves, Set<SignatureScheme> signatureAlgorithms) {
			this.pskLengthBits = pskLengthBits;
			this.maximumTransmissionUnit = maximumTransmissionUnit;
			this.namedCurves = namedCurves;
			this.signatureAlgorithms = signatureAlgorithms;
		}
	}

	/**
	 * Class to store the respective primitive params.
	 */
	private static class CsmParam {
		public static enum Type {
			LONG,
			ENUM,
			CONTEXT_LONG,
			CONTEXT_ENUM
		};

		private final String name;
		private final Type type;
		private final String value;

		private final Function<CsmPrimitiveContext, Optional<Long>> contextFunctionToLong;
		private final Function<CsmPrimitiveContext, Optional<String>> contextFunctionToString;

		private static Optional<Long> getPreMasterSecretLengthFromPSKLength(CsmPrimitiveContext ctx) {
			Optional<Long> preMasterSecretLength = Optional.empty();
			if (ctx.pskLengthBits.isPresent()) {
				long pskLengthBits = ctx.pskLengthBits.get();
				if ((pskLengthBits % 8) == 0) {
					final long pskLengthBytes = pskLengthBits / 8;
					// pre-master secret for a PSK of N bytes takes 2 * N + 4 bytes
					preMasterSecretLength = Optional.of((2 * pskLengthBytes) + 4);
				}
			}
			return preMasterSecretLength;
		}

		private static Optional<Long> getMaximumDataLengthFromMTU(CsmPrimitiveContext ctx) {
			return ctx.maximumTransmissionUnit;
		}

		private static Optional<String> getAlgofamFromEllipticCurve(CsmPrimitiveContext ctx) {
			Optional<String> ret = Optional.empty();
			// just take the first curve available
			if (!ctx.namedCurves.isEmpty()) {
				ret = Optional.of(ctx.namedCurves.iterator().next().algoFamily);
			}
			return ret;
		}

		private static Optional<String> getAlgofamFromSignatureAlgorithm(CsmPrimitiveContext ctx) {
			Optional<String> ret = Optional.empty();
			if (!ctx.signatureAlgorithms.isEmpty()) {
				ret = Optional.ofNullable(ctx.signatureAlgorithms.iterator().next().algoFamily);
			}
			return ret;
		}

		private CsmParam (String name, Type type, String value,
				Function<CsmPrimitiveContext, Optional<Long>> contextFunctionToLong,
				Function<CsmPrimitiveContext, Optional<String>> contextFunctionToString) {
			this.name = name;
			this.type = type;
			this.value = value;
			this.contextFunctionToLong = contextFunctionToLong;
			this.contextFunctionToString = contextFunctionToString;
		}

		/**
		 * Adds the primitive parameter to the given container, either with its static value or with the value derived from the context. Context values that are not
		 * available are skipped.
		 * 
		 * @param ctr
		 */
		public void write(DCtxt ctr, CsmPrimitiveContext context) {
			switch (this.type) {
				case LONG:
					ctr.var.nsAddInt("INTEGER", this.name, Long.parseLong(this.value));
					break;
				case ENUM:
					ctr.var.nsAddValue("ENUMERATION", this.name, this.value);
					break;
				case CONTEXT_LONG:
				{
					Optional<Long> derivedVal = contextFunctionToLong.apply(context);
					if (derivedVal.isPresent()) {
						ctr.var.nsAddInt("INTEGER", this.name, derivedVal.get());
					}
				}
				break;
				case CONTEXT_ENUM:
				{
					Optional<String> derivedValStr = contextFunctionToString.apply(context);
					if (derivedValStr.isPresent()) {
						ctr.var.nsAddValue("ENUMERATION", this.name, derivedValStr.get());
					}
				}
				break;
				default:
					throw new IllegalStateException ("Encountered invalid CsmParam type.");
			}
		}

		public static CsmParam param(String name, long val) {
			return new CsmParam(name, Type.LONG, Long.valueOf(val).toString(), null, null);
		}

		public static CsmParam param(String name, String val) {
			return new CsmParam(name, Type.ENUM, val, null, null);
		}

		public static CsmParam paramWithNumericContextFunction(String name, Function<CsmPrimitiveContext, Optional<Long>> contextFunction) {
			return new CsmParam(name, Type.CONTEXT_LONG, null, contextFunction, null);
		}

		public static CsmParam paramWithEnumContextFunction(String name, Function<CsmPrimitiveContext, Optional<String>> contextFunctionString) {
			return new CsmParam(name, Type.CONTEXT_ENUM, null, null, contextFunctionString);
		}
	}

	/**
	 * Exports all CsmJobs, CsmKeys, CsmPrimitives and corresponding references that are necessary to compute the TLS handshakes during runtime for the given
	 * {@code tlsConnections}. Connections with an unsupported cipher suite are reported in {@code status}.
	 * 
	 * @param tlsConnections
	 * @param csmImportInfo
	 * @param status
	 * @throws IllegalStateException
	 */
	public static void exportCryptoServiceContainersForTLS(List<TLSConnection> tlsConnections, CsmImportInfo csmImportInfo, APIOperationStatus status) {
		CsmPrimitiveContext context;
		CsmPrimitivesForTLSCipherSuite p4cs;

		for (TLSConnection tlsConn : tlsConnections) {
			context = getCsmPrimitiveContextForTLSConnection(tlsConn);
			String tlsConnName = tlsConn.getMangledName(csmImportInfo.nm);

			exportPrimitiveKeyAndJobCtrs(CsmForTLSExportHelper.CSP_RNG_256, CsmForTLSExportHelper.PREFIX_RANDOM + tlsConnName, csmImportInfo, context);

			p4cs = getPrimitivesForCiphersuite(tlsConn.getCiphersuite());

			if (p4cs != null) {
				exportPrimitiveKeyAndJobCtrs(p4cs.preMaster, CsmForTLSExportHelper.PREFIX_PRM_PREMASTER + tlsConnName, csmImportInfo, context);
				exportPrimitiveKeyAndJobCtrs(p4cs.master, CsmForTLSExportHelper.PREFIX_PRM_MASTER + tlsConnName, csmImportInfo, context);
				exportPrimitiveKeyAndJobCtrs(p4cs.macGenerate, CsmForTLSExportHelper.PREFIX_MAC_GENERATE + tlsConnName, csmImportInfo, context);
				exportPrimitiveKeyAndJobCtrs(p4cs.macVerify, CsmForTLSExportHelper.PREFIX_MAC_VERIFY + tlsConnName, csmImportInfo, context);

				if (p4cs.encrypt != null) {
					exportPrimitiveKeyAndJobCtrs(p4cs.encrypt, CsmForTLSExportHelper.PREFIX_ENCRYPT + tlsConnName, csmImportInfo, p4cs.encryptKeyRefName, context);
				}

				if (p4cs.decrypt != null) {
					exportPrimitiveKeyAndJobCtrs(p4cs.decrypt, CsmForTLSExportHelper.PREFIX_DECRYPT + tlsConnName, csmImportInfo, p4cs.decryptKeyRefName, context);
				}

				exportPrimitiveKeyAndJobCtrs(p4cs.hash, CsmForTLSExportHelper.PREFIX_HASH + tlsConnName, csmImportInfo, context);

				boolean ephemeralKeyExported = false;
				if ((p4cs.sigGenerate != null) && tlsConn.needsLocalCertificate()) {
					exportPrimitiveKeyAndJobCtrs(p4cs.sigGenerate, CsmForTLSExportHelper.PREFIX_SIGGEN + tlsConnName, csmImportInfo, context);
					exportKeyCtr(CsmForTLSExportHelper.PREFIX_EPHEMERAL + tlsConnName, csmImportInfo);
					ephemeralKeyExported = true;
				}

				if ((p4cs.sigVerify != null) && tlsConn.needsRemoteCertificate()) {
					exportPrimitiveKeyAndJobCtrs(p4cs.sigVerify, CsmForTLSExportHelper.PREFIX_SIGVERIFY + tlsConnName, csmImportInfo, context);

					// the ephemeral key is exported only once per connection
					if (!ephemeralKeyExported) {
						exportKeyCtr (CsmForTLSExportHelper.PREFIX_EPHEMERAL + tlsConnName, csmImportInfo);
					}
				}
			} else {
				status.addStatus(
						CommonModelTransformerOperationStatus.UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN(tlsConn.getASPath()));
			}
		}
	}

	private static CsmPrimitiveContext getCsmPrimitiveContextForTLSConnection(TLSConnection tlsConn) {
		return new CsmPrimitiveContext(tlsConn.getPSKLengthBits(), tlsConn.getMaxTransmissionUnit(),
				tlsConn.getNamedCurves(), tlsConn.getSignatureSchemes());
	}

	/**
	 * Gets all needed primitives to generate correct CSM instances for the given {@code optTLSCiphersuite}.
	 * 
	 * @param optTLSCiphersuite the optional CipherSuite to match
	 * @return null if no matching cipher suite template is found or no primitives are mapped for it in
	 *         {@link CsmForTLSExportHelper#TLS_CIPHERSUITES_TO_PRIMITIVES_MAP}
	 */
	private static CsmPrimitivesForTLSCipherSuite getPrimitivesForCiphersuite(Optional<ITLSCipherSuite> optTLSCiphersuite) {
		CsmPrimitivesForTLSCipherSuite ret = null;

		Optional<TLSCiphersuiteTemplate> template = TLSCiphersuiteTemplate.findMatchingTemplate(optTLSCiphersuite);

		if (template.isPresent()) {
			ret = TLS_CIPHERSUITES_TO_PRIMITIVES_MAP.get(template.get().ciphersuiteId);
		}

		return ret;
	}

	private static void exportPrimitiveKeyAndJobCtrs(CsmPrimitive prm, String containerName, CsmImportInfo csmImportInfo,
			String prmToKeyRefName, CsmPrimitiveContext context) {
		Pair<DCtxt, DCtxt> prmAndKeyCtrs = exportPrimitiveKeyAndJobCtrs(prm, containerName, csmImportInfo, context);
		if (prmToKeyRefName != null) {
			RefHelper.addRefWithCtr(prmAndKeyCtrs.getFirst(), prmToKeyRefName, prmAndKeyCtrs.getLast());
		}
	}

	/**
	 *
	 * @param prm
	 * @param containerName will be used for naming the primitive container, the short name of the primitive config container, the key container and the job container
	 * @param csmImportInfo
	 * @param context
	 * @return the created primitive config container and the key container
	 */
	private static Pair<DCtxt, DCtxt> exportPrimitiveKeyAndJobCtrs(CsmPrimitive prm, String containerName,
			CsmImportInfo csmImportInfo, CsmPrimitiveContext context) {
		Pair<DCtxt, DCtxt> primitiveAndPrimitiveCfgCtrs = prm.write(containerName, csmImportInfo.csmPrimitiveList, context);
		DCtxt primitiveCtr = primitiveAndPrimitiveCfgCtrs.getFirst();
		DCtxt primitiveCfgCtr = primitiveAndPrimitiveCfgCtrs.getLast();
		DCtxt keyCtr = csmImportInfo.csmKeyList.ctr.nsAddCtr("IDENTIFIABLE", containerName);
		DCtxt jobCtr = csmImportInfo.csmJobList.ctr.nsAddCtr("IDENTIFIABLE", containerName);
		RefHelper.addRefWithCtr(jobCtr, "CsmJobPrimitiveRef", primitiveCtr);
		RefHelper.addRefWithCtr(jobCtr, "CsmJobKeyRef", keyCtr);
		return new Pair<DCtxt, DCtxt>(primitiveCfgCtr, keyCtr);
	}

	/**
	 * @param containerName will be used for naming the <CsmKey> container
	 */
	private static DCtxt exportKeyCtr(String containerName, CsmImportInfo csmImportInfo) {
		return csmImportInfo.csmKeyList.ctr.nsAddCtr("IDENTIFIABLE", containerName);
	}
}
