/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IDiagnosticTestRoutineIdentifier extends IEntity
{
  Long getId();

  boolean isIdValid();

  Long getRequestDataSize();

  boolean isRequestDataSizeValid();

  Long getResponseDataSize();

  boolean isResponseDataSizeValid();
}
