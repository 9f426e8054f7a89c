/*
 * Exports the request-control-of-on-board-device service, OBD mode 0x08, into the DSD service
 * table. doExport casts the context's service instance and then gets or creates the single mode
 * 0x08 container. The container is shared through the context's map, which is keyed by service ID.
 * The access permission is then resolved with mode rules applied to that container. Only when a
 * permission is found are the container's security and session level references filled. Every
 * status produced is collected in one list that doExport returns.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestControlOfOnBoardDeviceHandler extends AbstractDiagnosticServiceInstanceHandler {

    private static final Integer OBD_MODE_08 = 0x08;
    private static final String CONTAINER_NAME_OBD_08 = "DiagnosticRequestControlOfOnBoardDevice";

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {

        List<APIOperationStatus> status = new ArrayList<>();
        // Throws ClassCastException if the context carries any other service instance type.
        IDiagnosticRequestControlOfOnBoardDevice requestControlOfOnBoardDevice = (IDiagnosticRequestControlOfOnBoardDevice) context.serviceInstance;

        exportRequestControlOfOnBoardDeviceService(context, requestControlOfOnBoardDevice, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRequestControlOfOnBoardDevice) serviceInstance).getRequestControlOfOnBoardDeviceClass();
    }

    private void exportRequestControlOfOnBoardDeviceService(final DiagnosticContext context,
            final IDiagnosticRequestControlOfOnBoardDevice requestControlOfOnBoardDevice, final List<APIOperationStatus> status) {

        // A container already stored under 0x08 in the shared map is reused, so several instances
        // of this service all write into one container instead of creating duplicates.
        DCtxt serviceForOBD08 = createOrGetRequestControlOfOnBoardDeviceServiceForOBD08(context.dsdService, context.diagnosticServiceLst, OBD_MODE_08,
                CONTAINER_NAME_OBD_08);

        IDiagnosticServiceClass srvClass = getServiceClass(requestControlOfOnBoardDevice);

        // Problems found while resolving the permission are appended to status, the list doExport
        // returns.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, requestControlOfOnBoardDevice, srvClass, status,
                serviceForOBD08);

        // With a null permission, the session and security reference lists stay as they were; for
        // a container created here, that means empty.
        if (accessPermission != null) {
            configureSecurityLevelReferences(serviceForOBD08, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows,
                    context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(serviceForOBD08, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    /**
     * Returns the container mapped to obdMode and creates it on first use. Because the caller's
     * map is mutated, the new entry stays visible to later handlers that use the same context.
     */
    private DCtxt createOrGetRequestControlOfOnBoardDeviceServiceForOBD08(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices,
            final Integer obdMode, final String containerName) {

        DCtxt requestControlOfOnBoardDeviceService = diagnosticServices.get(obdMode);

        if (requestControlOfOnBoardDeviceService == null) {

            requestControlOfOnBoardDeviceService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", containerName);

            // A new container gets the service ID taken from obdMode (8 for mode 0x08), no
            // subfunction, and empty session and security reference lists that the configure calls
            // fill later.
            requestControlOfOnBoardDeviceService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", obdMode.intValue());
            requestControlOfOnBoardDeviceService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            requestControlOfOnBoardDeviceService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestControlOfOnBoardDeviceService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");

            // Without this put, a second call with the same mode would add another container with
            // the same name.
            diagnosticServices.put(obdMode, requestControlOfOnBoardDeviceService);
        }
        return requestControlOfOnBoardDeviceService;
    }
}
