/*
 * Runs Validator over real HTTPS against the stub server, which always refuses. One server is
 * started for the whole spec and its key store becomes the JVM trust store. Each feature gets a
 * fresh Project with 'reports' credentials, license files in the temp folder, and a handler that
 * collects Validator's log messages for the checks.
 */
package com.garlatra.license

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import licenseserver.LicenseServer

import org.gradle.api.Project

import spock.lang.AutoCleanup
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir

/**
 * The online check, against the refusing licence server stand-in; the only spec that opens HTTPS
 */
class LicenseServerSpec extends Specification {

    @Shared @TempDir
    File folder

    @Shared @AutoCleanup('stop')
    LicenseServer trusted

    List<String> log = []

    Handler handler = new Handler() {
        void publish(LogRecord record) { log << record.message }
        void flush() {}
        void close() {}
    }

    Project project = new Project()

    def setupSpec() {
        // Started in a 'trusted' subfolder so its license-server.p12 stays apart from the key
        // store that the untrusted server writes into the folder itself.
        trusted = new LicenseServer(new File(folder, 'trusted').tap { mkdirs() }).start()
        System.setProperty('javax.net.ssl.trustStore', trusted.keyStore.path)
        System.setProperty('javax.net.ssl.trustStorePassword', LicenseServer.PASSWORD)
    }

    def setup() {
        Logger.getLogger(Validator.name).addHandler(handler)
        new GarlatraLicensePlugin().apply(project)
        project.extensions.getByType(GarlatraLicenseExtension).with {
            credential('reports', 'dev@example.com', 'REPORTS-KEY')
            licenseFile = new File(folder, 'license.json')
            awsCredentialsFile = new File(folder, 'aws-credentials.json')
        }
    }

    def cleanup() {
        // Removing this feature's handler keeps collectors from piling up on the shared logger
        // across features.
        Logger.getLogger(Validator.name).removeHandler(handler)
        System.clearProperty('garlatra.license.server.url')
    }

    def "the server's refusal reaches the listeners as false"() {
        given:
        System.setProperty('garlatra.license.server.url', trusted.url)

        expect:
        !Validator.validateLicenseSynchronously(project, 'reports')
        // The stub puts the request's products, email and id in its error message, and the spec
        // expects the logged failure to carry the key.
        log.any { it.startsWith('Failed response from license server') && it.contains('REPORTS-KEY') }
    }

    def "a server whose certificate is not trusted ends in the handshake failure"() {
        given:
        LicenseServer untrusted = new LicenseServer(folder).start()
        System.setProperty('garlatra.license.server.url', untrusted.url)
        List<Boolean> results = []
        Validator.afterLicenseValidated { results << it; it }

        when:
        Validator.validateLicense(project, 'reports')

        then:
        results == [false]
        log.contains('Validating license failed, failed to contact license server.')

        cleanup:
        untrusted.stop()
    }

}
