/*
 * Represents one SDU of an ILinTpConnection, passing direction, channel, SDU, channel count and
 * name mangler unchanged to CanLinTpSduInstance. Unlike the FlexRay SDU instances, it has no
 * reversed-SDU logic and does not override the direction, so it adds only the connection accessors
 * and the multicast flag.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;

public class LinTpSduInstance extends CanLinTpSduInstance {
    private final ILinTpConnection m_connection;
    
    /**
     * Constructor.
     * 
     * @param connection transport protocol connection
     * @param connectionDir communication direction of transport protocol connection
     * @param chn 
     * @param sdu 
     * @param numberOfPhysChnsOfConnsOfSdu
     * @param authSduInstance
     * @param nm
     */
    public LinTpSduInstance(final ILinTpConnection connection,
    		final CommunicationDirectionType connectionDir,
    		final IPhysicalChannel chn, final IPdu sdu,
    		final int numberOfPhysChnsOfConnsOfSdu,
    		final SduInstance authSduInstance, final INameMangler nm)
    {
        super(connectionDir, chn, sdu, numberOfPhysChnsOfConnsOfSdu, authSduInstance, nm);
        m_connection = connection;
    }
    
    public ILinTpConnection getLinTpConnection() {
        return m_connection;
    }
    
    @Override
    public ITpConnection getTpConnection() {
        // Exposes the same stored connection through the generic ITpConnection type.
        return getLinTpConnection();
    }

    @Override
    public boolean isMulticast() {
        // The multicast status comes straight from the connection's isMulticastValid flag on each
        // call and is not cached.
        return m_connection.isMulticastValid();
    }
}
