/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import java.util.Map;
import java.util.Set;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface IPhysicalChannel extends IIdentifiable
{
  Set<? extends ICommunicationConnector> getCommConnectors();
  ICommunicationCluster getCommunicationCluster();
  Map<String, ? extends IFrameTriggering> getFrameTriggerings();
  Map<String, ? extends IISignalTriggering> getISignalTriggerings();
  Map<String, ? extends IPduTriggering> getPduTriggerings();

  // read by name
  Set<? extends IPhysicalChannel> getManagedPhysicalChannels();
}
