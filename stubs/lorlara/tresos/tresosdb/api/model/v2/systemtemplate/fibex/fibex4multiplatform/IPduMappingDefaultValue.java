/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IPduMappingDefaultValue extends IEntity
{
  Collection<? extends IDefaultValueElement> getDefaultValueElements();

  ITargetIPduRef getTargetIPduRef();
}
