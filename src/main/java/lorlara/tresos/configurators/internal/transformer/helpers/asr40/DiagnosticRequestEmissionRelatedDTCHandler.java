/*
 * Exports one request-emission-related-DTC instance as two DSD service containers, OBD modes 0x03
 * and 0x07, which share a single service class. doExport casts the instance and gets or creates
 * both containers through the context's map, which is keyed by mode. It resolves the access
 * permission once per container so that mode rules are set on each. Only the mode 0x07 result and
 * its statuses are kept. That one permission then drives the security and session references of
 * both containers, or neither when it is null.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x03_0x07_requestemissionrelateddtc.IDiagnosticRequestEmissionRelatedDTC;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestEmissionRelatedDTCHandler extends AbstractDiagnosticServiceInstanceHandler {

    private static final Integer OBD_MODE_03 = 0x03;

    private static final Integer OBD_MODE_07 = 0x07;

    private static final String CONTAINER_NAME_OBD_03 = "DiagnosticRequestEmissionRelatedDTC_03";
    private static final String CONTAINER_NAME_OBD_07 = "DiagnosticRequestEmissionRelatedDTC_07";

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {

        List<APIOperationStatus> status = new ArrayList<>();
        // Throws ClassCastException if the context holds another service instance type.
        IDiagnosticRequestEmissionRelatedDTC requestEmissionRelatedDTC = (IDiagnosticRequestEmissionRelatedDTC) context.serviceInstance;

        exportRequestEmissionrelatedDTCService(context, requestEmissionRelatedDTC, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticRequestEmissionRelatedDTC) serviceInstance).getRequestEmissionRelatedDtcClass();
    }

    private void exportRequestEmissionrelatedDTCService(final DiagnosticContext context,
            final IDiagnosticRequestEmissionRelatedDTC requestEmissionRelatedDTC, final List<APIOperationStatus> status) {

        // Each mode has its own map entry and container name, so 0x03 and 0x07 never share a
        // container, while repeated instances reuse the existing containers.
        DCtxt serviceForOBD03 = createOrGetRequestEmissionRelatedDTCServiceForOBD0307(context.dsdService, context.diagnosticServiceLst, OBD_MODE_03,
                CONTAINER_NAME_OBD_03);

        DCtxt serviceForOBD07 = createOrGetRequestEmissionRelatedDTCServiceForOBD0307(context.dsdService, context.diagnosticServiceLst, OBD_MODE_07,
                CONTAINER_NAME_OBD_07);

        // One service class serves both modes, so both containers receive the same security and
        // session settings.
        IDiagnosticServiceClass srvClass = getServiceClass(requestEmissionRelatedDTC);

        // The status of the mode 0x03 service is discarded so that no warning is reported for it.
        prioritizeAndGetAcessPermissionAndSetModeRules(context, requestEmissionRelatedDTC, srvClass, new ArrayList<APIOperationStatus>(), serviceForOBD03);

        // The permission resolved for mode 0x07 is the only one kept, and it decides the
        // references of both containers.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, requestEmissionRelatedDTC, srvClass, status,
                serviceForOBD07);

        // When no permission is found, neither container gets references, even though mode rules
        // were already set on both.
        if (accessPermission != null) {
            // Security references are configured for both containers before session references,
            // each with the same permission and rows from the context.
            configureSecurityLevelReferences(serviceForOBD03, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows,
                    context.dcmCommonElementHelper, context.nm);

            configureSecurityLevelReferences(serviceForOBD07, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows,
                    context.dcmCommonElementHelper, context.nm);

            configureSessionReferences(serviceForOBD03, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);

            configureSessionReferences(serviceForOBD07, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    /**
     * Returns the container stored under obdMode, or creates, caches and returns it. For example,
     * 3 maps to the container named with the _03 suffix.
     */
    private DCtxt createOrGetRequestEmissionRelatedDTCServiceForOBD0307(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices,
            final Integer obdMode, final String containerName) {

        DCtxt requestEmissionRelatedDTCService = diagnosticServices.get(obdMode);

        if (requestEmissionRelatedDTCService == null) {

            requestEmissionRelatedDTCService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", containerName);

            // The service ID comes from obdMode (3 or 7), there is no subfunction, and the
            // reference lists start empty until the configure calls fill them.
            requestEmissionRelatedDTCService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", obdMode.intValue());
            requestEmissionRelatedDTCService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            requestEmissionRelatedDTCService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestEmissionRelatedDTCService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");

            // Caching under the mode makes a later call with 3 or 7 reuse this container rather
            // than add another with the same name.
            diagnosticServices.put(obdMode, requestEmissionRelatedDTCService);
        }
        return requestEmissionRelatedDTCService;
    }
}
