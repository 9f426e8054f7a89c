package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.NetworkTargetAddressType;

/**
 * {@link CanTpSduInstance} represents instances of TP SDUs of a
 * {@link ICanTpConnection}.
 */
public class CanTpSduInstance extends CanLinTpSduInstance {

    private final ICanTpConnection m_connection;

    /**
     * Creates a new {@link CanTpSduInstance} for the given {@link IPdu},
     * {@link ICanTpConnection} and {@link IPhysicalChannel}.
     * 
     * @param connection TP connection of the CAN SDU
     * @param connectionDir direction of the TP connection
     * @param chn    physical channel of the CAN SDU
     * @param sdu    TP SDU to retrieve instances for
     * @param numberOfPhysChnsOfConnsOfSdu the number of physical channels of all
     *         the TP connections from/to the SDU
     * @param authSduInstance the authentic SDU instance for which this instance
     *         is just a copy (due to multiple physical channels of the
     *         ECU), or null for authentic instances
     * @param nm name mangler
     */
    public CanTpSduInstance(ICanTpConnection connection, CommunicationDirectionType connectionDir,
            IPhysicalChannel chn, IPdu sdu, int numberOfPhysChnsOfConnsOfSdu,
            SduInstance authSduInstance, INameMangler nm) {

        super(connectionDir, chn, sdu, numberOfPhysChnsOfConnsOfSdu, authSduInstance, nm);

        m_connection = connection;
    }

    /**
     * @return the Rx N-PDU of this SDU instance's TP connection
     */
    public INPdu getRxNPdu() {
        return getNPduForDir(CommunicationDirectionType.IN, m_connection.getDataPdu(), m_connection.getFlowControlPdu());
    }

    /**
     * @return the Tx N-PDU of this SDU instance
     */
    public INPdu getTxNPdu() {
        return getNPduForDir(CommunicationDirectionType.OUT, m_connection.getDataPdu(), 
                m_connection.getFlowControlPdu());
    }

    /**
     * Sets the {@link #m_dataNPduInstance} or {@link #m_fcNPduInstance} field
     * depending on the PDU of {@code nPduInst}; does nothing if the PDU is
     * neither the data nor the FlowControl N-PDU of the connection.
     */
    public void setNPduInstance(CanTpNPduInstance nPduInst) {
        if (m_connection.getDataPdu() == nPduInst.getPdu()) {
            m_dataNPduInstance = nPduInst;
        } else if (m_connection.getFlowControlPdu() == nPduInst.getPdu()) {
            m_fcNPduInstance = nPduInst;
        }
    }

    /**
     * @return the CAN TP connection for this SDU instance
     */
    public ICanTpConnection getCanTpConnection() {
        return m_connection;
    }

    @Override
    public ITpConnection getTpConnection() {
        return getCanTpConnection();
    }

    // multicast if the multicast property is set or the target address type is functional
    @Override
    public boolean isMulticast() {
        return m_connection.isMulticastValid() || hasFunctionalTaType();
    }

    private boolean hasFunctionalTaType() {
        return m_connection.isTaTypeValid() ? NetworkTargetAddressType.FUNCTIONAL.equals(m_connection.getTaType()) : false;
    }

}
