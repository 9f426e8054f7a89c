/*
 * Builds signal instances for a collection of PDU instances on one channel. Each PDU instance
 * backed by an I-signal I-PDU, or of NM user-data kind, has its signal-to-PDU mappings walked. A
 * mapping is kept when the PDU instance sends, or when the mapped signal or signal group is in the
 * channel's received set. Mappings naming neither are reported through the status. Each kept
 * signal-group instance with no group-signal instance among the results is then expanded into
 * instances for its member signals found in the same PDU. Results go into LinkedHashSets, so
 * iteration follows creation order.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComInfoCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SignalInstanceCollector {

    /**
     * Returns the union of the per-PDU results, in the order of the input PDU instances. Other
     * kinds, container PDU instances included, add nothing, and an empty input gives an empty set.
     */
    public static Collection<SignalInstance> createSignalInstancesOfPduInstances(Collection<AbstractPduInstance> pduInstances,
            Set<IIdentifiable> rxSignalsOfChn, INameMangler nameMangler,
            APIOperationStatus status) {
        Collection<SignalInstance> signalInstances = new LinkedHashSet<SignalInstance>();

        for (AbstractPduInstance pduInstance : pduInstances) {
            IPdu pdu = pduInstance.getPdu();
            // NM user-data instances are recognised by the instance type, not the PDU type,
            // matching the branch order in createSignalInstancesOfPdu.
            if ((pdu instanceof IISignalIPdu)
                    || (pduInstance instanceof NmUserDataPduInstance)) {
                signalInstances.addAll(createSignalInstancesOfPdu(pduInstance, nameMangler, status, rxSignalsOfChn));
            } else if (pduInstance instanceof AbstractContainerPduInstance) {
                // container PDUs contribute no signal instances here
            }
        }

        return signalInstances;
    }

    private static Collection<SignalInstance> createSignalInstancesOfPdu(AbstractPduInstance pduInstance,
            INameMangler nameMangler,
            APIOperationStatus status,
            Set<IIdentifiable> rxSignalsOfChn) {
        Collection<SignalInstance> signalInstances = new LinkedHashSet<SignalInstance>();

        Collection<? extends IISignalToIPduMapping> sigPduMappings = null;

        IPdu pdu = pduInstance.getPdu();
        if (pdu instanceof IISignalIPdu) {
            sigPduMappings = ((IISignalIPdu) pdu).getISignalToPduMappings().values();
        } else if (pduInstance instanceof NmUserDataPduInstance) {
            // Assumes the PDU of an NM user-data instance is an INmPdu; any other PDU type there
            // makes this cast throw.
            sigPduMappings = ((INmPdu) pdu).getISignalToIPduMappings().values();
        }

        if (sigPduMappings != null) {
            for (IISignalToIPduMapping signalToPduMapping : sigPduMappings) {
                // A mapping that names both a signal and a group is treated as a signal mapping
                // here.
                Object signalOrSignalGroup = (signalToPduMapping.getISignal() != null ? signalToPduMapping.getISignal()
                        : signalToPduMapping.getISignalGroup());
                if (signalOrSignalGroup != null) {
                    // Outgoing PDU instances keep every mapping; any other direction keeps only
                    // received ones. Example: an incoming PDU with mappings for A and B and a
                    // received set {A} yields one instance, for A.
                    if ((pduInstance.getDirection() == CommunicationDirectionType.OUT || rxSignalsOfChn
                            .contains(signalOrSignalGroup))) {
                        signalInstances.add(new SignalInstance(pduInstance, signalToPduMapping, nameMangler));
                    }
                } else {
                    // The mapping is skipped, reported by its short name, and the loop goes on
                    // with the next mapping.
                    status.addStatus(InternalCollectorOperationStatus.PDUMAPPING_NO_SIG_DEFINED(signalToPduMapping.getShortName()));
                }
            }
        }

        // Runs after the direction filter, so only kept signal groups are expanded. The group
        // signals added for them are not checked against the received set.
        signalInstances.addAll(createGroupSigInstsForEmptySigGroupInsts(signalInstances, nameMangler));

        return signalInstances;
    }

    private static Collection<SignalInstance> createGroupSigInstsForEmptySigGroupInsts(
            Collection<SignalInstance> sigInstsCreatedForPduInst, INameMangler nameMangler) {
        // Pairs each group-signal instance with its signal-group instance, taken only from the
        // instances already built for this PDU instance.
        Map<SignalInstance, SignalInstance> grpSigInstsToSigGrpInsts = ComInfoCollector
                .getGroupSignalInstances(sigInstsCreatedForPduInst);
        Collection<SignalInstance> ret = new LinkedHashSet<SignalInstance>();

        // Selects the instances whose mapping carries a signal group, even if that mapping also
        // names a signal.
        Collection<SignalInstance> sigGrpInsts = AbstractInstanceFilter.apply(new AbstractInstanceFilter<SignalInstance>() {

            @Override
            public boolean retainInst(SignalInstance inst) {
                return inst.getISignalToIPdumapping().getISignalGroup() != null;
            }
        }, sigInstsCreatedForPduInst);

        for (SignalInstance sigGrpInst : sigGrpInsts) {
            // Groups whose members were already mapped and kept are left alone, so their group
            // signals are not created twice.
            if (ComInfoCollector.getGroupSignalInstancesOfSignalGroupInstance(sigGrpInst, grpSigInstsToSigGrpInsts)
                    .isEmpty()) {
                ret.addAll(createGrpSigInstsForSigGrpInst(sigGrpInst, nameMangler));
            }
        }
        return ret;
    }

    private static Collection<SignalInstance> createGrpSigInstsForSigGrpInst(SignalInstance sigGrpInst,
            INameMangler nameMangler) {
        LinkedHashSet<SignalInstance> ret = new LinkedHashSet<SignalInstance>();

        IISignalToIPduMapping sigToPduMapping = sigGrpInst.getISignalToIPdumapping();
        Collection<? extends IISignalToIPduMapping> sigMappingsOfPduOfSigGroup = null;
        // The PDU is looked up from the group's own mapping, with the I-signal I-PDU checked
        // before the NM PDU. If neither is found, the result is empty.
        IISignalIPdu iSigIPduOfSigGroup = SystemModelAdaptor.getISignalIPdu(sigToPduMapping);
        INmPdu nmPduOfSigGroup = SystemModelAdaptor.getNmPdu(sigToPduMapping);
        if (iSigIPduOfSigGroup != null) {
            sigMappingsOfPduOfSigGroup = iSigIPduOfSigGroup.getISignalToPduMappings().values();
        } else if (nmPduOfSigGroup != null) {
            sigMappingsOfPduOfSigGroup = nmPduOfSigGroup.getISignalToIPduMappings().values();
        }

        if (sigMappingsOfPduOfSigGroup != null) {
            Set<? extends IISignal> iGrpSigs = sigGrpInst.getISignalToIPdumapping().getISignalGroup().getISignals();
            // An empty member list on the group falls back to matching by system signal below.
            if (!iGrpSigs.isEmpty()) {
                for (IISignalToIPduMapping pduMapping : sigMappingsOfPduOfSigGroup) {
                    IISignal iSig = pduMapping.getISignal();
                    if (iSig != null && iGrpSigs.contains(iSig)) {
                        // The new instance reuses the group instance's PDU instance, so it shares
                        // that instance's direction.
                        ret.add(new SignalInstance(sigGrpInst.getPduInstance(), pduMapping, nameMangler));
                    }
                }
            } else {
                // Members are compared through each mapped I-signal's system signal. Mappings
                // without an I-signal are skipped in both branches.
                Set<? extends ISystemSignal> sysGrpSigs = ComInfoCollector.getSysGrpSigsForSigGrpSigInst(sigGrpInst);
                for (IISignalToIPduMapping pduMapping : sigMappingsOfPduOfSigGroup) {
                    IISignal iSig = pduMapping.getISignal();
                    if (iSig != null && sysGrpSigs.contains(iSig.getSystemSignal())) {
                        ret.add(new SignalInstance(sigGrpInst.getPduInstance(), pduMapping, nameMangler));
                    }
                }
            }
        }
        return ret;
    }
}
