/*
 * Supplies the service ID 0x37, the container name "DiagnosticTransferExit" and the transfer-exit
 * service class to the shared memory-by-address base class.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticTransferExit;

public class DiagnosticTransferExitHandler extends AbstractDiagnosticMemoryByAddress {
	private final static Integer TRANSFER_EXIT = 0x37;
	private final static String TRANSFER_EXIT_SERVICE = "DiagnosticTransferExit";

	@Override
	protected Integer getServiceID() {
		return TRANSFER_EXIT;
	}

	@Override
	protected String getServiceContainerName() {
		return TRANSFER_EXIT_SERVICE;
	}

	@Override
	public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
		// The cast assumes the instance was routed here through its IDiagnosticTransferExit entry
		// in the dispatcher; any other instance type throws ClassCastException.
		return ((IDiagnosticTransferExit) serviceInstance).getTransferExitClass();
	}

}
