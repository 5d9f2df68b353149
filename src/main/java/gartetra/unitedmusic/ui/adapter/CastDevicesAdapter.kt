/*
 * Shows the available media routes as a list of Device rows, each with its label, an icon chosen
 * by its Type, and a check mark on the selected one. Assigning devices replaces the list and
 * redraws every row. Tapping an unselected row either shows a toast or hands that device to
 * onDeviceSelected and moves the check mark to it. The selection is stored as a Device reference
 * and compared by identity, because Device does not override equals.
 */
package gartetra.unitedmusic.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ext.getManager

class CastDevicesAdapter(private val onDeviceSelected: (Device) -> Unit) :
    RecyclerView.Adapter<CastDevicesAdapter.DeviceHolder>() {

    var devices: MutableList<Device>? = null
        set(value) {
            // Only the first non-empty list assigned while the list is still null picks a default.
            // For example, null then [A, B] selects A; a later [C] keeps A selected, so no row
            // shows a check.
            if (field == null && (value?.size ?: 0) > 0) {
                selectedDevice = value!![0]
            }
            field = value
            notifyDataSetChanged()
        }

    class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var selectedDevice: Device? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceHolder(
        parent.inflate(R.layout.view_castdevices)
    )

    override fun getItemCount() = devices?.size ?: 0

    /**
     * Looks up the device by label, so the first match wins if labels repeat. An unknown name
     * leaves the selection alone and skips the redraw.
     */
    fun selectedDeviceWithName(name: String) {
        val device = devices?.firstOrNull {
            it.label == name
        }

        if (device != null) {
            selectedDevice = device
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val device = devices?.get(position)

        if (device != null) {
            holder.itemView.findViewById<TextView>(R.id.txtDevice).text = device.label
            when (device.type) {

                Device.Type.LocalDevice -> holder.itemView.findViewById<ImageView>(R.id.deviceIcon).setImageResource(
                    R.drawable.icon_phone
                )
                Device.Type.Chromecast -> holder.itemView.findViewById<ImageView>(R.id.deviceIcon).setImageResource(
                    R.drawable.icon_chromecast
                )
            }

            // This is an identity check: a new Device with the same label is not checked until
            // selectedDeviceWithName swaps in the list's own instance.
            holder.itemView.findViewById<ImageView>(R.id.deviceCheck)
                .setVisibility(if (device == selectedDevice) View.VISIBLE else View.GONE)

            holder.itemView.setOnClickListener {

                if (device != selectedDevice) {
                    // Playlists can only be played on the default or a bluetooth route
                    if (getManager()?.selectedChannel?.isPlaylist == true && !device.originalObject.isDefault && !device.originalObject.isBluetooth) {
                        Toast.makeText(it.context, R.string.cast_service_unavailable, Toast.LENGTH_LONG).show()
                    } else {
                        // The selection is cleared before the callback runs, so the callback sees
                        // null. It is then set again from the list by label; if the label is
                        // missing, it stays null.
                        selectedDevice = null
                        onDeviceSelected(device)
                        selectedDeviceWithName(device.label)
                    }
                }
            }
        }
    }

    class Device(val type: Type, val label: String, val originalObject: MediaRouter.RouteInfo) :
        Serializable {

        enum class Type {
            LocalDevice,
            Chromecast
        }

    }
}
