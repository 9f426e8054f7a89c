package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISegmentPosition;

import java.util.List;

/**
 * In case of multiplexing this class describes a dynamic or static part of a multiplexed PDU
 */
public class MultiplexedPduInstance extends AbstractPduInstance {
    private final long m_selectorFieldCode;
    private final boolean m_isInitialDynPart;
    private final List<ISegmentPosition> m_segments;

    /**
     * Create a PduInstance of a static part
     * @param staticPart the static part, an instance of {@link IISignalIPdu}
     * @param segments a list of segment positions, maybe null
     * @param nm the {@link INameMangler} of the current configuration
     */
    public MultiplexedPduInstance(IISignalIPdu staticPart, List<ISegmentPosition> segments, INameMangler nm) {
        super(staticPart, nm.getMangledName(staticPart), nm);
        m_selectorFieldCode = 0;
        m_isInitialDynPart = false;
        m_segments = segments;
    }

    /**
     * Create a PduInstance, representing the dynamic part and selector field code
     * @param dynPart the dynPart, an instance of {@link IISignalIPdu}
     * @param selectorFieldCode the corresponding selector field code
     * @param isInitialDynPart true, if this is the startup part for a multiplexed PDU
     * @param segments a list of segment positions, maybe null
     * @param nm the {@link INameMangler} of the current configuration
     */
    public MultiplexedPduInstance(IISignalIPdu dynPart, long selectorFieldCode, boolean isInitialDynPart, List<ISegmentPosition> segments, INameMangler nm) {
        super(dynPart, nm.getMangledName(dynPart), nm);
        m_selectorFieldCode = selectorFieldCode;
        m_isInitialDynPart = isInitialDynPart;
        m_segments = segments;
    }

    /**
     * To get the specified selectorField code. Only makes sense in case of a dynamic part.
     * @return a long, the selectorFieldCode in case of a dynamic part, or 0
     */
    public long getSelectorFieldCode() {
        return m_selectorFieldCode;
    }

    /**
     * To get the segments. Use it only in case of static and dynamic parts.
     * @return the list of segment positions, maybe null
     */
    public List<ISegmentPosition> getSegments() {
        return m_segments;
    }

    /**
     * Only makes sense in case of a dynamic part
     * @return true, if this is the startup part for a multiplexed PDU
     */
    public boolean isInitialDynPart() {
        return m_isInitialDynPart;
    }
}
