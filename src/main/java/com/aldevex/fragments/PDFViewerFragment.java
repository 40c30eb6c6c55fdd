/*
 * Downloads a PDF from the URL in the fragment arguments, caches it under the app cache directory
 * and shows it in a PDFView with a page indicator that fades in and out. createContentView reads
 * the arguments, binds the views and starts a DownloadTask. That task either reuses the cached
 * file derived from the URL or fetches it over HTTPS while reporting percent progress, then hands
 * the file to showPdf, which records it in pdfFile. The share, open-with and save menu actions act
 * on pdfFile and return false while it is still null. onStop cancels the task, onStart restarts a
 * cancelled one, and the scroll offset survives instance state and is applied once loading
 * completes.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ResourceIdsSetOne;
import com.aldevex.StyleIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PermissionHelper;

import logging.core.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class PDFViewerFragment extends BaseDialogFragment {

    final static String TAG = PDFViewerFragment.class.getSimpleName();

    PDFView pdfView;
    TextView pageIndicator;
    View loadingView;
    TextView loadingText;
    /**
     * Tracks whether the indicator is currently shown, so the fade animations run only when the
     * visible state actually changes.
     */
    boolean pageIndicatorShown;
    /**
     * Created in initHideHandler; the single runnable is removed and reposted on every page
     * change, so the indicator hides 2250 ms after the last change.
     */
    Handler handler;
    Runnable hideIndicatorRunnable;

    /**
     * Must run before any call to showPageNumber, which uses handler without a null check;
     * createContentView calls it before the download is started.
     */
    private void initHideHandler() {
        handler = new Handler();
        hideIndicatorRunnable = new Runnable() {
            @Override
            public void run() {
                hidePageIndicator();
            }
        };
    }

    ProgressBar progressBar;
    DownloadTask downloadTask;
    /**
     * Restored from the "progress" key of saved state; 0 means there is nothing to apply when the
     * PDF finishes loading.
     */
    float pendingScrollOffset = 0;
    /**
     * Assigned only at the end of showPdf, so it stays null until a PDF has been handed to the
     * viewer.
     */
    File pdfFile;
    String pdfName;

    /**
     * The keys "pdfUrl", "pdfName" and "annotation" are read back by createContentView, onStart
     * and shareAttachment.
     */
    public static PDFViewerFragment newInstance(String url, String name, HomeAnnotation annotation) {
        PDFViewerFragment fragment = new PDFViewerFragment();
        Bundle args = new Bundle();
        args.putString("pdfUrl", url);
        args.putString("pdfName", name);
        args.putParcelable("annotation", annotation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getOptionsMenuResId() {
        return StyleIds.pdf_viewer;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Params are the URL, progress is a percentage and the result is the failure; a null result
     * means the file is ready, either from cache or freshly downloaded.
     */
    class DownloadTask extends AsyncTask<String, Double, Exception> {

        String url;
        File cachedFile;

        /**
         * Sorts files oldest first by lastModified and subtracts each file's length from the
         * running size until it is at most 10 MB. Example: size 14 MB with oldest files of 3 MB
         * and 2 MB gives 11 MB after the first and 9 MB after the second, so two files are
         * deleted.
         */
        private void trimCache(File dir, long size) {

            long maxSize = 10 * 1024 * 1024; // 10MB

            File[] files = dir.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified())
                            .compareTo(f2.lastModified());
                }
            });
            // Delete the oldest files until the directory is within the limit
            long remaining = size;
            for (int i = 0; remaining > maxSize; i++) {
                File file = files[i];
                if (file != null) {
                    Logger.debug("");
                    long fileSize = file.length();
                    remaining -= fileSize;
                    boolean success = file.delete();
                    if (success) {
                        Logger.debug("Successfully deleted file to reduce cache size");
                    } else {
                        Logger.debug("Unable to delete file to reduce cache size");
                    }
                }
            }

            Logger.debug("Before: " + size + " -> " + directorySize(dir));

        }

        /**
         * Sums file lengths recursively into subdirectories; returns 0 when the directory does not
         * exist.
         */
        private long directorySize(File dir) {
            long size = 0;


            if (dir.exists()) {
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += directorySize(file);
                    }
                }
            }

            long maxSize = 10 * 1024 * 1024; // 10MB
            Logger.debug("Directory size: " + size + " > " + maxSize);

            return size;
        }

        /**
         * The name comes from String.hashCode, so the same URL always maps to the same file, for
         * example "hs-123.pdf" for a negative hash. The size is measured before the directory is
         * created, and trimming runs only when the directory was not newly created and exceeds 10
         * MB.
         */
        private File cacheFileFor(String url) {

            String hashedName = "hs" + String.valueOf(url.hashCode()) + ".pdf";
            File pdfDir = new File(getContext().getCacheDir(), "hs-pdf");
            long directorySize = directorySize(pdfDir);

            if (!pdfDir.exists() && pdfDir.mkdir()) {
                Logger.debug("Successfully created /pdf directory");
            } else {
                // Trim the directory if over 10MB
                long maxSize = 10 * 1024 * 1024; // 10MB
                if (directorySize > maxSize) {
                    trimCache(pdfDir, directorySize);
                }
            }

            Logger.debug("Hashed file name: " + hashedName);
            return new File(pdfDir, hashedName);
        }

        @Override
        protected Exception doInBackground(String... params) {

            OutputStream outputStream = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;

            try {

                // Create URL
                url = params[0];
                HsAnalytics.trackEvent("web integration", "attachment", url);

                // Init cache file
                cachedFile = cacheFileFor(url);

                // A cache hit skips the network entirely; onPostExecute then shows the existing
                // file.
                if (cachedFile.exists()) {
                    Logger.debug("Same PDF file was found, no need to make HTTP call!");
                    return null;
                }

                Logger.debug("Download required; making HTTP request now...");

                URL url = new URL(this.url);
                if (url.getProtocol().equalsIgnoreCase("http")) {
                    url = new URL(this.url.replace("http://", "https://"));
                    Logger.debug("Non-secure url, replacing http with https: %s", this.url);
                }
                connection = (HttpURLConnection) url.openConnection();

                NetworkUtilsKt.applyCertificateTransparency(connection);
                BrandConfig.getInstance().applyHeaders(connection);
                connection.connect();

                // Follow a redirect manually, carrying over the cookies
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:

                        String newUrl = connection.getHeaderField("Location");
                        String cookies = connection.getHeaderField("Set-Cookie");

                        connection = (HttpURLConnection) new URL(newUrl).openConnection();

                        NetworkUtilsKt.applyCertificateTransparency(connection);

                        connection.setRequestProperty("Cookie", cookies);

                        Logger.debug("Redirect to URL : " + newUrl);
                        break;

                }

                // Any status other than 200 after the redirect step is returned as an exception,
                // so onPostExecute offers the retry dialog.
                if (connection.getResponseCode() != 200) {
                    return new AldeVexException("Invalid response code: " + connection.getResponseCode());
                }

                Logger.debug("File path: " + cachedFile.getPath());

                // Start downloading
                int len = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(cachedFile);

                long total = 0;
                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // Stops between chunks once cancelled; AsyncTask then calls onCancelled
                    // instead of onPostExecute, which removes the partial file.
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }

                    total += count;
                    if (len > 0) {
                        publishProgress((double) (100 * total / len));
                    }

                    outputStream.write(data, 0, count);
                }

            } catch (final Exception e) {
                Logger.error(e);
                return e;
            } finally {
                // Streams are closed and the connection is disconnected on every path, including
                // the early returns for a cache hit and for cancellation.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        /**
         * Deleting here prevents a partially written file from later counting as a cache hit by
         * the exists check in doInBackground.
         */
        @Override
        protected void onCancelled(Exception e) {
            // Delete the cached file if it exists
            if (cachedFile != null && cachedFile.exists()) {
                boolean didDelete = cachedFile.delete();
                Logger.debug("Task was cancelled. Deleting file: " + didDelete);
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            // The loading view is hidden for both outcomes before the PDF or the error dialog is
            // shown.
            setLoadingVisible(false);
            if (result == null && cachedFile != null) {
                showPdf(cachedFile);
            } else if (result != null) {
                result.printStackTrace();

                // Delete the cache file if it exists
                if (cachedFile != null && cachedFile.exists()) {
                    boolean didDelete = cachedFile.delete();
                    Logger.debug("Task failed. Deleting file: " + didDelete);
                }

                if (result.getMessage() != null && result.getMessage().startsWith("Cleartext HTTP")) {
                    Logger.error(result);
                }
                // Skipped when the fragment has no activity. Cancel finishes the host activity,
                // and Retry starts a fresh task with the URL field set in doInBackground, before
                // any https rewrite.
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Uh oh, an error occurred while downloading the PDF. Would you like to retry?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadTask = new DownloadTask();
                            downloadTask.execute(url);
                        }
                    });
                    builder.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // Runs on the UI thread with the truncated percentage from the download loop.
            setLoadingProgress(values[0].intValue());
        }

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }
    }

    /**
     * The views are assigned in createContentView, so these setters do nothing if they are called
     * before that.
     */
    protected void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setLoadingProgress(int progress) {
        if (loadingText != null) {
            loadingText.setText(("Loaded " + progress + "%"));
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Copies the whole source through FileChannel.transferTo and returns false on an IOException.
     * saveToDownloads shows its toast only on true, while shareAttachment ignores the result.
     */
    protected boolean copyFile(File sourceFile, File destFile) {
        FileInputStream sourceInputStream = null;
        FileOutputStream destOutputStream = null;
        try {
            sourceInputStream = new FileInputStream(sourceFile);
            destOutputStream = new FileOutputStream(destFile);
            FileChannel sourceChannel = sourceInputStream.getChannel();
            FileChannel destChannel = destOutputStream.getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                if (sourceInputStream != null) {
                    sourceInputStream.close();
                }
                if (destOutputStream != null) {
                    destOutputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void openWithChooser() {
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider authority is the package name plus ".provider", and the read grant flag
        // lets the chosen app open the cached file.
        Uri uri = FileProvider.getUriForFile(getContext(), (getContext().getApplicationContext().getPackageName() + ".provider"), pdfFile);
        shareIntent.setDataAndType(uri, "application/pdf");
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooserIntent = Intent.createChooser(shareIntent, "Open with...");
        try {
            startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            // Shown when no installed activity accepts the chooser intent.
            Toast.makeText(getContext(), "No apps were found that can handle a PDF file. Please install one to use this feature.", Toast.LENGTH_LONG).show();
        }
    }

    private void shareAttachment() {
        // Copies into the same "hs-pdf" cache directory used for downloads, under the last path
        // segment of pdfName, so the shared file carries the display name instead of the hashed
        // cache name.
        File cacheDir = new File(BaseApplication.getApp().getCacheDir() + "/hs-pdf", new File(pdfName).getName());
        copyFile(pdfFile, cacheDir);
        EmailValidator.shareFile(getContext(), cacheDir);

        // Send analytics event
        HsAnalytics.trackEvent("ldp", "share attachment", null, null, null, getArguments() != null ? (HomeAnnotation) getArguments().getParcelable("annotation") : null);
    }

    @Override
    public int getTitleResId() {
        return ResourceIdsSetOne.controller_pdf_viewer_bottom;
    }

    @Override
    public boolean onMenuItemClicked(MenuItem item) {
        // Until showPdf has run there is no file to act on, so every item is reported as
        // unhandled.
        if (pdfFile == null) {
            return false;
        }
        final int id = item.getItemId();
        if (id == ViewIds.chrome_bottom_share_container) {
            shareAttachment();
            return true;
        } else if (id == ViewIds.chrome_bottom_open_with_container) {
            openWithChooser();
            return true;
        } else if (id == ViewIds.chrome_bottom_download_container) {
            saveToDownloads(pdfFile, pdfName);
            return true;
        }
        return false;
    }

    private void saveToDownloads(File pdfFile, String pdfName) {

        final String appName = BrandConfig.getInstance().getBrandName();
        try {
            // Throws PermissionDeniedException when the storage permission is missing; the catch
            // below then requests it with request code 5.
            PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File(sdCard, appName);

            if (!directory.exists()) {
                Logger.debug("Created Acme directory on SDCard: " + directory.mkdirs());
            }

            // Keeps only the last path segment and ensures a ".pdf" suffix, for example
            // "reports/Q1" becomes "Q1.pdf".
            pdfName = new File(pdfName).getName();

            // If the pdfName does not end with a pdf
            if (!pdfName.endsWith(".pdf")) {
                pdfName += ".pdf";
            }

            if (copyFile(pdfFile, new File(directory, pdfName))) {
                Toast.makeText(getContext(), "Saved to /SDCard/" + appName + "/" + pdfName, Toast.LENGTH_LONG).show();
            }
        } catch (PermissionDeniedException e) {
            // The request code 5 is the value matched in onRequestPermissionsResult to retry the
            // save.
            PermissionHelper.requestPermissionsWithRationale(
                    this,
                    "In order to save the PDF to your device, " + appName + " needs access to save to your devices external storage.",
                    5,
                    e.getNeededPermissions()
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries saveToDownloads for request code 5 once for each granted entry in grantResults.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 5) {
                    saveToDownloads(pdfFile, pdfName);
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds2.controller_pdf_viewer, container, false);

        // Url is a required argument, so if it doesn't exist, an error message is shown instead
        String url = getArguments().getString("pdfUrl");
        if (url == null) {
            showErrorMessage("Unknown file found!", true);
            return null;
        }

        if (savedInstanceState != null) {
            // The offset is kept until loadComplete can apply it, since the PDF is not loaded yet
            // at this point.
            pendingScrollOffset = savedInstanceState.getFloat("progress");
        }

        // Defaults to an empty name, which saveToDownloads turns into ".pdf".
        pdfName = getArguments().getString("pdfName", "");

        Logger.debug("File: " + pdfName + " " + url);

        // Loading view for visuals
        loadingView = view.findViewById(ViewIds.controller_pdf_loading_view);
        loadingText = (TextView) view.findViewById(ViewIds.controller_pdf_loading_view_text);
        pageIndicator = (TextView) view.findViewById(ViewIds.controller_pdf_current_page);
        initHideHandler();

        // Apply tint color to progress bar
        progressBar = (ProgressBar) view.findViewById(ViewIds.controller_pdf_loading_progress_bar);
        // Tints the progress drawable with the accent color at alpha 195 using SRC_IN, so only the
        // drawable's own pixels take the color.
        Drawable draw = progressBar.getProgressDrawable();
        if (draw != null) {
            int color = ContextCompat.getColor(getContext(), ColorRes.colorAccent);
            draw.setColorFilter(Color.argb(195, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN);
        }

        // Fire off a download task
        pdfView = (PDFView) view.findViewById(ViewIds.controller_pdf_recycler_view);
        downloadTask = new DownloadTask();
        downloadTask.execute(url);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current scroll position under the same key that createContentView reads back.
        outState.putFloat("progress", pdfView.getPositionOffset());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a task that was cancelled, which onStop does, is replaced with a new one, since an
        // AsyncTask cannot be executed twice. The new task checks the cache again before it
        // downloads.
        if (downloadTask != null && downloadTask.isCancelled() && getArguments() != null) {
            downloadTask = new DownloadTask();
            downloadTask.execute(getArguments().getString("pdfUrl"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the download whenever the fragment leaves the foreground; onStart resumes it.
        TaskUtils.cancelTask(downloadTask, true);
    }

    /**
     * The view is hidden at once, and the fade-out runs on it from full to zero alpha over 300 ms.
     */
    public void hidePageIndicator() {
        if (pageIndicatorShown) {
            pageIndicatorShown = false;
            pageIndicator.setVisibility(View.GONE);
            pageIndicator.clearAnimation();
            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(300);
            pageIndicator.startAnimation(fadeOut);
        }
    }

    /**
     * Callers pass a 1-based page number. The text updates on every call, but the fade-in runs
     * only when the indicator was hidden.
     */
    public void showPageNumber(int currentPage, int totalPages) {
        String pageText = String.format(
                Locale.getDefault(),
                "Page %d of %d", currentPage, totalPages
        );
        pageIndicator.setText(pageText);
        if (!pageIndicatorShown) {
            pageIndicatorShown = true;
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.clearAnimation();
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            pageIndicator.startAnimation(fadeIn);
        }
        handler.removeCallbacks(hideIndicatorRunnable);
        handler.postDelayed(hideIndicatorRunnable, 2250);
    }

    protected void showPdf(File pdfFile) {
        PDFView.Configurator configurator = pdfView.fromFile(pdfFile);
        configurator.enableSwipe(true);
        configurator.enableDoubletap(true);
        configurator.onPageChange(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int currentPage, int totalPages) {
                // The library reports 0-based page indexes, so one is added for display.
                PDFViewerFragment.this.showPageNumber(currentPage + 1, totalPages);
            }
        });
        configurator.onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int page) {
                // Applies the restored offset once and resets it to 0, so later loads start at the
                // top instead of jumping to an old position.
                if (PDFViewerFragment.this.pdfView != null && pendingScrollOffset != 0) {
                    PDFViewerFragment.this.pdfView.setPositionOffset(pendingScrollOffset);
                    pendingScrollOffset = 0;
                }
            }
        });
        configurator.load();
        // Set after load() is requested, which enables the menu actions that need a file.
        this.pdfFile = pdfFile;
    }
}
