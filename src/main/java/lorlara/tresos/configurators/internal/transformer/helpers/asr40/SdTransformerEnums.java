/*
 * Defines the vocabulary for naming service discovery parameters by role. PropType lists the
 * abstract timer, method and capability-record properties. RoleType maps each property to a client
 * or server parameter name, paired with a boolean flag. Callers choose a role, then ask it for the
 * name and flag of a property.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.lib2.api.util.Pair;

import java.util.LinkedHashMap;

public class SdTransformerEnums
{
  /**
   * Enum used to look-up sub container (client/server) parameter names and fixedness
   *
   */
  public enum RoleType
  {
    /**
     * Its toString gives "Client", and it resolves properties through the client lookup table.
     */
    CLIENT("Client")
    {
      @Override
      public Pair<String, Boolean> getConfigParam(PropType property)
      {
        return (CLIENT_PARAM_LOOKUP.get(property));
      }
    },
    SERVER("Server")
    {
      @Override
      public Pair<String, Boolean> getConfigParam(PropType property)
      {
        return (SERVER_PARAM_LOOKUP.get(property));
      }
    };

    /**
     * Both tables are filled once, in the static initializer, and are only read afterwards. Every
     * PropType constant has an entry in each, so getConfigParam returns null only for a null
     * property.
     */
    private static final LinkedHashMap<PropType, Pair<String, Boolean>> CLIENT_PARAM_LOOKUP;
    private static final LinkedHashMap<PropType, Pair<String, Boolean>> SERVER_PARAM_LOOKUP;

    static
    {
      CLIENT_PARAM_LOOKUP = createClientParamLookUp();
      SERVER_PARAM_LOOKUP = createServerParamLookUp();
    }

    private final String paramString;

    private RoleType(String paramString)
    {
      this.paramString = paramString;
    }

    /**
     * Returns the display string, "Client" or "Server", instead of the constant name.
     */
    @Override
    public String toString()
    {
      return (paramString);
    }

    /**
     * Returns the role-specific parameter name and the flag that the type's Javadoc calls
     * fixedness.
     */
    public abstract Pair<String, Boolean> getConfigParam(PropType property);

    /**
     * In the client table every flag is TRUE except the one for TTL.
     */
    private static LinkedHashMap<PropType, Pair<String, Boolean>> createClientParamLookUp()
    {
      LinkedHashMap<PropType, Pair<String, Boolean>> ret = new LinkedHashMap<>();
      ret.put(PropType.INITIAL_DELAY_MAX, new Pair<>("SdClientTimerInitialFindDelayMax", Boolean.TRUE));
      ret.put(PropType.INITIAL_DELAY_MIN, new Pair<>("SdClientTimerInitialFindDelayMin", Boolean.TRUE));
      ret.put(PropType.INITIAL_REPETITION_BASE_DELAY, new Pair<>("SdClientTimerInitialFindRepetitionsBaseDelay", Boolean.TRUE));
      ret.put(PropType.INITIAL_REPETITION_MAX, new Pair<>("SdClientTimerInitialFindRepetitionsMax", Boolean.TRUE));
      ret.put(PropType.CYCLIC_DELAY, new Pair<>("SdClientTimerRequestCyclicDelay", Boolean.TRUE));
      ret.put(PropType.REQUEST_RESPONSE_MAX_DELAY, new Pair<>("SdClientTimerRequestResponseMaxDelay", Boolean.TRUE));
      ret.put(PropType.REQUEST_RESPONSE_MIN_DELAY, new Pair<>("SdClientTimerRequestResponseMinDelay", Boolean.TRUE));
      ret.put(PropType.TTL, new Pair<>("SdClientTimerTTL", Boolean.FALSE));
      ret.put(PropType.METHODS, new Pair<>("SdConsumedMethods", Boolean.TRUE));
      ret.put(PropType.CAPABILITY_RECORD_KEY_VALUE_PREFIX, new Pair<>("SdClientServiceCapabilityRecord", Boolean.TRUE));
      return ret;
    }

    /**
     * In the server table the two request-response delays and TTL are FALSE; all other flags are
     * TRUE.
     */
    private static LinkedHashMap<PropType, Pair<String, Boolean>> createServerParamLookUp()
    {
      LinkedHashMap<PropType, Pair<String, Boolean>> ret = new LinkedHashMap<>();
      ret.put(PropType.INITIAL_DELAY_MAX, new Pair<>("SdServerTimerInitialOfferDelayMax", Boolean.TRUE));
      ret.put(PropType.INITIAL_DELAY_MIN, new Pair<>("SdServerTimerInitialOfferDelayMin", Boolean.TRUE));
      ret.put(PropType.INITIAL_REPETITION_BASE_DELAY, new Pair<>("SdServerTimerInitialOfferRepetitionBaseDelay", Boolean.TRUE));
      ret.put(PropType.INITIAL_REPETITION_MAX, new Pair<>("SdServerTimerInitialOfferRepetitionsMax", Boolean.TRUE));
      ret.put(PropType.CYCLIC_DELAY, new Pair<>("SdServerTimerOfferCyclicDelay", Boolean.TRUE));
      ret.put(PropType.REQUEST_RESPONSE_MAX_DELAY, new Pair<>("SdServerTimerRequestResponseMaxDelay", Boolean.FALSE));
      ret.put(PropType.REQUEST_RESPONSE_MIN_DELAY, new Pair<>("SdServerTimerRequestResponseMinDelay", Boolean.FALSE));
      ret.put(PropType.TTL, new Pair<>("SdServerTimerTTL", Boolean.FALSE));
      ret.put(PropType.METHODS, new Pair<>("SdProvidedMethods", Boolean.TRUE));
      ret.put(PropType.CAPABILITY_RECORD_KEY_VALUE_PREFIX, new Pair<>("SdServerCapabilityRecord", Boolean.TRUE));
      return ret;
    }
  }

  /**
   * Enum used to look-up both client and server parameters
   *
   */
  public enum PropType
  {
    /**
     * The declaration order matches the insertion order of both lookup tables, so both
     * LinkedHashMaps iterate in this order.
     */
    INITIAL_DELAY_MAX,
    INITIAL_DELAY_MIN,
    INITIAL_REPETITION_BASE_DELAY,
    INITIAL_REPETITION_MAX,
    CYCLIC_DELAY,
    REQUEST_RESPONSE_MAX_DELAY,
    REQUEST_RESPONSE_MIN_DELAY,
    TTL,
    METHODS,
    CAPABILITY_RECORD_KEY_VALUE_PREFIX
  }
}
