/*
 * Stand-in for EB tresos Studio's configuration data model (datamodel2), which cannot be had:
 * written from the project's callers, called members only (plus createRoot and dump for the host stand-in).
 */
package lorlara.tresos.datamodel2.api.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an in-memory configuration tree: a container, a list, a choice container, a variable or a
 * reference. It holds what is written into it, in insertion order.
 * <p>
 * Names and paths: the root made by {@link #createRoot(String)} has the path "/" + name; every other node
 * has its parent's path + "/" + its name. Containers and choice containers are named by the caller, also
 * inside a list; variables and references added to a list are appended and named by their index ("0", "1"
 * ...). Adding a named node that exists returns the existing node (a variable or reference gets the new
 * value).
 * <p>
 * Paths read by {@link #get(String)}, {@link #isExisting(String)}, the accessors and {@code xpath.get}:
 * relative to this node ("a/b"), or absolute ("/Root/a/b", the first step naming the root of this tree);
 * steps are names, ".", "..", "*" (first child) and "*[n]" (n-th child, from 1).
 */
public class DCtxt
{
  private enum Kind
  {
    CONTAINER, LIST, CHOICE, VARIABLE, REFERENCE
  }

  private static final String SHORT_NAME = "SHORT-NAME";

  private static final String REF_PATH_PREFIX = "ASPath:";

  /** Containers and lists of them. */
  public final Ctr ctr = new Ctr();

  /** Variables and lists of them. */
  public final Var var = new Var();

  /** References and lists of them. */
  public final Ref ref = new Ref();

  /** Attributes of this node. */
  public final Attr attr = new Attr();

  /** Choice containers and lists of them. */
  public final Chc chc = new Chc();

  /** Look-ups that answer null where nothing matches. */
  public final XPath xpath = new XPath();

  private final DCtxt parent;
  private final Kind kind;
  private final String name;
  /** Value of a variable, path of a reference set by value, chosen name of a choice container. */
  private Object value;
  /** Target of a reference set by node. */
  private DCtxt target;
  private final List<DCtxt> children = new ArrayList<>();
  private final Map<String, String> attributes = new LinkedHashMap<>();

  private DCtxt(DCtxt parent, Kind kind, String name)
  {
    this.parent = parent;
    this.kind = kind;
    this.name = name;
  }

  /**
   * Creates the root container of a fresh tree, e.g. a module configuration.
   * @param name the name of the root (the module name)
   * @return the root, with the path "/" + name
   */
  public static DCtxt createRoot(String name)
  {
    return new DCtxt(null, Kind.CONTAINER, name);
  }

  public String getName()
  {
    return name;
  }

  /**
   * @return the SHORT-NAME attribute if set, otherwise the name
   */
  public String getShortName()
  {
    String shortName = attributes.get(SHORT_NAME);
    return shortName != null ? shortName : name;
  }

  public String getPath()
  {
    return (parent == null ? "" : parent.getPath()) + "/" + name;
  }

  /**
   * @return the parent node, null for the root
   */
  public DCtxt getParent()
  {
    return parent;
  }

  public List<DCtxt> getChildren()
  {
    return new ArrayList<>(children);
  }

  public int getSize()
  {
    return children.size();
  }

  public boolean isExisting(String path)
  {
    return find(path) != null;
  }

  /**
   * @param path the path of the node
   * @return the node at the path
   * @throws CtxtException if there is none
   */
  public DCtxt get(String path)
  {
    DCtxt node = find(path);
    if (node == null)
    {
      throw new CtxtException("No node at '" + path + "' from " + getPath());
    }
    return node;
  }

  /**
   * Prints the tree below and including this node, one "path = value" line per node, in insertion order:
   * containers as "(container)", lists as "(list)", choice containers as "(choice) chosen name",
   * variables as their value, references as "-> path" (set to a node: "ASPath:/" + root name + the node's
   * AUTOSAR path, the form the callers build for references to other modules); attributes follow their node as
   * "path@name = value".
   * @return the lines
   */
  public List<String> dump()
  {
    List<String> lines = new ArrayList<>();
    dump(lines);
    return lines;
  }

  @Override
  public String toString()
  {
    return getPath();
  }

  private void dump(List<String> lines)
  {
    String path = getPath();
    lines.add(path + " = " + describe());
    for (Map.Entry<String, String> attribute : attributes.entrySet())
    {
      lines.add(path + "@" + attribute.getKey() + " = " + attribute.getValue());
    }
    for (DCtxt child : children)
    {
      child.dump(lines);
    }
  }

  private String describe()
  {
    switch (kind)
    {
      case CONTAINER:
        return "(container)";
      case LIST:
        return "(list)";
      case CHOICE:
        return "(choice) " + value;
      case REFERENCE:
        return "-> " + (refValue() == null ? "" : refValue());
      default:
        return value == null ? "" : value.toString();
    }
  }

  /**
   * The value of a reference: its path if set by path, otherwise the target's AUTOSAR path in the form the
   * callers build for references (RefHelper.getConfigPath: "ASPath:/" + module + "/" + module + ..., lists
   * left out), the root's name standing for the module.
   */
  private String refValue()
  {
    return target != null ? REF_PATH_PREFIX + target.asPath() : (String) value;
  }

  private String asPath()
  {
    return parent == null ? "/" + name + "/" + name : parent.asPath() + (kind == Kind.LIST ? "" : "/" + name);
  }

  private DCtxt root()
  {
    return parent == null ? this : parent.root();
  }

  private DCtxt child(String childName)
  {
    for (DCtxt child : children)
    {
      if (child.name.equals(childName))
      {
        return child;
      }
    }
    return null;
  }

  private DCtxt find(String path)
  {
    if (path == null)
    {
      return null;
    }
    DCtxt node = this;
    String[] steps = path.split("/");
    int first = 0;
    if (path.startsWith("/"))
    {
      node = root();
      if (steps.length < 2 || !steps[1].equals(node.name))
      {
        return null;
      }
      first = 2;
    }
    for (int i = first; i < steps.length && node != null; i++)
    {
      String step = steps[i];
      if (step.isEmpty() || step.equals("."))
      {
        continue;
      }
      if (step.equals(".."))
      {
        node = node.parent;
      }
      else if (step.equals("*"))
      {
        node = node.children.isEmpty() ? null : node.children.get(0);
      }
      else if (step.startsWith("*[") && step.endsWith("]"))
      {
        int position = Integer.parseInt(step.substring(2, step.length() - 1));
        node = (position >= 1 && position <= node.children.size()) ? node.children.get(position - 1) : null;
      }
      else
      {
        node = node.child(step);
      }
    }
    return node;
  }

  private DCtxt get(String path, Kind expected)
  {
    DCtxt node = get(path);
    if (node.kind != expected)
    {
      throw new CtxtException("Node " + node.getPath() + " is no " + expected.name().toLowerCase());
    }
    return node;
  }

  /**
   * Adds a child, or returns the named child that exists. Variables and references added to a list are
   * appended, named by their index. The callers' type arguments ("IDENTIFIABLE", "INTEGER" ...) are not
   * kept: nothing reads them.
   */
  private DCtxt add(Kind childKind, String childName)
  {
    if (kind == Kind.VARIABLE || kind == Kind.REFERENCE)
    {
      throw new CtxtException("Cannot add '" + childName + "' below the " + kind.name().toLowerCase() + " " + getPath());
    }
    boolean element = kind == Kind.LIST && (childKind == Kind.VARIABLE || childKind == Kind.REFERENCE);
    if (!element)
    {
      if (childName == null)
      {
        throw new CtxtException("No name for a node added below " + getPath());
      }
      DCtxt existing = child(childName);
      if (existing != null)
      {
        if (existing.kind != childKind)
        {
          throw new CtxtException("Node " + existing.getPath() + " exists as " + existing.kind.name().toLowerCase()
              + ", not as " + childKind.name().toLowerCase());
        }
        return existing;
      }
    }
    DCtxt child = new DCtxt(this, childKind, element ? String.valueOf(children.size()) : childName);
    children.add(child);
    return child;
  }

  private DCtxt addVariable(String varName, Object varValue)
  {
    DCtxt node = add(Kind.VARIABLE, varName);
    node.value = varValue;
    return node;
  }

  private DCtxt addReference(String refName, DCtxt refTarget, String refPath)
  {
    DCtxt node = add(Kind.REFERENCE, refName);
    node.target = refTarget;
    node.value = refPath;
    return node;
  }

  /**
   * Containers and lists of them.
   */
  public class Ctr
  {
    public DCtxt nsAddCtr(String type, String name)
    {
      return add(Kind.CONTAINER, name);
    }

    public DCtxt nsAddCtrLst(String name)
    {
      return add(Kind.LIST, name);
    }

    public DCtxt nsAddLst(String type, String name)
    {
      return add(Kind.LIST, name);
    }

    public DCtxt get(String path)
    {
      return DCtxt.this.get(path);
    }

    public List<String> getChildNames()
    {
      List<String> names = new ArrayList<>();
      for (DCtxt child : children)
      {
        names.add(child.name);
      }
      return names;
    }
  }

  /**
   * Variables and lists of them. A variable that exists is enabled.
   */
  public class Var
  {
    public DCtxt nsAddInt(String type, String name, long value)
    {
      return addVariable(name, Long.valueOf(value));
    }

    public DCtxt nsAddBigInt(String type, String name, BigInteger value)
    {
      return addVariable(name, value);
    }

    public DCtxt nsAddFloat(String type, String name, double value)
    {
      return addVariable(name, Double.valueOf(value));
    }

    public DCtxt nsAddBool(String type, String name, boolean value)
    {
      return addVariable(name, Boolean.valueOf(value));
    }

    public DCtxt nsAddString(String type, String name, String value)
    {
      return addVariable(name, value);
    }

    public DCtxt nsAddValue(String type, String name, String value)
    {
      return addVariable(name, value);
    }

    public DCtxt nsAddVarLst(String name)
    {
      return add(Kind.LIST, name);
    }

    /**
     * @throws CtxtException if there is no variable at the path
     */
    public String getString(String path)
    {
      Object val = DCtxt.this.get(path, Kind.VARIABLE).value;
      return val == null ? null : val.toString();
    }

    /**
     * @throws CtxtException if there is no variable at the path
     */
    public boolean getBool(String path)
    {
      return Boolean.parseBoolean(getString(path));
    }

    /**
     * @throws CtxtException if there is no variable at the path
     */
    public boolean isEnabled(String path)
    {
      DCtxt.this.get(path, Kind.VARIABLE);
      return true;
    }
  }

  /**
   * References and lists of them. A reference is set to a node of the tree or to a path (value); a path is
   * kept as it is and not resolved.
   */
  public class Ref
  {
    public DCtxt nsAddRef(String type, String name, DCtxt target)
    {
      return addReference(name, target, null);
    }

    public DCtxt nsAddValue(String type, String name, String value)
    {
      return addReference(name, null, value);
    }

    public DCtxt nsAddRefLst(String name)
    {
      return add(Kind.LIST, name);
    }

    public DCtxt nsAddLst(String type, String name)
    {
      return add(Kind.LIST, name);
    }

    /**
     * Sets this reference to a path.
     */
    public void setValue(String value)
    {
      if (kind != Kind.REFERENCE)
      {
        throw new CtxtException("Node " + getPath() + " is no reference");
      }
      target = null;
      DCtxt.this.value = value;
    }

    /**
     * @return whether there is a reference at the path that is set to a node
     */
    public boolean isValidRef(String path)
    {
      DCtxt node = find(path);
      return node != null && node.kind == Kind.REFERENCE && node.target != null;
    }

    /**
     * @return the node the reference at the path is set to, null if it is set to a path
     * @throws CtxtException if there is no reference at the path
     */
    public DCtxt getRef(String path)
    {
      return DCtxt.this.get(path, Kind.REFERENCE).target;
    }

    /**
     * @return the nodes the references in this list are set to
     */
    public List<DCtxt> getRefs()
    {
      List<DCtxt> targets = new ArrayList<>();
      for (DCtxt child : children)
      {
        DCtxt childTarget = child.kind == Kind.REFERENCE ? child.target : null;
        if (childTarget != null)
        {
          targets.add(childTarget);
        }
      }
      return Collections.unmodifiableList(targets);
    }

    public int getLstSize()
    {
      return children.size();
    }
  }

  /**
   * Attributes of this node.
   */
  public class Attr
  {
    public void setString(String name, String value)
    {
      attributes.put(name, value);
    }
  }

  /**
   * Choice containers (which hold the chosen name; the chosen container is added below with ctr.nsAddCtr)
   * and lists of them.
   */
  public class Chc
  {
    public DCtxt nsAddChc(String type, String name, String choice)
    {
      DCtxt node = add(Kind.CHOICE, name);
      node.value = choice;
      return node;
    }

    public DCtxt nsAddChcLst(String name)
    {
      return add(Kind.LIST, name);
    }
  }

  /**
   * Look-ups that answer null where nothing matches.
   */
  public class XPath
  {
    public DCtxt get(String path)
    {
      return find(path);
    }
  }
}
