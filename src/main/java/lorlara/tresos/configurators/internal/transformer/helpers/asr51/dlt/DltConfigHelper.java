/*
 * Wraps an ECU's DLT configuration entity in a tree of objects: a DltConfig holds an optional
 * DltEcu with its applications and their contexts, plus log channels that each carry the
 * application contexts and transmit PDU instance matched to them. Every wrapper gathers its
 * children eagerly in its constructor, so the whole tree is built by one getDltConfig call and
 * afterwards only read. getDltLogChnToApplicationsMap then links log channels to applications
 * through the contexts both sides refer to. When no log channel entities are found, one channel is
 * created for each outgoing DLT PDU instance.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.logandtraceextract.IDltContext;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DltConfigHelper {
	public abstract static class DltBaseObject extends ASR45ObjectWrapper {

		public DltBaseObject(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
		}

		/**
		 * Log channels override this to supply a name when they carry no entity.
		 */
		public String getMangledName(INameMangler nm) {
			return nm.getMangledName(getEntity());
		}
	}

	public static class DltContext extends DltBaseObject {
		public DltContext(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
		}

		public Optional<String> getContextId() {
			return getAttribute("ContextId");
		}
	}

	public static class DltApplication extends DltBaseObject {
		private final List<DltContext> dltContexts;

		public DltApplication(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
			// Contexts are collected once here, so the list returned by getContexts reflects the
			// entity at construction time.
			this.dltContexts = collectDltContexts();
		}

		public Optional<String> getApplicationId() {
			return getAttribute("ApplicationId");
		}

		public List<DltContext> getContexts() {
			return dltContexts;
		}

		private List<DltContext> collectDltContexts() {
			// Stays as an immutable empty list when the "Contexts" attribute is absent, so callers
			// must not add to the result.
			List<DltContext> ret = Collections.emptyList();
			Optional<Set<? extends IDltContext>> dltContextsAsEntities = new ParameterRetrieverAR44<Set<? extends IDltContext>>()
					.getAttribute(getEntity(), "Contexts");
			if (dltContextsAsEntities.isPresent()) {
				ret = dltContextsAsEntities.get().stream().map(ent -> dltContextFromEntity(ent))
						.collect(Collectors.toList());
			}
			return ret;
		}

		private static DltContext dltContextFromEntity(IEntity ent) {
			return new DltContext(Optional.of(ent));
		}
	}

	public static class DltEcu extends DltBaseObject {
		private final List<DltApplication> dltApplications;

		public DltEcu(Optional<IEntity> asr45Obj) {
			super(asr45Obj);
			this.dltApplications = collectDltApplications();
		}

		public Optional<String> getEcuId() {
			return getAttribute("EcuId");
		}

		public List<DltApplication> getDltApplications() {
			return dltApplications;
		}

		private List<DltApplication> collectDltApplications() {
			List<DltApplication> ret = Collections.emptyList();
			// getListAttribute returns a list directly rather than an Optional, so the empty
			// default on the line above is always replaced.
			List<IEntity> dltAppsAsEntities = new ParameterRetrieverAR44<IEntity>().getListAttribute(getEntity(),
					"Applications");
			ret = dltAppsAsEntities.stream().map(ent -> dltAppFromEntity(ent)).collect(Collectors.toList());
			return ret;
		}

		private static DltApplication dltAppFromEntity(IEntity ent) {
			return new DltApplication(Optional.of(ent));
		}
	}

	public static class DltLogChannel extends DltBaseObject {
		private final Optional<AbstractPduInstance> dltTxPduInstance;
		private final List<DltContext> applicationContexts;

		/**
		 * Both fields are derived from the entity and assigned in this order. The PDU match does
		 * not depend on the collected contexts.
		 */
		public DltLogChannel(Optional<IEntity> asr45Obj, List<AbstractPduInstance> txDltPduInsts) {
			super(asr45Obj);
			this.dltTxPduInstance = getDltTxPduInstance(txDltPduInsts);
			this.applicationContexts = collectDltApplicationContexts();
		}

		public String getMangledName(INameMangler nm) {
			IEntity dltLogChnEntity = this.getEntity();
			// Channels built by the fallback in DltConfig.collectDltLogChannels have no entity,
			// and their name is taken from their single PDU instance. For example, an instance
			// named X gives "DltLogChannel_X".
			if (dltLogChnEntity == null) {
				// fallback in case no logchannel is available
				return "DltLogChannel_" + dltTxPduInstance.get().getInstanceName(true);
			}
			return nm.getMangledName(dltLogChnEntity);
		}

		public Optional<String> getLogChannelId() {
			return getAttribute("LogChannelId");
		}

		public Optional<Boolean> getSegmentationSupported() {
			return getAttribute("SegmentationSupported");
		}

		public Optional<String> getLogTraceDefaultLogThreshold() {
			return ParameterRetrieverAR44.getEnumValueAsString(getEntity(), "LogTraceDefaultLogThreshold");
		}

		public Optional<String> getDefaultTraceState() {
			return ParameterRetrieverAR44.getEnumValueAsString(getEntity(), "DefaultTraceState");
		}

		private Optional<IPduTriggering> getTxPduTriggering() {
			return getAttribute("TxPduTriggering");
		}

		public Optional<AbstractPduInstance> getTxPduInstance() {
			return dltTxPduInstance;
		}

		public List<DltContext> getApplicationContexts() {
			return applicationContexts;
		}

		/**
		 * Precondition for the isValid() false branch: txDltPduInsts must be non-empty, otherwise
		 * next() throws NoSuchElementException. The fallback channels pass a one-element list, so
		 * their own PDU instance is returned.
		 */
		private Optional<AbstractPduInstance> getDltTxPduInstance(List<AbstractPduInstance> txDltPduInsts) {
			Optional<AbstractPduInstance> ret = Optional.empty();
			Optional<IPduTriggering> optTxPduTriggering = getTxPduTriggering();
			if (isValid()) {
				if (optTxPduTriggering.isPresent()) {
					IPdu pdu = optTxPduTriggering.get().getIPdu();
					IPhysicalChannel physChn = optTxPduTriggering.get().getPhysicalChannel();

					// try to find a matching pdu instance inside the relevant set
					// of tx dlt pdu instances
					ret = txDltPduInsts.stream().filter(pduInst -> isPduInstanceOfPduAndChannel(pdu, physChn, pduInst))
							.findFirst();
				}
				return ret;
			} else {
				// fallback: just return one of the available pdu instances
				return Optional.of(txDltPduInsts.iterator().next());
			}
		}

		private boolean isPduInstanceOfPduAndChannel(IPdu pdu, IPhysicalChannel physChn, AbstractPduInstance pduInst) {
			// Compares by reference, so a match needs the very same model objects as the
			// triggering, not merely equal ones.
			return (pduInst.getPdu() == pdu) && (physChn == pduInst.getPhysicalChannel());
		}

		private List<DltContext> collectDltApplicationContexts() {
			List<DltContext> ret = Collections.emptyList();
			// Contexts are read only for a valid channel. Fallback channels therefore get an empty
			// list and never appear in the channel-to-application map.
			if (isValid()) {

				Optional<Set<? extends IEntity>> optAppContextsAsEntities = new ParameterRetrieverAR44<Set<? extends IEntity>>()
						.getAttribute(getEntity(), "ApplicationContexts");
				if (optAppContextsAsEntities.isPresent()) {
					ret = optAppContextsAsEntities.get().stream().map(ent -> dltContextFromEntity(ent))
							.collect(Collectors.toList());
				}
			}
			return ret;
		}

		private static DltContext dltContextFromEntity(IEntity ent) {
			return new DltContext(Optional.of(ent));
		}
	}

	public static class DltConfig extends DltBaseObject {
		private final Optional<DltEcu> dltEcu;
		private final List<AbstractPduInstance> dltPduInsts;
		private final List<DltLogChannel> dltLogChannels;

		public DltConfig(Optional<IEntity> asr45Obj, List<AbstractPduInstance> dltPduInsts) {
			super(asr45Obj);
			// If there is no config entity, no lookup is made and the ECU stays empty. Log
			// channels can still come from the fallback.
			Optional<IEntity> optDltEcu = asr45Obj.isPresent()
					? new ParameterRetrieverAR44<IEntity>().getAttribute(asr45Obj.get(), "DltEcu")
					: Optional.empty();
			this.dltEcu = optDltEcu.isPresent() ? Optional.of(new DltEcu(optDltEcu)) : Optional.empty();
			// Must be assigned before collectDltLogChannels runs, because that method streams over
			// this field.
			this.dltPduInsts = dltPduInsts;
			this.dltLogChannels = collectDltLogChannels();
		}

		private List<DltLogChannel> collectDltLogChannels() {
			List<DltLogChannel> ret = Collections.emptyList();
			// Only outgoing instances can back a log channel. Incoming ones are exposed through
			// getDltRxPduInstances.
			List<AbstractPduInstance> txDltPduInsts = dltPduInsts.stream()
					.filter(pduInst -> pduInst.getDirection() == CommunicationDirectionType.OUT)
					.collect(Collectors.toList());
			if (isValid()) {
				List<IEntity> dltLogChnsAsEntities = new ParameterRetrieverAR44<IEntity>().getListAttribute(getEntity(),
						"DltLogChannels");
				// Every configured channel receives the full list of outgoing instances and picks
				// its own match from it in getDltTxPduInstance.
				ret = dltLogChnsAsEntities.stream().map(ent -> dltLogChnFromEntity(ent, txDltPduInsts))
						.collect(Collectors.toList());
			}

			// Used when there is no valid config or it lists no channels. For example, with two
			// outgoing DLT instances and no channel entities, two entity-less channels are built,
			// each with one instance.
			if (ret.isEmpty() && !txDltPduInsts.isEmpty()) {
				// fallback: one log channel without entity per tx pdu instance
				ret = txDltPduInsts.stream().map(txPduInst -> dltLogChnFromEntity(null, Arrays.asList(txPduInst)))
						.collect(Collectors.toList());
			}
			return ret;
		}

		private static DltLogChannel dltLogChnFromEntity(IEntity ent, List<AbstractPduInstance> txDltPduInsts) {
			return new DltLogChannel(Optional.ofNullable(ent), txDltPduInsts);
		}

		public Optional<Boolean> getSessionIdSupport() {
			return getAttribute("SessionIdSupport");
		}

		public Optional<Boolean> getTimestampSupport() {
			return getAttribute("TimestampSupport");
		}

		public Optional<DltEcu> getDltEcu() {
			return dltEcu;
		}

		public List<DltLogChannel> getDltLogChannels() {
			return dltLogChannels;
		}

		/**
		 * Filtered again on each call, so every call returns a new list.
		 */
		public List<AbstractPduInstance> getDltRxPduInstances() {
			return dltPduInsts.stream().filter(pduInst -> pduInst.getDirection() == CommunicationDirectionType.IN)
					.collect(Collectors.toList());
		}

		public List<AbstractPduInstance> getDltTxPduInstances() {
			return dltPduInsts.stream().filter(pduInst -> pduInst.getDirection() == CommunicationDirectionType.OUT)
					.collect(Collectors.toList());
		}
	}

	public static DltConfig getDltConfig(IEcuInstance ecu, List<AbstractPduInstance> dltPduInsts) {
		// If the ECU has no "DltConfig" attribute, an entity-less DltConfig is still returned, so
		// the PDU-based fallback channels are available.
		return new DltConfig(new ParameterRetrieverAR44<IEntity>().getAttribute(ecu, "DltConfig"), dltPduInsts);
	}

	/**
	 * Returns a mapping from DLT logchannels to DLT applications. Note that the
	 * relation is n to m, e.g. one application can debug on multiple log channels
	 * and one logchannel can be reached by multiple applications.
	 */
	public static Map<DltLogChannel, Set<DltApplication>> getDltLogChnToApplicationsMap(DltConfig dltConfig) {
		Map<DltLogChannel, Set<DltApplication>> ret = new LinkedHashMap<>();
		// Both sides are keyed by DltContext. Each side creates its own DltContext objects, so a
		// match depends on the equals and hashCode that DltContext inherits.
		Map<DltContext, List<DltLogChannel>> dltLogChnByContext = invertGrouping(dltConfig.getDltLogChannels(),
				dltlogChn -> dltlogChn.getApplicationContexts());
		Map<DltContext, List<DltApplication>> dltAppsByContext = invertGrouping(getDltApplications(dltConfig),
				dltApp -> dltApp.getContexts());

		for (Map.Entry<DltContext, List<DltLogChannel>> entry : dltLogChnByContext.entrySet()) {
			DltContext dltCtx = entry.getKey();
			// Contexts used only by log channels and not by any application are skipped. A channel
			// with no shared context gets no entry at all.
			if (dltAppsByContext.containsKey(dltCtx)) {
				List<DltApplication> dltAppsOfContext = dltAppsByContext.get(dltCtx);
				for (DltLogChannel dltLogChn : entry.getValue()) {
					Set<DltApplication> appSetOfLogChannel = Collections.emptySet();
					if (ret.containsKey(dltLogChn)) {
						appSetOfLogChannel = ret.get(dltLogChn);
					} else {
						appSetOfLogChannel = new LinkedHashSet<>();
						ret.put(dltLogChn, appSetOfLogChannel);
					}
					// The set removes applications reached through several contexts. Example:
					// channel C1 with contexts {A, B}, channel C2 with {B}, application P1 with
					// {A} and P2 with {B} gives C1 → {P1, P2} and C2 → {P2}.
					appSetOfLogChannel.addAll(dltAppsOfContext);
				}
			}
		}

		return ret;
	}

	public static List<DltApplication> getDltApplications(DltConfig dltConfig) {
		Optional<DltEcu> optDltEcu = dltConfig.getDltEcu();
		// Without a DltEcu there are no applications, and the map built from them is empty.
		return optDltEcu.isPresent() ? optDltEcu.get().getDltApplications() : Collections.emptyList();
	}

	/**
	 * Turns element-to-keys into key-to-elements, keeping the order of first encounter. For
	 * example, x with keys [k1, k2] and y with [k2] give {k1: [x], k2: [x, y]}. A key repeated in
	 * one element's list adds that element twice.
	 */
	private static <T, K> Map<K, List<T>> invertGrouping(Collection<T> elements, Function<T, List<K>> getKeyFunc) {
		Map<K, List<T>> ret = new LinkedHashMap<>();
		for (T element : elements) {
			for (K key : getKeyFunc.apply(element)) {
				if (ret.containsKey(key)) {
					ret.get(key).add(element);
				} else {
					List<T> tmp = new ArrayList<>();
					tmp.add(element);
					ret.put(key, tmp);
				}
			}
		}
		return ret;
	}

}
