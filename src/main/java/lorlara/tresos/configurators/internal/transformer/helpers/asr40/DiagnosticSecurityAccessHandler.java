/*
 * Exports a security access service instance into the Dsd service table as service 0x27 with two
 * sub-services. doExport casts the context's instance and collects status messages into a fresh
 * list. All instances share one service container, which is kept in the context's map under 0x27.
 * The access permission and mode rules are resolved first, session level references are added when
 * a permission results, and then requestSeed and sendKey sub-services are created with consecutive
 * identifiers.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Exports the SecurityAccess service with a requestSeed and a sendKey sub service.
 */
public class DiagnosticSecurityAccessHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * 0x27 is the UDS SecurityAccess service identifier; it is written as the service id and also
     * used as the key in the context's service map.
     */
    public static final Integer DIAGNOSTIC_SECURITY_ACCESS =  0x27;

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // The context's instance must be a security access instance, otherwise the cast throws
        // ClassCastException.
        final IDiagnosticSecurityAccess securityAccess = (IDiagnosticSecurityAccess) context.serviceInstance;
        exportDiagnosticSecurityAccessService(context, securityAccess, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticSecurityAccess) serviceInstance).getSecurityAccessClass();
    }

    private void exportDiagnosticSecurityAccessService(final DiagnosticContext context,
        final IDiagnosticSecurityAccess securityAccess, final List<APIOperationStatus> status) {

        // Later security access instances reuse the container created by the first one, so their
        // sub-services accumulate under the same service.
        final DCtxt service = createOrGetSecurityAccess(context.dsdService, context.diagnosticServiceLst);
        // add the session reference
        final IDiagnosticServiceClass srvClass = getServiceClass(securityAccess);
        // The helper chooses the permission and writes mode rules into the service container; a
        // null result skips the session references.
        final IDiagnosticAccessPermission accessPermission =
            prioritizeAndGetAcessPermissionAndSetModeRules(context, securityAccess, srvClass, status, service);

        if (accessPermission != null) {
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                context.dcmCommonElementHelper, context.nm);
        }
        // Now configure sub services
        this.createSubServicesForSecurityAcess(service, securityAccess, context.sessionControlRows, context.securityControlRows, context.nm);
    }

    private DCtxt createOrGetSecurityAccess(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        DCtxt securityAccessService = diagnosticServices.get(DIAGNOSTIC_SECURITY_ACCESS);
        // When creating the container, it is stored in the shared map so that later exports find
        // it instead of adding a second 0x27 service.
        if (securityAccessService == null) {
            // create new
            securityAccessService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticSecurityAccess");
            securityAccessService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", DIAGNOSTIC_SECURITY_ACCESS);
            // Both the empty session reference list and the sub-service list are created here
            // because the session references and createSubServicesForSecurityAcess look them up by
            // name.
            securityAccessService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            securityAccessService.ctr.nsAddCtrLst("DcmDsdSubService");
            diagnosticServices.put(DIAGNOSTIC_SECURITY_ACCESS, securityAccessService);
        }
        return securityAccessService;
    }

    private void createSubServicesForSecurityAcess(final DCtxt service, final IDiagnosticSecurityAccess securityAccess,
        final Map<String, DCtxt> sessionControlRows, Map<String, DCtxt> securityControlRows, final INameMangler nm) {

        DCtxt dcmDsdSubServices = service.get("DcmDsdSubService");
        final boolean idValid = securityAccess.isRequestSeedIdValid();
        // An invalid seed id falls back to 0; idValid is passed along with it so that
        // createSubService can tell this fallback from a real 0.
        long id = idValid ? securityAccess.getRequestSeedId() : 0;
        String shortName = securityAccess.getShortName();
        final IDiagnosticAccessPermission accessPermission = securityAccess.getAccessPermission();
        securityControlRows = new LinkedHashMap<>();
        createSubService(dcmDsdSubServices, id, idValid, shortName + "_requestSeed", accessPermission, sessionControlRows,
            securityControlRows, nm);
        // The sendKey id is the seed id plus one; for example, seed id 1 gives sendKey id 2, and
        // an invalid seed id gives 0 and 1, both still marked invalid.
        id = id + 1;
        createSubService(dcmDsdSubServices, id, idValid, shortName + "_sendKey", accessPermission, sessionControlRows, securityControlRows,
            nm);
    }
}
