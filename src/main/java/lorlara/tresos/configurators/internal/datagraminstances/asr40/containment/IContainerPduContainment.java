package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;

public interface IContainerPduContainment
{
	/**
	 * Returns the contained PDU props. 
	 * 
	 * @return The {@link IContainedIPduProps}.
	 */
	IContainedIPduProps getContainedPduProps();
}
