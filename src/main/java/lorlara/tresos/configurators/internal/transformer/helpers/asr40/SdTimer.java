/*
 * Converts an Ethernet topology's service discovery server or client configuration into an
 * immutable set of timer values, so that timer configurations can be compared and ordered. The two
 * static factories read the cyclic delay and TTL themselves, then share one builder for the
 * initial-delay and request-response settings. Values whose validity flag is false, and values
 * from missing sub-configurations, become null. Decimal values are rounded to three places so that
 * equal settings compare equal.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IInitialSdDelayConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IRequestResponseDelay;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdClientConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdServerConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The natural order compares the fields one after another, from the initial delays down to the
 * TTL, and treats null as smaller than any value.
 */
public class SdTimer implements Comparable<SdTimer>
{
  /**
   *  Number of decimals for timer values.
   */
  private static final int TIMER_FLOAT_SCALE = 3;    // 3 decimals

  /**
   * All fields are public, final and nullable; null means the setting was absent or flagged
   * invalid in the source configuration.
   */
  public final BigDecimal m_initialDelayMax;
  public final BigDecimal m_initialDelayMin;
  public final BigDecimal m_initialRepetitionBaseDelay;
  public final Long       m_initialRepetitionMax;
  public final BigDecimal m_cyclicDelay;
  public final BigDecimal m_requestResponseMaxDelay;
  public final BigDecimal m_requestResponseMinDelay;
  public final Long m_ttl;

  public SdTimer(BigDecimal initialDelayMax, BigDecimal initialDelayMin, BigDecimal initialRepetitionBaseDelay, Long initialRepetitionMax, BigDecimal cyclicDelay, BigDecimal requestResponseMaxDelay, BigDecimal requestResponseMinDelay, Long ttl)
  {
    m_initialDelayMax = initialDelayMax;
    m_initialDelayMin = initialDelayMin;
    m_initialRepetitionBaseDelay = initialRepetitionBaseDelay;
    m_initialRepetitionMax = initialRepetitionMax;
    m_cyclicDelay = cyclicDelay;
    m_requestResponseMaxDelay = requestResponseMaxDelay;
    m_requestResponseMinDelay = requestResponseMinDelay;
    m_ttl = ttl;
  }

  /**
   * Only server timers carry a cyclic delay, taken from the offer cyclic delay when its flag is
   * valid.
   */
  public static SdTimer newServerTimerInstance(ISdServerConfig serverConfig)
  {
    BigDecimal cyclicDelay = createBigDecimalIfValid(serverConfig.getOfferCyclicDelay(), serverConfig.isOfferCyclicDelayValid());
    Long ttl = createLongIfValid(serverConfig.getTtl(), serverConfig.isTtlValid());
    return newTimerInstance(cyclicDelay, ttl, serverConfig.getRequestResponseDelay(), serverConfig.getInitialOfferBehavior());
  }

  public static SdTimer newClientTimerInstance(ISdClientConfig clientConfig)
  {
    // A client timer always has a null cyclic delay, so in compareTo it sorts before a server
    // timer whose four earlier fields are equal.
    BigDecimal cyclicDelay = null;  // for a client this parameter is null
    Long ttl = createLongIfValid(clientConfig.getTtl(), clientConfig.isTtlValid());
    return newTimerInstance(cyclicDelay, ttl, clientConfig.getRequestResponseDelay(), clientConfig.getInitialFindBehavior());
  }

  /**
   * A null delayConfig leaves all four initial-delay fields null, and a null responseDelay leaves
   * both request-response fields null.
   */
  private static SdTimer newTimerInstance(BigDecimal cyclicDelay, Long ttl, IRequestResponseDelay responseDelay, IInitialSdDelayConfig delayConfig)
  {
    BigDecimal initialDelayMax = delayConfig != null ? createBigDecimalIfValid(delayConfig.getInitialDelayMaxValue(), delayConfig.isInitialDelayMaxValueValid()) : null;
    BigDecimal initialDelayMin = delayConfig != null ? createBigDecimalIfValid(delayConfig.getInitialDelayMinValue(), delayConfig.isInitialDelayMinValueValid()) : null;
    BigDecimal initialRepetitionBaseDelay = delayConfig != null ? createBigDecimalIfValid(delayConfig.getInitialRepetitionsBaseDelay(), delayConfig.isInitialRepetitionsBaseDelayValid()) : null;
    Long initialRepetitionMax = delayConfig != null ? createLongIfValid(delayConfig.getInitialRepetitionsMax(), delayConfig.isInitialRepetitionsMaxValid()) : null;

    // The request-response values have no validity flag, so they are always taken when the delay
    // object is present.
    BigDecimal requestResponseMaxDelay = responseDelay != null ? createTimerBigDecimal(responseDelay.getMaxValue()) : null;
    BigDecimal requestResponseMinDelay = responseDelay != null ? createTimerBigDecimal(responseDelay.getMinValue()) : null;

    return new SdTimer(initialDelayMax,
                       initialDelayMin,
                       initialRepetitionBaseDelay,
                       initialRepetitionMax,
                       cyclicDelay,
                       requestResponseMaxDelay,
                       requestResponseMinDelay,
                       ttl);
  }

  /**
   * The exact binary value of the double is rounded half-up to three decimals, e.g. 0.0625 becomes
   * 0.063 and 2.5 becomes 2.500.
   */
  private static BigDecimal createTimerBigDecimal(double value)
  {
    return new BigDecimal(value).setScale(TIMER_FLOAT_SCALE, RoundingMode.HALF_UP);
  }

  /**
   * Returns the first non-zero field comparison. BigDecimal.compareTo ignores scale, and all
   * decimals here share scale 3 anyway.
   */
  @Override
  public int compareTo(SdTimer o)
  {
    int comparedInitialDelayMax = nullSafeCompare(m_initialDelayMax, o.m_initialDelayMax);
    if(comparedInitialDelayMax != 0)
    {
      return comparedInitialDelayMax;
    }
    int comparedInitialDelayMin = nullSafeCompare(m_initialDelayMin, o.m_initialDelayMin);
    if(comparedInitialDelayMin != 0)
    {
      return comparedInitialDelayMin;
    }
    int comparedInitialRepetitionBaseDelay = nullSafeCompare(m_initialRepetitionBaseDelay, o.m_initialRepetitionBaseDelay);
    if(comparedInitialRepetitionBaseDelay != 0)
    {
      return comparedInitialRepetitionBaseDelay;
    }
    int comparedInitialRepetitionMax = nullSafeCompare(m_initialRepetitionMax, o.m_initialRepetitionMax);
    if(comparedInitialRepetitionMax != 0)
    {
      return comparedInitialRepetitionMax;
    }
    int comparedCyclicDelay = nullSafeCompare(m_cyclicDelay, o.m_cyclicDelay);
    if(comparedCyclicDelay != 0)
    {
      return comparedCyclicDelay;
    }
    int comparedRequestResponseMaxDelay = nullSafeCompare(m_requestResponseMaxDelay, o.m_requestResponseMaxDelay);
    if(comparedRequestResponseMaxDelay != 0)
    {
      return comparedRequestResponseMaxDelay;
    }
    int comparedRequestResponseMinDelay = nullSafeCompare(m_requestResponseMinDelay, o.m_requestResponseMinDelay);
    if(comparedRequestResponseMinDelay != 0)
    {
      return comparedRequestResponseMinDelay;
    }
    return nullSafeCompare(m_ttl, o.m_ttl);
  }

  /**
   * Null equals null and sorts before any non-null value; e.g. (null, 5) gives -1 and (5, null)
   * gives 1.
   */
  private static <T extends Comparable<T>> int nullSafeCompare(T lhs, T rhs)
  {
    return (lhs == null ? (rhs == null ? 0 : -1) : (rhs == null ? 1 : lhs.compareTo(rhs)));
  }

  /**
   * Returns null instead of the rounded value when the flag is false, whatever val holds.
   */
  public static BigDecimal createBigDecimalIfValid(double val, boolean isValValid)
  {
    return isValValid ? createTimerBigDecimal(val) : null;
  }

  /**
   * An invalid flag yields null rather than 0, so a TTL of 0 stays distinct from an absent TTL.
   */
  public static Long createLongIfValid(long val, boolean isValValid)
  {
    return isValValid ? Long.valueOf(val) : null;
  }
}
