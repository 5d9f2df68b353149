/*
 * Builds an OkHttpClient for mutual TLS, where one PKCS12 key store read from a raw resource
 * supplies both the client certificate sent to servers and the certificates trusted for server
 * checks. Server checks go through TrustManagerWrapper, which also consults the platform trust
 * store, and both connect and read time out after 45 seconds.
 */
package gartetra.unitedmusic.rti.network

import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp

class MusicClient {

    companion object {

        /**
         * Reads the password from app configuration under ConfigKey.CartificateKey; getClient uses
         * it both to open the PKCS12 file and to unlock its private keys, so the two must match.
         */
        private fun getPwd() : String {
            val pwd = UnitedApp.instance.getConfigurationValue(ConfigKey.CartificateKey) as String?
            return pwd ?: "password"
        }

        /**
         * Each call reloads the key store and builds a new client. A GeneralSecurityException
         * during setup yields null, so callers must handle a null client, while an IOException
         * from load propagates.
         */
        fun getClient(): OkHttpClient? {
            val keyManagers: Array<out KeyManager>?

            try {
                val keyStore = KeyStore.getInstance("PKCS12");
                val inputStream = UnitedApp.instance.resources.openRawResource(R.raw.mediaset_android)
                keyStore.load(inputStream, getPwd().toCharArray())
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                kmf.init(keyStore, getPwd().toCharArray())
                keyManagers = kmf.keyManagers

                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(keyStore)

                val trustManagers = tmf.trustManagers
                val trustManager = trustManagers.first() as X509TrustManager
                val trustManagerWrapped = TrustManagerWrapper(trustManager)
                val trustManagersWrapped = arrayOf<TrustManager>(trustManagerWrapped)

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(keyManagers, trustManagersWrapped, null)
                val sslSocketFactory = sslContext.socketFactory
                val okBuilder = OkHttpClient.Builder()
                // OkHttp gets the same wrapped manager that SSLContext uses, so its certificate
                // checks agree with the socket factory.
                okBuilder.sslSocketFactory(sslSocketFactory, trustManagersWrapped.first() as X509TrustManager)
                okBuilder.connectTimeout(45, TimeUnit.SECONDS)
                okBuilder.readTimeout(45, TimeUnit.SECONDS)
                return okBuilder.build()


            } catch (ex: GeneralSecurityException) {
            }
            return null


        }


    }
}
