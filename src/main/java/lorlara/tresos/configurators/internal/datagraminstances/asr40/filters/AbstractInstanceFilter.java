/*
 * Filters collections of instances: each subclass decides per instance in retainInst. The static
 * helpers run a filter over a collection and return new linked lists in input order, or split the
 * collection into two lists in one pass. and and not build composite filters that call their
 * operands on every test.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.filters;

import lorlara.tresos.lib2.api.util.Pair;

import java.util.Collection;
import java.util.LinkedList;
import java.util.function.Predicate;

public abstract class AbstractInstanceFilter<T>
{
  /**
   * Implementations in this package may keep state between calls, so a result can depend on the
   * order in which instances are seen.
   */
  public abstract boolean retainInst(T inst);

  /**
   * Builds a new list of the kept instances in iteration order and only reads the input; an empty
   * input gives an empty list.
   */
  public static <T> Collection<T> apply(AbstractInstanceFilter<T> filter, Collection<? extends T> insts)
  {
    final LinkedList<T> ret = new LinkedList<T>();

    for (T inst : insts)
    {
      if (filter.retainInst(inst))
      {
        ret.add(inst);
      }
    }

    return ret;
  }

  /**
   * Same as the filter overload but takes a plain Predicate, so a lambda can be used without
   * subclassing.
   */
  public static <T> Collection<T> apply(Predicate<T> p, Collection<? extends T> insts)
  {
    final LinkedList<T> ret = new LinkedList<T>();

    for (T inst : insts)
    {
      if (p.test(inst))
      {
        ret.add(inst);
      }
    }

    return ret;
  }

  /**
   * Both lists (passed and failed) contain the instances in their original ordering.
   */
  public static <T> Pair<Collection<T>, Collection<T>> split(AbstractInstanceFilter<T> filter, Collection<T> insts)
  {
    final LinkedList<T> passed = new LinkedList<T>();
    final LinkedList<T> failed = new LinkedList<T>();

    for (T inst : insts)
    {
      // Each instance is tested exactly once and goes into exactly one of the two lists, which
      // matters for stateful filters.
      final LinkedList<T> addList = (filter.retainInst(inst)) ? passed : failed;

      addList.add(inst);
    }

    return new Pair<Collection<T>, Collection<T>>(passed, failed);
  }

  public static <T> AbstractInstanceFilter<T> and(AbstractInstanceFilter<T> f1, AbstractInstanceFilter<T> f2)
  {
    return new AbstractInstanceFilter<T>()
    {
      @Override
      public boolean retainInst(T inst)
      {
        // Short-circuits: f2 is not called when f1 rejects, so f2 never sees those instances,
        // while a stateful f1 has already recorded them.
        return f1.retainInst(inst) && f2.retainInst(inst);
      }
    };
  }

  public static <T> AbstractInstanceFilter<T> not(AbstractInstanceFilter<T> f)
  {
    return new AbstractInstanceFilter<T>()
    {
      @Override
      public boolean retainInst(T inst)
      {
        return !f.retainInst(inst);
      }
    };
  }
}
