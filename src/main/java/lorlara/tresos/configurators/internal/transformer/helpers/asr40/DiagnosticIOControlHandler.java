/*
 * Exports one IOControl diagnostic service instance into the DCM DSD service table. doExport
 * stores the context's session and security control rows in fields, then reuses or creates the
 * single IOControl service container kept under SID 0x2F in the context's service map. It lets the
 * base class choose the access permission and set mode rules. Only when a permission is returned
 * are security and session level references added, using those stored rows.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for IOControl
 */
public class DiagnosticIOControlHandler extends AbstractDiagnosticServiceInstanceHandler {

	/** SID of the IOControl diagnostic service */
	private static final Integer IO_CONTROL = Integer.valueOf(0x2f); // 47

	/**
	 * Overwritten on every doExport call, so each export uses its own context's rows. They are
	 * read only after doExport has set them.
	 */
	private Map<String, DCtxt> sessionCtrlRows;
	private Map<String, DCtxt> securityCtrlRows;

	/**
	 * DiagnosticIOControlHandler constructor.
	 */
	public DiagnosticIOControlHandler() {
		/* NOP */
	}

	@Override
	public List<APIOperationStatus> doExport(DiagnosticContext context) {

		this.sessionCtrlRows = context.sessionControlRows;
		this.securityCtrlRows = context.securityControlRows;

		final List<APIOperationStatus> status = new ArrayList<>();
		// The context's service instance must be an IDiagnosticIOControl, or the cast throws
		// ClassCastException.
		final IDiagnosticIOControl ioControl = (IDiagnosticIOControl) context.serviceInstance;
		exportIOControlService(context, ioControl, status);

		return status;
	}

	@Override
	public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
		// Same cast precondition as doExport.
		return ((IDiagnosticIOControl) serviceInstance).getIoControlClass();
	}

	private void exportIOControlService(DiagnosticContext context, IDiagnosticIOControl ioControl, List<APIOperationStatus> status) {
		final DCtxt service = createOrGetIOControlIdService(context.dsdService, context.diagnosticServiceLst);
		final IDiagnosticServiceClass srvClass = getServiceClass(ioControl);
		// A null permission skips both reference steps below, while any statuses collected so far
		// stay in the list.
		final IDiagnosticAccessPermission accessPermission = prioritizeAndGetAcessPermissionAndSetModeRules(context, ioControl, srvClass, status, service);
		// Security and session references are only configured when an access permission is available.
		if (accessPermission != null) {
			configureSecurityLevelReferences(service, srvClass, accessPermission, "DcmDsdSidTabSecurityLevelRef", securityCtrlRows, context.dcmCommonElementHelper, context.nm);
			configureSessionReferences(service, srvClass, accessPermission, "DcmDsdSidTabSessionLevelRef", sessionCtrlRows, context.dcmCommonElementHelper, context.nm);
		}
	}

	/**
	 * Gets or creates and configures the IOControl service. A created {@link DCtxt} is added to the diagnostic services list.
	 *
	 * @param dcmDsdService parentContext
	 * @param diagnosticServices diagnosticServices
	 * @return the existing or newly created {@link DCtxt} representing the IOControl service container.
	 */
	private DCtxt createOrGetIOControlIdService(	DCtxt dcmDsdService,
																								Map<Integer, DCtxt> diagnosticServices) {

		// The map is keyed by SID, so every IOControl instance exported with the same map shares
		// one container. The first call creates it with 47 as service id, and later calls return
		// it unchanged.
		DCtxt ioControlService = diagnosticServices.get(IO_CONTROL);
		if (ioControlService == null) {
			ioControlService = dcmDsdService.ctr.nsAddCtr("IDENTIFIABLE", "DiagnosticIOControl");
			ioControlService.var.nsAddInt("INTEGER", "DcmDsdSidTabServiceId", IO_CONTROL);
			// Creates empty session and security reference lists under the same names that
			// exportIOControlService passes to the reference configuration.
			ioControlService.ctr.nsAddLst(null, "DcmDsdSidTabSessionLevelRef");
			ioControlService.ctr.nsAddLst(null, "DcmDsdSidTabSecurityLevelRef");
			// The IOControl service entry is always created with subfunction availability set to
			// false.
			ioControlService.var.nsAddBool("BOOLEAN", "DcmDsdSidTabSubfuncAvail", Boolean.FALSE);
			diagnosticServices.put(IO_CONTROL, ioControlService);
		}
		return ioControlService;
	}
}
