package com.norretia.chrisbrown.popular;

final class AudioplayerActivity$17
    implements MetadataListener
{
	final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
    {
    	this.player = activity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is closed before dialog 2 (track info) is shown.
        this.player.removeDialog(3);
        player.resetTrackInfo();
        player.trackInfoTitle = item.title;
        // Without metadata the artist, album and year fields are blanked, so nothing from a
        // previous track stays on screen.
        if(trackmetadata != null)
        {
            player.trackInfoArtist = trackmetadata.artist;
            player.trackInfoAlbum = trackmetadata.album;
            player.trackInfoYear = trackmetadata.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the metadata holds.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.populateTrackInfo();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }

}
