package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.transformer.asr40.IModuleConstants;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;

import java.util.Map;
import java.util.function.Function;

/**
 * Helper class to obtain and compare currently used module versions
 */
public class ModuleSpecVersionHelper {

    public static final ModuleVersion VERSION_4_0_3 = new ModuleVersion("4.0.3"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_1_1 = new ModuleVersion("4.1.1"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_1_3 = new ModuleVersion("4.1.3"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_2_1 = new ModuleVersion("4.2.1"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_2_2 = new ModuleVersion("4.2.2"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_3_0 = new ModuleVersion("4.3.0"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_4_0 = new ModuleVersion("4.4.0"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_6_0 = new ModuleVersion("4.6.0"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_4_8_0 = new ModuleVersion("4.8.0"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_6_3_41 = new ModuleVersion("6.3.41"); //$NON-NLS-1$
    public static final ModuleVersion VERSION_6_3_52 = new ModuleVersion("6.3.52"); //$NON-NLS-1$

    private static ModuleVersion getVersion(String moduleType, Map<String, ModuleConfiguration> configuredModules,
            ModuleVersion defaultModuleVersion, Function<ModuleConfiguration, ModuleVersion> func) {
        ModuleVersion ret;

        ModuleConfiguration moduleConfig = configuredModules.get(moduleType);
        if (moduleConfig != null) {
            ret = func.apply(moduleConfig);
        } else {
            ret = defaultModuleVersion;
        }

        return ret;
    }

    /**
     * @param moduleType
     *            base model type (e.g. "ComM")
     * @param configuredModules
     *            configured modules and their configs
     * @param defaultModuleVersion
     *            the default module version which will be returned if there is no configured module with
     *            version found
     *
     * @return spec version of configured {@code moduleType} or {@code defaultModuleVersion}
     */
    public static ModuleVersion getModuleSpecVersion(String moduleType, Map<String, ModuleConfiguration> configuredModules,
            ModuleVersion defaultModuleVersion) {
        return getVersion(moduleType, configuredModules, defaultModuleVersion, ModuleConfiguration::getSpecVersion);
    }

    /**
     * @param moduleType
     *            base model type (e.g. "ComM")
     * @param configuredModules
     *            configured modules and their configs
     * @param defaultModuleVersion
     *            the default module version which will be returned if there is no configured module with
     *            version found
     *
     * @return release version of configured {@code moduleType} or {@code defaultModuleVersion}
     */
    public static ModuleVersion getModuleReleaseVersion(String moduleType, Map<String, ModuleConfiguration> configuredModules,
            ModuleVersion defaultModuleVersion) {
        return getVersion(moduleType, configuredModules, defaultModuleVersion, ModuleConfiguration::getRelVersion);
    }

    /**
     * @param moduleType
     *            base model type (e.g. "ComM")
     * @param configuredModules
     *            configured modules and their configs
     * @param defaultModuleVersion
     *            the default module version which will be returned if there is no configured module with
     *            version found
     *
     * @return software version of configured {@code moduleType} or {@code defaultModuleVersion}
     */
    public static ModuleVersion getModuleSwVersion(String moduleType, Map<String, ModuleConfiguration> configuredModules,
            ModuleVersion defaultModuleVersion) {
        return getVersion(moduleType, configuredModules, defaultModuleVersion, ModuleConfiguration::getSwVersion);
    }

    /**
     * @param moduleVersion1
     * @param moduleVersion2
     * @return &lt; 0 if moduleVersion1 lower (earlier) as moduleVersion2 &gt; 0 if moduleVersion1 higher than
     *         moduleVersion
     */
    public static int compareModuleVersions(ModuleVersion moduleVersion1, ModuleVersion moduleVersion2) {
        int version1 = (moduleVersion1.getMajor() << 16) + (moduleVersion1.getMinor() << 8) + moduleVersion1.getPatch();
        int version2 = (moduleVersion2.getMajor() << 16) + (moduleVersion2.getMinor() << 8) + moduleVersion2.getPatch();

        return version1 - version2;
    }

    /**
     * get the ComM spec version used in the configuration
     *
     * @param configuredModules
     *            configured modules and their configs
     * @return ComM's used spec version
     */
    public static ModuleVersion getComMSpecVersion(Map<String, ModuleConfiguration> configuredModules) {
        return getModuleSpecVersion(IModuleConstants.MODULE_TYPE_COMM, configuredModules, VERSION_4_1_1);
    }

}
