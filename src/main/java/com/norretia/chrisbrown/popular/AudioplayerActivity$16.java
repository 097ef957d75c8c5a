package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$16 implements LiveStreamInfoTask.DownloadListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onSuccess(DownloadResult result) {
        AudioplayerActivity.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other failures are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            // Keeps the page content of the failed lookup for later use by the activity.
            this.this$0.lastBadHtml = html;
        }
    }
}
