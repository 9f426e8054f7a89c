package lorlara.tresos.configurators.internal.transformer.helpers;

public class LinInfoCollectorGeneric {
    public static final int LIN_MRF_ID = 0x3C;
    public static final int LIN_SRF_ID = 0x3D;

    /**
     * Adds the two parity bits (bit 6 and bit 7) to the given 6-bit message id.
     *
     * @param localId
     *            the message id
     * @return id including parity
     */
    public static int getPidFromMessageId(int localId) {
        int p0 = ((localId >> 0) ^ (localId >> 1) ^ (localId >> 2) ^ (localId >> 4)) & 1;
        int p1 = (~((localId >> 1) ^ (localId >> 3) ^ (localId >> 4) ^ (localId >> 5)) & 1);
        return (localId & 0x3F) | (p0 << 6) | (p1 << 7);
    }
}
