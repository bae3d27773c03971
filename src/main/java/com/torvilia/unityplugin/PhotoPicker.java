/*
 * Lets a caller obtain one image from the album or the camera, optionally square-cropped, as a
 * file in the app's cache directory. pick stores the request in static fields, deletes leftover
 * temp files and starts the picker activity. The host activity must pass its onActivityResult
 * arguments to onPickedResult, which routes them by request code. The album path decodes and
 * re-saves the image, while the camera path has the camera app write straight to the temp file.
 * Either path may then start the crop activity, whose output file becomes the result. Because all
 * state is static, a second pick made before the first returns overwrites the settings of the
 * first.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPicker {
	/**
	 * Failure codes passed to onFailure: 1 no activity, 2 album returned no data, 3 album bitmap
	 * null or not saved, 4 crop input null, 5 crop file missing or empty, 6 camera file missing or
	 * empty.
	 */
	public static final int ACTIVITY_REQUEST_CODE_ALBUM = 1;//相册返回的标识码
	public static final int ACTIVITY_REQUEST_CODE_CAMERA = 2;//相机返回的标识码
	public static final int ACTIVITY_REQUEST_CODE_CROP = 3;//裁剪返回的标识码
	/**
	 * pick sends eCamera to the camera and every other value to the album.
	 */
	public static enum EPhotoResource {
		eAlbums,
		eCamera
	}
	/**
	 * Chooses both the file extension and the Bitmap compression; anything but eJPEG, null
	 * included, yields PNG and .png.
	 */
	public static enum EPhotoCompressFormat{
		ePNG,
		eJPEG
	}
	/**
	 * Receives the outcome from the result callbacks; if the stored handler is null, results are
	 * dropped silently.
	 */
	public static abstract class PickResultHandler {
		/**
		 * 获取成功
		 * @param tempImg temp image file
		 */
		public abstract void onSuccess(File tempImg);
		
		/**
		 * 获取失败
		 * @param code
		 * @param msg
		 */
		public abstract void onFailure(int code, String msg);
	}
	private static EPhotoCompressFormat s_CompressFormat = null;
	/**
	 * This is also the base of every temp path: the path helpers return null, and deleteTempFile
	 * does nothing, until a pick has set it.
	 */
	private static Activity START_ACTIVITY = null;//图片主activity，在使用相片时使用
	
	/**
	 * All four temp files derive from this name: phototemp.jpg, phototemp.png, phototemp_crop.jpg
	 * and phototemp_crop.png.
	 */
	private static String s_TempFileNameWithoutExt = "phototemp";//临时文件的文件名，不需要扩展名
	
	private static boolean s_Crop = false;			//是否裁剪
	private static int s_OutputX = 0;				//输出宽度
	private static int s_OutputY = 0;				//输出高度
	private static PickResultHandler s_Handler = null;
	/**
	 * Set for the camera request. cameraRequestBack rebuilds the same path from s_CompressFormat
	 * instead of reading this field.
	 */
	private static Uri s_PhotoUri = null;
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	public static void pick(Activity activity, EPhotoResource ePhotoRes, EPhotoCompressFormat compressFormat, boolean crop, int outputX, int outputY, PickResultHandler handler)  {
		if (null == activity) {
			if (handler != null)
				handler.onFailure(1, "Start activity is not initialized.");
			return;
		}
		// Must be stored before deleteTempFile and the launch, since both build their paths from
		// it.
		START_ACTIVITY = activity;
		s_CompressFormat = compressFormat;
		s_Crop = crop;
		s_OutputX = outputX;
		s_OutputY = outputY;
		s_Handler = handler;
		// cameraRequestBack treats a non-empty temp file as success, so a file left from an
		// earlier pick must be gone first.
		deleteTempFile();
		switch(ePhotoRes){
		case eCamera:
			cameraPickImpl(compressFormat);//从相机开始获取图片
			break;
		default:
			albumsPickImpl(compressFormat);//从相册获取图片
			break;
		}
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	//处理返回结果
	public static void onPickedResult(int requestCode, int resultCode, Intent data)  {		
		// resultCode is not checked. A cancelled or failed activity is recognised by null data, or
		// by an output file that is missing or empty.
		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_ALBUM:
			albumRequestBack(data);
			break;
		case ACTIVITY_REQUEST_CODE_CAMERA:
			cameraRequestBack();
			break;
		case ACTIVITY_REQUEST_CODE_CROP:
			cropRequestBack(data);
			break;
		default:
			break;
		}
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	private static void cameraPickImpl(EPhotoCompressFormat compressFormat) {
		// The camera app writes the photo to this path. It is the same path cameraRequestBack
		// checks, since both use the format saved by pick.
		s_PhotoUri = Uri.fromFile(new File(getPhotoTempPath(compressFormat))); //建立一个URI文件，输出到固定位置
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//启动照相Activity
		intent.putExtra(MediaStore.EXTRA_OUTPUT, s_PhotoUri);//指定输出
		// The result comes back through onPickedResult with ACTIVITY_REQUEST_CODE_CAMERA.
		START_ACTIVITY.startActivityForResult(intent,ACTIVITY_REQUEST_CODE_CAMERA);
	}
	
	private static void albumsPickImpl(EPhotoCompressFormat compressFormat) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);//启动相册Activity，选择照片
		// Accepts any image MIME type; the chosen item comes back as a URI in data.getData().
		intent.setType("image/*");
		START_ACTIVITY.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ALBUM);
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	private static void crop(Uri uri) {
		if (uri == null) {
			if (s_Handler != null) {
				s_Handler.onFailure(4, "Data ready for crop picked from uri is null");
			}
			return;
		}
		// The enum name, JPEG or PNG, is what the crop activity receives as outputFormat.
		String imageExt = s_CompressFormat == EPhotoCompressFormat.eJPEG ? CompressFormat.JPEG.toString() : CompressFormat.PNG.toString();
		Intent intent = new Intent("com.android.camera.action.CROP");//启动裁剪Actvity，设置输入URI文件
		intent.setDataAndType(uri, "image/*");// 设置裁剪的目标文件UI和格式，格式为剪裁成正方形、有发素的图片
		intent.putExtra("crop", "true");
		// Sets a 1:1 aspect; with outputX and outputY of 256 the result is a 256x256 square.
		intent.putExtra("aspectX", 1);// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", s_OutputX);// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputY", s_OutputY);
		intent.putExtra("return-data", false);//如果为True，会返回Bitmap数据，所以我们选择了保存文件方式
		// The crop output goes to the _crop file, so a camera photo being cropped is never also
		// the crop target.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCropPhotoTempPath(s_CompressFormat))));//指定输出为URI文件方式，否则可能会得不到裁剪结果
		intent.putExtra("outputFormat", imageExt);
		// cropRequestBack later looks for the result at the same _crop path.
		START_ACTIVITY.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CROP);// 启动抓取Activity
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	//保存
	private static void saveBitmap(Bitmap photo) {
		// A null bitmap writes nothing; callers detect the failure by the temp file being absent.
		if (photo != null) {
			String tempPath = getPhotoTempPath(s_CompressFormat);
			File tempFile = new File(tempPath);
			// The stream is closed even when flush throws.
			try (FileOutputStream fileOutStream = new FileOutputStream(tempFile)) {// 创建文件保存数据
				// 按所选格式压缩保存
				boolean result = photo.compress(s_CompressFormat == EPhotoCompressFormat.eJPEG ? CompressFormat.JPEG : CompressFormat.PNG, 100, fileOutStream);
				// 刷新写出数据
				if (result) {
					fileOutStream.flush();
				}
				// 关闭流
				fileOutStream.close();
				// A failed compression leaves a partial file, which must not be taken for a result.
				if (!result) {
					tempFile.delete();
				}
			} catch (FileNotFoundException e) {
				// The file is removed on any I/O error, so no partial file is taken for a result.
				tempFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				tempFile.delete();
				e.printStackTrace();
			}
		}
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	private static String getPhotoTempPath(EPhotoCompressFormat compressFormat) {
		if (START_ACTIVITY == null)
			return null;
		String ext = compressFormat == EPhotoCompressFormat.eJPEG ? "jpg" : "png";
		String texturePath = "";
		// Uses the external cache when external storage is mounted, and the internal cache
		// otherwise.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			texturePath  = START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath();
		} else {
			texturePath = START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
		}
		// For example, eJPEG gives <cache dir>/phototemp.jpg.
		return texturePath + File.separator + s_TempFileNameWithoutExt + "." + ext;
	}
	private static String getCropPhotoTempPath(EPhotoCompressFormat compressFormat) {
		if (START_ACTIVITY == null)
			return null;
		String ext = compressFormat == EPhotoCompressFormat.eJPEG ? "jpg" : "png";
		String texturePath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			texturePath = START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath();
		} else {
			texturePath = START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
		}
		// For example, ePNG gives <cache dir>/phototemp_crop.png, which is distinct from the
		// uncropped file.
		return texturePath + File.separator + s_TempFileNameWithoutExt + "_crop." + ext;
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------	
	private static void albumRequestBack(Intent data) {
		// Null data is reported as failure 2, and nothing is cropped or saved.
		if (data == null) {
			if (s_Handler != null) {
				s_Handler.onFailure(2, "Data picked from album is null");
			}
			return;
		}
		// When cropping, a null URI here is reported by crop as failure 4.
		Uri uri = data.getData();
		if (s_Crop) {
			crop(uri);
		} else {
			ContentResolver cr = START_ACTIVITY.getContentResolver();
			try {
				// Decodes the full image into memory; it is then re-encoded in the chosen format
				// rather than copied byte for byte.
				Bitmap photo = MediaStore.Images.Media.getBitmap(cr, uri);
				if (photo == null) {
					if (s_Handler != null) {
						s_Handler.onFailure(3, "Data picked from camera is null");
					}
					return;
				}
				saveBitmap(photo);
				// Frees the pixel memory once saveBitmap has written the file.
				photo.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An image that could not be read or saved leaves no temp file.
			File photoFile = new File(getPhotoTempPath(s_CompressFormat));
			// This check also covers the exceptions caught above, because pick already deleted any
			// earlier file.
			if (!photoFile.exists()) {
				if (s_Handler != null) {
					s_Handler.onFailure(3, "Data picked from album could not be saved");
				}
				return;
			}
			if (s_Handler != null) {
				s_Handler.onSuccess(photoFile);
			}
		}
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	private static void cameraRequestBack() {
		File file = new File(getPhotoTempPath(s_CompressFormat));
		// A missing or empty file means the capture was cancelled or failed, because pick deleted
		// any earlier file.
		if (!file.exists() || file.length() == 0) {
			if (s_Handler != null) {
				s_Handler.onFailure(6, "Data picked from camera is null");
			}
			return;
		}
		if (s_Crop) {
			// The captured file becomes the crop input, and its result arrives later as
			// ACTIVITY_REQUEST_CODE_CROP.
			crop(Uri.fromFile(file));
		} else {
			if (s_Handler != null) {
				s_Handler.onSuccess(file);
			}
		}
		
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	private static void cropRequestBack(Intent data) {
		// data is not read; the result is the crop temp path for the current format, which a
		// cancelled crop leaves missing.
		File file = new File(getCropPhotoTempPath(s_CompressFormat));
		if (!file.exists() || file.length() == 0) {
			if (s_Handler != null) {
				s_Handler.onFailure(5, "Data picked from crop is null");
			}
			return;
		}
		if (s_Handler != null) {
			s_Handler.onSuccess(file);
		}
	}
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	private static void deleteTempFile() {
		if (START_ACTIVITY != null) {
			// Both formats are cleared because the previous pick may have used the other one.
			File fileJpgTemp = new File(getPhotoTempPath(EPhotoCompressFormat.eJPEG));
			if (fileJpgTemp.exists()) {
				fileJpgTemp.delete();
			}
			File filePngTemp = new File(getPhotoTempPath(EPhotoCompressFormat.ePNG));
			if (filePngTemp.exists()) {
				filePngTemp.delete();
			}
			File fileJpgTempCrop = new File(getCropPhotoTempPath(EPhotoCompressFormat.eJPEG));
			if (fileJpgTempCrop.exists()) {
				fileJpgTempCrop.delete();
			}
			File filePngTempCrop = new File(getCropPhotoTempPath(EPhotoCompressFormat.ePNG));
			if (filePngTempCrop.exists()) {
				filePngTempCrop.delete();
			}			
		}
	}
}
