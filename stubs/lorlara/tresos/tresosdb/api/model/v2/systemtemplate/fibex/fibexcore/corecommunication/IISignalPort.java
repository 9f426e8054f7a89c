/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.IDataFilter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;

public interface IISignalPort extends ICommConnectorPort
{
  IDataFilter getDataFilter();
  double getFirstTimeout();
  boolean isFirstTimeoutValid();
  double getTimeout();
  boolean isTimeoutValid();

  // read by name
  IEnumValue getHandleInvalid();
  boolean isHandleInvalidValid();
}
