package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticWriteMemoryByAddress;

/**
 * The class {@link DiagnosticWriteMemoryByAddressHandler} is an implementation
 * of an {@link AbstractDiagnosticMemoryRangeByAddress}.<br>
 * as this is a subclass, you can find general description of attributes there
 * too.
 * 
 * @category ServiceHandler
 */
public class DiagnosticWriteMemoryByAddressHandler extends AbstractDiagnosticMemoryRangeByAddress {

    /**
     * Constant for the configuration parameter <b>DcmDspWriteMemoryRangeHigh</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_HIGH = "DcmDspWriteMemoryRangeHigh";

    /**
     * Constant for the configuration parameter <b>DcmDspWriteMemoryRangeLow</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_LOW = "DcmDspWriteMemoryRangeLow";

    /**
     * Constant for the configuration parameter
     * <b>DcmDspWriteMemoryRangeByLabelLow</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_LOW = "DcmDspWriteMemoryRangeByLabelLow";
    /**
     * Constant for the configuration parameter
     * <b>DcmDspWriteMemoryRangeByLabelHigh</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_HIGH = "DcmDspWriteMemoryRangeByLabelHigh";
    /**
     * Constant for the configuration parameter
     * <b>DcmDspWriteMemoryRangeByLabelInfo</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_INFO = "DcmDspWriteMemoryRangeByLabelInfo";
    /**
     * Constant for the configuration parameter <b>DcmDspWriteMemoryRangeInfo</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_INFO = "DcmDspWriteMemoryRangeInfo";



    /**
     * Constant which tells you which SID the write memory by address service uses
     */
    private final static Integer WRITE_MEMORY_BY_ADDRESS = 0x3D;

    /**
     * Constant which tells you how the containerdef for this kind of service is named
     */
    private final static String WRITE_MEMORY_BY_ADDRESS_SERVICE = "DiagnosticWriteMemoryByAddress";

    /**
     * Constant for the configuration parameter <b>DcmDspWriteMemoryRangeSecurityLevelRef</b>
     */
    private final static String DCM_DSP_WRITE_MEMORY_RANGE_SECURITY_LEVEL_REF = "DcmDspWriteMemoryRangeSecurityLevelRef";

    /**
     * Create the handler with the needed attributes, these are constant.<br>
     */
    public DiagnosticWriteMemoryByAddressHandler() {
        super(DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_INFO, DCM_DSP_WRITE_MEMORY_RANGE_INFO,
                DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_LOW, DCM_DSP_WRITE_MEMORY_RANGE_BY_LABEL_HIGH,
                DCM_DSP_WRITE_MEMORY_RANGE_LOW, DCM_DSP_WRITE_MEMORY_RANGE_HIGH, DCM_DSP_WRITE_MEMORY_RANGE_SECURITY_LEVEL_REF, DCM_DSP_WRITE_MEMORY_RANGE_SECURITY_LEVEL_REF);
    }

    @Override
    protected Integer getServiceID() {
        return WRITE_MEMORY_BY_ADDRESS;
    }

    @Override
    protected String getServiceContainerName() {
        return WRITE_MEMORY_BY_ADDRESS_SERVICE;
    }



    @Override
    public IDiagnosticServiceClass getServiceClass(IDiagnosticServiceInstance serviceInstance) {
        return ((IDiagnosticWriteMemoryByAddress) serviceInstance).getWriteClass();
    }


}
