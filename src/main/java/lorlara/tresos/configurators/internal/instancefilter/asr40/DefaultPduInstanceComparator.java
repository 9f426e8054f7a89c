/*
 * Orders PDU instances by running a fixed chain of sub-comparators and returning the first
 * non-zero result, so an earlier comparator always takes precedence over a later one. Each
 * sub-comparator applies only when both instances meet its condition (same kind, both fanout
 * candidates, both contained, and so on) and otherwise returns 0 so the next one decides. The
 * chain is built once into a static list, and callers use the shared INSTANCE. Several comparators
 * order by qualified names from Collector. The CanTp comparator recurses into INSTANCE, so a
 * transmitted N-PDU is ordered exactly as its SDU would be.
 */
package lorlara.tresos.configurators.internal.instancefilter.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanTpNPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939RequestableComPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ContainerIPduHeaderTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.RxAcceptContainedIPduEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Comparator for PduInstances.
 */

public class DefaultPduInstanceComparator implements Comparator<AbstractPduInstance> {

    /**
     * Public access to the single instance of this class.
     */
    public static final DefaultPduInstanceComparator INSTANCE = new DefaultPduInstanceComparator();

    /**
     * Do not create instances of this class.
     */
    private DefaultPduInstanceComparator() {
    }

    /**
     * Shared by every call to compare; built once during class initialization and never changed
     * afterwards, so the order of additions below is the order of precedence.
     */
    private static final List<Comparator<AbstractPduInstance>> COMPARATOR_CHAIN = createComparatorChain();

    /**
     * Because QualifiedNameComparator compares PDU names, the comparators after it only separate
     * instances whose PDU names are equal (or whose header IDs tie), for example fanouts of one
     * PDU to several clusters or channels.
     */
    private static List<Comparator<AbstractPduInstance>> createComparatorChain() {
        ArrayList<Comparator<AbstractPduInstance>> ret = new ArrayList<>();
        // Runs first, so by the time any later comparator is reached both instances have the same
        // direction (the same enum constant, or both null).
        ret.add(new DirectionComparator());
        // FlexRay N-PDUs in different slots are sorted by their frame instances
        ret.add(new FrNPduComparator());
        ret.add(new QualifiedNameComparator());
        ret.add(new FanoutPduComparator());
        ret.add(new VLANFanoutPduComparator());
        ret.add(new SduInstanceComparator());
        ret.add(new CanTpNPduInstanceComparator());
        ret.add(new CanLinNameCollisionPduInstanceComparator());
        ret.add(new NoRxFanInAcrossClusterBoundariesInIfModulesComparator());
        ret.add(new DoIPPduInstanceComparator());
        ret.add(new PduRUpperLayerTxFanoutComparator());
        ret.add(new CryptoPayloadAndCryptoAuthComparator());
        ret.add(new J1939RequestableComPduInstanceComparator());
        ret.add(new J1939RequestableComSduInstanceComparator());
        return ret;
    }

    /**
     * Orders instances with no direction before those with one, and otherwise by the declaration
     * order of the direction enum constants.
     */
    private static class DirectionComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            // getDirection may return null, which is why the value is wrapped before the checks
            // below.
            Optional<CommunicationDirectionType> optDir1 = Optional.ofNullable(p1.getDirection());
            Optional<CommunicationDirectionType> optDir2 = Optional.ofNullable(p2.getDirection());
            if (optDir1.isPresent() && optDir2.isPresent()) {
                return optDir1.get().compareTo(optDir2.get());
            } else if (!optDir1.isPresent() && !optDir2.isPresent()) {
                return 0;
            } else {
                // if only one of the two has a direction set, that one is sorted after the other
                return optDir1.isPresent() ? 1 : -1;
            }
        }

    }

    /**
     * Applies only when both instances carry N-PDUs in FlexRay frames; if the slot IDs are equal
     * it returns 0 and leaves the decision to the name comparison that follows.
     */
    private static class FrNPduComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = 0;
            AbstractFrameInstance f1 = p1.getFrameInstance();
            AbstractFrameInstance f2 = p2.getFrameInstance();
            if ((p1.getPdu() instanceof INPdu && f1 instanceof FlexrayFrameInstance)
                    && (p2.getPdu() instanceof INPdu && f2 instanceof FlexrayFrameInstance)) {
                FlexrayFrameInstance frf1 = (FlexrayFrameInstance) f1;
                FlexrayFrameInstance frf2 = (FlexrayFrameInstance) f2;
                if (frf1.getSlotID() != frf2.getSlotID()) {
                    // Delegates the whole ordering to the frame comparator, so FlexRay N-PDUs in
                    // different slots follow their frames' order rather than the PDU names.
                    ret = DefaultFrameInstanceComparator.compareAbstractFrameInstances(p1.getFrameInstance(),
                            p2.getFrameInstance());
                }
            }
            return ret;
        }

    }

    /**
     * Orders by PDU qualified name, except for two received PDUs that both arrive through
     * accept-all container PDUs with the same long or short header type, which are ordered by
     * their header IDs instead.
     */
    private static class QualifiedNameComparator implements Comparator<AbstractPduInstance> {

        /**
         * Only these two header types carry a header ID; containers with any other header type
         * keep the name ordering.
         */
        private static final Collection<ContainerIPduHeaderTypeEnum> HEADER_TYPES = Arrays
                .asList(new ContainerIPduHeaderTypeEnum[] { ContainerIPduHeaderTypeEnum.LONGHEADER,
                        ContainerIPduHeaderTypeEnum.SHORTHEADER });

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = compareQualifiedName(p1.getPdu(), p2.getPdu());
            // Example: two received PDUs in accept-all containers that both use SHORTHEADER, with
            // short header IDs 5 and 3, give a positive result, so the second sorts first whatever
            // their names are. Equal IDs give 0, even when the names differ.
            if (areReceivedViaIpduMAcceptAll(p1, p2)) {
                IContainerIPdu containerPdu1 = getContainerPdu(p1);
                IContainerIPdu containerPdu2 = getContainerPdu(p2);
                ContainerIPduHeaderTypeEnum headerTypeContainer1 = containerPdu1.getHeaderType();
                // The header type is read from the first container and must match the second, so
                // mixed header types fall back to the name result.
                if (headerTypeContainer1 == containerPdu2.getHeaderType()
                        && HEADER_TYPES.contains(headerTypeContainer1)) {
                    ret = Long.valueOf(getHeaderId(p1, headerTypeContainer1))
                            .compareTo(getHeaderId(p2, headerTypeContainer1));
                }
            }
            return ret;
        }

        private boolean areReceivedViaIpduMAcceptAll(AbstractPduInstance p1, AbstractPduInstance p2) {
            return isReceivedViaIpduMAcceptAll(p1) && isReceivedViaIpduMAcceptAll(p2);
        }

        private boolean isReceivedViaIpduMAcceptAll(AbstractPduInstance p) {
            boolean ret = false;
            // The conditions are checked left to right, so the container instance and its PDU are
            // only inspected for received PDUs whose containment is a ContainerPduContainment.
            if (p.getDirection() == CommunicationDirectionType.IN
                    && p.getContainment() instanceof ContainerPduContainment
                    && p.getContainerPduInstance().getPdu() instanceof IContainerIPdu) {
                IContainerIPdu containerPdu = getContainerPdu(p);
                ret = RxAcceptContainedIPduEnum.ACCEPTALL == containerPdu.getRxAcceptContainedIPdu();
            }
            return ret;
        }

        private long getHeaderId(AbstractPduInstance p, ContainerIPduHeaderTypeEnum headerTypeEnum) {
            // This cast holds because getHeaderId is only called after isReceivedViaIpduMAcceptAll
            // confirmed the containment type for both instances.
            IContainedIPduProps containedProps = ((ContainerPduContainment) p.getContainment()).getContainedPduProps();
            // Picks the ID that matches the container's header type; compare passes the first
            // container's type, which equals the second's at that point.
            return headerTypeEnum == ContainerIPduHeaderTypeEnum.LONGHEADER
                    ? containedProps.getHeaderIdLongHeader()
                    : containedProps.getHeaderIdShortHeader();
        }

        private IContainerIPdu getContainerPdu(AbstractPduInstance p) {
            return (IContainerIPdu) p.getContainerPduInstance().getPdu();
        }

    }

    /**
     * When both instances are Tx fanout candidates, orders them by the qualified name of their
     * communication cluster; PDUs on the same cluster tie here and fall through to the VLAN
     * comparator.
     */
    private static class FanoutPduComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = 0;
            if (TxPduFanoutHelper.isTxPduFanoutCandidate(p1) && TxPduFanoutHelper.isTxPduFanoutCandidate(p2)) {
                ICommunicationCluster clst1 = p1.getCommunicationCluster();
                ICommunicationCluster clst2 = p2.getCommunicationCluster();
                ret = Collector.getQualifiedName(clst1, clst1.getARPackage())
                        .compareTo(Collector.getQualifiedName(clst2, clst2.getARPackage()));
            }
            return ret;
        }

    }

    private static class VLANFanoutPduComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = 0;
            if (TxPduFanoutHelper.isTxPduFanoutCandidate(p1) && TxPduFanoutHelper.isTxPduFanoutCandidate(p2)) {
                ICommunicationCluster clst1 = p1.getCommunicationCluster();
                ICommunicationCluster clst2 = p2.getCommunicationCluster();
                // The cluster check is by identity and only for Ethernet, so this applies only to
                // fanout of one PDU to different VLAN channels of the same Ethernet cluster,
                // ordered by channel short name.
                if (clst1 == clst2 && clst1 instanceof IEthernetCluster) {
                    IPhysicalChannel vlan1 = p1.getPhysicalChannel();
                    IPhysicalChannel vlan2 = p2.getPhysicalChannel();
                    ret = vlan1.getShortName().compareTo(vlan2.getShortName());
                }
            }
            return ret;
        }

    }

    /**
     * Orders two SDU instances by the path of their physical channel, so equal SDUs on different
     * channels keep a stable order.
     */
    private static class SduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = 0;
            if (p1 instanceof SduInstance && p2 instanceof SduInstance) {
                IPhysicalChannel ch1 = ((SduInstance) p1).getPhysicalChannel();
                IPhysicalChannel ch2 = ((SduInstance) p2).getPhysicalChannel();

                ret = getQualifiedName(ch1).compareTo(getQualifiedName(ch2));
            }
            return ret;
        }

        private String getQualifiedName(IPhysicalChannel chn) {
            // Builds the cluster's qualified name with the channel's short name appended after a
            // slash, so channels are grouped by cluster first.
            ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(chn);
            StringBuilder b = new StringBuilder(Collector.getQualifiedName(clst, clst.getARPackage()));
            b.append("/").append(chn.getShortName());
            return b.toString();
        }

    }

    private static class CanTpNPduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
            int ret = 0;
            if (p1 instanceof CanTpNPduInstance && p2 instanceof CanTpNPduInstance) {
                // Only the first instance's direction is checked; the direction comparator earlier
                // in the chain guarantees the second has the same direction.
                if (p1.getDirection() == CommunicationDirectionType.OUT) {
                    CanTpNPduInstance canTpNPdu1 = (CanTpNPduInstance) p1;
                    CanTpNPduInstance canTpNPdu2 = (CanTpNPduInstance) p2;
                    AbstractPduInstance canTpSdu1 = canTpNPdu1.getSduInstanceOfTxNPdu();
                    AbstractPduInstance canTpSdu2 = canTpNPdu2.getSduInstanceOfTxNPdu();
                    if (canTpSdu1 != null && canTpSdu2 != null) {
                        // Transmitted N-PDUs are ordered by their SDU instances through the full
                        // chain; if either SDU is null the result stays 0.
                        ret = DefaultPduInstanceComparator.INSTANCE.compare(canTpSdu1, canTpSdu2);
                    }
                } else {
                    CanTpNPduInstance canTpNPdu1 = (CanTpNPduInstance) p1;
                    CanTpNPduInstance canTpNPdu2 = (CanTpNPduInstance) p2;
                    // Received N-PDUs are ordered by their CAN frames; the casts assume a CanTp
                    // N-PDU instance always sits in a CanFrameInstance.
                    ret = compareCanTpNPduFrameInstances((CanFrameInstance) canTpNPdu1.getFrameInstance(),
                            (CanFrameInstance) canTpNPdu2.getFrameInstance());
                }
            }
            return ret;
        }

        /**
         * Compares addressing mode first when both triggerings have a valid one and the modes
         * differ, then the CAN identifier when both are valid. Example: equal modes with
         * identifiers 256 and 512 give a negative result. If either identifier is invalid the
         * result is 0.
         */
        private int compareCanTpNPduFrameInstances(CanFrameInstance cf1, CanFrameInstance cf2) {
            ICanFrameTriggering cft1 = cf1.getFrameTriggering();
            ICanFrameTriggering cft2 = cf2.getFrameTriggering();
            if (cft1.isCanAddressingModeValid() && cft2.isCanAddressingModeValid()) {
                CanAdressingModeType cam1 = cft1.getCanAddressingMode();
                CanAdressingModeType cam2 = cft2.getCanAddressingMode();
                if (cam1 != cam2) {
                    return cam1.compareTo(cam2);
                }
            }
            if (cft1.isIdentifierValid() && cft2.isIdentifierValid()) {
                return Long.valueOf(cft1.getIdentifier()).compareTo(cft2.getIdentifier());
            } else {
                return 0;
            }
        }

    }

    /**
     * Orders PDUs carried in CAN or LIN frames by the qualified name of their cluster; frame kinds
     * may be mixed, so a CAN PDU and a LIN PDU are also ordered this way.
     */
    private static class CanLinNameCollisionPduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            int ret = 0;
            // Non-fanout CAN/LIN PDUs are sorted by the name of their communication cluster.
            if (!isInstOrParentInstTxPduFanoutCandidate(o1) && !isInstOrParentInstTxPduFanoutCandidate(o2)) {
                AbstractFrameInstance f1 = o1.getFrameInstance();
                AbstractFrameInstance f2 = o2.getFrameInstance();
                if ((f1 instanceof CanFrameInstance || f1 instanceof LinFrameInstance)
                        && (f2 instanceof CanFrameInstance || f2 instanceof LinFrameInstance)) {
                    ICommunicationCluster clst1 = o1.getCommunicationCluster();
                    ICommunicationCluster clst2 = o2.getCommunicationCluster();
                    String clstPath1 = Collector.getQualifiedName(clst1, clst1.getARPackage());
                    String clstPath2 = Collector.getQualifiedName(clst2, clst2.getARPackage());
                    ret = clstPath1.compareTo(clstPath2);
                }
            }
            return ret;
        }

        private boolean isInstOrParentInstTxPduFanoutCandidate(AbstractPduInstance inst) {
            // Contained PDUs are treated like fanout PDUs here.
            return TxPduFanoutHelper.isTxPduFanoutCandidate(inst) || inst.isContainedPduInstance();
        }

    }

    private static class NoRxFanInAcrossClusterBoundariesInIfModulesComparator
            implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            int ret = 0;
            // Only received instances are handled, and checking the first is enough because both
            // share the same direction once this comparator runs.
            if (o1.getDirection() == CommunicationDirectionType.IN) {
                // Received PDUs are sorted by cluster unless both are contained in an accept-all
                // (dynamic) container PDU.
                if (!isContainedInDynamicPduContainment(o1)
                        || !isContainedInDynamicPduContainment(o2)) {
                    // Applies unless both PDUs sit, directly or further up, inside accept-all
                    // containers; in that case they tie here and are left to later comparators.
                    ICommunicationCluster clst1 = o1.getCommunicationCluster();
                    ICommunicationCluster clst2 = o2.getCommunicationCluster();
                    ret = Collector.getQualifiedName(clst1, clst1.getARPackage())
                            .compareTo(Collector.getQualifiedName(clst2, clst2.getARPackage()));
                }
            }
            return ret;
        }

        /**
         * Walks up the chain of PDU containments recursively and returns true as soon as any
         * ancestor is an accept-all container IPdu; the walk stops at the first containment that
         * is not a PDU containment.
         */
        private boolean isContainedInDynamicPduContainment(AbstractPduInstance inst) {
            boolean ret = false;
            AbstractContainment containment = inst.getContainment();
            if (containment instanceof AbstractPduContainment) {
                AbstractPduInstance parentPduInst = ((AbstractPduContainment) containment)
                        .getContainerPduInstance();
                ret = isParentInstContainerIPduAcceptAll(parentPduInst) || isContainedInDynamicPduContainment(parentPduInst);
            }
            return ret;
        }

        private boolean isParentInstContainerIPduAcceptAll(AbstractPduInstance parentPduInst) {
            boolean ret = false;
            IPdu pdu = parentPduInst.getPdu();
            if (pdu instanceof IContainerIPdu) {
                IContainerIPdu containerPdu = (IContainerIPdu) pdu;
                // Only a container IPdu with ACCEPTALL counts; any other PDU type, or any other
                // accept setting, gives false.
                ret = RxAcceptContainedIPduEnum.ACCEPTALL == containerPdu.getRxAcceptContainedIPdu();
            }
            return ret;
        }
    }

    private static class DoIPPduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            int ret = 0;
            // Applies only when both instances are DoIP PDU instances, which are ordered by the
            // path of their socket instance.
            if (isDoIPPduInstance(o1) && isDoIPPduInstance(o2)) {
                String socketConn1Path = getPath(o1.getSocketInstance());
                String socketConn2Path = getPath(o2.getSocketInstance());
                ret = socketConn1Path.compareTo(socketConn2Path);
            }
            return ret;
        }

        private String getPath(EthernetSocketInstance socketInst) {
            // A null socket yields the empty string, which sorts before every non-empty path.
            // Example: bundle path "A/B" with short label "s1" gives "A/B/s1"; without a label the
            // path is just "A/B".
            String ret = "";
            if (socketInst != null) {
                String shortLabel = socketInst.getShortLabel();
                ret = socketInst.getPathToBundle() + (shortLabel != null ? "/" + shortLabel : "");
            }
            return ret;
        }

        private boolean isDoIPPduInstance(AbstractPduInstance pduInst) {
            return DoIPConnectionInfoCollector.isDoIPPduInstance(pduInst);
        }

    }

    @Override
    public int compare(AbstractPduInstance p1, AbstractPduInstance p2) {
        // The identity shortcut returns 0 at once and skips the chain for an instance compared
        // with itself.
        if (p1 == p2) {
            return 0;
        }

        int ret = 0;
        // Stops at the first comparator with a non-zero result; if every comparator returns 0, the
        // two instances are treated as equal.
        for (Comparator<AbstractPduInstance> comp : COMPARATOR_CHAIN) {
            ret = comp.compare(p1, p2);
            if (ret != 0) {
                break;
            }
        }

        return ret;
    }

    /**
     * Sorts PDUs by their container PDU or, if not contained in PDUs, by their container instance name.
     */
    private static class PduRUpperLayerTxFanoutComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            int ret = 0;
            AbstractContainment co1 = o1.getContainment();
            AbstractContainment co2 = o2.getContainment();
            // When both instances are contained in PDUs they are ordered by their containers; in
            // every other case, including one contained and one not, by the container instance
            // names.
            if (co1 instanceof AbstractPduContainment && co2 instanceof AbstractPduContainment) {
                // Both are contained in PDUs
                CommunicationDirectionType dir = o1.getDirection();
                ret = compareContainerPduInstances((AbstractPduContainment) co1, (AbstractPduContainment) co2, dir);
            } else {
                // Otherwise compare by container instance name
                ret = co1.getContainerInstanceName().compareTo(co2.getContainerInstanceName());
            }
            return ret;
        }

        private int compareContainerPduInstances(
                AbstractPduContainment co1,
                AbstractPduContainment co2,
                CommunicationDirectionType dir) {
            int ret = 0;
            IPdu cp1 = co1.getContainerPduInstance().getPdu();
            IPdu cp2 = co2.getContainerPduInstance().getPdu();
            // Transmitted PDUs always follow their containers' qualified names. Received PDUs do
            // so only when both containers are container IPdus and at least one of them does not
            // accept all; otherwise the result stays 0.
            if (CommunicationDirectionType.OUT == dir) {
                ret = compareQualifiedName(cp1, cp2);
            } else if (cp1 instanceof IContainerIPdu && cp2 instanceof IContainerIPdu) {
                IContainerIPdu containerPDU1 = (IContainerIPdu) cp1;
                IContainerIPdu containerPDU2 = (IContainerIPdu) cp2;
                if ((containerPDU1.getRxAcceptContainedIPdu() != RxAcceptContainedIPduEnum.ACCEPTALL) || (containerPDU2.getRxAcceptContainedIPdu() != RxAcceptContainedIPduEnum.ACCEPTALL)) {
                    // Received PDUs are sorted by container unless both containers accept all
                    ret = compareQualifiedName(cp1, cp2);
                }
            }
            return ret;
        }

    }

    /**
     * Prefer crypto payload being sorted first, and crypto authentication second
     */
    private static class CryptoPayloadAndCryptoAuthComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            int ret = 0;
            // Applies only when both instances are PduInstance.
            if (o1 instanceof PduInstance && o2 instanceof PduInstance) {
                PduInstance pi1 = (PduInstance) o1;
                PduInstance pi2 = (PduInstance) o2;
                // When exactly one of the two is the payload of a crypto PDU, that one sorts
                // first; when both or neither are, the result is 0.
                if (pi1.isPayloadPduInstanceOfCryptoPduInstance() != pi2.isPayloadPduInstanceOfCryptoPduInstance()) {
                    ret = pi1.isPayloadPduInstanceOfCryptoPduInstance() ? -1 : 1;
                }
            }
            return ret;
        }

    }

    private static class J1939RequestableComPduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            // Both instances must be J1939 requestable COM PDU instances before the ordering is
            // delegated to J1939Helper; any other pair returns 0.
            if (o1 instanceof J1939RequestableComPduInstance && o2 instanceof J1939RequestableComPduInstance) {
                return J1939Helper.compareComRequestableLayers(o1, o2);
            }
            return 0;
        }
    }

    private static class J1939RequestableComSduInstanceComparator implements Comparator<AbstractPduInstance> {

        @Override
        public int compare(AbstractPduInstance o1, AbstractPduInstance o2) {
            // Same delegation as the previous comparator, but for pairs of J1939 transport SDU
            // instances.
            if (o1 instanceof J1939TpSduInstance && o2 instanceof J1939TpSduInstance) {
                return J1939Helper.compareComRequestableLayers(o1, o2);
            }
            return 0;
        }
    }

    /**
     * Compares the qualified names lexicographically by character code, so the order is
     * case-sensitive and an upper-case name sorts before a lower-case one.
     */
    private static int compareQualifiedName(IPdu p1, IPdu p2) {
        String p1Name = Collector.getQualifiedName(p1, p1.getARPackage());
        String p2Name = Collector.getQualifiedName(p2, p2.getARPackage());
        return p1Name.compareTo(p2Name);
    }

}
