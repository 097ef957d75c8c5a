package com.norretia.chrisbrown.popular;

import android.widget.Toast;

final class Audioplayer_1593614248_49381ea532$19 implements Runnable {
	final Audioplayer_1593614248_49381ea532 outer;

	Audioplayer_1593614248_49381ea532$19(Audioplayer_1593614248_49381ea532 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
 				
}
