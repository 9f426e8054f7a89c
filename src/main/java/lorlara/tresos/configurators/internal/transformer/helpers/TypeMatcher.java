/*
 * Selects by runtime class: a class matches when it is the key's own class or one of its
 * supertypes or interfaces.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import java.util.Collection;
import java.util.Map;

/**
 * Internal class that contains static TypeMatcher helps.
 */
public class TypeMatcher {

    static public <T, R> T matchClass(final Map<Class<? extends R>, T> map, final R key) {
        T ret = null;

        // The first match in the map's iteration order wins, so with an ordered map specific
        // classes must come before general ones. Returns null when nothing matches; key must not
        // be null.
        for (Map.Entry<Class<? extends R>, T> entry : map.entrySet()) {
            if (entry.getKey().isAssignableFrom(key.getClass())) {
                ret = entry.getValue();
                break;
            }
        }

        return ret;
    }

    static public <R> boolean containsClass(final Collection<Class<? extends R>> collection, final R key) {
        boolean ret = false;

        for (Class<? extends R> clazz : collection) {
            if (clazz.isAssignableFrom(key.getClass())) {
                ret = true;
                break;
            }
        }

        return ret;
    }

}
