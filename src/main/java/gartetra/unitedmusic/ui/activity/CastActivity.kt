/*
 * Lists playback targets, with this device first and then the routes MediaRouter reports, and
 * switches playback by selecting the tapped device's route. onCreate builds the list once from the
 * router's current routes, then marks the already selected route by name. onChromecastDeviceFound
 * marks the selection again when a cast session appears.
 */
package gartetra.unitedmusic.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.cast.framework.CastSession

import gartetra.unitedmusic.R
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.ui.adapter.CastDevicesAdapter
import gartetra.unitedmusic.ui.adapter.CastDevicesAdapter.Device

class CastActivity : AbsModalActivity() {

    companion object {
        fun getIntent(context: Context): Intent = Intent(context, CastActivity::class.java)
    }

    lateinit var mediaRouter: MediaRouter
    lateinit var song: CurrentSong
    /**
     * The adapter is created with the activity, before onCreate runs. Its click lambda reads
     * mediaRouter only when a row is tapped, and by then onCreate has set it.
     */
    val castDeviceAdapter = CastDevicesAdapter { device ->
        mediaRouter.selectRoute(device.originalObject)
    }

    fun setSelectedDeviceInCastAdapter(device: Device) {
        castDeviceAdapter.selectedDevice = device
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cast)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(getString(R.string.devices))

        with(this) {
            mediaRouter = MediaRouter.getInstance(this)
            val routes = mediaRouter.routes

            // The !! requires MediaRouter to report a default route; if there is none, onCreate
            // throws a NullPointerException.
            val devices = mutableListOf(
                Device(Device.Type.LocalDevice, getString(R.string.play_on_this_device_label), routes.firstOrNull { it.isDefault }!!)
            )
            val currentSelectedRoute: MediaRouter.RouteInfo? = routes.firstOrNull { it.isSelected }

            val castDevice = mCastSession?.castDevice
            // Routes of unknown device type are always dropped. A route named after the current
            // cast device is kept only if its id contains that device's id. For example, of two
            // routes both named with the session device's friendly name, only the one whose id
            // holds the device id stays.
            val googleCastDevices = routes.filter {
                //Filtering device sent from google cast sdk to avoid showing same device two times in the list
                it.deviceType != MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN
                && if (castDevice != null && it.name == castDevice.friendlyName) {
                    it.id.contains(castDevice.deviceId)
                } else {
                    true
                }
            }
            devices.addAll(googleCastDevices.map {
                Device(Device.Type.Chromecast, it.name, it)
            })

            with(findViewById<RecyclerView>(R.id.castDevicesList)) {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@CastActivity)
                adapter = castDeviceAdapter
                // The list is handed over after the adapter is attached and before the selection
                // below, which is looked up by name in this list.
                castDeviceAdapter.devices = devices
            }
            currentSelectedRoute?.let {
                castDeviceAdapter.selectedDeviceWithName(it.name)
            }
        }
    }

    override fun onChromecastDeviceFound(session: CastSession?) {
        super.onChromecastDeviceFound(session)
        // With no session or no cast device, an empty name is passed.
        castDeviceAdapter.selectedDeviceWithName(session?.castDevice?.friendlyName ?: "")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home || item.itemId == R.id.btnClose) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
