/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

public interface INmCluster extends IIdentifiable
{
  ICommunicationCluster getCommunicationCluster();
  Map<String, ? extends INmNode> getNmNodes();
  Boolean getNmNodeDetectionEnabled();
  boolean isNmNodeDetectionEnabledValid();
  Boolean getNmNodeIdEnabled();
  boolean isNmNodeIdEnabledValid();
  Boolean getNmPncParticipation();
  boolean isNmPncParticipationValid();
  Boolean getNmRepeatMsgIndEnabled();
  boolean isNmRepeatMsgIndEnabledValid();
  // read by name
  Boolean getNmSynchronizingNetwork();
  Boolean getNmChannelSleepMaster();
}
