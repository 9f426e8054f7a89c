/*
 * Builds the DCM DSP configuration for data identifiers (DIDs) from a diagnostic service table. It
 * collects the DIDs used by read-by-identifier and IO-control instances and exports a DcmDspData
 * container for each valid data element. It then walks every read-by-identifier, IO-control and
 * dynamically-defined instance and exports a DcmDspDid container whose signals reference those
 * data containers. configureDcmDspAndGetDidToDidInfoMap is the entry point: it first makes sure
 * two shared DcmDspDataInfo containers exist, because every new data container references one of
 * them. Each element's use-port interface, byte order and bit length together decide the signal
 * data position. Whether any port-based interface was used builds up in a flag, read through
 * isDcmDataUsePortSet.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.ArraySizeSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.DiagnosticProcessingStyleEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticAbstractDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * DCM - DID - Handler
 */
public class DiagnosticDIDHandler extends AbstractDiagnosticServiceProcessingHandler {
	private INameMangler nameMangler;
	/**
	 * Becomes true once any newly exported data element gets an interface from
	 * DATA_INTERFACES_THAT_USE_PORTS; nothing resets it, so it covers every export on this
	 * instance.
	 */
	private boolean isDcmDataUsePort = false;
	/**
	 * Kept here as well as passed to the superclass so they can be handed to configureAccess for
	 * each DataIdentifier's DidInfo.
	 */
	private Map<String, DCtxt> sessionControlrows;
	private Map<String, DCtxt> securityControlrows;
	
	/**
	 * Parameter names written into each new DcmDspData container; the fixed-length flag is written
	 * only on the variable-length info container.
	 */
	private static final String DCM_DSP_DATA_TYPE = "DcmDspDataType";
	private static final String DCM_DSP_DATA_SIZE = "DcmDspDataSize";
	private static final String DCM_DSP_DATA_FIXED_LENGTH = "DcmDspDataFixedLength";
	
	private static final String DCM_DSP_DATA_INFO = "DcmDspDataInfo";
	/**
	 * Names of the fixed-length and variable-length info containers, matched case-insensitively
	 * when reusing existing children.
	 */
	private static final String DCM_DSP_DATA_INFO_0 = "DcmDspDataInfo_0";
	private static final String DCM_DSP_DATA_INFO_1 = "DcmDspDataInfo_1";
	
	/**
	 * Turns a base type's byte order into the DcmDspDataEndianness enumeration literal.
	 */
	private static final Map<ByteOrderEnum, String> BYTE_ORDER_ENUM_MAP = createByteOrderEnumMap();
	
	private static final String DCM_DID_ASYNC_CLIENT_SERVER = "USE_DATA_ASYNCH_CLIENT_SERVER";
	public static final String DCM_DID_SYNC_CLIENT_SERVER = "USE_DATA_SYNCH_CLIENT_SERVER";
	public static final String DCM_DID_SYNC_FUNC = "USE_DATA_SYNCH_FNC";
	private static final String DCM_DID_SENDER_RECEIVER = "USE_DATA_SENDER_RECEIVER";
	private static final String DCM_DID_SENDER_RECEIVER_AS_SERVICE = "USE_DATA_SENDER_RECEIVER_AS_SERVICE";
	private static final String DCM_DID_ECU_SIGNAL = "USE_ECU_SIGNAL";
	
	/**
	 * Interfaces that set isDcmDataUsePort when assigned to a data element.
	 */
	private static final Set<String> DATA_INTERFACES_THAT_USE_PORTS = new LinkedHashSet<String>(Arrays.asList(DCM_DID_ASYNC_CLIENT_SERVER, DCM_DID_SYNC_CLIENT_SERVER, DCM_DID_SENDER_RECEIVER));
	/**
	 * Only for these interfaces does getDcmDspDidDataPos move a big-endian signal's position;
	 * other interfaces use the raw bit offset.
	 */
	private static final Set<String> DATA_INTERFACES_THAT_USE_ENDIANESS = new LinkedHashSet<String>(Arrays.asList(DCM_DID_SENDER_RECEIVER, DCM_DID_SENDER_RECEIVER_AS_SERVICE, DCM_DID_ECU_SIGNAL));
	
	/**
	 * Handed to DiagnosticServiceSwMappingHelper, which picks the SWC or BSW table to turn a
	 * mapping's processing style into a use-port literal.
	 */
	private static final Map<DiagnosticProcessingStyleEnum, String> PROC_STYLE_TO_SWC_MAPPING = getProcessingStyleMapForSwcMapping();
	private static final Map<DiagnosticProcessingStyleEnum, String> PROC_STYLE_TO_BSW_MAPPING = getProcessingStyleMapForBswMapping();
	
	/**
	 * Set by createDcmDspDataInfo before any data is exported; new data containers reference one
	 * of these two.
	 */
	private DCtxt dcmDspDataInfo = null;
	private DCtxt dcmDspDataInfoWithVariableLength = null;
	/**
	 * DIDs whose data elements are forced to the sender-receiver interface, overriding any style
	 * found in the mappings.
	 */
	private final Set<IDiagnosticDataIdentifier> didsMappedToSRPorts;
	
	/**
	 * Creates the DID handler.
	 * 
	 * @param dst
	 * @param dssm
	 * @param dcmDsp
	 * @param sessionControlrows
	 * @param securityControlrows
	 * @param didsMappedToSRPorts
	 * @param status
	 * @param nameMangler
	 */
	public DiagnosticDIDHandler(IDiagnosticServiceTable dst, Set<IDiagnosticServiceSwMapping> dssm,
			DCtxt dcmDsp, Map<String, DCtxt> sessionControlrows, Map<String, DCtxt> securityControlrows,
			Set<IDiagnosticDataIdentifier> didsMappedToSRPorts, APIOperationStatus status, INameMangler nameMangler) {
		super(dst, dssm, dcmDsp, sessionControlrows, securityControlrows, status);
		this.nameMangler = nameMangler;
		this.sessionControlrows = sessionControlrows;
		this.securityControlrows = securityControlrows;
		this.didsMappedToSRPorts = didsMappedToSRPorts;
	}

	/**
	 * Does nothing; DID export runs through configureDcmDspAndGetDidToDidInfoMap, which also needs
	 * a DidInfo configuration handler.
	 */
	@Override
	public void configureDcmDsp(INameMangler nm) {
	}
	
	/**
	 * Get processing style for SWC-mapping.
	 */
	private static Map<DiagnosticProcessingStyleEnum, String> getProcessingStyleMapForSwcMapping() {
		// SWC mappings resolve to client-server interfaces; styles not present here give no entry.
		Map<DiagnosticProcessingStyleEnum, String> ret = new LinkedHashMap<DiagnosticProcessingStyleEnum, String>();
		
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLEASYNCHRONOUS, DCM_DID_ASYNC_CLIENT_SERVER);
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLESYNCHRONOUS, DCM_DID_SYNC_CLIENT_SERVER);
		
		return ret;
	}
	
	/**
	 * Get processing style for BSW-mapping.
	 */
	private static Map<DiagnosticProcessingStyleEnum, String> getProcessingStyleMapForBswMapping() {
		// BSW mappings resolve to function-call interfaces instead.
		Map<DiagnosticProcessingStyleEnum, String> ret = new LinkedHashMap<DiagnosticProcessingStyleEnum, String>();
		
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLEASYNCHRONOUS, "USE_DATA_ASYNCH_FNC");
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLESYNCHRONOUS, DiagnosticDIDHandler.DCM_DID_SYNC_FUNC);
		
		return ret;
	}
	
	private static Map<ByteOrderEnum, String> createByteOrderEnumMap() {
		Map<ByteOrderEnum, String> ret = new LinkedHashMap<ByteOrderEnum, String>();

		ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST, "BIG_ENDIAN");
		ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST, "LITTLE_ENDIAN");
		ret.put(ByteOrderEnum.OPAQUE, "OPAQUE");

		return ret;
	}
	
	/**
	 * Order matters: the info containers must exist before data export, and data must be exported
	 * before DIDs, since DID signals reference the data containers through the returned map. The
	 * result holds only dynamically-defined instances that got a DidInfo, keyed by instance in
	 * table order.
	 */
	public Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> configureDcmDspAndGetDidToDidInfoMap(DiagnosticDIDInfoConfigurationHandler didConfigHandler) {
		Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> ret = new LinkedHashMap<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt>();
		
		//create and export DcmDspDataInfo if not exist
		createDcmDspDataInfo();
		//get DcmDspDidLst
		DCtxt dcmDspDIDs = dcmDsp.get("DcmDspDid");
		//get DcmDspDataLst
		DCtxt dcmDspData = dcmDsp.get("DcmDspData");
		//get DcmDspDidInfoLst
		DCtxt didInfoList = dcmDsp.get("DcmDspDidInfo");
		//prepare DcmDspData
		Set<IDiagnosticDataElement> dataElements = getDataElements(getDcmDspDids());
		//create and export DcmDspDatas
		Map<IDiagnosticDataElement, ExportedDidInfo> dcmDspDatas= createandExportDcmDspDatas(dcmDspData, dataElements);
		
		//process DiagnosticServiceInstances
		for(IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {
			// The three type checks are independent, so an instance matching several types keeps
			// the last match; instances of other kinds leave did null and are skipped.
			IDiagnosticAbstractDataIdentifier did = null;
			if(serviceInstance instanceof IDiagnosticDataByIdentifier)
				did = ((IDiagnosticDataByIdentifier) serviceInstance).getDataIdentifier();
			if(serviceInstance instanceof IDiagnosticDynamicallyDefineDataIdentifier)
				did = ((IDiagnosticDynamicallyDefineDataIdentifier) serviceInstance).getDataIdentifier();
			if(serviceInstance instanceof IDiagnosticIOControl)
				did = ((IDiagnosticIOControl) serviceInstance).getDataIdentifier();

			if(did != null) {
				// DCTXT fuer DidInfo abspeichern
				DCtxt didInfo = createDidsReturnDidInfo(dcmDspDatas, dcmDspDIDs, did, didInfoList, serviceInstance, didConfigHandler);
				
				// Only dynamically-defined instances are returned; their DidInfo is configured
				// later by the caller.
				if(serviceInstance instanceof IDiagnosticDynamicallyDefineDataIdentifier
						&& didInfo != null) {
					ret.put((IDiagnosticDynamicallyDefineDataIdentifier) serviceInstance, didInfo);
				}
			}
		}
		
		return ret;
	}

	private DCtxt createDidsReturnDidInfo(Map<IDiagnosticDataElement, ExportedDidInfo> dcmDspDatas,
			DCtxt dcmDspDIDs, IDiagnosticAbstractDataIdentifier did, DCtxt didInfoList,
			IDiagnosticServiceInstance serviceInstance, DiagnosticDIDInfoConfigurationHandler didConfigHandler) {
		// The mangled name keys the DID container, so two instances referring to the same DID
		// share one DcmDspDid.
		String mangledName = nameMangler.getMangledName(did);
		// The DidInfo is fetched per service instance. If the DID container already exists,
		// nothing is written below, but this instance's DidInfo is still returned.
		DCtxt dcmDspDidInfoRef = didConfigHandler.getOrCreateDynamicDcmDspDIDInfo(serviceInstance, didInfoList);
		
		// Session and security access is configured only when the DID is an
		// IDiagnosticDataIdentifier.
		if(did instanceof IDiagnosticDataIdentifier) {
			didConfigHandler.configureAccess(dcmDspDidInfoRef, sessionControlrows, securityControlrows, serviceInstance, nameMangler);	
		}
		
		if(!dcmDspDIDs.isExisting("DcmDspDid_" + mangledName)) {
			DCtxt dcmDspDID = dcmDspDIDs.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspDid_" + mangledName);
			
			// Without a numeric identifier the container is created without DcmDspDidIdentifier.
			Optional<Long> optDidId = SystemModelAdaptor.getIdentifier(did);
			if(optDidId.isPresent())
				dcmDspDID.var.nsAddInt("INTEGER", "DcmDspDidIdentifier", optDidId.get());
			dcmDspDID.ref.nsAddRef("REFERENCE", "DcmDspDidInfoRef", dcmDspDidInfoRef);

			// Only IDiagnosticDataIdentifier DIDs get a signal list; other DID kinds get a
			// container holding just the identifier and DidInfo reference.
			if(did instanceof IDiagnosticDataIdentifier)
				createDcmDspDidDidSignals(dcmDspDID, (IDiagnosticDataIdentifier) did, dcmDspDatas);
		}
		
		return dcmDspDidInfoRef;
	}
	
	/**
	 * Scans the mappings of read-by-identifier and IO-control instances for one that references
	 * this DID object, and takes the first mapping yielding a use-port literal. The
	 * sender-receiver set then overrides it; the result is null when neither applies.
	 */
	private String getDcmDspDataUsePort(IDiagnosticDataIdentifier did) {
		String ret = null;
		
		for(IDiagnosticServiceSwMapping servSwMapping : dssm) {
			IDiagnosticServiceInstance serviceInstance = servSwMapping.getServiceInstance();
			IDiagnosticAbstractDataIdentifier dataIdentifier = null;
			
			if(serviceInstance instanceof IDiagnosticDataByIdentifier) {
				IDiagnosticDataByIdentifier databyIdentifier = (IDiagnosticDataByIdentifier) serviceInstance;
				dataIdentifier = databyIdentifier.getDataIdentifier();
			} else if(serviceInstance instanceof IDiagnosticIOControl)
				dataIdentifier = ((IDiagnosticIOControl) serviceInstance).getDataIdentifier();
			
			// Identity comparison, so only the same model object matches, not an equal one.
			if(did != dataIdentifier) {
				continue;
			}
			
			Optional<String> optProcessingStyle = DiagnosticServiceSwMappingHelper.getUsePortStringForDiagnosticServiceSwMapping(servSwMapping, PROC_STYLE_TO_SWC_MAPPING, PROC_STYLE_TO_BSW_MAPPING);
			if(optProcessingStyle.isPresent()) {
				ret = optProcessingStyle.get();
				break;
			}
		}
		
		// Checked after the loop, so sender-receiver wins even when a mapping already supplied a
		// style.
		if(didsMappedToSRPorts.contains(did)) {
			ret = DCM_DID_SENDER_RECEIVER;
		}
		
		return ret;
	}
	
	/**
	 * Create DcmDspDataInfo.
	 */
	private void createDcmDspDataInfo() {
		DCtxt dcmDspDataInfoLst = dcmDsp.get(DCM_DSP_DATA_INFO);
			
		/*initialize member variables*/
		dcmDspDataInfo = null;
		dcmDspDataInfoWithVariableLength = null;
		
		// Reused on repeated calls: existing info containers are looked up before any are created,
		// so each name exists at most once from this method.
		List<DCtxt> dcmDspDataInfos = dcmDspDataInfoLst.getChildren();
		for (DCtxt dCtxt : dcmDspDataInfos) {
			
			// The first child matching each name wins, null children are skipped, and the loop
			// stops as soon as both are found.
			if(dcmDspDataInfo == null && dCtxt != null
					&& dCtxt.getName().equalsIgnoreCase(DCM_DSP_DATA_INFO_0)) {
				dcmDspDataInfo = dCtxt;
			}
			
			if(dcmDspDataInfoWithVariableLength == null 
					&& dCtxt != null && dCtxt.getName().equalsIgnoreCase(DCM_DSP_DATA_INFO_1)) {
				dcmDspDataInfoWithVariableLength = dCtxt;
			}
			
			if(dcmDspDataInfo != null && dcmDspDataInfoWithVariableLength != null) {
				break;
			}
		}
		
		// The fixed-length container is created without a DcmDspDataFixedLength value; only the
		// variable-length one gets it explicitly set to false.
		if(dcmDspDataInfo == null) {
			dcmDspDataInfo = dcmDspDataInfoLst.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_DATA_INFO_0);
		}
		
		if(dcmDspDataInfoWithVariableLength == null) {
			dcmDspDataInfoWithVariableLength = dcmDspDataInfoLst.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_DATA_INFO_1);
			dcmDspDataInfoWithVariableLength.var.nsAddBool("BOOLEAN", DCM_DSP_DATA_FIXED_LENGTH, false);
		}
	}
	
	/**
	 * Get IDiagnosticAbstractDataIdentifier
	 * 
	 * @return
	 */
	private Set<IDiagnosticAbstractDataIdentifier> getDcmDspDids() {
		// The linked set removes duplicate DIDs shared by several instances while keeping table
		// order. Dynamically-defined instances are not collected, so their DIDs export no data
		// here.
		Set<IDiagnosticAbstractDataIdentifier> diagDataIdents = new LinkedHashSet<IDiagnosticAbstractDataIdentifier>();
		
		for(IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {			
			if(serviceInstance instanceof IDiagnosticDataByIdentifier) {
				IDiagnosticDataByIdentifier did = (IDiagnosticDataByIdentifier) serviceInstance;
				
				// Instances whose DID reference is not valid are skipped.
				if(did.isDataIdentifierValid())
					diagDataIdents.add(did.getDataIdentifier());
				
			} else if(serviceInstance instanceof IDiagnosticIOControl) {
				IDiagnosticIOControl ioControlDid = (IDiagnosticIOControl) serviceInstance;
				
				if(ioControlDid.isDataIdentifierValid())
					diagDataIdents.add(ioControlDid.getDataIdentifier());
			}
		}
		
		return diagDataIdents;
	}
	
	
	/**
	 * 
	 * @param dataIdentifiers
	 * @return dataElements
	 */
	private Set<IDiagnosticDataElement> getDataElements(Set<IDiagnosticAbstractDataIdentifier> dataIdentifiers) {
		// Only concrete data identifiers contribute elements, filtered by the helper to valid
		// ones; elements shared between DIDs are kept once.
		Set<IDiagnosticDataElement> dataElements = new LinkedHashSet<IDiagnosticDataElement>();
		
		for(IDiagnosticAbstractDataIdentifier did : dataIdentifiers) {
			if(did instanceof IDiagnosticDataIdentifier) {
				IDiagnosticDataIdentifier dataId = (IDiagnosticDataIdentifier) did;
				dataElements.addAll(DiagnosticParameterHelper.getValidDataElementsOfDiagnosticParameters(dataId.getDataElements()));
			}
		}
		
		return dataElements;
	}
	
	
	private String getContainerNameForDiagnosticDataElement(IDiagnosticDataElement dataElem) {
		// The mangled name is used both to test for an existing DcmDspData and to create a new
		// one.
		return nameMangler.getMangledName(dataElem);
	}
	
	
	/**
	 * Interface, byte order and type are computed for every element, even when its container
	 * already exists and is reused unchanged, so the returned info always describes the element
	 * itself.
	 */
	private Map<IDiagnosticDataElement, ExportedDidInfo> createandExportDcmDspDatas(DCtxt dcmDspData,
			Set<IDiagnosticDataElement> dataElements) {
		Map<IDiagnosticDataElement, ExportedDidInfo> ret = new LinkedHashMap<>();
		
		for(IDiagnosticDataElement dataElem : dataElements) { 
			String dataElemShortName = getContainerNameForDiagnosticDataElement(dataElem);
			Optional<Pair<String, Optional<Long>>> optSigTypeAndLength = getSignalTypeAndLength(dataElem, true, "UINT8_DYN");
			String dataInterface = getDcmDspDataUsePort(SystemModelAdaptor.getDiagnosticDataIdentifier(dataElem.getDiagnosticParameter()));
			Optional<ByteOrderEnum> optDataElementEndianess = getByteOrderOfDiagnosticDataElement(dataElem);
			DCtxt dctxtData;
			
			if(!dcmDspData.isExisting(dataElemShortName)) {
				dctxtData = dcmDspData.ctr.nsAddCtr("IDENTIFIABLE", dataElemShortName);
				
				// When the type cannot be determined, a status entry is logged and the container
				// is still created, without type and size.
				if(optSigTypeAndLength.isPresent()) {
					Pair<String, Optional<Long>> sigTypeAndLength = optSigTypeAndLength.get();
					
					configureSignalType(dctxtData, DCM_DSP_DATA_TYPE, sigTypeAndLength.getFirst());
					configureSignalLength(dctxtData, DCM_DSP_DATA_SIZE, sigTypeAndLength.getLast());
				} else
					status.addStatus(DcmModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DATA_TYPE(dataElemShortName));
				
				if(dataInterface != null) {
					dctxtData.var.nsAddValue("ENUMERATION", "DcmDspDataUsePort", dataInterface);
					// The compound OR means the flag can only go from false to true.
					isDcmDataUsePort |= DATA_INTERFACES_THAT_USE_PORTS.contains(dataInterface);
				}
				
				
				// Calling equals on the constant handles a null size semantics, which falls
				// through to the fixed-length info.
				if(ArraySizeSemanticsEnum.VARIABLESIZE.equals(dataElem.getArraySizeSemantics())) {
					dctxtData.ref.nsAddRef("REFERENCE", "DcmDspDataInfoRef", dcmDspDataInfoWithVariableLength);
				} else {
					dctxtData.ref.nsAddRef("REFERENCE", "DcmDspDataInfoRef", dcmDspDataInfo);
				}
				
				if(optDataElementEndianess.isPresent()) {
					String endianess = BYTE_ORDER_ENUM_MAP.get(optDataElementEndianess.get());
					dctxtData.var.nsAddValue("ENUMERATION", "DcmDspDataEndianness", endianess);
				}
			} else {
				dctxtData = dcmDspData.get(dataElemShortName);
			}
			
			// Bit length is empty whenever the type could not be determined, which later prevents
			// a big-endian position conversion.
			Optional<Long> optBitLength = optSigTypeAndLength.isPresent() ? optSigTypeAndLength.get().getLast() : Optional.empty();
			ret.put(dataElem, new ExportedDidInfo(dctxtData, optDataElementEndianess, optBitLength, Optional.ofNullable(dataInterface)));
		}
		
		return ret;
	}


	/**
	 * Byte order comes from the base type of the element's data definition properties; it is empty
	 * when there are no properties or no base type.
	 */
	private Optional<ByteOrderEnum> getByteOrderOfDiagnosticDataElement(IDiagnosticDataElement dataElem) {
		Optional<ByteOrderEnum> ret = Optional.empty();
		
		ISwDataDefProps swDataDefProps = dataElem.getSwDataDefProps();
		if(swDataDefProps != null) {
			Optional<ISwBaseType> optSwBaseType = SystemModelAdaptor.getBaseType(swDataDefProps);
			if(optSwBaseType.isPresent()) {
				ret = SystemModelAdaptor.getBaseTypeByteOrder(optSwBaseType.get());
			}
		}
		
		return ret;
	}


	/**
	 * Create DcmDspDidSignal
	 * 
	 * @param dcmDspDid
	 * @param did
	 * @param dataElements
	 */
	private void createDcmDspDidDidSignals(DCtxt dcmDspDid, IDiagnosticDataIdentifier did, Map<IDiagnosticDataElement, ExportedDidInfo> dataElements) {
		// A fresh signal list is added; this runs only right after the DID container is created,
		// so it is not duplicated.
		DCtxt dcmDspDidSignalTable = dcmDspDid.ctr.nsAddCtrLst("DcmDspDidSignal");
		
		int index = 0;
		for(IDiagnosticParameter diagnosticParameter : did.getDataElements()) {
			// The index counts every parameter, including ones without exported data. If the
			// second parameter has no data, DcmDspDidSignal_1 stays empty and the third becomes
			// DcmDspDidSignal_2.
			DCtxt dcmDspSignal = dcmDspDidSignalTable.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspDidSignal_" + index);
			
			ExportedDidInfo exportedDidInfo = dataElements.get(SystemModelAdaptor.getDataElement(diagnosticParameter).orElse(null));
			// Parameters whose element was not exported leave their signal container without
			// position or reference.
			if(exportedDidInfo != null) {
				Optional<Long> optDcmDspDidDataPos = getDcmDspDidDataPos(diagnosticParameter, exportedDidInfo.endianess, exportedDidInfo.bitLength, exportedDidInfo.dcmDspDataUsePortOption);
				
				// A missing position is reported, but the data reference is still written.
				if(optDcmDspDidDataPos.isPresent()) {
					dcmDspSignal.var.nsAddInt("INTEGER", "DcmDspDidDataPos", optDcmDspDidDataPos.get());
				} else
					status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmDspDidDataPos", dcmDspSignal.getPath()));
				dcmDspSignal.ref.nsAddRef("REFERENCE", "DcmDspDidDataRef", exportedDidInfo.didContainer);
			}
			index++;
		}
	}


	/**
	 * Needs a valid bit offset and a known byte order, otherwise returns empty. Big-endian data on
	 * an endianness-aware interface is repositioned; an empty use port never matches the set, so
	 * it keeps the raw offset. Little-endian or opaque data also keeps the raw offset.
	 */
	private Optional<Long> getDcmDspDidDataPos(IDiagnosticParameter diagnosticParameter,
			Optional<ByteOrderEnum> optEndianess, Optional<Long> optBitLength, Optional<String> optDcmDspdataUsePort) {
		Optional<Long> ret = Optional.empty();
		
		if(diagnosticParameter.isBitOffsetValid() && optEndianess.isPresent()) {
			long diagParamBitOffset = diagnosticParameter.getBitOffset();
			ByteOrderEnum endianess = optEndianess.get();
			
			//Endianess conversion required?
			boolean isEndianessConversionRequired = DATA_INTERFACES_THAT_USE_ENDIANESS.contains(optDcmDspdataUsePort.orElse(null));
			
			//Conversion required and Big-Endian?
			if(isEndianessConversionRequired && endianess != ByteOrderEnum.MOSTSIGNIFICANTBYTELAST && endianess != ByteOrderEnum.OPAQUE) {
				
				//Is valid bit length?
				if(isValidBitLengthForBigEndian(optBitLength)
						&& diagParamBitOffset % 8 == 0) {
					// Example: offset 16 with length 32 gives 16 + 32 - 8 = 40.
					long bigEndianBitOffset = diagParamBitOffset + optBitLength.get() - 8;
					ret = Optional.of(bigEndianBitOffset);
				}
			} else //no conversion required
				ret = Optional.of(diagParamBitOffset);
		}
		
		return ret;
	}

	/**
	 * The length must be positive and a multiple of 8: 16 passes, while 12, 0 or an empty length
	 * fail.
	 */
	private boolean isValidBitLengthForBigEndian(Optional<Long> optBitLength) {
		boolean ret = false;
		
		if(optBitLength.isPresent()) {
			long bitLength = optBitLength.get(); //bitLength has to be >0 and a multiple of 8
			ret = bitLength > 0 && bitLength % 8 == 0;
		}
		
		return ret;
	}
	
	/**
	 * Meaningful only after configureDcmDspAndGetDidToDidInfoMap has run on this instance.
	 */
	public boolean isDcmDataUsePortSet() {
		return isDcmDataUsePort;
	}
	
	/**
	 * Per-element export result: the data container for signal references, plus the byte order,
	 * bit length and use port that getDcmDspDidDataPos needs.
	 */
	private static class ExportedDidInfo {
		public final DCtxt didContainer;
		public final Optional<ByteOrderEnum> endianess;
		public final Optional<Long> bitLength;
		public final Optional<String> dcmDspDataUsePortOption;

		public ExportedDidInfo(DCtxt didContainer, Optional<ByteOrderEnum> endianess, Optional<Long> bitLength, Optional<String> dcmDspDataUsePortOption) {
			this.didContainer = didContainer;
			this.endianess = endianess;
			this.bitLength = bitLength;
			this.dcmDspDataUsePortOption = dcmDspDataUsePortOption;
		}
	}
}
