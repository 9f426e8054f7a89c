/*
 * Turns each vehicle-information request service instance of the inherited diagnostic service
 * table into DcmDspVehInfo containers under the inherited DSP context. configureDcmDsp finds or
 * creates the list container and resolves a numeric identifier for the instance's info type. It
 * then builds a container for that identifier, or adds a missing-ID entry to the inherited status
 * when there is none. For each valid data element of the info type, the first software mapping in
 * dssm that refers to that same element object drives a data container. That container gets order,
 * size and either a port flag or a read-function setting.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.AbstractCommonElementHandler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior.IBswServiceDependency;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior.IRoleBasedBswModuleEntryAssignment;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticInfoType;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IBswServiceDependencyIdent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DiagnosticRequestVehiclesHandler extends AbstractDiagnosticServiceProcessingHandler {

    public DiagnosticRequestVehiclesHandler(IDiagnosticServiceTable dst, Set<IDiagnosticServiceSwMapping> dssm,
            DCtxt dcmDsp, Map<String, DCtxt> sessionControlrows, Map<String, DCtxt> securityControlrows,
            APIOperationStatus status) {
        super(dst, dssm, dcmDsp, sessionControlrows, securityControlrows, status);
    }

    @Override
    public void configureDcmDsp(INameMangler nm) {

        // Only IDiagnosticRequestVehicleInfo instances are handled; every other instance in the
        // table is skipped.
        for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {
            if (serviceInstance instanceof IDiagnosticRequestVehicleInfo) {

                IDiagnosticRequestVehicleInfo requestVehicleInfo = (IDiagnosticRequestVehicleInfo) serviceInstance;

                // The existing list is looked up by name before creating one, so every
                // vehicle-info instance reuses one DcmDspVehInfo list instead of adding
                // duplicates.
                List<DCtxt> children = dcmDsp.getChildren();
                DCtxt dcmDspVehInfoLst = null;
                for (DCtxt dCtxt : children) {
                    if (DCM_DSP_VEH_INFO.equals(dCtxt.getName())) {
                        dcmDspVehInfoLst = dCtxt;
                        break;
                    }
                }
                if (dcmDspVehInfoLst == null) {
                    dcmDspVehInfoLst = dcmDsp.ctr.nsAddCtrLst(DCM_DSP_VEH_INFO);
                }
                IDiagnosticInfoType infoType = requestVehicleInfo.getInfoType();
                // A null info type is handled like an info type without an identifier, so it is
                // reported below instead of causing a NullPointerException.
                Optional<Long> optVehId = (infoType != null) ? SystemModelAdaptor.getIdentifier(infoType)
                        : Optional.empty();
                if (optVehId.isPresent()) {
                    configureDcmDspVehInfo(dcmDspVehInfoLst, infoType, optVehId.get());
                } else {
                    // Only a status entry is added here; no container is created and the loop goes
                    // on with the next instance.
                    status.addStatus(
                            DcmModelTransformerOperationStatus.VEHICLE_INFO_MISSING_ID(requestVehicleInfo.getShortName()));
                }
            }
        }
    }

    /**
     * Creates one container named after the identifier and stores the identifier as its info type,
     * e.g. vehId 2 gives container "DcmDspVehInfo_2" with DcmDspVehInfoInfoType = 2. The data list
     * inside it is reused if present.
     */
    private void configureDcmDspVehInfo(DCtxt dcmDspVehInfoLst, IDiagnosticInfoType infoType, long vehId) {
        // vehicle info
        DCtxt vehInfo = dcmDspVehInfoLst.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_VEH_INFO + '_' + vehId);
        vehInfo.var.nsAddInt("INTEGER", DCM_DSP_VEH_INFO_INFO_TYPE, vehId);

        // vehicle data info
        List<DCtxt> children = vehInfo.getChildren();
        DCtxt dcmDspVehDataInfoLst = null;
        for (DCtxt dCtxt : children) {
            if (DCM_DSP_VEH_INFO_DATA.equals(dCtxt.getName())) {
                dcmDspVehDataInfoLst = dCtxt;
                break;
            }
        }
        if (dcmDspVehDataInfoLst == null) {
            dcmDspVehDataInfoLst = vehInfo.ctr.nsAddCtrLst(DCM_DSP_VEH_INFO_DATA);
        }
        // get the valid data elements of the diagnostic parameters
        for (IDiagnosticDataElement dataElement : DiagnosticParameterHelper
                .getValidDataElementsOfDiagnosticParameters(infoType.getDataElements())) {

            // check if there is a service sw mapping for the data element
            for (IDiagnosticServiceSwMapping servSwMapping : dssm) {
                // The comparison is by object identity, not equals, and the break means only the
                // first matching mapping is used for each element. Elements with no mapping get no
                // data container.
                if (servSwMapping.getDiagnosticDataElement() == dataElement) {
                    // found mapping, create/update dcm data element configuration
                    configureDcmDspInfoData(dcmDspVehDataInfoLst, dataElement, servSwMapping);
                    break;
                }
            }
        }

    }

    /**
     * Gets or creates the data container named from the element's short name, e.g. short name
     * "Vin" gives "DcmDspVehInfoData_Vin". Order and size are written only when the model marks
     * the bit offset or the maximum number of elements as valid.
     */
    private void configureDcmDspInfoData(DCtxt dcmDspVehDataInfoLst, IDiagnosticDataElement dataElement,
            IDiagnosticServiceSwMapping servSwMapping) {
        // update data element container
        IDiagnosticParameter iDiagnosticParameter = dataElement.getDiagnosticParameter();
        DCtxt vehInfoData = AbstractCommonElementHandler.getOrCreateChildContainer(dcmDspVehDataInfoLst,
                DCM_DSP_VEH_INFO_DATA + '_' + dataElement.getShortName());

        if (iDiagnosticParameter.isBitOffsetValid()) {
            long bitOffset = iDiagnosticParameter.getBitOffset();
            vehInfoData.var.nsAddInt("INTEGER", DCM_DSP_VEH_INFO_DATA_ORDER, bitOffset);
        }
        if (dataElement.isMaxNumberOfElementsValid()) {
            long maxNumberOfElements = dataElement.getMaxNumberOfElements();
            vehInfoData.var.nsAddInt("INTEGER", DCM_DSP_VEH_INFO_DATA_SIZE, maxNumberOfElements);
        }

        // check if there is an swc service dependency
        boolean isSetDataUsePortForSwcServiceDependency = isSwcServiceDependencyReferenceSet4DiagnosticServiceSWMapping( servSwMapping);

        // The SWC check wins. When a mapping has both an SWC and a BSW dependency, only UsePort =
        // true is written and the BSW check, with its read function, never runs. With neither,
        // UsePort stays unset.
        if (isSetDataUsePortForSwcServiceDependency) {
            vehInfoData.var.nsAddBool("BOOLEAN", DCM_DSP_VEH_INFO_DATA_USE_PORT, true);
        }
        // check if there is a bsw service dependency
        else if (isBswServiceDependencySet4DiagnosticServiceSWMapping( servSwMapping, vehInfoData)) {
            vehInfoData.var.nsAddBool("BOOLEAN", DCM_DSP_VEH_INFO_DATA_USE_PORT, false);
        }
    }

    /**
     * True when the helper finds an SWC service dependency for the mapping, i.e. returns non-null.
     */
    private boolean isSwcServiceDependencyReferenceSet4DiagnosticServiceSWMapping( IDiagnosticServiceSwMapping servSwMapping ) {
        return DiagnosticServiceSwMappingHelper.getSwcServiceDependencyForDiagnosticServiceSwMapping(servSwMapping) != null;
    }

    /**
     * Configuration container and parameter names written by this handler; GET_INFOTYPE_VALUE_DATA
     * is the role-name suffix that selects a BSW read function.
     */
    private static final String DCM_DSP_VEH_INFO = "DcmDspVehInfo";
    private static final String DCM_DSP_VEH_INFO_INFO_TYPE = "DcmDspVehInfoInfoType";
    private static final String DCM_DSP_VEH_INFO_DATA = "DcmDspVehInfoData";
    private static final String DCM_DSP_VEH_INFO_DATA_ORDER = "DcmDspVehInfoDataOrder";
    private static final String DCM_DSP_VEH_INFO_DATA_SIZE = "DcmDspVehInfoDataSize";
    private static final String DCM_DSP_VEH_INFO_DATA_USE_PORT = "DcmDspVehInfoDataUsePort";
    private static final String GET_INFOTYPE_VALUE_DATA = "_GetInfotypeValueData";
    private static final String DCM_DSP_VEH_INFO_DATA_READ_FNC = "DcmDspVehInfoDataReadFnc";

    /**
     * Writes DcmDspVehInfoDataReadFnc with the role name for each valid role ending in
     * "_GetInfotypeValueData", provided the role's assigned entry is valid and the dependency has
     * an ident. The result only tells whether a mapped BSW dependency ident exists.
     */
    private boolean isBswServiceDependencySet4DiagnosticServiceSWMapping(IDiagnosticServiceSwMapping servSwMapping,
            DCtxt vehInfoData) {
        IBswServiceDependencyIdent mappedBswServiceDependency = servSwMapping.getMappedBswServiceDependency();

        if (mappedBswServiceDependency != null) {

            // check whether there is a role ending with _GetInfotypeValueData
            IBswServiceDependency bswServiceDependency = mappedBswServiceDependency.getBswServiceDependency();
            if (bswServiceDependency != null) {
                Set<? extends IRoleBasedBswModuleEntryAssignment> liAssignedEntryRoles = bswServiceDependency.getAssignedEntryRoles();
                for (IRoleBasedBswModuleEntryAssignment iRoleBasedBswModuleEntryAssignment : liAssignedEntryRoles) {
                    if (iRoleBasedBswModuleEntryAssignment.isRoleValid() && iRoleBasedBswModuleEntryAssignment.getRole().endsWith(GET_INFOTYPE_VALUE_DATA)) {

                        // the assigned entry is valid and the dependency has an ident
                        if (iRoleBasedBswModuleEntryAssignment.isAssignedEntryValid() && bswServiceDependency.getIdent() != null) {

                            vehInfoData.var.nsAddString("STRING", DCM_DSP_VEH_INFO_DATA_READ_FNC,
                                    iRoleBasedBswModuleEntryAssignment.getRole());
                        }
                    }
                }
            }
            // True is returned whenever the ident exists, even if the inner dependency is null or
            // no role matched. So the caller may set UsePort = false without any read function
            // having been written.
            return true;
        }

        return false;
    }

}
