package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.EthModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.EthernetCouplingPortSchedulerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortDetails;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortFifo;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortScheduler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortShaper;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortStructuralElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class EthTransformer extends AbstractV2ComTransformer
{
	private static final String ETH_SCHEMA_4_3 = "4.3";

	private static final String ETH_PARAM_CONFIG_SCHEMA = "configSchema";

	private static final Map<EthernetCouplingPortSchedulerEnum, String> SCHEDULER_TYPE_MAP =
			setupSchedulerTypeMap();

	private static Map<EthernetCouplingPortSchedulerEnum, String> setupSchedulerTypeMap()
	{
		Map<EthernetCouplingPortSchedulerEnum, String> ret = new LinkedHashMap<>();
		ret.put(EthernetCouplingPortSchedulerEnum.STRICTPRIORITY, "ETHSWT_SCHEDULER_STRICT_PRIORITY");
		ret.put(EthernetCouplingPortSchedulerEnum.WEIGHTEDROUNDROBIN,
				"ETHSWT_SCHEDULER_WEIGHTED_ROUND_ROBIN");
		return ret;
	}

	public EthTransformer()
	{
		super("Eth");
	}

	@SuppressWarnings("boxing")
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
			INameMangler nameMangler) throws APIException
	{
		LinkedHashSet<IEthernetCommunicationController> exportEthCCs =
				EthernetInfoCollector.getAttachedEthCCsOfEcuInstance(systemModel, ecuInstance);
		if (exportEthCCs.isEmpty()) {
			addStatus(EthModelTransformerOperationStatus.NOTHING_TO_IMPORT());
			return;
		}
		// Create new <EthConfigSet>
		ModuleVersion modReleaseVer = ModuleSpecVersionHelper.getModuleReleaseVersion("Eth", modules,
				ModuleSpecVersionHelper.VERSION_4_0_3);
		DCtxt configSet = createEthConfigSet(dataContext, modReleaseVer);

		DCtxt ctrlList = configSet.ctr.nsAddCtrLst("EthCtrlConfig");

		for (IEthernetCommunicationController ethCC : exportEthCCs) {
			exportController(ctrlList, nameMangler, ethCC, modReleaseVer);
		}
	}

	/**
	 * Creates a new &lt;EthCtrlConfig> container.
	 *
	 * @param ctrlList Parent DCtxt.
	 * @param nameMangler Provides mangled names which are names according to the Eth MSR naming
	 * rules.
	 * @param ctr EthernetCommunicationController to export.
	 * @param modReleaseVer
	 */
	private void exportController(DCtxt ctrlList, INameMangler nameMangler,
			IEthernetCommunicationController ctr, ModuleVersion modReleaseVer)
	{
		// Create <EthCtrlConfig> for each exported Ethernet controller
		String ctrlName = nameMangler.getMangledName(ctr);
		DCtxt ctrDCtxt = ctrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);

		// Get MaxRxBufferLength and MaxTxBufferLength
		Optional<Long> optMaxRxBufferLength = SystemModelAdaptor.getMaximumReceiveBufferLength(ctr);
		Optional<Long> optMaxTxBufferLength = SystemModelAdaptor.getMaximumTransmitBufferLength(ctr);

		// Create and set the buffer lengths
		if (!usesConfigSchema43(modReleaseVer)) {
			exportEthCtrlBufLengthsASR42AndOlder(ctrDCtxt, optMaxRxBufferLength, optMaxTxBufferLength);
		}
		else {
			exportEthCtrlEgressASR43AndNewer(ctrDCtxt, ctr, optMaxTxBufferLength, nameMangler);
			exportEthCtrlIngressASR43AndNewer(ctrDCtxt, optMaxRxBufferLength);
		}

		// Extract MacUnicastAddress of a Eth Ctrl
		Optional<String> optMacUnicastAddress = SystemModelAdaptor.getMacUnicastAddress(ctr);
		if (optMacUnicastAddress.isPresent()) {
			String macAddress = optMacUnicastAddress.get();
			// Check optMacUnicastAddress format
			if (EthernetInfoCollector.isValidMACAddress(optMacUnicastAddress.get())) {
				// Create and set <EthCtrlPhyAddress>
				ctrDCtxt.var.nsAddString("STRING", "EthCtrlPhyAddress", macAddress);
			}
			else {
				addStatus(EthModelTransformerOperationStatus.INCORRECT_MAC_ADDRESS_FORMAT(
						ctr.getShortName(), macAddress, "[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}"));
			}
		}
	}

	/**
	 * Sets EthCtrlRxBufLenByte and EthCtrlTxBufLenByte for ASR 4.2 and older.<br/>
	 * As of ASR schema 4.3, those values necessary for the ModuleConfiguration model are
	 * instead created as part of the <EthCtrlConfigEgress\Ingress> structure.
	 *
	 * @param ctrDCtxt
	 * @param optMaxRxBufferLength
	 * @param optMaxTxBufferLength
	 */
	@SuppressWarnings("boxing")
	private void exportEthCtrlBufLengthsASR42AndOlder(DCtxt ctrDCtxt,
			Optional<Long> optMaxRxBufferLength, Optional<Long> optMaxTxBufferLength)
	{
		if (optMaxRxBufferLength.isPresent()) {
			ctrDCtxt.var.nsAddInt("INTEGER", "EthCtrlRxBufLenByte",
					optMaxRxBufferLength.get());
		}
		if (optMaxTxBufferLength.isPresent()) {
			ctrDCtxt.var.nsAddInt("INTEGER", "EthCtrlTxBufLenByte",
					optMaxTxBufferLength.get());
		}
	}

	/**
	 * Sets '&lt;EthCtrlConfigEgress' and all its necessary sub-structures to reproduce the
	 * {@link ICouplingPort}'s configuration according to ASR 4.3.<br/>
	 *
	 * @param ctrDCtxt
	 * @param ctr
	 * @param optMaxTxBufferLength
	 * @param nm
	 */
	private void exportEthCtrlEgressASR43AndNewer(final DCtxt ctrDCtxt,
			final IEthernetCommunicationController ctr, Optional<Long> optMaxTxBufferLength,
			INameMangler nm)
	{
		Collection<? extends ICouplingPort> ethCCCouplingPorts =
				SystemModelAdaptor.getCouplingPortsOfEthernetCC(ctr);
		ICouplingPortDetails couplingPortDetails = getCouplingPortDetails(ethCCCouplingPorts);

		DCtxt dcTxtEgress = ctrDCtxt.ctr.nsAddCtr("IDENTIFIABLE", "EthCtrlConfigEgress");
		DCtxt dcTxtEgressFiFoList = dcTxtEgress.ctr
				.nsAddCtrLst("EthCtrlConfigEgressFifo");

		List<ICouplingPortFifo> cplPortFifos =
				getCouplingPortElementsOfSubclass(couplingPortDetails, ICouplingPortFifo.class);
		List<ICouplingPortScheduler> cplPortSchedulers =
				getCouplingPortElementsOfSubclass(couplingPortDetails, ICouplingPortScheduler.class);
		List<ICouplingPortShaper> cplPortShapers =
				getCouplingPortElementsOfSubclass(couplingPortDetails, ICouplingPortShaper.class);

		if ((cplPortFifos.size() + cplPortSchedulers.size() + cplPortShapers.size()) > 0) {
			/*
			 * Queue abstraction is only present within the System Model if at least one of the
			 * three coupling port structural element types is described explicitly.
			 *
			 * Otherwise, the minimum is to specify a corresponding rx/tx buffer length.
			 */

			/*
			 * Create all coupling port fifos within the model, and map those DCtxt so we can later
			 * retrieve and reference those within the configured shapers/schedulers.
			 */
			Map<ICouplingPortFifo, DCtxt> fifoMap = exportCouplingPortFifos(dcTxtEgressFiFoList,
					cplPortFifos, optMaxTxBufferLength, nm);

			/*
			 * Create all Schedulers within the model, including reference to last Scheduler in
			 * chain, if applicable.
			 */
			Map<ICouplingPortScheduler, DCtxt> schedMap =
					exportCouplingPortSchedulers(dcTxtEgress, cplPortSchedulers, nm);
			DCtxt lastEgressSchedContainer = schedMap.get(couplingPortDetails.getLastEgressScheduler());
			if (lastEgressSchedContainer != null) {
				RefHelper.addRefWithCtr(dcTxtEgress, "EthCtrlConfigEgressLastSchedulerRef",
						lastEgressSchedContainer);
			}

			/*
			 * Create all shapers within the model, create references to the previously exported
			 * Fifos, and map the exported DCtxts as well for obtaining the Scheduler predecessors.
			 */
			Map<ICouplingPortShaper, DCtxt> shaperMap =
					exportCouplingPortShapers(dcTxtEgress, cplPortShapers, fifoMap, nm);

			/*
			 * Scheduler predecessors may be Fifos, Shapers or Schedulers, so they are resolved
			 * only after all of these structural elements have been created and mapped to their
			 * representing DCtxts.
			 */
			resolveSchedulerPredecessors(schedMap, fifoMap, shaperMap);
		}
		else {
			/*
			 * No ASR 4.3 style queues informations available, fall back to ASR 4.2 buffer length
			 * handling.
			 */
			if (optMaxTxBufferLength.isPresent()) {
				// Create <EthCtrlConfigEgressFifo> container within the <EthCtrlConfigEgressFifo> list
				DCtxt dcTxtEgressFiFo = dcTxtEgressFiFoList.ctr.nsAddCtr("IDENTIFIABLE",
						"EthCtrlConfigEgressFifo");
				// Create <EthCtrlConfigEgressFifoBufLenByte>
				dcTxtEgressFiFo.var.nsAddInt("INTEGER",
						"EthCtrlConfigEgressFifoBufLenByte",
						optMaxTxBufferLength.get());
			}
		}
	}

	/**
	 * Sets '&lt;EthCtrlConfigIngress' and all its necessary structures to configure the ingress.<br/>
	 *
	 * @param ctrDCtxt
	 * @param optMaxRxBufferLength
	 */
	@SuppressWarnings("boxing")
	private void exportEthCtrlIngressASR43AndNewer(final DCtxt ctrDCtxt,
			Optional<Long> optMaxRxBufferLength)
	{
		if (optMaxRxBufferLength.isPresent()) {
			DCtxt dcTxtIngress = ctrDCtxt.ctr.nsAddCtr("IDENTIFIABLE",
					"EthCtrlConfigIngress");
			DCtxt dcTxtIngressFiFoList = dcTxtIngress.ctr
					.nsAddCtrLst("EthCtrlConfigIngressFifo");
			DCtxt dcTxtIngressFifo = dcTxtIngressFiFoList.ctr.nsAddCtr("IDENTIFIABLE",
					"EthCtrlConfigIngressFifo");
			dcTxtIngressFifo.var.nsAddInt("INTEGER",
					"EthCtrlConfigIngressFifoBufLenByte",
					optMaxRxBufferLength.get());
		}
	}

	/**
	 * Returns the first {@link ICouplingPortDetails} found among the given {@link ICouplingPort}s.
	 *
	 * @param ethCCCouplingPorts
	 * @return The first non-null ICouplingPortDetails, or <code>null</code> if there is none.
	 */
	private ICouplingPortDetails getCouplingPortDetails(
			Collection<? extends ICouplingPort> ethCCCouplingPorts)
	{
		ICouplingPortDetails ret = null;
		for (ICouplingPort port : ethCCCouplingPorts) {
			ICouplingPortDetails details = port.getCouplingPortDetails();
			if (details != null) {
				ret = details;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns a List containing all coupling port structural elements of a specific subclass.
	 *
	 * @param couplingPortDetails The coupling port details to be searched for subelements.
	 * @param icouplingportfifoClass The subclass to be looked up.
	 * @return The List of CouplingPortStructuralElements.
	 */
	private <T> List<T> getCouplingPortElementsOfSubclass(
			ICouplingPortDetails couplingPortDetails,
			Class<? extends ICouplingPortStructuralElement> icouplingportfifoClass)
	{
		List<T> ret = Collections.emptyList();
		if (couplingPortDetails != null) {
			ret = couplingPortDetails.getCouplingPortStructuralElements().values().stream()
					.filter(sEl -> icouplingportfifoClass.isAssignableFrom(sEl.getClass())).map(sEl -> {
						return (T) sEl;
					}).collect(Collectors.toList());
		}
		return ret;
	}

	/**
	 * @param cplPortFifos
	 * @param nm
	 * @return Map of CouplingPortFifos and their representing DCtxts used later on for entering
	 * references to the Fifos.
	 */
	private Map<ICouplingPortFifo, DCtxt> exportCouplingPortFifos(DCtxt dcTxtEgressFiFoList,
			List<ICouplingPortFifo> cplPortFifos, Optional<Long> optMaxTxBufferLength, INameMangler nm)
	{
		Map<ICouplingPortFifo, DCtxt> ret = new LinkedHashMap<>();
		for (ICouplingPortFifo cplPortFifo : cplPortFifos) {
			DCtxt dcTxtEgressFiFo = dcTxtEgressFiFoList.ctr.nsAddCtr("IDENTIFIABLE",
					"Fifo_"
							+ nm.getMangledName(cplPortFifo));
			ret.put(cplPortFifo, dcTxtEgressFiFo);
			if (optMaxTxBufferLength.isPresent()) {
				dcTxtEgressFiFo.var.nsAddInt("INTEGER",
						"EthCtrlConfigEgressFifoBufLenByte",
						optMaxTxBufferLength.get());
			}
		}
		return ret;
	}

	/**
	 * @param ctrEgress
	 * @param cplPortSchedulers
	 * @param nm
	 * @return Map of CouplingPortSchedulers and their representing DCtxts for later obtaining the
	 * predecessor chain.
	 */
	private Map<ICouplingPortScheduler, DCtxt> exportCouplingPortSchedulers(DCtxt ctrEgress,
			List<ICouplingPortScheduler> cplPortSchedulers, INameMangler nm)
	{
		Map<ICouplingPortScheduler, DCtxt> ret = new LinkedHashMap<>();
		DCtxt ctrEgressSchedulers = ctrEgress.ctr
				.nsAddCtrLst("EthCtrlConfigScheduler");

		for (ICouplingPortScheduler cplPortScheduler : cplPortSchedulers) {
			DCtxt dcTxtEgressScheduler = ctrEgressSchedulers.ctr.nsAddCtr("IDENTIFIABLE",
					"Sched_"
							+ nm.getMangledName(cplPortScheduler));
			ret.put(cplPortScheduler, dcTxtEgressScheduler);
			String schedulerAlgorithm = SCHEDULER_TYPE_MAP.get(cplPortScheduler.getPortScheduler());
			if (schedulerAlgorithm != null) {
				dcTxtEgressScheduler.var.nsAddValue("ENUMERATION",
						"EthCtrlConfigSchedulerAlgorithm", schedulerAlgorithm);
			}
		}
		return ret;
	}

	/**
	 * @param ctrEgress
	 * @param cplPortShapers
	 * @param fifoMap
	 * @param nm
	 * @return Map of CouplingPortShapers and their representing DCtxts.
	 */
	@SuppressWarnings("boxing")
	private Map<ICouplingPortShaper, DCtxt> exportCouplingPortShapers(DCtxt ctrEgress,
			List<ICouplingPortShaper> cplPortShapers, Map<ICouplingPortFifo, DCtxt> fifoMap,
			INameMangler nm)
	{
		Map<ICouplingPortShaper, DCtxt> ret = new LinkedHashMap<>();
		DCtxt ctrEgressShapers = ctrEgress.ctr
				.nsAddCtrLst("EthCtrlConfigShaper");
		for (ICouplingPortShaper cplPortShaper : cplPortShapers) {
			DCtxt ctrEgressShaper = ctrEgressShapers.ctr.nsAddCtr("IDENTIFIABLE",
					"Shaper_"
							+ nm.getMangledName(cplPortShaper));
			ret.put(cplPortShaper, ctrEgressShaper);
			DCtxt predecessorFifoCtr = fifoMap.get(cplPortShaper.getPredecessorFifo());
			if (predecessorFifoCtr != null) {
				RefHelper.addRefWithCtr(ctrEgressShaper,
						"EthCtrlConfigShaperPredecessorFifoRef",
						predecessorFifoCtr);
			}
			if (cplPortShaper.isIdleSlopeValid()) {
				ctrEgressShaper.var.nsAddInt("INTEGER",
						"EthCtrlConfigShaperIdleSlope",
						cplPortShaper.getIdleSlope());
			}
		}
		return ret;
	}

	private void resolveSchedulerPredecessors(final Map<ICouplingPortScheduler, DCtxt> schedMap,
			Map<ICouplingPortFifo, DCtxt> fifoMap, Map<ICouplingPortShaper, DCtxt> shaperMap)
	{
		Map<ICouplingPortStructuralElement, DCtxt> structuralElementMap =
				new LinkedHashMap<>(schedMap);
		structuralElementMap.putAll(fifoMap);
		structuralElementMap.putAll(shaperMap);

		for (Map.Entry<ICouplingPortScheduler, DCtxt> schedMapEntry : schedMap.entrySet()) {
			ICouplingPortScheduler scheduler = schedMapEntry.getKey();
			DCtxt schedulerCtr = schedMapEntry.getValue();

			List<Pair<ICouplingPortStructuralElement, Long>> prioritizedPredecessors =
					EthernetInfoCollector.getCplPortSchedulerPredecessorsWithPriority(scheduler, 0L, 10L);
			if (!prioritizedPredecessors.isEmpty()) {
				DCtxt predecessorList = schedulerCtr.ctr
						.nsAddCtrLst("EthCtrlConfigSchedulerPredecessor");
				for (Pair<ICouplingPortStructuralElement, Long> prioritizedPredecessor : prioritizedPredecessors) {
					DCtxt predecessorCtr = structuralElementMap.get(prioritizedPredecessor.getFirst());
					if (predecessorCtr != null) {
						DCtxt predCtr =
								predecessorList.ctr.nsAddCtr("IDENTIFIABLE", predecessorCtr.getName());
						predCtr.var.nsAddInt("INTEGER",
								"EthCtrlConfigSchedulerPredecessorOrder",
								prioritizedPredecessor.getLast());
						RefHelper.addRefWithCtr(predCtr,
								"EthCtrlConfigSchedulerPredecessorRef",
								predecessorCtr);
					}
				}
			}
		}
	}

	/**
	 * Creates and returns the &lt;EthConfigSet> container of the parentCtr. </br>
	 * If required by the module version, the container is created within a &lt;container-list>
	 * named EthConfigSet.
	 *
	 * @param dataContext
	 * @return &lt;EthConfigSet> container
	 *
	 * @param modReleaseVer
	 */
	private DCtxt createEthConfigSet(DCtxt dataContext, ModuleVersion modReleaseVer)
	{
		// Optionally create <EthConfigSet> container list
		if (usesEthConfigSetContainerList(modReleaseVer)) {
			dataContext =
					dataContext.ctr.nsAddCtrLst("EthConfigSet");
		}

		// Create new <EthConfigSet>
		return dataContext.ctr.nsAddCtr("IDENTIFIABLE",
				"EthConfigSet");
	}

	/**
	 * @param modReleaseVer
	 * @return <code>true</code> if EthModule requires a &lt;container-list> named EthConfigSet,
	 * which is the case for release versions older than 4.2.1.<br/>
	 * In case of ASR 4.3 and newer, this &lt;container-list> hasn't been defined anymore.
	 *
	 * @see #createEthConfigSet(DCtxt, ModuleVersion)
	 */
	private boolean usesEthConfigSetContainerList(ModuleVersion modReleaseVer)
	{
		boolean isReleaseVersionOlderThan421 = ModuleSpecVersionHelper.compareModuleVersions(modReleaseVer,
				ModuleSpecVersionHelper.VERSION_4_2_1) < 0;
		return !usesConfigSchema43(modReleaseVer) && isReleaseVersionOlderThan421;
	}

	/**
	 * @param modReleaseVer
	 * @return <code>true</code> if ASR release schema 4.3 is used.
	 *
	 * @see #doTransform(ISystem, IEcuInstance, Map, Map, DCtxt, INameMangler)
	 */
	private boolean usesConfigSchema43(ModuleVersion modReleaseVer)
	{
		return ETH_SCHEMA_4_3.equals(getParameterValue(ETH_PARAM_CONFIG_SCHEMA)) ||
				ModuleSpecVersionHelper.compareModuleVersions(modReleaseVer,
						ModuleSpecVersionHelper.VERSION_4_3_0) >= 0;
	}
}
