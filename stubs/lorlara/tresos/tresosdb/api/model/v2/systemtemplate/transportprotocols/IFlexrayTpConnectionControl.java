/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IFlexrayTpConnectionControl extends IIdentifiable
{
  // read by name
  TpAckType getAckType();
  Long getMaxAr();
  Long getMaxAs();
  Long getMaxBufferSize();
  Long getMaxFcWait();
  Long getMaxFrIf();
  Long getMaxRetries();
  Double getTimeBr();
  Double getTimeBuffer();
  Double getTimeFrIf();
  Double getTimeoutAr();
  Double getTimeoutAs();
  Double getTimeoutBs();
  Double getTimeoutCr();
  Long getSeparationCycleExponent();
  Long getMaxNumberOfNpduPerCycle();
}
