/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * one generic implementation (a java.lang.reflect.Proxy per entity) of every model interface.
 */
package lorlara.tresos.tresosdb.api.model.v2.factory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.DataModelAccess;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.ITresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IReferrable;

public final class TresosDBFactory implements ITresosDBFactory
{
  private static final TresosDBFactory INSTANCE = new TresosDBFactory();

  private TresosDBFactory()
  {
  }

  public static ITresosDBFactory getInstance()
  {
    return INSTANCE;
  }

  @Override
  public ITresosDB createDatabase()
  {
    return new TresosDB();
  }

  /**
   * The values of one entity; answers the getters of its interface.
   */
  public static class EntityHandler implements InvocationHandler
  {
    private final TresosDB m_db;

    private final Class<? extends IEntity> m_type;

    private final IEntity m_owner;

    private final Map<String, Object> m_values = new HashMap<>();

    private final Map<String, String> m_customAttributes = new HashMap<>();

    EntityHandler(TresosDB db, Class<? extends IEntity> type, IEntity owner)
    {
      m_db = db;
      m_type = type;
      m_owner = owner;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      int argc = args == null ? 0 : args.length;
      if (name.equals("equals") && argc == 1)
      {
        return proxy == args[0];
      }
      if (name.equals("hashCode") && argc == 0)
      {
        return System.identityHashCode(proxy);
      }
      if (name.equals("toString") && argc == 0)
      {
        return DataModelAccess.getASPath((IEntity) proxy);
      }
      if (name.equals("dbGetTresosDB"))
      {
        return m_db;
      }
      if (name.equals("getClassType"))
      {
        return m_type;
      }
      if (name.equals("getCustomAttribute"))
      {
        return m_customAttributes.get(args[0]);
      }
      if (name.startsWith("is") && name.endsWith("Valid") && argc == 0)
      {
        return m_values.containsKey(name.substring(2, name.length() - 5));
      }
      String member = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
      if (member == null || argc != 0)
      {
        throw new UnsupportedOperationException(m_type.getSimpleName() + "." + name);
      }
      if (m_values.containsKey(member))
      {
        return m_values.get(member);
      }
      return getDefault(method, member);
    }

    private Object getDefault(Method method, String member)
    {
      Class<?> rt = method.getReturnType();
      if (rt == boolean.class)
      {
        return false;
      }
      if (rt.isPrimitive())
      {
        return rt == long.class ? (Object) 0L : rt == double.class ? (Object) 0d : rt == float.class ? (Object) 0f
          : rt == short.class ? (Object) (short) 0 : rt == byte.class ? (Object) (byte) 0 : rt == char.class ? (Object) (char) 0 : (Object) 0;
      }
      if (rt.isArray())
      {
        return java.lang.reflect.Array.newInstance(rt.getComponentType(), 0);
      }
      if (Map.class.isAssignableFrom(rt))
      {
        // the owned entities of the map's element type, by short name
        Map<String, IEntity> owned = new LinkedHashMap<>();
        Class<?> element = getTypeArgument(method.getGenericReturnType(), 1);
        for (IEntity e : m_db.getEntities())
        {
          if (m_db.getOwner(e) != null && m_db.getOwner(e).equals(m_db.m_proxies.get(this)) && element.isInstance(e))
          {
            owned.put(((IReferrable) e).getShortName(), e);
          }
        }
        return owned;
      }
      if (Set.class.isAssignableFrom(rt))
      {
        return new LinkedHashSet<>();
      }
      if (Collection.class.isAssignableFrom(rt))
      {
        return new ArrayList<>();
      }
      if (IEntity.class.isAssignableFrom(rt) && (member.contains("Of") || member.equals("ARPackage")))
      {
        // the nearest owner of that type
        for (IEntity e = m_owner; e != null; e = m_db.getOwner(e))
        {
          if (rt.isInstance(e))
          {
            return e;
          }
        }
      }
      return null;
    }
  }

  /**
   * The element type of a collection or the value type of a map.
   */
  public static Class<?> getTypeArgument(Type type, int mapIndex)
  {
    if (type instanceof ParameterizedType)
    {
      Type[] args = ((ParameterizedType) type).getActualTypeArguments();
      Type arg = args[args.length > 1 ? mapIndex : 0];
      if (arg instanceof java.lang.reflect.WildcardType)
      {
        arg = ((java.lang.reflect.WildcardType) arg).getUpperBounds()[0];
      }
      if (arg instanceof ParameterizedType)
      {
        arg = ((ParameterizedType) arg).getRawType();
      }
      if (arg instanceof Class)
      {
        return (Class<?>) arg;
      }
    }
    return Object.class;
  }

  static class TresosDB implements ITresosDB
  {
    private final List<IEntity> m_entities = new ArrayList<>();

    private final Map<EntityHandler, IEntity> m_proxies = new HashMap<>();

    @Override
    public <T extends IEntity> T create(Class<T> type, String shortName, IEntity owner)
    {
      EntityHandler handler = new EntityHandler(this, type, owner);
      T entity = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
      m_proxies.put(handler, entity);
      if (shortName != null)
      {
        handler.m_values.put("ShortName", shortName);
      }
      m_entities.add(entity);
      return entity;
    }

    private EntityHandler handler(IEntity entity)
    {
      return (EntityHandler) Proxy.getInvocationHandler(entity);
    }

    @Override
    public void set(IEntity entity, String member, Object value)
    {
      handler(entity).m_values.put(member, value);
    }

    @Override
    public void setCustomAttribute(IEntity entity, String path, String value)
    {
      handler(entity).m_customAttributes.put(path, value);
    }

    @Override
    public IEntity getOwner(IEntity entity)
    {
      return Proxy.isProxyClass(entity.getClass()) ? handler(entity).m_owner : null;
    }

    @Override
    public IEntity load(Class<? extends IEntity> type)
    {
      return m_entities.stream().filter(type::isInstance).findFirst().orElse(null);
    }

    @Override
    public List<IEntity> getEntities()
    {
      return m_entities;
    }
  }
}
