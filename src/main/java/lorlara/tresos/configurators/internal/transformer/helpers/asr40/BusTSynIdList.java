/*
 * Writes a collection of IDs as numbered elements of a container list, each holding its zero-based
 * position and the ID value.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;

import java.util.Collection;
import java.util.function.Function;

public class BusTSynIdList {
    private final Collection<? extends Long> m_idList;

    public BusTSynIdList(Collection<? extends Long> idList) {
        m_idList = idList;
    }

    public static void
    export(DCtxt containerList, String indexParamName, String idParamName, BusTSynIdList inst) {
        long idx = 0;
        for (Long id : inst.m_idList) {
            // Positions follow the collection's iteration order; for IDs [7, 9] this writes
            // Element_0 with index 0 and ID 7, then Element_1 with index 1 and ID 9.
            DCtxt ctr = containerList.ctr.nsAddCtr("IDENTIFIABLE", "Element_" + Long.toString(idx));
            ctr.var.nsAddInt("INTEGER", indexParamName, idx);
            ctr.var.nsAddInt("INTEGER", idParamName, id);
            ++idx;
        }
    }

    /**
     * Applies the getter to props and returns its result unchanged.
     */
    public static <T> BusTSynIdList getIdList(T props, Function<T, BusTSynIdList> getter) {
        return getter.apply(props);
    }
}
