/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;

/**
 * The root of the model.
 */
public interface IAUTOSAR extends IEntity
{
  /** The top-level packages by short name. */
  Map<String, IARPackage> getArPackages();
}
