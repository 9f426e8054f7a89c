/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate;

import java.util.Collection;
import java.util.Map;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMapping;

public interface ISystemMapping extends IIdentifiable
{
  Collection<? extends IDataMapping> getDataMappings();
  Collection<? extends IPncMapping> getPncMappings();

  // read by name
  Map<String, ? extends IIdentifiable> getComManagementMappings();
}
