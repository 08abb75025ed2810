/*
 * Shows one product's details and lets a signed-in user either choose it, optionally with one
 * option from its JSON attribute list, or bid on it when it is auctionable. onCreate reads the
 * product from the launching intent and fills the views. It then decides from the product's
 * limits, its registration state and the app configuration whether the register button and the
 * floating button can be used, and for auctions hands off to updatePriceView. Both buttons lead to
 * handleRegisterClick, which opens a bid dialog or a confirmation. The fabKeptHidden flag is
 * shared by onCreate, populateAttributes and updatePriceView, so the delayed re-show of the
 * floating button respects every earlier hide.
 */
package pl.elnobex.mkonferencja.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.ui.callbacks.ChatSendAction
import app.ui.callbacks.PaymentCallback3
import app.ui.callbacks.ProductDetailRefreshCallback
import app.ui.callbacks.ProductPhotoExtra
import app.dialog.BidDialog
import app.auth.UserService
import app.sync.ImageLoader
import app.feature.product.Product
import app.feature.product.ProductRepository
import app.base.BaseActivity

import shared.util.ui.ext.dp
import shared.util.ui.ext.hideAnimated
import shared.util.ui.ext.showAlert
import shared.util.ui.ext.showAnimated
import shared.util.ui.ext.showConfirm
import shared.util.ui.ext.tint
import shared.util.ui.ext.toDisplayText

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

class ProductDetailActivity : BaseActivity() {
    /**
     * Each view accessor calls findViewById on every read, so nothing is cached, and the accessors
     * only return views after setContentView has run in onCreate.
     */
    private val buttonRegisterActivity get() = findViewById<MaterialButton>(R.id.buttonRegisterActivity)
    private val fabAddActivity get() = findViewById<FloatingActionButton>(R.id.fabAddActivity)
    private val imageButtonFullscreen get() = findViewById<ImageButton>(R.id.imageButtonFullscreen)
    private val imageViewProductDetail get() = findViewById<ImageView>(R.id.imageViewProductDetail)
    private val radioGroupProductsAttr get() = findViewById<RadioGroup>(R.id.radioGroupProductsAttr)
    private val textViewActivityDetailName get() = findViewById<TextView>(R.id.textViewActivityDetailName)
    private val textViewActivityDetailDescription get() = findViewById<TextView>(R.id.textViewActivityDetailDescription)
    private val textViewActivityDetailAvailable get() = findViewById<TextView>(R.id.textViewActivityDetailAvailable)
    /**
     * Option id taken from the checked radio button's tag; it stays null until an option is
     * checked.
     */
    var selectedOptionId: String? = null
    /**
     * Compared with the bid carried by a refresh broadcast; the shown code does not assign it, so
     * it stays 0.0 unless set from outside.
     */
    var currentBid: Double = 0.0
    /**
     * Set wherever the floating button is hidden on purpose, so the delayed re-show in onCreate
     * leaves it hidden.
     */
    private var fabKeptHidden = false
    /**
     * Assigned from the intent early in onCreate; reading it before that throws.
     */
    lateinit var product: Product
    /**
     * Created in onCreate for the current account; its database is closed in onDestroy.
     */
    var registrar: ProductRepository? = null
    override fun finish() {
        super.finish()
        // Plays a slide-out transition whenever the activity finishes, including through the up
        // arrow and the early exit when no product is passed.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_detail)



        // Throws if MKApp has no instance, because the account id is needed to build the
        // repository.
        registrar = ProductRepository(this, MKApp.instance!!.accountId)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = getString(R.string.details)
        // A missing extra, or one that is not a Product, ends the activity and returns, so none of
        // the later setup runs, including the broadcast registration.
        product = intent.getSerializableExtra("product") as? Product ?: run {
            finish()
            return
        }
        // Without a photo, the image, the fullscreen button and the floating button all go away,
        // and the flag keeps the floating button from coming back later.
        if(!TextUtils.isEmpty(product.photo)) {
            ImageLoader.loadWithoutSizeMultiplier(imageViewProductDetail, product.photo)
        } else {
            imageViewProductDetail.visibility = View.GONE
            imageButtonFullscreen.visibility = View.GONE
            fabAddActivity.hide()
            fabKeptHidden = true
        }
        imageViewProductDetail.setOnClickListener { openGallery() }

        textViewActivityDetailName.text = toDisplayText(product.name)
        textViewActivityDetailDescription.text = toDisplayText(product.description)
        // Example: amountLimit 10 and usedCounter 3 show the available label followed by 7/10; the
        // checks below may replace this text.
        textViewActivityDetailAvailable.text = "${getString(R.string.available)} ${product.amountLimit - product.usedCounter}/${product.amountLimit}"
        var isLimitDepletedOrZero = false
        if (!product.auctionable) {
            // A limit of 0, or nothing left, hides the register button. With amountLimit -1 and
            // usedCounter 0 this test sees -1 and hides it, but the -1 branch further down shows
            // it again, unless products are blocked or the product is already registered.
            if (product.amountLimit == 0 || (product.amountLimit - product.usedCounter) <= 0) {
                textViewActivityDetailAvailable.text = getString(R.string.alert_product_limit)
                buttonRegisterActivity.visibility = View.GONE
                isLimitDepletedOrZero = true
            }
            // Blocked registration takes priority over the availability text: it shows a red error
            // and hides both buttons.
            if (appConfig?.productsBlocked == true) {
                textViewActivityDetailAvailable.text = getString(R.string.error_product_register_off)
                textViewActivityDetailAvailable.setTextColor(ContextCompat.getColor(
                    this,
                    R.color.red
                ))
                buttonRegisterActivity.visibility = View.GONE
                fabAddActivity.hide()
                fabKeptHidden = true
            } else {
                // Already registered: the button stays visible but is disabled and labelled as
                // chosen.
                if (product.registered == 1) {
                    buttonRegisterActivity.text = getString(R.string.choosed)
                    textViewActivityDetailAvailable.text = getString(R.string.choosed)
                    buttonRegisterActivity.isEnabled = false
                    fabAddActivity.hide()
                    fabKeptHidden = true
                } else if (product.amountLimit == -1) {
                    textViewActivityDetailAvailable.text = getString(R.string.alert_product_limit2)
                    buttonRegisterActivity.visibility = View.VISIBLE
                    fabAddActivity.show()
                    isLimitDepletedOrZero = false
                }
            }
        }

        buttonRegisterActivity.tint(accentColor)

        // The lambda reads selectedOptionId when the button is clicked, not when the listener is
        // set, so a radio selection made later is passed along.
        buttonRegisterActivity.setOnClickListener {
            handleRegisterClick(product, selectedOptionId)
        }

        // Hidden first; shown again after a short delay unless the limit is depleted or the FAB was hidden on purpose
        fabAddActivity.hideAnimated()
        // A single-entry colour state list applies the accent colour as the background tint.
        fabAddActivity.backgroundTintList = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(accentColor))

        // The floating button never passes an option id.
        fabAddActivity.setOnClickListener {
            handleRegisterClick(product)
        }


        // After 500 ms the FAB comes back unless the limit check above set the flag or the FAB
        // was hidden on purpose. The flag is captured when onCreate runs.
        fabAddActivity.postDelayed({
            // populateAttributes and updatePriceView run synchronously later in onCreate, long
            // before 500 ms have passed, so any hide they record in fabKeptHidden is already seen
            // by this check.
            if(!isLimitDepletedOrZero && !fabKeptHidden) {
                fabAddActivity.showAnimated()
            }
        }, 500)

        // An alpha of 153 out of 255 gives the fullscreen button an accent background at 60%
        // opacity.
        imageButtonFullscreen.backgroundTintList =
            ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(ColorUtils.setAlphaComponent(accentColor, 153)))
        imageButtonFullscreen.setColorFilter(Color.WHITE)
        imageButtonFullscreen.setOnClickListener { openGallery() }

        // A length above 2 skips an empty JSON array, whose text "[]" has exactly two characters.
        if(!TextUtils.isEmpty(product.attributes) && product.attributes.length > 2) {
            populateAttributes(product)
        }
        // Auctions switch both buttons to bidding and replace the availability text with price and
        // timing.
        if (product.auctionable) {
            fabAddActivity.setImageResource(R.drawable.ic_auction)
            buttonRegisterActivity.text = getString(R.string.bid)
            updatePriceView(false)
        } else {
            fabAddActivity.setImageResource(R.drawable.ic_menu_shopping_cart)
        }
        // refreshReceiver is a property initialised at construction, so it already exists here
        // even though it is declared further down.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("refresh-products"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the database held by the repository created in onCreate, then removes the refresh
        // receiver.
        registrar?.database?.close()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
    }

    @SuppressLint("SetTextI18n")
    fun populateAttributes(product: Product) {
        // Options require a choice: the floating button is hidden for good, and the register
        // button stays disabled until a radio button is checked.
        fabAddActivity?.hide()
        fabKeptHidden = true
        buttonRegisterActivity?.isEnabled = false
        radioGroupProductsAttr?.removeAllViews()
        // The tag read here is the string form of the option id set below. When product.registered
        // is 1, the button stays disabled even after a selection.
        radioGroupProductsAttr?.setOnCheckedChangeListener { radioGroup, _ ->
            val radioButton = radioGroup.findViewById<View>(radioGroup.checkedRadioButtonId)
            val id = radioButton.tag as String
            selectedOptionId = id
            buttonRegisterActivity?.isEnabled = product.registered != 1
        }
        try {
            // Each element must provide amountLimit and usedCounter, or getInt throws and the
            // catch ends the loop, leaving the options added so far in place.
            val json = JSONArray(product.attributes)
            var i = 0
            while (i < json.length()) {
                val jsonObject = json.getJSONObject(i)

                val amountLimit = jsonObject.getInt("amountLimit")
                val usedCounter = jsonObject.getInt("usedCounter")

                // optInt returns 0 when id is missing, so such an option gets the tag "0".
                val id = jsonObject.optInt("id")
                val ib = View.inflate(this, R.layout.item_register_product, null) as RadioButton

                val params = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val margins = dp(8)
                params.setMargins(margins, margins, margins, margins)
                ib.layoutParams = params
                radioGroupProductsAttr?.addView(ib)

                // Sold-out options are disabled only when both counts are non-zero. Example: limit
                // 5 and used 5 give 0 available and disable the option for an unregistered
                // product. Limit 0 and used 0 skip the test, leave the option enabled and label it
                // (0/0).
                if (amountLimit != 0 && usedCounter != 0) {
                    val available = amountLimit - usedCounter

                    if (available <= 0) {
                        if (product.registered == 0) {
                            ib.isEnabled = false
                        }
                    }
                }

                ib.text = "${jsonObject.getString("name")} (${amountLimit - usedCounter}/$amountLimit)"
                ib.tag = "$id"
                // For a registered product only the option matching attrId is checked, and all
                // others are disabled. Checking it after it has joined the group fires the
                // listener above, which sets selectedOptionId but keeps the button disabled.
                if (product.registered == 1) {
                    if (product.attrId == id) {
                        ib.isChecked = true
                    } else {
                        ib.isEnabled = false
                    }
                    radioGroupProductsAttr?.isEnabled = false
                }

                i++
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    fun updatePriceView(animate: Boolean) {
        // Example: a current bid of 120.0 and a user bidValue of 120.0 append the winning-offer
        // note; a current bid of 0 adds no note.
        val winningBid = if (product.auctionCurrentBid == product.bidValue && product.auctionCurrentBid > 0) {
            " ${getString(R.string.bid_your_offer_won)}"
        } else {
            ""
        }

        // Both texts show the current bid when it is positive and the base price otherwise; only
        // the string resource differs between an auction with no bid yet and a running one.
        if (product.auctionCurrentBid == 0.0) {
            textViewActivityDetailAvailable?.text = getString(
                R.string.actual_price_start,
                if (product.auctionCurrentBid > 0) product.auctionCurrentBid else product.price,
                product.currency
            ) + winningBid
        } else {
            textViewActivityDetailAvailable?.text = getString(
                R.string.actual_price,
                if (product.auctionCurrentBid > 0) product.auctionCurrentBid else product.price,
                product.currency
            ) + winningBid
        }
        // Each axis grows to 1.1 and back; three repeats in reverse mode give four half-cycles.
        if (animate) {
            textViewActivityDetailAvailable?.let {
                val scaleDownX = ObjectAnimator.ofFloat(it, "scaleX",  1.0f, 1.1f)
                scaleDownX.repeatCount = 3
                scaleDownX.repeatMode = ObjectAnimator.REVERSE
                val scaleDownY = ObjectAnimator.ofFloat(it, "scaleY", 1.0f, 1.1f)
                scaleDownY.repeatCount = 3
                scaleDownY.repeatMode = ObjectAnimator.REVERSE

                val scaleDown = AnimatorSet()
                scaleDown.play(scaleDownX).with(scaleDownY)
                scaleDown.start()
                scaleDown.duration = 500
            }
        }

        // Seconds since the epoch, the same unit as the auction timestamps, which are multiplied
        // by 1000 before they are formatted as dates.
        val now = (System.currentTimeMillis() / 1000).toInt()
        // An auction counts as over when it is flagged finished or when a non-zero end time has
        // passed; an end time of zero never ends it. In that case the floating button is hidden
        // for good and the final price is shown.
        if (product.auctionFinished || (product.auctionEndsAt > 0 && now > product.auctionEndsAt)) {
            buttonRegisterActivity?.isEnabled = false
            buttonRegisterActivity?.text = getString(R.string.auction_finished)
            fabAddActivity?.hide()
            fabKeptHidden = true
            textViewActivityDetailAvailable?.text = getString(R.string.auction_finished) + "\n" + getString(
                R.string.price,
                if (product.auctionCurrentBid > 0) product.auctionCurrentBid else product.price,
                product.currency
            ) + winningBid
        } else {
            var startsAt = ""
            // The timing line depends on which bounds are non-zero: both give a from–to range, one
            // alone gives a from or a to line, and neither adds nothing.
            if (product.auctionStartsAt > 0 && product.auctionEndsAt > 0) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                startsAt = getString(
                    R.string.auction_from_to,
                    sdf.format(Date(product.auctionStartsAt * 1000L)),
                    sdf.format(Date(product.auctionEndsAt * 1000L))
                )
            } else if (product.auctionStartsAt > 0 && product.auctionEndsAt == 0) {
                startsAt = getString(R.string.auction_from, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(product.auctionStartsAt * 1000L)))
            } else if (product.auctionStartsAt == 0 && product.auctionEndsAt > 0) {
                startsAt = getString(R.string.auction_to, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(product.auctionEndsAt * 1000L)))
            }

            if (!TextUtils.isEmpty(startsAt)) {
                textViewActivityDetailAvailable?.text = "${textViewActivityDetailAvailable?.text}\n$startsAt"
            }
        }

        // An auction that has not started yet keeps the register button disabled, even in the
        // running branch above.
        if (product.auctionStartsAt > 0) {
            if (product.auctionStartsAt > now) {
                buttonRegisterActivity?.isEnabled = false
            }
        }
    }

    private fun handleRegisterClick(product: Product, productOption: String? = null) {
        // A new UserService is built on each click to check the login state.
        if (UserService(this).isLoggedIn()) {
            if (product.auctionable) {
                // The dialog starts from the base price, the current bid and the bid step, and
                // reports back through the callback.
                PaymentCallback3(this).let { callback ->

                    BidDialog().also {
                        it.listener = callback
                        it.defaultAmount = product.price
                        it.baseAmount = product.auctionCurrentBid
                        it.step = product.auctionStep
                    }.show(supportFragmentManager, "inputDialog")
                }
            } else {
                // The confirmation carries a ChatSendAction built with the product and the
                // selected option id, if there is one.
                showConfirm(
                    message = getString(R.string.alert_sing_in_product),
                    positiveButton = getString(R.string.cancel),
                    negativeButton = getString(R.string.choose),
                    confirmAction = ChatSendAction(this, product, productOption)
                )
            }
        } else {
            showAlert(message = getString(R.string.alert_chat_must_be_login))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through finish, so it gets the same slide-out transition.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for other products are ignored. A missing bid extra reads as 0.0, which
            // equals currentBid's initial value and triggers no reload.
            if (intent.getIntExtra("id", 0) == product.id) {
                val bidValue = intent.getDoubleExtra("bid", 0.0)
                if (bidValue != currentBid) {
                    showProgress(R.string.loading)
                    // Progress is shown before the fetch, and the callback gets this activity so
                    // it can refresh the view.
                    registrar?.fetchIntegratedProducts(ProductDetailRefreshCallback(this@ProductDetailActivity))
                }
            }
        }
    }

    private fun openGallery() {
        val intent = Intent(this@ProductDetailActivity, GalleryDetailActivity::class.java)
        // ProductPhotoExtra fills the intent with this activity's photo data before the gallery
        // starts.
        ProductPhotoExtra(this).invoke(intent)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty);
    }

    override fun onResume() {
        super.onResume()
        // visible is true only between onResume and onPause of a ProductDetailActivity, so other
        // code can check whether one is in the foreground.
        visible = true
    }

    override fun onPause() {
        super.onPause()
        visible = false
    }

    companion object {
        @JvmField
        var visible = false
    }
}
