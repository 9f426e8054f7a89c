/*
 * Builds the LinTp configuration for one ECU from the system model: one LinTpGlobalConfig
 * container holding a receive N-SDU list, a transmit N-SDU list and a channel config list.
 * doTransform walks the ECU's LIN TP connections and resolves each to an SDU instance. For each
 * SDU it creates or reuses the container for the connection's LIN channel, then writes the SDU
 * with its references, NAD and timeouts. The loop fills two maps, SDU to connections and channel
 * to connections, which the consistency check reads once the loop ends. Global timing values come
 * from the first LIN TP node and are then checked against all nodes.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinTpSduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.LinTpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer2;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LinTpTransformer extends AbstractV2ComTransformer {

	public LinTpTransformer() {
		super("LinTp");
	}
	
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules, Map<String, String> options,
			DCtxt dataContext, INameMangler nameMangler) throws APIException {
		
		// Passed on to getInstanceName, so it decides the name of every N-SDU container written
		// below.
		boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();
		
		//create global config list
		DCtxt globalConfigLst = dataContext.ctr.nsAddCtrLst("LinTpGlobalConfig");
		// Only this one IDENTIFIABLE container is created; the N-SDU and channel lists are all
		// added beneath it.
		DCtxt globalConfigCtr = globalConfigLst.ctr.nsAddCtr(
				"IDENTIFIABLE", "LinTpGlobalConfig");
		
		DCtxt rxNSduList = globalConfigCtr.ctr.nsAddCtrLst("LinTpRxNSdu");
		DCtxt txNSduList = globalConfigCtr.ctr.nsAddCtrLst("LinTpTxNSdu");
		
		DCtxt channelConfigList = globalConfigCtr.ctr.nsAddCtrLst("LinTpChannelConfig");		
		
		// LinkedHashSet keeps the collector's order, so exported containers appear in the order
		// the connections were collected.
		LinkedHashSet<ILinTpConnection> linTpConnections = 
			TpInfoCollector.getLinTpConnectionsOfEcuInstance(ecuInstance, systemModel); 
		LinkedHashSet<ILinTpNode> linTpNodes = 
			TpInfoCollector.getLinTpNodesOfEcuInstance(ecuInstance, systemModel); 
		
		// The collector shares m_status, so problems it finds while resolving SDUs are reported
		// with this transformer's own.
		DatagramInstanceCollector dic = new DatagramInstanceCollector(
				ecuInstance, systemModel, nameMangler, m_status);
		
		//export SDUs
		SmartMap2List<LinTpSduInstance, ILinTpConnection> processedSdus2Connections = new SmartMap2List<LinTpSduInstance, ILinTpConnection>();
		// Maps each physical channel to its container so that a channel shared by several
		// connections gets exactly one LinTpChannelConfig entry.
		LinkedHashMap<IPhysicalChannel, DCtxt> chns2chnCfgDCtxts = new LinkedHashMap<IPhysicalChannel, DCtxt>();
		SmartMap2List<IPhysicalChannel, ILinTpConnection> chns2Connections = 
			new SmartMap2List<IPhysicalChannel, ILinTpConnection>();
		
		for (ILinTpConnection linTpConnection : linTpConnections) {
			
			LinTpSduInstance sduInst = dic.getSduInstanceOfConnection(linTpConnection);
			//check that an SduInstance to the connection was found and the
			//SDU was not processed yet (the same SDU is exported only once)
			if ((sduInst != null) && !processedSdus2Connections.containsKey(sduInst)) {
				// Only direction IN goes to the Rx list; every other direction value is exported
				// as Tx.
				DCtxt nSduList = (sduInst.getDirection() == CommunicationDirectionType.IN) ? rxNSduList : txNSduList;
				// The channel container must exist before exportSdu, because the SDU's
				// TpChannelRef points at it; it is null when the connection has no LIN channel.
				DCtxt chnCfgDCtxt = exportChannelConfig(channelConfigList, 
						linTpConnection, chns2chnCfgDCtxts, chns2Connections, nameMangler);
				exportSdu(sduInst, addInstanceSuffix, nSduList, nameMangler, chnCfgDCtxt);
				
				processedSdus2Connections.putElem(sduInst, linTpConnection);
			}
		}
		
		//check for consistency of parameters that must have equal values
		checkLinTpConnections(processedSdus2Connections, chns2Connections);
		
		// export global parameters
		exportGlobalParams(linTpNodes, globalConfigCtr);
	}

	/**
	 * Returns the channel container for the connection, creating it on first sight of the channel.
	 * DropNotRequestedNad is filled from that first connection only, and later connections on the
	 * same channel reuse the container unchanged. With no channel found it returns null and
	 * records nothing.
	 */
	private DCtxt exportChannelConfig(DCtxt channelConfigList,
			ILinTpConnection linTpConnection,
			LinkedHashMap<IPhysicalChannel, DCtxt> chns2chnCfgDCtxts,
			SmartMap2List<IPhysicalChannel, ILinTpConnection> chns2Connections,
			INameMangler nameMangler) {
		//obtain physical channel
		IPhysicalChannel chn = getLinChannelOfLinTpConnection(linTpConnection);
		
		DCtxt chnCfgDCtxt = null;
		if (chn != null) {
			if (!chns2chnCfgDCtxts.containsKey(chn)) {
				//create new channel config data context
			 	String channelName = nameMangler.getMangledName(chn);
			 	chnCfgDCtxt = channelConfigList.ctr.nsAddCtr(
			 			"IDENTIFIABLE", channelName);
			 	
			 	//export parameters for channel
			 	ParameterTransformer2 pt = new ParameterTransformer2(
			 			linTpConnection, null, chnCfgDCtxt);
				
				pt.setBooleanParam("DropNotRequestedNad", 
						null, "LinTpDropNotRequestedNad", m_status);
				
				chns2chnCfgDCtxts.put(chn, chnCfgDCtxt);
			} else {
				chnCfgDCtxt = chns2chnCfgDCtxts.get(chn);
			}
			//remember connection for the later consistency check of channel parameters
			chns2Connections.putElem(chn, linTpConnection);
		}
		
		return chnCfgDCtxt;
	}
	
	private void checkLinTpConnections(
			SmartMap2List<LinTpSduInstance, ILinTpConnection> processedSdus2Connections,
			SmartMap2List<IPhysicalChannel, ILinTpConnection> chns2Connections) {

		for (LinkedList<ILinTpConnection> conns :  processedSdus2Connections.values()) {
			ParameterConsistencyChecker.checkConsistency(conns, 
					new String[]{"TimeoutAs", "TimeoutCr", "TimeoutCs"}, m_status);
		}
		
		// Needed because the channel's DropNotRequestedNad was taken from only one connection;
		// differing values on the other connections are reported here.
		for (LinkedList<ILinTpConnection> connectionsOfChn : chns2Connections.values()) {
			ParameterConsistencyChecker.checkConsistency(connectionsOfChn, 
					new String[]{"DropNotRequestedNad"}, m_status);
		}
	}

	/**
	 * Writes one N-SDU container named after the instance, with three references, the NAD and
	 * direction-specific parameters read from the connection and, for Rx, the PDU.
	 */
	private void exportSdu(LinTpSduInstance sduInst, boolean addInstanceSuffix, 
			DCtxt nSduList, INameMangler nameMangler, DCtxt chnCfgDCtxt) {
		//get ILinTpConnection of sduInst
		ILinTpConnection linTpConnection = sduInst.getLinTpConnection();
		boolean isRx = (sduInst.getDirection() == CommunicationDirectionType.IN);
		
		String sduName = sduInst.getInstanceName(addInstanceSuffix);		
		IIPdu sdu = linTpConnection.getLinTpNSdu();
		
		String ecuCPduRef = (isRx) ? "LinTpRxNSduPduRef" : "LinTpTxNSduPduRef"; 
		String linIfChnRef = (isRx) ? 
				"LinTpRxNSduChannelRef" : "LinTpTxNSduChannelRef";
		String linTpChnRef = (isRx) ? 
				"LinTpRxNSduTpChannelRef" : "LinTpTxNSduTpChannelRef";		
		
		DCtxt sduCtr = nSduList.ctr.nsAddCtr("IDENTIFIABLE", sduName);
		// The PDU reference is built from the SDU container's own name, so it only resolves if the
		// EcuC PDU carries that same name.
		RefHelper.addRefWithValue(sduCtr, ecuCPduRef, 
				RefHelper.getEcuCPduReference(sduName, getOptionsMap()));
		// This value is a path string and is null when the connection has no LIN channel.
		RefHelper.addRefWithValue(sduCtr, linIfChnRef, 
				getLinIfChannelRef(linTpConnection, nameMangler));
		RefHelper.addRefWithCtr(sduCtr, linTpChnRef, chnCfgDCtxt);
		//export address (NAD)
		exportNSduNad(linTpConnection, sduCtr, isRx);		
		//export parameters
		ParameterTransformer2 ptConn = new ParameterTransformer2(linTpConnection, null, sduCtr);
		
		// Rx takes LinTpDl from the PDU's Length and LinTpNcr from TimeoutCr; Tx takes LinTpNas
		// from TimeoutAs and LinTpNcs from TimeoutCs.
		if (isRx) {
			ParameterTransformer pt = new ParameterTransformer(sdu, sduCtr);
			pt.setIntParam("Length", "LinTpDl", m_status);
			ptConn.setFloatParam("TimeoutCr", null, "LinTpNcr", m_status);
		} else {
			ptConn.setFloatParam("TimeoutAs", null, "LinTpNas", m_status);
			ptConn.setFloatParam("TimeoutCs", null, "LinTpNcs", m_status);		
		}
	}

	/**
	 * For Rx the NAD is the transmitter's TP address. For Tx a multicast address wins, otherwise
	 * the single receiver's address is used. Example: three receivers and no multicast address
	 * give MULTIPLE_RECEIVERS_BUT_NO_MULTICAST and, because tpAddressValue stays null, also
	 * COULD_NOT_SET_PARAMETER. Zero receivers and no multicast address give only the second
	 * status.
	 */
	private void exportNSduNad(ILinTpConnection linTpConnection,
			DCtxt sduCtr, boolean isRx) {
		String sduNadString = (isRx) ? "LinTpRxNSduNad" : "LinTpTxNSduNad";
		
		Long tpAddressValue = null;
		
		if (isRx) {
			tpAddressValue = TpInfoCollector.getTpAddressOfNode(linTpConnection.getTransmitter());
		} else {
			Set<? extends ILinTpNode> receivers = linTpConnection.getReceivers();
			Long mcAddressValue = TpInfoCollector.getMulticastTpAddressValue(linTpConnection);
			
			if ((receivers.size() > 1) && (mcAddressValue == null)) {
				//TODO: what to do when there are multiple receivers and no Multicast TP Address?
				addStatus(LinTpModelTransformerOperationStatus.MULTIPLE_RECEIVERS_BUT_NO_MULTICAST(sduCtr.getPath()));
			} else if (mcAddressValue != null){
				tpAddressValue = mcAddressValue;
			} else {
				// Reached only with at most one receiver, so the first element is the only one.
				tpAddressValue = ((receivers.size() > 0) ? TpInfoCollector.getTpAddressOfNode(receivers.iterator().next()) : null);
			}
			
		}
		
		if (tpAddressValue != null) {
			sduCtr.var.nsAddInt("INTEGER", sduNadString, tpAddressValue);
		} else {
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(sduNadString, sduCtr.getPath()));
		}
	}

	/**
	 * Returns "<LinIf config path>/LinIfGlobalConfig/<mangled channel name>", or null when the
	 * connection has no LIN channel.
	 */
	private String getLinIfChannelRef(
			ILinTpConnection linTpConnection, INameMangler nameMangler) {
		String channelRef = null;
		IPhysicalChannel chn = getLinChannelOfLinTpConnection(linTpConnection);
		
		if (chn != null) {
			String configPathLinIf = RefHelper.getConfigPath("LinIf", getOptionsMap());
			String channelName = nameMangler.getMangledName(chn);
			
			channelRef = configPathLinIf + "/LinIfGlobalConfig/" + channelName;
		}
		
		return channelRef;
	}

	/**
	 * An empty node set writes nothing and reports nothing. Otherwise the first node supplies the
	 * values, and the check then compares them across all nodes.
	 */
	private void exportGlobalParams(LinkedHashSet<ILinTpNode> linTpNodes, DCtxt globalConfigCtr) {
		if (linTpNodes.size() > 0) {
			ParameterTransformer pt = new ParameterTransformer(
					linTpNodes.iterator().next(), globalConfigCtr);
			pt.setFloatParam("P2Timing", 
					"LinTpP2Timing", m_status);
			pt.setFloatParam("P2Max",
					"LinTpP2Max", m_status);
			pt.setIntParam("MaxNumberOfRespPendingFrames",
					"LinTpMaxNumberOfRespPendingFrames", m_status);
			
			ParameterConsistencyChecker.checkConsistency(linTpNodes, 
					new String[]{"P2Timing", "P2Max", "MaxNumberOfRespPendingFrames"}, 
					m_status);			
		}		
	}

	/**
	 * Returns the first physical channel of the connection's cluster, or null when the cluster is
	 * null or has no channels.
	 */
	private IPhysicalChannel getLinChannelOfLinTpConnection(
			ILinTpConnection linTpConnection) {
		
		ICommunicationCluster linCluster = 
			linTpConnection.getLinTpConfig().getCommunicationCluster();
		IPhysicalChannel chn = null;
		
		if (linCluster != null) {
			Collection<? extends IPhysicalChannel> chns = 
				SystemModelAdaptor.getPhysChannelsOfCluster(linCluster);
			
			if ((chns != null) && (chns.size() > 0)) {
				chn = chns.iterator().next();
			} 
		}
		
		return chn;
	}
}
