/*
 * Registers a license extension on a Gradle project or settings object, then, once that target
 * finishes evaluating, runs license validation for each product listed in the extension.
 */
package com.garlatra.license

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.plugins.ExtensionAware

/**
 * A plugin that validates the licenses of the configured products
 *
 */
class GarlatraLicensePlugin implements Plugin<ExtensionAware> {

    /**
     * Both branches wait until evaluation ends so products set in the build script are present;
     * any other target gets the extension but no validation.
     */
    @Override
    void apply(ExtensionAware ext) {

        ext.extensions.create(GarlatraLicenseExtension.NAME, GarlatraLicenseExtension, ext)

        if (ext instanceof Project) {
            ext.afterEvaluate {
                GarlatraLicenseExtension garlatra = ext.extensions.getByType(GarlatraLicenseExtension)
                garlatra.products.each { String product ->
                    Validator.validateLicense(ext, product)
                }
            }
        }

        if (ext instanceof Settings) {
            ext.gradle.settingsEvaluated {
                GarlatraLicenseExtension garlatra = ext.extensions.getByType(GarlatraLicenseExtension)
                garlatra.products.each { String product ->
                    Validator.validateLicense(ext, product)
                }
            }
        }

    }

}
