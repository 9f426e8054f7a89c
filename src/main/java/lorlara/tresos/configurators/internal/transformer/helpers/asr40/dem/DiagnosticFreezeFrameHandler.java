/*
 * Turns the trouble-code properties of a diagnostic extract into Dem configuration containers: one
 * DID class per data identifier used in freeze-frame content, one freeze-frame class per distinct
 * identifier set, and one record-number class per distinct set of freeze-frame record numbers.
 * doRun collects identifiers and data elements, creates the three container lists under
 * demGeneral, then builds data element classes, DID classes and finally freeze-frame classes,
 * because each later step looks up containers an earlier one stored in the shared maps. Trouble
 * codes that fail isValid are reported through addStatus and get no freeze-frame or record-number
 * class.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DemModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticParameterHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticfreezeframe.IDiagnosticFreezeFrame;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticDataIdentifierSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticDemProvidedDataMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DiagnosticFreezeFrameHandler extends AbstractDemHandler {

    private DCtxt                                                        demGeneral;
    private DCtxt                                                        freezFrameList;
    private DCtxt                                                        demFreezeFrameRecNumClassList;
    private DCtxt                                                        demDidClassList;
    private Set<IDiagnosticTroubleCodeProps>                             diagnosticTroubleCodeProps;
    /**
     * Keyed by the identifier set itself, so two freeze-frame contents listing equal identifiers
     * end up sharing one freeze-frame class.
     */
    private Map<Set<? extends IDiagnosticDataIdentifier>, DCtxt>         diagnosticDataIdentifiersSet              = new LinkedHashMap<Set<? extends IDiagnosticDataIdentifier>, DCtxt>();
    /**
     * Keyed by the set of record numbers of a trouble code, so trouble codes with equal record
     * numbers share one record-number class.
     */
    private Map<Set<Long>, DCtxt>                                        diagnosticRecordNumbersSet                = new LinkedHashMap<Set<Long>, DCtxt>();
    private Map<IDiagnosticDataIdentifier, DCtxt>                        didIdentifierToDidClass                   = new LinkedHashMap<IDiagnosticDataIdentifier, DCtxt>();
    /**
     * Holds every freeze-frame content handled, whether it got its own class or reuses one found
     * through diagnosticDataIdentifiersSet.
     */
    private Map<IDiagnosticDataIdentifierSet, DCtxt>                     didIdentifierSetToFFClass                 = new LinkedHashMap<IDiagnosticDataIdentifierSet, DCtxt>();
    /**
     * Holds every trouble code handled, whether it got its own record-number class or reuses one
     * found through diagnosticRecordNumbersSet.
     */
    private Map<IDiagnosticTroubleCodeProps, DCtxt>                      diagTroubleCodePrpsToFFRecNumClass        = new LinkedHashMap<IDiagnosticTroubleCodeProps, DCtxt>();
    /**
     * Filled by collectARElements; its insertion order fixes the order in which DID classes are
     * created.
     */
    private Set<IDiagnosticDataIdentifier>                               diagnosticDataIdentifiers                 = new LinkedHashSet<IDiagnosticDataIdentifier>();
    private INameMangler                                                 nameMangler;
    /**
     * Rewritten by each configureDemFFRecordNumber call and read right after it in
     * createFreezeFrameRecNumClass.
     */
    private Set<Long>                                                    recordNumbers;
    private static final String                                          DEM_DID_CLASS_PREFIX                      = "DemDidClass_";
    private static final String                                          DIAGNOSTIC_FREEZE_FRAME                   = "DiagnosticFreezeFrameClass_";
    private static final String                                          DIAGNOSTIC_FREEZE_FRAME_RECORD_NUMBER     = "DiagnosticFrezeFrameRecNumClass_";

    public DiagnosticFreezeFrameHandler(INameMangler nameMangler,
        APIOperationStatus status,
        Set<IDiagnosticTroubleCodeProps> diagnosticTroubleCodeProps,
        DCtxt demGeneral,
        DCtxt demDataElementClassList,
        Map<IDiagnosticDataElement, DCtxt> diagnosticDataElementToDataElementClassMap,
        Set<IDiagnosticDemProvidedDataMapping> diagnosticDemProvidedDataMapping) {
        super(nameMangler,status);
        this.diagnosticTroubleCodeProps = diagnosticTroubleCodeProps;
        this.demGeneral = demGeneral;
        // demDataElementClassList, diagnosticDataElementToDataElementClassMap and
        // diagnosticDemProvidedDataMapping are not declared in this class, so they are fields of
        // the superclass.
        this.demDataElementClassList = demDataElementClassList;
        this.nameMangler = nameMangler;
        this.diagnosticDataElementToDataElementClassMap = diagnosticDataElementToDataElementClassMap;
        this.diagnosticDemProvidedDataMapping = diagnosticDemProvidedDataMapping;
    }

    @Override
    public void doRun() {
        // Order matters: identifiers and data elements must be collected first, the container
        // lists must exist before anything is added to them, and DID classes must exist before
        // freeze-frame classes reference them through didIdentifierToDidClass.
        collectARElements();
        initContainers();
        createDataElementClasses();
        createDIDs();
        createFreezeFrames();
    }

    private void collectARElements() {
        for (IDiagnosticTroubleCodeProps props : diagnosticTroubleCodeProps) {
            // Uses the same content choice as createFreezeFrameClass, and runs for every trouble
            // code, including ones isValid later rejects, so their DIDs still get classes.
            Optional<IDiagnosticDataIdentifierSet> optDiagnosticDataIdentifierSet = getFreezeFrameContent(props);
            if (optDiagnosticDataIdentifierSet.isPresent()) {
                for (IDiagnosticDataIdentifier dataIdentifier : optDiagnosticDataIdentifierSet.get()
                    .getDataIdentifiers()) {                  
                    diagnosticDataIdentifiers.add(dataIdentifier);
                    // Only the data elements DiagnosticParameterHelper accepts as valid are
                    // collected.
                    diagnosticDataElements.addAll(DiagnosticParameterHelper.getValidDataElementsOfDiagnosticParameters(dataIdentifier.getDataElements()));
                }
            }
        }
    }

    private void initContainers() {
        demDidClassList = demGeneral.ctr.nsAddCtrLst("DemDidClass");
        freezFrameList = demGeneral.ctr.nsAddCtrLst("DemFreezeFrameClass");
        demFreezeFrameRecNumClassList = demGeneral.ctr.nsAddCtrLst("DemFreezeFrameRecNumClass");
    }

    public void createDIDs() {
        for (IDiagnosticDataIdentifier diagnosticDataIdentifier : diagnosticDataIdentifiers) {
            // diagnosticDataIdentifiers already holds each identifier once; this check keeps a
            // repeated call of this public method from adding a second container.
            if (!(didIdentifierToDidClass.keySet().contains(diagnosticDataIdentifier))) {
                DCtxt demDidClass = createDIDContainer(diagnosticDataIdentifier);
                configParamsForDemDidClass(diagnosticDataIdentifier, demDidClass);
            }
        }
    }

    private DCtxt createDIDContainer(IDiagnosticDataIdentifier diagnosticDataIdentifier) {
        DCtxt demDidClass;
        // The container name is the prefix followed by the mangled name of the identifier.
        demDidClass = demDidClassList.ctr.nsAddCtr("IDENTIFIABLE", DEM_DID_CLASS_PREFIX + nameMangler.getMangledName(diagnosticDataIdentifier));
        // Registered at once so configureParamsForDemFFClass can reference this class later.
        didIdentifierToDidClass.put(diagnosticDataIdentifier, demDidClass);
        return demDidClass;
    }

    private void configParamsForDemDidClass(IDiagnosticDataIdentifier diagnosticDataIdentifier, DCtxt demDidClass) {
        Optional<Long> optDidId = SystemModelAdaptor.getIdentifier(diagnosticDataIdentifier);
        // Without an identifier value the DemDidIdentifier parameter is left out, but the data
        // element references are still written.
        if (optDidId.isPresent()) {
            demDidClass.var.nsAddInt("INTEGER", "DemDidIdentifier", optDidId.get());
        }
        configureDemDidDataElementClassRef(diagnosticDataIdentifier, demDidClass);
    }

    private void configureDemDidDataElementClassRef(IDiagnosticDataIdentifier diagnosticDataIdentifier,
        DCtxt demDidClass) {
        DCtxt demDidDataElementClassRef = demDidClass.ctr.nsAddLst(null, "DemDidDataElementClassRef");
        for (IDiagnosticDataElement element : DiagnosticParameterHelper.getValidDataElementsOfDiagnosticParameters(diagnosticDataIdentifier.getDataElements())) {
            // Data elements with no class in the map are skipped, which can leave the reference
            // list empty.
            if (diagnosticDataElementToDataElementClassMap.containsKey(element)) {
                DCtxt demInternalDataElementClass = diagnosticDataElementToDataElementClassMap.get(element);
                demDidDataElementClassRef.ref.nsAddRef("REFERENCE", null, demInternalDataElementClass);
            }
        }
    }

    private void createFreezeFrames() {
        for (IDiagnosticTroubleCodeProps troubleCodeProps : diagnosticTroubleCodeProps) {
            // A rejected trouble code only produces status messages and gets neither class.
            if (!isValid(troubleCodeProps)) {
                continue;
            }
            createFreezeFrameClass(troubleCodeProps);
            createFreezeFrameRecNumClass(troubleCodeProps);
        }
    }

    private boolean isValid(IDiagnosticTroubleCodeProps troubleCodeProps) {
        boolean isValid = true;
        final String shortName = troubleCodeProps.getShortName();
        // A trouble code may not give both a valid maximum number of freeze-frame records and
        // explicit freeze frames; both checks always run so both problems can be reported for one
        // trouble code.
        if (troubleCodeProps.isMaxNumberFreezeFrameRecordsValid()
            && !SystemModelAdaptor.getFreezeFrames(troubleCodeProps).isEmpty()) {
            addStatus(DemModelTransformerOperationStatus.MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME(shortName));
            isValid = false;
        }
        // If either a maximum record count or freeze frames are given, the trouble code's own
        // freeze-frame content must be valid.
        if ((troubleCodeProps.isMaxNumberFreezeFrameRecordsValid()
            || !SystemModelAdaptor.getFreezeFrames(troubleCodeProps).isEmpty())
            && !troubleCodeProps.isFreezeFrameContentValid()) {
            addStatus(DemModelTransformerOperationStatus.FREEZE_FRAME_SHALL_EXISTS(shortName));
            isValid = false;
        }
        return isValid;
    }

    private void createFreezeFrameClass(IDiagnosticTroubleCodeProps troubleCodeProps) {
        Optional<IDiagnosticDataIdentifierSet> optDiagnosticDataIdentifierSet = getFreezeFrameContent(troubleCodeProps);
        if (optDiagnosticDataIdentifierSet.isPresent()) {
            IDiagnosticDataIdentifierSet diagnosticDataIdentifierSet = optDiagnosticDataIdentifierSet.get();
            // The first lookup skips a content object already handled; the second reuses the class
            // of an earlier content whose identifier set is equal, e.g. two trouble codes whose
            // separate contents both list DIDs A and B get one freeze-frame class.
            if (!(didIdentifierSetToFFClass.keySet().contains(diagnosticDataIdentifierSet))) {
                Set<? extends IDiagnosticDataIdentifier> dataIdentifiers = diagnosticDataIdentifierSet.getDataIdentifiers();
                if (!diagnosticDataIdentifiersSet.containsKey(dataIdentifiers)) {
                    DCtxt demFreezeFrameClass = createFreezeFrameContainer(diagnosticDataIdentifierSet);
                    configureParamsForDemFFClass(diagnosticDataIdentifierSet, demFreezeFrameClass);
                    diagnosticDataIdentifiersSet.put(dataIdentifiers, demFreezeFrameClass);
                }
                else {
                    DCtxt demFreezeFrameClass = diagnosticDataIdentifiersSet.get(dataIdentifiers);
                    didIdentifierSetToFFClass.put(diagnosticDataIdentifierSet, demFreezeFrameClass);
                }
            }
        }
    }

    private DCtxt createFreezeFrameContainer(IDiagnosticDataIdentifierSet diagnosticDataIdentifierSet) {
        DCtxt demFreezeFrameClass;
        // Java evaluates the argument before nsAddCtr runs, so the suffix is the size the list
        // reports before this container is added.
        demFreezeFrameClass = freezFrameList.ctr.nsAddCtr("IDENTIFIABLE", DIAGNOSTIC_FREEZE_FRAME + freezFrameList.getSize());
        didIdentifierSetToFFClass.put(diagnosticDataIdentifierSet, demFreezeFrameClass);
        return demFreezeFrameClass;
    }

    private void configureParamsForDemFFClass(IDiagnosticDataIdentifierSet diagnosticDataIdentifierSet,
        DCtxt demFreezeFrameClass) {
        DCtxt demDidClassRef = demFreezeFrameClass.ctr.nsAddLst(null, "DemDidClassRef");
        for (IDiagnosticDataIdentifier diagnosticDataIdentifier : diagnosticDataIdentifierSet.getDataIdentifiers()) {
            // Identifiers without a DID class yield no reference; the lookup relies on createDIDs
            // having run earlier in doRun.
            DCtxt demDidClass = didIdentifierToDidClass.get(diagnosticDataIdentifier);
            if (demDidClass != null) {
                demDidClassRef.ref.nsAddRef("REFERENCE", null, demDidClass);
            }
        }
    }

    private void createFreezeFrameRecNumClass(IDiagnosticTroubleCodeProps troubleCodeProps) {
        // Trouble codes with no freeze frames get no record-number class.
        if (SystemModelAdaptor.getFreezeFrames(troubleCodeProps).size() > 0
            && !(diagTroubleCodePrpsToFFRecNumClass.keySet().contains(troubleCodeProps))) {
            // Built only as a lookup key; frames without a record number are skipped, so frames
            // numbered 1 and 2 plus one unnumbered frame give the key {1, 2}.
            Set<Long> frFrameRecordNumbers = new LinkedHashSet<Long>();
            for (IDiagnosticFreezeFrame diagnosticFreezeFrame : SystemModelAdaptor.getFreezeFrames(troubleCodeProps)) {
                Optional<Long> optRecordNumber = SystemModelAdaptor.getRecordNumber(diagnosticFreezeFrame);
                if (optRecordNumber.isPresent()) {
                    frFrameRecordNumbers.add(optRecordNumber.get());
                }
            }
            if (!diagnosticRecordNumbersSet.containsKey(frFrameRecordNumbers)) {
                DCtxt demFreezeFrameRecNumClass = createFFRecNumClassContainer(troubleCodeProps);
                configureDemFFRecordNumber(troubleCodeProps, demFreezeFrameRecNumClass);
                // recordNumbers was just refilled by configureDemFFRecordNumber from the same
                // freeze frames, so this key must be read after that call.
                diagnosticRecordNumbersSet.put(recordNumbers, demFreezeFrameRecNumClass);
            }
            else {
                // Reuse the class already created for the same set of record numbers
                DCtxt demFreezeFrameRecNumClass = diagnosticRecordNumbersSet.get(frFrameRecordNumbers);
                diagTroubleCodePrpsToFFRecNumClass.put(troubleCodeProps, demFreezeFrameRecNumClass);

            }
        }
    }

    private DCtxt createFFRecNumClassContainer(IDiagnosticTroubleCodeProps troubleCodeProps) {
        // As for freeze-frame classes, the suffix is the size the list reports before this
        // container is added.
        DCtxt demFreezeFrameRecNumClass = demFreezeFrameRecNumClassList.ctr.nsAddCtr("IDENTIFIABLE", DIAGNOSTIC_FREEZE_FRAME_RECORD_NUMBER + demFreezeFrameRecNumClassList.getSize());
        diagTroubleCodePrpsToFFRecNumClass.put(troubleCodeProps, demFreezeFrameRecNumClass);
        return demFreezeFrameRecNumClass;
    }

    private void configureDemFFRecordNumber(IDiagnosticTroubleCodeProps troubleCodeProps,
        DCtxt demFreezeFrameRecNumClass) {
        DCtxt demFreezeFrameRecordNumber = demFreezeFrameRecNumClass.ctr.nsAddLst(null, "DemFreezeFrameRecordNumber");
        recordNumbers = new LinkedHashSet<Long>();
        for (IDiagnosticFreezeFrame diagnosticFreezeFrame : SystemModelAdaptor.getFreezeFrames(troubleCodeProps)) {
            Optional<Long> optRecordNumber = SystemModelAdaptor.getRecordNumber(diagnosticFreezeFrame);
            if (optRecordNumber.isPresent()) {
                // Each present record number becomes one unnamed integer entry, in freeze-frame
                // order.
                demFreezeFrameRecordNumber.var.nsAddInt("INTEGER", null, optRecordNumber.get());
                recordNumbers.add(optRecordNumber.get());
            }
        }
    }
    
  /**
   * Returns the field itself, not a copy.
   */
  public Map<IDiagnosticDataIdentifierSet, DCtxt> getDidIdentifierSetToFFClass() {
         return didIdentifierSetToFFClass;
    }
    
    public Map<IDiagnosticTroubleCodeProps, DCtxt> getDiagTroubleCodePrpsToFFRecNumClass() {
        return diagTroubleCodePrpsToFFRecNumClass;
    }

/**
 * Picks one freeze-frame content in fixed priority: LegislatedFreezeFrameContentUdsObd, then
 * LegislatedFreezeFrameContentWwhObd, then the trouble code's own content when valid; findFirst
 * returns the earliest added, so if only the WwhObd and own contents exist, the WwhObd set is
 * returned, and if none exists the Optional is empty.
 */
public static Optional<IDiagnosticDataIdentifierSet> getFreezeFrameContent(IDiagnosticTroubleCodeProps dtcProps) {
    List<IDiagnosticDataIdentifierSet> freezeFrameContents = new ArrayList<>();
    Optional<IDiagnosticDataIdentifierSet> ret;
        ret = (new ParameterRetrieverAR44<IDiagnosticDataIdentifierSet>()).getAttribute(dtcProps, "LegislatedFreezeFrameContentUdsObd");
        if (ret.isPresent())
        	freezeFrameContents.add(ret.get());
        ret = (new ParameterRetrieverAR44<IDiagnosticDataIdentifierSet>()).getAttribute(dtcProps, "LegislatedFreezeFrameContentWwhObd");
        if (ret.isPresent())
        	freezeFrameContents.add(ret.get());
        if (dtcProps.isFreezeFrameContentValid())
        	freezeFrameContents.add(dtcProps.getFreezeFrameContent());
        return freezeFrameContents.stream().findFirst();
    }    

}
