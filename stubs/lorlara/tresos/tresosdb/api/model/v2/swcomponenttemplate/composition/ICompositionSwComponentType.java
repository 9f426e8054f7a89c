/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.ISwComponentType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IDataTypeMappingSet;

public interface ICompositionSwComponentType extends ISwComponentType
{
  Collection<? extends IDataTypeMappingSet> getDataTypeMappings();
}
