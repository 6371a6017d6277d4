/*
 * Stand-in for Branch's shared object (the service can't be had here; no network): its share link
 * is built locally from its identifier and title and the link properties' channel and feature.
 */
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    /** Index mode. */
    public enum CONTENT_INDEX_MODE {
        PUBLIC, PRIVATE
    }

    private String identifier;
    private String title;

    /** Sets the identifier. */
    public BranchUniversalObject setCanonicalIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    /** Sets the title. */
    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Sets the description, which the local link does not carry. */
    public BranchUniversalObject setContentDescription(String description) {
        return this;
    }

    /** Sets the image address, which the local link does not carry. */
    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        return this;
    }

    /** Sets the index mode, which matters only to the service. */
    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    /** Builds the share link and hands it to the callback. */
    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener callback) {
        // Builds the link locally and calls back at once, unlike Branch, which requests a short
        // URL from its servers; description, image and index mode are dropped.
        Uri link = new Uri.Builder().scheme("link").authority("share").appendEncodedPath(identifier)
                .appendQueryParameter("title", title)
                .appendQueryParameter("channel", properties.getChannel())
                .appendQueryParameter("feature", properties.getFeature())
                .build();
        callback.onLinkCreate(link.toString(), null);
    }
}
