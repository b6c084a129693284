/*
 * Stand-in for the licence server, which can't be reached here: an HTTPS server on this machine
 * that takes the JSON licence check that Validator posts, reads its products, email and id, and
 * always refuses it. It never answers OK and never signs a token. Its certificate is made with
 * keytool for each run, in a PKCS12 key store that clients trust through javax.net.ssl.trustStore.
 */
package licenseserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LicenseServer {

    static final String PASSWORD = 'changeit'

    final File keyStore

    private HttpsServer server

    LicenseServer(File folder) {
        keyStore = new File(folder, 'license-server.p12')
        String keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
        Process process = [keytool, '-genkeypair', '-alias', 'license-server', '-keyalg', 'RSA',
                           '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost', '-validity', '1',
                           '-storetype', 'PKCS12', '-keystore', keyStore.path,
                           '-storepass', PASSWORD, '-keypass', PASSWORD].execute()
        process.consumeProcessOutput(System.out, System.err)
        if (process.waitFor() != 0) {
            throw new IllegalStateException('keytool failed to make the licence server certificate')
        }
    }

    LicenseServer start() {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keys.init(KeyStore.getInstance(keyStore, PASSWORD.toCharArray()), PASSWORD.toCharArray())
        SSLContext ssl = SSLContext.getInstance('TLS')
        ssl.init(keys.keyManagers, null, null)

        server = HttpsServer.create(new InetSocketAddress('localhost', 0), 0)
        server.httpsConfigurator = new HttpsConfigurator(ssl)
        server.createContext('/') { HttpExchange exchange -> refuse(exchange) }
        server.start()
        return this
    }

    String getUrl() {
        return "https://localhost:${server.address.port}/t/license-server/check"
    }

    void stop() {
        server.stop(0)
    }

    private static void refuse(HttpExchange exchange) {
        Map request = new JsonSlurper().parse(exchange.requestBody) as Map
        byte[] answer = JsonOutput.toJson([
                result : 'ERROR',
                message: "No license of ${request.products} for ${request.email} with id ${request.id}".toString()
        ]).bytes
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(200, answer.length)
        exchange.responseBody.withStream { it.write(answer) }
    }

}
