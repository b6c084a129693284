/*
 * Checks Validator's refusals against a fresh Project per feature. Both license files are
 * redirected into a temp folder, so files under user.home are never read or written. The cases are
 * an incomplete credential, and offline licenses that each fail on one condition.
 */
package com.garlatra.license

import groovy.json.JsonOutput

import org.gradle.api.Project

import spock.lang.Specification
import spock.lang.TempDir

class ValidatorSpec extends Specification {

    @TempDir
    File folder

    Project project = new Project()

    GarlatraLicenseExtension garlatra

    def setup() {
        new GarlatraLicensePlugin().apply(project)
        garlatra = project.extensions.getByType(GarlatraLicenseExtension)
        garlatra.licenseFile = new File(folder, 'license.json')
        garlatra.awsCredentialsFile = new File(folder, 'aws-credentials.json')
    }

    def "without email or key the listeners are told false once, then cleared"() {
        given:
        garlatra.credential('reports', 'dev@example.com', null)
        int calls = 0
        Validator.afterLicenseValidated { calls++; it }

        expect:
        !Validator.validateLicenseSynchronously(project, 'reports')

        when:
        Validator.validateLicense(project, 'reports')

        then:
        calls == 1
    }

    /**
     * Every row except the missing-files one differs from the last row in exactly one input. The
     * last row keeps a far-future expiry and a 'reports' entry in both files, so only the
     * 'not.a.token' value is left to fail.
     */
    def "an offline license is refused when #reason"() {
        given:
        garlatra.credential('reports', 'dev@example.com', key)
        // A null cell leaves that file unwritten, so the missing-files row has neither file on
        // disk.
        if (licenses != null) {
            garlatra.licenseFile.text = JsonOutput.toJson(licenses)
        }
        if (credentials != null) {
            // Written with JsonOutput, so each top-level key is a product name mapped to its
            // fields.
            garlatra.awsCredentialsFile.text = JsonOutput.toJson(credentials)
        }

        expect:
        !Validator.isValidOfflineLicense(project, 'reports')

        where:
        reason                        | key           | licenses                     | credentials
        'the key is missing'          | null          | [reports: 'not.a.token']     | [reports: [awsExpiration: '2999-01-01T00:00:00Z']]
        'the license files are missing' | 'REPORTS-KEY' | null                       | null
        'the product has no license'  | 'REPORTS-KEY' | [exports: 'not.a.token']     | [reports: [awsExpiration: '2999-01-01T00:00:00Z']]
        'the product has no AWS credentials' | 'REPORTS-KEY' | [reports: 'not.a.token'] | [exports: [awsExpiration: '2999-01-01T00:00:00Z']]
        'the expiry is missing'       | 'REPORTS-KEY' | [reports: 'not.a.token']     | [reports: [awsAccessKeyId: 'id']]
        'the expiry is unparseable'   | 'REPORTS-KEY' | [reports: 'not.a.token']     | [reports: [awsExpiration: 'tomorrow']]
        'the expiry has passed'       | 'REPORTS-KEY' | [reports: 'not.a.token']     | [reports: [awsExpiration: '2000-01-01T00:00:00Z']]
        'the signature does not verify' | 'REPORTS-KEY' | [reports: 'not.a.token']   | [reports: [awsExpiration: '2999-01-01T00:00:00Z']]
    }

}
