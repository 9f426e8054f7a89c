/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.instancerefs.IVariableDataPrototypeInSystemInstanceRef;

public interface ISenderReceiverToSignalGroupMapping extends IDataMapping
{
  IVariableDataPrototypeInSystemInstanceRef getDataElement();
  ISystemSignalGroup getSignalGroup();
  ISenderRecCompositeTypeMapping getTypeMapping();
}
