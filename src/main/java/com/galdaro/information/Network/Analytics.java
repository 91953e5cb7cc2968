/*
 * Sends Firebase Analytics events. Each track helper calls track, which gets the FirebaseAnalytics
 * instance for the context and returns a ParamBuilder. Optional put calls add parameters to that
 * builder's Bundle, and commit logs the event name together with the Bundle. Nothing is logged
 * until commit runs, so a chain that ends without commit records nothing. Each event helper here
 * builds exactly one event and commits it at once.
 */
package com.galdaro.information.Network;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    /**
     * The value of each event-name constant equals its own name. Changing a value changes the
     * event name that gets logged.
     */
    public static final String MM_YOUR_RIGHTS_CLICKED = "MM_YOUR_RIGHTS_CLICKED";
    public static final String MM_TOWNHALL_CLICKED = "MM_TOWNHALL_CLICKED";
    public static final String MM_VAULT_OPENED = "MM_VAULT_OPENED";
    public static final String MM_SIMULATORS_CLICKED = "MM_SIMULATORS_CLICKED";

    public static final String CERTIFICATE_GENERATED = "CERTIFICATE_GENERATED";
    public static final String CERTIFICATE_GENERATE_CLICKED = "CERTIFICATE_GENERATE_CLICKED";
    public static final String CERTIFICATE_BANNER_CLICKED = "CERTIFICATE_BANNER_CLICKED";

    public static final String TOWNHALL_MARKER_SELECTED = "TOWNHALL_MARKER_SELECTED";
    public static final String TOWNHALL_PHONE_CALL = "TOWNHALL_PHONE_CALL";
    public static final String TOWNHALL_NAVIGATE = "TOWNHALL_NAVIGATE";

    public static final String SIMULATORS_SIMULATORS_CLICKED = "SIMULATORS_SIMULATORS_CLICKED";
    public static final String SIMULATORS_TOWNALLS_CLICKED = "SIMULATORS_TOWNALLS_CLICKED";
    public static final String SIMULATORS_SIMULATOR_OPENED = "SIMULATORS_SIMULATOR_OPENED";

    public static final String VAULT_PICTURE_ADDED = "VAULT_PICTURE_ADDED";
    public static final String VAULT_PICTURE_REMOVED = "VAULT_PICTURE_REMOVED";

    public static final String YOUR_RIGHTS_PAGE_VISITED = "YOUR_RIGHTS_PAGE_VISITED";

    /**
     * Called once per event. FirebaseAnalytics.getInstance returns a shared instance, so repeated
     * lookups do not create new trackers.
     */
    public static ParamBuilder track(Context ctx, String eventName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        return new ParamBuilder(firebaseAnalytics, eventName);
    }

    public static void trackCertificateBannerClicked(Context ctx) {
        track(ctx, CERTIFICATE_BANNER_CLICKED).commit();
    }

    public static void trackCertificateGenerateClicked(Context ctx) {
        track(ctx, CERTIFICATE_GENERATE_CLICKED).commit();
    }

    public static void trackCertificateGenerated(Context ctx) {
        track(ctx, CERTIFICATE_GENERATED).commit();
    }

    public static void trackRightsClicked(Context ctx) {
        track(ctx, MM_YOUR_RIGHTS_CLICKED).commit();
    }

    /**
     * Both parameters are logged as strings under page_name and page_id. A null argument is placed
     * in the Bundle as given.
     */
    public static void trackRightsPageVisited(Context ctx, String pageName, String pageId) {
        track(ctx, YOUR_RIGHTS_PAGE_VISITED)
                .put("page_name", pageName)
                .put("page_id", pageId)
                .commit();
    }

    public static void trackTownHallClicked(Context ctx) {
        track(ctx, MM_TOWNHALL_CLICKED).commit();
    }

    /**
     * The key townhall_id is shared by the marker, phone-call and navigate events, and is always
     * logged as a string.
     */
    public static void trackTownHallMarkerSelected(Context ctx, String townHallId) {
        track(ctx, TOWNHALL_MARKER_SELECTED)
                .put("townhall_id", townHallId)
                .commit();
    }

    public static void trackTownHallPhoneCall(Context ctx, String townHallId) {
        track(ctx, TOWNHALL_PHONE_CALL)
                .put("townhall_id", townHallId)
                .commit();
    }

    public static void trackTownHallNavigate(Context ctx, String townHallId) {
        track(ctx, TOWNHALL_NAVIGATE)
                .put("townhall_id", townHallId)
                .commit();
    }

    /**
     * The key picture_number is shared by the three vault events, and is always logged as an int.
     */
    public static void trackVaultOpened(Context ctx, int numberOfPictures) {
        track(ctx, MM_VAULT_OPENED)
                .put("picture_number", numberOfPictures)
                .commit();
    }

    public static void trackVaultPictureAdded(Context ctx, int numberOfPictures) {
        track(ctx, VAULT_PICTURE_ADDED)
                .put("picture_number", numberOfPictures)
                .commit();
    }

    public static void trackVaultPictureRemoved(Context ctx, int numberOfPictures) {
        track(ctx, VAULT_PICTURE_REMOVED)
                .put("picture_number", numberOfPictures)
                .commit();
    }

    public static void trackSimulatorClicked(Context ctx) {
        track(ctx, MM_SIMULATORS_CLICKED).commit();
    }

    public static void trackSimulatorClickedOnSimulatorScreen(Context ctx) {
        track(ctx, SIMULATORS_SIMULATORS_CLICKED).commit();
    }

    public static void trackSimulatorTownHallsClicked(Context ctx) {
        track(ctx, SIMULATORS_TOWNALLS_CLICKED).commit();
    }

    /**
     * simulator_id is logged as an int, whereas townhall_id is logged as a string.
     */
    public static void trackSimulatorOpened(Context ctx, int simulatorId) {
        track(ctx, SIMULATORS_SIMULATOR_OPENED)
                .put("simulator_id", simulatorId)
                .commit();
    }

    /**
     * Collects the parameters for one event. A builder keeps a single Bundle for its whole life,
     * so calling commit twice logs the same event twice with that Bundle's contents at each call.
     */
    public static class ParamBuilder {
        private final FirebaseAnalytics mTracker;
        private final String mEventName;
        private Bundle mBundle;

        public ParamBuilder(FirebaseAnalytics tracker, String eventName) {
            mTracker = tracker;
            mEventName = eventName;
            mBundle = new Bundle();
        }

        /**
         * Passes the builder's own Bundle to logEvent.
         */
        public void commit() {
            mTracker.logEvent(mEventName, mBundle);
        }

        /**
         * The int and String overloads are chosen by the value's type and call putInt or
         * putString. Putting an existing key again replaces both its value and its type. Both
         * overloads return this so calls can be chained.
         */
        public ParamBuilder put(String key, int value) {
            mBundle.putInt(key, value);

            return this;
        }

        public ParamBuilder put(String key, String value) {
            mBundle.putString(key, value);

            return this;
        }
    }
}
