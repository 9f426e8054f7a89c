/*
 * Writes a diagnostic service instance into the DCM DSD service table entry keyed by ID 0x09.
 * doExport casts the instance and hands it to exportRequestVehicleInfoService, which fetches or
 * creates the entry and then gets an access permission from the inherited priority logic. A
 * non-null permission leads to security and session references being added from the context's
 * control rows. Because the entry is cached in the context map, repeated instances share one
 * container.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestVehicleInfoHandler extends AbstractDiagnosticServiceInstanceHandler {
    /**
     * One value is used as the map key and as the stored DcmDsdSidTabServiceId, so they cannot
     * drift apart.
     */
    private static final Integer REQUEST_VEHICLE_INFO = 0x09;

    @Override
    public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
        // An instance of another service type makes this cast throw before any container is
        // touched.
        IDiagnosticRequestVehicleInfo requestVehicleInfo = (IDiagnosticRequestVehicleInfo) context.serviceInstance;
        exportRequestVehicleInfoService(context, requestVehicleInfo, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        // exportRequestVehicleInfoService also uses this method, so it is the single place where
        // the service class is reached.
        return ((IDiagnosticRequestVehicleInfo) serviceInstance).getRequestVehicleInformationClass();
    }

    private void exportRequestVehicleInfoService(IDiagnosticServiceInstanceHandler.DiagnosticContext context,
                                                 IDiagnosticRequestVehicleInfo requestVehicleInfo,
                                                 List<APIOperationStatus> status) {

        DCtxt service = createOrGetRequestVehicleInfoService(context.dsdService, context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(requestVehicleInfo);
        // Any mode rules set by this call are applied before the null check and therefore stay
        // even when no permission results.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context,
                requestVehicleInfo, srvClass, status, service);
        // Null means the entry is left with empty reference lists.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission,
                    "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef",
                    context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }

    private DCtxt createOrGetRequestVehicleInfoService(DCtxt dcmDsdService, Map<Integer, DCtxt> diagnosticServices) {
        DCtxt requestVehicleInfoService = diagnosticServices.get(REQUEST_VEHICLE_INFO);
        // Creation happens once per map; a second instance reuses the existing container and its
        // settings.
        if (requestVehicleInfoService == null) {
            requestVehicleInfoService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticRequestVehicleInfo");
            requestVehicleInfoService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", REQUEST_VEHICLE_INFO);
            requestVehicleInfoService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            // Empty lists exist from creation, so later reference configuration only appends to
            // them.
            requestVehicleInfoService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestVehicleInfoService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Registering here makes later lookups for 0x09 hit this container instead of adding
            // another.
            diagnosticServices.put(REQUEST_VEHICLE_INFO, requestVehicleInfoService);
        }
        return requestVehicleInfoService;
    }
}
