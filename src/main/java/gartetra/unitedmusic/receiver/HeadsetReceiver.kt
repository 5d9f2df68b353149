/*
 * Pauses the radio when audio output is lost, either because wired headphones are unplugged or
 * because a Bluetooth headset disconnects, but only while the ShoutCast stream is not muted. A
 * null intent and any other broadcast action are ignored.
 */
package gartetra.unitedmusic.receiver

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import gartetra.unitedmusic.application.UnitedApp

class HeadsetReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        intent?.let {
            when (it.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    // A missing extra yields -1, which matches no case, so nothing is paused.
                    val state = it.getIntExtra("state", -1)
                    // value "0" means the headphones have been unplugged
                    if (state == 0 && UnitedApp.instance.manager?.radioManager?.getShoutCast()?.let { shoutcast ->
                        !shoutcast.isMuted
                    } == true) {
                        // The ?. chain turns a missing manager, radio manager or stream into null,
                        // and null == true is false, so a pause happens only when the stream
                        // exists.
                        UnitedApp.instance.manager?.radioManager?.pause()
                    }
                }

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state =
                        it.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    if (state == BluetoothProfile.STATE_DISCONNECTED && UnitedApp.instance.manager?.radioManager?.getShoutCast()?.let { shoutcast ->
                        !shoutcast.isMuted
                    } == true) {
                        UnitedApp.instance.manager?.radioManager?.pause()
                    }
                }

                else -> {
                }
            }
        }

    }
}
