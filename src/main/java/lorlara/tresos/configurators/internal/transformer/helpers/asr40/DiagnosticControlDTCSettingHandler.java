package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * This class represent the "Diagnostic Control DTC Setting" service in DCM
 */
public class DiagnosticControlDTCSettingHandler extends
		AbstractDiagnosticServiceInstanceHandler {

	/** The UDS service identifier for ControlDTCSetting */
	private static final Integer CONTROL_DTC_SETTING = Integer.valueOf(0x85);

	@Override
	public List<APIOperationStatus> doExport(
			IDiagnosticServiceInstanceHandler.DiagnosticContext context) {

		List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();

		IDiagnosticControlDTCSetting controlDTCSetting = (IDiagnosticControlDTCSetting) context.serviceInstance;
		exportControlDTCSettingService(context, controlDTCSetting, status);
		return status;
	}

	@Override
	public IDiagnosticServiceClass getServiceClass(
			IDiagnosticServiceInstance serviceInstance) {
		return ((IDiagnosticControlDTCSetting) serviceInstance)
				.getDtcSettingClass();
	}

	/**
	 * exports a {@link IDiagnosticControlDTCSetting}.
	 * 
	 * @param context
	 *            the diagnostic context
	 * @param controlDTCSetting
	 *            the instance to export
	 * @param status
	 *            a list of statuses. Status' will be added when exporting.
	 */
	private void exportControlDTCSettingService(
			IDiagnosticServiceInstanceHandler.DiagnosticContext context,
			IDiagnosticControlDTCSetting controlDTCSetting,
			List<APIOperationStatus> status) {
		DCtxt service = createOrGetControlDTCSettingService(context.dsdService,
				context.diagnosticServiceLst);
		IDiagnosticServiceClass srvClass = getServiceClass(controlDTCSetting);
		IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(
				context, controlDTCSetting, srvClass, status, service);

		if (accessPermission != null) {
			configureSecurityLevelReferences(service, srvClass, accessPermission,
					"DcmDsdSidTabSecurityLevelRef", context.securityControlRows,
					context.dcmCommonElementHelper, context.nm);

			configureSessionReferences(service, srvClass, accessPermission,
					"DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
					context.dcmCommonElementHelper, context.nm);
		}

		APIOperationStatus subServiceStatus = createSubServicesForControlDTCSetting(
				service, controlDTCSetting, context.sessionControlRows,
				context.securityControlRows, context.nm);
		if (subServiceStatus != null) {
			status.add(subServiceStatus);
		}
	}

	/**
	 * Returns the DTC Setting Service
	 * 
	 * @param dcmDsdService
	 *            the DCM service.
	 * @param diagnosticServices
	 *            the diagnostic service list under the DCM service
	 */
	private DCtxt createOrGetControlDTCSettingService(DCtxt dcmDsdService,
			Map<Integer, DCtxt> diagnosticServices) {
		DCtxt controlDTCService = diagnosticServices.get(CONTROL_DTC_SETTING);

		if (controlDTCService == null) {
			controlDTCService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE",
					"DiagnosticControlDTCSetting");

			controlDTCService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId",
					CONTROL_DTC_SETTING.intValue());
			controlDTCService.var.nsAddBool("BOOLEAN",
					"DcmDsdSidTabSubfuncAvail", true);

			controlDTCService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
			controlDTCService.ctr.nsAddLst(null,
					"DcmDsdSidTabSecurityLevelRef");

			controlDTCService.ctr.nsAddCtrLst("DcmDsdSubService");

			diagnosticServices.put(CONTROL_DTC_SETTING, controlDTCService);
		}
		return controlDTCService;
	}

	/**
	 * Creates sub services for the diagnostic control DTC setting service.
	 * 
	 * @param service
	 *            the service class to add sub services.
	 * @param controlDTCSetting
	 *            the actual diagnostic service instance
	 * @param sessionControlRows
	 *            the available session rows
	 * @param securityControlRows
	 *            the available security rows
	 * @param nm
	 *            the name mangler used for this transformation
	 * 
	 * @return the operation status.
	 */
	private APIOperationStatus createSubServicesForControlDTCSetting(
			DCtxt service, IDiagnosticControlDTCSetting controlDTCSetting,
			Map<String, DCtxt> sessionControlRows,
			Map<String, DCtxt> securityControlRows, INameMangler nm) {

		String nameSubFunction = controlDTCSetting.getShortName();

		if (controlDTCSetting.isDtcSettingParameterValid()) {
			long subserviceId = controlDTCSetting.getDtcSettingParameter();
			DCtxt dcmDsdSubServices = service.get("DcmDsdSubService");

			return createSubService(dcmDsdSubServices, subserviceId,
					controlDTCSetting.isDtcSettingParameterValid(),
					nameSubFunction, controlDTCSetting.getAccessPermission(),
					sessionControlRows, securityControlRows, nm);
		} else {
			return DcmModelTransformerOperationStatus
					.INVALID_DTC_SETTING_PARAMETER(SystemModelAdaptor.getASPath(controlDTCSetting));
		}
	}
}
