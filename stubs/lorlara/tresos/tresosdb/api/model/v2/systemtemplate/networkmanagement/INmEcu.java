/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public interface INmEcu extends IIdentifiable
{
  IEcuInstance getEcuInstance();
  Collection<? extends IBusspecificNmEcu> getBusDependentNmEcus();
  INmCoordinator getNmCoordinator();
  Boolean getNmNodeDetectionEnabled();
  boolean isNmNodeDetectionEnabledValid();
  Boolean getNmNodeIdEnabled();
  boolean isNmNodeIdEnabledValid();
  Boolean getNmPassiveModeEnabled();
  boolean isNmPassiveModeEnabledValid();
  Boolean getNmRepeatMsgIndEnabled();
  boolean isNmRepeatMsgIndEnabledValid();
  // read by name
  Double getNmCycletimeMainFunction();
  Boolean getNmComControlEnabled();
  Boolean getNmUserDataEnabled();
  Boolean getNmPduRxIndicationEnabled();
  Boolean getNmStateChangeIndEnabled();
  Boolean getNmRemoteSleepIndEnabled();
  Boolean getNmBusSynchronizationEnabled();
  Boolean getNmComUserDataSupport();
  Boolean getNmMultipleChannelsEnabled();
  Boolean getNmRepeatMessageBitEnabled();
}
