/*
 * Models one HTTP request step of an on-boarding action chain, holding a method, a path, an
 * optional params action list and the next action. Evaluating it first runs the params actions, if
 * there are any, then hands this request and the resulting context to the callback. The outcome
 * returns through onEvent, which continues with next. Instances are rebuilt from a Parcel in the
 * same field order that writeToParcel uses.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;
import com.aldevex.http.BaseHttpService;

public class OnBoardingRequest implements OnBoardingAction, OnBoardingListener {
    private boolean required;
    private String path;
    private BaseHttpService.HttpMethod method;
    private JsonArray params;
    private OnBoardingAction next;

    public OnBoardingRequest() {
        this(false);
    }

    /**
     * Builds a one-step chain: a POST to "/chat/login" when login is true or to "/chat/profile"
     * otherwise. It is always required, has no params and ends in a terminator.
     */
    public OnBoardingRequest(boolean login) {
        required = true;
        method = BaseHttpService.HttpMethod.POST;
        path = login ? "/chat/login" : "/chat/profile";
        params = new JsonArray();
        next = new OnBoardingTerminator();
    }

    /**
     * args is [_, method, path, params?]; for example [_, "get", "/chat/x"] yields GET with empty
     * params. The method text is uppercased before Enum.valueOf, which throws on an unknown name.
     * Params are read only when args has exactly four elements.
     */
    public OnBoardingRequest(JsonArray args, OnBoardingAction next,
                             boolean required) {
        this.required = required;
        this.method = BaseHttpService.HttpMethod.valueOf(args.get(1).getAsString().toUpperCase());
        this.path = args.get(2).getAsString();
        if (args.size() == 4) {
            this.params = args.get(3).getAsJsonArray();
        } else {
            this.params = new JsonArray();
        }
        this.next = next;
    }

    public BaseHttpService.HttpMethod getMethod() {
        return method;
    }

    public OnBoardingAction getNext() {
        return next;
    }

    /**
     * Strips the first "/chat" and saves the result, so "/chat/login" becomes "/login". Later
     * calls, and writeToParcel, then see the stripped path.
     */
    public String getPath() {
        if (path.startsWith("/chat")) {
            path = path.replaceFirst("/chat", "");
        }
        return path;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void evaluate (JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        // Params form an action chain whose continuation reports this request with the context
        // those actions produced. The callback therefore sees the transformed context rather than
        // the original.
        if (this.params.size() != 0) {
            ChatParser.parseAction(this.params, new OnBoardingUnknown() {
                @Override
                public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
                    callback.onActionResult(OnBoardingRequest.this,
                            context, true);
                }
            }).evaluate(context, callback);
        } else {
            callback.onActionResult(this, context, true);
        }
    }

    @Override
    public ActionType getType () {
        return ActionType.REQUEST;
    }

    @Override
    public void onEvent(JsonElement context, ActionCallback callback, boolean required) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // A required outcome whose next step is the terminator ends here without evaluating it.
        if (required && next.getType().equals(ActionType.TERMINATOR)) {
            return;
        }
        next.evaluate(context, callback);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(required ? 1 : 0);
        dest.writeString(path);
        dest.writeString(method.name());
        dest.writeString(params.toString());
        dest.writeParcelable(next, flags);
    }

    OnBoardingRequest(Parcel source) {
        required = source.readInt() == 1;
        path = source.readString();
        method = BaseHttpService.HttpMethod.valueOf(source.readString());
        JsonParser p = new JsonParser();
        params = p.parse(source.readString()).getAsJsonArray();
        next = source.readParcelable(OnBoardingRequest.class.getClassLoader());
    }

    public final static Parcelable.Creator<OnBoardingRequest> CREATOR = new Parcelable.Creator<OnBoardingRequest>() {
        @Override
        public OnBoardingRequest createFromParcel (Parcel source) {
            return new OnBoardingRequest(source);
        }

        @Override
        public OnBoardingRequest[] newArray (int size) {
            return new OnBoardingRequest[size];
        }
    };
}
