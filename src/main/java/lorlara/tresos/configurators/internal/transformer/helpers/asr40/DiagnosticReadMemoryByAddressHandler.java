/*
 * Maps the read-memory-by-address diagnostic service onto AbstractDiagnosticMemoryRangeByAddress.
 * The constructor hands the superclass the names of the read memory range containers and
 * parameters. The overrides supply the service ID 0x23, the container name and the service class
 * read from the instance.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticReadMemoryByAddress;

public class DiagnosticReadMemoryByAddressHandler extends AbstractDiagnosticMemoryRangeByAddress {

    private static final String DCM_DSP_READ_MEMORY_RANGE_LOW = "DcmDspReadMemoryRangeLow";
    private static final String DCM_DSP_READ_MEMORY_RANGE_HIGH = "DcmDspReadMemoryRangeHigh";

    private static final String DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_LOW = "DcmDspReadMemoryRangeByLabelLow";
    private static final String DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_HIGH = "DcmDspReadMemoryRangeByLabelHigh";

    private static final String DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_INFO = "DcmDspReadMemoryRangeByLabelInfo";
    private static final String DCM_DSP_READ_MEMORY_RANGE_INFO = "DcmDspReadMemoryRangeInfo";

    /**
     * Numeric service identifier returned by getServiceID, kept as an Integer so it is returned
     * without boxing.
     */
    private static final Integer READ_MEMORY_BY_ADDRESS = 0x23;

    private static final String READ_MEMORY_BY_ADDRESS_SERVICE = "DiagnosticReadMemoryByAddress";

    private static final String DCM_DSP_READ_MEMORY_RANGE_SECURITY_LEVEL_REF = "DcmDspReadMemoryRangeSecurityLevelRef";

    public DiagnosticReadMemoryByAddressHandler() {
        // Argument order is by-label info container, plain info container, by-label low and high,
        // plain low and high, then the security level reference name, which is given for both of
        // the last two parameters.
        super(DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_INFO, DCM_DSP_READ_MEMORY_RANGE_INFO,
                DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_LOW, DCM_DSP_READ_MEMORY_RANGE_BY_LABEL_HIGH,
                DCM_DSP_READ_MEMORY_RANGE_LOW, DCM_DSP_READ_MEMORY_RANGE_HIGH, DCM_DSP_READ_MEMORY_RANGE_SECURITY_LEVEL_REF, DCM_DSP_READ_MEMORY_RANGE_SECURITY_LEVEL_REF);
    }

    @Override

    protected Integer getServiceID() {
        return READ_MEMORY_BY_ADDRESS;
    }

    @Override
    protected String getServiceContainerName() {
        return READ_MEMORY_BY_ADDRESS_SERVICE;
    }

    @Override
    public IDiagnosticServiceClass getServiceClass(final IDiagnosticServiceInstance serviceInstance) {
        // The cast throws ClassCastException for any instance that is not an
        // IDiagnosticReadMemoryByAddress; the class returned is the instance's read class.
        return ((IDiagnosticReadMemoryByAddress) serviceInstance).getReadClass();
    }
}
