/*
 * Exports one diagnostic service instance into a DCM DSD service table entry identified by service
 * ID 0x02. doExport casts the context's instance, then exportRequestPowertrainFreezeFrameData
 * fetches or creates the shared entry container and asks the inherited
 * prioritizeAndGetAcessPermissionAndSetModeRules for an access permission. If a permission comes
 * back, the inherited helpers fill the entry's security and session reference lists from the
 * context's control rows. The entry is cached in the context's service map, so every instance of
 * this service type writes into one container.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticRequestPowertrainFreezeFrameDataHandler extends AbstractDiagnosticServiceInstanceHandler {
    /**
     * Serves both as the key into the context's service map and as the value written to
     * DcmDsdSidTabServiceId, so lookup and stored ID always agree.
     */
    private static final Integer REQUEST_POWERTRAIN_FREEZE_FRAME_DATA = 0x02;

    @Override
    public List<APIOperationStatus> doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
        IDiagnosticRequestPowertrainFreezeFrameData requestPowertrainFreezeFrameData =
                (IDiagnosticRequestPowertrainFreezeFrameData) context.serviceInstance;
        exportRequestPowertrainFreezeFrameData(context, requestPowertrainFreezeFrameData, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        // Also called from inside this class, so the service class used for permissions and
        // references is always the one reached through this cast.
        return ((IDiagnosticRequestPowertrainFreezeFrameData) serviceInstance).getRequestPowertrainFreezeFrameData();
    }

    private void exportRequestPowertrainFreezeFrameData(IDiagnosticServiceInstanceHandler.DiagnosticContext context,
                                                    IDiagnosticRequestPowertrainFreezeFrameData
                                                            requestPowertrainFreezeFrameData,
                                                    List<APIOperationStatus> status) {

        // The shared map comes from the context, so this either reuses the entry an earlier
        // instance created or makes a new one.
        DCtxt service = createOrGetRequestPowertrainFreezeFrameData(context.dsdService,
                context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(requestPowertrainFreezeFrameData);
        // This inherited call runs before the null check, so whatever it sets on the entry happens
        // even when no permission is returned.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context,
                requestPowertrainFreezeFrameData, srvClass, status, service);
        // With no permission, the entry keeps its empty reference lists and no security or session
        // references are added.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission,
                    "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);

            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef",
                    context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }
    }

    private DCtxt createOrGetRequestPowertrainFreezeFrameData(DCtxt dcmDsdService, Map<Integer, DCtxt> diagnosticServices) {
        DCtxt requestPowertrainFreezeFrameData = diagnosticServices.get(REQUEST_POWERTRAIN_FREEZE_FRAME_DATA);
        // Only the first instance for ID 0x02 builds the container; later calls skip this block
        // and return the cached one unchanged.
        if (requestPowertrainFreezeFrameData == null) {
            requestPowertrainFreezeFrameData =
                    dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticRequestPowertrainFreezeFrameData");
            requestPowertrainFreezeFrameData.var
                    .nsAddInt("INTEGER", "DcmDsdSidTabServiceId", REQUEST_POWERTRAIN_FREEZE_FRAME_DATA);
            requestPowertrainFreezeFrameData.var
                    .nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", false);
            // Both reference lists are created empty up front, so the entry has them even when no
            // permission is found and nothing is configured.
            requestPowertrainFreezeFrameData.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            requestPowertrainFreezeFrameData.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // Caching under 0x02 is what stops a second instance from adding a duplicate container
            // under the DSD service.
            diagnosticServices.put(REQUEST_POWERTRAIN_FREEZE_FRAME_DATA, requestPowertrainFreezeFrameData);
        }
        return requestPowertrainFreezeFrameData;
    }
}
