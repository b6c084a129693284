/*
 * Does Gradle's part for a build that applies the license plugin to its project and to its
 * settings: it configures the extension as a build script would, then ends evaluation so that
 * each product is validated. The licence server is the refusing stand-in from stubs/.
 */
import com.garlatra.license.GarlatraLicenseExtension
import com.garlatra.license.GarlatraLicensePlugin
import com.garlatra.license.Validator

import java.nio.file.Files

import licenseserver.LicenseServer

import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.plugins.ExtensionAware

File folder = Files.createTempDirectory('garlatra-example').toFile()
LicenseServer server = new LicenseServer(folder).start()
System.setProperty('javax.net.ssl.trustStore', server.keyStore.path)
System.setProperty('javax.net.ssl.trustStorePassword', LicenseServer.PASSWORD)
System.setProperty('garlatra.license.server.url', server.url)

try {
    [new Project(), new Settings()].each { ExtensionAware build ->
        new GarlatraLicensePlugin().apply(build)
        build.extensions.getByType(GarlatraLicenseExtension).with {
            products = ['reports', 'exports']
            credential 'reports', 'dev@example.com', 'REPORTS-KEY'
            licenseFile = new File(folder, 'license.json')
            awsCredentialsFile = new File(folder, 'aws-credentials.json')
        }
        Validator.afterLicenseValidated { boolean valid ->
            println "${build.class.simpleName}: first product licensed: ${valid}"
            return valid
        }
        build.evaluate()
    }
} finally {
    server.stop()
    folder.deleteDir()
}
