/*
 * Builds the frame and PDU instance objects for an ECU from the system model. Frame triggerings
 * become CAN, LIN or FlexRay frame instances. Each frame's PDU-to-frame mappings are filtered by
 * direction and by the channel's receive and transmit sets in ChannelPortInfo, then handed to
 * createPduInstances. That method picks a factory by PDU class, or the secured factory when the
 * PDU is the payload of a crypto PDU on the channel. The multiplex, container and secured
 * factories call createPduInstances again for their inner PDUs, so one call can return nested
 * instances next to the top-level one. Per-call data travels in the PduInstCreationInfo argument:
 * channel port info, name mangler, NPdu map and status.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.ContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector.PduInstCreationInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance.SlotBCCR;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939RequestableComPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexedPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector.ChannelPortInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SecuredPduContainment;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer2;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IpduMInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDynamicPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDynamicPartAlternative;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISegmentPosition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IStaticPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * <p>
 * The InstanceCollector is a helper class that collects instances of frames,
 * PDUs etc. contained in the current ECU Instance.
 * </p>
 *
 */
public class InstanceCollector {

    /**
     * Strategy for turning one PDU into instances. An implementation returns every instance it
     * built for the PDU, including instances of inner PDUs, so callers add the whole collection at
     * once.
     */
    public static abstract class AbstractPduInstanceFactory {
        public abstract Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment,
                CommunicationDirectionType dir, IPhysicalChannel ch, PduInstCreationInfo pci);

        /**
         * True only for the OUT direction when the channel's gateway target transmit set holds the
         * PDU. The container and secured factories use this to skip building inner instances for a
         * PDU that is only a routed destination.
         */
        protected boolean isPduRoutedAsDestinationOnChannel(IPdu pdu, IPhysicalChannel ch, ChannelPortInfo cpi, CommunicationDirectionType dir) {
            return dir == CommunicationDirectionType.OUT && cpi.getGwTargetTxPdusOfChannel(ch).contains(pdu);
        }
        /**
         * Counterpart for the IN direction: the PDU must be in the channel's gateway source
         * receive set.
         */
        protected boolean isPduRoutedAsSourceOnChannel(IPdu pdu, IPhysicalChannel ch, ChannelPortInfo cpi, CommunicationDirectionType dir) {
            return dir == CommunicationDirectionType.IN && cpi.getGwSourceRxPdusOfChannel(ch).contains(pdu);
        }
    }

    /**
     * Handles multiplexed PDUs. It creates instances for the static part and the dynamic part
     * alternatives that are transmitted or received on the channel, then a MultiplexPduInstance
     * that groups them.
     */
    private static class MuxPduInstanceFactory extends AbstractPduInstanceFactory {

        public static final MuxPduInstanceFactory INSTANCE = new MuxPduInstanceFactory();
        @Override
        public Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment, CommunicationDirectionType dir,
                IPhysicalChannel ch, PduInstCreationInfo pci) {
            // Result order is the static part first, then the dynamic parts in alternative order,
            // then the multiplex wrapper last.
            LinkedList<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();

            IMultiplexedIPdu muxPdu = (IMultiplexedIPdu) pdu;
            MultiplexedPduInstance staticMuxedPduInst = createStaticMuxedPduInst(dir, ch, muxPdu, pci);
            LinkedList<MultiplexedPduInstance> dynMuxedPduInsts = createDynMuxedPduInsts(dir, ch, muxPdu, pci);
            int numberOfCreatedSubPDUs = 0;
            if (staticMuxedPduInst != null) {
                ++ numberOfCreatedSubPDUs;
                ret.add(staticMuxedPduInst);
            }
            ret.addAll(dynMuxedPduInsts);
            numberOfCreatedSubPDUs += dynMuxedPduInsts.size();

            // The wrapper is created when at least one part was created, or when the multiplexed
            // PDU itself is a gateway target or source on the channel. Unlike the helper methods,
            // this check ignores the direction. Example: with no part on the channel and no
            // routing, the list comes back empty and this mapping yields nothing.
            if (numberOfCreatedSubPDUs > 0 || pci.cpi.getGwTargetTxPdusOfChannel(ch).contains(muxPdu)
                    || pci.cpi.getGwSourceRxPdusOfChannel(ch).contains(muxPdu)) {
                ret.add(new MultiplexPduInstance(containment, muxPdu, staticMuxedPduInst, dynMuxedPduInsts, pci.nm));
            }
            return ret;
        }

        private LinkedList<MultiplexedPduInstance> createDynMuxedPduInsts(CommunicationDirectionType dir,
                IPhysicalChannel ch, IMultiplexedIPdu muxPdu, PduInstCreationInfo pci) {
            LinkedList<MultiplexedPduInstance> dynMuxedPduInsts = new LinkedList<MultiplexedPduInstance>();
            // a Pdu referenced by more than one dynamic part alternative is reported and only used once
            LinkedHashSet<IISignalIPdu> pdusUsedByDpa = new LinkedHashSet<IISignalIPdu>();

            java.util.Optional<IDynamicPart> odp = SystemModelAdaptor.getDynamicPart(muxPdu);
            if (odp.isPresent()) {
                for (IDynamicPartAlternative dpa : odp.get().getDynamicPartAlternatives()) {
                    IISignalIPdu dynamicMuxedPdu = dpa.getIPdu();
                    if (dynamicMuxedPdu != null) {
                        if (isISignalIPduTransmittedOnChannel(dynamicMuxedPdu, ch, pci.cpi, dir)) {
                            // If two alternatives name the same PDU, the first one in iteration
                            // order is kept. Each later one only adds a status entry.
                            if (pdusUsedByDpa.contains(dynamicMuxedPdu)) {
                                pci.status.addStatus(InternalCollectorOperationStatus.PDU_REFERENCED_BY_MULTIPLE_DPAS(dynamicMuxedPdu.getShortName()));
                            } else {
                                pdusUsedByDpa.add(dynamicMuxedPdu);
                                LinkedList<ISegmentPosition> segments = getSegmentsForSFC(dpa, pci.status);
                                // Passed to the instance so it knows which alternative is the
                                // initial dynamic part.
                                boolean isInitialDynPart = isInitialDynPart(dpa);
                                dynMuxedPduInsts.add(new MultiplexedPduInstance(dynamicMuxedPdu, dpa.getSelectorFieldCode(), isInitialDynPart, segments, pci.nm));
                            }
                        }
                    } else {
                        // An alternative without a PDU is reported and skipped, and the remaining
                        // alternatives are still processed.
                        pci.status.addStatus(InternalCollectorOperationStatus.MUX_PART_NO_PDU(muxPdu.getShortName()));
                    }
                }
            }
            return dynMuxedPduInsts;
        }

        private MultiplexedPduInstance createStaticMuxedPduInst(CommunicationDirectionType dir,
                IPhysicalChannel ch, IMultiplexedIPdu muxPdu, PduInstCreationInfo pci) {
            // A missing static part is silent. A static part without a PDU is reported.
            Optional<IStaticPart> osp = SystemModelAdaptor.getStaticPart(muxPdu);
            IISignalIPdu staticMuxedSignalPdu = null;
            MultiplexedPduInstance staticMuxedPduInst = null;
            if (osp.isPresent()) {
                staticMuxedSignalPdu = osp.get().getIPdu();
                if (staticMuxedSignalPdu == null) {
                    pci.status.addStatus(InternalCollectorOperationStatus.MUX_PART_NO_PDU(muxPdu.getShortName()));
                }
            }
            if (staticMuxedSignalPdu != null) {
                if (isISignalIPduTransmittedOnChannel(staticMuxedSignalPdu, ch, pci.cpi, dir)) {
                    // The segment positions are copied into a new list so the instance does not
                    // hold the model's own set.
                    staticMuxedPduInst = new MultiplexedPduInstance(staticMuxedSignalPdu, new LinkedList<ISegmentPosition>(osp.get().getSegmentPositions()), pci.nm);
                }
            }
            return staticMuxedPduInst;
        }

        private boolean isInitialDynPart(IDynamicPartAlternative dpa) {
            // An unset attribute counts as false: the flag must be marked valid and also be true.
            return (dpa.isInitialDynamicPartValid() && dpa.getInitialDynamicPart());
        }

        /**
         * Picks the dynamic part's segments that belong to this alternative. Each segment's
         * "selectorFieldCode" is read through ParameterTransformer2. A segment without one (null)
         * is kept for every alternative. Example: alternative code 3 and segments coded 3, 5 and
         * none keep the first and third. Without a valid code on the alternative, all segments are
         * kept.
         */
        private LinkedList<ISegmentPosition> getSegmentsForSFC(IDynamicPartAlternative dpa, APIOperationStatus status) {
            LinkedList<ISegmentPosition> ret = new LinkedList<ISegmentPosition>();
            Set<? extends ISegmentPosition> allSegments = dpa.getDynamicPart().getSegmentPositions();
            if (dpa.isSelectorFieldCodeValid()) {
                long sfcOfDpa = dpa.getSelectorFieldCode();
                for (ISegmentPosition seg : allSegments) {
                    ParameterTransformer2 pt = new ParameterTransformer2(null, seg, null);
                    Long sfcOfSeg = pt.getIntVal(null, "selectorFieldCode", status);

                    // Compared as primitive long values, so equal codes match even when held in
                    // different Long objects.
                    if (sfcOfSeg == null || (sfcOfSeg.longValue()) == sfcOfDpa) {
                        ret.add(seg);
                    }
                }
            } else {
                ret.addAll(allSegments);
            }
            return ret;
        }

    }

    /**
     * Handles container PDUs. It creates instances for the contained PDUs that are processed in
     * this direction, plus their children, and then the container instance.
     */
    private static class ContainerPduInstanceFactory extends AbstractPduInstanceFactory {

        public static final ContainerPduInstanceFactory INSTANCE = new ContainerPduInstanceFactory();

        @Override
        public Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment,
                CommunicationDirectionType dir, IPhysicalChannel ch, PduInstCreationInfo pci) {
            LinkedList<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
            IContainerIPdu containerPdu = (IContainerIPdu) pdu;
            // first create internal PdusInstances then the container
            Collection<AbstractPduInstance> containedPduInsts = createContainedPduInsts(containerPdu, ch, pci, dir);
            ret.addAll(containedPduInsts);

            // create also childs of the contained PduInstances
            for (AbstractPduInstance containedPduInst : containedPduInsts) {
                // Child instances of contained PDUs, such as the parts of a contained multiplexed
                // PDU, are added to the flat result. Only the top-level contained instances go
                // into the container itself.
                ret.addAll(containedPduInst.getAllChildPduInstances());
            }
            // The container instance is added last. Its list holds only the top-level contained
            // instances.
            ret.add(new ContainerPduInstance(containment, containerPdu, containedPduInsts, pci.nm));
            return ret;
        }
        private Collection<AbstractPduInstance> createContainedPduInsts(IContainerIPdu containerPdu, IPhysicalChannel ch,
                PduInstCreationInfo pci, CommunicationDirectionType dir) {
            // Stays an empty immutable list when the container is a routed destination on OUT. The
            // container instance is then built with no contained instances.
            Collection<AbstractPduInstance> ret = Collections.emptyList();
            if (!isPduRoutedAsDestinationOnChannel(containerPdu, ch, pci.cpi, dir)) {
                ret = new LinkedList<AbstractPduInstance>();
                for (Pair<IContainedIPduProps, IPduTriggering> propsAndPT : IpduMInfoCollector.getContainedIPduProps(containerPdu)) {
                    IContainedIPduProps containedPduProps = propsAndPT.getFirst();
                    IPduTriggering pt = propsAndPT.getLast();

                    IPdu pdu = pt.getIPdu();
                    // The contained PDU's own triggering supplies the channel used for its checks
                    // and for the nested call. This can differ from the container's channel ch.
                    IPhysicalChannel chOfContainedPDU = pt.getPhysicalChannel();
                    // IN uses the receive checks and OUT uses the transmit checks. Both require
                    // contained-PDU properties to be present.
                    boolean isProcessed = CommunicationDirectionType.IN == dir ?
                            isRxContainedPduInstanceProcessed(pdu, pci.cpi, chOfContainedPDU, containedPduProps) :
                            isTxContainedPduInstanceProcessed(pdu, pci.cpi, chOfContainedPDU, containedPduProps);
                    if (isProcessed) {
                        // Containment is null here so that getTopLevelPduInstance can tell the
                        // contained PDU's own instance apart from any nested ones the factory also
                        // returns.
                        Collection<AbstractPduInstance> pduInsts = InstanceCollector.createPduInstances(pdu, null, dir, pt.getPhysicalChannel(), pci);
                        AbstractPduInstance topLevelPduInst = getTopLevelPduInstance(pduInsts);
                        // If no returned instance has a null containment (for example a
                        // multiplexed PDU that produced nothing), the contained PDU is left out.
                        if (topLevelPduInst != null) {
                            ret.add(topLevelPduInst);
                        }
                    }
                }
            }
            return ret;
        }
    }
    /**
     * Delegates to NPduInstanceCollector, which uses the ECU's NPdu map from the creation info to
     * build the instances for an NPdu.
     */
    private static class NPduInstanceFactory extends AbstractPduInstanceFactory {
        public static final NPduInstanceFactory INSTANCE = new NPduInstanceFactory();
        @Override
        public Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment,
                CommunicationDirectionType dir, IPhysicalChannel ch,
                PduInstCreationInfo pci) {
            Collection<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
            ret.addAll(NPduInstanceCollector.createInstances(
                    pci.nPdusOfEcuInstance, (INPdu) pdu, containment, pci.nm));
            return ret;
        }

    }
    /**
     * Handles secured PDUs, and also any PDU that createPduInstances sends here because it is the
     * payload of a crypto PDU on the channel.
     */
    private static class SecuredPduInstanceFactory extends AbstractPduInstanceFactory {
        public static final SecuredPduInstanceFactory INSTANCE = new SecuredPduInstanceFactory();
        /**
         * An authentic PDU must be assignable to one of these types to get inner instances.
         * Otherwise only the secured instance is created.
         */
        private static final Set<Class<? extends IPdu>> SUPPORTED_PDU_TYPES = new LinkedHashSet<Class<? extends IPdu>>(
                Arrays.asList(IISignalIPdu.class,
                IContainerIPdu.class,
                IMultiplexedIPdu.class,
                IUserDefinedIPdu.class,
                IDcmIPdu.class,
                IGeneralPurposeIPdu.class));

        @Override
        public Collection<AbstractPduInstance> createPduInstances(IPdu pdu,
                AbstractContainment containment, CommunicationDirectionType dir,
                IPhysicalChannel ch, PduInstCreationInfo pci) {
            Collection<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
            Collection<AbstractPduInstance> authenticPduInsts = Collections.emptyList();
            AbstractPduInstance topLevelAuthPduInst = null;
            boolean isAuthPduInstanceOfCryptoPduInstance = false;
            // Two cases reach here: a real secured PDU, whose authentic payload gets its own
            // instances, or a plain payload PDU of a crypto PDU.
            if (pdu  instanceof ISecuredIPdu) {
                ISecuredIPdu securedIPdu = (ISecuredIPdu) pdu;

                authenticPduInsts = createContainedPduInstancesFromSecuredIPdu(securedIPdu, ch, pci, dir);
                // The top-level authentic instance is the one whose PDU is the very same object as
                // the secured PDU's payload, compared by identity.
                topLevelAuthPduInst = getTopLevelAuthenticatedPduInstance(authenticPduInsts,
                        getAuthenticPduOfSecuredIPdu(securedIPdu));
            } else if (!(containment instanceof SecuredPduContainment)) {
                isAuthPduInstanceOfCryptoPduInstance = true;
            }

            // The secured or crypto instance comes first in the result, followed by all authentic
            // instances, nested ones included.
            PduInstance securedPduInst = new PduInstance(containment,
                    topLevelAuthPduInst, isAuthPduInstanceOfCryptoPduInstance, pdu, pci.nm.getMangledName(pdu), pci.nm);
            ret.add(securedPduInst);
            ret.addAll(authenticPduInsts);
            return ret;
        }

        private Collection<AbstractPduInstance> createContainedPduInstancesFromSecuredIPdu(ISecuredIPdu securedIPdu, IPhysicalChannel ch,
                PduInstCreationInfo pci, CommunicationDirectionType dir) {
            Collection<AbstractPduInstance> ret = Collections.emptyList();
            // A secured PDU that is only a routed destination on OUT gets no inner instances.
            if (!isPduRoutedAsDestinationOnChannel(securedIPdu, ch, pci.cpi, dir)) {
                IPdu authenticPdu = getAuthenticPduOfSecuredIPdu(securedIPdu);
                if (isSupportedPduType(authenticPdu)) {
                    // The payload cannot be null here: a null payload gives a null authentic PDU,
                    // which isSupportedPduType rejects.
                    IPhysicalChannel chOfAuthenticPDU = securedIPdu.getPayload().getPhysicalChannel();
                    boolean isPayloadPduOfCryptoPduRouted = isPayloadPduOfCryptoPduRouted(securedIPdu, ch, authenticPdu, chOfAuthenticPDU, pci.cpi, dir);
                    if (isAuthenticPduInstanceProcessed(authenticPdu, dir, pci.cpi, chOfAuthenticPDU, isPayloadPduOfCryptoPduRouted)) {
                        // The containment only marks the nested call as coming from a secured PDU.
                        // Its null argument leaves it without a parent instance.
                        SecuredPduContainment<AbstractPduInstance> dummySecuredContainment = new SecuredPduContainment<AbstractPduInstance>(null);
                        // The secured PDU's channel ch is passed, not the payload's channel, so
                        // the nested factory checks the payload against ch.
                        ret = InstanceCollector.createPduInstances(authenticPdu, dummySecuredContainment, dir, ch, pci);
                    }
                }
            }
            return ret;
        }

        private boolean isPayloadPduOfCryptoPduRouted(ISecuredIPdu securedIPdu, IPhysicalChannel securedPduChannel, IPdu authenticPdu,
                IPhysicalChannel authPduChannel, ChannelPortInfo cpi, CommunicationDirectionType dir) {
            // All three must hold: the secured PDU is flagged as cryptographic, and both it and
            // its payload are routed as gateway sources on their channels for the IN direction.
            boolean isSecuredPduCrypto = securedIPdu.isUseAsCryptographicIPduValid() && securedIPdu.getUseAsCryptographicIPdu();
            boolean isSecuredPduRouted = isPduRoutedAsSourceOnChannel(securedIPdu, securedPduChannel, cpi, dir);
            boolean isAuthPduRouted = isPduRoutedAsSourceOnChannel(authenticPdu, authPduChannel, cpi, dir);
            return isSecuredPduCrypto && isSecuredPduRouted && isAuthPduRouted;
        }
        private IPdu getAuthenticPduOfSecuredIPdu(ISecuredIPdu securedIPdu) {
            IPdu ret = null;
            IPduTriggering ptAuthenticPdu = securedIPdu.getPayload();
            if (ptAuthenticPdu != null) {
                ret = ptAuthenticPdu.getIPdu();
            }
            return ret;
        }
        private boolean isSupportedPduType(IPdu authenticPdu) {
            boolean ret = false;
            if (authenticPdu != null) {
                for (Class<? extends IPdu> pduClazz : SUPPORTED_PDU_TYPES) {
                    // The check uses the runtime class, so any model class implementing one of the
                    // listed interfaces qualifies.
                    if (pduClazz.isAssignableFrom(authenticPdu.getClass())) {
                        ret = true;
                        break;
                    }
                }
            }
            return ret;
        }
        private AbstractPduInstance getTopLevelAuthenticatedPduInstance(Collection<AbstractPduInstance> authenticPduInsts, IPdu authenticPdu) {
            AbstractPduInstance ret = null;
            for (AbstractPduInstance authenticPduInst : authenticPduInsts) {
                if (authenticPduInst.getPdu() == authenticPdu) {
                    ret = authenticPduInst;
                    break;
                }
            }
            return ret;
        }

        /**
         * OUT is always processed. IN needs one of three receive checks on the payload's channel.
         * The routed-crypto flag can stop a gateway-source-only signal PDU from counting as
         * received.
         */
        private static boolean isAuthenticPduInstanceProcessed(IPdu pdu, CommunicationDirectionType dir, ChannelPortInfo cpi, IPhysicalChannel ch,
                boolean isPayloadPduOfCryptoPduRouted) {
            Set<IPdu> rxPdusofChn = cpi.getRxPdusOfChannel(ch);
            return dir == CommunicationDirectionType.OUT ||
                    multiplexedPdusReceived(pdu, rxPdusofChn) ||
                    isReceivedSignalPduInstance(pdu, cpi, ch, isPayloadPduOfCryptoPduRouted) || isReceivedNonSignalPduInstance(pdu, rxPdusofChn);
        }
    }
    /**
     * Fallback factory for every PDU class not in the registry. It is also used for signal PDUs
     * and other plain PDUs.
     */
    private static class DefaultPduInstanceFactory extends AbstractPduInstanceFactory {

        @Override
        public Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment,
                CommunicationDirectionType dir, IPhysicalChannel ch, PduInstCreationInfo pci) {
            // A requestable J1939 PDU gets two instances for the same PDU and mangled name, an
            // upper-layer and a lower-layer one. The lower-layer one receives a reference to the
            // upper-layer instance.
            if (isRequestableJ1939ComPdu(pdu, containment, dir)) {
                J1939RequestableComPduInstance ulInstance = new J1939RequestableComPduInstance(
                        containment, pdu, pci.nm.getMangledName(pdu), J1939Helper.ComReqPduLayer.UPPER_LAYER, pci.nm);
                J1939RequestableComPduInstance llInstance = new J1939RequestableComPduInstance(
                        containment, pdu, pci.nm.getMangledName(pdu), J1939Helper.ComReqPduLayer.LOWER_LAYER, pci.nm, ulInstance);

                return Arrays.asList(ulInstance, llInstance);
            } else {
                // Returns a fixed-size list with one plain instance.
                return Arrays.asList(new PduInstance(containment, pdu, pci.nm.getMangledName(pdu), pci.nm));
            }
        }
        /**
         * True only for an outgoing signal PDU placed in a CAN frame whose frame triggering has
         * the J1939 requestable attribute both valid and true.
         */
        private static boolean isRequestableJ1939ComPdu(IPdu pdu, AbstractContainment containment, CommunicationDirectionType dir) {
            boolean ret = false;
            if (dir == CommunicationDirectionType.OUT) {
                if (pdu instanceof IISignalIPdu) {
                    if (containment instanceof FrameContainment) {
                        AbstractFrameInstance frmInst = ((FrameContainment)containment).getFrameInstance();
                        if (frmInst instanceof CanFrameInstance) {
                            CanFrameInstance canFrmInst = (CanFrameInstance) frmInst;
                            ICanFrameTriggering canFT = canFrmInst.getFrameTriggering();
                            if (canFT != null) {
                                ret = canFT.isJ1939requestableValid() && canFT.getJ1939requestable();
                            }
                        }
                    }
                }
            }
            return ret;
        }

    }

    private static final DefaultPduInstanceFactory DEFAULT_PDU_INST_FAC = new DefaultPduInstanceFactory();

    /**
     * Built once at class load. The insertion order of this LinkedHashMap decides which factory
     * wins when a class implements several keys.
     */
    private static final LinkedHashMap<Class<? extends IPdu>, AbstractPduInstanceFactory> INST_FACTORY = setupPduInstanceFactory();

    private static LinkedHashMap<Class<? extends IPdu>, AbstractPduInstanceFactory> setupPduInstanceFactory() {
        LinkedHashMap<Class<? extends IPdu>, AbstractPduInstanceFactory> ret = new LinkedHashMap<Class<? extends IPdu>, AbstractPduInstanceFactory>();
        ret.put(IMultiplexedIPdu.class, MuxPduInstanceFactory.INSTANCE);
        ret.put(IContainerIPdu.class, ContainerPduInstanceFactory.INSTANCE);
        ret.put(INPdu.class, NPduInstanceFactory.INSTANCE);
        ret.put(ISecuredIPdu.class, SecuredPduInstanceFactory.INSTANCE);
        return ret;
    }


    /**
     * Entry point that the frame code and the nested factory calls use. The crypto-payload test on
     * the channel comes before the class lookup, so such a PDU always goes to the secured factory.
     */
    public static Collection<AbstractPduInstance> createPduInstances(IPdu pdu, AbstractContainment containment,
            CommunicationDirectionType direction, IPhysicalChannel ch, PduInstCreationInfo pci) {
        AbstractPduInstanceFactory factory = null;
        if ( pci.cpi.isPayloadPduOfCryptoPduInChannel(pdu, direction, ch)) {
            factory = SecuredPduInstanceFactory.INSTANCE;
        } else {
            factory = getFactoryForPduClass(pdu.getClass());
        }
        return factory.createPduInstances(pdu, containment, direction, ch, pci);
    }
    /**
     * Scans the registry in insertion order, and the first assignable key wins. Example: a class
     * implementing IContainerIPdu gets the container factory. A class matching no key gets the
     * default factory, so the result is never null.
     */
    private static AbstractPduInstanceFactory getFactoryForPduClass(Class<? extends IPdu> clazz) {
        AbstractPduInstanceFactory ret = null;
        for (Map.Entry<Class<? extends IPdu>, AbstractPduInstanceFactory> entry : INST_FACTORY.entrySet()) {
            if (entry.getKey().isAssignableFrom(clazz)) {
                ret = entry.getValue();
                break;
            }
        }
        return ret != null ? ret : DEFAULT_PDU_INST_FAC;
    }
    /*
     * FRAME INSTANCE RELATED METHODS
     */

    /**
     * Create the CAN frame instance of the specified CAN Frame Triggering object
     * for the given direction.
     *
     * @param ft The CAN Frame Triggering object for which frame instances should be created.
     * @return a collection of all frame instances using the given frame triggering
     */
    private static Collection<AbstractFrameInstance> createFrameInstancesOfCanFrameTriggering(ICanFrameTriggering ft, CommunicationDirectionType dir, INameMangler nm) {
        // A CAN triggering always yields exactly one instance.
        HashSet<AbstractFrameInstance> canFrameInstances = new LinkedHashSet<AbstractFrameInstance>();
        canFrameInstances.add(new CanFrameInstance(ft, dir, nm));
        return canFrameInstances;
    }

    /**
     * Create the LIN frame instances of the specified LIN Frame Triggering object.
     * @param ft The LIN Frame Triggering object for which frame instances should be created.
     * @return a collection of all frame instances using the given frame triggering
     */
    private static Collection<AbstractFrameInstance> createFrameInstancesOfLinFrameTriggering(ILinFrameTriggering ft, CommunicationDirectionType dir, INameMangler nm) {
        // A LIN triggering always yields exactly one instance.
        HashSet<AbstractFrameInstance> linFrameInstances = new LinkedHashSet<AbstractFrameInstance>();
        linFrameInstances.add(new LinFrameInstance(ft, dir, nm));
        return linFrameInstances;
    }

    /**
     * Creates the flex ray frame instances of the specified Flex Ray Frame Triggering object
     * for the given direction.
     *
     * @param ft The Flex Ray Frame Triggering object for which frame instances should be created.
     * @return a collection of all frame instances using the given frame triggering
     */
    private static Collection<AbstractFrameInstance> createFrameInstancesOfFlexRayFrameTriggering(IFlexrayFrameTriggering ft, CommunicationDirectionType dir, INameMangler nm) {
        // Slot number mapped to a set of (base cycle, cycle repetition) pairs read from the
        // triggering.
        HashSet<AbstractFrameInstance> flexRayFrameInstances = new LinkedHashSet<AbstractFrameInstance>();
        Map<Long, Set<Pair<Short, Short>>> slotbccrMap = FlexRayInfoCollector.getSlotBCCRMapFromFlexRayFrameTriggering(ft);

        // Frames containing only NPdus need to create a frame instance per slot/basecycle/repetition
        if (frameContainsOnlyNPduInstances(ft.getFrame())) {
            // Example: slot 5 with pairs (0,2) and (1,2) gives two instances with one entry each
            // here. A mixed frame in the else branch gets one instance holding both entries.
            for (Long slot : slotbccrMap.keySet()) {
                for (Pair<Short, Short> bccr : slotbccrMap.get(slot)) {
                    long baseCycle = bccr.getFirst();
                    long cycleRepetition = bccr.getLast();
                    flexRayFrameInstances.add(new FlexrayFrameInstance(ft, dir, makeSlotBCCRList(slot, baseCycle, cycleRepetition), nm));
                }
            }
        } else {
            List<SlotBCCR> slotBCCRList = makeSlotBCCRList(slotbccrMap);
            // An empty slot map gives no instance for a mixed frame. In the NPdu-only branch the
            // loops also yield none.
            if (!slotBCCRList.isEmpty()) {
                flexRayFrameInstances.add(new FlexrayFrameInstance(ft, dir, slotBCCRList, nm));
            }
        }
        return flexRayFrameInstances;
    }

    /**
     * Builds a fixed-size single-entry list, one slot with one base cycle and repetition.
     */
    private static List<FlexrayFrameInstance.SlotBCCR> makeSlotBCCRList(Long slot, long bc, long cr) {
       return Arrays.asList(new SlotBCCR(slot, bc, cr));
    }
    /**
     * Flattens the map into one entry per (slot, pair), following the map's iteration order.
     */
    private static List<SlotBCCR> makeSlotBCCRList(Map<Long, Set<Pair<Short, Short>>> srcMap) {
        LinkedList<SlotBCCR> ret = new LinkedList<FlexrayFrameInstance.SlotBCCR>();
        for (Long slot : srcMap.keySet()) {
            for (Pair<Short, Short> bccr : srcMap.get(slot)) {
                ret.add(new FlexrayFrameInstance.SlotBCCR(slot, bccr.getFirst(), bccr.getLast()));
            }
        }
        return ret;
    }


    /**
     * True for a frame with no mappings at all. A mapping with a null PDU makes the result false,
     * because null is not an instance of INPdu.
     */
    private static boolean frameContainsOnlyNPduInstances(IFrame frm) {
        boolean ret = true;
        for (IPduToFrameMapping p2f : frm.getPduToFrameMappings().values()) {
            if (!(p2f.getPdu() instanceof INPdu)) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Dispatches on the triggering type. The empty list is returned when the frame is missing,
     * which is reported in status, or when the triggering is none of the three bus types.
     */
    public static Collection<AbstractFrameInstance> createFrameInstancesOfFrameTriggering(
            IFrameTriggering ft, CommunicationDirectionType dir, INameMangler nameMangler, APIOperationStatus status) {
        Collection<AbstractFrameInstance> ret = Collections.emptyList();
        IFrame frm = ft.getFrame();
        if (frm != null) {
            if (ft instanceof IFlexrayFrameTriggering) {
                ret = createFrameInstancesOfFlexRayFrameTriggering((IFlexrayFrameTriggering) ft, dir, nameMangler);
            } else if (ft instanceof ICanFrameTriggering) {
                ret = createFrameInstancesOfCanFrameTriggering((ICanFrameTriggering) ft, dir, nameMangler);
            } else if (ft instanceof ILinFrameTriggering) {
                ret = createFrameInstancesOfLinFrameTriggering((ILinFrameTriggering) ft, dir, nameMangler);
            }
        } else {
            status.addStatus(InternalCollectorOperationStatus.FRAME_TRIGGERING_NO_FRAME(ft.getShortName()));
        }

        return ret;
    }

    /**
     * True if the static part's PDU or any dynamic alternative's PDU is in the given receive set,
     * stopping at the first hit. Any other PDU type gives false.
     */
    public static boolean multiplexedPdusReceived(IPdu pdu, Set<IPdu> rxPdusofEcuInstClstAndCtr) {
        if (pdu instanceof IMultiplexedIPdu) {
            IMultiplexedIPdu muxedPdu = (IMultiplexedIPdu) pdu;

            Optional<IStaticPart> osp = SystemModelAdaptor.getStaticPart(muxedPdu);
            if (osp.isPresent()) {
                IISignalIPdu staticMuxedSignalPdu = osp.get().getIPdu();
                if (rxPdusofEcuInstClstAndCtr.contains(staticMuxedSignalPdu)) {
                    return true;
                }
            }
            java.util.Optional<IDynamicPart> odp = SystemModelAdaptor.getDynamicPart(muxedPdu);
            if (odp.isPresent()) {
                for (IDynamicPartAlternative dpa : odp.get().getDynamicPartAlternatives()) {
                    IISignalIPdu dynamicMuxedPdu = dpa.getIPdu();
                    if (rxPdusofEcuInstClstAndCtr.contains(dynamicMuxedPdu)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the PDU instances for every mapping of one frame instance. The LinkedHashSet drops
     * duplicate instances while keeping insertion order.
     */
    public static Collection<? extends AbstractPduInstance> createPduInstancesOfFrameInstance(AbstractFrameInstance fi, PduInstCreationInfo pci) {
        Collection<AbstractPduInstance> pduInstances = new LinkedHashSet<AbstractPduInstance>();
        IPhysicalChannel ch = fi.getFrameTriggering().getPhysicalChannel();
        Set<IPdu> rxPdusofChn = pci.cpi.getRxPdusOfChannel(ch);
        IFrame frm = fi.getFrame();
        CommunicationDirectionType dir = fi.getDirection();
        // process the pdus only if they should be sent OR they are
        // multiplexed pdus that contain pdus which are received by the current ecu instance
        // OR signal pdus that contain pdus which are received by the current ecu instance
        // OR an pdu that is processed for a signal group or signals
        for (IPduToFrameMapping p2f : frm.getPduToFrameMappings().values()) {
            // Each mapping gets its own containment, which ties the PDU instances to this frame
            // instance and mapping.
            AbstractContainment containment = new FrameContainment(fi, p2f);
            IPdu pdu = p2f.getPdu();
            if (pdu != null) {
                // NM PDUs and the ECU's NPdus are always processed, even when receiving. Other
                // received PDUs pass only if they are really received on the channel.
                if (dir == CommunicationDirectionType.OUT ||
                        pdu instanceof INmPdu ||
                        pci.nPdusOfEcuInstance.containsKey(pdu) ||
                        multiplexedPdusReceived(pdu, rxPdusofChn) ||
                        isReceivedSignalPduInstance(pdu, pci.cpi, ch, false) ||
                        isReceivedNonSignalPduInstance(pdu, rxPdusofChn)) {
                    pduInstances.addAll(createPduInstances(pdu, containment, dir, ch, pci));
                }
            } else {
                // A mapping without a PDU is reported with its model path and skipped.
                String p2fPath = SystemModelAdaptor.getASPath(p2f);
                pci.status.addStatus(InternalCollectorOperationStatus.PDU_TO_FRAME_MAPPING_NO_VALID_PDU_REF(p2fPath));
            }
        }
        return pduInstances;
    }
    /**
     * Receive check for a contained PDU. It needs contained-PDU properties and an I-PDU, then one
     * of the three receive checks on the contained PDU's channel.
     */
    private static boolean isRxContainedPduInstanceProcessed(
            IPdu pdu, ChannelPortInfo cpi, IPhysicalChannel ch, IContainedIPduProps containedPduProps) {
        Set<IPdu> rxPdusofChn = cpi.getRxPdusOfChannel(ch);
        return isContainedIPdu(pdu, containedPduProps) && (multiplexedPdusReceived(pdu, rxPdusofChn) ||
                isReceivedSignalPduInstance(pdu, cpi, ch, false) ||
                isReceivedNonSignalPduInstance(pdu, rxPdusofChn));
    }
    /**
     * Transmit check for a contained PDU. A signal PDU must be sent on the channel with a gateway
     * target or a transmitted signal. Any other I-PDU only needs to be in the channel's transmit
     * set.
     */
    private static boolean isTxContainedPduInstanceProcessed(
            IPdu pdu, ChannelPortInfo cpi, IPhysicalChannel ch, IContainedIPduProps containedPduProps) {
        boolean ret = false;
        if (isContainedIPdu(pdu, containedPduProps)) {
            if (pdu instanceof IISignalIPdu) {
                ret = isTxISignalIPduSentOnChannel((IISignalIPdu) pdu, ch, cpi);
            } else {
                ret = cpi.getTxPdusOfChannel(ch).contains(pdu);
            }
        }
        return ret;
    }
    /**
     * Contained-PDU properties come from the container's list, and a null value means the PDU is
     * not treated as contained.
     */
    private static boolean isContainedIPdu(IPdu pdu, IContainedIPduProps containedPduProps) {
        return (pdu instanceof IIPdu) && (containedPduProps != null);
    }
    /**
     * Only signal PDUs can pass. The routed-crypto flag is forwarded to the receive check.
     */
    private static boolean isReceivedSignalPduInstance(IPdu pdu, ChannelPortInfo cpi, IPhysicalChannel ch, boolean isPayloadPduOfCryptoPduRouted) {
        return (pdu instanceof IISignalIPdu) && isRxISignalIPduReceivedOnChannel((IISignalIPdu) pdu, ch, cpi, isPayloadPduOfCryptoPduRouted);
    }

    /**
     * Covers non-signal PDUs, which count as received when they are simply in the channel's
     * receive set.
     */
    private static boolean isReceivedNonSignalPduInstance(IPdu pdu, Set<IPdu> rxPdusofChn) {
        return !(pdu instanceof IISignalIPdu) && rxPdusofChn.contains(pdu);
    }
    /**
     * Returns the first instance with a null containment, or null if there is none. This matches
     * the null containment passed in createContainedPduInsts.
     */
    private static AbstractPduInstance getTopLevelPduInstance(Collection<AbstractPduInstance> pduInsts) {
        AbstractPduInstance ret = null;
        for (AbstractPduInstance pduInst : pduInsts) {
            if (pduInst.getContainment() == null) {
                ret = pduInst;
                break;
            }
        }
        return ret;
    }

    /**
     * The direction picks the transmit or the receive rule. The receive rule runs without the
     * routed-crypto exception.
     */
    private static boolean isISignalIPduTransmittedOnChannel(IISignalIPdu demuxedPdu, IPhysicalChannel ch, ChannelPortInfo cpi, CommunicationDirectionType dir) {
        return dir == CommunicationDirectionType.OUT ? isTxISignalIPduSentOnChannel(demuxedPdu, ch, cpi) :
            isRxISignalIPduReceivedOnChannel(demuxedPdu, ch, cpi, false) ;
    }

    private static boolean isRxISignalIPduReceivedOnChannel(IISignalIPdu pdu, IPhysicalChannel ch, ChannelPortInfo cpi, boolean isPayloadPduOfCryptoPduRouted) {
        boolean ret = false;
        if (cpi.getRxPdusOfChannel(ch).contains(pdu)) {
            // && binds tighter than ||, so this is (gateway source and not a routed crypto
            // payload) or (any received signal or group). Both options need the PDU to be in the
            // channel's receive set first.
            ret = cpi.getGwSourceRxPdusOfChannel(ch).contains(pdu) && !isPayloadPduOfCryptoPduRouted  ||
                    processesAnySignals(cpi.getRxSignalsOfChannel(ch), pdu);
        }
        return ret;
    }
    private static boolean isTxISignalIPduSentOnChannel(IISignalIPdu pdu, IPhysicalChannel ch, ChannelPortInfo cpi) {
        boolean ret = false;
        if (cpi.getTxPdusOfChannel(ch).contains(pdu)) {
            // Besides being in the transmit set, the PDU must be a gateway target or carry at
            // least one signal or signal group transmitted on the channel.
            ret = cpi.getGwTargetTxPdusOfChannel(ch).contains(pdu) ||
                    processesAnySignals(cpi.getTxSignalsOfChannel(ch), pdu);
        }
        return ret;
    }
    private static boolean processesAnySignals(Set<IIdentifiable> sigsAndSigGrpsOfChn, IISignalIPdu pdu) {
        // Both sets are fresh copies, so retainAll changes neither the channel's set nor the
        // model.
        Set<IIdentifiable> tmp = new LinkedHashSet<IIdentifiable>(sigsAndSigGrpsOfChn);
        Set<IIdentifiable> sigsAndSigGrpsOfPdu = getISignalsAndISignalGroupsOfPdu(pdu);
        sigsAndSigGrpsOfPdu.retainAll(tmp);
        return !sigsAndSigGrpsOfPdu.isEmpty();
    }
    private static Set<IIdentifiable> getISignalsAndISignalGroupsOfPdu(IISignalIPdu pdu) {
        Set<IIdentifiable> ret = new LinkedHashSet<IIdentifiable>();
        for (IISignalToIPduMapping map : pdu.getISignalToPduMappings().values()) {
            // Only references marked valid are collected. A mapping can add a signal, a signal
            // group, both or neither.
            if (map.isISignalValid()) {
                ret.add(map.getISignal());
            }
            if (map.isISignalGroupValid()) {
                ret.add(map.getISignalGroup());
            }
        }
        return ret;
    }
}
