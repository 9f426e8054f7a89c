/*
 * Represents one SDU carried by an IFlexrayArTpConnection on a given physical channel, adding
 * connection-specific behaviour on top of TpSduInstance. getDirection reports the base direction,
 * flipped when the connection names this very PDU as its reversed SDU, so isReversedSdu and
 * revertDir both feed into it. The multicast status and the ITpConnection view both come straight
 * from the stored connection.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;

public class FrArTpSduInstance extends TpSduInstance {
    
    private final IFlexrayArTpConnection m_connection;
    
    /**
     * Constructor.
     * 
     * @param connectionDir
     *            communication direction of transport protocol connection
     * @param connection
     *            transport protocol connection
     * @param sdu
     *            pdu element
     */
    public FrArTpSduInstance(final CommunicationDirectionType connectionDir,
    		final IFlexrayArTpConnection connection,
    		final IPhysicalChannel chn, final IPdu sdu,
    		final SduInstance authSduInstance, final INameMangler nm,
    		final int numberOfPhysChnsOfConnsOfSdu)
    {
        // When the channel count exceeds one, e.g. 2, the mangled name of chn goes to the base
        // constructor; for 1 or 0 an empty string goes instead and the name mangler is never asked
        // about the channel.
        super(
        	connectionDir, chn, sdu, (numberOfPhysChnsOfConnsOfSdu > 1
        	? nm.getMangledName(chn) : ""), authSduInstance, nm);
        m_connection = connection;
    }
    
    public boolean isReversedSdu() {
        // Compares by reference, so only the identical IPdu object returned by getPdu counts as
        // reversed, not an equal copy of it.
        return m_connection.getReversedTpSdu() == getPdu();
    }
    
    /**
     * @return communication direction of pdu instance
     */
    @Override
    public CommunicationDirectionType getDirection() {
        final CommunicationDirectionType commDirOfConnection =
            super.getDirection();
        
        return isReversedSdu()
        	? revertDir(commDirOfConnection) : commDirOfConnection;
    }
    
    private CommunicationDirectionType revertDir(
    		final CommunicationDirectionType dir)
    {
        // Only IN maps to OUT; every other value, OUT included, maps to IN.
        return dir == CommunicationDirectionType.IN
        		? CommunicationDirectionType.OUT
        		: CommunicationDirectionType.IN;
    }
    
    /**
     * @return flexray ar tp connection
     */
    public IFlexrayArTpConnection getFrTpConnection() {
        return m_connection;
    }
    
    
    @Override
    public ITpConnection getTpConnection() {
        return getFrTpConnection();
    }

    @Override
    public boolean isMulticast() {
        return m_connection.isMulticastValid();
    }

}
