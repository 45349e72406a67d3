/*
 * Plays one notification sound at a time. ding creates a MediaPlayer either for the bundled notify
 * resource (narrow) or for the system default notification ringtone, and onCompletion releases it.
 * After a narrow ding finishes, the WildState callback is notified.
 */
package ixtavan.online;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import syrelio.sdk.sample.R;

/*
 * Plays a notification sound using Android's media player
 */
class Dinger implements MediaPlayer.OnCompletionListener   {
	private Uri m_alert_uri = null;
	private MediaPlayer m_media_player = null;
	private boolean m_do_narrow_cback = false;
	private final Activity m_main_act;
	private final WildState m_narrow_cback;
	
	public Dinger(final Activity main_act, WildState narrow_cback) {
		m_main_act = main_act;
		m_narrow_cback = narrow_cback;
	}
	
	public String ding(boolean narrow)  // audible bell sound
	{
		m_do_narrow_cback = narrow;
		// While a sound is still playing the player is non-null, so this call starts nothing new
		// but still updates the narrow flag that onCompletion reads.
		if(m_media_player == null) {
			Context ctxt = m_main_act.getApplicationContext();
			if (narrow) 
				 m_media_player = MediaPlayer.create(ctxt, R.raw.notify);
			else {
				// The default URI is looked up once and reused on later calls.
				if(m_alert_uri == null) {
					m_alert_uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
					if(m_alert_uri == null) 
						return ("Audio URI is null");
				}
				m_media_player = MediaPlayer.create(ctxt, m_alert_uri);				
			}
			if(m_media_player == null)
				return ("Audio player is null");
			m_media_player.setOnCompletionListener(this);
			m_media_player.start();		
		}
		// Null means success; otherwise the returned text says why nothing played.
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
        // Releasing and clearing the player lets the next ding create a fresh one.
        if(m_media_player != null) {
        	m_media_player.release();
        	m_media_player = null;
        }
		if(m_do_narrow_cback) m_narrow_cback.onNarrowDingComplete();		
	}
};
