/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ITagWithOptionalValue extends IEntity
{
  boolean isKeyValid();
  // read by name
  String getKey();
  String getValue();
}
