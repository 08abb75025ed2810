/*
 * Shows a list of articles in one of two modes: local database articles filtered by category, or
 * items from a chosen RSS feed. In database mode, onViewCreated loads local data first and then
 * calls refresh, which fetches articles from the network and reloads from the database when that
 * succeeds. getDataFromDb runs the queries on the IO dispatcher and then updates the adapter and
 * an optional category header on the main thread. In RSS mode, a spinner chooses the feed URL, and
 * loadRssFeed fetches it in the background and posts the result to the main thread. Views are
 * found through a cache that is cleared on pause and when the view is destroyed.
 */
package app.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.adapters.NewsListAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Article
import app.model.ArticleCategory
import app.rss.RssChannel
import app.rss.RssFetchTask
import app.rss.RssFetcher
import app.rss.RssListener
import app.sync.ApiClient
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.NewsDetailActivity
import pl.elnobex.mkonferencja.admin.AdminNewsActivity
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class NewsFragment : BaseFragment() {

    companion object {
        const val requestCode = 0
    }

    //region Vars
    var adapter: NewsListAdapter? = null
    /**
     * True while a category header view is attached to the list, so list positions are shifted by
     * one.
     */
    var headerAdded: Boolean = false

    /**
     * Category filter used by getDataFromDb: null or empty means no filter; otherwise
     * categoryOperator decides whether these ids are included or excluded.
     */
    var categoryIds: ArrayList<Int>? = null
    /**
     * Only "==" and "!=" pick a query; any other value with a non-empty categoryIds leaves the
     * article list null.
     */
    var categoryOperator: String? = null
    /**
     * Normalised to ASC or DESC before it is placed into the SQL; an empty or unknown value
     * becomes DESC.
     */
    var sortOrder: String? = null

    /**
     * Chooses the RSS mode: item clicks open links, database results are not shown, and refresh
     * goes to loadRssFeed.
     */
    var isRss = false
    /**
     * JSON array of objects with "name" and "url", parsed into rssSources in onViewCreated.
     */
    var rssSourcesJson: String? = null
    var rssSources: JSONArray? = null
    /**
     * Feed that loadRssFeed fetches; nothing is fetched while it is null.
     */
    var rssUrl: String? = null
    var categoryHeader: TextView? = null
    /**
     * Stays true until a header is added, so the header is inflated at most once until a load with
     * no description resets it.
     */
    var headerPending = true
    var searchText: String = ""
    /**
     * Main-thread handler used to move RSS fetch results back onto the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var addNewsLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Created on first lookup; it holds views from the current view hierarchy only, which is why
     * it is cleared.
     */
    var viewCache: HashMap<Int, View?>? = null
    //endregion

    //region Lifecycle
    override fun onPauseHook() {
        // Cleared so that lookups after pause search the view hierarchy again.
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }
    //endregion

    //region View cache
    fun findCachedView(id: Int): View? {
        // Creates the map on first use, even after clear has emptied it.
        val map = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var v = map[id]
        // A cached null is looked up again each time, so only views that were found stay cached.
        if (v == null) {
            val root = view ?: return null
            v = root.findViewById(id)
            // Returns null when the fragment has no view yet, and that case is not stored.
            map[id] = v
        }
        return v
    }
    //endregion

    //region Options menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.nav_search)
        val searchView = searchItem?.actionView as? SearchView
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false
            // Each change of the query text stores the text and reloads, so the list filters while
            // the user types; the search pattern in getDataFromDb is built from searchText.
            override fun onQueryTextChange(newText: String): Boolean {
                searchText = newText
                reloadData()
                return false
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_news, container, false)
        // Without this call, onCreateOptionsMenu is not invoked and the search action does not
        // appear.
        setHasOptionsMenu(true)
        return root
    }
    //endregion

    //region UI setup
    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here, before the fragment is started; a RESULT_OK from the admin screen
        // triggers a network refresh so the new article shows up.
        addNewsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                refresh()
            }
        })
        (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty)
        // Created with null data; getDataFromDb or loadRssFeed fills in newsItems later.
        adapter = NewsListAdapter(this.context, null, null)
        val listView = findCachedView(R.id.listViewNews) as ListView
        listView.adapter = adapter
        // Builds the feed spinner from rssSourcesJson; any parse failure is printed and leaves
        // rssSources unchanged.
        if (isRss) {
            try {
                rssSources = JSONArray(rssSourcesJson)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (rssSources != null) {
                // The last chosen URL is read from preferences so that the spinner opens on that
                // feed.
                val lastUrl = appPrefs?.prefs?.getString("rssSelectedUrl", "")
                val items = arrayOfNulls<String>(rssSources?.length() ?: 0)
                var selectedIndex = 0

                // Copies each source name into the spinner items; when several sources share the
                // saved URL, the last one is selected.
                for (i in items.indices) {
                    val name = rssSources?.optJSONObject(i)?.optString("name")
                    val url = rssSources?.optJSONObject(i)?.optString("url")
                    items[i] = name
                    if (TextUtils.equals(lastUrl, url)) {
                        rssUrl = url
                        selectedIndex = i
                    }
                }
                val spinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, items)
                (findCachedView(R.id.spinner) as Spinner?)?.adapter = spinnerAdapter
                // The spinner frame is shown only when there is at least one source; if no saved
                // URL matched, the first source's URL is used, e.g. for sources A and B with no
                // saved URL, rssUrl becomes A's url and index 0 is selected.
                if (items.isNotEmpty()) {
                    (findCachedView(R.id.spinnerFrame) as LinearLayout?)?.visibility = View.VISIBLE
                    if (TextUtils.isEmpty(rssUrl)) {
                        rssUrl = rssSources?.optJSONObject(0)?.optString("url")
                    }
                }
                (findCachedView(R.id.spinner) as Spinner?)?.setSelection(selectedIndex, false)
                (findCachedView(R.id.spinner) as Spinner?)?.onItemSelectedListener = RssSpinnerListener(this)

            }
        }

        (findCachedView(R.id.listViewNews) as ListView)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // In RSS mode, the item at position opens in a Custom Tab; no header offset is
                // applied because a header is only added in database mode.
                if (isRss) {
                    val item = adapter?.newsItems?.get(position)
                    val builder = CustomTabsIntent.Builder()
                    // Sets the alpha byte to 0xFF so the toolbar colour is opaque, e.g. 0x336699
                    // becomes 0xFF336699.
                    val primaryColor = (appPrefs?.primaryColor ?: Color.BLACK) or (0xFF shl 24)
                    builder.setStartAnimations(
                        requireContext(),
                        R.anim.slide_in_right,
                        R.anim.slide_from_center_to_left
                    )
                    builder.setExitAnimations(
                        requireContext(),
                        R.anim.slide_from_left_to_center,
                        R.anim.slide_from_center_to_right
                    )
                    val customTabsIntent = builder.build()
                    customTabsIntent.intent.putExtra(CustomTabsIntent.EXTRA_ENABLE_INSTANT_APPS, true)
                    customTabsIntent.intent.putExtra(
                        CustomTabsIntent.EXTRA_TOOLBAR_COLOR,
                        primaryColor
                    )
                    // When a link is null, an empty string is parsed instead.
                    customTabsIntent.launchUrl(requireContext(), Uri.parse(item?.link ?: ""))
                    return
                }

                // A tap on the header row does nothing; with a header, list position 3 maps to
                // article index 2.
                if (headerAdded && position == 0) return
                val index = if (headerAdded) position - 1 else position

                val article = adapter?.getNewsItem(index)
                // The category is looked up by the article's id and sent to the detail screen only
                // when one is found.
                val selectedCategory = adapter?.let { it.answersByNewsId[it.newsItems.get(index).id] }
                MKApp.instance!!.logManager.logEvent(
                    2, 3, 2, article?.id ?: 0
                )
                activity?.let { currentActivity ->
                    val intent = Intent(currentActivity, NewsDetailActivity::class.java).apply {
                        putExtra("tag_article", article)
                        if (selectedCategory != null) {
                            putExtra("tag_article_category", selectedCategory)
                        }
                    }
                    startActivity(intent, null)
                    getActivity()?.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_from_center_to_left
                    )
                }
            }
        }

        AppUtils.setFabColor(
            (findCachedView(R.id.fabNewNews) as FloatingActionButton),
            (MKApp.instance!!.appConfig?.accentColor
                ?: ContextCompat.getColor(
                    MKApp.instance!!,
                    R.color.accent2
                ))
        )

        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout)
            .setColorSchemeColors(MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
                MKApp.instance!!, R.color.accent2))

        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
            }
        })

        // Only admins in database mode get the button for adding news; a RESULT_OK from that
        // screen is handled by addNewsLauncher.
        if (UserService.isAdmin() && !isRss) {
            (findCachedView(R.id.fabNewNews) as FloatingActionButton).show()
            (findCachedView(R.id.fabNewNews) as FloatingActionButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var intent = Intent(getActivity(), AdminNewsActivity::class.java)
                        addNewsLauncher?.launch(intent, null)
                        getActivity()?.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                    }
                })
        }

        // Local data is shown at once, and refresh then updates it from the network; in RSS mode,
        // refresh fetches the feed instead.
        if (!isRss) {
            reloadData()
        }
        refresh()
    }
    //endregion

    //region Data loading
    override fun getDataFromDb(): Job {
        // lifecycleScope resumes on the main thread after withContext, so the UI code below never
        // runs on the IO thread, and it is cancelled along with the lifecycle.
        return lifecycleScope.launch {
            var articles: ArrayList<Article>? = null
            var questions: ArrayList<ArticleCategory>? = null

            withContext(Dispatchers.IO) {
                val dbc = MKApp.instance!!.dataStorage

                // A null or empty categoryIds list uses dbc.searchArticles with the sort order and
                // search text.
                categoryIds?.let { ids ->
                    if (ids.size == 0) {
                        articles = dbc.searchArticles(sortOrder, searchText)
                    }

                    // Include mode: an article matches when its category is any of the ids.
                    if (ids.size > 0 && TextUtils.equals(categoryOperator, "==")) {
                        // Sort example: "asc" becomes "ASC", "newest" becomes "DESC", and null or
                        // "" stays "DESC".
                        var sort: String? = "DESC"
                        if (!TextUtils.isEmpty(sortOrder.orEmpty())) {
                            sort = sortOrder.orEmpty().uppercase(Locale.getDefault())
                            if (!TextUtils.equals(sort, "ASC") && !TextUtils.equals(sort, "DESC")) sort = "DESC"
                        }

                        // Joins the ids with "OR  "; the substring then drops the last four
                        // characters, e.g. ids [3, 7] give "ArticleCategory.id = 3 OR
                        // ArticleCategory.id = 7 " inside the parentheses.
                        var c = ""
                        for (id in ids) {
                            c += "ArticleCategory.id = $id OR  "
                        }

                        // The pattern is lower-cased and matched against lower-cased title, short
                        // description and description; the other bound value is the current Unix
                        // time in seconds, so articles with a later publishedAt are left out.
                        val search = "%%" + searchText + "%%"

                        val articlesCursor = dbc.readableDatabase.rawQuery("SELECT Article.id, title, short_description, description, category_id, photo, publishedAt, video, videoAlt FROM Article LEFT JOIN ArticleCategory ON Article.category_id = ArticleCategory.id WHERE (${c.substring(0, c.length - 4)}) AND publishedAt <= ? AND (LOWER(title) LIKE ? OR LOWER(short_description) LIKE ? OR LOWER(description) LIKE ?) ORDER BY publishedAt $sort",
                            arrayOf(((Date().time / 1000).toString() + "").toString(), search.lowercase(Locale.getDefault()), search.lowercase(Locale.getDefault()), search.lowercase(Locale.getDefault())))
                        // The loop copies the columns by position, so the order here must follow
                        // the SELECT list.
                        articlesCursor.moveToFirst()
                        val articles2 = ArrayList<Article>()
                        while (!articlesCursor.isAfterLast) {
                            val article = Article()

                            article.id = articlesCursor.getInt(0)
                            article.title = articlesCursor.getString(1)
                            article.shortDescription = articlesCursor.getString(2)
                            article.description = articlesCursor.getString(3)
                            article.categoryId = articlesCursor.getInt(4)
                            article.photo = articlesCursor.getString(5)
                            article.publishedAt = articlesCursor.getInt(6)
                            article.video = articlesCursor.getString(7)
                            article.videoAlt = articlesCursor.getString(8)

                            articles2.add(article)
                            articlesCursor.moveToNext()
                        }
                        // Closed after reading; the cursor is not closed if a read throws.
                        articlesCursor.close()

                        articles = articles2
                    }

                    // Exclude mode: the ids are joined with AND, so an article must differ from
                    // every id, e.g. [3, 7] gives "ArticleCategory.id != 3 AND ArticleCategory.id
                    // != 7 " after the trailing "AND " is trimmed.
                    if (ids.size > 0 && TextUtils.equals(categoryOperator, "!=")) {
                        var sort: String? = "DESC"
                        if (!TextUtils.isEmpty(sortOrder.orEmpty())) {
                            sort = sortOrder.orEmpty()
                                .uppercase(Locale.getDefault())
                            if (!TextUtils.equals(sort, "ASC") && !TextUtils.equals(sort, "DESC")) sort = "DESC"
                        }

                        var c = ""

                        for (id in ids) {
                            c += "ArticleCategory.id != $id AND "
                        }

                        val search = "%%" + searchText + "%%"

                        val articlesCursor = dbc.readableDatabase.rawQuery("SELECT Article.id, title, short_description, description, category_id, photo, publishedAt, video, videoAlt FROM Article LEFT JOIN ArticleCategory ON Article.category_id = ArticleCategory.id WHERE ${c.substring(0, c.length - 4)} AND publishedAt <= ? AND (LOWER(title) LIKE ? OR LOWER(short_description) LIKE ? OR LOWER(description) LIKE ?) ORDER BY publishedAt $sort",
                            arrayOf(((Date().time / 1000).toString() + "").toString(), search.lowercase(Locale.getDefault()), search.lowercase(Locale.getDefault()), search.lowercase(Locale.getDefault())))
                        articlesCursor.moveToFirst()
                        val articles2 = ArrayList<Article>()
                        while (!articlesCursor.isAfterLast) {
                            val article = Article()

                            article.id = articlesCursor.getInt(0)
                            article.title = articlesCursor.getString(1)
                            article.shortDescription = articlesCursor.getString(2)
                            article.description = articlesCursor.getString(3)
                            article.categoryId = articlesCursor.getInt(4)
                            article.photo = articlesCursor.getString(5)
                            article.publishedAt = articlesCursor.getInt(6)
                            article.video = articlesCursor.getString(7)
                            article.videoAlt = articlesCursor.getString(8)

                            articles2.add(article)
                            articlesCursor.moveToNext()
                        }
                        articlesCursor.close()

                        articles = articles2
                    }
                } ?: run {
                    // A null categoryIds takes the same unfiltered search path as an empty list.
                    articles = dbc.searchArticles(sortOrder, searchText)
                }

                // Loads every category ordered by position; the adapter uses them as its answers
                // and the header description comes from them.
                val questionsCursor = dbc.readableDatabase.rawQuery("SELECT id, name, position, showPublishedDate, voteStartsAt, voteEndsAt, voteable, voteMax, groupIds, descriptionCategory FROM ArticleCategory ORDER BY position", null)
                questionsCursor.moveToFirst()
                val questionList = ArrayList<ArticleCategory>()
                while (!questionsCursor.isAfterLast) {
                    val question = ArticleCategory()

                    question.id = questionsCursor.getInt(0)
                    question.name = questionsCursor.getString(1)
                    question.position = questionsCursor.getInt(2)
                    // showPublishedDate is stored as an integer, and only 1 means true.
                    question.showPublishedDate = questionsCursor.getInt(3) == 1
                    question.voteStartsAt = questionsCursor.getInt(4)
                    question.voteEndsAt = questionsCursor.getInt(5)
                    question.voteable = questionsCursor.getInt(6)
                    question.voteMax = questionsCursor.getInt(7)
                    question.groupIds = questionsCursor.getString(8)
                    question.description = questionsCursor.getString(9)

                    questionList.add(question)
                    questionsCursor.moveToNext()
                }
                questionsCursor.close()
                questions = questionList
            }

            // Copied into vals so that the main-thread code reads stable values after the IO
            // block.
            val loadedArticles = articles
            val loadedQuestions = questions

            // The fragment may have been detached while the queries ran; in that case, and in RSS
            // mode, the UI is left as it is.
            if (activity != null) {
                if (!isRss) {
                    // Gets one category per matching article, duplicates included, e.g. two
                    // articles in category 5 add category 5 twice; only the first non-null
                    // description is used.
                    val selectedCategories: ArrayList<ArticleCategory> = ArrayList()
                    loadedArticles?.forEach {
                        loadedQuestions?.forEach { question ->
                            if (it.categoryId == question.id) {
                                selectedCategories.add(question)
                            }
                        }
                    }
                    val description = selectedCategories.firstOrNull { it.description != null }?.description

                    // The header is inflated and added once, when a description with text first
                    // appears; a null or empty description removes it and resets the flags so a
                    // later load can add it again.
                    if (headerPending && AppUtils.hasText(description)) {
                        headerPending = false
                        categoryHeader = View.inflate(activity, R.layout.item_category_header, null) as TextView
                        (findCachedView(R.id.listViewNews) as ListView?)?.addHeaderView(categoryHeader)
                        headerAdded = true
                    } else if (description.isNullOrEmpty()) {
                        val list = findCachedView(R.id.listViewNews) as ListView?
                        list?.removeHeaderView(categoryHeader)
                        categoryHeader = null
                        headerPending = true
                        headerAdded = false
                    }

                    // Sets the header text from the description; does nothing when no header
                    // exists.
                    categoryHeader?.text = AppUtils.toDisplayText(description)

                    // The empty label is shown only for a list that is non-null and empty; a null
                    // list hides it.
                    if (loadedArticles?.size == 0) (findCachedView(R.id.empty) as TextView?)?.visibility = View.VISIBLE
                    else (findCachedView(R.id.empty) as TextView?)?.visibility = View.INVISIBLE

                    // Both lists must be set before rebuildAnswerMap, which maps article ids to
                    // categories for the click handler.
                    adapter?.answers = loadedQuestions
                    adapter?.newsItems = loadedArticles
                    adapter?.rebuildAnswerMap()
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
    //endregion

    //region Network refresh
    fun refresh() {
        // Database mode: the indicator is turned on in a posted runnable, which runs after the
        // current layout pass, and both callbacks turn it off.
        if (!isRss) {
            (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.post(object : Runnable {
                override fun run() {
                    (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing = true
                }
            })

            // The user's groups are sent with the request, so the server can choose articles for
            // those groups.
            val groupsArray = UserService.getGroupsArray()

            // pendingRequest holds the in-flight request and is cleared in both callbacks.
            pendingRequest = appStore.fetchArticles(
                groupsArray,
                object : ResponseListener<JSONObject> {
                    override fun onSuccess(o: JSONObject?) {
                        val response = o as JSONObject?
                        pendingRequest = null

                        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing =
                            false

                        // Reloads from the database only while attached and with a non-null
                        // response; the network data reaches the list through that reload.
                        if (activity != null) {
                            if (response != null) {
                                reloadData()
                            } // if response
                        } // if activity
                    }

                    // On error, the list keeps what was loaded before, and only the indicator is
                    // cleared.
                    override fun onError(error: ApiClient.ApiResponse) {
                        pendingRequest = null
                        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing =
                            false
                    }
                },
            )
        } else {
            loadRssFeed()
        }
    }

    fun loadRssFeed() {
        // An empty URL still passes this check and is fetched.
        if (rssUrl == null) return

        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.post(object : Runnable {
            override fun run() {
                (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing = true
            }
        })

        (findCachedView(R.id.spinner) as Spinner?)?.isEnabled = false
        // The spinner stays disabled until a callback runs, so the feed cannot be switched during
        // a fetch; both callbacks post their UI work through mainHandler.
        RssFetcher().apply {
            this.listener = object : RssListener {
                override fun onSuccess(channel: RssChannel) {
                    val items = channel.items
                    val news = ArrayList<Article>()
                    // Maps each RSS item to an Article with title, description, link and image; a
                    // failure reading the image is ignored, and the photo is left unset.
                    for (i in items.indices) {
                        val item = items[i]
                        val newsItem = Article()
                        // Every item gets 0, so ArticleDateComparator returns 0 for each pair, and
                        // the final order depends on how AppUtils.sortWith handles ties.
                        newsItem.publishedAt = 0
                        newsItem.title = item.title
                        newsItem.description = item.description
                        newsItem.link = item.link
                        try {
                            newsItem.photo = item.image
                        } catch (e: Exception) {
                        }
                        news.add(newsItem)
                    }
                    mainHandler.post(Runnable {
                        (findCachedView(R.id.spinner) as Spinner?)?.isEnabled = true
                        AppUtils.sortWith(news, ArticleDateComparator)

                        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing = false
                        // The empty label is shown only when the feed has no items.
                        if (news.size == 0) (findCachedView(R.id.empty) as TextView?)?.visibility = View.VISIBLE
                        else (findCachedView(R.id.empty) as TextView?)?.visibility = View.INVISIBLE

                        adapter?.newsItems = news
                        adapter?.notifyDataSetChanged()
                    })
                }

                // On failure, the list is cleared, but the empty label keeps its previous
                // visibility.
                override fun onError(e: Exception) {
                    mainHandler.post(Runnable {
                        (findCachedView(R.id.spinner) as Spinner?)?.isEnabled = true
                        (findCachedView(R.id.swipeRefreshLayoutNews) as SwipeRefreshLayout?)?.isRefreshing = false
                        adapter?.newsItems = ArrayList<Article>()
                        adapter?.notifyDataSetChanged()
                    })
                }
            }
            // Feed is fetched on a lazily created single background thread
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor()
            }
            this.executor!!.submit(RssFetchTask(this, rssUrl ?: ""))
        }
    }
    //endregion
}
