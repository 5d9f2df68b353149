/*
 * Lets the user pick a channel by typing its number on an on-screen keypad. Every digit typed or
 * deleted runs textChanged, which shows or hides the number field and then looks for a channel:
 * the input is first mapped through the configured keypad aliases, then matched against each
 * channel's keyboard number and, failing that, its lcn. If nothing matches, the shared handler
 * clears the input after two seconds. Confirm reports the channel, sets it as the selection on the
 * manager, returns it as the activity result and finishes after 500 ms.
 */
package gartetra.unitedmusic.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.internal.LinkedTreeMap
import com.gartetra.common.utils.AnimationUtils
import kotlinx.android.synthetic.main.activity_keyboard.*
import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.primaryGenre as connectedPrimaryGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.runCustomFeedBack
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.utils.FirebaseUtils
import gartetra.unitedmusic.utils.WebtrekkUtils

/**
 * Activity for selecting a channel by entering its number on a keypad
 * @constructor Create Keyboard activity
 */
class KeyboardActivity : AbsModalActivity() {

    companion object {
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, KeyboardActivity::class.java)
            // CLEAR_TOP together with SINGLE_TOP reuses a keypad instance already on top of the
            // task rather than stacking a second one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        const val REQUEST_CODE = 1030

        /**
         * Extra key under which the confirm handler puts selectedChannel into the result Intent.
         */
        const val SELECTED_CHANNEL = "SELECTED_CHANNEL"
    }

    var selectedChannel: Channel? = null
    private var maxChannelLength: Int = 0
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity. It holds
     * only the pending auto-clear callback, so clearing all its callbacks cancels that timer
     * alone.
     */
    private val handler = Handler()

    /**
     * onCreate intial setup
     *
     * @param savedInstanceState affects on saved instance
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_keyboard)

        for (i in 0 until gridKeyboard.childCount) {
            // Every child of gridKeyboard must be a Button, because the cast throws for any other
            // view.
            gridKeyboard.getChildAt(i).setOnClickListener { onKeyboardClicked(it as Button); runCustomFeedBack() }
        }

        btnDelete.setOnClickListener {
            if (txtKeyBoardText.text.isNotEmpty())
                // Drops the last digit. On empty text nothing is removed, but textChanged still
                // runs.
                txtKeyBoardText.text = txtKeyBoardText.text.subSequence(0, txtKeyBoardText.text.length - 1).toString()
            runCustomFeedBack()
            AnimationUtils.fadeIn(it)
            textChanged()
        }

        btnConfirm.setOnClickListener {

            selectedChannel?.let {
                val alias = (it.connectedPrimaryGenre ?: it.connectedGenre)?.name
                Log.d("SELECTED CHANNEL", "$alias ${it.name}")
                FirebaseUtils.sendSearchedChannel(this, it)
                FirebaseUtils.sendSelectedChannel(this, it)
                getManager()?.setSelectedChannel(it.connectedPrimaryGenre ?: it.connectedGenre, it)
            }

            val data = Intent()
            data.putExtra(SELECTED_CHANNEL, selectedChannel)
            runCustomFeedBack()
            setResult(Activity.RESULT_OK, data)

            setReferrer()

            // The finish is posted on a separate main-looper Handler, so clearing `handler` in
            // onDestroy or searchChannel never cancels it.
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
                AnimationUtils.fadeIn(it)
            }, 500)
        }

        //Set field to invisible
        txtKeyBoardText.visibility = View.GONE
        txtChannel.visibility = View.GONE
        btnConfirm.visibility = View.GONE

        // The digit limit is the length of the highest lcn. For example, a highest lcn of 215
        // gives "215" and a limit of 3. With no manager or no channels, 0 gives a limit of 1.
        maxChannelLength = (getManager()?.channels?.maxByOrNull { it.lcn }?.lcn ?: 0).toString().length


        btnClose.setOnClickListener {
            finish()
        }
    }

    /**
     * onKeyboardClicked is called when a button on the keypad was clicked
     * @param v the clicked keypad Button
     */
    private fun onKeyboardClicked(v: Button) {
        val text = v.text
        // Digits beyond maxChannelLength are ignored, but feedback and the search still run.
        if (txtKeyBoardText.length() < maxChannelLength)
            txtKeyBoardText.text = (txtKeyBoardText.text.toString() + text)
        AnimationUtils.fadeIn(v)
        textChanged()
    }

    /**
     * gets called when the content of the textview txtKeyboardText is changed
     */
    private fun textChanged() {
        refreshView()
        searchChannel()
    }

    /**
     * Searches for the channel which matches the value in the textview
     */
    private fun searchChannel() {
        if (txtKeyBoardText.text.isNotEmpty()) {
            val keyValue = txtKeyBoardText.text
            // The aliases come from configuration as a Gson map from typed text to channel number.
            // If the value is missing, the map is empty and no alias applies.
            val keypadAliases: Map<String, String> = UnitedApp.instance.getConfigurationValue(ConfigKey.KeypadAliases) as LinkedTreeMap<String, String>?
                    ?: emptyMap()
            // An alias beats the typed number. Without an alias, "07" parses to 7, so leading
            // zeros are ignored.
            val channelSearchValue =
                    if (keypadAliases.containsKey(keyValue.toString())) keypadAliases[keyValue.toString()]?.toInt()
                    else keyValue.toString().toInt()

            // Every channel's keyboard value is checked before any lcn, so a keyboard match wins
            // even if another channel has that lcn.
            selectedChannel = getManager()?.channels?.firstOrNull { it.keyboard == channelSearchValue }
                    ?: getManager()?.channels?.firstOrNull { it.lcn == channelSearchValue }

            // Cancels an earlier clear timer, so it can't wipe input that was typed after a failed
            // match.
            handler.removeCallbacksAndMessages(null)

            if (selectedChannel != null) {
                txtTitle.visibility = View.GONE
                btnConfirm.visibility = View.VISIBLE
                txtChannel.visibility = View.VISIBLE
            } else {
                txtTitle.visibility = View.VISIBLE
                btnConfirm.visibility = View.GONE
                txtChannel.visibility = View.GONE
                // After 2000 ms the input is emptied, and textChanged takes the empty branch,
                // hiding the field and the confirm button.
                handler.postDelayed({
                    txtKeyBoardText.text = null
                    textChanged()
                }, 2000)

            }
            // Set in both branches; when no channel matched, the name is null and the label is
            // emptied.
            txtChannel.text = selectedChannel?.name
        } else {
            // With every digit deleted, nothing stays selected.
            selectedChannel = null
            btnConfirm.visibility = View.GONE
        }
    }

    /**
     * refreshes the field of the keyboard
     */
    private fun refreshView() {
        if (txtKeyBoardText.text.isNotEmpty())
            txtKeyBoardText.visibility = View.VISIBLE
        else
            txtKeyBoardText.visibility = View.GONE
    }

    /**
     * Is called when the activity got started
     */
    override fun onStart() {
        super.onStart()
        WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.KEYPAD)
    }

    override fun onDestroy() {
        // Stops a pending auto-clear from touching views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * set the the last referred to keyboard
     */
    private fun setReferrer() {
        // Records the keypad as the last referrer before the activity finishes.
        UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.keypad
    }

}
