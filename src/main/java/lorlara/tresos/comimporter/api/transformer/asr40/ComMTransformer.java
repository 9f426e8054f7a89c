/*
 * Builds the ComM module configuration for one ECU instance from a system model. doTransform first
 * writes ComMGeneral from the PNC gateway types of the ECU's connectors, then ComMConfigSet with
 * its users, channels, PNCs, gateway types and manage references. ComM channels are either
 * communication clusters or Ethernet physical channels. The channel-to-container map returned by
 * exportChannels is shared by every later export step, so channels must be exported before users
 * are linked, PNCs are written and gateway types or manage references are added. IraSignalInfo
 * precomputes the transmitted NmUserData PDUs per channel so that PNC export can look them up for
 * each PNC.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComMModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComMChannelHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComManagementMappingHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IComMgrUserNeeds;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.PncGatewayTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMapping;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ComMTransformer extends AbstractV2ComTransformer
{
   /**
    * Maps a cluster interface to the ComMBusType literal that exportBusType writes; CAN and J1939
    * clusters both yield the CAN bus type. A cluster that matches no key gives null from
    * TypeMatcher, and then no ComMBusType is written.
    */
   private static final LinkedHashMap<Class<? extends ICommunicationCluster>, String> CLUSTER_CLASS_2_COM_BUS_TYPE;

   /**
    * ComMNmVariant literals chosen by getNmVariant; LIGHT is also compared with the pre-import
    * value to decide whether NONE may be written.
    */
   private static final String NM_VARIANT_LIGHT = "LIGHT";
   private static final String NM_VARIANT_PASSIVE = "PASSIVE";
   private static final String NM_VARIANT_NONE = "NONE";
   private static final String NM_VARIANT_FULL = "FULL";
   
   static
   {
      CLUSTER_CLASS_2_COM_BUS_TYPE = initClusterClass2ComBusType();
   }
   
   private static LinkedHashMap<Class<? extends ICommunicationCluster>, String> initClusterClass2ComBusType()
   {
      LinkedHashMap<Class<? extends ICommunicationCluster>, String> ret = new LinkedHashMap<>();
      
      ret.put(ICanCluster.class, "COMM_BUS_TYPE_CAN");
      ret.put(IJ1939Cluster.class, "COMM_BUS_TYPE_CAN");
      ret.put(IFlexrayCluster.class, "COMM_BUS_TYPE_FR");
      ret.put(IEthernetCluster.class, "COMM_BUS_TYPE_ETH");
      ret.put(ILinCluster.class, "COMM_BUS_TYPE_LIN");
      
      return ret;
   }
   
   /**
    * Derived by getManagingTypeOfChannel from the managed-to-managing map. A channel that is both
    * managed and managing counts as MANAGED because the key lookup is checked first. MANAGED
    * channels also receive no ComMPncGatewayType.
    */
   private enum ComMChannelManagingType
   {
      /**
       * channel is managed by another channel; its ComMNmVariant is set to LIGHT
       */
      MANAGED,
      /**
       * channel is managing another channel; its ComMNmVariant is set to FULL
       */
      MANAGING,
      /**
       * managing / managed not applicable
       */
      NEITHER
   }

   /**
    * Collects the transmitted NmUserData PDU instances (IRA signal PDUs), their signal instances,
    * the ComMChannels they belong to and which of them carry ERA signals.
    */
   private static class IraSignalInfo
   {
      /**
       * Keys are ComM channel entities (clusters or Ethernet physical channels); each value holds
       * that channel's transmitted NmUserData PDU instances in collection order.
       */
      private final LinkedHashMap<IEntity, LinkedHashSet<AbstractPduInstance>> txIraPduInstsOfComMChannel;
      
      /**
       * Keys are only the transmitted NmUserData PDU instances; each value is the signal list
       * taken from the full signal PDU map.
       */
      private final LinkedHashMap<AbstractPduInstance, Collection<SignalInstance>> signalInstancesOfTxIraPduInstance;
      
      /**
       * Filled from all signal PDU instances, not only NmUserData ones; it is only queried for
       * transmitted IRA PDU instances in exportTxIraSignals.
       */
      private final LinkedHashSet<AbstractPduInstance> txIraPduInstContainingEraSignals;
      
      public IraSignalInfo(DatagramInstanceCollector dic, LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allSigPduInstances,
            final LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> physChannelToPNCGatewayTypeMap)
      {
         // The filtered TX NmUserData instances are computed once and feed both the signal lookup
         // and the per-channel grouping.
         Collection<AbstractPduInstance> txNmUserDataPduInsts = getTxNmUserDataPduInstances(allSigPduInstances.keySet());
         
         this.signalInstancesOfTxIraPduInstance = getSignalInstances(txNmUserDataPduInsts, allSigPduInstances);
         
         this.txIraPduInstsOfComMChannel = getTxIraPduInstsOfComMChannels(txNmUserDataPduInsts, dic);
         
         this.txIraPduInstContainingEraSignals = getTxIraPduInstContainingERASignals(allSigPduInstances.keySet(),
               dic, physChannelToPNCGatewayTypeMap);
      }
      
      public Collection<AbstractPduInstance> getTxIraPduInstancesOfComMChannel(IEntity comMChannel)
      {
         // A channel with no transmitted IRA PDU gets an immutable empty set, so callers can
         // iterate without a null check.
         Collection<AbstractPduInstance> ret = Collections.emptySet();
         
         if (this.txIraPduInstsOfComMChannel.containsKey(comMChannel))
         {
            ret = this.txIraPduInstsOfComMChannel.get(comMChannel);
         }
         
         return ret;
      }
      
      public Collection<SignalInstance> getSignalInstancesOfTxIraPduInstance(AbstractPduInstance txIRAPduInstance)
      {
         // Returns null for an instance that is not a transmitted NmUserData PDU instance, because
         // only those were put into the map.
         return this.signalInstancesOfTxIraPduInstance.get(txIRAPduInstance);
      }
      
      /**
       * A PDU instance contains ERA signals if it is on a physical channel with passive PNC gateway type
       * and belongs to exactly one ComMChannel.
       */
      public boolean containsEraSignals(AbstractPduInstance txIraPduInstance)
      {
         return txIraPduInstContainingEraSignals.contains(txIraPduInstance);
      }
      
      /**
       * Groups the transmitted NmUserData PDU instances by the ComMChannels they belong to.
       * A PDU instance belonging to several ComMChannels is added to each of them.
       */
      private LinkedHashMap<IEntity, LinkedHashSet<AbstractPduInstance>> getTxIraPduInstsOfComMChannels(
            Collection<AbstractPduInstance> txNmUserDataPduInsts, DatagramInstanceCollector dic)
      {
         LinkedHashMap<IEntity, LinkedHashSet<AbstractPduInstance>> ret = new LinkedHashMap<>();
         
         for (AbstractPduInstance txNmUserDataPduInst : txNmUserDataPduInsts)
         {
            // A PDU instance mapped to several ComM channels is added to the set of each, so the
            // same PDU can yield signals under several channels.
            for (IEntity comMChn : ComMChannelHelper.getComMChnsOfPduInst(txNmUserDataPduInst, dic))
            {
               LinkedHashSet<AbstractPduInstance> txNmUserDataPduInstsOfComMChn;
               
               // Reuses the set already created for this channel, so that all PDUs of one channel
               // accumulate in a single insertion-ordered set.
               if (ret.containsKey(comMChn))
               {
                  txNmUserDataPduInstsOfComMChn = ret.get(comMChn);
               }
               else
               {
                  txNmUserDataPduInstsOfComMChn = new LinkedHashSet<>();
                  ret.put(comMChn, txNmUserDataPduInstsOfComMChn);
               }
               
               txNmUserDataPduInstsOfComMChn.add(txNmUserDataPduInst);
            }
         }
         
         return ret;
      }
      
      /**
       *
       * @param txIraPduInsts
       * @param dic
       * @param physChannelToPNCGatewayTypeMap
       * @return set of txIraPduInsts being on a physical channel with passive PNC gateway type
       * and furthermore only being on a single ComMChannel
       */
      private LinkedHashSet<AbstractPduInstance> getTxIraPduInstContainingERASignals(Set<AbstractPduInstance> txIraPduInsts,
            final DatagramInstanceCollector dic, final LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> physChannelToPNCGatewayTypeMap)
      {
         return new LinkedHashSet<>(AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
            @Override
            public boolean retainInst(AbstractPduInstance inst)
            {
               // Relies on the instance's physical channel being a key of the map, which holds the
               // ECU's physical channels. An empty Optional (no unique gateway type) becomes null,
               // and the instance is then not retained.
               PncGatewayTypeEnum pncGatewayTypeOfPhysicalChannelOfPduInst = physChannelToPNCGatewayTypeMap.get(inst.getPhysicalChannel()).orElse(null);
               
               // Example: a PDU on a channel whose connectors all have PASSIVE and that maps to
               // one ComM channel is retained; the same PDU mapped to two ComM channels, or
               // sitting on an ACTIVE channel, is dropped.
               return PncGatewayTypeEnum.PASSIVE == pncGatewayTypeOfPhysicalChannelOfPduInst &&
                     ComMChannelHelper.getComMChnsOfPduInst(inst, dic).size() == 1;
            }
         }, txIraPduInsts));
      }
      
      private LinkedHashMap<AbstractPduInstance, Collection<SignalInstance>> getSignalInstances(
            Collection<AbstractPduInstance> txNmUserDataPduInsts,
            Map<AbstractPduInstance, List<SignalInstance>> allSigPduInstances)
      {
         LinkedHashMap<AbstractPduInstance, Collection<SignalInstance>> ret = new LinkedHashMap<>();
         
         for (AbstractPduInstance txNmUserDataPduInst : txNmUserDataPduInsts)
         {
            // Keys come from the same map's key set, so each lookup finds the list the collector
            // produced for that instance.
            ret.put(txNmUserDataPduInst, allSigPduInstances.get(txNmUserDataPduInst));
         }
         
         return ret;
      }
      
      private Collection<AbstractPduInstance> getTxNmUserDataPduInstances(Collection<AbstractPduInstance> allSignalPduInstances)
      {
         return AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
            @Override
            public boolean retainInst(AbstractPduInstance inst)
            {
               // Only outgoing NmUserData PDUs count as IRA PDUs here; received NmUserData PDUs
               // and other signal PDUs are discarded.
               return inst instanceof NmUserDataPduInstance &&
                     inst.getDirection() == CommunicationDirectionType.OUT;
            }
         }, allSignalPduInstances);
      }
   }
   

   public ComMTransformer()
   {
      super("ComM");
   }
   
   @Override
   public void doTransform(ISystem sys, IEcuInstance ecu, Map<String, ModuleConfiguration> modules,
         Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException
   {
      // Both helpers are shared by later steps; the collector receives m_status, so problems it
      // finds are reported in this transformer's status.
      PncHelper pncHelper = new PncHelper(sys, ecu);
      DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);
      
      // Despite its name, this map goes from each of the ECU's physical channels to the ECU's own
      // connectors on that channel.
      LinkedHashMap<IPhysicalChannel, Collection<ICommunicationConnector>> ecuConnToPhysChnMap = getPhysChannelToEcuConnMap(ecu, sys);
      // ComMGeneral is exported before the config set. The gateway-enabled flag is computed from
      // the distinct gateway types of all the ECU's connectors across all its channels, with null
      // standing for an invalid type.
      exportGeneral(ecu, dataContext, getPNCTypesForConnectors(getAllConnsConnectedToPhysChns(ecuConnToPhysChnMap)));
      
      DCtxt configSetList = dataContext.ctr.nsAddCtrLst("ComMConfigSet");
      DCtxt configSet = configSetList.ctr.nsAddCtr("IDENTIFIABLE", "ComMConfigSet");
      exportPncEnabled(configSet, pncHelper);
      
      // Existing ComM configuration, consulted later so that a previously set LIGHT NM variant is
      // not overwritten with NONE.
      DCtxt currentCfg = getCurrentConfig(modules, "ComM");
      
      LinkedHashSet<IEntity> comMChannels = ComMChannelHelper.getComMChannels(sys, ecu);
      // Must be computed before exportChannels because each channel's NM variant depends on
      // whether it is managed or managing.
      LinkedHashMap<IEntity, IEntity> managedToManagingChannelMap = getManagedChannelToManagingChannelMap(comMChannels);
      
      // Internal NM specific data structures need to be determined
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters = NmInfoCollector.getNmClustersAndNodesOfEcuInstance(
            ecu, sys, NmInfoCollector.ALL_BUS_TYPES);
      // Keeps only one NM node per communication cluster; see getClusters2NmNodes.
      LinkedHashMap<ICommunicationCluster, INmNode> clusters2nmNodes = getClusters2NmNodes(nmClusters);
      
      LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comPduInstances = dic.getAllSignalPduInstances();
      
      // PDU-to-ComM-channel mapping reused both for resolving user needs and for finding the ComM
      // channels of each PNC.
      LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2ComMChns = ComMChannelHelper.getPdusAndComMChns(comPduInstances, dic);
      Map<IComMgrUserNeeds, Collection<IEntity>> comMgrUserNeedsToComMChannelMap =
            new ComManagementMappingHelper(sys, ecu).getComMgrUserNeedsToComMChannelMap(pdus2ComMChns);
      // User containers are created before channels exist; the per-channel user references are
      // added afterwards in linkComMChnsToUsers.
      Map<IComMgrUserNeeds, DCtxt> comMUsers2DCtxts = exportComMUsers(configSet, comMgrUserNeedsToComMChannelMap.keySet(), nm);
      
      LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts =
            exportChannels(comMChannels, managedToManagingChannelMap, configSet, clusters2nmNodes, nm, dic, currentCfg);
      
      // Needs both container maps, so it can only run after users and channels have been exported.
      linkComMChnsToUsers(comMUsers2DCtxts, comMChns2DCtxts, comMgrUserNeedsToComMChannelMap);
      
      // Per physical channel, the single gateway type shared by all ECU connectors on it, or empty
      // when there is none or more than one.
      LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> physChannelToPNCGatewayTypeMap = getPhysicalChannelToUniquePNCGatewayTypeMap(ecuConnToPhysChnMap);
      exportPncs(configSet, dic, pncHelper, comMChns2DCtxts, ModuleSpecVersionHelper.getComMSpecVersion(modules),
            physChannelToPNCGatewayTypeMap, comPduInstances, pdus2ComMChns, nm);
      
      // Runs after PNC export and uses the same managed-channel map, so that managed channels are
      // skipped.
      exportPncGWTypes(comMChns2DCtxts, physChannelToPNCGatewayTypeMap, managedToManagingChannelMap);
      exportManagedToManagingChannelRefs(comMChns2DCtxts, managedToManagingChannelMap);
   }
   
   private Map<IComMgrUserNeeds, DCtxt> exportComMUsers(DCtxt configSet, Collection<IComMgrUserNeeds> comMgrUserNeeds, INameMangler nm)
   {
      // With no user needs, an immutable empty map is returned and no ComMUser list is created at
      // all.
      Map<IComMgrUserNeeds, DCtxt> ret = Collections.emptyMap();
      
      if (!comMgrUserNeeds.isEmpty())
      {
         ret = new LinkedHashMap<IComMgrUserNeeds, DCtxt>();
         DCtxt userListDCtxt = configSet.ctr.nsAddCtrLst("ComMUser");
         
         for (IComMgrUserNeeds comMgrUserNeed : comMgrUserNeeds)
         {
            // Each user container is named by the mangled name of the user needs element, and
            // linkComMChnsToUsers reuses that container name.
            ret.put(comMgrUserNeed, userListDCtxt.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(comMgrUserNeed)));
         }
      }
      
      return ret;
   }
   
   private void linkComMChnsToUsers(Map<IComMgrUserNeeds, DCtxt> comMUsers2DCtxts, LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts,
                                    Map<IComMgrUserNeeds, Collection<IEntity>> comMgrUserNeedsToComMChannelMap)
   {
      for (IComMgrUserNeeds comMgrUserNeed : comMgrUserNeedsToComMChannelMap.keySet())
      {
         DCtxt comMUserDCtxt = comMUsers2DCtxts.get(comMgrUserNeed);
         
         for (IEntity comMChn : comMgrUserNeedsToComMChannelMap.get(comMgrUserNeed))
         {
            // Channels that are not among the exported ComM channels of this ECU are skipped
            // silently.
            if (comMChns2DCtxts.containsKey(comMChn))
            {
               DCtxt comMChnDCtxt = comMChns2DCtxts.get(comMChn);
               // Creates the ComMUserPerChannel list only on the first user of a channel, so
               // several users on one channel share one list.
               DCtxt comMUserPerChnListDCtxt = getOrCreateComMUserPerChannel(comMChnDCtxt);
               
               // The per-channel entry is named after the user container and references it through
               // ComMUserChannel.
               DCtxt comMUserPerChnCtrDCtxt = comMUserPerChnListDCtxt.ctr.nsAddCtr("IDENTIFIABLE", comMUserDCtxt.getName());
               RefHelper.addRefWithCtr(comMUserPerChnCtrDCtxt, "ComMUserChannel", comMUserDCtxt);
            }
         }
      }
   }
   
   private DCtxt getOrCreateComMUserPerChannel(DCtxt comMChannelDCtxt)
   {
      // Returns the existing list or adds a new one, keeping at most one ComMUserPerChannel list
      // per channel container.
      return comMChannelDCtxt.isExisting("ComMUserPerChannel") ?
            comMChannelDCtxt.get("ComMUserPerChannel") : comMChannelDCtxt.ctr.nsAddCtrLst("ComMUserPerChannel");
   }
   
   private void exportManagedToManagingChannelRefs(LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts,
                                                   Map<IEntity, IEntity> managedToManagingChannelMap)
   {
      for (IEntity managedChannel : managedToManagingChannelMap.keySet())
      {
         DCtxt managedChnCtr = comMChns2DCtxts.get(managedChannel);
         
         IEntity managingChannel = managedToManagingChannelMap.get(managedChannel);
         DCtxt managingChnCtr = comMChns2DCtxts.get(managingChannel);
         
         // A reference is written only when both ends have exported containers.
         if (managedChnCtr != null && managingChnCtr != null)
         {
            // Each managed channel gets its own ComMManageReference list that holds a single
            // reference to the managing channel's container.
            DCtxt manageRefLst = managedChnCtr.ctr.nsAddLst(null, "ComMManageReference");
            manageRefLst.ref.nsAddRef("REFERENCE", null, managingChnCtr);
         }
      }
   }
   
   private LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> getPhysicalChannelToUniquePNCGatewayTypeMap(
         LinkedHashMap<IPhysicalChannel, Collection<ICommunicationConnector>> ecuConnToPhysChnMap)
   {
      LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> ret = new LinkedHashMap<>();
      
      for (IPhysicalChannel physChn : ecuConnToPhysChnMap.keySet())
      {
         // An empty Optional means the connectors on this channel do not agree on exactly one
         // valid gateway type.
         ret.put(physChn, getUniquePNCTypeForConnectors(ecuConnToPhysChnMap.get(physChn)));
      }
      
      return ret;
   }
   
   /**
    * Collects the distinct PNC gateway types of the given connectors.
    * A connector without a valid PNC gateway type contributes a null entry.
    *
    * @param connectors
    * @return empty set if connectors is empty; otherwise the distinct PNC gateway types, null standing for 'no valid value'
    */
   private LinkedHashSet<PncGatewayTypeEnum> getPNCTypesForConnectors(Collection<ICommunicationConnector> connectors)
   {
      LinkedHashSet<PncGatewayTypeEnum> ret = new LinkedHashSet<>();
      
      for (ICommunicationConnector connector : connectors)
      {
         // Invalid types become null, and the set removes duplicates; e.g. connectors with ACTIVE,
         // ACTIVE and an invalid type yield {ACTIVE, null}.
         PncGatewayTypeEnum val = connector.isPncGatewayTypeValid() ? connector.getPncGatewayType() : null;
         ret.add(val);
      }
      
      return ret;
   }
   
   /**
    * The PNC Gateway Type is only set
    * if there is a unique PNC Gateway Type used by all connectors.
    *
    * @param connectors
    * @return an empty Optional if the number of different PNC gateway types of connectors is not exactly 1
    */
   private Optional<PncGatewayTypeEnum> getUniquePNCTypeForConnectors(Collection<ICommunicationConnector> connectors)
   {
      // Examples: {PASSIVE} gives PASSIVE; {null} has size 1 but ofNullable makes it empty;
      // {ACTIVE, PASSIVE} and an empty connector collection also give empty.
      PncGatewayTypeEnum ret = null;
      Collection<PncGatewayTypeEnum> distinctPncTypesOfConnectors = getPNCTypesForConnectors(connectors);
      
      if (distinctPncTypesOfConnectors.size() == 1)
         ret = distinctPncTypesOfConnectors.iterator().next();
      
      return Optional.ofNullable(ret);
   }
   
   private void exportPncGWTypes(LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts,
                                 LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> physChannelToPNCGatewayTypeMap,
                                 Map<IEntity, IEntity> managedToManagingChannelMap)
   {
      for (IPhysicalChannel physChn : physChannelToPNCGatewayTypeMap.keySet())
      {
         
         PncGatewayTypeEnum pncGwEnum = physChannelToPNCGatewayTypeMap.get(physChn).orElse(null);
         
         // Resolves to the key used in comMChns2DCtxts: an Ethernet physical channel is its own
         // ComM channel, and any other physical channel maps to its cluster.
         IEntity chnEntity = physChn instanceof IEthernetPhysicalChannel ? physChn : SystemModelAdaptor.getClusterOfPhysicalChannel(physChn);
         ComMChannelManagingType comMChannelManagingType = getManagingTypeOfChannel(chnEntity, managedToManagingChannelMap);
         
         // Skips channels without a unique type, channels whose unique type is NONE, and managed
         // channels.
         if (pncGwEnum != null && !PncGatewayTypeEnum.NONE.equals(pncGwEnum) && (comMChannelManagingType != ComMChannelManagingType.MANAGED))
         {
            DCtxt comMChntxt = comMChns2DCtxts.get(chnEntity);
            
            if (comMChntxt != null)
            {
               // ACTIVE becomes the active literal; any other remaining value is written as
               // passive.
               String pncGwTypeEnum = PncGatewayTypeEnum.ACTIVE.equals(pncGwEnum) ? "COMM_GATEWAY_TYPE_ACTIVE" : "COMM_GATEWAY_TYPE_PASSIVE";
               
               comMChntxt.var.nsAddValue("ENUMERATION", "ComMPncGatewayType", pncGwTypeEnum);
            }
         }
         
      }
   }
   
   /**
    * Filter the PNC Mapping that has invalid / duplicate PNC IDs
    *
    * @param in PNC mappings collected for this ECU
    * @return the filtered collection
    */
   private LinkedHashSet<IPncMapping> getPncsWithUniqueAndValidIds(Collection<IPncMapping> in)
   {
      // First pass drops mappings whose PNC identifier is not valid.
      Collection<IPncMapping> tmp = AbstractInstanceFilter.apply(new AbstractInstanceFilter<IPncMapping>() {
         @Override
         public boolean retainInst(IPncMapping inst)
         {
            return inst.isPncIdentifierValid();
         }
      }, in);
      // One status is reported, however many mappings were dropped.
      if (tmp.size() < in.size())
         addStatus(ComMModelTransformerOperationStatus.NO_VALID_PNC_IDENTIFIER_FOUND());
      
      LinkedHashSet<IPncMapping> ret = new LinkedHashSet<>(AbstractInstanceFilter.apply(new AbstractInstanceFilter<IPncMapping>() {
         
         // The set belongs to this anonymous filter instance, so duplicate detection starts fresh
         // on each call. The first mapping with a given ID in iteration order wins; e.g. IDs 5, 7,
         // 5 keep the first 5 and the 7.
         LinkedHashSet<Long> m_collectedPncIds = new LinkedHashSet<>();
         
         @Override
         public boolean retainInst(IPncMapping inst)
         {
            return m_collectedPncIds.add(inst.getPncIdentifier());
         }
      }, tmp));
      
      if (ret.size() < tmp.size())
         addStatus(ComMModelTransformerOperationStatus.DUPLICATE_PNC_IDENTIFIERS_FOUND());
      
      return ret;
   }
   
   private void exportPncs(DCtxt configSet, DatagramInstanceCollector dic, PncHelper pncHelper,
                           LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts, final ModuleVersion comMSpecVersion,
                           LinkedHashMap<IPhysicalChannel, Optional<PncGatewayTypeEnum>> physChannelToPNCGatewayTypeMap,
                           LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comPduInstances,
                           LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2ComMChns, INameMangler nm)
   {
      // Built once per export and shared across every PNC, so the filtering runs only once.
      IraSignalInfo iraSignalInfo = new IraSignalInfo(dic, comPduInstances, physChannelToPNCGatewayTypeMap);
      
      // The ComMPnc list is always added, even when the ECU has no PNC mappings.
      DCtxt pncList = configSet.ctr.nsAddCtrLst("ComMPnc");
      Set<IPncMapping> pncMappingsOfEcu = pncHelper.getPncMappingsOfEcu();
      
      if (!pncMappingsOfEcu.isEmpty())
      {
         // A null subtraction value means PNC IDs cannot be derived for this vector offset and
         // ComM spec version. The else branch then reports the version as major.minor.patch, and
         // no PNC is exported.
         Long subtractFromPncIdentifier = PncHelper.getSubtractFromPNCIdentifier(pncHelper.getPNCVectorOffset(),
               comMSpecVersion);
         if (subtractFromPncIdentifier != null)
         {
            IEcuInstance ecu = dic.getEcu();
            Map<IPncMapping, Collection<ICouplingPort>> portsGroupedByPNCs = getSwithPortsGroupedByPNC(ecu);
            
            // Switch port group references are written only when the ECU's derivation flag is both
            // valid and true.
            boolean switchPortGroupsConfiguredInEthIf = ecu.isEthSwitchPortGroupDerivationValid()
                  && ecu.getEthSwitchPortGroupDerivation();
            
            for (IPncMapping pncMapping : getPncsWithUniqueAndValidIds(pncMappingsOfEcu))
            {
               long pncIdentifierRaw = pncMapping.getPncIdentifier();
               // The range check uses the raw identifier; an out-of-range PNC is reported and
               // skipped, and the remaining PNCs are still processed.
               if (PncHelper.isPNCIdWithinPNCVectorBoundaries(pncIdentifierRaw, pncHelper.getPNCVectorOffset(), pncHelper.getPNCVectorLength()))
               {
                  // The exported ID is relative; for example, if the helper returned 16, raw ID 20
                  // would become ComMPncId 4, and the container name is derived from that value
                  // too.
                  long pncIdentifier = pncIdentifierRaw - subtractFromPncIdentifier;
                  DCtxt pnc = pncList.ctr.nsAddCtr("IDENTIFIABLE", PncHelper.getPNCContainerName(pncIdentifier));
                  pnc.var.nsAddInt("INTEGER", "ComMPncId", pncIdentifier);
                  
                  // refs to com comChannels
                  LinkedHashSet<IEntity> comMChns = pncHelper.getComMChnsOfPncByReferencedPdusAndPhysChannels(pdus2ComMChns, pncMapping);
                  // References are added in the order of the helper's channel set.
                  exportChannelsPerPnc(pnc, comMChns, comMChns2DCtxts);
                  
                  // PNC com signals
                  exportPncComSignals(pnc, comMChns, comMChns2DCtxts, iraSignalInfo, pncHelper, nm);
                  
                  // A PNC without switch ports in this ECU's switches gets no switch port group
                  // reference, even when derivation is enabled.
                  if (switchPortGroupsConfiguredInEthIf && portsGroupedByPNCs.containsKey(pncMapping))
                  {
                     String switchPortGroupName = PncHelper.getNameOfSwitchPortGroupOfPnc(pncMapping);
                     RefHelper.addRefWithValue(pnc, "ComMPncEthIfSwitchPortGroupRef", getEthIfSwitchPortGroupRef(switchPortGroupName));
                  }
               }
               else
               {
                  addStatus(CommonModelTransformerOperationStatus.PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE(pncIdentifierRaw));
               }
            }
         }
         else
         {
            StringBuilder comMSpecV = new StringBuilder();
            comMSpecV.append(comMSpecVersion.getMajor()).append('.').append(comMSpecVersion.getMinor()).append('.')
                  .append(comMSpecVersion.getPatch());
            addStatus(CommonModelTransformerOperationStatus.CANNOT_EXPORT_COMM_PNCS(comMSpecV.toString()));
         }
      }
   }
   
   private Map<IPncMapping, Collection<ICouplingPort>> getSwithPortsGroupedByPNC(IEcuInstance ecu)
   {
      // Collects every port of every switch of the ECU, then groups them by the PNC mappings they
      // belong to.
      Collection<ICouplingPort> ports = EthernetInfoCollector
            .getPortsOfCouplingElements(EthernetInfoCollector.getSwitchesOfEcu(ecu));
      return PncHelper.groupSwitchPortsByPNCs(ports);
   }
   
   private void exportPncComSignals(DCtxt pnc, LinkedHashSet<IEntity> comMChns,
                                    LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts, IraSignalInfo iraSignalInfo,
                                    PncHelper pncHelper, INameMangler nm)
   {
      DCtxt pncComSignalsList = pnc.ctr.nsAddCtrLst("ComMPncComSignal");
      
      // Fixes the order of entries within the list: received EIRA first, then received ERA, then
      // transmitted IRA.
      exportRxEiraSignals(pncComSignalsList, comMChns, pncHelper);
      exportRxEraSignals(pncComSignalsList, comMChns, comMChns2DCtxts, pncHelper, nm);
      exportTxIraSignals(pncComSignalsList, comMChns, comMChns2DCtxts, pncHelper, iraSignalInfo, nm);
   }
   
   private void exportTxIraSignals(DCtxt pncComSignalsList, LinkedHashSet<IEntity> comMChns,
                                   LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts, PncHelper pncHelper,
                                   IraSignalInfo iraSignalInfo, INameMangler nm)
   {
      boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();
      
      for (IEntity comMChn : comMChns)
      {
         for (AbstractPduInstance txIRAPduInst : iraSignalInfo.getTxIraPduInstancesOfComMChannel(comMChn))
         {
            Collection<SignalInstance> sigInsts = iraSignalInfo.getSignalInstancesOfTxIraPduInstance(txIRAPduInst);
            
            // Defaults to EIRA with no channel reference; only a PDU in the ERA set is exported as
            // ERA and linked to its channel.
            DCtxt pncChannelDCtxt = null;
            String iraSignalType = "EIRA";
            
            if (iraSignalInfo.containsEraSignals(txIRAPduInst))
            {
               pncChannelDCtxt = comMChns2DCtxts.get(comMChn);
               iraSignalType = "ERA";
            }
            
            // The cast holds because IraSignalInfo only collects NmUserDataPduInstance objects.
            NmUserDataPduInstance nmUserDataPduInst = (NmUserDataPduInstance) txIRAPduInst;
            // When the helper supplies a dummy signal name, that one signal replaces the
            // per-signal export for this PDU.
            final String dummyIraSigInstName = pncHelper.getDummyIraSignalName(nmUserDataPduInst, sigInsts, nm);
            if (dummyIraSigInstName != null)
            {
               exportTxIraSignal(pncComSignalsList, dummyIraSigInstName, iraSignalType, pncChannelDCtxt);
            }
            else
            {
               for (SignalInstance sigInst : sigInsts)
               {
                  // Only signals that the helper recognizes as carrying the PNC vector are
                  // exported; the check may also add entries to m_status.
                  if (pncHelper.sigInstBearsPncVector(sigInst, addInstanceSuffix, m_status))
                  {
                     exportTxIraSignal(pncComSignalsList, sigInst.getInstanceName(addInstanceSuffix), iraSignalType, pncChannelDCtxt);
                  }
               }
            }
         }
      }
   }
   
   private void exportTxIraSignal(DCtxt pncComSignalsList, final String signalName, final String iraSignalType,
         DCtxt pncChannelDCtxt)
   {
      DCtxt pncComSigCtr = exportPncComSignal(pncComSignalsList, signalName, "TX", iraSignalType);
      
      // A null channel context stands for EIRA, which carries no channel reference.
      if (pncChannelDCtxt != null)
      {
         RefHelper.addRefWithCtr(pncComSigCtr, "ComMPncComSignalChannelRef", pncChannelDCtxt);
      }
   }
   
   private void exportRxEiraSignals(DCtxt pncComSignalsList, LinkedHashSet<IEntity> comMChns, PncHelper pncHelper)
   {
      // The set removes duplicates, so two PNC-enabled CAN channels still produce only one CanNm
      // EIRA receive signal.
      LinkedHashSet<String> rxEiraSigNames = new LinkedHashSet<>();
      
      for (IEntity comMChn : comMChns)
      {
         // The presence checks are global to the ECU; the channel only selects which bus-specific
         // signal name applies.
         if (comMChn instanceof ICanCluster && pncHelper.isPncEnabledCanNmClusterPresent())
         {
            rxEiraSigNames.add("CanNmPnEiraRxNSdu");
         }
         else if (comMChn instanceof IFlexrayCluster && pncHelper.isPncEnabledFrNmClusterPresent())
         {
            rxEiraSigNames.add("FlexRayNmPnEiraRxNSdu");
         }
         else if (comMChn instanceof IEthernetPhysicalChannel && pncHelper.isPncEnabledUdpNmClusterPresent())
         {
            rxEiraSigNames.add("UdpNmPnEiraRxNSdu");
         }
      }
      
      for (String rxEiraSigName : rxEiraSigNames)
      {
         exportPncComSignal(pncComSignalsList, rxEiraSigName, "RX", "EIRA");
      }
   }
   
   private void exportRxEraSignals(DCtxt pncComSignalsList, LinkedHashSet<IEntity> comMChns,
                                   LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts,
                                   PncHelper pncHelper, INameMangler nm)
   {
      for (IEntity comMChn : comMChns)
      {
         PncHelper.AbstractPNCChannelHandle pncChnHnd = getPNCChannelHandleForComMChannel(pncHelper, comMChn);
         // Only channels with a handle whose ECU receives ERA PDUs get a received ERA signal,
         // named after the handle's ERA PDU and linked to the channel.
         if (pncChnHnd != null && pncChnHnd.isEcuReceivingEraPDUs())
         {
            DCtxt pncComSigCtr = exportPncComSignal(pncComSignalsList, pncChnHnd.getEraPduName(nm), "RX", "ERA");
            RefHelper.addRefWithCtr(pncComSigCtr, "ComMPncComSignalChannelRef", comMChns2DCtxts.get(comMChn));
         }
      }
   }
   
   private PncHelper.AbstractPNCChannelHandle getPNCChannelHandleForComMChannel(PncHelper pncHelper, IEntity comMChannel)
   {
      PncHelper.AbstractPNCChannelHandle ret = null;
      
      for (PncHelper.AbstractPNCChannelHandle hnd : pncHelper.getPncChannelHandles())
      {
         // Uses identity comparison and stops at the first match; null when no handle belongs to
         // the channel.
         if (hnd.getComMChannelEntity() == comMChannel)
         {
            ret = hnd;
            break;
         }
      }
      
      return ret;
   }
   
   private DCtxt exportPncComSignal(DCtxt pncComSignalsList, String sigName, String dir, String kind)
   {
      // The container and Com reference use the SG-prefixed name; e.g. CanNmPnEiraRxNSdu becomes
      // SGCanNmPnEiraRxNSdu, referenced under ComConfig in the Com configuration path.
      String comSigName = "SG" + sigName;
      
      DCtxt pncComSignal = pncComSignalsList.ctr.nsAddCtr("IDENTIFIABLE", comSigName);
      pncComSignal.var.nsAddValue("ENUMERATION", "ComMPncComSignalDirection", dir);
      pncComSignal.var.nsAddValue("ENUMERATION", "ComMPncComSignalKind", kind);
      RefHelper.addRefWithValue(pncComSignal, "ComMPncComSignalRef", getComSignalRef(comSigName));
      
      return pncComSignal;
   }
   
   private String getComSignalRef(String comSigName)
   {
      // The Com module's configuration path comes from the transformer options.
      return RefHelper.getConfigPath("Com", getOptionsMap()) + "/" + "ComConfig" + "/" + comSigName;
   }
   
   private String getEthIfSwitchPortGroupRef(String pncSwitchportGroupName)
   {
      // Built like the Com signal path, but under EthIfConfigSet in the EthIf configuration path.
      return RefHelper.getConfigPath("EthIf", getOptionsMap()) + "/" + "EthIfConfigSet" + "/" + pncSwitchportGroupName;
   }
   
   private void exportChannelsPerPnc(DCtxt pnc, LinkedHashSet<IEntity> comMChns, LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts)
   {
      // The list is always created, even when the PNC has no channels.
      DCtxt refs = pnc.ctr.nsAddLst(null, "ComMChannelPerPnc");
      
      for (IEntity comMChn : comMChns)
      {
         refs.ref.nsAddRef("REFERENCE", null, comMChns2DCtxts.get(comMChn));
      }
   }
   
   private ComMChannelManagingType getManagingTypeOfChannel(IEntity comMChannel, Map<IEntity, IEntity> managedToManagingChannelMap)
   {
      ComMChannelManagingType ret = ComMChannelManagingType.NEITHER;
      
      // The key check comes first, so a channel that is both managed and managing is reported as
      // MANAGED.
      if (managedToManagingChannelMap.containsKey(comMChannel))
      {
         ret = ComMChannelManagingType.MANAGED;
      }
      else if (managedToManagingChannelMap.containsValue(comMChannel))
      {
         ret = ComMChannelManagingType.MANAGING;
      }
      
      return ret;
   }
   
   /**
    * For each ComM channel, reads the ManagedPhysicalChannels of its physical channels and maps
    * each resolved managed ComM channel to it. Example: if a physical channel of cluster A lists a
    * channel of cluster B, then B maps to A.
    */
   private LinkedHashMap<IEntity, IEntity> getManagedChannelToManagingChannelMap(Set<IEntity> channels)
   {
      LinkedHashMap<IEntity, IEntity> ret = new LinkedHashMap<>();
      
      for (IEntity managingChannel : channels)
      {
         for (IPhysicalChannel managingPhysChn : getPhysicalChannelsOfChannel(managingChannel))
         {
            for (IPhysicalChannel managedPhysChn : getManagedPhysicalChannels(managingPhysChn))
            {
               IEntity managedChannel = getChannelOfPhysicalChannel(managedPhysChn, channels);
               
               // Managed channels outside this ECU's ComM channels are ignored, and the first
               // managing channel in iteration order wins.
               if (managedChannel != null && !ret.containsKey(managedChannel))
               {
                  ret.put(managedChannel, managingChannel);
               }
            }
         }
      }
      
      return ret;
   }
   
   /**
    * @param physCh  the physical channel
    * @param allChannels
    * @return the corresponding ComMChannel or null if not contained in allChannels
    */
   private IEntity getChannelOfPhysicalChannel(IPhysicalChannel physCh, Set<IEntity> allChannels)
   {
      IEntity ret = null;
      // An Ethernet physical channel that is not itself a ComM channel falls through to the
      // cluster lookup.
      if (physCh instanceof IEthernetPhysicalChannel && allChannels.contains(physCh))
      {
         ret = physCh;
      }
      else
      {
         ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(physCh);
         
         if (allChannels.contains(clst))
         {
            ret = clst;
         }
      }
      
      return ret;
   }
   
   /**
    * Each ComMChannel is either bound to a ICommunicationCluster
    * or to an IEthernetPhysicalChannel.
    *
    * @param channel
    * @return the list of physical channels used by channel
    */
   private Collection<IPhysicalChannel> getPhysicalChannelsOfChannel(IEntity channel)
   {
      Collection<IPhysicalChannel> ret = new LinkedHashSet<>();
      
      if (channel instanceof IEthernetPhysicalChannel)
      {
         ret.add((IPhysicalChannel) channel);
      }
      else
      {
         // Any entity that is not an Ethernet physical channel is cast to a cluster, so the
         // channel set may hold only these two kinds.
         ret.addAll(SystemModelAdaptor.getPhysChannelsOfCluster((ICommunicationCluster) channel));
      }
      
      return ret;
   }
   
   /**
    * @param managingChannel
    * @return managed channels, or an empty set if none are configured
    */
   private Set<IPhysicalChannel> getManagedPhysicalChannels(IPhysicalChannel managingChannel)
   {
      // The attribute is read through the AR 4.4 parameter retriever; when it is absent, the
      // Optional is empty.
      Optional<Set<? extends IPhysicalChannel>> optPhysChns = new ParameterRetrieverAR44<Set<? extends IPhysicalChannel>>().getAttribute(managingChannel, "ManagedPhysicalChannels");
      
      // Copies into a mutable ordered set; when the attribute is missing, an immutable empty set
      // is used instead.
      Set<IPhysicalChannel> ret = optPhysChns.isPresent() ? new LinkedHashSet<>(optPhysChns.get()) : Collections.emptySet();
      
      return ret;
   }
   
   private LinkedHashMap<IEntity, DCtxt> exportChannels(LinkedHashSet<IEntity> comMChannels,
                                                        Map<IEntity, IEntity> managedToManagingChannelMap,
                                                        DCtxt configSet,
                                                        LinkedHashMap<ICommunicationCluster, INmNode> clusters2nmNodes,
                                                        INameMangler nm, DatagramInstanceCollector dic,
                                                        DCtxt currentCfg)
   {
      LinkedHashMap<IEntity, DCtxt> comMChns2DCtxts = new LinkedHashMap<IEntity, DCtxt>();
      DCtxt channelList = configSet.ctr.nsAddCtrLst("ComMChannel");
      
      for (IEntity channel : comMChannels)
      {
         // Computed before branching so that both channel kinds derive their NM variant the same
         // way.
         ComMChannelManagingType managingTypeOfChn = getManagingTypeOfChannel(channel, managedToManagingChannelMap);
         
         // a ComMChannel is either an Ethernet physical channel or a communication cluster
         if (channel instanceof IEthernetPhysicalChannel)
         {
            IEthernetPhysicalChannel ch = (IEthernetPhysicalChannel) channel;
            
            // The UDP NM node is looked up per Ethernet physical channel; without a result, the
            // channel is exported with no NM node.
            UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances udpNmNodeAndPduInsts = dic.getUdpNmNodeAndPduInstsForVLAN(ch);
            
            INmNode nmNode = udpNmNodeAndPduInsts != null ? udpNmNodeAndPduInsts.m_nmNode : null;
            
            DCtxt chn = exportComMChnForEthPhysChn(ch, channelList, nmNode, nm, currentCfg, managingTypeOfChn);
            comMChns2DCtxts.put(ch, chn);
         }
         else
         {
            ICommunicationCluster cluster = (ICommunicationCluster) channel;
            
            // Clusters without an NM cluster of this ECU get a null node, which getNmVariant
            // handles.
            INmNode nmNode = clusters2nmNodes.containsKey(channel) ? clusters2nmNodes.get(cluster) : null;
            
            DCtxt chn = exportComMChnForCommClst(cluster, channelList, nmNode, nm, currentCfg, managingTypeOfChn);
            comMChns2DCtxts.put(cluster, chn);
         }
      }
      
      return comMChns2DCtxts;
   }
   
   private DCtxt exportComMChnForCommClst(ICommunicationCluster cluster,
                                          DCtxt channelList, INmNode nmNode, INameMangler nm,
                                          DCtxt currentCfg, ComMChannelManagingType managingTypeOfChn)
   {
      DCtxt channel = channelList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(cluster));
      
      exportBusType(cluster, channel);
      exportNetworkManagement(cluster, channel, nmNode, currentCfg, managingTypeOfChn);
      
      return channel;
   }
   
   private DCtxt exportComMChnForEthPhysChn(IPhysicalChannel chn,
                                            DCtxt channelList, INmNode nmNode, INameMangler nm,
                                            DCtxt currentCfg,
                                            ComMChannelManagingType managingTypeOfChn)
   {
      DCtxt channel = channelList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(chn));
      
      // Ethernet channels are named after the physical channel but take bus type and NM variant
      // from its cluster.
      ICommunicationCluster clst = SystemModelAdaptor.getClusterOfPhysicalChannel(chn);
      exportBusType(clst, channel);
      exportNetworkManagement(clst, channel, nmNode, currentCfg, managingTypeOfChn);
      
      return channel;
   }
   
   private void exportNetworkManagement(ICommunicationCluster cluster,
                                        DCtxt channel, INmNode nmNode,
                                        DCtxt currentCfg,
                                        ComMChannelManagingType managingTypeOfChn)
   {
      // Reads the variant from the previous configuration at the same channel path; it is used
      // only to keep LIGHT instead of writing NONE.
      String currentVariant = getPreImportParamValue(currentCfg, channel, "ComMNetworkManagement" + "/" + "ComMNmVariant");
      
      DCtxt nwManagement = channel.ctr.nsAddCtr("IDENTIFIABLE", "ComMNetworkManagement");
      final String nmVariant = getNmVariant(cluster, nmNode, currentVariant, managingTypeOfChn);
      // A null variant leaves ComMNmVariant unwritten.
      if (nmVariant != null)
         nwManagement.var.nsAddValue("ENUMERATION", "ComMNmVariant", nmVariant);
   }
   
   /**
    * Examples: NEITHER on a LIN cluster gives LIGHT. NEITHER with a node that handles NM PDUs
    * gives PASSIVE when passive mode is valid and true, and FULL otherwise. NEITHER without NM
    * PDUs gives NONE, or null when the previous value was LIGHT. MANAGED gives LIGHT and MANAGING
    * gives FULL.
    */
   private String getNmVariant(ICommunicationCluster cluster, INmNode nmNode, String currentParamValue,
                               ComMChannelManagingType managingTypeOfChn)
   {
      String ret = null;
      
      if (managingTypeOfChn == ComMChannelManagingType.NEITHER)
      {
         if (cluster instanceof ILinCluster)
         {
            ret = NM_VARIANT_LIGHT;
         }
         else if (isNmNodeProcessingNmPdus(nmNode))
         {
            // nmNode is non-null here because isNmNodeProcessingNmPdus returns false for null.
            ret = nmNode.isNmPassiveModeEnabledValid()
                  && nmNode.getNmPassiveModeEnabled()
                  ? NM_VARIANT_PASSIVE : NM_VARIANT_FULL;
         }
         else if (!NM_VARIANT_LIGHT.equals(currentParamValue))
         {
            ret = NM_VARIANT_NONE;
         }
      }
      else
      {
         ret = managingTypeOfChn == ComMChannelManagingType.MANAGED ?
               NM_VARIANT_LIGHT : NM_VARIANT_FULL;
      }
      
      return ret;
   }
   
   private boolean isNmNodeProcessingNmPdus(INmNode nmNode)
   {
      int numProcessedNmPdus = 0;
      
      if (nmNode != null)
      {
         // Counts both received and transmitted NM PDUs; a node with neither counts as not
         // processing NM.
         numProcessedNmPdus = nmNode.getRxNmPdus().size() + nmNode.getTxNmPdus().size();
      }
      
      return numProcessedNmPdus > 0;
   }
   
   private LinkedHashMap<ICommunicationCluster, INmNode> getClusters2NmNodes(LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClusters)
   {
      LinkedHashMap<ICommunicationCluster, INmNode> ret = new LinkedHashMap<ICommunicationCluster, INmNode>();
      
      for (Map.Entry<INmCluster, LinkedHashSet<INmNode>> entry : nmClusters.entrySet())
      {
         // Keeps only the first node of each NM cluster; a later NM cluster on the same
         // communication cluster replaces an earlier entry.
         ret.put(entry.getKey().getCommunicationCluster(), entry.getValue().iterator().next());
      }
      
      return ret;
   }
   
   private void exportBusType(ICommunicationCluster cluster, DCtxt channel)
   {
      // Matched against the class map; a cluster type missing from the map yields no ComMBusType.
      String busType = TypeMatcher.matchClass(CLUSTER_CLASS_2_COM_BUS_TYPE, cluster);
      if (busType != null)
      {
         channel.var.nsAddValue("ENUMERATION", "ComMBusType", busType);
      }
   }
   
   private void exportGeneral(IEcuInstance ecu, DCtxt dataContext, Collection<PncGatewayTypeEnum> pncGWTypeEnums)
   {
      DCtxt general = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "ComMGeneral");
      
      // The sleep timer is written only when the ECU marks it valid.
      if (ecu.isPncPrepareSleepTimerValid())
         general.var.nsAddFloat("FLOAT", "ComMPncPrepareSleepTimer", ecu.getPncPrepareSleepTimer());
      
      exportPncGatewayEnabled(general, pncGWTypeEnums);
   }
   
   private void exportPncEnabled(DCtxt configSet, PncHelper pncHelper)
   {
      // Only true is ever written; without PNC channel handles, the parameter is left absent.
      if (!pncHelper.getPncChannelHandles().isEmpty())
         configSet.var.nsAddBool("BOOLEAN", "ComMPncEnabled", true);
   }
   
   private LinkedHashMap<IPhysicalChannel, Collection<ICommunicationConnector>> getPhysChannelToEcuConnMap(
         IEcuInstance ecu, ISystem sys)
   {
      LinkedHashMap<IPhysicalChannel, Collection<ICommunicationConnector>> ret = new LinkedHashMap<>();
      
      Collection<? extends ICommunicationConnector> connsOfEcu = TopologyCollector
            .getCommunicationConnectorsOfECUInstance(ecu);
      
      for (IPhysicalChannel ch : TopologyCollector.getPhysicalChannelsOfECUInstance(ecu, sys))
      {
         LinkedHashSet<ICommunicationConnector> connsOfEcuAndPhysChn = new LinkedHashSet<>(
               SystemModelAdaptor.getCommConnectorsOfPhysChannel(ch));
         // Keeps only the connectors of this ECU among all connectors on the channel.
         connsOfEcuAndPhysChn.retainAll(connsOfEcu);
         ret.put(ch, connsOfEcuAndPhysChn);
      }
      
      return ret;
   }
   
   private Collection<ICommunicationConnector> getAllConnsConnectedToPhysChns(
         LinkedHashMap<IPhysicalChannel, Collection<ICommunicationConnector>> ecuConnToPhysChnMap)
   {
      LinkedHashSet<ICommunicationConnector> ret = new LinkedHashSet<>();
      
      for (Collection<ICommunicationConnector> conns : ecuConnToPhysChnMap.values())
      {
         // The ordered set removes duplicates, so a connector listed under several channels is
         // counted once.
         ret.addAll(conns);
      }
      
      return ret;
   }
   
   /**
    * ComMPncGatewayEnabled is derived from the PNC gateway types of the ECU's connectors.
    * If any connector has no valid PNC gateway type, an error status is emitted
    * and the flag is not set.
    */
   private void exportPncGatewayEnabled(DCtxt general, Collection<PncGatewayTypeEnum> pncGWTypeEnums)
   {
      // Counts null entries, which stand for connectors without a valid gateway type.
      long undefGwTypesCount = pncGWTypeEnums.stream()
            .filter(e -> e == null)
            .count();
      long noGwTypesCount = pncGWTypeEnums.stream()
            .filter(e -> e == PncGatewayTypeEnum.NONE)
            .count();
      
      // a connector without a valid gateway type makes the flag undeterminable
      if (undefGwTypesCount > 0)
      {
         addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("ComMPncGatewayEnabled", general.getPath()));
      }
      else
      {
         // Enabled when at least one distinct type other than NONE exists; e.g. {NONE, ACTIVE}
         // gives 1 < 2, true, while {NONE} and an empty set both give false.
         boolean pncGwEnabled = noGwTypesCount < pncGWTypeEnums.size();
         
         general.var.nsAddBool("BOOLEAN", "ComMPncGatewayEnabled", pncGwEnabled);
      }
   }
}
