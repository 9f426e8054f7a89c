/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import java.util.Map;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface ICommunicationConnector extends IIdentifiable
{
  ICommunicationController getCommController();
  Map<String, ? extends ICommConnectorPort> getEcuCommPortInstances();
  IEcuInstance getEcuInstance();
  PncGatewayTypeEnum getPncGatewayType();
  boolean isPncGatewayTypeValid();

  // read by name
  boolean getCreateEcuWakeupSource();
  boolean isCreateEcuWakeupSourceValid();
}
