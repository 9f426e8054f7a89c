/*
 * Supplies containment details for a PDU that sits inside another PDU instance rather than
 * directly in a frame. Frame, direction, socket, physical channel and the Tx fan-out flag all come
 * from the container instance that subclasses return from getContainerPduInstance, and the cluster
 * is looked up from that channel. The suffix method picks "T" for a fan-out container, otherwise
 * the frame's suffix, otherwise a letter for the direction.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

public abstract class AbstractPduContainment extends AbstractContainment
{

	@Override
	public AbstractFrameInstance getFrameInstance()
	{
		return getContainerPduInstance().getFrameInstance();
	}
	
	@Override
	public IPduToFrameMapping getPduToFrameMapping()
	{
		// No PDU-to-frame mapping is returned for this kind of containment, so callers receive
		// null.
		return null;
	}
	
	@Override
	public CommunicationDirectionType getDirection()
	{
		return getContainerPduInstance().getDirection();
	}
	
	@Override
	public void setActiveForTxFanOut(boolean isTxFanOut)
	{
		// Sets the flag on the shared container instance, so getContainmentInstanceSuffix reads it
		// back from there.
		getContainerPduInstance().setActiveForTxFanout(isTxFanOut);
	}
	
	/**
	 * Most getters here dereference this result without a null check, so it must be non-null
	 * before they are called.
	 */
	public abstract AbstractPduInstance getContainerPduInstance();
	
	@Override
	public EthernetSocketInstance getSocketInstance()
	{
		return getContainerPduInstance().getSocketInstance();
	}
	
	@Override
	public IPhysicalChannel getPhysicalChannel()
	{
		return getContainerPduInstance().getPhysicalChannel();
	}
	
	@Override
	public ICommunicationCluster getCommunicationCluster()
	{
		// The cluster is found from the container's channel, so it follows whatever
		// getPhysicalChannel returns.
		return SystemModelAdaptor.getClusterOfPhysicalChannel(getPhysicalChannel());
	}

	/**
	 * Logic to derive the Hrc Suffix from interim data classes.
	 */
	@Override
	public String getContainmentInstanceSuffix(boolean isTxFanOutPDU, INameMangler nm)
	{
		String ret;

		AbstractPduInstance containerPduInst = getContainerPduInstance();
		// A container active for Tx fan-out always yields "T", whatever its direction or frame.
		if (containerPduInst != null && containerPduInst.isActiveForTxFanout())
		{
			ret = "T";
		}
		else
		{
			AbstractFrameInstance fi = getFrameInstance();
			String dirSuffix = getDirection() == CommunicationDirectionType.IN ? "R" : "T";
			// The frame suffix wins when a frame exists; for example, direction IN with no frame
			// gives "R", and OUT with no frame gives "T".
			ret = (fi != null) ? fi.getInstanceSuffix() : dirSuffix;
		}
		return ret;
	}
}
