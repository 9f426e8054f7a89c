/*
 * Derives communication data for one ECU from a system model. It maps signals, signal groups and
 * PDUs to the ECU's ports by direction, and turns array init values into byte lists, either from
 * literals or by rule-based filling. It also expands nested PDU groups, pairs group signal
 * instances with their signal group instances, chooses a NORMAL or TP type for each PDU instance,
 * and selects the PDU instances to import. All members are static and keep no state between calls.
 * The recursive helpers take a visited set from their caller to stop cycles. The map built by
 * getGroupSignalInstances is the input that getGroupSignalInstancesOfSignalGroupInstance expects.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.LdComPduInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ComInfoCollectorGeneric;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.types.Numerical;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IApplicationRuleBasedValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IArrayValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IConstantReference;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IConstantSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.INumericalValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IRuleBasedValueCont;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IRuleBasedValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ComInfoCollector {

    /**
     * Default result of getComSignalPduType, used when no TP condition matches.
     */
    public static final String COM_PDU_TYPE_NORMAL = "NORMAL";

    /**
     * Result of getComSignalPduType for SDU and TP-routed PDU instances; it is also compared with
     * the API type read from an Ethernet PDU triggering.
     */
    public static final String COM_PDU_TYPE_TP = "TP";

    private static final String FILL_UNTIL_END = "FILL_UNTIL_END";

    private static final String FILL_UNTIL_MAX_SIZE = "FILL_UNTIL_MAX_SIZE";

    /**
     * Only these two rule names can be resolved for rule-based init values; any other rule leaves
     * the value unresolved, so an empty Optional is returned.
     */
    private static final List<String> ALLOWED_RULES = Arrays.asList(FILL_UNTIL_END, FILL_UNTIL_MAX_SIZE);

    /**
     * Inclusive bounds for rule arguments; getValidArgs rejects the whole argument list if even
     * one value falls outside 0..255.
     */
    private static final BigDecimal MIN_ARG_VAL = BigDecimal.valueOf(0x00);
    private static final BigDecimal MAX_ARG_VAL = BigDecimal.valueOf(0xFF);

    /**
     * Translated once when the class loads and used by getSignalLength as the fallback path when
     * the signal has no valid length.
     */
    private static final String TRESOS_SIGNAL_LENGTH_SDG_PATH = SystemModelAdaptor
            .translateASRPathToStudioCustomAttrPath("cme:ISignalExtension/cme:length");

    /**
     * 
     * @param pdu
     *            may be <code>null</code>
     * @param sigToPduMapping
     *            may be <code>null</code>
     * @return <code>null</code> if either {@code pdu} or {@code sigToPduMapping} were {@code null}
     */
    public static String getSysTPathToIPduMapping(IPdu pdu, IISignalToIPduMapping sigToPduMapping) {
        // Stays null unless both arguments are non-null.
        String path = null;

        if (pdu != null && sigToPduMapping != null) {
            // Joins the reference prefix, the PDU's package path, the PDU short name and the
            // mapping short name with "/" as separators.
            path = SystemModelAdaptor.getRefPathPrefix() + Collector.getARPackagePath(pdu.getARPackage()) + "/"
                    + pdu.getShortName() + "/" + sigToPduMapping.getShortName();
        }

        return path;
    }

    public static LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> getSignalPortMap(
            IEcuInstance ecu, ISystem sys) {
        // A repeated key replaces the value but keeps the key's first insertion position, so the
        // last matching port wins and the order of first appearance is kept.
        LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> ret = new LinkedHashMap<>();

        // Copied into a set so the contains check inside the nested loop is a hash lookup rather
        // than a scan of a collection.
        LinkedHashSet<ICommConnectorPort> ccCommConnPorts = new LinkedHashSet<>(
                Collector.getCommConnectorPortsOfECUInstance(ecu));

        // Get all signal triggerings for an ECU instance
        Collection<IISignalTriggering> signalTriggerings = Collector.getISignalTriggeringsOfECUInstance(ecu, sys);
        for (IISignalTriggering st : signalTriggerings) {
            // Prefers the ISignal when it is valid and otherwise uses the signal group; a
            // triggering that yields neither is skipped.
            IIdentifiable o = st.isISignalValid() ? st.getISignal() : st.getISignalGroup();
            if (o != null) {
                for (IISignalPort sp : st.getISignalPorts()) {
                    // Keeps only ports that belong to this ECU's connector ports, because a
                    // triggering may list ports of other ECUs.
                    if (ccCommConnPorts.contains(sp)) {
                        ret.put(new Pair<IIdentifiable, CommunicationDirectionType>(o, sp.getCommunicationDirection()),
                                sp);
                    }
                }
            }
        }

        return ret;
    }

    public static LinkedHashMap<Pair<IPdu, CommunicationDirectionType>, IIPduPort> getIPduPortMap(IEcuInstance ecu,
            ISystem sys) {

        // Built the same way as getSignalPortMap, keyed by PDU and direction; when two ports share
        // a key, the later port overwrites the earlier one.
        LinkedHashMap<Pair<IPdu, CommunicationDirectionType>, IIPduPort> ret = new LinkedHashMap<>();

        LinkedHashSet<ICommConnectorPort> ccCommConnPorts = new LinkedHashSet<>(
                Collector.getCommConnectorPortsOfECUInstance(ecu));

        // Get all pdu triggerings for an ECU instance
        Collection<IPduTriggering> pduTriggerings = Collector.getIPduTriggeringsOfECUInstance(ecu, sys);
        for (IPduTriggering pt : pduTriggerings) {
            for (IIPduPort pp : pt.getIPduPorts()) {
                if (ccCommConnPorts.contains(pp)) {
                    ret.put(new Pair<IPdu, CommunicationDirectionType>(pt.getIPdu(), pp.getCommunicationDirection()),
                            pp);
                }
            }
        }

        return ret;
    }

    public static ITransmissionModeDeclaration getTransmissionModeDeclOfISignalIPdu(IISignalIPdu sigPdu) {
        // Stays null when the PDU has no timing specification.
        ITransmissionModeDeclaration ret = null;

        Optional<IIPduTiming> optPduTiming = SystemModelAdaptor.getIPduTimingSpecification(sigPdu);
        if (optPduTiming.isPresent()) {
            ret = optPduTiming.get().getTransmissionModeDeclaration();
        }

        return ret;
    }

    public static Optional<BigInteger> convertByteArrayToLong(IArrayValueSpecification arraySpec) {
        Optional<BigInteger> ret = Optional.empty();
        // Rule-based specs give an empty result here, because no signal length is available for
        // filling.
        Optional<List<Integer>> optByteVals = isRuleBasedArrayValueSpec(arraySpec) ? Optional.empty()
                : getByteArrayFromArrayValueSpec(arraySpec);

        if (optByteVals.isPresent()) {
            List<Integer> byteVals = optByteVals.get();
            // Big-endian accumulation: each value shifts the total left by one byte before it is
            // added. For example, [1, 2, 3] gives 1, then 258, then 66051. An array with no
            // elements resolves to an empty list, so the result is zero.
            BigInteger tmp = BigInteger.ZERO;

            for (Integer i : byteVals) {
                tmp = tmp.shiftLeft(8);
                tmp = tmp.add(BigInteger.valueOf(i));
            }
            ret = Optional.of(tmp);
        }
        return ret;
    }

    /**
     * Gets the byte values from an array value specification as a single string which seperates the byte values with a single space.
     * Will return an empty {@link Optional} if not all bytes values could be resolved correct form the array spec. This may happen
     * for example if the value specification could not be resolved completely to integer literals.
     * 
     * @param arraySpec
     *            Must not be <code>null</code>.
     * @param signalByteLength
     *            Only required for ValueSpecifications which use a rule to resolve to a value. This must be the signal length as
     *            defined in the
     *            SystemTemplate.
     * @return Optional.empty() - if not all values could be resolved correctly.<br>
     *         else - space separated byte values as string.
     */
    public static Optional<String> convertByteArrayToSpaceSeparatedByteString(IArrayValueSpecification arraySpec,
            long signalByteLength) {
        Optional<String> ret = Optional.empty();
        // signalByteLength is used only on the rule-based path and is ignored for literal arrays.
        Optional<List<Integer>> optIntVals = isRuleBasedArrayValueSpec(arraySpec)
                ? getByteArrayFromRuleBasedValSpec(arraySpec, signalByteLength)
                : getByteArrayFromArrayValueSpec(arraySpec);

        if (optIntVals.isPresent()) {
            // Formatting is left to the generic helper; an empty Optional is returned as is when
            // resolving fails.
            ret = Optional.of(ComInfoCollectorGeneric.makeInitString(optIntVals.get(), false));
        }

        return ret;
    }

    /**
     * True only for exactly one element that is rule-based, so an empty array counts as literal.
     */
    public static boolean isRuleBasedArrayValueSpec(IArrayValueSpecification arrayValueSpec) {
        // Assumption: If at least one ValueSpecification is ApplicationRuleBasedValueSpecification, then each
        // ValueSpecification is of this type
        return arrayValueSpec.getElements().size() == 1
                && arrayValueSpec.getElements().iterator()
                        .next() instanceof IApplicationRuleBasedValueSpecification;
    }

    /**
     * Precondition: isRuleBasedArrayValueSpec returned true, otherwise the cast on the first
     * element fails. Resolves the rule arguments as bytes and pads them to the fill length with
     * the last argument.
     */
    private static Optional<List<Integer>> getByteArrayFromRuleBasedValSpec(
            IArrayValueSpecification arrayValueSpec, long signalByteLength) {
        Optional<List<Integer>> ret = Optional.empty();
        IApplicationRuleBasedValueSpecification ruleBasedValSpec = (IApplicationRuleBasedValueSpecification) arrayValueSpec
                .getElements().iterator().next();
        IRuleBasedValueCont ruleBasedValueCont = ruleBasedValSpec.getSwValueCont();
        // Either a missing value container or a missing rule-based value gives an empty result.
        IRuleBasedValueSpecification rbValSpec = ruleBasedValueCont != null ? ruleBasedValueCont.getRuleBasedValues()
                : null;

        if (rbValSpec != null) {
            List<Integer> validArgs = getValidArgs(SystemModelAdaptor.getVs(rbValSpec));
            String rule = rbValSpec.getRule();

            // getValidArgs returns an empty list when any argument is out of range, so the size
            // check also rejects specs that contain invalid bytes.
            if (ALLOWED_RULES.contains(rule) && validArgs.size() > 0) {
                Optional<Long> optFillByteLength = getFillByteLength(rule, signalByteLength, rbValSpec);

                // A fill length shorter than the argument list gives no result. It is never
                // truncated, and an equal length returns the arguments unchanged.
                if (optFillByteLength.isPresent() && optFillByteLength.get() >= validArgs.size()) {
                    List<Integer> retVals = new ArrayList<>(validArgs);
                    // fill up use last provided argument
                    Integer fillByte = validArgs.get(validArgs.size() - 1);

                    // Example: arguments [1, 255] with FILL_UNTIL_END and a signal length of 4
                    // give [1, 255, 255, 255].
                    while (optFillByteLength.get() > retVals.size()) {
                        retVals.add(fillByte);
                    }

                    ret = Optional.of(retVals);
                }

            }

        }
        return ret;
    }

    /**
     * Reached only with a rule from ALLOWED_RULES, so any rule other than FILL_UNTIL_END is
     * treated as FILL_UNTIL_MAX_SIZE.
     */
    private static Optional<Long> getFillByteLength(String rule, long signalByteLength,
            IRuleBasedValueSpecification rbValSpec) {

        Optional<Long> ret = Optional.empty();

        if (FILL_UNTIL_END.equals(rule)) {
            ret = Optional.of(signalByteLength);
        } else {
            // FILL_UNTIL_MAX_SIZE
            if (rbValSpec.isMaxSizeToFillValid()) {
                // Without a valid max size the result stays empty, and the caller then gives up on
                // the whole value.
                ret = Optional.of(rbValSpec.getMaxSizeToFill());
            }
        }

        return ret;
    }

    /**
     * All-or-nothing: values outside 0..255 are filtered out, and any loss of elements makes the
     * result an empty, immutable list. An empty input also gives an empty list.
     */
    private static List<Integer> getValidArgs(List<? extends Numerical> vs) {
        List<Integer> ret = Collections.emptyList();
        List<Integer> tmp = vs.stream()
                .map(n -> n.bigDecimalValue())
                .filter(bd -> bd.compareTo(MAX_ARG_VAL) <= 0 && bd.compareTo(MIN_ARG_VAL) >= 0)
                .map(bd -> (int) bd.longValue())
                .collect(Collectors.toList());

        if (tmp.size() == vs.size()) {
            ret = tmp;
        }

        return ret;

    }

    /**
     * Resolves each element through constant references. The first element whose leaf is not
     * numerical, is null or has no value stops the loop, and the result is then empty.
     */
    private static Optional<List<Integer>> getByteArrayFromArrayValueSpec(IArrayValueSpecification arraySpec) {
        LinkedList<Integer> ret = new LinkedList<>();

        for (IValueSpecification valSpecOfArr : arraySpec.getElements()) {
            // Each element gets its own visited set, so the same constant may be used by several
            // elements; only a cycle within one element's chain is rejected.
            IValueSpecification leafValSpecOfArray = getLeafValSpecOfValSpec(valSpecOfArr, new LinkedHashSet<>());

            // A null leaf from a missing or cyclic constant also fails this instanceof check and
            // ends the resolution.
            if (!(leafValSpecOfArray instanceof INumericalValueSpecification)) {
                ret = null;
                break;
            }
            INumericalValueSpecification intLitOfArr = (INumericalValueSpecification) leafValSpecOfArray;
            Integer value = SystemModelAdaptor.getValue(intLitOfArr);

            if (value == null) {
                ret = null;
                break;
            }
            ret.add(value);
        }

        return Optional.ofNullable(ret);
    }

    /**
     * 
     * @param valSpec
     * @param visistedConstantSpecs
     * @return <code>null</code> or a {@link IValueSpecification} that is guaranteed to not be a {@link IConstantReference}
     */
    public static IValueSpecification getLeafValSpecOfValSpec(IValueSpecification valSpec,
            LinkedHashSet<IConstantSpecification> visistedConstantSpecs) {
        // Follows a chain of constant references recursively until it reaches a value that is not
        // a reference. It returns null when a constant is missing or was already visited in this
        // chain. For example, A referring to B and B referring back to A ends at the second visit
        // to A with null.
        IValueSpecification leafValSpec = null;

        if (valSpec instanceof IConstantReference) {
            IConstantReference constRef = (IConstantReference) valSpec;
            IConstantSpecification constSpec = constRef.getConstant();

            if (constSpec != null && !visistedConstantSpecs.contains(constSpec)) {
                // Marked before recursing so that a reference back to this constant anywhere
                // deeper in the chain ends the recursion.
                visistedConstantSpecs.add(constSpec);
                leafValSpec = getLeafValSpecOfValSpec(constSpec.getValueSpec(), visistedConstantSpecs);
            }
        } else {
            leafValSpec = valSpec;
        }

        return leafValSpec;
    }

    public static Set<IISignalIPduGroup> getPduGroupsOfPduGroup(IISignalIPduGroup grp) {
        // Starts with a fresh processed set so that separate calls do not affect each other.
        return getPduGroupsOfPduGroup(grp, new LinkedHashSet<>());
    }

    /**
     * Depth-first in insertion order, with each group before the groups it contains. A group that
     * is already processed contributes nothing, so a cycle or a shared subgroup appears only once.
     */
    private static Set<IISignalIPduGroup> getPduGroupsOfPduGroup(IISignalIPduGroup grp,
            LinkedHashSet<IISignalIPduGroup> processed) {
        LinkedHashSet<IISignalIPduGroup> ret = new LinkedHashSet<>();

        if (!processed.contains(grp)) {
            ret.add(grp);

            processed.add(grp);

            for (IISignalIPduGroup pduGrp : grp.getContainedISignalIPduGroups()) {
                ret.addAll(getPduGroupsOfPduGroup(pduGrp, processed));
            }

        }

        return ret;
    }

    public static Set<? extends ISystemSignal> getSysGrpSigsForSigGrpSigInst(SignalInstance sigGrpInst) {
        Set<? extends ISystemSignal> ret = Collections.emptySet();

        // Precondition: the mapping refers to a signal group; this method is called only for
        // instances that passed that test in getGroupSignalInstances.
        ISystemSignalGroup sysSigGrp = sigGrpInst.getISignalToIPdumapping().getISignalGroup().getSystemSignalGroup();
        if (sysSigGrp != null) {
            // An immutable empty set is returned when the group has no system signal group.
            ret = sysSigGrp.getSystemSignals();
        }
        return ret;
    }

    /***
     * Returns group signal signal instances mapped to their corresponding signal group instance.
     * 
     * @param sigInsts
     * @return LinkedHashMap with group signal instances as keys and their corresponding signal group instances as values.
     */
    public static Map<SignalInstance, SignalInstance> getGroupSignalInstances(Collection<SignalInstance> sigInsts) {
        Map<SignalInstance, SignalInstance> ret = new LinkedHashMap<>();
        // getFirst holds instances whose mapping has a signal group, and getLast holds all other
        // instances, which are the candidates for group signals.
        Pair<Collection<SignalInstance>, Collection<SignalInstance>> tmp = AbstractInstanceFilter.split(
                new AbstractInstanceFilter<SignalInstance>() {
                    @Override
                    public boolean retainInst(SignalInstance inst) {
                        return inst.getISignalToIPdumapping().getISignalGroup() != null;
                    }
                },
                sigInsts);

        for (SignalInstance sigGrpInst : tmp.getFirst()) {
            Set<? extends IISignal> igrpSigs = sigGrpInst.getISignalToIPdumapping().getISignalGroup().getISignals();

            // Group signals are matched by ISignal when the group lists them; when the list is
            // empty, matching falls back to the system signals of the group's system signal group.
            if (!igrpSigs.isEmpty()) {
                for (SignalInstance otherSigInst : tmp.getLast()) {
                    IISignal iSig = otherSigInst.getISignalToIPdumapping().getISignal();

                    if (igrpSigs.contains(iSig)) {
                        // If more than one group claims the same signal instance, the group
                        // processed last replaces the earlier one.
                        ret.put(otherSigInst, sigGrpInst);
                    }
                }
            } else {
                // Handle blacklisted group signals: Get sys sigs
                Set<? extends ISystemSignal> sysGrpSigs = getSysGrpSigsForSigGrpSigInst(sigGrpInst);
                for (SignalInstance otherSigInst : tmp.getLast()) {
                    // Assumes that every instance which is not a group has a mapped ISignal.
                    ISystemSignal sysSig = otherSigInst.getISignalToIPdumapping().getISignal().getSystemSignal();
                    if (sysGrpSigs.contains(sysSig)) {
                        ret.put(otherSigInst, sigGrpInst);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Gets group signal instances for a certain signal group instance.
     * 
     * @param sigGroupInst
     *            The signal group instance to look for.
     * @param groupSigInstToSigGroupInst
     *            Must not be <code>null</code>.
     * @return All group signal instances for a certain signal group instance.
     */
    public static Set<SignalInstance> getGroupSignalInstancesOfSignalGroupInstance(SignalInstance sigGroupInst,
            Map<SignalInstance, SignalInstance> groupSigInstToSigGroupInst) {

        // Scans every entry, so each call costs time linear in the map size.
        Set<SignalInstance> ret = new LinkedHashSet<>();
        for (SignalInstance grpSigInst : groupSigInstToSigGroupInst
                .keySet()) {

            // Compares by identity, so sigGroupInst must be the same object that is stored as a
            // value, such as an instance from the collection given to getGroupSignalInstances.
            if (groupSigInstToSigGroupInst.get(grpSigInst) == sigGroupInst) {
                ret.add(grpSigInst);
            }
        }
        return ret;
    }

    /**
     * Priority: SDU instances and Ethernet TP instances are TP. Next, on an Ethernet channel, the
     * API type of the PDU triggering decides. Everything else, including an Ethernet PDU without a
     * triggering, is NORMAL.
     */
    public static String getComSignalPduType(AbstractPduInstance pduInst, EthernetTpAPIHelper ethTpAPIHelper) {
        String ret = COM_PDU_TYPE_NORMAL;

        if (pduInst instanceof SduInstance || ethTpAPIHelper.isEthTpPduInstance(pduInst)) {
            ret = COM_PDU_TYPE_TP;
        } else if (pduInst.getPhysicalChannel() instanceof IEthernetPhysicalChannel) {
            IPhysicalChannel ch = pduInst.getPhysicalChannel();
            IPduTriggering pt = GenericCollector.getPduTriggeringForPduOnChannel(pduInst.getPdu(), ch);

            if (pt != null) {
                ret = COM_PDU_TYPE_TP.equals(SystemModelAdaptor.getPduAPIType(pt)) ? COM_PDU_TYPE_TP
                        : COM_PDU_TYPE_NORMAL;
            }

        }

        return ret;
    }

    public static Long getSignalLength(IISignal sig) {
        // Prefers the modeled length and otherwise reads the custom attribute; null is passed as
        // its default, so a null result is possible and callers must check for it.
        return sig.isLengthValid() ? Long.valueOf(sig.getLength())
                // maybe it is a customized attribute
                : SystemModelAdaptor.getCustomParameterValueAsLong(sig, TRESOS_SIGNAL_LENGTH_SDG_PATH, null);
    }

    /**
     * Keeps the PDU instances that the LdCom filter does not retain, each with its signal
     * instances, in the collector's order.
     */
    public static LinkedHashMap<AbstractPduInstance, List<SignalInstance>> getComPduInstances(
            ComDataTypeHelper.ISwDataDefPropsHelper swDataDefPropsHelper,
            LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> signalPortMap,
            IEcuInstance ecu, ISystem sys, PncHelper pncHelper,
            boolean prjContainsModuleOfTypeLdCom,
            DatagramInstanceCollector dic, APIOperationStatus status) {

        LinkedHashMap<AbstractPduInstance, List<SignalInstance>> ret = new LinkedHashMap<>();

        LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allEcuPduInstances = dic.getAllSignalPduInstances();
        Collection<AbstractPduInstance> comPduInstances = AbstractInstanceFilter.split(
                new LdComPduInstanceFilter(prjContainsModuleOfTypeLdCom, swDataDefPropsHelper, signalPortMap, ecu, sys),
                allEcuPduInstances.keySet()).getLast();
        for (AbstractPduInstance comPduInstance : comPduInstances) {
            // Not null, because comPduInstances comes from the keys of this same map.
            List<SignalInstance> signalInstsOfPduInst = allEcuPduInstances.get(comPduInstance);
            // A PDU without signals is still kept when the partial networking helper reports that
            // it needs a contained signal.
            if (!signalInstsOfPduInst.isEmpty()
                    || pncHelper.isNmUserDataPDURequiringContainedIraSignal(comPduInstance)) {
                // Fan-out destinations and requestable lower-layer instances are dropped silently,
                // without a status entry.
                if (!dic.getPduRUpperLayerTxFanoutInfo().isPduRULTxFanoutDestInstance(comPduInstance)
                        && !J1939Helper.isComRequestableLowerLayerInstance(comPduInstance)) {
                    ret.put(comPduInstance, signalInstsOfPduInst);
                }
            } else {
                IPdu pdu = comPduInstance.getPdu();
                // Only signal PDUs that are dropped for having no signals get a status entry
                // naming the qualified PDU.
                if (pdu instanceof IISignalIPdu) {
                    status.addStatus(ComModelTransformerOperationStatus
                            .DID_NOT_IMPORT_PDU(Collector.getQualifiedName(pdu, pdu.getARPackage())));
                }
            }
        }

        return ret;
    }

}
