/*
 * Shows a web page in a WebView with an optional toolbar and a back button, and tells a Unity
 * GameObject which URL was showing when the activity is destroyed. onCreate reads the url,
 * tbVisible and goName extras, looks up the layout and views by name through
 * SystemUtilsOperation.getResId, and finishes with a toast when the URL, layout or WebView is
 * missing. Links load inside the same WebView, and the progress dialog shown by loadUrl is
 * dismissed when a page finishes.
 */
package com.torvilia.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class MyWebViewActivity extends Activity
{

	private WebView _webView=null;
	/**
	 * Taken from goName as it is, with no default.
	 */
	String _gameOjectCallback="";
	ProgressDialog _pgDialog = null;
	@Override
	@SuppressLint( "SetJavaScriptEnabled" )
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	
		Intent infoPager = getIntent();
		
		String webUrl = infoPager.getStringExtra( "url" );
		boolean isToolbarVisible = infoPager.getBooleanExtra( "tbVisible", false );
		_gameOjectCallback = infoPager.getStringExtra("goName");
		
		if (TextUtils.isEmpty(webUrl))
		{
			Toast.makeText( getApplicationContext(), "Error 101: URL错误", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		
		int nID_RS_Layout = SystemUtilsOperation.getResId( "wd_buildin_webview", "layout" );
		if ( 0 == nID_RS_Layout )
		{
			Toast.makeText( getApplicationContext(), "Error 102: 加载浏览器窗口错误", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		setContentView( nID_RS_Layout );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		int nID_RS_toolBar = SystemUtilsOperation.getResId( "toolBar", "id" );
		LinearLayout toolLayout = (LinearLayout)findViewById( nID_RS_toolBar );
		// The toolbar is hidden when tbVisible is false; otherwise the layout default applies.
		if( null!=toolLayout && !isToolbarVisible )
		{
			toolLayout.setVisibility( View.GONE );
		}
		
		int nID_RS_webView = SystemUtilsOperation.getResId( "webView", "id" );
		_webView = (WebView)findViewById( nID_RS_webView );
		if( null == _webView )
		{
			Toast.makeText( getApplicationContext(), "Error 102: 浏览器加载异常", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		_webView.setWebViewClient( new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Every link is loaded in this WebView instead of being handed to another app.
				view.loadUrl( url );
				return true;
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
				// A page can finish after onDestroy has cleared _pgDialog.
				if ( null != _pgDialog )
					_pgDialog.dismiss();
			}
				} );
		WebSettings mWebSettings = _webView.getSettings();
		mWebSettings.setJavaScriptEnabled( true );
		// Pages are always fetched from the network, never from the cache.
		mWebSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
		int nID_RS_BtnBack = SystemUtilsOperation.getResId( "webViewback", "id" );
		Button mBtn_Back = (Button)findViewById( nID_RS_BtnBack );
		mBtn_Back.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick( View v )
			{
				finish();
			}} );
		
		loadUrl( webUrl );
	}
	
	/**
	 * Starts the load, shows the progress dialog, then reloads; the next onPageFinished closes the
	 * dialog. Does nothing before the WebView has been found.
	 */
	public void loadUrl( String url )
	{
		if( null != _webView )
		{
			_webView.loadUrl( url );
			_pgDialog = ProgressDialog.show( this, null, "页面加载中，请稍后.." );
			_webView.reload();
		}
	}

	@Override
	protected void onDestroy()
	{
		if( null!=_webView )
		{
			// The URL is read while the WebView is still alive, before destroy.
			UnityPlayer.UnitySendMessage( _gameOjectCallback, "onWebViewActivityDestroyed", _webView.getUrl() );
			_webView.destroy();
		}
		if( null!=_pgDialog )
			_pgDialog.dismiss();
		_webView=null;
		_pgDialog = null;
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
