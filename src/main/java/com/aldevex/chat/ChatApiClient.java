package com.aldevex.chat;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingItem;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.parse.BaseResponseParser;
import com.aldevex.chat.parse.ChatParser;
import com.aldevex.chat.parse.ConversationListParser;
import com.aldevex.chat.parse.ConversationMessagesParser;
import com.aldevex.chat.parse.JsonWrapperParser;
import com.aldevex.chat.parse.MessageParser;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtil;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.ResponseBase;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.NetworkUtils;
import com.aldevex.util.PhoneUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * NOTE: All actions perform blocking network requests and should be done on a background thread.
 */
public class ChatApiClient extends BaseHttpService {
    private static String rootUrl = "https://chat.listingchat.example";
    private static String chatUrl = rootUrl + "/chat";
    /**
     * This is computed once at class load from the brand config; later config changes are not
     * reflected.
     */
    private static final String analyticsPath =  "/analytics/submit/" + BrandConfig.getInstance().getString("mraCustomerShortCode");
    private static String appId;

    static {
        // Limit the number of pooled HTTP connections on pre-Lollipop devices.
        if (Build.VERSION.SDK_INT < 21) {
            // Set in the static initializer so it applies before this class opens any connection.
            System.setProperty("http.maxConnections", String.valueOf(5));
        }
    }

    /**
     * The constructor rewrites the static URLs and appId on every instantiation. A non-empty
     * chat_root_url resource wins over the brand config value. Until an instance is created,
     * getRootUrl returns the default.
     */
    protected ChatApiClient(ContentType contentType) {
        super(contentType);

        BrandConfig brandConfig = BrandConfig.getInstance();

        // If there is a root url set on the xml resource, set it.
        String xmlRootUrl = BaseApplication.getAppResources().getString(StringIds.chat_root_url);

        if (!TextUtils.isEmpty(xmlRootUrl)) {
            if (!TextUtils.isEmpty(xmlRootUrl)) {
                rootUrl = xmlRootUrl;
                chatUrl = rootUrl + "/chat";
            }
        } else {
            String brandRootUrl = brandConfig.getString("mraChatRootUrl");

            if (!TextUtils.isEmpty(brandRootUrl)) {
                rootUrl = brandRootUrl;
                chatUrl = rootUrl + "/chat";
            }
        }

        // When the brand config has no app id, this fixed value is sent in push registrations.
        if (brandConfig.hasKey("mraChatAppId")) {
            appId = brandConfig.getString("mraChatAppId");
        } else {
            appId = "app:CHAT_APP_ID";
        }
    }

    private void addSessionHeader(HttpURLConnection conn) {
        String session = BaseApplication.getSharedPreferences().getString("appSession", "");
        conn.setRequestProperty("X-Session", session);
    }

    /**
     * When reAuthenticate is true, an UnauthorizedException triggers one login and one more
     * attempt. The recursive call passes false, so there are at most two requests.
     */
    private AsyncResult<Boolean> removeConversations(boolean reAuthenticate, ChatConversation... conversations) {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // Build the conversation array
            JsonArray convoArray = new JsonArray();

            // A null or empty argument still sends the request, with an empty "conversations"
            // array.
            if (conversations != null && conversations.length > 0) {
                for (ChatConversation c : conversations) {
                    convoArray.add(c.getId());
                }
            }

            // Build the request model.
            JsonObject convoRequest = new JsonObject();
            convoRequest.add("conversations", convoArray);

            // We don't need to an input stream since we just want to do the post request with
            // the JSON body's request.
            String deleteUrl = chatUrl + "/conversation-delete";
            executeRequest(deleteUrl, convoRequest.toString(), HttpMethod.POST);

            // The local list is changed only after the request returned without throwing.
            result.setResult(true);

            // Remove the conversations from the local chat service's conversation list.
            ChatService.getInstance().removeConversations(conversations);
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                // If we got an unauthorized exception, try to re-authenticate
                AsyncResult<Boolean> loginResult = reAuthenticate();

                // Only a ChatAuthenticationException, meaning login returned an on-boarding
                // script, stops the retry. Any other login failure still retries once, and that
                // retry's own error is what gets returned.
                if (loginResult.hasException() && (loginResult.getException() instanceof ChatAuthenticationException)) {
                    result.setException(loginResult.getException());
                } else {
                    return removeConversations(false, conversations);
                }
            } else {
                result.setException(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * For GET, paramsJson is appended verbatim after "?", so it must already be query-encoded, as
     * executeGet does. For POST, a null or empty paramsJson sends no body. Other methods never
     * send one.
     */
    private InputStream executeRequest(String url, String paramsJson, HttpMethod method) throws IOException, AldeVexException {
        // If we're doing a "GET" request, put the request parameters inside of the URL.
        String urlStr = method == HttpMethod.GET ? (!TextUtils.isEmpty(paramsJson) ? (url + "?" + paramsJson) : url) : url;

        HttpURLConnection conn = openConnection(new URL(urlStr), method);

        // If we're doing a post request we want to write the params to a body.
        if (method == HttpMethod.POST && !TextUtils.isEmpty(paramsJson)) {
            writePostBody(conn, paramsJson);
        }

        return readResponse(conn);
    }

    private static JsonArray buildImages(ChatProperty property) {
        JsonArray imageArray = new JsonArray();

        // Image url's
        for (String url : property.getPhotoUrls()) {
            JsonObject imageObj = new JsonObject();
            imageObj.addProperty("type", "image/jpg");
            imageObj.addProperty("image", url);

            imageArray.add(imageObj);
        }


        return imageArray;
    }

    private static JsonObject buildPropertyJson(ChatProperty property) {
        JsonObject propObj = new JsonObject();
        // Ids are sent with type prefixes; for example, listing id 123 becomes "l:123" and MLS id
        // 7 becomes "mls:7".
        propObj.addProperty("listing", "l:" + property.getListingId());
        propObj.addProperty("mls", "mls:" + property.getMlsId());
        // The price is sent as a string rather than a number.
        propObj.addProperty("price", property.getPrice() + "");
        propObj.addProperty("beds", property.getBedrooms());
        propObj.addProperty("baths", property.getPriceValue());
        propObj.addProperty("square-feet", property.getBathrooms());
        propObj.addProperty("city", property.getCity());
        propObj.addProperty("state", property.getState());
        propObj.addProperty("address", property.getAddress());
        propObj.addProperty("shortcode", property.getListingCategory());

        // Add the "agent" tag if one is set
        if (property.getAgentKey() != null) {
            propObj.addProperty("agent", property.getAgentKey());
        }

        return propObj;
    }

    /**
     * The text part is always the first element, followed by one image part per photo URL.
     */
    private static JsonArray buildContent(String messageText, ChatProperty property) {
        JsonArray contentArray = new JsonArray();

        // Add the message json first
        contentArray.add(buildTextPart(messageText));

        if (property != null) {
            contentArray.addAll(buildImages(property));
        }

        return contentArray;
    }

    private static JsonObject buildTextPart(String msgText) {
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text/plain");
        textPart.addProperty("text", msgText.replaceAll("\"", "\\\""));

        return textPart;
    }

    /**
     * Each identifier is classified email first, then phone, then a profile id. Only the matching
     * key is written.
     */
    private static JsonArray buildRecipients(ChatParticipant... participants) {
        JsonArray recipientArray = new JsonArray();

        for (ChatParticipant p : participants) {
            JsonObject recipientObj = new JsonObject();

            // Add either the email or sms field depending on what the identifier string is.
            String identifier = p.getIdentifier();

            if (EmailValidator.isValidEmail(identifier)) {
                recipientObj.addProperty("email", identifier);
            } else if (PhoneUtils.isValidPhoneNumber(identifier, true)) {
                // Send the normalized phone number.
                recipientObj.addProperty("sms", PhoneUtils.normalizePhoneNumber(identifier));
            } else {
                // If not an email or phone number then it should be a raw profile string id!
                recipientObj.addProperty("profile", identifier);
            }

            // Add the "displayname" of a pending invite if one is set.
            if (p.getUuid().isEmpty() && !TextUtils.isEmpty(p.getDisplayName())) {
                recipientObj.addProperty("displayname", p.getDisplayName());
            }

            // Add an optional "context" object if any agent mls ids or mls ids are presented.
            if (!TextUtils.isEmpty(p.getCompany()) || !TextUtils.isEmpty(p.getNickname())) {
                JsonObject contextObj = new JsonObject();
                contextObj.addProperty("agent_mls_id", p.getCompany());
                contextObj.addProperty("mls_id", p.getNickname());

                recipientObj.add("context", contextObj);
            }

            // Append the recipient object as an array element.
            recipientArray.add(recipientObj);
        }

        return recipientArray;
    }

    /**
     * A listing takes precedence over the share-app flag. The method returns null when neither
     * applies, and the caller then omits "tags".
     */
    private static JsonObject buildTags(ChatMessage message) {
        JsonObject tags = new JsonObject();

        if (message.hasProperty()) {
            JsonArray listingArray = new JsonArray();
            listingArray.add(buildPropertyJson(message.getProperty()));

            // Add the "listings" object to the root message object.
            tags.add("listings", listingArray);
        } else if (message.isShareAppMessage()) {
            tags.addProperty("invite", Boolean.TRUE);
        } else {
            // There are no tags to care about setting so just return null by default
            tags = null;
        }

        return tags;
    }

    public static String getRootUrl() {
        return rootUrl;
    }

    public static ChatApiClient newInstance() {
        return new ChatApiClient(ContentType.JSON);
    }

    public static String buildMessageJson(ChatMessage message, ChatParticipant... participants) {
        JsonObject rootJsonObj = new JsonObject();

        // Start the object off by building the content array
        rootJsonObj.add("content", buildContent(message.getText(), message.getProperty()));
        rootJsonObj.add("recipients", buildRecipients(participants));

        // Set the tags for "properties" or "invite" if necessary.
        JsonObject tags = buildTags(message);

        if (tags != null) {
            rootJsonObj.add("tags", tags);
        }

        return rootJsonObj.toString();
    }

    /**
     * Picks one identifier in the order phone, email, profile id. This differs from
     * buildRecipients, which checks email first. It returns null for a null or system participant,
     * or when none of the three is usable.
     */
    private Pair<String, String> getRecipientPair(ChatParticipant p) {
        if (p == null || p.isSystem()) return null;

        // Try using a phone number first
        String phone = p.getPhone();

        if (PhoneUtils.isValidPhoneNumber(phone, true)) {
            return new Pair<>("sms", PhoneUtils.normalizePhoneNumber(phone));
        }

        // Try using the email
        String email = p.getEmail();

        if (EmailValidator.isValidEmail(email)) {
            return new Pair<>("email", email);
        }

        // Try last but not least the profile url / id string
        String profileUrl = p.getUuid();

        if (!TextUtils.isEmpty(profileUrl)) {
            return new Pair<>("profile", profileUrl);
        }

        // We couldn't get a valid phone number, email or profile!
        return null;
    }

    private String buildParticipantQuery(ChatConversation conversation) {
        StringBuilder builder = new StringBuilder();

        if (conversation != null) {
            Set<ChatParticipant> participants = conversation.getParticipants();
            ChatParticipant selfParticipant = ChatService.getInstance().getCurrentUser();

            for (ChatParticipant p : participants) {
                if (!p.equals(selfParticipant)) {
                    Pair<String, String> recipientPair = getRecipientPair(p);

                    if (recipientPair != null) {
                        builder.append(recipientPair.first).append("=").append(recipientPair.second).append("&");
                    }
                }
            }

            // If there is an "&" at the end delete it
            if (builder.lastIndexOf("&") != -1) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        return builder.toString();
    }

    /**
     * Attempts to log the user in as the {@param username} using the specified {param password}.
     *
     * @param username The email address or phone number of the user
     * @param password The user's password for the chat account
     * @return an async result containing an exception if an error occurred and a boolean representing success / fail.
     */
    private AsyncResult<Boolean> login(CharSequence username, CharSequence password) {
        // The result starts as false, so a response without "success" reports false. A response
        // with a root script can report both a ChatAuthenticationException and a success value.
        AsyncResult<Boolean> result = new AsyncResult<>(false);

        try {
            Map<String, String> params = new HashMap<>();

            boolean passwordNotRequired = (BrandConfig.getInstance().getBoolean("mraPasswordNotRequired"));

            // Only include the email when there is a password or none is required.
            if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || passwordNotRequired)) {
                params.put("email", username.toString());

                // Only set a password if there is one present.
                if (!TextUtils.isEmpty(password)) {
                    params.put("password", password.toString());
                }
            }

            // Do the login request
            String loginUrl = chatUrl + "/login";
            String loginJson = encodeParams(params);

            JsonWrapperParser wrapperParser = new JsonWrapperParser();
            JSONObject responseJson = postForResponse(loginUrl, loginJson, wrapperParser).getJson();

            // First check for a script object.
            OnBoardingAction action = ChatParser.parseRootScript(responseJson);

            if (action != null) {
                JSONObject onBoardObj = responseJson.optJSONObject("value");

                result.setException(new ChatAuthenticationException(action, onBoardObj));
            }

            // If we could parse a success value then set the result
            if (responseJson != null && responseJson.has("success")) {
                // Store the participant object which should always be returned regardless.
                storeSession(responseJson);
                result.setResult(responseJson.getBoolean("success"));
            }
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    private AsyncResult<ChatMessage> markMessageRead(ChatMessage message, boolean reAuthenticate) {
        AsyncResult<ChatMessage> result = new AsyncResult<>();

        // Without an id the URL cannot be built, so this fails without a network call.
        if (TextUtils.isEmpty(message.getMessageId())) {
            result.setException(new AldeVexException("No message id was found; cannot set message to read without a valid id!"));
            return result;
        }

        try {
            // Do the post request to mark the message read
            executeRequest(chatUrl + "/message/" + message.getMessageId() + "/read", null, HttpMethod.POST);
            message.setHasBeenRead(true);

            result.setResult(message);
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                // The login outcome is ignored here. The message is marked read through one more
                // request regardless.
                reAuthenticate();
                return markMessageRead(message, false);
            } else {
                result.setException(e);
            }
        }

        return result;
    }

    /**
     * Throws JSONException when the participant cannot be parsed; in that case the analytics
     * updates are not run.
     */
    private void storeSession(JSONObject responseJson) throws JSONException {
        // Store the participant parsed from the response as the current chat user.
        ChatParticipant participant = ChatParser.parseParticipant(responseJson);
        ChatService.getInstance().setCurrentUser(participant);

        // Update the current chat user mapping
        HsAnalytics.updateChatUser();
        HsAnalytics.updateUserTraits();
    }

    private AsyncResult<ChatMessage> postMessage(String messageJson, boolean reAuthenticate) {
        AsyncResult<ChatMessage> result = new AsyncResult<>();

        try {
            // Messages returned for a post are marked read locally before being handed back.
            ChatMessage response = postForResponse(chatUrl + "/message", messageJson, new MessageParser(true));
            response.setHasBeenRead(true);

            result.setResult(response);
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                // Try to re-authenticate and if we succeed we can send the original message!
                reAuthenticate();

                // Repost immediately the message once without re-authenticating
                return postMessage(messageJson, false);
            } else {
                result.setException(e);
            }
        }

        return result;
    }

    private AsyncResult<Boolean> updatePushToken(String pushToken, HttpMethod method) {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // Registration and removal both POST. DELETE only selects the "/delete" suffix, e.g.
            // ".../profile/me/address/push/delete".
            String deleteUrl = chatUrl + "/profile/me/address/push";

            // If the method is delete append /delete to the url.
            if (method == HttpMethod.DELETE) {
                deleteUrl += "/delete";
            }

            // Build the params
            JsonObject pushObj = new JsonObject();
            pushObj.addProperty("app", appId);
            pushObj.addProperty("platform", "android");
            pushObj.addProperty("token", pushToken);

            JsonObject pushParams = new JsonObject();
            pushParams.add("push", pushObj);

            // Fire off the request
            executeRequest(deleteUrl, pushParams.toString(), HttpMethod.POST);

            result.setResult(true);
        } catch (AldeVexException | IOException e) {
            result.setException(e);
        }

        return result;
    }

    /**
     * Deletes the specified conversations; the result holds true if the request was successful
     * or the exception if it failed.
     */
    public AsyncResult<Boolean> deleteConversations(ChatConversation... conversations) {
        return removeConversations(true, conversations);
    }

    protected <T extends ResponseBase> T fetchResponse(String url, BaseResponseParser<T> parser) throws IOException, AldeVexException {
        // The empty map makes executeGet leave the URL unchanged.
        InputStream inStream = executeGet(url, new HashMap<String, String>());

        return parser.parse(inStream);
    }

    protected <T extends ResponseBase> T postForResponse(String url, String paramsJson, BaseResponseParser<T> parser) throws IOException, AldeVexException {
        InputStream inStream = executeRequest(url, paramsJson, HttpMethod.POST);
        return parser.parse(inStream);
    }

    public InputStream executeGet(String url, Map<String, String> params) throws IOException, AldeVexException {
        // A null or empty map adds no "?" to the URL.
        return executeRequest(url, params != null && !params.isEmpty() ? encodeParamsAs(params, ContentType.FORM_URL_ENCODED) : null, HttpMethod.GET);
    }

    public AsyncResult<List<ChatConversation>> getRecentContacts() {
        return fetchRecentContacts(true);
    }

    public AsyncResult<List<ChatConversation>> fetchRecentContacts(boolean reAuthenticate) {
        AsyncResult<List<ChatConversation>> result = new AsyncResult<>();

        try {
            ConversationListParser recentParser = new ConversationListParser();
            result.setResult(this.<ApiTypeResultList<ChatConversation>>fetchResponse(chatUrl + "/contacts/recent", recentParser).getResultList());
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                AsyncResult<Boolean> loginResult = reAuthenticate();

                if (loginResult.hasException() && (loginResult.getException() instanceof ChatAuthenticationException)) {
                    result.setException(loginResult.getException());
                } else {
                    return fetchRecentContacts(false);
                }
            } else {
                result.setException(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void configureConnection(HttpURLConnection conn) {
        // Every connection carries X-Session. It is empty when no session has been stored.
        addSessionHeader(conn);
        conn.setRequestProperty("X-App-Short-Code", BrandConfig.getInstance().getString("mraCustomerShortCode"));
    }

    /**
     * Marks a message as read and returns the updated message if successful or the exception if not.
     */
    public AsyncResult<ChatMessage> markMessageAsRead(ChatMessage message) {
        return markMessageRead(message, true);
    }

    /**
     * Can re-authenticate the chat client using the saved login e-mail and login password
     */
    public AsyncResult<Boolean> reAuthenticate() {
        // Missing preferences read as empty strings, and login then sends no email.
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        Timber.d("Trying to re-authenticate: " + username);

        // Try to do a login with the just latest username and password.
        return login(username, password);
    }

    public AsyncResult<Boolean> registerPushToken(String token) {
        return updatePushToken(token, HttpMethod.POST);
    }

    public AsyncResult<List<ChatConversation>> getConversations() {
        return fetchConversations(true);
    }

    public AsyncResult<List<ChatConversation>> fetchConversations(boolean reAuthenticate) {
        AsyncResult<List<ChatConversation>> result = new AsyncResult<>();

        try {
            ApiTypeResultList<ChatConversation> list = fetchResponse(chatUrl + "/conversation/list", new ConversationListParser());
            result.setResult(list.getResultList());

            // Store the cached list of conversations from the result.
            ChatService.getInstance().setConversations(list.getResultList());
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                AsyncResult<Boolean> loginResult = reAuthenticate();

                if (loginResult.hasException() && (loginResult.getException() instanceof ChatAuthenticationException)) {
                    result.setException(loginResult.getException());
                } else {
                    return fetchConversations(false);
                }
            } else {
                result.setException(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public AsyncResult<ChatConversation> getMessages(ChatConversation conversation, int offset) {
        return fetchMessages(conversation, offset, true);
    }

    public AsyncResult<ChatConversation> fetchMessages(ChatConversation conversation, int offset, boolean reAuthenticate) {
        AsyncResult<ChatConversation> result = new AsyncResult<>();

        try {
            // Create the base URL and add the conversation or participant information depending on if
            // the conversation is new or not.
            String baseConvoUrl = chatUrl + "/conversation";

            // Pages hold 25 messages. offset only acts as a flag: when it is positive,
            // getFirstMessageTime must be non-null, and its millisecond value T gives
            // "?size=25&before=T".
            String sizeQuery = "?size=25";

            // If this isn't the first load then only fetch messages before the first loaded one
            if (offset > 0) {
                sizeQuery += ("&before=" + conversation.getFirstMessageTime().getTime());
            }

            // If the conversation kit conversationid is present then fetch it
            if (!TextUtils.isEmpty(conversation.getId())) {
                baseConvoUrl += ("/" + conversation.getId());
            } else {
                // If the conversation kit conversation id is null then use the participants
                // property to fetch the conversation using the p=profile,p=profile etc. path
                sizeQuery += ("&" + buildParticipantQuery(conversation));
            }

            // Get the initial root object
            String url = baseConvoUrl + sizeQuery;
            result.setResult(this.<ChatConversation>fetchResponse(url, new ConversationMessagesParser(conversation, false)));
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                AsyncResult<Boolean> loginResult = reAuthenticate();

                if (loginResult.hasException() && (loginResult.getException() instanceof ChatAuthenticationException)) {
                    result.setException(loginResult.getException());
                } else {
                    return fetchMessages(conversation, offset, false);
                }
            } else {
                result.setException(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public AsyncResult<Boolean> trackEvent(String eventName, Map<String, String> parameters) {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // Build the root JSON object
            JsonObject rootEventObj = new JsonObject();
            rootEventObj.addProperty("event", eventName);

            // Build the parameters object by putting all of the strings from the map in.
            JsonObject paramObj = new JsonObject();

            // parameters must be non-null. Entries with an empty key or value are dropped.
            // Trimming happens after the check, so a key of only spaces is kept as an empty key.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    paramObj.addProperty(entry.getKey().trim(), entry.getValue().trim());
                }
            }

            // Add the parameters object to the event object.
            rootEventObj.add("parameters", paramObj);


            String analyticsRootUrl = "https://analytics.listingchat.example";
            String submitUrl = analyticsRootUrl + analyticsPath;

            // Submit the analytics post request.
            executeRequest(submitUrl, rootEventObj.toString(), HttpMethod.POST);
            result.setResult(true);
        } catch (AldeVexException | IOException e) {
            result.setException(e);
        }

        return result;
    }

    public AsyncResult<ChatMessage> sendMessage(ChatMessage message, ChatParticipant... recipients) {
        String msgJson = buildMessageJson(message, recipients);

        Timber.d("Json: " + msgJson);

        // Post the message and if the re-authentication fails then just let the exception bubble
        return postMessage(msgJson, true);
    }

    /**
     * Runs one on-boarding request and recurses to retry it. Only an EOF while reading, or an HTTP
     * 401, leads to a retry. Each retry passes failureCount + 1 and the last action used. Every
     * other outcome is returned as a single AsyncResult. The result may hold an item, an
     * exception, both, or neither.
     */
    public AsyncResult<OnBoardingItem> performOnBoardingRequest(String path, HttpMethod method, JsonElement params, boolean verifySession, OnBoardingAction previousAction, int failureCount, String username, String password) {
        // Force the path to be a profile request in case one was not set.
        if (path == null) {
            path = "/profile";
        }

        AsyncResult<OnBoardingItem> result = new AsyncResult<>();

        // Don't try to do an on boarding request if there were over 5 unsuccessful retries!
        if (failureCount > 5) {
            result.setException(new AldeVexException(BaseApplication.getAppResources().getString(StringIds.onboarding_retry_limit_error)));
            return result;
        }

        // Force the result to finish with a network failure if there is no internet connection!
        if (!NetworkUtils.isNetworkAvailable()) {
            result.setException(new NoNetworkException(BaseApplication.getAppResources().getString(StringIds.no_network_error)));
            return result;
        }

        HttpURLConnection httpConn = null;
        boolean tryAgain = false;

        OnBoardingAction lastAction = previousAction;

        try {
            // Create the url for the profile or login requests.
            URL url;

            if (!method.equals(HttpMethod.GET)) {
                url = new URL(chatUrl + path);
            } else {
                url = new URL(chatUrl + path + "?" + encodeParamsAs(null, ContentType.FORM_URL_ENCODED));
            }

            // Open the URLConnection
            httpConn = openConnection(url, method);

            // Get the HTTP response code
            int responseCode = 0;
            InputStream responseStream = null;

            // Set once an error response was stored as the result's exception.
            boolean errorReported = false;

            try {
                // Write to the output stream if the method is POST or DELETE.
                switch (method) {
                    case POST:
                    case DELETE:
                        if (params != null && params.isJsonObject()) {
                            writePostBody(httpConn, params.toString());
                        }

                        break;
                }

                // The code is read before checkResponse so the catch block can branch on it. If
                // reading it throws, responseCode stays 0 and the catch block asks the connection
                // again.
                responseCode = httpConn.getResponseCode();

                // If the response code is not the 'OK' response code then we were unsuccessful!
                checkResponse(httpConn);

                // Started reading from the input stream anticipating success!
                responseStream = HttpUtil.bufferStream(httpConn.getInputStream());
            } catch (EOFException e1) {
                Timber.e(e1);
                tryAgain = true;
            } catch (AldeVexException | IOException e) {
                // Get the error stream to read the error response.
                responseStream = HttpUtil.bufferStream(httpConn.getErrorStream());

                // If no response code was parsed get the response code right now
                if (responseCode == 0) {
                    responseCode = httpConn.getResponseCode();
                }

                // If there was an HTTP authentication error attempt to re-authentication and try again
                if (responseCode == 401) {
                    // The login outcome is not checked; the retry happens either way. The
                    // exception set just below for the 401 does not reach the caller, because the
                    // retry returns its own fresh result.
                    login(username, password);
                    tryAgain = true;
                }

                // Any error code other than 422 is reported as the result's exception.
                if (responseCode != 422) {
                    result.setException(e);
                    errorReported = true;
                }

                Timber.e(e);
            }


            // Parse the response from the input stream
            JSONObject responseJson = null;

            // Parse the profile and convert the result to a map.
            if (responseStream != null) {
                try {
                    Timber.d("Response Url: " + httpConn.getURL().toString() + " (" + responseCode + ")");

                    // Read the json response.
                    responseJson = BaseResponseParser.readJsonObject(responseStream);

                    // If response json was returned save its cookies.
                    if (responseJson != null) {
                        // Store the cookies for future requests until the session expires!
                        storeCookies(httpConn);

                        // Store the response json if it is a login attempt
                        if (path.contains("/login")) {
                            if (responseJson.has("success")) {
                                try {
                                    // Save the session
                                    storeSession(responseJson);

                                    // Store the cookies for future requests until the session expires!
                                    storeCookies(httpConn);
                                } catch (JSONException e2) {
                                    // A session that can't be parsed is ignored here.
                                }
                            }
                        }

                        // Parse the returned profile with the on-boarding script and auth token value if available.
                        if (path.contains("/profile")) {
                            // These are substring checks, so a path such as "/profile/me" also
                            // matches. A path containing both substrings takes the profile branch.
                            // For profile paths a missing "value" makes getJSONObject throw, and
                            // that lands in the JSONException handler as the result's exception.
                            ChatParser.saveSessionFromValue(responseJson.getJSONObject("value"));
                        } else if (path.contains("/login")) {
                            if (responseJson.has("value")) {
                                ChatParser.saveSessionFromValue(responseJson.getJSONObject("value"));
                            }
                        }

                        // Create a map to hold any current onboarding value variables.
                        JsonElement currentValueMap;

                        if (!errorReported) {
                            // Use the "value" object if there is one, otherwise an empty object.
                            if (responseJson.has("value")) {
                                currentValueMap = new JsonParser().parse(responseJson.getJSONObject("value").toString());
                            } else {
                                currentValueMap = new JsonObject();
                            }

                            OnBoardingAction nextAction = null;

                            // Only parse the next script action when the session should be verified.
                            if (verifySession) {
                                // With no previous action, a terminator becomes the fallback
                                // passed to parseScript. It is also kept in lastAction, so a retry
                                // carries it forward.
                                if (previousAction == null) {
                                    lastAction = new OnBoardingTerminator();
                                }

                                // When verifySession is false, no script is parsed and the item's
                                // action stays null.
                                nextAction = ChatParser.parseScript(responseJson, lastAction);
                            }

                            result.setResult(new OnBoardingItem(nextAction, currentValueMap, false));
                        } else {
                            // Fall back to a terminator if there is no previous action.
                            if (previousAction == null) {
                                lastAction = new OnBoardingTerminator();
                            }

                            // The error path always parses the script, whatever verifySession
                            // says. If it yields an action, the exception set above is cleared and
                            // the item is flagged true.
                            OnBoardingAction nextAction = ChatParser.parseScript(responseJson, lastAction);

                            // If the continuation is null check if it is because of errors.
                            if (nextAction != null) {
                                if (responseJson.has("value")) {
                                    currentValueMap = new JsonParser().parse(responseJson.getJSONObject("value").toString());
                                } else {
                                    currentValueMap = new JsonObject();
                                }

                                // Set the result with a new onboarding item.
                                result.setResult(new OnBoardingItem(nextAction, currentValueMap, true));

                                // Set the exception to null if there are no errors
                                result.setException(null);
                            } else {
                                // Set the errors parsed from the response as the exception.
                                result.setException(ChatParser.parseErrors(responseJson));

                                // Attempt to log the error if the exception was set!
                                if (result.getException() != null) {
                                    Timber.e(result.getException());
                                }
                            }
                        }
                    }
                } catch (IOException e3) {
                    result.setException(e3);
                    Timber.e(e3);
                } catch (JSONException e4) {
                    result.setException(e4);
                    Timber.e(e4);
                }
            } else {
                // This is reached when no stream was obtained, after an EOF or a null error
                // stream. Any exception already stored is kept.
                result.setResult(null);
            }
        } catch (IOException e3) {
            result.setException(e3);
            Timber.e(e3);
        } finally {
            if (httpConn != null) {
                // The connection is released before any retry, so each attempt opens its own
                // connection.
                httpConn.disconnect();
            }
        }

        // Try to perform the previous action again if another action is not being requested.
        if (tryAgain) {
            Timber.d("Increasing failure count to " + (failureCount + 1) + ". Retrying...");
            // Any result built in this attempt is discarded; only the retry's result is returned.
            return performOnBoardingRequest(path, method, params, verifySession, lastAction, ++failureCount, username, password);
        }

        return result;
    }

    public AsyncResult<Boolean> unregisterPushToken(String token) {
        return updatePushToken(token, HttpMethod.DELETE);
    }

    public AsyncResult<ChatConversation> getNewerMessages(ChatConversation conversation) {
        return fetchNewerMessages(conversation, true);
    }

    public AsyncResult<ChatConversation> fetchNewerMessages(ChatConversation conversation, boolean reAuthenticate) {
        AsyncResult<ChatConversation> result = new AsyncResult<>();

        try {
            // Create the base URL and add the conversation or participant information depending on if
            // the conversation is new or not.
            String baseConvoUrl = chatUrl + "/conversation";

            // getLastMessageReadAt must be non-null. Its millisecond value T gives "?after=T".
            String latestMessageReadDate = "?after=" + conversation.getLastMessageReadAt().getTime();

            // If the conversation kit conversation id is present then fetch it
            if (!TextUtils.isEmpty(conversation.getId())) {
                baseConvoUrl += ("/" + conversation.getId());
            } else {
                // If the conversation kit conversation id is null then use the participants
                // property to fetch the conversation using the p=profile,p=profile etc. path
                latestMessageReadDate += ("&" + buildParticipantQuery(conversation));
            }

            // Get the initial root object
            String url = baseConvoUrl + latestMessageReadDate;
            result.setResult(this.<ChatConversation>fetchResponse(url, new ConversationMessagesParser(conversation, true)));
        } catch (AldeVexException | IOException e) {
            if (reAuthenticate && e instanceof UnauthorizedException) {
                AsyncResult<Boolean> loginResult = reAuthenticate();

                if (loginResult.hasException() && (loginResult.getException() instanceof ChatAuthenticationException)) {
                    result.setException(loginResult.getException());
                } else {
                    return fetchNewerMessages(conversation, false);
                }
            } else {
                result.setException(e);
            }
        }

        return result;
    }

    public AsyncResult<Boolean> verifyAddress(String token) {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            JsonObject json = new JsonObject();
            json.addProperty("token", token);

            // Do everything in one post request so we don't need the inputstream.
            executeRequest(chatUrl + "/profile/me/address/verify", json.toString(), HttpMethod.POST);
            result.setResult(true);
        } catch (AldeVexException | IOException e) {
            e.printStackTrace();
            result.setException(e);
        }

        return result;
    }
}
