/*
 * Builds the J1939Dcm configuration for one ECU from the system model. It first gathers every PDU
 * instance that lies on a J1939 cluster, grouped by PDU. From that map it derives two per-channel
 * lists: transmitted DCM SDUs reached through the ECU's J1939 TP connections, and DCM PDUs carried
 * directly in CAN frames. Each list entry is tagged with a PGN. For every J1939 CAN channel it
 * writes a channel container and a node container, then one diagnostic-message-support entry per
 * SDU or PDU. Each entry carries a DmX support value looked up by PGN in the static tables, plus a
 * Tx or Rx PDU reference.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.J1939TpSduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IJ1939DcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IJ1939NmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpPg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The fields declared here are static lookup tables that the shown code only reads after creating
 * them, so each doTransform call works on data it collects itself; status reporting and options go
 * through the base class.
 */
public class J1939DcmTransformer extends AbstractV2ComTransformer {
	
	/**
	 * Pairs a PDU instance with its PGN and a flag for where it came from: true for an SDU found
	 * through a TP parameter group, false for a DCM PDU found directly. The flag decides which
	 * support table getSupportString consults.
	 */
	private static class J1939DcmPduInfo {
		/**
		 * Null when the TP parameter group's PGN is invalid or the PDU has no extended CAN id;
		 * such entries get no DmX support value.
		 */
		public final Long pgn;
		public final boolean isSdu;
		public final AbstractPduInstance pduInst;

		public J1939DcmPduInfo(Long pgn, AbstractPduInstance pduInst, boolean isSdu) {
			this.pgn = pgn;
			this.pduInst = pduInst;
			this.isSdu = isSdu;
		}

		@Override
		public String toString() {
			// A missing PGN prints as the word null, so an SDU entry with PGN 65226 prints as its
			// short name followed by "/65226/Sdu".
			return this.pduInst.getPdu().getShortName() + "/" + (this.pgn != null ? this.pgn.toString() : "null") +
					"/" + (this.isSdu ? "Sdu" : "Pdu");			
		}
	}
	
	/**
	 * Mapping of PGN -> DmX support value
	 * PDUs of the given PGN will be marked as supported
	 */
	private static final Map<Long, String> PGN_TO_DMX_SDU_SUPPORT_MAP = createPGNToDmxSduSupportMap();

	/**
	 * Contains all DmXs indexed by PGN and communication direction. During import PDUs with same PGN and direction
	 * and support for DmX will be marked as supported.
	 */
	private static final Map<Pair<Long, CommunicationDirectionType>, String> PGN_TO_DMX_PDU_SUPPORT_MAP = createPGNToDmxPduSupportMap();
	
	/**
	 * Both prefixes are joined to the same mangled cluster name, so a cluster mangled to "Bus1"
	 * yields channel "J1939DcmChannel_Bus1" and node "J1939DcmNode_Bus1".
	 */
	private static final String PREFIX_DCM_CHANNEL = "J1939DcmChannel_";
	private static final String PREFIX_DCM_NODE = "J1939DcmNode_";

	/**
	 * Keyed by PGN and direction, so a directly found PDU is only marked supported when both
	 * match. PGN 57088 received (IN) gives J1939DCM_DM13_SUPPORT, while the same PGN sent (OUT)
	 * finds no entry.
	 */
	private static Map<Pair<Long, CommunicationDirectionType>, String> createPGNToDmxPduSupportMap() {
		Map<Pair<Long, CommunicationDirectionType>, String> ret = new LinkedHashMap<Pair<Long,CommunicationDirectionType>, String>();
		ret.put(new Pair<Long, CommunicationDirectionType>(65230L, CommunicationDirectionType.OUT), "J1939DCM_DM05_SUPPORT");
		ret.put(new Pair<Long, CommunicationDirectionType>(57088L, CommunicationDirectionType.IN), "J1939DCM_DM13_SUPPORT");
		ret.put(new Pair<Long, CommunicationDirectionType>(49408L, CommunicationDirectionType.OUT), "J1939DCM_DM21_SUPPORT");
		ret.put(new Pair<Long, CommunicationDirectionType>(64950L, CommunicationDirectionType.OUT), "J1939DCM_DM24_SUPPORT");
		ret.put(new Pair<Long, CommunicationDirectionType>(40448L, CommunicationDirectionType.OUT), "J1939DCM_DM29_SUPPORT");
		return ret;
	}


	/**
	 * Keyed by PGN alone, because every SDU that reaches the lookup has already been limited to
	 * the OUT direction by isSupportedDcmSdu. Lookups use get, so insertion order has no effect on
	 * results.
	 */
	private static Map<Long, String> createPGNToDmxSduSupportMap() {
		// keys are PGNs, values are the matching DmX support values; any other PG is treated as unsupported
		Map<Long, String> ret = new LinkedHashMap<Long, String>();
		ret.put(65226L, "J1939DCM_DM01_SUPPORT");
		ret.put(65227L, "J1939DCM_DM02_SUPPORT");
		ret.put(65228L, "J1939DCM_DM03_SUPPORT");
		ret.put(65229L, "J1939DCM_DM04_SUPPORT");
		ret.put(65231L, "J1939DCM_DM06_SUPPORT");
		ret.put(58112L, "J1939DCM_DM07_SUPPORT");
		ret.put(65232L, "J1939DCM_DM08_SUPPORT");
		ret.put(65233L, "J1939DCM_DM09_SUPPORT");
		ret.put(65234L, "J1939DCM_DM10_SUPPORT");
		ret.put(65235L, "J1939DCM_DM11_SUPPORT");
		ret.put(65236L, "J1939DCM_DM12_SUPPORT");
		ret.put(55552L, "J1939DCM_DM14_SUPPORT");
		ret.put(55296L, "J1939DCM_DM15_SUPPORT");
		ret.put(55040L, "J1939DCM_DM16_SUPPORT");
		ret.put(54784L, "J1939DCM_DM17_SUPPORT");
		ret.put(54272L, "J1939DCM_DM18_SUPPORT");
		ret.put(54016L, "J1939DCM_DM19_SUPPORT");
		ret.put(49664L, "J1939DCM_DM20_SUPPORT");
		ret.put(49920L, "J1939DCM_DM22_SUPPORT");
		ret.put(64949L, "J1939DCM_DM23_SUPPORT");
		ret.put(64951L, "J1939DCM_DM25_SUPPORT");
		ret.put(64952L, "J1939DCM_DM26_SUPPORT");
		ret.put(64898L, "J1939DCM_DM27_SUPPORT");
		ret.put(64896L, "J1939DCM_DM28_SUPPORT");
		ret.put(41984L, "J1939DCM_DM30_SUPPORT");
		ret.put(41728L, "J1939DCM_DM31_SUPPORT");
		ret.put(41472L, "J1939DCM_DM32_SUPPORT");
		ret.put(41216L, "J1939DCM_DM33_SUPPORT");
		ret.put(40960L, "J1939DCM_DM34_SUPPORT");
		ret.put(40704L, "J1939DCM_DM35_SUPPORT");
		ret.put(64868L, "J1939DCM_DM36_SUPPORT");
		ret.put(64867L, "J1939DCM_DM37_SUPPORT");
		ret.put(64866L, "J1939DCM_DM38_SUPPORT");
		ret.put(64865L, "J1939DCM_DM39_SUPPORT");
		ret.put(64864L, "J1939DCM_DM40_SUPPORT");
		ret.put(64863L, "J1939DCM_DM41_SUPPORT");
		ret.put(64862L, "J1939DCM_DM42_SUPPORT");
		ret.put(64861L, "J1939DCM_DM43_SUPPORT");
		ret.put(64860L, "J1939DCM_DM44_SUPPORT");
		ret.put(64859L, "J1939DCM_DM45_SUPPORT");
		ret.put(64858L, "J1939DCM_DM46_SUPPORT");
		ret.put(64857L, "J1939DCM_DM47_SUPPORT");
		ret.put(64856L, "J1939DCM_DM48_SUPPORT");
		ret.put(64855L, "J1939DCM_DM49_SUPPORT");
		ret.put(64854L, "J1939DCM_DM50_SUPPORT");
		ret.put(64853L, "J1939DCM_DM51_SUPPORT");
		ret.put(64852L, "J1939DCM_DM52_SUPPORT");
		ret.put(64721L, "J1939DCM_DM53_SUPPORT");
		ret.put(64722L, "J1939DCM_DM54_SUPPORT");
		ret.put(64723L, "J1939DCM_DM55_SUPPORT");
		ret.put(64711L, "J1939DCM_DM56_SUPPORT");
		ret.put(64710L, "J1939DCM_DM57_SUPPORT");
		return ret;
	}

	public J1939DcmTransformer() {
		super("J1939Dcm");
	}

	/**
	 * The PDU-instance map is built first because both the SDU and the PDU collection read from
	 * it. The channel and node lists are created once before the loop, so every channel adds its
	 * containers to the same two lists.
	 */
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options,
			DCtxt dataContext, INameMangler nm) throws APIException {
		// get J1939 physical channels for the given ECU
		List<ICanPhysicalChannel> j1939PhysChns = J1939Helper.getJ1939PhysicalChannels(ecuInstance, systemModel);
		// With no J1939 channel, no J1939DcmConfigSet is written and only a nothing-to-import
		// status is recorded.
		if (!j1939PhysChns.isEmpty()) {
			// Passing m_status lets the collector report its problems into this transformer's
			// status.
			DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, this.m_status);
			// collect available PDU instances
			Map<IPdu, List<AbstractPduInstance>> j1939PduInsts = getJ1939PduInstances(dic);
			// collect SDU info per channel
			Map<IPhysicalChannel, List<J1939DcmPduInfo>> reqSdusByPhysChannel = getDcmSdusByJ1939Channel(j1939PduInsts, dic);
			// collect PDU info per channel
			Map<IPhysicalChannel, List<J1939DcmPduInfo>> reqRespPdusByPhysChannel = getDcmPdusByJ1939Channel(j1939PduInsts);
			// collect J1939 NM clusters with their nodes
			Map<IJ1939NmCluster, LinkedHashSet<INmNode>> j1939NmClusters = J1939Helper.getJ1939NmClusters(ecuInstance, systemModel);
			// navigate to the J1939Dcm root path
			DCtxt cfgList = dataContext.ctr.nsAddCtrLst("J1939DcmConfigSet");
			DCtxt cfg = cfgList.ctr.nsAddCtr("IDENTIFIABLE", "J1939DcmConfigSet");
			DCtxt j1939DcmChnList = cfg.ctr.nsAddCtrLst("J1939DcmChannel");
			DCtxt j1939DcmNodeList = cfg.ctr.nsAddCtrLst("J1939DcmNode");
			// export all provided CAN physical channel
			for (ICanPhysicalChannel j1939PhysChn : j1939PhysChns) {
				// A channel with no TP SDUs and no DCM PDUs gets an empty list, and its node is
				// still exported with an empty support list.
				List<J1939DcmPduInfo> sdusAndPdusOfCh = getSdusAndPDusOfChannel(reqSdusByPhysChannel, reqRespPdusByPhysChannel, j1939PhysChn);
				// export J1939Dcm channel
				DCtxt chCtr = exportJ1939DcmChannel(j1939PhysChn, j1939DcmChnList, nm);
				// export the J1939Dcm rm node including PDU references
				exportJ1939DcmNode(j1939PhysChn, J1939Helper.getJ1939NmNodeOfPhysicalChannel(j1939NmClusters, j1939PhysChn), chCtr, j1939DcmNodeList, 
						sdusAndPdusOfCh, nm);
			}
		} else {
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("J1939Cluster"));
		}
	}

	/**
	 * Uses the mangled cluster name, not a channel name, for both the container name and the ComM
	 * network handle reference. The returned container is used later as the target of each support
	 * entry's channel reference.
	 */
	private DCtxt exportJ1939DcmChannel(ICanPhysicalChannel j1939PhysChn, DCtxt j1939DcmChnList, INameMangler nm) {
		String channelName = nm.getMangledName(SystemModelAdaptor.getClusterOfPhysicalChannel(j1939PhysChn));
		DCtxt channelCtr = j1939DcmChnList.ctr.nsAddCtr("IDENTIFIABLE", PREFIX_DCM_CHANNEL + channelName);
		RefHelper.addRefWithValue(channelCtr, "J1939DcmComMChannelRef", J1939Helper.getComMNetworkHandleRef(channelName, getOptionsMap()));
		return channelCtr;
	}

	/**
	 * Recomputes the same mangled cluster name as exportJ1939DcmChannel, so the node's name
	 * matches its channel's. The RmUser reference is always written.
	 */
	private void exportJ1939DcmNode(IPhysicalChannel ch, INmNode nmNode, DCtxt chCtr, DCtxt j1939DcmNodeList, List<J1939DcmPduInfo> sdusAndPdusOfCh, INameMangler nm) {
		String networkName = nm.getMangledName(SystemModelAdaptor.getClusterOfPhysicalChannel(ch));

		DCtxt nodeDCtxt = j1939DcmNodeList.ctr.nsAddCtr("IDENTIFIABLE", PREFIX_DCM_NODE + networkName);
		// add rm user reference
		RefHelper.addRefWithValue(nodeDCtxt, "J1939DcmNodeRmUserRef", J1939Helper.getJ1939RmUserRef(networkName, getOptionsMap()));
		// add nm node reference
		if (nmNode != null) {
			// Written only when the helper found an NM node for this channel; otherwise the node
			// has no J1939DcmNmNodeRef.
			RefHelper.addRefWithValue(nodeDCtxt, "J1939DcmNmNodeRef", J1939Helper.getJ1939NmNodeRef(nm.getMangledName(nmNode), getOptionsMap()));
		}
		
		// add support messages
		DCtxt msgListDCtxt = nodeDCtxt.ctr.nsAddCtrLst("J1939DcmDiagnosticMessageSupport");
		// Entries are written in list order, which puts SDUs ahead of directly found PDUs.
		for (J1939DcmPduInfo sduOfCh : sdusAndPdusOfCh) {
			exportSduOrPdu(sduOfCh, chCtr, msgListDCtxt);
		}
	}

	/**
	 * Uses the instance name, with the add-instance-suffix option applied, for the entry itself
	 * and again for the nested Tx/Rx container and its EcuC PDU reference, so all three names
	 * match.
	 */
	private void exportSduOrPdu(J1939DcmPduInfo sduOrPduOfCh, DCtxt chCtr, DCtxt msgListDCtxt) {
		// add instance
		DCtxt sduCtr = msgListDCtxt.ctr.nsAddCtr("IDENTIFIABLE", sduOrPduOfCh.pduInst.getInstanceName(isAddInstanceSuffixOptionSet()));
		// add channel reference
		RefHelper.addRefWithCtr(sduCtr, "J1939DcmDiagnosticMessageSupportChannelRef", chCtr);
		// add support value
		String supportString = getSupportString(sduOrPduOfCh);
		// A missing support value does not drop the entry. It is still written with its channel
		// and PDU references, and a could-not-set-parameter status records its path.
		if (supportString != null) {
			sduCtr.var.nsAddValue("ENUMERATION", "J1939DcmDmxSupport", supportString);
		}
		else {
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("J1939DcmDmxSupport", sduCtr.getPath()));
		}
		// add DCM reference depending on the communication direction
		if (sduOrPduOfCh.pduInst.getDirection() == CommunicationDirectionType.OUT) {
			exportJ1939DcmPduInstance(sduOrPduOfCh.pduInst, sduCtr, "J1939DcmTxPdu", "J1939DcmTxPduRef");
		}
		else {
			// Any direction other than OUT lands here as Rx. SDU entries are always OUT, so only
			// directly found PDUs can become Rx.
			exportJ1939DcmPduInstance(sduOrPduOfCh.pduInst, sduCtr, "J1939DcmRxPdu", "J1939DcmRxPduRef");
		}
	}

	/**
	 * Returns null when the PGN is null or the relevant table has no entry. An SDU with PGN 65226
	 * yields J1939DCM_DM01_SUPPORT. A PDU with PGN 65230 and direction OUT yields
	 * J1939DCM_DM05_SUPPORT, but a PDU with PGN 65226 yields null because that PGN is only in the
	 * SDU table.
	 */
	private String getSupportString(J1939DcmPduInfo sduOrPduOfCh) {
		String ret = null;
		// no support value without a known PGN
		if (sduOrPduOfCh.pgn != null) {
			CommunicationDirectionType dir = sduOrPduOfCh.pduInst.getDirection();
			ret = sduOrPduOfCh.isSdu ? PGN_TO_DMX_SDU_SUPPORT_MAP.get(sduOrPduOfCh.pgn) :
				PGN_TO_DMX_PDU_SUPPORT_MAP.get(new Pair<Long, CommunicationDirectionType>(sduOrPduOfCh.pgn, dir));
		}
		return ret;
	}

	/**
	 * Creates the named Tx or Rx child container with a short-name attribute under the support
	 * entry, then places the EcuC PDU reference inside it.
	 */
	private void exportJ1939DcmPduInstance(AbstractPduInstance dcmPduInst, DCtxt parentCtr, String containerName, String pduEcuCRefName) {
		String pduInstName = dcmPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
		DCtxt pduInstCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, containerName, pduInstName);
		exportPduInstanceRef(dcmPduInst, pduInstCtr, pduEcuCRefName);
	}

	private void exportPduInstanceRef(AbstractPduInstance pduInst, DCtxt parentCtr, String refName) {
		String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
		// The reference value is built from the instance name and the options map, so it points at
		// the EcuC PDU of the same name.
		RefHelper.addRefWithValue(parentCtr, refName, RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
	}

	/**
	 * Merges a channel's SDU entries before its PDU entries. A channel missing from either map
	 * just contributes nothing, and both missing gives an empty list. The maps are keyed by
	 * IPhysicalChannel and queried with the CAN channel object itself.
	 */
	private List<J1939DcmPduInfo> getSdusAndPDusOfChannel(Map<IPhysicalChannel, List<J1939DcmPduInfo>> infoSdus,
			Map<IPhysicalChannel, List<J1939DcmPduInfo>> infoPdus, ICanPhysicalChannel j1939PhysChn) {
		List<J1939DcmPduInfo> ret = new ArrayList<J1939DcmPduInfo>();
		// add SDUs of channel
		List<J1939DcmPduInfo> infoSdusOfChn = infoSdus.get(j1939PhysChn);
		if (infoSdusOfChn != null) {
			ret.addAll(infoSdusOfChn);
		}
		// add PDUs of channel
		List<J1939DcmPduInfo> infoPdusOfChn = infoPdus.get(j1939PhysChn);
		if (infoPdusOfChn != null) {
			ret.addAll(infoPdusOfChn);
		}
		return ret;
	}

	/** Retrieves DCM related PDU instances as SDUs grouped by channel */
	private Map<IPhysicalChannel, List<J1939DcmPduInfo>> getDcmSdusByJ1939Channel(Map<IPdu, List<AbstractPduInstance>> j1939PduInsts, DatagramInstanceCollector dic) {
		// A channel that has TP connections gets an entry even when none of its SDUs qualify, in
		// which case its list is empty.
		Map<IPhysicalChannel, List<J1939DcmPduInfo>> ret = new LinkedHashMap<IPhysicalChannel, List<J1939DcmPduInfo>>();
		// get TP connections
		LinkedHashSet<IJ1939TpConnection> j1939TpConns = TpInfoCollector.getJ1939TpConnectionsOfEcuInstance(dic.getEcu(), dic.getSystem());
		// group connections by channels
		Map<IPhysicalChannel, List<IJ1939TpConnection>> chn2Conns = j1939TpConns.stream().filter(tpConn -> J1939Helper.getPhysicalChannelOfConnection(tpConn) != null).collect(
				OrderedGrouper.groupingBy(tpConn -> J1939Helper.getPhysicalChannelOfConnection(tpConn)));
		
		// Connections whose physical channel could not be determined were dropped by the filter
		// above, so every key here is non-null.
		for (Map.Entry<IPhysicalChannel, List<IJ1939TpConnection>> entry : chn2Conns.entrySet()) {
			IPhysicalChannel ch = entry.getKey();
			List<IJ1939TpConnection> tpConns = entry.getValue();
			List<J1939DcmPduInfo> dcmSduInstsOfChannel = getDcmTpSduInstancesOfTpConnections(ch, tpConns, j1939PduInsts, dic);
			ret.put(ch, dcmSduInstsOfChannel);
		}
		return ret;
	}

	/** Retrieves DCM related PDU instances grouped by channel */
	private Map<IPhysicalChannel, List<J1939DcmPduInfo>> getDcmPdusByJ1939Channel(Map<IPdu, List<AbstractPduInstance>> j1939PduInsts) {
		// Flattens the instances of all PDUs, keeps DCM PDUs carried in CAN frames, and groups
		// them by channel, converting each to an entry with isSdu false. Unlike the SDU path, no
		// direction filter applies here.
		return j1939PduInsts.values().stream().flatMap(li -> li.stream()).filter(i -> isSupportedDcmPdu(i))
				.collect(OrderedGrouper.groupingBy(i -> i.getPhysicalChannel(), i -> makePduInfo(i)));
	}

	/**
	 * Derives the PGN from the instance's extended CAN id. When the helper finds no extended id,
	 * the PGN stays null and the entry later gets no support value.
	 */
	private J1939DcmPduInfo makePduInfo(AbstractPduInstance pduInst) {
		Long pgn = null;
		Optional<Long> optExtCanId = J1939Helper.getExtendedCanId(pduInst);
		if (optExtCanId.isPresent()) {
			pgn = J1939Helper.getPGNFromExtendedCanId(optExtCanId.get());
		}
		return new J1939DcmPduInfo(pgn, pduInst, false);
	}

	private boolean isSupportedDcmPdu(AbstractPduInstance pduInst) {
		// Both tests must hold: the PDU is a J1939 DCM PDU, and its frame instance is a CAN frame
		// instance.
		return pduInst.getPdu() instanceof IJ1939DcmIPdu && pduInst.getFrameInstance() instanceof CanFrameInstance;
	}

	/**
	 * The direction is worked out once per connection relative to this ECU and applies to every
	 * SDU of its parameter groups. The PGN is taken per parameter group and becomes null when
	 * marked invalid.
	 */
	private List<J1939DcmPduInfo> getDcmTpSduInstancesOfTpConnections(IPhysicalChannel ch, List<IJ1939TpConnection> j1939TpConns, Map<IPdu, List<AbstractPduInstance>> j1939PduInsts, DatagramInstanceCollector dic) {
		List<J1939DcmPduInfo> ret = new ArrayList<J1939DcmPduInfo>();
		for (IJ1939TpConnection j1939TpConn : j1939TpConns) {
			CommunicationDirectionType dir = J1939Helper.getDirection(j1939TpConn, dic.getEcu());
			for (IJ1939TpPg tpPG : j1939TpConn.getTpPgs()) {
				Long pgn = tpPG.isPgnValid() ? Long.valueOf(tpPG.getPgn()) : null;
				// SDUs with no matching instance on this channel (null), non-DCM SDUs, and SDUs
				// not sent by this ECU are dropped before an entry is created.
				tpPG.getSdus().stream().map(sdu -> getSduInstance(sdu, dir, ch, j1939PduInsts)).filter(sduInst -> isSupportedDcmSdu(sduInst)).forEach(sduInst -> {
					ret.add(new J1939DcmPduInfo(pgn, sduInst, true));
				});
			}
		}
		return ret;
	}

	private boolean isSupportedDcmSdu(AbstractPduInstance pduInst) {
		// The null check comes first so this filter can absorb getSduInstance's null result
		// without failing.
		return pduInst != null && pduInst.getPdu() instanceof IJ1939DcmIPdu && pduInst.getDirection() == CommunicationDirectionType.OUT;
	}
	
	/**
	 * Returns the first instance of the SDU whose direction matches, that lies on the given
	 * channel, and that is a TP SDU instance. Returns null if the SDU has no instances or none
	 * match.
	 */
	private J1939TpSduInstance getSduInstance(IIPdu sdu, CommunicationDirectionType dir, IPhysicalChannel ch, Map<IPdu, List<AbstractPduInstance>> j1939PduInsts) {
		J1939TpSduInstance ret = null;
		List<AbstractPduInstance> pduInsts = j1939PduInsts.get(sdu);
		if (pduInsts != null) {
			for (AbstractPduInstance pduInst : pduInsts) {
				// The channel test compares object identity, so the instance must hold the very
				// same channel object that grouped the connections.
				if (pduInst.getDirection() == dir && pduInst.getPhysicalChannel() == ch && pduInst instanceof J1939TpSduInstance) {
					ret = (J1939TpSduInstance)pduInst;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Keeps only instances whose physical channel belongs to a J1939 cluster and groups them by
	 * PDU, so several instances of one PDU, for example on different channels or in different
	 * directions, share one list.
	 */
	private Map<IPdu, List<AbstractPduInstance>> getJ1939PduInstances(DatagramInstanceCollector dic) {
		return dic.getAllPduInstances().stream().filter(pi -> 
				SystemModelAdaptor.getClusterOfPhysicalChannel(pi.getPhysicalChannel()) instanceof IJ1939Cluster)
				.collect(OrderedGrouper.groupingBy(pi -> pi.getPdu()));
	}
}
