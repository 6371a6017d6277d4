/*
 * Stand-in for Branch's shared object (the service can't be had here; no network): its share link
 * is built locally from its identifier and title and the link properties' channel and feature.
 */
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.d;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    /** Index mode. */
    public enum a_2 {
        PUBLIC, PRIVATE
    }

    private String identifier;
    private String title;
    private String description;
    private String imageUrl;
    private a_2 indexMode = a_2.PUBLIC;

    /** Sets the identifier. */
    public BranchUniversalObject a(String identifier) {
        this.identifier = identifier;
        return this;
    }

    /** Sets the title. */
    public BranchUniversalObject b(String title) {
        this.title = title;
        return this;
    }

    /** Sets the description. */
    public BranchUniversalObject c(String description) {
        this.description = description;
        return this;
    }

    /** Sets the image address. */
    public BranchUniversalObject d(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /** Sets the index mode. */
    public BranchUniversalObject a(a_2 indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    /** Builds the share link and hands it to the callback. */
    public void a(Context context, LinkProperties properties, d.b_2 callback) {
        Uri link = new Uri.Builder().scheme("link").authority("share").appendEncodedPath(identifier)
                .appendQueryParameter("title", title)
                .appendQueryParameter("channel", properties.getChannel())
                .appendQueryParameter("feature", properties.getFeature())
                .build();
        callback.a(link.toString(), null);
    }
}
