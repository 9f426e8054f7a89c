/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure.IAUTOSAR;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IReferrable;

public final class DataModelAccess
{
  private DataModelAccess()
  {
  }

  /** The AUTOSAR path of an entity: the short names of it and its owners, e.g. /Pkg/Sub/Name. */
  public static String getASPath(IEntity ent)
  {
    List<String> names = new LinkedList<>();
    for (IEntity e = ent; e != null; e = e.dbGetTresosDB().getOwner(e))
    {
      if (e instanceof IReferrable && ((IReferrable) e).getShortName() != null)
      {
        names.add(0, ((IReferrable) e).getShortName());
      }
    }
    return "/" + String.join("/", names);
  }

  /** All entities of the model of asr that are of the given type, in the order of their creation. */
  public static Collection<IEntity> getEntitiesByType(IAUTOSAR asr, Class<?> type)
  {
    return asr.dbGetTresosDB().getEntities().stream().filter(type::isInstance).collect(Collectors.toList());
  }
}
