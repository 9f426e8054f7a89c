package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.ArraySizeSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.IImplementationDataType;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractDiagnosticServiceProcessingHandler {
    private static final String SINT32 = "SINT32";
    private static final String SINT16 = "SINT16";
    private static final String SINT8 = "SINT8";
    private static final String UINT32 = "UINT32";
    private static final String UINT16 = "UINT16";
    private static final String UTF_32 = "UTF-32";
    private static final String UTF_16 = "UTF-16";
    private static final String SINT32_N = "SINT32_N";
    private static final String SINT16_N = "SINT16_N";
    private static final String SINT8_N = "SINT8_N";
    private static final String BOOLEAN = "BOOLEAN";
    private static final String UINT32_N = "UINT32_N";
    private static final String UINT16_N = "UINT16_N";
    private static final String UINT8_N = "UINT8_N";
    private static final String BCD_UP = "BCD-UP";
    private static final String BCD_P = "BCD-P";
    private static final String UTF_8 = "UTF-8";
    private static final String WINDOWS_1252 = "WINDOWS-1252";
    private static final String TWOS_COMPLEMENT = "2C";
    private static final String NONE = "NONE";
    private static final String UINT8 = "UINT8";
    protected IDiagnosticServiceTable dst;
    protected Set<IDiagnosticServiceSwMapping> dssm;
    protected DCtxt dcmDsp;
    protected APIOperationStatus status;

    private Map<String, DCtxt> sessionControlrows;
    private Map<String, DCtxt> securityControlrows;
    private enum ArrayType { SCALAR, FIXED_SIZE, VARIABLE_SIZE }

    private static final Map<Pair<Pair<Boolean, String>, Long>, String> DCM_DSP_DATA_TYPES =
            setupDataTypesMap();

    private static Map<Pair<Pair<Boolean, String>, Long>, String>
        setupDataTypesMap()
    {
        Map<Pair<Pair<Boolean, String>, Long>, String> ret = new HashMap<>();
        // true means array
        ret.put(new Pair<>(new Pair<>(true, NONE), (long)8), UINT8_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, NONE), (long)16), UINT16_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, NONE), (long)32), UINT32_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, TWOS_COMPLEMENT), (long)8), SINT8_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, TWOS_COMPLEMENT), (long)16), SINT16_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, TWOS_COMPLEMENT), (long)32), SINT32_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, WINDOWS_1252), (long)8), UINT8_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, UTF_8), (long)8), UINT8_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, UTF_16), (long)16), UINT16_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, UTF_32), (long)32), UINT32_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, BCD_P), (long)8), UINT8_N); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, BCD_UP), (long)8), UINT8_N); //$NON-NLS-1$

        // false means scalar
        ret.put(new Pair<>(new Pair<>(false, NONE), (long)8), UINT8); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, NONE), (long)16), UINT16); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, NONE), (long)32), UINT32); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, TWOS_COMPLEMENT), (long)8), SINT8); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, TWOS_COMPLEMENT), (long)16), SINT16); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, TWOS_COMPLEMENT), (long)32), SINT32); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, BOOLEAN), (long)1), BOOLEAN); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(false, BOOLEAN), (long)8), BOOLEAN); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, BOOLEAN), (long)1), BOOLEAN); //$NON-NLS-1$
        ret.put(new Pair<>(new Pair<>(true, BOOLEAN), (long)8), BOOLEAN); //$NON-NLS-1$

        return ret;
    }

    /**
     * Constructor for the abstract base class.
     *
     * Takes references to diagnostic servie table, diagnostic service sw
     * mapping, the root DCtxt to which the diagnostic services should be added,
     * the session and security control rows and the status to report to.
     * @param dst - Reference to the diagnostic Service table in TresosDB
     * @param dssm - Set of reference to the DiagnosticServiceSWMapping tags
     * @param dcmDsp - Reference to the /AUTOSAR/EcucModuleConfigurationValues/Dcm/Dcm/DspRoot
     * @param sessionControlrows - Session control rows by name
     * @param securityControlrows - Security control rows by name
     * @param status - Operation status to which problems are added
     */
    protected AbstractDiagnosticServiceProcessingHandler(IDiagnosticServiceTable dst,
            Set<IDiagnosticServiceSwMapping> dssm, DCtxt dcmDsp,
            Map<String, DCtxt> sessionControlrows, Map<String, DCtxt> securityControlrows,
            APIOperationStatus status) {
        this.dst = dst;
        this.dssm = dssm;
        this.dcmDsp = dcmDsp;
        this.sessionControlrows = sessionControlrows;
        this.securityControlrows = securityControlrows;
        this.status = status;
    }

    /**
     * Pure virtual method to add service configuration nodes to DCM.
     * @param nm - Referemce to the EcucNameMangler
     */
    public abstract void configureDcmDsp(INameMangler nm);

    /**
     * Adds the references to the SecurityLevelRows as recorded while processing
     * the diagnostic service table.
     *
     * @param service - Reference of the service to which the SecurityLevelRef
     *                  param is to be added.
     * @param accessPermission - Reference to the access permission of the
     *                           service
     * @param securityRef - Reference to the Security row.
     * @param nm - Reference to the EcucNameMangler
     */
    public void configureSecurityLevelReferences
    (DCtxt service, IDiagnosticAccessPermission accessPermission,
            String securityRef, INameMangler nm) {
        DiagnosticSecurityAndSessionRefHandler.configureSecurityLevelReferences(service, accessPermission, securityRef,
                securityControlrows, nm);
    }

    /**
     * Adds the references to the SessionRows as recorded while processing the
     * diagnostic service table.
     *
     * @param service - Reference of the service to which the SessionRef
     *        param is to be added.
     * @param accessPermission - Reference to the access permission of the
     *        service
     * @param sessionRef - Reference to the Session row.
     * @param nm - Reference to the EcucNameMangler
     */
    public void configureSessionReferences
    (DCtxt service, IDiagnosticAccessPermission accessPermission,
            String sessionRef, INameMangler nm) {
        DiagnosticSecurityAndSessionRefHandler.configureSessionReferences
        (service, accessPermission, sessionRef, sessionControlrows, nm);
    }

    /**
     * Private helper method to get the DcmDspDataType.
     *
     * If 'arrayType' argument is ArrayType.VARIABLE_SIZE, then if base type's
     * encoding value is NONE and the size is 8, the 'dynamicArrayType'
     * argument is the name returned by this method. In all other cases we
     * return null.
     *
     * For any other value of the 'arrayType' argument, the name is looked up
     * by encoding and size in the pattern map, where fixed size arrays get
     * the _N variant:
     *
     * -) If the base data-type has NONE for encoding then the dcm name is
     *    UINT*(_N) where star is replaced with the size (8, 16 or 32)
     * -) If the base data-type has 2C for encoding then the dcm name is
     *    SINT*(_N) where star is replaced with the size (8, 16 or 32)
     * -) For arrays with WINDOWS-1252, UTF-8, BCD-P or BCD-UP encoding and
     *    size 8 the dcm name is UINT8_N
     * -) For arrays with UTF-16 or UTF-32 encoding the dcm name is UINT16_N
     *    or UINT32_N respectively
     * -) If the base data-type has BOOLEAN for encoding and size 1 or 8 then
     *    the dcm name is BOOLEAN
     *
     * Any other combination yields null.
     *
     * @param baseType - Reference to the base type
     * @param arrayType - Indicates the type of record data fed in the Tresos
     *        DB input file.
     * @param dynamicArrayType - NAme of the dynamic array type
     * @return - the name of the theoretical DcmDspDatatype for the given
     *           base type
     */
    private
    String
        getDcmDspDataType(ISwBaseType baseType, ArrayType arrayType,
                String dynamicArrayType)
    {
        String ret = null;
        Optional<String> optSwBaseTypeEncoding = SystemModelAdaptor.getBaseTypeEncoding(baseType);
        Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(baseType);
        if (optSwBaseTypeEncoding.isPresent() && optSwBaseTypeSize.isPresent()) {
            String baseTypeEncoding = optSwBaseTypeEncoding.get();
            Long baseTypeSize = optSwBaseTypeSize.get();
            if (arrayType.equals(ArrayType.VARIABLE_SIZE)) {
                if (baseTypeEncoding.equals(NONE) && baseTypeSize == 8) {
                    ret = dynamicArrayType;
                }
            } else {
                Boolean isFixedSizeArray = arrayType.equals(ArrayType.FIXED_SIZE);
                ret = DCM_DSP_DATA_TYPES.get(
                        new Pair<>(new Pair<>(isFixedSizeArray, baseTypeEncoding), baseTypeSize));
            }
        }
        return ret;
    }

    /**
     * Finds out the signal type and length of the request diagnostic data
     * element
     * @param diagDataElement - Reference to the Tresos diagnostic data element
     *                          tag
     * @param supportsVarSizeArray - indicates whether the current ECU
     *                               configuration supports variable size arrays
     *                               or not.
     * @param varSizeArrayDataType - string indicating what to use for
     *                               variable size array
     * @return - the signal type and signal length
     */
    public Optional<Pair<String, Optional<Long>>>
        getSignalTypeAndLength(IDiagnosticDataElement diagDataElement,
                boolean supportsVarSizeArray, String varSizeArrayDataType)
    {
        Optional<Pair<String, Optional<Long>>> ret = Optional.empty();
        Pair<ISwBaseType, IImplementationDataType> baseAndImplDataTypes =
                ComDataTypeHelper.getBaseAndImplDataTypes(diagDataElement.getSwDataDefProps());
        if (baseAndImplDataTypes != null && baseAndImplDataTypes.getFirst() != null) {
            ISwBaseType baseType = baseAndImplDataTypes.getFirst();
            Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(baseType);
            ArrayType arrayType = getArrayType(diagDataElement);
            String dcmDspDataType = getDcmDspDataType(baseType, arrayType, varSizeArrayDataType);
            if (dcmDspDataType != null) {
                if (arrayType.equals(ArrayType.FIXED_SIZE) || arrayType.equals(ArrayType.VARIABLE_SIZE)) {
                    if (arrayType.equals(ArrayType.FIXED_SIZE) || supportsVarSizeArray) {
                        Optional<Long> arrayDataTypeSizeBits = getArrayDataTypeSizeBits(baseType, diagDataElement);
                        ret = Optional.of(new Pair<>(dcmDspDataType, arrayDataTypeSizeBits));
                    }
                } else {
                    ret = Optional.of(new Pair<>(dcmDspDataType, optSwBaseTypeSize));
                }
            } else {
                ret = Optional.of(new Pair<>(UINT8, optSwBaseTypeSize));
            }
        }
        return ret;
    }

    /**
     * Adds the SignalType value to the diagnostics
     * @param parent - the diagnistic request list reference
     * @param signalTypeParamName - ParamName
     * @param signalType - Signal type string
     */
    public void configureSignalType(DCtxt parent, String signalTypeParamName,
            String signalType) {
        parent.var.nsAddValue("ENUMERATION", signalTypeParamName, signalType); //$NON-NLS-1$
    }

    /**
     * Adds the SignalLength value to the items
     * @param parent - The list of request/responses
     * @param signalLengthParamName - ParamName
     * @param optSignalLength - Length of the received data
     */
    public void configureSignalLength(DCtxt parent, String signalLengthParamName,
            Optional<Long> optSignalLength) {
        if (optSignalLength.isPresent()) {
            parent.var.nsAddInt("INTEGER", signalLengthParamName, optSignalLength.get().longValue());
        } else {
            this.status.addStatus(DcmModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DATA_SIZE(parent.getName()));
        }
    }

    /**
     * Helper method to get the ArrayType enum from the information in a
     * diagnostic data element
     *
     * @param diagDataElement - Reference to the diagnostic data element
     *        containing the array size tags
     * @return - returns the ArrayType enum which IS only valid in the context
     *           of this particular diagnostic data element
     */
    private ArrayType getArrayType(IDiagnosticDataElement diagDataElement) {
        ArrayType ret = ArrayType.SCALAR;
        if (isHasMaxNumberOfElement(diagDataElement)) {
            ret = ArraySizeSemanticsEnum.VARIABLESIZE.equals(diagDataElement.getArraySizeSemantics())
                    ? ArrayType.VARIABLE_SIZE : ArrayType.FIXED_SIZE;
        }
        return ret;
    }

    /**
     * Helper method to check whether a given diagnostic data element contains
     * the MaxNumberOfElement tag
     * @param diagDataElement - Reference to the diagnostic data element
     * @return - true if the tag is present false otherwise
     */
    private boolean isHasMaxNumberOfElement(IDiagnosticDataElement diagDataElement) {
        return diagDataElement.isMaxNumberOfElementsValid()
                && diagDataElement.getMaxNumberOfElements() > 0;
    }

    /**
     * Helper method to get the size of the record data as derived rom its base
     * type and the MaxNumberofelements
     * @param baseType - Reference to the base type Tresos DB tag
     * @param dataElem - Reference to the diagnostic data element which is a
     *                   parent of the MaxNumberOfElements tag
     * @return - MaxNumberOfElement * size of the baseType
     */
    private Optional<Long> getArrayDataTypeSizeBits(ISwBaseType baseType, IDiagnosticDataElement dataElem) {
        Optional<Long> ret = Optional.empty();
        Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(baseType);
        if (optSwBaseTypeSize.isPresent()) {
            long baseTypeSize = optSwBaseTypeSize.get();
            long maxNumberOfElements = dataElem.isMaxNumberOfElementsValid()
                    ? dataElem.getMaxNumberOfElements() : 1;
            ret = Optional.of(baseTypeSize * maxNumberOfElements);
        }
        return ret;
    }
}
