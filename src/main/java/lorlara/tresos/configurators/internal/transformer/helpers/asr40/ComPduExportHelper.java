/*
 * Writes Com module configuration into a DCtxt tree from system-model PDU data: transmission modes
 * with their cyclic and event-controlled timings, unused-area defaults, minimum delay, and PDU
 * group containers with their references. exportEcuInstPduGroups builds the group containers for
 * one ECU and returns, for each PDU, the pairs of group container and optional group direction.
 * exportPduParams later takes that map to add ComIPduGroupRef entries for the groups whose
 * direction agrees with the PDU's own. Values that cannot be set are reported through the
 * APIOperationStatus passed in, and the export carries on.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ICyclicTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.IEventControlledTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITimeRangeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

public class ComPduExportHelper {
    
    /**
     * Prefixes put in front of cluster names to name the per-cluster receive and transmit groups,
     * so cluster "C1" yields "RGC1" and "TGC1".
     */
    public final static String PREFIX_RXPDUGROUPS = "RG";
    public final static String PREFIX_TXPDUGROUPS = "TG";

    public static void exportTransmissionModeTrue(DCtxt comTxPdu, ITransmissionModeDeclaration decl, APIOperationStatus status) {
        // A null declaration still reaches exportTransmissionMode, with a null timing, so a
        // ComTxModeTrue container is always created and gets mode NONE;
        // exportTransmissionModeFalse writes nothing in that case.
        ITransmissionModeTiming timing = decl != null ? decl.getTransmissionModeTrueTiming() : null;
        exportTransmissionMode(comTxPdu, timing, "ComTxModeTrue", status);
        
    }

    public static void exportTransmissionModeFalse(DCtxt comTxPdu, ITransmissionModeDeclaration decl, APIOperationStatus status) {
        // ComTxModeFalse is written only when both the declaration and its false timing exist.
        if(decl != null) {
            ITransmissionModeTiming timing = decl.getTransmissionModeFalseTiming();
            if(timing != null) {
                exportTransmissionMode(comTxPdu, timing, "ComTxModeFalse", status);
            }
        }        
    }
    
    /**
     * Creates the txModeType/ComTxMode containers under the PDU and picks ComTxModeMode from the
     * timings present: both gives MIXED, only cyclic gives PERIODIC, only event-controlled gives
     * DIRECT, and neither, including a null timing, gives NONE.
     */
    private static void exportTransmissionMode(DCtxt comTxPdu, ITransmissionModeTiming timing, String txModeType, APIOperationStatus status) {

        // Both flags are null-guarded so that a null timing falls through to NONE instead of
        // throwing.
        boolean ctValid = timing != null ? timing.getCyclicTiming() != null : false;
        boolean ectValid = timing != null ? timing.getEventControlledTiming() != null : false;

        DCtxt txMode = comTxPdu.ctr.nsAddCtr("IDENTIFIABLE", txModeType).ctr.nsAddCtr("IDENTIFIABLE", "ComTxMode");

        if(ctValid && ectValid) {
            txMode.var.nsAddValue("ENUMERATION", "ComTxModeMode", "MIXED");
            exportCyclicTiming(txMode, timing.getCyclicTiming(), status);
            exportEventControlledTiming(txMode, timing.getEventControlledTiming(), status);            
        } else if(ctValid) {
            txMode.var.nsAddValue("ENUMERATION", "ComTxModeMode", "PERIODIC");
            exportCyclicTiming(txMode, timing.getCyclicTiming(), status);
        } else if(ectValid) {
            txMode.var.nsAddValue("ENUMERATION", "ComTxModeMode", "DIRECT");
            exportEventControlledTiming(txMode, timing.getEventControlledTiming(), status);
        } else {
            txMode.var.nsAddValue("ENUMERATION", "ComTxModeMode", "NONE");
        }
    }
    
    /**
     * An invalid repetition count is reported against the container path, and then neither the
     * count nor the repetition period is written.
     */
    private static void exportEventControlledTiming(DCtxt txMode, IEventControlledTiming ect, APIOperationStatus status) {
        if(ect.isNumberOfRepetitionsValid()) {
            long numberOfRepetitions = ect.getNumberOfRepetitions();
            if(numberOfRepetitions > 0) numberOfRepetitions++;  // a positive repetition count is exported incremented by one
            // For example, a model count of 2 is written as 3, while 0 stays 0.
            txMode.var.nsAddInt("INTEGER", "ComTxModeNumberOfRepetitions", numberOfRepetitions);

            // Only positive values were incremented, so testing the incremented value gives the
            // same outcome as testing the model value; a count of 0 exports no repetition period.
            if(numberOfRepetitions > 0) exportTimeRangeType(ect.getRepetitionPeriod(), "ComTxModeRepetitionPeriod", txMode, status);
        } else {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("ComTxModeNumberOfRepetitions", txMode.getPath()));
        }        
    }

    private static void exportCyclicTiming(DCtxt txMode, ICyclicTiming ct, APIOperationStatus status) {
        exportTimeRangeType(ct.getTimePeriod(), "ComTxModeTimePeriod", txMode, status);
        exportTimeRangeType(ct.getTimeOffset(), "ComTxModeTimeOffset", txMode, status);
    }
    
    /**
     * A missing range is reported as COULD_NOT_SET_PARAMETER with the container path; otherwise
     * the range is handed to ParameterTransformer to set paramName as a float from its "Value".
     */
    private static void exportTimeRangeType(ITimeRangeType range, String paramName, DCtxt ctr, APIOperationStatus status) {
        if(range == null) {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(paramName, ctr.getPath()));
        } else {
            ParameterTransformer pt = new ParameterTransformer(range, ctr, true);
            pt.setFloatParam("Value", paramName, status);        
        }
    }

    public static void exportPduParams(
            SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> ecuInstPduGroups, 
            IPdu pdu,
            DCtxt comPdu, String direction, String comIPduType, APIOperationStatus status)
    {
        // Direction and type are always written, whether or not the PDU belongs to any group.
        comPdu.var.nsAddValue("ENUMERATION", "ComIPduDirection", direction);
        comPdu.var.nsAddValue("ENUMERATION", "ComIPduType", comIPduType);
    
        LinkedList<Pair<DCtxt, Optional<CommunicationDirectionType>>> pduPduGroupsAndDirs = ecuInstPduGroups.get(pdu);
    
        // Any direction string other than "RECEIVE" is treated as OUT.
        CommunicationDirectionType pduCommDirType = "RECEIVE".equals(direction) ? CommunicationDirectionType.IN : CommunicationDirectionType.OUT;
    
        if(pduPduGroupsAndDirs == null) pduPduGroupsAndDirs = new LinkedList<Pair<DCtxt,Optional<CommunicationDirectionType>>>();
        
        // A PDU with no groups gets no ComIPduGroupRef list; the list is created before filtering,
        // so it stays empty when every group has a mismatching direction.
        if(pduPduGroupsAndDirs.size() > 0) {
            DCtxt refs = comPdu.ctr.nsAddLst(null, "ComIPduGroupRef");
    
            LinkedList<DCtxt> pduPduGroups = getPduGroupsWithValidDir(pduPduGroupsAndDirs, pduCommDirType, status);
            
            for(DCtxt pduPduGroup : pduPduGroups) {
                refs.ref.nsAddRef("REFERENCE", null, pduPduGroup);
            }
        }
    }       
    
    /**
     * Keeps each group whose direction is absent or equal to the PDU's, and reports and drops each
     * mismatch. For example, with PDU direction IN and groups A:IN, B:OUT and C:none, it returns
     * [A, C] and adds one status for B.
     */
    private static LinkedList<DCtxt>getPduGroupsWithValidDir(
            LinkedList<Pair<DCtxt, Optional<CommunicationDirectionType>>> pduPduGroupsAndDirs, 
            CommunicationDirectionType pduCommDirType,
            APIOperationStatus status) 
    {
        
        LinkedList<DCtxt> ret = new LinkedList<DCtxt>();
        
        for(Pair<DCtxt,Optional<CommunicationDirectionType>>pduPduGroupAndDir : pduPduGroupsAndDirs) {
            DCtxt pduPduGroup = pduPduGroupAndDir.getFirst();
            Optional<CommunicationDirectionType> pduPduDirOpt = pduPduGroupAndDir.getLast(); 
            if ( pduPduDirOpt.isPresent() && (!pduPduDirOpt.get().equals(pduCommDirType)) ) {
                status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("ComIPduGroupRef", pduPduGroup.getPath()));
            }else {
                ret.add(pduPduGroup);
            }
        }
                        
        return ret;
    }
    
    /**
     * Only NM PDUs and signal PDUs carry an unused bit pattern; for any other PDU type ubpValid
     * stays false and nothing is written.
     */
    public static void exportTxIPduAreasDefault(IPdu pdu, String pduInstanceName, DCtxt comTxPdu, APIOperationStatus status) {        
        boolean ubpValid = false;
        long ubp = 0; 
    
        if(pdu instanceof INmPdu) {
            INmPdu nmPdu = (INmPdu)pdu;
            ubpValid = nmPdu.isUnusedBitPatternValid();
            ubp = ubpValid ? nmPdu.getUnusedBitPattern() : 0;
        } else if(pdu instanceof IISignalIPdu) {
            IISignalIPdu iSigIPdu = (IISignalIPdu)pdu;
            ubpValid = iSigIPdu.isUnusedBitPatternValid();
            ubp = ubpValid ? iSigIPdu.getUnusedBitPattern() : 0;
        }
        
        if(ubpValid) {
            // The pattern must fit in one byte: 255 is written, while 256 or a negative value is
            // reported with the PDU instance name and not written.
            if(ubp < 0 || ubp > 255) {
                    status.addStatus(CommonModelTransformerOperationStatus.UNUSEDBITPATTERN_EXCEEDS_RANGE(pduInstanceName, ubp));
            } else {
                comTxPdu.var.nsAddInt("INTEGER", "ComTxIPduUnusedAreasDefault", ubp);
            }
        }
    }

    public static void exportMinimumDelayTime(IISignalIPdu iSigIPdu, DCtxt comTxPdu) {
        Optional<IIPduTiming> optPduTiming = SystemModelAdaptor.getIPduTimingSpecification(iSigIPdu);
        // With no timing specification, or no valid minimum delay, the parameter is left out and
        // no status is added.
        if(optPduTiming.isPresent() && optPduTiming.get().isMinimumDelayValid()) {
                comTxPdu.var.nsAddFloat("FLOAT", "ComMinimumDelayTime", optPduTiming.get().getMinimumDelay());
        }
    }

    public static void exportTransmissionModeTrueForNmPdu(DCtxt comTxPdu) {
        // NM PDUs get a fixed ComTxModeTrue of mode NONE, with no timing.
        comTxPdu.ctr.nsAddCtr("IDENTIFIABLE", "ComTxModeTrue").ctr.nsAddCtr("IDENTIFIABLE", "ComTxMode").var.
            nsAddValue("ENUMERATION", "ComTxModeMode", "NONE");        
    }

    /**
     * Exports one RX and one TX pdu group per cluster, each referencing the
     * global RX or TX pdu group.
     */
    public static LinkedHashMap<String, DCtxt> exportPduGroupsFromRxTxClusters(HashSet<String> rxTxClusters, DCtxt pduGroupList) {
        
        // Insertion order puts each cluster's RX group before its TX group, but the clusters
        // follow the HashSet's iteration order, which has no set sequence.
        LinkedHashMap<String, DCtxt> pduGroupMap = new LinkedHashMap<String, DCtxt>();
        
        // The two global groups are created once, and each per-cluster group references one of
        // them.
        DCtxt rxPduGroup = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", "RXPDUS_GLOBAL");
        DCtxt txPduGroup = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", "TXPDUS_GLOBAL");
        
        for(String exportedCluster : rxTxClusters) {
            exportPduGroup(pduGroupList, rxPduGroup, PREFIX_RXPDUGROUPS + exportedCluster, pduGroupMap);
            exportPduGroup(pduGroupList, txPduGroup, PREFIX_TXPDUGROUPS + exportedCluster, pduGroupMap);
        }
        
        return pduGroupMap;
    }
    
    /**
     * Creates the group container with a single ComIPduGroupGroupRef to referencedPduGrp and
     * records it under its name; an entry already under that name is replaced.
     */
    public static void exportPduGroup(DCtxt pduGroupList, DCtxt referencedPduGrp, String pduGroupName, Map<String, DCtxt> pduGroupMap) {
        DCtxt pduGrp = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", pduGroupName);
        
        DCtxt refs = pduGrp.ctr.nsAddLst(null, "ComIPduGroupGroupRef");
        refs.ref.nsAddRef("REFERENCE", null, referencedPduGrp);
        
        pduGroupMap.put(pduGroupName , pduGrp);        
    }
    
    public static SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> exportEcuInstPduGroups(IEcuInstance ecuInstance, DCtxt pduGroupList, INameMangler nm) {
        SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> ret = new SmartMap2List<IPdu, Pair<DCtxt,Optional<CommunicationDirectionType>>>();

        // Top-level groups get no parent; nested groups are reached through the recursion.
        for(IISignalIPduGroup grp : ecuInstance.getAssociatedComIPduGroups()) {
            ret.putAll(createPDUGrpsRecursive(grp, null, pduGroupList, nm));
        }
        
        return ret;
    }    
    
    /**
     * The container is looked up by mangled name and only created and populated when absent, so a
     * group reached twice, for example directly and as a subgroup, maps its PDUs and subgroups
     * only on the first visit.
     */
    private static SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> createPDUGrpsRecursive(IISignalIPduGroup grp, DCtxt parentIPduGroup, DCtxt pduGroupList, INameMangler nm) {
        
        SmartMap2List<IPdu, Pair<DCtxt, Optional<CommunicationDirectionType>>> ret = new SmartMap2List<IPdu, Pair<DCtxt,Optional<CommunicationDirectionType>>>();
        
        DCtxt grpDCtxt = pduGroupList.xpath.get(nm.getMangledName(grp));
        // An absent direction later lets the group match PDUs of either direction in
        // getPduGroupsWithValidDir.
        Optional<CommunicationDirectionType> grpCommDirOpt = Optional.ofNullable(grp.getCommunicationDirection());
        
        if(grpDCtxt == null) {
            grpDCtxt = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(grp));

            for(IISignalIPdu signalPdu : SystemModelAdaptor.getISignalIPdusOfIPduGroup(grp)) {
                ret.putElem(signalPdu, new Pair<DCtxt, Optional<CommunicationDirectionType>>(grpDCtxt, grpCommDirOpt));
            }
            for(INmPdu nmPdu : SystemModelAdaptor.getNmPdusOfIPduGroup(grp)) {
                ret.putElem(nmPdu, new Pair<DCtxt, Optional<CommunicationDirectionType>>(grpDCtxt, grpCommDirOpt));
            }
            
            for(IISignalIPduGroup subGrp : grp.getContainedISignalIPduGroups()) {
                ret.putAll(createPDUGrpsRecursive(subGrp, grpDCtxt, pduGroupList, nm));
            }
        } 
        
        // The parent reference is added on every visit that has a parent, even when the container
        // already existed, so a subgroup nested in two groups references both.
        if(parentIPduGroup != null) {
            // The existing list is reused so that references from several parents go into one
            // ComIPduGroupGroupRef list.
            DCtxt refs = grpDCtxt.xpath.get("ComIPduGroupGroupRef");                        
            if(refs == null) refs = grpDCtxt.ctr.nsAddLst(null, "ComIPduGroupGroupRef");
            refs.ref.nsAddRef("REFERENCE", null, parentIPduGroup);
        }
        
        return ret;
    }    
}
