package com.norretia.chrisbrown.popular;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{
	final AudioplayerActivity player;
	
	AudioplayerActivity$19(AudioplayerActivity activity)
	{
		this.player = activity;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a toast in place of the track info dialog.
		this.player.removeDialog(3); 
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
