/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.doip;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpLogicAddress;

/** Held by the code as IEntity: its members are read by name. */
public interface IDoIpLogicTargetAddressProps extends IIdentifiable
{
  IDoIpLogicAddress getDoIpLogicAddress();
}
