/*
 * Stand-in for Gradle's settings object, which is not served here: a build creates it, and
 * evaluate() ends its evaluation so that the settingsEvaluated closures run, as Gradle would.
 */
package org.gradle.api.initialization

import org.gradle.api.invocation.Gradle
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer

class Settings implements ExtensionAware {

    final ExtensionContainer extensions = new ExtensionContainer()

    final Gradle gradle = new Gradle()

    void evaluate() {
        gradle.settingsEvaluatedActions.each { it.call(this) }
    }

}
