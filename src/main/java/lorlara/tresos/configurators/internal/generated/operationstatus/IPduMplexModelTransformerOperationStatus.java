package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * external class that provides the access to all operation status objects of the IPduMplexModelTransformer package.
 */
public class IPduMplexModelTransformerOperationStatus
      extends APIOperationStatus {
   /**
       * code prefix for all operation status of this package as qualified identifier or for logging purposes
       */
   public static final String CODEPREFIX = "IPDUMTRANSFORMER";

   static {
      ResourceHandler.registerResourceBundle("IPduMplexModelTransformerOperationStatus",
                                             "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
                                             IPduMplexModelTransformerOperationStatus.class.getClassLoader());
   }

   /**
    * <html><p><b>COULD_NOT_EXPORT_IPDUM_BITFIELD</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">Multiplexed IPDU <b>{0}</b>: Switch field <b>{1}</b> IsBigEndian mismatch. Bit field cannot be exported.</blockquote></html>
    */
   public static final String CODE_COULD_NOT_EXPORT_IPDUM_BITFIELD = OperationStatusRegistry.register(IPduMplexModelTransformerOperationStatus.class,
                                                                                                        "COULD_NOT_EXPORT_IPDUM_BITFIELD",
                                                                                                        CODEPREFIX + "_1",
                                                                                                        2);

   /**
    * <html><p><b>IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">The selector field of the I-PDU Multiplexer {0} crosses byte boundaries. This configuration is prohibited by the current AUTOSAR standard.</blockquote></html>
    */
   public static final String CODE_IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES = OperationStatusRegistry.register(IPduMplexModelTransformerOperationStatus.class,
                                                                                                                 "IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES",
                                                                                                                 CODEPREFIX + "_2",
                                                                                                                 4);

   /**
    * <html><p><b>MULTIPLE_INITIAL_DYN_PARTS</b></p>
    * <p><b>Short and Details</b></p>
    * <blockquote style="font-weight:normal; font-style:italic; margin-left:0; width:48em; margin-bottom:1em;">Found more than one <i>DynamicPart</i> in <i>MultiplexPart</i> for initial I-PDU. Only the first one <b>{0}</b> will be considered. Discarding <b>{1}</b></blockquote></html>
    */
   public static final String CODE_MULTIPLE_INITIAL_DYN_PARTS = OperationStatusRegistry.register(IPduMplexModelTransformerOperationStatus.class,
                                                                                                   "MULTIPLE_INITIAL_DYN_PARTS",
                                                                                                   CODEPREFIX + "_4",
                                                                                                   2);

   /**
       * factory creating operation status objects of this class with the severity registered for their code.
       */
   public static class IPduMplexModelTransformerOperationStatusFactory
         implements IOperationStatusFactory<IPduMplexModelTransformerOperationStatus> {

      @Override
      public IPduMplexModelTransformerOperationStatus newStatus(String operationStatusID, Object[] params) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new IPduMplexModelTransformerOperationStatus(operationStatusID,
                                                                  OperationStatusRegistry.getSeverity(IPduMplexModelTransformerOperationStatus.class,
                                                                                                      operationStatusID),
                                                                  params,
                                                                  false);
      }

      @Override
      public IPduMplexModelTransformerOperationStatus newStatus(String operationStatusID,
                                                                   Object[] params,
                                                                   Date timeStamp) {
         // severity parameter must be fetched from OperationStatusRegistry
         return new IPduMplexModelTransformerOperationStatus(operationStatusID,
                                                                  OperationStatusRegistry.getSeverity(IPduMplexModelTransformerOperationStatus.class,
                                                                                                      operationStatusID),
                                                                  params,
                                                                  false,
                                                                  timeStamp);
      }

      public Class<IPduMplexModelTransformerOperationStatus> getOperationStatusClass() {
         return IPduMplexModelTransformerOperationStatus.class;
      }

   }

   /**
    * protected constructor
    */
   protected IPduMplexModelTransformerOperationStatus(String operationStatusID,
                                                           int severity,
                                                           Object[] params,
                                                           boolean isJobOperationStatus) {
      super(operationStatusID, severity, params, isJobOperationStatus);
   }

   /**
    * constructor with an explicit timestamp
    */
   public IPduMplexModelTransformerOperationStatus(String operationStatusID,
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
      return "IPduMplexModelTransformerOperationStatus";
   }

   /**
    * operation status COULD_NOT_EXPORT_IPDUM_BITFIELD
    * @param containerName Name of Multiplex IPDU
    * @param pduName Name of Switch field
    * @return operation status object
    */
   public static final IPduMplexModelTransformerOperationStatus COULD_NOT_EXPORT_IPDUM_BITFIELD(String containerName,
                                                                                                                     String pduName) {
      return new IPduMplexModelTransformerOperationStatus(CODE_COULD_NOT_EXPORT_IPDUM_BITFIELD,
                                                               2,
                                                               new Object[] {containerName, pduName},
                                                               false);
   }

   /**
    * operation status IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES
    * @param containerName Name of Multiplex IPDU
    * @return operation status object
    */
   public static final IPduMplexModelTransformerOperationStatus IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES(String containerName) {
      return new IPduMplexModelTransformerOperationStatus(CODE_IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES,
                                                               4,
                                                               new Object[] {containerName},
                                                               false);
   }

   /**
    * operation status MULTIPLE_INITIAL_DYN_PARTS
    * @param dynPart1 Path of DynamicPart configuration container which is used
    * @param dynPart2 Path of DynamicPart configuration container which is discarded
    * @return operation status object
    */
   public static final IPduMplexModelTransformerOperationStatus MULTIPLE_INITIAL_DYN_PARTS(String dynPart1,
                                                                                              String dynPart2) {
      return new IPduMplexModelTransformerOperationStatus(CODE_MULTIPLE_INITIAL_DYN_PARTS,
                                                               2,
                                                               new Object[] {dynPart1, dynPart2},
                                                               false);
   }
}
