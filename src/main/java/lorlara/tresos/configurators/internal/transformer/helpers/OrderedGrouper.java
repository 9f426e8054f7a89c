package lorlara.tresos.configurators.internal.transformer.helpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Groups the elements of a stream like Collectors.groupingBy, keeping the order in which the keys first appear.
 */
public final class OrderedGrouper
{
  private OrderedGrouper()
  {
  }

  /**
   * @param classifier the function that maps an element to its key
   * @return a collector that groups the elements by key into lists, in the order of the keys' first appearance
   */
  public static <T, K> Collector<T, ?, Map<K, List<T>>> groupingBy(Function<? super T, ? extends K> classifier)
  {
    return Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.toList());
  }

  /**
   * @param classifier the function that maps an element to its key
   * @param mapper the function that maps an element to the value kept in the key's list
   * @return a collector that groups the mapped elements by key into lists, in the order of the keys' first appearance
   */
  public static <T, K, V> Collector<T, ?, Map<K, List<V>>> groupingBy(Function<? super T, ? extends K> classifier,
    Function<? super T, ? extends V> mapper)
  {
    return Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.mapping(mapper, Collectors.toList()));
  }
}
