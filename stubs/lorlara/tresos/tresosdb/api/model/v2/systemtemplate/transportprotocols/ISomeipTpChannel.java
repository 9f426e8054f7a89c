/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

/** What ISomeipTpConnection.getTpChannel() returns (read by name in SomeIpTpTransformer). */
public interface ISomeipTpChannel extends IIdentifiable
{
  // read by name
  Double getSeparationTime();
  Double getRxTimeoutTime();
}
