package com.torsazo.wear.common.base;

/**
 * Versions of the watch's data-item protocols.
 */
public class WearPath {

    public static class MediaControls {
        /**
         * From this media_info version on, the watch reads metadata and play state as two items
         * (media_metadata, media_play_state); before it, one media_data item.
         */
        public static final long MEDIA_VERSION_SPLIT_DATA = 1;
    }
}
