/*
 * Resolves the Com configuration path of the signal that reports a LIN error response. The
 * constructor collects the Com PDU instances for the collector's ECU and system and builds
 * container names for their signals. It keeps only the signal instances whose PDU is sent on a LIN
 * physical channel. A lookup first matches the error response's signal triggering. If that fails,
 * it tries a little-endian signal at the response error position in the response's frame. The
 * matched signal's container name is then appended to the Com module's configuration path.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinErrorResponse;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 
 *         helper to return reference to com signal for lin response error signal
 */
public class LinResponseErrSignalPathRetriever
{

	/**
	 * @param dic
	 *            the instance collector
	 * @param addInstanceSuffix
	 *            true, if suffix to be added for container and signal names
	 * @param containsLdComModule
	 *            true, if the LdCom module is present
	 * @param options
	 *            options used to build the configuration path
	 * @param nm
	 *            the name mangler
	 */
	public LinResponseErrSignalPathRetriever(DatagramInstanceCollector dic, boolean addInstanceSuffix, boolean containsLdComModule, Map<String, String> options, INameMangler nm)
	{
		IEcuInstance ecu = dic.getEcu();
		ISystem sys = dic.getSystem();
		// Maps each Com PDU instance to its signal instances, in insertion order; it is passed a
		// fresh OK status object.
		LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comSigPduInsts = ComInfoCollector
				.getComPduInstances(new ComDataTypeHelper.SwDataDefPropsHelper(sys), ComInfoCollector.getSignalPortMap(ecu, sys), ecu, sys, new PncHelper(sys, ecu),
						containsLdComModule, dic, APIOperationStatus.getOkStatus());
		this.comSignalCtrNames = ComSignalContainerNames.create(addInstanceSuffix, comSigPduInsts, dic.getPduRUpperLayerTxFanoutInfo(), nm);
		// Must run after comSignalCtrNames is assigned, because the LIN filter reads its signal
		// instances.
		this.txLinComSignalInstances = getSentLinSignalTriggerings(comSignalCtrNames.getAllSignalInstances());
		this.options = options;
	}

	private final ComSignalContainerNames comSignalCtrNames;
	private final Set<SignalInstance> txLinComSignalInstances;
	private final Map<String, String> options;
	/**
	 * @param comSigInsts
	 *            the com signal instances
	 * @return the signal instances sent on a LIN channel
	 */
	private Set<SignalInstance> getSentLinSignalTriggerings(Set<SignalInstance> comSigInsts)
	{
		// Keeps only outgoing (OUT) PDUs on LIN channels. The LinkedHashSet preserves the input
		// order, so the later findFirst lookups return the earliest match in that order.
		return comSigInsts.stream().filter(si -> (si.getPduInstance().getPhysicalChannel() instanceof ILinPhysicalChannel))
				.filter(si -> (si.getPduInstance().getDirection() == CommunicationDirectionType.OUT)).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	

	/**
	 * get the reference to the com signal for the LinResponseErrorSignal
	 * 
	 * @param errResp
	 *            the error response
	 * @return reference
	 */
	public Optional<String> getComSignalReferenceForErrorResponseSignal(ILinErrorResponse errResp)
	{
		Optional<SignalInstance> si = getResponseErrorSignal(errResp).flatMap(st -> getSignalInstanceBySignalTriggering(st));
		// The fallback is taken only when the signal-triggering lookup found nothing and both the
		// frame triggering and the error position are valid; otherwise the result stays empty.
		if (!si.isPresent() && errResp.isFrameTriggeringValid() && errResp.isResponseErrorPositionValid())
		{
			
			si = getSignalInstanceByFrameTriggeringAndLittleEndianOffset(errResp.getFrameTriggering(), errResp.getResponseErrorPosition());
		}
		// If the container name is null, getComSignalReference returns null and Optional.map
		// yields an empty result.
		return si.map(s -> getComSignalReference(comSignalCtrNames.getContainerName(s)));
	}

	private Optional<IISignalTriggering> getResponseErrorSignal(ILinErrorResponse errResp)
	{
		// Returns empty when the "ResponseError" attribute cannot be obtained from the error
		// response.
		return new ParameterRetrieverAR44<IISignalTriggering>().getAttribute(errResp, "ResponseError");
	}

	

	private Optional<SignalInstance> getSignalInstanceBySignalTriggering(IISignalTriggering st)
	{
		// Compares the signal and the channel by reference identity (==), not by equals, so only
		// the same model objects match.
		return txLinComSignalInstances.stream().filter(si -> (si.getISignalToIPdumapping().getISignal() == st.getISignal()))
				.filter(si -> (si.getPduInstance().getPhysicalChannel() == st.getPhysicalChannel())).findFirst();
	}

	private Optional<SignalInstance> getSignalInstanceByFrameTriggeringAndLittleEndianOffset(IFrameTriggering ft, long offset)
	{
		// Accepts only MOSTSIGNIFICANTBYTELAST mappings whose start position is valid and equals
		// the offset exactly. For example, an offset of 16 matches a start position of 16 but not
		// 15. The PDU must also be on the frame triggering's channel and use that same frame
		// triggering.
		return txLinComSignalInstances.stream().filter(si -> (si.getISignalToIPdumapping().getPackingByteOrder() == ByteOrderEnum.MOSTSIGNIFICANTBYTELAST))
				.filter(si -> (si.getISignalToIPdumapping().isStartPositionValid() && si.getISignalToIPdumapping().getStartPosition() == offset))
				.filter(si -> (si.getPduInstance().getPhysicalChannel() == ft.getPhysicalChannel()))
				.filter(si -> (si.getPduInstance().getFrameInstance().getFrameTriggering() == ft)).findFirst();
	}

	private String getComSignalReference(String signalName)
	{
		String ret = null;
		if (signalName != null)
		{
			// For example, if the "Com" configuration path is P and the signal name is S, the
			// result is "P/ComConfig/S".
			StringBuilder configPathComSignal = new StringBuilder(RefHelper.getConfigPath("Com", options));
			ret = configPathComSignal.append("/ComConfig/").append(signalName).toString();
		}
		// Stays null when signalName is null.
		return ret;
	}
}
