/*
 * Plays a looping video from a URI into an OpenGL texture through a SurfaceTexture and tracks the
 * playback position in milliseconds. The constructor creates the player, prepare binds it to a
 * texture id and listeners before start, updateTexture runs on the GL thread to latch the newest
 * frame and refresh the position, and release frees both objects.
 */
package net.torlelix.movie;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.opengles.GL10;


public class MovieTexture {
	private SurfaceTexture surfaceTexture;
	private MediaPlayer mediaPlayer;
	private int textureId;
	
	private final String logTag = "Movie2Texture";
	
	private int currentPosition;
	
	/**
	 * Shared by updateTexture and release, so the texture and player cannot be freed while a frame
	 * is being latched.
	 */
	private Object lock = new Object();
	
	
	public MovieTexture(Context context, String Uri) {
		mediaPlayer = MediaPlayer.create(context, android.net.Uri.parse(Uri));		
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(true);
		}
		
		currentPosition = 0;
	}
	
	public void release() {
		Log.i(logTag, "[c] Finalize()");
		currentPosition = 0;
		
		synchronized (lock) {
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
			
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(false);
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	public boolean prepare(int newTextureId, 
							OnFrameAvailableListener frameListener,
							OnInfoListener episodeInfoListener, 
							OnCompletionListener completionListener)	{
		// The constructor leaves the player null when creation fails, so this reports false.
		if(mediaPlayer == null) {
			Log.e(logTag, "[c] Prepare - mMp null return");
			return false;			
		}

		textureId = newTextureId;
		surfaceTexture = new SurfaceTexture(textureId);
		
		if(frameListener != null) {
			surfaceTexture.setOnFrameAvailableListener(frameListener);
		}

		Surface surface = new Surface(surfaceTexture);
		mediaPlayer.setSurface(surface);
		surface.release();
		
		if(episodeInfoListener != null) {
			mediaPlayer.setOnInfoListener(episodeInfoListener);
		}
		
		if(completionListener != null) {
			mediaPlayer.setOnCompletionListener(completionListener);
		}
		currentPosition = 0;
		
		return true;
	}

	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
	
	/**
	 * Upper bound in milliseconds; frame timestamps of 20000 or more fall back to the player
	 * position.
	 */
	private final int maxTimestamp = 20000;
	
	public void updateTexture(GL10 gl) {
		synchronized (lock) {
			if (surfaceTexture != null && mediaPlayer != null) {
				surfaceTexture.updateTexImage();
				
				// Converts nanoseconds to milliseconds, for example 1,500,000,000 becomes 1500.
				int timestamp = (int)(surfaceTexture.getTimestamp() / 1000000);

				// Frame timestamp in ms when plausible, otherwise fall back to the player position
				currentPosition = (timestamp > 0 && timestamp < maxTimestamp) ? timestamp : mediaPlayer.getCurrentPosition();
			}
		}
	}
	
	/**
	 * Only updateTexture changes this value, so it stays 0 until the first frame is latched.
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

}
