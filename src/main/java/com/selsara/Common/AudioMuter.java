package com.selsara.Common;

import android.content.Context;
import android.media.AudioManager;

public class AudioMuter
{
	public static void muteStream(Context context)
	{
		AudioManager mAmanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE );
		// The platform counts setStreamMute calls per process, so each mute needs a matching
		// unmute.
		mAmanager.setStreamMute( AudioManager.STREAM_MUSIC, true );
	}
	
	public static void unmuteStream(Context context)
	{
		AudioManager mAmanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE );
		mAmanager.setStreamMute( AudioManager.STREAM_MUSIC, false );
	}
	
	
	

}
