/*
 * Finds which diagnostic service classes are used by service instances whose own access permission
 * has no security levels or no sessions, and lets later code ask about a given class. A static map
 * links each supported service-instance interface to a handler. The handler casts the instance,
 * reads its service class through the type-specific getter, and returns that class paired with the
 * class's access-permission validity. checkAccessPermissionsForServiceInstances walks the table's
 * instances, gets a handler through TypeMatcher, and records the class in one or both ordered
 * sets, but only when the validity equals ACCESSPERMISSIONSERVICEINSTANCE. The two query methods
 * only read those sets, so they answer false for every class until the scan has run.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.cleardiagnosticinfo.IDiagnosticClearDiagnosticInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.cleardiagnosticinfo.IDiagnosticClearDiagnosticInformationClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.DiagnosticAccessPermissionValidityEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol.IDiagnosticComControlClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSetting;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.controldtcsetting.IDiagnosticControlDTCSettingClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifierClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticWriteDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticWriteDataByIdentifierClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifierClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.ecureset.IDiagnosticEcuReset;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.ecureset.IDiagnosticEcuResetClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIoControlClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticDataTransfer;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticDataTransferClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticReadMemoryByAddress;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticReadMemoryByAddressClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestDownload;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestDownloadClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestUpload;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticRequestUploadClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticTransferExit;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticTransferExitClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticWriteMemoryByAddress;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticWriteMemoryByAddressClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicID;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid.IDiagnosticReadDataByPeriodicIDClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdtcinformation.IDiagnosticReadDTCInformation;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdtcinformation.IDiagnosticReadDTCInformationClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.routinecontrol.IDiagnosticRoutineControlClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccessClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControlClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x01_requestcurrentpowertraindiagnosticdata.IDiagnosticRequestCurrentPowertrainDataClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameData;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x02_requestpowertrainfreezeframedata.IDiagnosticRequestPowertrainFreezeFrameDataClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x03_0x07_requestemissionrelateddtc.IDiagnosticRequestEmissionRelatedDTC;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x03_0x07_requestemissionrelateddtc.IDiagnosticRequestEmissionRelatedDTCClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo.IDiagnosticClearResetEmissionRelatedInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo.IDiagnosticClearResetEmissionRelatedInfoClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x06_requestonboardmonitoringtestresults.IDiagnosticRequestOnBoardMonitoringTestResults;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x06_requestonboardmonitoringtestresults.IDiagnosticRequestOnBoardMonitoringTestResultsClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDevice;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticRequestControlOfOnBoardDeviceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfo;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x09_requestvehicleinformation.IDiagnosticRequestVehicleInfoClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x0a_requestemissionrelateddtcpermanentstatus.IDiagnosticRequestEmissionRelatedDTCPermanentStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x0a_requestemissionrelateddtcpermanentstatus.IDiagnosticRequestEmissionRelatedDTCPermanentStatusClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds state for one table. The table is fixed at construction, and the two sets grow only while
 * a scan runs. Nothing here clears them, so an object reflects every scan ever run on it.
 */
public class DcmCommonElementHelper {
  
  /**
   * Source of the service instances that are scanned. It is set once by the constructor and only
   * read after that.
   */
  private IDiagnosticServiceTable dst;
  
  /**
   * Service classes that at least one qualifying instance referenced while that instance's access
   * permission had an empty security-level set. LinkedHashSet ignores a second add of the same
   * class and keeps the order in which classes were first seen.
   */
  private Set<IDiagnosticServiceClass> serviceInstanceClassNoSecurityLevels = new LinkedHashSet<IDiagnosticServiceClass>();
  /**
   * Service classes that at least one qualifying instance referenced while its access permission
   * had an empty session set. It is filled independently of the security-level set, so a class can
   * be in either set, both or neither.
   */
  private Set<IDiagnosticServiceClass> serviceInstanceClassNoSessions = new LinkedHashSet<IDiagnosticServiceClass>();
  
  // ---------------------------------------------------------------------------------------------
  // Helping stuff
  // ---------------------------------------------------------------------------------------------

  /** map each diagnostic service instance to a function returning the service class and its access permission validity
   * 
   */
  private static final LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>> DIAGNOSTIC_SERVICE_HANDLER_MAP = setupDiagnosticServiceHandlerMap();

  /**
   * Builds the handler table once, at class initialisation, when the static field above is
   * assigned. Each key is a service-instance interface, and each value is one of the static
   * handlers below, which casts to exactly that interface. Pairing a key with a handler written
   * for another type would make apply throw ClassCastException during a scan. To support another
   * service kind, write a handler and add a put here. A kind with no usable entry gets a null
   * function and the scan skips it.
   */
  private static LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>> setupDiagnosticServiceHandlerMap() {
    
    // LinkedHashMap keeps the put order below, so any code that iterates this map sees the entries
    // in this order.
    LinkedHashMap<Class<? extends IDiagnosticServiceInstance>, Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>> map = new LinkedHashMap<>();
    
    // Every handler keeps one contract: it returns the instance's service class, or null, together
    // with that class's validity, or null when the class is null. The scan relies on this to skip
    // instances that have no class.
    map.put(IDiagnosticSessionControl.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getSessionControlClassAndAcPermissionValidity);
    map.put(IDiagnosticReadDTCInformation.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getReadDTCInformationClassAndAcPermissionValidity);
    map.put(IDiagnosticReadDataByPeriodicID.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getReadDataByPeriodicIDClassAndAcPermissionValidity);
    map.put(IDiagnosticEcuReset.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getEcuResetClassAndAcPermissionValidity);
    map.put(IDiagnosticSecurityAccess.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getSecurityAccessClassAndAcPermissionValidity);
    map.put(IDiagnosticReadDataByIdentifier.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getReadDataByIdentifierClassAndAcPermissionValidity);
    map.put(IDiagnosticDynamicallyDefineDataIdentifier.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getDynamicallyDefineDataIdentifierClassClassAndAcPermissionValidity);
    map.put(IDiagnosticWriteDataByIdentifier.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getWriteDataByIdentifierClassAndAcPermissionValidity);
    map.put(IDiagnosticRoutineControl.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRoutineControlClassAndAcPermissionValidity);
    map.put(IDiagnosticControlDTCSetting.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getDtcSettingClassAndAcPermissionValidity);
    map.put(IDiagnosticIOControl.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getIoControlClassAndAcPermissionValidity);
    map.put(IDiagnosticClearDiagnosticInformation.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getClearDiagnosticInformationClassAndAcPermissionValidity);
    map.put(IDiagnosticWriteMemoryByAddress.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getWriteMemoryByAddressClassAndAcPermissionValidity);
    map.put(IDiagnosticReadMemoryByAddress.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getReadMemoryByAddressClassAndAcPermissionValidity);
    map.put(IDiagnosticTransferExit.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getTransferExitClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestDownload.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestDownloadClassAndAcPermissionValidity);
    map.put(IDiagnosticDataTransfer.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getDataTransferClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestUpload.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestUploadClassAndAcPermissionValidity);
    map.put(IDiagnosticComControl.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getComControlClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestEmissionRelatedDTC.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestEmissionRelatedDtcClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestControlOfOnBoardDevice.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestControlOfOnBoardDeviceClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestCurrentPowertrainData.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestCurrentPowertrainDiagnosticDataClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestEmissionRelatedDTCPermanentStatus.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestEmissionRelatedDtcClassPermanentStatusAndAcPermissionValidity);
    map.put(IDiagnosticRequestPowertrainFreezeFrameData.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestPowertrainFreezeFrameDataClassAndAcPermissionValidity);
    map.put(IDiagnosticClearResetEmissionRelatedInfo.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getClearResetEmissionRelatedDiagnosticInfoClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestOnBoardMonitoringTestResults.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestOnBoardMonitoringTestResultsClassAndAcPermissionValidity);
    map.put(IDiagnosticRequestVehicleInfo.class, (Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>>) DcmCommonElementHelper::getRequestVehicleInformationClassAndAcPermissionValidity);
    
    return map;
  }

  /**
   * Casts to session control and reads getSessionControlClass. For example, a class whose validity
   * is ACCESSPERMISSIONSERVICEINSTANCE gives (class, ACCESSPERMISSIONSERVICEINSTANCE), and a
   * missing class gives (null, null), which the scan skips.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getSessionControlClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticSessionControlClass sessionControlClass = ((IDiagnosticSessionControl)dsi).getSessionControlClass();
    // Starts as null, so a missing class leads to a null validity instead of a
    // NullPointerException from calling the getter on null.
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (sessionControlClass != null) {
      accessPermissionValidity = sessionControlClass.getAccessPermissionValidity();
    }
    // The class is returned even when it is null. The caller looks only at the validity to decide
    // whether the class is used.
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(sessionControlClass, accessPermissionValidity);
  }

  /**
   * Reads the class through getReadDTCInformationClass after the cast. Its validity is taken only
   * when the class is present, so the result is either (class, validity) or (null, null).
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getReadDTCInformationClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticReadDTCInformationClass readDTCInformationClass = ((IDiagnosticReadDTCInformation)dsi).getReadDTCInformationClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (readDTCInformationClass != null) {
      accessPermissionValidity = readDTCInformationClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(readDTCInformationClass, accessPermissionValidity);
  }

  /**
   * Handler for periodic-identifier reads, which expose their class through getReadDataClass. A
   * missing class returns (null, null), and the scan then ignores the instance completely.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getReadDataByPeriodicIDClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticReadDataByPeriodicIDClass readDataClass = ((IDiagnosticReadDataByPeriodicID)dsi).getReadDataClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (readDataClass != null) {
      accessPermissionValidity = readDataClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(readDataClass, accessPermissionValidity);
  }

  /**
   * Security-access handler. It returns the class from getSecurityAccessClass with that class's
   * validity, or both values null when the instance has no class.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getSecurityAccessClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticSecurityAccessClass securityAccessClass = ((IDiagnosticSecurityAccess)dsi).getSecurityAccessClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (securityAccessClass != null) {
      accessPermissionValidity = securityAccessClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(securityAccessClass, accessPermissionValidity);
  }

  /**
   * Read-by-identifier instances give their class through getReadClass. The cast targets
   * IDiagnosticReadDataByIdentifier, so this handler must stay under that key and not under the
   * read-by-address key, whose interface has a getter with the same name.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getReadDataByIdentifierClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticReadDataByIdentifierClass readClass = ((IDiagnosticReadDataByIdentifier)dsi).getReadClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (readClass != null) {
      accessPermissionValidity = readClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(readClass, accessPermissionValidity);
  }

  /**
   * Reads getDynamicallyDefineDataIdentifierClass from the cast instance. As elsewhere, the
   * validity stays null unless a class exists, which makes the scan skip instances without one.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getDynamicallyDefineDataIdentifierClassClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticDynamicallyDefineDataIdentifierClass dynamicallyDefineDataIdentifierClass = ((IDiagnosticDynamicallyDefineDataIdentifier)dsi).getDynamicallyDefineDataIdentifierClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (dynamicallyDefineDataIdentifierClass != null) {
      accessPermissionValidity = dynamicallyDefineDataIdentifierClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(dynamicallyDefineDataIdentifierClass, accessPermissionValidity);
  }

  /**
   * Write-by-identifier handler, using getWriteClass on IDiagnosticWriteDataByIdentifier. The
   * write-by-address handler below calls a getter with the same name on a different interface, so
   * the two must not be swapped in the map.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getWriteDataByIdentifierClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticWriteDataByIdentifierClass writeClass = ((IDiagnosticWriteDataByIdentifier)dsi).getWriteClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (writeClass != null) {
      accessPermissionValidity = writeClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(writeClass, accessPermissionValidity);
  }

  /**
   * Routine-control handler. It returns the class from getRoutineControlClass with its validity,
   * or (null, null) when the instance has no class.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRoutineControlClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRoutineControlClass routineControlClass = ((IDiagnosticRoutineControl)dsi).getRoutineControlClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (routineControlClass != null) {
      accessPermissionValidity = routineControlClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(routineControlClass, accessPermissionValidity);
  }

  /**
   * Casts to IDiagnosticControlDTCSetting and reads getDtcSettingClass. The validity comes from
   * that class only when the class is present.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getDtcSettingClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticControlDTCSettingClass dtcSettingClass = ((IDiagnosticControlDTCSetting)dsi).getDtcSettingClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (dtcSettingClass != null) {
      accessPermissionValidity = dtcSettingClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(dtcSettingClass, accessPermissionValidity);
  }

  /**
   * IO-control handler. The instance is cast to IDiagnosticIOControl, and its class, typed
   * IDiagnosticIoControlClass, is returned with the class's validity or with null.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getIoControlClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticIoControlClass ioControlClass = ((IDiagnosticIOControl)dsi).getIoControlClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (ioControlClass != null) {
      accessPermissionValidity = ioControlClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(ioControlClass, accessPermissionValidity);
  }

  /**
   * Clear-diagnostic-information handler. It reads getClearDiagnosticInformationClass and pairs it
   * with its validity; without a class, both parts of the pair are null.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getClearDiagnosticInformationClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticClearDiagnosticInformationClass clearDiagnosticInformationClass = ((IDiagnosticClearDiagnosticInformation)dsi).getClearDiagnosticInformationClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (clearDiagnosticInformationClass != null) {
      accessPermissionValidity = clearDiagnosticInformationClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(clearDiagnosticInformationClass, accessPermissionValidity);
  }

  /**
   * Write-by-address handler, using getWriteClass on IDiagnosticWriteMemoryByAddress. It must stay
   * registered under that interface, because the cast would fail for write-by-identifier
   * instances.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getWriteMemoryByAddressClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticWriteMemoryByAddressClass writeClass = ((IDiagnosticWriteMemoryByAddress)dsi).getWriteClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (writeClass != null) {
      accessPermissionValidity = writeClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(writeClass, accessPermissionValidity);
  }

  /**
   * Read-by-address handler, using getReadClass on IDiagnosticReadMemoryByAddress. It is kept
   * apart from the read-by-identifier handler for the same cast reason.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getReadMemoryByAddressClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticReadMemoryByAddressClass readClass = ((IDiagnosticReadMemoryByAddress)dsi).getReadClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (readClass != null) {
      accessPermissionValidity = readClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(readClass, accessPermissionValidity);
  }

  /**
   * Transfer-exit handler. It returns getTransferExitClass with its validity, or (null, null) when
   * no class is set.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getTransferExitClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticTransferExitClass transferExitClass = ((IDiagnosticTransferExit)dsi).getTransferExitClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (transferExitClass != null) {
      accessPermissionValidity = transferExitClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(transferExitClass, accessPermissionValidity);
  }

  /**
   * Request-download handler. It pairs getRequestDownloadClass with its validity, and a null class
   * leaves the validity null so the scan skips the instance.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestDownloadClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestDownloadClass requestDownloadClass = ((IDiagnosticRequestDownload)dsi).getRequestDownloadClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestDownloadClass != null) {
      accessPermissionValidity = requestDownloadClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestDownloadClass, accessPermissionValidity);
  }

  /**
   * Data-transfer handler. It reads getDataTransferClass and takes the validity only from a
   * non-null class.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getDataTransferClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticDataTransferClass dataTransferClass = ((IDiagnosticDataTransfer)dsi).getDataTransferClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (dataTransferClass != null) {
      accessPermissionValidity = dataTransferClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(dataTransferClass, accessPermissionValidity);
  }

  /**
   * Request-upload handler. It returns getRequestUploadClass with its validity, or both null.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestUploadClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestUploadClass requestUploadClass = ((IDiagnosticRequestUpload)dsi).getRequestUploadClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestUploadClass != null) {
      accessPermissionValidity = requestUploadClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestUploadClass, accessPermissionValidity);
  }

  /**
   * Communication-control handler. It casts to IDiagnosticComControl and pairs getComControlClass
   * with that class's validity.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getComControlClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticComControlClass comControlClass = ((IDiagnosticComControl)dsi).getComControlClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (comControlClass != null) {
      accessPermissionValidity = comControlClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(comControlClass, accessPermissionValidity);
  }

  /**
   * Handler for IDiagnosticRequestEmissionRelatedDTC. It reads getRequestEmissionRelatedDtcClass,
   * with the same null rule as every other handler.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestEmissionRelatedDtcClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestEmissionRelatedDTCClass requestEmissionRelatedDtcClass = ((IDiagnosticRequestEmissionRelatedDTC)dsi).getRequestEmissionRelatedDtcClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestEmissionRelatedDtcClass != null) {
      accessPermissionValidity = requestEmissionRelatedDtcClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestEmissionRelatedDtcClass, accessPermissionValidity);
  }

  /**
   * Handler for control-of-on-board-device instances. It returns
   * getRequestControlOfOnBoardDeviceClass with its validity, or (null, null).
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestControlOfOnBoardDeviceClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestControlOfOnBoardDeviceClass requestControlOfOnBoardDeviceClass = ((IDiagnosticRequestControlOfOnBoardDevice)dsi).getRequestControlOfOnBoardDeviceClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestControlOfOnBoardDeviceClass != null) {
      accessPermissionValidity = requestControlOfOnBoardDeviceClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestControlOfOnBoardDeviceClass, accessPermissionValidity);
  }

  /**
   * Handler for current-powertrain-data instances. Its class comes from
   * getRequestCurrentPowertrainDiagnosticDataClass, and the validity is read only when that class
   * exists.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestCurrentPowertrainDiagnosticDataClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestCurrentPowertrainDataClass requestCurrentPowertrainDiagnosticDataClass = ((IDiagnosticRequestCurrentPowertrainData)dsi).getRequestCurrentPowertrainDiagnosticDataClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestCurrentPowertrainDiagnosticDataClass != null) {
      accessPermissionValidity = requestCurrentPowertrainDiagnosticDataClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestCurrentPowertrainDiagnosticDataClass, accessPermissionValidity);
  }

  /**
   * Handler for the permanent-status DTC request. Its class is returned by
   * getRequestEmissionRelatedDtcClassPermanentStatus, whose name lacks the usual Class suffix but
   * whose return type is the class interface.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestEmissionRelatedDtcClassPermanentStatusAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestEmissionRelatedDTCPermanentStatusClass requestEmissionRelatedDtcClassPermanentStatusClass = ((IDiagnosticRequestEmissionRelatedDTCPermanentStatus)dsi).getRequestEmissionRelatedDtcClassPermanentStatus();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestEmissionRelatedDtcClassPermanentStatusClass != null) {
      accessPermissionValidity = requestEmissionRelatedDtcClassPermanentStatusClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestEmissionRelatedDtcClassPermanentStatusClass, accessPermissionValidity);
  }

  /**
   * Handler for freeze-frame requests. getRequestPowertrainFreezeFrameData returns the service
   * class, typed IDiagnosticRequestPowertrainFreezeFrameDataClass, and that class's validity is
   * paired with it.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestPowertrainFreezeFrameDataClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestPowertrainFreezeFrameDataClass requestPowertrainFreezeFrameDataClass = ((IDiagnosticRequestPowertrainFreezeFrameData)dsi).getRequestPowertrainFreezeFrameData();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestPowertrainFreezeFrameDataClass != null) {
      accessPermissionValidity = requestPowertrainFreezeFrameDataClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestPowertrainFreezeFrameDataClass, accessPermissionValidity);
  }

  /**
   * Handler for clearing or resetting emission-related information. It reads
   * getClearResetEmissionRelatedDiagnosticInfoClass and follows the usual (class, validity) or
   * (null, null) result.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getClearResetEmissionRelatedDiagnosticInfoClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticClearResetEmissionRelatedInfoClass clearResetEmissionRelatedDiagnosticInfoClass = ((IDiagnosticClearResetEmissionRelatedInfo)dsi).getClearResetEmissionRelatedDiagnosticInfoClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (clearResetEmissionRelatedDiagnosticInfoClass != null) {
      accessPermissionValidity = clearResetEmissionRelatedDiagnosticInfoClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(clearResetEmissionRelatedDiagnosticInfoClass, accessPermissionValidity);
  }

  /**
   * Handler for on-board monitoring test results. It returns
   * getRequestOnBoardMonitoringTestResultsClass with its validity.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestOnBoardMonitoringTestResultsClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestOnBoardMonitoringTestResultsClass requestOnBoardMonitoringTestResultsClass = ((IDiagnosticRequestOnBoardMonitoringTestResults)dsi).getRequestOnBoardMonitoringTestResultsClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestOnBoardMonitoringTestResultsClass != null) {
      accessPermissionValidity = requestOnBoardMonitoringTestResultsClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestOnBoardMonitoringTestResultsClass, accessPermissionValidity);
  }

  /**
   * Handler for vehicle-information requests. It reads getRequestVehicleInformationClass after the
   * cast, and the validity stays null when no class is set.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getRequestVehicleInformationClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticRequestVehicleInfoClass requestVehicleInformationClass = ((IDiagnosticRequestVehicleInfo)dsi).getRequestVehicleInformationClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (requestVehicleInformationClass != null) {
      accessPermissionValidity = requestVehicleInformationClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(requestVehicleInformationClass, accessPermissionValidity);
  }

  /**
   * ECU-reset handler. It is registered fourth in the map even though it is defined last here;
   * only the put above decides whether and where it is used.
   */
  private static Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> getEcuResetClassAndAcPermissionValidity(IDiagnosticServiceInstance dsi) {
    IDiagnosticEcuResetClass ecuResetClass = ((IDiagnosticEcuReset)dsi).getEcuResetClass();
    DiagnosticAccessPermissionValidityEnum accessPermissionValidity = null;
    if (ecuResetClass != null) {
      accessPermissionValidity = ecuResetClass.getAccessPermissionValidity();
    }
    return new Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>(ecuResetClass, accessPermissionValidity);
  }
  
  /**
   * Only stores the table and does no scanning. Callers must run
   * checkAccessPermissionsForServiceInstances before the query methods give useful answers, and
   * the table is first used when that scan runs.
   */
  public DcmCommonElementHelper(IDiagnosticServiceTable dst) {
    this.dst = dst;
  }

  /**
   * Scans every instance of the table once and records service classes into the two sets. An
   * instance counts only when a handler matches it, its service class is set, that class's
   * validity equals ACCESSPERMISSIONSERVICEINSTANCE by string value, and the instance has an
   * access permission. Each empty set in that permission then adds the class to the matching set.
   * Running the scan again adds nothing new for unchanged data and never removes entries.
   */
  public void checkAccessPermissionsForServiceInstances() {
    // Instances are visited in the order the table returns them. That order changes only the
    // insertion order of the sets, not which classes end up in them.
    for (final IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances()) {
      // TypeMatcher picks the handler for this instance from the static map. A null result means
      // no entry applied, and the instance adds nothing.
      Function<IDiagnosticServiceInstance, Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum>> function = TypeMatcher.matchClass(DIAGNOSTIC_SERVICE_HANDLER_MAP, serviceInstance);
      if (function != null) {
        // The handler casts the instance to its registered interface and returns a pair: first the
        // service class, last the validity.
        Pair<IDiagnosticServiceClass, DiagnosticAccessPermissionValidityEnum> apply = function.apply(serviceInstance);
        
        IDiagnosticServiceClass serviceClass = apply.getFirst();
        DiagnosticAccessPermissionValidityEnum accessPermisssionValidity = apply.getLast();
        
        // A null validity skips the instance, and every handler returns one when the service class
        // is missing. So whenever the code below runs, serviceClass is non-null, and no null ever
        // enters either set.
        if (accessPermisssionValidity != null) {
          // Compares the two values by their string form, not by enum identity. Any other validity
          // value leaves the instance out, whatever its permission holds.
          if (DiagnosticAccessPermissionValidityEnum.ACCESSPERMISSIONSERVICEINSTANCE.getStringValue().equals(accessPermisssionValidity.getStringValue())) {
            // The permission is read from the instance itself, not from its service class. The
            // class only supplies the key that is recorded.
            IDiagnosticAccessPermission accessPermission = serviceInstance.getAccessPermission();
            // An instance with no access permission adds nothing, even when its class qualifies.
            // Only an existing permission with empty sets counts.
            if (accessPermission != null) {
              Set<? extends IDiagnosticSecurityLevel> securityLevels = accessPermission.getSecurityLevels();
              Set<? extends IDiagnosticSession> diagnosticSessions = accessPermission.getDiagnosticSessions();
              // The two checks are independent. Example: class C is shared by instance A (levels
              // {L1}, sessions {}) and instance B (levels {}, sessions {S1}). A puts C into the
              // no-sessions set and B puts it into the no-security-levels set, so both queries
              // return true for C.
              if (securityLevels.isEmpty()) {
                serviceInstanceClassNoSecurityLevels.add(serviceClass);
              }
              // An instance whose permission has sessions adds nothing here, and it does not
              // remove a class that another instance already added.
              if (diagnosticSessions.isEmpty()) {
                serviceInstanceClassNoSessions.add(serviceClass);
              }
            }
          }
        }
      }
    }
  }

  /**
   * True when any scan so far found at least one qualifying instance of this class with an empty
   * session set. It returns false before the first scan, for null, and for classes whose instances
   * were all skipped.
   */
  public boolean serviceInstanceHasNoSessionReferences(IDiagnosticServiceClass serviceClass) {
    return serviceInstanceClassNoSessions.contains(serviceClass);
  }

  /**
   * True when any scan so far found at least one qualifying instance of this class whose access
   * permission had no security levels. In the example above, class C gives true here because of
   * instance B alone.
   */
  public boolean serviceInstanceHasNoSecurityLevels(IDiagnosticServiceClass serviceClass) {
    return serviceInstanceClassNoSecurityLevels.contains(serviceClass);
  }

}
