package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

/**
 * This class represents some kind of containment inside a frame. This can either be a Pdu, Socket or a ContainerPdu.
 * Structural data is stored here (such as signs in frame trigger configuration), contents of a PDU in the EcuExtract 
 * are not represented here.
 */
public abstract class AbstractContainment
{

	/**
	 * Returns the frame instance that this containment resides in.
	 * @return  The frame instance.
	 */
	public abstract AbstractFrameInstance getFrameInstance();
	
	/**
	 * Returns the PduToFrameMapping instance that this containment resides in.
	 * @return  The PduToFrameMapping instance.
	 */
	public abstract IPduToFrameMapping getPduToFrameMapping();
	
	/**
	 * Returns the direction of this containment.
	 * @return  The direction.
	 */
	public abstract CommunicationDirectionType getDirection();
	
	/**
	 * Sets the "active for transmit fan-out" flag.
	 * 
	 * @param isTxFanOut
	 *            New value of the "active for transmit fan-out" flag.
	 */
	public abstract void setActiveForTxFanOut(boolean isTxFanOut);
	
	/**
	 * Returns the socket instance.
	 * @return  The socket.
	 */
	public abstract EthernetSocketInstance getSocketInstance();
	
	/**
	 * Returns the physical channel of this containment.
	 * @return  The physical channel.
	 */
	public abstract IPhysicalChannel getPhysicalChannel();
	
	/**
	 * Returns the communication cluster of this containment. The cluster contains more globally scoped information
	 * about the containment (e.g. clusters have a list of frame triggerings that are bound to it).
	 * @return  The communication cluster.
	 */
	public abstract ICommunicationCluster getCommunicationCluster();
	
	/**
	 * Returns the PDU instance's suffix.
	 * @param isTxFanOutPDU  True if this containment is used in spite of the fact that CAN FanOut is active.
	 * @param nm  The name mangler.
	 * @return  The HRC suffix for this PDU.
	 */
	public abstract String getContainmentInstanceSuffix(boolean isTxFanOutPDU, INameMangler nm);

	/**
	 * Returns a descriptive string that can be used for naming the given PDU instance.
	 */
	public abstract String getContainerInstanceName();
}
