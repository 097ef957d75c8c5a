package com.norretia.chrisbrown.popular;

final class Audioplayer_1593614248_49381ea532$18 implements Runnable {
	final Audioplayer_1593614248_49381ea532 outer;
	final AudioItem item;

	Audioplayer_1593614248_49381ea532$18(Audioplayer_1593614248_49381ea532 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audioplayer_1593614248_49381ea532.access$5300(outer);
		Audioplayer_1593614248_49381ea532.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1593614248_49381ea532.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
 				
}
