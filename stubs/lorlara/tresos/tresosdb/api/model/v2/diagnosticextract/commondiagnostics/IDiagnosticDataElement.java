/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.ArraySizeSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IDiagnosticDataElement extends IIdentifiable
{
  ArraySizeSemanticsEnum getArraySizeSemantics();

  /** The parameter that owns this data element. */
  IDiagnosticParameter getDiagnosticParameter();

  Long getMaxNumberOfElements();

  ISwDataDefProps getSwDataDefProps();

  boolean isMaxNumberOfElementsValid();
}
