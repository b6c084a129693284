/*
 * Decides whether a product license is valid for a Gradle project and reports the result to
 * one-shot listener closures. validateLicense reads the email and key from the project's
 * GarlatraLicenseExtension and accepts a locally cached token first. Otherwise it posts the
 * credentials to a license server, verifies the returned HMAC-signed JWT, and merges the token and
 * credential data into two JSON files keyed by product. isValidOfflineLicense is the cached path.
 * Listeners live in a static list that each run calls and then empties, so they must be registered
 * beforehand; validateLicenseSynchronously does this to return the result directly.
 */
package com.garlatra.license

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.security.cert.CertPathBuilderException
import java.time.Clock
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException

import org.gradle.api.plugins.ExtensionAware

/**
 * Validator which checks with the remote server if the license is valid or not and stores it locally
 */
class Validator {

    // Combined with the product and the product key to form the JWT signing secret
    public static final def PRODUCT_SIGNATURE = 'PRODUCT_SIGNATURE_PLACEHOLDER'

    private static final String LICENSE_SERVER_URL = 'https://licenses.example/t/license-server/check'

    /**
     * Thirty seconds becomes 30000 milliseconds; the cast is needed because the connection's
     * timeout setters take an int.
     */
    private static final int CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30)

    /**
     * Shared by every caller in the JVM. Each validateLicense run calls all registered closures
     * once and then clears the list, so a closure added after a run is only notified by the next
     * one.
     */
    private static final List<Closure> afterValidationListeners = []

    private static final String ISSUER = 'Acme'
    private static final String ID_CLAIM = 'id'
    private static final String EMAIL_CLAIM = 'email'
    private static final String PRODUCTS_CLAIM = 'products'

    private static final Logger LOGGER = Logger.getLogger(Validator.getName())

    /**
     * Will check and perform DRM license validation in sync mode.
     *
     * @param project
     *      the project to validate for
     * @param product
     *      the product to validate for
     * @return true if licensed, false otherwise
     */
    static boolean validateLicenseSynchronously(ExtensionAware project, String product) {
        // Stays false if no listener call happens, for example when an exception not caught by
        // validateLicense propagates out of it.
        Boolean validationResult = false
        // Registered before validateLicense runs so that it is in the list that run notifies.
        // Groovy closures can assign the enclosing local, which is how the result gets out.
        afterLicenseValidated {
            validationResult = it
            return it
        }
        // Every return path of validateLicense calls the listeners before returning, except when
        // an exception propagates out of it.
        validateLicense(project, product)
        return validationResult
    }

    /**
     * Will check and perform DRM license validation.
     *
     * All listeners registered via afterLicenseValidated method will be called once
     * the validation procedure has been done
     *
     * @param project
     *      the project to validate for
     * @param product
     *      the product to validate for
     */
    static void validateLicense(ExtensionAware project, String product) {
        GarlatraLicenseExtension garlatra = project.extensions.getByType GarlatraLicenseExtension
        GarlatraLicenseExtension.Credential credential = garlatra.getCredential(product)

        // Groovy truth treats both null and an empty string as missing. The list is cleared here
        // by hand because this early return is outside the try/finally below.
        if (!credential.email || !credential.key) {
            LOGGER.info 'No license email or key defined, skipping license check.'
            afterValidationListeners.each { it.call(false) }
            afterValidationListeners.clear()
            return
        }

        // A cached token that still verifies avoids any network call. Like the branch above, this
        // path clears the listeners itself.
        if(isValidOfflineLicense(project, product)) {
            LOGGER.info 'Offline license key verified.'
            afterValidationListeners.each { it.call(true) }
            afterValidationListeners.clear()
            return
        }

        LOGGER.info 'Fetching license information...'
        try {
            Map payload = [
                    products: product,
                    email: credential.email.toString(),
                    id: credential.key.toString()
            ]

            InputStream stream = callLicenseServer(payload)

            def response = new JsonSlurper().parse(stream)
            // The safe-navigation operator lets a null parsed body fall into the failure branch
            // instead of throwing.
            if (response?.result == 'OK') {
                // The server returns one signature per product; only the entry for the requested
                // product is checked and stored.
                String token = response.data.signatures[product]
                if(verifySignature(product, token, credential.key, credential.email)) {
                    Map licenses = [:]
                    // Existing content is read and merged so that tokens stored for other products
                    // are kept when this product's entry is overwritten.
                    if (garlatra.licenseFile.exists()) {
                        licenses = new JsonSlurper().parse(garlatra.licenseFile) as Map
                    }
                    licenses[product] = token
                    garlatra.licenseFile.text = JsonOutput.toJson(licenses)

                    Map credentials = [:]
                    // Same read-merge-write pattern as the license file. The stored awsExpiration
                    // is what isValidOfflineLicense later compares against the current UTC time.
                    if (garlatra.awsCredentialsFile.exists()) {
                        credentials = new JsonSlurper().parse(garlatra.awsCredentialsFile) as Map
                    }
                    credentials[product] = [
                            awsAccessKeyId:     response.data.awsAccessKeyId,
                            awsAccessKeySecret: response.data.awsAccessKeySecret,
                            awsSessionToken:    response.data.awsSessionToken,
                            awsExpiration:      response.data.awsExpiration
                    ]
                    garlatra.awsCredentialsFile.text = JsonOutput.toJson(credentials)

                    afterValidationListeners.each { it(true) }
                    LOGGER.info 'License verification successful.'
                } else {
                    LOGGER.info 'License signature verification failed. Are you using a valid license?'
                    afterValidationListeners.each { it(false) }
                }
            } else {
                // The guard avoids building the string from the response when INFO is disabled.
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info 'Failed response from license server, response: ' + response
                }
                afterValidationListeners.each { it(false) }
            }
        } catch (SocketTimeoutException e) {
            LOGGER.warning 'Validating license failed, failed to contact license server.'
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning e.message
            }
            afterValidationListeners.each { it(false) }
        } catch (SSLHandshakeException e) {
            LOGGER.warning 'Validating license failed, failed to contact license server.'
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning e.message
            }
            afterValidationListeners.each { it(false) }
        } catch (CertPathBuilderException e) {
            LOGGER.warning 'Validating license failed, failed to contact license server.'
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning e.message
            }
            afterValidationListeners.each { it(false) }
        } finally {
            // Runs on every path through the try, so the listeners registered for this run are
            // never reused by a later one.
            afterValidationListeners.clear()
        }
    }

    static final boolean isValidOfflineLicense(ExtensionAware project, String product) {
        GarlatraLicenseExtension garlatra = project.extensions.getByType GarlatraLicenseExtension
        GarlatraLicenseExtension.Credential credential = garlatra.getCredential(product)

        if (!(credential.email && credential.key)) {
            if(LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Acme credentails for product ${product} missing")
            }
            return false
        }

        // Both files must exist because a token alone is not accepted without an unexpired
        // credential entry.
        if (!garlatra.licenseFile.exists() || !garlatra.awsCredentialsFile.exists()) {
            LOGGER.info('Offline license files not found, need to fetch from server')
            return false
        }

        def licenses = new JsonSlurper().parse(garlatra.licenseFile)
        // Covers an empty or null parse result as well as a product with no stored token.
        if (!licenses || !licenses[product]) {
            if(LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Product ${product} not found in offline license, need to renew offline license")
            }
            return false
        }

        Map awsCredentials = new JsonSlurper().parse(garlatra.awsCredentialsFile) as Map
        if (!awsCredentials[product]) {
            if(LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Product ${product} AWS credentials missing from offline license, need to renew license")
            }
            return false
        }

        // The expiration must be ISO-8601 text with an offset or zone, as ZonedDateTime.parse
        // requires. Unparseable text is caught below and treated as needing renewal.
        String expirationString = awsCredentials[product].awsExpiration as String
        if (!expirationString) {
            LOGGER.info 'AWS expiration missing, need to renew license'
            return false
        }

        try {
            ZonedDateTime awsExpire = ZonedDateTime.parse(expirationString)
            // The comparison is against the current UTC instant, so the zone written in the stored
            // value only affects parsing, not the outcome.
            if (ZonedDateTime.now(Clock.systemUTC()).isAfter(awsExpire)) {
                LOGGER.info 'AWS credentials has expired for offline license, need to renew them'
                return false
            }
        } catch (DateTimeParseException e) {
            LOGGER.info 'Failed to parse AWS expired date, need to renew license'
            return false
        }

        String signature = licenses[product].toString()

        // Even an unexpired cache is rejected if the token was not signed for this product, key
        // and email.
        return verifySignature(product, signature, credential.key, credential.email)
    }
    /**
     * Registers listeners which will be called after validation structure has completed
     * @param closure
     *      the closure which will be called after the validation has completed,
     *      this closure should take one parameter which is a boolean that represents the validation result
     *      and return a boolean value.
     */
    static final void afterLicenseValidated(Closure closure) {
        afterValidationListeners.add closure
    }

    private static boolean verifySignature(String product, String jwtToken, String productKey, String email) {
        Objects.requireNonNull(product, 'Product cannot be null')
        Objects.requireNonNull(jwtToken, 'JWT token cannot be null')
        Objects.requireNonNull(productKey, 'Product Key cannot be null')

        // For product foo and key K the HMAC secret is "foo.K." followed by PRODUCT_SIGNATURE, so
        // a token verifies only for the product and key it was issued for.
        String secret = "${product}.${productKey}.${PRODUCT_SIGNATURE}"

        Algorithm algorithm = Algorithm.HMAC256(secret)
        // Besides the signature, the token's issuer, email, id and products claims must equal the
        // expected values exactly, or verify throws.
        JWTVerifier verifier = JWT.require(algorithm)
                .withIssuer(ISSUER)
                .withClaim(EMAIL_CLAIM, email)
                .withClaim(ID_CLAIM, productKey)
                .withClaim(PRODUCTS_CLAIM, product)
                .acceptLeeway(TimeUnit.HOURS.toSeconds(12))
                .build()
        try {
            verifier.verify(jwtToken)
            LOGGER.info 'License signature verification successful'
            return true
        } catch (JWTVerificationException e) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(e.message)
            }
            return false
        }
    }

    private static InputStream callLicenseServer(Map payload) {
        String body = JsonOutput.toJson(payload)
        // A JVM system property can replace the built-in server address, for example in tests.
        String url = System.getProperty('garlatra.license.server.url', LICENSE_SERVER_URL)

        if(LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Sending licence check to ${url}")
        }
        // The with closure returns the configured connection. Reading inputStream afterwards waits
        // for the response, and for an HTTP error status HttpURLConnection throws an IOException.
        return ((HttpsURLConnection) url.toURL().openConnection()).with {
            it.doOutput = true
            it.useCaches = false
            it.requestMethod = 'POST'
            it.setRequestProperty('Content-Type', 'application/json')
            // The length is the byte count of the body, not its character count, which differs for
            // non-ASCII emails or keys.
            it.setRequestProperty('Content-Length', String.valueOf(body.bytes.length))
            it.connectTimeout = CONNECTION_TIMEOUT
            it.readTimeout = CONNECTION_TIMEOUT
            // withWriter closes the writer and the request stream after writing, completing the
            // request body before the response is read.
            it.outputStream.withWriter { writer ->
                writer.write(body)
            }
            return it
        }.inputStream
    }
}
