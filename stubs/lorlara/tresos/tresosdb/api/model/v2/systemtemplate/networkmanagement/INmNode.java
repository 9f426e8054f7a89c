/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;

public interface INmNode extends IIdentifiable
{
  ICommunicationController getController();
  INmEcu getNmIfEcu();
  Long getNmCoordCluster();
  boolean isNmCoordClusterValid();
  NmCoordinatorRoleEnum getNmCoordinatorRole();
  boolean isNmCoordinatorRoleValid();
  Boolean getNmPassiveModeEnabled();
  boolean isNmPassiveModeEnabledValid();
  long getNmNodeId();
  boolean isNmNodeIdValid();
  Set<? extends INmPdu> getRxNmPdus();
  Set<? extends INmPdu> getTxNmPdus();
}
