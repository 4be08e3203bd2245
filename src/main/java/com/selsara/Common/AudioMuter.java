/*
 * Mutes or unmutes the music audio stream; each call looks up the system AudioManager from the
 * given context and sets that stream's mute flag.
 */
package com.selsara.Common;

import android.content.Context;
import android.media.AudioManager;

public class AudioMuter
{
	public static void muteStream(Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE );
		audioManager.setStreamMute( AudioManager.STREAM_MUSIC, true );
	}
	
	public static void unmuteStream(Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE );
		audioManager.setStreamMute( AudioManager.STREAM_MUSIC, false );
	}
	
	
	

}
