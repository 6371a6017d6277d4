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

public class d {
    private static d instance;

    private int credits = 0;

    /** Told when a session opens, with the link's parameters or an error. */
    public interface f {
        void a(JSONObject referringParams, io.branch.referral.f error);
    }

    /** Told when the session's credit value has been loaded. */
    public interface g {
        void a(boolean changed, io.branch.referral.f error);
    }

    /** Told when a share link has been built. */
    public interface b_2 {
        void a(String url, io.branch.referral.f error);
    }

    /** The session, for the app's context. */
    public static d a(Context context) {
        return b();
    }

    /** The session. */
    public static synchronized d b() {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** Opens the session for the link that started the activity (null when none). */
    public void a(f callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                if (!data.isHierarchical()) {
                    callback.a(null, new io.branch.referral.f("Could not read the link data: " + data));
                    return;
                }
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            callback.a(null, new io.branch.referral.f(e.getMessage()));
            return;
        }
        callback.a(params, null);
    }

    /** Loads the session's credit value. */
    public void a(g callback) {
        callback.a(false, null);
    }

    /** The session's credit value. */
    public int f() {
        return credits;
    }
}
