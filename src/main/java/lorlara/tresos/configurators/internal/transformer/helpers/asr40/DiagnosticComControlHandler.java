/*
 * Exports a ComControl service instance into the DcmDsd tree, including one sub-service for its
 * category. As in the other handlers, doExport casts the context's instance, and the export
 * routine gets or creates the shared service container under id 0x28. It then applies the
 * inherited access-permission logic and fills the security and session reference lists. After
 * that, it resolves the instance's category to a numeric sub-function id, either from the fixed
 * ComControlSubFct table or from a custom sub-function number. It adds a sub-service with that id,
 * or returns a status explaining why none was added.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DiagnosticComControlHandler. Exports the Diagnostic Model for ComControl
 * 
 */
public class DiagnosticComControlHandler extends AbstractDiagnosticServiceInstanceHandler {

    /**
     * Service id 0x28 (40 decimal). It keys the shared service map and is written to
     * DcmDsdSidTabServiceId.
     */
    private static final Integer COM_CONTROL = 0x28;
    /**
     * Category name given to a sub-service whose category string is empty, which is the case that
     * uses a custom sub-function number.
     */
    private static final String SUPPLIER_SPECIFIC_CATEGORY = "SupplierSpecific";

    /**
     * Maps category names to sub-function ids. getCategoryID looks a category up with valueOf, so
     * a category string must equal a constant name exactly, including case.
     */
    private static enum ComControlSubFct {

        /**
         * The ids are stored as hex strings and turned into numbers by Long.decode, so each needs
         * its 0x prefix.
         */
        ENABLE_RX_AND_TX( "0x00" ),
        ENABLE_RX_AND_DISABLE_TX( "0x01" ),
        DISABLE_RX_AND_ENABLE_TX( "0x02" ),
        DISABLE_RX_AND_TX( "0x03" ),
        ENABLE_RX_AND_DISABLE_TX_WITH_ENHANCED_ADDRESS_INFORMATION( "0x04" ),
        ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFORMATION( "0x05" );

        private final String id;

        private ComControlSubFct( final String id ) {
            this.id = id;
        }

        public String getID() {
            return id;
        }
    }

    /**
     * @see IDiagnosticServiceInstanceHandler#doExport(IDiagnosticServiceInstanceHandler.DiagnosticContext)
     */
    @Override
    public List<APIOperationStatus> doExport(final DiagnosticContext context) {
        final List<APIOperationStatus> status = new ArrayList<>();
        final IDiagnosticComControl comControl = (IDiagnosticComControl) context.serviceInstance;
        exportComControltService(context, comControl, status);
        return status;
    }

    /**
     * @see AbstractDiagnosticServiceInstanceHandler#getServiceClass(lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance)
     */
    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticComControl) serviceInstance).getComControlClass();
    }

    /**
     * Creates and Exports the Service for ComControl.
     * 
     * @param context
     *            - Service instance context.
     * @param comControl
     *            - reference for ComControl Service.
     * @param status
     *            - status of operation.
     */
    private void exportComControltService(final DiagnosticContext context, final IDiagnosticComControl comControl, final List<APIOperationStatus> status) {
        // The container is fetched before the permission lookup and the sub-service step, because
        // both write into it.
        final DCtxt service = createOrGetComControlService(context.dsdService, context.diagnosticServiceLst);
        final IDiagnosticServiceClass srvClass = getServiceClass(comControl);
        /* for session and security reference */
        final IDiagnosticAccessPermission accessPermission =
                prioritizeAndGetAcessPermissionAndSetModeRules(context, comControl, srvClass, status, service);

        // A null permission only skips the reference lists; the sub-service is still created
        // below.
        if (accessPermission != null) {
            configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef",
                    context.securityControlRows, context.dcmCommonElementHelper, context.nm);
            configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
                    context.dcmCommonElementHelper, context.nm);
        }

        /* Sub-Services */
        final APIOperationStatus operationStatus =
                createSubServicesForComControl(service, comControl, context.sessionControlRows, context.securityControlRows, context.nm);
        // A null result means the sub-service was created without a status to report. Any other
        // result is appended so the caller sees it.
        if (operationStatus != null) {
            status.add(operationStatus);
        }
    }

    /**
     * Creates the ComControl Service If it doesn't exist. Return the already
     * exported one otherwise.
     * 
     * @param dcmDsdService
     *            - Reference to DcmDsd
     * @param diagnosticServices
     *            - Map of existing Diagnostic Services.
     * @return reference of exported ComControl service.
     */
    private DCtxt createOrGetComControlService(final DCtxt dcmDsdService, final Map<Integer, DCtxt> diagnosticServices) {
        // An existing container under 0x28 is reused, so every ComControl instance adds its
        // sub-service to the same list.
        DCtxt comControlService = diagnosticServices.get( COM_CONTROL );
        if( comControlService == null ) {
            comControlService = dcmDsdService.ctr.nsAddCtr( "IDENTIFIABLE", "DiagnosticComControl" );
            comControlService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", COM_CONTROL.intValue() );
            // Sub-functions are flagged as available, which matches the sub-services added under
            // DcmDsdSubService.
            comControlService.var.nsAddBool( "BOOLEAN", "DcmDsdSidTabSubfuncAvail", true );
            comControlService.ctr.nsAddLst( null, "DcmDsdSidTabSessionLevelRef" );
            comControlService.ctr.nsAddLst( null, "DcmDsdSidTabSecurityLevelRef" );
            // createSubServicesForComControl later reads this list by name, so it must exist on
            // every container in the map.
            comControlService.ctr.nsAddCtrLst( "DcmDsdSubService" );
            diagnosticServices.put( COM_CONTROL, comControlService );
        }
        return comControlService;
    }

    /**
     * Creates the sub-service for the category of the ComControl.
     * 
     * @param service
     *            - exported ComControl service.
     * @param comControl
     *            - reference for ComControl Service.
     * @return status of operation, if any.
     */
    private APIOperationStatus createSubServicesForComControl(final DCtxt service, final IDiagnosticComControl comControl,
            final Map<String, DCtxt> sessionControlRows, final Map<String, DCtxt> securityControlRows, final INameMangler nm) {

        // Outcomes: no valid category gives NO_CATEGORY_IS_SET_FOR_COMCONTROL. A valid category
        // without a usable id gives INVALID_CATEGORY_FOR_COMCONTROL. Otherwise the result comes
        // from createSubService.
        final String category = comControl.getCategory();
        if (comControl.isCategoryValid()) {
            /* Check Category is Valid */
            Long categoryId = getCategoryID(category, comControl);
            // Example: category "DISABLE_RX_AND_TX" resolves to 3. An empty category with custom
            // number 0 resolves to null and ends in the invalid-category status.
            if (categoryId != null) {
                final long subserviceId = categoryId.longValue();
                final DCtxt dcmDsdSubServices = service.get("DcmDsdSubService");

                String categoryName;
                // An empty category reaches this point only through the custom-number branch of
                // getCategoryID. The sub-service name therefore falls back to the
                // supplier-specific label.
                if (category.equals("")) {
                    /*
                     * default value is 'Supplier Specific' , this is set when
                     * custom sub function is specified.
                     */
                    categoryName = SUPPLIER_SPECIFIC_CATEGORY;
                } else {
                    categoryName = category;
                }

                // isCategoryValid() is already known to be true here, so true is what gets passed
                // on.
                return createSubService(dcmDsdSubServices, subserviceId, comControl.isCategoryValid(), categoryName,
                        comControl.getAccessPermission(), sessionControlRows, securityControlRows, nm);
            }
            // Reached when getCategoryID returns null, that is, for an unknown category whose
            // custom sub-function number is zero or negative.
            return DcmModelTransformerOperationStatus.INVALID_CATEGORY_FOR_COMCONTROL(SystemModelAdaptor.getASPath(comControl), category);
        }
        // Reached when the instance reports no valid category, before any lookup is tried.
        return DcmModelTransformerOperationStatus.NO_CATEGORY_IS_SET_FOR_COMCONTROL(SystemModelAdaptor.getASPath(comControl));
    }

    /**
     * @param category
     *            - category name of the sub function.
     * @param comControl
     *            - reference for ComControl Service.
     * @return Sub Function Code
     */
    private Long getCategoryID(final String category, final IDiagnosticComControl comControl) {
        try {
            // valueOf throws IllegalArgumentException for any name outside the enum, including the
            // empty string. That exception is what selects the custom-number branch below.
            final ComControlSubFct value = ComControlSubFct.valueOf(category);
            if (value == null) {
                return null;
            }
            final String id = value.getID();
            // Example: ENABLE_RX_AND_DISABLE_TX_WITH_ENHANCED_ADDRESS_INFORMATION has id "0x04",
            // which decodes to 4.
            return Long.decode(id);
        } catch (final IllegalArgumentException e) {
            /* unknown category: fall back to the custom sub function number */
            final long customSubFunctionNumber = comControl.getCustomSubFunctionNumber();
            final Long customSubFctNr = new Long(customSubFunctionNumber);
            // Only positive custom numbers count. For example, 128 is returned as is, while 0 or
            // -1 yields null.
            if (customSubFunctionNumber <= 0) {
                return null;
            }
            return customSubFctNr;
        }

    }
}
