/*
 * Creates and reuses DcmDspDidInfo containers in a configuration tree for diagnostic services that
 * address a data identifier, and fills in their read, write and control access parts. The
 * constructor indexes the services of the given service tables by data identifier, in separate
 * maps for dynamically defined, IO control, write and read services.
 * getOrCreateDynamicDcmDspDIDInfo is called for a service before configureAccess receives the
 * returned container. It keeps one container per data identifier and lets a new identifier share
 * an earlier service's container when all compatibility checks pass; otherwise it appends a new
 * numbered container to the given list. The two insertion-ordered maps hold this state across
 * calls, so results depend on call order.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.AbstractCommonElementHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticAbstractDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticAccessPermission;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticReadDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.IDiagnosticWriteDataByIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.iocontrol.IDiagnosticIOControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds mutable state filled by successive calls, so one instance is meant to serve one pass over
 * a set of services; nothing here synchronizes access.
 */
public final class DiagnosticDIDInfoConfigurationHandler {
  /**
   * Maps each service that received a container to that container, in insertion order; its keys
   * are the candidates searched when a new data identifier looks for a container it can share.
   */
  private Map<IDiagnosticServiceInstance, DCtxt> serviceInstancesMap =
      new LinkedHashMap<IDiagnosticServiceInstance, DCtxt>();

  /**
   * Caches the container chosen for each data identifier, so every later service with the same
   * identifier gets the same container without another search.
   */
  private Map<IDiagnosticAbstractDataIdentifier, DCtxt> dataIdentifierToDidInfoMap =
      new LinkedHashMap<IDiagnosticAbstractDataIdentifier, DCtxt>();

  /**
   * Built once in the constructor: data identifier to the distinct dynamically-define services
   * that reference it, with services lacking an identifier left out.
   */
  private final Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> dataIdentifierToDynamicallyDefineServicesMap;

  /**
   * Same shape as the map above, for IO control services.
   */
  private final Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> dataIdentifierToDiagnosticIOControlServicesMap;

  /**
   * Same shape, for write-by-identifier services.
   */
  private final Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> dataIdentifierToWriteDataByIdentifierServicesMap;

  /**
   * Same shape, for read-by-identifier services.
   */
  private final Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> dataIdentifierToReadDataByIdentifierServicesMap;

  /**
   * Constructor.
   * 
   * @param dsts service tables
   */
  public DiagnosticDIDInfoConfigurationHandler(final Set<IDiagnosticServiceTable> dsts) {
    // prepare services from service tables
    Map<Class<? extends IDiagnosticServiceInstance>, List<IDiagnosticServiceInstance>> servicesByClass =
        dsts.stream().flatMap(dst -> dst.getServiceInstances().stream())
            .collect(OrderedGrouper.<IDiagnosticServiceInstance, Class<? extends IDiagnosticServiceInstance>> groupingBy(
                diagService -> diagService.getClass()));

    // analyze services which use dynamic define DIDs
    dataIdentifierToDynamicallyDefineServicesMap =
        getDidToServiceMap(
            getServicesOfInterface(servicesByClass, IDiagnosticDynamicallyDefineDataIdentifier.class),
            service -> ((IDiagnosticDynamicallyDefineDataIdentifier) service).getDataIdentifier());

    // analyze services which use diagnostic IOController functionality
    dataIdentifierToDiagnosticIOControlServicesMap =
        getDidToServiceMap(getServicesOfInterface(servicesByClass, IDiagnosticIOControl.class),
            service -> ((IDiagnosticIOControl) service).getDataIdentifier());

    // analyze write service
    dataIdentifierToWriteDataByIdentifierServicesMap =
        getDidToServiceMap(
            getServicesOfInterface(servicesByClass, IDiagnosticWriteDataByIdentifier.class),
            service -> ((IDiagnosticWriteDataByIdentifier) service).getDataIdentifier());

    // analyze read service
    dataIdentifierToReadDataByIdentifierServicesMap =
        getDidToServiceMap(
            getServicesOfInterface(servicesByClass, IDiagnosticReadDataByIdentifier.class),
            service -> ((IDiagnosticReadDataByIdentifier) service).getDataIdentifier());

  }

  /**
   * @param serviceInstance The current diagnostic service instances
   * @param didInfoList List of container
   * @return The matching DcmDspDidInfo container or if no container exits, then a new container is
   *         returned
   */
  public DCtxt getOrCreateDynamicDcmDspDIDInfo(IDiagnosticServiceInstance serviceInstance,
      DCtxt didInfoList) {
    // initialize DcmDspDidInfo reference to null
    DCtxt dcmDspDidInfoRef = null;

    // get Data identifier of the current service instance
    IDiagnosticAbstractDataIdentifier dataIdentifier =
        getDataIdentifierFromServiceInstance(serviceInstance);

    // no need to generate DcmDspDidInfo, if no data identifier configured
    if (dataIdentifier != null) {
      // get DcmDspDidInfo Ctr from dataIdentifierToDidInfoMap
      dcmDspDidInfoRef = dataIdentifierToDidInfoMap.get(dataIdentifier);

      // if no DcmDspDIDInfo Ctr is existing for Data Identifier
      if (dcmDspDidInfoRef == null) {
        // Find the DIDInfo container in service instances map
        dcmDspDidInfoRef =
            findDIDInfoContainerForServiceAndDataIdentifier(serviceInstance, dataIdentifier);
        // Both entries are stored even when the search found nothing (null); in that case the
        // block below overwrites them with the new container. On a cache hit this block is
        // skipped, so the service itself is not added as a sharing candidate.
        serviceInstancesMap.put(serviceInstance, dcmDspDidInfoRef);
        dataIdentifierToDidInfoMap.put(dataIdentifier, dcmDspDidInfoRef);
      }

      // if no match for DcmDspDIDInfo Ctr found
      if (dcmDspDidInfoRef == null) {
        // generate new DcmDspDidInfo Ctr
        String didInfoName =
            "DcmDspDidInfo_"
                + didInfoList.getChildren().size();
        // The name uses the current child count of the list, e.g. a list with 3 children yields
        // "DcmDspDidInfo_3".
        dcmDspDidInfoRef =
            createDidInfo(didInfoName, isDIDOfServiceDynamicallyDefined(serviceInstance),
                didInfoList);

        // add generated DcmDspDidInfo Ctr in to the instance map
        serviceInstancesMap.put(serviceInstance, dcmDspDidInfoRef);
        dataIdentifierToDidInfoMap.put(dataIdentifier, dcmDspDidInfoRef);

      }
    }
    // Null only when the service type carries no data identifier or the identifier is null.
    return dcmDspDidInfoRef;
  }

  private boolean isDIDOfServiceDynamicallyDefined(final IDiagnosticServiceInstance serviceInstance) {
    // The only test for a dynamically defined identifier: the service's own type, not any property
    // of the identifier.
    return (serviceInstance instanceof IDiagnosticDynamicallyDefineDataIdentifier);
  }

  private long getMaxSourceElementsOfDynamicDID(
      final IDiagnosticDynamicallyDefineDataIdentifier dynDefineDataIdentifier) {
    // An invalid maximum counts as 0, the same value used for non-dynamic services.
    return dynDefineDataIdentifier.isMaxSourceElementValid() ? dynDefineDataIdentifier
        .getMaxSourceElement() : 0;
  }

  /**
   * Returns the container of the first previously mapped service that is fully compatible with the
   * given service and identifier, or null if none is.
   */
  private DCtxt findDIDInfoContainerForServiceAndDataIdentifier(
      IDiagnosticServiceInstance serviceInstance,
      IDiagnosticAbstractDataIdentifier dataIdentifier) {
    DCtxt ret = null;

    // A service without an access permission never shares a container; the method returns null and
    // a new container is created.
    IDiagnosticAccessPermission accessPermissionOfCurrentService =
        serviceInstance.getAccessPermission();

    if (accessPermissionOfCurrentService != null) {
      // For example, a dynamic service with a valid maximum of 4 can only match mapped dynamic
      // services whose maximum is also 4.
      long dcmDspDDDIDMaxElementsOfCurrentService =
          isDIDOfServiceDynamicallyDefined(serviceInstance) ? getMaxSourceElementsOfDynamicDID((IDiagnosticDynamicallyDefineDataIdentifier) serviceInstance)
              : 0;

      // Keys come in insertion order, so the earliest registered compatible service decides the
      // shared container.
      for (IDiagnosticServiceInstance mappedServiceInstance : serviceInstancesMap.keySet()) {
        boolean mappedDcmDspDdDidInd =
            isDIDOfServiceDynamicallyDefined(mappedServiceInstance);
        long dcmDspDDDIDMaxElementsOfMappedService =
            mappedDcmDspDdDidInd ? getMaxSourceElementsOfDynamicDID((IDiagnosticDynamicallyDefineDataIdentifier) mappedServiceInstance)
                : 0;

        IDiagnosticAccessPermission accessPermissionOfMappedService =
            mappedServiceInstance.getAccessPermission();
        // Mapped services whose type has no identifier are skipped by the first condition below.
        IDiagnosticAbstractDataIdentifier dataIdentifierOfMappedService =
            getDataIdentifierFromServiceInstance(mappedServiceInstance);

        DCtxt didInfoCtrOfMappedServiceInstance =
            serviceInstancesMap.get(mappedServiceInstance);

        // Access permissions are compared by reference, not equals; all six conditions must hold
        // for sharing.
        if (dataIdentifierOfMappedService != null
            && accessPermissionOfCurrentService == accessPermissionOfMappedService
            && mappedDcmDspDdDidInd == isDIDOfServiceDynamicallyDefined(serviceInstance)
            && dcmDspDDDIDMaxElementsOfCurrentService == dcmDspDDDIDMaxElementsOfMappedService
            && areServiceAccessPermissionsOnDIDsMatching(dataIdentifier, dataIdentifierOfMappedService)
            && areDiagnosticIOControlAccessesEquivalent(serviceInstance, didInfoCtrOfMappedServiceInstance)) {
          ret = didInfoCtrOfMappedServiceInstance;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * True unless the service is an IO control and the candidate container already has
   * DcmDspDidAccess/DcmDspDidControl; only then are the three control flags compared.
   */
  private boolean areDiagnosticIOControlAccessesEquivalent(
      final IDiagnosticServiceInstance serviceInstance, final DCtxt dCtxt) {
    boolean ret = true;

    if (serviceInstance instanceof IDiagnosticIOControl) {
      IDiagnosticIOControl diagIOControl = (IDiagnosticIOControl) serviceInstance;

      DCtxt didAccess =
          AbstractCommonElementHandler.getChildByShortName(dCtxt, "DcmDspDidAccess");

      if (didAccess != null) {
        DCtxt didControl =
            AbstractCommonElementHandler.getChildByShortName(didAccess, "DcmDspDidControl");

        if (didControl != null) {

          ParameterRetrieverAR44<Boolean> bpr = new ParameterRetrieverAR44<Boolean>();
          // Each retrieved attribute is compared via equals with the Optional read from the
          // container, which is empty when that parameter was never added. For example, a flag the
          // container lacks gives Optional.empty() on that side.
          ret =
              bpr.getAttribute(diagIOControl, "FreezeCurrentState").equals(
                  getBooleanParamValueFromContainer(didControl, "DcmDspDidFreezeCurrentState"))
                  && bpr.getAttribute(diagIOControl, "ResetToDefault").equals(
                      getBooleanParamValueFromContainer(didControl, "DcmDspDidResetToDefault"))
                  && bpr.getAttribute(diagIOControl, "ShortTermAdjustment").equals(
                      getBooleanParamValueFromContainer(didControl, "DcmDspDidShortTermAdjustment"));
        }
      }
    }
    return ret;
  }

  /**
   * Identifiers match only if they agree for every one of the four service kinds; evaluation stops
   * at the first kind that disagrees.
   */
  private boolean areServiceAccessPermissionsOnDIDsMatching(
      IDiagnosticAbstractDataIdentifier firstDataIdentifier,
      IDiagnosticAbstractDataIdentifier secondDataIdentifier) {
    return areServiceAccessPermissionsOnDIDsMatching(firstDataIdentifier,
        secondDataIdentifier, this.dataIdentifierToDynamicallyDefineServicesMap)
        && areServiceAccessPermissionsOnDIDsMatching(firstDataIdentifier,
            secondDataIdentifier, this.dataIdentifierToDiagnosticIOControlServicesMap)
        && areServiceAccessPermissionsOnDIDsMatching(firstDataIdentifier,
            secondDataIdentifier, this.dataIdentifierToWriteDataByIdentifierServicesMap)
        && areServiceAccessPermissionsOnDIDsMatching(firstDataIdentifier,
            secondDataIdentifier, this.dataIdentifierToReadDataByIdentifierServicesMap);
  }

  /**
   * For one service kind, both identifiers must be referenced by services of that kind or neither
   * may be. If neither is referenced the result is true; if only one is, false; if both are, their
   * services' permissions decide.
   */
  private static boolean areServiceAccessPermissionsOnDIDsMatching(
      IDiagnosticAbstractDataIdentifier firstDataIdentifier,
      IDiagnosticAbstractDataIdentifier secondDataIdentifier,
      Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> didToAccessingServicesMap) {
    boolean serviceAccessesOnFirstDIDExist =
        didToAccessingServicesMap.containsKey(firstDataIdentifier);
    boolean serviceAccessesOnSecondDIDExist =
        didToAccessingServicesMap.containsKey(secondDataIdentifier);
    boolean serviceAccessesAreMatching =
        serviceAccessesOnFirstDIDExist == serviceAccessesOnSecondDIDExist;

    // The second flag is enough here because the first check already made the two flags equal.
    if (serviceAccessesAreMatching && serviceAccessesOnFirstDIDExist) {

      List<IDiagnosticServiceInstance> accessingServicesOnFirstDID =
          didToAccessingServicesMap.get(firstDataIdentifier);
      List<IDiagnosticServiceInstance> accessingServicesOnSecondDID =
          didToAccessingServicesMap.get(secondDataIdentifier);

      serviceAccessesAreMatching =
          compareAccessPermissionsOfServices(accessingServicesOnFirstDID,
              accessingServicesOnSecondDID);
    }

    return serviceAccessesAreMatching;
  }

  /**
   * Presence is checked by child name first, so a missing parameter yields an empty Optional
   * instead of calling getBool for it.
   */
  private Optional<Boolean> getBooleanParamValueFromContainer(DCtxt container, String parameterName) {
    Optional<Boolean> ret = Optional.empty();
    if (container.ctr.getChildNames().contains(parameterName)) {
      ret = Optional.of(container.var.getBool(parameterName));
    }
    return ret;
  }

  /**
   * The instanceof order matters: a service that is both dynamically defining and another kind
   * takes its identifier from the dynamic-define getter. Any other service type yields null.
   */
  private IDiagnosticAbstractDataIdentifier getDataIdentifierFromServiceInstance(
      IDiagnosticServiceInstance serviceInstance) {
    IDiagnosticAbstractDataIdentifier dataIdentifier = null;

    if (serviceInstance instanceof IDiagnosticDynamicallyDefineDataIdentifier) {
      dataIdentifier =
          ((IDiagnosticDynamicallyDefineDataIdentifier) serviceInstance).getDataIdentifier();
    } else if (serviceInstance instanceof IDiagnosticIOControl) {
      dataIdentifier = ((IDiagnosticIOControl) serviceInstance).getDataIdentifier();
    } else if (serviceInstance instanceof IDiagnosticDataByIdentifier) {
      dataIdentifier = ((IDiagnosticDataByIdentifier) serviceInstance).getDataIdentifier();
    }

    return dataIdentifier;
  }

  /**
   * True only if each list's services share exactly one distinct permission (per the permission's
   * set equality), that permission is not null, and both are the same object. For example, lists
   * with permissions {P, P} and {P} match, but {P, Q} and {P, Q} do not.
   */
  private static <T extends IDiagnosticServiceInstance> boolean compareAccessPermissionsOfServices(
      List<IDiagnosticServiceInstance> firstServiceSet,
      List<IDiagnosticServiceInstance> secondServiceSet) {

    Set<IDiagnosticAccessPermission> firstAccPermissionSet =
        firstServiceSet.stream().map(service -> service.getAccessPermission())
            .collect(Collectors.toSet());

    Set<IDiagnosticAccessPermission> secondAccPermissionSet =
        secondServiceSet.stream().map(service -> service.getAccessPermission())
            .collect(Collectors.toSet());

    return (firstAccPermissionSet.size() == 1 && secondAccPermissionSet.size() == 1)
        && (firstAccPermissionSet.iterator().next() != null && firstAccPermissionSet.iterator()
            .next() == secondAccPermissionSet.iterator().next());
  }

  private DCtxt createDidInfo(final String containerName, final boolean dynamicallyDefineStatus,
      DCtxt didInfoList) {
    // The new container is added under the given list and marked with whether its identifier is
    // dynamically defined; callers pick a name not yet present.
    DCtxt dcmDspDidInfo = didInfoList.ctr.nsAddCtr("IDENTIFIABLE", containerName);
    dcmDspDidInfo.var.nsAddBool("BOOLEAN", "DcmDspDidDynamicallyDefined", dynamicallyDefineStatus);
    return dcmDspDidInfo;
  }

  /**
   * Returns the service list of the first class key (in grouping order) assignable to the given
   * interface, or an immutable empty list if no key is.
   */
  private List<IDiagnosticServiceInstance> getServicesOfInterface(
      final Map<Class<? extends IDiagnosticServiceInstance>, List<IDiagnosticServiceInstance>> servicesToServiceClassMap,
      Class<? extends IDiagnosticServiceInstance> clazz) {
    List<IDiagnosticServiceInstance> ret = Collections.emptyList();
    for (Map.Entry<Class<? extends IDiagnosticServiceInstance>, List<IDiagnosticServiceInstance>> entry : servicesToServiceClassMap
        .entrySet()) {
      // isAssignableFrom accepts the interface itself and any implementing class.
      if (clazz.isAssignableFrom(entry.getKey())) {
        ret = entry.getValue();
        break;
      }
    }
    return ret;
  }

  /**
   * Builds identifier-to-services groups for one service kind, using the supplied getter to read
   * each service's identifier.
   */
  private Map<IDiagnosticAbstractDataIdentifier, List<IDiagnosticServiceInstance>> getDidToServiceMap(
      List<IDiagnosticServiceInstance> diagServicesOfSameType,
      Function<IDiagnosticServiceInstance, IDiagnosticAbstractDataIdentifier> didGetter) {
    // ignore all service references without DID and all duplicates
    List<IDiagnosticServiceInstance> servicesWithValidDID =
        diagServicesOfSameType.stream()
            .filter(diagService -> didGetter.apply(diagService) != null)
            .collect(Collectors.toList());
    // The LinkedHashSet drops repeated service references while keeping first-seen order, so each
    // group lists a service once.
    Set<IDiagnosticServiceInstance> uniqueServicesOfType =
        new LinkedHashSet<IDiagnosticServiceInstance>(servicesWithValidDID);

    return uniqueServicesOfType.stream().collect(
        OrderedGrouper.<IDiagnosticServiceInstance, IDiagnosticAbstractDataIdentifier> groupingBy(
            diagService -> didGetter.apply(diagService)));
  }

  /**
   * Expects a container from getOrCreateDynamicDcmDspDIDInfo. DcmDspDidAccess is created under it
   * first, even when the service yields no permission. Then exactly one of read, write or control
   * is configured, checked in that order.
   */
  public void configureAccess(final DCtxt dcmDspDidInfoRef,
      final Map<String, DCtxt> sessionControlrows,
      final Map<String, DCtxt> securityControlrows,
      final IDiagnosticServiceInstance serviceInstance, INameMangler nm) {
    DCtxt dcmDspDidAccess = getOrCreateDcmDspDIDInfoDidAccess(dcmDspDidInfoRef);

    IDiagnosticAccessPermission serviceAccessPermission = getAccessPermission(serviceInstance);
    // Without a prioritized permission, no read, write or control part is added.
    if (serviceAccessPermission != null) {
      // Read and write parts are reused if present, so several services sharing one container add
      // their references to the same part.
      if (serviceInstance instanceof IDiagnosticReadDataByIdentifier) {
        final DCtxt dcmDspDidRead =
            getOrCreateDIDInfoContainer(dcmDspDidAccess, "DcmDspDidRead",
                "DcmDspDidReadSecurityLevelRef",
                "DcmDspDidReadSessionRef");

        DiagnosticSecurityAndSessionRefHandler.configureSecurityLevelReferences(
            dcmDspDidRead, serviceAccessPermission,
            "DcmDspDidReadSecurityLevelRef", securityControlrows,
            nm);
        DiagnosticSecurityAndSessionRefHandler.configureSessionReferences(dcmDspDidRead,
            serviceAccessPermission, "DcmDspDidReadSessionRef",
            sessionControlrows, nm);

      } else if (serviceInstance instanceof IDiagnosticWriteDataByIdentifier) {
        final DCtxt dcmDspDidWrite =
            getOrCreateDIDInfoContainer(dcmDspDidAccess, "DcmDspDidWrite",
                "DcmDspDidWriteSecurityLevelRef",
                "DcmDspDidWriteSessionRef");

        DiagnosticSecurityAndSessionRefHandler.configureSecurityLevelReferences(
            dcmDspDidWrite, serviceAccessPermission,
            "DcmDspDidWriteSecurityLevelRef", securityControlrows,
            nm);
        DiagnosticSecurityAndSessionRefHandler.configureSessionReferences(dcmDspDidWrite,
            serviceAccessPermission, "DcmDspDidWriteSessionRef",
            sessionControlrows, nm);

      } else if (serviceInstance instanceof IDiagnosticIOControl) {
        // Control is fetched by short name or created; flags are written only on creation, so a
        // later IO control service sharing the container keeps the first one's flags.
        final DCtxt dcmDspDidControl =
            createAndConfigureDidControl((IDiagnosticIOControl) serviceInstance, dcmDspDidAccess);

        DiagnosticSecurityAndSessionRefHandler.configureSecurityLevelReferences(
            dcmDspDidControl, serviceAccessPermission,
            "DcmDspDidControlSecurityLevelRef", securityControlrows,
            nm);
        DiagnosticSecurityAndSessionRefHandler.configureSessionReferences(dcmDspDidControl,
            serviceAccessPermission, "DcmDspDidControlSessionRef",
            sessionControlrows, nm);
      }
    }
  }

  /**
   * Chooses the service class matching the service kind (read, write or IO control class) and lets
   * the shared handler choose the prioritized permission. Any other service type returns null.
   */
  private IDiagnosticAccessPermission getAccessPermission(
      final IDiagnosticServiceInstance ddbi) {
    IDiagnosticAccessPermission ret = null;
    if (ddbi instanceof IDiagnosticReadDataByIdentifier || ddbi instanceof IDiagnosticWriteDataByIdentifier || ddbi instanceof IDiagnosticIOControl) {
      IDiagnosticServiceClass diagnosticServiceClass = null;
      if (ddbi instanceof IDiagnosticReadDataByIdentifier) {
        IDiagnosticReadDataByIdentifier diagReadDid = (IDiagnosticReadDataByIdentifier) ddbi;
        diagnosticServiceClass = diagReadDid.getReadClass();
      } else if (ddbi instanceof IDiagnosticWriteDataByIdentifier){
        IDiagnosticWriteDataByIdentifier diagWriteDid = (IDiagnosticWriteDataByIdentifier) ddbi;
        diagnosticServiceClass = diagWriteDid.getWriteClass();
      } else {
        IDiagnosticIOControl iOControl = (IDiagnosticIOControl) ddbi;
        diagnosticServiceClass = iOControl.getIoControlClass();
      }
      // The status list is created here only to satisfy the call and is not read afterward.
      ret =
          AbstractDiagnosticServiceInstanceHandler.getPrioritizedAccessPermission(ddbi,
              diagnosticServiceClass, new ArrayList<APIOperationStatus>());
    }
    return ret;
  }

  private DCtxt getOrCreateDcmDspDIDInfoDidAccess(final DCtxt dcmDspDidInfo) {
    final String path = "DcmDspDidAccess";
    // Checked by path so a second call on the same container returns the existing access part
    // instead of adding a duplicate.
    return dcmDspDidInfo.isExisting(path) ? dcmDspDidInfo.ctr.get(path) : dcmDspDidInfo.ctr
        .nsAddCtr("IDENTIFIABLE", path);
  }

  private DCtxt createDcmDspDIDInfoDidControl(final DCtxt dcmDspDidAccess) {
    return createDIDInfoContainer(dcmDspDidAccess, "DcmDspDidControl",
        "DcmDspDidControlSecurityLevelRef",
        "DcmDspDidControlSessionRef");
  }

  /**
   * Package-visible; returns the child at the given path if present, otherwise creates it with
   * both reference lists.
   */
  DCtxt getOrCreateDIDInfoContainer(final DCtxt dcmDspDidAccess, final String path,
      final String securityLevelRefName, final String sessionLevelRefName) {
    return dcmDspDidAccess.isExisting(path) ? dcmDspDidAccess.ctr.get(path)
        : createDIDInfoContainer(dcmDspDidAccess, path, securityLevelRefName, sessionLevelRefName);
  }

  DCtxt createDIDInfoContainer(final DCtxt dcmDspDidAccess, final String path,
      final String securityLevelRefName, final String sessionLevelRefName) {
    // Each access part gets two reference lists, named by the security-level and session reference
    // names passed in.
    DCtxt dcmDspDidInfoCtr = dcmDspDidAccess.ctr.nsAddCtr("IDENTIFIABLE", path);
    dcmDspDidInfoCtr.ctr.nsAddLst(null, securityLevelRefName);
    dcmDspDidInfoCtr.ctr.nsAddLst(null, sessionLevelRefName);
    return dcmDspDidInfoCtr;
  }

  private DCtxt createAndConfigureDidControl(final IDiagnosticIOControl ioControl,
      final DCtxt dcmDspDidAccess) {
    DCtxt dcmDspDidControl = null;
    dcmDspDidControl =
        AbstractCommonElementHandler
            .getChildByShortName(dcmDspDidAccess, "DcmDspDidControl");
    // Found by short name, matching the lookup used by the IO control equivalence check.
    if (dcmDspDidControl == null) {
      dcmDspDidControl = createDcmDspDIDInfoDidControl(dcmDspDidAccess);
      if (ioControl != null) {
        // Only flags the service marks as valid are written, so absent flags later compare as
        // empty Optionals.
        if (ioControl.isFreezeCurrentStateValid()) {
          dcmDspDidControl.var.nsAddBool("BOOLEAN", "DcmDspDidFreezeCurrentState",
              ioControl.getFreezeCurrentState());
        }
        if (ioControl.isResetToDefaultValid()) {
          dcmDspDidControl.var.nsAddBool("BOOLEAN", "DcmDspDidResetToDefault",
              ioControl.getResetToDefault());
        }
        if (ioControl.isShortTermAdjustmentValid()) {
          dcmDspDidControl.var.nsAddBool("BOOLEAN", "DcmDspDidShortTermAdjustment",
              ioControl.getShortTermAdjustment());
        }
      }
    }
    return dcmDspDidControl;
  }
}
