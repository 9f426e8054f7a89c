/*
 * Exports one dynamically-define-data-identifier service instance into the DCM configuration tree.
 * doExport casts the instance and runs three steps. First it creates or reuses one service
 * container, keyed by service ID in the context's shared diagnosticServiceLst map. Next it applies
 * session and security references from the chosen access permission. Last it adds a sub-service
 * for each recognised subfunction of the service class. Because the map is shared, the first
 * instance creates the container and later instances add to it. Problems are returned as statuses;
 * an empty subfunction list gives one status that lists the allowed values.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.StringUtils;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifierClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * DynamicallyDefineDataIdentifier Service handler
 */
public class DiagnosticDynamicallyDefineDataIdentifierHandler extends
		AbstractDiagnosticServiceInstanceHandler {

	/** Service ID related to DynamicallyDefineDataIdentifier service */
	private static final Integer DYNAMICALLY_DEFINE_DATA_IDENTIFIER = 0x2C;

	/**
	 * Maps subfunction names to sub-service IDs. The lookup uses valueOf, so a constant matches
	 * only when its name equals the toString of a model subfunction value; any name with no match
	 * gets no sub-service.
	 */
	private enum DynamicallyDefineDataSubFctEnum {
		DEFINEBYIDENTIFIER(0x01L), DEFINEBYMEMORYADDRESS(0x02L), CLEARDYNAMICALLYDEFINEDATAIDENTIFIER(
				0x03L);

		private final Long id;

		private DynamicallyDefineDataSubFctEnum(Long id) {
			this.id = id;
		}

		public Long getID() {
			return this.id;
		}
	}

	@Override
	public List<APIOperationStatus> doExport(DiagnosticContext context) {
		// A new list is made on each call, so statuses from one instance never mix with those of
		// another.
		List<APIOperationStatus> status = new ArrayList<APIOperationStatus>();
		// Throws ClassCastException if the context holds any other kind of service instance.
		IDiagnosticDynamicallyDefineDataIdentifier dynamicallyDefineDataIdentifier = (IDiagnosticDynamicallyDefineDataIdentifier) context.serviceInstance;
		exportDynamicallyDefineDataIdentifierService(context,
				dynamicallyDefineDataIdentifier, status);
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
		return ((IDiagnosticDynamicallyDefineDataIdentifier) serviceInstance)
				.getDynamicallyDefineDataIdentifierClass();
	}

	private void exportDynamicallyDefineDataIdentifierService(
			DiagnosticContext context,
			IDiagnosticDynamicallyDefineDataIdentifier dynamicallyDefineData,
			List<APIOperationStatus> status) {
		/* Step 1: Create DynamicallyDefineDataIdentifierService */
		DCtxt service = createOrGetDynamicallyDefineDataIdentifierService(
				context.dsdService, context.diagnosticServiceLst);

		/* Step 2: Get Session Level Ref and Security Level Ref from SecureClass */
		IDiagnosticServiceClass srvClass = getServiceClass(dynamicallyDefineData);

		// The returned permission may be null; the references are then skipped, but step 3 still
		// builds the sub-services.
		IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(
				context, dynamicallyDefineData, srvClass, status, service);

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
		 * DiagnosticDynamicallyDefineDataIdentifierService
		 */
		APIOperationStatus operationStatus = createSubServicesForDynamicallyDefineData(
				service, dynamicallyDefineData, context.sessionControlRows,
				context.securityControlRows, context.nm);
		// createSubServicesForDynamicallyDefineData returns null when there is nothing to report,
		// so only real statuses are added.
		if (operationStatus != null) {
			status.add(operationStatus);
		}
	}

	private DCtxt createOrGetDynamicallyDefineDataIdentifierService(
			DCtxt dcmDsdService, Map<Integer, DCtxt> diagnosticServices) {

		// The map is checked first, so the container and its child lists are built only once for
		// each map, whatever the number of instances.
		DCtxt dynamicallyDefineDataIdentifier = diagnosticServices
				.get(DYNAMICALLY_DEFINE_DATA_IDENTIFIER);
		if (dynamicallyDefineDataIdentifier == null) {
			dynamicallyDefineDataIdentifier = dcmDsdService.ctr.nsAddCtr(
					"IDENTIFIABLE",
					"DiagnosticDynamicallyDefineDataIdentifier");

			dynamicallyDefineDataIdentifier.var.nsAddInt(
					"INTEGER",
					"DcmDsdSidTabServiceId",
					DYNAMICALLY_DEFINE_DATA_IDENTIFIER);

			// The two reference lists and the DcmDsdSubService list start empty. The sub-service
			// step later fetches DcmDsdSubService by name with service.get.
			dynamicallyDefineDataIdentifier.ctr.nsAddLst(null,
					"DcmDsdSidTabSessionLevelRef");
			dynamicallyDefineDataIdentifier.ctr.nsAddLst(null,
					"DcmDsdSidTabSecurityLevelRef");

			dynamicallyDefineDataIdentifier.var.nsAddBool(
					"BOOLEAN",
					"DcmDsdSidTabSubfuncAvail", true);

			dynamicallyDefineDataIdentifier.ctr.nsAddCtrLst(
					"DcmDsdSubService");

			// Registering the new container here is what lets later calls with the same map find
			// and reuse it.
			diagnosticServices.put(DYNAMICALLY_DEFINE_DATA_IDENTIFIER,
					dynamicallyDefineDataIdentifier);

		}
		return dynamicallyDefineDataIdentifier;

	}

	private APIOperationStatus createSubServicesForDynamicallyDefineData(
			DCtxt service,
			IDiagnosticDynamicallyDefineDataIdentifier dynamicallyDefineData,
			Map<String, DCtxt> sessionControlRows,
			Map<String, DCtxt> securityControlRows, INameMangler nm) {

		// A null service class turns into an empty subfunction list rather than a
		// NullPointerException, and so leads to the error status below.
		IDiagnosticDynamicallyDefineDataIdentifierClass dynamicallyDefineDataIdentifierClass = (IDiagnosticDynamicallyDefineDataIdentifierClass) getServiceClass(dynamicallyDefineData);		
		List<? extends DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum> subfunctions =
		  (dynamicallyDefineDataIdentifierClass != null) ? dynamicallyDefineDataIdentifierClass.getSubfunctions():
		    Collections.<DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum>emptyList();
		// Example: a subfunction whose string is DEFINEBYMEMORYADDRESS gets 2L from getCategoryID,
		// giving sub-service ID 2. A string with no matching constant is skipped without any
		// status.
		for (DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum diagnosticDynamicallyDefineDataIdentifierSubfunctionEnum : subfunctions) {		
			String subFunctEnum = diagnosticDynamicallyDefineDataIdentifierSubfunctionEnum.toString();
			Long categoryID = getCategoryID(subFunctEnum);
			if (categoryID != null) {
				long subserviceId = categoryID;
				// create or get SubServicesList
				DCtxt dcmDsdSubServices = service
						.get("DcmDsdSubService");
				// Validity is always passed as true here. Every sub-service shares the access
				// permission of the service instance.
				createSubService(dcmDsdSubServices, subserviceId, true,
						subFunctEnum,
						dynamicallyDefineData.getAccessPermission(),
						sessionControlRows, securityControlRows, nm);					
			}
		}
		// no sub functions set
		if (subfunctions.isEmpty()) {
			// show error
			List<DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum> possibleValuesLst = Arrays
					.asList(DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum
							.values());
			// The message lists every value of the model's subfunction enum, joined with a comma
			// and a space. This check runs after the loop and tests only for an empty list. A
			// non-empty list whose entries all fail to match still returns null.
			String possibleValues = StringUtils.join(
					possibleValuesLst, ", ");
			// The path points to the instance when there is no class, and to the class otherwise,
			// so the message names the element that should carry the subfunctions.
			if (dynamicallyDefineDataIdentifierClass == null) {
				return DcmModelTransformerOperationStatus
						.NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER(
								SystemModelAdaptor.getASPath(dynamicallyDefineData), possibleValues);
			} else {				
				return DcmModelTransformerOperationStatus
						.NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER(
								SystemModelAdaptor.getASPath(dynamicallyDefineDataIdentifierClass), possibleValues);
			}
		} 
		return null;
	}

	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, which is
	 * turned into null. A null argument would throw NullPointerException, which is not caught.
	 */
	private Long getCategoryID(String category) {
		try {
			DynamicallyDefineDataSubFctEnum value = DynamicallyDefineDataSubFctEnum
					.valueOf(category);
			return value.getID();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
