package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This class contains helper functions that process inner information of objects
 * inside model (e.g. addresses of signals or handle ids).
 */
public class ComInfoCollectorGeneric {
    /**
     * Number of values of one byte, used to split a BigInteger into bytes.
     */
    private final static BigInteger BI_BYTE = new BigInteger("256");

    /**
     *
     * <code>ByteOrder</code> greatly determines endianness of given signal
     * when PDU routing is analyzed.
     *
     */
    public enum ByteOrder {
        LITTLE_ENDIAN, BIG_ENDIAN
    };

    /**
     * Returns bit offset of GIVEN BigEndian signal with reference to message MSB(0).
     * If offset of the signal is not aligned to byte boundary the method will return -1.
     *
     * @param offsetBigEndian
     *            bit number (0-based, starting from message MSB, with MSB-first)
     * @return bit number (0-based, LSB-first)
     */
    public static long convertSignalOffsetBigEndianToOpaque(long offsetBigEndian) {
        long rest = offsetBigEndian % 8;
        if (rest != 7) {
            // signals that are not byte-aligned need to be processed by user -
            // can't solve them automatically
            return -1;
        }
        // TODO: what should be returned if signal is not aligned to bit 0 (but such a signal is
        // valid AUTOSAR configuration)? Exception, -1, null, or what?
        return offsetBigEndian - rest;
    }

    /**
     * This method converts a bytes string to long taking into account
     * endianess. For example "1" would be converted to 0x31 independently of
     * ByteOrder.
     *
     * @param initValStr initialization value string
     * @param operationStatus
     *            object to be notified about warning/errors during conversion
     * @return long value of init string ( by using ASCII number for a char )
     */
    public static long convertStringToLong(String initValStr, APIOperationStatus operationStatus) {
        long llInitVal = 0;

        if (initValStr.length() > 8) {
            operationStatus.addStatus(InternalCollectorOperationStatus.INIT_VAL_TOO_LONG(initValStr));

            return -1;
        }

        for (int i = 0; i < initValStr.length(); i++) {
            int iCharval = initValStr.charAt(i);

            if (iCharval > 127) {
                operationStatus.addStatus(InternalCollectorOperationStatus.INIT_VAL_INVALID_CHAR(initValStr));
            }

            llInitVal <<= 8;
            llInitVal |= iCharval & 0xff; // in the presence of encoding problems
            // only lower byte is taken into
            // account
        }

        return llInitVal;
    }

    /**
     * This function takes a string and converts it to space separated byte string.
     *
     * @param val
     *            untransformed string in canonical representation
     * @param param
     *            name of parameter for this conversion
     * @param signalPath
     *            the path to the signal being converted
     * @param operationStatus
     *            object tracking the operation status flow
     * @return a string of space separated bytes in form of integer values
     */
    public static String convertStringToSpaceSeparatedByteString(String val, String param, String signalPath,
            APIOperationStatus operationStatus) {
        LinkedList<Integer> result = makeByteListFromString(val, param, signalPath, operationStatus);

        // it is not aware of the endianess used.
        return makeInitString(result, false);
    }

    /**
     * @param val
     *            string value to convert
     * @param param
     *            name of the parameter whose value is converted (used only for error reporting)
     * @param signalPath
     *            value of the parameter whose value is converted (used only for error reporting)
     * @param operationStatus
     *            object that will collect warnings and errors that occurred during operation
     * @return linked list of Integers as bytes of given string
     */
    private static LinkedList<Integer> makeByteListFromString(String val, String param, String signalPath,
            APIOperationStatus operationStatus) {
        LinkedList<Integer> result = new LinkedList<Integer>();

        for (int i = 0; i < val.length(); i++) {
            int iCharval = val.charAt(i);

            // Init Values shall be inserted as unsigned byte values in a
            // space-separated, left aligned byte array
            if (iCharval > 255) {
                operationStatus.addStatus(InternalCollectorOperationStatus.INVALID_CHAR(param, signalPath, val));
            }

            result.add(iCharval);
        }

        return result;
    }

    /**
     * Converts the given BigInteger to a list of bytes in Little Endian order.
     *
     * @param bi
     *            the BigInteger
     * @return the bytes in form of LinkedList&lt;Integer&gt;, or null if bi is negative
     */
    private static LinkedList<Integer> makeLittleEndianByteListFromBigInteger(BigInteger bi) {
        LinkedList<Integer> result = null;

        if (bi.compareTo(BigInteger.ZERO) >= 0) {
            result = new LinkedList<Integer>();

            do {
                BigInteger bbCurrentByte = bi.remainder(BI_BYTE);
                bi = bi.shiftRight(8); // go to next byte
                result.add(bbCurrentByte.intValue());
            } while (BigInteger.ZERO.compareTo(bi) != 0);
        }

        return result;
    }

    /**
     * Takes @param srcBytes stripped from these values that spill over the @param dstSize bytes
     * and possibly appends zeroes at the buffers end.
     *
     * @param srcBytes
     *            byte list of list
     * @param dstSize
     *            size of adjusted result byte list
     * @return byte list of size dstSize
     */
    private static LinkedList<Integer> makeSize(LinkedList<Integer> srcBytes, int dstSize) {
        LinkedList<Integer> fittedToWantedSize = new LinkedList<Integer>(srcBytes.subList(0, Math.min(srcBytes.size(), dstSize)));

        while (fittedToWantedSize.size() < dstSize) {
            fittedToWantedSize.add(Integer.valueOf(0));
        }

        return fittedToWantedSize;
    }

    /**
     * Creates space separated string of integer values.
     *
     * @param bytes
     *            list of bytes
     * @param reverse
     *            if true then bytes list will be reversed
     * @return space separated string of the values
     */
    public static String makeInitString(List<Integer> bytes, boolean reverse) {
        StringBuilder initValBuilder = new StringBuilder();

        for (int i = 0; i < bytes.size(); i++) {
            Integer bytesElement = bytes.get(i);

            String space = (i < (bytes.size() - 1)) ? " " : ""; //$NON-NLS-1$ //$NON-NLS-2$

            if (reverse) {
                initValBuilder.insert(0, bytesElement);
                initValBuilder.insert(0, space); // prepending by 1 to
                // accomodate a string
                // with spaces between numbers
            } else {
                initValBuilder.append(bytesElement);
                initValBuilder.append(space); // appending by 1 to
                // accomodate a string with
                // spaces between numbers
            }
        }

        return initValBuilder.toString();
    }

    /**
     * This function creates initialization values composed of given bigInteger
     * in form of space separated bytes.
     *
     * @param bi
     *            BigInteger value to be transformed
     * @param numByteInitializers
     *            number of bytes the result is truncated or zero-padded to, or null to keep all bytes
     * @param byteOrder
     *            byte order used
     * @return space separated byte string, or null if bi is negative
     */
    public static String convertBigIntegerToSpaceSeparatedByteString(BigInteger bi, Long numByteInitializers, ByteOrder byteOrder) {
        String ret = null;

        LinkedList<Integer> result = makeLittleEndianByteListFromBigInteger(bi);

        if (result != null) {
            if (numByteInitializers != null) {
                result = makeSize(result, numByteInitializers.intValue());
            }

            ret = makeInitString(result, byteOrder == ByteOrder.BIG_ENDIAN);
        }

        return ret;
    }

    /**
     * Calculates bytes from bits.
     * The result for 1 to 8 bits will be 1.
     *
     * @param bitLength
     * @return number of bytes needed for bitLength bits
     */
    public static long calcBytesFromBits(long bitLength) {
        return (bitLength + 7) / 8;
    }
}
