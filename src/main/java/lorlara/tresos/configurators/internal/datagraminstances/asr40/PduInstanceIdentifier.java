package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;

/**
 * Identification utilities for {@link PduInstance}
 */
public class PduInstanceIdentifier {

    /**
     * @param inst any pdu instance
     * @return whether it is contained in a frame or a socket
     */
    public static boolean isIfPduInstance(AbstractPduInstance inst) {
        return inst.getContainment() instanceof FrameContainment || inst.getContainment() instanceof SocketContainment;
    }

}
