/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.instancerefs;

import java.util.Set;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.composition.ISwComponentPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IVariableDataPrototype;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.IRootSwCompositionPrototype;

public interface IVariableDataPrototypeInSystemInstanceRef extends IEntity
{
  Set<? extends ISwComponentPrototype> getContextComponents();
  IRootSwCompositionPrototype getContextComposition();
  IPortPrototype getContextPort();
  IVariableDataPrototype getTargetDataPrototype();
}
