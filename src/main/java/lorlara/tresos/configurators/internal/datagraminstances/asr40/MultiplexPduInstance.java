package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.MuxPduContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Grouping class for multiplexed PDUInstances. Consists of a container IPduInstance and several contained IPduInstances.
 */
public class MultiplexPduInstance extends AbstractContainerPduInstance {
    private MultiplexedPduInstance m_staticPart = null;
    private List<MultiplexedPduInstance> m_dynamicParts;

    /**
     * Creates a new MultiplexPduInstance
     * @param containment the containment of this instance
     * @param muxPdu the outer container {@link IMultiplexedIPdu}
     * @param staticPart the static part, may be null
     * @param dynamicParts the dynamic parts, must not be null
     * @param nm the {@link INameMangler} of the current configuration
     */
    public MultiplexPduInstance(AbstractContainment containment, IMultiplexedIPdu muxPdu, MultiplexedPduInstance staticPart, Collection<MultiplexedPduInstance> dynamicParts, INameMangler nm) {
        super(containment, muxPdu, nm);
        m_staticPart = staticPart;
        if (dynamicParts == null) {
            throw new IllegalArgumentException("Parameters for creation of MultiplexPduInstance must not be null!");
        }

        m_dynamicParts = new LinkedList<>(dynamicParts);
        setMuxLinkOfStatAndDynPduInsts();
    }

    private void setMuxLinkOfStatAndDynPduInsts() {
        final MuxPduContainment containment = new MuxPduContainment(this);

        if (m_staticPart != null) {
            m_staticPart.setContainment(containment);
        }

        for (final MultiplexedPduInstance dynamicPart : m_dynamicParts) {
            dynamicPart.setContainment(containment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AbstractPduInstance> getDirectChildPduInstances() {
        final LinkedList<AbstractPduInstance> ret = new LinkedList<>(getDynamicParts());
        final MultiplexedPduInstance staticPart = getStaticPart();
        if (staticPart != null) {
            ret.add(staticPart);
        }
        return ret;
    }

    /**
     * @return the m_staticPart
     */
    public MultiplexedPduInstance getStaticPart() {
        return m_staticPart;
    }

    /**
     * @return the m_dynamicParts
     */
    public List<MultiplexedPduInstance> getDynamicParts() {
        return m_dynamicParts;
    }
}
