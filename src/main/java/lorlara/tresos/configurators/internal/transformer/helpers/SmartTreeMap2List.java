/*
 * Sorted multimap: keys are ordered by the given comparator, and each key holds a list that keeps
 * insertion order and duplicates. putElem creates the list on first use.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeMap;

public class SmartTreeMap2List<K, L> extends TreeMap<K, LinkedList<L>>{

    private static final long serialVersionUID = 1L;

    public SmartTreeMap2List(Comparator<? super K> comparator) {
        super(comparator);
    }

    public void putElem(final K key, final L listElement) {
       LinkedList<L> theList = null;
       // TreeMap matches keys with the comparator, so keys that compare as equal share one list.
       if (super.containsKey(key)) {
           theList = super.get(key);
       } else {
           theList = new LinkedList<L>();
           super.put(key, theList);
       }

       theList.add(listElement);
    }

}
