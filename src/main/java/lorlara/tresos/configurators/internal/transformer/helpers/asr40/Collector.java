/*
 * Static helpers that answer questions about a system communication model from the viewpoint of
 * one ECU instance. Most queries start from the ECU's connectors. Their port maps give the ECU's
 * ports. Scanning every cluster's physical channels for those connectors gives the ECU's channels.
 * From the channels come clusters, PDU, signal and frame triggerings, and a triggering is kept
 * only when one of its ports is among the ECU's ports. Directions are read from those matching
 * ports, so the Rx and Tx PDU results follow port direction. Recursive walks over substituted
 * frames and nested PDU groups carry a processed set, and insertion-ordered sets remove duplicates
 * while keeping model order.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinEventTriggeredFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinScheduleTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinSporadicFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static and the class has no fields, so every call recomputes its answer from the
 * model objects passed in.
 */
public class Collector {
    /**
     * Concatenates the port-map values of each of the ECU's connectors in connector order; the
     * result is a list, so nothing here removes repeated ports.
     */
    public static Collection<? extends ICommConnectorPort> getCommConnectorPortsOfECUInstance(IEcuInstance ecu) {
        Collection<ICommConnectorPort> ecuInstCommConnPorts = new ArrayList<ICommConnectorPort>();
        for (ICommunicationConnector commConn : getCommunicationConnectorsOfECUInstance(ecu)) {
            ecuInstCommConnPorts.addAll(commConn.getEcuCommPortInstances().values());
        }
        return ecuInstCommConnPorts;
    }

    /**
     * Hands back the values of the ECU's connector map without building a new collection; several
     * callers run contains on it directly.
     */
    public static Collection<? extends ICommunicationConnector> getCommunicationConnectorsOfECUInstance(IEcuInstance ecu) {
        return ecu.getConnectors().values();
    }

    /**
     * Returns all clusters the given ECU instance is connected to.
     */
    public static Collection<? extends ICommunicationCluster> getCommunicationClustersOfECUInstance(IEcuInstance ecu,
            ISystem sys) {
        // A LinkedHashSet is used because several channels of one cluster map to the same cluster,
        // which must appear once, at the position of the first such channel.
        Set<ICommunicationCluster> ecuInstClusters = new LinkedHashSet<ICommunicationCluster>();
        for (IPhysicalChannel ch : getPhysicalChannelsOfECUInstance(ecu, sys)) {
            ecuInstClusters.add(SystemModelAdaptor.getClusterOfPhysicalChannel(ch));
        }
        return ecuInstClusters;
    }

    /**
     * Finds the channels by scanning every cluster and channel of the system and checking each
     * channel's connectors against the ECU's own, so the cost grows with the whole topology. The
     * connectors are first copied into a set so the innermost contains is a hash lookup. A channel
     * reached through two ECU connectors is still returned once.
     */
    public static Collection<IPhysicalChannel> getPhysicalChannelsOfECUInstance(IEcuInstance ecu, ISystem sys) {
        LinkedHashSet<IPhysicalChannel> physChannels = new LinkedHashSet<IPhysicalChannel>();
        Set<ICommunicationConnector> ecuInstComCons = new LinkedHashSet<ICommunicationConnector>();
        ecuInstComCons.addAll(getCommunicationConnectorsOfECUInstance(ecu));
        for (ICommunicationCluster clst : SystemModelAdaptor.getCommunicationClustersOfSystem(sys)) {
            for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
                for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
                    if (ecuInstComCons.contains(connOfChn)) {
                        physChannels.add(clstPhysChn);
                    }
                }
            }
        }
        return physChannels;
    }

    /**
     * Same connector match as the system-wide variant but restricted to the channels of one
     * cluster, so no system is needed; contains runs on the connector collection as returned.
     */
    public static Collection<IPhysicalChannel> getPhysicalChannelsOfECUInstanceAndCluster(IEcuInstance ecu,
            ICommunicationCluster clst) {
        Collection<? extends ICommunicationConnector> ecuInstComCons = getCommunicationConnectorsOfECUInstance(ecu);
        LinkedHashSet<IPhysicalChannel> physChannels = new LinkedHashSet<IPhysicalChannel>();
        for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
            for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
                if (ecuInstComCons.contains(connOfChn)) {
                    physChannels.add(clstPhysChn);
                }
            }
        }
        return physChannels;
    }

    /**
     * Collects the direction of every frame port of the triggering that is also in the given
     * ports. A triggering with matching ports of both directions yields IN and OUT; one with no
     * matching port yields an empty collection.
     */
    public static Collection<CommunicationDirectionType> getConnectionDirectionTypesOfFrameTriggeringsAndCommConnectorPorts(
            Set<ICommConnectorPort> ports, IFrameTriggering ft) {
        Set<CommunicationDirectionType> ret = new LinkedHashSet<CommunicationDirectionType>();

        for (IFramePort fp : ft.getFramePorts()) {
            if (ports.contains(fp)) {
                ret.add(fp.getCommunicationDirection());
            }
        }
        return ret;
    }

    /**
     * Keeps the PDU triggerings of the ECU's channels that have at least one IPdu port belonging
     * to the ECU; order follows channel order and then each channel's triggering map.
     */
    public static Collection<IPduTriggering> getIPduTriggeringsOfECUInstance(IEcuInstance ecu, ISystem sys) {
        List<IPduTriggering> ret = new ArrayList<IPduTriggering>();
        // The ports are copied into a set once so the test for each triggering does hash lookups
        // instead of rebuilding the port list.
        LinkedHashSet<ICommConnectorPort> ecuInstCommConnPorts = new LinkedHashSet<ICommConnectorPort>(
                getCommConnectorPortsOfECUInstance(ecu));
        for (IPhysicalChannel chn : getPhysicalChannelsOfECUInstance(ecu, sys)) {
            for (IPduTriggering pduTrg : chn.getPduTriggerings().values()) {
                if (isPduTriggeringConnectedToCommConnectorPorts(ecuInstCommConnPorts, pduTrg)) {
                    ret.add(pduTrg);
                }
            }
        }
        return ret;
    }

    /**
     * True when at least one IPdu port of the triggering is among the given ports.
     */
    private static boolean isPduTriggeringConnectedToCommConnectorPorts(Set<? extends ICommConnectorPort> ports,
            IPduTriggering pt) {
        return containsAny(ports, pt.getIPduPorts());
    }

    /**
     * The result starts with the frame itself, followed by every frame reachable through
     * substitution, transitively, each once.
     */
    public static Collection<IFrame> getSubstitutedFramesOfFrame(IFrame frame) {
        LinkedHashSet<IFrame> ret = new LinkedHashSet<IFrame>();
        getSubstitutedFramesOfFrameInternal(frame, ret);
        return ret;
    }

    /**
     * The processed set is both the visited set and the result; checking it before recursing ends
     * cycles and shared substitutes. Only sporadic and event-triggered LIN frames have children,
     * so every other frame type ends the descent. Example: sporadic S substitutes A and B, and A
     * is event-triggered with unconditional frame B; the result is S, A, B, because B is already
     * processed when reached from S.
     */
    private static void getSubstitutedFramesOfFrameInternal(IFrame frame, Set<IFrame> processed) {
        if (!processed.contains(frame)) {
            processed.add(frame);
            if (frame instanceof ILinSporadicFrame) {
                ILinSporadicFrame frm = (ILinSporadicFrame) frame;
                for (IFrame substFrm : frm.getSubstitutedFrames()) {
                    getSubstitutedFramesOfFrameInternal(substFrm, processed);
                }
            } else if (frame instanceof ILinEventTriggeredFrame) {
                ILinEventTriggeredFrame frm = (ILinEventTriggeredFrame) frame;
                for (IFrame substFrm : frm.getLinUnconditionalFrames()) {
                    getSubstitutedFramesOfFrameInternal(substFrm, processed);
                }
            }
        }
    }

    /**
     * Mappings whose PDU is null are skipped, and a PDU mapped into the frame twice appears once.
     */
    public static Collection<IPdu> getPdusOfFrame(IFrame frame) {
        LinkedHashSet<IPdu> pdusOfFrame = new LinkedHashSet<IPdu>();
        for (IPduToFrameMapping pduMappingOfFrame : frame.getPduToFrameMappings().values()) {
            IPdu pdu = pduMappingOfFrame.getPdu();
            if (pdu != null) {
                pdusOfFrame.add(pdu);
            }
        }
        return pdusOfFrame;
    }

    /**
     * One processed set is shared across all associated groups, so a group reachable from two of
     * them is expanded only once. Example: associated G1 contains G2, and G2 is also associated;
     * G1 yields G1 and G2, then G2 yields nothing new.
     */
    public static Collection<IISignalIPduGroup> getPduGroupsOfEcuInstance(IEcuInstance ecu) {
        LinkedHashSet<IISignalIPduGroup> ret = new LinkedHashSet<IISignalIPduGroup>();
        LinkedHashSet<IISignalIPduGroup> processed = new LinkedHashSet<IISignalIPduGroup>();
        for (IISignalIPduGroup pduGrp : ecu.getAssociatedComIPduGroups()) {
            ret.addAll(getPduGroupsOfPduGroup(pduGrp, processed));
        }
        return ret;
    }

    /**
     * Pre-order walk: the group comes before its contained groups. An already processed group
     * returns an empty set, which also stops cycles among contained groups.
     */
    private static LinkedHashSet<IISignalIPduGroup> getPduGroupsOfPduGroup(IISignalIPduGroup grp,
            LinkedHashSet<IISignalIPduGroup> processed) {
        LinkedHashSet<IISignalIPduGroup> ret = new LinkedHashSet<IISignalIPduGroup>();
        if (!processed.contains(grp)) {
            ret.add(grp);
            processed.add(grp);
            for (IISignalIPduGroup pduGrp : grp.getContainedISignalIPduGroups()) {
                ret.addAll(getPduGroupsOfPduGroup(pduGrp, processed));
            }
        }
        return ret;
    }

    /**
     * For each PDU triggering connected to the ECU, adds its PDU once for every matching port
     * whose direction equals the requested one. A PDU sent on one triggering and received on
     * another therefore appears in both the Rx and Tx results, and triggerings without a PDU
     * contribute nothing.
     */
    private static Set<IPdu> getIPdusOfECUInstance(IEcuInstance ecu, ISystem sys, CommunicationDirectionType pduDir) {
        Set<IPdu> ret = new LinkedHashSet<IPdu>();
        LinkedHashSet<ICommConnectorPort> ccCommConnPorts = new LinkedHashSet<ICommConnectorPort>(
                getCommConnectorPortsOfECUInstance(ecu));
        for (IPduTriggering pt : getIPduTriggeringsOfECUInstance(ecu, sys)) {
            for (CommunicationDirectionType dir : getConnectionDirectionTypesOfPduTriggeringsAndCommConnectorPorts(
                    ccCommConnPorts, pt)) {
                if (pduDir.equals(dir) && pt.getIPdu() != null) {
                    ret.add(pt.getIPdu());
                }
            }
        }
        return ret;
    }

    /**
     * Received PDUs are those whose matching ECU port has direction IN.
     */
    public static Set<IPdu> getRxIPdusOfECUInstance(IEcuInstance val, ISystem sysCfg) {
        return getIPdusOfECUInstance(val, sysCfg, CommunicationDirectionType.IN);
    }

    /**
     * Sent PDUs are those whose matching ECU port has direction OUT.
     */
    public static Set<IPdu> getTxIPdusOfECUInstance(IEcuInstance val, ISystem sysCfg) {
        return getIPdusOfECUInstance(val, sysCfg, CommunicationDirectionType.OUT);
    }

    /**
     * Counterpart of the frame-port direction helper for IPdu ports; returns each distinct
     * direction of the triggering's ports that are among the given ports.
     */
    private static Collection<CommunicationDirectionType> getConnectionDirectionTypesOfPduTriggeringsAndCommConnectorPorts(
            Set<ICommConnectorPort> ports, IPduTriggering pt) {
        Set<CommunicationDirectionType> ret = new LinkedHashSet<CommunicationDirectionType>();
        for (IIPduPort pp : pt.getIPduPorts()) {
            if (ports.contains(pp)) {
                ret.add(pp.getCommunicationDirection());
            }
        }
        return ret;
    }

    /**
     * Joins the package path and the short name with a slash; with a null package the path is
     * empty, giving "/" followed by the name.
     */
    public static String getQualifiedName(IIdentifiable id, IARPackage pkg) {
        return getARPackagePath(pkg) + "/" + id.getShortName();
    }

    /**
     * Recurses to the root through the parent package, and each level appends its own name after
     * its parent's path, so the root comes first. Example: package B under A, which has no parent,
     * yields "" + "/A" + "/B" = "/A/B".
     */
    public static String getARPackagePath(IARPackage arp) {
        if (arp == null) {
            return "";
        } else {
            return getARPackagePath(SystemModelAdaptor.getParentPackage(arp)) + "/" + arp.getShortName();
        }
    }

    /**
     * CAN clusters are those among the ECU's clusters that are instances of the abstract CAN
     * cluster type.
     */
    public static Collection<IAbstractCanCluster> getCanClustersOfEcuInstance(IEcuInstance ecu, ISystem sys) {
        return getClusterOfEcuAndType(ecu, sys, IAbstractCanCluster.class);
    }

    /**
     * Fills both out-parameters: the cluster's channels where one of the ECU's connectors is
     * driven by exactly this controller (reference equality), and the ports of those connectors. A
     * connector on several channels adds its ports again, but the set keeps one copy.
     */
    private static void getChannelsAndCommConnPortsOfEcuInstanceClusterAndController(IEcuInstance ecu,
            ICommunicationCluster clst, ICommunicationController ctrl, LinkedHashSet<IPhysicalChannel> ftChns,
            LinkedHashSet<ICommConnectorPort> ccCommConnPorts) {
        Collection<? extends ICommunicationConnector> ecuCommCons = getCommunicationConnectorsOfECUInstance(ecu);
        for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
            for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
                if (ecuCommCons.contains(connOfChn) && (connOfChn.getCommController() == ctrl)) {
                    ccCommConnPorts.addAll(connOfChn.getEcuCommPortInstances().values());
                    ftChns.add(clstPhysChn);
                }
            }
        }
    }

    /**
     * Pairs each frame triggering on the controller's channels with each direction of its ports
     * among that controller's ports. A triggering with ports in both directions gives two pairs,
     * and one without a matching port gives none; ports of other controllers of the same ECU are
     * not counted.
     */
    public static Collection<Pair<IFrameTriggering, CommunicationDirectionType>> getFrameTriggeringsOfECUInstanceClusterAndCtrl(
            IEcuInstance ecu, ICommunicationCluster clst, ICommunicationController ctrl) {
        Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ret = new ArrayList<Pair<IFrameTriggering, CommunicationDirectionType>>();
        LinkedHashSet<IPhysicalChannel> ftChns = new LinkedHashSet<IPhysicalChannel>();
        LinkedHashSet<ICommConnectorPort> ccCommConnPorts = new LinkedHashSet<ICommConnectorPort>();
        getChannelsAndCommConnPortsOfEcuInstanceClusterAndController(ecu, clst, ctrl, ftChns, ccCommConnPorts);

        for (IPhysicalChannel chn : ftChns) {
            for (IFrameTriggering ft : chn.getFrameTriggerings().values()) {
                for (CommunicationDirectionType dir : getConnectionDirectionTypesOfFrameTriggeringsAndCommConnectorPorts(
                        ccCommConnPorts, ft)) {
                    ret.add(new Pair<IFrameTriggering, CommunicationDirectionType>(ft, dir));
                }
            }
        }
        return ret;
    }

    /**
     * Matches by reference equality, so a null controller selects the connectors that have no
     * controller.
     */
    public static Collection<ICommunicationConnector> getCommunicationConnectorsOfController(IEcuInstance ecu,
            ICommunicationController ctr) {
        LinkedHashSet<ICommunicationConnector> ret = new LinkedHashSet<ICommunicationConnector>();
        for (ICommunicationConnector conn : getCommunicationConnectorsOfECUInstance(ecu)) {
            if (ctr == conn.getCommController()) {
                ret.add(conn);
            }
        }
        return ret;
    }

    /**
     * Same pattern as the PDU triggering query, but tested against the signal ports of each signal
     * triggering.
     */
    public static Collection<IISignalTriggering> getISignalTriggeringsOfECUInstance(IEcuInstance ecu, ISystem sys) {
        Collection<IISignalTriggering> ret = new ArrayList<IISignalTriggering>();
        LinkedHashSet<ICommConnectorPort> ecuInstCommConnPorts = new LinkedHashSet<ICommConnectorPort>();
        ecuInstCommConnPorts.addAll(getCommConnectorPortsOfECUInstance(ecu));

        for (IPhysicalChannel chn : getPhysicalChannelsOfECUInstance(ecu, sys)) {
            for (IISignalTriggering signalTrg : chn.getISignalTriggerings().values()) {
                if (isSignalTriggeringConnectedToCommConnectorPorts(ecuInstCommConnPorts, signalTrg)) {
                    ret.add(signalTrg);
                }
            }
        }
        return ret;
    }

    private static boolean isSignalTriggeringConnectedToCommConnectorPorts(Set<? extends ICommConnectorPort> ports,
            IISignalTriggering st) {
        return containsAny(ports, st.getISignalPorts());
    }

    /**
     * Gathers the slaves of every LIN cluster the ECU reaches, including slaves of other ECUs,
     * with duplicates across clusters removed.
     */
    public static Set<ILinSlave> getLinSlavesOfEcuInstance(ISystem sys, IEcuInstance ecu) {
        Set<ILinSlave> linSlaves = new LinkedHashSet<ILinSlave>();
        for (ILinCluster linCluster : getLinClustersOfEcuInstance(ecu, sys)) {
            linSlaves.addAll(getLinSlavesConnectedToCluster(linCluster));
        }
        return linSlaves;
    }

    public static Collection<ILinCluster> getLinClustersOfEcuInstance(IEcuInstance ecu, ISystem sys) {
        return getClusterOfEcuAndType(ecu, sys, ILinCluster.class);
    }

    /** Returns all lin slaves the lin cluster is connected to. */
    public static List<ILinSlave> getLinSlavesConnectedToCluster(ILinCluster linCluster) {
        Set<ILinSlave> linSlaves = new LinkedHashSet<ILinSlave>();
        for (IPhysicalChannel chn : SystemModelAdaptor.getPhysChannelsOfCluster(linCluster)) {
            for (ICommunicationConnector con : SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn)) {
                ICommunicationController ctr = con.getCommController();
                if (ctr instanceof ILinSlave) {
                    linSlaves.add((ILinSlave) ctr);
                }
            }
        }
        return new ArrayList<ILinSlave>(linSlaves);
    }

    /**
     * Returns the LIN frame triggerings of the channel that have no port belonging to a LIN master
     * connected to this channel.
     */
    public static Collection<ILinFrameTriggering> getSlaveToSlaveFrameTriggeringsOfChannel(IPhysicalChannel chn,
            ISystem sys) {
        // First collects the frame ports of every LIN master connector on this channel, across all
        // ECUs of the system. A LIN frame triggering is then kept when none of its frame ports is
        // among them, so a triggering with no ports at all also qualifies.
        LinkedHashSet<IFramePort> masterFrmPorts = new LinkedHashSet<IFramePort>();
        LinkedHashSet<ILinFrameTriggering> ret = new LinkedHashSet<ILinFrameTriggering>();
        Set<? extends ICommunicationConnector> connsOfChn = SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn);
        for (IEcuInstance inst : SystemModelAdaptor.getEcuInstancesOfSystem(sys)) {
            for (ICommunicationConnector commConn : inst.getConnectors().values()) {
                if ((commConn.getCommController() instanceof ILinMaster) && (connsOfChn.contains(commConn))) {
                    for (ICommConnectorPort prt : commConn.getEcuCommPortInstances().values()) {
                        if (prt instanceof IFramePort) {
                            masterFrmPorts.add((IFramePort) prt);
                        }
                    }
                }
            }
        }
        for (IFrameTriggering ft : chn.getFrameTriggerings().values()) {
            if (ft instanceof ILinFrameTriggering) {
                boolean isSlaveToSlaveFT = !containsAny(masterFrmPorts, ft.getFramePorts());
                if (isSlaveToSlaveFT) {
                    ret.add((ILinFrameTriggering) ft);
                }
            }
        }
        return ret;
    }

    /**
     * Only LIN channels have schedule tables; all tables of the ECU's LIN channels are merged,
     * with duplicates removed.
     */
    public static Collection<ILinScheduleTable> getLinScheduleTablesOfECUInstance(ISystem sys, IEcuInstance ecu) {
        LinkedHashSet<ILinScheduleTable> ret = new LinkedHashSet<ILinScheduleTable>();
        for (IPhysicalChannel chn : getPhysicalChannelsOfECUInstance(ecu, sys)) {
            if (chn instanceof ILinPhysicalChannel) {
                ret.addAll(((ILinPhysicalChannel) chn).getScheduleTables().values());
            }
        }
        return ret;
    }

    public static Collection<IFlexrayCluster> getFlexrayClustersOfEcuInstance(IEcuInstance ecu, ISystem sys) {
        return getClusterOfEcuAndType(ecu, sys, IFlexrayCluster.class);
    }

    /**
     * The unchecked cast to T holds only when the caller passes a class whose instances are T, as
     * the three public wrappers do. Order follows the ECU's cluster set.
     */
    private static <T> Collection<T> getClusterOfEcuAndType(IEcuInstance ecu, ISystem sys, Class<?> clazz) {
        Collection<T> ret = new ArrayList<T>();
        for (ICommunicationCluster clst : getCommunicationClustersOfECUInstance(ecu, sys)) {
            if (clazz.isInstance(clst)) {
                ret.add((T) clst);
            }
        }
        return ret;
    }

    /**
     * True when the two collections share at least one element by equals; false when either is
     * empty.
     */
    public static boolean containsAny(Collection<?> containingColl, Collection<?> containedColl) {
        return !Collections.disjoint(containingColl, containedColl);
    }

}
