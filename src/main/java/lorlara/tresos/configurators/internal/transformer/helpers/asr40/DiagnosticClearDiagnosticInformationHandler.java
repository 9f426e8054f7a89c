/*
 * Exports one ClearDiagnosticInformation service instance into the DcmDsd configuration tree.
 * doExport casts the instance taken from the context and hands it to the export routine. That
 * routine fetches or creates a single service container, keyed by service id in the context's
 * shared service map. It then runs the inherited access-permission and mode-rule logic and, when a
 * permission comes back, fills the security-level and session-level reference lists. Because the
 * map outlives one call, several instances of this service update the same container instead of
 * adding new ones.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.cleardiagnosticinfo.IDiagnosticClearDiagnosticInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DiagnosticClearDiagnosticInformationHandler. Exports the Diagnostic Model for
 * ClearDiagnosticInformation
 * 
 */
public class DiagnosticClearDiagnosticInformationHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Service identifier 0x14 (20 decimal). It is the key into the shared service map and also the
     * value written to DcmDsdSidTabServiceId.
     */
    private static final Integer CLEAR_DIAGNOSTIC_INFORMATION = 0x14;

    /**
     * @see IDiagnosticServiceInstanceHandler#doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext)
     */
    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        // The list is passed down so the inherited permission lookup can append to it. It is
        // returned empty when nothing is appended.
        final List<APIOperationStatus> status = new ArrayList<>();
        // The cast relies on only ClearDiagnosticInformation instances being routed to this
        // handler; any other instance type throws ClassCastException here.
        final IDiagnosticClearDiagnosticInformation clearDiagnosticInformation =
                (IDiagnosticClearDiagnosticInformation) context.serviceInstance;
        exportClearDiagnosticInformationService(context, clearDiagnosticInformation, status);
        return status;
    }

    /**
     * @see AbstractDiagnosticServiceInstanceHandler#getServiceClass(lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance)
     */
    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticClearDiagnosticInformation) serviceInstance).getClearDiagnosticInformationClass();
    }

    /**
     * Creates and Exports the Service for ClearDiagnosticInformation.
     * 
     * @param context
     *            - Service instance context.
     * @param clearDiagnosticInformation
     *            - reference for ClearDiagnosticInformation Service.
     * @param status
     *            - status of operation.
     */
    private void exportClearDiagnosticInformationService(final DiagnosticContext context,
            final IDiagnosticClearDiagnosticInformation clearDiagnosticInformation, final List<APIOperationStatus> status) {
        // The container must exist before the permission lookup runs, because that lookup receives
        // it as its last argument.
        final DCtxt service = createOrGetClearDiagnosticInformationService(context.dsdService, context.diagnosticServiceLst);
        final IDiagnosticServiceClass srvClass = getServiceClass(clearDiagnosticInformation);
        /* for session and security reference */
        final IDiagnosticAccessPermission accessPermission =
                prioritizeAndGetAcessPermissionAndSetModeRules(context, clearDiagnosticInformation, srvClass, status, service);

        // With no permission, the two reference lists created empty by
        // createOrGetClearDiagnosticInformationService stay empty.
        if (accessPermission != null) {
            // The list names passed here must match the names created in
            // createOrGetClearDiagnosticInformationService, so that the references land in those
            // lists.
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef",
                    context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    /**
     * Creates the ClearDiagnosticInformation Service if it doesn't exist. Return
     * the already exported one otherwise.
     * 
     * @param dcmDsdService
     *            - Reference to DcmDsd
     * @param diagnosticServices
     *            - Map of existing Diagnostic Services.
     * @return {@link DCtxt}
     */
    private DCtxt createOrGetClearDiagnosticInformationService(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        // A hit means an earlier export already built this service id, so that container is reused
        // and no second one is added under DcmDsd.
        DCtxt clearDiagnosticInformationService = diagnosticServices.get(CLEAR_DIAGNOSTIC_INFORMATION);
        if (clearDiagnosticInformationService == null) {
            clearDiagnosticInformationService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticClearDiagnosticInformation");
            clearDiagnosticInformationService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", CLEAR_DIAGNOSTIC_INFORMATION.intValue());
            // Sub-functions are flagged as unavailable, yet an empty DcmDsdSubService list is
            // still created below.
            clearDiagnosticInformationService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            clearDiagnosticInformationService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            clearDiagnosticInformationService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            clearDiagnosticInformationService.ctr.nsAddCtrLst("DcmDsdSubService");
            // Registering under 0x14 is what turns the next lookup for this id into a hit.
            diagnosticServices.put(CLEAR_DIAGNOSTIC_INFORMATION, clearDiagnosticInformationService);
        }
        return clearDiagnosticInformationService;
    }
}
