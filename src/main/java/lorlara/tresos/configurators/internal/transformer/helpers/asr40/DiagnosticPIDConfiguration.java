package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.DiagnosticProcessingStyleEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameterIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameterSupportInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticSupportInfoByte;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IBswServiceDependencyIdent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IClientServerInterface;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IPortInterface;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.ISenderReceiverInterface;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping.IRoleBasedPortAssignment;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping.ISwcServiceDependency;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The class DiagnosticPIDConfiguration is created for existing mode 1 and mode
 * 2 (DCM_SERVICE_01, DCM_SERVICE_02) to create the container and parameters
 * to configure the SWC in Dcm.
 *
 */
public class DiagnosticPIDConfiguration {

	private static final String DCM_SERVICE_01 = "DCM_SERVICE_01";
	private static final String DCM_SERVICE_02 = "DCM_SERVICE_02";
	private static final String DCM_SERVICE_01_02 = "DCM_SERVICE_01_02";

	// the required container/parameters in Dcm
	private static final String DCM_DSP_PID = "DcmDspPid";
	private static final String DCM_DSP_PID_SUPPORT_INFO = "DcmDspPidSupportInfo";
	private static final String DCM_DSP_PID_DATA = "DcmDspPidData";
	private static final String DCM_DSP_PID_DATA_SIZE = "DcmDspPidDataSize";
	private static final String DCM_DSP_PID_SERVICE_01 = "DcmDspPidService01";
	private static final String DCM_DSP_PID_SERVICE_02 = "DcmDspPidService02";
	// mapping between DiagnosticProcessingStyleEnum and SWC ("UsePort")
	private static final Map<DiagnosticProcessingStyleEnum, String> PROC_STYLE_TO_SWC_MAPPING = getProcessingStyleMapForSwcMapping();
	// mapping between DiagnosticProcessingStyleEnum and BSW
	private static final Map<DiagnosticProcessingStyleEnum, String> PROC_STYLE_TO_BSW_MAPPING = getProcessingStyleMapForBswMapping();

	private final IDiagnosticServiceTable dstable;
	private final DCtxt dcmDspContainer;
	private final INameMangler nameMangler;
	/**
	 * This holds the PIDs already created for DCM_SERVICE_01_02, so the single-service passes can
	 * skip them.
	 */
	private final Set<IDiagnosticParameterIdentifier> listWithParamIdentifier = new HashSet<>();
	private final Set<IDiagnosticServiceSwMapping> serviceSwMappings;
	private final APIOperationStatus status;
	private final PidHelper pidHelper;

	private static Map<DiagnosticProcessingStyleEnum, String> getProcessingStyleMapForSwcMapping() {
		final Map<DiagnosticProcessingStyleEnum, String> ret = new LinkedHashMap<>();

		// Only the synchronous processing style has an entry in this map.
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLESYNCHRONOUS, "USE_DATA_SYNCH_CLIENT_SERVER");

		return ret;
	}

	private static Map<DiagnosticProcessingStyleEnum, String> getProcessingStyleMapForBswMapping() {
		final Map<DiagnosticProcessingStyleEnum, String> ret = new LinkedHashMap<>();

		// Only the synchronous processing style has an entry in this map.
		ret.put(DiagnosticProcessingStyleEnum.PROCESSINGSTYLESYNCHRONOUS, "USE_DATA_SYNCH_FNC");

		return ret;
	}

	public DiagnosticPIDConfiguration(IDiagnosticServiceTable dst, DCtxt dcmDsp, INameMangler nm, Set<IDiagnosticServiceSwMapping> dssm, PidHelper pidHelper, APIOperationStatus status) {
		this.dstable = dst;
		this.dcmDspContainer = dcmDsp;
		this.nameMangler = nm;
		this.serviceSwMappings = dssm;
		this.status = status;
		this.pidHelper = pidHelper;
	}

	/**
	 * Creates the PIDs used by both Mode 01 and Mode 02 first, then the PIDs
	 * used only by Mode 01 or only by Mode 02.
	 */
	public void getCurrentPowertrainDataAndPowertrainFreezeFrame() {

		// This must run before the service instance loop. PIDs used by both Mode 01 and Mode 02
		// are then created once with DCM_SERVICE_01_02 rather than as a single-service PID.
		createPidForBothDcmServices();

		final Set<? extends IDiagnosticServiceInstance> serviceInstances = this.dstable.getServiceInstances();
		for (final IDiagnosticServiceInstance iDiagnosticServiceInstance : serviceInstances) {
			if (iDiagnosticServiceInstance instanceof IDiagnosticRequestCurrentPowertrainData) {
				createPidForCurrentPowertrainData(iDiagnosticServiceInstance);
			}
			if (iDiagnosticServiceInstance instanceof IDiagnosticRequestPowertrainFreezeFrameData) {
				createPidForPowertrainFreezeFrameData(iDiagnosticServiceInstance);
			}
		}
	}

	/**
	 * Get the PIDs of the freeze frame service from the pid-helper and create
	 * them for DCM_SERVICE_02.
	 *
	 * @param iDiagnosticServiceInstance
	 */
	private void createPidForPowertrainFreezeFrameData(IDiagnosticServiceInstance iDiagnosticServiceInstance) {

		final IDiagnosticRequestPowertrainFreezeFrameData requestfreezeframeData = (IDiagnosticRequestPowertrainFreezeFrameData) iDiagnosticServiceInstance;
		for (final IDiagnosticParameterIdentifier pid : PidHelper.getPidsOfFreezeFrame(requestfreezeframeData)) {
			// PIDs already created for both services are skipped. A PID that appears in several
			// freeze frame instances is stopped later by the name check in createPid.
			if (!this.listWithParamIdentifier.contains(pid)) {
				createPid(pid, DiagnosticPIDConfiguration.DCM_SERVICE_02);
			}
		}

	}

	/**
	 * Get the PID of the current powertrain data service and create it for
	 * DCM_SERVICE_01.
	 *
	 * @param iDiagnosticServiceInstance
	 */
	private void createPidForCurrentPowertrainData(IDiagnosticServiceInstance iDiagnosticServiceInstance) {

		final IDiagnosticRequestCurrentPowertrainData requestCurrentPowertrainData = (IDiagnosticRequestCurrentPowertrainData) iDiagnosticServiceInstance;
		final IDiagnosticParameterIdentifier pid = requestCurrentPowertrainData.getPid();

		if (null != pid) {
			// A null PID is ignored. A PID already created for both services is not created again
			// for DCM_SERVICE_01 alone.
			if (!this.listWithParamIdentifier.contains(pid)) {
				createPid(pid, DiagnosticPIDConfiguration.DCM_SERVICE_01);
			}
		}
	}

	/**
	 * Get the PIDs from the pid-helper which are used by both the current
	 * powertrain data and the freeze frame service and create them for
	 * DCM_SERVICE_01_02.
	 */
	private void createPidForBothDcmServices() {

		boolean isCurrentPowertrainData = false;
		boolean isPowertrainFreezeFrame = false;
		for (final Map.Entry<IDiagnosticParameterIdentifier, HashSet<IDiagnosticServiceInstance>> entry : this.pidHelper.getList()
				.entrySet()) {
			final HashSet<IDiagnosticServiceInstance> value = entry.getValue();
			for (final IDiagnosticServiceInstance iDiagnosticServiceInstance : value) {
				if (iDiagnosticServiceInstance instanceof IDiagnosticRequestCurrentPowertrainData) {
					isCurrentPowertrainData = true;
				}
				if (iDiagnosticServiceInstance instanceof IDiagnosticRequestPowertrainFreezeFrameData) {
					isPowertrainFreezeFrame = true;
				}
			}

			if (isCurrentPowertrainData && isPowertrainFreezeFrame) {
				final IDiagnosticParameterIdentifier key = entry.getKey();
				// Recording the PID here lets the per-service loops skip it later. This only works
				// because this method runs before them.
				this.listWithParamIdentifier.add(key);
				createPid(key, DiagnosticPIDConfiguration.DCM_SERVICE_01_02);
			}

			// The flags must be reset for each PID. Otherwise a service type seen on an earlier
			// PID would carry over and wrongly mark a later PID as shared by both services.
			isCurrentPowertrainData = false;
			isPowertrainFreezeFrame = false;
		}
	}

	/**
	 * Create the PID configuration in Dcm.
	 *
	 * @param pid
	 * @param service
	 */
	private void createPid(IDiagnosticParameterIdentifier pid, String service) {
		final DCtxt dcmDspPidContainer = getDcmDspPidContainer();

		final String mangledName = DiagnosticPIDConfiguration.DCM_DSP_PID + "_" + this.nameMangler.getMangledName(pid);
		// Duplicates are detected by mangled short name within the PID list container. If two PIDs
		// mangle to the same name, only the first is created, with the service it was first
		// requested for.
		final boolean checkForDuplicate = checkForDuplicate(dcmDspPidContainer, mangledName);
		// Check for PID duplicates and create if not already present
		if (!checkForDuplicate) {
			// Create the container/param
			final DCtxt dcmDspPid = dcmDspPidContainer.ctr.nsAddCtr("IDENTIFIABLE", mangledName);

			// Add DcmDspPidSize to Dcm
			if (pid.isPidSizeValid()) {
				// The PID size is written only when the model marks it valid.
				final long pidSize = pid.getPidSize();
				dcmDspPid.var.nsAddInt("INTEGER", "DcmDspPidSize", pidSize);
			}

			// The identifier is left out when the adaptor cannot resolve one.
			final Optional<Long> optPidId = SystemModelAdaptor.getIdentifier(pid);
			if (optPidId.isPresent()) {
				dcmDspPid.var.nsAddInt("INTEGER", "DcmDspPidIdentifier", optPidId.get());
			}

			dcmDspPid.var.nsAddString("STRING", "DcmDspPidService", service);

			// Add 1 DcmSupportInfos per PID to Dcm
			final DCtxt createPidSupportInfo = createPidSupportInfo(pid, dcmDspPid);

			// create DcmDspPidData
			createPidDataConfiguration(dcmDspPid, pid, createPidSupportInfo, service);
		}
	}

	/**
	 * Gets the DcmDspPid container if present or create a new container and
	 * add it to Dcm.
	 *
	 * @return
	 */
	private DCtxt getDcmDspPidContainer() {
		boolean containsPid = false;
		DCtxt dcmDspPidContainer = null;

		final List<DCtxt> children = this.dcmDspContainer.getChildren();
		for (final DCtxt dCtxt : children) {
			// Any child whose name contains DcmDspPid counts as the list container. If several
			// match, the last one iterated is used.
			if (dCtxt.getName().contains(DiagnosticPIDConfiguration.DCM_DSP_PID)) {
				containsPid = true;
				dcmDspPidContainer = dCtxt;
			}
		}

		// create the DcmDspPid container
		if (!containsPid) {
			// The list container is created only when none was found, so later calls reuse it.
			dcmDspPidContainer = this.dcmDspContainer.ctr.nsAddCtrLst(DiagnosticPIDConfiguration.DCM_DSP_PID);
		}
		return dcmDspPidContainer;
	}

	private boolean checkForDuplicate(DCtxt dcmDspPidContainer, String mangledName) {

		final List<DCtxt> children = dcmDspPidContainer.getChildren();
		for (final DCtxt dCtxt : children) {
			if (dCtxt.getShortName().equals(mangledName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add the PID support info to Dcm for the particular PID.
	 *
	 * @param pid
	 * @param dcmDspPid
	 * @return
	 */
	private DCtxt createPidSupportInfo(IDiagnosticParameterIdentifier pid,
			DCtxt dcmDspPid) {
		long position = 0;
		long size = 0;
		DCtxt dcmDspPidSupportInfoChild = null;
		final IDiagnosticSupportInfoByte supportInfoByte = pid.getSupportInfoByte();

		if (null != supportInfoByte) {
			final String mangledName = DiagnosticPIDConfiguration.DCM_DSP_PID_SUPPORT_INFO + "_"
					+ this.nameMangler.getMangledName(pid);
			final DCtxt pidSupportInfoContainer = dcmDspPid.ctr.nsAddCtrLst(DiagnosticPIDConfiguration.DCM_DSP_PID_SUPPORT_INFO);
			dcmDspPidSupportInfoChild = pidSupportInfoContainer.ctr.nsAddCtr("IDENTIFIABLE", mangledName);

			// Position and length are written only when the model marks them valid. Otherwise the
			// parameters are left out.
			if (supportInfoByte.isPositionValid()) {
				position = supportInfoByte.getPosition();
				dcmDspPidSupportInfoChild.var.nsAddInt("INTEGER", "DcmDspPidSupportInfoPos", position);
			}

			if (supportInfoByte.isSizeValid()) {
				size = supportInfoByte.getSize();
				dcmDspPidSupportInfoChild.var.nsAddInt("INTEGER", "DcmDspPidSupportInfoLen", size);
			}
		}

		// This is null when the PID has no support info byte. In that case no
		// DcmDspPidDataSupportInfoRef is added to the PID data.
		return dcmDspPidSupportInfoChild;
	}

	/**
	 * Create the PID data configuration in Dcm.
	 *
	 * @param dcmDspPid
	 * @param pid
	 * @param createPidSupportInfoRef
	 * @param service
	 */
	private void createPidDataConfiguration(DCtxt dcmDspPid, IDiagnosticParameterIdentifier pid,
			DCtxt createPidSupportInfoRef, String service) {
		// The running index keeps the data container names unique within one PID. For example, a
		// PID with two data elements gets DcmDspPidData_<name>_0 and DcmDspPidData_<name>_1,
		// numbered in the set's iteration order.
		int i = 0;
		long supportInfoBit = 0;
		long bitOffset = 0;
		final DCtxt dcmDspPidContainer = dcmDspPid.ctr.nsAddCtrLst(DiagnosticPIDConfiguration.DCM_DSP_PID_DATA);
		final Set<? extends IDiagnosticParameter> dataElements = pid.getDataElements();
		for (final IDiagnosticParameter iDiagnosticParameter : dataElements) {

			final String mangledName = this.nameMangler.getMangledName(pid);
			final DCtxt dcmDspPidDataChild = dcmDspPidContainer.ctr.nsAddCtr("IDENTIFIABLE",
					DiagnosticPIDConfiguration.DCM_DSP_PID_DATA + "_" + mangledName + "_" + i);
			if (iDiagnosticParameter.isBitOffsetValid()) {
				bitOffset = iDiagnosticParameter.getBitOffset();
				// The bit offset becomes a byte position by integer division, which truncates. For
				// example, offset 12 gives position 1, and offset 7 gives position 0.
				dcmDspPidDataChild.var.nsAddInt("INTEGER", "DcmDspPidDataPos", bitOffset / 8);
			}

			// The support info container is created for every data element, even when it ends up
			// with no bit and no reference.
			final DCtxt dcmDspPidDataSupportInfoContainer = dcmDspPidDataChild.ctr.nsAddCtr("IDENTIFIABLE",
					"DcmDspPidDataSupportInfo");
			final IDiagnosticParameterSupportInfo supportInfo = iDiagnosticParameter.getSupportInfo();
			if (supportInfo != null) {
				supportInfoBit = supportInfo.getSupportInfoBit();

				dcmDspPidDataSupportInfoContainer.var.nsAddInt("INTEGER", "DcmDspPidDataSupportInfoBit",
						supportInfoBit);
			}

			if (createPidSupportInfoRef != null) {
				dcmDspPidDataSupportInfoContainer.ref.nsAddRef("REFERENCE", "DcmDspPidDataSupportInfoRef",
						createPidSupportInfoRef);
			}

			final Optional<IDiagnosticDataElement> optDiagnosticDataElement = SystemModelAdaptor
					.getDataElement(iDiagnosticParameter);
			// Without a resolvable data element, neither the data size nor the service containers
			// are created for this entry.
			if (optDiagnosticDataElement.isPresent()) {
				final IDiagnosticDataElement dataElement = optDiagnosticDataElement.get();
				setDcmDspPidDataSize(dcmDspPidDataChild, dataElement);
				configureDcmDspPidService(dcmDspPidDataChild, service, dataElement);
			}
			i++;
		}
	}

	/**
	 * At a last step calculate the length of the data element here length(Byte) =
	 * no. Of data elements * no. Of bytes.
	 *
	 * @param dcmDspPidDataChild
	 * @param dataElement
	 */
	private void setDcmDspPidDataSize(DCtxt dcmDspPidDataChild, IDiagnosticDataElement dataElement) {
		// loop through existing service mappings
		for (final IDiagnosticServiceSwMapping serviceSwMapping : this.serviceSwMappings) {
			final IDiagnosticDataElement diagnosticDataElement = serviceSwMapping.getDiagnosticDataElement();

			if (dataElement.equals(diagnosticDataElement)) {
				// Retrieve the SWC Service Dependency of the Diagnostic Service Sw Mapping
				final ISwcServiceDependency mappedFlatSwcServiceDependency = DiagnosticServiceSwMappingHelper
						.getSwcServiceDependencyForDiagnosticServiceSwMapping(serviceSwMapping);

				if (null != mappedFlatSwcServiceDependency) {
					// get the assigned ports if existing
					final Set<? extends IRoleBasedPortAssignment> assignedPorts = mappedFlatSwcServiceDependency
							.getAssignedPorts();

					// now we need only the first RoleBasedPortAssignment
					final Iterator<? extends IRoleBasedPortAssignment> iterator = assignedPorts.iterator();
					// Only the first assigned port is considered. Which one is first depends on
					// the set's iteration order. With no assigned ports, no size is written.
					if (iterator.hasNext()) {
						final IRoleBasedPortAssignment iRoleBasedPortAssignment = iterator.next();
						final IPortPrototype portPrototype = iRoleBasedPortAssignment.getPortPrototype();
						if (null != portPrototype) {

							//Get the port interface for the portPrototype
							final IPortInterface portInterface = SystemModelAdaptor.getInterface(portPrototype);

							if (null != portInterface) {

								// check if the interface for the portPrototype is of the SRInterface
								if (portInterface instanceof ISenderReceiverInterface) {
									final long dcmDspPidDataByteSize = getDcmDspPidDataByteSize(diagnosticDataElement);
									dcmDspPidDataChild.var.nsAddInt("INTEGER",
											DiagnosticPIDConfiguration.DCM_DSP_PID_DATA_SIZE, dcmDspPidDataByteSize);
								}

								// check if the interface for the portPrototype is of the CSInterface
								if (portInterface instanceof IClientServerInterface) {
									final long maxNumberOfElements = dataElement.getMaxNumberOfElements();
									dcmDspPidDataChild.var.nsAddInt("INTEGER",
											DiagnosticPIDConfiguration.DCM_DSP_PID_DATA_SIZE, maxNumberOfElements);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calculate the data size for a particular diagnostic data element configured
	 * in Dcm.
	 *
	 * @param dataElement
	 * @return
	 */
	private long getDcmDspPidDataByteSize(IDiagnosticDataElement dataElement) {
		final ISwDataDefProps swDataDefProps = dataElement.getSwDataDefProps();
		// This returns 0 without adding a status when there are no data def props or no base type.
		// The status is added only when a base type exists but the element count is invalid or the
		// type size is missing. In every case the caller still writes the result as
		// DcmDspPidDataSize.
		long maxNumberOfElements = 0;
		long dcmDspPidDataByteSize = 0;
		if (null != swDataDefProps) {
			final Optional<ISwBaseType> optSwBaseType = SystemModelAdaptor.getBaseType(swDataDefProps);
			if (optSwBaseType.isPresent()) {
				final Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(optSwBaseType.get());

				if (dataElement.isMaxNumberOfElementsValid() && optSwBaseTypeSize.isPresent()) {
					maxNumberOfElements = dataElement.getMaxNumberOfElements();
					// The product is treated as a bit count and rounded up to whole bytes. For
					// example, 3 elements of a 4-bit base type give (12 + 7) / 8 = 1 byte, and 2
					// elements of 8 bits give (16 + 7) / 8 = 2 bytes.
					dcmDspPidDataByteSize = (maxNumberOfElements * optSwBaseTypeSize.get() + 7) / 8;
				} else {
					this.status.addStatus(
							DcmModelTransformerOperationStatus.INCOMPLETE_CONFIGURATION(dataElement.getShortName()));
				}
			}
		}
		return dcmDspPidDataByteSize;
	}

	/**
	 * Add the DcmDspPidService for DCM_SERVICE_01, 02 & 01_02
	 *
	 * @param dcmDspPidDataChild
	 * @param service
	 * @param dataElement
	 */
	private void configureDcmDspPidService(DCtxt dcmDspPidDataChild, String service,
			IDiagnosticDataElement dataElement) {
		// DCM_SERVICE_01 gets a Service01 container with port settings. DCM_SERVICE_02 gets an
		// empty Service02 container. DCM_SERVICE_01_02 gets both. Any other service string adds
		// nothing.
		if (service.equals(DCM_SERVICE_01)) {
			final DCtxt dcmDspPidServiceContainer = dcmDspPidDataChild.ctr.nsAddCtr("IDENTIFIABLE",
					DCM_DSP_PID_SERVICE_01);
			setDspPidDataUsePort(dcmDspPidServiceContainer, dataElement);

		}
		if (service.equals(DCM_SERVICE_02)) {
			dcmDspPidDataChild.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_PID_SERVICE_02);
		}
		if (service.equals(DCM_SERVICE_01_02)) {
			final DCtxt dcmDspPidServiceContainer = dcmDspPidDataChild.ctr.nsAddCtr("IDENTIFIABLE",
					DCM_DSP_PID_SERVICE_01);
			setDspPidDataUsePort(dcmDspPidServiceContainer, dataElement);
			dcmDspPidDataChild.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_PID_SERVICE_02);
		}
	}

	/**
	 * Sets the use port string for the PID configured in Dcm.
	 *
	 * {@link #PROC_STYLE_TO_SWC_MAPPING} for mapping between
	 * DiagnosticProcessingStyleEnum and SWC.
	 *
	 * {@link #PROC_STYLE_TO_BSW_MAPPING} for mapping between DiagnosticProcessing
	 * and BSW.
	 *
	 * @param dcmDspPidServiceContainer
	 * @param dataElement
	 */
	private void setDspPidDataUsePort(DCtxt dcmDspPidServiceContainer, IDiagnosticDataElement dataElement) {
		// loop through the existing service
		for (final IDiagnosticServiceSwMapping diagSwMappings : this.serviceSwMappings) {
			final IDiagnosticDataElement diagnosticDataElement = diagSwMappings.getDiagnosticDataElement();

			//search for particular diagnosticDataElement
			if (!dataElement.equals(diagnosticDataElement)) {
				continue;
			}

			// get the use port string for the addressed PID if present
			final String processingStyle = DiagnosticServiceSwMappingHelper
					.getUsePortStringForDiagnosticServiceSwMapping(diagSwMappings,
							PROC_STYLE_TO_SWC_MAPPING, PROC_STYLE_TO_BSW_MAPPING)
					.orElse(null);

			// get the bsw service dependency if present
			final IBswServiceDependencyIdent mappedBswServiceDependency = diagSwMappings.getMappedBswServiceDependency();

			// Mappings without a use-port string are passed over before anything is written. A
			// read function is therefore never set without DcmDspPidDataUsePort.
			if (null == processingStyle) {
				continue;
			}
			// get the role for the particular bsw service dependency if present
			if (null != mappedBswServiceDependency) {
				final String roleForBsw = this.pidHelper.getRoleForBsw(mappedBswServiceDependency);
				// set the bsw role function to the dataReadFnc configuration parameter
				if (null != roleForBsw) {
					dcmDspPidServiceContainer.var.nsAddString("STRING", "DcmDspPidDataReadFnc", roleForBsw);
				}
			}
			dcmDspPidServiceContainer.var.nsAddString("STRING", "DcmDspPidDataUsePort", processingStyle);

			break;
		}
	}
}
