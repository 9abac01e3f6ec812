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
    public final void onError(final String s, final int i) {
	// Only these two codes keep their message
	switch (i) {
	default:
	    return;
	case -3: /* fall through */
	case -1:
	    // Overwrites any earlier message.
	    activity.lastBadHtml = s;
	}
    }
}
