/*
 * Builds the EthIf module configuration of one ECU instance from the system model. doTransform
 * gathers the Ethernet controllers attached to the ECU and reports a nothing-to-import status when
 * there are none. Otherwise it writes general timing values, creates the config set, exports the
 * ECU's switches and, when derivation is enabled, switch port groups per VLAN and per PNC mapping.
 * Last, it exports physical and logical controllers. The VLAN-to-port-group map returned by
 * exportSwitchPortGroups lets each logical controller reference its VLAN's group, so port groups
 * must be exported before controllers.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.EthIfModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComMChannelHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMapping;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Importer for EthIf module configuration.
 *
 */
public class EthIfTransformer extends AbstractV2ComTransformer
{
   /**
    * Prefix for port groups derived from VLANs; the full group name is this prefix followed by the
    * mangled VLAN name.
    */
   private static final String PREFIX_VLAN_SW_PORT_GRP = "VLANSwtPortGrp_";
   /**
    * Enumeration values of EthIfSwitchPortGroupRefSemantics; getEthIfSwitchPortGroupRefSemantics
    * picks one of them for each VLAN port group.
    */
   private static final String ETHIF_SWITCH_PORT_GROUP_CONTROL = "ETHIF_SWITCH_PORT_GROUP_CONTROL";
   private static final String ETHIF_SWITCH_PORT_GROUP_LINK_INFO = "ETHIF_SWITCH_PORT_GROUP_LINK_INFO";

   /**
    * Constructor
    */
   public EthIfTransformer()
   {
      // Module name handed to the base transformer.
      super("EthIf");
   }

   /**
    * The order of steps matters: the config set must exist before switches and port groups are
    * added, and port groups before controllers, which look them up by VLAN.
    */
   @Override
   public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options,
         DCtxt dataContext, INameMangler nameMangler) throws APIException
   {
      Collection<IEthernetCommunicationController> exportEthCCs = EthernetInfoCollector.getAttachedEthCCsOfEcuInstance(systemModel, ecuInstance);
      // Empty default so exportControllers can look up every channel without a null check; when
      // derivation is disabled or the ECU has no switches, every lookup yields null and no port
      // group reference is written.
      Map<IEthernetPhysicalChannel, DCtxt> switchPortGroupsOfVLANs = Collections.emptyMap();
      
      if (!exportEthCCs.isEmpty())
      {
         // The flag is read once and gates both the general timing values and the port group
         // derivation.
         boolean isSwitchPortGroupDerivationEnabled = isSwitchPortGroupDerivationEnabled(ecuInstance);
         exportGeneral(dataContext, ecuInstance, systemModel, isSwitchPortGroupDerivationEnabled);
         
         DCtxt configSet = createConfigSetInModuleConfig(dataContext);
   
         Collection<ICouplingElement> switchesOfEcu = EthernetInfoCollector.getSwitchesOfEcu(ecuInstance);
         
         if(!switchesOfEcu.isEmpty())
         {
            // Switches are exported whenever the ECU has any, whatever the derivation flag says.
            exportSwitches(configSet, switchesOfEcu, nameMangler);
            if(isSwitchPortGroupDerivationEnabled)
            {
               DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nameMangler, m_status);
               PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);
               // Maps each PNC mapping of the ECU to the VLANs it reaches; exportSwitchPortGroups
               // uses it only to choose the reference semantics of VLAN groups.
               LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> pncMap2VLANS = getVLANsOfPncMappings(pncHelper, dic);
               switchPortGroupsOfVLANs = exportSwitchPortGroups(configSet, switchesOfEcu, pncMap2VLANS, nameMangler);
            }
         }
   
         // Runs whether or not switches exist; switchPortGroupsOfVLANs is still the empty map in
         // that case.
         exportControllers(systemModel, ecuInstance, configSet, exportEthCCs, switchPortGroupsOfVLANs, nameMangler);
      }
      else
      {
         // Reached only when no Ethernet controller is attached to the ECU; nothing is written to
         // the data context.
         addStatus(EthIfModelTransformerOperationStatus.NOTHING_TO_IMPORT());
      }
   }

   /**
    * The EthIfGeneral container is always created; the two timing values are added only when
    * derivation is enabled and at least one Ethernet cluster provides the value.
    */
   private void exportGeneral(DCtxt dataContext, IEcuInstance ecu, ISystem sys, boolean isSwitchPortGroupDerivationEnabled)
   {
      DCtxt ethIfGeneral = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "EthIfGeneral");
      
      if(isSwitchPortGroupDerivationEnabled)
      {
         // set EthIfSwitchOffPortTimeDelay
         Double couplingPortSwitchOffDelay = getCouplingPortSwitchOffDelay(ecu, sys);
         if(couplingPortSwitchOffDelay != null)
         {
            ethIfGeneral.var.nsAddFloat("FLOAT", "EthIfSwitchOffPortTimeDelay", couplingPortSwitchOffDelay);
         }
         
         // Set EthIfPortStartupActiveTime
         Double couplingPortStartupActiveTime = getCouplingPortStartupActiveTime(ecu, sys);
         if(couplingPortStartupActiveTime != null)
         {
            ethIfGeneral.var.nsAddFloat("FLOAT", "EthIfPortStartupActiveTime", couplingPortStartupActiveTime);
         }
      }
   }

   private Collection<IEthernetCluster> getEthernetClustersOfEcuAndSystem(IEcuInstance ecu, ISystem sys)
   {
      // Keeps only Ethernet clusters among the ECU's communication clusters, in the order the
      // collector returns them.
      return Collector.getCommunicationClustersOfECUInstance(ecu, sys).stream()
                            .filter(clst -> clst instanceof IEthernetCluster)
                            .map(clst -> (IEthernetCluster) clst)
                            .collect(Collectors.toList());
   }

   private Double getCouplingPortSwitchOffDelay(IEcuInstance ecu, ISystem sys)
   {
      // Takes the largest delay over all Ethernet clusters that define one; for example clusters
      // giving 0.5, 1.2 and nothing yield 1.2.
      Optional<Double> maxCouplingPortSwitchoffDelay = getEthernetClustersOfEcuAndSystem(ecu, sys).stream()
            .map(ethClst -> SystemModelAdaptor.getCouplingPortSwitchoffDelay(ethClst))
            .filter(optSOD -> optSOD.isPresent())
            .map(optSOD -> optSOD.get())
            .max(Double::compareTo);       
      // Null when no cluster defines a delay, which makes exportGeneral omit the parameter.
      return maxCouplingPortSwitchoffDelay.orElse(null);
   }

   private Double getCouplingPortStartupActiveTime(IEcuInstance ecu, ISystem sys)
   {
      // Same maximum rule as the switch-off delay: clusters giving 0.2 and 0.8 yield 0.8, and none
      // at all yields null.
      Optional<Double> maxCouplingPortStartupActiveTime = getEthernetClustersOfEcuAndSystem(ecu, sys).stream()
            .map(ethClst -> SystemModelAdaptor.getCouplingPortStartupActiveTime(ethClst))
            .filter(optSAT -> optSAT.isPresent())
            .map(optSAT -> optSAT.get())
            .max(Double::compareTo);       
      return maxCouplingPortStartupActiveTime.orElse(null);
   }

   private void exportControllers(ISystem sys, IEcuInstance ecu, DCtxt configSet, Collection<IEthernetCommunicationController> exportEthCCs,
         Map<IEthernetPhysicalChannel, DCtxt> switchPortGroupsOfVLANs, INameMangler nm)
   {
      // Both lists are created even if a controller has no attached channels; the caller only
      // comes here with at least one controller.
      DCtxt physCtrlList = configSet.ctr.nsAddCtrLst("EthIfPhysController");
      DCtxt ctrlList = configSet.ctr.nsAddCtrLst("EthIfController");
      
      for (IEthernetCommunicationController ethCC : exportEthCCs)
      {
         // One physical controller per communication controller, created before its logical
         // controllers so they can reference it.
         DCtxt physCC = exportPhysicalController(physCtrlList, ethCC, nm);
         LinkedHashSet<IEthernetPhysicalChannel> attachedEthChns = EthernetInfoCollector.getAttachedEthChnsOfEthCC(sys, ecu, ethCC);
         for (IEthernetPhysicalChannel ethChnOfCC : attachedEthChns)
         {
            // One EthIf controller per pair of controller and attached channel; the map lookup
            // returns null for channels without a VLAN port group.
            exportEthIfController(ctrlList, physCC, ethCC, ethChnOfCC, switchPortGroupsOfVLANs.get(ethChnOfCC), nm);
         }
      }
   }

   private void exportEthIfController(DCtxt ctrlList, DCtxt physCC, IEthernetCommunicationController ctr, IEthernetPhysicalChannel ethChnOfCC,
         DCtxt switchPortGroupOfVLAN, INameMangler nm)
   {
      // The name depends on both the controller and the channel, so one physical controller on two
      // VLANs gives two distinct EthIf controllers.
      String ethIfCCName = EthernetInfoCollector.getEthIfCCName(ctr, ethChnOfCC, nm);
      DCtxt ctrDCtxt = ctrlList.ctr.nsAddCtr("IDENTIFIABLE", ethIfCCName);
      RefHelper.addRefWithCtr(ctrDCtxt, "EthIfPhysControllerRef", physCC);
      
      // EthIfVlanId
      Long vlanID = EthernetInfoCollector.getVLANIdFromVLAN(ethChnOfCC);
      // A channel without a VLAN id gets no EthIfVlanId parameter.
      if(vlanID != null)
      {
         ctrDCtxt.var.nsAddInt("INTEGER", "EthIfVlanId", vlanID);
      }
      
      // set EthIfCtrlMtu
      Long mtu = EthernetInfoCollector.getMaximumTransmissionUnit(ctr, ethChnOfCC);
      // The MTU is derived from the controller and channel together and is omitted when
      // unavailable.
      if(mtu != null)
      {
         ctrDCtxt.var.nsAddInt("INTEGER", "EthIfCtrlMtu", mtu);
      }
      
      // EthIfSwitchRefOrPortGroupRef
      if(switchPortGroupOfVLAN != null)
      {
         // Points at the VLAN port group container created in exportSwitchPortGroups.
         RefHelper.addRefWithCtr(ctrDCtxt, "EthIfSwitchRefOrPortGroupRef", switchPortGroupOfVLAN);
      }
   }

   private DCtxt exportPhysicalController(DCtxt ctrlList, IEthernetCommunicationController ctr, INameMangler nm)
   {
      // The mangled controller name serves both as container name and as the last segment of the
      // EthCtrl reference path.
      String physCCName = nm.getMangledName(ctr);
      DCtxt ctrDCtxt = ctrlList.ctr.nsAddCtr("IDENTIFIABLE", physCCName);
      RefHelper.addRefWithValue(ctrDCtxt, "EthIfEthCtrlRef", getEthCtrlRef(physCCName));
      return ctrDCtxt;
   }

   private String getEthCtrlRef(final String controllerName)
   {
      // Built from the Eth module's config path plus the fixed EthConfigSet segment; a config path
      // P and controller Ctrl give P/EthConfigSet/Ctrl.
      return RefHelper.getConfigPath("Eth", getOptionsMap()) + "/EthConfigSet/"  + controllerName;
   }

   protected String getEthSwtSwitchRef(final String switchName)
   {
      // EthSwt config path plus a slash and the switch name, with no config set segment in
      // between.
      return RefHelper.getConfigPath("EthSwt", getOptionsMap()) + "/" + switchName;
   }

   private void exportSwitches(DCtxt configSet, Collection<ICouplingElement> switchesOfEcu, INameMangler nm)
   {
      DCtxt switchList = configSet.ctr.nsAddCtrLst("EthIfSwitch");
      
      for(ICouplingElement switchOfEcu : switchesOfEcu)
      {
         // The same mangled name is the container name and the referenced EthSwt switch name.
         String switchName = nm.getMangledName(switchOfEcu);
         DCtxt switchCtr = switchList.ctr.nsAddCtr("IDENTIFIABLE", switchName);
         RefHelper.addRefWithValue(switchCtr, "EthIfSwitchRef", getEthSwtSwitchRef(switchName));
      }
   }

   private boolean isSwitchPortGroupDerivationEnabled(IEcuInstance ecu)
   {
      // An unset derivation attribute counts as disabled.
      return ecu.isEthSwitchPortGroupDerivationValid() ? ecu.getEthSwitchPortGroupDerivation() : false; 
   }

   private Map<IEthernetPhysicalChannel, DCtxt> exportSwitchPortGroups(DCtxt configSet, Collection<ICouplingElement> switchesOfEcu,
         LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> pncMappings2VLANs, INameMangler nm)
   {
      // Only VLAN groups are put into the returned map; PNC groups are written but not returned.
      Map<IEthernetPhysicalChannel, DCtxt> ret = new LinkedHashMap<>();
      Collection<ICouplingPort> ports = EthernetInfoCollector.getPortsOfCouplingElements(switchesOfEcu);
      Map<IEthernetPhysicalChannel, Collection<ICouplingPort>> portsGpedByVLANS = groupSwitchPortsByVLANs(ports);
      Map<IPncMapping, Collection<ICouplingPort>> portsGroupedByPNCs = PncHelper.groupSwitchPortsByPNCs(ports);
      
      // True when either grouping is non-empty; the list container is created only then, so no
      // empty EthIfSwitchPortGroup list appears.
      if(portsGpedByVLANS.keySet().size() + portsGroupedByPNCs.keySet().size() > 0)
      {
         DCtxt switchPortGroupList = configSet.ctr.nsAddCtrLst("EthIfSwitchPortGroup");
         
         for(IEthernetPhysicalChannel vlan : portsGpedByVLANS.keySet())
         {
            Collection<ICouplingPort> portsOfPortGroup = portsGpedByVLANS.get(vlan);
            // For a VLAN mangled as Vlan10 the group becomes VLANSwtPortGrp_Vlan10; a port
            // carrying several VLANs shows up in several groups.
            String switchPortGroupName = PREFIX_VLAN_SW_PORT_GRP + nm.getMangledName(vlan);
            DCtxt switchPortGrpCtr = exportSwitchPortGroup(switchPortGroupList, switchPortGroupName, portsOfPortGroup, nm);
            String ethIfSwitchPortGroupRefSemantics = getEthIfSwitchPortGroupRefSemantics(vlan, portsOfPortGroup, pncMappings2VLANs);
            switchPortGrpCtr.var.nsAddValue("ENUMERATION", "EthIfSwitchPortGroupRefSemantics", ethIfSwitchPortGroupRefSemantics);
            ret.put(vlan, switchPortGrpCtr);
         }
         
         for(IPncMapping pnc : portsGroupedByPNCs.keySet())
         {
            // A PNC mapping without a valid identifier yields a status and no group, but does not
            // stop the other groups.
            if(pnc.isPncIdentifierValid())
            {
               String switchPortGroupName = PncHelper.getNameOfSwitchPortGroupOfPnc(pnc);
               exportSwitchPortGroup(switchPortGroupList, switchPortGroupName, portsGroupedByPNCs.get(pnc), nm);
            }
            else
            {
               addStatus(EthIfModelTransformerOperationStatus.NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER());
            }
         }
      }
      
      return ret;
   }

   private DCtxt exportSwitchPortGroup(DCtxt switchPortGroupList, String switchPortGroupName, Collection<ICouplingPort> portsOfPortGroup, INameMangler nm)
   {
      DCtxt ret = switchPortGroupList.ctr.nsAddCtr("IDENTIFIABLE", switchPortGroupName);
      // One reference list per group, holding one EthIfPortRef entry per port in the collection's
      // order.
      DCtxt switchPortRefLst = ret.ctr.nsAddLst(null, "EthIfPortRef");
      for(ICouplingPort portOfPortGroup : portsOfPortGroup)
      {
         // The port path is resolved with the module options, so it follows the configured EthSwt
         // location.
         String ethSwtPortPath = EthernetInfoCollector.getSwtPortPath(portOfPortGroup, getOptionsMap(), nm);
         RefHelper.addRefWithValue(switchPortRefLst, "EthIfPortRef", ethSwtPortPath);
      }
      return ret;
   }

   private String getEthIfSwitchPortGroupRefSemantics(IEthernetPhysicalChannel vlan, Collection<ICouplingPort> switchPorts,
         LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> pncMappings2VLANs)
   {
      // CONTROL is the default; it becomes LINK_INFO only when the VLAN is also reached by a PNC
      // mapping of one of the group's ports. Example: ports mapped to PNC A, with A reaching VLAN
      // 10, give LINK_INFO for the VLAN 10 group.
      String ret = ETHIF_SWITCH_PORT_GROUP_CONTROL;
      Collection<IPncMapping> pncMappingsOfPorts = PncHelper.getPNCsOfSwitchPorts(switchPorts);
      Collection<IEthernetPhysicalChannel> vlansOfPNCs = getVLANsOfPNCs(pncMappingsOfPorts, pncMappings2VLANs);
      if(vlansOfPNCs.contains(vlan)) { ret = ETHIF_SWITCH_PORT_GROUP_LINK_INFO; }
      return ret;
   }
   
   /**
    * 
    * create key: @IEthernetPhysicalChannel 
    * create value: collection of ICouplingPort
    */
   private Map<IEthernetPhysicalChannel, Collection<ICouplingPort>> groupSwitchPortsByVLANs(Collection<ICouplingPort> ports)
   {
      // Inverts the port-to-VLAN relation; insertion order follows the first port seen on each
      // VLAN, and each port is appended once per VLAN it carries.
      Map<IEthernetPhysicalChannel, Collection<ICouplingPort>> ret = new LinkedHashMap<>();

      for(ICouplingPort port : ports)
      {
         for(IEthernetPhysicalChannel vlan : EthernetInfoCollector.getVLANsOfSwithPort(port))
         {
            Collection<ICouplingPort> portsOfVLAN = null;
            // The list for a VLAN is created the first time the VLAN is seen and reused after
            // that.
            if(ret.containsKey(vlan)){ portsOfVLAN = ret.get(vlan); } 
            else{ portsOfVLAN = new LinkedList<>(); ret.put(vlan, portsOfVLAN); }
            portsOfVLAN.add(port);
         }
      }

      return ret;
   }

   private Collection<IEthernetPhysicalChannel> getVLANsOfPNCs(Collection<IPncMapping> pncMappings, LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> pncMap2VLANS)
   {
      // A set, so a VLAN reached by several PNC mappings is counted once.
      Collection<IEthernetPhysicalChannel> ret = new LinkedHashSet<>();

      for (IPncMapping pncMapping : pncMappings)
      {
         // PNC mappings of the ports that are not among the ECU's mappings contribute nothing.
         if (pncMap2VLANS.containsKey(pncMapping))
         {
            ret.addAll(pncMap2VLANS.get(pncMapping));
         }
      }

      return ret;
   }
   
   private DCtxt createConfigSetInModuleConfig(DCtxt dataContext)
   {
      // Single config set container holding the switch, port group and controller lists.
      return dataContext.ctr.nsAddCtr("IDENTIFIABLE", "EthIfConfigSet");
   }

   private LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> getVLANsOfPncMappings(PncHelper pncHelper, DatagramInstanceCollector dic)
   {
      // Every PNC mapping of the ECU gets an entry, possibly with an empty VLAN set.
      LinkedHashMap<IPncMapping, Collection<IEthernetPhysicalChannel>> ret = new LinkedHashMap<>();
      Set<IPncMapping> pncMappingsOfEcu = pncHelper.getPncMappingsOfEcu();
      
      // get all pdus of the ecu instance together with their ComM channels
      LinkedHashMap<IPdu, LinkedList<IEntity>> pdus2ComMChns = ComMChannelHelper.getPdusAndComMChns(dic.getAllSignalPduInstances(), dic);

      for(IPncMapping pncMapping : pncMappingsOfEcu)
      {
         // The PNC's ComM channels, found through the PDUs it references and their physical
         // channels, are reduced to the Ethernet physical channels.
         Collection<IEntity> vlansOfPNCMapping = AbstractInstanceFilter.apply(new AbstractInstanceFilter<IEntity>()
         {
            @Override
            public boolean retainInst(IEntity inst)
            {
               return inst instanceof IEthernetPhysicalChannel;
            }
         }, pncHelper.getComMChnsOfPncByReferencedPdusAndPhysChannels(pdus2ComMChns, pncMapping));

         // A LinkedHashSet drops repeated channels while keeping the order the filter returned.
         Collection<IEthernetPhysicalChannel> vlans = new LinkedHashSet<IEthernetPhysicalChannel>();
         for (IEntity vlan : vlansOfPNCMapping)
         {
            vlans.add((IEthernetPhysicalChannel) vlan);
         }
         ret.put(pncMapping, vlans);
      }

      return ret;
   }

}
