/*
 * Builds the J1939Nm module configuration for one ECU from the J1939 NM clusters that the system
 * model links to that ECU. A single J1939NmConfigSet container holds a channel list and a node
 * list. For each cluster, a channel container is filled first: the address arbitration flag, the
 * ComM network handle reference and the Tx/Rx NM PDU containers found through a
 * DatagramInstanceCollector. A node container is then written that references the channel, so the
 * channel must exist before its node. Missing or unusable model data is reported as status entries
 * rather than by stopping the transform.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.J1939NmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NodeName;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

/**
 * transformer for J1939Nm module
 */
public class J1939NmTransformer extends AbstractV2ComTransformer {

  /**
   * constructor
   */
  public J1939NmTransformer() {
    super("J1939Nm");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> mods,
      Map<String, String> options, DCtxt ecuCtx, INameMangler nm) throws APIException {

    // Each NM cluster maps to the ordered set of NM nodes associated with it; the LinkedHashSet
    // keeps insertion order, which decides which node is exported below.
    Map<IJ1939NmCluster, LinkedHashSet<INmNode>> j1939NmClusters = J1939Helper.getJ1939NmClusters(ecuInstance, systemModel);
    if (!j1939NmClusters.isEmpty()) {
      // we will need to collect the DatagramInstances, therefore create a collector
      DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

      // create CtrLst for J1939NmConfigSet
      DCtxt configSetLst = ecuCtx.ctr.nsAddCtrLst("J1939NmConfigSet");
      // Exactly one config set container is created, and every channel and node of all clusters
      // goes under it.
      DCtxt configSetCtr = configSetLst.ctr.nsAddCtr("IDENTIFIABLE", "J1939NmConfigSet");

      // create CtrLst for J1939NmChannel
      DCtxt channelCtrLst = configSetCtr.ctr.nsAddCtrLst("J1939NmChannel");

      // The node list is a sibling of the channel list inside the same config set, so nodes link
      // to channels by reference rather than by nesting.
      DCtxt nodeCtrLst = configSetCtr.ctr.nsAddCtrLst("J1939NmNode");

      // Each cluster produces exactly one channel container and one node container.
      for (IJ1939NmCluster nmCluster : j1939NmClusters.keySet()) {        
        DCtxt j1939NmChannelCtr = exportJ1939NmChannel(nmCluster, channelCtrLst, dic, nm);
        // get the node to which the channel is linked
        INmNode node = j1939NmClusters.get(nmCluster).iterator().next();
        // Only the first node of the cluster's set is exported, and the cast requires it to be an
        // IJ1939NmNode; the channel container is passed so the node can reference it.
        exportJ1939NmNode((IJ1939NmNode)node, nodeCtrLst, j1939NmChannelCtr, nm);
      }      
    } else {
      // With no clusters, not even the config set container is created; only the status entry
      // records the skip.
      addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("J1939NmCluster"));

    }

  }

  /**
   * export one J1939NmChannel 
   * 
   * @param j1939nmCluster
   * @param lstCtr
   * @param dic
   * @param nm
   * 
   * @return the created container
   */
  private DCtxt exportJ1939NmChannel(IJ1939NmCluster j1939nmCluster, DCtxt lstCtr, DatagramInstanceCollector dic, INameMangler nm) {
    // The channel container is created before the cluster is checked, so a channel still exists
    // and is returned, empty, when no J1939Cluster is found, and the node still references it.
    DCtxt ctr = lstCtr.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(j1939nmCluster));

    // Null when the NM cluster's communication cluster is not a J1939Cluster.
    IJ1939Cluster j1939Clst = getJ1939Cluster(j1939nmCluster);
    if (j1939Clst != null) {
      // set J1939NmChannelUsesAddressArbitration from the cluster

      Optional<Boolean> usesAddressArbitration = usesAddressArbitration(j1939Clst);

      // An empty Optional is passed on as null instead of a guessed value.
      ParameterSetter.setBool(usesAddressArbitration.orElse(null), ctr, "J1939NmChannelUsesAddressArbitration", false, m_status);
      // The reference is derived from the mangled name of the J1939Cluster, not of the NM cluster,
      // together with the importer options.
      RefHelper.addRefWithValue(ctr, "J1939NmComMNetworkHandleRef",
          J1939Helper.getComMNetworkHandleRef(nm.getMangledName(j1939Clst), getOptionsMap()));

 
      // PDU instances are looked up by the J1939Cluster; either the Tx or the Rx entry may be
      // null.
      CanNmPduInstanceAdapter.CanNmPduInstances j1939NmPduInsts = dic.getCanNmPduInstancesForCluster(j1939Clst);
      
      // export Tx/Rx Nm pdus      
      exportNmPdu("J1939NmTxPdu", "J1939NmTxPduRef", ctr, j1939NmPduInsts.m_txPduInst);
      // Each missing PDU gets its own status entry, so a cluster without both Tx and Rx PDUs
      // reports twice.
      exportNmPdu("J1939NmRxPdu", "J1939NmRxPduRef", ctr, j1939NmPduInsts.m_rxPduInst);

    } else {
      // The message carries the NM cluster's path, built from its NmConfig, so the cluster can be
      // located in the model.
      addStatus(J1939NmModelTransformerOperationStatus.NO_VALID_CLUSTER_REF(getJ1939NmClusterPath(j1939nmCluster)));
    }

    return ctr;
  }

  /**
   * export one of the possible nmPdus 
   * 
   * @param containerName
   * @param refName
   * @param channelCtr
   * @param pduInst
   */
  private void exportNmPdu(String containerName, String refName, DCtxt channelCtr,
      AbstractPduInstance pduInst) {
    if (pduInst != null) {
      // The same instance name, with a suffix when that option is set, is used for the container
      // short name and for the EcuC PDU reference, which keeps the two consistent.
      String nmPduName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
      DCtxt nmPduCtr = ShortNameHelper.createCtrWithSnAttr(channelCtr, containerName, nmPduName);
      RefHelper.addRefWithValue(nmPduCtr,  refName,  RefHelper.getEcuCPduReference(nmPduName, getOptionsMap()));
    } else {
       // Records the name of the container that could not be created and the path of the channel
       // that lacks it.
       addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(containerName, channelCtr.getPath()));
    }

  }

  /**
   * export one J1939NmNode
   * 
   * @param node
   * @param nodeCtrLst
   * @param chCtr
   * @param nm
   */
  private void exportJ1939NmNode(IJ1939NmNode node, DCtxt nodeCtrLst, DCtxt chCtr, INameMangler nm) {
    DCtxt nodeCtr = nodeCtrLst.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(node));

    IJ1939NodeName nodeName = node.getNodeName();
    // Without a node name, only the preferred address and the channel reference are written.
    if (nodeName != null) {
      // Each node name field is passed with its own validity flag, and ParameterSetter reports
      // through m_status.
      ParameterSetter.setbool(nodeName.getArbitraryAddressCapable(), nodeName.isArbitraryAddressCapableValid(), nodeCtr, "J1939NmNodeNameArbitraryAddressCapable",
          m_status);
      ParameterSetter.setlong(nodeName.getEcuInstance(), nodeName.isEcuInstanceValid(), nodeCtr, "J1939NmNodeNameECUInstance", m_status);
      ParameterSetter.setlong(nodeName.getFunction(), nodeName.isFunctionValid(), nodeCtr, "J1939NmNodeNameFunction", m_status);
      ParameterSetter.setlong(nodeName.getFunctionInstance(), nodeName.isFunctionInstanceValid(), nodeCtr, "J1939NmNodeNameFunctionInstance", m_status);
      ParameterSetter.setlong(nodeName.getIdentitiyNumber(), nodeName.isIdentitiyNumberValid(), nodeCtr, "J1939NmNodeNameIdentityNumber", m_status);
      ParameterSetter.setlong(nodeName.getIndustryGroup(), nodeName.isIndustryGroupValid(), nodeCtr, "J1939NmNodeNameIndustryGroup", m_status);
      ParameterSetter.setlong(nodeName.getManufacturerCode(), nodeName.isManufacturerCodeValid(), nodeCtr, "J1939NmNodeNameManufacturerCode", m_status);
      ParameterSetter.setlong(nodeName.getVehicleSystem(), nodeName.isVehicleSystemValid(), nodeCtr, "J1939NmNodeNameVehicleSystem", m_status);
      ParameterSetter.setlong(nodeName.getVehicleSystemInstance(), nodeName.isVehicleSystemInstanceValid(), nodeCtr, "J1939NmNodeNameVehicleSystemInstance", m_status);
    }

    // The NM node id becomes the node's preferred address.
    ParameterSetter.setlong(node.getNmNodeId(), node.isNmNodeIdValid(), nodeCtr, "J1939NmNodePreferredAddress", m_status);

    // set ref to chCtr in NodeChanRefLst
    DCtxt nodeChanRefLst = nodeCtr.ref.nsAddRefLst("J1939NmNodeChannelRef");
    // The reference list holds one entry, which points at the channel container created for the
    // same cluster.
    RefHelper.addRefWithCtr(nodeChanRefLst, "J1939NmNodeChannelRef", chCtr);
  }

  /**
   * get the J1939Cluster referenced by the NmCluster
   * 
   * @param j1939nmCluster   
   * @return the J1939Cluster or null if the NmCluster does not have a J1939Cluster
   */
  private IJ1939Cluster getJ1939Cluster(IJ1939NmCluster j1939nmCluster) {
    IJ1939Cluster ret = null;
    ICommunicationCluster clst = j1939nmCluster.getCommunicationCluster();
    // An instanceof check is false for null as well, so a missing communication cluster also
    // yields null.
    if (clst instanceof IJ1939Cluster) {
      ret = (IJ1939Cluster) clst;
    }

    return ret;
  }

  /**
   * get whether the cluster uses address arbitration
   * 
   * @param j1939Clst
   * @return the optional flag, the optional may be empty 
   */
  private Optional<Boolean> usesAddressArbitration(IJ1939Cluster j1939Clst) {
    // Delegates to SystemModelAdaptor; an empty result means the flag could not be determined from
    // the cluster.
    return SystemModelAdaptor.usesAddressArbitration(j1939Clst);
  }

  /**
   * get the path of the J1939NmCluster 
   * 
   * @param j1939NmClst
   * @return path
   */
  private String getJ1939NmClusterPath(IJ1939NmCluster j1939NmClst) {
    INmConfig nmCfg = j1939NmClst.getNmConfig();
    // The result is the NmConfig's qualified name within its package, a slash and the cluster
    // short name; for a qualified name Q and a short name Cl1 it is Q/Cl1.
    StringBuilder b = new StringBuilder(Collector.getQualifiedName(nmCfg, nmCfg.getARPackage()));
    b.append("/");
    b.append(j1939NmClst.getShortName());
    return b.toString();
  }
  
  
}
