/*
 * Stand-in for Gradle's build invocation, which is not served here: it keeps the closures
 * registered to run once the settings are evaluated.
 */
package org.gradle.api.invocation

class Gradle {

    final List<Closure> settingsEvaluatedActions = []

    void settingsEvaluated(Closure action) {
        settingsEvaluatedActions.add action
    }

}
