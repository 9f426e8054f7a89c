/*
 * Exports one memory-by-address diagnostic service instance into the service-table configuration
 * tree and returns the resulting status list. doExport accepts only instances of
 * IDiagnosticMemoryByAddress. For those it gets or creates the service container for the
 * subclass's service ID, picks the access permission, and adds security-level and session
 * references. It then calls the doConfigureMemoryRangeByLabel hook, so subclasses can add
 * memory-range data. Containers are cached by service ID in the map the context supplies, so
 * several instances of one service share a single container.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryByAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractDiagnosticMemoryByAddress extends AbstractDiagnosticServiceInstanceHandler {

    public static final String SID_TAB_SERVICE_ID = "DcmDsdSidTabServiceId";
    public static final String SID_TAB_FUB_FUNC_AVAIL = "DcmDsdSidTabSubfuncAvail";

    @Override
    public List<APIOperationStatus> doExport(DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // A null return means another kind of instance was passed and nothing was exported. A
        // list, even an empty one, means this handler did the export.
        if (context.serviceInstance instanceof IDiagnosticMemoryByAddress) {
            IDiagnosticMemoryByAddress memoryByAddress = (IDiagnosticMemoryByAddress) context.serviceInstance;
            exportDiagnosticMemoryByAddressService(context, memoryByAddress, status);
            return status;
        }
        return null;
    }

    private void exportDiagnosticMemoryByAddressService(DiagnosticContext context, IDiagnosticMemoryByAddress memoryByAddress,
            List<APIOperationStatus> status) {
        // The service ID and container name come from the subclass, so each concrete service
        // writes to its own table row.
        DCtxt service = createOrGetDiagnosticMemoryByAddressService(context.dsdService, context.diagnosticServiceLst,
                getServiceID(), getServiceContainerName());
        IDiagnosticServiceClass srvClass = getServiceClass(memoryByAddress);
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, memoryByAddress, srvClass, status, service);
        // With no permission, no references are added, but the memory-range hook below still runs.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
        doConfigureMemoryRangeByLabel(context, srvClass, memoryByAddress);
    }

    /**
     * Does nothing by default, override to configure memoryRangeByLabel value
     */
    protected void doConfigureMemoryRangeByLabel(DiagnosticContext context, IDiagnosticServiceClass srvClass, IDiagnosticMemoryByAddress memoryByAddress) {
    }

    /**
     * The result is unboxed to an int when a new container is built, so a null here throws
     * NullPointerException.
     */
    protected abstract Integer getServiceID();

    protected abstract String getServiceContainerName();

    protected DCtxt createOrGetDiagnosticMemoryByAddressService(DCtxt dcmDsdService,
            Map<Integer, DCtxt> diagnosticServices, Integer serviceID, String serviceName) {
        DCtxt diagnosticMemoryByAddressService = diagnosticServices.get(serviceID);
        int serviceIDValue = serviceID;
        // Only a newly created container is filled in, with its ID, empty session and security
        // reference lists, the subfunction flag set to false and an empty sub-service list. A
        // cached container is returned as it is, so none of these values are rewritten for it.
        if (diagnosticMemoryByAddressService == null) {
            diagnosticMemoryByAddressService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", serviceName);
            diagnosticMemoryByAddressService.var.nsAddInt("INTEGER", SID_TAB_SERVICE_ID, serviceIDValue);
            diagnosticMemoryByAddressService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            diagnosticMemoryByAddressService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            diagnosticMemoryByAddressService.var.nsAddBool("BOOLEAN", SID_TAB_FUB_FUNC_AVAIL,
                    false);
            diagnosticMemoryByAddressService.ctr
                    .nsAddCtrLst("DcmDsdSubService");
            // Caching by ID means a second instance with the same service ID reuses this container
            // and adds its references to it.
            diagnosticServices.put(serviceID, diagnosticMemoryByAddressService);
        }
        return diagnosticMemoryByAddressService;
    }
}
