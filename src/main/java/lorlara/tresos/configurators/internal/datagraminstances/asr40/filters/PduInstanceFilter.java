/*
 * Concrete filters over PDU instances, for use with the apply and split helpers of the base
 * filter. KeepTxAndGivenRx and KeepGivenRxAndAllTx keep every tx instance and limit rx ones to
 * given PDU sets. FilterPduInstanceDuplicates and TxFanOutFilter keep state and accept only the
 * first instance they see per key, so each pass needs a fresh object. The remaining filters test
 * each instance without state.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.filters;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.InstanceCollector;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class PduInstanceFilter
{
  private PduInstanceFilter()
  {
  }

  /**
   * Remove all rx-instances, except NM-PDUs and those that are given as parameter-argument. Keep all tx-instances.
   */
  public static class KeepTxAndGivenRx extends AbstractInstanceFilter<AbstractPduInstance>
  {
    private final Set<IPdu> m_rxPDUs;
    private final Set<INPdu> m_nPDUs;

    public static KeepTxAndGivenRx forIPdusAndNPdus(final Set<IPdu> rxPDUs, final Set<INPdu> nPDUs)
    {
      return new KeepTxAndGivenRx(rxPDUs, nPDUs);
    }

    public static KeepTxAndGivenRx forIPdus(final Set<IPdu> rxPDUs)
    {
      return new KeepTxAndGivenRx(rxPDUs, null);
    }

    private KeepTxAndGivenRx(final Set<IPdu> rxPDUs, final Set<INPdu> nPDUs)
    {
      m_rxPDUs = rxPDUs;
      m_nPDUs = nPDUs;
    }

    private boolean isProcessedRxPdu(IPdu pdu)
    {
      // An rx PDU is kept when it is an NM PDU, one of the given N-PDUs, or one of the given rx
      // PDUs. It is also kept when InstanceCollector.multiplexedPdusReceived returns true for it
      // and the rx set.
      return isNmPdu(pdu) || isProcessedNPdu(pdu) || isProcessedRxSignalPdu(pdu);
    }

    private boolean isProcessedRxSignalPdu(IPdu pdu)
    {
      return (m_rxPDUs.contains(pdu) || InstanceCollector.multiplexedPdusReceived(pdu, m_rxPDUs));
    }

    private boolean isNmPdu(IPdu pdu)
    {
      return (pdu instanceof INmPdu);
    }

    private boolean isProcessedNPdu(IPdu pdu)
    {
      // forIPdus passes null for the N-PDU set, and this null check turns that into false.
      return (m_nPDUs != null) && m_nPDUs.contains(pdu);
    }

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      final IPdu pdu = inst.getPdu();

      // Only OUT counts as tx; every other direction goes through the rx rules.
      return inst.getDirection() == CommunicationDirectionType.OUT || isProcessedRxPdu(pdu);
    }
  }

  public static class KeepGivenRxAndAllTx extends AbstractInstanceFilter<AbstractPduInstance>
  {
    private final Set<IPdu> m_rxPDUs;

    public KeepGivenRxAndAllTx(final Set<IPdu> rxPDUs)
    {
      m_rxPDUs = rxPDUs;
    }

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      // Unlike KeepTxAndGivenRx, rx instances are kept only by direct membership, with no NM,
      // N-PDU or multiplexed cases.
      return inst.getDirection() == CommunicationDirectionType.OUT || m_rxPDUs.contains(inst.getPdu());
    }
  }

  public static class FilterPduInstanceDuplicates extends AbstractInstanceFilter<AbstractPduInstance>
  {
    /**
     * Duplicates are decided by the comparator, not by equals: the first instance seen for each
     * comparator-equal key is kept and later ones are rejected.
     */
    private final TreeSet<AbstractPduInstance> m_collectedPduInstances = new TreeSet<AbstractPduInstance>(DefaultPduInstanceComparator.INSTANCE);

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      if (!m_collectedPduInstances.contains(inst))
      {
        m_collectedPduInstances.add(inst);

        return true;
      }

      return false;
    }
  }

  public static class FilterEmptySignalPduInstances extends AbstractInstanceFilter<AbstractPduInstance>
  {
    private final LinkedHashMap<AbstractPduInstance, List<SignalInstance>> m_srcSignalPduInsts;

    public FilterEmptySignalPduInstances(LinkedHashMap<AbstractPduInstance, List<SignalInstance>> srcSignalPduInsts)
    {
      m_srcSignalPduInsts = srcSignalPduInsts;
    }

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      // Precondition: every instance passed in must be a key of the map; an instance mapped to an
      // empty signal list is rejected.
      return !m_srcSignalPduInsts.get(inst).isEmpty();
    }
  }

  public static class ClassFilter extends AbstractInstanceFilter<AbstractPduInstance>
  {
    private final Class<?> m_clazz;

    public ClassFilter(Class<?> clazz)
    {
      m_clazz = clazz;
    }

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      return m_clazz.isInstance(inst);
    }

  }

  public static class TxFanOutFilter extends AbstractInstanceFilter<AbstractPduInstance>
  {
    /**
     * Set.add returns false for a PDU already seen, so among fan-out-active instances only the
     * first for each PDU is kept; all other instances pass.
     */
    private final Set<IPdu> m_collectedTxFanoutPDUs = new LinkedHashSet<IPdu>(); 

    @Override
    public boolean retainInst(AbstractPduInstance inst)
    {
      if (inst.isActiveForTxFanout())
      {
        return m_collectedTxFanoutPDUs.add(inst.getPdu());
      }

      return true;
    }
  }

  public static AbstractInstanceFilter<AbstractPduInstance> makeTxFanoutAndClassFilter(Class<?> clazz)
  {
    // TxFanOutFilter runs first and records the PDU even when ClassFilter then rejects the
    // instance. A later instance of the requested class that shares that PDU is therefore dropped.
    return AbstractInstanceFilter.and(new TxFanOutFilter(), new ClassFilter(clazz));
  }
}
