/*
 * Downloads a list of Section materials one after another on an AsyncTask and stores each under
 * the app's files directory in materials/<account slug>. download keeps the listener, starts a
 * DownloadTask and reports 0% for the first item. The task writes each response to a temp file,
 * copies it to the final file and deletes the temp, publishing percent progress and then calling
 * onFinished. getMaterialFile builds the path for the downloader and also for isDownloaded and
 * getFile, so all three agree on names.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.model.Section;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pl.elnobex.mkonferencja.MKApp;

public class FileDownloader {
    public final Context context;
    public DownloadListener listener;
    public DownloadTask downloadTask;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Only the final file is checked; a download in progress lives in the file with the "temp"
     * suffix.
     */
    public static boolean isDownloaded(Context context, Section item) {
        String ext = "";
        File file = getMaterialFile(context, item, ext);
        return file.exists();
    }

    /*
     * returns existing or new file instance
     */
    public static File getFile(Context context, Section section) {
        String ext = "";
        return getMaterialFile(context, section, ext);
    }

    /**
     * Gets paths of materials
     *
     * @param context -activity context
     * @param item Section
     * @param ext - suffix appended to the file name
     * @return new File(path, name extension)
     */
    public static File getMaterialFile(Context context, Section item, String ext) {
        String materialUrl = item.url;
        // lastIndexOf returns -1 when there is no slash, so the whole URL is used. For url
        // "x/docs/a.pdf" and name "Agenda", the file is "Agenda_a.pdf" and its temp file is
        // "Agenda_a.pdftemp". Separators in the name become underscores so no subfolders appear.
        int indexOfFile = materialUrl.lastIndexOf("/") + 1;
        String materialName = materialUrl.substring(indexOfFile);
        String name = (item.name + "_" + materialName).replace(File.separatorChar, '_');

        MKApp app = MKApp.instance;
        String id = app.getAccountInfo().slug;
        File mediaStorageDirectory = new File(context.getFilesDir(), "materials/" + id);
        if (!mediaStorageDirectory.exists()) {
            mediaStorageDirectory.mkdirs();
        }

        return new File(mediaStorageDirectory.getPath() + File.separator + name + ext);
    }

    public void download(DownloadListener listener, ArrayList<Section> items) {
        this.listener = listener;
        this.downloadTask = new DownloadTask(items);
        this.downloadTask.execute(new String[0]);
        // items must be non-empty, since the first item's name is read here.
        listener.onProgress(0, items.get(0).name);
    }

    public interface DownloadListener {
        void onProgress(int progress, String name);

        void onFinished(boolean isFinished);
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadTask extends AsyncTask<String, String, String> {

        public File currentFile;
        public final int count;
        public final ArrayList<Section> items;
        public int index = 0;
        public boolean failed = false;

        public DownloadTask(ArrayList<Section> items) {
            this.items = items;
            this.count = items.size();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... fileUrl) {
            boolean copiedPartial = false;
            while (index < count && !this.isCancelled()) {
                currentFile = getFile(context, items.get(index));
                File tempFile = getMaterialFile(context, items.get(index), "temp");
                try {
                    URL url = new URL(items.get(index).url);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // getContentLength is -1 when the server gives no length, and then no progress
                    // is published.
                    int lenghtOfFile = conection.getContentLength();
                    try (InputStream input = new BufferedInputStream(conection.getInputStream(), 1024);
                            OutputStream output = new FileOutputStream(tempFile)) {
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1 && !isCancelled()) {
                            total += count;
                            if (lenghtOfFile > 0) {
                                // E.g. 512 of 2048 bytes gives 25.
                                this.publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            }
                            output.write(data, 0, count);
                        }
                        // This local count shadows the item count field. It is not -1 only when
                        // the read stopped because of cancellation, so copiedPartial marks a
                        // cut-off download.
                        copiedPartial = count != -1;
                        output.flush();
                    }
                    index++;
                    // index is advanced before the copy, so a copy failure reaches the catch with
                    // index already past this item.
                    AppUtils.copyFile(tempFile, currentFile);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception ignored) {
                    failed = true;
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    // When the failure happens after index reached count, onFinished(false) is
                    // called here; otherwise the failed item is skipped and the loop moves on.
                    if (index == count) {
                        listener.onFinished(false);
                    } else {
                        index++;
                    }
                }
            }

            // A cancelled read still falls through to the copy above, so the final file may hold
            // partial data and is removed here.
            if (this.isCancelled() && copiedPartial && currentFile.exists()) {
                currentFile.delete();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            if (listener != null) {
                // index equals size after the last item, so it is clamped to the last item's name.
                listener.onProgress(Integer.parseInt(progress[0]), items.get(index == items.size()
                        ? items.size() - 1 : index).name);
            }
        }

        @Override
        public void onPostExecute(String file_url) {
            // Reports true only once the loop reached the end with no item skipped.
            listener.onFinished(index == items.size() && !failed);
        }
    }
}
