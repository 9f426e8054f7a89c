/*
 * Exports one on-board monitoring test results diagnostic service instance into the DCM service
 * table model. doExport casts the context's service instance and hands it to the private export
 * routine. That routine finds or creates the table entry keyed by 0x06 in the context's shared
 * map, then requests the access permission from the inherited helper. Security-level and session
 * references are added only when that permission is not null.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x06_requestonboardmonitoringtestresults.IDiagnosticRequestOnBoardMonitoringTestResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestOnBoardMonitoringTestResultsHandler extends AbstractDiagnosticServiceInstanceHandler {
    /**
     * Used both as the DcmDsdSidTabServiceId value and as the key into the context's service map.
     */
    private static final Integer TEST_IDENTIFIER_ID = 0x06;

    @Override
    public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
        // Created empty on each call; only the inherited permission helper is given it, and it is
        // returned as is.
        List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
        IDiagnosticRequestOnBoardMonitoringTestResults requestOnBoard = (IDiagnosticRequestOnBoardMonitoringTestResults)
                context.serviceInstance;
        exportRequestOnBoardMonitoringTestResultService(context, requestOnBoard, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRequestOnBoardMonitoringTestResults) serviceInstance)
                .getRequestOnBoardMonitoringTestResultsClass();
    }

    private void exportRequestOnBoardMonitoringTestResultService(IDiagnosticServiceInstanceHandler.DiagnosticContext
                                                                         context, IDiagnosticRequestOnBoardMonitoringTestResults
                                                                         requestOnBoard,
                                                                 List<APIOperationStatus> status) {

        // Runs before the permission lookup, since the resulting container is the last argument of
        // that helper.
        DCtxt service = createOrGetRequestOnBoardMonitoringService(context.dsdService, context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(requestOnBoard);
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context,
                requestOnBoard, srvClass, status, service);
        // A null permission leaves the entry without references from this instance.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission,
                    "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef",
                    context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }

    private DCtxt createOrGetRequestOnBoardMonitoringService(DCtxt dcmDsdService, Map<Integer, DCtxt> diagnosticServices) {
        DCtxt requestOnBoardMonitoringService = diagnosticServices.get(TEST_IDENTIFIER_ID);
        // On a cache miss the container gets service ID 0x06, the subfunction flag set to false,
        // and empty session and security lists named as the configure calls expect. On a hit, none
        // of this is repeated.
        if (requestOnBoardMonitoringService == null) {
            requestOnBoardMonitoringService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE",
                    "DiagnosticRequestOnBoardMonitoringTestResults");
            requestOnBoardMonitoringService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", TEST_IDENTIFIER_ID);
            requestOnBoardMonitoringService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            requestOnBoardMonitoringService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestOnBoardMonitoringService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Caching by ID means later instances with the same context reuse this container
            // instead of adding duplicates.
            diagnosticServices.put(TEST_IDENTIFIER_ID, requestOnBoardMonitoringService);
        }
        return requestOnBoardMonitoringService;
    }
}
