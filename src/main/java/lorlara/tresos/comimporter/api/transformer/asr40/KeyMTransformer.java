package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.CryptoServiceCertificate;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.ITLSCipherSuite;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSCiphersuiteTemplate;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSConnection;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

/**
 * KeyM configurator
 * 
 */
public class KeyMTransformer extends AbstractV2ComTransformer {

	private static final Map<String, String> CERT_FORMAT_MAP = createCertificateFormatMap();

	public KeyMTransformer() {
		super("KeyM");
	}

	private static Map<String, String> createCertificateFormatMap() {
		Map<String, String> ret = new LinkedHashMap<>();
		ret.put("X-509", "X509");
		ret.put("CVC", "CVC");
		return ret;
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> moduleConfigs, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		Set<CryptoServiceCertificate> certificatesForTLSConnections =
				getCertificatesForTLSConnections(systemModel, ecuInstance, nm);
		if (!certificatesForTLSConnections.isEmpty()) {
			Map<CryptoServiceCertificate, DCtxt> certToCtrMap = new LinkedHashMap<>();
			DCtxt certList = dataContext.ctr.nsAddCtrLst("KeyMCertificate");
			for (CryptoServiceCertificate certificate : certificatesForTLSConnections) {
				certToCtrMap.put(certificate, exportCertificate(certList, certificate, nm));
			}
			setRefsToNextUpperCertificates(certToCtrMap);
		}
	}

	/**
	 * Returns the set of crypto certificates of a system that are relevant for KeyM, i.e. the certificate chains of
	 * the local and remote certificates needed by TLS connections whose cipher suite uses key exchange.
	 * 
	 * @param sys
	 *        system model
	 * @param ecu
	 *        ECU instance for which the configuration is to be generated
	 * @param nm
	 *        domain-specific mangling mechanism
	 * @return a set of local and remote crypto certificates used for TLS connections
	 */
	private Set<CryptoServiceCertificate> getCertificatesForTLSConnections(ISystem sys, IEcuInstance ecu, INameMangler nm) {
		Set<CryptoServiceCertificate> ret = new LinkedHashSet<>();
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);
		SoConnInfo soConnInfo = SoAdSocketCollector.getSoConnInfo(dic, nm, m_status);
		CryptoServiceInfoCollector csic = new CryptoServiceInfoCollector(dic, Optional.of(soConnInfo));

		for (TLSConnection tlsConn : csic.getTLSConnections()) {
			Optional<ITLSCipherSuite> tlsCiphersuite = tlsConn.getCiphersuite();
			Optional<TLSCiphersuiteTemplate> optCiphersuiteTemplate = TLSCiphersuiteTemplate.findMatchingTemplate(tlsCiphersuite);
			if (optCiphersuiteTemplate.isPresent() && optCiphersuiteTemplate.get().usesKeyExchange) {
				// add local certificate chain (if required)
				ret.addAll(getNeededCertificateChain(tlsConn.needsLocalCertificate(), tlsCiphersuite.get().getLocalCertificate()));
				// add remote certificate chain (if required)
				ret.addAll(getNeededCertificateChain(tlsConn.needsRemoteCertificate(), tlsCiphersuite.get().getRemoteCertificate()));
			}
		}
		return ret;
	}

	/**
	 * Builds and returns the needed certificate chain for a certain certificate (starting from lowest level
	 * to highest level)
	 * 
	 * @param isChainNeeded
	 *        flag whether a certificate chain is needed
	 * @param baseCertificateOfChain
	 *        the lowest level certificate of the chain
	 * @return List of all certificates in the chain (including the baseCertificateOfChain)
	 */
	List<CryptoServiceCertificate> getNeededCertificateChain(boolean isChainNeeded, Optional<CryptoServiceCertificate> baseCertificateOfChain) {
		return isChainNeeded && baseCertificateOfChain.isPresent() ? baseCertificateOfChain.get().getCertificateChain() : Collections.emptyList();
	}

	/**
	 * Exports the given certificate to the given parent control
	 * 
	 * @param certList
	 *        The certificates parent control
	 * @param certificate
	 *        The certificate to export
	 * @param nm
	 *        domain-specific mangling mechanism
	 * @return the control where the certificate has been saved to
	 */
	private DCtxt exportCertificate(DCtxt certList, CryptoServiceCertificate certificate, INameMangler nm) {
		DCtxt certDCtxt = certList.ctr.nsAddCtr("IDENTIFIABLE", certificate.getMangledName(nm));
		certDCtxt.var.nsAddString("STRING", "KeyMCertificateName", certificate.getName());
		Optional<String> optAlgoFam = certificate.getAlgorithmFamily();
		if (optAlgoFam.isPresent()) {
			certDCtxt.var.nsAddValue("ENUMERATION", "KeyMCertAlgorithmType", optAlgoFam.get());
		}
		String keyMCertFormat = CERT_FORMAT_MAP.get(certificate.getFormat().orElse(null));
		if (keyMCertFormat != null) {
			certDCtxt.var.nsAddValue("ENUMERATION", "KeyMCertFormatType", keyMCertFormat);
		}

		Optional<Long> maxLen = certificate.getMaximumLength();
		if (maxLen.isPresent()) {
			certDCtxt.var.nsAddInt("INTEGER", "KeyMCertificateMaxLength", maxLen.get().longValue());
		}

		return certDCtxt;
	}

	/**
	 * Sets the reference to the next higher certificate for each given certificate contained in the map keys
	 * 
	 * @param certToCtrMap
	 *        Set of certificates and their corresponding BSW module control
	 */
	private void setRefsToNextUpperCertificates(Map<CryptoServiceCertificate, DCtxt> certToCtrMap) {
		for (Entry<CryptoServiceCertificate, DCtxt> certAndCtr : certToCtrMap.entrySet()) {
			CryptoServiceCertificate cert = certAndCtr.getKey();
			if (cert.nextHigherCertificate.isPresent()) {
				DCtxt certCtr = certAndCtr.getValue();
				DCtxt nextHigherCertCtr = certToCtrMap.get(cert.nextHigherCertificate.get());
				RefHelper.addRefWithCtr(certCtr, "KeyMCertUpperHierarchicalCertRef", nextHigherCertCtr);
			}
		}
	}
}
