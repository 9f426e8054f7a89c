/*
 * Builds the EthSM configuration for one ECU from the system model. It collects every Ethernet
 * physical channel reached through the ECU's Ethernet controllers and pairs each channel with the
 * first controller that reaches it. It then adds one EthSMNetwork container per channel. Each
 * container is named by the mangled channel name and gets a ComM network handle reference and an
 * EthIf controller reference.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Importer for EthSM module configuration.
 *
 */
public class EthSMTransformer extends AbstractV2ComTransformer
{
   /**
    * Constructor
    */
   public EthSMTransformer()
   {
      super("EthSM");
   }

   @Override
   public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options,
         DCtxt dataContext, INameMangler nameMangler) throws APIException
   {
      // The insertion-ordered map makes the network containers appear in the order the controllers
      // and channels were collected.
      LinkedHashMap<IEthernetPhysicalChannel, IEthernetCommunicationController> vlanToCC = getVLANsAndAttachedCCs(ecuInstance, systemModel);
      
      // The EthSMNetwork list container is only created when at least one channel was found.
      if (!vlanToCC.isEmpty())
      {
         DCtxt smNetworkList = dataContext.ctr.nsAddCtrLst("EthSMNetwork");
         
         for (IEthernetPhysicalChannel vlan : vlanToCC.keySet())
         {
            exportEthSMNetwork(smNetworkList, vlan, vlanToCC.get(vlan), nameMangler);
         }
      }
   }
   
   private LinkedHashMap<IEthernetPhysicalChannel, IEthernetCommunicationController> getVLANsAndAttachedCCs(IEcuInstance ecu, ISystem sys)
   {
      LinkedHashMap<IEthernetPhysicalChannel, IEthernetCommunicationController> ret = new LinkedHashMap<>();
      Collection<IEthernetCommunicationController> ethCCsOfECU = EthernetInfoCollector.getAttachedEthCCsOfEcuInstance(sys, ecu);
      
      for(IEthernetCommunicationController cc : ethCCsOfECU)
      {
         for(IEthernetPhysicalChannel vlanOfCC : EthernetInfoCollector.getAttachedEthChnsOfEthCC(sys, ecu, cc))
         {
            // The first controller wins for a shared channel: if controllers A and B both attach
            // to channel V, V stays mapped to A and B is ignored for V.
            if( ! ret.containsKey(vlanOfCC))
            {
               ret.put(vlanOfCC, cc);
            }
         }
      }
      
      return ret;
   }

   private void exportEthSMNetwork(DCtxt ethSMNetworkList, IEthernetPhysicalChannel vlan, IEthernetCommunicationController cc, INameMangler nm)
   {
      DCtxt ethSMNetwork = ethSMNetworkList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(vlan));
      // The ComM reference is derived from the same mangled channel name as the container, so both
      // names match.
      RefHelper.addRefWithValue(ethSMNetwork, "EthSMComMNetworkHandleRef", RefHelper.getComMNetworkHandleReference(nm.getMangledName(vlan), getOptionsMap()));
      RefHelper.addRefWithValue(ethSMNetwork, "EthSMEthIfControllerRef", getEthIfCCRef(cc, vlan, nm));
   }

   private String getEthIfCCRef(IEthernetCommunicationController cc, IEthernetPhysicalChannel vlan, INameMangler nm)
   {
      StringBuilder configPathEthIf = new StringBuilder(RefHelper.getConfigPath("EthIf", getOptionsMap()));
      // Yields a path of the form "<EthIf config path>/EthIfConfigSet/<controller name>", where
      // the controller name depends on both the controller and the channel.
      return configPathEthIf.append("/EthIfConfigSet/").append(EthernetInfoCollector.getEthIfCCName(cc, vlan, nm)).toString();
   }
}
