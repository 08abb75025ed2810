/*
 * Shows either a list of product categories or the products in one category, read from a local
 * Room database and refreshed from the server. onViewCreated builds the repository, the adapter
 * and the list listeners, then calls reloadData. getDataFromDb reads categories and products on
 * the IO dispatcher and hands them to the adapter on the main thread. refreshData asks the
 * repository for products from the server and calls reloadData when the reply is non-null; a local
 * broadcast, the pull-to-refresh gesture and onResume all start it. Views are looked up through
 * findCachedView, whose map is emptied in onPauseHook and onDestroyView.
 */
package app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ProductListAdapter
import app.auth.ResponseListener
import app.base.BaseFragment
import app.feature.ConfigStore
import app.feature.product.Product
import app.feature.product.ProductCategory
import app.feature.product.ProductCategoryDaoImpl
import app.feature.product.ProductDaoImpl
import app.feature.product.ProductRepository
import app.sync.ApiClient.ApiResponse
import app.util.toDisplayText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ActivitiesActivity
import pl.elnobex.mkonferencja.activities.ProductDetailActivity
import java.util.ArrayList
import java.util.HashMap

/**
 * Keeps the loaded lists and the chosen category as mutable state, shared by the database
 * coroutine, the adapter and the list's click listener. A selectedCategoryId of -1 means the
 * category list is shown.
 */
class ActivitiesFragment2 : BaseFragment() {
    /**
     * Set in onViewCreated. While it is null, refreshData sends no request and getDataFromDb runs
     * no query.
     */
    var dataSource: ProductRepository? = null

    /**
     * Holds the rows of the open category, or every product when the database has no categories.
     * The click listener indexes into it by list position, so it must match what the adapter
     * shows.
     */
    var products: ArrayList<Product>? = null

    /**
     * Categories ordered by position, replaced on each getDataFromDb run. It is null only when
     * dataSource was null during that run.
     */
    var productCategories: ArrayList<ProductCategory>? = null
    /**
     * A value of -1 means no category is open. getDataFromDb writes back the category it loaded,
     * so after a single-category load this field keeps that category's id for later loads.
     */
    var selectedCategoryId: Int = -1
    var adapter: ProductListAdapter? = null

    /**
     * Maps view ids to views already looked up. Only findCachedView fills it, and it is cleared
     * whenever the view hierarchy may be gone.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the launched job so callers can wait on it or cancel it. The coroutine runs in the
     * fragment's lifecycleScope, so it is cancelled when the fragment is destroyed.
     */
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            // Copied to a local so the IO block decides with its own value; the field is written
            // back only on the main thread afterwards.
            var loadCategoryId = selectedCategoryId
            // The three queries below block, so they run on the IO dispatcher. Fields written here
            // are read on the main thread after withContext returns.
            withContext(Dispatchers.IO) {
                val categorySource = dataSource
                // A null dataSource leaves productCategories null, so both size checks below are
                // false. The per-category branch can still run if a category was already selected,
                // and then it sets products to null.
                productCategories = if (categorySource != null) {
                    // The cast exposes the DAO's db, and the queries below run against it
                    // directly. A DAO of any other type throws ClassCastException here.
                    val categoryDao =
                        categorySource.database.productCategoryDao() as ProductCategoryDaoImpl
                    // The second argument is the number of bind parameters, none in this query.
                    // Acquired queries come from Room's pool and must be released, which the
                    // finally block does.
                    val query = RoomSQLiteQuery.acquire(
                        "SELECT `ProductCategory`.`id` AS `id`, `ProductCategory`.`name` AS `name`, `ProductCategory`.`position` AS `position`, `ProductCategory`.`photo` AS `photo` FROM ProductCategory ORDER BY position",
                        0
                    )
                    // Room's guard, which throws if this blocking read is made inside a suspending
                    // transaction.
                    categoryDao.db.assertNotSuspendingTransaction()
                    // false means the cursor is not copied, and null means there is no
                    // cancellation signal.
                    val cursor = androidx.room.util.query(categoryDao.db, query, false, null)
                    try {
                        // getColumnIndexOrThrow throws if a column is missing, so a schema without
                        // any of these columns fails the whole load instead of leaving fields
                        // unset.
                        val idColumn = getColumnIndexOrThrow(cursor, "id")
                        val nameColumn = getColumnIndexOrThrow(cursor, "name")
                        val positionColumn = getColumnIndexOrThrow(cursor, "position")
                        val photoColumn = getColumnIndexOrThrow(cursor, "photo")
                        // Sized from the cursor's row count so the list does not grow while rows
                        // are added.
                        val categories = ArrayList<ProductCategory>(cursor.count)
                        while (cursor.moveToNext()) {
                            // Categories are added in cursor order, so they keep the position
                            // order from the query.
                            val category = ProductCategory()
                            category.id = cursor.getInt(idColumn)
                            category.name = cursor.getString(nameColumn)
                            category.position = cursor.getInt(positionColumn)
                            category.photo = cursor.getString(photoColumn)
                            categories.add(category)
                        }
                        // The last expression of the try block becomes the value given to
                        // productCategories; the finally block still runs after it.
                        categories
                    } finally {
                        // Runs on success and on exception, so the cursor is closed and the pooled
                        // query is returned even when a column lookup throws.
                        cursor.close()
                        query.release()
                    }
                } else {
                    null
                }

                // Without categories all products are listed
                if (productCategories?.size == 0) {
                    val productSource = dataSource
                    // Same read pattern as the category query, but over every Product row, ordered
                    // by position.
                    products = if (productSource != null) {
                        val productDao = productSource.database.productDao() as ProductDaoImpl
                        val query = RoomSQLiteQuery.acquire(
                            "SELECT `Product`.`id` AS `id`, `Product`.`categoryId` AS `categoryId`, `Product`.`name` AS `name`, `Product`.`description` AS `description`, `Product`.`position` AS `position`, `Product`.`photo` AS `photo`, `Product`.`video` AS `video`, `Product`.`currency` AS `currency`, `Product`.`attributes` AS `attributes`, `Product`.`price` AS `price`, `Product`.`start` AS `start`, `Product`.`end` AS `end`, `Product`.`canRegister` AS `canRegister`, `Product`.`amountLimit` AS `amountLimit`, `Product`.`usedCounter` AS `usedCounter`, `Product`.`registered` AS `registered`, `Product`.`attrId` AS `attrId`, `Product`.`auctionable` AS `auctionable`, `Product`.`auctionStartsAt` AS `auctionStartsAt`, `Product`.`auctionEndsAt` AS `auctionEndsAt`, `Product`.`auctionStartingPrice` AS `auctionStartingPrice`, `Product`.`auctionStep` AS `auctionStep`, `Product`.`auctionFinished` AS `auctionFinished`, `Product`.`auctionCurrentBid` AS `auctionCurrentBid`, `Product`.`bid` AS `bid`, `Product`.`bidValue` AS `bidValue` FROM Product ORDER BY position",
                            0
                        )
                        productDao.db.assertNotSuspendingTransaction()
                        val cursor = androidx.room.util.query(productDao.db, query, false, null)
                        try {
                            val idColumn = getColumnIndexOrThrow(cursor, "id")
                            val categoryIdColumn = getColumnIndexOrThrow(cursor, "categoryId")
                            val nameColumn = getColumnIndexOrThrow(cursor, "name")
                            val descriptionColumn = getColumnIndexOrThrow(cursor, "description")
                            val positionColumn = getColumnIndexOrThrow(cursor, "position")
                            val photoColumn = getColumnIndexOrThrow(cursor, "photo")
                            val videoColumn = getColumnIndexOrThrow(cursor, "video")
                            val currencyColumn = getColumnIndexOrThrow(cursor, "currency")
                            val attributesColumn = getColumnIndexOrThrow(cursor, "attributes")
                            val priceColumn = getColumnIndexOrThrow(cursor, "price")
                            val startColumn = getColumnIndexOrThrow(cursor, "start")
                            val endColumn = getColumnIndexOrThrow(cursor, "end")
                            val canRegisterColumn = getColumnIndexOrThrow(cursor, "canRegister")
                            val amountLimitColumn = getColumnIndexOrThrow(cursor, "amountLimit")
                            val usedCounterColumn = getColumnIndexOrThrow(cursor, "usedCounter")
                            val registeredColumn = getColumnIndexOrThrow(cursor, "registered")
                            val attrIdColumn = getColumnIndexOrThrow(cursor, "attrId")
                            val auctionableColumn = getColumnIndexOrThrow(cursor, "auctionable")
                            val auctionStartsAtColumn = getColumnIndexOrThrow(cursor, "auctionStartsAt")
                            val auctionEndsAtColumn = getColumnIndexOrThrow(cursor, "auctionEndsAt")
                            val auctionStartingPriceColumn = getColumnIndexOrThrow(cursor, "auctionStartingPrice")
                            val auctionStepColumn = getColumnIndexOrThrow(cursor, "auctionStep")
                            val auctionFinishedColumn = getColumnIndexOrThrow(cursor, "auctionFinished")
                            val auctionCurrentBidColumn = getColumnIndexOrThrow(cursor, "auctionCurrentBid")
                            val bidColumn = getColumnIndexOrThrow(cursor, "bid")
                            val bidValueColumn = getColumnIndexOrThrow(cursor, "bidValue")
                            val allProducts = ArrayList<Product>(cursor.count)
                            while (cursor.moveToNext()) {
                                // Each column maps one-to-one to a Product field. Integer flags
                                // become booleans by comparing with 0.
                                val product = Product()
                                product.id = cursor.getInt(idColumn)
                                product.categoryId = cursor.getInt(categoryIdColumn)
                                product.name = cursor.getString(nameColumn)
                                product.description = cursor.getString(descriptionColumn)
                                product.position = cursor.getInt(positionColumn)
                                product.photo = cursor.getString(photoColumn)
                                product.video = cursor.getString(videoColumn)
                                product.currency = cursor.getString(currencyColumn)
                                product.attributes = cursor.getString(attributesColumn)
                                // Price is read as a double, like the auction amounts below.
                                product.price = cursor.getDouble(priceColumn)
                                product.start = cursor.getInt(startColumn)
                                product.end = cursor.getInt(endColumn)
                                // Example: a stored 1 or 2 both give canRegister true; only 0
                                // gives false.
                                product.canRegister = cursor.getInt(canRegisterColumn) != 0
                                product.amountLimit = cursor.getInt(amountLimitColumn)
                                product.usedCounter = cursor.getInt(usedCounterColumn)
                                product.registered = cursor.getInt(registeredColumn)
                                product.attrId = cursor.getInt(attrIdColumn)
                                product.auctionable = cursor.getInt(auctionableColumn) != 0
                                product.auctionStartsAt = cursor.getInt(auctionStartsAtColumn)
                                product.auctionEndsAt = cursor.getInt(auctionEndsAtColumn)
                                product.auctionStartingPrice = cursor.getDouble(auctionStartingPriceColumn)
                                product.auctionStep = cursor.getDouble(auctionStepColumn)
                                product.auctionFinished = cursor.getInt(auctionFinishedColumn) != 0
                                product.auctionCurrentBid = cursor.getDouble(auctionCurrentBidColumn)
                                product.bid = cursor.getInt(bidColumn)
                                product.bidValue = cursor.getDouble(bidValueColumn)
                                allProducts.add(product)
                            }
                            allProducts
                        } finally {
                            cursor.close()
                            query.release()
                        }
                    } else {
                        null
                    }
                }

                // A single category is opened directly
                if (productCategories?.size == 1) {
                    loadCategoryId = productCategories!![0].id
                }

                // Runs when a category is chosen and in the single-category case. With zero
                // categories and no selection it is skipped, so the all-products list from above
                // stays. With two or more categories and no selection, products keeps its previous
                // value.
                if (loadCategoryId != -1) {
                    val categoryId = loadCategoryId
                    val productSource = dataSource
                    products = if (productSource != null) {
                        val productDao = productSource.database.productDao() as ProductDaoImpl
                        // Same column list as the all-products query, filtered by categoryId
                        // through one bind parameter.
                        val query = RoomSQLiteQuery.acquire(
                            "SELECT `Product`.`id` AS `id`, `Product`.`categoryId` AS `categoryId`, `Product`.`name` AS `name`, `Product`.`description` AS `description`, `Product`.`position` AS `position`, `Product`.`photo` AS `photo`, `Product`.`video` AS `video`, `Product`.`currency` AS `currency`, `Product`.`attributes` AS `attributes`, `Product`.`price` AS `price`, `Product`.`start` AS `start`, `Product`.`end` AS `end`, `Product`.`canRegister` AS `canRegister`, `Product`.`amountLimit` AS `amountLimit`, `Product`.`usedCounter` AS `usedCounter`, `Product`.`registered` AS `registered`, `Product`.`attrId` AS `attrId`, `Product`.`auctionable` AS `auctionable`, `Product`.`auctionStartsAt` AS `auctionStartsAt`, `Product`.`auctionEndsAt` AS `auctionEndsAt`, `Product`.`auctionStartingPrice` AS `auctionStartingPrice`, `Product`.`auctionStep` AS `auctionStep`, `Product`.`auctionFinished` AS `auctionFinished`, `Product`.`auctionCurrentBid` AS `auctionCurrentBid`, `Product`.`bid` AS `bid`, `Product`.`bidValue` AS `bidValue` FROM Product WHERE categoryId = ? ORDER BY position",
                            1
                        )
                        // Bind indexes start at 1, and the id is widened to Long because the query
                        // binds integers as longs.
                        query.bindLong(1, categoryId.toLong())
                        productDao.db.assertNotSuspendingTransaction()
                        val cursor = androidx.room.util.query(productDao.db, query, false, null)
                        try {
                            val idColumn = getColumnIndexOrThrow(cursor, "id")
                            val categoryIdColumn = getColumnIndexOrThrow(cursor, "categoryId")
                            val nameColumn = getColumnIndexOrThrow(cursor, "name")
                            val descriptionColumn = getColumnIndexOrThrow(cursor, "description")
                            val positionColumn = getColumnIndexOrThrow(cursor, "position")
                            val photoColumn = getColumnIndexOrThrow(cursor, "photo")
                            val videoColumn = getColumnIndexOrThrow(cursor, "video")
                            val currencyColumn = getColumnIndexOrThrow(cursor, "currency")
                            val attributesColumn = getColumnIndexOrThrow(cursor, "attributes")
                            val priceColumn = getColumnIndexOrThrow(cursor, "price")
                            val startColumn = getColumnIndexOrThrow(cursor, "start")
                            val endColumn = getColumnIndexOrThrow(cursor, "end")
                            val canRegisterColumn = getColumnIndexOrThrow(cursor, "canRegister")
                            val amountLimitColumn = getColumnIndexOrThrow(cursor, "amountLimit")
                            val usedCounterColumn = getColumnIndexOrThrow(cursor, "usedCounter")
                            val registeredColumn = getColumnIndexOrThrow(cursor, "registered")
                            val attrIdColumn = getColumnIndexOrThrow(cursor, "attrId")
                            val auctionableColumn = getColumnIndexOrThrow(cursor, "auctionable")
                            val auctionStartsAtColumn = getColumnIndexOrThrow(cursor, "auctionStartsAt")
                            val auctionEndsAtColumn = getColumnIndexOrThrow(cursor, "auctionEndsAt")
                            val auctionStartingPriceColumn = getColumnIndexOrThrow(cursor, "auctionStartingPrice")
                            val auctionStepColumn = getColumnIndexOrThrow(cursor, "auctionStep")
                            val auctionFinishedColumn = getColumnIndexOrThrow(cursor, "auctionFinished")
                            val auctionCurrentBidColumn = getColumnIndexOrThrow(cursor, "auctionCurrentBid")
                            val bidColumn = getColumnIndexOrThrow(cursor, "bid")
                            val bidValueColumn = getColumnIndexOrThrow(cursor, "bidValue")
                            val categoryProducts = ArrayList<Product>(cursor.count)
                            while (cursor.moveToNext()) {
                                val product = Product()
                                product.id = cursor.getInt(idColumn)
                                product.categoryId = cursor.getInt(categoryIdColumn)
                                product.name = cursor.getString(nameColumn)
                                product.description = cursor.getString(descriptionColumn)
                                product.position = cursor.getInt(positionColumn)
                                product.photo = cursor.getString(photoColumn)
                                product.video = cursor.getString(videoColumn)
                                product.currency = cursor.getString(currencyColumn)
                                product.attributes = cursor.getString(attributesColumn)
                                product.price = cursor.getDouble(priceColumn)
                                product.start = cursor.getInt(startColumn)
                                product.end = cursor.getInt(endColumn)
                                product.canRegister = cursor.getInt(canRegisterColumn) != 0
                                product.amountLimit = cursor.getInt(amountLimitColumn)
                                product.usedCounter = cursor.getInt(usedCounterColumn)
                                product.registered = cursor.getInt(registeredColumn)
                                product.attrId = cursor.getInt(attrIdColumn)
                                product.auctionable = cursor.getInt(auctionableColumn) != 0
                                product.auctionStartsAt = cursor.getInt(auctionStartsAtColumn)
                                product.auctionEndsAt = cursor.getInt(auctionEndsAtColumn)
                                product.auctionStartingPrice = cursor.getDouble(auctionStartingPriceColumn)
                                product.auctionStep = cursor.getDouble(auctionStepColumn)
                                product.auctionFinished = cursor.getInt(auctionFinishedColumn) != 0
                                product.auctionCurrentBid = cursor.getDouble(auctionCurrentBidColumn)
                                product.bid = cursor.getInt(bidColumn)
                                product.bidValue = cursor.getDouble(bidValueColumn)
                                categoryProducts.add(product)
                            }
                            categoryProducts
                        } finally {
                            cursor.close()
                            query.release()
                        }
                    } else {
                        null
                    }
                }
            }
            // Written on the main thread so later loads and the click listener see the category
            // that was actually loaded.
            selectedCategoryId = loadCategoryId
            // The coroutine can resume after the fragment is detached; without an activity no
            // views are touched.
            if (activity != null) {
                val emptyTextView =
                    findCachedView(R.id.empty) as TextView?
                if (productCategories?.size == 0) {
                    emptyTextView?.visibility = View.VISIBLE
                } else {
                    emptyTextView?.visibility = View.GONE
                }

                // Example: three categories and no selection keep -1, so the adapter shows
                // categories. One category with id 7 sets 7, so it shows that category's products.
                adapter?.showCategories = selectedCategoryId == -1
                // The adapter gets the same list objects this fragment holds, and
                // notifyDataSetChanged redraws from them.
                adapter?.products = products
                adapter?.categories = productCategories
                adapter?.notifyDataSetChanged()

                val swipeRefreshLayoutActivities =
                    findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
                swipeRefreshLayoutActivities?.isRefreshing = false
            }
        }
    }

    /**
     * Registered in onViewCreated for the "refresh-products" action through LocalBroadcastManager
     * and unregistered in onDestroyView. Any local broadcast with that action starts a server
     * refresh while the view exists.
     */
    val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            refreshData()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_activities, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the repository's database together with the view; onViewCreated builds a new
        // repository each time a view is created.
        dataSource?.database?.close()

        // Matches the registration at the end of onViewCreated. requireContext works here because
        // the fragment is still attached while its view is destroyed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver)

        // Cached views belong to the destroyed hierarchy, and a later view would otherwise be
        // handed stale ones.
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Looks up a view once and serves it from viewCache afterwards. Returns null when the fragment
     * has no root view. An id that is not found is stored as null and looked up again on the next
     * call, because a null entry counts as a miss.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Without a root view nothing is cached, so a call made after the view exists still
            // finds it.
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Turns the spinner on, then asks the repository for products from the server. The local lists
     * are reread only when the reply is non-null.
     */
    fun refreshData() {
        // Turning the spinner on is posted to the layout's queue rather than done at once, and the
        // view is looked up again when the runnable runs.
        val swipeRefreshLayoutActivities =
            findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
        swipeRefreshLayoutActivities?.post {
            (findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?)?.isRefreshing = true
        }

        // The returned request is kept in pendingRequest and cleared by either callback, so a
        // non-null value marks a fetch in flight.
        pendingRequest = dataSource?.fetchIntegratedProducts(object :
                ResponseListener<JSONObject> {
                override fun onSuccess(o: JSONObject?) {
                    val info = o as JSONObject?
                    pendingRequest = null
                    if (activity != null) {
                        // A null body counts as nothing to reload, so only the spinner is stopped.
                        if (info != null) {
                            // The spinner stays on here; getDataFromDb turns it off after it
                            // redraws the list.
                            reloadData()
                        } else {
                            val swipeRefreshLayoutActivities =
                                findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
                            swipeRefreshLayoutActivities?.isRefreshing = false
                        }
                    }
                }

                // Any failure only stops the spinner; the lists keep what was last loaded.
                override fun onError(result: ApiResponse) {
                    pendingRequest = null
                    if (activity != null) {
                        val swipeRefreshLayoutActivities =
                            findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
                        swipeRefreshLayoutActivities?.isRefreshing = false
                    }
                }
                }
            )
    }

    override fun onPause() {
        super.onPause()
        // The flag lives in the companion object, so all instances share one value, and the last
        // instance to pause or resume sets it.
        ActivitiesFragment2.isResumed = false
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a server fetch. dataSource is already set because onViewCreated runs
        // before onResume.
        refreshData()
        ActivitiesFragment2.isResumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the application instance is not initialised. The conference id names the
        // repository's database, the same one the product screen reads.
        dataSource =
            ProductRepository(context, MKApp.instance!!.accountId)
        // This cast is not nullable, so it throws if the layout lacks this view, unlike the
        // nullable casts used elsewhere.
        val swipeRefreshLayout =
            findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout
        // Falls back to black when appPrefs or its primaryColor is null.
        swipeRefreshLayout.setColorSchemeColors(appPrefs?.primaryColor ?: Color.BLACK)

        val emptyTextView = findCachedView(R.id.empty) as TextView?
        emptyTextView?.setText(R.string.empty)

        (findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout)
            .setOnRefreshListener {
                refreshData()
            }

        // Starts with empty lists, which getDataFromDb later replaces.
        adapter = ProductListAdapter(
            true, ArrayList<Product>(), ArrayList<ProductCategory>(),
            activity
        )

        val listView = findCachedView(R.id.listViewActivities) as ListView
        listView.adapter = adapter

        val shopConfig = ConfigStore.currentConfig()
        val hasHeader: Boolean
        // The header is added only when no category is open and the config has non-empty header
        // text. hasHeader records this for the click listener, because the header takes list
        // position 0.
        if (shopConfig != null && selectedCategoryId == -1 && !TextUtils.isEmpty(shopConfig.headerText)) {
            val headerView = View.inflate(activity, R.layout.item_category_header, null) as TextView
            headerView.text = toDisplayText(shopConfig.headerText)
            (findCachedView(R.id.listViewActivities) as ListView).addHeaderView(headerView)
            hasHeader = true
        } else {
            hasHeader = false
        }

        (findCachedView(R.id.listViewActivities) as ListView).onItemClickListener =
            AdapterView.OnItemClickListener { parent,
                                              view,
                                              position,
                                              id ->
                if (hasHeader && position == 0) {
                    // A tap on the header at position 0 opens nothing.
                    return@OnItemClickListener
                }
                // Rows are categories while no category is open and products otherwise, the same
                // choice getDataFromDb gave the adapter.
                if (selectedCategoryId < 0) {
                    // Subtracting the header offset from the position gives the list index.
                    // Example: with a header, a tap on position 3 opens productCategories[2].
                    val category =
                        productCategories!![(position) - (if (hasHeader) 1 else 0)]
                    val activityFragment = this@ActivitiesFragment2

                    if (activityFragment.activity != null) {
                        val intent = Intent(
                            activityFragment.requireActivity(),
                            ActivitiesActivity::class.java
                        )
                        // Passes the category's name and id and a type of 1 to ActivitiesActivity.
                        intent.putExtra("title", category.name)
                        intent.putExtra("categoryId", category.id)
                        intent.putExtra("type", 1)

                        activityFragment.startActivity(intent, null)

                        // Called right after startActivity so the slide animation replaces the
                        // default transition for this launch.
                        activityFragment.activity?.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                    }
                } else {
                    // Uses the same offset. Without a header, position 0 maps to products[0].
                    val product = products!![(position) - (if (hasHeader) 1 else 0)]
                    // Logs the tap, keyed by the product id, through the app's log manager before
                    // the detail screen opens. MKApp.instance!! throws if the instance is not set.
                    val statsDataSource = MKApp.instance!!.logManager
                    statsDataSource.logEvent(
                        22,
                        3,
                        2,
                        product.id
                    )
                    val activityFragment = this@ActivitiesFragment2
                    if (activityFragment.activity != null) {
                        val intent = Intent(
                            activityFragment.requireActivity(),
                            ProductDetailActivity::class.java
                        )
                        // The whole Product goes in the extra, so the detail screen gets the
                        // fields read from the database rather than only an id.
                        intent.putExtra("product", product)

                        activityFragment.startActivity(intent, null)

                        activityFragment.activity?.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                    }
                }
            }

        // First load from the local database; the server fetch comes from onResume.
        reloadData()

        // Registered last, after dataSource and the adapter exist, so a broadcast cannot reach
        // refreshData before they are set.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(refreshReceiver, IntentFilter("refresh-products"))
    }

    /**
     * Drops cached views on the base class's pause hook, so later lookups fetch them again from
     * the current view.
     */
    override fun onPauseHook() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    companion object {
        /**
         * Process-wide flag that starts false and is written by onPause and onResume of any
         * instance.
         */
        var isResumed = false
    }
}
