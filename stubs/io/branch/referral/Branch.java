/*
 * Stand-in for the Branch link session (the service can't be had here; no network): a session
 * answers with the parameters of the link that opened the app, holds the session's credit value
 * (0 without the service) and builds share links from the object's and the properties' fields.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    private int credits = 0;

    /** Told when a session opens, with the link's parameters or an error. */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /** Told when the session's credit value has been loaded. */
    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    /** Told when a share link has been built. */
    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    /** The session, for the app's context. */
    public static Branch getInstance(Context context) {
        return getInstance();
    }

    /** The session. */
    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Opens the session for the link that started the activity (null when none). */
    public void initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            // Answers at once from the opening URI's query parameters, unlike Branch, which
            // fetches the link's data from its servers.
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                if (!data.isHierarchical()) {
                    callback.onInitFinished(null, new BranchError("Could not read the link data: " + data));
                    return;
                }
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return;
        }
        callback.onInitFinished(params, null);
    }

    /** Loads the session's credit value. */
    public void loadRewards(BranchReferralStateChangedListener callback) {
        // Reports no change and leaves credits at 0, unlike Branch, which loads the credit balance
        // from its servers.
        callback.onStateChanged(false, null);
    }

    /** The session's credit value. */
    public int getCredits() {
        return credits;
    }
}
