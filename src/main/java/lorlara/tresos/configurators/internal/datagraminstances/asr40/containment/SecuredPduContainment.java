/*
 * Ties a PDU to the secured PDU instance that encloses it, reporting that instance as its
 * container and taking its naming from it. The suffix comes from the secured instance's own
 * containment when that is a container PDU containment, and from the inherited logic otherwise.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;

/**
 * This class represents the containment of a PDU within a secured PDU instance.
 */
public class SecuredPduContainment<T extends AbstractPduInstance> extends AbstractPduContainment
{
		
	private final T m_securedPduInst;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param securedPduInst  The secured PDU instance.
	 */
	public SecuredPduContainment(T securedPduInst)
	{
		m_securedPduInst = securedPduInst;
	}

	@Override
	public AbstractPduInstance getContainerPduInstance()
	{
		return m_securedPduInst;
	}

	@Override
	public String getContainerInstanceName()
	{
		return m_securedPduInst.getInstanceName(true);
	}
	
	@Override
	public String getContainmentInstanceSuffix(boolean isTxFanOutPDU, INameMangler nm)
	{
		final AbstractContainment parentContainment = m_securedPduInst.getContainment();
		String ret;
		// When the secured PDU sits inside a container PDU, the suffix comes from that outer
		// containment. A null or any other containment fails instanceof and falls back to the
		// inherited rule.
		if (parentContainment instanceof ContainerPduContainment)
		{
			ret = parentContainment.getContainmentInstanceSuffix(isTxFanOutPDU, nm);
		}
		else
		{
			ret = super.getContainmentInstanceSuffix(isTxFanOutPDU, nm);
		}
		return ret;
	}
}
