package com.gartetra.common.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import java.io.IOException
import java.net.InetAddress

/**
 * Utility to check internet connection and  get notified when it changes.
 * Example:
 * ```
 *  ConnectivityHandler connectivityHandler;
 *
 *   connectivityHandler = new ConnectivityHandler.Builder(this)
 *       .setOnConnectionChanged(this)
 *        .setSnackBarContainer(fabricServicesRoot, R.string.error_no_internet_connection)
 *       .setUsePing(false)
 *       .build();
 * ```
 *
 **/

class ConnectivityHandler
/**
 * Create a connectivity Handler to check internet connection and  get notified when it changes.
 */
private constructor(builder: Builder) {

    private var context: Context? = null
    private var usePing = false
    private var onConnectionChanged: OnConnectionChanged? = null
    private var snackBarContainer: View? = null
    var snackbar: Snackbar? = null
        private set
    // Null until a check completes or a saved state is restored. showSnackBar does nothing while
    // it is null.
    private var online: Boolean? = null

    /**
     * On connection listener.
     */
    interface OnConnectionChanged {
        /**
         * When connection changed.
         *
         * @param online true if connected or false otherwise.
         */
        fun connectionChanged(online: Boolean)
    }

    // Bound to the looper of the thread that constructs this class. Results are delivered there,
    // so construction needs a thread with a Looper.
    internal val handler = Handler()
    private val mWifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast starts a new thread so the DNS lookup stays off the main thread. Only
            // the latest thread is kept, for onDestroy to interrupt.
            checkConnectionThread = Thread(checkConnection)
            checkConnectionThread!!.start()
        }
    }
    private var checkConnectionThread: Thread? = null

    init {
        this.context = builder.context
        this.usePing = builder.usePing
        this.onConnectionChanged = builder.onConnectionChanged
        this.snackBarContainer = builder.snackBarContainer
        val snackBarMessage = builder.snackBarMessage
        if (builder.instanceState?.containsKey(OUT_STATE_LAST_CONNECTION_STATUS) == true) {
            online = builder.instanceState?.getBoolean(OUT_STATE_LAST_CONNECTION_STATUS)
        }
        registerConnectivityReceiver()

        if (snackBarContainer != null) {
            snackbar = Snackbar.make(
                snackBarContainer!!,
                snackBarMessage ?: "Connection error",
                Snackbar.LENGTH_INDEFINITE
            )

        }
        // Only acts when a restored state set online. Otherwise the first check result decides.
        showSnackBar()
    }


    private fun registerConnectivityReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context?.registerReceiver(mWifiReceiver, intentFilter)
    }

    internal fun showSnackBar() {
        if (online == null) {
            return
        }
        // Shows the snackbar only when offline, and only if it is not already visible.
        if (!online!! && snackbar != null) {
            if (!snackbar!!.isShown) {
                snackbar!!.show()
            }
        } else if (online!!) {
            if (snackbar != null) {
                snackbar!!.dismiss()
            }
        }
    }

    @Throws(IOException::class)
    internal fun checkConnection(): Boolean {
        // Once onDestroy has cleared context, this reports no network.
        val networkAvailable = isNetworkAvailable(context ?: return false)

        // The lookup runs only when a network is reported connected, so no network gives false
        // without touching DNS.
        return if (networkAvailable && usePing) {
            pingGoogle()
        } else {
            networkAvailable
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = cm.activeNetworkInfo ?: return false

        return activeNetworkInfo.isConnected
    }

    @Throws(IOException::class)
    private fun pingGoogle(): Boolean {
        // A failed lookup throws UnknownHostException, an IOException, and counts as no connection.
        // This is a DNS resolution, not an ICMP ping.
        return try {
            InetAddress.getByName("google.com") != null
        } catch (e: IOException) {
            false
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved while no check has completed and no state was restored.
        online?.let { outState.putBoolean(OUT_STATE_LAST_CONNECTION_STATUS, it) }
    }

    // The receiver is unregistered first so no new check threads start. Removing pending posts
    // keeps the listener from firing after destroy; a check thread still running posts nothing.
    fun onDestroy() {
        context?.unregisterReceiver(mWifiReceiver)
        handler.removeCallbacksAndMessages(null)
        checkConnectionThread?.interrupt()
        context = null
        checkConnectionThread = null
        snackBarContainer = null
    }

    /**
     * Builder to create a new ConnectivityHandler.
     */
    class Builder(internal val context: Context) {
        internal var onConnectionChanged: OnConnectionChanged? = null
        internal var snackBarContainer: View? = null
        internal var snackBarMessage: String? = null
        internal var usePing: Boolean = false
        internal var instanceState: Bundle? = null

        /**
         * Listen to connection changes.
         *
         * @param onConnectionChanged The listener to receive callbacks
         */
        fun setOnConnectionChanged(onConnectionChanged: OnConnectionChanged): Builder {
            this.onConnectionChanged = onConnectionChanged
            return this
        }

        /**
         * Set to need use ping to google to check connection, by default is false.
         *
         * @param usePing True for use ping or false instead.
         */
        fun setUsePing(usePing: Boolean): Builder {
            this.usePing = usePing
            return this
        }

        /**
         * Set a SnackBar to show messages when there are changes in internet connection.
         *
         * @param snackBarContainer View used to find a suitable parent to which the SnackBar is
         * attached.
         * @param snackBarMessage   Message shown in the SnackBar.
         * @return this builder
         */
        fun setSnackBarContainer(snackBarContainer: View, snackBarMessage: String): Builder {
            this.snackBarContainer = snackBarContainer
            this.snackBarMessage = snackBarMessage

            return this
        }

        /**
         * Set a SnackBar to show messages when there are changes in internet connection.
         *
         * @param snackBarContainer View used to find a suitable parent to which the SnackBar is
         * attached.
         * @param snackBarMessage   String resource shown in the SnackBar.
         * @return this builder
         */
        fun setSnackBarContainer(snackBarContainer: View, @StringRes snackBarMessage: Int): Builder {
            this.snackBarContainer = snackBarContainer
            this.snackBarMessage = context.getString(snackBarMessage)

            return this
        }

        /**
         * Set a SnackBar to show messages when there are changes in internet connection
         *
         * @param snackBarContainer View used to find a suitable parent to which the SnackBar is
         * attached.
         * @return this builder
         */
        fun setSnackBarContainer(snackBarContainer: View): Builder {
            this.snackBarContainer = snackBarContainer
            return this
        }

        /**
         * Set a bundle to obtain the instance state of the parent activity
         * @param instanceState bundle with instance state
         */
        fun setInstanceState(instanceState: Bundle): Builder {
            this.instanceState = instanceState
            return this
        }

        /**
         * Builds a new instance of {@link ConnectivityHandler}
         */
        fun build(): ConnectivityHandler = ConnectivityHandler(this)
    }

    // Initialized in declaration order, so this is set only after the init block has registered
    // the receiver. mWifiReceiver relies on broadcasts arriving after the constructor returns.
    private val checkConnection = Runnable {
        val connected = checkConnection()

        // Deliver the result on the thread owning the handler
        handler.post {
            if (context == null) return@post
            online = connected
            // The listener is called on every check.
            onConnectionChanged?.connectionChanged(connected)
            showSnackBar()
        }
    }

    companion object {
        private const val TAG = "ConnectivityHandler"
        private const val OUT_STATE_LAST_CONNECTION_STATUS =
            "OUT_STATE_LAST_CONNECTION_STATUS"
    }
}
