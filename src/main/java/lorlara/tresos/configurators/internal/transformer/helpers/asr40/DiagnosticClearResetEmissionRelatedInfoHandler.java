/*
 * Exports one ClearResetEmissionRelatedInfo instance into the DcmDsd configuration tree. It
 * follows the same path as the other service handlers: doExport casts the context's instance, and
 * the export routine gets or creates the service container held in the shared service map under
 * this handler's id. The inherited permission logic then runs against that container, and when it
 * yields a permission, the security and session reference lists are filled. Unlike the handlers
 * that support sub-functions, the container built here gets no DcmDsdSubService list.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo.IDiagnosticClearResetEmissionRelatedInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DiagnosticClearResetEmissionRelatedInfoHandler. Exports the Diagnostic Model for
 * ClearResetEmissionRelatedInfo
 * 
 */
public class DiagnosticClearResetEmissionRelatedInfoHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Service id 0x04 (4 decimal). It keys the shared service map and is written to
     * DcmDsdSidTabServiceId.
     */
    private static final Integer CLEAR_RESET_EMISSION_RELATED_INFO = 0x04;

    /**
     * @see IDiagnosticServiceInstanceHandler#doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext)
     */
    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        // Filled only by the inherited permission lookup. An empty list means nothing was reported
        // for this instance.
        final List<APIOperationStatus> status = new ArrayList<>();
        // A ClassCastException results if an instance of another type reaches this handler.
        final IDiagnosticClearResetEmissionRelatedInfo clearResetEmissionRelatedInfo =
                (IDiagnosticClearResetEmissionRelatedInfo) context.serviceInstance;
        exportClearResetEmissionRelatedInfo(context, clearResetEmissionRelatedInfo, status);
        return status;
    }

    /**
     * @see AbstractDiagnosticServiceInstanceHandler#getServiceClass(lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance)
     */
    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticClearResetEmissionRelatedInfo) serviceInstance).getClearResetEmissionRelatedDiagnosticInfoClass();
    }

    /**
     * Creates and Exports the Service for ClearResetEmissionRelatedInfo.
     * 
     * @param context
     *            - Service instance context.
     * @param clearResetEmissionRelatedInfo
     *            - reference for ClearResetEmissionRelatedInfo Service.
     * @param status
     *            - status of operation.
     */
    private void exportClearResetEmissionRelatedInfo(final DiagnosticContext context,
            final IDiagnosticClearResetEmissionRelatedInfo clearResetEmissionRelatedInfo, final List<APIOperationStatus> status) {
        // The service container is fetched first because the permission lookup below is given it.
        final DCtxt service = createOrGetRequestClearResetEmissionRelatedInfo(context.dsdService, context.diagnosticServiceLst);
        final IDiagnosticServiceClass srvClass = getServiceClass(clearResetEmissionRelatedInfo);
        /* for session and security reference */
        final IDiagnosticAccessPermission accessPermission =
                prioritizeAndGetAcessPermissionAndSetModeRules(context, clearResetEmissionRelatedInfo, srvClass, status, service);
        // A null permission leaves both reference lists empty but keeps the container in the tree.
        if (accessPermission != null) {
            // The reference list names match those created in
            // createOrGetRequestClearResetEmissionRelatedInfo.
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef",
                    context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    /**
     * Creates the ClearResetEmissionRelated Service if it doesn't exist. Return
     * the already exported one otherwise.
     * 
     * @param dcmDsdService
     *            - Reference to DcmDsd
     * @param diagnosticServices
     *            - Map of existing Diagnostic Services.
     * @return reference of exported ClearResetEmissionRelated service.
     */
    private DCtxt createOrGetRequestClearResetEmissionRelatedInfo(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        // Reusing an existing entry keeps one container per service id when several instances of
        // this service are exported.
        DCtxt clearResetEmissionRelatedInfo = diagnosticServices.get(CLEAR_RESET_EMISSION_RELATED_INFO);
        if (clearResetEmissionRelatedInfo == null) {
            // The container is added under the DcmDsd node passed in from the context, not under
            // any other parent.
            clearResetEmissionRelatedInfo = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticClearResetEmissionRelatedInfo");
            clearResetEmissionRelatedInfo.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId",
                    CLEAR_RESET_EMISSION_RELATED_INFO.intValue());
            // Sub-functions are marked unavailable, and no DcmDsdSubService list is created below.
            clearResetEmissionRelatedInfo.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            clearResetEmissionRelatedInfo.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            clearResetEmissionRelatedInfo.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Storing the container under 0x04 lets later calls for this id find it instead of
            // creating another.
            diagnosticServices.put(CLEAR_RESET_EMISSION_RELATED_INFO, clearResetEmissionRelatedInfo);
        }
        return clearResetEmissionRelatedInfo;
    }
}
