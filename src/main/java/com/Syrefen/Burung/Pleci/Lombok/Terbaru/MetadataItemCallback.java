/*
 * Adapts MetadataTask's callback to one Audio322871 screen and one track: metadata goes to
 * showTrackInfo together with that track, and a failed status page leaves its url in the screen's
 * lastBadHtml.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * Callback bound to one item, so metadata is always passed on together with the item it was
 * requested for.
 */
final class MetadataItemCallback implements MetadataTask.ItemCallback {
    final AudioItem item;
    final Audio322871 activity;

    MetadataItemCallback(final Audio322871 activity, final AudioItem item) {
	super();
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
	activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
	// Only these two codes keep their url
	switch (code) {
	default:
	    return;
	case MetadataTask.ERROR_BAD_PAGE: /* fall through */
	case MetadataTask.ERROR_UNREADABLE:
	    // Overwrites any earlier url.
	    activity.lastBadHtml = url;
	}
    }
}
