package com.garlatra.license

import org.gradle.api.plugins.ExtensionAware

/**
 * The license settings of a build: the products to validate, their credentials,
 * and the files where validated licenses are stored
 */
class GarlatraLicenseExtension {

    static final String NAME = 'garlatra'

    final ExtensionAware target

    List<String> products = []

    File licenseFile = new File(System.getProperty('user.home'), '.garlatra-license.json')

    File awsCredentialsFile = new File(System.getProperty('user.home'), '.garlatra-aws-credentials.json')

    private final Map<String, Credential> credentials = [:]

    GarlatraLicenseExtension(ExtensionAware target) {
        this.target = target
    }

    /**
     * Sets the license email and key of a product
     */
    void credential(String product, String email, String key) {
        credentials[product] = new Credential(email: email, key: key)
    }

    /**
     * @return the credential of the product, empty if none was set
     */
    Credential getCredential(String product) {
        return credentials[product] ?: new Credential()
    }

    static class Credential {
        String email
        String key
    }

}
