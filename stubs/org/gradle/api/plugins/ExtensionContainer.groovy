/*
 * Stand-in for Gradle's extension container, which is not served here: it creates extensions
 * and finds them by type, nothing more.
 */
package org.gradle.api.plugins

class ExtensionContainer {

    private final Map<String, Object> extensions = [:]

    public <T> T create(String name, Class<T> type, Object... constructionArguments) {
        T extension = type.newInstance(constructionArguments)
        extensions[name] = extension
        return extension
    }

    public <T> T getByType(Class<T> type) {
        return extensions.values().find { type.isInstance(it) } as T
    }

}
