/*
 * A full-screen activity plays one video, or a numbered series of clips, from the app's assets
 * onto a SurfaceView, then reports to a Unity GameObject when it closes. onCreate reads the intent
 * extras, looks up layout and view IDs by name through SystemUtilsOperation.getResId, and picks
 * the first clip with nextVideo; playback starts once the surface exists. Each completion moves to
 * the next clip until the count runs out, then the activity finishes. onPause saves the position,
 * and onDestroy releases the player and sends onPlayVideoActivityDestroyed with the video name.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class MyVideoActivity extends Activity
{

	private VideoView _videoView = null;
	private SurfaceView _surfaceView = null;
	private MediaPlayer _mediaPlayer = null;
	private String _videoName = "";
	private String _currentPlayingVideoName = "";
	/**
	 * Number of clips; above 1, clip names are derived from _videoName as base_index.ext.
	 */
	private int _videoClipCount = 1;
	/**
	 * 1-based index of the clip nextVideo picks next, so while a clip plays it is already one past
	 * it.
	 */
	private int _currentVideoIndx = 1;
	private int _videoWidth=1136;
	private int _videoHeight=640;
	private int _screenWidth=1136;
	private int _screenHeight=640;
	private int _modeScale=1;
	
	/**
	 * Milliseconds to resume from; nonzero only between onPause and the next onPrepared.
	 */
	int _lastPosition = 0;
	/**
	 * Unity GameObject that receives the destroy message.
	 */
	String _gameOjectCallback="Singleton";

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent infoPager = getIntent();
		
		_videoName = infoPager.getStringExtra( "video" );
		_videoClipCount = infoPager.getIntExtra("videoClipCount", 1);
		_videoWidth = infoPager.getIntExtra("videoWidth", 1136);
		_videoHeight = infoPager.getIntExtra("videoHeight", 640);
		_screenWidth = infoPager.getIntExtra("screenWidth", 1136);
		_screenHeight = infoPager.getIntExtra("screenHeight", 640);
		_modeScale = infoPager.getIntExtra("mode", 1);
		// Without a goName the default receiver stays.
		if ( !TextUtils.isEmpty( infoPager.getStringExtra("goName") ) )
			_gameOjectCallback = infoPager.getStringExtra("goName");
		
		if (TextUtils.isEmpty(_videoName))
		{
			Toast.makeText( getApplicationContext(), "Error 101: 视频参数错误", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		
		// A zero ID is treated as a missing resource and ends the activity with an error toast.
		int nID_RS_Layout = SystemUtilsOperation.getResId( "wd_playvideo", "layout" );
		if ( 0 == nID_RS_Layout )
		{
			Toast.makeText( getApplicationContext(), "Error 102: 加载播放窗口错误", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		setContentView( nID_RS_Layout );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		// 初始化Video Player
		
		int nID_RS_subSurfaceID = SystemUtilsOperation.getResId( "wd_surfaceViewForVideo", "id" );
		_mediaPlayer = new MediaPlayer();
		_surfaceView = (SurfaceView) findViewById( nID_RS_subSurfaceID );

		if( null == _surfaceView )
		{
			Toast.makeText( getApplicationContext(), "Error 103: 加载播放组件错误", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		
		_surfaceView.getHolder().setKeepScreenOn( true );
		_surfaceView.getHolder().addCallback( new SurfaceListener() );
		_surfaceView.getHolder().setFixedSize( 1136, 640 );
		
		// Only picks the first clip's name; play runs later from surfaceCreated.
		if( !nextVideo() )
		{
			Toast.makeText( getApplicationContext(), "Error 104: 没找到视频文件", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		// The skip button finishes at once, and onDestroy still notifies Unity.
		int nID_RS_videoJump = SystemUtilsOperation.getResId( "wd_videoJump", "id" );
		Button mBtn_videoJump = (Button)findViewById( nID_RS_videoJump );
		mBtn_videoJump.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick( View v )
			{
				finish();		
			}} 
		);
	}

	/**
	 * 视频开播
	 * @throws IOException
	 */
	private void play() throws IOException
	{
		// The same player serves every clip: it is detached and reset, given the new asset, then
		// attached to the surface again.
		_mediaPlayer.setDisplay( null );
		_mediaPlayer.reset();
		_mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
		AssetManager am = getResources().getAssets();
		// openFd throws IOException for a missing or compressed asset, and every caller turns that
		// into finish().
		AssetFileDescriptor afd = am.openFd(_currentPlayingVideoName);

		_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
		// The player no longer needs the descriptor once setDataSource has returned, so it is
		// closed here.
		afd.close();
		_mediaPlayer.setDisplay( _surfaceView.getHolder() );

		_mediaPlayer.prepareAsync();
		
		_mediaPlayer.setOnPreparedListener( new OnPreparedListener()
		{
			@Override
			public void onPrepared( MediaPlayer mp )
			{
				// A player can seek only once prepared, so a resumed clip goes back to its position here.
				if ( _lastPosition > 0 )
					_mediaPlayer.seekTo( _lastPosition );
				_lastPosition = 0;
				_mediaPlayer.start();
				
			}
		} );
		
		// The next clip plays through this same player; after the last clip the activity finishes.
		_mediaPlayer.setOnCompletionListener( new OnCompletionListener()
		{
			public void onCompletion( MediaPlayer mp )
			{
				//试着找下一个剪辑视频
				if( ! nextVideo() )
				{
					finish();
					return;
				}
				try
				{
					play();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					finish();
				}
			}
		} );
	}
	
	/**
	 * 切换到下一个剪辑片段，片段从1算起
	 * 
	 * @return 没有更多片段时返回false
	 */
	private boolean nextVideo()
	{
		boolean bRtn=false;
		if( _currentVideoIndx <= _videoClipCount )
		{
			
			if( _videoClipCount == 1 )
				_currentPlayingVideoName = _videoName;
			else
			{
				// Example: "intro.mp4" with a count of 3 gives "intro_1.mp4", "intro_2.mp4",
				// "intro_3.mp4", then false. Only the text before the first dot and the part after
				// it are kept, so names are expected to hold one dot.
				String arrName[] = _videoName.split( "\\." );
				_currentPlayingVideoName = arrName[0]+"_"+_currentVideoIndx+"."+ arrName[1];
			}
			_currentVideoIndx++;
			bRtn = true;
		}
		return bRtn;
		
	}
	
	/**
	 * The position is saved only while playing. surfaceCreated reloads the current clip, and
	 * onPrepared seeks back to it.
	 */
	@Override
	protected void onPause()
	{
		if ( _mediaPlayer.isPlaying() )
		{
			_lastPosition = _mediaPlayer.getCurrentPosition();
			// A stopped player must be reset before reuse, which play does when the surface comes
			// back.
			_mediaPlayer.stop();
		}
		super.onPause();
	}

	private class SurfaceListener implements SurfaceHolder.Callback
	{

		public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
		{
		}

		/**
		 * Both branches call play; the saved _lastPosition decides in onPrepared whether it seeks.
		 */
		public void surfaceCreated( SurfaceHolder holder )
		{
			if ( _lastPosition > 0 )
			{
				try
				{
					play();// 接着往下播放，onPrepared 回到暂停时的位置
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					finish();
				}
			}
			else
			{
				// 从头开始播放
				try
				{
					play();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					finish();
				}
			}
		}

		public void surfaceDestroyed( SurfaceHolder holder )
		{
		}

	}

	@Override
	protected void onDestroy()
	{
		if ( _mediaPlayer != null )
		{
			if ( _mediaPlayer.isPlaying() ) _mediaPlayer.stop();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		
		// onCreate keeps the default receiver when goName is empty, so this does not throw.
		if ( TextUtils.isEmpty( _gameOjectCallback ) ) throw new NullPointerException( "gameObject is null, please set gameObject first" );
		
		// Sends the name from the intent, not the clip name, after the player has been released.
		UnityPlayer.UnitySendMessage( _gameOjectCallback, "onPlayVideoActivityDestroyed", _videoName );
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Returns false without calling super, so the Activity's default key handling does not
		// run.
		return false;
	}

}
