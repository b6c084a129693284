/*
 * Stand-in for a Gradle project, which is not served here: a build creates it, and evaluate()
 * ends its evaluation so that the afterEvaluate closures run, as Gradle would.
 */
package org.gradle.api

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer

class Project implements ExtensionAware {

    final ExtensionContainer extensions = new ExtensionContainer()

    private final List<Closure> afterEvaluateActions = []

    void afterEvaluate(Closure action) {
        afterEvaluateActions.add action
    }

    void evaluate() {
        afterEvaluateActions.each { it.call(this) }
    }

}
