package lorlara.tresos.configurators.internal;

public interface IConstants
{
    String PARSER_OPTION_IMPORT_ECU_CONFIGURATION = "importEcuConfiguration";
    
    String PARSER_OPTION_IMPORT_SYS_CONFIGURATION = "importSystemConfiguration";
    
    String PARSER_OPTION_OVERWRITE_SYSTEM_MODEL = "overwriteSystemModel";
    
    // Transformer option naming the importer
    String TRANSFORMER_OPTION_IMPORTER = "importer";

    /**
     * Option key for retrieving the buffer assignment configuration.
     */
    String PARSER_OPTION_BUFFER_ASSIGNMENT = "CanCanIfBufferAssignment";

    /**
     * Value of parser option with key PARSER_OPTION_BUFFER_ASSIGNMENT for
     * default buffer assignment.
     */
    String VAL_DEFAULT_BUFFER_ASSIGNMENT = "DefaultBufAssignment";

    /**
     * Prefix of option keys naming paths to resources that provide additional
     * configuration options to the transformer.
     */
    String TRANSFORMER_OPTION_CONFIG_PATH = "configPath_";

    String TRANSFORMER_OPTION_PREFIX = "prefix";
}
