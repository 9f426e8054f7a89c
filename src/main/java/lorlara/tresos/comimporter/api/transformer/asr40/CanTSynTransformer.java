/*
 * Turns the global time domains that a system model gives for one ECU instance into CanTSyn
 * configuration containers. doTransform first gathers every domain of the ECU and maps each target
 * domain to its source domain. It then narrows the set with a CAN filter. For each remaining
 * domain, exportGlobalTimeDomain writes one CanTSynGlobalTimeDomain container holding the domain
 * and segment ids, a reference to the StbM time base, and the optional master and slave
 * sub-containers; exportIdListsOfGlobalTimeDomain then adds the data ID lists to that same
 * container. Problems are reported through the inherited status rather than by throwing, and one
 * DatagramInstanceCollector is shared across all domains to resolve the master and slave PDUs.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.BusTSynIdList;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can.ICanGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can.IGlobalTimeCanMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can.IGlobalTimeCanSlave;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transformer for the CanTSyn configuration data
 * 
 */
public class CanTSynTransformer extends AbstractV2ComTransformer {
	
	/**
	 * Built from the CAN master, CAN slave and CAN communication connector classes and handed to
	 * the collector in step 2 of doTransform to keep only CAN-related domains. Being static and
	 * final, this one filter instance is reused by every transform call.
	 */
	private static final GlobalTimeDomainCollector.IGlobalTimeFilter GT_FILTER =
			new GlobalTimeDomainCollector.GlobalTimeDomainFilter(
				IGlobalTimeCanMaster.class,
				IGlobalTimeCanSlave.class,
				ICanCommunicationConnector.class
			);

	/**
	 * Default constructor
	 */
	public CanTSynTransformer() {
		super("CanTSyn");
	}

	/**
	 * The source mapping is built from the unfiltered domain set, so a CAN domain's source may be
	 * a domain that the CAN filter later drops. A target with no entry yields null from the map
	 * lookup, and exportGlobalTimeDomain handles that null. The datagram collector and the
	 * CanTSynGlobalTimeDomain list are created only once domains exist, and both are shared by
	 * every loop pass.
	 */
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
			Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {

		// step 0: Collect all global time domains for this ECU instance
		Collection<IGlobalTimeDomain> allGtDomains = GlobalTimeDomainCollector
				.getGlobalTimeDomainsOfEcu(systemModel, ecuInstance);
		
		// step 1: Map the target global time domains to their source domains
		LinkedHashMap<IGlobalTimeDomain, IGlobalTimeDomain> tgtToSrcGtDomains = GlobalTimeDomainCollector
				.getTgtToSrcGlobalTimeDomains(ecuInstance, systemModel, allGtDomains);

		// Step 2: Filter the gDomains by the channel type (ethernet, can, flx ...)
		Collection<IGlobalTimeDomain> gtDomains = GlobalTimeDomainCollector.getBusTypeGlobalTimeDomains(ecuInstance,
				allGtDomains, GT_FILTER);

		// step 3: pass them to the CanTSyn module only if the global time domains are available
		if (!gtDomains.isEmpty()) {
			// Step 4: Create a datagram collector instance since we already know 
			// that global time domains exist in the system model
			DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
			
			// step 5: list ctr creation
			DCtxt timeBaseList = dataContext.ctr.nsAddCtrLst("CanTSynGlobalTimeDomain");

			// Iterate over the global time domains and configure the CanTSyn module
			for (IGlobalTimeDomain gtDomain : gtDomains) {
				// Export the global time domain related information
				DCtxt globalTimeDomainCtr = exportGlobalTimeDomain(ecuInstance, gtDomain,
						tgtToSrcGtDomains.get(gtDomain), timeBaseList, dic, nm);

				// Export the IdLists of the global time domain
				exportIdListsOfGlobalTimeDomain(globalTimeDomainCtr, gtDomain);
			}
		} else { // The System(Extract) file does not contain any domain to transform for this ECU instance
			// Reached when the filter leaves no domain. Only a status is recorded, so the data
			// context gets no CanTSyn container list at all.
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("can global time domain"));
		}

	}

	/**
	 * Writes nothing unless the domain's properties are of the CAN kind. Each of the four lists is
	 * handled the same way. The lambda returns null when the adaptor yields an empty list, and a
	 * null list skips its container, so empty lists leave no trace in the output.
	 */
	private void exportIdListsOfGlobalTimeDomain(DCtxt canTSynGlobalTimeDomain, IGlobalTimeDomain gtDomain) {
		ICanGlobalTimeDomainProps gtp = getCanGlobalTimeDomainProps(gtDomain);
		if (gtp != null) {
			// FUP data id list
			BusTSynIdList fupDataIdList = BusTSynIdList.getIdList(gtp,
					p -> SystemModelAdaptor.getFupDataIdList(p).size() > 0
							? new BusTSynIdList(SystemModelAdaptor.getFupDataIdList(p))
							: null);
			if (fupDataIdList != null) {
				// For a present list, builds an IDENTIFIABLE container named after the list kind
				// and, inside it, a container list of elements. BusTSynIdList.export fills each
				// element with the given index and value parameter names.
				DCtxt dctxtIdCtr = canTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE",
						"CanTSynGlobalTimeFupDataIDList");
				DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("CanTSynGlobalTimeFupDataIDListElement");
				BusTSynIdList.export(dctxtDataIdList, "CanTSynGlobalTimeFupDataIDListIndex",
						"CanTSynGlobalTimeFupDataIDListValue", fupDataIdList);
			}

			// OFS data id list
			BusTSynIdList ofsDataIdList = BusTSynIdList.getIdList(gtp,
					p -> SystemModelAdaptor.getOfsDataIdList(p).size() > 0
							? new BusTSynIdList(SystemModelAdaptor.getOfsDataIdList(p))
							: null);
			if (ofsDataIdList != null) {
				DCtxt dctxtIdCtr = canTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE",
						"CanTSynGlobalTimeOfsDataIDList");
				DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("CanTSynGlobalTimeOfsDataIDListElement");
				BusTSynIdList.export(dctxtDataIdList, "CanTSynGlobalTimeOfsDataIDListIndex",
						"CanTSynGlobalTimeOfsDataIDListValue", ofsDataIdList);
			}

			// OFNS data id list
			BusTSynIdList ofnsDataIdList = BusTSynIdList.getIdList(gtp,
					p -> SystemModelAdaptor.getOfnsDataIdList(p).size() > 0
							? new BusTSynIdList(SystemModelAdaptor.getOfnsDataIdList(p))
							: null);
			if (ofnsDataIdList != null) {
				DCtxt dctxtIdCtr = canTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE",
						"CanTSynGlobalTimeOfnsDataIDList");
				DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("CanTSynGlobalTimeOfnsDataIDListElement");
				BusTSynIdList.export(dctxtDataIdList, "CanTSynGlobalTimeOfnsDataIDListIndex",
						"CanTSynGlobalTimeOfnsDataIDListValue", ofnsDataIdList);
			}

			// SYNC data id lists
			BusTSynIdList syncDataIdList = BusTSynIdList.getIdList(gtp,
					p -> SystemModelAdaptor.getSyncDataIDLists(p).size() > 0
							? new BusTSynIdList(SystemModelAdaptor.getSyncDataIDLists(p))
							: null);
			// Unlike the other three lists, the SYNC list is read through getSyncDataIDLists, but
			// it is exported into the same container layout.
			if (syncDataIdList != null) {
				DCtxt dctxtIdCtr = canTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE",
						"CanTSynGlobalTimeSyncDataIDList");
				DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("CanTSynGlobalTimeSyncDataIDListElement");
				BusTSynIdList.export(dctxtDataIdList, "CanTSynGlobalTimeSyncDataIDListIndex",
						"CanTSynGlobalTimeSyncDataIDListValue", syncDataIdList);
			}
		}
	}

	/**
	 * Returns null both when the collector finds no properties and when it finds properties of
	 * another bus type, since instanceof is false for null. Callers must therefore treat null as
	 * "not CAN".
	 */
	private ICanGlobalTimeDomainProps getCanGlobalTimeDomainProps(IGlobalTimeDomain gtd) {
		ICanGlobalTimeDomainProps ret = null;
		IAbstractGlobalTimeDomainProps gtdp = GlobalTimeDomainCollector
				.getGlobalTimeDomainPropertyOfGlobalTimeDomain(gtd);
		if (gtdp instanceof ICanGlobalTimeDomainProps) {
			ret = (ICanGlobalTimeDomainProps) gtdp;
		}
		return ret;
	}

	/**
	 * Gives the new container the mangled name of the domain and returns it so that the ID lists
	 * can be added to it afterwards. The domain id is passed as null when the model marks it
	 * invalid, and ParameterSetter then decides how to report it.
	 */
	private DCtxt exportGlobalTimeDomain(IEcuInstance ecu, IGlobalTimeDomain gtDomain,
			IGlobalTimeDomain srcGtDomain, DCtxt timeBaseList, DatagramInstanceCollector dic, INameMangler nm) {

		// Create CanTSynGlobalTimeDomain container in the List of
		// timeBaseList
		String timeBaseName = nm.getMangledName(gtDomain);
		DCtxt timeBaseCtr = timeBaseList.ctr.nsAddCtr("IDENTIFIABLE", timeBaseName);

		// Extract the canTSynGlobalTimeDomainId parameter
		Long domainId = gtDomain.isDomainIdValid() ? Long.valueOf(gtDomain.getDomainId()) : null;
		ParameterSetter.setLong(domainId, timeBaseCtr, "CanTSynGlobalTimeDomainId", false, m_status);

		// Extract the canTSynGlobalTimeNetworkSegmentId
		Long gtdSegmentId = GlobalTimeDomainCollector.getNetworkSegmentId(gtDomain);
		ParameterSetter.setLong(gtdSegmentId, timeBaseCtr, "CanTSynGlobalTimeNetworkSegmentId", false, m_status);

		// Extract the CanTSynSynchronizedTimeBaseRef reference
		StringBuilder b = new StringBuilder(RefHelper.getConfigPath("StbM", getOptionsMap()));
		// Points the time base reference at the source domain when one was mapped, and otherwise
		// at this domain's own name. For example, with an StbM config path P and a source domain
		// mangled to TB_A, the reference becomes P/TB_A.
		b.append('/').append((srcGtDomain != null) ? nm.getMangledName(srcGtDomain) : timeBaseName);
		RefHelper.addRefWithValue(timeBaseCtr, "CanTSynSynchronizedTimeBaseRef", b.toString());

		// Export the master related information
		exportGlobalTimeMaster(gtDomain, ecu, timeBaseCtr, dic, nm);

		// Export the slave related information
		exportGlobalTimeSlave(gtDomain, ecu, timeBaseCtr, dic, nm);

		// Master and slave are exported independently, so the container may end up with a master,
		// a slave, both or neither, depending on the ECU's role in the domain.
		return timeBaseCtr;
	}

	/**
	 * Does nothing when the ECU has no slave in the domain or its slave is not a CAN slave. In
	 * both cases no slave container and no status are produced.
	 */
	private void exportGlobalTimeSlave(IGlobalTimeDomain gtDomain, IEcuInstance ecu, DCtxt timeBaseCtr,
			DatagramInstanceCollector dic, INameMangler nm) {

		IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
		if (gtSlave instanceof IGlobalTimeCanSlave) {
			IGlobalTimeCanSlave gtCanSlave = (IGlobalTimeCanSlave) gtSlave;
			// Create the slave container: CanTSynGlobalTimeSlave
			DCtxt slaveCtr = ShortNameHelper.createCtrWithSnAttr(timeBaseCtr, "CanTSynGlobalTimeSlave",
					nm.getMangledName(gtCanSlave));

			// Extract the canTSynRxCrcValidated parameter
			String crcValidation = GlobalTimeDomainCollector.getCRCValidationEnumString(gtCanSlave.getCrcValidated());
			// A null enum string means the CRC setting could not be mapped, so a could-not-set
			// status is recorded in place of the parameter.
			if (crcValidation != null) {
				slaveCtr.var.nsAddValue("ENUMERATION", "CanTSynRxCrcValidated", crcValidation);
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTSynRxCrcValidated",
						slaveCtr.getPath()));
			}

			// Extract the CanTSynGlobalTimeFollowUpTimeout parameter
			BigDecimal fuTo = getGlobalTimeFollowUpTimeoutValue(gtDomain, gtCanSlave);
			ParameterSetter.setBigDecimal(fuTo, slaveCtr, "CanTSynGlobalTimeFollowUpTimeout", false, m_status);

			// Extract the reference to GlobalTimeSlavePdu
			Collection<AbstractPduInstance> gtdSlavePdus = GlobalTimeDomainCollector.getGlobalTimeSlavePdus(gtCanSlave,
					dic);
			// Only the first PDU in the collection's iteration order is referenced, and any
			// further PDUs are ignored. An empty collection leaves the PDU container out and
			// records a status.
			if (!gtdSlavePdus.isEmpty()) {
				configureGTDPduEcuCRef(gtdSlavePdus.iterator().next(), slaveCtr, "CanTSynGlobalTimeSlavePdu");
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTSynGlobalTimeSlavePdu",
						slaveCtr.getPath()));
			}

			// Extract the canTSynGlobalTimeSequenceCounterJumpWidth parameter
			Long seqCounterJW = gtCanSlave.isSequenceCounterJumpWidthValid()
					? Long.valueOf(gtCanSlave.getSequenceCounterJumpWidth())
					: null;
			ParameterSetter.setLong(seqCounterJW, slaveCtr, "CanTSynGlobalTimeSequenceCounterJumpWidth", false,
					m_status);
		}
	}

	/**
	 * A valid slave value overrides the domain value. For example, with a domain value of 0.5 and
	 * a slave value of 0.2 the result is 0.2; with the slave value invalid it is 0.5; and with
	 * both invalid it is null.
	 */
	private BigDecimal getGlobalTimeFollowUpTimeoutValue(IGlobalTimeDomain gtDomain, IGlobalTimeCanSlave gtCanSlave) {
		BigDecimal ret = gtDomain.isFollowUpTimeoutValueValid() ? BigDecimal.valueOf(gtDomain.getFollowUpTimeoutValue())
				: null;
		if (gtCanSlave.isFollowUpTimeoutValueValid()) {
			ret = BigDecimal.valueOf(gtCanSlave.getFollowUpTimeoutValue());
		}
		return ret;
	}

	/**
	 * Does nothing unless the ECU's master in this domain is a CAN master. The resume time and
	 * sync period are read through the generic master interface, the debounce time from the
	 * domain, and the CRC and confirmation timeout from the CAN-specific master.
	 */
	private void exportGlobalTimeMaster(IGlobalTimeDomain gtDomain, IEcuInstance ecu,
			DCtxt timeBaseCtr, DatagramInstanceCollector dic, INameMangler nm) {

		IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
		if (gtMaster instanceof IGlobalTimeCanMaster) {
			IGlobalTimeCanMaster gtCanMaster = (IGlobalTimeCanMaster) gtMaster;

			// Create the master container: CanTSynGlobalTimeMaster
			DCtxt masterCtr = ShortNameHelper.createCtrWithSnAttr(timeBaseCtr, "CanTSynGlobalTimeMaster",
					nm.getMangledName(gtCanMaster));

			// Extract the CanTSynCyclicMsgResumeTime parameter
			BigDecimal immediateResumeTime = gtMaster.isImmediateResumeTimeValid()
					? BigDecimal.valueOf(gtMaster.getImmediateResumeTime())
					: null;
			// This is the only master parameter passed with true as the fourth ParameterSetter
			// argument; the others here pass false.
			ParameterSetter.setBigDecimal(immediateResumeTime, masterCtr, "CanTSynCyclicMsgResumeTime", true, m_status);

			// Extract the CanTSynGlobalTimeDebounceTime parameter
			BigDecimal debounceTime = gtDomain.isDebounceTimeValid() ? BigDecimal.valueOf(gtDomain.getDebounceTime())
					: null;
			ParameterSetter.setBigDecimal(debounceTime, masterCtr, "CanTSynGlobalTimeDebounceTime", false, m_status);

			// Extract the CanTSynGlobalTimeTxCrcSecured parameter
			String crcSecured = GlobalTimeDomainCollector.getCRCSupportEnumString(gtCanMaster.getCrcSecured());
			// As on the slave side, an unmappable CRC setting records a could-not-set status and
			// no enumeration value.
			if (crcSecured != null) {
				masterCtr.var.nsAddValue("ENUMERATION", "CanTSynGlobalTimeTxCrcSecured", crcSecured);
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTSynGlobalTimeTxCrcSecured",
						masterCtr.getPath()));
			}

			// Extract the CanTSynGlobalTimeTxPeriod parameter
			BigDecimal syncPeriod = gtMaster.isSyncPeriodValid() ? BigDecimal.valueOf(gtMaster.getSyncPeriod()) : null;
			ParameterSetter.setBigDecimal(syncPeriod, masterCtr, "CanTSynGlobalTimeTxPeriod", false, m_status);

			// Extract the CanTSynMasterConfirmationTimeout parameter
			BigDecimal syncMasterConfirmationTimeout = gtCanMaster.isSyncConfirmationTimeoutValid()
					? BigDecimal.valueOf(gtCanMaster.getSyncConfirmationTimeout())
					: null;
			ParameterSetter.setBigDecimal(syncMasterConfirmationTimeout, masterCtr, "CanTSynMasterConfirmationTimeout",
					false, m_status);

			// Extract the CanTSynGlobalTimePdu Reference element
			Collection<AbstractPduInstance> gtdMasterPdus = GlobalTimeDomainCollector
					.getGlobalTimeMasterPdus(gtMaster, dic);
			// As with the slave, only the first master PDU is used, and an empty result records a
			// status and creates no PDU container.
			if (!gtdMasterPdus.isEmpty()) {
				configureGTDPduEcuCRef(gtdMasterPdus.iterator().next(), masterCtr, "CanTSynGlobalTimeMasterPdu");
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTSynGlobalTimeMasterPdu",
						masterCtr.getPath()));
			}
		}
	}

	/**
	 * Both the container name and the EcuC reference are derived from the same instance name.
	 * Whether that name carries an instance suffix depends on the add-instance-suffix option, so
	 * the container and its reference target always stay consistent.
	 */
	private void configureGTDPduEcuCRef(AbstractPduInstance pduInst, DCtxt parentCtr, String pduCtrName) {
		String gtdPduName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
		String ecuCPduRef = RefHelper.getEcuCPduReference(gtdPduName, getOptionsMap());
		DCtxt gtdPduCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, pduCtrName, gtdPduName);
		RefHelper.addRefWithValue(gtdPduCtr, "CanTSynGlobalTimePduRef", ecuCPduRef);
	}
}
