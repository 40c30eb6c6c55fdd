/*
 * Fetches a search context XML file from the server and saves it in app-private storage under the
 * same name. It sends a stored ETag so that an unchanged file need not be downloaded again. The
 * returned ID names the local file a caller should read, whether it was just written or kept from
 * an earlier download.
 */
package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class SearchContextDownloader
    {
    /**
     * Download a search context from the server.
     * @param context
     *            Context to use to get a file output stream.
     * @param searchId
     *            The search ID (file name) to download.
     * @param etag
     *            Previous etag to use in If-None-Match header.
     * @return The search ID (file name) of the search context.
     */
    public static String downloadSearchContext(Context context, String searchId, String etag) throws AldeVexException, IOException
        {
        // A null or empty ID falls back to search0. That gives the URL
        // <base>/customers/app_resource/homespotter/search0.xml and the local file search0.xml.
        if (TextUtils.isEmpty(searchId))
            searchId = "search0";

        String searchContextUrl = BaseApplication.getBaseUrl() + "/customers/app_resource/homespotter/" + searchId + ".xml";
        Map<String, String> headers = new HashMap<String, String>();

        if (!TextUtils.isEmpty(etag))
            {
            headers.put("If-None-Match", etag);
            Timber.d("Current search context Etag: " + etag);
            }

        BaseHttpService service = BaseHttpService.createWithHeaders(headers);

        // A null stream is taken as the server reporting no change, so the existing local file is
        // kept and the same ID is returned.
        InputStream searchContextStream = service.getStream(searchContextUrl);

        if (searchContextStream == null)
            {
            Timber.d("Search context file " + searchId + ".xml has not changed on the server");
            return searchId;
            }

        FileOutputStream fout = null;

        try
            {
            // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
            fout = context.openFileOutput(searchId + ".xml", Context.MODE_PRIVATE);
            byte[] data = new byte[1024];
            int count = 0;
            int totalBytes = 0;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = searchContextStream.read(data)) > 0)
                {
                fout.write(data, 0, count);
                totalBytes += count;
                }

            Timber.d("Finished downloading " + searchId + " which was " + totalBytes + " bytes");
            }
        catch (IOException e)
            {
            Timber.e(e, "Error writing search context file %s.xml", searchId);
            // A partly written file is deleted before the exception is rethrown, so a truncated
            // XML file is not left behind for later reads.
            context.deleteFile(searchId + ".xml");
            throw e;
            }
        finally
            {
            if (fout != null)
                fout.close();
            }

        return searchId;
        }
    }
