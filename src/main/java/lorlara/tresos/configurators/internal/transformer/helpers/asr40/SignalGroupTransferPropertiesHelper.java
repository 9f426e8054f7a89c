package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TransferPropertyEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SignalGroupTransferPropertiesHelper {

    private static final List<TransferPropertyEnum> ON_CHANGE_TRANSFER_PROPERTIES = Arrays.asList(TransferPropertyEnum.TRIGGEREDONCHANGE,
            TransferPropertyEnum.TRIGGEREDONCHANGEWITHOUTREPETITION);

    public static class SignalGroupAndGroupSignalTransferProperties {
        public final TransferPropertyEnum signalGroupTransferProperty;
        public final boolean exportGroupSignalTransferProps;

        public SignalGroupAndGroupSignalTransferProperties(TransferPropertyEnum signalGroupTransferProperty, boolean exportGroupSignalTransferProps) {
            this.signalGroupTransferProperty = signalGroupTransferProperty;
            this.exportGroupSignalTransferProps = exportGroupSignalTransferProps;
        }
    }

    public enum Status {
        OK,
        INCONSISTENT_GROUP_SIGNALS,
        INCONSISTENT_SIGNAL_GROUP
    }

    /**
     * Determines the signal group transfer property and the group signals transfer properties.
     * There are following cases:
     * - The group signals have exactly one non-PENDING Transfer Property and the signal group has no or the same Transfer Property.
     *   This Transfer Property is used for the signal group; the group signal Transfer Properties are exported if it is an on CHANGE one.
     * - The group signals have exactly one non-PENDING Transfer Property and the signal group has a different one.
     *   In this case it is an error and we report INCONSISTENT_SIGNAL_GROUP
     * - The group signals have only PENDING or no Transfer Properties and the signal group has an on CHANGE Transfer Property.
     *   In this case it is an error and we report INCONSISTENT_SIGNAL_GROUP
     * - The group signals have only PENDING or no Transfer Properties otherwise.
     *   The Transfer Property of the signal group, or PENDING if it has none, is used.
     * - The group signals have more than one different non-PENDING Transfer Property.
     *   In this case it is an error and we report INCONSISTENT_GROUP_SIGNALS
     * @param sigGrpInstance the signal group instance.
     * @param groupSignalInstances set of the group signals.
     * @return status and optional signal group and group signal transfer properties
     */
    public static Pair<Status, Optional<SignalGroupAndGroupSignalTransferProperties>> getTransferPropertiesOrError(SignalInstance sigGrpInstance, Set<SignalInstance> groupSignalInstances) {

        Pair<Status, Optional<TransferPropertyEnum>> signalGroupTransferPropertyAndStatus = getSignalGroupTransferPropertyOrError(sigGrpInstance, groupSignalInstances);
        Status status = signalGroupTransferPropertyAndStatus.getFirst();
        if (status != Status.OK) {
            return new Pair<>(status, Optional.empty());
        }

        TransferPropertyEnum groupSignalTransferProps = signalGroupTransferPropertyAndStatus.getLast().get();
        boolean exportGroupSignalTransferProps = ON_CHANGE_TRANSFER_PROPERTIES.contains(groupSignalTransferProps);
        return new Pair<>(status, Optional.of(new SignalGroupAndGroupSignalTransferProperties(groupSignalTransferProps, exportGroupSignalTransferProps)));
    }

    private static Pair<Status, Optional<TransferPropertyEnum>> getSignalGroupTransferPropertyOrError(SignalInstance sigGrpInstance, Set<SignalInstance> groupSignalInstances) {
        TransferPropertyEnum sigGroupTransferProperty = getTransferPropertyOfSignalGroup(sigGrpInstance);
        Set<TransferPropertyEnum> groupSignalTransferProperties = getTransferPropertyEnumSet(groupSignalInstances);
        return getSignalGroupTransferPropertyOrError(sigGroupTransferProperty, groupSignalTransferProperties);
    }

    /**
     * Determines the signal group transfer property from the signal group and group signal transfer properties.
     * See {@link SignalGroupTransferPropertiesHelper#getTransferPropertiesOrError(SignalInstance, Set)}
     *
     * @param sigGroupTransferProperty the signal group transfer property.
     * @param groupSignalTransferProperties set of the group signals transfer properties.
     * @return status and optional signal group transfer property
     */
    public static Pair<Status, Optional<TransferPropertyEnum>> getSignalGroupTransferPropertyOrError(TransferPropertyEnum sigGroupTransferProperty, Set<TransferPropertyEnum> groupSignalTransferProperties) {
        Optional<TransferPropertyEnum> ret = Optional.empty();
        Status status = Status.OK;
        Set<TransferPropertyEnum> nonPendingGroupSignalTransferProperties = getNonPendingGroupSignalTransferProperties(groupSignalTransferProperties);
        if (nonPendingGroupSignalTransferProperties.size() == 1) {
            TransferPropertyEnum grpSigNonPendingTransferProperty = nonPendingGroupSignalTransferProperties.iterator().next();
            boolean isConsistent = (sigGroupTransferProperty == null) || sigGroupTransferProperty.equals(grpSigNonPendingTransferProperty);
            if (isConsistent) {
                ret = Optional.of(grpSigNonPendingTransferProperty);
            } else {
                status = Status.INCONSISTENT_SIGNAL_GROUP;
            }
        } else if (nonPendingGroupSignalTransferProperties.isEmpty()) {
            if (ON_CHANGE_TRANSFER_PROPERTIES.contains(sigGroupTransferProperty)) {
                status = Status.INCONSISTENT_SIGNAL_GROUP;
            } else {
                ret = Optional.of((sigGroupTransferProperty != null) ? sigGroupTransferProperty : TransferPropertyEnum.PENDING);
            }
        } else {//size > 1
            status = Status.INCONSISTENT_GROUP_SIGNALS;
        }
        return new Pair<>(status, ret);
    }

    private static Set<TransferPropertyEnum> getNonPendingGroupSignalTransferProperties(Set<TransferPropertyEnum> groupSignalTransferPropEnumSet) {
        return groupSignalTransferPropEnumSet.stream().filter(tpEnum -> !tpEnum.equals(TransferPropertyEnum.PENDING)).collect(Collectors.toSet());
    }

    public static TransferPropertyEnum getTransferPropertyOfSignalGroup(SignalInstance sigGrpInstance) {
        return SystemModelAdaptor.getTransferProperty(sigGrpInstance.getISignalToIPdumapping()).orElse(null);
    }

    public static Set<TransferPropertyEnum> getTransferPropertyEnumSet(Set<SignalInstance> signalInstances) {
        return signalInstances.stream().map(sigInst -> sigInst.getISignalToIPdumapping()).map(s2p -> SystemModelAdaptor.getTransferProperty(s2p).orElse(null))
                .filter(tp -> tp != null).collect(Collectors.toSet());
    }

}
