package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractPduContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * {@link AbstractPduInstance} represents instances of all types of PDUs (I-PDUs,
 * N-PDus and SocketConnectionIpduIdentifiers).
 */
public abstract class AbstractPduInstance extends AbstractDatagramInstance {

    private final IPdu m_pdu;

    /**
     * Describes where the PDU instance is contained.
     */
    private AbstractContainment m_containment;

    /**
     * Suffix of this instance for resolving short name clashes (empty if
     * this instance has no name clash).
     */
    private String m_nameCollisionResolvingSuffix = "";

    /**
     * Creates a new {@link AbstractPduInstance} for the given {@link IPdu}
     * and containment information.
     *
     * @param containment describes the containment of the PDU instance
     * @param pdu PDU to retrieve instances of
     * @param mangledName name of this instance (without suffix)
     * @param nm name mangler
     * 
     * @throws java.lang.IllegalArgumentException if {@code mangledName} is null
     */
    protected AbstractPduInstance(AbstractContainment containment, IPdu pdu, String mangledName, INameMangler nm) {

        super(mangledName, nm);

        m_containment = containment;
        m_pdu = pdu;
    }

    /**
     * Creates a new {@link AbstractPduInstance} for the given {@link IPdu}
     * (without containment).
     * 
     * @param pdu PDU to retrieve instances of
     * @param mangledName name of this instance (without suffix)
     * @param nm name mangler
     */
    protected AbstractPduInstance(IPdu pdu, String mangledName, INameMangler nm) {
        this(null, pdu, mangledName, nm);
    }

    /**
     * @return this instance's PDU
     */
    public IPdu getPdu() {
        return m_pdu;
    }

    /**
     * Returns the frame instance in which this PDU instance is specified.
     * 
     * @return instance of the frame in which the PDU is specified, or null
     *         if no instance exists
     */
    public AbstractFrameInstance getFrameInstance() {
        return m_containment.getFrameInstance();
    }

    /**
     * @return PDU-to-frame mapping for this PDU instance, or {@code null}
     *         if not applicable (for Ethernet PDUs)
     */
    public IPduToFrameMapping getPduToFrameMapping() {
        return m_containment.getPduToFrameMapping();
    }

    /**
     * Returns the direction of this PDU instance, which is also the
     * direction its associated PDU.
     * 
     * <p>Note: The direction of a socket connection IPdu identifier is
     * equivalent to its parent Pdu and thus also returned by this operation.
     * </p>
     * 
     */
    public CommunicationDirectionType getDirection() {
        return m_containment.getDirection();
    }

    /**
     * Sets or removes the TxFanOut flag of this PDU instance.
     * 
     * @param activeForTxFanout if true, sets the TxFanOut flag, otherwise
     *                          removes it
     */
    @Override
    public void setActiveForTxFanout(boolean activeForTxFanout) {

        super.setActiveForTxFanout(activeForTxFanout);
        m_containment.setActiveForTxFanOut(activeForTxFanout);
    }

    /**
     * Returns the socket instance of this PDU instance.
     * 
     * @return the socket instance of this PDU instance, or {@code null}
     *         if not applicable (for non-socket PDU instances)
     */
    public EthernetSocketInstance getSocketInstance() {
        return m_containment.getSocketInstance();
    }

    /**
     * Returns the physical channel of this PDU instance.
     * 
     * @return the physical channel associated with this PDU instance
     * 
     * @throws IllegalArgumentException if the physical channel could not be
     *                                  retrieved
     */
    public IPhysicalChannel getPhysicalChannel() {

        IPhysicalChannel ret = m_containment.getPhysicalChannel();
        if (ret == null) {
            throw new IllegalArgumentException(
                    "Could not retrieve CommunicationCluster for " +
                            "PduInstance of Pdu " + getPdu().getShortName());
        }

        return ret;
    }

    /**
     * Returns the communication cluster of the physical channel over which
     * this PDU instance is transmitted.
     * 
     * @return the communication cluster over which the PDU instance is
     *         transmitted, or {@code null} if it could not be retrieved
     */
    public ICommunicationCluster getCommunicationCluster() {
        return m_containment.getCommunicationCluster();
    }

    /**
     * @return containment information of this PDU instance
     */
    public AbstractContainment getContainment() {
        return m_containment;
    }

    /**
     * Sets the containment information of this instance (used by
     * ContainerPduInstance to set containment information).
     * 
     * @param containment new containment
     */
    protected void setContainment(AbstractContainment containment) {
        m_containment = containment;
    }

    /**
     * Defines the suffix for a name clash of this PDU instance (if any) to
     * be returned by getInstanceSuffix().
     * 
     * @param nameClashResolvingSuffix suffix to rename this PDU instance
     *                                 (including "_")
     */
    public void setResolveNameClashSuffix(String nameClashResolvingSuffix) {
        m_nameCollisionResolvingSuffix = nameClashResolvingSuffix;
    }

    /**
     * Returns the suffix used for resolving name clashes (if any).
     * 
     * @return name clash-resolving suffix (including "_") or the empty string
     *         if no clash exists
     */
    protected String getResolveNameCollisionSuffix() {
        return m_nameCollisionResolvingSuffix;
    }

    /**
     * @return true if this instance is contained in a container PDU
     * @see #getContainerPduInstance()
     */
    public boolean isContainedPduInstance() {
        return m_containment instanceof AbstractPduContainment;
    }

    /**
     * @return the container of this PDU instance, if any, or {@code null}
     *         if this instance is not contained in a container
     */
    public AbstractPduInstance getContainerPduInstance() {

        AbstractPduInstance ret = null;

        if (m_containment instanceof AbstractPduContainment) {
            ret = ((AbstractPduContainment) m_containment)
                    .getContainerPduInstance();
        }

        return ret;
    }

    /**
     * Returns direct children of this {@link AbstractPduInstance}, if any.
     * 
     * @return a list of direct children (empty by default if none exist)
     */
    public Collection<AbstractPduInstance> getDirectChildPduInstances() {
        return Collections.emptyList();
    }

    /**
     * Returns all children (including children of children) of this
     * {@link AbstractPduInstance}, if any.
     * 
     * @return a collection of all children (empty if none exist)
     */
    public Collection<AbstractPduInstance> getAllChildPduInstances() {

        Collection<AbstractPduInstance> ret = Collections.emptyList();
        Collection<AbstractPduInstance> directChildren =
                getDirectChildPduInstances();
        if (!directChildren.isEmpty()) {

            ret = new LinkedList<AbstractPduInstance>(directChildren);
            for (AbstractPduInstance directChild : directChildren) {
                ret.addAll(directChild.getAllChildPduInstances());
            }
        }

        return ret;
    }

    @Override
    public String getInstanceSuffix() {

        String ret = getContainment().getContainmentInstanceSuffix(
                isActiveForTxFanout(), m_nm);

        return ret + getResolveNameCollisionSuffix();
    }

}
