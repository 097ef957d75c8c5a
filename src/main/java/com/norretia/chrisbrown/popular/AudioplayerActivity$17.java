package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$17 implements MetadataListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is closed before dialog 2 shows the track info.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        // The title and description always come from the item; the metadata only supplies artist,
        // album and year.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            // Without metadata the fields are set to empty strings rather than left over from a
            // previous track.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this.this$0);
        // The flag is set before the dialog opens so its setup sees the track-info state.
        this.this$0.showDialog(2);
    }
}
