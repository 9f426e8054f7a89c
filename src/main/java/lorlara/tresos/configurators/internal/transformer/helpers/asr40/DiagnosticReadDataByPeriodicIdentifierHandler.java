/*
 * Exports a ReadDataByPeriodicID service instance as the Dcm service 0x2A container. The container
 * is created once per context and cached in context.diagnosticServiceLst under the service ID, so
 * later instances only add references to it. The inherited helper resolves the access permission,
 * and only when one is found are the security and session references written. Unlike read DTC
 * information, no subservices are created, and only the inherited helper can add entries to the
 * returned status list.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticReadDataByPeriodicIdentifierHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Cache key in context.diagnosticServiceLst and value of DcmDsdSidTabServiceId (0x2A is 42).
     */
    private static final Integer READ_DATA_BY_PERIODIC_IDENTIFIER = Integer.valueOf(0x2A);

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // Throws ClassCastException if context.serviceInstance is of another kind.
        IDiagnosticReadDataByPeriodicID readDataByPeriodicId = (IDiagnosticReadDataByPeriodicID) context.serviceInstance;
        exportReadDataByPeriodicIdService(context, readDataByPeriodicId, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticReadDataByPeriodicID) serviceInstance).getReadDataClass();
    }

    private void exportReadDataByPeriodicIdService(final DiagnosticContext context, final IDiagnosticReadDataByPeriodicID readDataByPeriodicId, final List<APIOperationStatus> status) {
        DCtxt service = createOrGetReadDataByPeriodicIdService(context.dsdService, context.diagnosticServiceLst);
        IDiagnosticServiceClass srvClass = getServiceClass(readDataByPeriodicId);
        // A null permission leaves the session and security lists untouched, which on first
        // creation means they stay empty.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, readDataByPeriodicId, srvClass, status, service);
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }

    }

    private DCtxt createOrGetReadDataByPeriodicIdService(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        // The first use with a given map creates the container; later calls return the cached one
        // unchanged.
        DCtxt readDataByPeriodicIdService = diagnosticServices.get(READ_DATA_BY_PERIODIC_IDENTIFIER);
        if (readDataByPeriodicIdService == null) {

            readDataByPeriodicIdService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticReadDataByPeriodicID");

            readDataByPeriodicIdService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", READ_DATA_BY_PERIODIC_IDENTIFIER.intValue());
            readDataByPeriodicIdService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            readDataByPeriodicIdService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // False, since this service is exported without subservices.
            readDataByPeriodicIdService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            diagnosticServices.put(READ_DATA_BY_PERIODIC_IDENTIFIER, readDataByPeriodicIdService);
        }
        return readDataByPeriodicIdService;
    }
}
