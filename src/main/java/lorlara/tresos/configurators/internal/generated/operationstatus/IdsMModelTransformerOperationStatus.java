package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * external class that provides the access to all operation status objects of the IdsMModelTransformer package.
 */
public class IdsMModelTransformerOperationStatus
      extends APIOperationStatus {
   /**
       * code prefix for all operation status of this package as qualified identifier or for logging purposes
       */
   public static final String CODEPREFIX = "IDSMTRANSFORMER";

   static {
      ResourceHandler.registerResourceBundle("IdsMModelTransformerOperationStatus",
                                             "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
                                             IdsMModelTransformerOperationStatus.class.getClassLoader());
   }

   /**
    * <html><p><b>MORE_THAN_ONE_IDSM_INSTANCE</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">More than one IDSM instance has been assigned to ECU <i>{0}.</i> Only the first (<i>{1}</i>) will be considered.</blockquote></html>
    */
   public static final String CODE_MORE_THAN_ONE_IDSM_INSTANCE = OperationStatusRegistry.register(IdsMModelTransformerOperationStatus.class,
                                                                                                   "MORE_THAN_ONE_IDSM_INSTANCE",
                                                                                                   CODEPREFIX + "_1",
                                                                                                   2);

   /**
       * factory creating operation status objects of this class with the severity registered for their code.
       */
   public static class IdsMModelTransformerOperationStatusFactory
         implements IOperationStatusFactory<IdsMModelTransformerOperationStatus> {

      @Override
      public IdsMModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new IdsMModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(IdsMModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false);
      }

      @Override
      public IdsMModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params, Date timeStamp) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new IdsMModelTransformerOperationStatus(operationStatusID,
                                                             OperationStatusRegistry.getSeverity(IdsMModelTransformerOperationStatus.class,
                                                                                                 operationStatusID),
                                                             params,
                                                             false,
                                                             timeStamp);
      }

      public Class<IdsMModelTransformerOperationStatus> getOperationStatusClass() {
         return IdsMModelTransformerOperationStatus.class;
      }

   }

   /**
    * protected constructor
    */
   protected IdsMModelTransformerOperationStatus(String operationStatusID,
                                                      int severity,
                                                      Object[] params,
                                                      boolean isJobOperationStatus) {
      super(operationStatusID, severity, params, isJobOperationStatus);
   }

   /**
    * constructor with an explicit timestamp
    */
   public IdsMModelTransformerOperationStatus(String operationStatusID,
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
      return "IdsMModelTransformerOperationStatus";
   }

   /**
    * operation status MORE_THAN_ONE_IDSM_INSTANCE
    * @param ecu ECU with multiple IDSM instances
    * @param idsmInst first IdsMInstance reachable from ecu
    * @return operation status object
    */
   public static final IdsMModelTransformerOperationStatus MORE_THAN_ONE_IDSM_INSTANCE(String ecu,
                                                                                                       String idsmInst) {
      return new IdsMModelTransformerOperationStatus(CODE_MORE_THAN_ONE_IDSM_INSTANCE,
                                                          2,
                                                          new Object[] {ecu, idsmInst},
                                                          false);
   }
}
