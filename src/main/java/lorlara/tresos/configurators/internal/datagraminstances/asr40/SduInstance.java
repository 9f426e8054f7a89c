package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SecuredPduContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SduInstance extends AbstractPduInstance {
    private CommunicationDirectionType m_connectionDirection;
    private IPhysicalChannel m_chn;
    private final SduInstance m_authSduInstance;

    /** Fake containment for SDUs, which are not directly contained in a frame */
    private static final AbstractContainment NO_FRAME_CONTAINMENT = new FrameContainment(null, null);

    /**
     * Create a wrapper object for a SDU
     *
     * @param connectionDir the connection direction of the diagnostic connection from which this sdu was retrieved
     * @param chn the physical channel this give PDU is transmitted on
     * @param sdu the tp sdu which is not modelled as pdu by a fibex
     * @param authSduInstance a wrapper of the authenticated sdu or null
     * @param nm the name mangler
     */
    public SduInstance(CommunicationDirectionType connectionDir, IPhysicalChannel chn, IPdu sdu, SduInstance authSduInstance, INameMangler nm) {
        super(NO_FRAME_CONTAINMENT, sdu, nm.getMangledName(sdu), nm);
        m_connectionDirection = connectionDir;
        m_chn = chn;
        m_authSduInstance = authSduInstance;
        if (authSduInstance != null) {
            authSduInstance.setContainment(new SecuredPduContainment<>(this));
        }
    }

    /**
     * Create a wrapper object for a SDU
     *
     * @param connectionDir the connection direction of the diagnostic connection from which this sdu was retrieved
     * @param chn the physical channel this give PDU is transmitted on
     * @param sdu the tp sdu which is not modelled as pdu by a fibex
     * @param nm the name mangler
     */
    public SduInstance(CommunicationDirectionType connectionDir, IPhysicalChannel chn, IPdu sdu, INameMangler nm) {
        this(connectionDir, chn, sdu, null, nm);
    }

    @Override
    public CommunicationDirectionType getDirection() {
        return m_connectionDirection;
    }

    @Override
    public IPhysicalChannel getPhysicalChannel() {
        return m_chn;
    }

    @Override
    public ICommunicationCluster getCommunicationCluster() {
        return SystemModelAdaptor.getClusterOfPhysicalChannel(m_chn);
    }

    /**
     * A plain SDU has no TpConnectionIdent.
     *
     * @return always null
     */
    public ITpConnectionIdent getTpConnectionIdent() {
        return null;
    }

    private SduInstance getSecuredSduInstance() {
        SduInstance ret = null;
        final AbstractContainment containment = getContainment();
        if (containment instanceof SecuredPduContainment) {
            final AbstractPduInstance containerPduInst = ((SecuredPduContainment<?>) containment).getContainerPduInstance();
            if (containerPduInst instanceof SduInstance) {
                ret = (SduInstance) containerPduInst;
            }
        }
        return ret;
    }

    /**
     * Determine whether this pdu instance needs a multicast UL connection
     *
     * @return true if yes, otherwise false
     */
    public boolean isMulticast() {
        boolean ret = false;
        final SduInstance securedSduInst = getSecuredSduInstance();
        if (securedSduInst != null) {
            ret = securedSduInst.isMulticast();
        }
        return ret;
    }

    /**
     * @return the AbstractPduInstance of this PduInstance sent in authenticated form or null
     */
    public SduInstance getAuthenticatedSduInstance() {
        return m_authSduInstance;
    }

    /**
     * @return the DECATUR instance suffix
     */
    @Override
    public String getInstanceSuffix() {
        String ret = getDirection() == CommunicationDirectionType.IN ? "R" : "T";
        final SduInstance securedSduInstance = getSecuredSduInstance();
        if (securedSduInstance != null) {
            ret = securedSduInstance.getInstanceSuffix();
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AbstractPduInstance> getDirectChildPduInstances() {
        Collection<AbstractPduInstance> ret = Collections.emptyList();
        final AbstractPduInstance authSduInst = getAuthenticatedSduInstance();
        if (authSduInst != null) {
            ret = Arrays.asList(authSduInst);
        }
        return ret;
    }
}
