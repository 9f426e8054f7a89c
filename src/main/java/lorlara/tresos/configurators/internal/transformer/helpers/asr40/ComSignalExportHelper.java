/*
 * Writes Com configuration parameters for signals and group signals from the system model into
 * DCtxt containers, and reports each value it cannot set through the APIOperationStatus.
 * exportSignal and exportGroupSigsOfSignalGroup each build a SignalInfo for their target container
 * and pass it to exportSignalGroupSignalParams, which writes the init value, the invalid value,
 * bit position, endianness or length, bit size and signal type. Init and invalid values are
 * converted by nested handlers, picked by the kind of the leaf value specification: byte-array
 * signal types get a space-separated byte string, and all other types get a numeric string.
 * exportComFilterForTxMode picks the transmission-mode conditions that belong to a signal's
 * mapping, and exportComFilter maps each data filter type to a ComFilterAlgorithm. A caller-owned
 * set of mappings, filled across calls, lets the code detect a second filter for the same mapping.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ComInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ComInfoCollectorGeneric.ByteOrder;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterObjects.ConstantComInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterObjects.SignalInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.types.Numerical;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IArrayValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.INumericalValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.ITextValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.DataFilterTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.IDataFilter;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.computationmethod.ICompu;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.computationmethod.ICompuMethod;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.computationmethod.ICompuScale;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints.IntervalTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeCondition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeDeclaration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Export signal and groupsignal.
 *
 */
public class ComSignalExportHelper {

    /**
     * Base of the value-specification converters; its static helpers pick a subclass and resolve
     * text-table literals. Each subclass implements a validity check and two conversions, one for
     * byte-array signal types and one for numeric ones.
     */
    private abstract static class AbstractValueSpecHandler {

        /**
         * The handlers hold no per-call state, so one shared instance of each kind serves every
         * conversion.
         */
        private static final ArrayValueSpecHandler ARRAY_VAL_SPEC_HANDLER = new ArrayValueSpecHandler();

        private static final TextValueSpecHandler TEXT_VAL_SPEC_HANDLER = new TextValueSpecHandler();

        private static final NumericValueSpecHandler NUM_VAL_SPEC_HANDLER = new NumericValueSpecHandler();

        /**
         * Compared with the compu method category; only this category produces a literal-to-value
         * map.
         */
        private static final String CATEGORY_TEXTTABLE = "TEXTTABLE";

        /**
         * Implementations return the value as a space-separated byte string, or null when it
         * cannot be converted; some report the reason to status before returning null.
         */
        public abstract String getValueSpecificationAsByteArray(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
                @SuppressWarnings("unused") int metaModelVersion,
                APIOperationStatus status);

        /**
         * Implementations return the value as a decimal or float string for non-byte-array signal
         * types, or null when no number can be derived.
         */
        public abstract String getValueSpecificationAsNumeric(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName, int metaModelVersion,
                APIOperationStatus status);

        /**
         * Checked before either conversion runs, so the conversions can rely on the value being
         * present in the form their cast expects.
         */
        public abstract boolean isValid(IValueSpecification valSpec);

        /**
         * The order of the instanceof tests decides the handler when a value implements more than
         * one interface. Any other kind of value gets null, and getValueSpecification then yields
         * null.
         */
        private static AbstractValueSpecHandler getValueSpecHandler(IValueSpecification valSpec) {
            AbstractValueSpecHandler ret = null;
            if (valSpec instanceof INumericalValueSpecification) {
                ret = NUM_VAL_SPEC_HANDLER;
            } else if (valSpec instanceof IArrayValueSpecification) {
                ret = ARRAY_VAL_SPEC_HANDLER;
            } else if (valSpec instanceof ITextValueSpecification) {
                ret = TEXT_VAL_SPEC_HANDLER;
            } else {
                ret = null;
            }
            return ret;
        }

        /**
         * Returns the input ValueSpecification as a String.
         *
         * @param sigInfo internal POJO class used only in the context of this transformer
         * @param valSpec the ValueSpecification to be exported
         * @param paramName the parameter name -- used only for reporting error messages
         * @param metaModelVersion the metaModelVersion
         * @param status the APIOperationStatus tracking errors
         * @return the ValueSpecification as a string, or null if it cannot be converted
         */
        public static String getValueSpecification(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName, int metaModelVersion,
                APIOperationStatus status) {
            String ret = null;
            // Conversion always works on the leaf value that the given value resolves to, never on
            // the wrapper; each call starts with a fresh empty set.
            IValueSpecification leafValSpec = ComInfoCollector.getLeafValSpecOfValSpec(valSpec,
                    new LinkedHashSet<>());
            AbstractValueSpecHandler valSpecHandler = getValueSpecHandler(leafValSpec);
            // An unknown value kind or an invalid value skips conversion and leaves null, which
            // exportValueSpecAs reports as CANNOT_CONVERT_SIGNAL_VALUE.
            if (valSpecHandler != null && valSpecHandler.isValid(leafValSpec)) {
                // The signal's data type, not the kind of value, decides the output form; for
                // example, a numeric value on a byte-array signal type becomes a byte string.
                if (ComDataTypeHelper.isByteArray(sigInfo.m_dataType)) {
                    // Export as byte array
                    ret = valSpecHandler.getValueSpecificationAsByteArray(sigInfo, leafValSpec,
                            paramName, metaModelVersion, status);
                } else {
                    // Export as numeric value
                    ret = valSpecHandler.getValueSpecificationAsNumeric(sigInfo, leafValSpec,
                            paramName, metaModelVersion, status);
                }
            }
            return ret;
        }

        /**
         * If the signal's system signal data def properties points at a text table, returns
         * a map from the string literals to the integer values stored internally.
         *
         * If there is no compu method, returns an empty {@link Optional}; if the compu method
         * is no text table, returns an empty map.
         *
         * @param si signalInfo
         * @return literal to value mapping
         */
        public static Optional<Map<String, BigInteger>> getTextTableToValueMap(SignalInfo si) {
            Optional<Map<String, BigInteger>> ret = Optional.empty();
            // The text table is reached through ISignal, then system signal, then physical props,
            // then compu method. A missing ISignal or an invalid system signal gives an empty
            // Optional, which tells the text handler to parse the literal as a number.
            IISignal isig = si.m_sigToPduMapping.getISignal();
            if ((isig != null) && (isig.isSystemSignalValid())) {
                ret = getTextTableToValueMap(isig.getSystemSignal());
            }
            return ret;
        }

        /**
         * Three outcomes: an empty Optional when there are no physical props or no valid compu
         * method, an empty map when the compu method exists but is no text table or lacks an
         * internal-to-physical compu, and a filled map otherwise.
         */
        private static Optional<Map<String, BigInteger>>
                getTextTableToValueMap(ISystemSignal syssig) {
            Optional<Map<String, BigInteger>> ret = Optional.empty();
            ISwDataDefProps physProps = syssig.getPhysicalProps();
            if (physProps != null && physProps.isCompuMethodValid()) {
                // Set before the category test, so a compu method of any other category still
                // yields a present, empty map rather than an empty Optional.
                ret = Optional.of(Collections.emptyMap());
                ICompuMethod cm = physProps.getCompuMethod();
                ICompu compu = cm.getCompuInternalToPhys();
                if (CATEGORY_TEXTTABLE.equals(cm.getCategory()) && compu != null) {
                    ret = Optional.of(getEnumLiteralToValueMap(compu));
                }
            }
            return ret;
        }

        /**
         * Keeps the scale order of the compu. A scale with no literal or no single integer value
         * is skipped, and a repeated literal keeps the value of its last scale.
         */
        private static Map<String, BigInteger> getEnumLiteralToValueMap(ICompu compu) {
            Map<String, BigInteger> ret = new LinkedHashMap<>();
            for (ICompuScale compuScale : compu.getCompuScales()) {
                String literal = getLiteral(compuScale);
                BigInteger value = getValue(compuScale);
                if (literal != null && value != null) {
                    ret.put(literal, value);
                }
            }
            return ret;
        }

        /**
         * Picks the literal by priority: the symbol first, then the VT text of the compu constant,
         * and the short label only when neither of those is valid.
         */
        private static String getLiteral(ICompuScale compuScale) {
            String ret = null;
            if (compuScale.isSymbolValid()) {
                ret = compuScale.getSymbol();
            } else if (compuScale.isCompuConstValid() && compuScale.getCompuConst().isVtValid()) {
                ret = compuScale.getCompuConst().getVt();
            } else {
                ret = compuScale.getShortLabel();
            }
            return ret;
        }

        /**
         * A scale maps to one value only when both limits are CLOSED and parse to the same
         * integer. For example, lower "0x1" and upper "1" both give 1, so the value is 1; limits
         * of 0 and 3 give null.
         */
        private static BigInteger getValue(ICompuScale compuScale) {
            BigInteger ret = null;
            IntervalTypeEnum lowerLimitIntervalType = compuScale.getLowerLimitIntervalType();
            IntervalTypeEnum upperLimitIntervalType = compuScale.getUpperLimitIntervalType();
            if (lowerLimitIntervalType == IntervalTypeEnum.CLOSED
                    && upperLimitIntervalType == IntervalTypeEnum.CLOSED) {
                BigInteger lowerLimit = safeGetBigInteger(compuScale.getLowerLimit());
                BigInteger upperLimit = safeGetBigInteger(compuScale.getUpperLimit());
                // A failed parse of the lower limit gives null here, and the null check keeps
                // equals from being called on null.
                if (lowerLimit != null && lowerLimit.equals(upperLimit)) {
                    ret = lowerLimit;
                }
            }
            return ret;
        }

        /**
         * Reads the limit text with a prefix-chosen base: "0x1F" gives 31 in base 16, "0b101"
         * gives 5 in base 2, and "12" gives 12 in base 10.
         */
        private static BigInteger safeGetBigInteger(String numVal) {
            BigInteger ret = null;
            if (numVal != null) {
                if (numVal.startsWith("0x")) {
                    ret = safeGetBigIntegerWithBase(numVal.substring(2), 16);

                } else if (numVal.startsWith("0b")) {
                    ret = safeGetBigIntegerWithBase(numVal.substring(2), 2);
                } else {
                    ret = safeGetBigIntegerWithBase(numVal, 10);
                }
            }
            return ret;
        }

        /**
         * Turns a NumberFormatException into null, so malformed limit text only drops that scale
         * from the map and never stops the export.
         */
        private static BigInteger safeGetBigIntegerWithBase(String numVal, int base) {
            BigInteger ret = null;
            try {
                ret = new BigInteger(numVal, base);
            } catch (NumberFormatException e) {
                ret = null;
            }
            return ret;
        }
    }

    /**
     * Handles array value specifications, such as byte sequences of opaque signals.
     */
    private static class ArrayValueSpecHandler extends AbstractValueSpecHandler {

        private ArrayValueSpecHandler() {
            super();
        }

        @Override
        public boolean isValid(@SuppressWarnings("unused") IValueSpecification valSpec) {
            // Every array passes this check; a value that cannot be converted is reported by the
            // conversion method instead.
            return true;
        }

        @Override
        public String getValueSpecificationAsByteArray(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
        		@SuppressWarnings("unused") int metaModelVersion, APIOperationStatus status) {
            // With a bit length, the signal's byte count goes to the byte-string conversion;
            // without one, -1 is passed in its place.
            long byteLengthOfSignal = sigInfo.m_bitLength != null
                    ? ComInfoCollectorGeneric.calcBytesFromBits(sigInfo.m_bitLength.longValue()) : -1;
            Optional<String> optByteArrayAsString = ComInfoCollector
                    .convertByteArrayToSpaceSeparatedByteString((IArrayValueSpecification) valSpec,
                            byteLengthOfSignal);
            // Reports the specific byte-sequence failure here. exportValueSpecAs then adds its own
            // generic CANNOT_CONVERT_SIGNAL_VALUE for the same null result.
            if (!optByteArrayAsString.isPresent()) {
                status.addStatus(ComModelTransformerOperationStatus
                        .CANNOT_CONVERT_SIGNAL_VALUE_BYTE_SEQUENCE(sigInfo.getPath(),
                                paramName));
            }
            return optByteArrayAsString.orElse(null);

        }

        @Override
        public String getValueSpecificationAsNumeric(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
                @SuppressWarnings("unused") int metaModelVersion, APIOperationStatus status) {
            String ret = null;
            Optional<BigInteger> optVal = ComInfoCollector
                    .convertByteArrayToLong((IArrayValueSpecification) valSpec);
            // The array is read as one integer, and the result is accepted only when it is present
            // and its long value is not negative; otherwise the numeric conversion error is
            // reported and null is returned.
            if (optVal.isPresent() && (optVal.get().longValue() >= 0)) {
                ret = optVal.get().toString();
            } else {
                status.addStatus(ComModelTransformerOperationStatus
                        .CANNOT_CONVERT_SIGNAL_VALUE_NUMERIC(sigInfo.getPath(), paramName));
            }
            return ret;
        }
    }

    /**
     * Handles text value specifications: raw strings for byte-array types, and enumeration
     * literals or number strings for numeric types.
     */
    private static class TextValueSpecHandler extends AbstractValueSpecHandler {

        private TextValueSpecHandler() {
            super();
        }

        @Override
        public boolean isValid(IValueSpecification valSpec) {
            // The cast is safe because getValueSpecHandler selects this handler only for
            // ITextValueSpecification values.
            return ((ITextValueSpecification) valSpec).isValueValid();
        }

        @Override
        public String getValueSpecificationAsByteArray(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
                @SuppressWarnings("unused") int metaModelVersion, APIOperationStatus status) {
            String strVal = ((ITextValueSpecification) valSpec).getValue();
            // The string, the parameter name, the signal path and the status are all passed on, so
            // the helper can both convert and report.
            return ComInfoCollectorGeneric.convertStringToSpaceSeparatedByteString(
                    strVal, paramName, sigInfo.getPath(), status);
        }

        @Override
        public String getValueSpecificationAsNumeric(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
                @SuppressWarnings("unused") int metaModelVersion, APIOperationStatus status) {
            String strVal = ((ITextValueSpecification) valSpec).getValue();
            Optional<Map<String, BigInteger>> literalToValueMap = AbstractValueSpecHandler
                    .getTextTableToValueMap(sigInfo);
            // A present map, including the empty one returned for a compu method of another
            // category, makes the result come only from the literal lookup. A literal not in the
            // map gives null, so the number parse below is never reached.
            if (literalToValueMap.isPresent()) {
                BigInteger literalVal = literalToValueMap.get().get(strVal);
                return literalVal != null ? literalVal.toString() : null;
            }

            // Reached only when the signal has no usable compu method at all; the text is then
            // parsed as a long, with status passed in for any parse problem.
            return Long.toString(ComInfoCollectorGeneric.convertStringToLong(strVal, status));
        }
    }

    /**
     * Handles numerical value specifications, keeping float data types as they are and requiring
     * exact integers for every other type.
     */
    private static class NumericValueSpecHandler extends AbstractValueSpecHandler {

        private NumericValueSpecHandler() {
            super();
        }

        @Override
        public boolean isValid(final IValueSpecification valSpec) {
            // A numerical value without a value fails this check, so both conversions can assume
            // getValue returned something.
            return ((INumericalValueSpecification) valSpec).getValue() != null;
        }

        @Override
        public String getValueSpecificationAsByteArray(final SignalInfo sigInfo,
                final IValueSpecification valSpec, final String paramName,
                @SuppressWarnings("unused") final int metaModelVersion,
                final APIOperationStatus status) {
            String ret = null;
            // Byte output needs three things, each checked in turn: a numerical value, an exact
            // integer form of it, and a packing byte order.
            Optional<Numerical> optNumerical = SystemModelAdaptor
                    .getNumericalValue((INumericalValueSpecification) valSpec);
            if (optNumerical.isPresent()) {
                BigInteger biVal = getBigIntegerFromIntegralDoubleVal(optNumerical.get(),
                        sigInfo.getPath(), paramName, status);
                if (biVal != null) {
                    // The byte length stays null when the bit length is unknown, and the null is
                    // passed on to the byte-string conversion.
                    Long byteLenSignal = sigInfo.m_bitLength != null
                            ? Long.valueOf(ComInfoCollectorGeneric
                                    .calcBytesFromBits(sigInfo.m_bitLength.longValue())) : null;
                    ByteOrder bo = sigInfo.getByteOrder();
                    // Without a packing byte order the byte sequence cannot be laid out, so the
                    // specific error is reported and null is returned.
                    if (bo != null) {
                        ret = ComInfoCollectorGeneric.convertBigIntegerToSpaceSeparatedByteString(
                                biVal, byteLenSignal, bo);
                    } else {
                        status.addStatus(ComModelTransformerOperationStatus
                                .COULD_NOT_SET_SIGNAL_VALUE_NO_PACKINGBYTEORDER(
                                        sigInfo.getPath(), paramName));
                    }
                }
            }
            return ret;
        }

        @Override
        public String getValueSpecificationAsNumeric(SignalInfo sigInfo,
                IValueSpecification valSpec, String paramName,
                @SuppressWarnings("unused") int metaModelVersion,
                APIOperationStatus status) {
            String convertedVal = null;
            INumericalValueSpecification numValSpec = (INumericalValueSpecification) valSpec;
            // Only the FLOAT32 and FLOAT64 types keep fractions; every other numeric type goes
            // through the exact-integer conversion below.
            if ("FLOAT32".equals(sigInfo.m_dataType)
                    || "FLOAT64".equals(sigInfo.m_dataType)) {
                // Float types export the numerical value as it is
                convertedVal = getNumericAsString(SystemModelAdaptor
                        .getNumericalValue(numValSpec).orElse(null));
            } else {
                // Regular integral value export
                Optional<Numerical> optNumerical = SystemModelAdaptor.getNumericalValue(
                        (INumericalValueSpecification) valSpec);
                // A value that is not an exact integer, such as 2.5 on an integer type, is
                // reported inside getBigIntegerFromIntegralDoubleVal and gives a null result.
                if (optNumerical.isPresent()) {
                    BigInteger biVal = getBigIntegerFromIntegralDoubleVal(optNumerical.get(),
                            sigInfo.getPath(), paramName, status);
                    convertedVal = getIntegralValueAsString(biVal);
                }
            }
            return convertedVal;
        }

        /**
         * Infinities become the literal strings "INF" and "-INF"; finite values use
         * Numerical.toString.
         */
        private String getNumericAsString(Numerical val) {
            String ret = null;
            if (val != null) {
                if (val.isPositiveINF()) {
                    ret = "INF";
                } else if (val.isNegativeINF()) {
                    ret = "-INF";
                } else {
                    ret = val.toString();
                }
            }
            return ret;
        }

        private String getIntegralValueAsString(BigInteger biVal) {
            String ret = null;
            if (biVal != null) {
                ret = biVal.toString();
            }
            return ret;
        }

        /**
         * Converts without rounding: 3.0 gives 3, while 3.5 throws ArithmeticException inside
         * toBigIntegerExact and gives null. A null BigDecimal also gives null, and both cases
         * report COULD_NOT_SET_SIGNAL_VALUE with the original value text.
         */
        private BigInteger getBigIntegerFromIntegralDoubleVal(Numerical val, String sigPath,
                String paramName, APIOperationStatus status) {
            BigInteger ret = null;
            BigDecimal bdVal = val.bigDecimalValue();
            if (bdVal != null) {
                try {
                    ret = bdVal.toBigIntegerExact();
                } catch (ArithmeticException e) {
                    ret = null;
                }
            }
            if (ret == null) {
                status.addStatus(ComModelTransformerOperationStatus
                        .COULD_NOT_SET_SIGNAL_VALUE(sigPath, paramName, val.toString()));
            }
            return ret;
        }
    }

    /**
     * Maps filter type strings from the model to ComFilterAlgorithm values; a type with no key
     * here makes exportComFilter report that the algorithm could not be set.
     */
    private static final LinkedHashMap<String, String> DATA_FILTER_TYPE_MAP = makeDataFilterMap();

    private static LinkedHashMap<String, String> makeDataFilterMap() {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        ret.put(DataFilterTypeEnum.ALWAYS.getStringValue(), "ALWAYS");
        ret.put(DataFilterTypeEnum.NEVER.getStringValue(), "NEVER");
        ret.put(DataFilterTypeEnum.MASKEDNEWEQUALSX.getStringValue(), "MASKED_NEW_EQUALS_X");
        // A literal key with no enum constant behind it; it shares MASKED_NEW_DIFFERS_MASKED_OLD,
        // and exportComFilter then adds a mask spanning the whole signal.
        ret.put("NEW-IS-DIFFERENT", "MASKED_NEW_DIFFERS_MASKED_OLD");
        ret.put(DataFilterTypeEnum.MASKEDNEWDIFFERSMASKEDOLD.getStringValue(),
                "MASKED_NEW_DIFFERS_MASKED_OLD");
        ret.put(DataFilterTypeEnum.MASKEDNEWDIFFERSX.getStringValue(), "MASKED_NEW_DIFFERS_X");
        ret.put(DataFilterTypeEnum.NEWISWITHIN.getStringValue(), "NEW_IS_WITHIN");
        ret.put(DataFilterTypeEnum.NEWISOUTSIDE.getStringValue(), "NEW_IS_OUTSIDE");
        ret.put(DataFilterTypeEnum.ONEEVERYN.getStringValue(), "ONE_EVERY_N");
        return ret;
    }

    /**
     * Exports a signal.
     *
     * @param sigInst
     *            the signal instance
     * @param comSignal
     *            the corresponding Com Signal
     * @param constantComInfo
     *            internal POJO class to store the constant information of this transformer's run
     * @param nonUserDataAreaBytes
     *            internal parameter used in this transformer
     * @param metaModelVersion
     *            the meta-model version
     * @param status
     *            the status to hold error information
     */
    public static void exportSignal(SignalInstance sigInst, DCtxt comSignal,
        ConstantComInfo constantComInfo, long nonUserDataAreaBytes,
        int metaModelVersion, APIOperationStatus status) {
        // Get signal information
        SignalInfo sigInfo = SignalInfo.makeSignalInfoForSignalOrGroupSignal(
                comSignal, nonUserDataAreaBytes, sigInst, constantComInfo, status);

        // Direction comes from the PDU instance, not from the signal mapping.
        CommunicationDirectionType dir = sigInst.getPduInstance().getDirection();
        // ComSignalDirection is written only when the run supports variant handling; group signals
        // never get it.
        if (constantComInfo.m_hasVariantHandlingSupport) {
            exportSignalDirection(dir, sigInfo);
        }

        // Runs after the direction so that every signal gets the same parameter set in the same
        // order.
        exportSignalGroupSignalParams(sigInfo, metaModelVersion, status);
    }

    /**
     * Exports all group signals of a signal group.
     *
     * @param sigInst
     *            the signal instance
     * @param comSignalGroup
     *            the corresponding Com SignalGroup
     * @param grpSignalInsts
     *            the signal instances to group signals
     * @param nonUserDataAreaBytes
     *            internal parameter used in this transformer
     * @param metaModelVersion
     *            the meta-model version
     * @param status
     *            the status to hold error information
     * @param constantComInfo internal POJO class to store the constant information of this
     *        transformer's run
     * @param sig2PduMappingsUsedByDataFilters set of sig2PduMappings that were used by data filters,
     *                                         will be modified in this method
     * @param txPropOfSigGrp the tx property of the signal group
     * @return the map of signal instances to group signals and their IDENTIFIABLE context
     */
    public static LinkedHashMap<SignalInstance, DCtxt> exportGroupSigsOfSignalGroup(
            SignalInstance sigInst, DCtxt comSignalGroup, Set<SignalInstance> grpSignalInsts,
            long nonUserDataAreaBytes, int metaModelVersion, ConstantComInfo constantComInfo,
            Set<IISignalToIPduMapping> sig2PduMappingsUsedByDataFilters,
            ComSignalContainerNames sigContainerNames, Optional<ComTxProp> txPropOfSigGrp,
            APIOperationStatus status) {
        // The LinkedHashMap keeps the iteration order of grpSignalInsts, so the returned
        // containers match the order in which they were created.
        LinkedHashMap<SignalInstance, DCtxt> ret = new LinkedHashMap<>();
        // All group signal containers of this signal group go into a single ComGroupSignal list.
        DCtxt comGroupSignalLst = comSignalGroup.ctr.nsAddCtrLst("ComGroupSignal");
        // Start exporting the group signals
        for (SignalInstance groupSigInst : grpSignalInsts) {
            // Every group signal uses the PDU of the owning signal group's instance, not one
            // looked up through its own instance.
            ret.put(groupSigInst,
                    exportGroupSignal(nonUserDataAreaBytes, metaModelVersion, status,
                            sigInst.getPduInstance().getPdu(),
                            comGroupSignalLst, groupSigInst,
                            constantComInfo, sig2PduMappingsUsedByDataFilters, sigContainerNames,
                            txPropOfSigGrp, grpSignalInsts));
        }
        return ret;
    }

    private static DCtxt exportGroupSignal(long nonUserDataAreaBytes, int metaModelVersion,
            APIOperationStatus status, IPdu pdu, DCtxt comGroupSignalLst,
            SignalInstance groupSigInst, ConstantComInfo constantComInfo,
            Set<IISignalToIPduMapping> sig2PduMappingsUsedByDataFilters,
            ComSignalContainerNames sigContainerNames, Optional<ComTxProp> txPropOfSigGrp,
            Set<SignalInstance> allGrpSignalInsts) {
        IISignalToIPduMapping grpSigMap = groupSigInst.getISignalToIPdumapping();
        // The container is named through sigContainerNames, so names are chosen in one place for
        // every group signal.
        DCtxt dctxtGrpSig = comGroupSignalLst.ctr.nsAddCtr("IDENTIFIABLE",
                sigContainerNames.getContainerName(groupSigInst));

        // The group signal's transfer property is derived from the group signal itself, from the
        // signal group's property and from all its sibling group signals.
        ComSignalExportHelper.exportTransferProperty(
                ComTxProp.fromGrpSig(groupSigInst, txPropOfSigGrp, allGrpSignalInsts),
                dctxtGrpSig);
        CommunicationDirectionType dir = groupSigInst.getPduInstance().getDirection();
        // Filters are exported only for sent group signals in an I-signal I-PDU, since only that
        // PDU kind carries a transmission mode declaration.
        if (dir == CommunicationDirectionType.OUT && pdu instanceof IISignalIPdu) {
            exportComFilterForTxMode((IISignalIPdu) pdu, dctxtGrpSig,
                    groupSigInst, sig2PduMappingsUsedByDataFilters,
                    constantComInfo.m_addInstanceSuffix, status);
        }

        // Links the Com group signal back to its system-template signal through the path of its
        // mapping in the PDU.
        RefHelper.addRefWithValue(dctxtGrpSig, "ComSystemTemplateSystemSignalRef",
                ComInfoCollector.getSysTPathToIPduMapping(pdu, grpSigMap));

        // SignalInfo is built on the new group signal container, so every parameter written below
        // lands in that container.
        SignalInfo sigInfo = SignalInfo.makeSignalInfoForSignalOrGroupSignal(dctxtGrpSig,
                nonUserDataAreaBytes, groupSigInst, constantComInfo, status);
        exportSignalGroupSignalParams(sigInfo, metaModelVersion, status);
        return dctxtGrpSig;
    }

    /**
     * Writes the shared signal and group signal parameters into sigInfo.m_dcTxt. Each missing
     * input is reported on its own, and the remaining parameters are still written.
     */
    private static void exportSignalGroupSignalParams(SignalInfo sigInfo, int metaModelVersion,
            APIOperationStatus status) {
        String sigType = sigInfo.m_dataType;
        Long sigBitLength = sigInfo.m_bitLength;
        exportInitValue(sigInfo, metaModelVersion, status);
        exportInvalidValue(sigInfo, metaModelVersion, status);

        // Byte-array types count as opaque, which changes both the bit position and the endianness
        // and length written below.
        boolean isOpaque = ComDataTypeHelper.isByteArray(sigType);
        exportBitPosition(sigInfo, isOpaque, status);
        exportSignalEndiannessAndLength(sigInfo, isOpaque, status);

        // ComBitSize is the raw bit length, while ComSignalLength, written only for opaque
        // signals, is in bytes.
        if (sigBitLength != null) {
            sigInfo.m_dcTxt.var.nsAddInt("INTEGER", "ComBitSize", sigBitLength);
        } else {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                    "ComBitSize", sigInfo.getPath()));
        }
        if (sigType != null) {
            sigInfo.m_dcTxt.var.nsAddValue("ENUMERATION", "ComSignalType", sigType);
        } else {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                    "ComSignalType", sigInfo.getPath()));
        }
    }

    private static void exportInvalidValue(SignalInfo sigInfo, int metaModelVersion,
            APIOperationStatus status) {
        // Without data definition properties there is no invalid value to look up, so the
        // parameter is skipped silently rather than reported.
        if (sigInfo.m_swDataDefProps != null) {
            Optional<IValueSpecification> optValSpec = SystemModelAdaptor
                    .getInvalidValue(sigInfo.m_swDataDefProps);
            if (optValSpec.isPresent()) {
                exportValueSpecAs(sigInfo, optValSpec.get(), "ComSignalDataInvalidValue",
                        metaModelVersion, status);
            }
        }
    }

    /**
     * Sets the parameter ComSignalDirection.
     *
     * @param dir
     *            the communication direction
     * @param sigInfo
     *            the signal information
     */
    private static void exportSignalDirection(CommunicationDirectionType dir,
            SignalInfo sigInfo) {
        // Any direction other than OUT, including null, is written as RECEIVE.
        String exportValue = CommunicationDirectionType.OUT.equals(dir) ? "SEND" : "RECEIVE";
        sigInfo.m_dcTxt.var.nsAddValue("ENUMERATION", "ComSignalDirection", exportValue);
    }

    /**
     * Writes the converted value as a STRING parameter. On null it reports
     * CANNOT_CONVERT_SIGNAL_VALUE, which can follow a more specific status already added by the
     * handler.
     */
    private static void exportValueSpecAs(SignalInfo sigInfo, IValueSpecification valSpec,
            String paramName, int metaModelVersion, APIOperationStatus status) {
        String exportValue = AbstractValueSpecHandler.getValueSpecification(sigInfo, valSpec,
                paramName, metaModelVersion, status);
        if (exportValue != null) {
            sigInfo.m_dcTxt.var.nsAddString("STRING", paramName, exportValue);
        } else {
            status.addStatus(
                    ComModelTransformerOperationStatus.CANNOT_CONVERT_SIGNAL_VALUE(
                            sigInfo.getPath(), paramName));
        }
    }

    private static void exportSignalEndiannessAndLength(SignalInfo sigInfo,
            boolean isOpaque, APIOperationStatus status) {
        // Opaque signals always get the OPAQUE endianness, whatever their packing byte order.
        if (isOpaque) {
            sigInfo.m_dcTxt.var.nsAddValue("ENUMERATION", "ComSignalEndianness", "OPAQUE");
            // The length is given in bytes, derived from the bit length, and is reported as unset
            // when the bit length is missing.
            if (sigInfo.m_bitLength != null) {
                sigInfo.m_dcTxt.var.nsAddInt("INTEGER", "ComSignalLength",
                        ComInfoCollectorGeneric.calcBytesFromBits(sigInfo.m_bitLength));
            } else {
                status.addStatus(CommonModelTransformerOperationStatus
                        .COULD_NOT_SET_PARAMETER("ComSignalLength", sigInfo.getPath()));
            }
        } else {
            if (sigInfo.m_sigToPduMapping.isPackingByteOrderValid()) {
                // Only MOSTSIGNIFICANTBYTEFIRST maps to BIG_ENDIAN; any other valid packing byte
                // order is written as LITTLE_ENDIAN.
                if (sigInfo.m_sigToPduMapping
                        .getPackingByteOrder() == ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST) {
                    sigInfo.m_dcTxt.var.nsAddValue("ENUMERATION", "ComSignalEndianness",
                            "BIG_ENDIAN");
                } else {
                    sigInfo.m_dcTxt.var.nsAddValue("ENUMERATION", "ComSignalEndianness",
                            "LITTLE_ENDIAN");
                }
            } else {
                status.addStatus(CommonModelTransformerOperationStatus
                        .COULD_NOT_SET_PARAMETER("ComSignalEndianess", sigInfo.getPath()));
            }
        }
    }

    private static void exportBitPosition(SignalInfo sigInfo, boolean isOpaque,
            APIOperationStatus status) {

        /**
         * The Com module expects bit positions relative to the user data area, so the
         * bytes of the non user data area are subtracted from the start position.
         */
        long startPos = 0;
        IISignalToIPduMapping sigToPduMapping = sigInfo.m_sigToPduMapping;

        if (sigToPduMapping.isStartPositionValid()) {
            // Example: a start position of 20 bits with 2 non-user-data bytes gives 20 - 16 = 4. A
            // start position of 10 with 2 such bytes gives -6, which is reported below, and
            // ComBitPosition is then left unset.
            startPos = sigToPduMapping.getStartPosition() - 8L
                    * sigInfo.m_nonUserDataAreaBytes;
            if (startPos < 0) {
                // signal lies outside user data area
                status.addStatus(ComModelTransformerOperationStatus
                        .START_POS_OF_SIGNAL_LIES_OUTSIDE_USER_DATA_AREA(sigInfo.getPath()));
            } else {
                // Only opaque signals packed most significant byte first need their offset
                // converted into the opaque form.
                if (isOpaque && sigToPduMapping.isPackingByteOrderValid()
                        && sigToPduMapping
                                .getPackingByteOrder() == ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST) {
                    /** - convert the big endian offset into an opaque offset */
                    long opaquePos = ComInfoCollectorGeneric
                            .convertSignalOffsetBigEndianToOpaque(startPos);
                    // A negative result from the conversion is reported as a missing byte
                    // alignment, and the unconverted start position is still written.
                    if (opaquePos < 0) {
                        status.addStatus(ComModelTransformerOperationStatus
                                .UINT8_N_NO_BYTE_ALIGN(sigInfo.getPath()));
                    } else {
                        startPos = opaquePos;
                    }
                }
                // Written whenever the start position is not negative, whether or not the opaque
                // conversion succeeded.
                sigInfo.m_dcTxt.var.nsAddInt("INTEGER", "ComBitPosition", startPos);
            }
        } else {
            status.addStatus(CommonModelTransformerOperationStatus
                    .COULD_NOT_SET_PARAMETER("ComBitPosition", sigInfo.getPath()));
        }
    }

    private static void exportInitValue(SignalInfo sigInfo, int metaModelVersion,
            APIOperationStatus status) {
        // The init value is read from the ISignal of the mapping; when there is none, no parameter
        // is written and nothing is reported.
        IISignal sig = sigInfo.m_sigToPduMapping.getISignal();
        Optional<IValueSpecification> optSignalInitValue = SystemModelAdaptor.getInitValue(sig);
        if (optSignalInitValue.isPresent()) {
            exportValueSpecAs(sigInfo, optSignalInitValue.get(), "ComSignalInitValue",
                    metaModelVersion, status);
        }
    }

    /**
     * Exports the Tx property.
     *
     * @param transferProperty
     *          the transfer property
     * @param comSignal
     *          the corresponding Com Signal
     */
    public static void exportTransferProperty(Optional<ComTxProp> transferProperty,
            DCtxt comSignal) {
        // Nothing is written when the property is absent; otherwise its toString value becomes the
        // enumeration value.
        transferProperty.ifPresent(tp ->
            comSignal.var.nsAddValue("ENUMERATION", "ComTransferProperty", tp.toString()));
    }

    /**
     * Checks if the signal i2pm has a data filter with an {@link ITransmissionModeDeclaration} and
     * if a corresponding transmission mode declaration is used.
     *
     * If that is the case exports the com filter parameters of the filter.
     * Multiple filters are not supported.
     *
     * @param sigPdu
     *            the I-signal I-PDU
     * @param signalCtr
     *            the signal container
     * @param sigInst
     *            the signal instance
     * @param sig2PduMappingsUsedByDataFilters
     *            the set of ISignalToIPduMappings which are used by data filters
     * @param addInstanceSuffix
     *            if true, instance suffixes are added to the instance names of error messages
     * @param status
     *            the status to hold error information
     */
    public static void exportComFilterForTxMode(IISignalIPdu sigPdu,
            DCtxt signalCtr,
            SignalInstance sigInst,
            Set<IISignalToIPduMapping> sig2PduMappingsUsedByDataFilters,
            boolean addInstanceSuffix,
            APIOperationStatus status) {
        // Without a transmission mode declaration the PDU has no conditions, so no filter is
        // exported.
        ITransmissionModeDeclaration decl = ComInfoCollector
                .getTransmissionModeDeclOfISignalIPdu(sigPdu);
        if (decl != null) {
            Set<? extends ITransmissionModeCondition> conditions = decl
                    .getTransmissionModeConditions();
            for (ITransmissionModeCondition cond : conditions) {
                IISignalToIPduMapping sigPduMap = sigInst.getISignalToIPdumapping();
                IDataFilter dataFilter = cond.getDataFilter();
                IISignalToIPduMapping condSig2PduMap = cond.getISignalInIPdu();
                // A condition applies only when it has a data filter and points at this very
                // mapping object; the test compares references, not equal content.
                if (dataFilter != null && condSig2PduMap == sigPduMap) {
                    // The first filter exported for a mapping wins; each later matching condition
                    // is reported as a multiple filter and skipped.
                    if (sig2PduMappingsUsedByDataFilters.contains(condSig2PduMap)) {
                        status.addStatus(ComModelTransformerOperationStatus
                                .MULTIPLE_COMFILTERS_FOR_SIGNAL(
                                        sigInst.getInstanceName(addInstanceSuffix)));
                        continue;
                    } else if (decl.getTransmissionModeFalseTiming() != null
                            && decl.getTransmissionModeTrueTiming() != null
                            && SystemModelAdaptor.getDataFilterType(dataFilter).orElse(null)
                            == DataFilterTypeEnum.ALWAYS) {
                        // An ALWAYS filter on a PDU with both true and false timings is reported
                        // as a warning, and the filter is still exported.
                        status.addStatus(ComModelTransformerOperationStatus
                                .TX_MODE_FALSE_WILL_NEVER_BE_EXECUTED(
                                        sigInst.getPduInstance().getInstanceName(
                                                addInstanceSuffix),
                                        sigInst.getInstanceName(addInstanceSuffix)));
                    }

                    // The ISignal is passed on so that exportComFilter can find the signal length
                    // for the full-width mask.
                    IISignal iSig = sigPduMap.getISignal();
                    exportComFilter(dataFilter, signalCtr, iSig, status);
                    /**
                     * Remember the mapping used for the ComFilter, so that a further
                     * condition for the same mapping is reported above.
                     */
                    sig2PduMappingsUsedByDataFilters.add(cond.getISignalInIPdu());
                }
            }
        }
    }

    /**
     * Exports a com filter at position signal container.
     *
     * @param dataFilter
     *            the a data filter to be exported
     * @param signalCtr
     *            the signal container
     * @param iSig
     *            the corresponding I-Signal
     * @param status
     *            the status to hold error information
     */
    public static void exportComFilter(IDataFilter dataFilter, DCtxt signalCtr,
            IISignal iSig, APIOperationStatus status) {
        // The ComFilter container is created before the algorithm is known, so it still exists
        // when the algorithm turns out to be unsupported.
        DCtxt comFilter = signalCtr.ctr.nsAddCtr("IDENTIFIABLE", "ComFilter");
        DataFilterTypeEnum dft =
                SystemModelAdaptor.getDataFilterType(dataFilter).orElse(null);
        // A null filter type stays null and finds no entry in the map, which leads to the
        // unsupported-algorithm report below.
        String dftString = null;
        if (dft != null) {
            dftString = dft.getStringValue();
        }
        String filterAlgorithm = DATA_FILTER_TYPE_MAP.get(dftString);
        ParameterTransformer pt = new ParameterTransformer(dataFilter, comFilter);
        if (filterAlgorithm != null) {
            comFilter.var.nsAddValue("ENUMERATION", "ComFilterAlgorithm", filterAlgorithm);
            // The three masked types need a mask, and a missing one is reported through
            // setBigIntParam.
            if (dft == DataFilterTypeEnum.MASKEDNEWDIFFERSMASKEDOLD
                    || dft == DataFilterTypeEnum.MASKEDNEWDIFFERSX
                    || dft == DataFilterTypeEnum.MASKEDNEWEQUALSX) {
                setBigIntParam(SystemModelAdaptor.getMask(dataFilter).orElse(null),
                        comFilter, "ComFilterMask", status);
            }

            /**
             * NEW-IS-DIFFERENT is exported as MASKED_NEW_DIFFERS_MASKED_OLD with a mask
             * covering all bits of the signal.
             */
            if ("NEW-IS-DIFFERENT".equals(dftString)) {
                Long signalLength = ComInfoCollector.getSignalLength(iSig);
                if (signalLength != null) {
                    comFilter.var.nsAddBigInt("INTEGER", "ComFilterMask",
                            BigInteger.ONE.shiftLeft(signalLength.intValue())
                                    .subtract(BigInteger.ONE));
                }
            }

            // Only the two types that compare against a fixed value need X;
            // MASKED_NEW_DIFFERS_MASKED_OLD compares with the old value instead.
            if (dft == DataFilterTypeEnum.MASKEDNEWDIFFERSX
                    || dft == DataFilterTypeEnum.MASKEDNEWEQUALSX) {
                setBigIntParam(dataFilter.getX(), comFilter, "ComFilterX", status);
            }

            // Range filters need both bounds; each missing bound is reported on its own.
            if (dft == DataFilterTypeEnum.NEWISOUTSIDE
                    || dft == DataFilterTypeEnum.NEWISWITHIN) {
                setBigIntParam(dataFilter.getMax(), comFilter, "ComFilterMax", status);
                setBigIntParam(dataFilter.getMin(), comFilter, "ComFilterMin", status);
            }
            // Offset and period are copied from the filter to the ComFilter container through the
            // ParameterTransformer bound to both.
            if (dft == DataFilterTypeEnum.ONEEVERYN) {
                pt.setIntParam("Offset", "ComFilterOffset", status);
                pt.setIntParam("Period", "ComFilterPeriod", status);
            }
        } else {
            // The report names the signal container, because that is where the empty ComFilter was
            // added.
            status.addStatus(CommonModelTransformerOperationStatus
                    .COULD_NOT_SET_PARAMETER("ComFilterAlgorithm", signalCtr.getPath()));
        }
    }

    /**
     * Writes the value when present; a null value is reported with the target container's path and
     * the parameter is left unset.
     */
    private static void setBigIntParam(BigInteger biValue,
            DCtxt targetContainer, String targetParameterName, APIOperationStatus status) {
        if (biValue != null) {
            targetContainer.var.nsAddBigInt("INTEGER", targetParameterName, biValue);
        } else {
            status.addStatus(CommonModelTransformerOperationStatus
                    .COULD_NOT_SET_PARAMETER(targetParameterName,
                            targetContainer.getPath()));
        }
    }
}
