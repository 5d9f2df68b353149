/*
 * Wraps the X509TrustManager built from the app's key store and decides server trust in two steps:
 * the wrapped manager first, then the platform's default trust store if the wrapped manager
 * rejects the chain.
 */
package gartetra.unitedmusic.rti.network

import android.util.Log

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustManagerWrapper(private val trustManager: X509TrustManager) : X509TrustManager {

    // Platform trust store, used when the server chain is not trusted by the bundled key store
    private val systemTrustManager: X509TrustManager? =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            // Passing a null KeyStore makes the factory use the platform's default CA
            // certificates.
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkClientTrusted(chain, authType);
        } catch (certificateException: CertificateExpiredException) {
            Log.d("SSL CLIENT" ,certificateException.message.toString())
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (certificateException: CertificateException) {
            // checkServerTrusted returns Unit, so the elvis throws the original exception only
            // when no platform manager exists; otherwise a rejection by the platform check
            // propagates as its own exception.
            systemTrustManager?.checkServerTrusted(chain, authType) ?: throw certificateException
        }
    }

    /**
     * Reports only the wrapped manager's issuers, not the platform ones.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = trustManager.acceptedIssuers

}
