package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$16
    implements PlaylistDownloader.DownloadListener
{
	final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
    {
    	this.player = activity;
        this.item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        player.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; all other errors are ignored.
        if(errorCode == -3 || errorCode == -1)
            player.lastBadHtml = html;
    }

}
