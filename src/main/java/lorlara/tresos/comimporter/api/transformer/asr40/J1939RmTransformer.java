/*
 * Builds the J1939Rm module configuration for one ECU from the system model. doTransform finds the
 * ECU's J1939 CAN physical channels; if there are none it records a nothing-to-import status and
 * writes nothing. Otherwise it collects the PDU instances on J1939 clusters and sorts them per
 * channel into three lists of J1939RmPduInfo: requestable outgoing PDUs, all other PDUs (the
 * service PDUs), and requestable outgoing TP SDUs. For each channel it writes one channel
 * container with request and acknowledgement PDU references, then one node container that
 * references that channel, an optional NM node, and the user containers. Each entry of
 * J1939RM_USERS decides for itself whether it has PDUs on the channel and what it writes, while
 * the status, options map and instance-suffix option come from the base class.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939RequestableComPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IJ1939DcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class J1939RmTransformer extends AbstractV2ComTransformer {

	/**
	 * The channel name and the node name (see PREFIX_RM_NODE) are both this prefix plus the
	 * mangled cluster name of the channel, so the channel and node of one channel share the same
	 * suffix.
	 */
	private static final String PREFIX_RM_CHANNEL = "J1939RmChannel_";
	public static final String PREFIX_RM_NODE = "J1939RmNode_";

	private static final String RM_USER_COM = "J1939RmUser_Com";
	private static final String RM_USER_J1939NM = "J1939RmUser_J1939Nm";
	public static final String RM_USER_J1939DCM = "J1939RmUser_J1939Dcm";

	/**
	 * Prepended to the instance name to form the short names of the lower and upper Com PDU
	 * containers written under each J1939RmComIPdu.
	 */
	private static final String RM_COM_LOWER_PDU_PREFIX = "LO";
	private static final String RM_COM_UPPER_PDU_PREFIX = "UP";

	/**
	 * One strategy per RM user kind. exportJ1939RmUser calls containsPdusOrSdusOfUser first and
	 * calls the other methods only if it returns true. sdusOfCh holds the requestable TP SDUs of
	 * one channel and pdusOfCh its requestable PDUs.
	 */
	private interface AbstractJ1939RmUser {
		boolean containsPdusOrSdusOfUser(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh);
		Collection<Long> getPGNs(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh);
		String getUserContainerName();
		String getUserType();
		void configurePdusAndSdus(DCtxt userDCtxt, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, boolean isInstanceSuffixEnabled, 
				Map<String, String> options, APIOperationStatus status);
		
		/**
		 * True when either list has at least one entry of the given PDU type. For example, 0
		 * matching SDUs and 2 matching PDUs give 0 + 2 > 0.
		 */
		static boolean containsPdusAndSdusOfPduType(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, Class<? extends IPdu> pduClass) {
			return  getPdusOrSdusOfType(sdusOfCh, pduClass).size() + getPdusOrSdusOfType(pdusOfCh, pduClass).size() > 0;
		}
		
		/**
		 * Matches on the runtime type of the model PDU behind each instance, not on the instance
		 * class, and returns a newly collected list.
		 */
		static List<J1939RmPduInfo> getPdusOrSdusOfType(List<J1939RmPduInfo> pdusOrSdus, Class<? extends IPdu> pduClass) {
			return pdusOrSdus.stream().filter(i -> pduClass.isInstance(i.pduInst.getPdu())).collect(Collectors.toList());
		}
	}
	
	/**
	 * Com user: present when any SDU or PDU of the channel wraps an IISignalIPdu. For every
	 * Com-requestable upper-layer SDU and PDU it writes one J1939RmComIPdu container.
	 */
	private static class ComUser implements AbstractJ1939RmUser {

		@Override
		public boolean containsPdusOrSdusOfUser(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			return AbstractJ1939RmUser.containsPdusAndSdusOfPduType(sdusOfCh, pdusOfCh, IISignalIPdu.class);
		}

		@Override
		public Collection<Long> getPGNs(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			// An empty collection makes exportPGNs skip the J1939RmUserPGN list entirely for this
			// user.
			return Collections.emptyList();
		}

		@Override
		public String getUserContainerName() {
			return RM_USER_COM;
		}

		@Override
		public String getUserType() {
			return "J1939RM_USER_COM";
		}

		@Override
		public void configurePdusAndSdus(DCtxt userDCtxt, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, boolean isInstanceSuffixEnabled, 
				Map<String, String> options, APIOperationStatus status) {
			// A single list container holds both kinds: SDU entries are added first, then PDU
			// entries, so they appear in that order.
			DCtxt comIPduListDCtxt = userDCtxt.ctr.nsAddCtrLst("J1939RmComIPdu");

			for (J1939RmPduInfo comSdu : getSdusOfComUser(sdusOfCh)) {
				exportSdu(comIPduListDCtxt, comSdu, isInstanceSuffixEnabled, options, status);
			}
			
			for (J1939RmPduInfo comPdu : getPdusOfComUser(pdusOfCh)) {
				exportPdu(comIPduListDCtxt, comPdu, isInstanceSuffixEnabled, options, status);
			}
		}
		
		/**
		 * The presence check in containsPdusOrSdusOfUser tests only the PDU type, while these
		 * filters also test the instance class and J1939Helper.isComRequestableUpperLayerInstance.
		 * The user container can therefore be written with an empty J1939RmComIPdu list.
		 */
		private List<J1939RmPduInfo> getPdusOfComUser(List<J1939RmPduInfo> sdusOrPdusOfCh) {
			return sdusOrPdusOfCh
					.stream()
					.filter(info -> info.pduInst instanceof J1939RequestableComPduInstance)
					.filter(info -> J1939Helper.isComRequestableUpperLayerInstance(info.pduInst))
					.collect(Collectors.toList());
		}

		private List<J1939RmPduInfo> getSdusOfComUser(List<J1939RmPduInfo> sdusOrPdusOfCh) {
			return sdusOrPdusOfCh
					.stream()
					.filter(info -> info.pduInst instanceof J1939TpSduInstance)
					.filter(info -> J1939Helper.isComRequestableUpperLayerInstance(info.pduInst))
					.collect(Collectors.toList());
		}
		
		/**
		 * Names the container after the instance name, using the suffix option, and writes DA, SA
		 * and PGN. For plain PDUs these were decoded from the extended CAN id; for SDUs they come
		 * from the TP connection and PG.
		 */
		private DCtxt exportSduPduCommon(DCtxt comIPduListDCtxt, J1939RmPduInfo comPdu, boolean isAddInstanceSuffixSet, APIOperationStatus status) {
			String pduInstanceName = comPdu.pduInst.getInstanceName(isAddInstanceSuffixSet);
			DCtxt comPduDCtxt = comIPduListDCtxt.ctr.nsAddCtr("IDENTIFIABLE", pduInstanceName);
			
			ParameterSetter.setLong(comPdu.da, comPduDCtxt, 
					"J1939RmComIPduDA", false, status);
			ParameterSetter.setLong(comPdu.sa, comPduDCtxt, 
					"J1939RmComIPduSA", false, status);
			ParameterSetter.setLong(comPdu.pgn, comPduDCtxt, 
					"J1939RmComIPduPGN", false, status);			
			
			return comPduDCtxt;
		}
		
		/**
		 * Lower is written before upper. Each gets a child container named prefix plus instance
		 * name, and a reference resolved from the unprefixed instance name through the options
		 * map.
		 */
		private void exportUpperLowerPduInstanceRefs(AbstractPduInstance upperInst, AbstractPduInstance lowerInst, 
				DCtxt comPduDCtxt, boolean isAddInstanceSuffixSet, Map<String, String> options) {
			exportJ1939Pdu("J1939RmLowerComIPdu", "J1132RkCmmtxWdsCXlhHoi",
					comPduDCtxt, RM_COM_LOWER_PDU_PREFIX, lowerInst.getInstanceName(isAddInstanceSuffixSet), options);
			exportJ1939Pdu("J1939RmUpperComIPdu", "J1066MsEhgxcDgpIMycNtl",
					comPduDCtxt, RM_COM_UPPER_PDU_PREFIX, upperInst.getInstanceName(isAddInstanceSuffixSet), options);
		}
		
		/**
		 * Marks the entry as a TP IPdu. The lower-layer instance is taken from the Optional
		 * returned by getOtherLayerInstance with get(), so an SDU instance with no other layer
		 * throws NoSuchElementException here.
		 */
		private void exportSdu(DCtxt comIPduListDCtxt, J1939RmPduInfo comPdu, boolean isAddInstanceSuffixSet, 
				Map<String, String> options, APIOperationStatus status) {
			DCtxt comPduDCtxt = exportSduPduCommon(comIPduListDCtxt, comPdu, isAddInstanceSuffixSet, status);
			
			comPduDCtxt.var.nsAddValue("ENUMERATION", "ComIPduType", "ComIPdu_TP");
			
			AbstractPduInstance upperLayerComSduInst = comPdu.pduInst;
			// This cast holds because getSdusOfComUser kept only J1939TpSduInstance entries.
			J1939TpSduInstance upperLayerInst = (J1939TpSduInstance)upperLayerComSduInst;
			
			exportUpperLowerPduInstanceRefs(upperLayerInst, upperLayerInst.getOtherLayerInstance().get(), comPduDCtxt, isAddInstanceSuffixSet, options);
		}
		
		private void exportPdu(DCtxt comIPduListDCtxt, J1939RmPduInfo comPdu, boolean isAddInstanceSuffixSet, 
				Map<String, String> options, APIOperationStatus status) {
			DCtxt comPduDCtxt = exportSduPduCommon(comIPduListDCtxt, comPdu, isAddInstanceSuffixSet, status);
			
			comPduDCtxt.var.nsAddValue("ENUMERATION", "ComIPduType", "ComIPdu_IF");
			
			AbstractPduInstance upperLayerComPduInst = comPdu.pduInst;
			// This cast holds because getPdusOfComUser kept only J1939RequestableComPduInstance
			// entries. Here getOtherLayerInstance returns the instance directly, not an Optional.
			J1939RequestableComPduInstance upperLayerInst = (J1939RequestableComPduInstance)upperLayerComPduInst;
			exportUpperLowerPduInstanceRefs(upperLayerInst, upperLayerInst.getOtherLayerInstance(), comPduDCtxt, isAddInstanceSuffixSet, options);
		}
		
		/**
		 * For example, prefix "LO" with instance name N gives the short name "LO" + N, while the
		 * reference is still resolved from N alone.
		 */
		private void exportJ1939Pdu(String containerName, String refName, DCtxt parentCtr, String containerNamePrefix, String pduInstName, Map<String, String> options) {
			DCtxt pduCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, containerName, containerNamePrefix + pduInstName);
			RefHelper.addRefWithValue(pduCtr, refName, RefHelper.getEcuCPduReference(pduInstName, options));
		}
	}
	
	/**
	 * J1939Nm user: present only when a requestable PDU carries J1939NM_PGN and wraps an INmPdu;
	 * SDUs are ignored. It always reports exactly that one PGN and writes no PDU entries.
	 */
	private static class J1939NmUser implements AbstractJ1939RmUser {
		/**
		 * Compared with Long.equals against the decoded PGN, so an entry with a null PGN never
		 * matches.
		 */
		private static final Long J1939NM_PGN = 60928L;
		
		@Override
		public boolean containsPdusOrSdusOfUser(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			return pdusOfCh.stream().filter(pi -> isJ1939NmPdu(pi)).count() > 0;
		}

		@Override
		public Collection<Long> getPGNs(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			return Arrays.asList(J1939NM_PGN);
		}

		@Override
		public String getUserContainerName() {
			return RM_USER_J1939NM;
		}

		@Override
		public String getUserType() {
			return "J1939RM_USER_J1939NM";
		}

		@Override
		public void configurePdusAndSdus(DCtxt userDCtxt, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, boolean isInstanceSuffixEnabled, 
				Map<String, String> options, APIOperationStatus status) {
			//does not have any attributes or references
		}
		
		private boolean isJ1939NmPdu(J1939RmPduInfo pduInfo) {
			return J1939NM_PGN.equals(pduInfo.pgn) 
					&& pduInfo.pduInst.getPdu() instanceof INmPdu;
		}
	}
	
	/**
	 * J1939Dcm user: present when any SDU or PDU of the channel wraps an IJ1939DcmIPdu. Its PGN
	 * list is built from those entries and it writes no PDU entries.
	 */
	private static class J1939DcmUser implements AbstractJ1939RmUser {

		@Override
		public boolean containsPdusOrSdusOfUser(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			return AbstractJ1939RmUser.containsPdusAndSdusOfPduType(sdusOfCh, pdusOfCh, IJ1939DcmIPdu.class);
		}

		@Override
		public Collection<Long> getPGNs(List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
			// SDU entries come first, then PDU entries. Null PGNs, which come from TP PGs without
			// a valid PGN, are dropped, and the LinkedHashSet removes duplicates in first-seen
			// order. For example, SDU PGNs [A, null] and PDU PGNs [A, B] give [A, B].
			List<J1939RmPduInfo> dcmIPdus = AbstractJ1939RmUser.getPdusOrSdusOfType(sdusOfCh, IJ1939DcmIPdu.class);
			dcmIPdus.addAll(AbstractJ1939RmUser.getPdusOrSdusOfType(pdusOfCh, IJ1939DcmIPdu.class));
			
			return dcmIPdus.stream().filter(pi -> pi.pgn != null).map(pi -> pi.pgn).collect(Collectors.toCollection(LinkedHashSet::new));
		}

		@Override
		public String getUserContainerName() {
			return RM_USER_J1939DCM;
		}

		@Override
		public String getUserType() {
			return "J1939RM_USER_J1939DCM";
		}

		@Override
		public void configurePdusAndSdus(DCtxt userDCtxt, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, boolean isInstanceSuffixEnabled, 
				Map<String, String> options, APIOperationStatus status) {
			//does not have any attributes or references
		}
	}
	
	/**
	 * Immutable tuple of a PDU or SDU instance with its J1939 addressing. For PDUs all three
	 * numbers are decoded from the extended CAN id. For TP SDUs, pgn comes from the TP PG and may
	 * be null, and sa and da come from the connection's source and destination addresses.
	 */
	private static class J1939RmPduInfo {
		public final Long pgn;
		public final Long sa;
		public final Long da;
		public final AbstractPduInstance pduInst;
		
		public J1939RmPduInfo(Long pgn, Long sa, Long da, AbstractPduInstance pduInst) {
			this.pgn = pgn;
			this.sa = sa;
			this.da = da;
			this.pduInst = pduInst;
		}
	}
	
	/**
	 * The list order fixes the order of the user containers under each node: Com, then J1939Nm,
	 * then J1939Dcm. These instances hold no state and are shared by every transform.
	 */
	private static final List<AbstractJ1939RmUser> J1939RM_USERS = Arrays.asList(
			new ComUser(), new J1939NmUser(), new J1939DcmUser()
	);
	
	public J1939RmTransformer() {
		super("J1939Rm");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		List<ICanPhysicalChannel> j1939PhysChns = J1939Helper.getJ1939PhysicalChannels(ecuInstance, systemModel);
		
		if (j1939PhysChns.isEmpty() == false) {
			// The collector reports into the same m_status as this transformer.
			DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

			// Keyed by PDU so that SDU lookup can find the instances of a PDU; the flattened copy
			// below feeds the channel-based PDU grouping.
			Map<IPdu, List<AbstractPduInstance>> j1939PduInsts = getJ1939PduInstances(dic);
			
			List<AbstractPduInstance> j1939PduInstsFlat = j1939PduInsts.values()
				.stream()
				.flatMap(l -> l.stream()).collect(Collectors.toList());
			
			//pdu instances
			Map<IPhysicalChannel, List<J1939RmPduInfo>> reqPdusByPhysChannel = getRequestablePdusByJ1939Channel(j1939PduInstsFlat);
			// This holds incoming instances as well as outgoing ones that are not flagged
			// requestable. exportJ1939RmChannel picks the request and acknowledgement PDUs from
			// these.
			Map<IPhysicalChannel, List<J1939RmPduInfo>> nonReqPdusByPhysChannel = getNonRequestablePdusByJ1939Channel(j1939PduInstsFlat);
			//sdu instances
			Map<IPhysicalChannel, List<J1939RmPduInfo>> reqSdusByPhysChannel = getRequestableSdusByJ1939Channel(j1939PduInsts, dic);
			
			Map<IJ1939NmCluster, LinkedHashSet<INmNode>> j1939NmClusters = J1939Helper.getJ1939NmClusters(ecuInstance, systemModel);
			
			// Exactly one config set container; every channel adds one entry to the channel list
			// and one entry to the node list.
			DCtxt cfgList = dataContext.ctr.nsAddCtrLst("J1939RmConfigSet");
			
			DCtxt cfg = cfgList.ctr.nsAddCtr("IDENTIFIABLE", "J1939RmConfigSet");
			DCtxt j1939RmChnList = cfg.ctr.nsAddCtrLst("J1939RmChannel");
			DCtxt j1939RmNodeList = cfg.ctr.nsAddCtrLst("J1939RmNode");
			
			// A channel with no entries in one of the maps gets an empty list from
			// getPdusOfChannel, so its channel and node containers are still written.
			for (ICanPhysicalChannel j1939PhysChn : j1939PhysChns) {
				List<J1939RmPduInfo> sdusOfCh	  	 = getPdusOfChannel(reqSdusByPhysChannel, j1939PhysChn);
				List<J1939RmPduInfo> pdusOfCh 	  	 = getPdusOfChannel(reqPdusByPhysChannel, j1939PhysChn);
				List<J1939RmPduInfo> servicePdusOfCh = getPdusOfChannel(nonReqPdusByPhysChannel, j1939PhysChn);
				
				//RM channel
				DCtxt chCtr = exportJ1939RmChannel(j1939PhysChn, j1939RmChnList, servicePdusOfCh, nm);
				
				//RM node
				exportJ1939RmNode(j1939PhysChn, 
						J1939Helper.getJ1939NmNodeOfPhysicalChannel(j1939NmClusters, j1939PhysChn), chCtr, j1939RmNodeList, sdusOfCh,
						pdusOfCh, nm);
			}
		} else {
			// Reached only when the ECU has no J1939 physical channel.
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("J1939Cluster"));
		}
	}
	 
	/**
	 * Each of the four calls below looks up a service PDU by PGN and direction and adds at most
	 * one container. Returns the channel container so that the node can reference it.
	 */
	private DCtxt exportJ1939RmChannel(IPhysicalChannel ch, DCtxt j1939RmChnList, 
			List<J1939RmPduInfo> servicePdusOfCh, INameMangler nm) {
		//channel
		DCtxt chnDCtxt = j1939RmChnList.ctr.nsAddCtr("IDENTIFIABLE", PREFIX_RM_CHANNEL +
				nm.getMangledName(SystemModelAdaptor.getClusterOfPhysicalChannel(ch)));
		
		// IN direction maps to the Rx containers and OUT direction to the Tx containers, for both
		// request and acknowledgement.
		exportRqstAckmPdu(J1939Helper.PGN_RQST, CommunicationDirectionType.IN,  servicePdusOfCh, chnDCtxt, "J1939RmRqstRxPdu", "J1939RmRqstRxPduRef");
		exportRqstAckmPdu(J1939Helper.PGN_RQST, CommunicationDirectionType.OUT, servicePdusOfCh, chnDCtxt, "J1939RmRqstTxPdu", "J1939RmRqstTxPduRef");
		exportRqstAckmPdu(J1939Helper.PGN_ACKM, CommunicationDirectionType.IN,  servicePdusOfCh, chnDCtxt, "J1939RmAckmRxPdu", "J1939RmAckmRxPduRef");
		exportRqstAckmPdu(J1939Helper.PGN_ACKM, CommunicationDirectionType.OUT, servicePdusOfCh, chnDCtxt, "J1939RmAckmTxPdu", "J1939RmAckmTxPduRef");
		
		return chnDCtxt;
	}
	
	private void exportJ1939RmNode(IPhysicalChannel ch, INmNode nmNode, DCtxt chCtr,
			DCtxt j1939RmNodeList, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh, 
			INameMangler nm) {
		DCtxt nodeDCtxt = j1939RmNodeList.ctr.nsAddCtr("IDENTIFIABLE", PREFIX_RM_NODE +
				nm.getMangledName(SystemModelAdaptor.getClusterOfPhysicalChannel(ch)));
		
		// The channel reference is a one-element reference list that points at the channel
		// container created just before for the same channel.
		DCtxt nodeChannelRefList = nodeDCtxt.ref.nsAddRefLst("J1939RmNodeChannelRef");
		RefHelper.addRefWithCtr(nodeChannelRefList, "J1939RmNodeChannelRef", chCtr);
		
		// The NM node reference is added only when the lookup for this channel finds an NM node;
		// otherwise the node has none.
		if (nmNode != null) {
			RefHelper.addRefWithValue(nodeDCtxt, 
					"J1939RmNmNodeRef", J1939Helper.getJ1939NmNodeRef(nm.getMangledName(nmNode), getOptionsMap()));
		}
		
		exportJ1939RmUsers(nodeDCtxt, sdusOfCh, pdusOfCh);
	}
	
	private void exportJ1939RmUsers(DCtxt nodeDCtxt, List<J1939RmPduInfo> sdusOfCh, List<J1939RmPduInfo> pdusOfCh) {
		// The user list container is created even if no user matches, in which case it stays
		// empty.
		DCtxt userListDCtxt = nodeDCtxt.ctr.nsAddCtrLst("J1939RmUser");
		
		for (AbstractJ1939RmUser j1939RmUser : J1939RM_USERS) {
			exportJ1939RmUser(j1939RmUser, userListDCtxt, sdusOfCh, pdusOfCh);
		}
	}
	
	private void exportJ1939RmUser(AbstractJ1939RmUser j1939RmUser, DCtxt userListDCtxt, List<J1939RmPduInfo> sdusOfCh, 
			List<J1939RmPduInfo> pdusOfCh) {
		// Users with nothing on this channel are skipped entirely, so no container is written for
		// them.
		if (j1939RmUser.containsPdusOrSdusOfUser(sdusOfCh, pdusOfCh)) {
			DCtxt userDCtxt = userListDCtxt.ctr.nsAddCtr("IDENTIFIABLE", j1939RmUser.getUserContainerName());
			
			//common user configuration
			userDCtxt.var.nsAddValue("ENUMERATION", "J1939RmUserType", j1939RmUser.getUserType());
			exportPGNs(userDCtxt, j1939RmUser.getPGNs(sdusOfCh, pdusOfCh));
			// The instance-suffix option, the options map and m_status all come from the base
			// class.
			j1939RmUser.configurePdusAndSdus(userDCtxt, sdusOfCh, pdusOfCh, isAddInstanceSuffixOptionSet(), getOptionsMap(), m_status);
		}
	}
	
	private void exportPGNs(DCtxt userDCtxt, Collection<Long> pgnsOfUser) {
		// An empty collection writes no list; otherwise each PGN becomes one INTEGER entry, in the
		// collection's order.
		if (pgnsOfUser.isEmpty() == false) {
			DCtxt pgnListDCtxt = userDCtxt.var.nsAddVarLst("J1939RmUserPGN");
			
			for (Long pgn : pgnsOfUser) {
				pgnListDCtxt.var.nsAddInt("INTEGER", "J1939RmUserPGN", pgn);
			}
		}
	}
	
	private void exportRqstAckmPdu(Long pgn, CommunicationDirectionType dir, List<J1939RmPduInfo> pduInfos, DCtxt chnCtr, 
			String containerName, String refName) {
		// Uses pgn.equals, so entries with a null PGN never match. If several entries match, only
		// the first in list order is exported; if none match, no container is written.
		List<J1939RmPduInfo> foundInfos = 
				pduInfos
				.stream()
				.filter(i -> pgn.equals(i.pgn) && dir == i.pduInst.getDirection())
				.collect(Collectors.toList());
		
		if (foundInfos.size() > 0) {		
			exportRqstAckmPduInstance(foundInfos.get(0).pduInst, chnCtr, containerName, refName);
		}
	}
	
	 private void exportRqstAckmPduInstance(AbstractPduInstance nPduInst, DCtxt parentCtr, 
			String containerName, String pduEcuCRefName) {
		// The container short name and the reference target (see exportPduInstanceRef) are both
		// derived from the same instance name with the same suffix option.
		String pduInstName = nPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
		DCtxt pduInstCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, containerName, pduInstName);
		
		exportPduInstanceRef(nPduInst, pduInstCtr, pduEcuCRefName);
	 }

	 private void exportPduInstanceRef(AbstractPduInstance pduInst, DCtxt parentCtr, String refName) {
		 String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
		 RefHelper.addRefWithValue(parentCtr, 
					refName, RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
		 
	 }
	 
    /**
     * Channels missing from the map yield the immutable empty list, so callers can iterate without
     * null checks.
     */
    private List<J1939RmPduInfo> getPdusOfChannel(Map<IPhysicalChannel, List<J1939RmPduInfo>> info, ICanPhysicalChannel j1939PhysChn) {
    	List<J1939RmPduInfo> tmp = info.get(j1939PhysChn);
    	return tmp != null ? tmp : Collections.emptyList();
    }
    
	private Map<IPhysicalChannel, List<J1939RmPduInfo>> getRequestablePdusByJ1939Channel(Collection<AbstractPduInstance> j1939PduInsts) {
		return getJ1939Pdus(j1939PduInsts, true);
	}

	private Map<IPhysicalChannel, List<J1939RmPduInfo>> getNonRequestablePdusByJ1939Channel(Collection<AbstractPduInstance> j1939PduInsts) {
		return getJ1939Pdus(j1939PduInsts, false);
	}
	
	/**
	 * An instance is kept only if its requestability equals the flag, it is not an N-PDU, and it
	 * has an extended CAN id. Every instance that passes the last two tests therefore ends up in
	 * exactly one of the requestable and non-requestable maps. The kept instances are grouped by
	 * physical channel and each is decoded into PGN, SA and DA.
	 */
	private Map<IPhysicalChannel, List<J1939RmPduInfo>> getJ1939Pdus(Collection<AbstractPduInstance> j1939PduInsts, boolean isRequestable) {
		Map<IPhysicalChannel, List<J1939RmPduInfo>> ret = new LinkedHashMap<>();
		
		Map<IPhysicalChannel, List<AbstractPduInstance>> pduInstsByChannel = j1939PduInsts
				.stream()
				.filter(pi -> (isRequestablePduInstance(pi) == isRequestable && (pi.getPdu() instanceof INPdu) == false
				&& hasValidExtendedCanId(pi))) //skip N-PDUs and PDUs without an extended CAN id
				.collect(OrderedGrouper.groupingBy(pi -> pi.getPhysicalChannel()));

		
		for (Map.Entry<IPhysicalChannel, List<AbstractPduInstance>> entry : pduInstsByChannel.entrySet()) {
			IPhysicalChannel ch = entry.getKey();
			List<J1939RmPduInfo> infos = new ArrayList<>();	
		
			for (AbstractPduInstance pduInst : entry.getValue()) {
				// The filter above already required the extended CAN id to be present, so the
				// Optional read by getCanIdentifier has a value here.
				long extCanId = getCanIdentifier(pduInst);
				
				Long pgn = J1939Helper.getPGNFromExtendedCanId(extCanId);
				Long sa = J1939Helper.getSAFromExtendedCanId(extCanId);
				Long da = J1939Helper.getDAFromExtendedCanId(extCanId);
				
				infos.add(new J1939RmPduInfo(pgn, sa, da, pduInst));
			}
			
			ret.put(ch, infos);
		}
		
		return ret;
	}
	
	/**
	 * An instance is requestable only when it is outgoing, has a CAN frame triggering, and that
	 * triggering's J1939 requestable attribute is both valid and true. Incoming instances or a
	 * missing triggering give false.
	 */
	private boolean isRequestablePduInstance(AbstractPduInstance pduInstance) {
		boolean ret = false;
		
		if (pduInstance.getDirection() == CommunicationDirectionType.OUT) {
			ICanFrameTriggering canFT = J1939Helper.getCanFrameTriggering(pduInstance);
			
			if (canFT != null) {
				// The validity check comes first, so an unset attribute counts as not requestable.
				ret = canFT.isJ1939requestableValid() && 
						canFT.getJ1939requestable();
			}
		}
		
		return ret; 
	}
	
	private boolean hasValidExtendedCanId(AbstractPduInstance pduInstance) {
		return J1939Helper.getExtendedCanId(pduInstance).isPresent();
	}
	
	private long getCanIdentifier(AbstractPduInstance pduInstance) {
		return J1939Helper.getExtendedCanId(pduInstance).get();
	}
	
	private Map<IPhysicalChannel, List<J1939RmPduInfo>> getRequestableSdusByJ1939Channel(
			Map<IPdu, List<AbstractPduInstance>> j1939PduInsts,
			DatagramInstanceCollector dic) {
		Map<IPhysicalChannel, List<J1939RmPduInfo>> ret = new LinkedHashMap<>(); 
		
		// TP connections are taken per ECU. Connections with no physical channel are dropped
		// before grouping, so their SDUs never reach any channel.
		LinkedHashSet<IJ1939TpConnection> j1939TpConns = 
				TpInfoCollector.getJ1939TpConnectionsOfEcuInstance(dic.getEcu(), dic.getSystem());
		

		Map<IPhysicalChannel,List<IJ1939TpConnection>> chn2Conns = j1939TpConns.stream()
				.filter(tpConn -> J1939Helper.getPhysicalChannelOfConnection(tpConn) != null)
				.collect(OrderedGrouper.groupingBy(tpConn -> J1939Helper.getPhysicalChannelOfConnection(tpConn)));

		
		for (Map.Entry<IPhysicalChannel, List<IJ1939TpConnection>> entry: chn2Conns.entrySet()) {
			IPhysicalChannel ch = entry.getKey();
			List<IJ1939TpConnection> tpConns = entry.getValue();
			
			List<J1939RmPduInfo> requestableTpSduInsts = 
					getRequestableTpSduInstancesOfTpConnections(ch, tpConns, j1939PduInsts, dic);
			ret.put(ch, requestableTpSduInsts);
		}
		
		return ret;
	}
	
	/**
	 * Direction and addresses are taken once per connection. For every requestable PG, each SDU is
	 * matched to an instance in the connection's direction on this channel, and only outgoing
	 * instances are kept. A connection that is incoming for this ECU therefore contributes
	 * nothing.
	 */
	private List<J1939RmPduInfo> getRequestableTpSduInstancesOfTpConnections(IPhysicalChannel ch,
			List<IJ1939TpConnection> j1939TpConns, Map<IPdu, List<AbstractPduInstance>> j1939PduInsts, 
			DatagramInstanceCollector dic) {
		List<J1939RmPduInfo> ret = new ArrayList<>();
		
		for (IJ1939TpConnection j1939TpConn : j1939TpConns) {
			CommunicationDirectionType dir = J1939Helper.getDirection(j1939TpConn, dic.getEcu());
			Pair<Long, Long> sourceDestAddrs = J1939Helper.getSourceDestAddrs(j1939TpConn);
			
			for (IJ1939TpPg tpPG : getRequestablePGsOfTpConnection(j1939TpConn)) {
				// An invalid PGN becomes null. J1939DcmUser.getPGNs later drops it, while the Com
				// export passes it unchanged to setLong.
				Long pgn = tpPG.isPgnValid() ? tpPG.getPgn() : null;
			
				for (IIPdu sdu : tpPG.getSdus()) {
					J1939TpSduInstance sduInst = getSduInstance(sdu, dir, ch, j1939PduInsts);
					
					if (sduInst != null && sduInst.getDirection() == CommunicationDirectionType.OUT) {
						// The first element of the pair is stored as SA and the last as DA.
						ret.add(new J1939RmPduInfo(pgn, sourceDestAddrs.getFirst(), sourceDestAddrs.getLast(), sduInst));
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the first instance of the SDU's PDU that has the given direction, is on the same
	 * channel object, and is a TP SDU instance. Returns null if the PDU has no instances or none
	 * match.
	 */
	private J1939TpSduInstance getSduInstance(IIPdu sdu, CommunicationDirectionType dir, IPhysicalChannel ch,
			Map<IPdu, List<AbstractPduInstance>> j1939PduInsts) {
		J1939TpSduInstance ret = null;
		
		List<AbstractPduInstance> pduInsts = j1939PduInsts.get(sdu);
		
		if (pduInsts != null) {
			for (AbstractPduInstance pduInst : pduInsts) {
				// The channel is compared by identity, not by equals.
				if (pduInst.getDirection() == dir
						&& pduInst.getPhysicalChannel() == ch
						&& pduInst instanceof J1939TpSduInstance) {
					ret = (J1939TpSduInstance)pduInst;
					break;
				}
			}
		}

		return ret;
	}
	
	private List<IJ1939TpPg> getRequestablePGsOfTpConnection(IJ1939TpConnection j1939TpConn) {
		// A PG counts only when its requestable attribute is both valid and true.
		return j1939TpConn.getTpPgs().stream().filter(pg -> pg.isRequestableValid() && pg.getRequestable()).collect(Collectors.toList());
	}
	
	/**
	 * Groups all PDU instances on J1939 clusters by their PDU.
	 */
	private Map<IPdu, List<AbstractPduInstance>> getJ1939PduInstances(DatagramInstanceCollector dic) {
		// Keeps only instances whose physical channel belongs to an IJ1939Cluster.
		return dic
		  .getAllPduInstances()
		  .stream()
		  .filter(pi -> SystemModelAdaptor.getClusterOfPhysicalChannel(pi.getPhysicalChannel()) instanceof IJ1939Cluster)
		  .collect(OrderedGrouper.groupingBy(pi -> pi.getPdu()));
	}
}
