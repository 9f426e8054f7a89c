/*
 * Builds one LIN slave's node configuration values from either of two model sources: initial and
 * configured NAD, function id, supplier id, message ids, and the PID slots of an
 * assign-frame-id-range entry. getSlaveConfigInfo picks the slave-config reader when a slave
 * config is given, else the slave reader, else a shared object that reports nothing valid. Both
 * readers share the static PID helpers. A PID map starts as four don't-care slots and is
 * overwritten either by the entry's explicit frame PIDs or by PIDs derived from the schedule
 * table's physical channel, matched to the slave's configurable frames. Several getters call
 * Optional.get() or dereference a lookup result, so callers check the matching isXxxValid method
 * first.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.LinInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignFrameIdRange;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IFramePid;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinConfigurationEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IUnassignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinConfigurableFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinOrderedConfigurableFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @brief There are two sources of information for Configuration of slaves:<br>
 * 1) SlaveConfig (preferred)<br>
 * 2) Slave
 *
 */
public class LinSlaveConfigInfo {

    /**
     * Reads configuration from the ILinSlave itself and from the LIN connector on its ECU instance
     * whose controller is that slave.
     */
    private static class LinSlaveConfigInfoFromSlave implements ILinSlaveConfigInfo {

        private final ILinSlave m_slave;
        /**
         * Stays null when no LIN connector on the ECU instance has this slave as its controller;
         * getInitialNad and the PID lookup check for that.
         */
        private final ILinCommunicationConnector m_slaveConn;

        public LinSlaveConfigInfoFromSlave(ILinSlave slave) {
            m_slave = slave;
            // Resolved once at construction, so connectors added to the ECU instance later are not
            // seen by this object.
            m_slaveConn = getSlaveConn(slave);
        }

        @Override
        public boolean isInitialNadValid() {
            // getInitialNad yields INVALID_VAL (-1) when no connector exists or the connector
            // reports no valid NAD, so any non-negative result counts as valid.
            return (getInitialNad() >= 0);
        }

        @Override
        public boolean isConfiguredNadValid() {
            return SystemModelAdaptor.getConfiguredNad(m_slave).isPresent();
        }

        @Override
        public boolean isFunctionIdValid() {
            return SystemModelAdaptor.getFunctionId(m_slave).isPresent();
        }

        @Override
        public boolean isSupplierIdValid() {
            return SystemModelAdaptor.getSupplierId(m_slave).isPresent();
        }

        @Override
        public boolean isMessageIdValid(IAssignFrameId assignFrameIdEntry) {
            return isMessageIdValid(getConfigurableFrame(m_slave,
                    assignFrameIdEntry.getAssignedFrameTriggering()));
        }

        @Override
        public boolean isMessageIdValid(IUnassignFrameId unassignFrameIdEntry) {
            return isMessageIdValid(getConfigurableFrame(m_slave,
                    unassignFrameIdEntry.getUnassignedFrameTriggering()));
        }

        @Override
        public long getInitialNad() {
            long ret = INVALID_VAL;
            if ((m_slaveConn != null) && m_slaveConn.isInitialNadValid()) {
                ret = m_slaveConn.getInitialNad();
            }
            return ret;
        }

        @Override
        public long getConfiguredNad() {
            // Optional.get() throws NoSuchElementException when the slave has no configured NAD;
            // isConfiguredNadValid is the guard.
            return SystemModelAdaptor.getConfiguredNad(m_slave).get();
        }

        @Override
        public long getFunctionId() {
            return SystemModelAdaptor.getFunctionId(m_slave).get();
        }

        @Override
        public long getSupplierId() {
            return SystemModelAdaptor.getSupplierId(m_slave).get();
        }

        @Override
        public long getMessageId(IAssignFrameId assignFrameIdEntry) {

            // getConfigurableFrame returns null when the triggering or its frame is missing or no
            // connector frame matches, so the next line needs isMessageIdValid to have returned
            // true.
            ILinConfigurableFrame linCfgFrame = getConfigurableFrame(m_slave,
                    assignFrameIdEntry.getAssignedFrameTriggering());
            return linCfgFrame.getMessageId();

        }

        @Override
        public long getMessageId(IUnassignFrameId unassignFrameIdEntry) {

            ILinConfigurableFrame linCfgFrame = getConfigurableFrame(m_slave,
                    unassignFrameIdEntry.getUnassignedFrameTriggering());
            return linCfgFrame.getMessageId();

        }

        @Override
        public Map<Long, Long> getFramePidVals(IAssignFrameIdRange entry) {
            // Slots 0..3 start at 0xFF and putAll replaces only the slots found. Example: one
            // frame PID with index 1 and PID 0x42 gives {0:0xFF, 1:0x42, 2:0xFF, 3:0xFF}. An
            // explicit index outside 0..3 adds an extra key instead of replacing a slot.
            Map<Long, Long> ret = getDefaultPIDMap();
            Set<? extends IFramePid> framePids = entry.getFramePids();
            // PIDs are derived from the schedule table only when the entry lists no frame PIDs at
            // all. A list whose items are all invalid still takes this branch and leaves every
            // slot at 0xFF.
            if (framePids.size() > 0) {
                ret.putAll(getFramePIDMapFromFramePIDs(framePids));
            }
            else {
                ret.putAll(getPIDMapFromFrameIdRangeAndConfigurableFramesOfSlaveConnector(entry));
            }
            return ret;
        }

        /**
         * From Slave, get Slave connector
         */
        private ILinCommunicationConnector getSlaveConn(ILinSlave linSlave) {
            ILinCommunicationConnector ret = null;
            // The loop does not stop at a match, so when several LIN connectors name this slave as
            // controller, the last one in the map's iteration order is kept. Controllers are
            // compared by reference.
            for (ICommunicationConnector conn : linSlave.getEcuInstance().getConnectors().values()) {
                if ((conn instanceof ILinCommunicationConnector) &&
                        (conn.getCommController() == linSlave)) {
                    ret = (ILinCommunicationConnector) conn;
                }
            }
            return ret;
        }

        /**
         * Determine if LinConfigurableFrame has a valid message id
         */
        private boolean isMessageIdValid(ILinConfigurableFrame linCfgFrame) {
            return (linCfgFrame != null) && linCfgFrame.isMessageIdValid();
        }

        /**
         * Find the frame of the IFrameTriggering in ILinCommunicationConnector->getLinConfigurableFrames()
         * @return corresponding ILinConfigurableFrame or null if not found
         */
        private ILinConfigurableFrame getConfigurableFrame(ILinSlave slave,
                ILinFrameTriggering assignedFrameTriggering) {
            // A missing triggering or frame yields null, which isMessageIdValid treats as no
            // message id.
            if ((assignedFrameTriggering != null) &&
                    (assignedFrameTriggering.getFrame() != null)) {
                Collection<lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector> connectors = Collector
                        .getCommunicationConnectorsOfController(slave.getEcuInstance(), slave);

                // Unlike getSlaveConn, this returns the first matching frame across the
                // controller's LIN connectors. Frames are matched by reference.
                for (ICommunicationConnector conn : connectors) {
                    if (conn instanceof ILinCommunicationConnector) {
                        for (ILinConfigurableFrame configurableFrame : ((ILinCommunicationConnector) conn)
                                .getLinConfigurableFrames()) {
                            if (assignedFrameTriggering.getFrame() == configurableFrame
                                    .getFrame()) {
                                return configurableFrame;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Determine PID map from LinConfigurableFrame. Use ILinScheduleTable table from
         * IAssignFrameIdRange The ILinConfigurableFrames from the slave connector
         */
        private Map<Long, Long> getPIDMapFromFrameIdRangeAndConfigurableFramesOfSlaveConnector(
                IAssignFrameIdRange entry) {
            // Without a connector the result is empty, so getFramePidVals returns only the four
            // 0xFF defaults.
            return (m_slaveConn == null) ? Collections.emptyMap() :
                    getPIDMapFromFrameIdRangeAndConfigurableFrames(
                            entry,
                            m_slaveConn.getLinOrderedConfigurableFrames(),
                            m_slaveConn.getLinConfigurableFrames());
        }

    }

    /**
     * Reads configuration from an ILinSlaveConfig. Message ids are first looked up in a
     * frame-to-id map built at construction, and otherwise taken from SystemModelAdaptor for the
     * entry.
     */
    private static class LinSlaveConfigInfoFromSlaveConfig implements ILinSlaveConfigInfo {

        private final ILinSlaveConfig m_slaveConfig;
        /**
         * Holds only configurable frames whose frame and message id are both valid. It is empty
         * when the slave config has no LinConfigurableFrames attribute.
         */
        private final Map<ILinFrame, Long> m_configurableFrameToFrameIdMap;


        public LinSlaveConfigInfoFromSlaveConfig(ILinSlaveConfig slaveConfig) {
            m_slaveConfig = slaveConfig;
            // Built once, so later edits to the slave config's configurable frames do not change
            // message id lookups.
            m_configurableFrameToFrameIdMap = setupConfigurableFrameToFrameIdMap(slaveConfig);
        }

        @Override
        public boolean isInitialNadValid() {
            return m_slaveConfig.isInitialNadValid();
        }

        @Override
        public boolean isConfiguredNadValid() {
            return m_slaveConfig.isConfiguredNadValid();
        }

        @Override
        public boolean isFunctionIdValid() {
            return m_slaveConfig.isFunctionIdValid();
        }

        @Override
        public boolean isSupplierIdValid() {
            return m_slaveConfig.isSupplierIdValid();
        }

        @Override
        public boolean isMessageIdValid(IAssignFrameId assignFrameIdEntry) {
            // Validity is the presence of the same Optional that getMessageId unwraps, so the two
            // always agree for a given entry.
            return getMessageIdInternal(assignFrameIdEntry).isPresent();
        }

        @Override
        public boolean isMessageIdValid(IUnassignFrameId unassignFrameIdEntry) {
            return getMessageIdInternal(unassignFrameIdEntry).isPresent();
        }

        @Override
        public long getInitialNad() {
            return m_slaveConfig.getInitialNad();
        }

        @Override
        public long getConfiguredNad() {
            return m_slaveConfig.getConfiguredNad();
        }

        @Override
        public long getFunctionId() {
            return m_slaveConfig.getFunctionId();
        }

        @Override
        public long getSupplierId() {
            return m_slaveConfig.getSupplierId();
        }

        @Override
        public long getMessageId(IAssignFrameId assignFrameIdEntry) {
            // Optional.get() throws NoSuchElementException when neither the map nor
            // SystemModelAdaptor yields an id; check isMessageIdValid first.
            return getMessageIdInternal(assignFrameIdEntry).get();
        }

        @Override
        public long getMessageId(IUnassignFrameId unassignFrameIdEntry) {
            return getMessageIdInternal(unassignFrameIdEntry).get();
        }

        @Override
        public Map<Long, Long> getFramePidVals(IAssignFrameIdRange entry) {
            Map<Long, Long> ret = getDefaultPIDMap();
            Set<? extends IFramePid> framePids = entry.getFramePids();
            if (framePids.size() > 0) {
                ret.putAll(getFramePIDMapFromFramePIDs(framePids));
            }
            else {
                ret.putAll(getPIDMapFromFrameIdRangeAndConfigurableFramesOfSlaveConfig(entry));
            }
            return ret;
        }

        /** @return message id or Optional.empty() if no message id is found */
        private Optional<Long> getMessageIdInternal(ILinConfigurationEntry lce) {
            // A null frame is used as the map key and finds nothing, which falls through to the
            // SystemModelAdaptor lookup.
            IFrame assignFrame = getAssignUnAssignFrame(lce);
            Optional<Long> ret = Optional.ofNullable(m_configurableFrameToFrameIdMap.get(assignFrame));
            if (!ret.isPresent()) {
                // Any entry that is not an IAssignFrameId is cast to IUnassignFrameId; the public
                // methods only pass those two kinds.
                ret = (lce instanceof IAssignFrameId) ?
                        SystemModelAdaptor.getMessageId((IAssignFrameId) lce) :
                        SystemModelAdaptor.getMessageId((IUnassignFrameId) lce);
            }
            return ret;
        }

        private IFrame getAssignUnAssignFrame(ILinConfigurationEntry lce) {
            // Other entry types and missing triggerings both give a null frame.
            ILinFrameTriggering ft = null;
            if (lce instanceof IAssignFrameId) {
                ft = ((IAssignFrameId)lce).getAssignedFrameTriggering();
            }
            else if (lce instanceof IUnassignFrameId) {
                ft = ((IUnassignFrameId) lce).getUnassignedFrameTriggering();
            }
            return (ft != null) ? ft.getFrame() : null;
        }

        private Map<ILinFrame, Long> setupConfigurableFrameToFrameIdMap(ILinSlaveConfig slaveConfig) {
            Map<ILinFrame, Long> ret = Collections.emptyMap();
            Optional<Collection<? extends ILinConfigurableFrame>> configurableFrames =
                    new ParameterRetrieverAR44<Collection<? extends ILinConfigurableFrame>>().
                    getAttribute(slaveConfig, "LinConfigurableFrames");
            if (configurableFrames.isPresent()) {
                // Collectors.toMap throws IllegalStateException if two configurable frames that
                // pass the filter share the same frame, so duplicate frames make construction
                // fail.
                ret = configurableFrames.get().stream().filter(cf -> cf.isFrameValid() && cf.isMessageIdValid()).
                        collect(Collectors.toMap(cf -> cf.getFrame(), cf -> cf.getMessageId()));
            }
            return ret;
        }

        /**
         * Determine PID map from LinConfigurableFrame. Use ILinScheduleTable table from IAssignFrameIdRange
         * The ILinConfigurableFrames from ILinSlaveConfig
         */
        private Map<Long, Long> getPIDMapFromFrameIdRangeAndConfigurableFramesOfSlaveConfig(
                IAssignFrameIdRange entry) {
            // An empty result leaves all four slots at the 0xFF defaults in getFramePidVals.
            return (m_slaveConfig == null) ? Collections.emptyMap() :
                    getPIDMapFromFrameIdRangeAndConfigurableFrames(
                            entry,
                            getLinOrderedConfigurableFrames(),
                            getLinConfigurableFrames());
        }

        private Collection<? extends ILinConfigurableFrame> getLinConfigurableFrames() {
            // Fetched again by attribute name on each call rather than reusing the map built in
            // the constructor. An absent attribute gives an empty list.
            Optional<Collection<? extends ILinConfigurableFrame>> configurableFrames =
                    new ParameterRetrieverAR44<Collection<? extends ILinConfigurableFrame>>().
                            getAttribute(m_slaveConfig, "LinConfigurableFrames");
            return configurableFrames.orElse(Collections.emptyList());
        }

        private Collection<? extends ILinOrderedConfigurableFrame> getLinOrderedConfigurableFrames() {
            // An empty result here makes the shared helper fall back to the plain configurable
            // frames and use their positions as indices.
            Optional<Collection<? extends ILinOrderedConfigurableFrame>> orderedConfigurableFrames =
                    new ParameterRetrieverAR44<Collection<? extends ILinOrderedConfigurableFrame>>().
                            getAttribute(m_slaveConfig, "LinOrderedConfigurableFrames");
            return orderedConfigurableFrames.orElse(Collections.emptyList());
        }
    }

    /**
     * Each value comes as a validity check plus a getter. The getters give INVALID_VAL or throw
     * when data is absent, depending on the implementation.
     */
    public interface ILinSlaveConfigInfo {

        /**
         *
         * @return true if the initial nad is underpinned with data
         */
        boolean isInitialNadValid();

        /**
         *
         * @return true if the configured nad is underpinned with data
         */
        boolean isConfiguredNadValid();

        /**
         *
         * @return true if the function id is underpinned with data
         */
        boolean isFunctionIdValid();

        /**
         *
         * @return true if the supplier id is underpinned with data
         */
        boolean isSupplierIdValid();

        /**
         *
         * @param assignFrameIdEntry
         * @return true if the message id is underpinned with data
         */
        boolean isMessageIdValid(IAssignFrameId assignFrameIdEntry);

        /**
         *
         * @param unassignFrameIdEntry
         * @return true if the message id is underpinned with data
         */
        boolean isMessageIdValid(IUnassignFrameId unassignFrameIdEntry);

        /**
         * @return the initial nad
         */
        long getInitialNad();

        /**
         * @return the configured nad
         */
        long getConfiguredNad();

        /**
         * @return the function id
         */
        long getFunctionId();

        /**
         * @return the supplier id
         */
        long getSupplierId();

        /**
         * @return the message id
         */
        long getMessageId(IAssignFrameId assignFrameIdEntry);

        /**
         * @return the message id
         */
        long getMessageId(IUnassignFrameId unassignFrameIdEntry);

        /**
         * @param entry
         * @return PID Map
         */
        Map<Long, Long> getFramePidVals(IAssignFrameIdRange entry);
    }

    /**
     * Returned when both the slave config and the slave are null. Every check is false and every
     * getter returns -1. Its PID map is empty rather than the four 0xFF defaults the readers
     * return.
     */
    private static final ILinSlaveConfigInfo INVALID_SLAVE_CONFIG_INFO =
            new ILinSlaveConfigInfo() {

                @Override
                public boolean isInitialNadValid() {
                    return false;
                }

                @Override
                public boolean isConfiguredNadValid() {
                    return false;
                }

                @Override
                public boolean isFunctionIdValid() {
                    return false;
                }

                @Override
                public boolean isSupplierIdValid() {
                    return false;
                }

                @Override
                public boolean isMessageIdValid(IAssignFrameId assignFrameIdEntry) {
                    return false;
                }

                @Override
                public boolean isMessageIdValid(IUnassignFrameId assignFrameIdEntry) {
                    return false;
                }

                @Override
                public long getInitialNad() {
                    return INVALID_VAL;
                }

                @Override
                public long getConfiguredNad() {
                    return INVALID_VAL;
                }

                @Override
                public long getFunctionId() {
                    return INVALID_VAL;
                }

                @Override
                public long getSupplierId() {
                    return INVALID_VAL;
                }

                @Override
                public long getMessageId(IAssignFrameId assignFrameIdEntry) {
                    return INVALID_VAL;
                }

                @Override
                public long getMessageId(IUnassignFrameId unassignFrameIdEntry) {
                    return INVALID_VAL;
                }

                @Override
                public Map<Long, Long> getFramePidVals(IAssignFrameIdRange entry) {
                    return Collections.emptyMap();
                }

            };

    /**
     * Fills every PID slot for which no PID is known.
     */
    private static final Long PID_DONTCARE = 0xFFL;

    /**
     * Number of PID slots in an assign-frame-id-range entry. It sizes the default map and bounds
     * the index window read from the slave's frames.
     */
    private static final long ASSIGN_FRAME_ID_RANGE_NR_PIDS = 4l;

    /**
     * Marks a missing value. The slave reader's isInitialNadValid tests getInitialNad against it
     * with >= 0.
     */
    private static final long INVALID_VAL = -1l;

    /**
     * @brief create a ILinSlaveConfigInfo object
     */
    public static ILinSlaveConfigInfo getSlaveConfigInfo(ILinSlaveConfig linSlaveConfig,
            ILinSlave linSlave) {

        // The slave config takes precedence; the slave is only consulted when the config is null.
        ILinSlaveConfigInfo ret = INVALID_SLAVE_CONFIG_INFO;

        if (linSlaveConfig != null) {
            ret = new LinSlaveConfigInfoFromSlaveConfig(linSlaveConfig);
        }
        else if (linSlave != null) {
            ret = new LinSlaveConfigInfoFromSlave(linSlave);
        }
        return ret;
    }

    private static Map<Long, Long> getFramePIDMapFromFramePIDs(Set<? extends IFramePid> framePids) {
        Map<Long, Long> ret = new LinkedHashMap<>();
        // Items with an invalid index or PID are skipped. When two items share an index, the one
        // visited later in the set's iteration order wins.
        for (IFramePid framePid : framePids) {
            if (framePid.isIndexValid() && framePid.isPidValid()) {
                ret.put(framePid.getIndex(), framePid.getPid());
            }
        }
        return ret;
    }

    private static Map<Long, Long> getDefaultPIDMap() {
        // The insertion-ordered map keeps slots in order 0..3, with any extra keys added by putAll
        // appended after them.
        Map<Long, Long> ret = new LinkedHashMap<>();
        for (long i = 0; i < ASSIGN_FRAME_ID_RANGE_NR_PIDS; ++i) {
            ret.put(i, PID_DONTCARE);
        }
        return ret;
    }

    private static LinkedHashMap<IFrame, Long> getPIDsForFrameInLinPhysChn(ILinPhysicalChannel linPhysChn) {
        LinkedHashMap<IFrame, Long> ret = new LinkedHashMap<>();
        // Only LIN triggerings with both a valid frame and a valid identifier contribute a
        // frame-to-PID pair.
        for(IFrameTriggering ft : linPhysChn.getFrameTriggerings().values()) {
            if (ft instanceof ILinFrameTriggering) {
                ILinFrameTriggering linFT = (ILinFrameTriggering) ft;
                if (linFT.isFrameValid() && linFT.isIdentifierValid()) {
                    // The identifier is narrowed to int before LinInfoCollectorGeneric converts it
                    // to a PID.
                    Long linFtPID = (long) LinInfoCollectorGeneric.getPidFromMessageId((int) linFT.getIdentifier());
                    IFrame frm = linFT.getFrame();
                    // When a frame is triggered more than once on the channel, the first
                    // triggering visited decides its PID.
                    if (!ret.containsKey(frm)) {
                        ret.put(linFT.getFrame(), linFtPID);
                    }
                }
            }
        }
        return ret;
    }

    private static LinkedHashMap<Long, Long> getPIDMapFromFrameIdRangeAndConfigurableFrames(
            IAssignFrameIdRange entry,
            Collection<? extends ILinOrderedConfigurableFrame> orderedConfigurableFrames,
            Collection<? extends ILinConfigurableFrame> linConfigurableFrames) {
        LinkedHashMap<Long, Long> ret = new LinkedHashMap<>();
        long startIdx = entry.getStartIndex();
        // Needs the entry's schedule table and its physical channel; the PIDs come from every
        // triggering on that channel, not only those in the schedule table.
        LinkedHashMap<IFrame, Long> frm2PID = getPIDsForFrameInLinPhysChn(entry.getLinScheduleTable().getLinPhysicalChannel());
        // Ordered configurable frames carry their own indices and are preferred. When there are
        // none, each plain configurable frame's position in its collection serves as the index.
        LinkedHashMap<Long,Long> slaveTmpPIDs = orderedConfigurableFrames.isEmpty() ?
                getPIDsFromSlaveLinConfigFrames(linConfigurableFrames, frm2PID) :
                getPIDsFromSlaveOrderedConfigFrames(orderedConfigurableFrames, frm2PID);

        // Copies the window startIdx..startIdx+3 into slots 0..3. Example: startIndex 2 and slave
        // PIDs {2:0x80, 3:0xC1, 5:0x20} give {0:0x80, 1:0xC1, 3:0x20}. Slot 2 stays 0xFF in the
        // caller's default map.
        for (long i = 0; i < ASSIGN_FRAME_ID_RANGE_NR_PIDS; ++i) {
            // Boxed to Long so containsKey matches the map's Long keys; a boxed Integer would
            // never be equal to them.
            Long linCfgFrameIdx = startIdx + i;
            if (slaveTmpPIDs.containsKey(linCfgFrameIdx)) {
                ret.put(i, slaveTmpPIDs.get(linCfgFrameIdx));
            }
        }
        return ret;
    }

    private static LinkedHashMap<Long,Long> getPIDsFromSlaveOrderedConfigFrames(
            Collection<? extends ILinOrderedConfigurableFrame> orderedCfgFrames,
            LinkedHashMap<IFrame, Long> framePIDs) {
        LinkedHashMap<Long,Long> ret = new LinkedHashMap<>();
        for (ILinOrderedConfigurableFrame ordCfgFrm : orderedCfgFrames) {
            // Frames that are invalid, have no PID on the channel, or have an invalid index are
            // skipped. A repeated index keeps the PID of the frame visited last.
            if (ordCfgFrm.isFrameValid()) {
                ILinFrame frm = ordCfgFrm.getFrame();
                if (framePIDs.containsKey(frm) && ordCfgFrm.isIndexValid()) {
                    ret.put(ordCfgFrm.getIndex(), framePIDs.get(frm));
                }
            }
        }
        return ret;
    }

    private static LinkedHashMap<Long,Long> getPIDsFromSlaveLinConfigFrames(
            Collection<? extends ILinConfigurableFrame> cfgFrames,
            LinkedHashMap<IFrame, Long> framePIDs) {
        LinkedHashMap<Long,Long> ret = new LinkedHashMap<>();
        // The index advances for every frame, including skipped ones, so positions stay fixed.
        // Example: frames [A, invalid B, C] put A at 0 and C at 2, and nothing at 1.
        long idx = 0;
        for(ILinConfigurableFrame cfgFrame : cfgFrames) {
            if (cfgFrame.isFrameValid()) {
                ILinFrame frm = cfgFrame.getFrame();
                if (framePIDs.containsKey(frm)) {
                    ret.put(idx, framePIDs.get(frm));
                }
            }
            ++idx;
        }
        return ret;
    }

}
