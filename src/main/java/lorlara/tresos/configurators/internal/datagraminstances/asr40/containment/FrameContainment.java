package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

/**
 * This class represents the containment of an I-PDU referenced from a frame by a PDU-to-frame mapping.
 */
public class FrameContainment extends AbstractContainment 
{
	private final AbstractFrameInstance m_frameInst;
	private final IPduToFrameMapping m_pduToFrameMapping;	
	
	/**
	 * Creates a new instance.
	 * 
	 * @param frameInst  The frame.
	 * @param pduToFrameMapping  The mapping of the I-PDU contained inside the frame instance.
	 */
	public FrameContainment(AbstractFrameInstance frameInst, IPduToFrameMapping pduToFrameMapping)
	{
		m_frameInst = frameInst;
		m_pduToFrameMapping = pduToFrameMapping;		
	}

	@Override
	public AbstractFrameInstance getFrameInstance()
	{		
		return m_frameInst;
	}

	@Override
	public IPduToFrameMapping getPduToFrameMapping()
	{
		return m_pduToFrameMapping;
	}

	@Override
	public CommunicationDirectionType getDirection()
	{
		return m_frameInst.getDirection();
	}

	@Override
	public void setActiveForTxFanOut(boolean isTxFanOut)
	{
		m_frameInst.setActiveForTxFanout(isTxFanOut);
	}

	@Override
	public EthernetSocketInstance getSocketInstance()
	{
		return null;
	}

	@Override
	public IPhysicalChannel getPhysicalChannel()
	{
		if (m_frameInst == null)
		{
			throw new IllegalArgumentException("Could not retrieve CommunicationCluster for PDU Instance");
		}
		// Only the frame triggering of the frame instance is used to determine the channel
		return m_frameInst.getFrameTriggering().getPhysicalChannel();
	}

	@Override
	public ICommunicationCluster getCommunicationCluster()
	{
		return SystemModelAdaptor.getClusterOfPhysicalChannel(getPhysicalChannel());
	}
	
	/**
	 * Logic to derive the Hrc Suffix from interim data classes.
	 */
	@Override
	public String getContainmentInstanceSuffix(boolean isTxFanOutPDU, INameMangler nm)
	{
		String ret = null;
		if (m_frameInst instanceof FlexrayFrameInstance)
		{
			ret = getInstanceSuffixForPduInFlexRayFrameInstance((FlexrayFrameInstance)m_frameInst);
		}
		else
		{
			ret = m_frameInst.getInstanceSuffix();
		}
		return ret;
	}
	
	private String getInstanceSuffixForPduInFlexRayFrameInstance(FlexrayFrameInstance ffi)
	{
		/* Data-specified PDUs (N-PDUs) get the suffix of the frame triggering,
		 * all others get the suffix of the reduced frame instance. */
		boolean isPduDataSpecified = m_pduToFrameMapping.getPdu() instanceof INPdu;
		return isPduDataSpecified ? ffi.getFrameTriggeringSuffix() : ffi.getReducedSuffix();
	}

	@Override
	public String getContainerInstanceName()
	{
		return "";
	}
}
