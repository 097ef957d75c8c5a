package com.norretia.chrisbrown.popular;

final class Audioplayer_1593614248_49381ea532$16 implements Downloader.DownloadListener {
	final Audioplayer_1593614248_49381ea532 outer;
	final AudioItem item;

	Audioplayer_1593614248_49381ea532$16(Audioplayer_1593614248_49381ea532 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
				
	@Override
	public void onResult(final DownloadResult result) {
		Audioplayer_1593614248_49381ea532.access$3300(outer, item, result);
	}				

	@Override
	public void onResponse(final String html, final int retVal) {
		// Only responses with return values -3 or -1 keep their HTML; any other value leaves
		// lastBadHtml unchanged.
		if (retVal == -3 || retVal == -1) {
			outer.lastBadHtml = html;
		}
	}				
}
