package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ISomeipTpConnection;

/**
 * Wrapper class for SDUInstances that make use of SomeIp Tp
 */
public class SomeIpTpSduInstance extends SduInstance {
    private final ISomeipTpConnection m_tpConn;

    /**
     * Creates a new SomeIpTpSduInstance
     * @param connectionDir a value of {@link CommunicationDirectionType}
     * @param tpConn the {@link ISomeipTpConnection} corresponding to this sdu instance
     * @param authSduInstance a wrapper of the authenticated sdu or null
     * @param nm the name mangler
     */
    public SomeIpTpSduInstance(CommunicationDirectionType connectionDir, ISomeipTpConnection tpConn, SduInstance authSduInstance, INameMangler nm) {
        super(connectionDir, tpConn.getTpSdu().getPhysicalChannel(), tpConn.getTpSdu().getIPdu(), authSduInstance, nm);
        m_tpConn =tpConn;
    }

    /**
     * @return the SomeIpTpConnection
     */
    public ISomeipTpConnection getTpConnection() {
        return m_tpConn;
    }
}
