/*
 * Checks that applying the plugin to a stub Project or Settings and then calling evaluate() hands
 * the registered listener a single false, and that any other ExtensionAware target only gets an
 * extension that points back at it.
 */
package com.garlatra.license

import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer

import spock.lang.Specification

class GarlatraLicensePluginSpec extends Specification {

    def "validates each product once #target.class.simpleName is evaluated"() {
        given:
        new GarlatraLicensePlugin().apply(target)
        target.extensions.getByType(GarlatraLicenseExtension).products = ['reports']
        List<Boolean> results = []
        Validator.afterLicenseValidated { results << it; it }

        when:
        target.evaluate()

        then:
        results == [false]

        where:
        target << [new Project(), new Settings()]
    }

    def "any other target gets the extension but no validation"() {
        given:
        ExtensionContainer extensions = new ExtensionContainer()
        // Coerces a closure into ExtensionAware so getExtensions() returns this container; this
        // target has no evaluate() that could trigger validation.
        ExtensionAware target = { extensions } as ExtensionAware

        when:
        new GarlatraLicensePlugin().apply(target)

        then:
        extensions.getByType(GarlatraLicenseExtension).target.is(target)
    }

}
