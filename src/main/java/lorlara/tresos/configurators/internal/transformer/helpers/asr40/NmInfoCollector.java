package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCoordinator;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class NmInfoCollector {

  public interface INmBusTypeAdapter {

    boolean retainCluster(INmCluster clst);


    boolean retainNode(INmNode node);
  }


  public static final INmBusTypeAdapter ALL_BUS_TYPES = new INmBusTypeAdapter() {

    @Override
    public boolean retainCluster(INmCluster clst) {
      return true;
    }


    @Override
    public boolean retainNode(INmNode node) {
      return true;
    }
  };
  public static final INmBusTypeAdapter CAN_BUS_TYPES = new INmBusTypeAdapter() {

    @Override
    public boolean retainCluster(INmCluster clst) {
      return clst instanceof ICanNmCluster;
    }


    @Override
    public boolean retainNode(INmNode node) {
      return node instanceof ICanNmNode;
    }
  };
  public static final INmBusTypeAdapter FLEXRAY_BUS_TYPES = new INmBusTypeAdapter() {

    @Override
    public boolean retainCluster(INmCluster clst) {
      return clst instanceof IFlexrayNmCluster;
    }


    @Override
    public boolean retainNode(INmNode node) {
      return node instanceof IFlexrayNmNode;
    }
  };
  public static final INmBusTypeAdapter ETHERNET_BUS_TYPES = new INmBusTypeAdapter() {

    @Override
    public boolean retainCluster(INmCluster clst) {
      return clst instanceof IUdpNmCluster;
    }


    @Override
    public boolean retainNode(INmNode node) {
      return node instanceof IUdpNmNode;
    }
  };
  public static final INmBusTypeAdapter J1939_BUS_TYPES = new INmBusTypeAdapter() {

    @Override
    public boolean retainCluster(INmCluster clst) {
      return clst instanceof IJ1939NmCluster;
    }


    @Override
    public boolean retainNode(INmNode node) {
      return node instanceof IJ1939NmNode;
    }
  };

  /**
   * <p>
   * This method selects relevant {@link INmCluster}s and {@link INmNode}s from a {@link ISystem}
   * related to an {@link IEcuInstance} and returns them as {@link LinkedHashMap}. It uses an
   * {@link IEcuInstance} and {@link ISystem} as parameters.
   * </p>
   * <p>
   * All {@link INmCluster}s accepted by the adapter whose {@link ICommunicationCluster} is one of
   * the clusters of the input {@link IEcuInstance} are extracted together with their
   * {@link INmNode}s for which all of the following criteria are satisfied:
   * <ol>
   * <li>It is accepted by the adapter</li>
   * <li>Its {@link INmNode#getController()} is one of the {@link ICommunicationController}s of the
   * input {@link IEcuInstance}</li>
   * <li>Its {@link INmNode#getNmIfEcu()} refers to the input {@link IEcuInstance}</li>
   * </ol>
   * Clusters without any such node are omitted.
   * </p>
   *
   * @param ecu {@link IEcuInstance} for which the related {@link INmCluster}s and {@link INmNode}s
   *        shall be selected
   * @param sys {@link ISystem} from which the related {@link INmCluster}s and {@link INmNode}s
   *        shall be selected
   * @param adapter an adapter to select the type of the {@link INmCluster}s and {@link INmNode}s
   *        that should be returned
   *
   * @return {@link LinkedHashMap} with the {@link INmCluster}s and {@link INmNode}s of the input
   *         {@link IEcuInstance}
   **/
  public static LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> getNmClustersAndNodesOfEcuInstance( // nopmd
      IEcuInstance ecu, ISystem sys, final INmBusTypeAdapter adapter) {
    // get results
    LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> ret = new LinkedHashMap<>();
    // get {@link LinkedHashSet} of {@link ICommunicationController}s contained in the input {@link
    // IEcuInstance}
    final LinkedHashSet<ICommunicationController> ctrsOfEcu = new LinkedHashSet<>();
    Collection<? extends ICommunicationCluster> clusters =
        Collector.getCommunicationClustersOfECUInstance(ecu, sys);
    for (ICommunicationCluster cluster : clusters) {
      ctrsOfEcu.addAll(TopologyCollector.getControllersOfEcuInstanceAndCluster(ecu, cluster));
    }
    // iterate over all {@link INmConfig}s
    for (INmConfig nmConfig : SystemModelAdaptor.getNmConfigsOfSystem(sys)) {
      for (INmCluster nmCluster : nmConfig.getNmClusters().values()) {
        // only treat clusters of the given type
        if (!adapter.retainCluster(nmCluster)) {
          continue;
        }
        // check if {@link ICommunicationCluster} of {@link INmCluster} is contained in
        // the collection of relevant {@link ICommunicationCluster}s
        if (!clusters.contains(getCommunicationClusterOfNmCluster(nmCluster))) {
          continue;
        }
        final LinkedHashSet<INmNode> nmNodes = new LinkedHashSet<>();
        // filter the {@link INmNode}s of the current {@link INmCluster}
        nmNodes.addAll(AbstractInstanceFilter.apply(new AbstractInstanceFilter<INmNode>() {

          @Override
          public boolean retainInst(INmNode nmNode) {
            return adapter.retainNode(nmNode)
                // get {@link ICommunicationController} of {@link INmNode}
                && ctrsOfEcu.contains(nmNode.getController())
                // get {@link INmEcu} from {@link INmNode}
                && nmNode.getNmIfEcu() != null
                // get {@link IEcuInstance} from {@link INmEcu}
                && nmNode.getNmIfEcu().getEcuInstance() == ecu;
          }
        }, new LinkedHashSet<>(nmCluster.getNmNodes().values())));
        // skip if no {@link INmNode}s were stored
        if (nmNodes.isEmpty()) {
          continue;
        }
        // store in return variable
        ret.put(nmCluster, nmNodes);
      }
    }
    return ret;
  }

  /**
   *
   * @param nmNode
   * @param nmCluster
   *
   * @return {@link INmCoordinator} from which the {@link INmNode} is referred to the given
   *         {@link INmCluster}
   */
  public static INmCoordinator getNmCoordinatorOfNmNodeAndNmCluster(INmNode nmNode,
      INmCluster nmCluster) {
    final INmEcu nmEcu = nmNode.getNmIfEcu();
    if (nmEcu != null) {
      INmCoordinator coord = nmEcu.getNmCoordinator();
      if (coord != null) {
        if (coord.getNmNodes().contains(nmNode) && nmCluster.getNmNodes().containsValue(nmNode)) {
          return coord;
        }
      }
    }
    return null;
  }

  /**
   *
   * @param nmEcus
   *
   * @return {@link LinkedHashSet} of {@link INmCoordinator}s of the {@link LinkedHashSet} of
   *         {@link INmEcu}s
   */
  public static LinkedHashSet<INmCoordinator> getNmCoordinatorsOfNmEcus(
      LinkedHashSet<INmEcu> nmEcus) {
    LinkedHashSet<INmCoordinator> ret = new LinkedHashSet<>();
    for (INmEcu nmEcu : nmEcus) {
      if (nmEcu.getNmCoordinator() != null) {
        ret.add(nmEcu.getNmCoordinator());
      }
    }
    return ret;
  }

  /**
   *
   * @param nmClusters
   * @param systemModel
   *
   * @return {@link LinkedHashSet} of {@link INmClusterCoupling}s coupling any of the given
   *         {@link INmCluster}s
   */
  public static LinkedHashSet<INmClusterCoupling> getNmClusterCouplingsOfNmClusters(
      Set<INmCluster> nmClusters, ISystem systemModel) {
    LinkedHashSet<INmClusterCoupling> ret = new LinkedHashSet<>();
    for (INmConfig nmConfig : SystemModelAdaptor.getNmConfigsOfSystem(systemModel)) {
      for (INmClusterCoupling coupling : nmConfig.getNmClusterCouplings()) {
        Set<INmCluster> coupledClusters = getCoupledClusters(coupling);
        for (INmCluster coupledCluster : coupledClusters) {
          if (nmClusters.contains(coupledCluster)) {
            ret.add(coupling);
          }
        }
      }
    }
    return ret;
  }

  private static Set<INmCluster> getCoupledClusters(INmClusterCoupling coupling) {
    Set<INmCluster> nmClusters = new LinkedHashSet<>();
    if (coupling instanceof ICanNmClusterCoupling) {
      nmClusters.addAll(((ICanNmClusterCoupling) coupling).getCoupledClusters());
    } else if (coupling instanceof IFlexrayNmClusterCoupling) {
      nmClusters.addAll(((IFlexrayNmClusterCoupling) coupling).getCoupledClusters());
    } else if (coupling instanceof IUdpNmClusterCoupling) {
      nmClusters.addAll(((IUdpNmClusterCoupling) coupling).getCoupledClusters());
    }
    return nmClusters;
  }

  /**
   *
   * @param nmClusters
   *
   * @return {@link LinkedHashSet} of {@link INmEcu}s of the given {@link LinkedHashMap} of
   *         {@link INmCluster}s and {@link INmNode}
   */
  public static LinkedHashSet<INmEcu> getNmEcusOfNmClusters(
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters) {
    LinkedHashSet<INmEcu> ret = new LinkedHashSet<>();
    for (LinkedHashSet<INmNode> nodes : nmClusters.values()) {
      for (INmNode node : nodes) {
        if (node.getNmIfEcu() != null) {
          ret.add(node.getNmIfEcu());
        }
      }
    }
    return ret;
  }

  /**
   *
   * @param nmClustersAndNodesOfEcu
   *
   * @return {@link Boolean} containing state of parameter NmPassiveModeEnabled. If any node has this
   *         parameter set to FALSE, the function will return {@code false}. If any nodes has this
   *         parameter set undefined, the function will return {@code null} (unless any other node
   *         has it set to FALSE). Otherwise {@code true} will be returned (if this parameter is set
   *         to {@code TRUE} in at least 1 node)
   */
  public static Boolean getNmPassiveModeEnableFromNodes(
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClustersAndNodesOfEcu) {
    Boolean ret = null;
    boolean anyNodeHasNmPassiveModeEnabledFalse = false;
    boolean anyNodeHasNmPassiveModeEnabledTrue = false;
    boolean anyNodeHasNmPassiveModeEnabledUndefined = false;
    for (LinkedHashSet<INmNode> nmNodesOfClusterAndEcu : nmClustersAndNodesOfEcu.values()) {
      for (INmNode node : nmNodesOfClusterAndEcu) {
        if (node.isNmPassiveModeEnabledValid()) {
          if (!node.getNmPassiveModeEnabled()) {
            anyNodeHasNmPassiveModeEnabledFalse = true;
          } else {
            anyNodeHasNmPassiveModeEnabledTrue = true;
          }
        } else {
          anyNodeHasNmPassiveModeEnabledUndefined = true;
        }
      }
    }
    // If any node has this parameter set to FALSE, the function will return {@code false}. If any
    // nodes has this
    // parameter set undefined, the function will return {@code null} (unless any other node has it
    // set to FALSE).
    // Otherwise {@code true} will be returned (if this parameter is set to {@code TRUE} in at least
    // 1 node)
    if (anyNodeHasNmPassiveModeEnabledFalse) {
      ret = Boolean.FALSE;
    } else if (!anyNodeHasNmPassiveModeEnabledUndefined && anyNodeHasNmPassiveModeEnabledTrue) {
      ret = Boolean.TRUE;
    }
    return ret;
  }

  /**
   * Check if the given {@link INmNode} references at least one rx or tx NM PDU.
   *
   * @param nmNode
   * @return TRUE if the node is not null and has any rx or tx NM PDUs
   */
  public static boolean nmNodeHasNmPdus(INmNode nmNode) {
    return (nmNode != null) && (nmNode.getRxNmPdus().size() > 0 || nmNode.getTxNmPdus().size() > 0);
  }

  /**
   * Determines the NM user data length from the user data PDUs of the given NM PDU instances and
   * reports an inconsistency if tx and rx lengths differ.
   *
   * @param rxNmPduInstance
   * @param txNmPduInstance
   * @param dic
   * @param configParamName
   * @param status
   * @return the user data length, preferring the tx length, or {@code null} if none is available
   */
  public static Long getNmUserDataLength(AbstractPduInstance rxNmPduInstance,
      AbstractPduInstance txNmPduInstance, DatagramInstanceCollector dic, String configParamName,
      APIOperationStatus status) {
    Long ret = null;
    final NmUserDataPduInstance txUDPduInst =
        dic.getNmUserDataPduInstanceForPduInstance(txNmPduInstance);
    final NmUserDataPduInstance rxUDPduInst =
        dic.getNmUserDataPduInstanceForPduInstance(rxNmPduInstance);
    if (txUDPduInst == null || rxUDPduInst == null) {
      if (txUDPduInst == null && rxUDPduInst == null) {
        ret = null;
      } else {
        ret = dic.getPduLengthBytes(txUDPduInst != null ? txUDPduInst : rxUDPduInst).orElse(null);
      }
    } else {
      // get length of tx and rx user data pdu instance
      final Optional<Long> txUDPduLen = dic.getPduLengthBytes(txUDPduInst);
      final Optional<Long> rxUDPduLen = dic.getPduLengthBytes(rxUDPduInst);
      final Long invalid = -1l;
      final long tx = txUDPduLen.orElse(invalid);
      final long rx = rxUDPduLen.orElse(invalid);
      // set user data length from getPduLengthBytes of user data pdu
      // (tx length if available, otherwise rx length)
      ret = txUDPduLen.isPresent() ? txUDPduLen.get() : rxUDPduLen.orElse(null);
      // check if tx and rx settings are identical
      if (tx != rx) {
        final String txNmPduPath = Collector.getQualifiedName(txUDPduInst.getPdu(),
            txUDPduInst.getPdu().getARPackage());
        final String rxNmPduPath = Collector.getQualifiedName(rxUDPduInst.getPdu(),
            txUDPduInst.getPdu().getARPackage());
        status.addStatus(
            CommonModelTransformerOperationStatus.INCONSISTENT_NM_USER_DATA_LENGTH(txNmPduPath,
                rxNmPduPath, ret, configParamName));
      }
    }
    // return
    return ret;
  }

  /**
   *
   * @param udpNmCluster
   *
   * @return {@link LinkedList} of {@link IEthernetPhysicalChannel}s the {@link IUdpNmCluster} is
   *         associated to. If the {@link IUdpNmCluster#getVlan()} is set to INVALID, the {@link
   *         LinkedList} might contain several {@link IEthernetPhysicalChannel}s
   */
  public static LinkedList<IEthernetPhysicalChannel> getVLANsOfUdpNmCluster(
      IUdpNmCluster udpNmCluster) {
    LinkedList<IEthernetPhysicalChannel> ret = new LinkedList<>();
    if (udpNmCluster.isVlanValid()) {
      ret.add(udpNmCluster.getVlan());
    } else {
      for (IPhysicalChannel vlan : SystemModelAdaptor
          .getPhysChannelsOfCluster(udpNmCluster.getCommunicationCluster())) {
        if (vlan instanceof IEthernetPhysicalChannel) {
          ret.add((IEthernetPhysicalChannel) vlan);
        }
      }
    }
    return ret;
  }

  /**
   * get the communication cluster of a given NM cluster or the communication cluster which is used
   * by that Udp Nm Cluster
   *
   * @param nmClst
   *
   * @return the communication cluster, or {@code null} if none is found
   */
  public static ICommunicationCluster getCommunicationClusterOfNmCluster(INmCluster nmClst) {
    ICommunicationCluster ret = nmClst.getCommunicationCluster();
    if (ret == null && (nmClst instanceof IUdpNmCluster)) {
      IEthernetPhysicalChannel ch = ((IUdpNmCluster) nmClst).getVlan();
      if (ch != null) {
        ret = SystemModelAdaptor.getClusterOfPhysicalChannel(ch);
      }
    }
    return ret;
  }

  /**
   * does the NM cluster participate in PNC
   *
   * @param nmClst
   *
   * @return the configured PNC participation, {@code true} if it is not set
   */
  public static boolean isPNCParticipationActivated(INmCluster nmClst) {
    boolean ret = true;
    if (nmClst.isNmPncParticipationValid()) {
      ret = nmClst.getNmPncParticipation();
    }
    return ret;
  }

  /**
   * is any of the NM clusters participating in PNC
   *
   * @param nmClsts
   *
   * @return {@code true} if at least one NM cluster participates in PNC
   */
  public static boolean isAnyNmClusterParticipatingInPNC(Collection<INmCluster> nmClsts) {
    boolean ret = false;
    for (INmCluster nmClst : nmClsts) {
      if (isPNCParticipationActivated(nmClst)) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Returns NmNodeDetectionEnabled of the NM cluster, falling back to the NM ECU setting.
   *
   * @param nmClst
   * @param nmEcu
   *
   * @return the setting, or {@code null} if neither is valid
   */
  public static Boolean getNmNodeDetectionEnabled(INmCluster nmClst, INmEcu nmEcu) {
    return getNmClstOrNmEcuParam(nmClst, nmEcu, c -> c.isNmNodeDetectionEnabledValid(),
        c -> c.getNmNodeDetectionEnabled(), e -> e.isNmNodeDetectionEnabledValid(),
        e -> e.getNmNodeDetectionEnabled());
  }

  /**
   * Returns NmNodeIdEnabled of the NM cluster, falling back to the NM ECU setting.
   *
   * @param nmClst
   * @param nmEcu
   *
   * @return the setting, or {@code null} if neither is valid
   */
  public static Boolean getNmNodeIdEnabled(INmCluster nmClst, INmEcu nmEcu) {
    return getNmClstOrNmEcuParam(nmClst, nmEcu, c -> c.isNmNodeIdEnabledValid(),
        c -> c.getNmNodeIdEnabled(), e -> e.isNmNodeIdEnabledValid(), e -> e.getNmNodeIdEnabled());
  }

  /**
   * Returns NmRepeatMsgIndEnabled of the NM cluster, falling back to the NM ECU setting.
   *
   * @param nmClst
   * @param nmEcu
   *
   * @return the setting, or {@code null} if neither is valid
   */
  public static Boolean getNmRepeatMsgIndEnabled(INmCluster nmClst, INmEcu nmEcu) {
    return getNmClstOrNmEcuParam(nmClst, nmEcu, c -> c.isNmRepeatMsgIndEnabledValid(),
        c -> c.getNmRepeatMsgIndEnabled(), e -> e.isNmRepeatMsgIndEnabledValid(),
        e -> e.getNmRepeatMsgIndEnabled());
  }

  /**
   * Returns the NM cluster parameter if valid, otherwise the NM ECU parameter if valid.
   *
   * @param nmClst
   * @param nmEcu
   * @param firstValidAccessor
   * @param firstAccessor
   * @param fallbackValidAccessor
   * @param fallbackAccessor
   *
   * @return the parameter value, or {@code null} if neither is valid
   */
  private static Boolean getNmClstOrNmEcuParam(INmCluster nmClst, INmEcu nmEcu,
      Function<INmCluster, Boolean> firstValidAccessor, Function<INmCluster, Boolean> firstAccessor,
      Function<INmEcu, Boolean> fallbackValidAccessor, Function<INmEcu, Boolean> fallbackAccessor) {
    Boolean ret = null;
    // first take ECU Nm setting if valid
    if ((nmEcu != null) && fallbackValidAccessor.apply(nmEcu)) {
      ret = fallbackAccessor.apply(nmEcu);
    }
    // then take NM cluster setting if valid
    if (firstValidAccessor.apply(nmClst)) {
      ret = firstAccessor.apply(nmClst);
    }
    return ret;
  }

}
