/*
 * Writes the memory ranges of a memory-by-address service into the DcmDsp memory configuration.
 * Each range becomes one entry under DcmDspMemory/DcmDspMemoryIdInfo. The entry gets a
 * numeric-address range sublist and a label-based range sublist, each with its own security-level
 * references. The constructor takes the list and parameter names, so one body of logic can serve
 * several services that use different names. doConfigureMemoryRangeByLabel is the only entry
 * point. It stores the context's security row map in a field, which the reference helper reads
 * later. Range entries are shared through context.memoryIdentifiers, so a range used by several
 * services is created once.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryAddressableRangeAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryByAddress;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryIdentifier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract Diagnostic Service base to configure container for Memory By Address and Memory Range By
 * Address
 */
public abstract class AbstractDiagnosticMemoryRangeByAddress extends AbstractDiagnosticMemoryByAddress {
    private static final String DCM_DSP_MEMORY_ID_VALUE = "DcmDspMemoryIdValue";
    private static final String DCM_DSP_MEMORY = "DcmDspMemory";
    private static final String DCM_DSP_MEMORY_ID_INFO = "DcmDspMemoryIdInfo";

    /**
     * Set on every call to doConfigureMemoryRangeByLabel and read by
     * configureSecurityLevelReferences4MemoryRange. The field is null until the hook has run once.
     */
    private Map<String, DCtxt> securityControlrows;

    protected final String memoryRangeByLabelLstName;
    protected final String memoryRangeInfoLstName;
    protected final String memoryRangeByLabelLow;
    protected final String memoryRangeByLabelHigh;
    protected final String memoryRangeLow;
    protected final String memoryRangeHigh;
    protected final String securityLevelRef;
    protected final String securityByLabelLevelRef;

    /**
     * The first two arguments name the numeric and label sublists inside each memory entry. The
     * next four name their bound parameters, and the last two name their security reference lists.
     */
    protected AbstractDiagnosticMemoryRangeByAddress(String memoryRangeByLabelLstName, String memoryRangeInfoLstName,
            String memoryRangeByLabelLow, String memoryRangeByLabelHigh, String memoryRangeLow, String memoryRangeHigh,
            String securityLevelRef, String securityByLabelLevelRef) {
        this.memoryRangeByLabelLstName = memoryRangeByLabelLstName;
        this.memoryRangeInfoLstName = memoryRangeInfoLstName;
        this.memoryRangeByLabelLow = memoryRangeByLabelLow;
        this.memoryRangeByLabelHigh = memoryRangeByLabelHigh;
        this.memoryRangeLow = memoryRangeLow;
        this.memoryRangeHigh = memoryRangeHigh;
        this.securityLevelRef = securityLevelRef;
        this.securityByLabelLevelRef = securityByLabelLevelRef;
    }

    @Override
    protected void doConfigureMemoryRangeByLabel(DiagnosticContext context, IDiagnosticServiceClass srvClass,
            IDiagnosticMemoryByAddress memoryByAddress) {
        this.securityControlrows = context.securityControlRows;
        // Climbs four levels from the service container to the configuration set and then takes
        // its DcmDsp child. This requires the service container to sit exactly that deep.
        DCtxt diagnosticServiceTable = context.dsdService.getParent();
        DCtxt dcmDsdServiceTable = diagnosticServiceTable.getParent();
        DCtxt dsd = dcmDsdServiceTable.getParent();
        DCtxt configSet = dsd.getParent();
        DCtxt dcmDsp = configSet.get("DcmDsp");
        // This cast assumes the instance also implements IDiagnosticMemoryAddressableRangeAccess.
        // If it does not, a ClassCastException is thrown before anything is written.
        Set<? extends IDiagnosticMemoryIdentifier> memoryRanges = ((IDiagnosticMemoryAddressableRangeAccess) memoryByAddress)
                .getMemoryRanges();
        DCtxt dcmDspMemory = getOrCreateDcmDspMemory(dcmDsp, DCM_DSP_MEMORY);
        DCtxt dcmDspMemoryIdInfoLst = getOrCreateLst(dcmDspMemory, DCM_DSP_MEMORY_ID_INFO);
        // Each range is filled in two passes, first the numeric sublist and then the label
        // sublist. Each pass is skipped when its sublist already has entries.
        for (IDiagnosticMemoryIdentifier iDiagnosticMemoryIdentifier : memoryRanges) {
            DCtxt dcmDspMemoryIdInfo = getOrCreateDcmDspMemoryIdInfo(dcmDspMemoryIdInfoLst, iDiagnosticMemoryIdentifier,
                    context);
            configureMemoryRangeInfo(iDiagnosticMemoryIdentifier, srvClass, dcmDspMemoryIdInfo,
                    context.dcmCommonElementHelper, context.nm);
            configureMemoryRangeByLabelInfo(iDiagnosticMemoryIdentifier, srvClass, dcmDspMemoryIdInfo,
                    context.dcmCommonElementHelper, context.nm);
        }
    }

    private void configureMemoryRangeByLabelInfo(IDiagnosticMemoryIdentifier iDiagnosticMemoryIdentifier,
            IDiagnosticServiceClass srvClass, DCtxt dcmDspMemoryIdInfo, DcmCommonElementHelper dcmCommonElementHelper,
            INameMangler nm) {
        DCtxt memoryRangeByLabelInfoLst = getOrCreateLst(dcmDspMemoryIdInfo, memoryRangeByLabelLstName);
        List<DCtxt> children = memoryRangeByLabelInfoLst.getChildren();
        // Only the first service that uses this sublist name on a shared range entry fills it. For
        // example, a later service using the same sublist name finds one child, skips, and does
        // not add its own security references.
        if (children == null || children.isEmpty()) {
            DCtxt memoryRangeByLabelInfo = memoryRangeByLabelInfoLst.ctr.nsAddCtr("IDENTIFIABLE",
                    memoryRangeByLabelLstName);
            // Each label bound is written only when it is valid, so an entry may carry a low
            // label, a high label, both, or neither.
            if (iDiagnosticMemoryIdentifier.isMemoryLowAddressLabelValid()) {
                String memoryLowAddressLabel = iDiagnosticMemoryIdentifier.getMemoryLowAddressLabel();
                memoryRangeByLabelInfo.var.nsAddString("STRING", memoryRangeByLabelLow,
                        memoryLowAddressLabel);
            }
            if (iDiagnosticMemoryIdentifier.isMemoryHighAddressLabelValid()) {
                String memoryHighAddressLabel = iDiagnosticMemoryIdentifier.getMemoryHighAddressLabel();
                memoryRangeByLabelInfo.var.nsAddString("STRING", memoryRangeByLabelHigh,
                        memoryHighAddressLabel);
            }
            IDiagnosticAccessPermission accessPermission = iDiagnosticMemoryIdentifier.getAccessPermission();
            if (accessPermission != null) {
                configureSecurityLevelReferences4MemoryRange(memoryRangeByLabelInfo, srvClass, accessPermission,
                        securityByLabelLevelRef, dcmCommonElementHelper, nm);
            }
        }
    }

    private void configureMemoryRangeInfo(IDiagnosticMemoryIdentifier iDiagnosticMemoryIdentifier,
            IDiagnosticServiceClass srvClass, DCtxt dcmDspMemoryIdInfo, DcmCommonElementHelper dcmCommonElementHelper,
            INameMangler nm) {
        DCtxt memoryRangeInfoLst = getOrCreateLst(dcmDspMemoryIdInfo, memoryRangeInfoLstName);
        List<DCtxt> children = memoryRangeInfoLst.getChildren();
        if (children == null || children.isEmpty()) {
            DCtxt memoryRangeInfo = memoryRangeInfoLst.ctr.nsAddCtr("IDENTIFIABLE",
                    memoryRangeInfoLstName);
            // The address bounds are written as longs, and each only when it is valid, so a range
            // may be open on either side.
            if (iDiagnosticMemoryIdentifier.isMemoryLowAddressValid()) {
                long memoryLowAddress = iDiagnosticMemoryIdentifier.getMemoryLowAddress();
                memoryRangeInfo.var.nsAddInt("INTEGER", memoryRangeLow, memoryLowAddress);
            }
            if (iDiagnosticMemoryIdentifier.isMemoryHighAddressValid()) {
                long memoryHighAddress = iDiagnosticMemoryIdentifier.getMemoryHighAddress();
                memoryRangeInfo.var.nsAddInt("INTEGER", memoryRangeHigh, memoryHighAddress);
            }
            IDiagnosticAccessPermission accessPermission = iDiagnosticMemoryIdentifier.getAccessPermission();
            if (accessPermission != null) {
                configureSecurityLevelReferences4MemoryRange(memoryRangeInfo, srvClass, accessPermission,
                        securityLevelRef, dcmCommonElementHelper, nm);
            }
        }
    }

    private DCtxt getOrCreateDcmDspMemoryIdInfo(DCtxt dcmDspMemoryIdInfoLst,
            IDiagnosticMemoryIdentifier iDiagnosticMemoryIdentifier, DiagnosticContext context) {
        DCtxt dcmDspMemoryIdInfo = null;
        // Lookup uses the identifier object as the key, so its equality decides whether two
        // services share an entry. A new entry is named by the mangled identifier name, and
        // DcmDspMemoryIdValue is written only when an identifier number is present.
        if (!context.memoryIdentifiers.containsKey(iDiagnosticMemoryIdentifier)) {
            dcmDspMemoryIdInfo = dcmDspMemoryIdInfoLst.ctr.nsAddCtr("IDENTIFIABLE",
                    context.nm.getMangledName(iDiagnosticMemoryIdentifier));
            Optional<Long> optId = SystemModelAdaptor.getIdentifier(iDiagnosticMemoryIdentifier);
            if (optId.isPresent()) {
                dcmDspMemoryIdInfo.var.nsAddInt("INTEGER", DCM_DSP_MEMORY_ID_VALUE, optId.get());
            }
            // Registering the entry here lets later ranges and later service instances in the same
            // context reuse it instead of adding a duplicate.
            context.memoryIdentifiers.put(iDiagnosticMemoryIdentifier, dcmDspMemoryIdInfo);
        } else {
            dcmDspMemoryIdInfo = context.memoryIdentifiers.get(iDiagnosticMemoryIdentifier);
        }
        return dcmDspMemoryIdInfo;
    }

    private DCtxt getOrCreateDcmDspMemory(DCtxt parentCtr, String containerName) {
        // Reuses an existing DcmDspMemory container. Otherwise it creates one, so repeated calls
        // for different services share it.
        if (parentCtr.isExisting(containerName)) {
            return parentCtr.ctr.get(containerName);
        } else {
            return parentCtr.ctr.nsAddCtr("IDENTIFIABLE", containerName);
        }
    }

    private DCtxt getOrCreateLst(DCtxt parentCtr, String containerListName) {
        if (parentCtr.isExisting(containerListName)) {
            return parentCtr.get(containerListName);
        } else {
            return parentCtr.ctr.nsAddCtrLst(containerListName);
        }
    }

    private void configureSecurityLevelReferences4MemoryRange(DCtxt memoryRangeInfo, IDiagnosticServiceClass srvClass,
            IDiagnosticAccessPermission accessPermission, String securityLevelRefName,
            DcmCommonElementHelper dcmCommonElementHelper, INameMangler nm) {
        // No references are added when the service class has no security levels at all.
        if (!dcmCommonElementHelper.serviceInstanceHasNoSecurityLevels(srvClass)) {
            for (IDiagnosticSecurityLevel securityLevel : accessPermission.getSecurityLevels()) {
                // The security row is looked up by the mangled name of the level, in the map
                // stored from the context.
                DCtxt securityRow = securityControlrows.get(nm.getMangledName(securityLevel));
                // The reference list is created on the first level, so a permission with no levels
                // leaves the entry without any reference list.
                DCtxt refs = getOrCreateRefLst(memoryRangeInfo, securityLevelRefName);
                refs.ref.nsAddRef("REFERENCE", null, securityRow);
            }
        }
    }

    /**
     * Builds a plain reference list with nsAddLst, unlike getOrCreateLst, which builds a container
     * list with nsAddCtrLst.
     */
    private DCtxt getOrCreateRefLst(DCtxt parentCtr, String containerListName) {
        String path = containerListName;
        if (parentCtr.isExisting(path)) {
            return parentCtr.get(path);
        } else {
            return parentCtr.ctr.nsAddLst(null, path);
        }
    }
}
