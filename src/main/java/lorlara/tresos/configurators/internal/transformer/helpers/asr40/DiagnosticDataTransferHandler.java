/*
 * Supplies the three service-specific values that AbstractDiagnosticMemoryByAddress asks for: the
 * numeric service ID, the container name the service is configured under, and the way to reach the
 * service class from a service instance.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticDataTransfer;

/**
 * DataTransfer service handler
 */
public class DiagnosticDataTransferHandler extends
		AbstractDiagnosticMemoryByAddress {

	/** Service ID related to DataTransfer service */
	private static final Integer DATA_TRANSFER = 0x36; // 54

	/** Diagnostic related container name */
	private static final String DATA_TRANSFER_SERVICE = "DiagnosticDataTransfer";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractDiagnosticMemoryByAddress
	 * #getServiceID()
	 */
	@Override
	protected Integer getServiceID() {
		return DATA_TRANSFER;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractDiagnosticMemoryByAddress
	 * #getServiceContainerName()
	 */
	@Override
	protected String getServiceContainerName() {
		return DATA_TRANSFER_SERVICE;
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
		// The cast expects every instance passed here to be an IDiagnosticDataTransfer; any other
		// instance type throws ClassCastException instead of returning null.
		return ((IDiagnosticDataTransfer) serviceInstance).getDataTransferClass();
	}

}
