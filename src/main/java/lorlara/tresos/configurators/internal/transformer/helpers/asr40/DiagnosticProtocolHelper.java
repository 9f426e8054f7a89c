/*
 * Decides, for the ECU given at construction, which diagnostic service tables belong to it and
 * which protocol kinds (OBD or UDS) need Dem support for a table.
 * getDemClientTypesOfDiagnosticServiceTable first asks isDemNeededForDiagnosticServiceTable
 * whether any service instance in the table matches the Dem class set. If one does, it gathers
 * every diagnostic protocol in the model whose service table is that exact object and classifies
 * each through getProtocolTypeOfDiagnosticServiceTable. Classification prefers the protocol's kind
 * string and falls back to scanning the table for OBD service instances. The two static class sets
 * are filled once at class initialization and only read afterwards.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.cleardiagnosticinfo.IDiagnosticClearDiagnosticInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSetting;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdtcinformation.IDiagnosticReadDTCInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x03_0x07_requestemissionrelateddtc.IDiagnosticRequestEmissionRelatedDTC;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo.IDiagnosticClearResetEmissionRelatedInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x06_requestonboardmonitoringtestresults.IDiagnosticRequestOnBoardMonitoringTestResults;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDevice;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticProtocol;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DiagnosticProtocolHelper {

    public enum ProtocolType {
        DCM_OBD,
        DCM_UDS;

        /**
         * asString strips this prefix from the constant name, so DCM_OBD yields "OBD" and DCM_UDS
         * yields "UDS".
         */
        private static final String PREFIX = "DCM_";

        public String asString() {
            return name().substring(PREFIX.length());
        }
    }

    /**
     * Service instance kinds whose presence makes a table need Dem. It holds three DTC-related UDS
     * services and every OBD service except IDiagnosticRequestControlOfOnBoardDevice, which only
     * the OBD set further down contains.
     */
    private static final Set<Class<? extends IDiagnosticServiceInstance>> SERVICE_INSTANCES_SUPPORTED_BY_DEM = getDemSupportedDiagnosticServiceInstance();

    private static Set<Class<? extends IDiagnosticServiceInstance>> getDemSupportedDiagnosticServiceInstance() {
        Set<Class<? extends IDiagnosticServiceInstance>> ret = new HashSet<>();
        ret.add(IDiagnosticControlDTCSetting.class);
        ret.add(IDiagnosticClearDiagnosticInformation.class);
        ret.add(IDiagnosticReadDTCInformation.class);
        ret.add(IDiagnosticRequestCurrentPowertrainData.class);
        ret.add(IDiagnosticRequestPowertrainFreezeFrameData.class);
        ret.add(IDiagnosticRequestEmissionRelatedDTC.class);
        ret.add(IDiagnosticClearResetEmissionRelatedInfo.class);
        ret.add(IDiagnosticRequestOnBoardMonitoringTestResults.class);
        ret.add(IDiagnosticRequestVehicleInfo.class);
        return ret;
    }

    /**
     * Root of the system model searched by getDiagnosticServiceTables.
     */
    private final ISystem sysCfg;
    /**
     * Compared by reference against each table's ECU instance, so only the very same model object
     * selects a table.
     */
    private final IEcuInstance ecu;

    public DiagnosticProtocolHelper(final ISystem sysCfg, final IEcuInstance ecu) {
        this.ecu = ecu;
        this.sysCfg = sysCfg;
    }

    /**
     * Stops at the first service instance that TypeMatcher.containsClass finds in the Dem set. A
     * table with no service instances yields false, so its Dem client set stays empty.
     */
    private boolean isDemNeededForDiagnosticServiceTable(final IDiagnosticServiceTable dst) {
        for (final IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {
            if (TypeMatcher.containsClass(SERVICE_INSTANCES_SUPPORTED_BY_DEM, serviceInstance)) {
                return true;
            }
        }
        return false;
    }

    public Set<IDiagnosticServiceTable> getDiagnosticServiceTables() {
        // The set keeps the order in which SystemModelAdaptor returns the tables and drops
        // duplicates.
        final Set<IDiagnosticServiceTable> diagServiceTablesEcu = new LinkedHashSet<>();

        for (final IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg), IDiagnosticServiceTable.class)) {
            // we don't do clone check here
            final IDiagnosticServiceTable dst = (IDiagnosticServiceTable) ent;
            // Reference equality: if ecu was null, the tables whose ECU instance is null are the
            // ones returned.
            if (dst.getEcuInstance() == ecu) {
                diagServiceTablesEcu.add(dst);
            }
        }
        return diagServiceTablesEcu;
    }

    @SuppressWarnings("deprecation")
    private static Set<IDiagnosticProtocol> getDiagnosticProtocols(final IEntity sysCfg) {
        final Set<IDiagnosticProtocol> diagProtocol = new LinkedHashSet<>();

        for (final IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg), IDiagnosticProtocol.class)) {
            // we don't do clone check here
            final IDiagnosticProtocol dp = (IDiagnosticProtocol) ent;
            diagProtocol.add(dp);
        }

        return diagProtocol;
    }

    @SuppressWarnings("deprecation")
    public static List<IDiagnosticProtocol> getProtocolsOfDiagnosticServiceTable(final IDiagnosticServiceTable dst) {
        final Set<IDiagnosticProtocol> allDiagnosticProtocols = getDiagnosticProtocols(dst);
        // Keeps a protocol only when its optional service table is present and is the same object
        // as dst. The result keeps the set's order and is empty when no protocol points at the
        // table.
        return allDiagnosticProtocols.stream().filter(dp -> SystemModelAdaptor.getServiceTable(dp).isPresent() && SystemModelAdaptor.getServiceTable(dp).get() == dst).collect(Collectors.toList());
    }

    public ProtocolType getProtocolTypeOfDiagnosticServiceTable(final IDiagnosticServiceTable dst, final IDiagnosticProtocol dp) {

        if (dp != null && dp.isProtocolKindValid()) {
            // Matching is case-insensitive and OBD is tested before UDS, so a kind such as
            // "uds_obd" gives DCM_OBD. A null protocol, an invalid kind, or a kind containing
            // neither word falls through to the scan below.
            if (dp.getProtocolKind().toUpperCase().contains("OBD")) {
                return ProtocolType.DCM_OBD;
            }

            if (dp.getProtocolKind().toUpperCase().contains("UDS")) {
                return ProtocolType.DCM_UDS;
            }
        }

        // Note: ambiguity in ASR: in IDiagnosticProtocol there is no way to determine if this is an UDS or OBD diagnostic service table => if one of
        // special obd service instances are present in service table, it is marked as OBD, otherwise UDS
        for (final IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {
            if (TypeMatcher.containsClass(SERVICE_INSTANCES_SUPPORTED_BY_OBD, serviceInstance)) {
                return ProtocolType.DCM_OBD;
            }
        }
        // Reached when no instance is in the OBD set, including for a table without instances.
        return ProtocolType.DCM_UDS;
    }

    public Set<ProtocolType> getDemClientTypesOfDiagnosticServiceTable(final IDiagnosticServiceTable dst) {
        // A hash set, so several protocols of the same kind add one entry. The result has at most
        // two elements, in no fixed order.
        Set<ProtocolType> ret = new HashSet<>();
        if (isDemNeededForDiagnosticServiceTable(dst)) {
            List<IDiagnosticProtocol> protocolsOfDiagnosticServiceTable = getProtocolsOfDiagnosticServiceTable(dst);

            for (IDiagnosticProtocol dp : protocolsOfDiagnosticServiceTable) {
                ret.add(getProtocolTypeOfDiagnosticServiceTable(dst, dp));
            }
        }

        return ret;
    }

    /**
     * Service instance kinds that mark a table as OBD in the fallback of
     * getProtocolTypeOfDiagnosticServiceTable. It is initialized during class initialization like
     * the Dem set, so it is ready before any method runs.
     */
    private static final Set<Class<?>> SERVICE_INSTANCES_SUPPORTED_BY_OBD = getOBDSupportedDiagnosticServiceInstance();

    private static Set<Class<?>> getOBDSupportedDiagnosticServiceInstance() {
        Set<Class<?>> ret = new HashSet<>();
        ret.add(IDiagnosticRequestCurrentPowertrainData.class);
        ret.add(IDiagnosticRequestPowertrainFreezeFrameData.class);
        ret.add(IDiagnosticRequestEmissionRelatedDTC.class);
        ret.add(IDiagnosticClearResetEmissionRelatedInfo.class);
        ret.add(IDiagnosticRequestOnBoardMonitoringTestResults.class);
        ret.add(IDiagnosticRequestControlOfOnBoardDevice.class);
        ret.add(IDiagnosticRequestVehicleInfo.class);
        return ret;
    }
}
