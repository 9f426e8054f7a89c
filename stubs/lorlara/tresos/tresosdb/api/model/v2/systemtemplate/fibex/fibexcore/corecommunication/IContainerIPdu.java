/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Collection;
import java.util.Set;

public interface IContainerIPdu extends IIPdu
{
  Collection<? extends IPduTriggering> getContainedPduTriggerings();
  double getContainerTimeout();
  boolean isContainerTimeoutValid();
  ContainerIPduTriggerEnum getContainerTrigger();
  boolean isContainerTriggerValid();
  ContainerIPduHeaderTypeEnum getHeaderType();
  boolean isHeaderTypeValid();
  RxAcceptContainedIPduEnum getRxAcceptContainedIPdu();
  boolean isRxAcceptContainedIPduValid();
  long getThresholdSize();
  boolean isThresholdSizeValid();
  long getUnusedBitPattern();
  boolean isUnusedBitPatternValid();

  // read by name
  Set<? extends IContainedIPduProps> getContainedIPduTriggeringPropss();
  long getMinimumRxContainerQueueSize();
  boolean isMinimumRxContainerQueueSizeValid();
  long getMinimumTxContainerQueueSize();
  boolean isMinimumTxContainerQueueSizeValid();
}
