package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.StringIds;
import com.mopub.mobileads.MoPubConversionTracker;
import com.nativex.monetization.MonetizationManager;

public class TrackingUtil
    {
    /**
     * This enum tells the TrackingUtil if the calling code is called from application that started the first time during in current session or no.
     * For creation and reporting app open events (for MoPub and NativeX) only the APP_START meaning must pass into method.
     */
    public enum AppState
        {
        APP_START, ACTIVITY_START
        }

    /**
     * The Enum Service specifies the service names.
     */
    public enum Service
        {
        FACEBOOK, NATIVE_X
        }

    /**
     * Only APP_START creates the NativeX session and reports the open; ACTIVITY_START does
     * nothing. state must not be null.
     */
    public static void handleAppState(Context context, AppState state)
        {
        if (state.equals(AppState.APP_START))
            {
            createNativeXSession(context);
            // The app-open report is not gated by isServiceEnabled.
            reportAppOpen(context);
            }
        }

    /**
     * the method returns true if the service is enabled within your code
     * @param context
     *            current context
     * @param forService
     *            service name
     * @return the boolean value of service state
     */
    public static boolean isServiceEnabled(Context context, Service forService)
        {
        int stringId;
        // The default branch keeps stringId definitely assigned; an unmapped service counts as
        // disabled.
        switch (forService)
            {
            case FACEBOOK:
                stringId = StringIds.facebookAppId;
                break;
            case NATIVE_X:
                stringId = StringIds.nativeXAppId;
                break;
            default:
                return false;
            }
        // A service counts as enabled when its app id string resource is non-empty, so an empty
        // resource turns it off.
        return !TextUtils.isEmpty(context.getString(stringId));
        }

    /**
     * Creates NativeX SDK session with ID.
     * <p>
     * Create session method should be called in the first activity (from one per section, which started the first time).
     * @param context
     */
    private static void createNativeXSession(Context context)
        {
        if (TrackingUtil.isServiceEnabled(context, Service.NATIVE_X))
            {
            MonetizationManager.createSession(context, context.getString(StringIds.nativeXAppId), null);
            }
        }

    /**
     * Reports bringing the app to the foreground.
     * <p>
     * Reporting should be called from the first activity of the section only.
     * @param context
     */
    private static void reportAppOpen(Context context)
        {
        (new MoPubConversionTracker(context)).reportAppOpen();
        }
    }
