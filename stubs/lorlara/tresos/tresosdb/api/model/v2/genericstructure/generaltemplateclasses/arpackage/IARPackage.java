/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IARPackage extends IIdentifiable
{
  /** The package that owns this one, or null. */
  IARPackage getARPackage();

  Map<String, IARPackage> getArPackages();

  Map<String, ISwBaseType> getSwBaseTypes();
}
