package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

/**
 * Generic base class for instances for SDUs sent or received via a TpConnection
 */
public abstract class TpSduInstance extends SduInstance {
    private final String m_instanceSuffix;

    /**
     * Protected constructor, to be called by subclasses. TpSdu instances are not directly contained in a frame.
     *
     * @param connectionDir the connection direction of the diagnostic connection from which this sdu was retrieved
     * @param chn the physical channel this give PDU is transmitted on
     * @param sdu the tp sdu which is not modelled as pdu by a fibex
     * @param instanceSuffix the suffix that is used to generate names for identifiers that belong to this instance in order to ensure their uniqueness
     * @param authSduInstance a wrapper of the authenticated sdu or null
     * @param nm the name mangler
     */
    protected TpSduInstance(CommunicationDirectionType connectionDir, IPhysicalChannel chn, IPdu sdu, String instanceSuffix, SduInstance authSduInstance, INameMangler nm) {
        super(connectionDir, chn, sdu, authSduInstance, nm);
        m_instanceSuffix = instanceSuffix;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInstanceSuffix() {
        return m_instanceSuffix + getResolveNameCollisionSuffix();
    }

    /**
     * @return the TpConnection this sdu seen by this rte is sent over or null
     */
    public abstract ITpConnection getTpConnection();

    /**
     * @return the TpConnectionIdent this sdu seen by this rte is sent over or null
     */
    @Override
    public ITpConnectionIdent getTpConnectionIdent() {
        return getTpConnection().getIdent();
    }
}
