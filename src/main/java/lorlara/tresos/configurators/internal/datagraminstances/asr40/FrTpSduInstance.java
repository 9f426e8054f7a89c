/*
 * Represents one SDU of an IFlexrayTpConnection on a physical channel and also collects the N-PDU
 * instances that belong to the connection's receive and transmit pools. Callers feed N-PDUs
 * through addNPduInstance, which sorts them into two insertion-ordered sets; the getters hand out
 * copies. areNPduDirsConsistentWithPoolDirs later checks every collected N-PDU against the
 * direction its pool demands. That check depends on getDirection, which flips the base direction
 * when this SDU is the connection's reversed SDU.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpPduPool;

import java.util.LinkedHashSet;

public class FrTpSduInstance extends TpSduInstance {
    /**
     * Insertion-ordered, so iteration follows the order in which N-PDUs were added; an N-PDU equal
     * to one already present is kept only once.
     */
    private LinkedHashSet<NPduInstance> m_rxPduPool = new LinkedHashSet<NPduInstance>();
    private LinkedHashSet<NPduInstance> m_txPduPool = new LinkedHashSet<NPduInstance>();
    
    private IFlexrayTpConnection m_connection;
    
    /**
     * Constructor.
     * 
     * @param connectionDir communication direction of transport protocol connection
     * @param connection transport protocol connection
     */
    public FrTpSduInstance(final CommunicationDirectionType connectionDir,
    		final IFlexrayTpConnection connection, final IPhysicalChannel chn,
    		final IPdu sdu, final SduInstance authSduInstance,
    		final INameMangler nm, final int numberOfPhysChnsOfConnsOfSdu)
    {
        // A channel count above one, e.g. 2, passes the mangled channel name to the base
        // constructor; a count of 1 or 0 passes an empty string.
        super(connectionDir, chn, sdu, (numberOfPhysChnsOfConnsOfSdu > 1
        		? nm.getMangledName(chn) : ""), authSduInstance, nm);
        m_connection = connection;
    }
    
    public boolean isReversedSdu() {
        return m_connection.getReversedTpSdu() == getPdu();
    }
    
    /**
     * The given nPdu is stored in one of the pools of the frTpSdu internally.
     * 
     * @param nPduInst to be added to internal pool
     */
    public void addNPduInstance(final NPduInstance nPduInst) {
        final IFlexrayTpPduPool rxPduPool = m_connection.getRxPduPool();
        final IFlexrayTpPduPool txPduPool = m_connection.getTxPduPool();
        
        // The receive pool is tested first, so an N-PDU listed in both pools lands only in
        // m_rxPduPool; a null pool is skipped, and an N-PDU found in neither pool is dropped
        // without notice.
        if (rxPduPool != null && rxPduPool.getNPdus().contains(nPduInst.getPdu())) {
            m_rxPduPool.add(nPduInst);
        } else if (txPduPool != null && txPduPool.getNPdus().contains(nPduInst.getPdu())) {
            m_txPduPool.add(nPduInst);
        }
    }
    
    /**
     * @return rx pool nPdu instances
     */
    public LinkedHashSet<NPduInstance> getRxPoolPduInstances() {
        // Returns a fresh copy, so callers cannot change the internal pool through it.
        return new LinkedHashSet<NPduInstance>(m_rxPduPool);
    }
    
    /**
     * @return tx pool nPdu instances
     */
    public LinkedHashSet<NPduInstance> getTxPoolPduInstances() {
        return new LinkedHashSet<NPduInstance>(m_txPduPool);
    }
    
    /**
     * @return true if the directions of the nPdu instances match the
     * directions of the pools they are stored in.
     */
    public boolean areNPduDirsConsistentWithPoolDirs() {
        final boolean isTxSdu = getDirection() == CommunicationDirectionType.OUT;
        final boolean isReversed = isReversedSdu();
        // Traced with base direction from super.getDirection: base OUT, not reversed gives isTxSdu
        // true, so noSwitchPDUs is true; base OUT, reversed gives isTxSdu false with isReversed
        // true, also true; base IN, not reversed gives false, so m_rxPduPool must then hold OUT
        // N-PDUs and m_txPduPool IN ones.
        final boolean noSwitchPDUs =
            (isTxSdu && !isReversed) || (!isTxSdu && isReversed);
        
        final LinkedHashSet<NPduInstance> localTxPduPool =
            noSwitchPDUs ? m_txPduPool : m_rxPduPool;
        final LinkedHashSet<NPduInstance> localRxPduPool =
            noSwitchPDUs ? m_rxPduPool : m_txPduPool;

        boolean areNPduDirsConsistentWithPoolDirs = true;

        if (!areNPduDirsConsistentWithRequiredPoolDir(localTxPduPool, CommunicationDirectionType.OUT)
        || !areNPduDirsConsistentWithRequiredPoolDir(localRxPduPool, CommunicationDirectionType.IN)) {
            areNPduDirsConsistentWithPoolDirs = false;
        }
        
        return areNPduDirsConsistentWithPoolDirs;
    }

    private boolean areNPduDirsConsistentWithRequiredPoolDir(
            final LinkedHashSet<NPduInstance> pduPool,
            final CommunicationDirectionType requiredPduDirOfPool)
    {
        boolean areNPduDirsConsistentWithRequiredPoolDir = true;
        // Stops at the first mismatch; an empty pool counts as consistent.
        for (NPduInstance nPduInst : pduPool) {
            if (nPduInst.getDirection() != requiredPduDirOfPool) {
                areNPduDirsConsistentWithRequiredPoolDir = false;
                break;
            }
        }

        return areNPduDirsConsistentWithRequiredPoolDir;
    }

    
    /**
     * @return communication direction of pdu instance
     */
    @Override
    public CommunicationDirectionType getDirection() {
        final CommunicationDirectionType commDirOfConnection = super.getDirection();
        return isReversedSdu() ? revertDir(commDirOfConnection) : commDirOfConnection;
    }
    
    private CommunicationDirectionType revertDir(final CommunicationDirectionType dir) {
        // Only IN maps to OUT; every other value, OUT included, maps to IN.
        return dir == CommunicationDirectionType.IN ? CommunicationDirectionType.OUT : CommunicationDirectionType.IN;
    }
    
    public IFlexrayTpConnection getFrTpConnection() {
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
