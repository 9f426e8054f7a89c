package lorlara.tresos.configurators.internal.datagraminstances.asr40.filters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class AbstractInstanceGrouper<C, T>
{
  public abstract C getGroup(T inst);

  /**
   * Group instances by some group-ID.<br/>
   * Group ordering and order within groups is preserved!
   * 
   * @param <C> Group Type
   * @param <T> Instance Type
   * @param grouper the grouper that determines the group of each instance
   * @param insts Instances to be split into groups
   * @return {@link Map}, that binds each group to its instances.
   */
  public static <C, T> Map<C, Collection<T>> group(AbstractInstanceGrouper<C, T> grouper, Collection<T> insts)
  {
    final Map<C, Collection<T>> ret = new LinkedHashMap<C, Collection<T>>();

    for (T inst : insts)
    {
      final C group = grouper.getGroup(inst);
      final Collection<T> groupList = getOrCreateListForGroup(ret, group);

      groupList.add(inst);
    }

    return ret;
  }

  private static <C, T> Collection<T> getOrCreateListForGroup(final Map<C, Collection<T>> groups, C group)
  {
    if (groups.containsKey(group))
    {
      return groups.get(group);
    }
    else
    {
      final Collection<T> groupList = new LinkedList<T>();

      groups.put(group, groupList);

      return groupList;
    }
  }
}
