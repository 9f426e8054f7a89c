/*
 * Turns LIN schedule table entries into the eight SDU bytes of their fixed master request frames
 * and into frame type strings, and gathers a few related LIN topology and frame facts. Each
 * supported entry kind has one stateless handler, kept in a map keyed by entry interface; the
 * public lookups ask TypeMatcher for the handler that fits an entry and return null when they get
 * none. A handler first checks that every value its frame needs is valid, then builds the array in
 * a fixed byte order and masks each value to its low eight bits. If a value is missing, it records
 * a status message and yields null. The remaining helpers filter controllers, frame triggerings
 * and substituted frames.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.LinIfModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.LinInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IApplicationEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignFrameIdRange;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignNad;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IConditionalChangeNad;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IDataDumpEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IFreeFormat;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinConfigurationEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinEventTriggeredFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinScheduleTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinSporadicFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinUnconditionalFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ISaveConfigurationEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IScheduleTableEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IUnassignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfigIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 
 *         Collects various LIN Fibex info
 */
public class LinInfoCollector
{
	/**
	 * Base of the per-kind handlers, where T is the entry interface a subclass handles. The public
	 * getSduBytes casts to T, so a handler must only be handed entries of its own kind; the map
	 * pairs each handler with that kind as its key.
	 */
	private abstract static class ScheduleTableEntry<T extends IScheduleTableEntry> implements ILinConfigEntry
	{
		// note: LinkedHashMap to keep proper order
		private final static LinkedHashMap<Class<? extends IScheduleTableEntry>, ILinConfigEntry> SCHEDULE_ENTRY_HANDLER_MAP = setupScheduleEntryHandlerMap();

		/**
		 * Returns the masked bytes, or null after adding a COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES
		 * status that names the frame type, the schedule table's short name and the entry's
		 * position, so callers must check for null.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public long[] getSduBytes(IScheduleTableEntry entry, APIOperationStatus status)
		{
			long[] ret = null;
			// The cast is unchecked at run time because of erasure, so an entry of another kind
			// would only fail inside the subclass methods, as a ClassCastException.
			T tEntry = (T) entry;
			if (isDataForSduAvailable(tEntry))
			{
				ret = getSduBytes(tEntry);
				// Masking runs after the subclass has built its array, so subclasses may store
				// full-width values such as supplierId and supplierId >> 8; for example,
				// supplierId 0x1234 ends up as byte 3 = 0x34 and byte 4 = 0x12.
				maskBytes(ret);
			} else
			{
				ILinScheduleTable st = entry.getLinScheduleTable();
				// An invalid position is reported as <unknown> and getPositionInTable is not read.
				String pos = entry.isPositionInTableValid() ? String.valueOf(entry.getPositionInTable()) : "<unknown>";
				status.addStatus(LinIfModelTransformerOperationStatus.COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES(
						getLinIfFrameType(), st.getShortName(), pos));
			}
			return ret;
		}

		/**
		 * Changes the given array in place, keeping bits 0 to 7 of each element, so -1 becomes
		 * 0xff and 0x1ff becomes 0xff.
		 */
		private void maskBytes(long[] array)
		{
			for (int i = 0; i < array.length; i++)
			{
				array[i] = array[i] & 0xff;
			}
		}

		/**
		 * Must return true only when getSduBytes(T) can build its array from valid values, because
		 * getSduBytes(T) is called only after this check passes.
		 */
		protected abstract boolean isDataForSduAvailable(T entry);

		/**
		 * Returns unmasked values in sending order; the result must not be null, since maskBytes
		 * walks it.
		 */
		protected abstract long[] getSduBytes(T entry);

		/**
		 * Accepts every free-format entry and sends its byte values as SystemModelAdaptor returns
		 * them, apart from masking, with no NAD, PCI or service id bytes added.
		 */
		private static class FreeFormatEntry extends ScheduleTableEntry<IFreeFormat>
		{
			private FreeFormatEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IFreeFormat entry)
			{
				return true;
			}

			@Override
			protected long[] getSduBytes(IFreeFormat entry)
			{
				return SystemModelAdaptor.getByteValues(entry);
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_FREE;
			}
		}

		/**
		 * Shared base for entries that address one LIN slave; the slave's NAD and identity values
		 * come from LinSlaveConfigInfo.
		 */
		private abstract static class LinConfigEntry<T extends ILinConfigurationEntry> extends
				ScheduleTableEntry<T>
		{
			private LinConfigEntry()
			{
			}

			/**
			 * Combines the assigned slave config, which stays null when the entry has no assigned
			 * config ident, with the assigned controller. The info is rebuilt on each call, so the
			 * check and the build each resolve it once.
			 */
			protected LinSlaveConfigInfo.ILinSlaveConfigInfo getSlaveConfigInfo(T entry)
			{
				ILinSlaveConfig slaveConfig = getAssignedSlaveConfig(entry);
				ILinSlave slave = entry.getAssignedController();
				return LinSlaveConfigInfo.getSlaveConfigInfo(slaveConfig, slave);
			}

			private ILinSlaveConfig getAssignedSlaveConfig(T entry)
			{
				ILinSlaveConfig ret = null;
				ILinSlaveConfigIdent ident = entry.getAssignedLinSlaveConfig();
				if (ident != null)
				{
					ret = ident.getLinSlaveConfig();
				}
				return ret;
			}
		}

		private static class AssignNadEntry extends LinConfigEntry<IAssignNad>
		{
			private AssignNadEntry()
			{

			}

			@Override
			protected boolean isDataForSduAvailable(IAssignNad entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				// The slave is addressed by its initial NAD here, not the configured one, so that
				// NAD and the supplier and function ids must be valid as well as the new NAD.
				return entry.isNewNadValid() && sci.isInitialNadValid() && sci.isSupplierIdValid()
						&& sci.isFunctionIdValid();
			}

			@Override
			protected long[] getSduBytes(IAssignNad entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				final long supplierId = sci.getSupplierId();
				final long functionId = sci.getFunctionId();
				// For example, initialNad 0x7f, supplierId 0x1234, functionId 0x0056 and newNad
				// 0x10 give the masked bytes 7f 06 b0 34 12 56 00 10.
				final long intialNad = sci.getInitialNad();
				// Fibex 3, Table 46, ASSIGN_NAD (new NAD) (master -> slave)
				return new long[] { intialNad, // 0 initial NAD of slave
						0x0006, // 1 PCI Protocol Control Information
						0x00b0, // 2 ASSIGN_NAD
						supplierId, // 3 low byte from supplier identification
						supplierId >> 8, // 4 high byte from supplier identification
						functionId, // 5 low byte from function identification
						functionId >> 8, // 6 high byte from function
											// identification
						entry.getNewNad() // 7 newNad
				};
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_ASSIGN_NAD;
			}
		}

		private static class SaveConfigurationEntry extends LinConfigEntry<ISaveConfigurationEntry>
		{
			private SaveConfigurationEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(ISaveConfigurationEntry entry)
			{
				// Only the configured NAD is needed, since every other byte of this frame is
				// constant.
				return getSlaveConfigInfo(entry).isConfiguredNadValid();
			}

			/**
			 * The PCI counts the service id plus the data bytes that follow it, so 0x01 here
			 * covers only the service id 0xb6 and bytes 3 to 7 are 0xff filler, while the 0x06
			 * frames carry five data bytes after their service id.
			 */
			@Override
			protected long[] getSduBytes(ISaveConfigurationEntry entry)
			{
				// Fibex3, Table 46, SAVE_CONFIGURATION (master -> slave)
				return new long[] { getSlaveConfigInfo(entry).getConfiguredNad(), // 0
																					// configured
																					// NAD
																					// of
																					// slave
						0x0001, // 1 PCI Protocol Control Information
						0x00b6, // 2 SAVE_CONFIGURATION
						0xff, // 3 data byte, kReserved
						0xff, // 4 data byte, kReserved
						0xff, // 5 data byte, kReserved
						0xff, // 6 data byte, kReserved
						0xff // 7 data byte, kReserved
				};
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_SAVE_CONFIGURATION;
			}
		}

		private static class AssignFrameIdEntry extends LinConfigEntry<IAssignFrameId>
		{
			private AssignFrameIdEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IAssignFrameId entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				ILinFrameTriggering linFT = entry.getAssignedFrameTriggering();
				// The triggering is null-checked before its identifier is read, and these same
				// conditions guard the dereferences in getSduBytes below.
				return sci.isSupplierIdValid() && sci.isMessageIdValid(entry) && linFT != null
						&& linFT.isIdentifierValid();
			}

			@Override
			protected long[] getSduBytes(IAssignFrameId entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				ILinFrameTriggering linFT = entry.getAssignedFrameTriggering();
				// The message id comes from the slave config info for this entry and the frame id
				// from the assigned triggering; both feed the shared 0xb1 layout.
				return getFixedFrameSduBytesForFrameId(sci, sci.getMessageId(entry), linFT.getIdentifier());
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_ASSIGN_MESSAGE_ID;
			}
		}

		private static class UnAssignFrameIdEntry extends LinConfigEntry<IUnassignFrameId>
		{
			private UnAssignFrameIdEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IUnassignFrameId entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				ILinFrameTriggering linFT = entry.getUnassignedFrameTriggering();
				// Same checks as AssignFrameIdEntry, but applied to the unassigned triggering.
				return sci.isSupplierIdValid() && sci.isMessageIdValid(entry) && linFT != null
						&& linFT.isIdentifierValid();
			}

			@Override
			protected long[] getSduBytes(IUnassignFrameId entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				ILinFrameTriggering linFT = entry.getUnassignedFrameTriggering();
				// Builds the assign layout, keeping service id 0xb1, and then overwrites only the
				// PID byte.
				long[] ret = getFixedFrameSduBytesForFrameId(sci, sci.getMessageId(entry), linFT.getIdentifier());
				ret[7] = 0x0040; // 7 PID 0x40 unassigns the frame identifier
				return ret;
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_UNASSIGN_MESSAGE_ID;
			}
		}

		private static class AssignFrameIdRangeEntry extends LinConfigEntry<IAssignFrameIdRange>
		{
			private AssignFrameIdRangeEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IAssignFrameIdRange entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				// Only the configured NAD and the start index are checked; the four PIDs come from
				// getFramePidVals.
				return sci.isConfiguredNadValid() && entry.isStartIndexValid();
			}

			@Override
			protected long[] getSduBytes(IAssignFrameIdRange entry)
			{
				LinSlaveConfigInfo.ILinSlaveConfigInfo sci = getSlaveConfigInfo(entry);
				// The map must hold keys 0 to 3, because each value is unboxed into the long
				// array; the values for keys 0 to 3 fill bytes 4 to 7 after the start index in
				// byte 3.
				Map<Long, Long> framePidVals = sci.getFramePidVals(entry);
				// Fibex 3, Table 46, Assign Frame ID Range (master -> slave)
				long configuredNad = sci.getConfiguredNad();
				return new long[] { configuredNad, // 0 configured NAD
						0x0006, // 1 PCI Protocol Control Information
						0x00b7, // 2 Assign Frame ID Range
						entry.getStartIndex(), // 3 start index
						framePidVals.get(0L), // 4 PID
						framePidVals.get(1L), // 5 P2 PID
						framePidVals.get(2L), // 6 P3 PID
						framePidVals.get(3L) // 7 P4 PID
				};
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_ASSIGN_FRAME_ID_RANGE;
			}
		}

		private static class ConditionalChangeNadEntry extends LinConfigEntry<IConditionalChangeNad>
		{
			private ConditionalChangeNadEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IConditionalChangeNad entry)
			{

				// The identifier comes as an Optional from SystemModelAdaptor, so its presence is
				// checked here before getSduBytes calls get() on it.
				return getSlaveConfigInfo(entry).isConfiguredNadValid()
						&& SystemModelAdaptor.getIdentifier(entry).isPresent() && entry.isByteValid()
						&& entry.isMaskValid() && entry.isInvertValid() && entry.isNewNadValid();
			}

			@Override
			protected long[] getSduBytes(IConditionalChangeNad entry)
			{
				// Fibex 3, Table 46, Conditional Change NAD
				// (master -> slave)
				return new long[] { getSlaveConfigInfo(entry).getConfiguredNad(), // 0
																					// configured
																					// NAD
																					// of
																					// slave
				0x0006, // 1 PCI Protocol Control Information
						0x00b3, // 2 CONDITIONAL_CHANGE_NAD
						SystemModelAdaptor.getIdentifier(entry).get(), // 3
																		// Identifier
						entry.getByte(), // 4 Byte
						entry.getMask(), // 5 Mask
						entry.getInvert(), // 6 Invert
						entry.getNewNad() // 7 newNad
				};
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_CONDITIONAL_CHANGE_NAD;
			}
		}

		private static class DataDumpEntry extends LinConfigEntry<IDataDumpEntry>
		{
			private DataDumpEntry()
			{
			}

			@Override
			protected boolean isDataForSduAvailable(IDataDumpEntry entry)
			{
				// exactly five data bytes are required
				long[] byteVals = SystemModelAdaptor.getByteValues(entry);
				// A null byte list, or one of the wrong size, makes the entry unavailable, so
				// getSduBytes can index elements 0 to 4 without further checks.
				return getSlaveConfigInfo(entry).isConfiguredNadValid() && byteVals != null && byteVals.length == 5;
			}

			@Override
			protected long[] getSduBytes(IDataDumpEntry entry)
			{
				// Fibex 3, Table 46, data dump (master -> slave)
				long[] byteVals = SystemModelAdaptor.getByteValues(entry);
				// The service id and the five data bytes fill bytes 2 to 7, which matches PCI
				// 0x06.
				return new long[] { getSlaveConfigInfo(entry).getConfiguredNad(), // 0
																					// configured
																					// NAD
																					// of
																					// slave
				0x0006, // 1 PCI Protocol Control Information
						0x00b4, // 2 DataDump
						byteVals[0], // 3 data
						byteVals[1], 
						byteVals[2], 
						byteVals[3], 
						byteVals[4]};
			}

			@Override
			public String getLinIfFrameType()
			{
				return FRAME_TYPE_FREE;
			}
		}

		/**
		 * Creates one stateless handler per entry interface. All lookups share these instances, so
		 * a handler must not keep per-entry state. Insertion order is the order in which
		 * TypeMatcher walks the map.
		 */
		private static LinkedHashMap<Class<? extends IScheduleTableEntry>, ILinConfigEntry> setupScheduleEntryHandlerMap()
		{
			LinkedHashMap<Class<? extends IScheduleTableEntry>, ILinConfigEntry> ret = new LinkedHashMap<>();
			ret.put(IAssignNad.class, new AssignNadEntry());
			ret.put(ISaveConfigurationEntry.class, new SaveConfigurationEntry());
			ret.put(IAssignFrameId.class, new AssignFrameIdEntry());
			ret.put(IUnassignFrameId.class, new UnAssignFrameIdEntry());
			ret.put(IAssignFrameIdRange.class, new AssignFrameIdRangeEntry());
			ret.put(IConditionalChangeNad.class, new ConditionalChangeNadEntry());
			ret.put(IDataDumpEntry.class, new DataDumpEntry());
			ret.put(IFreeFormat.class, new FreeFormatEntry());
			return ret;
		}

		/**
		 * Callers treat a null result from TypeMatcher as an entry kind with no handler.
		 */
		private static ILinConfigEntry getScheduleEntryHandlerForEntry(IScheduleTableEntry entry)
		{
			return TypeMatcher
					.matchClass(SCHEDULE_ENTRY_HANDLER_MAP, entry);
		}

		/**
		 * Shared by assign and unassign: configured NAD, PCI, service id 0xb1, then supplier id
		 * and message id split into low and high bytes, then the frame PID from
		 * getPidFromMessageId with frameId cast to int. For example, messageId 0x0102 puts 0x02 in
		 * byte 5 and 0x01 in byte 6 after masking.
		 */
		private static long[] getFixedFrameSduBytesForFrameId(LinSlaveConfigInfo.ILinSlaveConfigInfo sci,
				long messageId, long frameId)
		{
			long configuredNad = sci.getConfiguredNad();
			final long supplierId = sci.getSupplierId();
			// Fibex 3, Table 46, Assign Frame ID, Unassign Frame ID (master -> slave)
			return new long[] { configuredNad, // 0 configured NAD of slave
					0x0006, // 1 PCI Protocol Control Information
					0x00b1, // 2 Assign Frame Id
					supplierId, // 3 low byte from supplier identification
					supplierId >> 8, // 4 high byte from supplier identification
					messageId, // 5 low byte from message identification
					messageId >> 8, // 6 high byte from message identification
					LinInfoCollectorGeneric.getPidFromMessageId((int) frameId) // 7 frame PID
			};
		}

		
	}

	/**
	 * Interface for handlers of a schedule table entry
	 *
	 */
	private interface ILinConfigEntry
	{
		/**
		 * Returns the masked SDU bytes (eight for the fixed layouts, or as many as the model holds
		 * for free format), or null after adding a status when required values are missing.
		 */
		public long[] getSduBytes(IScheduleTableEntry entry, APIOperationStatus status);

		/**
		 * Returns one of the FRAME_TYPE_* strings below, which depends only on the handler and not
		 * on the entry's data.
		 */
		public String getLinIfFrameType();
	}

	/**
	 * Null means either that no handler fits the entry or that the handler could not build the
	 * bytes and has added a status to the given status object.
	 */
	public static long[] getFixedFrameSduBytes(IScheduleTableEntry entry, APIOperationStatus status)
	{
		ILinConfigEntry handler = ScheduleTableEntry.getScheduleEntryHandlerForEntry(entry);
		return handler != null ? handler.getSduBytes(entry, status): null;
	}

	/**
	 * Needs only the entry's kind, so it returns a type even when getFixedFrameSduBytes would
	 * return null for missing data.
	 */
	public static String getLinIfFrameType(IScheduleTableEntry entry)
	{
		ILinConfigEntry handler = ScheduleTableEntry.getScheduleEntryHandlerForEntry(entry);
		return handler != null ? handler.getLinIfFrameType() : null;
	}

	public static Collection<ILinCommunicationController> getLinControllersOfEcuInstanceAndCluster(IEcuInstance ecu,
			ILinCluster clst)
	{
		// Keeps only the LIN controllers from TopologyCollector's result; the LinkedHashSet keeps
		// their order and drops duplicates.
		return TopologyCollector.getControllersOfEcuInstanceAndCluster(ecu, clst).stream()
				.filter(cc -> (cc instanceof ILinCommunicationController)).map(cc -> (ILinCommunicationController) cc)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Only application entries reference a frame triggering, so every other entry kind gives null.
	 */
	public static ILinFrameTriggering getFtOfEntry(IScheduleTableEntry entry)
	{
		if (entry instanceof IApplicationEntry)
		{
			return ((IApplicationEntry) entry).getFrameTriggering();
		} else
		{
			return null;
		}
	}

	/**
	 * Sporadic frames yield their substituted frames and event-triggered frames their
	 * unconditional frames, copied into an ordered set without duplicates. Any other frame,
	 * including null, gives the shared immutable empty set, which callers must not modify.
	 */
	public static Set<ILinUnconditionalFrame> getSubstitutedFrames(IFrame frm)
	{
		Set<ILinUnconditionalFrame> ret = Collections.emptySet();
		if (frm instanceof ILinSporadicFrame)
		{
			ret = new LinkedHashSet<>(((ILinSporadicFrame) frm).getSubstitutedFrames());
		} else if (frm instanceof ILinEventTriggeredFrame)
		{
			ret = new LinkedHashSet<>(((ILinEventTriggeredFrame) frm).getLinUnconditionalFrames());
		}
		return ret;
	}

	/**
	 * These are the frame type names returned by the handlers and put into the status message;
	 * DataDumpEntry and FreeFormatEntry both report FRAME_TYPE_FREE.
	 */
	private static final String FRAME_TYPE_SAVE_CONFIGURATION = "SAVE_CONFIGURATION";
	private static final String FRAME_TYPE_FREE = "FREE";
	private static final String FRAME_TYPE_ASSIGN_NAD = "ASSIGN_NAD";
	private static final String FRAME_TYPE_ASSIGN_FRAME_ID_RANGE = "ASSIGN_FRAME_ID_RANGE";
	private static final String FRAME_TYPE_ASSIGN_MESSAGE_ID = "ASSIGN";
	private static final String FRAME_TYPE_UNASSIGN_MESSAGE_ID = "UNASSIGN";
	private static final String FRAME_TYPE_CONDITIONAL_CHANGE_NAD = "CONDITIONAL";
}
