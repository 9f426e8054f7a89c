/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.instancerefs.IVariableDataPrototypeInSystemInstanceRef;

public interface ISenderReceiverToSignalMapping extends IDataMapping
{
  IVariableDataPrototypeInSystemInstanceRef getDataElement();
  ISystemSignal getSystemSignal();
  boolean isSystemSignalValid();
}
