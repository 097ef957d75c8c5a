package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback when metadata is not used: shows only the item's title and description, with
        // the other fields cleared.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Unlike the metadata listener, access$5500 runs here before the fields are filled.
        this.this$0.showDialog(2);
    }
}
