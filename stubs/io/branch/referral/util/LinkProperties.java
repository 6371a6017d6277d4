/*
 * Stand-in for Branch's link properties (the service can't be had here): a link's channel and
 * feature.
 */
package io.branch.referral.util;

public class LinkProperties {
    private String channel = "";
    private String feature = "";

    /** Sets the feature. */
    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    /** Sets the channel. */
    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }
}
