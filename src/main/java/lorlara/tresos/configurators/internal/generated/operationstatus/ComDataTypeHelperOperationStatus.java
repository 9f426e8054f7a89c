/*
 * Defines the statuses reported about signals, base types, their encodings and their bit lengths.
 * Each has a registered code string and a static factory method that builds the status with
 * severity 2 and its message arguments. Loading the class first registers a resource bundle and
 * then registers every code with OperationStatusRegistry. The nested factory rebuilds a status
 * from a bare code by reading that code's severity back from the registry.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

public class ComDataTypeHelperOperationStatus extends APIOperationStatus {

  /**
   * Every code registered below is this prefix, an underscore and a number, for example DTIC_1 or
   * DTIC_10.
   */
  public static final String CODEPREFIX = "DTIC";

  static {
    // Static initializers run in textual order, so this bundle is registered before any of the
    // register calls in the field initializers below. Its key is the same string that
    // getResourceBundleName returns.
    ResourceHandler.registerResourceBundle("ComDataTypeHelperOperationStatus",
        "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
        ComDataTypeHelperOperationStatus.class.getClassLoader());
  }

  /**
   * Each register call takes the class, a symbolic name, the code and a severity, and the string
   * it returns is kept as the constant that the matching factory method passes on. Every code in
   * this class is registered with severity 2.
   */
  public static final String CODE_NO_BIT_LENGTH_IN_SWBASETYPE_OR_SIGNAL = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "NO_BIT_LENGTH_IN_SWBASETYPE_OR_SIGNAL",
          "DTIC_1", 2);

  public static final String CODE_NO_BIT_LENGTH_IN_SWBASETYPE = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "NO_BIT_LENGTH_IN_SWBASETYPE", "DTIC_2",
          2);

  public static final String CODE_UNEXPECTED_ENCODING_DYN_SWBASETYPE = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "UNEXPECTED_ENCODING_DYN_SWBASETYPE",
          "DTIC_3", 2);

  public static final String CODE_SWBASETYPE_NO_ENCODING = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "SWBASETYPE_NO_ENCODING", "DTIC_5",
          2);

  public static final String CODE_SWBASETYPE_UNKNOWN_ENCODING = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "SWBASETYPE_UNKNOWN_ENCODING", "DTIC_6",
          2);

  public static final String CODE_NO_COMSIGNALTYPE_FOR_ENCODING_AND_BITLENGTH = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "NO_COMSIGNALTYPE_FOR_ENCODING_AND_BITLENGTH", "DTIC_7",
          2);

  public static final String CODE_BITLENGTH_AND_ENCODING_ARE_INCONSISTENT = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "BITLENGTH_AND_ENCODING_ARE_INCONSISTENT", "DTIC_8",
          2);

  public static final String CODE_SIGNAL_HAS_NO_SWBASETYPE = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "SIGNAL_HAS_NO_SWBASETYPE", "DTIC_9",
          2);

  public static final String CODE_SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE = OperationStatusRegistry
      .register(ComDataTypeHelperOperationStatus.class, "SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE", "DTIC_10",
          2);

  /**
   * Returns the key under which the static block registered the bundle.
   */
  public String getResourceBundleName() {
    return "ComDataTypeHelperOperationStatus";
  }

  /**
   * Builds a status from only a code and its arguments, for callers that do not go through the
   * named static methods.
   */
  public static class ComDataTypeHelperOperationStatusFactory
      implements IOperationStatusFactory<ComDataTypeHelperOperationStatus> {

    /**
     * The severity is read from the registry entry for this class and code rather than fixed, and
     * userStatus is always false.
     */
    @Override
    public ComDataTypeHelperOperationStatus newStatus(String code, Object[] parameters) {
      return new ComDataTypeHelperOperationStatus(code, OperationStatusRegistry
          .getSeverity(ComDataTypeHelperOperationStatus.class, code), parameters, false);
    }

    /**
     * Same lookup as above, but the given time is passed through to the constructor that takes a
     * timestamp.
     */
    @Override
    public ComDataTypeHelperOperationStatus newStatus(String code, Object[] parameters, Date time) {
      return new ComDataTypeHelperOperationStatus(code, OperationStatusRegistry
          .getSeverity(ComDataTypeHelperOperationStatus.class, code), parameters, false, time);
    }

    public Class<ComDataTypeHelperOperationStatus> getOperationStatusClass() {
      return ComDataTypeHelperOperationStatus.class;
    }
  }

  /**
   * Being protected, this constructor leaves outside callers with the static methods, the nested
   * factory or the public timestamp constructor.
   */
  protected ComDataTypeHelperOperationStatus(String code, int severity, Object[] parameters,
      boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public ComDataTypeHelperOperationStatus(String code, int severity, Object[] parameters,
      boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * Each static method hardcodes severity 2, the same number registered for its code. It passes
   * its arguments, in declaration order, as the message parameters.
   */
  public static final ComDataTypeHelperOperationStatus NO_BIT_LENGTH_IN_SWBASETYPE_OR_SIGNAL(String signalName) {
    return new ComDataTypeHelperOperationStatus(CODE_NO_BIT_LENGTH_IN_SWBASETYPE_OR_SIGNAL, 2, new Object[] {
        signalName }, false);
  }

  public static final ComDataTypeHelperOperationStatus NO_BIT_LENGTH_IN_SWBASETYPE(String signalName,
      long bitLength) {
    // The long is boxed into a Long so that it fits the Object array; signalName "S" with
    // bitLength 16 gives the parameters {"S", 16L}.
    return new ComDataTypeHelperOperationStatus(CODE_NO_BIT_LENGTH_IN_SWBASETYPE, 2, new Object[] {
        signalName, new Long( bitLength ) }, false);
  }

  public static final ComDataTypeHelperOperationStatus UNEXPECTED_ENCODING_DYN_SWBASETYPE(String container,
      String encoding) {
    return new ComDataTypeHelperOperationStatus(CODE_UNEXPECTED_ENCODING_DYN_SWBASETYPE, 2, new Object[] {
        container, encoding }, false);
  }

  public static final ComDataTypeHelperOperationStatus SWBASETYPE_NO_ENCODING(String baseType) {
    return new ComDataTypeHelperOperationStatus(CODE_SWBASETYPE_NO_ENCODING, 2, new Object[] {
        baseType }, false);
  }

  public static final ComDataTypeHelperOperationStatus SWBASETYPE_UNKNOWN_ENCODING(String autosarEncoding,
      String baseType) {
    return new ComDataTypeHelperOperationStatus(CODE_SWBASETYPE_UNKNOWN_ENCODING, 2, new Object[] {
        autosarEncoding, baseType }, false);
  }

  public static final ComDataTypeHelperOperationStatus NO_COMSIGNALTYPE_FOR_ENCODING_AND_BITLENGTH(String sigEncoding,
      long bitLength) {
    // Same shape as the method above: encoding first, then the bit length boxed as a Long.
    return new ComDataTypeHelperOperationStatus(CODE_NO_COMSIGNALTYPE_FOR_ENCODING_AND_BITLENGTH, 2, new Object[] {
        sigEncoding, new Long( bitLength ) }, false);
  }

  public static final ComDataTypeHelperOperationStatus BITLENGTH_AND_ENCODING_ARE_INCONSISTENT(String sigEncoding,
      long bitLength) {
    return new ComDataTypeHelperOperationStatus(CODE_BITLENGTH_AND_ENCODING_ARE_INCONSISTENT, 2, new Object[] {
        sigEncoding, new Long( bitLength ) }, false);
  }

  /**
   * Carries the encoding as a second parameter, unlike SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE
   * below, which carries only the signal name.
   */
  public static final ComDataTypeHelperOperationStatus SIGNAL_HAS_NO_SWBASETYPE(String signalName, String comSignalEncoding) {
    return new ComDataTypeHelperOperationStatus(CODE_SIGNAL_HAS_NO_SWBASETYPE, 2, new Object[] {
        signalName, comSignalEncoding }, false);
  }

  public static final ComDataTypeHelperOperationStatus SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE(String signalName) {
    return new ComDataTypeHelperOperationStatus(CODE_SIGNAL_HAS_NO_SWBASETYPE_NOR_IMPLDATATYPE, 2, new Object[] {
        signalName }, false);
  }
}
