/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IDiagnosticSecurityLevel extends IIdentifiable
{
  Long getAccessDataRecordSize();

  boolean isAccessDataRecordSizeValid();

  Long getKeySize();

  boolean isKeySizeValid();

  Long getNumFailedSecurityAccess();

  boolean isNumFailedSecurityAccessValid();

  Double getSecurityDelayTime();

  boolean isSecurityDelayTimeValid();

  Long getSeedSize();

  boolean isSeedSizeValid();
}
