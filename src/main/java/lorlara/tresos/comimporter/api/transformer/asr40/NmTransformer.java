/*
 * Builds the Nm module configuration for one ECU instance from the network-management part of the
 * system model. doTransform collects the ECU's NM clusters with their nodes and picks a
 * per-bus-type NmClusterAdaptor for each cluster by its class. Each adaptor turns its cluster into
 * channel config infos, and each info is exported as one NmChannelConfig container. The
 * NmGlobalConfig container is filled afterwards from the NM ECUs and coordinators of those
 * clusters. Global values are taken from the first ECU or coordinator, and the other members are
 * only compared against it through ParameterConsistencyChecker. Results and warnings are reported
 * through m_status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCoordinator;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.NmCoordinatorRoleEnum;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class NmTransformer extends AbstractV2ComTransformer {

  /**
   * A NmChannelConfigInfo is used during export for forwarding potentially modified information about
   * a single NmChannelConfig element to a further transformation function.
   *
   */
  private static class NmChannelConfigInfo {
    public final INmNode nmNode;
    public final String channelCfgName;
    /**
     * For CAN, FlexRay and J1939 clusters, channelCfgName is the mangled NM cluster name and
     * comMChannelName is the mangled name of its communication cluster. For UDP, both fields hold
     * the same mangled VLAN name.
     */
    public final String comMChannelName;

    public NmChannelConfigInfo(INmNode nmNode, String channelCfgName,
        String comMChannelName) {
      this.nmNode = nmNode;
      this.channelCfgName = channelCfgName;
      this.comMChannelName = comMChannelName;
    }

  }


  /**
   * One constant per supported NM cluster type, holding what differs between bus types: the bus
   * type choice, where the car wake-up flag is read from, and how a cluster maps to channel
   * configs. J1939_NM is the only generic (non-standard) bus type.
   */
  private enum NmClusterAdaptor {

    FLEXRAY_NM {
      @Override
      public String getStandardBusTypeString() {
        return "NM_BUSNM_FRNM";
      }

      @Override
      public Optional<Boolean> getNmCarWakeUpRxEnabled(INmCluster nmCluster) {
        Optional<Boolean> ret = Optional.empty();
        // The cast relies on get() choosing this constant only for FlexRay clusters through
        // NM_CLST_ADAPTOR_MAP. An invalid value gives an empty Optional, which
        // exportCarWakeUpRxEnabled counts as undefined.
        IFlexrayNmCluster flexRayNmCluster = (IFlexrayNmCluster) nmCluster;
        if (flexRayNmCluster.isNmCarWakeUpRxEnabledValid()) {
          ret = Optional.of(flexRayNmCluster.getNmCarWakeUpRxEnabled());
        }
        return ret;
      }

      @Override
      public List<NmChannelConfigInfo> getChannelConfigInfos(
          INmCluster nmCluster,
          INameMangler nameMangler,
          DatagramInstanceCollector dic,
          LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
          ) {
        // Delegates to the static overload, which yields exactly one entry for the cluster; the
        // datagram collector is needed only by UDP_NM.
        return getChannelConfigInfos(nmCluster, nameMangler, nmClusters);
      }
    },

    CAN_NM {
      @Override
      public String getStandardBusTypeString() {
        return "NM_BUSNM_CANNM";
      }

      @Override
      public Optional<Boolean> getNmCarWakeUpRxEnabled(INmCluster nmCluster) {
        Optional<Boolean> ret = Optional.empty();
        // Same pattern as FlexRay: the value is reported only when the cluster marks it valid.
        ICanNmCluster canNmCluster = (ICanNmCluster) nmCluster;
        if (canNmCluster.isNmCarWakeUpRxEnabledValid()) {
          ret = Optional.of(canNmCluster.getNmCarWakeUpRxEnabled());
        }
        return ret;
      }

      @Override
      public List<NmChannelConfigInfo> getChannelConfigInfos(
          INmCluster nmCluster,
          INameMangler nameMangler,
          DatagramInstanceCollector dic,
          LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
          ) {
        return getChannelConfigInfos(nmCluster, nameMangler, nmClusters);
      }
    },

    J1939_NM {
      @Override
      public boolean isStandardBusType() {
        return false;
      }

      @Override
      public String getStandardBusTypeString() {
        return null;
      }

      @Override
      public String getGenericBusTypePrefix() {
        return "J1939Nm";
      }

      @Override
      public Optional<Boolean> getNmCarWakeUpRxEnabled(INmCluster nmCluster) {
        // J1939 clusters never supply a car wake-up value, so they always count as undefined and
        // prevent a derived global false.
        return Optional.empty();
      }

      @Override
      public List<NmChannelConfigInfo> getChannelConfigInfos(
          INmCluster nmCluster,
          INameMangler nameMangler,
          DatagramInstanceCollector dic,
          LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
          ) {
        return getChannelConfigInfos(nmCluster, nameMangler, nmClusters);
      }
    },

    UDP_NM {
      @Override
      public String getStandardBusTypeString() {
        return "NM_BUSNM_UDPNM";
      }

      @Override
      public Optional<Boolean> getNmCarWakeUpRxEnabled(INmCluster nmCluster) {
        // Like J1939, UDP clusters always count as undefined for the global NmCarWakeUpRxEnabled
        // derivation.
        return Optional.empty();
      }

      @Override
      public List<NmChannelConfigInfo> getChannelConfigInfos(
          INmCluster nmCluster,
          INameMangler nameMangler,
          DatagramInstanceCollector dic,
          LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
          ) {
        LinkedList<NmChannelConfigInfo> ret = new LinkedList<>();
        // A cluster that is not an IUdpNmCluster yields an empty list, so no channel config is
        // exported for it.
        if (nmCluster instanceof IUdpNmCluster) {
          for (IEthernetPhysicalChannel ch
              : NmInfoCollector.getVLANsOfUdpNmCluster((IUdpNmCluster) nmCluster)) {
            // The node is looked up per VLAN from the shared collector; if no node and PDU
            // instances were collected for that VLAN, nmNode stays null.
            UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances udpNmNodeAndPduInsts =
                dic.getUdpNmNodeAndPduInstsForVLAN(ch);
            INmNode nmNode =
                udpNmNodeAndPduInsts != null ? udpNmNodeAndPduInsts.m_nmNode : null;
            // The channel config and its ComM channel share one name. For example, a VLAN mangled
            // to "VlanA" gives a channel config "VlanA" that references ComM channel "VlanA".
            String chCfgComMChnName = nameMangler.getMangledName(ch);
            ret.add(new NmChannelConfigInfo(nmNode, chCfgComMChnName, chCfgComMChnName));
          }
        }
        return ret;
      }
    }
    ;

    /**
     * Only J1939_NM overrides this to false, which makes exportBusType write the generic prefix
     * instead of a standard enum value.
     */
    public boolean isStandardBusType() {
      return true;
    }

    /**
     * @returns the name of the NmStandardBusType enumeration used for exporting the value
     *          of the NmBusType choice element, in case this
     *          nmClusterAdaptor's type is a standard bus type; return null, otherwise.
     */
    public abstract String getStandardBusTypeString();

    /** @return the prefix for generic nm bus types; null, if this is a standard bus type */
    public String getGenericBusTypePrefix() {
      return null;
    }

    public abstract Optional<Boolean> getNmCarWakeUpRxEnabled(INmCluster nmCluster);

    /**
     * @return a List of NmChannelConfigInfo objects, one for each
     *         corresponding NmChannelConfig element defined by the
     *         given nmCluster
     */
    public abstract List<NmChannelConfigInfo> getChannelConfigInfos(
        INmCluster nmCluster,
        INameMangler nameMangler,
        DatagramInstanceCollector dic,
        LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
        );

    /**
     * Shared by the non-UDP adaptors. It returns a single-element list for the cluster's first
     * node.
     */
    public static LinkedList<NmChannelConfigInfo> getChannelConfigInfos(
        INmCluster nmCluster,
        INameMangler nameMangler,
        LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters
        ) {
      LinkedList<NmChannelConfigInfo> ret = new LinkedList<>();
      // Takes the first node in the set's insertion order. The cluster must be a key of nmClusters
      // with a non-empty set; otherwise get() returns null and this throws a NullPointerException,
      // or iterator().next() throws a NoSuchElementException.
      INmNode nmNode = nmClusters.get(nmCluster).iterator().next();
      String channelCfgName = nameMangler.getMangledName(nmCluster);
      String comMChannelName = nameMangler.getMangledName(nmCluster.getCommunicationCluster());
      ret.add(new NmChannelConfigInfo(nmNode, channelCfgName, comMChannelName));
      return ret;
    }

    /**
     * Initialized during enum class initialization after the constants exist. The LinkedHashMap
     * keeps the order in which the entries are checked by TypeMatcher.
     */
    private static final LinkedHashMap<Class<? extends INmCluster>, NmClusterAdaptor>
    NM_CLST_ADAPTOR_MAP = setupNmClusterAdaptorMap();

    private static LinkedHashMap<Class<? extends INmCluster>, NmClusterAdaptor>
    setupNmClusterAdaptorMap() {
      LinkedHashMap<Class<? extends INmCluster>, NmClusterAdaptor> ret = new LinkedHashMap<>();
      ret.put(IFlexrayNmCluster.class, FLEXRAY_NM);
      ret.put(ICanNmCluster.class, CAN_NM);
      ret.put(IUdpNmCluster.class, UDP_NM);
      ret.put(IJ1939NmCluster.class, J1939_NM);
      return ret;
    }

    /**
     * Maps a cluster to its adaptor through TypeMatcher.matchClass. doTransform skips clusters for
     * which this returns null.
     */
    public static NmClusterAdaptor get(INmCluster nmClst) {
      return TypeMatcher.matchClass(NM_CLST_ADAPTOR_MAP, nmClst);
    }
  }


  public NmTransformer() {
    super("Nm");
  }

  @Override
  public void doTransform(
      ISystem systemModel,
      IEcuInstance ecuInstance,
      Map<String, ModuleConfiguration> modules,
      Map<String, String> options,
      DCtxt dataContext,
      INameMangler nameMangler) throws APIException {
    // Both containers are added before any cluster is processed. NmGlobalConfig is therefore
    // created even when no channel config is exported.
    DCtxt channelCfgLst = dataContext.ctr.nsAddCtrLst("NmChannelConfig");
    DCtxt globalConfig = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "NmGlobalConfig");
    // The LinkedHashMap keeps cluster order, so channel configs are exported in the order the
    // collector returned the clusters.
    LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters =
        NmInfoCollector.getNmClustersAndNodesOfEcuInstance(ecuInstance,
            systemModel,
            NmInfoCollector.ALL_BUS_TYPES);
    // One collector is built per transformation and handed to every adaptor; only UDP_NM reads
    // VLAN node and PDU instances from it.
    DatagramInstanceCollector
    dic = new DatagramInstanceCollector(ecuInstance, systemModel, nameMangler, m_status);
    // Com user data support is required when the collector demands it for generic communication
    // clusters, or when any NM cluster takes part in partial networking. The result is written
    // later as NmComUserDataSupport.
    boolean isCUDRequiredByBusNms =
        dic.isNmUserDataSupportRequiredForBusType(ICommunicationCluster.class)
        || NmInfoCollector.isAnyNmClusterParticipatingInPNC(nmClusters.keySet());
    /* export the NmChannelConfig elements */
    for (INmCluster nmCluster : nmClusters.keySet()) {
      NmClusterAdaptor adaptor = NmClusterAdaptor.get(nmCluster);
      // Clusters of a type with no adaptor are skipped without a status message.
      if (adaptor != null) {
        for (NmChannelConfigInfo cci
            : adaptor.getChannelConfigInfos(nmCluster, nameMangler, dic, nmClusters)) {
          exportChannelConfig(nmCluster, cci.nmNode, cci.channelCfgName, cci.comMChannelName, channelCfgLst);
        }
      }
    }
    /* export the NmGlobalConfig element */
    exportGlobalConfig(globalConfig, nmClusters, isCUDRequiredByBusNms);
  }

  private void exportGlobalConfig(
      DCtxt globalConfig,
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters,
      boolean isCUDRequiredByBusNms) {
    // NmGlobalFeatures is always added, but NmGlobalProperties and the ECU-derived parameters
    // appear only when at least one NM ECU exists.
    LinkedHashSet<INmEcu> nmEcus = NmInfoCollector.getNmEcusOfNmClusters(nmClusters);
    DCtxt
    globalFeatures = globalConfig.ctr.nsAddCtr("IDENTIFIABLE", "NmGlobalFeatures");
    if (nmEcus.size() > 0) {
      // Only the first NM ECU supplies the global values; differences in the other ECUs are
      // reported by the consistency checks below, not merged.
      INmEcu nmEcu = nmEcus.iterator().next();
      // NmGlobalProperties
      DCtxt globalProperties = globalConfig.ctr.nsAddCtr("IDENTIFIABLE", "NmGlobalProperties");
      ParameterTransformer ptProps = new ParameterTransformer(nmEcu, globalProperties);
      ParameterTransformer ptFeats = new ParameterTransformer(nmEcu, globalFeatures);
      // NmGlobalProperties
      ptProps.setFloatParam("NmCycletimeMainFunction", "NmCycletimeMainFunction", m_status);
      // NmGlobalFeatures
      ptFeats.setBooleanParam("NmComControlEnabled", "NmComControlEnabled", m_status);
      ptFeats.setBooleanParam("NmUserDataEnabled", "NmUserDataEnabled", m_status);
      ptFeats.setBooleanParam("NmPduRxIndicationEnabled", "NmPduRxIndicationEnabled", m_status);
      ptFeats.setBooleanParam("NmStateChangeIndEnabled", "NmStateChangeIndEnabled", m_status);
      ptFeats.setBooleanParam("NmRemoteSleepIndEnabled", "NmRemoteSleepIndEnabled", m_status);
      ptFeats.setBooleanParam("NmBusSynchronizationEnabled", "NmBusSynchronizationEnabled", m_status);
      // This flag comes from the value computed in doTransform, not from the NM ECU.
      globalFeatures.var.nsAddBool("BOOLEAN", "NmComUserDataSupport", isCUDRequiredByBusNms);
      LinkedHashSet<INmCoordinator> nmCos = NmInfoCollector.getNmCoordinatorsOfNmEcus(nmEcus);
      // NmCoordinatorSupportEnabled is written only as true. With no coordinators it is left unset
      // rather than written as false, and NmGlobalCoordinatorTime is taken from the first
      // coordinator.
      if (nmCos.size() > 0) {
        globalFeatures.var.nsAddBool("BOOLEAN", "NmCoordinatorSupportEnabled", true);
        ParameterTransformer ptFeatsCo = new ParameterTransformer(nmCos.iterator().next(), globalFeatures);
        ptFeatsCo.setFloatParam("NmGlobalCoordinatorTime", "NmGlobalCoordinatorTime", m_status);
      }
      // Called even when nmCos is empty, because the method checks emptiness itself.
      exportCoordinatorSyncSupport(nmCos, globalFeatures);
      // Each check receives a set and the parameter names to compare across its members, and
      // reports through m_status.
      ParameterConsistencyChecker.checkConsistency(
          nmCos, new String[]{"NmGlobalCoordinatorTime", "NmCoordSyncSupport"}, m_status);
      ParameterConsistencyChecker.checkConsistency(nmEcus,
          new String[] { "NmCycletimeMainFunction","NmComControlEnabled", "NmUserDataEnabled",
              "NmPduRxIndicationEnabled", "NmStateChangeIndEnabled", "NmRemoteSleepIndEnabled",
              "NmBusSynchronizationEnabled", "NmComUserDataSupport" }, m_status);
      ParameterConsistencyChecker.checkConsistency(nmCos,
          new String[] { "Index", "NmShutdownDelayTimer" }, m_status);
    }
    // Runs even when no NM ECU was found, because it depends only on the clusters.
    exportCarWakeUpRxEnabled(nmClusters.keySet(), globalFeatures);
  }

  /*
    Try to derive the value of the global NmCarWakeUpRxEnabled global feature from the
    availability and values of the Nm*ClusterInfo.NmCarWakeUpRxEnabled values:
    true if any cluster defines true, false only if all clusters define false.
   */
  private void exportCarWakeUpRxEnabled(Set<INmCluster> nmClusters, DCtxt globalFeatures) {
    // Three flags record which outcomes occurred. Example: CAN true plus J1939 undefined gives
    // true; CAN false plus FlexRay false gives false; CAN false plus UDP undefined writes nothing.
    boolean anyClusterHasNmCarWakeUpRxEnabledFalse = false;
    boolean anyClusterHasNmCarWakeUpRxEnabledTrue = false;
    boolean anyClusterHasNmCarWakeUpRxEnabledUndefined = false;
    for (INmCluster nmCluster : nmClusters) {
      // Unlike doTransform, this does not check get() for null, so it relies on every cluster
      // having an adaptor.
      Optional<Boolean> optCarWakeUpRxEnabled =
          NmClusterAdaptor.get(nmCluster).getNmCarWakeUpRxEnabled(nmCluster);
      if (optCarWakeUpRxEnabled.isPresent()) {
        if (optCarWakeUpRxEnabled.get()) {
          anyClusterHasNmCarWakeUpRxEnabledTrue = true;
        } else {
          anyClusterHasNmCarWakeUpRxEnabledFalse = true;
        }
      } else {
        anyClusterHasNmCarWakeUpRxEnabledUndefined = true;
      }
    }
    if (anyClusterHasNmCarWakeUpRxEnabledTrue) {
      globalFeatures.var.nsAddBool("BOOLEAN", "NmCarWakeUpRxEnabled", true);
    } else if (! anyClusterHasNmCarWakeUpRxEnabledUndefined
        && anyClusterHasNmCarWakeUpRxEnabledFalse) {
      globalFeatures.var.nsAddBool("BOOLEAN", "NmCarWakeUpRxEnabled", false);
    }
    /*
     * else
     * - If anyClusterHasNmCarWakeUpRxEnabledTrue = false && anyClusterHasNmCarWakeUpRxEnabledUndefined == true
     *   then no value can be derived.
     * - If anyClusterHasNmCarWakeUpRxEnabledFalse = false && anyClusterHasNmCarWakeUpRxEnabledTrue = false
     *   then the Fibex does not define an NmCarWakeUpRxEnabled value at all.
     */
  }

  /**
   * Export the given channelCfg and its associated comMChannel.
   * @param nmCluster
   * @param channelCfgName
   * @param comMChannelName
   * @param channelCfgLst
   */
  private void exportChannelConfig( INmCluster nmCluster, INmNode nmNode, String channelCfgName,
      String comMChannelName, DCtxt channelCfgLst) {
    // A node without NM PDUs gets no container at all, only a WARNING_PDUS_OF_CHANNEL status
    // naming the channel config.
    if (NmInfoCollector.nmNodeHasNmPdus(nmNode)) {
      DCtxt chnCfgCtr = channelCfgLst.ctr.nsAddCtr("IDENTIFIABLE", channelCfgName);
      ParameterTransformer ptNmNode = new ParameterTransformer(nmNode, chnCfgCtr);
      // NmChannelConfig
      ptNmNode.setBooleanParam("NmPassiveModeEnabled", "NmPassiveModeEnabled", m_status);
      // NmChannelFeatures
      ParameterTransformer ptClst = new ParameterTransformer(nmCluster, chnCfgCtr);
      ptClst.setBooleanParam("NmSynchronizingNetwork", "NmSynchronizingNetwork", m_status);
      ptClst.setBooleanParam("NmChannelSleepMaster", "NmChannelSleepMaster", m_status);

      // The node's NM ECU is combined with the cluster to resolve the three per-channel flags
      // below.
      INmEcu nmEcu = nmNode.getNmIfEcu();
      ParameterSetter.setBool(
          NmInfoCollector.getNmNodeDetectionEnabled(nmCluster, nmEcu),
          chnCfgCtr, "NmNodeDetectionEnabled", false, m_status);
      ParameterSetter.setBool(
          NmInfoCollector.getNmNodeIdEnabled(nmCluster, nmEcu),
          chnCfgCtr, "NmNodeIdEnabled", false, m_status);
      ParameterSetter.setBool(
          NmInfoCollector.getNmRepeatMsgIndEnabled(nmCluster, nmEcu),
          chnCfgCtr, "NmRepeatMsgIndEnabled", false, m_status);
      // The ComM reference is built from comMChannelName together with the transformer's options
      // map.
      RefHelper.addRefWithValue(chnCfgCtr,
          "NmComMChannelRef", RefHelper.getComMNetworkHandleReference(comMChannelName, getOptionsMap()));

      // coordinator may be null. In that case NmShutdownDelayTimer is not set, and
      // exportCoordClusterIndex can only use the node's own value.
      INmCoordinator
      coordinator = NmInfoCollector.getNmCoordinatorOfNmNodeAndNmCluster(nmNode, nmCluster);
      if (coordinator != null) {
        ParameterTransformer ptCo = new ParameterTransformer(coordinator, chnCfgCtr);
        ptCo.setFloatParam("NmShutdownDelayTimer", "NmShutdownDelayTimer", m_status);
      }
      // These three steps all write into the channel container just created and depend on no
      // earlier step apart from the coordinator lookup.
      exportActiveCoordinator(nmNode, chnCfgCtr);
      exportCoordClusterIndex(coordinator, nmNode, chnCfgCtr);
      exportBusType(chnCfgCtr, nmCluster);
    } else {
      m_status.addStatus(CommonModelTransformerOperationStatus.WARNING_PDUS_OF_CHANNEL(channelCfgName));
    }
  }

  private void exportActiveCoordinator(INmNode nmNode, DCtxt chnCfgCtr) {
    if (nmNode.isNmCoordinatorRoleValid()) {
      // Only the ACTIVE role yields true, and any other valid role writes false. If the role is
      // not valid, nothing is written.
      final boolean activeCoordinator = nmNode.getNmCoordinatorRole() == NmCoordinatorRoleEnum.ACTIVE;
      chnCfgCtr.var.nsAddBool("BOOLEAN", "NmActiveCoordinator", activeCoordinator);
    }
  }

  /**
   * The first coordinator alone decides NmCoordinatorSyncSupport. It is written only when that
   * coordinator marks the value valid.
   */
  private void exportCoordinatorSyncSupport(LinkedHashSet<INmCoordinator> nmCos, DCtxt globalFeatures) {
    if (!nmCos.isEmpty()) {
      INmCoordinator firstNmCo = nmCos.iterator().next();
      if (firstNmCo.isNmCoordSyncSupportValid()) {
        globalFeatures.var.nsAddBool("BOOLEAN", "NmCoordinatorSyncSupport", firstNmCo.getNmCoordSyncSupport());
      }
    }
  }

  private void exportCoordClusterIndex(INmCoordinator coordinator, INmNode nmNode, DCtxt chnCfgCtr) {
    // The node's NmCoordCluster takes precedence over the coordinator's Index. For example, a
    // valid node value 2 wins over a coordinator index 5. If neither value is valid, index stays
    // null and is still passed to setLong.
    Long index = null;
    if (nmNode.isNmCoordClusterValid()) {
      index = nmNode.getNmCoordCluster();
    } else {
      if (coordinator != null && coordinator.isIndexValid()) {
        index = coordinator.getIndex();
      }
    }
    ParameterSetter.setLong(index, chnCfgCtr, "NmCoordClusterIndex", false, m_status);
  }

  /**
   * Writes the NmBusType choice. Standard types get NmStandardBusNmConfig with an enum value, for
   * example CAN_NM gives "NM_BUSNM_CANNM". The generic J1939 type gets NmGenericBusNmConfig with
   * the prefix "J1939Nm".
   */
  private void exportBusType(DCtxt chnCfgCtr, INmCluster nmCluster) {
    final NmClusterAdaptor adaptor = NmClusterAdaptor.get(nmCluster);
    if (adaptor.isStandardBusType()) {
      final String busType = adaptor.getStandardBusTypeString();
      DCtxt busTypeWrapper = chnCfgCtr.chc.nsAddChc("IDENTIFIABLE", "NmBusType", "NmStandardBusNmConfig");
      DCtxt busTypeChoice = busTypeWrapper.ctr.nsAddCtr("IDENTIFIABLE", "NmStandardBusNmConfig");
      busTypeChoice.var.nsAddValue("ENUMERATION", "NmStandardBusType", busType);
    } else {
      final String genericBusTypePrefix = adaptor.getGenericBusTypePrefix();
      DCtxt busTypeWrapper = chnCfgCtr.chc.nsAddChc("IDENTIFIABLE", "NmBusType", "NmGenericBusNmConfig");
      DCtxt busTypeChoice = busTypeWrapper.ctr.nsAddCtr("IDENTIFIABLE", "NmGenericBusNmConfig");
      busTypeChoice.var.nsAddString("STRING", "NmGenericBusNmPrefix", genericBusTypePrefix);
    }
  }

}
