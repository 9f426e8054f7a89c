/*
 * Derives global DCM configuration values from a list of diagnostic service instances and writes
 * them as containers and variables into the DSP context, the general context and per-DidInfo
 * contexts. The constructor regroups a DID-to-DidInfo map by DidInfo, and
 * calculateGlobalParameterValues then runs five setters in a fixed order. Most setters filter the
 * shared service list by interface type, keep only values whose matching "valid" flag is set, and
 * combine them: maximum for counts, logical OR for flags, minimum period per rate category. A
 * value is written only when at least one valid input exists. Conflicting DDDID storage settings
 * are reported through the shared operation status.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSetting;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.DiagnosticHandleDDDIConfigurationEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.DiagnosticPeriodicRateCategoryEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticPeriodicRate;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicID;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDevice;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticTestRoutineIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DcmGlobalParameterHelper {

	/**
	 * Receives the DSP-level containers and variables; the DDDID storage flag goes to dcmGeneral
	 * and the per-DID maximum element counts go to the DidInfo contexts instead.
	 */
	private final DCtxt dcmdsp;
	/**
	 * May be null, in which case setDcmDDDIDStorage writes nothing even when it has computed a
	 * value.
	 */
	private final DCtxt dcmGeneral;
	/**
	 * Inverse of the constructor's DID-to-DidInfo map, built once; DidInfo keys keep the order in
	 * which they first appear in that map.
	 */
	private final Map<DCtxt, List<IDiagnosticDynamicallyDefineDataIdentifier>> didsOfDidInfo;
	/**
	 * Collects the inconsistency report raised by setDcmDDDIDStorage.
	 */
	private APIOperationStatus status;
	
	/**
	 * The initializer is replaced in the constructor, which stores the caller's list reference
	 * rather than a new list.
	 */
	private List<IDiagnosticServiceInstance> allServiceInstances = new ArrayList<>();
	
	private static final String DCM_DSP_PERIODIC_TRANSMISSION_CONTAINER_NAME = "DcmDspPeriodicTransmission";
	private static final String DCM_DSP_PERIODIC_TRANSMISSION_SLOW_CATEGORY_NAME = "DcmDspPeriodicTransmissionSlowRate";
	private static final String DCM_DSP_PERIODIC_TRANSMISSION_MEDIUM_CATEGORY_NAME = "DcmDspPeriodicTransmissionMediumRate";
	private static final String DCM_DSP_PERIODIC_TRANSMISSION_FAST_CATEGORY_NAME = "DcmDspPeriodicTransmissionFastRate";
	
	/**
	 * Maps periodic rate category enum names to the variable names written under
	 * DcmDspPeriodicTransmission.
	 */
	private static final Map<String, String> CATEGORIES_MAP = setCategoriesMap();
	
	/**
	 * LinkedHashMap keeps the slow, medium, fast insertion order; lookups go through
	 * getDcmDspPeriodicTransmissionCategory.
	 */
	private static Map<String, String> setCategoriesMap() {
		Map<String, String> ret = new LinkedHashMap<>();
		ret.put("PERIODICRATESLOW", DCM_DSP_PERIODIC_TRANSMISSION_SLOW_CATEGORY_NAME);
		ret.put("PERIODICRATEMEDIUM", DCM_DSP_PERIODIC_TRANSMISSION_MEDIUM_CATEGORY_NAME);
		ret.put("PERIODICRATEFAST", DCM_DSP_PERIODIC_TRANSMISSION_FAST_CATEGORY_NAME);
		return ret;
	}
	
	/**
	 * The DID map is regrouped here, so the helper keeps its own grouping map and lists rather
	 * than the caller's map.
	 */
	public DcmGlobalParameterHelper(
			final DCtxt dcmdsp, 
			final DCtxt dcmGeneral, 
			final List<IDiagnosticServiceInstance> allServiceInstances,
			Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> didToDidInfoMap,
			final APIOperationStatus status) {
		super();
		this.dcmdsp = dcmdsp;
		this.allServiceInstances = allServiceInstances;
		this.dcmGeneral = dcmGeneral;
		this.didsOfDidInfo = getDIDsOfDidInfo(didToDidInfoMap);;
		this.status = status;
	}
	
	/**
	 * The calls run in this order, so containers and variables appear in this order: DTC setting
	 * control, DDDI, read by identifier, periodic read, then request control.
	 */
	public void calculateGlobalParameterValues() {
		setDcmSupportDTCSettingControlGlobalParams();
		setDiagnosticDynamicallyDefineDataIdentifierGlobalParams();
		setDiagReadDataByIdentifierGlobalParams();
		setDiagnosticReadDataByPeriodicIDGlobalParameters();
		setDiagnosticRequestControlOfOnBoardDeviceGlobalParams();
	}

	/**
	 * Writes one DcmDspRequestControl_<index> container per distinct test id, with index counting
	 * from 0 in first-seen order. For example, test ids 5 and 9 give DcmDspRequestControl_0 with
	 * TestId 5 and DcmDspRequestControl_1 with TestId 9.
	 */
	private void setDiagnosticRequestControlOfOnBoardDeviceGlobalParams() {
		List<IDiagnosticRequestControlOfOnBoardDevice> diagnosticRequestControlOfOnBoardDevice = getServicesOfSubType(
				allServiceInstances, IDiagnosticRequestControlOfOnBoardDevice.class);
		Map<Long, Pair<Long, Long>> bufferSizeForTestId = getBufferSizeForTestId(diagnosticRequestControlOfOnBoardDevice);
		// The list container is created only when at least one service yields a test id.
		if (!bufferSizeForTestId.isEmpty()) {
			DCtxt dcmDspRequestControlLst = dcmdsp.ctr.nsAddCtrLst("DcmDspRequestControl");
			int index = 0;
			for (Long testId : bufferSizeForTestId.keySet()) {
				Long inBufferSize = bufferSizeForTestId.get(testId).getFirst();
				Long outBufferSize = bufferSizeForTestId.get(testId).getLast();

				DCtxt requestControl = dcmDspRequestControlLst.ctr.nsAddCtr("IDENTIFIABLE",
						"DcmDspRequestControl_" + index);
				requestControl.var.nsAddInt("INTEGER", "DcmDspRequestControlTestId", testId);
				// The buffer sizes are null when the model value was not valid, and the variable
				// is then omitted.
				if (inBufferSize != null) {
					requestControl.var.nsAddInt("INTEGER", "DcmDspRequestControlInBufferSize",
							inBufferSize);
				}
				if (outBufferSize != null) {
					requestControl.var.nsAddInt("INTEGER", "DcmDspRequestControlOutBufferSize",
							outBufferSize);
				}
				index++;
			}
		}
	}

	/**
	 * Builds a map from test id to (request data size, response data size), each null when its
	 * valid flag is unset. Services without a valid test id, or whose identifier cannot be
	 * resolved, are skipped. If a test id repeats, the later service's pair overwrites the earlier
	 * one, and the entry keeps its first position because LinkedHashMap re-puts do not reorder.
	 */
	private Map<Long, Pair<Long, Long>> getBufferSizeForTestId(
			List<IDiagnosticRequestControlOfOnBoardDevice> diagnosticRequestControlOfOnBoardDevice) {
		Map<Long, Pair<Long, Long>> ret = new LinkedHashMap<>();
		for (IDiagnosticRequestControlOfOnBoardDevice requestControlBoardDevice : diagnosticRequestControlOfOnBoardDevice) {
			if (requestControlBoardDevice.isTestIdValid()) {
				IDiagnosticTestRoutineIdentifier dtrid = requestControlBoardDevice.getTestId();
				Optional<Long> optTestRoutineId = SystemModelAdaptor.getIdentifier(dtrid);
				if (optTestRoutineId.isPresent()) {
					IDiagnosticTestRoutineIdentifier testRoutineIdentifier = requestControlBoardDevice.getTestId();
					Long testId = optTestRoutineId.get();
					Long inBufferSize = null, outBufferSize = null;
					if (testRoutineIdentifier.isRequestDataSizeValid()) {
						inBufferSize = testRoutineIdentifier.getRequestDataSize();
					}
					if (testRoutineIdentifier.isResponseDataSizeValid()) {
						outBufferSize = testRoutineIdentifier.getResponseDataSize();;
					}
					ret.put(testId, new Pair<>(inBufferSize, outBufferSize));
				}
			}
		}
		return ret;
	}

	/**
	 * Writes the scheduler maximum inside a new DcmDspPeriodicDidTransmission container, the read
	 * maximum directly under dcmdsp, and then the periodic rate container; each part is
	 * independent and skipped when it has no valid input.
	 */
	private void setDiagnosticReadDataByPeriodicIDGlobalParameters() {
		List<IDiagnosticReadDataByPeriodicID> diagnosticReadDataByPeriodicID = getServicesOfSubType(allServiceInstances, IDiagnosticReadDataByPeriodicID.class);
		
		Optional<Long> dcmDspMaxPeriodicDidScheduler = getDcmDspMaxPeriodicDidScheduler(diagnosticReadDataByPeriodicID);
		if (dcmDspMaxPeriodicDidScheduler.isPresent()) {
			DCtxt dcmDspPeriodicDidTransmission = dcmdsp.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspPeriodicDidTransmission");
			dcmDspPeriodicDidTransmission.var.nsAddInt("INTEGER", "DcmDspMaxPeriodicDidScheduler", dcmDspMaxPeriodicDidScheduler.get());
		}
		
		Optional<Long> dcmDspMaxPeriodicDidToRead = getDcmDspMaxPeriodicDidToRead(diagnosticReadDataByPeriodicID);
		if (dcmDspMaxPeriodicDidToRead.isPresent()) {
			dcmdsp.var.nsAddInt("INTEGER", "DcmDspMaxPeriodicDidToRead", dcmDspMaxPeriodicDidToRead.get());
		}
		
		// DcmDspPeriodicRate
		setDcmDspPeriodicRate(diagnosticReadDataByPeriodicID);
	}
	
	/**
	 * Gathers the periodic rates of all services whose read data class is valid. The LinkedHashSet
	 * drops rates that are equal while keeping their order.
	 */
	private void setDcmDspPeriodicRate(List<IDiagnosticReadDataByPeriodicID> diagnosticReadDataByPeriodicID) {
		
		Set<? extends IDiagnosticPeriodicRate> periodicRates =  new LinkedHashSet<>(diagnosticReadDataByPeriodicID.stream()
			.filter(drdbpID -> drdbpID.isReadDataClassValid())
			.map(drdbpID -> drdbpID.getReadDataClass())
			.map(pr -> pr.getPeriodicRates())
			.flatMap(l -> l.stream())
			.collect(Collectors.toList()));
		// The container is created whenever any rate exists, even if no rate has a valid category
		// and period, so it can end up with no variables.
		if (!periodicRates.isEmpty()) {
			DCtxt dcmDspPeriodicTransmission = dcmdsp.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_PERIODIC_TRANSMISSION_CONTAINER_NAME);
			
			Map<DiagnosticPeriodicRateCategoryEnum, Double> periodForCategory = getPeriodForCategory(periodicRates);
			for (DiagnosticPeriodicRateCategoryEnum key: periodForCategory.keySet()) {
				// The variable name comes from the category mapping and its value is the smallest
				// period found for that category.
				dcmDspPeriodicTransmission.var.nsAddFloat("FLOAT", getDcmDspPeriodicTransmissionCategory(key.name()), periodForCategory.get(key));
			}
			
		}
	}
	
	/**
	 * Groups rates with a valid category, keeping group order, then takes the minimum valid period
	 * in each group. For example, slow-rate periods 0.5 and 1.0 give SLOW→0.5. A category whose
	 * rates all lack a valid period is left out of the result.
	 */
	private Map<DiagnosticPeriodicRateCategoryEnum, Double> getPeriodForCategory(Set<? extends IDiagnosticPeriodicRate> periodicRatesSet) {
		Map<DiagnosticPeriodicRateCategoryEnum, Double> ret = new LinkedHashMap<>();
		
		Map<DiagnosticPeriodicRateCategoryEnum, List<IDiagnosticPeriodicRate>> prsGrouped = periodicRatesSet.stream()
				.filter(prs -> prs.isPeriodicRateCategoryValid())
				.collect(OrderedGrouper.groupingBy(prs -> prs.getPeriodicRateCategory()));
		for (DiagnosticPeriodicRateCategoryEnum category: prsGrouped.keySet()) {
			Optional<Double> optMinOfCategory = prsGrouped.get(category).stream()
				.filter(dpr -> dpr.isPeriodValid())
				.map(dpr -> dpr.getPeriod())
				.min(Double::compare);
			if (optMinOfCategory.isPresent()) {
				ret.put(category, optMinOfCategory.get());
			}
		}
		return ret;
	}

	/**
	 * Maximum MaxPeriodicDidToRead across services with a valid read data class and value. For
	 * example, values 3 and 7 give 7.
	 */
	private Optional<Long> getDcmDspMaxPeriodicDidToRead(List<IDiagnosticReadDataByPeriodicID> diagnosticReadDataByPeriodicID) {
		Optional<Long> ret = Optional.empty();
		
		Collection<Long> maxPeriodicDidToReadPresentValues =
				diagnosticReadDataByPeriodicID.stream()
			.filter(drdbpID -> drdbpID.isReadDataClassValid())
			.map(drdbpID -> drdbpID.getReadDataClass())
			.filter(mpdr -> mpdr.isMaxPeriodicDidToReadValid())
			.map(mdtr -> mdtr.getMaxPeriodicDidToRead())
			.collect(Collectors.toList());
		
		// The size check makes an empty input return an empty Optional instead of the reduce
		// identity 0. Because the reduce is seeded with 0, negative values alone would also yield
		// 0.
		if (maxPeriodicDidToReadPresentValues.size() >= 1) {
			Long maxPeriodicDidToRead = maxPeriodicDidToReadPresentValues.stream()
					.reduce(0L, (l1, l2) -> Long.max(l1, l2));
			ret = Optional.of(maxPeriodicDidToRead);
		}
		
		return ret;
	}

	/**
	 * Same scheme as getDcmDspMaxPeriodicDidToRead, applied to SchedulerMaxNumber. For example,
	 * values 2 and 4 give 4.
	 */
	private Optional<Long> getDcmDspMaxPeriodicDidScheduler(List<IDiagnosticReadDataByPeriodicID> diagnosticReadDataByPeriodicID) {
		Optional<Long> ret = Optional.empty();
		
		Collection<Long> maxPeriodicDidSchedulerPresentValues =
			diagnosticReadDataByPeriodicID.stream()
			.filter(drdbpID -> drdbpID.isReadDataClassValid())
			.map(drdbpID -> drdbpID.getReadDataClass())
			.filter(mpdr -> mpdr.isSchedulerMaxNumberValid())
			.map(mdtr -> mdtr.getSchedulerMaxNumber())
			.collect(Collectors.toList());
		
		if (maxPeriodicDidSchedulerPresentValues.size() >= 1) {
			Long maxPeriodicDidScheduler = maxPeriodicDidSchedulerPresentValues.stream().reduce(0L, (l1, l2) -> Long.max(l1, l2));
			ret = Optional.of(maxPeriodicDidScheduler);
		}
		return ret;
	}

	/**
	 * DcmDspMaxDidToRead is written only if some read-by-identifier service has a valid read class
	 * and MaxDidToRead.
	 */
	private void setDiagReadDataByIdentifierGlobalParams() {
		Optional<Long> dcmDspMaxDidToRead = getDcmDspMaxDidToRead(allServiceInstances);
		if (dcmDspMaxDidToRead.isPresent()) {
			dcmdsp.var.nsAddInt("INTEGER", "DcmDspMaxDidToRead", dcmDspMaxDidToRead.get());
		}
	}

	/**
	 * First writes the maximum element count into each DidInfo context from its own DIDs, then
	 * derives the global check-per-source flag and storage flag from all DDDI services in the
	 * service list.
	 */
	private void setDiagnosticDynamicallyDefineDataIdentifierGlobalParams() {
		for (DCtxt didInfoDCtxt: didsOfDidInfo.keySet()) {
			List<IDiagnosticDynamicallyDefineDataIdentifier> diagnosticDynamicallyDefineDataIdentifier = didsOfDidInfo.get(didInfoDCtxt);
			setDcmDspDDDIDMaxElementsForDidInfo(diagnosticDynamicallyDefineDataIdentifier, didInfoDCtxt);
		}
		
		List<IDiagnosticDynamicallyDefineDataIdentifier> diagnosticDynamicallyDefineDataIdentifier = getServicesOfSubType(
				allServiceInstances, IDiagnosticDynamicallyDefineDataIdentifier.class);
		Optional<Boolean> dcmDspDDDIDcheckPerSourceDID = getDcmDspDDDIDcheckPerSourceDID(diagnosticDynamicallyDefineDataIdentifier);
		if (dcmDspDDDIDcheckPerSourceDID.isPresent()) {
			dcmdsp.var.nsAddBool("BOOLEAN", "DcmDspDDDIDcheckPerSourceDID", dcmDspDDDIDcheckPerSourceDID.get());
		}
		
		setDcmDDDIDStorage(diagnosticDynamicallyDefineDataIdentifier);
		
	}

	/**
	 * Sets DcmDDDIDStorage to true only when NONVOLATILE appears and VOLATILE does not. When both
	 * appear, it adds a status entry listing every handling value joined by commas and uses false.
	 * Every other non-empty case, for example only VOLATILE, gives false. Nothing is written when
	 * no service has a valid configuration handling.
	 */
	private void setDcmDDDIDStorage(List<IDiagnosticDynamicallyDefineDataIdentifier> diagnosticDynamicallyDefineDataIdentifier) {
		boolean dcmDIDStorage;

		List<DiagnosticHandleDDDIConfigurationEnum> dcmDspConfigurationHandlingList =  diagnosticDynamicallyDefineDataIdentifier.stream()
				.filter(dcdtcs -> dcdtcs.isDynamicallyDefineDataIdentifierClassValid())
				.map(dcdtcs -> dcdtcs.getDynamicallyDefineDataIdentifierClass())
				.filter(dtcmc -> dtcmc.isConfigurationHandlingValid())
				.map(dtcmc -> dtcmc.getConfigurationHandling())
				.collect(Collectors.toList());
		
		if (!dcmDspConfigurationHandlingList.isEmpty()){
			
			boolean checkForNonVolatile = dcmDspConfigurationHandlingList.stream().anyMatch(ddidStorage-> ddidStorage.equals(DiagnosticHandleDDDIConfigurationEnum.NONVOLATILE));
			boolean checkForVolatile = dcmDspConfigurationHandlingList.stream().anyMatch(ddidStorage-> ddidStorage.equals(DiagnosticHandleDDDIConfigurationEnum.VOLATILE));
		
			if(checkForNonVolatile && !checkForVolatile){
				dcmDIDStorage = true;	
			}
			else if (checkForNonVolatile && checkForVolatile){ 
				String configurationEnum = dcmDspConfigurationHandlingList.stream().map(DiagnosticHandleDDDIConfigurationEnum::toString)
		        .collect(Collectors.joining(","));
				this.status.addStatus(DcmModelTransformerOperationStatus.INCONSISTENT_FOR_DCMDDDIDSTORAGE(configurationEnum));
				dcmDIDStorage = false;
			}
			else {
				dcmDIDStorage = false;
			}
			// The variable is added only when dcmGeneral exists and has no child named
			// DcmDDDIDStorage yet, so an existing value is left untouched.
			if(dcmGeneral != null) {
				List<DCtxt> children = dcmGeneral.getChildren();
				boolean variableExists = false;
				// All children are scanned by name; the loop does not stop at the first match.
				for (DCtxt dCtxt : children) {
					if (dCtxt.getName().equals("DcmDDDIDStorage")) {
						variableExists = true;
					}
				}
				if (!variableExists) {
					dcmGeneral.var.nsAddBool("BOOLEAN", "DcmDDDIDStorage", dcmDIDStorage);
				}
			}
		}
		
	}

	/**
	 * The DcmDspControlDTCSetting container is created only when at least one valid control option
	 * record flag exists.
	 */
	private void setDcmSupportDTCSettingControlGlobalParams() {
		Optional<Boolean> dtcSettingControlOptionRecord = getDcmSupportDTCSettingControlOptionRecord(allServiceInstances);
		if (dtcSettingControlOptionRecord.isPresent()) {
			DCtxt controlDtcSetting = dcmdsp.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspControlDTCSetting");
			controlDtcSetting.var.nsAddBool("BOOLEAN", "DcmSupportDTCSettingControlOptionRecord", dtcSettingControlOptionRecord.get());
		}
	}

	/**
	 * Maximum MaxDidToRead over read-by-identifier services with a valid read class and value.
	 * Empty input gives an empty Optional, and otherwise the result is at least 0 because of the
	 * reduce identity.
	 */
	private Optional<Long> getDcmDspMaxDidToRead(Collection<IDiagnosticServiceInstance> services) {
		Optional<Long> ret = Optional.empty();
		List<IDiagnosticReadDataByIdentifier> diagnosticReadDataByIdentifier = getServicesOfSubType(services, IDiagnosticReadDataByIdentifier.class);
		
		
		Collection<Long> maxDidToReadPresentValues =
				
			diagnosticReadDataByIdentifier.stream()
			.filter(drdbi -> drdbi.isReadClassValid())
			.map(drdbi -> drdbi.getReadClass())
			.filter(mdtr -> mdtr.isMaxDidToReadValid())
			.map(mdtr -> mdtr.getMaxDidToRead())
			.collect(Collectors.toList());
		
		if (maxDidToReadPresentValues.size() >= 1) {
			Long maxDidToRead = maxDidToReadPresentValues.stream().reduce(0L, (l1, l2) -> Long.max(l1, l2));
			ret = Optional.of(maxDidToRead);
		}
		
		return ret;
	}
	
	/**
	 * ORs the valid control option record flags, so one true among the services makes the result
	 * true. For example, [false, true] gives true and [false] gives false. With no valid flag at
	 * all the Optional is empty and the caller writes nothing.
	 */
	private Optional<Boolean> getDcmSupportDTCSettingControlOptionRecord(Collection<IDiagnosticServiceInstance> services) {
		Optional<Boolean> ret = Optional.empty();
		List<IDiagnosticControlDTCSetting> diagControlDTCSettings = getServicesOfSubType(services, IDiagnosticControlDTCSetting.class);
		
		Collection<Boolean> controlOptionRecPresentValues = 
				
				diagControlDTCSettings
				.stream()
				.filter(dcdtcs -> dcdtcs.isDtcSettingClassValid())
				.map(dcdtcs -> dcdtcs.getDtcSettingClass())
				.filter(dtcmc -> dtcmc.isControlOptionRecordPresentValid())
				.map(dtcmc -> dtcmc.getControlOptionRecordPresent())
				.collect(Collectors.toList());
		
		if (controlOptionRecPresentValues.size() >= 1) {
			Boolean controlOptionRecPresent = controlOptionRecPresentValues.stream()
					.reduce(false, (b1, b2) -> b1 || b2);
			ret = Optional.of(controlOptionRecPresent);
		}
		
		return ret;
	}

	/**
	 * Same OR scheme over CheckPerSourceId of DDDI services with a valid class and flag. For
	 * example, [false, false] gives false.
	 */
	private Optional<Boolean> getDcmDspDDDIDcheckPerSourceDID(List<IDiagnosticDynamicallyDefineDataIdentifier> diagnosticDynamicallyDefineDataIdentifier) {
		Optional<Boolean> ret = Optional.empty();
		Collection<Boolean> checkPerSourceId = 
				
				diagnosticDynamicallyDefineDataIdentifier.stream()
				.filter(dcdtcs -> dcdtcs.isDynamicallyDefineDataIdentifierClassValid())
				.map(dcdtcs -> dcdtcs.getDynamicallyDefineDataIdentifierClass())
				.filter(dtcmc -> dtcmc.isCheckPerSourceIdValid())
				.map(dtcmc -> dtcmc.getCheckPerSourceId())
				.collect(Collectors.toList());
		
		if (checkPerSourceId.size() >= 1) {
			Boolean checkPerSourceIdPresent = checkPerSourceId.stream()
					.reduce(false, (b1, b2) -> b1 || b2);
			ret = Optional.of(checkPerSourceIdPresent);
		}
		
		return ret;
	}
	
	/**
	 * The filter only checks that each element is an instance of clazz; the cast to T is
	 * unchecked. Callers must therefore assign the result to a list of the type matching clazz, as
	 * every call here does.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> getServicesOfSubType(Collection<IDiagnosticServiceInstance> services, Class<? extends IDiagnosticServiceInstance> clazz) {
		return services.stream()
				.filter((IDiagnosticServiceInstance service) -> clazz.isInstance(service))
				.map((IDiagnosticServiceInstance service) -> (T)service)
				.collect(Collectors.toList());
	}

	/**
	 * Takes the maximum valid MaxSourceElement among the DIDs grouped under this DidInfo and
	 * writes it as DcmDspDDDIDMaxElements into that context. For example, DIDs with 4 and 6 give
	 * 6. DidInfos whose DIDs have no valid value get nothing.
	 */
	private void setDcmDspDDDIDMaxElementsForDidInfo(
			List<IDiagnosticDynamicallyDefineDataIdentifier> diagnosticDynamicallyDefineDataIdentifier, DCtxt didInfoDCtxt) {

		List<Long> maxSourceElementValues = diagnosticDynamicallyDefineDataIdentifier.stream()
				.filter(dcdtcs -> dcdtcs.isMaxSourceElementValid())
				.map(dcdtcs -> dcdtcs.getMaxSourceElement())
				.collect(Collectors.toList());
		
		if (maxSourceElementValues.size() >= 1) {
			Long maxSourceElement = maxSourceElementValues.stream()
					.reduce(0L, (l1, l2) -> Long.max(l1, l2));
			if(maxSourceElement != null) {
				didInfoDCtxt.var.nsAddInt("INTEGER", "DcmDspDDDIDMaxElements", maxSourceElement);
			}
		}
	}
	
	/**
	 * Inverts the DID-to-DidInfo map into DidInfo to DID lists, grouping by DCtxt equality. For
	 * example, {A→X, B→Y, C→X} becomes {X:[A, C], Y:[B]}.
	 */
	private Map<DCtxt, List<IDiagnosticDynamicallyDefineDataIdentifier>> getDIDsOfDidInfo(
			Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> didToDidInfoMap) {

		Map<DCtxt, List<IDiagnosticDynamicallyDefineDataIdentifier>> ret = new LinkedHashMap<>();
		for (Map.Entry<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> entry : didToDidInfoMap.entrySet()) {
			DCtxt didInfo = entry.getValue();
			List<IDiagnosticDynamicallyDefineDataIdentifier> didList = ret.get(didInfo);
			if (didList == null) {
				didList = new ArrayList<>();
				ret.put(didInfo, didList);
			}
			didList.add(entry.getKey());
		}
		return ret;
	}
	
	/**
	 * Translates a category enum name to its variable name, for example PERIODICRATEFAST to
	 * DcmDspPeriodicTransmissionFastRate. Names not in the map are returned unchanged.
	 */
	private String getDcmDspPeriodicTransmissionCategory(String category) {
		String ret = category;
		if (CATEGORIES_MAP.containsKey(category)) {
			ret = CATEGORIES_MAP.get(category);
		}
		return ret;
		
	}
}
