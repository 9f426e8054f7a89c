package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;

import java.util.Optional;

public class J1939TpSduInstance extends TpSduInstance {
    private final IJ1939TpConnection m_connection;
    private final IJ1939TpPg m_pg;
    private Optional<J1939TpSduInstance> m_otherSubTypeInst;
    private Optional<J1939Helper.ComReqPduLayer> m_requestablePduLayer;
    
    /**
     * Constructor.
     * @param connectionDir communication direction of transport protocol connection
     * @param connection transport protocol connection
     * @param pg parameter group
     * @param sdu transport protocol sdu
     */
    public J1939TpSduInstance(final CommunicationDirectionType connectionDir,
        final IJ1939TpConnection connection, final IJ1939TpPg pg,
        final IPhysicalChannel chn, final IPdu sdu,
        final INameMangler nm, final int numberOfPhysChnsOfConnsOfSdu)
    {
        super(connectionDir, chn, sdu, (numberOfPhysChnsOfConnsOfSdu > 1
        		? nm.getMangledName(chn) : ""), null, nm);
        m_connection = connection;
        m_pg = pg;
        m_otherSubTypeInst = Optional.empty();
        m_requestablePduLayer = Optional.empty();
    }
    
    /**
     * Constructor for the upper layer instance, paired with the given
     * instance which becomes the lower layer instance.
     * @param connectionDir communication direction of transport protocol connection
     * @param connection transport protocol connection
     * @param pg parameter group
     * @param sdu transport protocol sdu
     * @param otherSubTypeInstance instance of the lower layer
     */
    public J1939TpSduInstance(final CommunicationDirectionType connectionDir,
        final IJ1939TpConnection connection, final IJ1939TpPg pg,
        final IPhysicalChannel chn, final IPdu sdu,
        final J1939TpSduInstance otherSubTypeInstance,
        final INameMangler nm, final int numberOfPhysChnsOfConnsOfSdu)
    {
        this(connectionDir, connection, pg, chn, sdu, nm,
        	numberOfPhysChnsOfConnsOfSdu);
        
        m_otherSubTypeInst = Optional.of(otherSubTypeInstance);
        m_requestablePduLayer = Optional.of(J1939Helper.ComReqPduLayer.UPPER_LAYER);
        setResolveNameClashSuffix(""); 
        
        otherSubTypeInstance.m_otherSubTypeInst = Optional.of(this);
        otherSubTypeInstance.m_requestablePduLayer =
        	Optional.of(J1939Helper.ComReqPduLayer.LOWER_LAYER);
        otherSubTypeInstance.setResolveNameClashSuffix(
            "_" + J1939Helper.ComReqPduLayer.LOWER_LAYER.getInstSuffix()); 
    }
    
    public IJ1939TpPg getPg() {
        return m_pg;
    }
    
    @Override
    public ITpConnection getTpConnection() {
        return m_connection;
    }
    
    /**
     * Links this instance and the given one as instances of the other layer.
     * @param other
     */
    public void setOtherLayerSduInstance(final J1939TpSduInstance other) {
        m_otherSubTypeInst = Optional.of(other);
        other.m_otherSubTypeInst = Optional.of(this);
    }
    
    public Optional<J1939TpSduInstance> getOtherLayerInstance() {
        return m_otherSubTypeInst;
    }
    
    public Optional<J1939Helper.ComReqPduLayer> getComRequestableSduLayer() {
        return m_requestablePduLayer;
    }
}
