/*
 * Shows a payment screen for a ticket passed as JSON in the intent. It lists the ticket and
 * accompanying-person prices and, when the intent allows it, a list of registrable workshops
 * loaded from local storage. onCreate hides the summary and pay button, reads the extras, shows
 * progress and starts an agenda fetch whose result goes to PaymentCallback2. refreshPaymentView
 * builds the rows, adding to totalPrice and registeredCount, and updateSummary turns those into
 * the displayed total. itemViews keeps one row per workshop, tagged with its Session, so
 * dimOverlappingItems can grey out workshops that start at the same moment as a favorite one.
 */
package pl.elnobex.mkonferencja.activities

import android.graphics.Color
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.ui.callbacks.PaymentCallback2
import app.ui.callbacks.PaymentSubmitAction
import app.ui.callbacks.WorkshopCheckBoxListener
import app.model.Session
import app.sync.DateFormats
import app.sync.ApiClient2
import app.auth.UserService
import shared.tools.view.ext.AppUtils
import java.util.Date

class PaymentActivity : BaseActivity() {
    /**
     * Parsed from the "ticket" extra; while it is null, refreshPaymentView builds nothing and the
     * pay button and summary stay hidden.
     */
    var ticketJson: JSONObject? = null
    /**
     * Added to by refreshPaymentView from the ticket and accompanying-person prices; updateSummary
     * adds the workshop price on top of it for display.
     */
    var totalPrice = 0
    /**
     * Count of workshops found in the stored agenda during refresh; updateSummary uses it as the
     * key into the ticket's "workshop" price table.
     */
    var registeredCount = 0
    val checkedItems = SparseBooleanArray()
    /**
     * Replaced with fresh sessions from storage on each workshop build; dimOverlappingItems
     * dereferences it with !!, so it must be loaded before that runs.
     */
    var agendaItems: ArrayList<Session>? = null
    /**
     * One inflated row per workshop, whose tag is the same Session object held in agendaItems;
     * cleared before each rebuild.
     */
    val itemViews: ArrayList<View> = ArrayList()
    /**
     * Read from the "canBuyWorkshops" extra, default false; only when true is the workshop list
     * built.
     */
    var canBuyWorkshops = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Both start hidden; refreshPaymentView shows them once a ticket is present.
        findViewById<View>(R.id.textViewSummary).visibility = View.GONE
        findViewById<View>(R.id.buttonPay).visibility = View.GONE
        AppUtils.tint(findViewById(R.id.buttonPay), accentColor)
        // The pay button only opens a confirmation dialog; the submit work is handed to
        // PaymentSubmitAction, built with this activity.
        findViewById<View>(R.id.buttonPay).setOnClickListener { v ->
            AppUtils.showConfirmDialog(
                this@PaymentActivity,
                null,
                getString(R.string.alert_payment_next),
                getString(R.string.cancel),
                getString(R.string.confirm_payment),
                null,
                PaymentSubmitAction(this@PaymentActivity)
            )
        }
        canBuyWorkshops = intent.getBooleanExtra("canBuyWorkshops", false)
        val ticketJsonStr = intent.getStringExtra("ticket")
        // Only a non-empty extra is parsed, so an empty one leaves ticketJson null and the screen
        // empty.
        if (AppUtils.isNotEmpty(ticketJsonStr)) ticketJson = JSONObject(ticketJsonStr!!)
        // Progress is shown before the agenda fetch, which gets this activity through
        // PaymentCallback2 to receive its result.
        showProgress(R.string.loading)
        ApiClient2(this).fetchAgenda(
            UserService.getGroupsArray(),
            PaymentCallback2(this@PaymentActivity)
        )
    }

    /**
     * Inflates a title/value row, passes both texts through AppUtils.cleanText, appends it to ll
     * and returns it; ll must be non-null because of the !!.
     */
    fun addDataRow(ll: LinearLayout?, key: String, value: String?): View {
        val dv = View.inflate(this@PaymentActivity, R.layout.item_reg_user_data, null)
        val tvTitle = dv.findViewById<TextView>(R.id.textViewRegUserDataTitle)
        val tvDesc = dv.findViewById<TextView>(R.id.textViewRegUserDataDesc)
        tvTitle.text = AppUtils.cleanText(key)
        tvDesc.text = AppUtils.cleanText(value)
        ll!!.addView(dv)
        return dv
    }

    /**
     * The workshop price is looked up by registeredCount as a string key; e.g. registeredCount 2
     * with {"2": 300} gives 300, and with totalPrice 500 the summary reads "800 PLN". optInt gives
     * 0 for a missing key, and with no ticket or no "workshop" object priceS is null, so
     * workshopsPrice stays 0.
     */
    fun updateSummary() {
        var workshopsPrice = 0
        val prices: JSONObject? = ticketJson?.optJSONObject("workshop")
        var priceS: Int? = prices?.optInt(registeredCount.toString())
        if (priceS != null) workshopsPrice = priceS

        // priceS is reused to hold the grand total.
        priceS = totalPrice + workshopsPrice

        findViewById<TextView>(R.id.textViewSummary)?.let {
            it.setText(getString(R.string.summary_price, priceS.toString() + " PLN"))
        }
    }

    /**
     * Every row is first reset to opaque and clickable, so each call reflects only the current
     * favorites rather than earlier dimming.
     */
    fun dimOverlappingItems() {
        for (v in itemViews) {
            v.alpha = 1f
            v.isClickable = true
        }
        // For each favorite session, any other row starting on the same day at the same
        // millisecond is dimmed to half alpha and made unclickable; e.g. a favorite at 10:00 dims
        // another 10:00 workshop but leaves a 10:30 one alone.
        for (itemInAgenda in agendaItems!!) {
            if (itemInAgenda.favorite == true) {
                for (v in itemViews) {
                    val itemInWks = v.tag as Session
                    // The identity check (!==) spares the favorite's own row, which works because
                    // row tags and agendaItems hold the same Session objects.
                    if (itemInWks !== itemInAgenda && (AppUtils.isSameDay(
                            itemInWks.startDate!!,
                            itemInAgenda.startDate!!
                        ) && itemInAgenda.startDate!!.time == itemInWks.startDate!!.time)
                    ) {
                        v.alpha = 0.5f
                        v.isClickable = false
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar up arrow closes the screen the same way as back.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()
        // The slide-out animation is applied after every finish, whether from the up arrow or
        // elsewhere.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    companion object {
        // Rebuilds the ticket rows and, when workshops can be bought, the workshop list
        @JvmStatic
        fun refreshPaymentView(activity: PaymentActivity) {
            // with(activity) makes the activity the receiver, so findViewById and the fields below
            // refer to that instance.
            with(activity) {
                val ll: LinearLayout = findViewById<LinearLayout>(R.id.linearPayment)
                // Existing rows are removed so the list is rebuilt from scratch.
                ll.removeAllViews()
                if (ticketJson != null) {
                    findViewById<View>(R.id.buttonPay).visibility = View.VISIBLE
                    val jsonTicket = ticketJson!!.optJSONObject("ticket")
                    if (jsonTicket != null) {
                        val price = jsonTicket.optInt("price")
                        // optInt gives 0 when "price" is missing; each price is added to
                        // totalPrice and shown as its own row.
                        totalPrice += price
                        addDataRow(findViewById(R.id.linearPayment), jsonTicket.optString("name"), "$price PLN")
                    }
                    val jsonAccPerson = ticketJson!!.optJSONObject("accompanyingPerson")
                    if (jsonAccPerson != null) {
                        val price = jsonAccPerson.optInt("price")
                        totalPrice += price
                        addDataRow(
                            findViewById(R.id.linearPayment),
                            jsonAccPerson.optString("name"),
                            "$price PLN"
                        )
                    }
                    if (canBuyWorkshops) {
                        var lastDate: Date? = null
                        val dv =
                            View.inflate(activity, R.layout.view_divider, null)
                        ll.addView(dv)
                        val tvStatic =
                            View.inflate(activity, R.layout.item_reg_static, null)
                        val tv = tvStatic.findViewById<TextView>(R.id.textViewRegStatic)
                        // Fixed Polish instruction text, set directly rather than from a string
                        // resource.
                        tv.setText("Wybierz do 3 warsztatów płatnych (cena według przyznanego rodzaju biletu).\nUWAGA: warsztaty platynowych i złotych sponsorów P1.A, P1.B, P1.C, P1.D są bezpłatne (poza formularzem), a zapisów można będzie dokonywać bezpośrednio u sponsorów.")
                        ll.addView(tvStatic)
                        // wksParent is the same container as ll, so workshop rows follow the
                        // ticket rows.
                        val wksParent = findViewById<View>(R.id.linearPayment) as LinearLayout
                        itemViews.clear()
                        // Build agenda list
                        agendaItems = MKApp.instance!!.dataStorage.loadRegistrableAgendaItems()
                        run {
                            var i = 0
                            val n = agendaItems!!.size
                            // Each session gets its own vertical wrapper holding an optional date
                            // header and its row.
                            while (i < n) {
                                val item: Session = agendaItems!![i]
                                val child =
                                    LinearLayout(activity)
                                child.layoutParams = LinearLayout.LayoutParams(-1, -2)
                                child.orientation = LinearLayout.VERTICAL
                                // A date header appears only when the day differs from the
                                // previous session's, so same-day sessions share one header only
                                // if they are adjacent in the list.
                                if (lastDate == null || !AppUtils.isSameDay(lastDate!!, item.startDate!!)) {
                                    val txtDate = View.inflate(
                                        activity,
                                        R.layout.text_date2,
                                        null
                                    ) as TextView
                                    // The start is converted from milliseconds to whole seconds as
                                    // an Int for the formatter.
                                    txtDate.text = DateFormats.formatTimestampInZone(
                                        timeZone, (item.startDate!!.time / 1000).toInt(),
                                        DateFormats.dayMonth, false
                                    )
                                    child.addView(txtDate)
                                }
                                lastDate = item.startDate
                                val v =
                                    View.inflate(activity, R.layout.item_agenda_child, null) as LinearLayout
                                itemViews.add(v)
                                v.tag = item
                                // The checkbox and register icon don't react to touches
                                // themselves; clicks on the whole row go to
                                // WorkshopCheckBoxListener.
                                val cb = v.findViewById<CheckBox>(R.id.chbFavorite)
                                cb.isClickable = false
                                val textViewAgendaHour = v.findViewById<TextView>(R.id.textViewAgendaHour)
                                val textViewAgendaDate = v.findViewById<TextView>(R.id.textViewAgendaDate)
                                textViewAgendaDate.setBackgroundColor(accentColor)
                                val txtAgendaTitle = v.findViewById<TextView>(R.id.textViewAgendaText)
                                val txtAgendaVenue = v.findViewById<TextView>(R.id.txtAgendaRoom)
                                val textViewSeats = v.findViewById<TextView>(R.id.textViewSeats)
                                val txtAgendaSpeakers = v.findViewById<TextView>(R.id.txtAgendaSpeakers)
                                txtAgendaSpeakers.visibility = View.GONE
                                val ibRegister = v.findViewById<ImageButton>(R.id.imageButtonRegister)
                                ibRegister.setColorFilter(accentColor)
                                ibRegister.isClickable = false
                                // The color must be non-null; stripping "#" means an empty string
                                // or a lone "#" keeps the accent background, otherwise the session
                                // color is parsed.
                                if (AppUtils.isNotEmpty(item.color!!.replace("#", ""))) textViewAgendaDate.setBackgroundColor(
                                    Color.parseColor(
                                        item.color
                                    )
                                )
                                txtAgendaTitle.text = AppUtils.cleanText(item.title)
                                textViewAgendaHour.text =
                                    DateFormats.formatTimestampInZone(
                                        timeZone, (item.startDate!!.time / 1000).toInt(),
                                        DateFormats.timeOnly, false
                                    )
                                if (item.endDate != null) {
                                    // Duration in whole minutes; 10:00 to 11:30 gives 90, shown as
                                    // " 90min." because the space flag pads non-negative numbers.
                                    // A zero duration hides the label but keeps its space.
                                    val diff = ((item.endDate!!.time - item.startDate!!.time) / 1000 / 60).toInt()
                                    textViewAgendaDate.text = java.lang.String.format(
                                        "% dmin.",
                                        diff
                                    )
                                    if (diff == 0) textViewAgendaDate.visibility = View.INVISIBLE
                                }
                                if (item.venue != null) txtAgendaVenue.text = item.venue.name
                                // freeSpace is zero or negative once the workshop is full and is
                                // shown as-is.
                                val freeSpace = item.maxParticipants - item.participantsCount
                                textViewSeats.text =
                                    java.lang.String.format("%s %d", getString(R.string.available), freeSpace)
                                textViewSeats.visibility = View.VISIBLE
                                val id = item.id
                                val agendaArray: JSONArray?
                                agendaArray = try {
                                    JSONArray(
                                        appConfig?.prefs?.getString("myAgendaItems", "")
                                    )
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    null
                                }
                                var inAgenda = false
                                if (agendaArray != null) for (j in 0 until agendaArray.length()) {
                                    // Sessions are matched against the stored integer ids.
                                    if (agendaArray.optInt(j) == id) {
                                        inAgenda = true
                                        break
                                    }
                                }
                                // A registered session is flagged favorite so dimOverlappingItems
                                // dims clashing rows; it shows the registered icon, adds one to
                                // registeredCount and refreshes the summary.
                                if (inAgenda) {
                                    item.favorite = true
                                    ibRegister.setImageResource(R.drawable.ic_registered)
                                    ibRegister.visibility = View.VISIBLE
                                    cb.visibility = View.GONE
                                    textViewSeats.setText(R.string.signed_in)
                                    registeredCount++
                                    updateSummary()
                                } else {
                                    ibRegister.visibility = View.GONE
                                    cb.visibility = View.VISIBLE
                                    // A full workshop (no seats left) gets no checkbox and no
                                    // click handler.
                                    if (freeSpace <= 0) {
                                        cb.visibility = View.GONE
                                        v.setOnClickListener(null)
                                    } else v.setOnClickListener(
                                        WorkshopCheckBoxListener(
                                            activity,
                                            cb, item
                                        )
                                    )
                                }
                                child.addView(v)
                                wksParent.addView(child)
                                i++
                            }
                        }
                        // Runs only after every row exists, so clashes with any registered session
                        // anywhere in the list are dimmed.
                        dimOverlappingItems()
                    }
                    // The summary is shown and recomputed once all ticket and workshop prices have
                    // been added.
                    val summary = findViewById<TextView>(R.id.textViewSummary)
                    summary.visibility = View.VISIBLE
                    updateSummary()
                }
            }
        }
    }
}
