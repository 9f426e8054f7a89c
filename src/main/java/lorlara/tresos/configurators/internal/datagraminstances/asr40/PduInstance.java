package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SecuredPduContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Adds the ability to manage the authenticated PDU instance to the AbstractPduInstance.
 */
public class PduInstance extends AbstractPduInstance {
    private final AbstractPduInstance m_authPduInstance;
    private final boolean m_isPayloadPduInstanceOfCryptoPduInstance;

    /**
     * Constructor.
     *
     * @param containment
     *          the containment of this PDU Instance
     * @param authPduInstance
     *          a wrapper of the authenticated pdu or null
     * @param isPayloadPduInstanceOfCryptoPduInstance
     *          whether this instance represents the payload pdu of a secure pdu that is also wrapped in crypto pduinstances.
     *          For a normal pdu, also set this to false.
     * @param pdu
     *          the pdu that this instance wraps
     * @param mangledName
     *          the automatically generated name of this instance (pdu is created with name mangler anyway, but some pdu types needs additional name glue)
     * @param nm
     *          the name mangler that is used to determine the name of this instance
     */
    public PduInstance(AbstractContainment containment, AbstractPduInstance authPduInstance, boolean isPayloadPduInstanceOfCryptoPduInstance, IPdu pdu,
            String mangledName, INameMangler nm) {
        super(containment, pdu, mangledName, nm);
        m_authPduInstance = authPduInstance;
        m_isPayloadPduInstanceOfCryptoPduInstance = isPayloadPduInstanceOfCryptoPduInstance;
        if (m_isPayloadPduInstanceOfCryptoPduInstance) {
            setResolveNameClashSuffix("_cryptoPl");
        }

        if (authPduInstance != null) {
            authPduInstance.setContainment(new SecuredPduContainment<>(this));
        }
    }

    /**
     * Simplified constructor that does not consider authentication.
     *
     * @param containment
     *          the containment of this PDU Instance
     * @param pdu
     *          the pdu that this instance wraps
     * @param mangledName
     *          the automatically generated name of this instance (pdu is created with name mangler anyway, but some pdu types needs additional name glue)
     * @param nm
     *          the name mangler that is used to determine the name of this instance
     */
    public PduInstance(AbstractContainment containment, IPdu pdu, String mangledName, INameMangler nm) {
        this(containment, null, false, pdu, mangledName, nm);
    }

    /**
     * @return the AbstractPduInstance of this PduInstance sent in authenticated form or null
     */
    public AbstractPduInstance getAuthenticatedPduInstance() {
        return m_authPduInstance;
    }

    /**
     * @return whether this instance represents the payload pdu of a secure pdu that is also wrapped in crypto pduinstances.
     */
    public boolean isPayloadPduInstanceOfCryptoPduInstance() {
        return m_isPayloadPduInstanceOfCryptoPduInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AbstractPduInstance> getDirectChildPduInstances() {
        Collection<AbstractPduInstance> ret = Collections.emptyList();
        final AbstractPduInstance authPduInst = getAuthenticatedPduInstance();
        if (authPduInst != null) {
            ret = Arrays.asList(authPduInst);
        }
        return ret;
    }
}
