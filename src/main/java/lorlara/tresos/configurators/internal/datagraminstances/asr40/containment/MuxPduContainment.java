package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexPduInstance;

/**
 * This class represents the containment of I-PDUs within a multiplex container.
 */
public class MuxPduContainment extends AbstractPduContainment 
{
	private final MultiplexPduInstance m_muxPduInst;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param containerPduInst  The enclosing multiplex container.
	 */
	public MuxPduContainment(MultiplexPduInstance containerPduInst)
	{
		m_muxPduInst = containerPduInst;
	}
	
	@Override
	public AbstractContainerPduInstance getContainerPduInstance()
	{
		return m_muxPduInst;
	}

	@Override
	public String getContainerInstanceName()
	{
		return m_muxPduInst.getInstanceName(true);
	}
}
