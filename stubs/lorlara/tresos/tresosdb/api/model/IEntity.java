/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model;

/**
 * Every element of the system model.
 */
public interface IEntity
{
  ITresosDB dbGetTresosDB();

  Class<? extends IEntity> getClassType();

  /** The value of a custom attribute (special data group), or null. */
  String getCustomAttribute(String path);
}
