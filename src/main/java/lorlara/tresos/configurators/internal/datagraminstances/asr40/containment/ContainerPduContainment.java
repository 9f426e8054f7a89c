/*
 * Links one contained I-PDU's properties to the ContainerPduInstance that encloses it, and uses
 * that container for the name, direction and PDU. Receive containers that accept all contained
 * PDUs get the suffix "R". All other cases use the inherited rule: fan-out first, then frame
 * suffix, then direction letter.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.ContainerPduInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.RxAcceptContainedIPduEnum;

/**
 * This class represents the containment of a PDU within a container PDU.
 */
public class ContainerPduContainment extends AbstractPduContainment implements IContainerPduContainment
{
	/**
	 * Both fields are set once in the constructor and never reassigned. This one is returned as
	 * the abstract container type by getContainerPduInstance.
	 */
	private final ContainerPduInstance m_containerPduInst;
	
	private final IContainedIPduProps m_containedIpduProps;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param containerPduInst  The enclosing container PDU.
	 * @param containedIpduProps  The properties of the contained I-PDU. 
	 */
	public ContainerPduContainment(ContainerPduInstance containerPduInst, IContainedIPduProps containedIpduProps)
	{
		m_containerPduInst = containerPduInst;
		m_containedIpduProps = containedIpduProps;
	}
	
	@Override
	public AbstractContainerPduInstance getContainerPduInstance()
	{
		return m_containerPduInst;
	}
	
	@Override
	public IContainedIPduProps getContainedPduProps()
	{
		return m_containedIpduProps;
	}
	
	@Override
	public String getContainerInstanceName()
	{
		// The name comes from the enclosing container instance, called with the flag set to true.
		return m_containerPduInst.getInstanceName(true);
	}

	@Override
	public String getContainmentInstanceSuffix(boolean isTxFanOutPDU, INameMangler nm)
	{
		// This check runs before the inherited rule, so an accept-all receive container yields "R"
		// even when it is marked active for Tx fan-out.
		if (isAcceptAllContainedPduInstance())
		{
			return "R";
		}
		return super.getContainmentInstanceSuffix(isTxFanOutPDU, nm);
	}
	
	private boolean isAcceptAllContainedPduInstance()
	{
		boolean ret = false;
		// Only the IN direction is checked further; any other direction returns false without
		// looking at the PDU.
		if (getDirection() == CommunicationDirectionType.IN)
		{
			AbstractPduInstance containerPduInst = getContainerPduInstance();
			// The instanceof test also returns false when getPdu returns null, so the cast below
			// only runs on a real IContainerIPdu.
			if (containerPduInst != null && containerPduInst.getPdu() instanceof IContainerIPdu)
			{
				IContainerIPdu containerPdu = (IContainerIPdu)containerPduInst.getPdu();
				// Any setting other than ACCEPTALL, null included, leaves the result false.
				ret = RxAcceptContainedIPduEnum.ACCEPTALL == containerPdu.getRxAcceptContainedIPdu();
			}
		}
		return ret;
	}
}
