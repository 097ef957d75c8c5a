package com.norretia.chrisbrown.popular;

final class Audioplayer_1593614248_49381ea532$17 implements MetadataListener {
	final Audioplayer_1593614248_49381ea532 outer;
	final AudioItem item;

	Audioplayer_1593614248_49381ea532$17(Audioplayer_1593614248_49381ea532 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
 				
	@Override
	public void onMetadata(TrackMetadata track) {
		// Removes dialog 3 before filling the track info fields for dialog 2; with no metadata the
		// artist, album and year fields are blank.
		outer.removeDialog(3);
		Audioplayer_1593614248_49381ea532.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1593614248_49381ea532.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1593614248_49381ea532.access$5500(outer);
		// Shown only after every field and showingTrackInfo are set, so the dialog reads complete
		// values.
		outer.showDialog(2);
	}
 				
}
