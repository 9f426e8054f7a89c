package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.lib2.api.util.Pair;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains helper method(s) used by information collector(s).
 */
public class FlexRayInfoCollectorGeneric {

    /**
     * Reduce given list of (BC, CR) to a standardized set of (BC, CR) pairs with based on ECUC compatible
     * standard CR values, by using the following rules:
     *
     * FOR cr in { 64, 32, 16, 8, 4, 2 }:
     *  FOR bc IN [ 0 .. cr/2 - 1 ]:
     *   IF ( {(bc, cr), (bc + cr/2, cr)} ⊆ (BC, CR) ) THEN (BC, CR) := (BC, CR) − {(bc, cr), (bc + cr/2, cr)} +
     * {(bc, cr/2)}
     * IF
     * FOREND
     * FOREND
     *
     * @param bccrSet
     *            base-cycle - cycle repetition pairs
     * @return reduced BC/CR list
     */
    public static Set<Pair<Short, Short>> reduceBCCRList(Set<Pair<Short, Short>> bccrSet) {
        HashSet<Pair<Short, Short>> ret = new HashSet<Pair<Short, Short>>(bccrSet);

        // FOR cr in {64, 32, 16, 8, 4, 2}:
        for (short cr = 64; cr >= 2; cr /= 2) {
            // FOR bc IN [0 .. cr/2 - 1]:
            for (short bc = 0; bc < (cr / 2); bc++) {
                Pair<Short, Short> firstBCCR = new Pair<Short, Short>(new Short(bc), new Short(cr));
                short newBC = (short) (firstBCCR.getFirst() + (cr / 2));
                Pair<Short, Short> secondBCCR = new Pair<Short, Short>(new Short(newBC), firstBCCR.getLast());

                // IF ({ (bc, cr), (bc + cr/2, cr) } ⊆ (BC,CR)) THEN ...
                if (ret.contains(firstBCCR) && ret.contains(secondBCCR)) {
                    // (BC, CR) := (BC, CR) − {(bc, cr), (bc + cr/2, cr)} + .{(bc, cr/2)}
                    ret.remove(firstBCCR);
                    ret.remove(secondBCCR);
                    Pair<Short, Short> newBCCR = new Pair<Short, Short>(firstBCCR.getFirst(), (short) (cr / 2));
                    ret.add(newBCCR);
                }
            }

        }

        return ret;
    }
    /**
     * This is a helper function that generates from sawtooth bit numbering to monotone.
     *
     * @param offset
     * @return monotone bit number
     */
    public static long getMonotoneFromSawtooth(long offset) {
        return (offset + 7 - ((offset % 8) * 2));
    }
}
