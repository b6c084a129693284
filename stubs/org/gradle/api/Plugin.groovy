/*
 * Stand-in for Gradle's Plugin API, which is not served here: only what this plugin calls.
 */
package org.gradle.api

interface Plugin<T> {

    void apply(T target)

}
