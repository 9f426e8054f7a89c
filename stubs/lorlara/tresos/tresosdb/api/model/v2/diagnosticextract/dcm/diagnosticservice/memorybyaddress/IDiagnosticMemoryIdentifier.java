/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IDiagnosticMemoryIdentifier extends IIdentifiable
{
  IDiagnosticAccessPermission getAccessPermission();

  Long getId();

  boolean isIdValid();

  Long getMemoryHighAddress();

  boolean isMemoryHighAddressValid();

  String getMemoryHighAddressLabel();

  boolean isMemoryHighAddressLabelValid();

  Long getMemoryLowAddress();

  boolean isMemoryLowAddressValid();

  String getMemoryLowAddressLabel();

  boolean isMemoryLowAddressLabelValid();
}
