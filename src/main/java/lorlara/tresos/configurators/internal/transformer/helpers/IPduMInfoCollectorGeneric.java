package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.lib2.api.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle conversion of Segments for or from the IpduM
 */
public class IPduMInfoCollectorGeneric {
    /**
     * Converts the given Big Endian bit range to a list of Little Endian bit ranges.
     *
     * @param bitOffsetBE
     *            Big-Endian Bit Position
     * @param bitLength
     *            bit length
     * @return list of bit offset, length pairs representing the bit ranges
     */
    public static List<Pair<Long, Long>> convertBigEndianBitRange(long bitOffsetBE, long bitLength) {
        List<Pair<Long, Long>> ret = new ArrayList<Pair<Long, Long>>();

        // sanity checks
        if (bitOffsetBE < 0 || bitLength <= 0) {
            return ret;
        }

        // OFFSET relevant bits left/right have to be considered -- the oder of how offset and bits to
        // consider are matched and ordered has to be selected so that bit range still starts at byte offset
        // and is long enough to cover each bit of range; if it starts at byte offset: offset bit number is
        // byte_offset*8 in Global PDU linear address range; if it goes to right end of the byte: X number of bits
        // are taken, when byte is actually already full to byte end, as it goes for X<=8 in general from given
        // Big-Endian offset till byte end (line bits being cut left on byte start)
        long bitsInFirstByteLE = (bitOffsetBE % 8) + 1;
        long remainingBits = bitLength; // bits remaining to be considered
        long processedBytes = 0;

        // now check if we have at least some bits of the incomplete byte
        // that holds the MSB of the IPdu to process (e.g. bit offset == 6 should
        // not produce first range for bit 7 alone)
        if (bitsInFirstByteLE != 8) {
            if (bitLength < bitsInFirstByteLE) {
                // 2 bitfield cases: SignalLength bigger/lower than the highest byte (byte where MSB occurs) bits
                Pair<Long, Long> range = new Pair<Long, Long>(new Long(bitOffsetBE - bitLength + 1), new Long(bitLength));
                ret.add(range);
                remainingBits = 0;
            } else {
                // first offset and first length range used (take only bits starting at the very MSB offset position)
                Pair<Long, Long> range = new Pair<Long, Long>(new Long((bitOffsetBE / 8) * 8), new Long(bitsInFirstByteLE));
                ret.add(range);
                remainingBits -= bitsInFirstByteLE;
            }

            processedBytes += 1;
        }

        // check if remaining bits go into bytes fully from their starts -- this happens
        // when bitLength is >= 8, but OFFSET part was needed, and thus some bits were left out
        if (remainingBits > 0 && remainingBits >= 8) {
            // Give away X complete bytes where X = remainingBits/8
            // Note: remainingBits / 8 GIVES FLOOR(bitsToCheckLeft / 8) as input is ensured to be positive
            long offsetLE = (bitOffsetBE / 8 + processedBytes) * 8;
            long lengthBytes = remainingBits / 8;
            ret.add(new Pair<Long, Long>(new Long(offsetLE), new Long(lengthBytes * 8)));

            // we used up that many bytes, lets take it off remaining bits to consider
            remainingBits -= lengthBytes * 8;
            processedBytes += lengthBytes;
        }

        // when we reached here, that means we just have a byte with less than 8 remaining bits to consider --
        // add a remaining bitfield range
        if (remainingBits > 0) {
            // Give away additional bits starting from bit 7 in last byte (from MSB) to the right
            // until byte ends
            // NOTE: also here the order of operation is as calculate from left to right base don syntax
            long offset = (bitOffsetBE / 8 + processedBytes) * 8 + (8 - remainingBits);
            ret.add(new Pair<Long, Long>(new Long(offset), new Long(remainingBits)));
        }

        return ret;
    }
}
