/*
 * Maps the transfer property stored in the system model onto the constants of this enum, for plain
 * signals, group signals and signal groups. Each public lookup first checks, through fromNmPdu,
 * whether the signal's PDU mapping leads to an NM PDU, and in that case returns PENDING whatever
 * the model says. fromSig uses the model value directly. fromSigGrp checks that the non-pending
 * values of the group signals agree with the group's own value; if they don't, it adds an error to
 * the status and returns empty. fromGrpSig needs the result already computed for its signal group
 * and derives the group signal's value from it.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TransferPropertyEnum;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ComTxProp {

    PENDING(TransferPropertyEnum.PENDING),
    TRIGGERED(TransferPropertyEnum.TRIGGERED),
    TRIGGERED_ON_CHANGE(TransferPropertyEnum.TRIGGEREDONCHANGE),
    TRIGGERED_ON_CHANGE_WITHOUT_REPETITION(TransferPropertyEnum.TRIGGEREDONCHANGEWITHOUTREPETITION),
    TRIGGERED_WITHOUT_REPETITION(TransferPropertyEnum.TRIGGEREDWITHOUTREPETITION);
    
    /**
     * fromSysDescVal matches constants against this value by reference.
     */
    private final TransferPropertyEnum sysDescVal;
    
    /**
     * Covers both on-change variants, with and without repetition; an unset (null) value yields
     * false.
     */
    private static boolean isTriggeredOnChange(TransferPropertyEnum tp) {
        return tp == TransferPropertyEnum.TRIGGEREDONCHANGE ||
               tp == TransferPropertyEnum.TRIGGEREDONCHANGEWITHOUTREPETITION;
    }
	
    private ComTxProp(TransferPropertyEnum sysDescVal) {
        this.sysDescVal = sysDescVal;
    }
    
    /**
     * Searches the constants in order; a null input, or a model value that no constant carries,
     * yields empty.
     */
    private static Optional<ComTxProp> fromSysDescVal(TransferPropertyEnum sysDescVal) {
        return Stream.of(values())
                .filter(v -> v.sysDescVal == sysDescVal)
                .findFirst();
    }
    
    /**
     * The public lookups call this first, so an NM PDU mapping overrides any transfer property set
     * in the model.
     */
    private static Optional<ComTxProp> fromNmPdu(SignalInstance sigInst) {
        return SystemModelAdaptor.getNmPdu(sigInst.getISignalToIPdumapping()) != null ?
            Optional.of(PENDING) : Optional.empty();
    }
    
    private static TransferPropertyEnum getSysDescTxProp(SignalInstance sigInst) {
        // null in case the transfer property is not set in the system model
        return SystemModelAdaptor.getTransferProperty(sigInst.getISignalToIPdumapping()).orElse(null);     
    }
	
    /**
     * Example: a signal in an ordinary PDU with TRIGGERED in the model yields TRIGGERED; the same
     * signal with no value set yields empty.
     */
    public static Optional<ComTxProp> fromSig(SignalInstance sigInst) {
        Optional<ComTxProp> ret = fromNmPdu(sigInst);
        if (!ret.isPresent()) {
            ret = fromSysDescVal(getSysDescTxProp(sigInst));
        }
        return ret;
    }

    /**
     * Unset and PENDING values are ignored when deciding whether the group signals agree.
     */
    private static final Predicate<TransferPropertyEnum> TP_VALID_NON_PENDING =
            tp -> tp != null && tp != TransferPropertyEnum.PENDING;
	
    public static Optional<ComTxProp> fromGrpSig(SignalInstance groupSigInst,
                                                 Optional<ComTxProp> tpOfSigGrp,
                                                 Set<SignalInstance> allGrpSignalInsts) {
        // Stays empty unless the group signal is not in an NM PDU and its signal group resolved to
        // one of the on-change variants. If no member of the group has a set non-pending value,
        // the result is TRIGGERED_ON_CHANGE. Otherwise the member's own value decides: an
        // on-change variant gives TRIGGERED_ON_CHANGE, anything else gives PENDING. Example: group
        // TRIGGERED_ON_CHANGE, members {PENDING, TRIGGERED}, this member TRIGGERED gives PENDING.
        Optional<ComTxProp> ret = Optional.empty();
        if (!fromNmPdu(groupSigInst).isPresent() &&
            tpOfSigGrp.isPresent() &&
            isTriggeredOnChange(tpOfSigGrp.get().sysDescVal)) {
            if (getDistinctSysDescTxPropsValsOfSigInsts(allGrpSignalInsts)
                .filter(TP_VALID_NON_PENDING)
                .count() == 0) {
                ret = Optional.of(TRIGGERED_ON_CHANGE);
            } else {
                ret = isTriggeredOnChange(getSysDescTxProp(groupSigInst))
                    ? Optional.of(TRIGGERED_ON_CHANGE)
                    : Optional.of(PENDING);
            }
        }
        return ret;
    }
    
    private static Stream<TransferPropertyEnum> getDistinctSysDescTxPropsValsOfSigInsts(
            Set<SignalInstance> groupSignalInstances) {
        // distinct() collapses repeated values, so many members with the same value count once in
        // fromSigGrp's size check; all unset members become one null entry.
        return groupSignalInstances.stream()
                .map(gsi -> getSysDescTxProp(gsi))
                .distinct();
    }
	
    public static Optional<ComTxProp> fromSigGrp(SignalInstance sigGroupInst,
                                                 Set<SignalInstance> groupSignalInstances,
                                                 APIOperationStatus status) {
        // NM PDU mappings return PENDING at once, so for them the consistency checks never run and
        // nothing is added to status.
        Optional<ComTxProp> ret = fromNmPdu(sigGroupInst);
        
        if (!ret.isPresent()) {
            ret = fromSigGrp(
                    getSysDescTxProp(sigGroupInst),
                    getDistinctSysDescTxPropsValsOfSigInsts(groupSignalInstances),
                    status,
                    sigGroupInst.getMangledName());
        }
        return ret;
    }
	
    public static Optional<ComTxProp> fromSigGrp(TransferPropertyEnum tpOfSigGrp,
                                                 Stream<TransferPropertyEnum> groupSignalTransferProperties,
                                                 APIOperationStatus status,
                                                 String sigGrpName) {
        // The first overload passes distinct values. Example: group unset, members {TRIGGERED,
        // PENDING, null} gives TRIGGERED. Group TRIGGERED_ON_CHANGE, members {TRIGGERED} adds an
        // inconsistency error and gives empty.
        List<TransferPropertyEnum> validNonPendingTpsOfGrpSigs = groupSignalTransferProperties
                .filter(TP_VALID_NON_PENDING)
                .collect(Collectors.toList());
        if (validNonPendingTpsOfGrpSigs.size() > 1) {
            status.addStatus(ComModelTransformerOperationStatus.UNSUPPORTED_TRANSFER_PROPERTIES_ERROR(
                    validNonPendingTpsOfGrpSigs.toString(),
                    sigGrpName,
                    TransferPropertyEnum.PENDING.toString()));
        } else if ((validNonPendingTpsOfGrpSigs.size() == 1) &&
                    (validNonPendingTpsOfGrpSigs.iterator().next() != tpOfSigGrp) &&
                    (tpOfSigGrp != null)) {
            status.addStatus(ComModelTransformerOperationStatus.TRANSFER_PROPERTIES_INCONSISTENT_ERROR(
                    sigGrpName,
                    tpOfSigGrp.toString(),
                    validNonPendingTpsOfGrpSigs.toString()));
        } else {
            if (tpOfSigGrp == null) {
                // transfer property of the group not set: derive it from the group signals, PENDING if none
                return validNonPendingTpsOfGrpSigs.isEmpty() ?
                        Optional.of(PENDING) : fromSysDescVal(validNonPendingTpsOfGrpSigs.iterator().next());                     
            } else {
                // A set group value also wins when every member is PENDING or unset.
                return fromSysDescVal(tpOfSigGrp);
            }            
        }
        return Optional.empty();
    }

}
