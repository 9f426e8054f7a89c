/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import java.util.Collection;
import java.util.Map;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdurIPduGroup;

public interface IEcuInstance extends IIdentifiable
{
  Collection<? extends IISignalIPduGroup> getAssociatedComIPduGroups();
  Collection<? extends IPdurIPduGroup> getAssociatedPdurIPduGroups();
  Map<String, ? extends ICommunicationController> getCommControllers();
  Map<String, ? extends ICommunicationConnector> getConnectors();
  boolean getEthSwitchPortGroupDerivation();
  boolean isEthSwitchPortGroupDerivationValid();
  double getPnResetTime();
  boolean isPnResetTimeValid();
  double getPncPrepareSleepTimer();
  boolean isPncPrepareSleepTimerValid();

  // read by name
  double getComConfigurationGwTimeBase();
  boolean isComConfigurationGwTimeBaseValid();
  double getComConfigurationRxTimeBase();
  boolean isComConfigurationRxTimeBaseValid();
  double getComConfigurationTxTimeBase();
  boolean isComConfigurationTxTimeBaseValid();
  boolean getComEnableMDTForCyclicTransmission();
  boolean isComEnableMDTForCyclicTransmissionValid();
  boolean getPncSynchronousWakeup();
  boolean isPncSynchronousWakeupValid();
  IEntity getDltConfig();
  IEntity getDoIpConfig();
  IEntity getTcpIpIcmpProps();
  IEntity getTcpIpProps();
}
