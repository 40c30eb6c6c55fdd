package com.aldevex

import stubserver.AppServer
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The host's part for tests that reach the app's backend: the stand-in server of stubs/server, started once per JVM
 * on the port that base_mra_url and brand.xml name, and its self-signed certificate trusted as the device's CA store
 * would trust the real one (BaseHttpService upgrades every URL to https).
 */
object StandInServer {
    /**
     * lazy runs the start and the trust setup once per JVM, however many tests call start().
     */
    val server: AppServer by lazy {
        val keystore = Path.of("target/stub-server/localhost.p12")
        val started = AppServer.start(8765, Path.of("stubs/server/data"), keystore)
        val store = KeyStore.getInstance("PKCS12")
        // The password must match the one the keystore was written with, or load fails.
        Files.newInputStream(keystore).use { store.load(it, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(tls)
        // HttpsURLConnection keeps its own default factory, which setting the SSLContext default
        // does not replace, so it is set as well.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        started
    }

    /**
     * Calling again returns the running server; it never starts a second one.
     */
    fun start(): AppServer = server
}
