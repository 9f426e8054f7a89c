/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate;

import java.util.Collection;
import java.util.Map;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpConfig;

public interface ISystem extends IIdentifiable
{
  Collection<? extends ICommunicationCluster> getCommunicationClusters();
  ByteOrderEnum getContainerIPduHeaderByteOrder();
  Collection<? extends IEcuInstance> getEcuInstances();
  Collection<? extends IGateway> getGateways();
  Collection<? extends IGlobalTimeDomain> getGlobalTimeDomains();
  Map<String, ? extends ISystemMapping> getMappings();
  Collection<? extends INmConfig> getNmConfigs();
  long getPncVectorLength();
  boolean isPncVectorLengthValid();
  long getPncVectorOffset();
  boolean isPncVectorOffsetValid();
  Collection<? extends ISoAdRoutingGroup> getSoAdRoutingGroups();
  Collection<? extends ITpConfig> getTpConfigs();

  // read by name
  Collection<? extends IIdentifiable> getServiceInstanceCollectionSets();
}
