/*
 * Wraps one shared AsyncHttpClient to download files into a chosen directory and to post uploads,
 * passing each library callback on to a caller's ProgressHandler. init must run first: it stores
 * the Context, creates the client and picks the default download directory, and downloadFile and
 * uploadImpl return silently while the client is null. Relative URLs are joined onto BASE_URL, and
 * relative directories onto s_downloadDirectory. A download lands in a temporary file named with a
 * timestamp suffix, which onSuccess moves or copies to the final name.
 */
package com.torvilia.unityplugin;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AsynchronousHttpClient {
	
	/**
	 * Kept from init; the internal-storage branch of a download writes through it with
	 * openFileOutput.
	 */
	public static Context CONTEXT = null;
	/**
	 * Joined onto relative URLs by plain concatenation, so it keeps its trailing slash and
	 * relative URLs are given without a leading one.
	 */
	static public String BASE_URL = "http://downloads.example/";
	
	/**
	 * Stays null until init gets a non-null context; every request method checks it before doing
	 * anything.
	 */
	static private AsyncHttpClient s_Client = null;
	/**
	 * Root for relative download directories: empty until init, then the app files directory, or
	 * the public Downloads folder plus "wdgame" when external storage is mounted at that moment.
	 */
	static public String s_downloadDirectory = "";

	/**
	 * Download success passes the final file and an empty string; upload success passes a null
	 * file and the response body as text.
	 */
	abstract public static class ProgressHandler {
		public abstract void onSuccess(int statusCode, File file, String result);
		public abstract void onFailure(int statusCode, String result);
		public abstract void onProgress(long currSize, long size);
		public abstract void onStart();
		public abstract void onRetry();
		public abstract void onFinish();
	}

	/**
	 * Returns false and changes nothing for a null context. Calling it again replaces the client
	 * and recomputes the directory.
	 */
	public static boolean init(Context context) {
		boolean bRtn = true;
		if (null == context) bRtn = false;
		else {
			CONTEXT = context;			
			s_Client = new AsyncHttpClient();
			//此处需要处理无SDCard情况
			s_downloadDirectory = context.getFilesDir().getAbsolutePath();
			boolean bHasSDCard = isExternalStorageExist();
			if(bHasSDCard)
				s_downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+File.separator+"wdgame";
			File downloadDir = new File(s_downloadDirectory);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs(); // 创建目录
			}
		}
		return bRtn;
	}

	/**
	 * 下载文件
	 * @param srcUrl
	 * @param bSrcUrlRelative
	 * @param directory
	 * @param bDirectoryRelative
	 * @param fileName
	 * @param handler
	 */
	public static void downloadFile(String srcUrl, boolean bSrcUrlRelative, String directory, boolean bDirectoryRelative, String fileName, final ProgressHandler handler) {
		// Without init there is no request and no handler callback at all.
		if(null == s_Client) return;
		
		if (bSrcUrlRelative) srcUrl = getAbsoluteUrl(srcUrl);
		
		String path_directory = directory;
		// Example: directory "maps" with s_downloadDirectory "/sdcard/Download/wdgame" gives
		// "/sdcard/Download/wdgame/maps".
		if( bDirectoryRelative ) path_directory = s_downloadDirectory + File.separator + directory;
		
		final File dir_file = new File(path_directory);
		if (!dir_file.exists()) {
			dir_file.mkdirs();
		}
		
		// The body is written to fileName followed by the digits of System.currentTimeMillis(), so
		// the final name is written only in onSuccess.
		File payloadFile = new File(dir_file + File.separator + fileName + Long.toString(System.currentTimeMillis()));
		// Both the final and the temporary path are made canonical and must lie under dir_file, so
		// a fileName such as "../x" is refused with onFailure(0, "") before any request is sent.
		if (!isInsideDirectory(dir_file, new File(dir_file + File.separator + fileName))
				|| !isInsideDirectory(dir_file, payloadFile)) {
			if(null != handler) handler.onFailure(0, "");
			return;
		}
		s_Client.get(srcUrl, new FileAsyncHttpResponseHandler(payloadFile) {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable err, File file) {
				if(null != handler) handler.onFailure(statusCode, "");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File responseFile) {
				File file = null;
				// Storage state is checked again at completion rather than taken from init:
				// mounted storage gets a rename to the final name, otherwise the bytes move into
				// the app's private files.
				if (isExternalStorageExist()) {
					// 更改位置，成功回调
					file = new File(dir_file + File.separator + fileName);
					responseFile.renameTo(file);
				} else {
					try {
						// 内部存储
						FileInputStream fin = new FileInputStream(responseFile);
						int length = fin.available();
						byte[] buffer = new byte[length];
						fin.read(buffer);
						fin.close();
						responseFile.delete();
						// openFileOutput writes fileName into the Context's files directory, not
						// into dir_file; the File passed on is built from s_downloadDirectory,
						// which init set to that same directory when no external storage was
						// mounted.
						FileOutputStream fos = CONTEXT.openFileOutput(fileName, Context.MODE_PRIVATE);
						fos.write(buffer);
						fos.close();
						file = new File(s_downloadDirectory + File.separator + fileName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Also reached after a failed copy, in which case file can be null.
				if(null != handler) handler.onSuccess(statusCode, file, "");
			}
			@Override
			public void onProgress( long currBytes, long totalBytes) {
				super.onProgress(currBytes, totalBytes);
				if(null != handler) handler.onProgress(currBytes, totalBytes);
			}
			@Override
			public void onStart() {
				if(null != handler) handler.onStart();
			}
			@Override
			public void onFinish() {
				if(null != handler) handler.onFinish();
			}
			@Override
			public void onRetry(int retryNo) {
				if(null != handler) handler.onRetry();
			}
		});
	}

	/**
	 * 上传文件
	 * @param fileUrl
	 * @param remoteFileName 
	 * @param bSrcUrlRelative fileUrl是否为相对地址
	 * @param srcFile
	 * @param handler
	 */
	@Deprecated
	public static void upload(String fileUrl, String remoteFileName, boolean bSrcUrlRelative, File srcFile, final ProgressHandler handler) {
		RequestParams params = new RequestParams();
		try {
			// A missing source file is reported as onFailure(0, message) and nothing is sent.
			params.put("file", srcFile, remoteFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(null != handler) handler.onFailure(0, e.getMessage());
			return;
		}
		uploadImpl(fileUrl, bSrcUrlRelative, params, handler);
	}
	public static void upload(String fileUrl, String remoteFileName, boolean bSrcUrlRelative, InputStream srcFileStream, final ProgressHandler handler) {
		// A null stream returns without any callback. This overload alone also sends a "fileName"
		// form field holding remoteFileName.
		if(null == srcFileStream) return;
		RequestParams params = new RequestParams();
		params.put("file", srcFileStream, remoteFileName);
		params.put("fileName", remoteFileName);
		uploadImpl(fileUrl, bSrcUrlRelative, params, handler);
	}
	public static void upload(String fileUrl, String remoteFileName, boolean bSrcUrlRelative, byte[] srcFile, final ProgressHandler handler) {
		RequestParams params = new RequestParams();
		params.put("file", new ByteArrayInputStream(srcFile), remoteFileName);
		uploadImpl(fileUrl, bSrcUrlRelative, params, handler);
	}
	/**
	 * Shared by all three upload overloads: posts params to the absolute or BASE_URL-relative
	 * address and forwards each callback.
	 */
	private static void uploadImpl(String fileUrl, boolean bSrcUrlRelative, RequestParams params, final ProgressHandler handler)
	{
		if(null == s_Client) return;
		
		if(bSrcUrlRelative) fileUrl = getAbsoluteUrl(fileUrl);
		
		s_Client.post(fileUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded with the platform default charset.
				if(null != handler) handler.onSuccess(statusCode,null,new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable t) {
				// A failure without a body reports an empty string.
				if(null != handler) handler.onFailure(statusCode, responseBody != null ? new String(responseBody) : "");
			}
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if(null != handler) handler.onProgress(bytesWritten, totalSize);
			}
			@Override
			public void onStart() {
				if(null != handler) handler.onStart();
			}
			@Override
			public void onFinish() {
				if(null != handler) handler.onFinish();
			}
			@Override
			public void onRetry(int retryNo) {
				if(null != handler) handler.onRetry();
			}
		});
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	/**
	 * Appends one separator to the canonical base before the prefix test, so "/a/bc" does not
	 * count as inside "/a/b" and the directory itself fails too. An IOException while resolving
	 * counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is treated as absent.
	 */
	private static boolean isExternalStorageExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
