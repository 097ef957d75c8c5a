package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioItem item;
    final AudioplayerActivity player;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
    {
    	this.player = activity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback used when metadata is not available: closes dialog 3 and shows dialog 2 with
        // only the item's title and description.
        this.player.removeDialog(3);
        player.resetTrackInfo();
        // Runs before the fields are filled, unlike the metadata path, which prepares the dialog
        // after populateTrackInfo.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.populateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
