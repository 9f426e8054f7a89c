/*
 * Converts the security extract of one ECU into an IdsM module configuration. doTransform finds
 * the IdsM instances whose ECU is the given one, uses the first, and writes an IdsMGeneral
 * container and an IdsMConfiguration container into the data context. Inside the configuration,
 * block state containers are created first so filter chains can reference them. Next comes one
 * container per distinct filter chain used by the instance's context mappings, then one event
 * container per mapped event pointing at its chain's container, and finally references to the
 * first IF and TP PDUs of category "IDS". Conversion problems are recorded through addStatus or
 * m_status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.IdsMModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.IBlockState;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.IIdsmInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.IIdsmRateLimitation;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.IIdsmTrafficLimitation;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventAggregationFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventContextMapping;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventContextProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventDefinition;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventFilterChain;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventOneEveryNFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventStateFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt.SecurityExtractCollector.ISecurityEventThresholdFilter;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stateless apart from what the base class holds; each doTransform call builds its own collector
 * and container maps, so nothing carries over between ECUs.
 */
public class IdsMTransformer extends AbstractV2ComTransformer {
    /**
     * Timestamp formats are collapsed to two values: exactly "AUTOSAR" stays "AUTOSAR", any other
     * valid format is written as TIMESTAMP_FORMAT_CUSTOM.
     */
    private static final String TIMESTAMP_FORMAT_ASR = "AUTOSAR";
    private static final String TIMESTAMP_FORMAT_CUSTOM = "Custom";
    /**
     * PDU category that, together with the general purpose I-PDU type, marks a PDU as belonging to
     * IdsM in isIDSMPduInstance.
     */
    private static final String CATEGORY_IDSM_PDU = "IDS";

    /** Maps ASR data source enums to cluster data source enums */
    private static final Map<String, String> DATA_SOURCE_ENUM_MAP = createDataSourceEnumMap(); 
    
    /** Maps ASR reporting mode enums to cluster reporting mode enums */
    private static final Map<String, String> REPORTING_MODE_ENUM_MAP = createReportingModeEnumMap(); 
    
    public IdsMTransformer() {
        super("IdsM");
    }
    
    /**
     * Only these two literals are translated. Any other context data source, including null, makes
     * the lookup in exportAggregationFilter return null, which is reported as
     * COULD_NOT_SET_PARAMETER instead of being written.
     */
    private static Map<String, String> createDataSourceEnumMap() {
        Map<String, String> ret = new LinkedHashMap<>();

        ret.put("USE-FIRST-CONTEXT-DATA", 
                "IDSM_FILTERS_CTX_USE_FIRST");
        
        ret.put("USE-LAST-CONTEXT-DATA", 
                "IDSM_FILTERS_CTX_USE_LAST");

        return ret;
    }
    
    /**
     * Mostly swaps hyphens for underscores, e.g. "DETAILED-BYPASSING-FILTERS" becomes
     * "DETAILED_BYPASSING_FILTERS". A mode not listed here leaves IdsMReportingModeFilter unset
     * without any status entry.
     */
    private static Map<String, String> createReportingModeEnumMap() {
        Map<String, String> ret = new LinkedHashMap<>();

        ret.put("BRIEF", 
                "BRIEF");
        
        ret.put("BRIEF-BYPASSING-FILTERS", 
                "BRIEF_BYPASSING_FILTERS");
        
        ret.put("DETAILED", 
                "DETAILED");
        
        ret.put("DETAILED-BYPASSING-FILTERS", 
                "DETAILED_BYPASSING_FILTERS");
        
        ret.put("OFF", 
                "OFF");

        return ret;
    }
    
    /**
     * The order of steps matters: block state containers must exist before filter chains are
     * exported, and filter chain containers must exist before events are exported, because later
     * steps look up earlier containers in maps instead of searching by name.
     */
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
            Map<String, ModuleConfiguration> moduleConfigs, Map<String, String> options,
            DCtxt dataContext, INameMangler nm) throws APIException {
        // The collector is scoped to this ECU and is shared by both lookups below, so instances
        // and context mappings come from the same set of IDS designs.
        SecurityExtractCollector coll = new SecurityExtractCollector(ecuInstance);
        
        Set<IIdsmInstance> idsmInsts = getIsdmInstancesOfEcu(ecuInstance, coll);
        
        if (!idsmInsts.isEmpty()) {
            // The sets keep stream order, so "first" means the first matching element of the first
            // design that holds one; any further instances are ignored apart from the status
            // below.
            IIdsmInstance inst = idsmInsts.iterator().next();
            
            if (idsmInsts.size() > 1) {
                addStatus(IdsMModelTransformerOperationStatus.MORE_THAN_ONE_IDSM_INSTANCE(
                        ecuInstance.getShortName(), inst.getMangledName(nm)));
            }
            
            // IdsMGeneral is written at the data context level, beside IdsMConfiguration rather
            // than inside it.
            exportIdsmGeneral(inst, dataContext);
            
            DCtxt idsmConfigCtr = dataContext.ctr.nsAddCtr(
                    "IDENTIFIABLE", "IdsMConfiguration");
            
            // Keyed by the model block state objects so exportBlockStateFilter can turn a filter's
            // block states straight into container references.
            Map<IBlockState, DCtxt> blockStateMap = createBlockStateContainers(inst, idsmConfigCtr, nm);
            
            Set<ISecurityEventContextMapping> secEvtCtxMappings = getSecEvtCtxMappingsOfIdsmInstance(inst, coll);
            
            DCtxt filterChainList = idsmConfigCtr.ctr.nsAddCtrLst("IdsMFilterChain"); 
            // Filled by the loop below and read by exportSecurityEventsForSecEvtCtxMappings, so
            // each event can reference the container of its mapping's filter chain.
            Map<ISecurityEventFilterChain, DCtxt> filterChainToCtrMap = new LinkedHashMap<>();
            
            // A chain shared by several mappings appears once in the set, so it gets a single
            // container that all those mappings' events reference.
            for (ISecurityEventFilterChain filterChain : getSecEventFilterChainsSecEvtCtxMappings(secEvtCtxMappings)) {
                filterChainToCtrMap.put(filterChain, 
                        exportSecurityEventFilterChain(filterChain, filterChainList, blockStateMap, nm));
            }
            
            exportSecurityEventsForSecEvtCtxMappings(secEvtCtxMappings, idsmConfigCtr, filterChainToCtrMap, nm);
            // The datagram collector gets m_status, so problems it finds while collecting PDU
            // instances land in the same status list as this transformer's own.
            exportPDUs(idsmConfigCtr, options, new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status));
        } else {
            // With no instance nothing is written at all, not even IdsMGeneral.
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("IdsmInstance"));
        }
    }
    
    /**
     * Picks at most one IF PDU and one TP PDU: the IF candidate comes from the PDU instances with
     * SDU instances excluded, the TP candidate from the SDU instances. In both cases only the
     * first instance that passes isIDSMPduInstance is used.
     */
    private void exportPDUs(DCtxt idsmConfigCtr, Map<String, String> options, 
            DatagramInstanceCollector dic) {
        Optional<AbstractPduInstance> idsmIfPduInst = dic.getAllPduInstances().stream()
                .filter(pduInst -> !(pduInst instanceof SduInstance))
                .filter(pduInst -> isIDSMPduInstance(pduInst))
                .findFirst();
        
        Optional<SduInstance> idsmTpPduInst = dic.getAllSduInstances().stream()
                .filter(pduInst -> isIDSMPduInstance(pduInst))
                .findFirst();
        
        // The IdsMPdus container is only created when at least one PDU was found, so an ECU
        // without IDS PDUs gets no empty container.
        if (idsmIfPduInst.isPresent() || idsmTpPduInst.isPresent()) {
            DCtxt idsmPduCtr = idsmConfigCtr.ctr.nsAddCtr(
                    "IDENTIFIABLE",
                    "IdsMPdus");
            
            exportPduRef(idsmIfPduInst, idsmPduCtr, 
                    "IdsMIfTxPdu",
                    "IdsMIfTxPduRef",
                    options);
    
            exportPduRef(idsmTpPduInst, idsmPduCtr,
                    "IdsMTpTxPdu",
                    "IdsMTpTxPduRef",
                    options);
        }
    }

    /**
     * An empty Optional writes nothing, so IdsMPdus may hold only the IF or only the TP
     * sub-container.
     */
    private void exportPduRef(Optional<? extends AbstractPduInstance> optPduInst,
            DCtxt idsmPduCtr, String ctrName, String refName,
            Map<String, String> options) {
        if (optPduInst.isPresent()) {
            DCtxt pduCtr = idsmPduCtr.ctr.nsAddCtr(
                    "IDENTIFIABLE",
                    ctrName);
            
            // The instance name depends on the base class option for instance suffixes, so the
            // reference path matches the PDU naming used elsewhere in the import.
            String pduName = optPduInst.get().getInstanceName(isAddInstanceSuffixOptionSet());

            RefHelper.addEcuCPduRef(pduCtr, refName, options, pduName);
        }
    }

    /**
     * Checks if the given instance refers to a general purpose I-PDU with the 
     * category "IDS".
     * 
     * @param pduInst the instance to be checked
     * @return true if the given instance refers to a 'IDS' specific I-PDU, false otherwise
     */
    private boolean isIDSMPduInstance(AbstractPduInstance pduInst) {
        IPdu pdu = pduInst.getPdu();
        
        // The constant is the receiver of equals, so a PDU with a null category returns false. A
        // PDU of another type returns false even when its category is "IDS".
        return (pdu instanceof IGeneralPurposeIPdu) && (CATEGORY_IDSM_PDU.equals(pdu.getCategory()));
    }

    /**
     * Writes one IdsMEvent container per security event mapped by each context mapping. Each
     * container gets the sensor instance id, the translated default reporting mode, the external
     * event id and a reference to the container of the mapping's filter chain.
     */
    private void exportSecurityEventsForSecEvtCtxMappings(
            Set<ISecurityEventContextMapping> secEvtCtxMappings,
            DCtxt idsmConfigCtr,
            Map<ISecurityEventFilterChain, DCtxt> filterChainToCtrMap,
            INameMangler nm) {
        DCtxt eventList = idsmConfigCtr.ctr.nsAddCtrLst("IdsMEvent");

        for (ISecurityEventContextMapping secEvtCtxMapping : secEvtCtxMappings) {
            // Null when the mapping has no filter chain, because
            // getSecEventFilterChainsSecEvtCtxMappings leaves such mappings out and the map has no
            // entry for them.
            DCtxt filterChainCtr = filterChainToCtrMap.get(secEvtCtxMapping.getFilterChain());
            
            // Every mapped event gets its own container named by its mangled name; events of
            // different mappings are written into the same list.
            for (ISecurityEventContextProps prop : secEvtCtxMapping.getMappedSecurityEvents().values()) {
                DCtxt eventCtr = eventList.ctr.nsAddCtr(
                        "IDENTIFIABLE",
                        prop.getMangledName(nm));
                
                // The value and its validity flag are passed together, and the helper receives
                // m_status for reporting.
                ParameterSetter.setlong(
                        prop.getSensorInstanceId(),
                        prop.isSensorInstanceIdValid(),
                        eventCtr,
                        "IdsMSensorInstanceId",
                        m_status);
                
                // A reporting mode that is null or not in REPORTING_MODE_ENUM_MAP gives null here,
                // and the parameter is then skipped.
                String reportingMode = REPORTING_MODE_ENUM_MAP.get(prop.getDefaultReportingMode());
                
                if (reportingMode != null) {
                    eventCtr.var.nsAddValue(
                            "ENUMERATION",
                            "IdsMReportingModeFilter",
                            reportingMode);
                }
                
                ISecurityEventDefinition eventDef = prop.getSecurityEvent();
                
                // Without an event definition the container gets no IdsMExternalEventId.
                if (eventDef != null) {
                    ParameterSetter.setlong(
                            eventDef.getId(),
                            eventDef.isIdValid(), 
                            eventCtr,
                            "IdsMExternalEventId",
                            m_status);
                }
                
                RefHelper.addRefWithCtr(eventCtr, "IdsMFilterChainRef", filterChainCtr);
            }
        }
    }

    /**
     * When the instance has no block states, no IdsMBlockState list is created and the returned
     * map is empty. Any block state filter then gets an empty reference list.
     */
    private Map<IBlockState, DCtxt> createBlockStateContainers(IIdsmInstance inst, 
            DCtxt idsmConfigCtr, INameMangler nm) {
        Map<IBlockState, DCtxt> ret = new LinkedHashMap<>();

        if (!inst.getBlockStates().isEmpty()) {
            DCtxt blockStateList = idsmConfigCtr.ctr.nsAddCtrLst("IdsMBlockState");
            
            for (IBlockState blockState : inst.getBlockStates().values()) {
                ret.put(blockState, 
                        blockStateList.ctr.nsAddCtr(
                                "IDENTIFIABLE",
                                blockState.getMangledName(nm)));
            }
        }
        
        return ret;
    }

    /**
     * The ECU is compared by reference, not with equals, so only instances that point to the very
     * same ECU object are selected. The LinkedHashSet removes duplicates and keeps design order.
     */
    private Set<IIdsmInstance> getIsdmInstancesOfEcu(IEcuInstance ecu, SecurityExtractCollector coll) {
        return new LinkedHashSet<>(coll.getIdsDesigns().stream()
            .flatMap(design -> design.getElements().stream())
            .filter(el -> el instanceof IIdsmInstance)
            .map(el -> (IIdsmInstance)el)
            .filter(inst -> inst.getEcuInstance() == ecu)
            .collect(Collectors.toList()));
    }

    /**
     * Mappings without a filter chain are dropped. The rest are deduplicated by their filter
     * chain, keeping first-seen order, e.g. mappings using chains A, B, A give the set {A, B}.
     */
    private Set<ISecurityEventFilterChain> getSecEventFilterChainsSecEvtCtxMappings(
            Set<ISecurityEventContextMapping> evtCtxMappings) {
        return new LinkedHashSet<>(evtCtxMappings.stream()
                .filter(evm -> evm.getFilterChain() != null)
                .map(evm -> evm.getFilterChain())
                .collect(Collectors.toList()));
    }

    /**
     * equals is called on the instance, so a mapping whose IdsM instance is null is excluded
     * instead of failing.
     */
    private Set<ISecurityEventContextMapping> getSecEvtCtxMappingsOfIdsmInstance(
            IIdsmInstance idsmInstance, SecurityExtractCollector coll) {
        return new LinkedHashSet<>(coll.getIdsDesigns().stream()
                .flatMap(design -> design.getElements().stream())
                .filter(el -> el instanceof ISecurityEventContextMapping)
                .map(el -> (ISecurityEventContextMapping)el)
                .filter(mapping -> idsmInstance.equals(mapping.getIdsmInstance()))
                .collect(Collectors.toList()));
    }

    /**
     * Writes the instance-wide settings: timestamp option, instance id, and the global rate and
     * traffic limitation filters.
     */
    private void exportIdsmGeneral(IIdsmInstance inst, DCtxt dataContext) {
        DCtxt idsmGeneralCtr = dataContext.ctr.nsAddCtr(
                "IDENTIFIABLE", "IdsMGeneral");
        
        if (inst.isTimestampFormatValid()) {
            // Example: "AUTOSAR" gives "AUTOSAR", while any other valid value such as a vendor
            // format gives "Custom". An invalid format writes no IdsMTimestampOption.
            String formatValue = inst.getTimestampFormat().equals(TIMESTAMP_FORMAT_ASR) 
                    ? IdsMTransformer.TIMESTAMP_FORMAT_ASR 
                    : IdsMTransformer.TIMESTAMP_FORMAT_CUSTOM; 
            
            idsmGeneralCtr.var.nsAddString("STRING", 
                    "IdsMTimestampOption",
                    formatValue);
        }

        ParameterSetter.setlong(inst.getIdsmInstanceId(), 
                inst.isIdsmInstanceIdValid(),
                idsmGeneralCtr, "IdsMInstanceId",
                m_status);
        
        IIdsmRateLimitation rateLimit = inst.getRateLimitationFilter();
        IIdsmTrafficLimitation trafficLimit = inst.getTrafficLimitationFilter();
        
        // The IdsMGlobalRateLimitationFilters wrapper is created only if at least one of the two
        // filters exists; each filter then gets its own sub-container.
        if ((rateLimit != null) || (trafficLimit != null)) {
            DCtxt globalLimitCtr = ShortNameHelper.createCtrWithSnAttr(idsmGeneralCtr,
                    "IdsMGlobalRateLimitationFilters",
                    "IdsMGlobalRateLimitationFilters");
            
            if (rateLimit != null) {
                DCtxt rateLimitCtr = ShortNameHelper.createCtrWithSnAttr(globalLimitCtr,
                        "IdsMFilterEventRateLimitation",
                        "IdsMFilterEventRateLimitation");
                
                ParameterSetter.setlong(rateLimit.getMaxEventsInInterval(),
                        rateLimit.isMaxEventsInIntervalValid(), rateLimitCtr,
                        "IdsMRateLimitationMaximumEvents",
                        m_status); 
                
                // Null when the interval is marked invalid; that null is handed to setBigDecimal
                // as is.
                BigDecimal timeInterval = makeBigDecimal(IIdsmRateLimitation::isTimeIntervalValid,
                        IIdsmRateLimitation::getTimeInterval, rateLimit);
                
                ParameterSetter.setBigDecimal(timeInterval, rateLimitCtr,
                        "IdsMRateLimitationTimeInterval",
                        false, m_status);
            }
            
            if (trafficLimit != null) {
                DCtxt trafficLimitCtr = ShortNameHelper.createCtrWithSnAttr(globalLimitCtr,
                        "IdsMFilterTrafficLimitation",
                        "IdsMFilterTrafficLimitation");
                
                ParameterSetter.setlong(trafficLimit.getMaxBytesInInterval(),
                        trafficLimit.isMaxBytesInIntervalValid(), trafficLimitCtr,
                        "IdsMTrafficLimitationMaximumBytes",
                        m_status); 
                
                BigDecimal timeInterval = makeBigDecimal(IIdsmTrafficLimitation::isTimeIntervalValid,
                        IIdsmTrafficLimitation::getTimeInterval, trafficLimit);
                
                ParameterSetter.setBigDecimal(timeInterval, trafficLimitCtr,
                        "IdsMTrafficLimitationTimeInterval",
                        false, m_status);
            }
        }
    }
    
    /**
     * Creates the chain container named by its mangled name and adds a sub-container for each of
     * the four filter kinds that the chain defines; absent filters are skipped by the null checks
     * in the helpers. The returned container is what events reference.
     */
    private DCtxt exportSecurityEventFilterChain(ISecurityEventFilterChain filterChain, 
            DCtxt filterChainList, Map<IBlockState, DCtxt> blockStateMap, INameMangler nm) {
        
        DCtxt filterChainCtr = filterChainList.ctr.nsAddCtr(
                "IDENTIFIABLE", 
                filterChain.getMangledName(nm));
        
        exportAggregationFilter(filterChainCtr, filterChain.getAggregation());
        exportOneEveryNFilter(filterChainCtr, filterChain.getOneEveryN());
        // Needs the map from createBlockStateContainers, which is why block states are exported
        // before filter chains.
        exportBlockStateFilter(filterChainCtr, filterChain.getState(), blockStateMap);
        exportSecurityEventThresholdFilter(filterChainCtr, filterChain.getThreshold());
        
        return filterChainCtr;
    }

    private void exportSecurityEventThresholdFilter(DCtxt filterChainCtr,
            ISecurityEventThresholdFilter threshold) {
        
        if (threshold != null) {
            DCtxt thresholdCtr = ShortNameHelper.createCtrWithSnAttr(filterChainCtr, 
                    "IdsMEventThresholdFilter",
                    "IdsMEventThresholdFilter");
            
            ParameterSetter.setlong(threshold.getThresholdNumber(), 
                    threshold.isThresholdNumberValid(),
                    thresholdCtr, 
                    "IdsMEventThresholdNumber",
                    m_status); 
            
            BigDecimal intervalLength = makeBigDecimal(ISecurityEventThresholdFilter::isIntervalLengthValid,
                    ISecurityEventThresholdFilter::getIntervalLength, threshold);
            
            ParameterSetter.setBigDecimal(intervalLength, 
                    thresholdCtr, 
                    "IdsMEventThresholdTimeInterval",
                    false, m_status);
        }
    }

    private void exportBlockStateFilter(DCtxt filterChainCtr,
            ISecurityEventStateFilter state, Map<IBlockState, DCtxt> blockStateMap) {
        if (state != null) {
            DCtxt stateCtr = ShortNameHelper.createCtrWithSnAttr(filterChainCtr, 
                    "IdsMBlockStateFilter",
                    "IdsMBlockStateFilter");
            
            // A reference list that receives one entry per block state this filter blocks on.
            DCtxt blockStateRefList = stateCtr.ctr.nsAddLst(null, "IdsMBlockStateReference");
            
            // Block states that have no container in the map, i.e. ones not belonging to the
            // exported IdsM instance, are skipped silently.
            for (IBlockState blockState : state.getBlockIfStateActiveCps()) {
                DCtxt blockStateCtr = blockStateMap.get(blockState);
                
                if (blockStateCtr != null) {
                    blockStateRefList.ref.nsAddRef(
                            "REFERENCE", null, blockStateCtr);
                }
            }
        }
    }

    private void exportOneEveryNFilter(DCtxt filterChainCtr,
            ISecurityEventOneEveryNFilter oneEveryN) {
        if (oneEveryN != null) {
            DCtxt oneEveryNCtr = ShortNameHelper.createCtrWithSnAttr(filterChainCtr, 
                    "IdsMForwardEveryNthFilter",
                    "IdsMForwardEveryNthFilter");
            
            // N is written only through the validity check in ParameterSetter, with m_status for
            // reporting.
            ParameterSetter.setlong(oneEveryN.getN(), oneEveryN.isNValid(),
                    oneEveryNCtr, "IdsMNthParameter", m_status);
        }
    }

    /**
     * Writes the aggregation time interval and the context data source; only the data source gets
     * an explicit status entry when it cannot be set.
     */
    private void exportAggregationFilter(DCtxt filterChainCtr,
            ISecurityEventAggregationFilter aggregation) {
        if (aggregation != null) {
            DCtxt aggregationCtr = ShortNameHelper.createCtrWithSnAttr(filterChainCtr, 
                    "IdsMEventAggregationFilter",
                    "IdsMEventAggregationFilter");
            
            BigDecimal minInterval = makeBigDecimal(ISecurityEventAggregationFilter::isMinimumIntervalLengthValid,
                    ISecurityEventAggregationFilter::getMinimumIntervalLength, aggregation);
            
            ParameterSetter.setBigDecimal(minInterval, 
                    aggregationCtr, 
                    "IdsMEventAggregationTimeInterval", 
                    false, m_status);
            
            // Example: "USE-LAST-CONTEXT-DATA" maps to "IDSM_FILTERS_CTX_USE_LAST"; any other
            // literal leads to the status entry below, which carries the container path.
            String dataSource = DATA_SOURCE_ENUM_MAP.get(aggregation.getContextDataSource());
            
            if (dataSource != null) {
                aggregationCtr.var.nsAddValue(
                        "ENUMERATION",
                        "IdsMContextDataSourceSelector",
                        dataSource);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                        "IdsMContextDataSourceSelector",
                        aggregationCtr.getPath()));
            }
        }
    }

    /**
     * Generic over the model interface so each filter can pass its own validity and value getters
     * as method references.
     */
    private <T> BigDecimal makeBigDecimal(Function<T, Boolean> validityFunc, 
            Function<T, Double> valueFunc, T entity) {
        BigDecimal ret = null;
        
        // only convert the value if the entity marks it as valid
        if (validityFunc.apply(entity)) {
            // new BigDecimal(double) keeps the exact binary value of the double, so 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
            ret = new BigDecimal(valueFunc.apply(entity));
        }
        
        return ret;
    }
}
