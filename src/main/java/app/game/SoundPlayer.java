/*
 * Plays one of six preloaded sound tracks through the MIDP media API. loadTrack reads a file's
 * bytes and records a MIME type for each slot, and play wraps those bytes in a stream and starts a
 * Player. The Player and both track tables are static and shared, and the tables exist only after
 * a SoundPlayer has been constructed.
 */
package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements AudioSource, GameConfig
{
  public SoundPlayer()
  {
    SoundPlayer.musicData = new byte[6][];
    SoundPlayer.mimeTypes = new String[6];
  }

  public final void play(final int trackIndex, final int loopCount, final GameCanvas parent)
  {
  	// Check for invalid track index or if same track is already playing
  	if (trackIndex < 0 || trackIndex >= 6 || 
  		(trackIndex == currentTrack && player != null && player.getState() == Player.STARTED))
  	{
  		return;
  	}
  	
  	// Any running track is stopped and currentTrack is updated before the music flag is checked,
  	// so a call made with music off still silences playback.
  	stop();
  	currentTrack = trackIndex;

    if (!Mid.musicOn)
	{
	  return;
	}
	
    ByteArrayInputStream inputStream = null;
    if (musicData[trackIndex] != null)
	{
      try
	  {
        inputStream = new ByteArrayInputStream(musicData[trackIndex]);
      }
      catch (Exception exc)
	  {
        exc.printStackTrace();
      }  

      try
	  {
		player = Manager.createPlayer(inputStream, mimeTypes[trackIndex]);
		player.realize();
		player.setLoopCount(loopCount);
		player.start();
        currentTrack = trackIndex;
      }
      catch (Exception exc2)
	  {
        stop();
        exc2.printStackTrace();
      }
    }
  }	

  public static void stop()
  {
	if (player != null)
	  {
	try
	  	{
	  	  player.stop();   
		  player.close();
		  player = null;
	  	}
	  	catch (Exception exception1)
	  	{
	  	  exception1.printStackTrace();
	  	}
	  }
	  player = null;
  }

  public static void loadTrack(final String sSoundDirectory, final int indx)
  {
	// The extension keeps its dot. "theme.MID" gives ".mid" and the MIME type audio/midi, while
	// "hit.wav" gives audio/wav. For any other extension only the type is stored, so play starts
	// nothing for that slot.
	final String sExt = sSoundDirectory.substring(sSoundDirectory.lastIndexOf('.')).toLowerCase();

	SoundPlayer.mimeTypes[indx] = sExt.equals(".mid") ? "audio/midi" : ("audio/" + sExt.substring(1));

	if (sExt.equals(".wav") || sExt.equals(".amr") || sExt.equals(".mid"))
	{
	  musicData[indx] = ResourceLoader.getInstance().loadBytes(sSoundDirectory);
	}
  }
  
  private static Player player;
  private static byte[][] musicData;
  private static String[] mimeTypes;
    
  public int currentTrack = 0;
}
