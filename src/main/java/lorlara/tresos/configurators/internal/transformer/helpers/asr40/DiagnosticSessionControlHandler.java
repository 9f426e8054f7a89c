/*
 * Exports a session-control service instance into the DCM service table. doExport casts the
 * instance and finds or creates the single DiagnosticSessionControl container, which is cached in
 * context.diagnosticServiceLst under service ID 0x10, so every session-control instance in one
 * export writes into that same container. It then applies access permission, mode rules and
 * security-level references, and adds a sub-service for the session that the instance references.
 * Problems found along the way are collected into the returned status list.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DiagnosticSessionControlHandler extends AbstractDiagnosticServiceInstanceHandler {
	/**
	 * This value serves both as the key into context.diagnosticServiceLst and as the value written
	 * to DcmDsdSidTabServiceId, which keeps the cache key and the configured service ID identical.
	 */
	private final static Integer DIAGNOSTIC_SESSION_CONTROL = 0x10;

	@Override
	public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
		List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
		// The cast relies on the dispatcher routing only IDiagnosticSessionControl instances to
		// this handler; any other type would throw ClassCastException here.
		IDiagnosticSessionControl sessionControl = (IDiagnosticSessionControl) context.serviceInstance;
		exportDiagnosticSessionControlService(context, sessionControl, status);
		return status;
	}

	@Override
	public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
		return ((IDiagnosticSessionControl) serviceInstance).getSessionControlClass();
	}

	private void exportDiagnosticSessionControlService(
			DiagnosticContext context, IDiagnosticSessionControl sessionControl,
			List<APIOperationStatus> status) {
		DCtxt service = createOrGetSessionControl(context.dsdService, context.diagnosticServiceLst);
		IDiagnosticServiceClass srvClass = getServiceClass(sessionControl);
		// A null permission skips only the security-level references. The session sub-service
		// below is still created.
		IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, sessionControl, srvClass, status, service);
		if (accessPermission != null) {
			configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
		}

		// add DiagnosticSessionLevel to Sub-Service
		APIOperationStatus operationStatus = createSubServicesForSessionControl(
				service, sessionControl, context.sessionControlRows, context.securityControlRows, context.nm);
		// A null result means the sub-service was created without anything to report, so only
		// non-null statuses are collected.
		if (operationStatus != null) {
			status.add(operationStatus);
		}

	}

	/**
	 * The first call adds the container with its service ID and empty reference and sub-service
	 * lists, then caches it. Later calls return the cached container without re-adding anything.
	 * Creating DcmDsdSubService here is required because createSubServicesForSessionControl reads
	 * it with service.get.
	 */
	private DCtxt createOrGetSessionControl(DCtxt dcmDsdService, Map<Integer, DCtxt> diagnosticServices) {
		// create Session Control & Services only once
		DCtxt sessionControlService = diagnosticServices.get(DIAGNOSTIC_SESSION_CONTROL);
		if (sessionControlService == null) {
			// create service instance
			sessionControlService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticSessionControl");
			sessionControlService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", DIAGNOSTIC_SESSION_CONTROL);
			sessionControlService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
			sessionControlService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
			sessionControlService.ctr.nsAddCtrLst("DcmDsdSubService");

			diagnosticServices.put(DIAGNOSTIC_SESSION_CONTROL, sessionControlService);
		}

		return sessionControlService;
	}

	private APIOperationStatus createSubServicesForSessionControl(
			DCtxt service, IDiagnosticSessionControl sessionControl, Map<String, DCtxt> sessionControlRows, Map<String, DCtxt> securityControlRows, INameMangler nm) {
		IDiagnosticSession diagnosticSession = sessionControl.getDiagnosticSession();
		if (diagnosticSession != null) {
			DCtxt dcmDsdSubServices = service.get("DcmDsdSubService");
			// A missing identifier is passed as 0L together with false, so createSubService can
			// tell an absent ID apart from a real session ID of 0.
			Optional<Long> optSessionId = SystemModelAdaptor.getIdentifier(diagnosticSession);
			return createSubService(dcmDsdSubServices, optSessionId.orElse(0L), optSessionId.isPresent(), diagnosticSession.getShortName(), sessionControl.getAccessPermission(), sessionControlRows, securityControlRows,  nm);
		}
		// No sub-service is created in this case; the returned status names the session-control
		// instance that lacks a session.
		return DcmModelTransformerOperationStatus.NO_SESSION_FOR_SESSION_CONTROL(sessionControl.getShortName());
	}

}
