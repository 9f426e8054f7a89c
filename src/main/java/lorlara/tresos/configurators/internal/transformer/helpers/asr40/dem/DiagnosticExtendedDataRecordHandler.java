/*
 * Builds the Dem extended data record classes and extended data classes for a set of trouble code
 * properties. doRun first gathers the extended data records of those properties and the valid data
 * elements of their record elements. It then creates the two container lists under demGeneral, the
 * data element classes, one record class per record, and finally one data class per distinct
 * record set. Record classes reference data element classes through
 * diagnosticDataElementToDataElementClassMap, and data classes reference record classes through
 * extendedDataRecordsToDemExtDataRecordClass, so these steps must run in this order. The getter
 * exposes the resulting props-to-data-class map.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticParameterHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticextendeddatarecord.IDiagnosticExtendedDataRecord;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticDemProvidedDataMapping;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DiagnosticExtendedDataRecordHandler extends AbstractDemHandler
{

    private DCtxt demGeneral;
    private DCtxt demExtendedDataRecordClassList;
    private DCtxt demExtendedDataClassList;
    /**
     * Filled while record classes are created, then read by createExtendedDataRecReference to
     * build the data class references.
     */
    private Map<IDiagnosticExtendedDataRecord, DCtxt> extendedDataRecordsToDemExtDataRecordClass = new HashMap<>();
    /**
     * Several props may map to the same container when their extended data records are equal sets.
     */
    private Map<IDiagnosticTroubleCodeProps, DCtxt> diagnosticTroubleCodePropsToDemExtDataClass = new HashMap<>();
    private Set<IDiagnosticTroubleCodeProps> diagnosticTroubleCodeProps;
    /**
     * A linked set keeps each record once even when several props share it, in the order the props
     * list them.
     */
    private Set<IDiagnosticExtendedDataRecord> diagnosticExtendedDataRecords = new LinkedHashSet<>();


    public DiagnosticExtendedDataRecordHandler(final INameMangler nameMangler, final APIOperationStatus status,
        final Set<IDiagnosticTroubleCodeProps> diagnosticTroubleCodeProps, final DCtxt demGeneral,
        final DCtxt demDataElementClassList,
        final Map<IDiagnosticDataElement, DCtxt> diagnosticDataElementToDataElementClassMap,
        final Set<IDiagnosticDemProvidedDataMapping> diagnosticDemProvidedDataMapping)
    {
        super(nameMangler, status);
        this.diagnosticTroubleCodeProps = diagnosticTroubleCodeProps;
        this.demGeneral = demGeneral;
        this.demDataElementClassList = demDataElementClassList;
        this.diagnosticDataElementToDataElementClassMap = diagnosticDataElementToDataElementClassMap;
        this.diagnosticDemProvidedDataMapping = diagnosticDemProvidedDataMapping;
    }

    @Override
    public void doRun()
    {

        // Must come first, because it fills the record set and the data element set that the later
        // steps iterate.
        collectARElements();

        // The container lists must exist before any class is added to them.
        initContainers();

        createDataElementClasses();

        createAndConfigureDemExtendedDataRecordClass();

        createAndConfigureDemExtendedDataClass();

    }

    /**
     * Every record gets a record class container and a map entry. Its number, update mode and data
     * element references are written only when the record number is valid.
     */
    private void createAndConfigureDemExtendedDataRecordClass()
    {
        for (IDiagnosticExtendedDataRecord extendedDataRecord : diagnosticExtendedDataRecords)
        {

            if (!extendedDataRecordsToDemExtDataRecordClass.keySet().contains(extendedDataRecord))
            {
                DCtxt demExtendedDataRecordClass = this.demExtendedDataRecordClassList.ctr.nsAddCtr("IDENTIFIABLE",
                    getShortName(extendedDataRecord));
                extendedDataRecordsToDemExtDataRecordClass.put(extendedDataRecord, demExtendedDataRecordClass);
                if (extendedDataRecord.isRecordNumberValid())
                {
                    demExtendedDataRecordClass.var.nsAddInt("INTEGER", "DemExtendedDataRecordNumber",
                        extendedDataRecord.getRecordNumber());

                    if (extendedDataRecord.isUpdateValid())
                    {
                        demExtendedDataRecordClass.var.nsAddString("STRING", "DemExtendedDataRecordUpdate",
                            extendedDataRecord.getUpdate() ? "DEM_UPDATE_RECORD_YES" : "DEM_UPDATE_RECORD_NO");
                    }

                    DCtxt demDataElementClassRefList =
                        demExtendedDataRecordClass.ctr.nsAddLst(null, "DemDataElementClassRef");

                    for(IDiagnosticDataElement element:DiagnosticParameterHelper.getValidDataElementsOfDiagnosticParameters(
                        extendedDataRecord.getRecordElements()))
                    {
                        // Data elements without a class in the map are left out of the reference
                        // list without any notice.
                        if(this.diagnosticDataElementToDataElementClassMap.containsKey(element))
                        {
                            DCtxt demInternalDataElementClass =
                                this.diagnosticDataElementToDataElementClassMap.get(element);
                            demDataElementClassRefList.ref.nsAddRef("REFERENCE", null, demInternalDataElementClass);
                        }
                    }
                    
                }
            }
        }

    }

    /**
     * Props with no extended data records get no data class. Props whose record set equals that of
     * already mapped props share that container instead of getting a new one named ED_ plus their
     * own short name. For example, props A and B both with records R1 and R2, then C with R3, give
     * ED_A shared by A and B, and ED_C for C.
     */
    private void createAndConfigureDemExtendedDataClass()
    {
        for (IDiagnosticTroubleCodeProps dtcProps : diagnosticTroubleCodeProps)
        {
            Set<? extends IDiagnosticExtendedDataRecord> extendedDataRecorsSet =
                SystemModelAdaptor.getExtendedDataRecords(dtcProps);

            String prefix = "ED_";
            String name = prefix + getShortName(dtcProps);

            if(!extendedDataRecorsSet.isEmpty())
            {
            // The first props that has records always creates a new class; in an empty map the
            // comparison loop below would find nothing to match anyway.
            if (diagnosticTroubleCodePropsToDemExtDataClass.isEmpty())
            {
                DCtxt demExtendedDataClass = demExtendedDataClassList.ctr.nsAddCtr("IDENTIFIABLE", name);
                DCtxt demExtendedDataRecordClassRef =
                    demExtendedDataClass.ctr.nsAddLst(null, "DemExtendedDataRecordClassRef");
                      
                    diagnosticTroubleCodePropsToDemExtDataClass.put(dtcProps, demExtendedDataClass);
                    createExtendedDataRecReference(dtcProps, demExtendedDataRecordClassRef);
                    continue;
            }


                // Props already mapped are left unchanged.
                if (!diagnosticTroubleCodePropsToDemExtDataClass.keySet().contains(dtcProps))
                {
                    Set<Entry<IDiagnosticTroubleCodeProps, DCtxt>> entrySet =
                        diagnosticTroubleCodePropsToDemExtDataClass.entrySet();
                    DCtxt value = null;
                    for (Entry<IDiagnosticTroubleCodeProps, DCtxt> entry : entrySet)
                    {

                        IDiagnosticTroubleCodeProps key = entry.getKey();
                        Set<? extends IDiagnosticExtendedDataRecord> extendedDataRecords =
                            SystemModelAdaptor.getExtendedDataRecords(key);
                        // Set equality ignores record order; if several entries match, the last
                        // one found is used.
                        if (extendedDataRecorsSet.equals(extendedDataRecords))
                        {
                            value = entry.getValue();
                        }
                    }
                    if (value != null)
                    {
                        diagnosticTroubleCodePropsToDemExtDataClass.put(dtcProps, value);
                    }
                    else
                    {
                        DCtxt demExtendedDataClass = demExtendedDataClassList.ctr.nsAddCtr("IDENTIFIABLE", name);
                        DCtxt demExtendedDataRecordClassRef =
                            demExtendedDataClass.ctr.nsAddLst(null, "DemExtendedDataRecordClassRef");
                        diagnosticTroubleCodePropsToDemExtDataClass.put(dtcProps, demExtendedDataClass);
                        createExtendedDataRecReference(dtcProps, demExtendedDataRecordClassRef);
                    }
                }
            }
            
        }

    }

    /**
     * Adds one reference per record class of the given props, in the order of its records. Records
     * without a class are skipped, and the linked set keeps each class referenced only once.
     */
    private void createExtendedDataRecReference(IDiagnosticTroubleCodeProps dtcProps,
        DCtxt demExtendedDataRecordClassRef)
    {
        Set<DCtxt> el = new LinkedHashSet<>();
        for (IDiagnosticExtendedDataRecord diagnosticExtendedDataRecord : SystemModelAdaptor
            .getExtendedDataRecords(dtcProps))
        {
            if (this.extendedDataRecordsToDemExtDataRecordClass.get(diagnosticExtendedDataRecord) != null)
            {
                DCtxt demEDRClass = this.extendedDataRecordsToDemExtDataRecordClass.get(diagnosticExtendedDataRecord);
                if (demEDRClass != null)
                {
                    el.add(demEDRClass);
                }
            }
        }

        for (DCtxt demEDRClass : el)
        {
            demExtendedDataRecordClassRef.ref.nsAddRef("REFERENCE", null, demEDRClass);
        }
    }

    private void collectARElements()
    {
        for (IDiagnosticTroubleCodeProps diagnosticTroubleCodeProp : diagnosticTroubleCodeProps)
        {
            diagnosticExtendedDataRecords
                .addAll(SystemModelAdaptor.getExtendedDataRecords(diagnosticTroubleCodeProp));
        }

        // Only data elements that DiagnosticParameterHelper reports as valid are collected, which
        // matches the filter used when record classes add their references.
        for (IDiagnosticExtendedDataRecord diagnosticExtendedDataRecord : diagnosticExtendedDataRecords)
        {
            diagnosticDataElements.addAll(DiagnosticParameterHelper
                .getValidDataElementsOfDiagnosticParameters(diagnosticExtendedDataRecord.getRecordElements()));
        }

    }

    private void initContainers()
    {
        this.demExtendedDataRecordClassList = demGeneral.ctr.nsAddCtrLst("DemExtendedDataRecordClass");
        this.demExtendedDataClassList = demGeneral.ctr.nsAddCtrLst("DemExtendedDataClass");
    }


    /**
     * Returns the live map, which is empty until doRun has run; a shared data class appears under
     * several props keys.
     */
    public Map<IDiagnosticTroubleCodeProps, DCtxt> getDiagTroubleCodePrpsTodemExtendedDataClass()
    {
        return this.diagnosticTroubleCodePropsToDemExtDataClass;
    }

}
