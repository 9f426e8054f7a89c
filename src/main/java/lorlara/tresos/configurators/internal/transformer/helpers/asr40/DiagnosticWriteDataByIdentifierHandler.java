/*
 * Supplies the service ID 0x2E, the container name "DiagnosticWriteDataByIdentifier" and the write
 * service class to the shared data-by-identifier base class.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticWriteDataByIdentifier;

public class DiagnosticWriteDataByIdentifierHandler extends AbstractDiagnosticDataByIdentifierHandler {
	private final static Integer DIAGNOSTIC_WRITE_DATA_BY_IDENTIFIER = 0x2E;

	@Override
	protected Integer getServiceID() {
		return DIAGNOSTIC_WRITE_DATA_BY_IDENTIFIER;
	}

	@Override
	protected String getServiceContainerName() {
		return "DiagnosticWriteDataByIdentifier";
	}

	@Override
	public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
		// The cast assumes the instance was routed here through its
		// IDiagnosticWriteDataByIdentifier entry in the dispatcher; any other instance type throws
		// ClassCastException.
		return ((IDiagnosticWriteDataByIdentifier) serviceInstance).getWriteClass();
	}

}
