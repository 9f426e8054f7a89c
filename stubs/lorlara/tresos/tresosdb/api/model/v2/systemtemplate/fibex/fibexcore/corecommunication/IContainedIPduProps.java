/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionTriggerEnum;

public interface IContainedIPduProps extends IEntity
{
  ContainedIPduCollectionSemanticsEnum getCollectionSemantics();
  boolean isCollectionSemanticsValid();
  long getHeaderIdLongHeader();
  boolean isHeaderIdLongHeaderValid();
  long getHeaderIdShortHeader();
  boolean isHeaderIdShortHeaderValid();
  long getOffset();
  boolean isOffsetValid();
  double getTimeout();
  boolean isTimeoutValid();
  PduCollectionTriggerEnum getTrigger();
  boolean isTriggerValid();
  long getUpdateIndicationBitPosition();
  boolean isUpdateIndicationBitPositionValid();

  // read by name
  IPduTriggering getContainedPduTriggering();
}
