package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * external class that provides the access to all operation status objects of the FrTpModelTransformer package.
 */
public class FrTpModelTransformerOperationStatus
      extends APIOperationStatus {
   /**
       * code prefix for all operation status of this package as qualified identifier or for logging purposes
       */
   public static final String CODEPREFIX = "FRTPTRANSFORMER";

   static {
      ResourceHandler.registerResourceBundle("FrTpModelTransformerOperationStatus",
                                             "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
                                             FrTpModelTransformerOperationStatus.class.getClassLoader());
   }

   /**
    * <html><p><b>MULTIPLE_RECEIVERS_BUT_NO_MULTICAST</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">The following SDUs are defined for multiple receiver, but do not have the flag "Multicast" set: <b>{0}</b><br>
    * The current FlexRay standard does not support multiple receiver for single cast SDUs.<br>
    * This is no problem, as in this case only one connection will be used.</blockquote></html>
    */
   public static final String CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                                             "MULTIPLE_RECEIVERS_BUT_NO_MULTICAST",
                                                                                                             CODEPREFIX + "_1",
                                                                                                             2);

   /**
    * <html><p><b>NO_FRTP_ECU</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">No <i>EcucFrTp</i> attached to any <i>Ecu</i> found.</blockquote></html>
    */
   public static final String CODE_NO_FRTP_ECU = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                     "NO_FRTP_ECU",
                                                                                     CODEPREFIX + "_2",
                                                                                     2);

   /**
    * <html><p><b>MULTIPLE_FRTP_ECU</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">More than one ECU clones found for the Ecu with multiple <i>EcucFrTp.</i></blockquote></html>
    */
   public static final String CODE_MULTIPLE_FRTP_ECU = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                          "MULTIPLE_FRTP_ECU",
                                                                                          CODEPREFIX + "_3",
                                                                                          2);

   /**
    * <html><p><b>NO_FRTP_CONNCTR</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">No FrTpConnection found for LPdu ID</blockquote></html>
    */
   public static final String CODE_NO_FRTP_CONNCTR = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                         "NO_FRTP_CONNCTR",
                                                                                         CODEPREFIX + "_4",
                                                                                         2);

   /**
    * <html><p><b>NO_FRTP_CONNCTR_OF_CONNECTION</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">No FrTpConnection found for FrTpTxConfirmationPduRef</blockquote></html>
    */
   public static final String CODE_NO_FRTP_CONNCTR_OF_CONNECTION = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                                       "NO_FRTP_CONNCTR_OF_CONNECTION",
                                                                                                       CODEPREFIX + "_5",
                                                                                                       2);

   /**
    * <html><p><b>NO_TP_SDU_REF_OF_FRTP_CONNECTION</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">No TpSduRef found for FrTpConnection</blockquote></html>
    */
   public static final String CODE_NO_TP_SDU_REF_OF_FRTP_CONNECTION = OperationStatusRegistry.register(FrTpModelTransformerOperationStatus.class,
                                                                                                          "NO_TP_SDU_REF_OF_FRTP_CONNECTION",
                                                                                                          CODEPREFIX + "_6",
                                                                                                          2);

   /**
       * factory creating operation status objects of this class with the severity registered for their code.
       */
   public static class FrTpModelTransformerOperationStatusFactory
         implements IOperationStatusFactory<FrTpModelTransformerOperationStatus> {

      @Override
      public FrTpModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new FrTpModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(FrTpModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false);
      }

      @Override
      public FrTpModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params, Date timeStamp) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new FrTpModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(FrTpModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false,
                                                             timeStamp);
      }

      public Class<FrTpModelTransformerOperationStatus> getOperationStatusClass() {
         return FrTpModelTransformerOperationStatus.class;
      }

   }

   /**
    * protected constructor
    */
   protected FrTpModelTransformerOperationStatus(String operationStatusID,
                                                      int severity,
                                                      Object[] params,
                                                      boolean isJobOperationStatus) {
      super(operationStatusID, severity, params, isJobOperationStatus);
   }

   /**
    * constructor with an explicit timestamp
    */
   public FrTpModelTransformerOperationStatus(String operationStatusID,
                                                   int severity,
                                                   Object[] params,
                                                   boolean isJobOperationStatus,
                                                   Date timeStamp) {
      super(operationStatusID, severity, params, isJobOperationStatus, timeStamp);
   }

   /**
    * returns resource bundle name in order to get message text later on
    */
   public String getResourceBundleName() {
      return "FrTpModelTransformerOperationStatus";
   }

   /**
    * operation status MULTIPLE_RECEIVERS_BUT_NO_MULTICAST
    * @param sdu SDUs defined for multiple receiver
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus MULTIPLE_RECEIVERS_BUT_NO_MULTICAST(String sdu) {
      return new FrTpModelTransformerOperationStatus(CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST,
                                                          2,
                                                          new Object[] {sdu},
                                                          false);
   }

   /**
    * operation status NO_FRTP_ECU
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus NO_FRTP_ECU() {
      return new FrTpModelTransformerOperationStatus(CODE_NO_FRTP_ECU,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }

   /**
    * operation status MULTIPLE_FRTP_ECU
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus MULTIPLE_FRTP_ECU() {
      return new FrTpModelTransformerOperationStatus(CODE_MULTIPLE_FRTP_ECU,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }

   /**
    * operation status NO_FRTP_CONNCTR
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus NO_FRTP_CONNCTR() {
      return new FrTpModelTransformerOperationStatus(CODE_NO_FRTP_CONNCTR,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }

   /**
    * operation status NO_FRTP_CONNCTR_OF_CONNECTION
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus NO_FRTP_CONNCTR_OF_CONNECTION() {
      return new FrTpModelTransformerOperationStatus(CODE_NO_FRTP_CONNCTR_OF_CONNECTION,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }

   /**
    * operation status NO_TP_SDU_REF_OF_FRTP_CONNECTION
    * @return operation status object
    */
   public static final FrTpModelTransformerOperationStatus NO_TP_SDU_REF_OF_FRTP_CONNECTION() {
      return new FrTpModelTransformerOperationStatus(CODE_NO_TP_SDU_REF_OF_FRTP_CONNECTION,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }
}
