/*
 * Exports one emission-related permanent-status diagnostic service instance into the DCM service
 * table model. doExport casts the context's service instance and passes it to the private export
 * routine. That routine first finds or creates the table entry for service ID 0x0a in the
 * context's shared map. It then asks the inherited helper for the access permission and, only when
 * one comes back, adds security-level and session references to that entry. Because the entry is
 * cached in the map by ID, every instance exported with the same context writes into one shared
 * container.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x0a_requestemissionrelateddtcpermanentstatus.IDiagnosticRequestEmissionRelatedDTCPermanentStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestEmissionRelatedDTCPermanentStatusHandler extends AbstractDiagnosticServiceInstanceHandler {
    /**
     * Serves both as the value written to DcmDsdSidTabServiceId and as the key into the context's
     * service map, so the map holds at most one container for this ID.
     */
    private static final Integer REQUEST_EMISSION_RELATED_DIAGNOSTIC_TROUBLE_CODES_PERMANENT_STATUS = 0x0a;

    @Override
    public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
        // A fresh list on each call; the inherited permission helper receives it, and it is
        // returned even if nothing was added.
        List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
        // The cast throws ClassCastException when the context holds a different service instance
        // type.
        IDiagnosticRequestEmissionRelatedDTCPermanentStatus requestEmissionRelatedDTCPermanentStatus =
                (IDiagnosticRequestEmissionRelatedDTCPermanentStatus) context.serviceInstance;
        exportRequestEmissionRelatedDTCPermanentStatus(context, requestEmissionRelatedDTCPermanentStatus, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRequestEmissionRelatedDTCPermanentStatus) serviceInstance)
                .getRequestEmissionRelatedDtcClassPermanentStatus();
    }

    private void exportRequestEmissionRelatedDTCPermanentStatus(IDiagnosticServiceInstanceHandler.DiagnosticContext context,
                                                                IDiagnosticRequestEmissionRelatedDTCPermanentStatus
                                                                        requestEmissionRelatedDTCPermanentStatus,
                                                                List<APIOperationStatus> status) {

        // The entry is obtained before the permission helper runs, because that helper receives it
        // as its last argument.
        DCtxt service = createOrGetRequestEmissionRelatedDTCPermanentStatus(context.dsdService,
                context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(requestEmissionRelatedDTCPermanentStatus);
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context,
                requestEmissionRelatedDTCPermanentStatus, srvClass, status, service);
        // When the helper returns null, both reference steps are skipped and this instance adds
        // nothing to the entry's reference lists.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission,
                    "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);

            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef",
                    context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }

    private DCtxt createOrGetRequestEmissionRelatedDTCPermanentStatus(DCtxt dcmDsdService,
                                                                      Map<Integer, DCtxt> diagnosticServices) {
        DCtxt requestEmissionRelatedDTCPermanentStatus = diagnosticServices.get
                (REQUEST_EMISSION_RELATED_DIAGNOSTIC_TROUBLE_CODES_PERMANENT_STATUS);
        // Only the first instance for this ID builds the container; later calls return the cached
        // one, so the service ID, subfunction flag and reference lists are created once. The two
        // lists carry the same names that the configure calls above are given.
        if (requestEmissionRelatedDTCPermanentStatus == null) {
            requestEmissionRelatedDTCPermanentStatus =
                    dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticRequestEmissionRelatedDTCPermanentStatus");
            requestEmissionRelatedDTCPermanentStatus.var
                    .nsAddInt("INTEGER", "DcmDsdSidTabServiceId",
                            REQUEST_EMISSION_RELATED_DIAGNOSTIC_TROUBLE_CODES_PERMANENT_STATUS);
            requestEmissionRelatedDTCPermanentStatus.var
                    .nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            requestEmissionRelatedDTCPermanentStatus.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestEmissionRelatedDTCPermanentStatus.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Storing the container under its ID makes the next lookup find it; without this step
            // every exported instance would add another container.
            diagnosticServices.put(REQUEST_EMISSION_RELATED_DIAGNOSTIC_TROUBLE_CODES_PERMANENT_STATUS,
                    requestEmissionRelatedDTCPermanentStatus);
        }
        return requestEmissionRelatedDTCPermanentStatus;
    }
}
