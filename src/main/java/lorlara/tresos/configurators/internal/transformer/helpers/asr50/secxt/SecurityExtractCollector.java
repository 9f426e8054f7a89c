/*
 * Builds an object view of the IDS design data of one ECU instance. The constructor finds every
 * entity of the IDS design class in that ECU's model, wraps it, and then links cross references
 * the wrappers cannot resolve on their own. Element wrappers come from one
 * SecurityExtractCreateContext per collector, which picks a factory by entity class and caches the
 * result per entity, so an element reached from several places is one shared object. Most
 * attributes are read on demand from the wrapped entity, while element sets, block states, filters
 * and mapped events are built once in field initializers. State filters' block states and IDSM
 * instances' rate and traffic limitation filters start empty or null, and only the collector's
 * passes after each design is built fill them.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr50.secxt;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The nested public interfaces are the view handed to callers, and the private nested classes here
 * are their implementations.
 */
public class SecurityExtractCollector {

	/**
	 * Field initializers run before the constructor body, so this context already exists when
	 * createIdsDesignsOfEcu runs. Every wrapper built for this collector shares it, which is why a
	 * referenced element resolves to the same wrapper from different places.
	 */
	private final SecurityExtractCreateContext ctx = new SecurityExtractCreateContext();

	/**
	 * Insertion-ordered in the order the model returns the design entities; empty when the design
	 * class constant is null or the ECU has no designs.
	 */
	private final Set<IIdsDesign> idsDesignsOfEcu;

	public SecurityExtractCollector(IEcuInstance ecu) {
		this.idsDesignsOfEcu = createIdsDesignsOfEcu(ecu);
	}

	/**
	 * Returns the internal set itself, not a copy, so a caller's changes are seen by later
	 * callers.
	 */
	public Set<IIdsDesign> getIdsDesigns() {
		return idsDesignsOfEcu;
	}

	private Set<IIdsDesign> createIdsDesignsOfEcu(IEcuInstance ecu) {
		LinkedHashSet<IIdsDesign> ret = new LinkedHashSet<>();
		// The class constant can be null, in which case no lookup is made and the result stays
		// empty.
		if (SystemModelAdaptor.IDS_DESIGN_CLASS != null) {
			for (IEntity entity : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(ecu),
					SystemModelAdaptor.IDS_DESIGN_CLASS)) {
				// The design is built with new rather than through ctx.getOrCreate, so the
				// wrappers for its elements go into the cache but the design wrapper itself does
				// not.
				IdsDesign idsDesign = new IdsDesign(entity, ctx);
				// Both passes need the design's element set to be complete, which the IdsDesign
				// field initializer ensures once the constructor returns. They only change
				// wrappers already in that set.
				resolveBlockStateReferences(idsDesign);
				resolveLimitationReferences(idsDesign);
				ret.add(idsDesign);
			}
		}
		return ret;
	}

	/**
	 * Gives each IDSM instance in the design the limitation filter objects held by the design's
	 * IDSM properties elements, so the instance's getters return those same objects rather than
	 * new wrappers. An instance whose attribute is absent, or whose referenced entity matches no
	 * pooled filter, gets null.
	 */
	private void resolveLimitationReferences(IIdsDesign idsDesign) {
		// Copying the stream result into a LinkedHashSet keeps element order and drops wrappers
		// that compare equal.
		Set<IIdsmProperties> allProperties = new LinkedHashSet<>(idsDesign.getElements().stream()
				.filter(el -> (el instanceof IIdsmProperties))
				.map(el -> ((IIdsmProperties) el))
				.collect(Collectors.toList()));
		Set<IIdsmRateLimitation> rateLimitations = new LinkedHashSet<>();
		Set<IIdsmTrafficLimitation> trafficLimitations = new LinkedHashSet<>();
		// Filters from all properties elements are pooled, so an instance can reference a filter
		// defined in any properties element of the same design. The map keys are discarded here.
		for (IIdsmProperties props : allProperties) {
			rateLimitations.addAll(props.getRateLimitationFilters().values());
			trafficLimitations.addAll(props.getTrafficLimitationFilters().values());
		}

		// The instances are collected after the pools are complete, so each of them is matched
		// against every filter of the design.
		Set<IIdsmInstance> allInstances = new LinkedHashSet<>(idsDesign.getElements().stream()
				.filter(el -> (el instanceof IIdsmInstance))
				.map(el -> ((IIdsmInstance) el))
				.collect(Collectors.toList()));
		for (IIdsmInstance iinst : allInstances) {
			// The cast holds because elements come only from the context factories, where
			// IdsmInstance is the only IIdsmInstance implementation.
			IdsmInstance inst = (IdsmInstance)iinst;
			// A fresh retriever reads the reference straight from the instance's entity, because
			// IdsmInstance does not store it.
			Optional<IEntity> entRateLimitation = new ParameterRetrieverAR44<IEntity>().getAttribute(inst.getEntity(), "RateLimitationFilter");
			// The factory wraps the same entity that is searched for, which gives a probe of the
			// filter's type whose equals decides the match. For example, if the probe equals
			// wrapper B built by a properties element, B itself is stored, not the probe.
			Optional<IIdsmRateLimitation> optFoundRateLimitation = getFirstEqualObjectInSet(entRateLimitation.orElse(null), rateLimitations,
					ent -> new IdsmRateLimitation(entRateLimitation));
			inst.setRateLimitationFilter(optFoundRateLimitation.orElse(null));

			Optional<IEntity> entTrafficLimitation = new ParameterRetrieverAR44<IEntity>().getAttribute(inst.getEntity(), "TrafficLimitationFilter");
			Optional<IIdsmTrafficLimitation> optFoundTrafficLimitation = getFirstEqualObjectInSet(entTrafficLimitation.orElse(null), trafficLimitations,
					ent -> new IdsmTrafficLimitation(entTrafficLimitation));
			inst.setTrafficLimitationFilter(optFoundTrafficLimitation.orElse(null));
		}
	}

	/**
	 * Fills the state filter of each of the design's filter chains with the BlockState wrappers
	 * owned by the design's IDSM instances, matching the entities listed under
	 * BlockIfStateActiveCps. A reference that matches no instance block state is skipped, so a
	 * filter can end up with fewer entries than the model lists, or none.
	 */
	private void resolveBlockStateReferences(IIdsDesign idsDesign) {
		// Block states of every instance in the design are pooled into one ordered set. When two
		// compare equal, only the first one seen is kept, and later matches resolve to it.
		Set<IBlockState> allBlockStates = new LinkedHashSet<>(idsDesign.getElements().stream()
				.filter(el -> (el instanceof IIdsmInstance))
				.map(el -> ((IIdsmInstance) el))
				.flatMap(inst -> inst.getBlockStates().values().stream())
				.collect(Collectors.toList()));
		// Only chains that have a state filter contribute. A chain without a State attribute has a
		// null state and is skipped.
		Set<ISecurityEventStateFilter> allStateFilters = new LinkedHashSet<>(idsDesign.getElements().stream()
				.filter(el -> (el instanceof ISecurityEventFilterChain))
				.map(el -> ((ISecurityEventFilterChain) el))
				.filter(filterChain -> filterChain.getState() != null)
				.map(filterChain -> filterChain.getState())
				.collect(Collectors.toList()));
		for (ISecurityEventStateFilter filter : allStateFilters) {
			// The cast holds because SecurityEventFilterChain creates its state filter only as
			// SecurityEventStateFilter.
			SecurityEventStateFilter filterObj = (SecurityEventStateFilter)filter;
			Optional<Set<? extends IEntity>> optBlockStates = new ParameterRetrieverAR44<Set<? extends IEntity>>().getAttribute(filterObj.getEntity(), "BlockIfStateActiveCps");
			// An absent attribute leaves the filter's block-state set empty.
			if (optBlockStates.isPresent()) {
				for (IEntity blkStateEnt : optBlockStates.get()) {
					Optional<IBlockState> optFoundBlockState = getFirstEqualObjectInSet(blkStateEnt, allBlockStates,
							ent -> new BlockState(Optional.of(ent)));
					if (optFoundBlockState.isPresent()) {
						// addBlockState adds to a set, so a state that is referenced twice is
						// stored once.
						filterObj.addBlockState(optFoundBlockState.get());
					}
				}
			}
		}
	}

	/**
	 * Returns the first element of setToFindIn, in its iteration order, that equals a probe built
	 * from entityToFind by factoryMethod. A null entity returns empty without calling the factory,
	 * which is how absent references become null in the callers. An entity with no equal element
	 * also returns empty, and the probe is never returned.
	 */
	private <T> Optional<T> getFirstEqualObjectInSet(IEntity entityToFind, Set<T> setToFindIn, Function<IEntity, T> factoryMethod) {
		Optional<T> ret = Optional.empty();
		if (entityToFind != null) {
			T tmp = factoryMethod.apply(entityToFind);
			ret = setToFindIn.stream().filter(el -> el.equals(tmp)).findFirst();
		}
		return ret;
	}

	/**
	 * Factory and cache shared by one collector that turn model entities into element wrappers.
	 * Wrappers receive it so that they can resolve references to other elements, either in their
	 * field initializers or on each getter call.
	 */
	private static class SecurityExtractCreateContext {
		/**
		 * Static and built once when the class loads, from the SystemModelAdaptor class constants,
		 * so every context uses the same map.
		 */
		private final static Map<Class<? extends IEntity>, BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>> CLASS_TO_FACTORY_MAP = createClassToFactoryMap();
		/**
		 * Cache keyed by entity, holding only wrappers that were created successfully.
		 */
		private final Map<IEntity, IIdsCommonElement> idsEntityToCommonElementMap = new LinkedHashMap<>();

		private static Map<Class<? extends IEntity>, BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>> createClassToFactoryMap() {
			Map<Class<? extends IEntity>, BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>> ret = new LinkedHashMap<>();

			// Insertion order matters: create tests the classes in this order and uses the first
			// match, so an entity that is an instance of two listed classes gets the earlier
			// factory.
			ret.put(SystemModelAdaptor.IDS_DESIGN_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new IdsDesign(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_SECURITY_EVENT_CONTEXT_MAPPING_BSW_MODULE_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new SecurityEventContextMappingBswModule(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_SECURITY_EVENT_CONTEXT_MAPPING_COMM_CONNECTOR_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new SecurityEventContextMappingCommConnector(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_SECURITY_EVENT_CONTEXT_MAPPING_APPLICATION_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new SecurityEventContextMappingApplication(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_IDSM_INSTANCE_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new IdsmInstance(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_SECURITY_EVENT_DEFINITION_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new SecurityEventDefinition(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_SECURITY_EVENT_FILTER_CHAIN_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new SecurityEventFilterChain(ent, ctx));
			ret.put(SystemModelAdaptor.IDS_IDSM_PROPERTIES_CLASS,
					(BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>)(ent, ctx) -> new IdsmProperties(ent, ctx));

			// A class constant can be null, and each such put overwrites the single null key.
			// Removing it keeps create from calling isInstance on a null key, which would throw a
			// NullPointerException.
			ret.remove(null);
			return ret;
		}


		public SecurityExtractCreateContext() {
		}

		/**
		 * Returns the cached wrapper for the entity or builds one. A null result, for an entity
		 * whose type has no factory, is not cached, so each later call for it scans the factories
		 * again. A wrapper is cached only after its constructor returns, and its field
		 * initializers may call back into this method for the entities they reference.
		 */
		private IIdsCommonElement getOrCreate(IEntity ent) {
			IIdsCommonElement ret = idsEntityToCommonElementMap.get(ent);
			if (ret == null) {
				ret = create(ent);
				if (ret != null) {
					idsEntityToCommonElementMap.put(ent, ret);
				}
			}
			return ret;
		}

		/**
		 * Scans the factory map in order and returns null when no listed class matches the entity;
		 * a null entity also gets null because isInstance of null is false.
		 */
		private IIdsCommonElement create(IEntity ent) {
			IIdsCommonElement ret = null;
			for (Entry<Class<? extends IEntity>, BiFunction<IEntity, SecurityExtractCreateContext, IIdsCommonElement>> mapEntry
					: CLASS_TO_FACTORY_MAP.entrySet()) {
				if (mapEntry.getKey().isInstance(ent)) {
					ret = mapEntry.getValue().apply(ent, this);
					break;
				}
			}
			return ret;
		}
	}


	/**
	 * Base for every element the context produces. It keeps the context so that subclasses can
	 * turn referenced entities into shared wrappers.
	 */
	private static abstract class IdsCommonElement extends ASR45ObjectWrapper implements IIdsCommonElement {

		private final SecurityExtractCreateContext ctx;

		/**
		 * Subclass field initializers run after this constructor, so they can already use ctx and
		 * the wrapped entity.
		 */
		public IdsCommonElement(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(Optional.of(commonEl));
			this.ctx = ctx;
		}

		protected IIdsCommonElement getOrCreate(Optional<IEntity> optEnt) {
			// An empty Optional yields null without reaching the cache, and an entity of an
			// unmapped type also yields null.
			return optEnt.isPresent() ? ctx.getOrCreate(optEnt.get()) : null;
		}

		@Override
		public String getMangledName(INameMangler nm) {
			// Delegates naming to the mangler with the wrapped entity, which is present because
			// the constructor wraps it with Optional.of.
			return nm.getMangledName(asr45Obj.get());
		}
	}

	private static class IdsDesign extends IdsCommonElement implements IIdsDesign {

		/**
		 * Runs during construction, after the base constructor has stored the entity and the
		 * context that createCommonElements needs.
		 */
		private final Set<IIdsCommonElement> elements = createCommonElements();

		public IdsDesign(IEntity asr45Obj, SecurityExtractCreateContext ctx) {
			super(asr45Obj, ctx);
		}

		private Set<IIdsCommonElement> createCommonElements() {
			// An absent Elements attribute yields the shared immutable empty set; otherwise the
			// result is a new ordered set.
			Set<IIdsCommonElement> ret = Collections.emptySet();
			Optional<Set<? extends IEntity>> optElements = getAttribute("Elements");
			if (optElements.isPresent()) {
				ret = new LinkedHashSet<>();
				for (IEntity ent : optElements.get()) {
					IIdsCommonElement idsElement = getOrCreate(Optional.of(ent));
					// Entities whose types have no factory are dropped, so the set can be smaller
					// than the model's list.
					if (idsElement != null) {
						ret.add(idsElement);
					}
				}
			}
			return ret;
		}

		@Override
		public Set<? extends IIdsCommonElement> getElements() {
			return elements;
		}
	}

	private static class IdsmInstance extends IdsCommonElement implements IIdsmInstance {
		/**
		 * Built once per instance and keyed like the model's map. These wrappers are the objects
		 * that resolveBlockStateReferences places into state filters.
		 */
		private final Map<String, ? extends IBlockState> blockStates = createBlockStates();
		/**
		 * Both filter fields stay null until the collector sets them after the design is built.
		 */
		private IIdsmRateLimitation rateLimitationFilter = null;
		private IIdsmTrafficLimitation trafficLimitationFilter = null;

		public IdsmInstance(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}

		@Override
		public IEcuInstance getEcuInstance() {
			Optional<IEcuInstance> ecuInst = getAttribute("EcuInstance");
			return ecuInst.orElse(null);
		}

		@Override
		public Map<String, ? extends IBlockState> getBlockStates() {
			return blockStates;
		}

		@Override
		public String getTimestampFormat() {
			Optional<String> optTsFormat = getAttribute("TimestampFormat");
			return optTsFormat.orElse(null);
		}

		@Override
		public boolean isTimestampFormatValid() {
			// True exactly when the attribute is present, because getTimestampFormat maps absence
			// to null.
			return getTimestampFormat() != null;
		}

		@Override
		public long getIdsmInstanceId() {
			// An absent id reads as 0, so isIdsmInstanceIdValid is needed to tell a real 0 from a
			// missing value.
			return getLongValue(getAttribute("IdsmInstanceId"));
		}

		@Override
		public boolean isIdsmInstanceIdValid() {
			return getAttribute("IdsmInstanceId").isPresent();
		}

		@Override
		public IIdsmRateLimitation getRateLimitationFilter() {
			return rateLimitationFilter;
		}

		@Override
		public IIdsmTrafficLimitation getTrafficLimitationFilter() {
			return trafficLimitationFilter;
		}

		private Map<String, IBlockState> createBlockStates() {
			Map<String, IBlockState> ret = Collections.emptyMap();
			Optional<Map<String, ? extends IEntity>> optBlockStates = getAttribute("BlockStates");
			if (optBlockStates.isPresent()) {
				ret = new LinkedHashMap<>();
				for (Entry<String, ? extends IEntity> entry : optBlockStates.get().entrySet()) {
					// Each entry gets its own BlockState wrapper, not one taken from the context
					// cache.
					ret.put(entry.getKey(), new BlockState(Optional.of(entry.getValue())));
				}
			}
			return ret;
		}

		private void setRateLimitationFilter(
				IIdsmRateLimitation f) {
			rateLimitationFilter = f;
		}

		private void setTrafficLimitationFilter(
				IIdsmTrafficLimitation f) {
			trafficLimitationFilter = f;
		}
	}

	/**
	 * Plain wrapper that the context does not produce. The block-state matching pass also builds
	 * one as a throwaway probe.
	 */
	private static class BlockState extends ASR45ObjectWrapper implements IBlockState {

		public BlockState(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
		}

		@Override
		public String getMangledName(INameMangler nm) {
			return nm.getMangledName(asr45Obj.get());
		}
	}

	private static class SecurityEventFilterChain extends IdsCommonElement implements ISecurityEventFilterChain {

		/**
		 * Each of the four filters is read once here. A missing attribute gives null for that
		 * filter, and a chain may have any mix of present and null filters.
		 */
		private final ISecurityEventAggregationFilter aggregation = createFilter("Aggregation",
				optEnt -> new SecurityEventAggregationFilter(optEnt));
		private final ISecurityEventThresholdFilter threshold = createFilter("Threshold",
				optEnt -> new SecurityEventThresholdFilter(optEnt));
		private final ISecurityEventOneEveryNFilter oneEveryN = createFilter("OneEveryN",
				optEnt -> new SecurityEventOneEveryNFilter(optEnt));
		private final ISecurityEventStateFilter state = createFilter("State",
				optEnt -> new SecurityEventStateFilter(optEnt));

		public SecurityEventFilterChain(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}

		@Override
		public ISecurityEventAggregationFilter getAggregation() {
			return aggregation;
		}

		@Override
		public ISecurityEventThresholdFilter getThreshold() {
			return threshold;
		}

		@Override
		public ISecurityEventOneEveryNFilter getOneEveryN() {
			return oneEveryN;
		}

		@Override
		public ISecurityEventStateFilter getState() {
			return state;
		}

		/**
		 * Calls the factory only when the attribute is present and passes it the Optional itself.
		 */
		private <T> T createFilter(String attrName, Function<Optional<IEntity>, T> factoryMethod) {
			T ret = null;
			Optional<IEntity> optEnt = getAttribute(attrName);
			if (optEnt.isPresent()) {
				ret = factoryMethod.apply(optEnt);
			}
			return ret;
		}
	}

	private static class SecurityEventAggregationFilter extends ASR45ObjectWrapper
			implements ISecurityEventAggregationFilter {

		public SecurityEventAggregationFilter(Optional<IEntity> commonEl) {
			super(commonEl);
		}

		@Override
		public double getMinimumIntervalLength() {
			return getDoubleValue(getAttribute("MinimumIntervalLength"));
		}

		@Override
		public boolean isMinimumIntervalLengthValid() {
			return getAttribute("MinimumIntervalLength").isPresent();
		}

		@Override
		public String getContextDataSource() {
			Optional<String> enumAsString = getEnumValueAsString("ContextDataSource");
			return enumAsString.orElse(null);
		}

		@Override
		public boolean isContextDataSourceValid() {
			return getContextDataSource() != null;
		}
	}

	private static class SecurityEventThresholdFilter extends ASR45ObjectWrapper
			implements ISecurityEventThresholdFilter {

		public SecurityEventThresholdFilter(Optional<IEntity> commonEl) {
			super(commonEl);
		}

		@Override
		public double getIntervalLength() {
			return getDoubleValue(getAttribute("IntervalLength"));
		}

		@Override
		public boolean isIntervalLengthValid() {
			return getAttribute("IntervalLength").isPresent();
		}

		@Override
		public long getThresholdNumber() {
			return getLongValue(getAttribute("ThresholdNumber"));
		}

		@Override
		public boolean isThresholdNumberValid() {
			return getAttribute("ThresholdNumber").isPresent();
		}
	}

	private static class SecurityEventOneEveryNFilter extends ASR45ObjectWrapper
			implements ISecurityEventOneEveryNFilter {
		public SecurityEventOneEveryNFilter(Optional<IEntity> commonEl) {
			super(commonEl);
		}

		@Override
		public long getN() {
			return getLongValue(getAttribute("N"));
		}

		@Override
		public boolean isNValid() {
			return getAttribute("N").isPresent();
		}
	}

	private static class SecurityEventStateFilter extends ASR45ObjectWrapper
			implements ISecurityEventStateFilter {

		/**
		 * Starts empty, and only resolveBlockStateReferences fills it. getBlockIfStateActiveCps
		 * hands out this live set.
		 */
		private final Set<IBlockState> blockStates = new LinkedHashSet<>();

		public SecurityEventStateFilter(Optional<IEntity> commonEl) {
			super(commonEl);
		}

		@Override
		public Set<? extends IBlockState> getBlockIfStateActiveCps() {
			return blockStates;
		}

		void addBlockState(IBlockState referencedBlockState) {
			blockStates.add(referencedBlockState);
		}
	}

	private static abstract class SecurityEventContextMapping extends IdsCommonElement
			implements ISecurityEventContextMapping {
		/**
		 * Built during construction. Each mapped event's definition is resolved through the
		 * context, so a definition used by several mappings is one object.
		 */
		private final Map<String, ? extends ISecurityEventContextProps> mappedSecurityEvents = createMappedSecurityEvents();

		public SecurityEventContextMapping(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}

		@Override
		public ISecurityEventFilterChain getFilterChain() {
			// Resolved again on every call rather than stored, though repeated calls return the
			// same cached wrapper. Returns null when the attribute is absent or the referenced
			// entity does not become a filter chain.
			IIdsCommonElement filterChain = getOrCreate(getAttribute("FilterChain"));
			return (filterChain instanceof ISecurityEventFilterChain) ? ((ISecurityEventFilterChain) filterChain) : null;
		}

		@Override
		public IIdsmInstance getIdsmInstance() {
			// Same lookup as getFilterChain; a wrapper that is not an IDSM instance gives null.
			IIdsCommonElement idsmInstance = getOrCreate(getAttribute("IdsmInstance"));
			return (idsmInstance instanceof IIdsmInstance) ? ((IIdsmInstance) idsmInstance) : null;
		}

		@Override
		public Map<String, ? extends ISecurityEventContextProps> getMappedSecurityEvents() {
			return mappedSecurityEvents;
		}

		private Map<String, ISecurityEventContextProps> createMappedSecurityEvents() {
			Map<String, ISecurityEventContextProps> ret = Collections.emptyMap();
			Optional<Map<String, ? extends IEntity>> mappedSecEvts = getAttribute("MappedSecurityEvents");
			if (mappedSecEvts.isPresent()) {
				ret = new LinkedHashMap<>();
				for (Entry<String, ? extends IEntity> entry : mappedSecEvts.get().entrySet()) {
					IEntity securityEvtProps = entry.getValue();
					// The props entity itself is not an element; only its SecurityEvent reference
					// goes through the context.
					IIdsCommonElement secEventDefCommonEl = getOrCreate(new ParameterRetrieverAR44<IEntity>()
							.getAttribute(securityEvtProps, "SecurityEvent"));
					// A missing reference, an unmapped type or a different element kind stores
					// null as the definition, while the props entry is still kept.
					ISecurityEventDefinition secEventDef = (secEventDefCommonEl instanceof ISecurityEventDefinition) ? ((ISecurityEventDefinition) secEventDefCommonEl) : null;
					ret.put(entry.getKey(), new SecurityEventContextProps(Optional.of(entry.getValue()), secEventDef));
				}
			}
			return ret;
		}
	}

	private static class SecurityEventContextMappingBswModule extends SecurityEventContextMapping
			implements ISecurityEventContextMappingBswModule {

		public SecurityEventContextMappingBswModule(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}
	}

	private static class SecurityEventContextMappingCommConnector extends SecurityEventContextMapping
			implements ISecurityEventContextMappingCommConnector {

		public SecurityEventContextMappingCommConnector(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}
	}

	private static class SecurityEventContextMappingApplication extends SecurityEventContextMapping
			implements ISecurityEventContextMappingApplication {

		public SecurityEventContextMappingApplication(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}
	}

	private static class SecurityEventContextProps extends ASR45ObjectWrapper
			implements ISecurityEventContextProps {

		private final ISecurityEventDefinition secEventDef;

		public SecurityEventContextProps(Optional<IEntity> asr45Obj, ISecurityEventDefinition secEventDef) {
			super(asr45Obj);
			this.secEventDef = secEventDef;
		}

		@Override
		public ISecurityEventDefinition getSecurityEvent() {
			return secEventDef;
		}

		@Override
		public String getMangledName(INameMangler nm) {
			return nm.getMangledName(asr45Obj.get());
		}

		@Override
		public String getDefaultReportingMode() {
			Optional<String> reportingMode = getEnumValueAsString("DefaultReportingMode");
			return reportingMode.orElse(null);
		}

		@Override
		public boolean isDefaultReportingModeValid() {
			return getDefaultReportingMode() != null;
		}

		@Override
		public boolean getPersistentStorage() {
			Optional<Boolean> persistentStorage = getAttribute("PersistentStorage");
			// An absent flag reads as false; isPersistentStorageValid tells that apart from an
			// explicit false.
			return persistentStorage.isPresent() ? persistentStorage.get() : false;
		}

		@Override
		public boolean isPersistentStorageValid() {
			return getAttribute("PersistentStorage").isPresent();
		}

		@Override
		public long getSensorInstanceId() {
			return getLongValue(getAttribute("SensorInstanceId"));
		}

		@Override
		public boolean isSensorInstanceIdValid() {
			return getAttribute("SensorInstanceId").isPresent();
		}
	}



	private static class SecurityEventDefinition extends IdsCommonElement implements ISecurityEventDefinition {
		public SecurityEventDefinition(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}

		@Override
		public long getId() {
			return getLongValue(getAttribute("Id"));
		}

		@Override
		public boolean isIdValid() {
			return getAttribute("Id").isPresent();
		}
	}

	private static class IdsmProperties extends IdsCommonElement implements IIdsmProperties {

		/**
		 * Both maps are built in field initializers. Their wrappers are the objects that
		 * resolveLimitationReferences pools and assigns to IDSM instances.
		 */
		private final Map<String, ? extends IIdsmTrafficLimitation> trafficLimitationFilters = createFilters("TrafficLimitationFilters",
				ent -> new IdsmTrafficLimitation(Optional.of(ent)));
		private final Map<String, ? extends IIdsmRateLimitation> rateLimitationFilters = createFilters("RateLimitationFilters",
				ent -> new IdsmRateLimitation(Optional.of(ent)));

		public IdsmProperties(IEntity commonEl, SecurityExtractCreateContext ctx) {
			super(commonEl, ctx);
		}

		@Override
		public Map<String, ? extends IIdsmTrafficLimitation> getTrafficLimitationFilters() {
			return trafficLimitationFilters;
		}

		@Override
		public Map<String, ? extends IIdsmRateLimitation> getRateLimitationFilters() {
			return rateLimitationFilters;
		}

		/**
		 * Keeps the model's keys and their order; an absent attribute yields the immutable empty
		 * map.
		 */
		private <T> Map<String, T> createFilters(String attributeName, Function<IEntity, T> factoryMethod) {
			Map<String, T> ret = Collections.emptyMap();
			Optional<Map<String, ? extends IEntity>> optStringToEntityMap = getAttribute(attributeName);
			if (optStringToEntityMap.isPresent()) {
				ret = new LinkedHashMap<>();
				for (Entry<String, ? extends IEntity> entry : optStringToEntityMap.get().entrySet()) {
					ret.put(entry.getKey(), factoryMethod.apply(entry.getValue()));
				}
			}
			return ret;
		}
	}

	private static class IdsmTrafficLimitation extends ASR45ObjectWrapper implements IIdsmTrafficLimitation {

		public IdsmTrafficLimitation(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
		}

		@Override
		public double getTimeInterval() {
			return getDoubleValue(getAttribute("TimeInterval"));
		}

		@Override
		public boolean isTimeIntervalValid() {
			return getAttribute("TimeInterval").isPresent();
		}

		@Override
		public long getMaxBytesInInterval() {
			return getLongValue(getAttribute("MaxBytesInInterval"));
		}

		@Override
		public boolean isMaxBytesInIntervalValid() {
			return getAttribute("MaxBytesInInterval").isPresent();
		}
	}

	private static class IdsmRateLimitation extends ASR45ObjectWrapper implements IIdsmRateLimitation {

		public IdsmRateLimitation(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
		}

		@Override
		public double getTimeInterval() {
			return getDoubleValue(getAttribute("TimeInterval"));
		}

		@Override
		public boolean isTimeIntervalValid() {
			return getAttribute("TimeInterval").isPresent();
		}

		@Override
		public long getMaxEventsInInterval() {
			return getLongValue(getAttribute("MaxEventsInInterval"));
		}

		@Override
		public boolean isMaxEventsInIntervalValid() {
			return getAttribute("MaxEventsInInterval").isPresent();
		}
	}


	/**
	 * An absent value reads as 0. For example, a missing N makes getN return 0 while isNValid
	 * returns false, so the Valid methods are the only way to tell the two cases apart.
	 */
	private static long getLongValue(Optional<Long> optVal) {
		return optVal.isPresent() ? optVal.get() : 0;
	}

	/**
	 * Same rule for doubles: absence reads as 0.0.
	 */
	private static double getDoubleValue(Optional<Double> optVal) {
		return optVal.isPresent() ? optVal.get() : 0.0d;
	}

	public static interface IIdsmRateLimitation extends IAbstractSecurityIdsmInstanceFilter {
		double getTimeInterval();
		boolean isTimeIntervalValid();

		long getMaxEventsInInterval();
		boolean isMaxEventsInIntervalValid();
	}

	public static interface IIdsmTrafficLimitation extends IAbstractSecurityIdsmInstanceFilter {
		double getTimeInterval();
		boolean isTimeIntervalValid();

		long getMaxBytesInInterval();
		boolean isMaxBytesInIntervalValid();
	}

	/**
	 * Marker interface with no methods that groups the rate and traffic limitation filter types.
	 */
	public static interface IAbstractSecurityIdsmInstanceFilter {
	}

	public static interface IIdsmProperties extends IIdsCommonElement {
		Map<String, ? extends IIdsmTrafficLimitation> getTrafficLimitationFilters();

		Map<String, ? extends IIdsmRateLimitation> getRateLimitationFilters();
	}

	public static interface ISecurityEventDefinition extends IIdsCommonElement {
		long getId();
		boolean isIdValid();
	}

	public static interface ISecurityEventContextProps {
		ISecurityEventDefinition getSecurityEvent();
		String getMangledName(INameMangler nm);

		String getDefaultReportingMode();
		boolean isDefaultReportingModeValid();

		boolean getPersistentStorage();
		boolean isPersistentStorageValid();

		long getSensorInstanceId();
		boolean isSensorInstanceIdValid();
	}

	public static interface ISecurityEventContextMappingApplication extends ISecurityEventContextMapping {
	}

	public static interface ISecurityEventContextMappingCommConnector extends ISecurityEventContextMapping {
	}

	public static interface ISecurityEventContextMappingBswModule extends ISecurityEventContextMapping {
	}

	public static interface ISecurityEventContextMapping extends IIdsCommonElement {
		ISecurityEventFilterChain getFilterChain();
		IIdsmInstance getIdsmInstance();

		Map<String, ? extends ISecurityEventContextProps> getMappedSecurityEvents();
	}

	public static interface ISecurityEventStateFilter extends IAbstractSecurityEventFilter {
		Set<? extends IBlockState> getBlockIfStateActiveCps();
	}

	public static interface ISecurityEventOneEveryNFilter extends IAbstractSecurityEventFilter {
		long getN();
		boolean isNValid();
	}

	public static interface ISecurityEventThresholdFilter extends IAbstractSecurityEventFilter {
		double getIntervalLength();
		boolean isIntervalLengthValid();

		long getThresholdNumber();
		boolean isThresholdNumberValid();
	}

	public static interface ISecurityEventAggregationFilter extends IAbstractSecurityEventFilter {
		double getMinimumIntervalLength();
		boolean isMinimumIntervalLengthValid();

		String getContextDataSource();
		boolean isContextDataSourceValid();
	}

	/**
	 * Marker interface with no methods that groups the four filter types of a filter chain.
	 */
	public static interface IAbstractSecurityEventFilter {
	}

	public static interface ISecurityEventFilterChain extends IIdsCommonElement {
		ISecurityEventAggregationFilter getAggregation();
		ISecurityEventThresholdFilter getThreshold();
		ISecurityEventOneEveryNFilter getOneEveryN();
		ISecurityEventStateFilter getState();
	}

	public static interface IBlockState {
		String getMangledName(INameMangler nm);
	}

	public static interface IIdsmInstance extends IIdsCommonElement {

		IEcuInstance getEcuInstance();

		String getTimestampFormat();
		boolean isTimestampFormatValid();

		long getIdsmInstanceId();
		boolean isIdsmInstanceIdValid();

		Map<String, ? extends IBlockState> getBlockStates();

		IIdsmRateLimitation getRateLimitationFilter();

		IIdsmTrafficLimitation getTrafficLimitationFilter();
	}

	public static interface IIdsDesign extends IIdsCommonElement {
		Set<? extends IIdsCommonElement> getElements();
	}

	/**
	 * Root type for every element the context can create; each element can be named through a
	 * mangler.
	 */
	public static interface IIdsCommonElement {
		String getMangledName(INameMangler nm);
	}
}
