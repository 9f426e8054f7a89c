/*
 * Stand-in for EB tresos Studio's import of a system description (ARXML), which cannot be had:
 * reads a plain text description into the stand-in system model.
 *
 *   # comment
 *   option key = value                 import option handed to the transformer
 *   module Name 4.2.0                  a module configuration of the project (name, AUTOSAR version)
 *   id = IInterface ShortName [in ownerId]   declares an entity, owned by ownerId (for AUTOSAR paths)
 *   id.member = value                  what getMember() returns, converted by the getter's type;
 *                                      comma separated for collections and maps (keyed by short name)
 *   id@Custom.Attribute.Path = value   a custom attribute (special data)
 */
package lorlara.tresos.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.IEnumValue;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.types.Numerical;
import lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure.IAUTOSAR;
import lorlara.tresos.tresosdb.api.model.v2.factory.TresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IReferrable;

public class SystemDescription
{
  private static final String MODEL_PACKAGE = "lorlara/tresos/tresosdb/api/model";

  private static Map<String, Class<?>> s_modelTypes;

  private final ITresosDB m_db = TresosDBFactory.getInstance().createDatabase();

  private final Map<String, IEntity> m_entities = new LinkedHashMap<>();

  private final Map<String, String> m_options = new LinkedHashMap<>();

  private final Map<String, String> m_modules = new LinkedHashMap<>();

  public SystemDescription(Path file) throws IOException
  {
    List<String[]> members = new ArrayList<>();
    int lineNo = 0;
    for (String raw : Files.readAllLines(file))
    {
      lineNo++;
      String line = raw.replaceAll("\\s+#.*$", "").replaceAll("^#.*$", "").trim();
      if (line.isEmpty())
      {
        continue;
      }
      if (line.startsWith("option "))
      {
        String[] kv = line.substring(7).split("=", 2);
        m_options.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
        continue;
      }
      if (line.startsWith("module "))
      {
        String[] nv = line.substring(7).trim().split("\\s+");
        m_modules.put(nv[0], nv.length > 1 ? nv[1] : null);
        continue;
      }
      String[] kv = line.split("=", 2);
      if (kv.length != 2)
      {
        throw new IllegalArgumentException(file + ":" + lineNo + ": expected 'key = value': " + raw);
      }
      String key = kv[0].trim();
      String value = kv[1].trim();
      if (key.contains(".") || key.contains("@"))
      {
        members.add(new String[] {key, value, file + ":" + lineNo});
      }
      else
      {
        declare(key, value, file + ":" + lineNo);
      }
    }
    if (m_db.load(IAUTOSAR.class) == null)
    {
      m_db.create(IAUTOSAR.class, null, null);
    }
    for (String[] member : members)
    {
      set(member[0], member[1], member[2]);
    }
  }

  private void declare(String id, String decl, String where)
  {
    String[] parts = decl.split("\\s+");
    if (parts.length != 2 && !(parts.length == 4 && parts[2].equals("in")))
    {
      throw new IllegalArgumentException(where + ": expected 'id = IInterface ShortName [in ownerId]'");
    }
    Class<?> type = getModelType(parts[0]);
    if (type == null || !IEntity.class.isAssignableFrom(type) || !type.isInterface())
    {
      throw new IllegalArgumentException(where + ": unknown model interface " + parts[0]);
    }
    IEntity owner = parts.length == 4 ? getEntity(parts[3], where) : null;
    m_entities.put(id, m_db.create(type.asSubclass(IEntity.class), parts[1], owner));
  }

  private IEntity getEntity(String id, String where)
  {
    IEntity e = m_entities.get(id);
    if (e == null)
    {
      throw new IllegalArgumentException(where + ": unknown entity id " + id);
    }
    return e;
  }

  private void set(String key, String value, String where)
  {
    int at = key.indexOf('@');
    if (at > 0)
    {
      m_db.setCustomAttribute(getEntity(key.substring(0, at), where), key.substring(at + 1), value);
      return;
    }
    int dot = key.indexOf('.');
    IEntity entity = getEntity(key.substring(0, dot), where);
    String member = key.substring(dot + 1);
    Method getter = findGetter(entity.getClassType(), member);
    if (getter == null)
    {
      throw new IllegalArgumentException(where + ": " + entity.getClassType().getSimpleName() + " has no getter for " + member);
    }
    String name = getter.getName();
    m_db.set(entity, name.substring(name.startsWith("is") ? 2 : 3),
      convert(getter.getReturnType(), getter.getGenericReturnType(), value, where));
  }

  private static Method findGetter(Class<?> type, String member)
  {
    for (Method m : type.getMethods())
    {
      String n = m.getName();
      if (m.getParameterCount() == 0 && (n.equalsIgnoreCase("get" + member) || n.equalsIgnoreCase("is" + member)))
      {
        return m;
      }
    }
    return null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Object convert(Class<?> type, Type genericType, String value, String where)
  {
    if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))
    {
      Class<?> element = TresosDBFactory.getTypeArgument(genericType, 1);
      Collection<Object> values = java.util.Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
      Map<String, Object> map = new LinkedHashMap<>();
      for (String item : value.isEmpty() ? new String[0] : value.split(","))
      {
        Object v = convert(element, element, item.trim(), where);
        values.add(v);
        map.put(v instanceof IReferrable ? ((IReferrable) v).getShortName() : item.trim(), v);
      }
      return Map.class.isAssignableFrom(type) ? map : values;
    }
    if (type.isArray())
    {
      String[] items = value.isEmpty() ? new String[0] : value.split(",");
      Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), items.length);
      for (int i = 0; i < items.length; i++)
      {
        java.lang.reflect.Array.set(array, i, convert(type.getComponentType(), type.getComponentType(), items[i].trim(), where));
      }
      return array;
    }
    if (IEntity.class.isAssignableFrom(type))
    {
      IEntity e = getEntity(value, where);
      if (!type.isInstance(e))
      {
        throw new IllegalArgumentException(where + ": " + value + " is no " + type.getSimpleName());
      }
      return e;
    }
    if (type.isEnum())
    {
      return Enum.valueOf((Class<Enum>) type, value);
    }
    if (type == IEnumValue.class)
    {
      return (IEnumValue) () -> value;
    }
    if (type == String.class || type == Object.class)
    {
      return value;
    }
    if (type == Boolean.class || type == boolean.class)
    {
      return Boolean.valueOf(value);
    }
    if (type == Numerical.class)
    {
      return new Numerical(value);
    }
    BigInteger big = value.startsWith("0x") || value.startsWith("0X") ? new BigInteger(value.substring(2), 16) : null;
    BigDecimal num = big != null ? new BigDecimal(big) : new BigDecimal(value);
    if (type == BigInteger.class)
    {
      return num.toBigIntegerExact();
    }
    if (type == BigDecimal.class)
    {
      return num;
    }
    if (type == Long.class || type == long.class)
    {
      return num.longValueExact();
    }
    if (type == Integer.class || type == int.class)
    {
      return num.intValueExact();
    }
    if (type == Short.class || type == short.class)
    {
      return num.shortValueExact();
    }
    if (type == Double.class || type == double.class || type == Number.class)
    {
      return num.doubleValue();
    }
    if (type == Float.class || type == float.class)
    {
      return num.floatValue();
    }
    throw new IllegalArgumentException(where + ": cannot convert '" + value + "' to " + type.getSimpleName());
  }

  /**
   * The model interface or enum of the given simple (or qualified) name.
   */
  static synchronized Class<?> getModelType(String name)
  {
    if (name.contains("."))
    {
      try
      {
        return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
        return null;
      }
    }
    if (s_modelTypes == null)
    {
      s_modelTypes = new LinkedHashMap<>();
      try
      {
        URL root = IEntity.class.getClassLoader().getResource(MODEL_PACKAGE);
        Path base = Paths.get(root.toURI()).getParent().getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(Paths.get(root.toURI())))
        {
          files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("$")).forEach(p -> {
            String cls = base.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            try
            {
              Class<?> c = Class.forName(cls);
              s_modelTypes.put(c.getSimpleName(), c);
            }
            catch (ClassNotFoundException | LinkageError e)
            {
              // not a model type
            }
          });
        }
      }
      catch (IOException | URISyntaxException e)
      {
        throw new IllegalStateException("cannot list the model types", e);
      }
    }
    return s_modelTypes.get(name);
  }

  public ITresosDB getDatabase()
  {
    return m_db;
  }

  /** The first entity of the given type with the given short name, or null. */
  public <T extends IEntity> T find(Class<T> type, String shortName)
  {
    return m_db.getEntities().stream().filter(type::isInstance).map(type::cast)
      .filter(e -> shortName == null || (e instanceof IReferrable && shortName.equals(((IReferrable) e).getShortName())))
      .findFirst().orElse(null);
  }

  public Map<String, String> getOptions()
  {
    return m_options;
  }

  /** The module configurations named by 'module' lines: name to AUTOSAR version (or null). */
  public Map<String, String> getModules()
  {
    return m_modules;
  }
}
