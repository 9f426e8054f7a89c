package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;

/**
 * {@link AbstractFrameInstance} represents instances of {@link IFrame}s and
 * {@link IFrameTriggering}s.
 */
public abstract class AbstractFrameInstance extends AbstractDatagramInstance {

    private IFrame m_frame;
    private CommunicationDirectionType m_dir;

    /**
     * Creates a new {@link AbstractFrameInstance} for the given {@link IFrame}.
     * 
     * @param frame   frame to retrieve instances of (must not be null)
     * @param dir     direction of the frame
     * @param nm name mangler
     * 
     * @throws java.lang.IllegalArgumentException if {@code frame} is null
     */
    protected AbstractFrameInstance(IFrame frame, CommunicationDirectionType dir, INameMangler nm) {

        super(nm.getMangledName(frame), nm);
        if (frame == null) {
            throw new IllegalArgumentException(
                    "Frame to retrieve instances of must not be null!");
        }

        m_frame = frame;
        m_dir = dir;
    }

    /**
     * @return this instance's frame
     */
    public IFrame getFrame() {
        return m_frame;
    }

    /**
     * @return direction of this frame
     * @see CommunicationDirectionType
     */
    public CommunicationDirectionType getDirection() {

        return m_dir;
    }

    /**
     * @return Returns the frame triggering corresponding to this frame
     *         instance, or {@code null} if no such instance exists. */
    public abstract IFrameTriggering getFrameTriggering();

    /**
     * Returns the cluster suffix "_" followed by the mangled cluster name if
     * this frame instance is active in TxFanOut mode.
     *
     * @return cluster suffix name, or "" if TxFanOut is not active or no
     *         frame triggering exists
     */
    protected String getClstSuffix() {

        if (isActiveForTxFanout() && (getFrameTriggering() != null)) {
            return "_" + m_nm.getMangledName(
                    SystemModelAdaptor.getClusterOfPhysicalChannel(
                        getFrameTriggering().getPhysicalChannel()));
        }

        return "";
    }

}
