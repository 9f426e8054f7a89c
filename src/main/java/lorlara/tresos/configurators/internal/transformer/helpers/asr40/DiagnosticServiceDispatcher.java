/*
 * Builds, once at class load, an ordered table that maps each diagnostic service instance
 * interface to a single handler object, and looks up the handler for a given instance through
 * TypeMatcher.matchClass. Two entries are added only when SystemModelAdaptor exposes a non-null
 * class for them, so the table's contents depend on which model classes are available at run time.
 * The handler objects are created here once and handed to every caller whose instance matches
 * their entry, so they are shared across all service instances and exports. A lookup that finds
 * nothing comes back as an empty Optional, never as null.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.cleardiagnosticinfo.IDiagnosticClearDiagnosticInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSetting;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticWriteDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.ecureset.IDiagnosticEcuReset;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticDataTransfer;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticReadMemoryByAddress;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestDownload;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestUpload;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticTransferExit;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticWriteMemoryByAddress;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicID;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdtcinformation.IDiagnosticReadDTCInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x03_0x07_requestemissionrelateddtc.IDiagnosticRequestEmissionRelatedDTC;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo.IDiagnosticClearResetEmissionRelatedInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x06_requestonboardmonitoringtestresults.IDiagnosticRequestOnBoardMonitoringTestResults;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDevice;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x0a_requestemissionrelateddtcpermanentstatus.IDiagnosticRequestEmissionRelatedDTCPermanentStatus;

import java.util.LinkedHashMap;
import java.util.Optional;

public class DiagnosticServiceDispatcher {

	/**
	 * Filled by setupDiagnosticServiceHandlerMap during static initialization and never modified
	 * afterwards, because nothing else in this class writes to it. Because the field is
	 * initialized in class-initialization order, the SystemModelAdaptor constants read by the
	 * setup method must already be resolved when this class is first used.
	 */
	private static final LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, IDiagnosticServiceInstanceHandler> DIAGNOSTIC_SERVICE_HANDLER_MAP = setupDiagnosticServiceHandlerMap();

	/**
	 * Map of {@link IDiagnosticServiceInstance} {@link Class} to
	 * {@link IDiagnosticServiceInstanceHandler} classes. <br/>
	 * <br/>
	 * <b>Important: </b> The order of mapping matters.
	 *
	 * <ul>
	 * <li>
	 * This must be a {@link LinkedHashMap} to preserve the ordering</li>
	 * <li>
	 * The elements must be inserted from the most specialized interface to the
	 * most general interface.</li>
	 * </ul>
	 *
	 *
	 * A handler will be picked if the entry is the exact type of the serviceInstance or the serviceInstances type
	 * extends or implements the mapping class / interface.
	 *
	 * @return the map of {@link IDiagnosticServiceInstance} {@link Class}
	 *         implementations to {@link IDiagnosticServiceInstanceHandler}
	 *         mapping.
	 */
	private static LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, IDiagnosticServiceInstanceHandler> setupDiagnosticServiceHandlerMap() {
		// NOTE: if you modify this code, assure that you take care of the
		// ordering from most specialized interface to most general interface
		LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, IDiagnosticServiceInstanceHandler> map = new LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, IDiagnosticServiceInstanceHandler>();

		// These first ten entries are plain unconditional mappings. If a new interface extends one
		// already listed, it has to be inserted above that interface. For example, a subtype added
		// after IDiagnosticReadDataByIdentifier would be matched by the earlier supertype entry
		// and would receive that entry's handler instead of its own.
		map.put(IDiagnosticSessionControl.class, new DiagnosticSessionControlHandler());
		map.put(IDiagnosticReadDTCInformation.class, new DiagnosticReadDTCInformationHandler());
		map.put(IDiagnosticReadDataByPeriodicID.class, new DiagnosticReadDataByPeriodicIdentifierHandler());
		map.put(IDiagnosticEcuReset.class, new DiagnosticEcuResetHandler());
		map.put(IDiagnosticSecurityAccess.class, new DiagnosticSecurityAccessHandler());
		map.put(IDiagnosticReadDataByIdentifier.class, new DiagnosticReadDataByIdentifierHandler());
		map.put(IDiagnosticDynamicallyDefineDataIdentifier.class, new DiagnosticDynamicallyDefineDataIdentifierHandler());
		map.put(IDiagnosticWriteDataByIdentifier.class, new DiagnosticWriteDataByIdentifierHandler());
		map.put(IDiagnosticRoutineControl.class, new DiagnosticRoutineControlHandler());
		map.put(IDiagnosticControlDTCSetting.class, new DiagnosticControlDTCSettingHandler());

		/*
		 * newer basic ASR4_0 diagnostic services may not be available
		 * therefore the need-to-know construct here...
		 */
		if (SystemModelAdaptor.DIAGNOSTIC_READ_SCALING_DATA_BY_IDENTIFIER_CLASS != null) {
			// When the constant is null, nothing is put, so that service has no entry of its own
			// and its instances can only reach a handler through some other entry that they happen
			// to implement. If the constant ever equals a class that is already in the map, put
			// replaces the handler but keeps the entry in its earlier position, because a
			// LinkedHashMap does not reorder on reinsertion.
			map.put(SystemModelAdaptor.DIAGNOSTIC_READ_SCALING_DATA_BY_IDENTIFIER_CLASS, new DiagnosticReadScalingDataByIdentifierHandler());
		}
		// This works the same way as the scaling-data entry above. These conditional entries sit
		// between the session and routine services and the IO control and memory services, so any
		// ordering constraint involving them must hold relative to both groups.
		if (SystemModelAdaptor.DIAGNOSTIC_AUTHENTICATION_CLASS != null) {
			map.put(SystemModelAdaptor.DIAGNOSTIC_AUTHENTICATION_CLASS, new DiagnosticAuthenticationHandler());
		}

		// The remaining entries are added unconditionally. They include the memory-by-address
		// family (write, read, transfer exit, request download, data transfer, request upload),
		// whose handlers each supply their own service ID and container name.
		map.put(IDiagnosticIOControl.class, new DiagnosticIOControlHandler());
		map.put(IDiagnosticClearDiagnosticInformation.class, new DiagnosticClearDiagnosticInformationHandler());
		map.put(IDiagnosticWriteMemoryByAddress.class, new DiagnosticWriteMemoryByAddressHandler());
		map.put(IDiagnosticReadMemoryByAddress.class, new DiagnosticReadMemoryByAddressHandler());
		map.put(IDiagnosticTransferExit.class, new DiagnosticTransferExitHandler());
		map.put(IDiagnosticRequestDownload.class, new DiagnosticRequestDownloadHandler());
		map.put(IDiagnosticDataTransfer.class, new DiagnosticDataTransferHandler());
		map.put(IDiagnosticRequestUpload.class, new DiagnosticRequestUploadHandler());
		map.put(IDiagnosticComControl.class, new DiagnosticComControlHandler());
		map.put(IDiagnosticRequestEmissionRelatedDTC.class, new DiagnosticRequestEmissionRelatedDTCHandler());
		map.put(IDiagnosticRequestControlOfOnBoardDevice.class, new DiagnosticRequestControlOfOnBoardDeviceHandler());

		// The emission-related OBD mode services are listed last. A new entry placed after them is
		// checked only once every earlier entry has been considered.
		map.put(IDiagnosticRequestCurrentPowertrainData.class, new DiagnosticRequestCurrentPowertrainDiagnosticDataHandler());
		map.put(IDiagnosticRequestEmissionRelatedDTCPermanentStatus.class, new DiagnosticRequestEmissionRelatedDTCPermanentStatusHandler());
		map.put(IDiagnosticRequestPowertrainFreezeFrameData.class, new DiagnosticRequestPowertrainFreezeFrameDataHandler());
		map.put(IDiagnosticClearResetEmissionRelatedInfo.class, new DiagnosticClearResetEmissionRelatedInfoHandler());
		map.put(IDiagnosticRequestOnBoardMonitoringTestResults.class, new DiagnosticRequestOnBoardMonitoringTestResultsHandler());
		map.put(IDiagnosticRequestVehicleInfo.class, new DiagnosticRequestVehicleInfoHandler());

		// The map is mutable, but it is reachable only through the private static field, so the
		// ordering built above is the ordering every lookup sees.
		return map;
		}

	/**
	 * The map and the instance are passed unchanged to TypeMatcher.matchClass, and its result,
	 * possibly null, is wrapped with Optional.ofNullable. Callers therefore get an empty Optional
	 * for an instance whose type matches no entry, for example an authentication service when
	 * DIAGNOSTIC_AUTHENTICATION_CLASS was null at setup.
	 */
	public static Optional<IDiagnosticServiceInstanceHandler> getHandlerForServiceInstance(IDiagnosticServiceInstance serviceInstance) {
		return Optional.ofNullable(TypeMatcher.matchClass(DIAGNOSTIC_SERVICE_HANDLER_MAP, serviceInstance));
		}
	}
