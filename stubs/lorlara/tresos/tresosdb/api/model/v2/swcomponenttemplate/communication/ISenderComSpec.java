/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.communication;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IVariableDataPrototype;

public interface ISenderComSpec extends IEntity
{
  Set<? extends ICompositeNetworkRepresentation> getCompositeNetworkRepresentations();
  IVariableDataPrototype getDataElement();
  ISwDataDefProps getNetworkRepresentation();
}
