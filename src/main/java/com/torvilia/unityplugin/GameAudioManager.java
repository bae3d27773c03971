/*
 * Records voice clips with MediaRecorder into one storage directory and plays them back through a
 * rotating pool of MediaPlayer instances, tracking clip names in _listAudios. init sets that
 * directory and must come before recording, playing or deleting, since every path is the directory
 * plus a clip name. startRecord checks the microphone permission by briefly starting an
 * AudioRecord, asks for it through the Unity activity when it is missing, and records AMR-WB;
 * stopRecord ends and releases the recorder. playAudio plays a name only if it was recorded here
 * or registered through addAudioName and its file still exists.
 */
package com.torvilia.unityplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GameAudioManager
{
	private String			_strAudioStorageDirectory	= "";
	private MediaRecorder	_mediaRd					= null;
	/**
	 * Names this manager knows; playAudio ignores any name not listed, and addAudioName keeps each
	 * name once.
	 */
	ArrayList<String>		_listAudios					= new ArrayList<String>();
	/**
	 * Pool of at most 15 players, reused in turn by GetOneMediaPlayer.
	 */
	ArrayList<MediaPlayer>	_listMediaPlayer			= new ArrayList<MediaPlayer>();
	/**
	 * Next pool slot, kept in 0..15 by the reset in GetOneMediaPlayer.
	 */
	private int				countMediaPlayer			= 0;

	/**
	 * Output file of the current or last recording.
	 */
	File					_tempAudioFile				= null;
	/**
	 * Never reset in this class, so once the prompt has been shown it stays set for the life of
	 * the instance.
	 */
	private boolean			_bPermissionAsked			= false;

	public void init( String strStorageDir )
	{
		_strAudioStorageDirectory = strStorageDir;
		File fileDir = new File( _strAudioStorageDirectory );
		if ( !fileDir.exists() )
		{
			fileDir.mkdirs();
		}
	}

	public void clear()
	{
		// Loops over a copy because deleteAudio removes names from _listAudios while the loop
		// runs.
		for ( String strAudioName : new ArrayList<String>( _listAudios ) )
			deleteAudio( strAudioName );
		_listAudios.clear();
	}

	/**
	 * A name that was never added still has its file deleted if one exists.
	 */
	public void deleteAudio( String strAudioName )
	{
		String strAudioPath = _strAudioStorageDirectory + File.separator + strAudioName;
		File fileAudio = new File( strAudioPath );
		if ( fileAudio.exists() )
		{
			fileAudio.delete();
		}
		_listAudios.remove( strAudioName );
	}

	/**
	 * Lets a clip placed in the storage directory by other code be accepted by playAudio.
	 */
	public void addAudioName( String strAudioName )
	{
		if ( !_listAudios.contains( strAudioName ) )
			_listAudios.add( strAudioName );
	}

	@TargetApi( Build.VERSION_CODES.M )
	private void requestRecorderPermission()
	{

		// The first time, and whenever a rationale is due, the system prompt is shown. Otherwise,
		// including the case where the user chose not to be asked, the user is sent to a dialog
		// that leads to app settings.
		if ( !_bPermissionAsked || ActivityCompat.shouldShowRequestPermissionRationale( UnityPlayer.currentActivity,
				Manifest.permission.RECORD_AUDIO ) )
		{
			_bPermissionAsked = true;
			ActivityCompat.requestPermissions( UnityPlayer.currentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 1234 );
		}
		else
		{
			gotoAppDetailAct();
		}
	}

	/**
	 * The positive button opens this app's system settings page and also asks for the permission
	 * again.
	 */
	@TargetApi( Build.VERSION_CODES.M )
	private void gotoAppDetailAct()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( UnityPlayer.currentActivity );
		builder.setMessage( "您需要在设置中手动打开录音权限，才能使用语音聊天功能" );
		builder.setTitle( "提示" );
		builder.setPositiveButton( "打开权限", new OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
				Uri uri = Uri.fromParts( "package", UnityPlayer.currentActivity.getPackageName(), null );
				intent.setData( uri );
				UnityPlayer.currentActivity.startActivityForResult( intent, 123 );
				UnityPlayer.currentActivity.requestPermissions( new String[]{Manifest.permission.RECORD_AUDIO}, 123 );
			}
		} );
		builder.setNegativeButton( "取消", new OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
			}
		} );
		builder.create().show();
	}

	/**
	 * Starts a 44.1 kHz stereo 16-bit AudioRecord; if it is not recording afterwards, permission
	 * is treated as missing. The recorder is released on both return paths.
	 */
	public boolean isHasPermission()
	{
		int audioSource = MediaRecorder.AudioSource.MIC;
		int sampleRateInHz = 44100;
		int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSizeInBytes = AudioRecord.getMinBufferSize( sampleRateInHz, channelConfig, audioFormat );
		AudioRecord audioRecord = new AudioRecord( audioSource, sampleRateInHz, channelConfig, audioFormat,
				bufferSizeInBytes );
		try
		{
			// Throws IllegalStateException when the recorder could not be initialized; it is only
			// logged and the state check below decides.
			audioRecord.startRecording();
		}
		catch ( IllegalStateException e )
		{
			e.printStackTrace();
		}

		// 根据开始录音判断是否有录音权限
		if ( audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING )
		{
			// Without the permission the recorder is not even initialized, and stop would throw.
			if ( audioRecord.getState() == AudioRecord.STATE_INITIALIZED )
				audioRecord.stop();
			audioRecord.release();
			return false;
		}
		else
		{
			audioRecord.stop();
			audioRecord.release();
			return true;
		}
	}

	/**
	 * Returns true only when a recording has started. Any earlier recording is stopped first; when
	 * permission is missing it is requested and false is returned, so the caller has to call again
	 * once it is granted.
	 */
	public boolean startRecord( String strAudioName ) throws IllegalStateException, IOException
	{
		boolean bRtn = false;
		try
		{
			// A failing stop in stopRecord ends up in the catch below, which also shows the
			// settings dialog.
			stopRecord();
			if ( !isHasPermission() )
			{
				requestRecorderPermission();
			}
			else
			{
				String strAudioPath = _strAudioStorageDirectory + File.separator + strAudioName;
				_tempAudioFile = new File( strAudioPath );
				if ( _tempAudioFile != null )
				{
					// The name is registered before the recorder starts, so a failed start leaves
					// it listed.
					addAudioName( strAudioName );
					_mediaRd = new MediaRecorder();
					_mediaRd.reset();
					_mediaRd.setAudioSource( MediaRecorder.AudioSource.MIC );
					_mediaRd.setOutputFormat( MediaRecorder.OutputFormat.AMR_WB );
					_mediaRd.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_WB );
					_mediaRd.setOutputFile( _tempAudioFile.getAbsolutePath() );
					// MediaRecorder requires source, output format, encoder and output file to be
					// set in this order before prepare, or it throws IllegalStateException.
					_mediaRd.prepare();
					_mediaRd.start();
					bRtn = true;
				}
			}
		}
		catch ( Exception e )
		{
			// A recorder that failed to prepare or start is released, so stopRecord won't stop it.
			if ( _mediaRd != null )
			{
				_mediaRd.release();
				_mediaRd = null;
			}
			// Every failure here, not only a permission one, leads to the settings dialog.
			gotoAppDetailAct();
		}

		return bRtn;
	}

	public void stopRecord()
	{
		if ( _mediaRd != null )
		{
			// stop throws when too little was recorded; the recorder is released all the same.
			try
			{
				_mediaRd.stop();
			}
			finally
			{
				_mediaRd.release();
				_mediaRd = null;
			}
		}
	}

	/**
	 * Hands out slots round-robin: calls 1 to 15 create players at indices 0 to 14, and the 16th
	 * call resets the counter and reuses index 0. A reused player may still be playing; playAudio
	 * resets it.
	 */
	MediaPlayer GetOneMediaPlayer()
	{
		if ( countMediaPlayer  == 15 )
		{
			countMediaPlayer = 0;
		}

		int ind = countMediaPlayer % 15;
		countMediaPlayer++;

		MediaPlayer mp = null;
		if ( _listMediaPlayer.size() <= ind )
		{
			mp = new MediaPlayer();
			_listMediaPlayer.add( mp );
		}
		else
		{
			mp = _listMediaPlayer.get( ind );
		}

		return mp;
	}

	/**
	 * Does nothing for unknown names or missing files; setDataSource and prepare failures reach
	 * the caller. prepare is synchronous, so the call blocks until the file is ready.
	 */
	public void playAudio( String strAudioName ) throws IllegalArgumentException, IllegalStateException, IOException
	{
		if ( _listAudios.contains( strAudioName ) )
		{
			String strAudioPath = _strAudioStorageDirectory + File.separator + strAudioName;
			File fileAudio = new File( strAudioPath );
			if ( fileAudio.exists() )
			{
				MediaPlayer mediaPlay = GetOneMediaPlayer();
				mediaPlay.reset();
				mediaPlay.setDataSource( fileAudio.getAbsolutePath() );
				mediaPlay.prepare();
				mediaPlay.start();
			}
		}
	}
}
