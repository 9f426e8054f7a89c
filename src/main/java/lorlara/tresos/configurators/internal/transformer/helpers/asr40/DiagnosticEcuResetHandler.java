/*
 * Exports one ECU reset service instance into the DCM configuration tree. It creates or reuses the
 * service container, which is keyed by service ID in the context's shared map. Next it applies
 * session and security references from the chosen access permission, then adds exactly one
 * sub-service chosen from the instance's category. A category that names a local enum constant
 * gets that constant's fixed ID. Any other non-empty category uses the model's custom sub-function
 * number, but only when that number is flagged valid. Every other case produces a single error
 * status.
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
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.ecureset.IDiagnosticEcuReset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ECUReset Service handler
 */
public class DiagnosticEcuResetHandler extends
		AbstractDiagnosticServiceInstanceHandler {

	/** Service ID related to ECUReset service */
	private static final Integer ECU_RESET = 0x11; // 17

	/**
	 * Example: the category SOFT_RESET gives sub-service ID 3. Names are matched exactly, so
	 * hard_reset does not match and falls through to the custom-number branch.
	 */
	private enum EcuResetSubFct {

		HARD_RESET(0x01), KEY_OFF_ON_RESET(0x02), SOFT_RESET(0x03), ENABLE_RAPID_POWER_SHUT_DOWN(
				0x04), DISABLE_RAPID_POWER_SHUT_DOWN(0x05);

		private final long id;

		private EcuResetSubFct(long id) {
			this.id = id;
		}

		public long getID() {
			return this.id;
		}
	}

	@Override
	public List<APIOperationStatus> doExport(DiagnosticContext context) {
		List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
		// Throws ClassCastException if the context holds any other kind of service instance.
		IDiagnosticEcuReset ecuReset = (IDiagnosticEcuReset) context.serviceInstance;
		exportEcuResetService(context, ecuReset, status);
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractDiagnosticServiceInstanceHandler
	 * #getServiceClass()
	 */
	@Override
	public IDiagnosticServiceClass getServiceClass(
			IDiagnosticServiceInstance serviceInstance) {
		return ((IDiagnosticEcuReset) serviceInstance).getEcuResetClass();
	}

	private void exportEcuResetService(DiagnosticContext context,
			IDiagnosticEcuReset ecuReset, List<APIOperationStatus> status) {

		/* Step 1: Create EcuResetService */
		DCtxt service = createOrGetEcuResetService(context.dsdService,
				context.diagnosticServiceLst);

		/* Step 2: Get Session Level Ref and Security Level Ref from SecureClass */
		IDiagnosticServiceClass srvClass = getServiceClass(ecuReset);
		// A null permission skips the reference setup; the sub-service is still created in step 3.
		IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(
				context, ecuReset, srvClass, status, service);

		if (accessPermission != null) {
			configureSecurityLevelReferences(service, srvClass,
					accessPermission, "DcmDsdSidTabSecurityLevelRef",
					context.securityControlRows, context.dcmCommonElementHelper,
					context.nm);
			configureSessionReferences(service, srvClass, accessPermission,
					"DcmDsdSidTabSessionLevelRef", context.sessionControlRows,
					context.dcmCommonElementHelper, context.nm);
		}

		/*
		 * Step 3: For each subfunction, create subserviceContainer in
		 * DiagnosticEcuResetService
		 */
		APIOperationStatus operationStatus = createSubServicesForEcuReset(
				service, ecuReset, context.sessionControlRows,
				context.securityControlRows, context.nm);
		if (operationStatus != null) {
			status.add(operationStatus);
		}
	}

	private DCtxt createOrGetEcuResetService(DCtxt dcmDsdService,
			Map<Integer, DCtxt> diagnosticServices) {

		// The container is built only on the first call for a given map; later instances reuse it
		// and add their own sub-service.
		DCtxt ecuResetService = diagnosticServices.get(ECU_RESET);
		if (ecuResetService == null) {
			ecuResetService = dcmDsdService.ctr.nsAddCtr(
					"IDENTIFIABLE",
					"DiagnosticEcuReset");

			ecuResetService.var.nsAddInt("INTEGER",
					"DcmDsdSidTabServiceId", ECU_RESET);

			ecuResetService.var.nsAddBool("BOOLEAN",
					"DcmDsdSidTabSubfuncAvail", true);

			ecuResetService.ctr.nsAddLst(null,
					"DcmDsdSidTabSessionLevelRef");
			ecuResetService.ctr.nsAddLst(null,
					"DcmDsdSidTabSecurityLevelRef");
			
			ecuResetService.ctr.nsAddCtrLst(
					"DcmDsdSubService");

			diagnosticServices.put(ECU_RESET, ecuResetService);

		}
		return ecuResetService;
	}

	private APIOperationStatus createSubServicesForEcuReset(DCtxt service,
			IDiagnosticEcuReset ecuReset, Map<String, DCtxt> sessionControlRows,
			Map<String, DCtxt> securityControlRows, INameMangler nm) {
		
		// Every branch below assigns this value. Only createSubService may leave it null, which
		// means there is nothing to report.
		APIOperationStatus status  = null;

		// The order of checks matters. A null category is handled first, then a known enum name,
		// then the custom number. This keeps getCategoryID from ever receiving null.
		String category = ecuReset.getCategory();
		if (category != null) {

			Long categoryId = getCategoryID(category);

			if (categoryId != null) {
				long subserviceId = categoryId;
	
				// create or get SubServicesList
				DCtxt dcmDsdSubServices = service
						.get("DcmDsdSubService");
	
				// The model's category validity flag is passed through, so createSubService
				// decides what an invalid category means.
				status = createSubService(dcmDsdSubServices, subserviceId, ecuReset
						.isCategoryValid(), category,
						ecuReset.getAccessPermission(), sessionControlRows,
						securityControlRows, nm);
			} else if (!category.isEmpty()
					&& ecuReset.isCustomSubFunctionNumberValid()) {
	
				// Reached only for a non-empty, unrecognised category whose custom sub-function
				// number is valid.
				status = createCustomSubService(service, ecuReset,
						sessionControlRows, securityControlRows, category, nm);
	
			} else {
				// An empty category, or an unrecognised one without a valid custom number, ends
				// here.
				status = DcmModelTransformerOperationStatus
						.INVALID_CATEGORY_FOR_ECURESET(SystemModelAdaptor
								.getASPath(ecuReset), category);
			}
		} else {
			// A missing category gives its own status, separate from an invalid one.
			status = DcmModelTransformerOperationStatus
					.NO_CATEGORY_IS_SET_FOR_ECURESET(SystemModelAdaptor
							.getASPath(ecuReset));
		}

		return status;
	}

	private APIOperationStatus createCustomSubService(DCtxt service, IDiagnosticEcuReset ecuReset,
			Map<String, DCtxt> sessionControlRows, Map<String, DCtxt> securityControlRows, String category, INameMangler nm) {
		// The custom number becomes the sub-service ID, while the unrecognised category string is
		// still passed as the sub-service's name. For example, custom number n gives sub-service
		// ID n.
		long subserviceId = ecuReset.getCustomSubFunctionNumber();

		// create or get SubServicesList and add it as subService
		DCtxt dcmDsdSubServices = service
				.get("DcmDsdSubService");
		
		return createSubService(dcmDsdSubServices, subserviceId,
				ecuReset.isCategoryValid(), category,
				ecuReset.getAccessPermission(), sessionControlRows,
				securityControlRows, nm);

	}

	/**
	 * An unknown name returns null so that the caller can try the custom-number branch.
	 */
	private Long getCategoryID(String category) {
		try {
			EcuResetSubFct value = EcuResetSubFct
					.valueOf(category);
			return value.getID();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
