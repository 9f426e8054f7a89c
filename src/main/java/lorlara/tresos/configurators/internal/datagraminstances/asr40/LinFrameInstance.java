/*
 * Wraps an ILinFrameTriggering as a frame instance. It hands the triggered frame and a direction
 * to AbstractFrameInstance and builds an instance suffix from the triggering's identifier and that
 * direction.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

public class LinFrameInstance extends AbstractFrameInstance {
    private ILinFrameTriggering m_frameTriggering;
    
    /**
     * Constructor.
     * 
     * @param frameTriggering contains dataFrameElement to be wrapped
     * @param direction communication direction of the frame
     */
    public LinFrameInstance(final ILinFrameTriggering frameTriggering, final CommunicationDirectionType direction, final INameMangler nm) {
        // A null triggering gives the base constructor a null frame instead of failing here.
        super(frameTriggering != null ? frameTriggering.getFrame() : null, direction, nm);
        m_frameTriggering = frameTriggering;
    }
    
    /**
     * @return frame triggering element
     */
    @Override
    public ILinFrameTriggering getFrameTriggering() {
        return m_frameTriggering;
    }
    
    @Override
    public String getInstanceSuffix() {
        final long identifier = m_frameTriggering.isIdentifierValid()
        		? m_frameTriggering.getIdentifier() : 0;
        // Worked example: a valid identifier 17 with direction OUT gives "17T" followed by
        // getClstSuffix(); an invalid identifier uses 0, and any direction other than IN gets "T".
        final String dirSuffix = (getDirection() == CommunicationDirectionType.IN ? "R" : "T");
        
        return Long.toString(identifier) + dirSuffix + getClstSuffix();
    }
}
