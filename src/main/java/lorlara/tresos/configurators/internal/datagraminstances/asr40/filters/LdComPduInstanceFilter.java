/*
 * Decides which PDU instances go to the LdCom path. An instance is kept only when LdCom
 * configuration is present and its PDU is an I-signal I-PDU that passes every mapping, timing and
 * port check here. The constructor precomputes two exclusion sets from the ECU and system: the
 * I-signal I-PDUs in the ECU's PDU groups, and the signals on either side of its gateway signal
 * mappings. retainInst chains the checks with short-circuiting, so each later check may assume the
 * earlier ones passed. checkSigPort relies on the single signal-to-PDU mapping that
 * checkSigToPduMapping has already confirmed.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.filters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComDataTypeHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter.DataFilterTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IISignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TransferPropertyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.IEventControlledTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeCondition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class LdComPduInstanceFilter extends AbstractInstanceFilter<AbstractPduInstance>
{
  private final boolean m_ldComPresent;
  private final ComDataTypeHelper.ISwDataDefPropsHelper m_swDataDefPropsHelper;
  /**
   * Keyed by signal and direction; checkSigPort looks up the port for the instance's single mapped
   * signal together with the instance's direction.
   */
  private final LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> m_signalPortMap;
  /**
   * Signals on the source or target side of any gateway signal mapping of the ECU; an instance
   * whose mapped signal is in this set is rejected.
   */
  private final LinkedHashSet<IISignal> m_sigsOfGwMappings;
  /**
   * All I-signal I-PDUs of the ECU's PDU groups; membership rejects an instance in retainInst
   * whatever the other checks return.
   */
  private final LinkedHashSet<IISignalIPdu> m_pdusOfPduGroups;

  // @formatter:off
  private static final List<TransferPropertyEnum> TRIGGERED_TRANSFER_PROPERTIES = 
      Arrays.asList(TransferPropertyEnum.TRIGGERED, 
                    TransferPropertyEnum.TRIGGEREDWITHOUTREPETITION); 
  // @formatter:on

  public LdComPduInstanceFilter(boolean isLdComConfigPresent, ComDataTypeHelper.ISwDataDefPropsHelper swDataDefPropsHelper, LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> signalPortMap,
      IEcuInstance ecu, ISystem sys)
  {
    m_ldComPresent = isLdComConfigPresent;
    m_swDataDefPropsHelper = swDataDefPropsHelper;
    m_signalPortMap = signalPortMap;
    // Both exclusion sets are built once here, so retainInst only does membership tests for each
    // instance.
    m_pdusOfPduGroups = getPdusOfPduGroups(Collector.getPduGroupsOfEcuInstance(ecu));
    m_sigsOfGwMappings = getSigsOfGwMappings(ecu, sys);
  }

  /**
   * Returns an empty set when the ECU has no gateway element. Otherwise it collects the I-signals
   * of both triggerings of each mapping, and the set merges duplicates.
   */
  private LinkedHashSet<IISignal> getSigsOfGwMappings(IEcuInstance ecu, ISystem sys)
  {
    final LinkedHashSet<IISignal> ret = new LinkedHashSet<IISignal>();
    final IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(sys, ecu);

    if (gw != null)
    {
      for (IISignalMapping sigMapping : gw.getSignalMappings())
      {
        ret.addAll(getSigOfSigTriggering(sigMapping.getSourceSignal()));
        ret.addAll(getSigOfSigTriggering(sigMapping.getTargetSignal()));
      }
    }

    return ret;
  }

  /**
   * Wraps the triggering's signal in a set so callers can addAll it; a null triggering, or one
   * without a signal, gives an empty set instead of a null entry.
   */
  private LinkedHashSet<IISignal> getSigOfSigTriggering(IISignalTriggering st)
  {
    final LinkedHashSet<IISignal> ret = new LinkedHashSet<IISignal>();

    if (st != null && st.getISignal() != null)
    {
      ret.add(st.getISignal());
    }

    return ret;
  }

  @Override
  public boolean retainInst(AbstractPduInstance inst)
  {
    // Null when the instance's PDU is not an I-signal I-PDU, which makes the check on the
    // following lines fail.
    final IISignalIPdu sigIPdu = getISignalIPdu(inst);
    boolean ret = false;

    ret = (m_ldComPresent);
    ret = (ret && sigIPdu != null);

    // Order matters. checkPduTxTiming runs only once sigIPdu is known to be non-null. checkSigPort
    // runs only after the mapping check passed, so a single signal-to-PDU mapping exists.
    ret = (ret && checkSigToPduMapping(sigIPdu, inst));
    ret = (ret && checkPduTxTiming(sigIPdu, inst));
    ret = (ret && checkSigPort(inst));

    // Applied after the chained checks and independently of them: a PDU that belongs to any of the
    // ECU's PDU groups is never kept.
    if (m_pdusOfPduGroups.contains(sigIPdu))
    {
      ret = false;
    }

    return ret;
  }

  /**
   * Passes only when the PDU has exactly one signal mapping. That signal must be a byte array,
   * packed opaque from position 0, triggered when tx, without an update bit, and not used by a
   * gateway mapping. For example, a PDU with two mappings gets a null mapping and fails at the
   * first step.
   */
  private boolean checkSigToPduMapping(IISignalIPdu sigIPdu, AbstractPduInstance inst)
  {
    final IISignalToIPduMapping s2pMapping = getOnlyISignalToIPduMapping(sigIPdu);
    boolean ret = true;

    ret = (ret && s2pMapping != null);
    ret = (ret && isDataTypeByteArray(s2pMapping));
    ret = (ret && isOpaque(s2pMapping));
    ret = (ret && isStartPositionZero(s2pMapping));
    ret = (ret && isTransferPropertyTriggered(s2pMapping, inst.getDirection()));
    ret = (ret && isNoUpdateBitPositionDefined(s2pMapping));

    // ret being true here means s2pMapping passed the non-null check, so its signal can be read.
    if (ret && m_sigsOfGwMappings.contains(s2pMapping.getISignal()))
    {
      ret = false;
    }

    return ret;
  }

  /**
   * Rx instances pass regardless of timing. A tx instance needs a transmission mode declaration
   * with no minimum delay, only a true-mode timing, and no data filter other than ALWAYS in its
   * mode conditions. It must also have no mode-driven conditions and an event-controlled true
   * timing with zero repetitions.
   */
  private boolean checkPduTxTiming(IISignalIPdu sigIPdu, AbstractPduInstance inst)
  {
    final CommunicationDirectionType dir = inst.getDirection();
    final Optional<IIPduTiming> optPduTiming = SystemModelAdaptor.getIPduTimingSpecification(sigIPdu);
    final ITransmissionModeDeclaration tmd = (optPduTiming.isPresent()) ? optPduTiming.get().getTransmissionModeDeclaration() : null;
    boolean ret = false;

    // A tx instance without a declaration fails here, including one whose PDU has no timing
    // specification at all.
    if (dir.equals(CommunicationDirectionType.IN) || tmd != null)
    {
      ret = true;
    }

    if (ret)
    {
      // rx PDUs need no further timing checks
      if (ret && !dir.equals(CommunicationDirectionType.IN))
      {
        // get() is reached only for tx with a non-null tmd, and tmd can be non-null only when the
        // timing Optional is present.
        ret = (ret && (isNoMinimumDelayDefined(optPduTiming.get())));
        ret = (ret && (isOnlyTxModeTrueTimingDefined(tmd)));
        ret = (ret && (isDataFilterAlwaysOrNoTxModeDefined(tmd)));
        ret = (ret && (isNoModeDrivenTxModeConditionDefined(tmd)));
        ret = (ret && (isOnlyEventControlledTimingWithNoRepetitionDefined(tmd)));
      }
    }

    return ret;
  }

  /**
   * Recomputes the single mapping from the instance. retainInst calls this only after
   * checkSigToPduMapping passed, so s2pMapping is non-null. The port must exist and have no
   * timeout, no first timeout, and no data filter other than ALWAYS.
   */
  private boolean checkSigPort(AbstractPduInstance inst)
  {
    final IISignalToIPduMapping s2pMapping = getOnlyISignalToIPduMapping(getISignalIPdu(inst));
    final Pair<IISignal, CommunicationDirectionType> sigMapKey = new Pair<IISignal, CommunicationDirectionType>(s2pMapping.getISignal(), inst.getDirection());
    final IISignalPort sigPort = m_signalPortMap.get(sigMapKey);
    boolean ret = true;

    ret = (ret && sigPort != null);
    ret = (ret && isNoTimeoutDefined(sigPort));
    ret = (ret && isNoFirstTimeoutDefined(sigPort));
    ret = (ret && isNoDataFilterDefinedOrAlways(sigPort));

    return ret;
  }

  /**
   * Derives the signal's Com type through the data-def-props helper with an OK status object; only
   * a byte-array type passes.
   */
  private boolean isDataTypeByteArray(IISignalToIPduMapping s2pMapping)
  {
    final IISignal sig = s2pMapping.getISignal();

    return ComDataTypeHelper.isByteArray(ComDataTypeHelper.getComSignalType(sig, m_swDataDefPropsHelper, APIOperationStatus.getOkStatus()));
  }

  private boolean isOpaque(IISignalToIPduMapping s2pMapping)
  {
    return ByteOrderEnum.OPAQUE.equals(s2pMapping.getPackingByteOrder());
  }

  private boolean isStartPositionZero(IISignalToIPduMapping s2pMapping)
  {
    // A start position that is not marked valid fails whatever value it holds.
    return s2pMapping.isStartPositionValid() && s2pMapping.getStartPosition() == 0;
  }

  private boolean isTransferPropertyTriggered(IISignalToIPduMapping s2pMapping, CommunicationDirectionType dir)
  {
    // Rx always passes. For tx, a missing transfer property becomes null, which is not in the
    // list, so it fails; only TRIGGERED and TRIGGEREDWITHOUTREPETITION pass.
    return (dir.equals(CommunicationDirectionType.IN)) ? true : TRIGGERED_TRANSFER_PROPERTIES.contains(SystemModelAdaptor.getTransferProperty(s2pMapping).orElse(null));
  }

  private boolean isNoUpdateBitPositionDefined(IISignalToIPduMapping s2pMapping)
  {
    return !s2pMapping.isUpdateIndicationBitPositionValid();
  }

  private boolean isNoMinimumDelayDefined(IIPduTiming pduTiming)
  {
    return !pduTiming.isMinimumDelayValid();
  }

  private boolean isOnlyTxModeTrueTimingDefined(ITransmissionModeDeclaration tmd)
  {
    // Requires a true-mode timing and forbids any false-mode timing.
    return tmd.getTransmissionModeFalseTiming() == null && tmd.getTransmissionModeTrueTiming() != null;
  }

  /**
   * Conditions without a data filter are skipped, and an empty condition set passes. The first
   * filter whose type is not ALWAYS, or whose type cannot be determined, fails the check and ends
   * the loop.
   */
  private boolean isDataFilterAlwaysOrNoTxModeDefined(ITransmissionModeDeclaration tmd)
  {
    final Set<? extends ITransmissionModeCondition> txModeConditions = tmd.getTransmissionModeConditions();
    boolean ret = true;

    for (ITransmissionModeCondition cond : txModeConditions)
    {
      if (cond.getDataFilter() != null)
      {
        if (SystemModelAdaptor.getDataFilterType(cond.getDataFilter()).orElse(null) != DataFilterTypeEnum.ALWAYS)
        {
          ret = false;
          break;
        }
      }
    }

    return ret;
  }

  private boolean isNoModeDrivenTxModeConditionDefined(ITransmissionModeDeclaration tmd)
  {
    return tmd.getModeDrivenFalseConditions().isEmpty() && tmd.getModeDrivenTrueConditions().isEmpty();
  }

  /**
   * True only when the true-mode timing has no cyclic part and has an event-controlled part with a
   * valid repetition count of exactly 0. A count of 1, or an unset count, fails.
   */
  private boolean isOnlyEventControlledTimingWithNoRepetitionDefined(ITransmissionModeDeclaration tmd)
  {
    final ITransmissionModeTiming txModeTrueTiming = tmd.getTransmissionModeTrueTiming();
    boolean ret = false;

    if (txModeTrueTiming != null)
    {
      if (txModeTrueTiming.getCyclicTiming() == null && txModeTrueTiming.getEventControlledTiming() != null)
      {
        final IEventControlledTiming ect = txModeTrueTiming.getEventControlledTiming();

        ret = (ect.isNumberOfRepetitionsValid() && ect.getNumberOfRepetitions() == 0);
      }
    }

    return ret;
  }

  private boolean isNoTimeoutDefined(IISignalPort sigPort)
  {
    return !sigPort.isTimeoutValid();
  }

  private boolean isNoFirstTimeoutDefined(IISignalPort sigPort)
  {
    return !sigPort.isFirstTimeoutValid();
  }

  private boolean isNoDataFilterDefinedOrAlways(IISignalPort sigPort)
  {
    // A filter whose type cannot be determined becomes null and fails, the same as a type other
    // than ALWAYS.
    return (sigPort.getDataFilter() == null) || SystemModelAdaptor.getDataFilterType(sigPort.getDataFilter()).orElse(null) == DataFilterTypeEnum.ALWAYS;
  }

  /**
   * Merges the I-signal I-PDUs of all given groups; a PDU that is in several groups appears once.
   */
  private LinkedHashSet<IISignalIPdu> getPdusOfPduGroups(Collection<IISignalIPduGroup> pduGroupsOfEcuInstance)
  {
    final LinkedHashSet<IISignalIPdu> ret = new LinkedHashSet<IISignalIPdu>();

    for (IISignalIPduGroup pduGroup : pduGroupsOfEcuInstance)
    {
      ret.addAll(SystemModelAdaptor.getISignalIPdusOfIPduGroup(pduGroup));
    }

    return ret;
  }

  private IISignalIPdu getISignalIPdu(AbstractPduInstance inst)
  {
    IISignalIPdu ret = null;
    final IPdu pdu = inst.getPdu();

    if (pdu instanceof IISignalIPdu)
    {
      ret = (IISignalIPdu) pdu;
    }

    return ret;
  }

  /**
   * Returns null when sigIPdu is null or has zero or several mappings; with exactly one mapping,
   * returns that single map value.
   */
  private IISignalToIPduMapping getOnlyISignalToIPduMapping(IISignalIPdu sigIPdu)
  {
    IISignalToIPduMapping ret = null;

    if (sigIPdu != null && sigIPdu.getISignalToPduMappings().size() == 1)
    {
      ret = sigIPdu.getISignalToPduMappings().values().iterator().next();
    }

    return ret;
  }
}
