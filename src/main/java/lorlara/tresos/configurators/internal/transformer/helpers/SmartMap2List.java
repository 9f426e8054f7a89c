/*
 * Keeps an insertion-ordered map from each key to a list of values, where adding under a key
 * appends to its list instead of replacing it. putElem adds one value, putAll merges another such
 * map into this one, and join builds a new map from two maps without changing either.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SmartMap2List<K, L> extends LinkedHashMap<K, LinkedList<L>>{

    private static final long serialVersionUID = 1L;

    /**
     * The first put for a key creates and stores an empty list, so repeated puts keep every value
     * for that key in call order.
     */
    public void putElem(final K key, final L listElement) {
        LinkedList<L> theList = null;
        if (super.containsKey(key)) {
            theList = super.get(key);
        } else {
            theList = new LinkedList<L>();
            super.put(key, theList);
       }

       theList.add(listElement);
    }
    
    /**
     * A key absent here takes the source's list object itself, so both maps then share that list;
     * for a key already present, the source values are appended.
     */
    public void putAll(SmartMap2List<K, L> sm2l) {
        for (K key: sm2l.keySet()) {
            final LinkedList<L> list = super.get(key);
            if (list == null) {
                super.put(key, sm2l.get(key));
            } else {
                if (sm2l.get(key) != null) {
                    list.addAll(sm2l.get(key));
                }
            }
        }
    }
    
    /**
     * Example: first {a:[1]} and last {a:[2], b:[3]} give {a:[1,2], b:[3]}.
     */
    static public <K, L> SmartMap2List<K,L> join(final LinkedHashMap<K, LinkedList<L>> first,final LinkedHashMap<K,LinkedList<L>> last) {
        final SmartMap2List<K,L> ret = new SmartMap2List<>();
        appendCopy(ret, first);
        appendCopy(ret, last);
        return ret;
    }

    private static <K, L> void appendCopy(final SmartMap2List<K, L> target, final LinkedHashMap<K, LinkedList<L>> source) {
        for (final K key : source.keySet()) {
            final LinkedList<L> list = source.get(key);
            final LinkedList<L> existing = target.get(key);
            if (existing == null) {
                // Lists are copied so the result never shares lists with its inputs; a key stored
                // with a null list is replaced by a later non-null one.
                target.put(key, list == null ? null : new LinkedList<L>(list));
            } else if (list != null) {
                existing.addAll(list);
            }
        }
    }

}
