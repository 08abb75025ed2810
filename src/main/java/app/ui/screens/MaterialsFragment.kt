/*
 * Lists downloadable materials read from the local Material table, refreshes them from the server,
 * and opens, shares or downloads each file. When the view is created, the adapter is bound to
 * `materials`. If nothing was loaded yet, the fragment reloads and also asks the server; a
 * non-null server reply triggers another reload. Opening a file first checks whether login is
 * required. It then launches a viewer through FileProvider, or downloads the file with
 * FileDownloader behind a progress dialog. The `materials` list and its adapter are shared by the
 * database coroutine, the network callbacks and the click handlers.
 */
package app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.FileAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.base.HorizontalProgressDialog
import app.model.Section
import app.sync.ApiClient2
import app.sync.ApiClient.ApiResponse
import app.sync.FileDownloader
import app.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

@Suppress("SpellCheckingInspection")
class MaterialsFragment : BaseFragment(), FileAdapter.OnFileActionListener {
    /**
     * Rows behind the list. If this is already non-null when the view is created, the data counts
     * as loaded. A database load replaces it with a new list.
     */
    var materials: ArrayList<Section>? = null
    var materialsAdapter: FileAdapter? = null
    /** The section these materials belong to; null (the menu entry) lists the general materials. */
    var parentItem: Section? = null

    /**
     * Backs the progress dialog's button: confirming calls cancel(true) on the running download
     * task of the FileDownloader it wraps.
     */
    private class ProgressCancelListener(private val downloader: FileDownloader) : HorizontalProgressDialog.ConfirmListener {
        override fun onConfirm() {
            downloader.downloadTask.cancel(true)
        }
    }

    /**
     * The query runs on the IO dispatcher; the UI update after withContext runs back in the
     * lifecycle scope. Only rows with showInGeneral = 1 and a non-empty url are kept, in position
     * order.
     */
    override fun getDataFromDb() =
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val cursor =
                    MKApp.instance!!.dataStorage.readableDatabase.rawQuery(
                        "SELECT id, name, url, onlyLogged, size FROM Material WHERE showInGeneral = 1 AND (url IS NOT NULL AND url != '') ORDER BY position",
                        null,
                    )
                // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
                // is skipped and an empty list is stored.
                cursor.moveToFirst()
                val list = ArrayList<Section>()
                while (!cursor.isAfterLast) {
                    list.add(
                        Section().apply {
                            // Column indexes follow the order of the SELECT list: id, name, url,
                            // onlyLogged, size.
                            id = cursor.getInt(0)
                            name = cursor.getString(1)
                            url = cursor.getString(2)
                            onlyLogged = cursor.getInt(3)
                            size = cursor.getString(4)
                        },
                    )
                    cursor.moveToNext()
                }
                cursor.close()
                materials = list
            }
            // The fragment may have been detached while the query ran, so the UI is touched only
            // with an activity present. Any exception during the update is swallowed.
            if (activity != null) {
                try {
                    if (materials?.size == 0) {
                        view?.findViewById<TextView?>(R.id.empty)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<TextView?>(R.id.empty)?.visibility = View.GONE
                    }

                    // The adapter and the item-click handler both read the new list, so they stay
                    // in step.
                    materialsAdapter?.files = materials
                    materialsAdapter?.notifyDataSetChanged()
                } catch (_: Exception) {
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_materials, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView?>(R.id.empty)?.setText(R.string.empty_materials)

        // A list that survived an earlier view marks the data as loaded. In that case no database
        // or server reload happens, and pull-to-refresh is disabled below.
        if (materials == null) {
            materials = ArrayList()
        } else {
            dataLoaded = true
        }

        materialsAdapter = FileAdapter(materials, this, context)
        requireView().findViewById<ListView>(R.id.listViewMaterials).adapter = materialsAdapter

        requireView().findViewById<ListView>(R.id.listViewMaterials).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val material = materials?.getOrNull(position)
                material?.let {
                    openMaterial(it)
                }
            }

        // Falls back to black when appPrefs or its accent color is null.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.setColorSchemeColors(
            appPrefs?.accentColor ?: Color.BLACK,
        )
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.setOnRefreshListener {
            refreshMaterials()
        }

        if (!dataLoaded) {
            reloadData()
            refreshMaterials()
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMaterials).isEnabled = false
        }
    }

    fun refreshMaterials() {
        // Posting defers turning the spinner on until the SwipeRefreshLayout processes its message
        // queue.
        view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.post {
            view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.isRefreshing =
                true
        }

        // Stores the in-flight request. Both callbacks clear it before touching the UI.
        pendingRequest =
            ApiClient2(requireActivity()).fetchMaterials(
                UserService.getGroupsArray(),
                object : ResponseListener<JSONObject> {
                    override fun onSuccess(response: JSONObject?) {
                        val data = response as JSONObject?
                        pendingRequest = null
                        if (activity != null) {
                            // Only a non-null response reloads rows from the database; the spinner
                            // stops either way.
                            if (data != null) {
                                reloadData()
                            }
                            view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.isRefreshing =
                                false
                        }
                    }

                    override fun onError(error: ApiResponse) {
                        pendingRequest = null
                        if (activity != null) {
                            view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutMaterials)?.isRefreshing =
                                false

                            // On error the current rows stay, and the empty placeholder is
                            // recomputed from them.
                            if (materials?.size == 0) {
                                view?.findViewById<TextView?>(R.id.empty)?.visibility = View.VISIBLE
                            } else {
                                view?.findViewById<TextView?>(R.id.empty)?.visibility = View.GONE
                            }
                        }
                    }
                },
            )
    }

    override fun onFileSelected(material: Section) {
        val service = UserService(context)

        // A material with onlyLogged = 1 shows an alert instead of acting when the user is not
        // logged in.
        if (material.onlyLogged == 1 && !service.isLoggedIn) {
            val message = getString(R.string.alert_material_logged)
            AppUtils.showAlert(this@MaterialsFragment, message)
            return
        }

        val file = FileDownloader.getMaterialFile(context, material, "")
        // If file is not yet downloaded, click means open.
        if (!file.exists()) {
            openMaterial(material)
        } else {
            // Shares the downloaded file as a content URI, both as EXTRA_STREAM and as data. The
            // MIME type comes from the url's extension and is null when the extension is unknown.
            val sharingIntent = Intent(Intent.ACTION_SEND)
            val fileURI =
                FileProvider.getUriForFile(
                    requireContext(),
                    "pl.mkonferencja.kikeevents.provider",
                    file,
                )
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileURI)

            val mimeTypeMap = MimeTypeMap.getSingleton()
            sharingIntent.setDataAndType(
                fileURI,
                mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(material.url)),
            )

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
        }
    }

    override fun onFileShare(
        material: Section,
        view: View?,
    ) {
        openMaterial(material)
    }

    /**
     * Opens the local copy when it exists, otherwise downloads it. After downloading, the file is
     * not opened automatically; a second call is needed.
     */
    fun openMaterial(material: Section) {
        val service = UserService(context)

        if (material.onlyLogged == 1 && !service.isLoggedIn) {
            val message = getString(R.string.alert_material_logged)
            AppUtils.showAlert(this@MaterialsFragment, message)
            return
        }

        val file = FileDownloader.getMaterialFile(context, material, "")
        if (file.exists()) {
            // Logs the view with this material's id before handing the file to another app.
            MKApp.instance!!.logManager.logEvent(15, 3, 2, material.id)

            val intent = Intent(Intent.ACTION_VIEW)
            val mimeTypeMap = MimeTypeMap.getSingleton()
            val ext = MimeTypeMap.getFileExtensionFromUrl(material.url)
            val type = mimeTypeMap.getMimeTypeFromExtension(ext)
            val uri =
                FileProvider.getUriForFile(
                    requireActivity(),
                    "pl.mkonferencja.kikeevents.provider",
                    file,
                )
            // The read grant lets the receiving app read the FileProvider URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, type)
            try {
                startActivity(intent, null)
            } catch (e: ActivityNotFoundException) {
                activity?.let {
                    AppUtils.showToast(it, getString(R.string.no_file_handler))
                }
            }
        } else {
            // FileDownloader takes a list, so the single material is wrapped in one.
            val materialsList = ArrayList<Section>()
            materialsList.add(material)

            val downloader = FileDownloader(context)

            val message = material.name
            val buttonText = getString(R.string.cancel)
            val dialogListener = ProgressCancelListener(downloader)
            val progressDialog =
                HorizontalProgressDialog().apply {
                    this.message = message
                    this.buttonText = buttonText
                    this.listener = dialogListener
                    // Not cancelable, so back or outside taps cannot close it; only the cancel
                    // button stops the download.
                    isCancelable = false
                }
            try {
                // A failure to show the dialog is ignored, and the download still starts.
                progressDialog.show(childFragmentManager, "ProgressDialog")
            } catch (errModal: java.lang.Exception) {
            }

            downloader.download(
                object : FileDownloader.DownloadListener {
                    // Runs on both completion and cancellation. The dialog is dismissed and the
                    // list is redrawn.
                    override fun onFinished(cancelled: Boolean) {
                        try {
                            progressDialog.dismiss()
                        } catch (errModal: Exception) {
                        }
                        materialsAdapter?.notifyDataSetChanged()
                    }

                    override fun onProgress(
                        value: Int,
                        message: String?,
                    ) {
                        // A null message clears the dialog text.
                        progressDialog.progressBar?.progress = value
                        progressDialog.messageView?.text = message ?: ""
                    }
                },
                materialsList,
            )
        }
    }

    /**
     * Set to true only in onViewCreated, when `materials` already exists.
     */
    private var dataLoaded: Boolean = false

    companion object
}
