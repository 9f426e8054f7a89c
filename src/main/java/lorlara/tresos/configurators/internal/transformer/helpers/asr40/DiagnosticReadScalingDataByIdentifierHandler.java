/*
 * Maps the read-scaling-data-by-identifier service onto the shared data-by-identifier handling. It
 * supplies service ID 0x24, the container name and the service class, which is looked up by
 * attribute name.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

import java.util.Optional;

public class DiagnosticReadScalingDataByIdentifierHandler extends AbstractDiagnosticDataByIdentifierHandler {

    private static final Integer DIAGNOSTIC_READ_SCALING_DATA_BY_IDENTIFIER = 0x24;

    @Override
    protected Integer getServiceID() {
        return DIAGNOSTIC_READ_SCALING_DATA_BY_IDENTIFIER;
    }

    @Override
    protected String getServiceContainerName() {
        return "DiagnosticReadScalingDataByIdentifier";
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        // The class is fetched by the attribute name ReadScalingDataClass through the AR 4.4
        // parameter retriever rather than through a typed getter, so a misspelled name only shows
        // up as an empty result.
        Optional<IDiagnosticServiceClass> serviceClass = new ParameterRetrieverAR44<IDiagnosticServiceClass>().getAttribute(serviceInstance, "ReadScalingDataClass");
        // An absent attribute yields null, so callers must handle a missing service class.
        return serviceClass.orElse(null);
    }
}
