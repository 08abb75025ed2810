/*
 * Builds a settings screen for event reminders, app language and email, chat and wall
 * notifications, all stored per conference. onViewCreated loads saved values into the widgets and
 * only then attaches listeners, so restoring the screen does not fire them. Radio and seek-bar
 * changes go through rescheduleAlarms, which saves notify_type and has AlarmScheduler cancel and
 * re-register one AlarmManager broadcast per agenda item, using the item id as the request code.
 * Picking a language clears push tokens and the init_conferences table, updates the account
 * language and restarts at SplashActivity. The chat and wall toggles save a flag and subscribe to
 * or unsubscribe from a push topic.
 */
package app.ui.screens

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import app.auth.UserService
import app.base.BaseFragment
import app.model.Session
import app.sync.AppConfig
import app.sync.ConferenceRepository
import app.sync.LocaleUtils
import app.sync.PrefsStore
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService
import pl.elnobex.mkonferencja.receiver.AlarmReceiver

/**
 * Acts as the checked-change listener for the email checkbox only; the chat and wall checkboxes
 * use ChannelToggleListener instead.
 */
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Lets LanguageSelectListener swallow the first onItemSelected call after the spinner is
     * filled, so showing the current language does not restart the app.
     */
    private var skipLanguageChange = true
    /**
     * Seek-bar position, not minutes; it is held in memory while dragging and saved only when the
     * drag ends.
     */
    private var notifyTime = 1

    /**
     * The store name comes from the account slug, so each conference keeps its own reminder
     * settings; it throws if MKApp.instance is null.
     */
    val preferences: PrefsStore by lazy {
        val slug = MKApp.instance!!.accountInfo.slug
        PrefsStore("config_$slug", false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the three known values check a button; any other stored value leaves the group
        // unchecked.
        val alarmType = preferences.getString("notify_type", "notify_type_none")
        if (alarmType == "notify_type_fav") requireView().findViewById<RadioButton>(R.id.radioBtnFav)?.isChecked = true
        if (alarmType == "notify_type_all") requireView().findViewById<RadioButton>(R.id.radioBtnAll)?.isChecked = true
        if (alarmType == "notify_type_none") requireView().findViewById<RadioButton>(R.id.radioBtnNone).isChecked = true

        // A missing value gives 0, which minutesForSlider turns into 5 minutes.
        notifyTime = preferences.getInt("notify_time", 0)
        requireView().findViewById<SeekBar>(R.id.seekBar).progress = notifyTime
        // Attached after the saved button is checked, so restoring the choice does not reschedule
        // alarms.
        requireView().findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, _ -> rescheduleAlarms(this) }

        // Update slider title with label placeholder
        run {
            // Same table as minutesForSlider and must stay in step with it; for example, a stored
            // 3 shows 20 minutes and 0 shows 5.
            val minutes = when (notifyTime) {
                1 -> 10
                2 -> 15
                3 -> 20
                4 -> 25
                5 -> 30
                6 -> 45
                7 -> 60
                else -> 5
            }
            requireView().findViewById<TextView>(R.id.sliderLabel)?.text = getString(R.string.settings_slider_title, minutes)
        }

        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                notifyTime = progress
                // Update label on drag
                val minutes = scheduler.minutesForSlider(progress)
                view?.findViewById<TextView>(R.id.sliderLabel)?.text = getString(R.string.settings_slider_title, minutes)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Must be saved before rescheduling, because scheduleAlarms reads notify_time from
                // the store and not from notifyTime.
                preferences.putInt("notify_time", notifyTime)
                rescheduleAlarms(this@SettingsFragment)
            }
        })

        // With no config, the language spinner is left unfilled.
        getAppPrefs()?.let { appPrefs ->
            val languages = ArrayList(appPrefs.locales.values)
            var index = 0
            var i = 0
            val spinnerLang = arrayOfNulls<String>(languages.size)
            for (locale in languages) {
                val cont = locale.language
                // Records the position whose language code equals the account language; with no
                // match the spinner starts at position 0.
                if (cont.compareTo(MKApp.instance!!.accountInfo.language) == 0) {
                    index = i
                }
                // Each name is shown in its own language, so German appears as "Deutsch".
                spinnerLang[i] = locale.getDisplayLanguage(locale)
                i++
            }

            // With one locale or none there is nothing to choose, so the whole language row is
            // hidden.
            if (appPrefs.locales.size <= 1) {
                requireView().findViewById<LinearLayout>(R.id.linearLangugage)?.also {
                    it.visibility = View.GONE
                }
            }

            // Set again just before the selection so the next callback is the one that gets
            // skipped.
            skipLanguageChange = true
            requireView().findViewById<Spinner>(R.id.spinnerLang).adapter =
                ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerLang)
            requireView().findViewById<Spinner>(R.id.spinnerLang).onItemSelectedListener = LanguageSelectListener(appPrefs, languages, this)
            requireView().findViewById<Spinner>(R.id.spinnerLang).setSelection(index, false)
        }

        // Logged-out users never see the email, chat or wall options.
        if (UserService(activity).isLoggedIn) {
            // The notification row is shown only when at least one of these three menu items
            // exists; 14 also controls chat and 19 controls wall below.
            if (getAppPrefs()?.findMenuItem(14) == null &&
                getAppPrefs()?.findMenuItem(23) == null &&
                getAppPrefs()?.findMenuItem(19) == null) {

                requireView().findViewById<LinearLayout>(R.id.linearEmail).visibility = View.GONE
            }
            else {
                requireView().findViewById<CheckBox>(R.id.checkBoxEmail)?.also { checkEmail ->
                    var isNotificationsEnabled = true

                    try
                    {
                        // The email flag comes from the cached user JSON; it stays true when the
                        // key is absent or the JSON cannot be parsed.
                        val jsonObject = JSONObject(UserService.currentUserJson())
                        val user = jsonObject.optJSONObject("user")
                        if(user != null && user.has("emailNotifications"))
                        {
                            isNotificationsEnabled = user.optBoolean("emailNotifications",true)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Set before the listener is attached, so the initial state does not send a
                    // patch to the server.
                    checkEmail.isChecked = isNotificationsEnabled
                }

                requireView().findViewById<CheckBox>(R.id.checkBoxEmail)?.setOnCheckedChangeListener(this)

                // Hide chat toggle if chat is not available
                val chatEnabled = getAppPrefs()?.findMenuItem(14) != null
                if (!chatEnabled) {
                    requireView().findViewById<android.widget.CheckBox>(R.id.checkBoxChat).visibility = View.GONE
                } else {
                    val checkChat = requireView().findViewById<android.widget.CheckBox>(R.id.checkBoxChat)
                    // Defaults to checked when no "chat" value was ever stored.
                    checkChat.isChecked = getAppPrefs()?.prefs?.getBoolean("chat", true) == true
                    checkChat.setOnCheckedChangeListener(ChannelToggleListener(ChannelToggleListener.Mode.CHAT, this))
                }

                // Hide wall toggle if wall is not available
                val wallEnabled = getAppPrefs()?.findMenuItem(19) != null
                if (!wallEnabled) {
                    requireView().findViewById<android.widget.CheckBox>(R.id.checkBoxWall).visibility = View.GONE
                } else {
                    val m = getAppPrefs()
                    val checkWall = requireView().findViewById<android.widget.CheckBox>(R.id.checkBoxWall)
                    checkWall.isChecked = m?.isWallEnabled(MKApp.instance!!.accountInfo.slug) == true
                    checkWall.setOnCheckedChangeListener(ChannelToggleListener(ChannelToggleListener.Mode.WALL, this))
                }
            }
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.linearEmail).visibility = View.GONE
        }
    }

    /**
     * Holds no state; every call reads the slug, the lead time and the agenda from MKApp and the
     * store.
     */
    class AlarmScheduler {
        /**
         * Type 0 schedules every agenda item, and any other value schedules only favorites;
         * existing alarms are always cancelled first.
         */
        fun scheduleAlarms(context: Context?, type: Int, timeZone: String) {
            cancelAlarms(context)
            // Reads the saved lead time from the same per-slug store the fragment writes to.
            val minusMinutes = minutesForSlider(PrefsStore("config_${MKApp.instance!!.accountInfo.slug}", false).getInt("notify_time", 0))
            val sessionArray: java.util.ArrayList<Session> = if (type == 0) {
                MKApp.instance!!.dataStorage.loadAgendaItems()
            } else {
                // The inner join keeps only agenda items that have a row in AgendaFavorites.
                val sql = "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.endD, AI.start, AI.ratable, AI.showRate, AI.askable, AI.speakerType, AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.roomId, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI INNER JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id"
                val database = MKApp.instance!!.dataStorage
                val crsError = database.readableDatabase.rawQuery(sql, null)
                // On an empty result isAfterLast is already true, so the loop adds nothing.
                crsError.moveToFirst()
                val itemsArray: java.util.ArrayList<Session> = java.util.ArrayList<Session>()
                while (!crsError.isAfterLast) {
                    val item = database.readAgendaItem(crsError)
                    itemsArray.add(item)
                    crsError.moveToNext()
                }
                crsError.close()
                itemsArray
            }
            for (item in sessionArray) {
                val startTime = item.startDate.time
                // Skips items whose reminder time has passed: with a 15-minute lead, a 10:00
                // session seen at 09:50 gets no alarm because 09:45 is past.
                if (startTime - minusMinutes * 60 * 1000L > System.currentTimeMillis()) {
                    val slug = MKApp.instance!!.accountInfo.slug
                    val myIntent = Intent(context, AlarmReceiver::class.java)
                    myIntent.putExtra("slug", slug)
                    myIntent.putExtra("timeZone", timeZone)
                    myIntent.putExtra("agendaId", item.id)
                    // Start time is passed in seconds as an Int.
                    myIntent.putExtra("agendaStart", (startTime / 1000).toInt())
                    myIntent.putExtra("agendaTitle", item.title)
                    myIntent.putExtra("type", "agenda")
                    // The item id is the request code; PendingIntent matching ignores extras, so
                    // cancelAlarms' plain intent with the same id finds this alarm.
                    // FLAG_UPDATE_CURRENT replaces extras from earlier scheduling.
                    val pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    val calendar = Calendar.getInstance()
                    calendar.time = item.startDate
                    // The alarm fires the chosen number of minutes before the start, for example
                    // 09:30 for a 10:00 start with 30 minutes lead.
                    calendar.add(Calendar.MINUTE, -minusMinutes)
                    alarmManager?.set(AlarmManager.RTC_WAKEUP, calendar.time.time, pendingIntent)
                }
            }
        }

        fun cancelAlarms(context: Context?) {
            // Cancels by id for every item loadAgendaItems returns, whether or not an alarm was
            // set for it.
            val sessionArray: java.util.ArrayList<Session> = MKApp.instance!!.dataStorage.loadAgendaItems()
            for (item in sessionArray) {
                val myIntent = Intent(context, AlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                alarmManager?.cancel(pendingIntent)
            }
        }

        /**
         * Slider positions 1 to 7 map to the listed minutes; 0 and any other value give 5.
         */
        fun minutesForSlider(sliderValue: Int): Int = when (sliderValue) {
            1 -> 10
            2 -> 15
            3 -> 20
            4 -> 25
            5 -> 30
            6 -> 45
            7 -> 60
            else -> 5
        }
    }

    companion object {
        val scheduler = AlarmScheduler()

        /**
         * Reads the choice from the radio buttons rather than from listener arguments; if the
         * fragment has no activity, nothing is saved or scheduled.
         */
        private fun rescheduleAlarms(fragment: SettingsFragment) {
            val context = fragment.activity ?: return
            val isFav = fragment.view?.findViewById<RadioButton>(R.id.radioBtnFav)?.isChecked == true
            when {
                isFav -> {
                    fragment.preferences.putString("notify_type", "notify_type_fav")
                    scheduler.scheduleAlarms(context, 1, fragment.getTimeZoneId())
                }
                fragment.view?.findViewById<RadioButton>(R.id.radioBtnAll)?.isChecked == true -> {
                    fragment.preferences.putString("notify_type", "notify_type_all")
                    scheduler.scheduleAlarms(context, 0, fragment.getTimeZoneId())
                }
                else -> {
                    // Choosing none cancels each agenda item's alarm the same way cancelAlarms
                    // does, but schedules nothing.
                    fragment.preferences.putString("notify_type", "notify_type_none")
                    for (item in MKApp.instance!!.dataStorage.loadAgendaItems()) {
                        val myIntent = Intent(context, AlarmReceiver::class.java)
                        val pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                        alarmManager?.cancel(pendingIntent)
                    }
                }
            }
        }
    }

    private class LanguageSelectListener(
        private val config: AppConfig,
        private val languages: ArrayList<Locale>,
        private val fragment: SettingsFragment
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Swallows the selection caused by filling the spinner; later selections go through.
            if (fragment.skipLanguageChange) {
                fragment.skipLanguageChange = false
                return
            }

            val guidPlain = ConferenceRepository.activeGroupGuidPlain()
            // Push tokens for every configured locale key are removed before the language changes.
            PushMessagingService.removeTokens(guidPlain, MKApp.instance!!.accountInfo.slug, config.locales.keys)
            (MKApp.instance!!.settings.dbHelper.writableDatabase).delete("init_conferences", null, null)

            val newLanguage = languages[position]
            // Update active config and global language
            val ctx = fragment.requireContext()
            val slug = MKApp.instance!!.accountInfo.slug
            val cfg = MKApp.instance!!.getAppConfigFor(slug)
            // If there is no config or slug, the language stays the same, but tokens and
            // init_conferences are already cleared and the app still restarts.
            if (cfg != null && slug != null) {
                MKApp.instance!!.accountInfo.language = cfg.resolveLanguage(newLanguage)
                LocaleUtils.applyLocale(ctx)
                val current = MKApp.instance!!.accountInfo.language
                // The resolved language is saved under "lang" before loadConfig so the reload uses
                // it.
                cfg.prefs.putString("lang", current)
                cfg.loadConfig()
            }

            fragment.activity?.let { act ->
                fragment.startActivity(
                    android.content.Intent(act, SplashActivity::class.java).apply {
                        // Clearing the task makes the app restart from the splash screen under the
                        // new locale.
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    },
                    null
                )
                fragment.activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Sends the email flag as a partial user update; EmailCheckCallback handles the result.
     * Nothing happens if the fragment has no activity.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        activity?.let {
            showMessageRes(R.string.in_progress)
            val patchObject = JSONObject()
            try {
                patchObject.put("emailNotifications", isChecked)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            UserService(it).patchUser(patchObject, EmailCheckCallback(this))
        }
    }
}

/**
 * Saves the chat or wall flag and keeps the push topic subscription in line with it.
 */
private class ChannelToggleListener(
    private val mode: Mode,
    private val fragment: SettingsFragment
) : android.widget.CompoundButton.OnCheckedChangeListener {
    enum class Mode { CHAT, WALL }

    override fun onCheckedChanged(buttonView: android.widget.CompoundButton?, isChecked: Boolean) {
        when (mode) {
            Mode.CHAT -> {
                val m = fragment.getAppPrefs()
                m?.prefs?.putBoolean("chat", isChecked)
                if (isChecked) {
                    // The chat topic is the slug plus "_chat", for example "abc_chat".
                    PushMessagingService.subscribeToTopic("${MKApp.instance!!.accountInfo.slug}_chat")
                } else {
                    PushMessagingService.unsubscribeFromTopic("${MKApp.instance!!.accountInfo.slug}_chat")
                }
            }
            Mode.WALL -> {
                val m = fragment.getAppPrefs()
                m?.setWallEnabled(isChecked, MKApp.instance!!.accountInfo.slug)
                if (isChecked) {
                    // The wall topic also includes the current language, for example
                    // "abc_wall_en", so a subscription made here belongs to the language active at
                    // that moment.
                    PushMessagingService.subscribeToTopic("${MKApp.instance!!.accountInfo.slug}_wall_${MKApp.instance!!.accountInfo.language}")
                } else {
                    PushMessagingService.unsubscribeFromTopic("${MKApp.instance!!.accountInfo.slug}_wall_${MKApp.instance!!.accountInfo.language}")
                }
            }
        }
    }
}
