/*
 * Stand-in for Gradle's ExtensionAware API, which is not served here: only what this plugin calls.
 */
package org.gradle.api.plugins

interface ExtensionAware {

    ExtensionContainer getExtensions()

}
