/*
 * Exports a routine control service instance into the DSD service table. It gets or creates the
 * service container for ID 0x31, resolves an access permission and applies mode rules, then adds
 * security-level and session-level references when a permission is found. The caller's map from
 * service ID to container is shared between calls, so all routine control instances end up in one
 * container.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRoutineControlHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Used both as the map key for the shared container and as the value of DcmDsdSidTabServiceId.
     */
    private static final Integer DIAGNOSTIC_ROUTINE_CONTROL = 0x31;

    @Override
    public List<APIOperationStatus> doExport(DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // The cast requires context.serviceInstance to be a routine control; any other instance
        // type throws ClassCastException.
        IDiagnosticRoutineControl routineControl = (IDiagnosticRoutineControl) context.serviceInstance;
        exportDiagnosticRoutineControlService(context, routineControl, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRoutineControl) serviceInstance).getRoutineControlClass();
    }

    private void exportDiagnosticRoutineControlService(DiagnosticContext context, IDiagnosticRoutineControl routineControl,
            List<APIOperationStatus> status) {
        // The container is obtained before the permission check, so it exists in the configuration
        // even when no access permission is found.
        DCtxt service = createOrGetRoutineControl(context.diagnosticServiceLst, context.dsdService);
        IDiagnosticServiceClass srvClass = getServiceClass(routineControl);

        // A null result means no security or session references are added for this instance.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, routineControl,
                srvClass, status, service);

        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef",
                    context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef",
                    context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }
    
    @SuppressWarnings("boxing")
    protected DCtxt createOrGetRoutineControl(Map<Integer, DCtxt> diagnosticServices,
            DCtxt dcmDsdService) {
        // The first call for a given map creates and registers the container; later calls return
        // the same one, so attributes are set only once.
        DCtxt routineControlService = diagnosticServices.get(DIAGNOSTIC_ROUTINE_CONTROL);
        if (routineControlService == null) {
            routineControlService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticRoutineControl");

            routineControlService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", DIAGNOSTIC_ROUTINE_CONTROL);
            routineControlService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", true);
            // Empty reference lists are created here under the names that
            // exportDiagnosticRoutineControlService later passes to the session and security
            // reference configuration.
            routineControlService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            routineControlService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");

            diagnosticServices.put(DIAGNOSTIC_ROUTINE_CONTROL, routineControlService);
        }
        return routineControlService;

    }

}
