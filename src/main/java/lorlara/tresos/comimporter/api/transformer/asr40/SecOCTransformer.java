/*
 * Builds the SecOC module configuration for one ECU from the system model. doTransform collects
 * the ECU's datagram instances, and getRxTxSecuredPdus sorts the secured PDUs and secured SDUs
 * into a received and a sent group. Each entry then gets its CSM job reference from
 * getCsmJobReference and is written by exportSecOCPDU, which hands the secured-PDU layer to
 * configureSecuredPdusChoiceContainer. Problems are recorded through addStatus or m_status, while
 * the outcome of optional parameters goes to a discarded status. When no secured instance exists
 * at all, the module only reports NOTHING_TO_IMPORT.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.SecOCModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetTpAPIHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SecOCHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecureCommunicationProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.SecuredPduHeaderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Transformer for the SecOC module
 */
public class SecOCTransformer extends AbstractV2ComTransformer {

	/**
	 * Groups the instances that together make one SecOC PDU entry. payloadInstance stays null
	 * unless the secured PDU is a crypto PDU whose payload PDU was found, and that null is what
	 * later selects the plain secured-PDU layout instead of the collection layout.
	 */
	private static class SecuredAuthPayloadInsts {
		public final AbstractPduInstance securedInstance;
		public final AbstractPduInstance authInstance;
		public final AbstractPduInstance payloadInstance;

		public SecuredAuthPayloadInsts(AbstractPduInstance securedInstance, AbstractPduInstance authInstance, AbstractPduInstance payloadInstance) {
			this.securedInstance = securedInstance;
			this.authInstance = authInstance;
			this.payloadInstance = payloadInstance;
		}
	}

	/**
	 * Keeps only SDU instances that carry an authenticated SDU instance, so that only SDUs acting
	 * as secured SDUs are exported next to the secured PDUs.
	 */
	private static final AbstractInstanceFilter<SduInstance> SECURED_SDU_INST_FILTER = new AbstractInstanceFilter<SduInstance>() {

		@Override
		public boolean retainInst(SduInstance inst) {
			return inst.getAuthenticatedSduInstance() != null;
		}
	};

	/**
	 * Gives the header length in bytes for each secured PDU header setting, for example 16-bit
	 * gives 2. A header value that is not a key here yields null in getAuthPduHeaderLength and
	 * ends in a COULD_NOT_SET_PARAMETER status.
	 */
	private static final Map<SecuredPduHeaderEnum, Long> SECURED_PDU_HEADER_ENUM_MAP = createSecuredPduHeaderEnumMap();

	public SecOCTransformer() {
		super("SecOC");
	}

	private static Map<SecuredPduHeaderEnum, Long> createSecuredPduHeaderEnumMap() {
		Map<SecuredPduHeaderEnum, Long> ret = new LinkedHashMap<>();
		ret.put(SecuredPduHeaderEnum.NOHEADER, 0L);
		ret.put(SecuredPduHeaderEnum.SECUREDPDUHEADER08BIT, 1L);
		ret.put(SecuredPduHeaderEnum.SECUREDPDUHEADER16BIT, 2L);
		ret.put(SecuredPduHeaderEnum.SECUREDPDUHEADER32BIT, 4L);
		return ret;
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
			INameMangler nm) throws APIException {
		EthernetTpAPIHelper ethTpApiHelper = new EthernetTpAPIHelper(systemModel);
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
		// One crypto info collector serves every entry, so the secured-instance-to-CSM-job map it
		// holds is consulted for both directions.
		CryptoServiceInfoCollector csic = new CryptoServiceInfoCollector(dic, Optional.empty());
		// The pair holds the received entries first and the sent entries last.
		final Pair<Collection<SecuredAuthPayloadInsts>, Collection<SecuredAuthPayloadInsts>> rxTxSecuredPdus = getRxTxSecuredPdus(dic);
		final Collection<SecuredAuthPayloadInsts> securedAndAuthRxPduInsts = rxTxSecuredPdus.getFirst();
		final Collection<SecuredAuthPayloadInsts> securedAndAuthTxPduInsts = rxTxSecuredPdus.getLast();
		// The Rx and Tx container lists are created only when they get at least one entry, so the
		// output never holds an empty processing list.
		if (securedAndAuthRxPduInsts.size() + securedAndAuthTxPduInsts.size() > 0) {
			if (securedAndAuthRxPduInsts.size() > 0) {
				DCtxt secOCRxPduCtrList = dataContext.ctr.nsAddCtrLst("SecOCRxPduProcessing");
				for (SecuredAuthPayloadInsts securedAndAuthRxPduInst : securedAndAuthRxPduInsts) {
					// csmJobRef is null when no CSM job is mapped to this secured instance, and
					// exportSecOCPDU then leaves out the AuthServiceConfigRef reference.
					String csmJobRef = getCsmJobReference(securedAndAuthRxPduInst.securedInstance, csic, dic.getPduRUpperLayerTxFanoutInfo(), nm, options);
					exportSecOCPDU(ecuInstance, secOCRxPduCtrList, securedAndAuthRxPduInst, dic.getPduRUpperLayerTxFanoutInfo(), ethTpApiHelper, csmJobRef, nm);
				}
			}
			if (securedAndAuthTxPduInsts.size() > 0) {
				DCtxt secOCTxPduCtrList = dataContext.ctr.nsAddCtrLst("SecOCTxPduProcessing");
				for (SecuredAuthPayloadInsts securedAndAuthTxPduInst : securedAndAuthTxPduInsts) {
					String csmJobRef = getCsmJobReference(securedAndAuthTxPduInst.securedInstance, csic, dic.getPduRUpperLayerTxFanoutInfo(), nm, options);
					exportSecOCPDU(ecuInstance, secOCTxPduCtrList, securedAndAuthTxPduInst, dic.getPduRUpperLayerTxFanoutInfo(), ethTpApiHelper, csmJobRef, nm);
				}
			}
		} else {
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("Secured IPdu"));
		}
	}

	/**
	 * Secured PDUs come first, paired with their payload PDU when they are crypto PDUs; secured
	 * SDUs follow with no payload. Within each list, PDU entries therefore precede SDU entries,
	 * and the order of the collector's collections is kept.
	 */
	private Pair<Collection<SecuredAuthPayloadInsts>, Collection<SecuredAuthPayloadInsts>> getRxTxSecuredPdus(DatagramInstanceCollector dic) {
		LinkedList<SecuredAuthPayloadInsts> rxSecuredPduInsts = new LinkedList<>();
		LinkedList<SecuredAuthPayloadInsts> txSecuredPduInsts = new LinkedList<>();
		// The first collection holds the secured PDU instances. The last holds the candidate
		// payload instances, which are grouped by direction and channel so a crypto PDU's payload
		// can be looked up through its authenticated instance.
		final Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> securedAndCryptoPduInsts = SecOCHelper.getSecuredAndPayloadPduInstances(dic);
		Collection<AbstractPduInstance> securedPduInstances = securedAndCryptoPduInsts.getFirst();
		Map<SecOCHelper.PduDirOnChannel, AbstractPduInstance> ptToCryptoPduInstMap = SecOCHelper.groupPduInstsByDirAndChn(securedAndCryptoPduInsts.getLast());
		for (AbstractPduInstance inst : securedPduInstances) {
			// Direction IN goes to the received list, and every other direction goes to the sent
			// list.
			LinkedList<SecuredAuthPayloadInsts> securedPduInsts = inst.getDirection() == CommunicationDirectionType.IN ? rxSecuredPduInsts : txSecuredPduInsts;
			// The cast requires every secured instance returned by SecOCHelper to be a
			// PduInstance; any other type throws ClassCastException.
			PduInstance securedPduInstance = (PduInstance) inst;
			AbstractPduInstance authInst = securedPduInstance.getAuthenticatedPduInstance();
			boolean payloadPduNameHandled = false;
			if (SecOCHelper.isCryptoPdu(securedPduInstance.getPdu())) {
				AbstractPduInstance payloadInst = SecOCHelper.getPayloadPduInstanceFromAuthenticatedPduInstance(authInst, ptToCryptoPduInstMap);
				if (payloadInst != null) {
					securedPduInsts.add(new SecuredAuthPayloadInsts(securedPduInstance, authInst, payloadInst));
					// Both crypto branches set the flag, so a crypto PDU never falls through to
					// the null-payload entry below; it is either paired or dropped.
					payloadPduNameHandled = true;
				} else {
					String direction = inst.getDirection() == CommunicationDirectionType.IN ? "received" : "sent";
					IPdu pdu = inst.getPdu();
					String pduName = Collector.getQualifiedName(pdu, pdu.getARPackage());
					addStatus(SecOCModelTransformerOperationStatus.NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU(pduName, direction, inst.getPhysicalChannel().getShortName()));
					// a crypto PDU without payload PDU is reported and skipped
					payloadPduNameHandled = true;
				}
			}
			// Only non-crypto secured PDUs reach this line, and they are exported with their
			// secured PDU as the directly referenced layer.
			if (!payloadPduNameHandled)
				securedPduInsts.add(new SecuredAuthPayloadInsts(securedPduInstance, authInst, null));
		}
		// SDU instances never get a payload instance, so they always take the non-collection
		// layout.
		for (SduInstance inst : AbstractInstanceFilter.apply(SECURED_SDU_INST_FILTER, dic.getAllSduInstances())) {
			LinkedList<SecuredAuthPayloadInsts> securedPduInsts = inst.getDirection() == CommunicationDirectionType.IN ? rxSecuredPduInsts : txSecuredPduInsts;
			securedPduInsts.add(new SecuredAuthPayloadInsts(inst, inst.getAuthenticatedSduInstance(), null));
		}
		return new Pair<>(rxSecuredPduInsts, txSecuredPduInsts);
	}

	/**
	 * Writes one IDENTIFIABLE container named after the secured instance into the given processing
	 * list. It fills the CSM reference, the numeric SecOC parameters, the secured-PDU choice, the
	 * authentic-PDU layer and, when defined, the secured area.
	 */
	private void exportSecOCPDU(IEcuInstance ecu, DCtxt secOCPduList, SecuredAuthPayloadInsts securedAndAuthPduInst,
			PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, EthernetTpAPIHelper ethTpApiHelper, String csmJobRef, INameMangler nm) {
		// The instance-suffix option affects only the authentic PDU name here; the secured names
		// get it through the fanout helper.
		boolean addInstSuffix = isAddInstanceSuffixOptionSet();
		AbstractPduInstance securedPduInst = securedAndAuthPduInst.securedInstance;
		String dirString = securedPduInst.getDirection() == CommunicationDirectionType.IN ? "Rx" : "Tx";
		String secOCPduInstName = getSecuredPduInstName(securedPduInst, pduRULTxFanoutInfo, nm);
		DCtxt pduCtr = secOCPduList.ctr.nsAddCtr("IDENTIFIABLE", secOCPduInstName);
		if (csmJobRef != null) {
			String refName = "SecOC" + dirString + "AuthServiceConfigRef";
			RefHelper.addRefWithValue(pduCtr, refName, csmJobRef);
		}
		// The cast requires the secured instance's PDU to be an ISecuredIPdu, which holds for
		// every instance selected in getRxTxSecuredPdus when SecOCHelper returns only such PDUs.
		ISecuredIPdu secPdu = (ISecuredIPdu) securedPduInst.getPdu();
		ISecureCommunicationProps secCommProps = secPdu.getSecureCommunicationProps();
		// Missing optional parameters are recorded in this throwaway status. Only
		// AuthInfoTxLength, DataId, and for Rx AuthenticationRetries, report failures into
		// m_status.
		APIOperationStatus ignoreStatus = APIOperationStatus.getOkStatus();
		ParameterTransformer secCommPropsTransformer = new ParameterTransformer(secCommProps, pduCtr);
		// The authentication and freshness transformers read from their dedicated props when these
		// are valid, and otherwise from the secure communication props.
		ParameterTransformer secCommAuthPropsTransformer = getParameterTransformerForAuthenticationPropsOfSecuredIPdu(secPdu, pduCtr);
		ParameterTransformer secCommFreshnessPropsTransformer = getParameterTransformerForFreshnessPropsOfSecuredIPdu(secPdu, pduCtr);
		secCommAuthPropsTransformer.setIntParam("AuthInfoTxLength", "SecOCAuthInfoTxLength", m_status);
		secCommFreshnessPropsTransformer.setIntParam("FreshnessValueLength", "SecOCFreshnessValueLength", ignoreStatus);
		secCommFreshnessPropsTransformer.setIntParam("FreshnessValueTxLength", "SecOCFreshnessValueTxLength", ignoreStatus);
		secCommPropsTransformer.setIntParam("DataId", "SecOCDataId", m_status);
		secCommPropsTransformer.setIntParam("FreshnessValueId", "SecOCFreshnessValueId", ignoreStatus);
		secCommPropsTransformer.setIntParam("AuthenticationBuildAttempts", "SecOCAuthenticationBuildAttempts", ignoreStatus);
		// Verification attempts and the auth-data freshness settings are written only for received
		// PDUs.
		if (securedPduInst.getDirection() == CommunicationDirectionType.IN) {
			secCommPropsTransformer.setIntParam("AuthenticationRetries", "SecOCAuthenticationVerifyAttempts", m_status);
			secCommPropsTransformer.setIntParam("AuthDataFreshnessLength", "SecOCAuthDataFreshnessLen", ignoreStatus);
			secCommPropsTransformer.setIntParam("AuthDataFreshnessStartPosition", "SecOCAuthDataFreshnessStartPosition", ignoreStatus);
		}
		final String dirPrefix = securedPduInst.getDirection() == CommunicationDirectionType.IN ? "SecOCRx" : "SecOCTx";
		// The port is null when the ECU has no connector on the channel or no matching port. In
		// that case both UseAuthDataFreshness and the Rx verification flag are left out.
		IIPduPort pduPort = getPduPortForPduInst(ecu, securedPduInst);
		if (pduPort != null) {
			ParameterTransformer freshnessTransformer = new ParameterTransformer(pduPort, pduCtr);
			freshnessTransformer.setBooleanParam("UseAuthDataFreshness", "SecOCUseAuthDataFreshness", ignoreStatus);
		}
		final AbstractPduInstance payloadInstance = securedAndAuthPduInst.payloadInstance;
		// A null name tells configureSecuredPdusChoiceContainer nothing, because it selects its
		// layout from payloadInstance itself; the name is only needed for the collection branch.
		String payloadPduInstName = payloadInstance != null ? getSecuredPduInstName(payloadInstance, pduRULTxFanoutInfo, nm) : null;
		configureSecuredPdusChoiceContainer(pduCtr, dirPrefix, secOCPduInstName, payloadPduInstName, pduPort, securedAndAuthPduInst, secCommProps);
		String authenticPduInstName = securedAndAuthPduInst.authInstance.getInstanceName(addInstSuffix);
		DCtxt authenticPduCtr = ShortNameHelper.createCtrWithSnAttr(pduCtr, dirPrefix + "AuthenticPduLayer", authenticPduInstName);
		// SDU instances and Ethernet TP instances are typed SECOC_TPPDU; every other instance is
		// typed SECOC_IFPDU.
		String secOcPduTypeVal = isSecuredSduInstance(securedPduInst, ethTpApiHelper) ? "SECOC_TPPDU" : "SECOC_IFPDU";
		authenticPduCtr.var.nsAddValue("ENUMERATION", "SecOCPduType", secOcPduTypeVal);
		String authenticPduEcuCPduRef = RefHelper.getEcuCPduReference(authenticPduInstName, getOptionsMap());
		RefHelper.addRefWithValue(authenticPduCtr, dirPrefix + "AuthenticLayerPduRef", authenticPduEcuCPduRef);
		// The secured area is written only when both length and offset are valid. For a secured
		// instance named Msg1, the container is named SecuredArea_Msg1 and holds
		// SecOCSecuredRxPduLength and SecOCSecuredRxPduOffset on the Rx side.
		if (secCommProps != null && secCommProps.isSecuredAreaLengthValid() && secCommProps.isSecuredAreaOffsetValid()) {
			String secOCSecuredPrefix = "SecOCSecured" + dirString;
			String secOCDirPduSecArea = "SecOC" + dirString + "PduSecuredArea";
			DCtxt pduSecuredAreaCtr = ShortNameHelper.createCtrWithSnAttr(pduCtr, secOCDirPduSecArea, "SecuredArea_" + secOCPduInstName);
			pduSecuredAreaCtr.var.nsAddInt("INTEGER", secOCSecuredPrefix + "PduLength", secCommProps.getSecuredAreaLength());
			pduSecuredAreaCtr.var.nsAddInt("INTEGER", secOCSecuredPrefix + "PduOffset", secCommProps.getSecuredAreaOffset());
		}
	}

	/**
	 * Adds the choice container for the secured PDU layer. With dirPrefix SecOCRx, the choice is
	 * SecOCRxSecuredPdu without a payload, or SecOCRxSecuredPduCollection with one.
	 */
	private void configureSecuredPdusChoiceContainer(DCtxt pduCtr, final String dirPrefix, String secOCPduInstName, String payloadPduInstName, IIPduPort pduPort, SecuredAuthPayloadInsts securedAndAuthPduInst,
					ISecureCommunicationProps secCommProps) {
		AbstractPduInstance securedPduInst = securedAndAuthPduInst.securedInstance;
		AbstractPduInstance payloadPduInst = securedAndAuthPduInst.payloadInstance;
		String choiceValue = dirPrefix + "SecuredPdu";
		if (payloadPduInst != null) choiceValue += "Collection";
		DCtxt securedPduChcCtr = pduCtr.chc.nsAddChc("IDENTIFIABLE", dirPrefix + "SecuredPduLayer", choiceValue);
		DCtxt securedPduCtr = ShortNameHelper.createCtrWithSnAttr(securedPduChcCtr, choiceValue, secOCPduInstName);
		// The verification flag is read from the port and is written only for received PDUs that
		// have a port.
		if (pduPort != null && securedPduInst.getDirection() == CommunicationDirectionType.IN) {
			ParameterTransformer securedRxPduTransformer = new ParameterTransformer(pduPort, securedPduCtr);
			securedRxPduTransformer.setBooleanParam("RxSecurityVerification", "SecOCSecuredRxPduVerification", APIOperationStatus.getOkStatus());
		}
		String secOCEcuCPduRef = RefHelper.getEcuCPduReference(secOCPduInstName, getOptionsMap());
		DCtxt ctrForSecuredPduHeaderLen = securedPduCtr;
		// In the collection layout, the crypto part references the secured PDU and the authentic
		// part references the payload PDU. The header length and message link go under this
		// layout; without a payload, the secured PDU is referenced directly and carries the header
		// length itself.
		if (payloadPduInst != null) {
			DCtxt cryptographicPduCtr = ShortNameHelper.createCtrWithSnAttr(securedPduCtr, dirPrefix + "CryptographicPdu", secOCPduInstName);
			RefHelper.addRefWithValue(cryptographicPduCtr, dirPrefix + "CryptographicPduRef", secOCEcuCPduRef);
			String secOCEcuCAuthLLPduRef = RefHelper.getEcuCPduReference(payloadPduInstName, getOptionsMap());
			DCtxt authenticPduCtr = ShortNameHelper.createCtrWithSnAttr(securedPduCtr, dirPrefix + "AuthenticPdu", payloadPduInstName);
			RefHelper.addRefWithValue(authenticPduCtr, dirPrefix + "AuthenticPduRef", secOCEcuCAuthLLPduRef);
			configureSecOCUseMessageLink(securedPduCtr, secCommProps, "MsgLink" + secOCPduInstName);
			ctrForSecuredPduHeaderLen = authenticPduCtr;
		} else {
			RefHelper.addRefWithValue(securedPduCtr, dirPrefix + "SecuredLayerPduRef", secOCEcuCPduRef);
		}
		// When the header length cannot be derived, the parameter is skipped and a status gives
		// the path of the container that should have held it.
		Optional<Long> securedPduHeaderLen = getAuthPduHeaderLength(securedPduInst);
		if (securedPduHeaderLen.isPresent()) {
			ctrForSecuredPduHeaderLen.var.nsAddInt("INTEGER", "SecOCAuthPduHeaderLength", securedPduHeaderLen.get());
		} else
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("SecOCAuthPduHeaderLength", ctrForSecuredPduHeaderLen.getPath()));
	}


	/**
	 * Returns an empty value when the PDU is not an ISecuredIPdu, or when its header setting is
	 * not a key of the header map.
	 */
	private Optional<Long> getAuthPduHeaderLength(AbstractPduInstance pduInst) {
		Optional<Long> ret = Optional.empty();
		IPdu pdu = pduInst.getPdu();
		if (pdu instanceof ISecuredIPdu) {
			Long securedPduHeaderBytes = SECURED_PDU_HEADER_ENUM_MAP.get(((ISecuredIPdu) pdu).getUseSecuredPduHeader());
			ret = Optional.ofNullable(securedPduHeaderBytes);
		}
		return ret;
	}

	/**
	 * The message link container is created when either the length or the position is valid. Both
	 * parameters are then attempted against m_status.
	 */
	private void configureSecOCUseMessageLink(DCtxt parentCtr, ISecureCommunicationProps secCommProps, String useMsgLinkLenCtrName) {
		if (secCommProps != null && (secCommProps.isMessageLinkLengthValid() || secCommProps.isMessageLinkPositionValid())) {
			DCtxt secOCUseMsgLinkCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, "SecOCUseMessageLink", useMsgLinkLenCtrName);
			ParameterTransformer secCommPropsTransformer = new ParameterTransformer(secCommProps, secOCUseMsgLinkCtr);
			secCommPropsTransformer.setIntParam("MessageLinkLength", "SecOCMessageLinkLen", m_status);
			secCommPropsTransformer.setIntParam("MessageLinkPosition", "SecOCMessageLinkPos", m_status);
		}
	}

	/**
	 * When no valid authentication props exist, the secure communication props serve as the
	 * source. Both objects are cast to IEntity for the ParameterTransformer.
	 */
	private ParameterTransformer getParameterTransformerForAuthenticationPropsOfSecuredIPdu(ISecuredIPdu secIPdu, DCtxt pduCtr) {
		Object o = secIPdu.isAuthenticationPropsValid() ? secIPdu.getAuthenticationProps() : secIPdu.getSecureCommunicationProps();
		return new ParameterTransformer((IEntity) o, pduCtr);
	}

	/**
	 * Same fallback rule as for the authentication props, applied to the freshness props.
	 */
	private ParameterTransformer getParameterTransformerForFreshnessPropsOfSecuredIPdu(ISecuredIPdu secIPdu, DCtxt pduCtr) {
		Object o = secIPdu.isFreshnessPropsValid() ? secIPdu.getFreshnessProps() : secIPdu.getSecureCommunicationProps();
		return new ParameterTransformer((IEntity) o, pduCtr);
	}

	private boolean isSecuredSduInstance(AbstractPduInstance securedPduInst, EthernetTpAPIHelper ethTpApiHelper) {
		return securedPduInst instanceof SduInstance || ethTpApiHelper.isEthTpPduInstance(securedPduInst);
	}

	/**
	 * Secured and payload names come from the Tx fanout info, so they match the PDU names used by
	 * modules above PduR.
	 */
	private String getSecuredPduInstName(AbstractPduInstance pduInst, PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm) {
		return TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(pduInst, pduRULTxFanoutInfo, nm, isAddInstanceSuffixOptionSet());
	}

	/**
	 * Builds the Csm configuration path followed by /CsmJobs/ and the job's short name, for
	 * example a path P and job J give P/CsmJobs/J. It returns null when the map has no job for
	 * this instance.
	 */
	private String getCsmJobReference(AbstractPduInstance pduInst, CryptoServiceInfoCollector csic,
			PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm, Map<String, String> options) {
		String ret = null;
		CryptoServiceInfoCollector.CsmJobForSecOC csmJob = csic.getSecuredPduInstanceToCsmJobMap().get(pduInst);
		if (csmJob != null) {
			StringBuilder b = new StringBuilder(RefHelper.getConfigPath("Csm", options));
			b.append("/CsmJobs/");
			b.append(csmJob.getShortName(pduRULTxFanoutInfo, nm, isAddInstanceSuffixOptionSet()));
			ret = b.toString();
		}
		return ret;
	}

	/**
	 * Needs both the ECU connector on the instance's channel and the PDU's triggering on that
	 * channel. It then returns the first connector port that has the instance's direction and
	 * belongs to the triggering's ports, or null when none does.
	 */
	private IIPduPort getPduPortForPduInst(IEcuInstance ecu, AbstractPduInstance pduInst) {
		IIPduPort ret = null;
		IPhysicalChannel ch = pduInst.getPhysicalChannel();
		ICommunicationConnector conn = getCommConnectorForEcu(ecu, ch);
		IPduTriggering pt = GenericCollector.getPduTriggeringForPduOnChannel(pduInst.getPdu(), ch);
		if (conn != null && pt != null) {
			Set<? extends IIPduPort> ports = pt.getIPduPorts();
			for (ICommConnectorPort port : conn.getEcuCommPortInstances().values()) {
				if (port.getCommunicationDirection() == pduInst.getDirection() && ports.contains(port)) {
					ret = (IIPduPort) port;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first ECU connector, in the ECU's map iteration order, that is also a connector
	 * of the channel, or null when the ECU is not attached to it.
	 */
	private ICommunicationConnector getCommConnectorForEcu(IEcuInstance ecu, IPhysicalChannel ch) {
		ICommunicationConnector ret = null;
		Collection<? extends ICommunicationConnector> connsOfPhysChannel = SystemModelAdaptor.getCommConnectorsOfPhysChannel(ch);
		for (ICommunicationConnector conn : ecu.getConnectors().values()) {
			if (connsOfPhysChannel.contains(conn)) {
				ret = conn;
				break;
			}
		}
		return ret;
	}
}
