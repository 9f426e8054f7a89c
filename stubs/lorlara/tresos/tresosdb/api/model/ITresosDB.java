/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model;

import java.util.List;

/**
 * The database that holds the entities of one system model.
 */
public interface ITresosDB
{
  /** Creates an entity of the given interface, owned by owner (null for a root element). */
  <T extends IEntity> T create(Class<T> type, String shortName, IEntity owner);

  /** Sets what the getter of the member returns; makes is&lt;member&gt;Valid() true. */
  void set(IEntity entity, String member, Object value);

  void setCustomAttribute(IEntity entity, String path, String value);

  /** The owner of an entity, or null. */
  IEntity getOwner(IEntity entity);

  /** The first entity of the given type. */
  IEntity load(Class<? extends IEntity> type);

  List<IEntity> getEntities();
}
