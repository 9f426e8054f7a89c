/*
 * Maps each key to a set of elements. Keys and each key's elements keep their insertion order, and
 * putElem creates a key's set on first use.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class SmartMap2Set<K, L> extends LinkedHashMap<K, LinkedHashSet<L>>{

    private static final long serialVersionUID = 1L;

    public void putElem(final K key, final L listElement) {
       LinkedHashSet<L> theSet = null;
       if (super.containsKey(key)) {
           theSet = super.get(key);
       } else {
           theSet = new LinkedHashSet<L>();
           super.put(key, theSet);
       }

       // Adding an element already in the key's set changes nothing.
       theSet.add(listElement);
    }

}
