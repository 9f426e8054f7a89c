/*
 * Turns the system description of one ECU into a DoIP module configuration. doTransform collects
 * the ECU's Ethernet SDU instances. It groups them by VLAN and then by tester/ECU logical address
 * pair into DoIPChannel objects, each holding at most one request (IN) SDU and one response SDU.
 * It drops tester-side channels and all connections on their VLANs, then hands the rest to a
 * handler chosen by the module's spec version. The pre-4.6.0 handler writes one flat config set;
 * the 4.6.0+ handler writes one DoIPInterface container per interface, including routing
 * activations. Both handlers build the target and tester address container maps before the
 * channels, because channel containers reference those address containers.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector.getDoIPTpConnectionInfo;
import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector.firstOrNull;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.DoIPModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector.DoIPConnectionInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector.DoIpTpConnectionInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpLogicAddress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Registers under the name "DoIP" with the base transformer; doTransform is the only entry point,
 * and every helper below is driven from it through an ISpecVersionHandler.
 */
public class DoIPTransformer extends AbstractV2ComTransformer {

	public DoIPTransformer() {
		super("DoIP");
	}

	@Override
	public void doTransform(ISystem system, IEcuInstance ecu, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		// One collector serves both channel building and connection collection below; it receives
		// m_status, so its messages land in the same status as this transformer's.
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, system, nm, m_status);
		ISpecVersionHandler hnd = createSpecVersionHandler(modules);
		// The split keeps non-tester channels in getFirst and tester channels in getLast, because
		// the filter retains instances whose isTesterDoIPChannel is false.
		Pair<Collection<DoIPChannel>, Collection<DoIPChannel>> ecuAndTesterDoIpChns = getEcuAndTesterDoIPChannels(getDoIPChannels(ecu, dic));
		Collection<DoIPChannel> ecuDoIPChns = ecuAndTesterDoIpChns.getFirst();
		// Example: if a tester channel's SDUs sit on VLAN A, every DoIPConnectionInfo whose m_vlan
		// is A is excluded from the configuration below.
		Set<IPhysicalChannel> vlansOfTesterDoIPChannels = getVLANsOfTesterDoIPChannels(ecuAndTesterDoIpChns.getLast());
		Collection<DoIPConnectionInfo> allDoIPConnections = DoIPConnectionInfoCollector.getDiagnosticConnectionInfo(dic, ecu, system);
		Collection<DoIPConnectionInfo> ecuDoIpConnections = getDoIpConnectionsOfNonTesterVLANs(allDoIPConnections, vlansOfTesterDoIPChannels);
		// Only the ECU channels decide whether the module is written; connections on their own do
		// not trigger any output.
		if (!ecuDoIPChns.isEmpty()) {
			hnd.configureModule(dataContext, ecuDoIPChns, ecuDoIpConnections, nm);
		} else {
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("DoIpTpConnection"));
		}
	}

	/**
	 * A compare result of 0 or more means the DoIP module's spec version is 4.6.0 or newer, which
	 * selects the interface-based layout; anything older gets OldSpecVersionHandler.
	 */
	private ISpecVersionHandler createSpecVersionHandler(Map<String, ModuleConfiguration> modules) {
		boolean supportsASR460Spec = ModuleSpecVersionHelper.compareModuleVersions( //
				getDoIPSpecVersion(modules), ModuleSpecVersionHelper.VERSION_4_6_0) >= 0;
		return supportsASR460Spec //
				? new ACG46SpecVersionHandler(m_status, isAddInstanceSuffixOptionSet(), getOptionsMap()) //
				: new OldSpecVersionHandler(m_status, isAddInstanceSuffixOptionSet(), getOptionsMap());
	}

	/**
	 * With interfaces, the "DoIPConfigSet" container goes straight under the module context;
	 * without them, a "DoIPConfigSet" container list is added first and the container is created
	 * inside it.
	 */
	private static DCtxt createDoIPCfgSet(DCtxt dataContext, boolean supportsInterfaces) {
		DCtxt parent = supportsInterfaces ? dataContext : dataContext.ctr.nsAddCtrLst("DoIPConfigSet");
		return parent.ctr.nsAddCtr("IDENTIFIABLE", "DoIPConfigSet");
	}

	private ModuleVersion getDoIPSpecVersion(Map<String, ModuleConfiguration> modules) {
		// The returned version is only used by the 4.6.0 comparison in createSpecVersionHandler.
		return ModuleSpecVersionHelper.getModuleSpecVersion("DoIP", modules, ModuleSpecVersionHelper.VERSION_4_1_3);
	}

	/**
	 * Keeps the input order. A connection with a null m_vlan is always kept, because
	 * getVLANsOfTesterDoIPChannels never puts null into the set.
	 */
	private Collection<DoIPConnectionInfo> getDoIpConnectionsOfNonTesterVLANs(Collection<DoIPConnectionInfo> allDoIpConnections, Set<IPhysicalChannel> vlansOfTesterDoIPChannels) {
		LinkedList<DoIPConnectionInfo> ret = new LinkedList<>();
		for (DoIPConnectionInfo doIPConnection : allDoIpConnections) {
			if (!vlansOfTesterDoIPChannels.contains(doIPConnection.m_vlan)) {
				ret.add(doIPConnection);
			}
		}
		return ret;
	}

	/**
	 * The LinkedHashSet removes duplicates when several tester channels share one VLAN. Channels
	 * with no SDU, and therefore no VLAN, are skipped.
	 */
	private Set<IPhysicalChannel> getVLANsOfTesterDoIPChannels(Collection<DoIPChannel> testerDoIPChns) {
		LinkedHashSet<IPhysicalChannel> ret = new LinkedHashSet<>();
		for (DoIPChannel testerDoIPChn : testerDoIPChns) {
			IPhysicalChannel vlan = testerDoIPChn.getVLANOfDoIPChannel();
			if (vlan != null) {
				ret.add(vlan);
			}
		}
		return ret;
	}

	/**
	 * Splits the given Collection in two by using {@link DoIPChannel#isTesterDoIPChannel()} to decide on the destiny of a given DoiPChannel instance.
	 *
	 * @param doIPChns
	 *            The Collection of {@link DoIPChannel} to split
	 * @return A Pair of ECU DoIP channels and Tester DoIP Channels
	 */
	private Pair<Collection<DoIPChannel>, Collection<DoIPChannel>> getEcuAndTesterDoIPChannels(Collection<DoIPChannel> doIPChns) {
		return AbstractInstanceFilter.split(new AbstractInstanceFilter<DoIPChannel>() {
			@Override
			public boolean retainInst(DoIPChannel inst) {
				return !inst.isTesterDoIPChannel();
			}
		}, doIPChns);
	}

	/**
	 * Builds one DoIP channel per VLAN and source/target address pair of the DoIP SDU instances.
	 *
	 * @param ecu
	 *            The ECU to limit the channels to
	 * @param dic
	 *            The collector providing the SDU instances
	 * @return The DoIP channels
	 */
	private Collection<DoIPChannel> getDoIPChannels(IEcuInstance ecu, DatagramInstanceCollector dic) {
		// Two-level grouping: first by physical channel, then inside each VLAN by address pair, so
		// an address pair used on two VLANs yields two channels.
		LinkedList<DoIPChannel> ret = new LinkedList<>();
		Map<IPhysicalChannel, Collection<EthernetSduInstance>> doIPSduInstsGroupedByVLAN = getDoIPSduInstsGroupedByVLAN(dic);
		ConnectionInfoGrouper connInfoGrouper = new ConnectionInfoGrouper(ecu);

		for (IPhysicalChannel chn : doIPSduInstsGroupedByVLAN.keySet()) {
			// Groups whose physical channel is not an IEthernetPhysicalChannel produce no DoIP
			// channel at all.
			if (chn instanceof IEthernetPhysicalChannel) {
				IEthernetPhysicalChannel vlan = (IEthernetPhysicalChannel) chn;
				// ConnectionInfoGrouper swaps the addresses of OUT SDUs, so a request and its
				// response end up under the same address-pair key and form one channel.
				Map<DoIpTpConnectionInfo, Collection<EthernetSduInstance>> sduInstsGrpedBySrcTgtAddrs //
						= AbstractInstanceGrouper.group(connInfoGrouper, doIPSduInstsGroupedByVLAN.get(vlan));
				for (DoIpTpConnectionInfo doIpTpConnInfo : sduInstsGrpedBySrcTgtAddrs.keySet()) {
					ret.add(getDoIPChannel(doIpTpConnInfo, sduInstsGrpedBySrcTgtAddrs.get(doIpTpConnInfo)));
				}
			}

		}

		return ret;
	}

	/**
	 * IN SDUs are treated as requests and go to getFirst; every other direction counts as a
	 * response.
	 */
	private DoIPChannel getDoIPChannel(DoIpTpConnectionInfo doIpTpConnInfo, Collection<EthernetSduInstance> sduInsts) {
		Pair<Collection<EthernetSduInstance>, Collection<EthernetSduInstance>> rqRsSduInsts = AbstractInstanceFilter.split(new AbstractInstanceFilter<EthernetSduInstance>() {
			@Override
			public boolean retainInst(EthernetSduInstance inst) {
				return inst.getDirection() == CommunicationDirectionType.IN;
			}
		}, sduInsts);
		Collection<EthernetSduInstance> rqSdus = rqRsSduInsts.getFirst();
		Collection<EthernetSduInstance> rsSdus = rqRsSduInsts.getLast();

		// Only one SDU per direction is kept; when a group has several IN SDUs the rest are not
		// stored. Either argument may be null when a direction is missing.
		return new DoIPChannel(firstOrNull(rqSdus), firstOrNull(rsSdus), doIpTpConnInfo);
	}

	/**
	 * Prefers the request SDU and falls back to the response SDU, so a response-only channel still
	 * gets a name from its DoIpTpConnection.
	 */
	private static String getDoIPChannelName(DoIPChannel chn, INameMangler nm) {
		EthernetSduInstance sduInst = chn.m_rqSduInstance != null ? chn.m_rqSduInstance : chn.m_respSduInstance;
		return nm.getMangledName(sduInst.getDoIpTpConnection());
	}

	/**
	 * Keeps only Ethernet SDU instances and groups them by the physical channel each reports.
	 * getDoIPChannels later ignores non-Ethernet channels.
	 */
	private Map<IPhysicalChannel, Collection<EthernetSduInstance>> getDoIPSduInstsGroupedByVLAN(DatagramInstanceCollector dic) {
		Collection<SduInstance> doIpSduInsts = AbstractInstanceFilter.apply(new AbstractInstanceFilter<SduInstance>() {
			@Override
			public boolean retainInst(SduInstance inst) {
				return inst instanceof EthernetSduInstance;
			}
		}, dic.getAllSduInstances());
		// The cast cannot fail, because the filter above retained only EthernetSduInstance
		// objects.
		Collection<EthernetSduInstance> ethSduInstances = doIpSduInsts.stream().map(sduInst -> (EthernetSduInstance) sduInst).collect(Collectors.toList());
		return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IPhysicalChannel, EthernetSduInstance>() {
			@Override
			public IPhysicalChannel getGroup(EthernetSduInstance inst) {
				return inst.getPhysicalChannel();
			}
		}, ethSduInstances);

	}

	/**
	 * Reports only when more than one PDU exists; it names the first one as the used one, matching
	 * the firstOrNull choice made by the export code.
	 */
	private static void checkMultiplePDUs(String doIPChannel, Collection<? extends AbstractPduInstance> coll, String dir, String type, ISpecVersionHandler hnd) {
		if (coll.size() > 1) {
			String usedInstName = coll.iterator().next().getInstanceName(hnd.getAddInstanceSuffix());
			hnd.getStatus().addStatus(DoIPModelTransformerOperationStatus.MULTIPLE_PDUS_FOUND(dir, type, doIPChannel, usedInstName));
		}
	}

	/**
	 * Writes one container per channel, named after the channel's mangled DoIpTpConnection. SA and
	 * TA refs point to the tester and target address containers built earlier, looked up by logic
	 * address object.
	 */
	private static void exportChannels(LinkedHashMap<IDoIpLogicAddress, DCtxt> targetAddressesToCtrs, LinkedHashMap<IDoIpLogicAddress, DCtxt> testersToCtrs, DCtxt configSetCtr, Collection<DoIPChannel> doIPChannels, ISpecVersionHandler hnd,
			INameMangler nm) {
		DCtxt channelLst = configSetCtr.ctr.nsAddCtrLst("DoIPChannel");
		for (DoIPChannel doIPChannel : doIPChannels) {
			String channelName = getDoIPChannelName(doIPChannel, nm);
			DCtxt channelCtr = channelLst.ctr.nsAddCtr("IDENTIFIABLE", channelName);
			RefHelper.addRefWithCtr(channelCtr, "DoIPChannelSARef", testersToCtrs.get(doIPChannel.getTesterAddress()));
			RefHelper.addRefWithCtr(channelCtr, "DoIPChannelTARef", targetAddressesToCtrs.get(doIPChannel.getEcuAddress()));

			// A missing request PDU is reported as NO_PDU_FOUND for the channel.
			if (doIPChannel.m_rqSduInstance != null) {
				exportPdu(channelCtr, doIPChannel.m_rqSduInstance, "DoIPPduRRxPdu", hnd);
			} else {
				hnd.getStatus().addStatus(DoIPModelTransformerOperationStatus.NO_PDU_FOUND("Request", "Diagnosis", channelName));
			}

			// A missing response PDU is silently left out; no status is added for it.
			if (doIPChannel.m_respSduInstance != null) {
				exportPdu(channelCtr, doIPChannel.m_respSduInstance, "DoIPPduRTxPdu", hnd);
			}

		}
	}

	/**
	 * Target address containers go under the DoIPConnections container, while tester containers go
	 * under the config set or interface container passed by the handler.
	 */
	private static LinkedHashMap<IDoIpLogicAddress, DCtxt> exportTargetAddresses(Collection<DoIPChannel> doIPChns, DCtxt connectionsCtr) {
		return exportAddresses(connectionsCtr, "DoIPTargetAddress", "DoIPTargetAddressValue", doIPChns, c -> new Pair<>(c.getEcuAddressValue(), c.getEcuAddress()));
	}

	private static LinkedHashMap<IDoIpLogicAddress, DCtxt> exportTesterAddresses(Collection<DoIPChannel> doIPChns, DCtxt configSet) {
		return exportAddresses(configSet, "DoIPTester", "DoIPTesterSA", doIPChns, c -> new Pair<>(c.getTesterAddressValue(), c.getTesterAddress()));
	}

	/**
	 * Creates one container per distinct numeric address value and maps every logic address object
	 * with that value to it. Example: logic addresses X and Y both with value 3712 yield one
	 * "DoIPTargetAddress_3712" container, and both X and Y map to it. The container list is
	 * created even when no channel has an address value.
	 */
	private static LinkedHashMap<IDoIpLogicAddress, DCtxt> exportAddresses(DCtxt parentCtr, String addrCtrtName, String addressFieldName, Collection<DoIPChannel> doIPChns, //
			Function<DoIPChannel, Pair<Long, IDoIpLogicAddress>> makeAddressValLogicAddressPair) {
		LinkedHashMap<IDoIpLogicAddress, DCtxt> ret = new LinkedHashMap<>();
		DCtxt testerLst = parentCtr.ctr.nsAddCtrLst(addrCtrtName);
		Map<Long, Set<IDoIpLogicAddress>> addresses = getDoIPChannelAddresses(doIPChns, makeAddressValLogicAddressPair);
		for (Long addressValue : addresses.keySet()) {
			DCtxt testerAddressCtr = exportAddressCtr(testerLst, addressValue, addrCtrtName, addressFieldName);
			for (IDoIpLogicAddress testerLogicAddr : addresses.get(addressValue)) {
				ret.put(testerLogicAddr, testerAddressCtr);
			}
		}
		return ret;
	}

	/**
	 * Gives each tester container a ref list containing the union of routing activations of all
	 * logic addresses mapped to it. Activations without a container in routingActsToCtrs are
	 * skipped, so the list can end up empty; it is only omitted when the tester has no activations
	 * at all.
	 */
	private static void exportRoutingActivationRefsOfTesters(LinkedHashMap<IDoIpLogicAddress, DCtxt> testers, Map<IIdentifiable, DCtxt> routingActsToCtrs) {
		LinkedHashMap<DCtxt, Set<IIdentifiable>> testerCtrToRoutingActs = getTesterCtrToRoutingActivationMap(testers);
		for (DCtxt testerCtr : testerCtrToRoutingActs.keySet()) {
			Set<IIdentifiable> routingActsOfTester = testerCtrToRoutingActs.get(testerCtr);
			if (0 < routingActsOfTester.size()) {
				DCtxt routingActListOfTester = testerCtr.ref.nsAddLst(null, "DoIPRoutingActivationRef");
				for (IIdentifiable routingActOfTester : routingActsOfTester) {
					DCtxt referencedRoutingActCtr = routingActsToCtrs.get(routingActOfTester);
					if (referencedRoutingActCtr != null) {
						routingActListOfTester.ref.nsAddRef("REFERENCE", null, referencedRoutingActCtr);
					}
				}
			}
		}
	}

	/**
	 * Several logic addresses can share one tester container when they share a value, so their
	 * activation sets are merged. The LinkedHashSet drops duplicates while keeping the first-seen
	 * order.
	 */
	private static LinkedHashMap<DCtxt, Set<IIdentifiable>> getTesterCtrToRoutingActivationMap(LinkedHashMap<IDoIpLogicAddress, DCtxt> testers) {
		LinkedHashMap<DCtxt, Set<IIdentifiable>> ret = new LinkedHashMap<>();
		for (IDoIpLogicAddress testerLogicAddr : testers.keySet()) {
			DCtxt testerCtr = testers.get(testerLogicAddr);
			Set<IIdentifiable> routingActsOfTester = DoIPConnectionInfoCollector.getTesterRoutingActivationsOfLogicAddress(testerLogicAddr);
			ret.computeIfAbsent(testerCtr, newSet -> new LinkedHashSet<>()).addAll(routingActsOfTester);
		}

		return ret;
	}

	/**
	 * Maps each channel to an (address value, logic address) pair and drops pairs with a null
	 * value, because Collectors.groupingBy rejects null keys. Values keep their first-seen order,
	 * and logic addresses are deduplicated per value.
	 */
	private static Map<Long, Set<IDoIpLogicAddress>> getDoIPChannelAddresses(Collection<DoIPChannel> doIPChns, //
			Function<DoIPChannel, Pair<Long, IDoIpLogicAddress>> makeAddressValLogicAddressPair) {

		return doIPChns.stream().map(makeAddressValLogicAddressPair) //
				.filter(pair -> pair.getFirst() != null) //
				.collect(Collectors.groupingBy(pair -> pair.getFirst(), LinkedHashMap::new, //
						Collectors.mapping(pair -> pair.getLast(), //
								Collectors.toCollection(LinkedHashSet::new))));
	}

	/**
	 * Example: prefix "DoIPTester" and value 4096 produce the container "DoIPTester_4096", whose
	 * "DoIPTesterSA" integer parameter is set to 4096.
	 */
	private static DCtxt exportAddressCtr(DCtxt parentLst, Long addressValue, String addressCtrNamePrefix, String addressParamName) {
		String addressCtrName = new StringBuilder(addressCtrNamePrefix).append("_").append(addressValue.toString()).toString();
		DCtxt ret = parentLst.ctr.nsAddCtr("IDENTIFIABLE", addressCtrName);
		ret.var.nsAddInt("INTEGER", addressParamName, addressValue);
		return ret;
	}

	/**
	 * All three container lists are created up front, even when they stay empty. The vehicle
	 * announcement list name depends on whether the handler supports interfaces.
	 */
	private static void exportConnections(Collection<DoIPConnectionInfo> doIPConns, DCtxt connectionsCtr, ISpecVersionHandler hnd, INameMangler nm) {
		DCtxt connectionLstUdp = connectionsCtr.ctr.nsAddCtrLst("DoIPUdpConnection");
		DCtxt connectionLstUdpVehAnnouncement = connectionsCtr.ctr.nsAddCtrLst(hnd.supportsInterfaces() ? "DoIPUdpVehicleAnnouncementConnection" : "DoIPUdpVehicleAnnouncement");
		DCtxt connectionLstTcp = connectionsCtr.ctr.nsAddCtrLst("DoIPTcpConnection");

		for (DoIPConnectionInfo doIPConn : doIPConns) {
			// The connection name is the mangled VLAN, then '_', then the mangled tester socket
			// address; exportConnection and exportVehicleAnnouncementConnection append further
			// parts to it.
			StringBuilder b = new StringBuilder(nm.getMangledName(doIPConn.m_vlan)).append('_').append(nm.getMangledName(doIPConn.m_testerSocketAddress));
			String channelName = b.toString();

			// A tester socket at the limited broadcast address marks a vehicle announcement; for
			// these only the Tx PDUs are exported.
			if (isVehicleAnnouncementChannel(doIPConn)) {
				exportVehicleAnnouncementConnection(doIPConn.m_txPduInsts, channelName, "UdpVehicleAnnouncement", connectionLstUdpVehAnnouncement, hnd);
			} else {
				// Only the exact protocol string "Udp" selects the UDP list. Any other value,
				// including null, goes to the TCP list, since "Udp".equals tolerates null.
				DCtxt connectionLst = "Udp".equals(doIPConn.m_protocol) ? connectionLstUdp : connectionLstTcp;
				exportConnection(doIPConn.m_rxPduInsts, doIPConn.m_txPduInsts, channelName, doIPConn.m_protocol, doIPConn.m_shortNameSuffix, connectionLst, hnd);
			}
		}
	}

	private static boolean isVehicleAnnouncementChannel(DoIPConnectionInfo doipci) {
		return EthernetInfoCollector.isLimitedBroadcastAddress(doipci.m_testerSocketAddress);
	}

	/**
	 * Warns about extra PDUs before exporting only the first Rx and the first Tx PDU. The
	 * container is named channelName + protocol + suffix. PDU container names embed the protocol
	 * only with interfaces, for example "DoIPSoAdTcpRxPdu" versus "DoIPSoAdRxPdu".
	 */
	private static void exportConnection(Collection<AbstractPduInstance> rxDoIPPduInsts, Collection<AbstractPduInstance> txDoIPPduInsts, String channelName, String protocolName, String suffix, DCtxt connectionLst,
			ISpecVersionHandler hnd) {
		String pduType = "DoIP " + protocolName;
		checkMultiplePDUs(channelName, rxDoIPPduInsts, "Rx", pduType, hnd);
		checkMultiplePDUs(channelName, txDoIPPduInsts, "Tx", pduType, hnd);
		DCtxt connectionCtr = connectionLst.ctr.nsAddCtr("IDENTIFIABLE", channelName + protocolName + suffix);
		exportPdu(connectionCtr, firstOrNull(rxDoIPPduInsts), hnd.supportsInterfaces() ? "DoIPSoAd" + protocolName + "RxPdu" : "DoIPSoAdRxPdu", hnd);
		exportPdu(connectionCtr, firstOrNull(txDoIPPduInsts), hnd.supportsInterfaces() ? "DoIPSoAd" + protocolName + "TxPdu" : "DoIPSoAdTxPdu", hnd);
	}

	/**
	 * protocolName only shapes the container name, here "UdpVehicleAnnouncement"; the multiple-PDU
	 * warning always reports the type "DoIP Udp".
	 */
	private static void exportVehicleAnnouncementConnection(Collection<AbstractPduInstance> txDoIPPduInsts, String channelName, String protocolName, DCtxt connectionLst, ISpecVersionHandler hnd) {
		checkMultiplePDUs(channelName, txDoIPPduInsts, "Tx", "DoIP Udp", hnd);
		DCtxt connectionCtr = connectionLst.ctr.nsAddCtr("IDENTIFIABLE", channelName + protocolName);
		exportPdu(connectionCtr, firstOrNull(txDoIPPduInsts), hnd.supportsInterfaces() ? "DoIPSoAdUdpVehicleAnnouncementTxPdu" : "DoIPSoAdTxPdu", hnd);
	}

	/**
	 * Does nothing for a null PDU, which covers empty collections passed through firstOrNull. The
	 * ref parameter name is the container name plus "Ref", e.g. "DoIPPduRRxPdu" becomes
	 * "DoIPPduRRxPduRef".
	 */
	private static void exportPdu(DCtxt connectionCtr, AbstractPduInstance pduInst, String ctrName, ISpecVersionHandler hnd) {
		if (pduInst != null) {
			String ecuCRefName = new StringBuilder(ctrName).append("Ref").toString();
			// The instance name depends on the add-instance-suffix option, and the same name is
			// used for the short name and for the EcuC PDU reference.
			String pduInstanceName = pduInst.getInstanceName(hnd.getAddInstanceSuffix());
			DCtxt pduCtr = ShortNameHelper.createCtrWithSnAttr(connectionCtr, ctrName, pduInstanceName);
			RefHelper.addEcuCPduRef(pduCtr, ecuCRefName, hnd.getOptionsMap(), pduInstanceName);
		}
	}

	/**
	 * Grouping key for SDUs within one VLAN: the tester/ECU address pair as seen from the request
	 * side, resolved for this ECU.
	 */
	private static class ConnectionInfoGrouper extends AbstractInstanceGrouper<DoIpTpConnectionInfo, EthernetSduInstance> {
		private final IEcuInstance ecu;

		public ConnectionInfoGrouper(IEcuInstance ecu) {
			this.ecu = ecu;
		}

		@Override
		public DoIpTpConnectionInfo getGroup(EthernetSduInstance inst) {
			return getTesterNodeAddrsOfDoIpSduInst(inst);
		}

		/**
		 * Example: a request (IN) keyed (T, E) keeps its key, and a response (OUT) whose
		 * connection info reads (E, T) is rebuilt as (T, E). Both then group together, with the
		 * source as tester and the target as ECU.
		 */
		private DoIpTpConnectionInfo getTesterNodeAddrsOfDoIpSduInst(EthernetSduInstance sduInst) {
			DoIpTpConnectionInfo ret = getDoIPTpConnectionInfo(sduInst.getDoIpTpConnection(), ecu);
			if (sduInst.getDirection() == CommunicationDirectionType.OUT) {
				ret = new DoIpTpConnectionInfo(ret.getTargetAddress(), ret.getSourceAddress(), ret.doIPInterface);
			}
			return ret;
		}
	}

	/**
	 * The static export helpers receive the handler as a parameter and read the instance-suffix
	 * flag, options, status and interface support from it.
	 */
	private interface ISpecVersionHandler {

		public void configureModule( //
				DCtxt moduleConfig, //
				Collection<DoIPChannel> doIPChannels, //
				Collection<DoIPConnectionInfo> doIpConnections, //
				INameMangler nm //
		);

		public boolean supportsInterfaces();

		public boolean getAddInstanceSuffix();

		public Map<String, String> getOptionsMap();

		public APIOperationStatus getStatus();
	}

	/**
	 * Pairs one request and one response SDU for a single address pair; either SDU may be null,
	 * but the connection info is always set by getDoIPChannel.
	 */
	private static class DoIPChannel {
		public final EthernetSduInstance m_rqSduInstance, m_respSduInstance;
		private final DoIpTpConnectionInfo doIpTpConnInfo;

		public DoIPChannel(EthernetSduInstance rqSduInstance, EthernetSduInstance respSduInstance, DoIpTpConnectionInfo doIpTpConnInfo) {
			super();
			this.m_rqSduInstance = rqSduInstance;
			this.m_respSduInstance = respSduInstance;
			this.doIpTpConnInfo = doIpTpConnInfo;
		}

		/**
		 * The source address is treated as the tester side, because ConnectionInfoGrouper
		 * normalizes every key to the request's view.
		 */
		public IDoIpLogicAddress getTesterAddress() {
			return doIpTpConnInfo.getSourceAddress();
		}

		public Long getTesterAddressValue() {
			return doIpTpConnInfo.getSourceAddressValue();
		}

		public IDoIpLogicAddress getEcuAddress() {
			return doIpTpConnInfo.getTargetAddress();
		}

		public Long getEcuAddressValue() {
			return doIpTpConnInfo.getTargetAddressValue();
		}

		public IIdentifiable getDoIPInterface() {
			return doIpTpConnInfo.doIPInterface;
		}

		/**
		 * Checks whether this DoIP channel belongs to a tester, by checking the request SDU instance and then the response SDU instance.
		 *
		 * @return true if one of the SDU instances is a tester DoIP SDU instance
		 */
		public boolean isTesterDoIPChannel() {
			// A null SDU counts as not belonging to a tester, so a channel with only one SDU is
			// judged by that SDU alone.
			return isTesterSduInstance(this.m_rqSduInstance) || isTesterSduInstance(this.m_respSduInstance);
		}

		private boolean isTesterSduInstance(SduInstance sduInst) {
			return sduInst != null && DoIPHelper.isTesterDoIpSduInstance(sduInst);
		}

		/**
		 * Returns the VLAN in which this DoIP channel lives. It's assumed that there is only 1 VLAN per DoIP channel.
		 *
		 * @return The VLAN of this channel.
		 */
		public IPhysicalChannel getVLANOfDoIPChannel() {
			// When both SDUs exist, the response's physical channel overrides the request's; the
			// result is null only if both SDUs are null.
			IPhysicalChannel ret = null;
			if (m_rqSduInstance != null) {
				ret = m_rqSduInstance.getPhysicalChannel();
			}
			if (m_respSduInstance != null) {
				ret = m_respSduInstance.getPhysicalChannel();
			}
			return ret;
		}

	}

	/**
	 * Holds the status, the instance-suffix flag and the options shared by both handlers; the
	 * subclasses differ only in layout and interface support.
	 */
	private abstract static class AbstractSpecVersionHandler implements ISpecVersionHandler {

		protected final APIOperationStatus status;
		protected final boolean addInstanceSuffix;
		protected final Map<String, String> optionsMap;

		protected AbstractSpecVersionHandler(APIOperationStatus status, boolean addInstanceSuffix, Map<String, String> optionsMap) {
			this.addInstanceSuffix = addInstanceSuffix;
			this.status = status;
			this.optionsMap = optionsMap;
		}

		@Override
		public boolean getAddInstanceSuffix() {
			return addInstanceSuffix;
		}

		@Override
		public Map<String, String> getOptionsMap() {
			return optionsMap;
		}

		@Override
		public APIOperationStatus getStatus() {
			return status;
		}
	}

	/**
	 * Layout before 4.6.0: connections and target addresses under "DoIPConnections", testers under
	 * the config set. Channels come last because they need both address maps.
	 */
	private static class OldSpecVersionHandler extends AbstractSpecVersionHandler {

		public OldSpecVersionHandler(APIOperationStatus status, boolean addInstanceSuffix, Map<String, String> optionsMap) {
			super(status, addInstanceSuffix, optionsMap);
		}

		@Override
		public void configureModule(DCtxt moduleConfig, Collection<DoIPChannel> doIPChannels, Collection<DoIPConnectionInfo> doIpConnections, INameMangler nm) {
			// The tester and target address containers are created once for the whole ECU, since
			// this layout has no interface level.
			DCtxt configSetCtr = createDoIPCfgSet(moduleConfig, false);
			DCtxt connectionsCtr = configSetCtr.ctr.nsAddCtr("IDENTIFIABLE", "DoIPConnections");
			exportConnections(doIpConnections, connectionsCtr, this, nm);
			LinkedHashMap<IDoIpLogicAddress, DCtxt> targetAddressesToCtrs = exportTargetAddresses(doIPChannels, connectionsCtr);
			LinkedHashMap<IDoIpLogicAddress, DCtxt> testersToCtrs = exportTesterAddresses(doIPChannels, configSetCtr);
			exportChannels(targetAddressesToCtrs, testersToCtrs, configSetCtr, doIPChannels, this, nm);
		}

		@Override
		public boolean supportsInterfaces() {
			return false;
		}
	}

	/**
	 * Layout for 4.6.0 and later: every DoIP interface gets its own connections, target addresses,
	 * routing activations, testers and channels.
	 */
	private static class ACG46SpecVersionHandler extends AbstractSpecVersionHandler {
		public ACG46SpecVersionHandler(APIOperationStatus status, boolean addInstanceSuffix, Map<String, String> optionsMap) {
			super(status, addInstanceSuffix, optionsMap);
		}

		@Override
		public void configureModule(DCtxt moduleConfig, Collection<DoIPChannel> doIPChannels, Collection<DoIPConnectionInfo> doIpConnections, INameMangler nm) {
			DCtxt configSetCtr = createDoIPCfgSet(moduleConfig, true);
			DCtxt doIPIFList = configSetCtr.ctr.nsAddCtrLst("DoIPInterface");

			// Channels without an interface are grouped under Optional.empty(), which becomes a
			// container named "DoIPInterface".
			Map<Optional<IIdentifiable>, Collection<DoIPChannel>> doIpInterfaceToChannelMap = groupDoIPChannelsByInterface(doIPChannels);

			// Connections are matched only against interfaces that have at least one channel, so
			// connections of other interfaces are not exported.
			Map<Optional<IIdentifiable>, Collection<DoIPConnectionInfo>> doIpInterfaceToConnectionMap = groupDoIPTpConnectionsByInterface(doIpConnections, doIpInterfaceToChannelMap.keySet());

			for (Optional<IIdentifiable> optDoIPInterface : doIpInterfaceToChannelMap.keySet()) {
				String doIPIfShortName = optDoIPInterface.isPresent() ? nm.getMangledName(optDoIPInterface.get()) : "DoIPInterface";
				DCtxt doIPIF = doIPIFList.ctr.nsAddCtr("IDENTIFIABLE", doIPIfShortName);

				exportDoIPInterfaceParameters(doIPIF, optDoIPInterface);

				DCtxt connectionsCtr = doIPIF.ctr.nsAddCtr("IDENTIFIABLE", "DoIPConnections");

				Collection<DoIPConnectionInfo> doIPConnectionsOfInterface = doIpInterfaceToConnectionMap.get(optDoIPInterface);
				// A null result means no connection matched this interface; the DoIPConnections
				// container is still created, just left empty.
				if (doIPConnectionsOfInterface != null) {
					exportConnections(doIPConnectionsOfInterface, connectionsCtr, this, nm);
				}

				Collection<DoIPChannel> doIPChannelsOfInterface = doIpInterfaceToChannelMap.get(optDoIPInterface);
				LinkedHashMap<IDoIpLogicAddress, DCtxt> targetAddressesToCtrs = exportTargetAddresses(doIPChannelsOfInterface, connectionsCtr);
				// Routing activations are exported after the target addresses, whose containers
				// they reference. They must come before the tester refs, which look them up by
				// activation.
				Map<IIdentifiable, DCtxt> routingActsToCtrs = exportRoutingActivations(doIPIF, optDoIPInterface, targetAddressesToCtrs, nm);
				LinkedHashMap<IDoIpLogicAddress, DCtxt> testersToCtrs = exportTesterAddresses(doIPChannelsOfInterface, doIPIF);
				exportRoutingActivationRefsOfTesters(testersToCtrs, routingActsToCtrs);

				exportChannels(targetAddressesToCtrs, testersToCtrs, doIPIF, doIPChannelsOfInterface, this, nm);
			}
		}

		/**
		 * Writes nothing for a missing interface. Each attribute is read from the model, double
		 * values are converted to BigDecimal, and absent values are passed on as null.
		 */
		private void exportDoIPInterfaceParameters(DCtxt doIPIF, Optional<IIdentifiable> optDoIPInterface) {
			if (optDoIPInterface.isPresent()) {
				IIdentifiable doIPInterface = optDoIPInterface.get();

				BigDecimal aliveCheckResponseTimeout = makeBigDecimal(getDoIPInterfaceValue(doIPInterface, "AliveCheckResponseTimeout"));
				ParameterSetter.setBigDecimal(aliveCheckResponseTimeout, doIPIF, "DoIPAliveCheckResponseTimeout", false, getStatus());

				BigDecimal generalInactivityTime = makeBigDecimal(getDoIPInterfaceValue(doIPInterface, "GeneralInactivityTime"));
				ParameterSetter.setBigDecimal(generalInactivityTime, doIPIF, "DoIPGeneralInactivityTime", false, getStatus());

				BigDecimal initialInactivityTime = makeBigDecimal(getDoIPInterfaceValue(doIPInterface, "InitialInactivityTime"));
				ParameterSetter.setBigDecimal(initialInactivityTime, doIPIF, "DoIPInitialInactivityTime", false, getStatus());

				BigDecimal initialVehicleAnnouncementTime = makeBigDecimal(getDoIPInterfaceValue(doIPInterface, "InitialVehicleAnnouncementTime"));
				ParameterSetter.setBigDecimal(initialVehicleAnnouncementTime, doIPIF, "DoIPInitialVehicleAnnouncementTime", false, getStatus());

				Optional<Boolean> isActivationLineDependent = getDoIPInterfaceValue(doIPInterface, "IsActivationLineDependent");
				ParameterSetter.setBool(isActivationLineDependent.orElse(null), doIPIF, "DoIPInterfaceActLineCtrl", false, getStatus());

				Optional<Long> maxTesterConnections = getDoIPInterfaceValue(doIPInterface, "MaxTesterConnections");
				ParameterSetter.setLong(maxTesterConnections.orElse(null), doIPIF, "DoIPMaxTesterConnections", false, getStatus());

				Optional<Boolean> useMacAddressForIdentification = getDoIPInterfaceValue(doIPInterface, "UseMacAddressForIdentification");
				ParameterSetter.setBool(useMacAddressForIdentification.orElse(null), doIPIF, "DoIPUseMacAddressForIdentification", false, getStatus());

				Optional<Boolean> useVehicleIdentificationSyncStatus = getDoIPInterfaceValue(doIPInterface, "UseVehicleIdentificationSyncStatus");
				ParameterSetter.setBool(useVehicleIdentificationSyncStatus.orElse(null), doIPIF, "DoIPUseVehicleIdentificationSyncStatus", false, getStatus());

				Optional<Long> vehicleAnnouncementCount = getDoIPInterfaceValue(doIPInterface, "VehicleAnnouncementCount");
				ParameterSetter.setLong(vehicleAnnouncementCount.orElse(null), doIPIF, "DoIPVehicleAnnouncementCount", false, getStatus());

				BigDecimal vehicleAnnouncementInterval = makeBigDecimal(getDoIPInterfaceValue(doIPInterface, "VehicleAnnouncementInterval"));
				ParameterSetter.setBigDecimal(vehicleAnnouncementInterval, doIPIF, "DoIPVehicleAnnouncementInterval", false, getStatus());

			}
		}

		/**
		 * T is inferred from the caller's assignment target, for example Optional<Boolean> for the
		 * IsActivationLineDependent attribute.
		 */
		private <T> Optional<T> getDoIPInterfaceValue(IIdentifiable doIPInterface, String attrName) {
			return new ParameterRetrieverAR44<T>().getAttribute(doIPInterface, attrName);
		}

		/**
		 * An empty Optional gives null. BigDecimal.valueOf goes through Double.toString, so 0.5
		 * becomes exactly 0.5 instead of the full binary expansion.
		 */
		private BigDecimal makeBigDecimal(Optional<Double> in) {
			BigDecimal ret = null;
			if (in.isPresent()) {
				ret = BigDecimal.valueOf(in.get());
			}
			return ret;
		}

		@Override
		public boolean supportsInterfaces() {
			return true;
		}

		/**
		 * The interface is wrapped in Optional so channels without one form their own group; all
		 * Optional.empty() values compare equal.
		 */
		private Map<Optional<IIdentifiable>, Collection<DoIPChannel>>

		groupDoIPChannelsByInterface(Collection<DoIPChannel> doIPChns) {
			return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<Optional<IIdentifiable>, DoIPChannel>() {
				@Override
				public Optional<IIdentifiable> getGroup(DoIPChannel inst) {
					return Optional.ofNullable(inst.getDoIPInterface());
				}
			}, doIPChns);
		}

		/**
		 * Each connection goes to the first interface whose static socket connections include all
		 * of the connection's socket entities; the break keeps it to one interface. A single
		 * interface-less group takes every connection. Connections that match no interface are
		 * dropped. A connection with no sockets matches the first interface, because containsAll
		 * on an empty set is true.
		 */
		private Map<Optional<IIdentifiable>, Collection<DoIPConnectionInfo>> groupDoIPTpConnectionsByInterface(Collection<DoIPConnectionInfo> doIpConnections, Collection<Optional<IIdentifiable>> optDoIPInterfaces) {
			Map<Optional<IIdentifiable>, Set<IEntity>> doIPInterfaceToStaticSoConnMap = getDoIPInterfaceToStaticSoConnMap(optDoIPInterfaces);
			Map<Optional<IIdentifiable>, Collection<DoIPConnectionInfo>> ret = new LinkedHashMap<>();

			for (DoIPConnectionInfo doIpConnection : doIpConnections) {
				Set<IEntity> soConnsOfDoIpConn = doIpConnection.m_socketInstances.stream().map(si -> si.getEntity()).collect(Collectors.toSet());

				for (Optional<IIdentifiable> optDoIPInterface : optDoIPInterfaces) {
					if (doIPInterfaceToStaticSoConnMap.get(optDoIPInterface).containsAll(soConnsOfDoIpConn) || (optDoIPInterfaces.size() == 1 && !optDoIPInterface.isPresent())) {
						Collection<DoIPConnectionInfo> doIPConnInfos = ret.get(optDoIPInterface);
						if (doIPConnInfos == null) {
							doIPConnInfos = new ArrayList<>();
							ret.put(optDoIPInterface, doIPConnInfos);
						}
						doIPConnInfos.add(doIpConnection);
						break;
					}
				}
			}

			return ret;
		}

		/**
		 * An absent interface is passed to the collector as null.
		 */
		private Map<Optional<IIdentifiable>, Set<IEntity>> getDoIPInterfaceToStaticSoConnMap(Collection<Optional<IIdentifiable>> optDoIPInterfaces) {
			Map<Optional<IIdentifiable>, Set<IEntity>> ret = new LinkedHashMap<>();

			for (Optional<IIdentifiable> optDoIPInterface : optDoIPInterfaces) {
				ret.put(optDoIPInterface, DoIPConnectionInfoCollector.getStaticSocketsOfDoIPInterface(optDoIPInterface.orElse(null)));
			}

			return ret;
		}

		/**
		 * Returns an empty map when the interface is absent or has no routing activations, which
		 * leaves the tester ref lists with nothing to reference.
		 */
		private Map<IIdentifiable, DCtxt> exportRoutingActivations(DCtxt interfaceCtr, Optional<IIdentifiable> optDoIPInterface, LinkedHashMap<IDoIpLogicAddress, DCtxt> targetAddressesToCtrs, INameMangler nm) {
			Map<IIdentifiable, DCtxt> ret = new LinkedHashMap<>();

			if (optDoIPInterface.isPresent()) {
				List<IIdentifiable> routingActsOfInterface = DoIPConnectionInfoCollector.getRoutingActivationsOfDoIPInterface(optDoIPInterface.get());
				if (!routingActsOfInterface.isEmpty()) {
					DCtxt routingActivationList = interfaceCtr.ctr.nsAddCtrLst("DoIPRoutingActivation");

					for (IIdentifiable routingActivation : routingActsOfInterface) {
						DCtxt routingActCtr = routingActivationList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(routingActivation));
						// The target ref list is created even when none of the activation's
						// targets were exported for this interface.
						DCtxt tgtAddressRefList = routingActCtr.ctr.nsAddLst(null, "DoIPTargetAddressRef");

						for (IDoIpLogicAddress tgtAddr : DoIPConnectionInfoCollector.getTargetAddressesOfRoutingActivation(routingActivation)) {
							// Targets not exported under this interface get no ref; they are
							// skipped without any status message.
							if (targetAddressesToCtrs.containsKey(tgtAddr)) {
								tgtAddressRefList.ref.nsAddRef("REFERENCE", null, targetAddressesToCtrs.get(tgtAddr));
							}
						}

						ret.put(routingActivation, routingActCtr);
					}
				}
			}

			return ret;
		}
	}
}
