/*
 * Turns every routine-control service instance of the service table that has a valid routine into
 * DcmDsp routine configuration. configureDcmDsp drives the work. For each routine it first builds
 * a DcmDspRoutineInfo container with its authorization references and its request-result, start
 * and stop signal lists, and counts how many signals are variable-length along the way. It then
 * creates a DcmDspRoutine entry that references that info container and uses the count to set the
 * fixed-length flag. While deciding DcmDspRoutineUsePort, the pass also sets an instance flag, so
 * isRoutineUsePortStateSet only gives a meaningful answer after configureDcmDsp has run.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.AbstractCommonElementHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticRequestRoutineResults;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticRoutine;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticStartRoutine;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticStopRoutine;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Uses the service table, the software mappings, the Dsp context and the status log held by the
 * superclass; the constructor only forwards them.
 */
public class DiagnosticRoutinesHandler extends AbstractDiagnosticServiceProcessingHandler {

    private static final String DCM_DSP_ROUTINE_REQUEST_RES_IN = "DcmDspRoutineRequestResIn";
    private static final String DCM_DSP_ROUTINE_REQUEST_RES_IN_SIGNAL = "DcmDspRoutineRequestResInSignal";
    private static final String DCM_DSP_ROUTINE_REQUEST_RES_OUT = "DcmDspRoutineRequestResOut";
    private static final String DCM_DSP_ROUTINE_REQUEST_RES_OUT_SIGNAL = "DcmDspRoutineRequestResOutSignal";

    private static final String DCM_DSP_START_ROUTINE_IN = "DcmDspStartRoutineIn";
    private static final String DCM_DSP_START_ROUTINE_IN_SIGNAL = "DcmDspStartRoutineInSignal";
    private static final String DCM_DSP_START_ROUTINE_OUT = "DcmDspStartRoutineOut";
    private static final String DCM_DSP_START_ROUTINE_OUT_SIGNAL = "DcmDspStartRoutineOutSignal";

    private static final String DCM_DSP_ROUTINE_STOP_IN = "DcmDspRoutineStopIn";
    private static final String DCM_DSP_ROUTINE_STOP_IN_SIGNAL = "DcmDspRoutineStopInSignal";
    private static final String DCM_DSP_ROUTINE_STOP_OUT = "DcmDspRoutineStopOut";
    private static final String DCM_DSP_ROUTINE_STOP_OUT_SIGNAL = "DcmDspRoutineStopOutSignal";
    /**
     * Parameter names written on each created signal container by configureSignalType and
     * configureSignalLength.
     */
    private static final String DCM_DSP_ROUTINE_SIGNAL_TYPE = "DcmDspRoutineSignalType";

    private static final String DCM_DSP_ROUTINE_SIGNAL_LENGTH = "DcmDspRoutineSignalLength";

    private static final String DCM_DSP_ROUTINE_AUTHORIZATION = "DcmDspRoutineAuthorization";

    /**
     * Passed to getSignalTypeAndLength as the marker for variable-length data, and compared
     * against the returned type so that such signals can be counted.
     */
    private static final String VARIABLE_LENGTH = "VARIABLE_LENGTH";

    /**
     * Starts false and is only ever set to true, so once any new routine has a mapped service
     * dependency it stays true for the life of this handler.
     */
    private boolean isRoutineUsePortState = false;

    public DiagnosticRoutinesHandler(final IDiagnosticServiceTable dst, final Set<IDiagnosticServiceSwMapping> dssm,
            final DCtxt dcmDsp, final Map<String, DCtxt> sessionControlrows, final Map<String, DCtxt> securityControlrows,
            final APIOperationStatus status) {
        super(dst, dssm, dcmDsp, sessionControlrows, securityControlrows, status);
    }

    @Override
    public void configureDcmDsp(final INameMangler nm) {
        // Get the required DCtxt
        final DCtxt dcmDspRoutineTable = this.dcmDsp.get("DcmDspRoutine");
        // Both tables are looked up once; every per-routine container is added as a child of one
        // of them.
        final DCtxt routineInfoTable = this.dcmDsp.get("DcmDspRoutineInfo");

        // For each routine control service instance create the DcmDsp structure
        for (IDiagnosticServiceInstance serviceInstance : this.dst.getServiceInstances()) {
            // Other service kinds and routine controls without a valid routine are skipped and
            // produce no containers.
            if (serviceInstance instanceof IDiagnosticRoutineControl) {
                final IDiagnosticRoutineControl routineControl = (IDiagnosticRoutineControl) serviceInstance;
                if (routineControl.isRoutineValid()) {
                    final IDiagnosticRoutine routine = routineControl.getRoutine();

                    // Create DcmDspRoutineInfo for each Routine
                    final Pair<DCtxt, Integer> dcmDspRoutineInfo = configureDcmDspRoutineInfo(routineControl, routine,
                            routineInfoTable, nm);
                    // The info container is built first because the routine entry references it.
                    // The fixed-length flag is true only when the summed count is zero; for
                    // example, a single VARIABLE_LENGTH start response signal gives a count of 1,
                    // which makes the flag false.
                    configureDcmDspRoutine(routine, dcmDspRoutineTable, dcmDspRoutineInfo.getFirst(),
                            dcmDspRoutineInfo.getLast() == 0, nm);
                }
            }
        }
    }

    /**
     * Returns the info container together with the number of variable-length signals found across
     * all six request and response lists.
     */
    private Pair<DCtxt, Integer> configureDcmDspRoutineInfo(final IDiagnosticRoutineControl routineControl,
            final IDiagnosticRoutine routine, final DCtxt routineInfoTable, final INameMangler nm) {
        // Authorization is configured before the signal lists; neither step depends on the other's
        // result.
        final DCtxt dcmDspRoutineInfo = getOrCreateDcmDspRoutineInfo(routine, routineInfoTable);
        configureAccess(routineControl, dcmDspRoutineInfo, nm);
        int varLenParamNumber = configureDcmDspRoutineRequest(dcmDspRoutineInfo, routine);
        varLenParamNumber += configureDcmDspStartRoutine(dcmDspRoutineInfo, routine);
        varLenParamNumber += configureDcmDspStopRoutine(dcmDspRoutineInfo, routine);
        return new Pair<>(dcmDspRoutineInfo, varLenParamNumber);
    }

    private DCtxt getOrCreateDcmDspRoutineInfo(final IDiagnosticRoutine routine, final DCtxt routineInfoTable) {
        final Optional<Long> optRoutineId = SystemModelAdaptor.getIdentifier(routine);
        // With identifier 513 the name is "DcmDspRoutineInfo_513". Without an identifier it is
        // plain "DcmDspRoutineInfo", so all routines lacking an identifier resolve to the same
        // name.
        String routineInfoName = "DcmDspRoutineInfo" + (optRoutineId.isPresent() ? "_" + optRoutineId.get() : "");
        return AbstractCommonElementHandler.getOrCreateChildContainer(routineInfoTable, routineInfoName);
    }

    private void configureAccess(final IDiagnosticServiceInstance serviceInstance, final DCtxt dcmDspRoutineInfo,
            final INameMangler nm) {
        // The authorization container is obtained even when the instance has no access permission,
        // which leaves its two reference lists empty.
        final DCtxt dcmDspRoutineAuthorization = getOrCreateDcmDspRoutineAuthorization(dcmDspRoutineInfo);
        final IDiagnosticAccessPermission serviceAccesPermission = serviceInstance.getAccessPermission();
        if (serviceAccesPermission != null) {
            // These list names must match the lists created in
            // getOrCreateDcmDspRoutineAuthorization, because the references are added into those
            // lists.
            configureSecurityLevelReferences(dcmDspRoutineAuthorization, serviceAccesPermission, "DcmDspRoutineSecurityLevelRef", nm);
            configureSessionReferences(dcmDspRoutineAuthorization, serviceAccesPermission, "DcmDspRoutineSessionRef", nm);
        }
    }

    private DCtxt getOrCreateDcmDspRoutineAuthorization(final DCtxt dcmDspRoutineInfo) {
        // Get existing or create new
        if (dcmDspRoutineInfo.isExisting(DCM_DSP_ROUTINE_AUTHORIZATION)) {
            return dcmDspRoutineInfo.ctr.get(DCM_DSP_ROUTINE_AUTHORIZATION);
        }
        // A new container gets both reference lists up front, so the later lookups by name in
        // configureAccess find them.
        final DCtxt dcmdspRoutinAuth = dcmDspRoutineInfo.ctr.nsAddCtr("IDENTIFIABLE", DCM_DSP_ROUTINE_AUTHORIZATION);
        dcmdspRoutinAuth.ctr.nsAddLst(null, "DcmDspRoutineSecurityLevelRef");
        dcmdspRoutinAuth.ctr.nsAddLst(null, "DcmDspRoutineSessionRef");
        return dcmdspRoutinAuth;
    }

    private int configureDcmDspRoutineRequest(final DCtxt dcmDspRoutineInfo, final IDiagnosticRoutine routine) {
        int varLenParamNumber = 0;
        // Request
        if (routine.isRequestResultValid()) {
            final IDiagnosticRequestRoutineResults requestResult = routine.getRequestResult();
            // Requests are read through ParameterRetrieverAR44 by the attribute name "Requests",
            // while responses below come straight from the getter. A missing attribute becomes an
            // empty set, and createRoutineSignals then creates nothing for it.
            final Optional<Set<? extends IDiagnosticParameter>> optRequests =
                new ParameterRetrieverAR44<Set<? extends IDiagnosticParameter>>().getAttribute(requestResult, "Requests");
            final Set<? extends IDiagnosticParameter> requests = optRequests.orElse(Collections.emptySet());
            varLenParamNumber += createRoutineSignals(requests, dcmDspRoutineInfo, DCM_DSP_ROUTINE_REQUEST_RES_IN,
                DCM_DSP_ROUTINE_REQUEST_RES_IN_SIGNAL);

            // Response
            varLenParamNumber += createRoutineSignals(requestResult.getResponses(), dcmDspRoutineInfo,
                DCM_DSP_ROUTINE_REQUEST_RES_OUT, DCM_DSP_ROUTINE_REQUEST_RES_OUT_SIGNAL);
        }
        return varLenParamNumber;
    }

    private int configureDcmDspStartRoutine(final DCtxt dcmDspRoutineInfo, final IDiagnosticRoutine routine) {
        int varLenParamNumber = 0;
        // Start
        if (routine.isStartValid()) {
            final IDiagnosticStartRoutine startRoutine = routine.getStart();
            // Request
            varLenParamNumber += createRoutineSignals(startRoutine.getRequests(), dcmDspRoutineInfo, DCM_DSP_START_ROUTINE_IN,
                DCM_DSP_START_ROUTINE_IN_SIGNAL);

            // Response
            varLenParamNumber += createRoutineSignals(startRoutine.getResponses(), dcmDspRoutineInfo, DCM_DSP_START_ROUTINE_OUT,
                DCM_DSP_START_ROUTINE_OUT_SIGNAL);
        } else {
            // A routine without a valid start only gets a status message and contributes 0 to the
            // count; the stop case below has no such message.
            status.addStatus(DcmModelTransformerOperationStatus.NO_START_FOR_ROUTINE(routine.getShortName()));
        }
        return varLenParamNumber;
    }

    private int configureDcmDspStopRoutine(final DCtxt dcmDspRoutineInfo, final IDiagnosticRoutine routine) {
        int varLenParamNumber = 0;
        // Stop
        if (routine.isStopValid()) {
            final IDiagnosticStopRoutine stopRoutine = routine.getStop();
            // Request
            varLenParamNumber += createRoutineSignals(stopRoutine.getRequests(), dcmDspRoutineInfo, DCM_DSP_ROUTINE_STOP_IN,
                DCM_DSP_ROUTINE_STOP_IN_SIGNAL);

            // Response
            varLenParamNumber += createRoutineSignals(stopRoutine.getResponses(), dcmDspRoutineInfo, DCM_DSP_ROUTINE_STOP_OUT,
                DCM_DSP_ROUTINE_STOP_OUT_SIGNAL);
        }
        return varLenParamNumber;
    }

    private int createRoutineSignals(final Set<? extends IDiagnosticParameter> diagParams, final DCtxt dcmDspRoutineInfo,
            final String paramListName, final String signalTableName) {
        int varLenParamNumber = 0;
        // An empty parameter set creates no In/Out container and contributes 0.
        if (!diagParams.isEmpty()) {
            // The maximum is taken over the whole set before the loop so that each signal can tell
            // whether it sits at the highest bit offset.
            final Optional<Long> maxBitOffset = getMaxBitOffSet(diagParams);
            // For example, for the start response this resolves
            // "DcmDspStartRoutineOut/DcmDspStartRoutineOutSignal".
            final DCtxt signalTable = getOrCreateChildContainerWithEmbeddedList(dcmDspRoutineInfo, paramListName, signalTableName);
            for (IDiagnosticParameter diagParam : diagParams) {
                varLenParamNumber += createRoutineSignal(signalTable, diagParam, maxBitOffset);
            }
        }
        return varLenParamNumber;
    }

    private int createRoutineSignal(final DCtxt dcmDspRoutineSignalTable, final IDiagnosticParameter diagParameter,
            final Optional<Long> maxBitOffset) {
        int varLenParamNumber = 0;
        // A parameter without a data element is skipped entirely: no signal container is created
        // and it is not counted.
        final Optional<IDiagnosticDataElement> optDiagnosticDataElement = SystemModelAdaptor.getDataElement(diagParameter);
        if (optDiagnosticDataElement.isPresent()) {
            final IDiagnosticDataElement diagDataElement = optDiagnosticDataElement.get();

            // With offsets 0, 8 and 16, only the parameter at 16 is marked last. Parameters
            // without a valid offset are never last, and several parameters sharing the maximum
            // offset are all marked last.
            final boolean isLast = maxBitOffset.isPresent() && diagParameter.isBitOffsetValid()
                && maxBitOffset.get() == diagParameter.getBitOffset();
            final String diagDataShortName = diagDataElement.getShortName();
            final DCtxt dcmDspRSignal = dcmDspRoutineSignalTable.ctr.nsAddCtr("IDENTIFIABLE", diagDataShortName);
            final Optional<Pair<String, Optional<Long>>> optSigTypeAndLength = getSignalTypeAndLength(diagDataElement, isLast,VARIABLE_LENGTH);
            if (optSigTypeAndLength.isPresent()) {
                final Pair<String, Optional<Long>> sigTypeAndLength = optSigTypeAndLength.get();
                final String signalDataType = sigTypeAndLength.getFirst();
                // Each signal adds at most 1, regardless of its length.
                if (VARIABLE_LENGTH.equals(signalDataType)) {
                    varLenParamNumber = 1;
                }
                configureSignalType(dcmDspRSignal, DCM_DSP_ROUTINE_SIGNAL_TYPE, signalDataType);
                configureSignalLength(dcmDspRSignal, DCM_DSP_ROUTINE_SIGNAL_LENGTH, sigTypeAndLength.getLast());
            } else {
                // When the type cannot be determined, the signal container stays in place without
                // a type or length and a status message names the data element.
                status.addStatus(DcmModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DATA_TYPE(diagDataShortName));
            }
            // The position is written whenever the offset is valid, independently of whether the
            // type was resolved.
            if (diagParameter.isBitOffsetValid()) {
                dcmDspRSignal.var.nsAddInt("INTEGER", "DcmDspRoutineSignalPos", diagParameter.getBitOffset());
            }
        }
        return varLenParamNumber;
    }

    private DCtxt getOrCreateChildContainerWithEmbeddedList(final DCtxt parent, final String childName, final String embeddedListName) {
        // The existence check uses the nested list path. When that path is absent, a child
        // container is created and the new embedded list inside it is returned, not the child
        // itself.
        String pathToSubList = childName + "/" + embeddedListName;
        if (parent.isExisting(pathToSubList)) {
            return parent.ctr.get(pathToSubList);
        }
        final DCtxt childContainer = parent.ctr.nsAddCtr("IDENTIFIABLE", childName);
        return childContainer.ctr.nsAddCtrLst(embeddedListName);
    }

    private void configureDcmDspRoutine(final IDiagnosticRoutine routine, final DCtxt dcmDspRoutineTable,
            final DCtxt dcmDspRoutineInfo, final boolean fixedLengthParamsOnly, final INameMangler nm) {
        // The mangled routine name is the key. If an entry already exists, its identifier, info
        // reference and flags keep their earlier values.
        final String mangledNameOfRoutine = nm.getMangledName(routine);
        // Only *new* routines; an already configured routine is left untouched.
        if (!dcmDspRoutineTable.isExisting(mangledNameOfRoutine)) {
            final DCtxt dcmDspRoutine = dcmDspRoutineTable.ctr.nsAddCtr("IDENTIFIABLE", mangledNameOfRoutine);
            final Optional<Long> optRoutineId = SystemModelAdaptor.getIdentifier(routine);
            if (optRoutineId.isPresent()) {
                dcmDspRoutine.var.nsAddInt("INTEGER", "DcmDspRoutineIdentifier", optRoutineId.get());
            }

            dcmDspRoutine.ref.nsAddRef("REFERENCE", "DcmDspRoutineInfoRef", dcmDspRoutineInfo);

            // This call may set isRoutineUsePortState as a side effect, and it only runs for
            // routines newly added here.
            dcmDspRoutine.var.nsAddBool("BOOLEAN", "DcmDspRoutineUsePort", getDcmDspRoutineUsePortValue(routine));

            // Only the request-result and stop support flags are written; the start case is
            // covered by the status message in configureDcmDspStartRoutine.
            dcmDspRoutine.var.nsAddBool("BOOLEAN", "DcmDspRequestResultsRoutineSupported", routine.isRequestResultValid());

            dcmDspRoutine.var.nsAddBool("BOOLEAN", "DcmDspStopRoutineSupported", routine.isStopValid());
            dcmDspRoutine.var.nsAddBool("BOOLEAN", "DcmDspRoutineFixedLength", fixedLengthParamsOnly);
        }
    }

    private boolean getDcmDspRoutineUsePortValue(final IDiagnosticRoutine diagnosticRoutine) {
        // Routines are matched by object identity. The first matching mapping with a non-null
        // service dependency yields true; if no mapping qualifies, the result is false and the
        // flag is left as it was.
        for (IDiagnosticServiceSwMapping servSwMapping : this.dssm) {
            final IDiagnosticServiceInstance diagServiceInstance = servSwMapping.getServiceInstance();
            if (diagServiceInstance instanceof IDiagnosticRoutineControl) {
                IDiagnosticRoutineControl routineControl = (IDiagnosticRoutineControl) diagServiceInstance;
                if (routineControl.getRoutine() == diagnosticRoutine) {
                    if (DiagnosticServiceSwMappingHelper.getSwcServiceDependencyForDiagnosticServiceSwMapping(servSwMapping) != null) {
                        this.isRoutineUsePortState = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tells whether any routine created so far has used a port; read it after configureDcmDsp.
     */
    public boolean isRoutineUsePortStateSet() {
        return this.isRoutineUsePortState;
    }

    /**
     * Parameters without a valid bit offset are ignored, so the result is empty when no parameter
     * has one.
     */
    private Optional<Long> getMaxBitOffSet(final Set<? extends IDiagnosticParameter> routines) {
        return routines.stream().filter(p -> p.isBitOffsetValid()).map(p -> p.getBitOffset())
            .max(Comparator.comparingLong(bo -> bo));
    }
}
