package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * external class that provides the access to all operation status objects of the FrNmModelTransformer package.
 */
public class FrNmModelTransformerOperationStatus
      extends APIOperationStatus {
   /**
       * code prefix for all operation status of this package as qualified identifier or for logging purposes
       */
   public static final String CODEPREFIX = "FRNMTRANSFORMER";

   static {
      ResourceHandler.registerResourceBundle("FrNmModelTransformerOperationStatus",
                                             "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
                                             FrNmModelTransformerOperationStatus.class.getClassLoader());
   }

   /**
    * <html><p><b>MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">A FrNm instance has been assigned to multiple cluster couplings of different FlexRay clusters. This is not supported by the current FlexRay standard.</blockquote>
    * <p><b>Remarks</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">This FrNm instance will not be part of the code generation.</blockquote></html>
    */
   public static final String CODE_MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                                          "MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED",
                                                                                                          CODEPREFIX + "_3",
                                                                                                          2);

   /**
    * <html><p><b>MULTIPLE_NMNODES_FOUND</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">Multiple tresos project areas contain exactly one ECU and try to map the same NM node.</blockquote></html>
    */
   public static final String CODE_MULTIPLE_NMNODES_FOUND = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                              "MULTIPLE_NMNODES_FOUND",
                                                                                              CODEPREFIX + "_5",
                                                                                              2);

   /**
    * <html><p><b>NO_RX_PDUS_FOR_CHANNEL</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">There are no Rx PDUs configured for the current NM channel.</blockquote></html>
    */
   public static final String CODE_NO_RX_PDUS_FOR_CHANNEL = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                               "NO_RX_PDUS_FOR_CHANNEL",
                                                                                               CODEPREFIX + "_6",
                                                                                               2);

   /**
    * <html><p><b>COULD_NOT_CONFIGURE_NM_PDU</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">{0} has not been configured for {1}</blockquote></html>
    */
   public static final String CODE_COULD_NOT_CONFIGURE_NM_PDU = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                                  "COULD_NOT_CONFIGURE_NM_PDU",
                                                                                                  CODEPREFIX + "_7",
                                                                                                  2);

   /**
    * <html><p><b>MULTIPLE_NMECUS_FOUND</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">Multiple tresos project areas contain exactly one ECU and try to map the same NM ECU.</blockquote></html>
    */
   public static final String CODE_MULTIPLE_NMECUS_FOUND = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                            "MULTIPLE_NMECUS_FOUND",
                                                                                            CODEPREFIX + "_9",
                                                                                            2);

   /**
    * <html><p><b>READY_SLEEP_COUNT_NOT_INTEGRAL</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">{0} not an integer between 1 and 255</blockquote></html>
    */
   public static final String CODE_READY_SLEEP_COUNT_NOT_INTEGRAL = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                                       "READY_SLEEP_COUNT_NOT_INTEGRAL",
                                                                                                       CODEPREFIX + "_11",
                                                                                                       2);

   /**
    * <html><p><b>READY_SLEEP_TIME_NOT_CONSISTENT</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">The READY State also expires after expiry of FrNmTdmaControlCycleRepetition. Increase FrNmTdmaControlCycleRepetition in Cluster <b>{0}</b> or ReadySleepCount in FrNmNode <b>{1}</b> or decrease FrNmMsgCycleOffset in Channel <b>{2}</b></blockquote></html>
    */
   public static final String CODE_READY_SLEEP_TIME_NOT_CONSISTENT = OperationStatusRegistry.register(FrNmModelTransformerOperationStatus.class,
                                                                                                        "READY_SLEEP_TIME_NOT_CONSISTENT",
                                                                                                        CODEPREFIX + "_12",
                                                                                                        2);

   /**
       * factory creating operation status objects of this class with the severity registered for their code.
       */
   public static class FrNmModelTransformerOperationStatusFactory
         implements IOperationStatusFactory<FrNmModelTransformerOperationStatus> {

      @Override
      public FrNmModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new FrNmModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(FrNmModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false);
      }

      @Override
      public FrNmModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params, Date timeStamp) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new FrNmModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(FrNmModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false,
                                                             timeStamp);
      }

      public Class<FrNmModelTransformerOperationStatus> getOperationStatusClass() {
         return FrNmModelTransformerOperationStatus.class;
      }

   }

   /**
    * protected constructor
    */
   protected FrNmModelTransformerOperationStatus(String operationStatusID,
                                                      int severity,
                                                      Object[] params,
                                                      boolean isJobOperationStatus) {
      super(operationStatusID, severity, params, isJobOperationStatus);
   }

   /**
    * constructor with an explicit timestamp
    */
   public FrNmModelTransformerOperationStatus(String operationStatusID,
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
      return "FrNmModelTransformerOperationStatus";
   }

   /**
    * operation status MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED
    * @param clustername cluster name
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED(String clustername) {
      return new FrNmModelTransformerOperationStatus(CODE_MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED,
                                                          2,
                                                          new Object[] {clustername},
                                                          false);
   }

   /**
    * operation status MULTIPLE_NMNODES_FOUND
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus MULTIPLE_NMNODES_FOUND() {
      return new FrNmModelTransformerOperationStatus(CODE_MULTIPLE_NMNODES_FOUND,
                                                          2,
                                                          new Object[] {},
                                                          false);
   }

   /**
    * operation status NO_RX_PDUS_FOR_CHANNEL
    * @param frnmchannel Name of FlexRay NM channel
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus NO_RX_PDUS_FOR_CHANNEL(String frnmchannel) {
      return new FrNmModelTransformerOperationStatus(CODE_NO_RX_PDUS_FOR_CHANNEL,
                                                          2,
                                                          new Object[] {frnmchannel},
                                                          false);
   }

   /**
    * operation status COULD_NOT_CONFIGURE_NM_PDU
    * @param direction Rx or Tx
    * @param pdu PDU container to be configured
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus COULD_NOT_CONFIGURE_NM_PDU(String direction,
                                                                                                 String pdu) {
      return new FrNmModelTransformerOperationStatus(CODE_COULD_NOT_CONFIGURE_NM_PDU,
                                                          2,
                                                          new Object[] {direction, pdu},
                                                          false);
   }

   /**
    * operation status MULTIPLE_NMECUS_FOUND
    * @param container EcucFrNmBswMDistinguishedPartition container for multiple ECUs
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus MULTIPLE_NMECUS_FOUND(String container) {
      return new FrNmModelTransformerOperationStatus(CODE_MULTIPLE_NMECUS_FOUND,
                                                          2,
                                                          new Object[] {container},
                                                          false);
   }

   /**
    * operation status READY_SLEEP_COUNT_NOT_INTEGRAL
    * @param container Container of EcucFrNmBswMReadySleepCount configuration parameter, that is not an integer
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus READY_SLEEP_COUNT_NOT_INTEGRAL(String container) {
      return new FrNmModelTransformerOperationStatus(CODE_READY_SLEEP_COUNT_NOT_INTEGRAL,
                                                          2,
                                                          new Object[] {container},
                                                          false);
   }

   /**
    * operation status READY_SLEEP_TIME_NOT_CONSISTENT
    * @param clusterShortName FlexRay cluster of FrNmChannel
    * @param frNmNodeShortName FrNmNode
    * @param cfgContainerPath Configuration container path of FrNmMsgCycleOffset
    * @return operation status object
    */
   public static final FrNmModelTransformerOperationStatus READY_SLEEP_TIME_NOT_CONSISTENT(String clusterShortName,
                                                                                                       String frNmNodeShortName,
                                                                                                       String cfgContainerPath) {
      return new FrNmModelTransformerOperationStatus(CODE_READY_SLEEP_TIME_NOT_CONSISTENT,
                                                          2,
                                                          new Object[] {clusterShortName, frNmNodeShortName, cfgContainerPath},
                                                          false);
   }
}
