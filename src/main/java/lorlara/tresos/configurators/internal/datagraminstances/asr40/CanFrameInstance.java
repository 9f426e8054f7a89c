package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.IRxIdentifierRange;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

/**
 * {@link CanFrameInstance} represents instances of CAN frames.
 */
public class CanFrameInstance extends AbstractFrameInstance {

    private ICanFrameTriggering m_frameTriggering;

    /**
     * Creates a new {@link CanFrameInstance} for the given 
     * {@link ICanFrameTriggering}.
     *
     * @param frameTriggering CAN frame triggering associated with this instance
     * @param dir   instance direction
     * @param nm name mangler
     * @throws IllegalArgumentException if the frame triggering has no frame
     */
    public CanFrameInstance(ICanFrameTriggering frameTriggering, CommunicationDirectionType dir, INameMangler nm) {

        super(frameTriggering != null ? frameTriggering.getFrame() : null,
                dir, nm);
        m_frameTriggering = frameTriggering;
    }

    @Override
    public String getInstanceSuffix() {

        // the direction suffix keeps Tx and Rx instances with the same
        // identifier apart
        String dirSuffix = getDirection() == CommunicationDirectionType.IN ? "R" : "T";

        IRxIdentifierRange rxIdentifierRange = m_frameTriggering.getRxIdentifierRange();
        long identifier = (m_frameTriggering.isIdentifierValid()) ? m_frameTriggering
                .getIdentifier() : 0;
        String identifierString = Long.toString(identifier);

        if (isRxIdentifierRangeValid(rxIdentifierRange)) {
            Pair<Long, Long> lowerUpperCanId = getLowerUpperCanId(rxIdentifierRange);
            Long lowerCanId = lowerUpperCanId.getFirst();
            Long upperCanId = lowerUpperCanId.getLast();

            identifierString = lowerCanId.toString();

            if (!lowerCanId.equals(upperCanId)) {
                identifierString += "_" + upperCanId.toString();
            }
        }

        return identifierString + dirSuffix + getClstSuffix();
    }

    /**
     * @return ICanFrameTriggering corresponding to this frame instance
     */
    @Override
    public ICanFrameTriggering getFrameTriggering() {
        return m_frameTriggering;
    }

    private boolean isRxIdentifierRangeValid(IRxIdentifierRange rxIdentifierRange) {
        return (rxIdentifierRange != null)
                && (rxIdentifierRange.isLowerCanIdValid() || rxIdentifierRange.isUpperCanIdValid());
    }

    private Pair<Long, Long> getLowerUpperCanId(IRxIdentifierRange rxIdentifierRange) {

        long upperLimit = -1;
        long lowerLimit = -1;
        if (rxIdentifierRange.isUpperCanIdValid()) {
            upperLimit = rxIdentifierRange.getUpperCanId();
        }
        if (rxIdentifierRange.isLowerCanIdValid()) {
            lowerLimit = rxIdentifierRange.getLowerCanId();
        }
        if (upperLimit < 0) {
            upperLimit = lowerLimit;
        }
        if (lowerLimit < 0) {
            lowerLimit = upperLimit;
        }
        return new Pair<Long, Long>(lowerLimit, upperLimit);
    }

}
