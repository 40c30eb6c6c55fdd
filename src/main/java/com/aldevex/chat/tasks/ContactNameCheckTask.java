/*
 * Checks each chat participant's full name against the server's name-check endpoint on a
 * background thread, then gives the collected verifications to a listener on the main thread.
 * doInBackground sends one request per participant, each with a single full_name parameter, and
 * parses every response body as JSON through the inner parser. Failed or null responses are
 * skipped, so the result list can be shorter than the participant collection, or empty.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiManager;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactNameCheckTask extends AsyncTask<Void, Void, List<ContactVerification>> {
    private static final String namecheckUrl = BaseApplication.getBaseUrl() + "/info/namecheck";

    private Collection<ChatParticipant> participants;
    private ContactNameCheckListener listener;

    public interface ContactNameCheckListener {
        void onNamecheckResult(List<ContactVerification> contactVerifications);
    }

    public ContactNameCheckTask(Collection<ChatParticipant> participants, ContactNameCheckListener contactNameListener) {
        this.participants = participants;
        listener = contactNameListener;
    }

    @Override
    protected List<ContactVerification> doInBackground(Void... params) {
        List<ContactVerification> checks = new ArrayList<>();

        for (ChatParticipant participant : participants) {
            Map<String, String> fullNameParams = new HashMap<>();
            fullNameParams.put("full_name", participant.getFullName());
            try {
                // Requests are made one after another, one for each participant. An IOException or
                // AldeVexException for one name is swallowed so the remaining names are still
                // checked.
                ContactVerification verification = BaseHttpService.create().getModelWithParams(namecheckUrl, fullNameParams, new ContactVerificationParser());
                if (verification != null) {
                    checks.add(verification);
                }
            } catch (IOException | AldeVexException e) { /* Nothing to do */ }
        }

        return checks;
    }

    @Override
    protected void onPostExecute(List<ContactVerification> result) {
        // If the task was cancelled or there is no listener, the result is dropped without any
        // callback.
        if (!isCancelled() && listener != null) {
            listener.onNamecheckResult(result);
        }
    }

    /**
     * Reads the whole response stream into a string and maps it with a default Gson instance. Gson
     * returns null for an empty body, and doInBackground skips null verifications.
     */
    class ContactVerificationParser implements ResponseParser<ContactVerification> {
        @Override
        public ContactVerification parse(InputStream stream) throws IOException, AldeVexException {
            String result = ApiManager.readStream(stream);
            return new GsonBuilder().create().fromJson(result, ContactVerification.class);
        }
    }
}
