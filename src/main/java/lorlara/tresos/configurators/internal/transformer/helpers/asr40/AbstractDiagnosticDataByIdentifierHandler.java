/*
 * Exports one data-by-identifier diagnostic service instance into the configuration tree. doExport
 * casts the context's service instance, gets or creates the service container for the subclass's
 * service ID, then resolves an access permission through an inherited helper. When a permission is
 * found, security-level and session references are added to that container. Status entries gather
 * in a new list returned per call.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticDataByIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractDiagnosticDataByIdentifierHandler extends AbstractDiagnosticServiceInstanceHandler {

    @Override
    public List<APIOperationStatus> doExport(DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // Throws ClassCastException if the context holds a service instance of another type.
        IDiagnosticDataByIdentifier dataByIdentifier = (IDiagnosticDataByIdentifier) context.serviceInstance;
        exportDiagnosticDataByIdentifierService(context, dataByIdentifier, status);
        return status;
    }

    private void exportDiagnosticDataByIdentifierService(DiagnosticContext context,
            IDiagnosticDataByIdentifier dataByIdentifier, List<APIOperationStatus> status) {
        DCtxt service = createOrGetDataByIdentifier(context.diagnosticServiceLst, context.dsdService,
                getServiceID(), getServiceContainerName());
        IDiagnosticServiceClass srvClass = getServiceClass(dataByIdentifier);
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, dataByIdentifier, srvClass, status, service);
        // With no permission, the container still exists but gets no security or session
        // references here.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }

    protected abstract Integer getServiceID();

    protected abstract String getServiceContainerName();

    protected DCtxt createOrGetDataByIdentifier(Map<Integer, DCtxt> diagnosticServices, DCtxt dcmDsdService,
            Integer serviceID, String serviceName) {
        // The map is keyed by service ID, so every instance sharing an ID reuses one container;
        // only the first call for an ID creates it.
        DCtxt dataByIdentifierService = diagnosticServices.get(serviceID);
        if (dataByIdentifierService == null) {
            dataByIdentifierService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", serviceName);
            dataByIdentifierService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", serviceID);
            // New containers start with subfunctions marked unavailable.
            dataByIdentifierService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            // Both reference lists start empty at creation.
            dataByIdentifierService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            dataByIdentifierService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Caching the new container in the shared map is what stops a second call with the
            // same ID from adding a duplicate container.
            diagnosticServices.put(serviceID, dataByIdentifierService);
        }
        return dataByIdentifierService;
    }
}
