/*
 * Static facade over the system data model that the configuration transformers read from: each
 * method pulls one value, reference or collection out of a model entity and returns it in a
 * uniform shape. Scalar attributes guarded by an isXValid flag come back as Optional, empty when
 * the flag is false, and nullable references are wrapped with Optional.ofNullable. Custom
 * attributes arrive as strings and are parsed into Long, Double, Integer or Boolean, falling back
 * to defaults or recording a status on bad text. Members the typed interfaces do not expose are
 * reached by name, either through ParameterRetrieverAR44 or through reflection backed by a shared
 * method cache. Optional model classes are resolved by name once, at class load.
 */
package lorlara.tresos.configurators.internal.tool.adaptors;

import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.DataModelAccess;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.types.Numerical;
import lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure.IAUTOSAR;
import lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswoverview.IBswModuleDescription;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.INumericalValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IRuleBasedValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.DataFilterTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.IDataFilter;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints.IDataConstr;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints.IInternalConstrs;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes.IImplementationDataType;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclarationGroup;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.modedeclaration.IModeDeclarationGroupPrototype;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IComMgrUserNeeds;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceCounterBased;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceTimeBased;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticAbstractDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticInfoType;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameterIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticRoutine;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvModeElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvironmentalCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x08_requestcontrolofonboarddevice.IDiagnosticTestRoutineIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticaging.IDiagnosticAging;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticcondition.IDiagnosticEnableCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticconditiongroup.IDiagnosticEnableConditionGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm.DiagnosticDebounceBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm.IDiagnosticDebounceAlgorithmProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticextendeddatarecord.IDiagnosticExtendedDataRecord;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticfreezeframe.IDiagnosticFreezeFrame;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticProtocol;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IAtomicSwComponentType;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.dataprototypes.IApplicationCompositeElementDataPrototype;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IDataTypeMap;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints.IntervalTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IModeSwitchInterface;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.portinterface.IPortInterface;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.ISwcInternalBehavior;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping.ISwcServiceDependency;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystemMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.DataTypePolicyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCommunicationControllerAttributes;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionBundle;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortDetails;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortTrafficClassAssignment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPriorityRegeneration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv4Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv6Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IMacMulticastGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IConditionalChangeNad;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IDataDumpEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IFreeFormat;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IUnassignFrameId;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDynamicPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdurIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IStaticPart;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TransferPropertyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleCounter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleRepetition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can.ICanGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.IEthGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr.IFrGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IDataTransformation;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ITransformationDescription;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ITransformationTechnology;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpConfig;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every member is static and no instance is ever created. The only mutable shared state is the
 * reflective method cache; the class-valued constants are fixed at class load. Raw types are
 * suppressed because the cache key and some retrieved collections use raw generics.
 */
@SuppressWarnings({"rawtypes"})
public class SystemModelAdaptor {

  // Package prefixes are joined with simple interface names to form the fully qualified names
  // passed to Class.forName below. They are compile-time constants, so the class-valued fields
  // that use them do not depend on where the prefixes are declared.
  private final static String DIAG_AUTH_PKG_PREFIX =
      "lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.authentication.";

  private final static String DIAG_SECEX_PKG_PREFIX =
      "lorlara.tresos.tresosdb.api.model.v2.securityextracttemplate.";

  private final static String DIAG_SERVICE_DID_PKG_PREFIX =
      "lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier.";

  private final static String DIAG_MAPPING_PKG_PREFIX =
      "lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.";

  // Classes looked up by name; null where the data model does not provide them
  public static final Class<? extends IDiagnosticServiceInstance> DIAGNOSTIC_AUTHENTICATION_CLASS =
      getServiceInstanceClassByName(DIAG_AUTH_PKG_PREFIX + "IDiagnosticAuthentication");

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_CONFIG_CLASS = getServiceInstanceClassByName(
          DIAG_AUTH_PKG_PREFIX + "IDiagnosticAuthenticationConfiguration");

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_VERIFY_CERT_BIDIR_CLASS =
          getServiceInstanceClassByName(
              DIAG_AUTH_PKG_PREFIX + "IDiagnosticVerifyCertificateBidirectional");

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_VERIFY_CERT_UNIDIR_CLASS =
          getServiceInstanceClassByName(
              DIAG_AUTH_PKG_PREFIX + "IDiagnosticVerifyCertificateUnidirectional");

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_DEAUTH_CLASS =
          getServiceInstanceClassByName(DIAG_AUTH_PKG_PREFIX + "IDiagnosticDeAuthentication");

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_SUBSERVICE_AUTHENTICATION_PROOFOWNERSHIP_CLASS =
          getServiceInstanceClassByName(DIAG_AUTH_PKG_PREFIX + "IDiagnosticProofOfOwnership");

  // Resolved against IDiagnosticCommonElement rather than the service-instance base type. A class
  // found under this name that does not implement that interface therefore also yields null.
  public static final Class<? extends IDiagnosticCommonElement>
      DIAGNOSTIC_MASTER_TO_SLAVE_ELEMENT_MAPPING_CLASS = getClassByName(
          DIAG_MAPPING_PKG_PREFIX + "IDiagnosticMasterToSlaveEventMapping",
          IDiagnosticCommonElement.class);

  public static final Class<? extends IDiagnosticServiceInstance>
      DIAGNOSTIC_READ_SCALING_DATA_BY_IDENTIFIER_CLASS = getServiceInstanceClassByName(
          DIAG_SERVICE_DID_PKG_PREFIX + "IDiagnosticReadScalingDataByIdentifier");

  // The security-extract classes only have to be IEntity subtypes to be accepted. When the class
  // is missing or unrelated the field holds null, and any code that uses it has to check for null
  // first.
  public static final Class<? extends IEntity> IDS_DESIGN_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "IIdsDesign", IEntity.class);

  public static final Class<? extends IEntity> IDS_SECURITY_EVENT_CONTEXT_MAPPING_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "ISecurityEventContextMapping", IEntity.class);

  public static final Class<? extends IEntity>
      IDS_SECURITY_EVENT_CONTEXT_MAPPING_BSW_MODULE_CLASS = getClassByName(
          DIAG_SECEX_PKG_PREFIX + "ISecurityEventContextMappingBswModule", IEntity.class);

  public static final Class<? extends IEntity>
      IDS_SECURITY_EVENT_CONTEXT_MAPPING_COMM_CONNECTOR_CLASS =
          getClassByName(DIAG_SECEX_PKG_PREFIX + "ISecurityEventContextMappingCommConnector",
              IEntity.class);

  public static final Class<? extends IEntity>
      IDS_SECURITY_EVENT_CONTEXT_MAPPING_APPLICATION_CLASS = getClassByName(
          DIAG_SECEX_PKG_PREFIX + "ISecurityEventContextMappingApplication", IEntity.class);

  public static final Class<? extends IEntity> IDS_IDSM_INSTANCE_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "IIdsmInstance", IEntity.class);

  public static final Class<? extends IEntity> IDS_SECURITY_EVENT_FILTER_CHAIN_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "ISecurityEventFilterChain", IEntity.class);

  public static final Class<? extends IEntity> IDS_SECURITY_EVENT_DEFINITION_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "ISecurityEventDefinition", IEntity.class);

  public static final Class<? extends IEntity> IDS_IDSM_PROPERTIES_CLASS =
      getClassByName(DIAG_SECEX_PKG_PREFIX + "IIdsmProperties", IEntity.class);

  // Compared in isEthTpConfig against the canonical name of the object's runtime class. Only that
  // exact implementation class matches, never a subclass or another ITpConfig implementation.
  private final static String ETH_TP_CONFIG_CLASS_NAME =
      "lorlara.tresos.tresosdb.api.model.v2.internal.systemtemplate.transportprotocols.EthTpConfig";
  // These custom-attribute keys are already in the dotted form that
  // translateASRPathToStudioCustomAttrPath produces. They are therefore passed to the entity's
  // getCustomAttribute as they are, without translation.
  private final static String SDG_SWBASE_TYPE_REF_VOLVO =
      "AdminDataSd.NetworkRepresentationSwBaseType0.SwBaseTypeRef0";

  private final static String SDG_CONTAINER_PDU_TX_QUEUE_LENGTH =
      "AdminDataSd.IpduMContainerTxPduAttributes0.IpduMContainerQueueSize0";
  private final static String SDG_PDUTRG_COMIPDU_TYPE =
      "AdminDataSd.EthernetTpConnection:ComIPduType0.0";
  private final static String SDG_LINMASTER_J2602_RESPONSE_TOLERANCE =
      "AdminDataSd.J26020.ResponseTolerancePercent0";

  // Attribute read by isBMEcu. Only the exact string held in the next constant counts as switched
  // on.
  private static final String BM_SDINSTANCE_HANDLING_ATTRIBUTE = "IsBMECU";

  private static final String BM_SDINSTANCE_HANDLING_ATTRIBUTE_ON = "1";

  private static final String REF_PATH_PREFIX = "ASPath:";

  /**
   * The methods that were looked up previously, cached by class + method name
   */
  private final static Map<Pair<Class<?>, String>, Method> CACHED_METHODS =
      new LinkedHashMap<Pair<Class<?>, String>, Method>();


  public static Set<? extends ICommunicationConnector> getCommConnectorsOfPhysChannel(
      IPhysicalChannel ch) {
    return ch.getCommConnectors();
  }

  public static Collection<? extends IPhysicalChannel> getPhysChannelsOfCluster(
      ICommunicationCluster clst) {
    // Returns the values view of the cluster's channel map. Iteration order and any later changes
    // to the map show through in the returned collection.
    return clst.getPhysicalChannels().values();
  }

  public static Collection<? extends ICommunicationCluster> getCommunicationClustersOfSystem(
      ISystem sys) {
    return sys.getCommunicationClusters();
  }

  public static ICommunicationCluster getClusterOfPhysicalChannel(IPhysicalChannel ch) {
    return ch.getCommunicationCluster();
  }

  public static Collection<? extends IGateway> getGatewaysOfSystem(ISystem sys) {
    return sys.getGateways();
  }

  public static Collection<? extends INmConfig> getNmConfigsOfSystem(ISystem sys) {
    return sys.getNmConfigs();
  }

  // Returns its argument unchanged; the caller gets the same entity back, not a child or a copy.
  public static IEntity getContent(IEntity source) {
    return source;
  }

  public static Collection<? extends ISoAdRoutingGroup> getSoAdRoutingGroupsOfSystem(ISystem sys) {
    return sys.getSoAdRoutingGroups();
  }

  /**
   * Returns the baud rate of a cluster, taken from the baud rate or else from the speed (in
   * kbit/s).
   * 
   * @return a Long - in bits/second or null if not available
   */
  public static Long getClusterSpeedInBits(ICommunicationCluster clst) {
    Long ret = null;
    // The baud rate wins whenever its flag is valid, even if a speed is also set; the speed is
    // only a fallback. Example: with the baud rate invalid and a speed of 500, the result is 500 *
    // 1000 = 500000 bit/s.
    if (clst.isBaudrateValid()) {
      try {
        // longValueExact throws ArithmeticException when the value cannot be represented exactly
        // as a long. That case yields null and does not fall back to the speed.
        ret = clst.getBaudrate().longValueExact();
      } catch (ArithmeticException e) {
        ret = null; // just to be clear
      }
    } else if (clst.isSpeedValid()) {
      // Multiplying by the 1000L literal keeps the conversion from kbit/s in long arithmetic.
      ret = clst.getSpeed() * 1000L;
    }
    return ret;
  }

  public static IAbstractCanCommunicationControllerAttributes getCanControllerAttributes(
      ICanCommunicationController cc) {
    return cc.getCanControllerAttributes();
  }

  public static boolean isCanFdBaudrateValid(IAbstractCanCluster clst) {
    return clst.isCanFdBaudrateValid();
  }

  public static Optional<Long> getCanFdBaudrate(IAbstractCanCluster clst) {
    Optional<Long> ret = Optional.empty();
    // Uses the same exact-conversion rule as getClusterSpeedInBits: an out-of-range CAN FD rate
    // gives empty rather than a truncated value. There is no second source to fall back on.
    if (isCanFdBaudrateValid(clst)) {
      try {

        ret = Optional.of(clst.getCanFdBaudrate().longValueExact());
      } catch (ArithmeticException e) {
        ret = Optional.empty();
      }
    }
    return ret;
  }

  public static IARPackage getParentPackage(IARPackage pkg) {
    return pkg.getARPackage();
  }

  public static String getASPath(IEntity ent) {
    return DataModelAccess.getASPath(ent);
  }

  public static Optional<IStaticPart> getStaticPart(IMultiplexedIPdu muxPdu) {
    return Optional.ofNullable(muxPdu.getStaticPart());
  }

  public static Optional<IDynamicPart> getDynamicPart(IMultiplexedIPdu muxPdu) {
    return Optional.ofNullable(muxPdu.getDynamicPart());
  }

  public static Collection<? extends IISignalIPdu> getISignalIPdusOfIPduGroup(
      IISignalIPduGroup pduGroup) {
    return pduGroup.getISignalIPdus();
  }

  public static Collection<? extends ILinSlaveConfig> getLinSlavesOfLinMaster(ILinMaster linMaster) {
    return linMaster.getLinSlaves();
  }

  /**
   * Tries to load the current ASR automation API model for an I-API model object
   * 
   * @param ent IEntity
   * @return the ASR model or null if not available
   */
  public static IAUTOSAR getASR(IEntity ent) {
    // Loads the root object through the entity's own database handle, so the result belongs to the
    // same model as ent. The cast relies on load returning an IAUTOSAR when given that class key.
    return (IAUTOSAR) ent.dbGetTresosDB().load(IAUTOSAR.class);
  }

  /**
   * Get a list of entities on the automotive model root by the type
   * 
   * @param asr root model
   * @return List<IEntity>
   */
  @SuppressWarnings("unchecked")
  public static <T extends IEntity> Collection<T> getEntitiesByType(IAUTOSAR asr, Class<T> ifc) {
    // Each element returned by DataModelAccess is cast with ifc.cast. An element that is not of
    // type T throws ClassCastException instead of being skipped. The result is a new list in the
    // order DataModelAccess supplied.
    return DataModelAccess.getEntitiesByType(asr, ifc).stream().map(o -> ifc.cast(o))
        .collect(Collectors.toList());
  }

  /**
   * Returns all coupling ports for the Ethernet controller in question
   * 
   * @param cc Ethernet communication controller
   * @return the {@link ICouplingPort IPorts} associated with the controller
   */
  public static Collection<? extends ICouplingPort> getCouplingPortsOfEthernetCC(
      IEthernetCommunicationController cc) {
    // Values view of the controller's coupling-port map, not a separate list.
    return cc.getCouplingPorts().values();
  }

  // Each of these Ethernet controller getters checks the matching isXValid flag before boxing the
  // primitive. An unset attribute therefore shows up as empty rather than as a default such as 0.
  public static Optional<Long> getMaximumReceiveBufferLength(IEthernetCommunicationController cc) {
    return cc.isMaximumReceiveBufferLengthValid()
        ? Optional.of(Long.valueOf(cc.getMaximumReceiveBufferLength()))
        : Optional.empty();
  }

  public static Optional<Long> getMaximumTransmitBufferLength(IEthernetCommunicationController cc) {
    return cc.isMaximumTransmitBufferLengthValid()
        ? Optional.of(Long.valueOf(cc.getMaximumTransmitBufferLength()))
        : Optional.empty();
  }

  // The MAC address string is passed through exactly as the model holds it; its format is not
  // checked here.
  public static Optional<String> getMacUnicastAddress(IEthernetCommunicationController cc) {
    return cc.isMacUnicastAddressValid() ? Optional.of(cc.getMacUnicastAddress())
        : Optional.empty();
  }

  public static Optional<Long> getMaximumTransmissionUnit(IEthernetCommunicationController cc) {
    return cc.isMaximumTransmissionUnitValid()
        ? Optional.of(Long.valueOf(cc.getMaximumTransmissionUnit()))
        : Optional.empty();
  }

  public static Collection<? extends INmPdu> getNmPdusOfIPduGroup(IISignalIPduGroup pduGroup) {

    return pduGroup.getNmPdus();
  }

  public static Collection<? extends ITpConfig> getTpConfigsOfSystem(ISystem sys) {
    return sys.getTpConfigs();
  }

  public static Collection<? extends IEcuInstance> getEcuInstancesOfSystem(ISystem sys) {
    return sys.getEcuInstances();
  }

  public static long getBaseCycle(ICycleRepetition cr) {
    return cr.getBaseCycle();
  }

  public static long getCycleCounter(ICycleCounter cc) {
    return cc.getCycleCounter();
  }

  public static Collection<? extends IDiagnosticConnection> getDiagnosticConnections(
      IDiagnosticServiceTable dst) {
    return dst.getDiagnosticConnections();
  }

  public static double getOfferCyclicDelay(SdInstanceHelper.ISdServerCfg serverConfig) {
    return serverConfig.getOfferCyclicDelay();
  }

  public static Set<? extends IDiagnosticExtendedDataRecord> getExtendedDataRecords(
      IDiagnosticTroubleCodeProps diagnosticTroubleCodeProp) {
    return diagnosticTroubleCodeProp.getExtendedDataRecords();
  }

  // Limits are strings, so numeric parsing is left to the caller. The open or closed interval type
  // comes from the separate getters that follow; each getter turns a null model value into empty.
  public static Optional<String> getUpperLimit(IInternalConstrs ic) {
    return Optional.ofNullable(ic.getUpperLimit());
  }

  public static Optional<IntervalTypeEnum> getUpperLimitIntervalType(IInternalConstrs ic) {
    return Optional.ofNullable(ic.getUpperLimitIntervalType());
  }

  public static Optional<String> getLowerLimit(IInternalConstrs ic) {
    return Optional.ofNullable(ic.getLowerLimit());
  }

  public static Optional<IntervalTypeEnum> getLowerLimitIntervalType(IInternalConstrs ic) {
    return Optional.ofNullable(ic.getLowerLimitIntervalType());
  }

  public static Optional<Long> getBaseTypeSize(ISwBaseType swBaseType) {
    Optional<Long> ret = Optional.empty();
    // The size flag is read directly from swBaseType, so a null base type throws here, unlike
    // getBaseTypeByteOrder.
    if (swBaseType.isBaseTypeSizeValid()) {
      ret = Optional.of(swBaseType.getBaseTypeSize());
    }
    return ret;
  }

  public static Optional<ByteOrderEnum> getBaseTypeByteOrder(ISwBaseType swBaseType) {
    Optional<ByteOrderEnum> ret = Optional.empty();
    // Of the base-type getters, only this one accepts a null swBaseType, returning empty for it.
    if (swBaseType != null && swBaseType.isByteOrderValid()) {
      ret = Optional.of(swBaseType.getByteOrder());
    }
    return ret;
  }

  public static Optional<Long> getMaxBaseTypeSize(ISwBaseType swBaseType) {
    Optional<Long> ret = Optional.empty();
    if (swBaseType.isMaxBaseTypeSizeValid()) {
      ret = Optional.of(swBaseType.getMaxBaseTypeSize());
    }
    return ret;
  }

  public static Optional<String> getBaseTypeEncoding(ISwBaseType swBaseType) {
    Optional<String> ret = Optional.empty();
    if (swBaseType.isBaseTypeEncodingValid()) {
      ret = Optional.of(swBaseType.getBaseTypeEncoding());
    }
    return ret;
  }

  // All the global-time id-list getters send the model's primitive long array through
  // convertIdList. This class reads four lists from the CAN props, one from the Ethernet props and
  // two from the FlexRay props.
  public static Collection<? extends Long> getFupDataIdList(ICanGlobalTimeDomainProps props) {
    return convertIdList(props.getFupDataIDLists());
  }

  public static Collection<? extends Long> getOfsDataIdList(ICanGlobalTimeDomainProps props) {
    return convertIdList(props.getOfsDataIDLists());
  }

  public static Collection<? extends Long> getOfnsDataIdList(ICanGlobalTimeDomainProps props) {
    return convertIdList(props.getOfnsDataIDLists());
  }

  public static Collection<? extends Long> getSyncDataIDLists(ICanGlobalTimeDomainProps props) {
    return convertIdList(props.getSyncDataIDLists());
  }

  public static Collection<? extends Long> getFupDataIdList(IEthGlobalTimeDomainProps props) {
    return convertIdList(props.getFupDataIDLists());
  }

  public static Collection<? extends Long> getOfsDataIdList(IFrGlobalTimeDomainProps props) {
    return convertIdList(props.getOfsDataIDLists());
  }

  public static Collection<? extends Long> getSyncDataIDLists(IFrGlobalTimeDomainProps props) {
    return convertIdList(props.getSyncDataIDLists());
  }

  // Boxes each id into a new ArrayList sized to the array, keeping order and duplicates. An empty
  // array gives an empty list; a null array throws NullPointerException at in.length.
  private static Collection<? extends Long> convertIdList(long[] in) {
    ArrayList<Long> ret = new ArrayList<Long>(in.length);
    for (long i : in) {
      ret.add(Long.valueOf(i));
    }
    return ret;
  }

  // Returns null, not an empty Optional, when the specification has no value; otherwise the
  // Numerical's intValue, boxed. getNumericalValue further down keeps the whole Numerical instead.
  public static Integer getValue(INumericalValueSpecification valSpec) {
    Numerical val = valSpec.getValue();
    return val != null ? Integer.valueOf(val.intValue()) : null;
  }

  public static Optional<ISwBaseType> getBaseType(ISwDataDefProps ddp) {
    return Optional.ofNullable(ddp.getBaseType());
  }

  public static Optional<IDataConstr> getDataConstr(ISwDataDefProps ddp) {
    return Optional.ofNullable(ddp.getDataConstr());
  }

  public static Optional<IValueSpecification> getInvalidValue(ISwDataDefProps ddp) {
    // Relies on the validity flag rather than a null check. Optional.of requires the invalid value
    // to be non-null whenever the flag is set.
    return ddp.isInvalidValueValid() ? Optional.of(ddp.getInvalidValue()) : Optional.empty();
  }

  public static Optional<IImplementationDataType> getImplementationDataType(ISwDataDefProps ddp) {
    return Optional.ofNullable(ddp.getImplementationDataType());
  }

  public static Optional<IValueSpecification> getInitValue(IISignal iSig) {
    return Optional.ofNullable(iSig.getInitValue());
  }

  public static IARPackage getARPackage(IAUTOSAR asr, String packageName) {
    // Looks up one child package by its short name in the root's package map. Nested packages need
    // chained calls: this root overload first, then the IARPackage overload once per further
    // level.
    return asr.getArPackages().get(packageName);
  }

  public static IARPackage getARPackage(IARPackage pkg, String packageName) {
    return pkg.getArPackages().get(packageName);
  }

  public static ISwBaseType getSwBaseType(IARPackage pkg, String baseTypeName) {
    // Base types are found by short name inside a single package; the search does not descend into
    // sub-packages.
    return pkg.getSwBaseTypes().get(baseTypeName);
  }

  public static Optional<IDiagnosticOperationCycle> getAgingCycle(IDiagnosticAging diagAging) {
    return Optional.ofNullable(diagAging.getAgingCycle());
  }

  public static Collection<? extends IEventHandler> getEventHandlers(IProvidedServiceInstance psi) {
    return psi.getEventHandlerMap().values();
  }

  public static Optional<IDiagnosticDataElement> getDataElement(IDiagnosticParameter diagParam) {
    return Optional.ofNullable(diagParam.getDataElement());
  }

  // The identifier overloads differ only in the model type they accept. Each boxes the numeric id
  // only when that type's isIdValid flag is set.
  public static Optional<Long> getIdentifier(IDiagnosticAbstractDataIdentifier dataIdentifier) {
    return dataIdentifier.isIdValid() ? Optional.of(Long.valueOf(dataIdentifier.getId()))
        : Optional.empty();
  }

  public static Optional<Long> getIdentifier(IDiagnosticInfoType infoType) {
    return infoType.isIdValid() ? Optional.of(Long.valueOf(infoType.getId())) : Optional.empty();
  }

  public static Optional<Long> getIdentifier(
      IDiagnosticMemoryIdentifier iDiagnosticMemoryIdentifier) {
    return iDiagnosticMemoryIdentifier.isIdValid()
        ? Optional.of(Long.valueOf(iDiagnosticMemoryIdentifier.getId()))
        : Optional.empty();
  }

  public static Optional<Long> getIdentifier(IDiagnosticRoutine routine) {
    return routine.isIdValid() ? Optional.of(Long.valueOf(routine.getId())) : Optional.empty();
  }

  public static Optional<Long> getIdentifier(
      IDiagnosticParameterIdentifier iDiagnosticParamIdentifier) {
    return iDiagnosticParamIdentifier.isIdValid()
        ? Optional.of(Long.valueOf(iDiagnosticParamIdentifier.getId()))
        : Optional.empty();
  }

  public static Optional<Long> getIdentifier(IConditionalChangeNad condChangeNad) {
    // Unlike the other identifier overloads, this one has no validity flag. A null id from the
    // model becomes empty.
    return Optional.ofNullable(condChangeNad.getId());
  }

  public static Optional<Long> getIdentifier(IDiagnosticSession diagSession) {
    return diagSession.isIdValid() ? Optional.of(Long.valueOf(diagSession.getId()))
        : Optional.empty();
  }

  public static Optional<Long> getIdentifier(IDiagnosticTestRoutineIdentifier dtrid) {
    return dtrid.isIdValid() ? Optional.of(Long.valueOf(dtrid.getId())) : Optional.empty();
  }

  public static IBswModuleDescription getBswModuleDescriptionOfProvidedModeGroups(
      IModeDeclarationGroupPrototype contextModeDeclarationGroup) {
    return contextModeDeclarationGroup.getBswModuleDescriptionOfProvidedModeGroup();
  }

  public static Optional<Double> getGdBit(IFlexrayCluster clst) {
    // Both FlexRay cluster timing getters widen the value to Double after the flag check. No unit
    // conversion is applied.
    return clst.isBitValid() ? Optional.of(Double.valueOf(clst.getBit())) : Optional.empty();
  }

  public static Optional<Double> getCycle(IFlexrayCluster clst) {
    return clst.isCycleValid() ? Optional.of(Double.valueOf(clst.getCycle())) : Optional.empty();
  }

  public static Optional<IDataTransformation> getDataTransformation(IISignal isig) {
    return Optional.ofNullable(isig.getDataTransformation());
  }

  public static Optional<IDataTransformation> getDataTransformation(IISignalGroup isigGrp) {
    // Reads the COM-based group transformation, so it returns the same value as
    // getComBasedSignalGroupTransformation further down.
    return Optional.ofNullable(isigGrp.getComBasedSignalGroupTransformation());
  }

  public static Collection<? extends IDiagnosticCommonElement>
      getElements(IDiagnosticContributionSet dcs) {
    return dcs.getElements();
  }

  public static long[] getByteValues(IDataDumpEntry entry) {
    return entry.getByteValues();
  }

  public static long[] getByteValues(IFreeFormat entry) {
    return entry.getByteValues();
  }

  public static INmPdu getNmPdu(IISignalToIPduMapping s2p) {
    return s2p.getNmPdu();
  }

  public static IISignalIPdu getISignalIPdu(IISignalToIPduMapping s2p) {
    return s2p.getISignalIPdu();
  }

  public static Optional<Long> getConfiguredNad(ILinSlave linSlave) {
    // The configured NAD is boxed through Long.valueOf. Function id and supplier id are passed to
    // Optional.of just as the model returns them.
    return linSlave.isConfiguredNadValid() ? Optional.of(Long.valueOf(linSlave.getConfiguredNad()))
        : Optional.empty();
  }

  public static Optional<Long> getFunctionId(ILinSlave linSlave) {
    return linSlave.isFunctionIdValid() ? Optional.of(linSlave.getFunctionId()) : Optional.empty();
  }

  public static Optional<Long> getSupplierId(ILinSlave linSlave) {
    return linSlave.isSupplierIdValid() ? Optional.of(linSlave.getSupplierId()) : Optional.empty();
  }

  @SuppressWarnings("unchecked")
  public static Collection<? extends ISocketConnectionBundle>
      getSocketConnectionBundles(ISoAdConfig soAdConfig) {
    // Values view of the bundle map; the unchecked suppression covers the wildcard element type of
    // that view.
    return soAdConfig.getConnectionBundleMap().values();
  }

  public static ICouplingElement getCouplingElement(ICouplingPort port) {
    return port.getCouplingElement();
  }

  public static Optional<Double> getCouplingPortSwitchoffDelay(IEthernetCluster ethClst) {
    return ethClst.isCouplingPortSwitchoffDelayValid()
        ? Optional.of(Double.valueOf(ethClst.getCouplingPortSwitchoffDelay()))
        : Optional.empty();
  }

  public static Optional<Double>
      getCouplingPortStartupActiveTime(IEthernetCluster ethClst) {
    // This attribute is not read through a typed getter here. It is fetched by name through
    // ParameterRetrieverAR44, and the retriever's Optional is returned unchanged.
    return new ParameterRetrieverAR44<Double>()
        .getAttribute(ethClst, "CouplingPortStartupActiveTime");
  }

  @SuppressWarnings("unchecked")
  public static Collection<? extends IMacMulticastGroup>
      getMacMulticastGroups(IEthernetCluster ethClst) {
    return ethClst.getMacMulticastGroups().values();
  }

  public static IEcuInstance getEcuInstance(ICommunicationConnector conn) {
    return conn.getEcuInstance();
  }

  public static IDiagnosticDataIdentifier
      getDiagnosticDataIdentifier(IDiagnosticParameter param) {
    return param.getDiagnosticDataIdentifier();
  }

  public static Collection<? extends IEthernetPriorityRegeneration>
      getEthernetPriorityRegenerations(ICouplingPortDetails details) {
    return details.getEthernetPriorityRegenerationMap().values();
  }

  public static Collection<? extends ICouplingPortTrafficClassAssignment>
      getEthernetTrafficClassAssignments(ICouplingPortDetails details) {
    return details.getEthernetTrafficClassAssignmentMap().values();
  }

  public static Collection<? extends IGlobalTimeDomain> getGlobalTimeDomains(ISystem sys) {
    return sys.getGlobalTimeDomains();
  }

  public static IGlobalTimeDomain getGlobalTimeDomain(IGlobalTimeMaster gtm) {
    return gtm.getGlobalTimeDomain();
  }

  public static IPortInterface getInterface(IPortPrototype port) {
    return port.getInterface();
  }

  public static Optional<ISwcInternalBehavior>
      getInternalBehavior(IAtomicSwComponentType atomicSWCompType) {
    return Optional.ofNullable(atomicSWCompType.getInternalBehavior());
  }

  public static Optional<Long> getNumberOfStaticSlots(IFlexrayCluster clst) {
    return clst.isNumberOfStaticSlotsValid() ? Optional.of(Long.valueOf(clst.getNumberOfStaticSlots()))
        : Optional.empty();
  }

  public static Optional<Double> getSampleClockPeriod(IFlexrayCluster clst) {
    return clst.isSampleClockPeriodValid()
        ? Optional.of(Double.valueOf(clst.getSampleClockPeriod()))
        : Optional.empty();
  }

  public static Optional<IIPduTiming> getIPduTimingSpecification(IISignalIPdu sigPdu) {
    return Optional.ofNullable(sigPdu.getIPduTimingSpecification());
  }

  public static Optional<Boolean>
      getKeySlotUsedForStartup(IFlexrayCommunicationController cc) {
    return cc.isKeySlotUsedForStartUpValid()
        ? Optional.of(Boolean.valueOf(cc.getKeySlotUsedForStartUp()))
        : Optional.empty();
  }

  public static Optional<Boolean> getKeySlotUsedForSync(IFlexrayCommunicationController cc) {
    return cc.isKeySlotUsedForSyncValid()
        ? Optional.of(Boolean.valueOf(cc.getKeySlotUsedForSync()))
        : Optional.empty();
  }

  public static Optional<Boolean>
      getKeySlotOnlyEnabled(IFlexrayCommunicationController cc) {
    return cc.isKeySlotOnlyEnabledValid()
        ? Optional.of(Boolean.valueOf(cc.getKeySlotOnlyEnabled()))
        : Optional.empty();
  }

  public static Optional<Long> getKeySlotID(IFlexrayCommunicationController cc) {
    return cc.isKeySlotIDValid() ? Optional.of(cc.getKeySlotID()) : Optional.empty();
  }

  public static Optional<Double> getMicrotickDuration(IFlexrayCommunicationController cc) {
    return cc.isMicrotickDurationValid()
        ? Optional.of(Double.valueOf(cc.getMicrotickDuration()))
        : Optional.empty();
  }

  public static Optional<Long>
      getSamplesPerMicrotick(IFlexrayCommunicationController cc) {
    return cc.isSamplesPerMicrotickValid() ? Optional.of(Long.valueOf(cc.getSamplesPerMicrotick()))
        : Optional.empty();
  }

  public static Optional<Long>
      getSecondKeySlotId(IFlexrayCommunicationController cc) {
    return cc.isSecondKeySlotIdValid() ? Optional.of(cc.getSecondKeySlotId()) : Optional.empty();
  }

  public static Optional<Boolean>
      getTwoKeySlotMode(IFlexrayCommunicationController cc) {
    return cc.isTwoKeySlotModeValid() ? Optional.of(Boolean.valueOf(cc.getTwoKeySlotMode()))
        : Optional.empty();
  }

  public static ILinMaster getLinMaster(ILinSlaveConfig linSlaveConfig) {
    return linSlaveConfig.getLinMaster();
  }

  public static IModeDeclarationGroup
      getModeDeclarationGroupOfModeDeclaration(IModeDeclaration targetMode) {
    return targetMode.getModeDeclarationGroupOfModeDeclaration();
  }

  public static IModeSwitchInterface getModeSwitchInterface(
      IModeDeclarationGroupPrototype contextModeDeclarationGroup) {
    return contextModeDeclarationGroup.getModeSwitchInterface();
  }

  public static Collection<? extends IDiagnosticEnvModeElement>
      getModeElements(IDiagnosticEnvironmentalCondition environmentalCondition) {
    return environmentalCondition.getModeElementMap().values();
  }

  public static Collection<? extends IDiagnosticEnableCondition> getEnableConditions(
      IDiagnosticEnableConditionGroup diagnosticEnableConditionGroup) {
    return diagnosticEnableConditionGroup.getEnableConditions();
  }

  public static ISwcServiceDependency
      getSwcServiceDependency(IComMgrUserNeeds cmMgrUserNeed) {
    return cmMgrUserNeed.getSwcServiceDependency();
  }

  public static Collection<? extends IDiagnosticFreezeFrame>
      getFreezeFrames(IDiagnosticTroubleCodeProps troubleCodeProps) {
    return troubleCodeProps.getFreezeFrames();
  }

  public static Collection<? extends IDiagnosticConnection>
      getDiagnosticConnections(IDiagnosticProtocol dp) {
    return dp.getDiagnosticConnections();
  }

  public static Optional<? extends IDiagnosticServiceTable> getServiceTable(IDiagnosticProtocol dp) {
    return Optional.ofNullable(dp.getServiceTable());
  }

  public static ITpConnection getTpConnection(ITpConnectionIdent ident) {
    return ident.getTpConnection();
  }

  public static Optional<? extends ITransformationDescription>
      getTransformationDescription(ITransformationTechnology inst) {
    return Optional.ofNullable(inst.getTransformationDescription());
  }

  public static Collection<? extends IPduTriggering> getIPdus(IPdurIPduGroup pduRGroup) {
    return pduRGroup.getIPdus();
  }

  public static Optional<Boolean> usesAddressArbitration(IJ1939Cluster j1939Clst) {
    // Wraps the flag's value only when it is valid. Empty therefore means "not specified" and
    // stays distinct from false.
    Optional<Boolean> ret = Optional.empty();
    if (j1939Clst.isUsesAddressArbitrationValid()) {
      ret = Optional.of(j1939Clst.getUsesAddressArbitration());
    }
    return ret;
  }

  public static Optional<? extends IDataTransformation>
      getComBasedSignalGroupTransformation(IISignalGroup iSignalGroup) {
    return Optional.ofNullable(iSignalGroup.getComBasedSignalGroupTransformation());
  }

  public static Long getTpAddressValue(ITpAddress addr) {
    // Tolerates null: a null address and an unset TP address both give null, so callers cannot
    // tell the two apart. getCanTpAddressValue applies the same rule to CAN TP addresses.
    Long ret = null;
    if (addr != null) {
      if (addr.isTpAddressValid()) {
        ret = addr.getTpAddress();
      }
    }
    return ret;
  }

  public static Long getCanTpAddressValue(ICanTpAddress addr) {
    Long ret = null;
    if (addr != null) {
      if (addr.isTpAddressValid()) {
        ret = addr.getTpAddress();
      }
    }
    return ret;
  }

  public static Optional<Long> getThreshold(IDiagnosticAging diagAging) {
    return diagAging.isThresholdValid() ? Optional.of(Long.valueOf(diagAging.getThreshold()))
        : Optional.empty();
  }

  public static Optional<Long>
      getEventFailureCycleCounterThreshold(IDiagnosticEvent diagnosticEvent) {
    return diagnosticEvent.isEventFailureCycleCounterThresholdValid()
        ? Optional
            .of(Long.valueOf(diagnosticEvent.getEventFailureCycleCounterThreshold()))
        : Optional.empty();
  }

  public static Optional<Long>
      getHealingCycleCounterThreshold(IDiagnosticIndicator diagnosticIndicator) {
    return diagnosticIndicator.isHealingCycleCounterThresholdValid()
        ? Optional
            .of(Long.valueOf(diagnosticIndicator.getHealingCycleCounterThreshold()))
        : Optional.empty();
  }

  public static Optional<Long>
      getObdDTCValue(IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd) {
    return iDiagnosticTroubleCodeObd.isObdDTCValueValid()
        ? Optional.of(Long.valueOf(iDiagnosticTroubleCodeObd.getObdDTCValue()))
        : Optional.empty();
  }

  public static Optional<Long>
      getObdDTCValue3Byte(IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd) {
    // Like the startup active time, the three-byte OBD value is read by attribute name. The
    // retriever's Optional is passed straight back.
    return new ParameterRetrieverAR44<Long>().getAttribute(iDiagnosticTroubleCodeObd,
        "ObdDTCValue3Byte");
  }

  public static Optional<Long>
      getRecordNumber(IDiagnosticFreezeFrame diagnosticFreezeFrame) {
    return diagnosticFreezeFrame.isRecordNumberValid()
        ? Optional.of(Long.valueOf(diagnosticFreezeFrame.getRecordNumber()))
        : Optional.empty();
  }

  public static Optional<Long> getGroupNumber(IDiagnosticTroubleCodeGroup dtcg) {
    return dtcg.isGroupNumberValid() ? Optional.of(Long.valueOf(dtcg.getGroupNumber()))
        : Optional.empty();
  }

  public static Optional<Numerical>
      getNumericalValue(INumericalValueSpecification numValSpec) {
    // Keeps the full Numerical, whereas getValue narrows it to an Integer and returns null instead
    // of empty.
    return Optional.ofNullable(numValSpec.getValue());
  }

  public static Optional<BigInteger> getMask(IDataFilter dataFilter) {
    return Optional.ofNullable(dataFilter.getMask());
  }

  public static Optional<Boolean>
      getConsiderPtoStatus(IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd) {
    return iDiagnosticTroubleCodeObd.isConsiderPtoStatusValid()
        ? Optional.of(Boolean.valueOf(iDiagnosticTroubleCodeObd.getConsiderPtoStatus()))
        : Optional.empty();
  }

  public static Optional<Long> getThresholdSize(IContainerIPdu contrPdu) {
    return contrPdu.isThresholdSizeValid() ? Optional.of(Long.valueOf(contrPdu.getThresholdSize()))
        : Optional.empty();
  }

  public static Optional<IImplementationDataType>
      getImplementationDataType(IDataTypeMap dTypeMap) {
    return Optional.ofNullable(dTypeMap.getImplementationDataType());
  }

  public static String getVolvoSWBaseTypeRef(IApplicationCompositeElementDataPrototype acedp) {
    // Reads a fixed custom-attribute key that holds a base-type reference. The raw string is
    // returned, null when absent, and is not resolved to an ISwBaseType here.
    return acedp.getCustomAttribute(SDG_SWBASE_TYPE_REF_VOLVO);
  }

  public static String getDaimlerContainerPduTxQueueLength(IContainerIPdu contrPdu) {
    // The queue length is returned as the raw attribute string; parsing it to a number is left to
    // the caller.
    return contrPdu.getCustomAttribute(SDG_CONTAINER_PDU_TX_QUEUE_LENGTH);
  }

  public static String getPduAPIType(IPduTriggering pt) {
    return pt.getCustomAttribute(SDG_PDUTRG_COMIPDU_TYPE);
  }

  public static Long getResponseTolerancePercent(ILinMaster linmasterCC) {
    // Parses through getCustomParameterValueAsLong with a null default. An absent attribute and
    // text that is not a long both come back as null.
    return getCustomParameterValueAsLong(linmasterCC, SDG_LINMASTER_J2602_RESPONSE_TOLERANCE,
        null);
  }

  /**
   * Extracts a value from the transformer data model object
   * 
   * @param sysModelObjCustomParam the entity in the data model to extract the value from
   * @param customParamName the name of the custom attribute
   * @param type the return value type: 0 long, 1 double, 3 boolean
   * @param status for reporting errors
   * @return the value from the data model object or null if not present
   */
  public static Object getCustomVal(IEntity sysModelObjCustomParam, String customParamName, int type,
      APIOperationStatus status) {
    // A null entity returns null before any lookup, so no status is written for it.
    if (sysModelObjCustomParam == null) {
      return null;
    }
    Object ret;

    String tmp = sysModelObjCustomParam.getCustomAttribute(customParamName);
    // An absent attribute returns null for every type code. An empty string returns null for every
    // code except 2, which then reaches the default branch of the switch and also returns null.
    if (tmp == null || (tmp.equals("") && type != 2)) {
      return null;
    }
    try {
      // Type codes: 0 uses Long.parseLong ("42" gives 42L, "4.2" throws), 1 uses
      // Double.parseDouble, and 3 maps booleans. Any other code returns null.
      switch (type) {
        case 0:
          ret = Long.parseLong(tmp);
          break;
        case 1:
          ret = Double.parseDouble(tmp);
          break;
        case 3:
          // The comparison is case-sensitive, so "TRUE" returns null without a status entry.
          // getCustomParameterValueAsBoolean, by contrast, ignores case.
          if (tmp.equals("1") || tmp.equals("true")) {
            ret = Boolean.TRUE;
          } else if (tmp.equals("0") || tmp.equals("false")) {
            ret = Boolean.FALSE;
          } else {
            return null;
          }
          break;
        default:
          return null;
      }
    } catch (NumberFormatException e) {
      // Only number-format errors reach the status, which names the attribute, the entity's class
      // type and the text that failed. status must be non-null for this call to succeed.
      status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_PARSE_CUSTOM_PARAMETER(
          customParamName, sysModelObjCustomParam.getClassType().getSimpleName(), tmp));
      ret = null;
    }
    return ret;
  }

  public static Boolean getCustomParameterValueAsBoolean(IEntity entity, String paramName,
      Boolean defaultRet) {
    Boolean ret = defaultRet;
    // paramName is an SDG path such as "Grp/Val" and is translated by getCustomAttribute before
    // the lookup.
    Optional<String> optCustomParamValue = getCustomAttribute(entity, paramName);
    if (optCustomParamValue.isPresent()) {
      String customParamValue = optCustomParamValue.get();
      // Only true/1 or false/0, with case ignored for the words, replace the default. Example:
      // "Yes" or "2" keep defaultRet, while "TRUE" gives TRUE.
      if ("true".equalsIgnoreCase(customParamValue) || "1".equals(customParamValue)) {
        ret = Boolean.TRUE;
      } else if ("false".equalsIgnoreCase(customParamValue) || "0".equals(customParamValue)) {
        ret = Boolean.FALSE;
      }
    }
    return ret;
  }

  public static Long getCustomParameterValueAsLong(IEntity entity, String paramName,
      Long defaultRet) {
    Long ret = defaultRet;
    // Unlike the boolean variant, paramName is used as the raw attribute key with no path
    // translation, and entity must be non-null.
    String customParamValue = entity.getCustomAttribute(paramName);
    if (customParamValue != null) {
      try {
        // Long.valueOf does not trim or accept decimals. Example: "15" gives 15L, while " 15" or
        // "1.5" keep defaultRet.
        ret = Long.valueOf(customParamValue);
      } catch (NumberFormatException e) {
        // keep the default
        ret = defaultRet;
      }
    }
    return ret;
  }

  public static boolean isBMEcu(IEcuInstance ecu) {
    String bmAttributeValue = ecu.getCustomAttribute(BM_SDINSTANCE_HANDLING_ATTRIBUTE);
    // Only the exact string "1" counts as on. An absent attribute, "true" or "01" all give false.
    return BM_SDINSTANCE_HANDLING_ATTRIBUTE_ON.equals(bmAttributeValue);
  }

  public static Optional<Double> getPduCollectionTimeout(ISocketConnection socket) {
    return socket.isPduCollectionTimeoutValid()
        ? Optional.of(Double.valueOf(socket.getPduCollectionTimeout()))
        : Optional.empty();
  }

  public static Optional<Long> getMessageId(IAssignFrameId assignFrameIdEntry) {
    return assignFrameIdEntry.isMessageIdValid()
        ? Optional.of(Long.valueOf(assignFrameIdEntry.getMessageId())) : Optional.empty();
  }

  public static Optional<Long> getMessageId(IUnassignFrameId unassignFrameIdEntry) {
    return unassignFrameIdEntry.isMessageIdValid()
        ? Optional.of(Long.valueOf(unassignFrameIdEntry.getMessageId())) : Optional.empty();
  }

  public static Optional<TransferPropertyEnum>
      getTransferProperty(IISignalToIPduMapping sigToPduMapping) {
    return Optional.ofNullable(sigToPduMapping.getTransferProperty());
  }

  public static Optional<DataTypePolicyEnum> getDataTypePolicy(IISignal sig) {
    return Optional.ofNullable(sig.getDataTypePolicy());
  }

  public static Optional<DataFilterTypeEnum> getDataFilterType(IDataFilter dataFilter) {
    return Optional.ofNullable(dataFilter.getDataFilterType());
  }

  public static Collection<IIdentifiable>
      getComMManagementMappingsOfSystem(ISystem system) {

    ParameterRetrieverAR44<Map<String, ? extends IIdentifiable>> entityListRetriever =
        new ParameterRetrieverAR44<Map<String, ? extends IIdentifiable>>();
    Collection<IIdentifiable> ret = new LinkedList<IIdentifiable>();
    // Walks every system mapping and collects the values of its ComManagementMappings map, read by
    // name. The result is a new LinkedList in mapping iteration order.
    for (ISystemMapping systemMapping : system.getMappings().values()) {
      Optional<Map<String, ? extends IIdentifiable>> optComManagementMappings =
          entityListRetriever.getAttribute(systemMapping, "ComManagementMappings");
      // Mappings whose retriever result is empty contribute nothing and raise no error.
      if (optComManagementMappings.isPresent()) {
        ret.addAll(entityListRetriever.getAttribute(systemMapping, "ComManagementMappings").get()
            .values());
      }
    }

    return ret;
  }

  public static String getRefPathPrefix() {
    return REF_PATH_PREFIX;
  }

  /**
   * Returns the values of IAPI data model members through reflection if they exist
   * 
   * @param sysModelObj an IAPI object
   * @param memberName the name of the IAPI data model element
   * @param status an {@link APIOperationStatus} to collect status information
   * @return null or the value of the IAPI data model's member
   */
  public static Object getCanonicalVal(IEntity sysModelObj, String memberName,
      APIOperationStatus status) {

    Object ret = null;

    // A null entity returns null without touching status.
    if (sysModelObj == null) {
      return ret;
    }


    // A validity flag that exists and reports false makes the member count as absent. In that case
    // null is returned silently, with no status entry.
    try {
      // no valid, no attribute
      if (!passedValidationOrNoValidation(sysModelObj, memberName)) {
        return ret;
      }

      // The lookup uses the runtime implementation class, so the getter must be public there.
      // Example: memberName "Baudrate" resolves to getBaudrate.
      Class<? extends IEntity> memberClass = sysModelObj.getClass();
      Method mtGetValue = getMethodThroughCache(memberClass, "get" + memberName);
      // When no getter exists, the cached lookup yields null and this invoke throws
      // NullPointerException. That exception, and any exception thrown by the getter itself, lands
      // in the catch below and leaves ret null.
      ret = mtGetValue.invoke(sysModelObj);

    } catch (Exception e) {
      // Every failure is reported as INVALID_PARAMETER for the member and class, so status must be
      // non-null on this path.
      status.addStatus(InternalModelTransformerOperationStatus
          .INVALID_PARAMETER(memberName, sysModelObj.getClass().getSimpleName()));
    }
    return ret;
  }

  /**
   * Calls the member's "is...Valid" method if the entity has one.
   * 
   * @param sysModelObj entity to check validity of
   * @param memberName name of the entity's member
   * @return true if there is no validation method or it returned true
   */
  private static boolean passedValidationOrNoValidation(IEntity sysModelObj, String memberName) {
    boolean ret;
    ret = true;
    // An entity without an isXValid method passes, so members that have no flag are always read.
    Method validationMethod = getValidationMethod(sysModelObj.getClass(), memberName);

    if (validationMethod != null) {
      try {
        Object isValid = validationMethod.invoke(sysModelObj);
        // The result has to be a Boolean equal to true. A non-Boolean return counts as invalid,
        // and a null return throws NullPointerException on getClass and is caught below as
        // invalid.
        ret = isValid.getClass() == Boolean.class && (Boolean) isValid;
      } catch (Exception e) {
        ret = false;
      }
    }

    return ret;
  }

  private static Method getValidationMethod(Class<? extends IEntity> memberClass,
      String memberName) {
    // Example: memberName "Speed" looks up "isSpeedValid". A missing method comes back as null
    // from the cache lookup.
    return getMethodThroughCache(memberClass, "is" + memberName + "Valid");
  }

  // Synchronized because CACHED_METHODS is a plain LinkedHashMap shared by all threads, and this
  // method is its only reader and writer.
  private static synchronized Method getMethodThroughCache(Class<?> clazz, String methodName) {

    // Entries are keyed on the class and method-name pair and are never evicted.
    Pair<Class<?>, String> methodKey = new Pair(clazz, methodName);
    Method method = CACHED_METHODS.get(methodKey);
    if (method == null) {
      try {
        // Only public no-argument methods, including inherited ones, are found. A miss is not
        // stored, so a missing method is looked up again with getMethod on every call.
        method = clazz.getMethod(methodName);
      } catch (NoSuchMethodException e) {
        method = null;
      }

      if (method != null) {
        CACHED_METHODS.put(methodKey, method);
      }
    }

    return method;
  }

  public static Collection<IIdentifiable>
      getServiceInstanceCollectionSets(ISystem sys) {

    // Returns the collection read by name, or an immutable empty list when it is absent. The raw
    // Collection is cast unchecked, so element types are not verified here.
    ParameterRetrieverAR44<Collection> retriever =
        new ParameterRetrieverAR44<>();
    @SuppressWarnings("unchecked")
    Collection<IIdentifiable> ret =
        retriever.getAttribute(sys, "ServiceInstanceCollectionSets").orElse(Collections.emptyList());
    return ret;
  }

  public static Optional<String> getCustomAttribute(IEntity ent, String attributeSDGPath) {
    // The path is translated first, so callers pass slash-separated SDG paths, not dotted keys.
    return Optional
        .ofNullable(ent.getCustomAttribute(translateASRPathToStudioCustomAttrPath(attributeSDGPath)));
  }

  public static String translateASRPathToStudioCustomAttrPath(String in) {
    // Prefixes "AdminDataSd" and appends each non-empty segment followed by "0". Example:
    // "/Grp/Val" splits into "", "Grp" and "Val", giving "AdminDataSd.Grp0.Val0"; an empty input
    // gives only "AdminDataSd".
    StringBuilder ret = new StringBuilder("AdminDataSd");
    for (String pkg : in.split("/")) {
      if (pkg.length() > 0) {
        ret.append(".").append(pkg).append("0");
      }
    }
    return ret.toString();
  }

  // The IPv4 and IPv6 getters return the address strings as stored; no parsing or validation
  // happens here.
  public static String getHostAddress(IIpv4Configuration ipv4Config) {
    return ipv4Config.getIpv4Address();
  }

  public static String getNetworkMask(IIpv4Configuration ipv4Config) {
    return ipv4Config.getNetworkMask();
  }

  public static String getDefaultGateway(IIpv4Configuration ipv4Config) {
    return ipv4Config.getDefaultGateway();
  }

  public static String getHostAddress(IIpv6Configuration ipv6Config) {
    return ipv6Config.getIpv6Address();
  }

  public static String getDefaultRouter(IIpv6Configuration ipv6Config) {
    return ipv6Config.getDefaultRouter();
  }

  /**
   * Reads the TLS cipher suites of a crypto service mapping.
   * 
   * @param cryptoServiceMapping IEntity representing a crypto service mapping that yields the
   *        cipher suite items
   * @return a list of IEntities representing the cipher suites, empty if not available
   */
  public static Collection<IEntity> getCipherSuitesOfCryptoServiceMapping(
      IEntity cryptoServiceMapping) {


    // Returns an immutable empty list when the attribute is absent; otherwise the values view of
    // the retrieved map.
    Collection<IEntity> ret = Collections.emptyList();

    Optional<Map<String, IEntity>> optCipherSuites =
        new ParameterRetrieverAR44<Map<String, IEntity>>().getAttribute(cryptoServiceMapping,
            "TlsCipherSuites");
    if (optCipherSuites.isPresent()) {
      ret = optCipherSuites.get().values();
    }

    return ret;
  }

  public static IGlobalTimeMaster
      getGlobalTimeMasterOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
    // Prefers the GlobalTimeMaster attribute read by name and falls back to the typed getMaster.
    Optional<IGlobalTimeMaster> optGtMaster =
        new ParameterRetrieverAR44<IGlobalTimeMaster>().getAttribute(gtd, "GlobalTimeMaster");

    // orElse evaluates its argument eagerly, so gtd.getMaster() runs even when the named attribute
    // is found. The same holds for the two global-time getters that follow.
    return optGtMaster.orElse(gtd.getMaster());
  }

  public static IPduTriggering
      getPduTriggeringOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
    Optional<IPduTriggering> optPt =
        new ParameterRetrieverAR44<IPduTriggering>().getAttribute(gtd, "PduTriggering");
    // Returns the PDU triggering read by name if present, otherwise the typed global-time PDU
    // triggering.
    return optPt.orElse(gtd.getGlobalTimePduTriggering());
  }

  public static IAbstractGlobalTimeDomainProps
      getGlobalTimeDomainPropertyOfGlobalTimeDomain(IGlobalTimeDomain gtd) {
    Optional<IAbstractGlobalTimeDomainProps> optGtdProps =
        new ParameterRetrieverAR44<IAbstractGlobalTimeDomainProps>().getAttribute(gtd,
            "GlobalTimeDomainProperty");
    // Returns the property object read by name if present, otherwise the typed props.
    return optGtdProps.orElse(gtd.getGlobalTimeDomainProps());
  }

  public static boolean isFrameDeactivatedForFrAsProcessing(IFramePort pt) {
    // Reads the raw "Deactivated" attribute as an int, and only a value above 0 counts. Example:
    // "1" gives true; "0", "-3", an absent attribute or "x" give false.
    return getCustomParameterValueAsInteger(pt, "Deactivated", 0) > 0;
  }

  public static int isNmRepeatMessageBitEnabled(INmCluster clst) {
    // Returns an int rather than a boolean. The value is -1 when the cluster is null or the
    // attribute is absent or not an integer, so callers can tell "unset" apart from 0.
    return getCustomParameterValueAsInteger(clst, "NmRepeatMessageBitEnabled", -1);
  }

  private static int getCustomParameterValueAsInteger(IEntity id, String paramName,
      int defaultRet) {
    // Tolerates a null entity and uses the raw attribute key. Integer.parseInt rejects surrounding
    // spaces and values outside int range, and both cases keep defaultRet.
    int ret = defaultRet;
    if (id == null) {
      return ret;
    }
    try {
      String tmp = id.getCustomAttribute(paramName);
      if (tmp != null) {
        ret = Integer.parseInt(tmp);
      }
    } catch (NumberFormatException e) {
      // not a number, keep the default
    }
    return ret;
  }

  /**
   * 
   * @param o either an Integer or Long instance (or null)
   * @return the value as Long, empty if o is neither an Integer nor a Long
   */
  public static Optional<Long> getIntegralValueAsLong(Object o) {
    Optional<Long> ret = Optional.empty();
    // Example: Integer 7 gives Optional 7L, Long 7L passes unchanged, and a Short, a String or
    // null all give empty.
    if (o instanceof Long) {
      ret = Optional.of((Long) o);
    } else if (o instanceof Integer) {
      long val = ((Integer) o).longValue();
      ret = Optional.of(val);
    }
    return ret;
  }

  public static boolean isEthTpConfig(ITpConfig tpConfig) {
    // Matches on canonical name instead of instanceof, so no import of the internal class is
    // needed. Proxies and subclasses do not match.
    return ETH_TP_CONFIG_CLASS_NAME.equals(tpConfig.getClass().getCanonicalName());
  }

  public static Optional<Long>
      getCounterDecrementStepSize(IDiagEventDebounceCounterBased decb) {
    // This getter and the debounce, DTC and protocol getters below all go through
    // getOptionalValue, each with a validity predicate and a getter lambda.
    return getOptionalValue(decb, d -> d.isCounterDecrementStepSizeValid(),
        d -> d.getCounterDecrementStepSize());
  }

  private static <S, T> Optional<T> getOptionalValue(S source, Predicate<S> p, Function<S, T> f) {
    Optional<T> ret = Optional.empty();
    // The getter runs only when the predicate holds, so unset attributes are never read.
    // Optional.of rejects a null getter result with NullPointerException.
    if (p.test(source)) {
      ret = Optional.of(f.apply(source));
    }
    return ret;
  }

  public static Optional<Long>
      getCounterIncrementStepSize(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterIncrementStepSizeValid(),
        d -> d.getCounterIncrementStepSize());
  }

  public static Optional<Long> getCounterFailedThreshold(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterFailedThresholdValid(),
        d -> d.getCounterFailedThreshold());
  }

  public static Optional<Boolean> getCounterJumpDown(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterJumpDownValid(), d -> d.getCounterJumpDown());
  }


  public static Optional<Long>
      getCounterJumpDownValue(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterJumpDownValueValid(),
        d -> d.getCounterJumpDownValue());
  }

  public static Optional<Boolean> getCounterJumpUp(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterJumpUpValid(), d -> d.getCounterJumpUp());
  }

  public static Optional<Long> getCounterJumpUpValue(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterJumpUpValueValid(),
        d -> d.getCounterJumpUpValue());
  }

  public static Optional<Long> getCounterPassedThreshold(IDiagEventDebounceCounterBased decb) {
    return getOptionalValue(decb, d -> d.isCounterPassedThresholdValid(),
        d -> d.getCounterPassedThreshold());
  }

  public static Optional<Boolean>
      getDebounceCounterStorage(IDiagnosticDebounceAlgorithmProps deap) {
    // The debounce counter storage flag is read from the algorithm props, not from the
    // counter-based or time-based debounce objects.
    return getOptionalValue(deap, d -> d.isDebounceCounterStorageValid(),
        d -> d.getDebounceCounterStorage());
  }

  public static Optional<Double> getTimeFailedThreshold(IDiagEventDebounceTimeBased detb) {
    return getOptionalValue(detb, d -> d.isTimeFailedThresholdValid(),
        d -> d.getTimeFailedThreshold());
  }

  public static Optional<Double> getTimePassedThreshold(IDiagEventDebounceTimeBased detb) {
    return getOptionalValue(detb, d -> d.isTimePassedThresholdValid(),
        d -> d.getTimePassedThreshold());
  }

  public static Optional<Long>
      getPriority(IDiagnosticTroubleCodeProps dtcProps) {
    // The two getPriority overloads use the same pattern, one for DTC props and one for diagnostic
    // protocols.
    return getOptionalValue(dtcProps, d -> d.isPriorityValid(), d -> d.getPriority());
  }

  public static Optional<Long> getPriority(IDiagnosticProtocol dp) {
    return getOptionalValue(dp, d -> d.isPriorityValid(), d -> d.getPriority());
  }

  public static Optional<String>
      getEventObdReadinessGroup(IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd) {
    return getOptionalValue(iDiagnosticTroubleCodeObd,
        d -> d.isEventObdReadinessGroupValid(), d -> d.getEventObdReadinessGroup());
  }

  public static Optional<Long>
      getUdsDtcValue(IDiagnosticTroubleCodeUds dtcUds) {
    return getOptionalValue(dtcUds, d -> d.isUdsDtcValueValid(), d -> d.getUdsDtcValue());
  }

  public static Optional<ISocketAddress> getRemoteSocketAddressOfStaticSocketConnection(
      IEntity staticSocketConnection) {
    // Reads the remote address of a static socket connection by name; the retriever's Optional is
    // returned unchanged.
    return new ParameterRetrieverAR44<ISocketAddress>().getAttribute(staticSocketConnection,
        "RemoteAddress");
  }

  public static Optional<Collection<IEntity>>
      getSoConnIPduIdentsOfStaticSocketConnection(IEntity staticSocket) {
    return new ParameterRetrieverAR44<Collection<IEntity>>().getAttribute(staticSocket,
        "IPduIdentifiers");
  }

  public static Collection<ISocketAddress>
      getRemoteUnicastAddresses(IAbstractServiceInstance service) {
    // Both unicast getters share getUnicastAddresses and differ only in the attribute name they
    // pass to the retriever.
    return getUnicastAddresses(service, "RemoteUnicastAddresss");
  }

  public static Collection<ISocketAddress>
      getLocalUnicastAddresses(IAbstractServiceInstance service) {
    return getUnicastAddresses(service, "LocalUnicastAddresss");
  }

  public static Collection<IApplicationEndpoint>
      getLocalApplicationEndpointsOfService(IAbstractServiceInstance service) {
    // Same attribute as getLocalUnicastAddresses, but it stops at the endpoints instead of mapping
    // them to socket addresses.
    return getApplicationEndpointsOfService(service, "LocalUnicastAddresss");
  }

  public static Collection<ISocketAddress>
      getMulticastAddressesOfConsumedEventGroup(IConsumedEventGroup ceg) {
    // Maps each multicast endpoint to its socket address. The result is empty when the attribute
    // is absent.
    return getMulticastApplicationEndpointsOfConsumedEventGroup(ceg).stream()
        .map(aep -> aep.getSocketAddress()).collect(Collectors.toList());
  }

  public static Collection<IApplicationEndpoint>
      getMulticastApplicationEndpointsOfConsumedEventGroup(IConsumedEventGroup ceg) {
    // The collection attribute read by name is converted through
    // getApplicationEndpointsOfIEntities, the same path the service-instance endpoint getters use.
    Optional<Collection<IEntity>> aepRefConds =
        new ParameterRetrieverAR44<Collection<IEntity>>().getAttribute(ceg, "EventMulticastAddresss");

    return getApplicationEndpointsOfIEntities(aepRefConds);
  }

  public static Optional<ISocketAddress>
      getMulticastAddressOfEventHandler(IEventHandler eventHandler) {
    Optional<ISocketAddress> ret = Optional.empty();
    // Reads a single endpoint entity by name, unlike the consumed-group variant, which reads a
    // collection.
    Optional<IEntity> optMulticastAEP =
        new ParameterRetrieverAR44<IEntity>().getAttribute(eventHandler, "EventMulticastAddress");
    Optional<IApplicationEndpoint> optAEP = getApplicationEndpointOfIEntity(optMulticastAEP);
    if (optAEP.isPresent()) {
      // Optional.of requires the endpoint to have a non-null socket address.
      ret = Optional.of(optAEP.get().getSocketAddress());
    }

    return ret;
  }

  private static Collection<ISocketAddress> getUnicastAddresses(IAbstractServiceInstance service,
      String addressFieldName) {
    // Produces a new list with one socket address per endpoint, in endpoint order.
    return getApplicationEndpointsOfService(service, addressFieldName).stream()
        .map(aep -> aep.getSocketAddress()).collect(Collectors.toList());
  }

  private static Collection<IApplicationEndpoint> getApplicationEndpointsOfService(
      IAbstractServiceInstance service, String fieldName) {
    Optional<Collection<IEntity>> aepRefConds =
        new ParameterRetrieverAR44<Collection<IEntity>>().getAttribute(service, fieldName);

    return getApplicationEndpointsOfIEntities(aepRefConds);
  }

  private static Collection<IApplicationEndpoint>
      getApplicationEndpointsOfIEntities(Optional<Collection<IEntity>> aeps) {
    // Returns an immutable empty list when the attribute is absent.
    Collection<IApplicationEndpoint> ret = Collections.emptyList();
    if (aeps.isPresent()) {
      // Casts every retrieved entity to IApplicationEndpoint; an element of another type throws
      // ClassCastException.
      ret = aeps.get().stream().map(aep -> (IApplicationEndpoint) aep)
          .collect(Collectors.toList());
    }
    return ret;
  }

  private static Optional<IApplicationEndpoint>
      getApplicationEndpointOfIEntity(Optional<IEntity> aep) {
    // Unwraps to null before the cast, so an empty input stays empty. A present entity of another
    // type throws ClassCastException.
    return Optional.ofNullable((IApplicationEndpoint) aep.orElse(null));
  }

  public static Collection<IEntity> getRoutingGroupsOfConsumedEventGroup(IConsumedEventGroup ceg) {

    // Returns the values of the map read by name, or an immutable empty list when it is absent.
    Collection<IEntity> ret = Collections.emptyList();

    Optional<Map<String, IEntity>> optRGs = new ParameterRetrieverAR44<Map<String, IEntity>>()
        .getAttribute(ceg, "PduActivationRoutingGroupMap");

    if (optRGs.isPresent()) {
      ret = optRGs.get().values();
    }
    return ret;
  }

  public static Collection<IEntity>
      getTcpIpduIdentifiersOfRoutingGroup(IEntity pduActivationRoutingGroup) {
    return getPduIdentifiersOfRoutingGroup(pduActivationRoutingGroup, "IPduIdentifierTcps");
  }

  public static Collection<IEntity>
      getUdpIpduIdentifiersOfRoutingGroup(IEntity pduActivationRoutingGroup) {
    return getPduIdentifiersOfRoutingGroup(pduActivationRoutingGroup, "IPduIdentifierUdps");

  }

  private static Collection<IEntity> getPduIdentifiersOfRoutingGroup(
      IEntity pduActivationRoutingGroup, String fieldName) {
    Optional<Collection<IEntity>> optRoutingGroups =
        new ParameterRetrieverAR44<Collection<IEntity>>().getAttribute(pduActivationRoutingGroup,
            fieldName);
    // Returns the retrieved collection as it is, or an immutable empty list when it is absent.
    return optRoutingGroups.orElse(Collections.emptyList());
  }

  public static Optional<IEntity> getMethodActivationRoutingGroupOfAbstractServiceInstance(
      IAbstractServiceInstance abstractServiceInstance) {
    // These single-reference getters name the attribute literally and return the retriever's
    // Optional unchanged.
    return new ParameterRetrieverAR44<IEntity>().getAttribute(abstractServiceInstance,
        "MethodActivationRoutingGroup");
  }

  public static Optional<IEntity>
      getAbstractServiceInstanceOfRoutingGroup(IEntity pduActivationRoutingGroup) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(pduActivationRoutingGroup,
        "AbstractServiceInstance");
  }

  public static Optional<IEntity> getConsumedEventGroupOfRoutingGroup(
      IEntity pduActivationRoutingGroup) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(pduActivationRoutingGroup,
        "ConsumedEventGroup");
  }

  public static Optional<IEntity> getEventHandlerOfRoutingGroup(IEntity pduActivationRoutingGroup) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(pduActivationRoutingGroup,
        "EventHandler");
  }

  public static Collection<IEntity> getEventHandlersOfProvidedServiceInstance(
      IAbstractServiceInstance abstractServiceInstance) {
    // Reads the map attribute through getListAttribute, which returns a collection rather than an
    // Optional.
    return new ParameterRetrieverAR44<IEntity>().getListAttribute(abstractServiceInstance,
        "EventHandlerMap");
  }

  public static Collection<IEntity> getRoutingGroupsOfEventHandler(IEventHandler eventHandler) {
    // Same list read as the provided-service-instance variant, applied to the event handler's
    // routing-group map.
    return new ParameterRetrieverAR44<IEntity>().getListAttribute(eventHandler,
        "PduActivationRoutingGroupMap");
  }

  public static Optional<IEntity> getSdServerEgTimingConfig(IEntity eh) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(eh, "SdServerEgTimingConfig");
  }

  public static Optional<IEntity> getSdServerTimerConfig(IEntity psi) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(psi, "SdServerTimerConfig");
  }

  public static Optional<IEntity> getSdClientTimerConfigOfCSI(IEntity csi) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(csi, "SdClientTimerConfig");
  }

  public static Optional<IEntity> getSdClientTimerConfigOfCEG(IEntity ceg) {
    return new ParameterRetrieverAR44<IEntity>().getAttribute(ceg, "SdClientTimerConfig");
  }

  public static Optional<String>
      getMinorVersionOfConsumedServiceInstance(IConsumedServiceInstance csi) {
    // Minor version and instance identifier come back as strings, exactly as retrieved by name,
    // with no numeric parsing.
    return new ParameterRetrieverAR44<String>().getAttribute(csi, "MinorVersion");
  }

  public static Optional<String>
      getInstanceIdentifierOfConsumedServiceInstance(IConsumedServiceInstance csi) {
    return new ParameterRetrieverAR44<String>().getAttribute(csi, "InstanceIdentifier");
  }

  public static Map<String, String> createVersionDrivenFindBehaviorMap() {
    // Builds a new LinkedHashMap on every call, so callers may change their copy and iteration
    // follows insertion order. The keys use hyphens and the values use underscores for the same
    // two behaviours.
    Map<String, String> ret = new LinkedHashMap<String, String>();
    ret.put("EXACT-OR-ANY-MINOR-VERSION", "EXACT_OR_ANY_MINOR_VERSION");
    ret.put("MINIMUM-MINOR-VERSION", "MINIMUM_MINOR_VERSION");
    return ret;
  }

  public static Collection<INetworkEndpoint>
      getRemoteIPAddressesOfIPSecRule(IEntity ipSecRule) {
    // Unlike the other name-based getters, this calls get on the Optional. An absent attribute
    // therefore throws NoSuchElementException, and callers must pass only entities that carry it.
    return new ParameterRetrieverAR44<Collection<INetworkEndpoint>>().getAttribute(
        ipSecRule, "RemoteIpAddresss").get();
  }

  private static Class<? extends IDiagnosticServiceInstance> getServiceInstanceClassByName(
      String className) {
    // Narrows getClassByName to subtypes of IDiagnosticServiceInstance.
    return getClassByName(className,
        IDiagnosticServiceInstance.class);
  }

  @SuppressWarnings("unchecked")
  private static <T> Class<? extends T> getClassByName(String className,
      Class<? extends T> baseClazz) {
    Class<?> clazz = null;
    try {
      // Class.forName also initializes any class it finds. These calls run during this class's
      // static initialization, once per constant.
      clazz = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      clazz = null;
    }

    // Returns null when the class is not on the classpath or is not assignable to baseClazz. Only
    // a checked match is cast.
    return clazz != null && baseClazz.isAssignableFrom(clazz) ? (Class<? extends T>) clazz : null;
  }

  public static List<? extends Numerical>
      getVs(IRuleBasedValueSpecification rbValSpec) {
    List<? extends Numerical> ret = Collections.emptyList();
    // Returns an immutable empty list when the arguments are not valid. Otherwise the list comes
    // straight from the arguments' getVs.
    if (rbValSpec.isArgumentsValid()) {
      ret = rbValSpec.getArguments().getVs();
    }
    return ret;
  }

  public static DiagnosticDebounceBehaviorEnum
      getDebounceBehavior(IDiagnosticDebounceAlgorithmProps diagDebounceAlgorithmProps) {
    // Returned directly with no validity check and no Optional wrapping, unlike the other debounce
    // getters above.
    return diagDebounceAlgorithmProps.getDebounceBehavior();
  }
}
