/*
 * Exports one ReadDTCInformation service instance into the Dcm configuration tree as a subservice
 * of the shared service 0x19 container. The container is created on first use and cached in
 * context.diagnosticServiceLst under the service ID, so every instance exported with the same
 * context adds to one container. The inherited helpers resolve the access permission and write
 * session and security references. Then the instance's category is looked up in ReadDTCSubFct to
 * pick the subservice ID. Problems are returned as APIOperationStatus entries rather than thrown.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdtcinformation.IDiagnosticReadDTCInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticReadDTCInformationHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Used both as the cache key in context.diagnosticServiceLst and as the value of
     * DcmDsdSidTabServiceId (0x19 is 25).
     */
    private static final Integer READ_DTC_INFORMATION = Integer.valueOf(0x19);

    /**
     * Looked up by constant name with valueOf, so a category must equal a constant's name exactly.
     * The hex string of the matching constant becomes the subservice ID, for example "0x0F"
     * decodes to 15.
     */
    private enum ReadDTCSubFct {
        REPORT_NUMBER_OF_DTC_BY_STATUS_MASK("0x01"),
        REPORT_DTC_BY_STATUS_MASK("0x02"),
        REPORT_MIRROR_MEMORY_DTC_BY_STATUS_MASK("0x0F"),
        REPORT_NUMBER_OF_MIRROR_MEMORY_DTC_BY_STATUS_MASK("0x11"),
        REPORT_NUMBER_OF_EMISSIONS_OBD_DTC_BY_STATUS_MASK("0x12"),
        REPORT_EMISSIONS_OBD_DTC_BY_STATUS_MASK("0x13"),

        REPORT_DTC_SNAPSHOT_IDENTIFICATION("0x03"),
        REPORT_DTC_SNAPSHOT_RECORD_BY_DTC_NUMBER("0x04"),
        REPORT_DTC_STORED_DATA_BY_RECORD_NUMBER("0x05"),
        REPORT_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER("0x06"),
        REPORT_MIRROR_MEMORY_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER("0x10"),
        REPORT_NUMBER_OF_DTC_BY_SEVERITY_MASK_RECORD("0x07"),
        REPORT_DTC_BY_SEVERITY_MASK_RECORD("0x08"),

        REPORT_SEVERITY_INFORMATION_OF_DTC("0x09"),
        REPORT_SUPPORTED_DTC("0x0A"),
        REPORT_FIRST_TEST_FAILED_DTC("0x0B"),
        REPORT_FIRST_CONFIRMED_DTC("0x0C"),
        REPORT_MOST_RECENT_TEST_FAILED_DTC("0x0D"),
        REPORT_MOST_RECENT_CONFIRMED_DTC("0x0E"),
        REPORT_DTC_FAULT_DETECTION_COUNTER("0x14"),
        REPORT_DTC_WITH_PERMANENT_STATUS("0x15"),
        REPORT_USER_DEF_MEMORY_DTC_BY_STATUS_MASK("0x17"),
        REPORT_USER_DEF_MEMORY_DTC_SNAPSHOT_RECORD_BY_DTC_NUMBER("0x18"),
        REPORT_USER_DEF_MEMORY_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER("0x19"),
        REPORT_SUPPORTED_DTC_EXT_DATA_RECORD("0x1A"),
        REPORT_WWH_OBD_DTC_BY_MASK_RECORD("0x42"),

        REPORT_DTC_INFORMATION_BY_DTC_READINESS_GROUP_IDENTIFIER("0x56");

        private String id;

        ReadDTCSubFct(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }
    }

    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        List<APIOperationStatus> status = new ArrayList<>();
        // The cast needs context.serviceInstance to be a read DTC information instance; otherwise
        // a ClassCastException is thrown.
        IDiagnosticReadDTCInformation readDTCInform = (IDiagnosticReadDTCInformation) context.serviceInstance;
        exportReadDTCInformationService(context, readDTCInform, status);
        return status;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticReadDTCInformation) serviceInstance).getReadDTCInformationClass();
    }

    private void exportReadDTCInformationService(final DiagnosticContext context, final IDiagnosticReadDTCInformation readDTCInfo, final List<APIOperationStatus> status) {
        DCtxt service = createOrGetReadDTCInfoService(context.dsdService, context.diagnosticServiceLst);

        IDiagnosticServiceClass srvClass = getServiceClass(readDTCInfo);
        // When no access permission is resolved, the session and security lists are left as they
        // are, yet the subservice below is still created.
        IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, readDTCInfo, srvClass, status, service);

        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows, context.dcmCommonElementHelper, context.nm);
        }

        // Only a non-null status is added; a null result leaves the list unchanged.
        APIOperationStatus operationStatus = createSubServicesForReadDTCInformation(service, readDTCInfo, context.sessionControlRows, context.securityControlRows, context.nm);
        if (operationStatus != null) {

            status.add(operationStatus);
        }
    }

    private DCtxt createOrGetReadDTCInfoService(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        // Later calls with the same map reuse this container instead of building another one.
        DCtxt readDTCInfoService = diagnosticServices.get(READ_DTC_INFORMATION);
        if (readDTCInfoService == null) {

            readDTCInfoService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticReadDTCInformation");

            readDTCInfoService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", READ_DTC_INFORMATION.intValue());
            // Set to true here, matching the subservices each export adds under DcmDsdSubService.
            readDTCInfoService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", true);
            // Empty lists are created under the same names that configureSessionReferences and
            // configureSecurityLevelReferences receive in exportReadDTCInformationService.
            readDTCInfoService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
            readDTCInfoService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
            // container list
            readDTCInfoService.ctr.nsAddCtrLst("DcmDsdSubService");
            diagnosticServices.put(READ_DTC_INFORMATION, readDTCInfoService);
        }
        return readDTCInfoService;
    }

    private APIOperationStatus createSubServicesForReadDTCInformation(final DCtxt service, final IDiagnosticReadDTCInformation readDTCInformation, final Map<String, DCtxt> sessionControlRows,
            final Map<String, DCtxt> securityControlRows, final INameMangler nm) {
        // An invalid category ends with a NO_CATEGORY status and an unknown one with an
        // INVALID_CATEGORY status. In both cases no subservice is added.
        if (readDTCInformation.isCategoryValid()) {
            final String category = readDTCInformation.getCategory();
            Long categoryId = getCategoryID(category);
            if (categoryId != null) {
                long subserviceId = categoryId.longValue();
                final DCtxt dcmDsdSubServices = service.get("DcmDsdSubService");
                // isCategoryValid() is already known to be true at this point.
                return createSubService(dcmDsdSubServices, subserviceId, readDTCInformation.isCategoryValid(), category, readDTCInformation.getAccessPermission(), sessionControlRows, securityControlRows, nm);
            } else {
                return DcmModelTransformerOperationStatus.INVALID_CATEGORY_FOR_READ_DTC_INFORMATION(readDTCInformation.getShortName(), category);
            }
        } else {
            return DcmModelTransformerOperationStatus.NO_CATEGORY_IS_SET_FOR_READDTCINFORMATION(readDTCInformation.getShortName());
        }
    }

    /**
     * Returns null only for a category that names no constant. For example,
     * "REPORT_DTC_BY_STATUS_MASK" gives 2, while "reportDtcByStatusMask" gives null because
     * valueOf is case-sensitive.
     */
    private Long getCategoryID(final String category){
        try {
            ReadDTCSubFct value = ReadDTCSubFct.valueOf(category);
            String id = value.getID();
            return Long.decode(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
