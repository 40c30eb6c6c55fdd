/*
 * Parses chat-related server payloads: participant profiles, error lists, URL-encoded contact
 * lists and onboarding scripts. A script is a JSON array whose first element names an action type.
 * parseAction maps that name to an OnBoardingAction that is built already holding the action to
 * run after it. parseActions builds longer chains by walking nested arrays backwards, and
 * parseScript bridges org.json input into the Gson tree these methods use. Parsing a participant,
 * or calling saveSessionFromValue, stores the server's PHP session id in shared preferences as a
 * side effect.
 */
package com.aldevex.chat.parse

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.aldevex.BaseApplication
import com.aldevex.chat.ContactLookup
import com.aldevex.chat.models.ChatParticipant
import com.aldevex.chat.models.ChatProfile
import com.aldevex.chat.on_boarding.models.OnBoardingAction
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet
import com.aldevex.chat.on_boarding.models.OnBoardingButtons
import com.aldevex.chat.on_boarding.models.OnBoardingChooseAuthType
import com.aldevex.chat.on_boarding.models.OnBoardingConstant
import com.aldevex.chat.on_boarding.models.OnBoardingDeepLink
import com.aldevex.chat.on_boarding.models.OnBoardingDictionary
import com.aldevex.chat.on_boarding.models.OnBoardingEvent
import com.aldevex.chat.on_boarding.models.OnBoardingGetField
import com.aldevex.chat.on_boarding.models.OnBoardingGetPref
import com.aldevex.chat.on_boarding.models.OnBoardingGuessName
import com.aldevex.chat.on_boarding.models.OnBoardingIdentity
import com.aldevex.chat.on_boarding.models.OnBoardingList
import com.aldevex.chat.on_boarding.models.OnBoardingMergeDictionaries
import com.aldevex.chat.on_boarding.models.OnBoardingMessage
import com.aldevex.chat.on_boarding.models.OnBoardingRemoveFields
import com.aldevex.chat.on_boarding.models.OnBoardingRequest
import com.aldevex.chat.on_boarding.models.OnBoardingSetFields
import com.aldevex.chat.on_boarding.models.OnBoardingSetPref
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons
import com.aldevex.chat.on_boarding.models.OnBoardingSupports
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch
import com.aldevex.db.network.NetworkService
import com.aldevex.exceptions.AldeVexException
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object ChatParser {

    /**
     * Only the lookup of "value" can throw JSONException out of this method. Decoding failures
     * inside the try are logged and turned into null. A profile without uuid also yields null and
     * saves no session id.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseParticipant(json: JSONObject): ChatParticipant? {
        val valueDict = json.getJSONObject("value")
        return try {
            val jsonFormat = NetworkService.defaultJson
            val profile = jsonFormat.decodeFromString(ChatProfile.serializer(), valueDict.toString())
            val result: ChatParticipant?
            if (profile.uuid != null) {
                val sessionId = profile.phpSessionId
                // The session id is persisted here as a side effect of parsing; saveSessionId
                // ignores an empty id.
                saveSessionId(sessionId!!)

                result = ChatParticipant(profile.uuid,
                                         profile.firstName,
                                         profile.lastName,
                                         profile.company,
                                         profile.phone)
                // sourceId and email are not constructor arguments, so they are set after
                // construction.
                result.sourceId = profile.sourceId
                result.email = profile.email
            } else {
                result = null
            }
            result
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    /**
     * Each string in "errors" becomes one line of the exception message. Entries may be plain
     * strings or arrays of strings, so {"errors":[["a","b"],"c"]} gives "a\nb\nc". A missing or
     * non-array "errors" gives an exception with an empty message. The method returns the
     * exception and does not throw it.
     */
    @JvmStatic
    fun parseErrors(messagesObject: JSONObject): AldeVexException {
        val sb = StringBuilder()

        try {
            val errors = messagesObject.getJSONArray("errors")
            val errorCount = errors.length()
            for (i in 0 until errorCount) {
                // getJSONArray throws for a plain string entry, and the catch then appends that
                // entry as a single line.
                try {
                    val errorArray = errors.getJSONArray(i)
                    val sectionCount = errorArray.length()
                    for (n in 0 until sectionCount) {

                        // A newline is added only between entries, so the message has no leading
                        // or trailing newline.
                        if (sb.length > 0) sb.append("\n")

                        val error = errorArray.getString(n)
                        sb.append(error)
                    }
                } catch (e: JSONException) {
                    val error = errors.getString(i)
                    if (sb.length > 0) sb.append("\n")

                    sb.append(error)
                }

            }
        } catch (e: JSONException) {
            // ignored: return whatever was collected
        }

        return AldeVexException(sb.toString())
    }

    /**
     * Element 0 names the action type. next is returned unchanged for a null or empty node, a
     * non-primitive first element or an unrecognised name, so an unparseable step is skipped and
     * the chain stays intact. Most action classes receive the whole node plus next.
     */
    @JvmStatic
    fun parseAction(actionNode: JsonArray?, next: OnBoardingAction): OnBoardingAction {
        if (actionNode == null || actionNode.size() == 0) {
            return next
        }

        if (actionNode.get(0).isJsonPrimitive) {
            val action = actionNode.get(0).asString

            val actionType = OnBoardingAction.ActionType.getActionType(action)

            if (actionType != null) {
                return when (actionType) {
                    OnBoardingAction.ActionType.ACTION_SHEET -> OnBoardingActionSheet(actionNode, next)
                    // ACTIONS recurses through parseActions over the remaining elements, so
                    // scripts can nest to any depth.
                    OnBoardingAction.ActionType.ACTIONS -> parseActions(actionNode, next)
                    OnBoardingAction.ActionType.BUTTON -> OnBoardingButtons(actionNode, next)
                    OnBoardingAction.ActionType.CHOOSE_AUTH_TYPE -> OnBoardingChooseAuthType(actionNode, next)
                    // CONSTANT receives only element 1 rather than the whole node.
                    OnBoardingAction.ActionType.CONSTANT -> OnBoardingConstant(actionNode.get(1), next)
                    OnBoardingAction.ActionType.DEEP_LINK_WHEN_COMPLETE -> OnBoardingDeepLink(actionNode, next)
                    OnBoardingAction.ActionType.DICTIONARY -> OnBoardingDictionary(actionNode, next)
                    OnBoardingAction.ActionType.EVENT -> OnBoardingEvent(actionNode, next)
                    OnBoardingAction.ActionType.GET_FIELD -> OnBoardingGetField(actionNode, next)
                    OnBoardingAction.ActionType.GET_PREF -> OnBoardingGetPref(actionNode, next)
                    // GUESS_NAME and IDENTITY take no node data, only the following action.
                    OnBoardingAction.ActionType.GUESS_NAME -> OnBoardingGuessName(next)
                    OnBoardingAction.ActionType.IDENTITY -> OnBoardingIdentity(next)
                    OnBoardingAction.ActionType.LIST -> OnBoardingList(actionNode, next)
                    OnBoardingAction.ActionType.MERGE_DICTIONARIES -> OnBoardingMergeDictionaries(actionNode, next)
                    OnBoardingAction.ActionType.MESSAGE -> OnBoardingMessage(actionNode, next)
                    OnBoardingAction.ActionType.REMOVE_FIELDS -> OnBoardingRemoveFields(actionNode, next)
                    // REQUEST and REQUEST_NO_SCRIPT share one class and differ only in the boolean
                    // flag.
                    OnBoardingAction.ActionType.REQUEST -> OnBoardingRequest(actionNode, next, true)
                    OnBoardingAction.ActionType.REQUEST_NO_SCRIPT -> OnBoardingRequest(actionNode, next, false)
                    OnBoardingAction.ActionType.SET_FIELDS -> OnBoardingSetFields(actionNode, next)
                    OnBoardingAction.ActionType.SET_PREF -> OnBoardingSetPref(actionNode, next)
                    OnBoardingAction.ActionType.SUPPORTS -> OnBoardingSupports(actionNode, next)
                    OnBoardingAction.ActionType.STACKED_BUTTONS -> OnBoardingStackedButtons(actionNode, next)
                    OnBoardingAction.ActionType.USER_INPUT -> OnBoardingUserInput(actionNode, next)
                    OnBoardingAction.ActionType.WAIT_FOR_FIRST_LAUNCH_DETAILS -> OnBoardingWaitForFirstLaunch(actionNode, next)
                    else -> next
                }
            }
        }

        return next
    }

    /**
     * Converts the org.json "script" array into a Gson tree by serialising it to text and
     * reparsing it, then builds the chain ending in next. The default for next is a fresh
     * OnBoardingTerminator. Null data, or a missing or non-array "script", returns null. A script
     * that yields no action returns next itself.
     */
    @JvmStatic
    fun parseScript(data: JSONObject?, next: OnBoardingAction = OnBoardingTerminator()): OnBoardingAction? {
        if (data == null) {
            return null
        }

        try {
            val json = JsonParser.parseString(data.getJSONArray("script").toString())
            return parseAction(json.asJsonArray, next)
        } catch (e: JSONException) {
            return null
        }
    }

    /**
     * Index 0 holds the type name, so it is skipped. Walking from the last index down to 1 wraps
     * each step around the chain built so far. For [name, A, B] with terminator T, B is built
     * first as B→T, then A as A→(B→T), and A is returned. A node holding only the name returns
     * nextAction unchanged.
     */
    @JvmStatic
    fun parseActions(actions: JsonArray, nextAction: OnBoardingAction): OnBoardingAction {
        var nextAction: OnBoardingAction = nextAction
        //Iterate backwards order so that the first OnBoardingAction can refer to all the others

        for (i in actions.size() - 1 downTo 1) {
            val nextActionElement = actions.get(i)

            // Non-array elements leave the chain unchanged.
            if (nextActionElement.isJsonArray) {
                nextAction = parseAction(nextActionElement.asJsonArray, nextAction)
            }
        }

        return nextAction
    }

    /**
     * Same as parseScript, with a fresh OnBoardingTerminator ending the chain.
     */
    @JvmStatic
    fun parseRootScript(json: JSONObject?): OnBoardingAction? {
        return parseScript(json)
    }

    /**
     * After URL decoding, '/' separates contacts and '&' separates key=value fields. A contact is
     * emitted only once a phone or profile id has been seen. Fields from a segment lacking both
     * carry into the next segment, because the variables are cleared only after a contact is
     * added. For example, "profile=7&sms=555/email=x" yields one contact, and the trailing email
     * is dropped. Duplicates collapse under ChatParticipant's equals and hashCode.
     */
    @JvmStatic
    fun parseContacts(contactsParam: String): Set<ChatParticipant> {
        val result = HashSet<ChatParticipant>()
        // Empty input returns an empty set without decoding.
        if (!TextUtils.isEmpty(contactsParam)) {
            try {
                val decoded = java.net.URLDecoder.decode(contactsParam, "utf-8")

                // contacts are separated by '/', their fields by '&'
                val contactList = decoded.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var phone = ""
                var email = ""
                var id = ""
                var agentMlsId = ""
                var mlsId = ""
                for (nextEntry in contactList) {
                    val parts = nextEntry.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (nextPart in parts) {
                        if (TextUtils.isEmpty(nextPart)) {
                            continue
                        }

                        // Keys are matched with contains, not as prefixes. "agent_mls_id" must be
                        // tested before "mls_id", because the latter is a substring of the former.
                        // replace then strips the key and '=' from the value.
                        if (nextPart.contains("profile")) {
                            id = nextPart.replace("profile=", "")
                        } else if (nextPart.contains("sms")) {
                            phone = nextPart.replace("sms=", "")
                        } else if (nextPart.contains("email")) {
                            email = nextPart.replace("email=", "")
                        } else if (nextPart.contains("agent_mls_id")) {
                            agentMlsId = nextPart.replace("agent_mls_id=", "")
                        } else if (nextPart.contains("mls_id")) {
                            mlsId = nextPart.replace("mls_id=", "")
                        }
                    }

                    if (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(id)) {
                        val nextContact = ChatParticipant(id, "", "", email, phone, "")
                        // Lookup runs before company and nickname are assigned, so those two
                        // always come from the parsed fields.
                        ContactLookup.enrichParticipant(BaseApplication.app, nextContact)

                        // agent_mls_id is stored in company and mls_id in nickname.
                        nextContact.company = agentMlsId
                        nextContact.nickname = mlsId

                        result.add(nextContact)

                        // clear values so the next contact does not reuse them
                        id = ""
                        phone = ""
                        email = ""
                        agentMlsId = ""
                        mlsId = ""
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                // decode fails before any contact is parsed, so the set is returned empty.
                e.printStackTrace()
            }

        }

        return result
    }


    /**
     * Empty ids are ignored, so a stored id is never overwritten with a blank one. apply writes
     * asynchronously.
     */
    private fun saveSessionId(sessionId: String) {
        Timber.d("Saving PhpSessionId")
        if (!TextUtils.isEmpty(sessionId)) {
            val prefs = BaseApplication.sharedPrefs
            val editor = prefs.edit()
            // put the latest session id in shared preferences
            editor.putString("phpSessionId", sessionId)
            editor.apply()
        }
    }

    @JvmStatic
    fun saveSessionFromValue(valueObject: JSONObject) {
        val sessionId = valueObject.optString("php-session-id")
        saveSessionId(sessionId)
    }
}
