/*
 * Maps the request-download service onto AbstractDiagnosticMemoryByAddress by supplying service ID
 * 0x34, the service container name and the service class taken from the instance.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestDownload;

public class DiagnosticRequestDownloadHandler extends AbstractDiagnosticMemoryByAddress {
    private static final Integer REQUEST_DOWNLOAD = 0x34;

    private static final String REQUEST_DOWNLOAD_SERVICE = "DiagnosticRequestDownload";

    @Override
    protected Integer getServiceID() {
        return REQUEST_DOWNLOAD;
    }

    @Override
    protected String getServiceContainerName() {
        return REQUEST_DOWNLOAD_SERVICE;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        // Casting throws ClassCastException for any instance that is not an
        // IDiagnosticRequestDownload; the result is its request download class.
        return ((IDiagnosticRequestDownload) serviceInstance).getRequestDownloadClass();
    }
}
