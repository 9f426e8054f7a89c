/*
 * Supplies the service ID 0x35, the container name and the service class for request upload
 * instances to its memory-by-address parent class. The class contains no export logic of its own.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestUpload;

public class DiagnosticRequestUploadHandler extends AbstractDiagnosticMemoryByAddress {
    /**
     * Returned by getServiceID for the parent class to read.
     */
    private static final Integer REQUEST_UPLOAD = 0x35;
    private static final String REQUEST_UPLOAD_SERVICE = "DiagnosticRequestUpload";

    @Override
    protected Integer getServiceID() {
        return REQUEST_UPLOAD;
    }

    @Override
    protected String getServiceContainerName() {
        return REQUEST_UPLOAD_SERVICE;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        // The cast throws ClassCastException when a different service instance type is passed in.
        return ((IDiagnosticRequestUpload) serviceInstance).getRequestUploadClass();
    }
}
