/*
 * Builds the Csm configuration for one ECU instance from a system model. It collects datagram
 * instances, socket connection info and crypto service info, and it creates Csm containers only
 * when there is at least one secured PDU or TLS connection. For SecOC it writes a job per secured
 * PDU and links each job to queue, key and MAC primitive containers; TLS export is handed to
 * CsmForTLSExportHelper. Queue and key containers are looked up first in maps held by the shared
 * CsmImportInfo, so a queue or key already in a map is reused rather than created again.
 * Parameters that cannot be set are recorded in m_status instead of being thrown.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceKey;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServicePrimitive;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceQueue;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CsmJobForSecOC;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSConnection;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.csm.CsmForTLSExportHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.csm.CsmForTLSExportHelper.CsmImportInfo;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CsmTransformer extends AbstractV2ComTransformer {

	/**
	 * Accepts only the listed MAC families and modes. Only the two SHAKE families are renamed, and
	 * there are no mode renames, so every other supported value passes through unchanged. For
	 * example, "CRYPTO_ALGOFAM_SHAKE128" becomes "CRYPTO_ALGOFAM_SHA3_SHAKE128",
	 * "CRYPTO_ALGOFAM_AES" stays as it is, and an unlisted family yields empty.
	 */
	private static class MACPrimitiveAdaptor extends PrimitiveAdaptor {

		private MACPrimitiveAdaptor() {
		}

		@Override
		protected Collection<String> getValidSysTAlgoFamilyStrings() {
			return MAC_SYST_FAMILY_STRINGS;
		}

		@Override
		protected Map<String, String> getSysTToCsmAlgoFamilyMappings() {
			return MAC_SYST_TO_CSM_FAMILY_MAPPINGS;
		}

		@Override
		protected Collection<String> getValidSysTAlgoModeStrings() {
			return MAC_SYST_MODE_STRINGS;
		}

		@Override
		protected Map<String, String> getSysTToCsmAlgoModeMappings() {
			return Collections.emptyMap();
		}

		private static final Collection<String> MAC_SYST_FAMILY_STRINGS = Arrays.asList(
			"CRYPTO_ALGOFAM_3DES", "CRYPTO_ALGOFAM_AES", "CRYPTO_ALGOFAM_BLAKE_1_256",
			"CRYPTO_ALGOFAM_BLAKE_1_512", "CRYPTO_ALGOFAM_BLAKE_2s_256", "CRYPTO_ALGOFAM_BLAKE_2s_512",
			"CRYPTO_ALGOFAM_CHACHA", "CRYPTO_ALGOFAM_RIPEMD160", "CRYPTO_ALGOFAM_RNG",
			"CRYPTO_ALGOFAM_SHA1", "CRYPTO_ALGOFAM_SHA2_224", "CRYPTO_ALGOFAM_SHA2_256",
			"CRYPTO_ALGOFAM_SHA2_384", "CRYPTO_ALGOFAM_SHA2_512", "CRYPTO_ALGOFAM_SHA2_512_224",
			"CRYPTO_ALGOFAM_SHA3_224", "CRYPTO_ALGOFAM_SHA3_256", "CRYPTO_ALGOFAM_SHA3_384",
			"CRYPTO_ALGOFAM_SHA3_512", "CRYPTO_ALGOFAM_SHAKE128", "CRYPTO_ALGOFAM_SHAKE256",
			"CRYPTO_ALGOFAM_SIPHASH"
		);

		private static final Collection<String> MAC_SYST_MODE_STRINGS = Arrays.asList(
			"CRYPTO_ALGOMODE_CMAC", "CRYPTO_ALGOMODE_CTRDRBG", "CRYPTO_ALGOMODE_GMAC", "CRYPTO_ALGOMODE_HMAC", "CRYPTO_ALGOMODE_SIPHASH_2_4",
			"CRYPTO_ALGOMODE_SIPHASH_4_8"
		);

		/**
		 * These are initialized in declaration order, before INSTANCE. The getters read the fields
		 * at call time, so INSTANCE always sees them filled.
		 */
		private static final Map<String,String> MAC_SYST_TO_CSM_FAMILY_MAPPINGS = createMacSysTToCsmMappings();
		
		/**
		 * A stateless shared instance, passed to every SecOC primitive export.
		 */
		public static final MACPrimitiveAdaptor INSTANCE = new MACPrimitiveAdaptor();
		
		private static Map<String,String> createMacSysTToCsmMappings() {
			Map<String,String> ret = new LinkedHashMap<>();
			ret.put("CRYPTO_ALGOFAM_SHAKE128", "CRYPTO_ALGOFAM_SHA3_SHAKE128");
			ret.put("CRYPTO_ALGOFAM_SHAKE256", "CRYPTO_ALGOFAM_SHA3_SHAKE256");
			return ret;
		}
	}

	/**
	 * Subclasses supply the lists of valid values and the rename maps for family and mode. Both
	 * public lookups go through mapSysTToCsm with the matching pair.
	 */
	private static abstract class PrimitiveAdaptor {

		public Optional<String> getAlgoFamilyFromSysT(Optional<String> systAlgoFamilyString) {
			return mapSysTToCsm(systAlgoFamilyString, getValidSysTAlgoFamilyStrings(), getSysTToCsmAlgoFamilyMappings());
		}

		public Optional<String> getAlgoModeFromSysT(Optional<String> systAlgoModeString) {
			return mapSysTToCsm(systAlgoModeString, getValidSysTAlgoModeStrings(), getSysTToCsmAlgoModeMappings());
		}

		// Unsupported values yield empty; supported ones are mapped, or passed through if no mapping exists.
		private Optional<String> mapSysTToCsm(Optional<String> systString, Collection<String> supportedSysTStrings, Map<String, String> sysTToCsmValMap) {
			Optional<String> ret = Optional.empty();
			if(systString.isPresent() && supportedSysTStrings.contains(systString.get())) {
				String tmp = sysTToCsmValMap.get(systString.get());
				// With the MAC adaptor, "CRYPTO_ALGOFAM_SHAKE256" finds
				// "CRYPTO_ALGOFAM_SHA3_SHAKE256" in the map. "CRYPTO_ALGOMODE_HMAC" finds no
				// entry, so the same input Optional is returned.
				ret = (tmp !=null )? Optional.of(tmp) : systString;
			}
			return ret;
		}
		
		protected abstract Collection<String> getValidSysTAlgoFamilyStrings();
		protected abstract Map<String,String> getSysTToCsmAlgoFamilyMappings();
		protected abstract Collection<String> getValidSysTAlgoModeStrings();
		protected abstract Map<String,String> getSysTToCsmAlgoModeMappings();
		
	}
	
	public CsmTransformer() {
		super("Csm");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		// The order matters: the datagram collector feeds both the socket collector and the crypto
		// collector. The socket info is wrapped with Optional.of, so it is always present here.
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
		SoConnInfo soConnInfo = SoAdSocketCollector.getSoConnInfo(dic, nm, m_status);
		CryptoServiceInfoCollector csic = new CryptoServiceInfoCollector(dic, Optional.of(soConnInfo));
		Map<AbstractPduInstance,CsmJobForSecOC> secPduInstToCsmJobMap = csic.getSecuredPduInstanceToCsmJobMap();
		List<TLSConnection> tlsConnections = csic.getTLSConnections();
		// If there are neither secured PDUs nor TLS connections, nothing is written and no
		// CsmImportInfo is built.
		if( (secPduInstToCsmJobMap.size() + tlsConnections.size()) >0 ) {
			// One CsmImportInfo is shared by SecOC and TLS export, so both write into the same
			// container lists and the same queue and key maps. SecOC runs first.
			CsmForTLSExportHelper.CsmImportInfo csmImportInfo = CsmForTLSExportHelper.CsmImportInfo.create(dataContext, dic, nm);
			exportCryptoServiceContainersForSecOC(secPduInstToCsmJobMap, csmImportInfo);
			CsmForTLSExportHelper.exportCryptoServiceContainersForTLS(tlsConnections, csmImportInfo, m_status);			
		}
	}
	
	/**
	 * Each secured PDU gets a new job container. Queue and key containers are reused through the
	 * maps, while a primitive container is created for each job. A reference is added only for
	 * parts whose isValid() returns true.
	 */
	private void exportCryptoServiceContainersForSecOC(Map<AbstractPduInstance, CsmJobForSecOC> secPduInstToCsmJobMap, CsmImportInfo csmImportInfo) {

		for (AbstractPduInstance securedPduInst : secPduInstToCsmJobMap.keySet()) {
			CsmJobForSecOC csmJob = secPduInstToCsmJobMap.get(securedPduInst);
			// The job name depends on the PduR fan-out info, the name mangler and the
			// add-instance-suffix option. The same name is later reused as the primitive
			// container's name.
			String csmJobName = csmJob.getShortName(csmImportInfo.dic.getPduRUpperLayerTxFanoutInfo(), csmImportInfo.nm, isAddInstanceSuffixOptionSet());
			DCtxt csmJobCtr = csmImportInfo.csmJobList.ctr.nsAddCtr("IDENTIFIABLE", csmJobName);
			
			if(csmJob.csq.isValid()) {
				DCtxt queueCtr = getOrCreateCryptoServiceQueueContainer(csmImportInfo.csmQueueList, csmJob.csq, csmImportInfo.exportedCryptoServiceQueueToDCtxtMap, csmImportInfo.nm);
				RefHelper.addRefWithCtr(csmJobCtr, "CsmJobQueueRef", queueCtr);
			}
			if(csmJob.csk.isValid()) {
				DCtxt keyCtr = getOrCreateCryptoServiceKeyContainer(csmImportInfo.csmKeyList, csmJob.csk, csmImportInfo.exportedCryptoServiceKeyToDCtxtMap, csmImportInfo.nm);
				RefHelper.addRefWithCtr(csmJobCtr, "CsmJobKeyRef", keyCtr);
			}
			if(csmJob.csp.isValid()) {
				String primitivePrefixName;
				// Only the IN direction gives a verify primitive. OUT and any other direction give
				// a generate primitive.
				if(securedPduInst.getDirection() == CommunicationDirectionType.IN) {
					primitivePrefixName = "CsmMacVerify";
				} else {
					primitivePrefixName = "CsmMacGenerate";
				}
				// The key is passed even when csk is not valid, because configurePrimitive reads
				// its bit length in every case.
				DCtxt primitiveCtr = createCryptoServicePrimitiveContainer(csmImportInfo.csmPrimitiveList, csmJob.csp, csmJob.csk, csmJobName, primitivePrefixName, MACPrimitiveAdaptor.INSTANCE);
				RefHelper.addRefWithCtr(csmJobCtr, "CsmJobPrimitiveRef", primitiveCtr);
			}
		}
	}

	/**
	 * The map is keyed by the queue object. On first sight a container is created under the
	 * mangled entity name and the queue size is set. If the size is missing, a status is logged,
	 * but the container is still cached, so later jobs reuse it without a second status.
	 */
	private DCtxt getOrCreateCryptoServiceQueueContainer(DCtxt csmQueueList, CryptoServiceQueue csq, Map<CryptoServiceQueue,DCtxt> exportedCryptoServiceQueueToDCtxtMap, INameMangler nm) {
		DCtxt ret = exportedCryptoServiceQueueToDCtxtMap.get(csq);
		if(ret == null) {
			ret = csmQueueList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(csq.getEntity()));
			if(csq.getQueueSize().isPresent()) {
				ret.var.nsAddInt("INTEGER", "CsmQueueSize", csq.getQueueSize().get());
			} else {
				m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CsmQueueSize", ret.getPath()));
			}
			// The put comes after the size handling, so every cached container has either its size
			// set or a status logged.
			exportedCryptoServiceQueueToDCtxtMap.put(csq, ret);
		}
		return ret;
	}

	/**
	 * Like the queue lookup, but no parameters are set on the key container.
	 */
	private DCtxt getOrCreateCryptoServiceKeyContainer(DCtxt csmKeyList, CryptoServiceKey csk, Map<CryptoServiceKey,DCtxt> exportedCryptoServiceKeyToDCtxtMap, INameMangler nm) {
		DCtxt ret = exportedCryptoServiceKeyToDCtxtMap.get(csk);
		if(ret == null) {
			ret = csmKeyList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(csk.getEntity()));
			exportedCryptoServiceKeyToDCtxtMap.put(csk, ret);
		}
		return ret;
	}

	private DCtxt createCryptoServicePrimitiveContainer(DCtxt csmPrimitiveList, CryptoServicePrimitive csp, CryptoServiceKey csk, String primitiveContainerName, String primitivePrefix, PrimitiveAdaptor adaptor) {
		// The container is named after the job, so two jobs with the same name would target the
		// same name in the primitive list.
		DCtxt ret = csmPrimitiveList.ctr.nsAddCtr("IDENTIFIABLE", primitiveContainerName);
		configurePrimitive(ret, csp, csk, primitivePrefix, primitiveContainerName, adaptor);
		return ret;
	}

	private void configurePrimitive(DCtxt dctxtCryptoServicePrimitive, CryptoServicePrimitive csp, CryptoServiceKey csk, String primitivePrefix, String primitiveContainerName, PrimitiveAdaptor adaptor) {
		// The structure is: primitive container, then a child named by the prefix, such as
		// CsmMacGenerate, then a config container named prefix plus "Config" whose short name
		// attribute is the job name.
		DCtxt dctxtPrimitive = dctxtCryptoServicePrimitive.ctr.nsAddCtr("IDENTIFIABLE",primitivePrefix);
		DCtxt dctxtPrimitiveConfig = ShortNameHelper.createCtrWithSnAttr(dctxtPrimitive,primitivePrefix+"Config", primitiveContainerName);
		
		// A family that is absent or not supported gives empty and leads to a status instead of a
		// value.
		Optional<String> csmAlgoFamily = adaptor.getAlgoFamilyFromSysT(csp.getAlgorithmFamily());
		if(csmAlgoFamily.isPresent()) {
			dctxtPrimitiveConfig.var.nsAddValue("ENUMERATION", primitivePrefix+"AlgorithmFamiliy", csmAlgoFamily.get());
		} else {
			m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(primitivePrefix+"AlgorithmFamiliy", dctxtPrimitiveConfig.getPath()));
		}
		
		// The secondary family is not validated. It is always written as the custom family, with
		// the raw string in the companion Custom parameter.
		if(csp.getAlgorithmSecondaryFamily().isPresent()) {
			dctxtPrimitiveConfig.var.nsAddValue("ENUMERATION", primitivePrefix+"AlgorithmSecondaryFamily", "CRYPTO_ALGOFAM_CUSTOM");
			dctxtPrimitiveConfig.var.nsAddString("STRING", primitivePrefix+"AlgorithmSecondaryFamilyCustom", csp.getAlgorithmSecondaryFamily().get());
		}
		// An absent mode writes nothing and logs no status, unlike the family. A present but
		// unsupported mode logs a status.
		if(csp.getAlgorithmMode().isPresent()) {
			Optional<String> csmAlgoMode = adaptor.getAlgoModeFromSysT(csp.getAlgorithmMode());
			if(csmAlgoMode.isPresent()) {
				dctxtPrimitiveConfig.var.nsAddValue("ENUMERATION", primitivePrefix+"AlgorithmMode", csp.getAlgorithmMode().get());				
			} else {
				m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(primitivePrefix+"AlgorithmMode", dctxtPrimitiveConfig.getPath()));
			}
		}
		
		// Bits are converted to bytes: 128 bits gives 16. A length of 129 is not divisible by
		// eight, so a status is logged with the path "<config path>/<prefix>AlgorithmKeyLength"
		// and the value 129, and no parameter is written.
		if(csk.getKeyBitLength().isPresent()) {
			long keyLengthBit = csk.getKeyBitLength().get();
			String algorithmKeyLenParam = primitivePrefix+"AlgorithmKeyLength";
			if((keyLengthBit % 8)==0) {
				long keyLenBytes = keyLengthBit / 8;
				dctxtPrimitiveConfig.var.nsAddInt("INTEGER", algorithmKeyLenParam, keyLenBytes);
			} else {
				StringBuilder b= new StringBuilder(dctxtPrimitiveConfig.getPath());
				b.append("/").append(algorithmKeyLenParam);
				m_status.addStatus(CommonModelTransformerOperationStatus.KEYLEN_NOT_DIVISIBLE_BY_EIGHT(b.toString(), keyLengthBit));
			}
		} else {
			// A key with no bit length also leads to a status rather than a default value.
			m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(primitivePrefix+"AlgorithmKeyLength", dctxtPrimitiveConfig.getPath()));
		}
	}
}
