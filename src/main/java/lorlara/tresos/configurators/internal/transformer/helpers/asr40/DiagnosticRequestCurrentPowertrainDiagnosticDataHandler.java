/*
 * Exports the request-current-powertrain-diagnostic-data service, OBD mode 0x01, into the DSD
 * service table. doExport casts the context's service instance, then gets or creates the one
 * container for service ID 0x01. That container is shared through the context's map. Next the
 * access permission is resolved, which also sets mode rules on the container. Security and session
 * level references are configured only when that permission is not null. All statuses gathered
 * along the way are returned together in a single list.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestCurrentPowertrainDiagnosticDataHandler extends AbstractDiagnosticServiceInstanceHandler {

    private static final Integer REQUEST_CURRENT_POWER_TRAIN_DIAGNOSTIC_DATA = 0x01;

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {

        List<APIOperationStatus> status = new ArrayList<>();
        // The cast fails with ClassCastException if the context holds a different service instance
        // type.
        IDiagnosticRequestCurrentPowertrainData requestCurrentPowerTrainData = (IDiagnosticRequestCurrentPowertrainData) context.serviceInstance;

        exportRequestCurrentPowertrainData(context, requestCurrentPowerTrainData, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRequestCurrentPowertrainData) serviceInstance).getRequestCurrentPowertrainDiagnosticDataClass();
    }

    private void exportRequestCurrentPowertrainData(final DiagnosticContext context, final IDiagnosticRequestCurrentPowertrainData requestCurrentPowertrainData,
            final List<APIOperationStatus> status) {

        // The service ID is fixed at 0x01 inside the helper rather than passed in, unlike the OBD
        // 0x03/0x07 and 0x08 handlers.
        DCtxt service = createOrGetRequestCurrentPowertrainDiagData(context.dsdService, context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(requestCurrentPowertrainData);

        // Any warnings go into status; the container is passed so mode rules are attached to it.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, requestCurrentPowertrainData, srvClass, status,
                service);

        // A null permission skips both reference steps, leaving the reference lists of a newly
        // created container empty.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows,
                    context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    private DCtxt createOrGetRequestCurrentPowertrainDiagData(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {

        // The lookup key is the Integer constant 0x01; the map is keyed by service ID, shared with
        // other handlers.
        DCtxt requestCurrentPowertrainDiagnosticData = diagnosticServices.get(REQUEST_CURRENT_POWER_TRAIN_DIAGNOSTIC_DATA);

        if (requestCurrentPowertrainDiagnosticData == null) {

            // Created only on the first call for this service ID; the container name is fixed
            // rather than passed in.
            requestCurrentPowertrainDiagnosticData = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticRequestCurrentPowertrainDiagnosticData");

            // Service ID 1, no subfunction, and empty session and security reference lists, which
            // are filled later by the configure calls.
            requestCurrentPowertrainDiagnosticData.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", REQUEST_CURRENT_POWER_TRAIN_DIAGNOSTIC_DATA.intValue());
            requestCurrentPowertrainDiagnosticData.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            requestCurrentPowertrainDiagnosticData.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestCurrentPowertrainDiagnosticData.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");

            // Storing the container makes later calls for 0x01 return it instead of adding a
            // second container with the same name.
            diagnosticServices.put(REQUEST_CURRENT_POWER_TRAIN_DIAGNOSTIC_DATA, requestCurrentPowertrainDiagnosticData);
        }
        return requestCurrentPowertrainDiagnosticData;

    }
}
