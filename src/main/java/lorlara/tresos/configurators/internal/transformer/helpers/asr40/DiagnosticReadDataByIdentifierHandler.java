/*
 * Supplies the data-by-identifier base handler with what is specific to ReadDataByIdentifier: the
 * service ID 0x22, the name of the container to create, and the service class read from the
 * instance.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifier;

public class DiagnosticReadDataByIdentifierHandler extends AbstractDiagnosticDataByIdentifierHandler {

    private static final Integer DIAGNOSTIC_READ_DATA_BY_IDENTIFIER = Integer.valueOf(0x22);

    @Override
    protected Integer getServiceID() {
        return DIAGNOSTIC_READ_DATA_BY_IDENTIFIER;
    }

    @Override
    protected String getServiceContainerName() {
        return "DiagnosticReadDataByIdentifier";
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        // The cast requires the service instance to be a read data by identifier instance.
        return ((IDiagnosticReadDataByIdentifier) serviceInstance).getReadClass();
    }
}
