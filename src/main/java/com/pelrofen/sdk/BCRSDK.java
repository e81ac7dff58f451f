/*
 * Singleton entry point that forwards card recognition, QR decoding and edge detection to the
 * native BCREngine, and adds optional cropping, downscaling and a server query for a refined VCF
 * result. InitEngine must run first: it sets mTmpDir, mInnerUtil, deviceId and currentRegionCode,
 * which the recognition, update and report paths all read later. A recognition call runs the
 * engine synchronously, reports through ResultCallback, writes temporary JPEGs into mTmpDir, and
 * may start a background upload whose thread it joins before returning. The weekly update check
 * and the optional report requests each run on their own threads.
 */
package com.pelrofen.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdkinner.BaseException;
import com.pelrofen.sdkinner.JsonValueWriter;
import com.pelrofen.sdkinner.PostException;
import com.pelrofen.sdkinner.b;
import com.pelrofen.sdkinner.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCRSDK extends b{
	/**
	 * get bcr sdk instance
	 * @return
	 */
	public static BCRSDK getInstance(){

		// Always returns the instance created eagerly in sBCRSDK; the constructor is private, so
		// no other instance exists.
		return sBCRSDK;
	}

    /**
     * Error code when init bcr sdk
     */
	public static final int SDK_INIT_OK = 0;
    public static final int SDK_INIT_KEY_ERROR = -1;
    public static final int SDK_INIT_APP_ERROR = -2;
    public static final int SDK_INIT_EXPIRE_ERROR = -3;
    public static final int SDK_INIT_APP_PKG_ERROR = -4;
    public static final int SDK_INIT_APP_SIG_ERROR = -5;
    public static final int SDK_INIT_APP_CATCH_MAX = -6;
    public static final int SDK_INIT_ERROR_INITIALIZE = -9;

	/**
	 * Error code when recognize bcard
	 */
	public static final int BCR_ERROR_MEMORY_POINTER = -1;
	public static final int BCR_ERROR_MEMORY_ALIGHMENT = -2;
	public static final int BCR_ERROR_MEMORY_ALLOCATION = -3;
	public static final int BCR_LOSE_FOCUS = -4;
	public static final int BCR_LIGHT_TOO_WEAK = -5;
	public static final int BCR_ERROR_ILLEGAL_POINT_OR_RECT = -6;
	public static final int BCR_NOT_RECOGNIZABLE = -7;
	public static final int BCR_NO_TEXT_LINE_IN_PAGE = -8;
	public static final int BCR_ERROR_BADINPUTDATA = -10;
	public static final int BCR_CANCELED_BY_USER = -11;
	public static final int BCR_LANGUAGE_CONFICT = -90;
	public static final int BCR_LANGUAGE_NOT_SUPPORTED = -100;



	/**
	 * Language options for recognition.
	 */
	public static final int ISLangOpt_Chinese_Simp = 5;
	public static final int ISLangOpt_Chinese_Trad = 6;
	public static final int ISLangOpt_English = 11;
	public static final int ISLangOpt_Japanese = 22;
	public static final int ISLangOpt_Korean = 23;
	public static final int ISLangOpt_Danish = 46;
	public static final int ISLangOpt_Dutch = 47;
	public static final int ISLangOpt_Finnish = 48;
	public static final int ISLangOpt_French = 49;
	public static final int ISLangOpt_German = 50;
	public static final int ISLangOpt_Italian = 52;
	public static final int ISLangOpt_Norwegian = 53;
	public static final int ISLangOpt_Portuguese = 54;
	public static final int ISLangOpt_Spanish = 55;
	public static final int ISLangOpt_Swedish = 56;
	public static final int ISLangOpt_Russia= 59;
    public static final int ISLangOpt_Hungarian = 61;

	/**
	 * Format values passed through DetectCardEdgeArray to the engine, picking raw preview frames
	 * or encoded image bytes.
	 */
	static public int DETECT_YUV420SP=0x0;
	static public int DETECT_RGB=0x1;


	/**
	 * Init bcr engine and sdk
	 * @param appContext    application context
	 * @param tmpDir        A temporary directory for engine which is writable.
	 * @param secretKey     Secret key for the client
	 * @param engineUrl     engine url, may be null
	 * @param engineImpl    The implementation name of the engine, which can be check_update.
	 * @param updateCallback You can check_update for new engine library file.
	 * @param utf8          for the HuaWei vendor, true uses the China server, false picks the server by locale
	 * @return 0 -> succeed, others -> failed
	 */
	public int InitEngine(Context appContext, File tmpDir, String secretKey,
                          String engineUrl, String engineImpl, OnUpdateCallback updateCallback, boolean utf8){
		// These are stored before the engineImpl check, so a call that returns -1 still replaces
		// the temp dir and update callback.
		mTmpDir=tmpDir;
		mOnUpdateCallback=updateCallback;
		// mInnerUtil is built only once, so later InitEngine calls reuse the first Context's
		// instance.
		if (mInnerUtil == null){
			mInnerUtil = new c(appContext);
		}
		// deviceId is assigned before any failure return, and the update, precise-result and
		// card-update requests all send it.
		deviceId = mInnerUtil.a(appContext);
		// A null engineImpl returns -1 before the engine is initialized and before any update
		// check or region choice.
		if (engineImpl == null)
			return -1;
		Log.d("getversion:",BCREngine.GetVersion()+ "");
		int ret=0;
		Log.d("InitEngine",ret+"");
        // The result of initIDCardScan, with vendorId passed in, becomes the return value; later
        // steps never change it.
        ret=super.initIDCardScan(appContext,engineImpl,secretKey,engineUrl,vendorId);
		Log.d("InitEngine",ret+"");
		// The update check runs only when a callback is given, and checkSDKUpdate itself skips
		// checks made within a week of the last one.
		if (mOnUpdateCallback != null){
			checkSDKUpdate();
		}
		// Only for this vendor string is a region chosen; for every other vendor currentRegionCode
		// stays REGION_OTHER, so getAPI falls back to the superclass.
		if ("HuaWei".equals(BCREngine.GetVendor())){
			if(utf8){
				currentRegionCode = 0;
			}else{
				currentRegionCode = getRegionCode();
			}

		}
		return ret;
	}

    /**
     * Init bcr engine and sdk
     * @param appContext    application context
     * @param tmpDir        A temporary directory for engine which is writable.
     * @param secretKey     Secret key for the client
     * @param engineImpl    The implementation name of the engine, which can be check_update.
     * @param updateCallback You can check_update for new engine library file.
     * @return 0 -> succeed, others -> failed
     */
    public int InitEngine(Context appContext, File tmpDir, String secretKey,
                          String engineImpl, OnUpdateCallback updateCallback) {
        // The short overloads pass a null engineUrl and default utf8 to true, which picks
        // REGION_CH for the matching vendor.
        return InitEngine(appContext, tmpDir, secretKey, null, engineImpl, updateCallback, true);
    }

	public int InitEngine(Context appContext, File tmpDir, String secretKey,
					  String engineImpl, OnUpdateCallback updateCallback,boolean utf8){
		return InitEngine(appContext, tmpDir, secretKey, null, engineImpl, updateCallback, utf8);
	}

	public int InitEngine(Context appContext, File tmpDir, String secretKey,
					  String engineUrl, String engineImpl, OnUpdateCallback updateCallback){
		return InitEngine(appContext, tmpDir, secretKey, engineUrl, engineImpl, updateCallback, true);
	}


	public String DecodeQRYUV(byte[]data, int w, int h){return BCREngine.DecodeQRYUV(data, w, h);}

	/**
	 * Recognize bcard
	 * @param jpgData   jpeg data
	 * @param languages languages to recognize
	 * @param needCrop  If need crop image
	 * @param needPrecise Query the server for a precised result
	 * @param callback Result callback
	 * @return 0 -> succeed, others -> failed
	 */
	public int RecognizeCard(byte[] jpgData, int[] languages, boolean needCrop, boolean needPrecise, ResultCallback callback) {
		return RecognizeCardWithProgress(jpgData, languages, needCrop, needPrecise, new DefaultProgressCallback(callback));
	}

	/**
	 * Recognize bcard with progress callback
	 * @param jpgData   jpeg data
	 * @param languages languages to recognize
	 * @param needCrop  If need crop image
	 * @param needPrecise Query the server for a precised result
	 * @param callback Progress and result callback
	 * @return 0 -> succeed, others -> failed
	 */
	public int RecognizeCardWithProgress(byte[] jpgData, int[] languages, boolean needCrop, boolean needPrecise, ProgressCallback callback){
		// Language and progress callback are handed to the engine before the synchronous
		// RecognizeCard call that uses them.
		BCREngine.SetLanguage(languages);
		BCREngine.SetProgressCallback(callback);
		long time=System.currentTimeMillis();
		BCREngine.Result result=BCREngine.RecognizeCard(jpgData);
		Log.d("fox", "RecognizeCard:end"+(System.currentTimeMillis()-time));
		long time1=System.currentTimeMillis();
		int ret =result.getResultCode();
		// onRecognize fires before the result code is checked, so callers also receive failed
		// results with their negative code.
		if(callback!=null){
			ContactInfo contactInfo=new ContactInfo(result);
			callback.onRecognize(result.getResultCode(), contactInfo);
		}
		// A negative code ends the call here, so no crop files, scaled file or server query are
		// made.
		if (ret < 0)
			return ret;
		String newFile=null;
        String rotatedFile=null;
		// The crop goes to crop.jpg, and that file is then rotated back into crop_rotation.jpg;
		// for example, a rotate angle of 90 is passed as 360-90 = 270.
		if (needCrop){
			newFile = mTmpDir.getAbsolutePath() + File.separator + "crop.jpg";
            rotatedFile = mTmpDir.getAbsolutePath() + File.separator + "crop_rotation.jpg";
			ret = BCREngine.ImageProcessData(jpgData, newFile);
			Log.d("fox", "ImageProcessData "+(System.currentTimeMillis()-time1));
			time1=System.currentTimeMillis();
			BCREngine.ScaleImage(newFile,360-result.getRotateAngle(),1.0F,70,rotatedFile);
			Log.d("fox", "ScaleImage "+(System.currentTimeMillis()-time1));
            time1=System.currentTimeMillis();
			if (callback != null){
				// The reported code is ImageProcessData's, and the rotated path is given only when
				// that code is not negative; ScaleImage's return is not checked.
				callback.onImageProcessed(ret, ret < 0 ? null : rotatedFile);
			}
		}

		String scaledFile=mTmpDir.getAbsolutePath() + "/scaled.jpg";
		// A scaled copy is made whenever cropping or a precise query is asked for; it is built
		// from crop.jpg after a crop, otherwise from the raw bytes written to precise.jpg.
		if (needPrecise || needCrop){
			if (newFile == null){
				newFile = mTmpDir.getAbsolutePath() + File.separator + "precise.jpg";
				try {
					// If writing precise.jpg fails, the error is only printed and processing goes
					// on with whatever file exists.
					FileOutputStream fos = new FileOutputStream(newFile);
					fos.write(jpgData);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
            int[] size = getImageSize(newFile);
            // Caps the longer side at 1920 px: a 4000x3000 image gives 1920/4000 = 0.48, while
            // 1280x960 gives 1.5, which is clamped to 1 so images are never enlarged.
            float scaled = 1920f/Math.max(size[0],size[1]);
			if (scaled > 1f){
				scaled = 1f;
			}
			BCREngine.ScaleImage(newFile,360-result.getRotateAngle(),scaled,80,scaledFile);
		}

        Thread thread = null;
		// queryPrecisedResult returns null when no query is made; otherwise join blocks until the
		// background thread has delivered onReceivePrecisedResult.
		if (needPrecise){
			thread = queryPrecisedResult(scaledFile, callback);
		}
        if(thread != null){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only scaled.jpg is removed; crop.jpg, crop_rotation.jpg and precise.jpg stay in mTmpDir,
        // and the rotated crop path was handed to the caller.
        File file = new File(scaledFile);
        if(file.exists())
            file.delete();
		// Returns 0 once recognition succeeded, even if cropping or the server query failed; those
		// outcomes arrive only through the callbacks.
		return 0;
	}

	/**
	 * Recognize bcard from an image file
	 * @param imagePath   path of the image
	 * @param languages languages to recognize
	 * @param needCrop  If need crop image
	 * @param needPrecise Query the server for a precised result
	 * @param callback Result callback
	 * @return 0 -> succeed, others -> failed
	 */
	public int RecognizeCard(String imagePath, int[] languages, boolean needCrop, boolean needPrecise, ResultCallback callback){
		// Same flow as the byte-array variant but reads from a file, sets no progress callback,
		// and scales for the server from the original image rather than the crop.
		BCREngine.SetLanguage(languages);
		BCREngine.Result result=BCREngine.RecognizeCard(imagePath);
		int ret =result.getResultCode();
		if(callback!=null){
			ContactInfo contactInfo=new ContactInfo(result);
			callback.onRecognize(result.getResultCode(), contactInfo);
		}
		if (ret < 0)
			return ret;
        Thread thread = null;
		if (needCrop){
			String newFile = mTmpDir.getAbsolutePath() + File.separator + "crop.jpg";
            String rotatedFile = mTmpDir.getAbsolutePath() + File.separator + "crop_rotation.jpg";
			BCREngine.ImageProcess(imagePath, newFile);
			// Here onImageProcessed receives ScaleImage's code, and ImageProcess's own result is
			// ignored.
			int ret2 = BCREngine.ScaleImage(newFile,360-result.getRotateAngle(),1.0F,70,rotatedFile);
			Log.d("imgprocess", "out_rotation:"+rotatedFile+",ret:"+ret2);
			if (callback != null){
				callback.onImageProcessed(ret2, ret2 < 0 ? null : rotatedFile);
			}
		}

		String scaledFile=mTmpDir.getAbsolutePath() + "/scaled.jpg";
		if (needPrecise){
            int[] size = getImageSize(imagePath);
            // The server copy here is capped at 1024 px on its longer side with JPEG quality 70;
            // for example, 3264x2448 gives 1024/3264 ≈ 0.31.
            float scaled = 1024f/Math.max(size[0],size[1]);
			if (scaled > 1f){
				scaled = 1f;
			}
			BCREngine.ScaleImage(imagePath,360-result.getRotateAngle(),scaled,70,scaledFile);
		}

		if (needPrecise){
			// Wrapping in DefaultProgressCallback lets a null callback pass, since the wrapper
			// forwards only when its inner callback is non-null.
			thread = queryPrecisedResult(scaledFile, new DefaultProgressCallback(callback));
		}
        if(thread != null){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        File file = new File(scaledFile);
        if(file.exists())
            file.delete();
		return 0;
	}

	/**
	 * Returns {width, height} read from the file header; both recognition paths use it only to
	 * compute the downscale factor.
	 */
	private int[] getImageSize(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// only read the image bounds, without decoding pixels
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[]{options.outWidth, options.outHeight};
	}

	/**
	 * Query the precised result in background.
	 * @param image path of image
	 * @param callback receives the precised result
	 * @return the started thread, or null if no query is made
	 */
	Thread queryPrecisedResult(final String image, final ResultCallback callback){
		// For this vendor with no chosen region, no thread is started and null is returned, which
		// the callers treat as nothing to join.
		if ("HuaWei".equals(BCREngine.GetVendor()) && currentRegionCode == REGION_OTHER){
			return null;
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// ret stays -1 with a null ContactInfo unless a non-empty VCF string arrives; all
				// exceptions are swallowed, so the callback always fires, on this background
				// thread.
				int ret = -1;
				ContactInfo contactInfo = null;
				try {
					String vcf = queryPrecisedResult(image);
					if (!TextUtils.isEmpty(vcf)){
						contactInfo = new ContactInfo.Builder().appendVcf(vcf).create();
						ret = 0;
					}
				} catch (BaseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onReceivePrecisedResult(ret, contactInfo);
			}
		});
		thread.start();
		return thread;
	}

    /**
     * Check for new sdk version
     * @return [0] -> url for the library file, [1] -> url for the template data, each may be null
     * @throws BaseException
     */
	private String[] querySDKUpdate() throws BaseException{
		// Despite the variable name, this holds the platform and API level, for example "Android
		// 23".
		String phoneMaker = "Android " + Build.VERSION.SDK_INT;
		String engineVersion = BCREngine.GetVersion();
		// The product prefix is joined with vendorId in upper case; with the default vendorId, the
		// suffix becomes its all-capitals form.
		String appName = "CamCardSDK_AD_" + vendorId.toUpperCase();
		final String path = "/query_updates2?ID=" + urlencode(deviceId)
			+ "&PL=" + urlencode(phoneMaker)
			+ "&PV=" + engineVersion
			+ "&P=" + urlencode(appName)
			+ "&VE=" + vendorId;
		// A one-element-per-header array is used because the anonymous handler can only write to
		// captured final locals; entries stay null when a header is absent or onResponseOk is
		// never called.
		final String result[] = new String[2];
		operation(path, new RequestHandler() {
			@Override
			public void onResponseOk(HttpsURLConnection conn, int sum) {
                result[0] = conn.getHeaderField("X-IS-LIB-UPDATE-URL");
                result[1] = conn.getHeaderField("X-IS-SDK-TMPLT-UPDATE-URL");
            }
		}, 2);
		return result;
	}

	/**
	 *
	 * @param image - path of image
     * @return response body, or null
	 * @throws BaseException
	 */
	private String queryPrecisedResult(final String image) throws BaseException{
		// The token is the Unix time in seconds, a dash, then encrypt() of that same seconds
		// string.
		String timeStamp = "" + (System.currentTimeMillis() / 1000);
		String token = timeStamp + "-" + encrypt(timeStamp);
		final String path="/BCR_VCF3?account=pelrofen"
            +"&key=" + urlencode(token)
            +"&client_id=" + urlencode(deviceId)
            +"&client_app=" + urlencode("CamCardSDK@" + VERSION)
            +"&vendor_id=" + urlencode(vendorId)
            +"&dps=1";
		final String result[] = new String[1];
		operation(path, new RequestHandler() {
			@Override
			public void post(HttpsURLConnection conn) throws PostException{
				super.post(conn);
				File file = new File(image);
				FileInputStream input = null;
				try {
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					OutputStream output = conn.getOutputStream();
					input = new FileInputStream(file);
					int len;
					byte[] buf = new byte[1024];
					while ((len = input.read(buf)) != -1) {
						output.write(buf, 0, len);
					}
					output.close();
				}catch(Exception e){
					e.printStackTrace();
					throw new PostException(0, e);
				}finally {
					if(input != null){
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onResponseOk(HttpsURLConnection conn, int sum) {
				// On a read error result[0] stays null, which the background thread treats the
				// same as an empty reply.
				try {
                    String r = getBody(conn.getInputStream());
                    result[0] = r;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		},1,3000);

		return result[0];
	}

	/**
	 * Listener for get image processed result
	 */
	public static interface ResultCallback{
		/**
		 * Get image processed result
		 * @param result result code
		 * @param file local file path
         */
		public boolean onImageProcessed(int result, String file);

		/**
		 * Get BCard recognize result
		 * @param result result code
		 * @param cardInfo the recognized result
         * @return
         */
		public boolean onRecognize(int result, ContactInfo cardInfo);

		/**
		 * Get BCard precised result from the server
		 * @param result result code
		 * @param cardInfo the recognized result
         * @return
         */
		public boolean onReceivePrecisedResult(int result, ContactInfo cardInfo);
	}

	/**
	 * Listener for engine update
	 */
	public static interface OnUpdateCallback{
		/**
		 * Triggered when sdk get a new engine library file
		 * @param engineFile the file path for the library
		 * @param tmplFile the file path for the template data, or null
		 */
		public void onEngineUpdate(String engineFile, String tmplFile);
	}

	/**
	 * Callback for recognize progress
	 */
	public static interface ProgressCallback extends ResultCallback{
		/**
		 * Update progress for card recognization.
		 * @param percent progress value
		 */
		public int onProgress(int percent);
	}

	/**
	 * Created when the class loads, so getInstance never returns null, but InitEngine must still
	 * run before the other calls.
	 */
	static BCRSDK sBCRSDK = new BCRSDK();
    public static final String KEY_LAST_CHECK_UPDATE_TIME = "KEY_LAST_CHECK_UPDATE_TIME";
	public static final String VERSION = "1.0.10.20161110";
	public static final String sdkName = "CamCardSDK";
	/**
	 * Sent with the init call, the update query, the precise-result query and the card-update
	 * request.
	 */
	String vendorId="PelroFen";
	String deviceId=null;
	/**
	 * Type of SDK automatically send reports to server.
	 */
	public static final int TYPE_NO_REPORT = 0;
	public static final int TYPE_REPORT_EVERY_TIME = 1;
	public static final int TYPE_REPORT_AFTER_YEAR = 2;
	public static final int TYPE_REPORT_EVERY_WEEK = 3;
	/**
	 * Server regions.
	 */
	public static final int REGION_OTHER = -1;
	public static final int REGION_CH = 0;
	public static final int REGION_JP = 1;
	public static final int REGION_US = 2;
	public static final int REGION_EU = 3;
	c mInnerUtil;
	private File mTmpDir;
	private OnUpdateCallback mOnUpdateCallback;
	/**
	 * With the default TYPE_NO_REPORT, ReportCheck does nothing unless this field is changed
	 * first.
	 */
	int type_of_report=TYPE_NO_REPORT;
	private BCRSDK(){
	}
	/**
	 * Get the server address for the given api type.
	 * @param type
	 * @return
	 */
	@Override
	public String getAPI(int type){
		// Region codes 0 to 3 index BAPILIST directly, so REGION_JP (1) selects its second entry;
		// other types, or REGION_OTHER, go to the superclass.
		if (currentRegionCode != REGION_OTHER && type == 1){
			return BAPILIST[currentRegionCode];
		}
		return super.getAPI(type);
	}

	/**
	 * Takes ownership of output: the handler closes it in finally whether the copy succeeded or
	 * not.
	 */
	private void downloadFile(String path, final OutputStream output) throws BaseException{
        operation(path, new RequestHandler() {
            @Override
            public void onResponseOk(HttpsURLConnection conn, int sum) throws BaseException {
                try {
                    InputStream is = conn.getInputStream();
                    byte[] buffer =new byte[1024];
                    int len;
                    while((len=is.read(buffer))!=-1){
                        output.write(buffer,0,len);
                    }
                    is.close();
                }catch(IOException e){
                    e.printStackTrace();
                    // Read or write failures become BaseException -201, which ends the update
                    // thread before any callback fires.
                    throw new BaseException(-201,e);
                }finally{
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
		}, -1);
	}
	void checkSDKUpdate(){
        long lastCheckTime = mInnerUtil.getLong(KEY_LAST_CHECK_UPDATE_TIME, -1L);
        final long currentTime = System.currentTimeMillis();
        // 7*24*60*60*1000 = 604,800,000 ms still fits in an int; on the first run lastCheckTime is
        // -1, so the check always proceeds.
        if(currentTime - lastCheckTime < 7*24*60*60*1000)
            return;
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String[] pathList = querySDKUpdate();
                    // The time is stored right after a successful query and before any download,
                    // so a failed download still waits a full week before retrying.
                    mInnerUtil.putLong(KEY_LAST_CHECK_UPDATE_TIME, currentTime);

                    String engFile = null;
                    if (pathList[0] != null) {
                        engFile = mTmpDir.getAbsolutePath() + "/libBCREngine.so";
                        FileOutputStream fos = new FileOutputStream(new File(engFile));
                        downloadFile(pathList[0], fos);
                    }
                    String tempFile=null;
                    if(pathList[1]!=null){
                        tempFile = mTmpDir.getAbsolutePath() + "/tmp.dat";
                        FileOutputStream fos = new FileOutputStream(new File(tempFile));
                        downloadFile(pathList[1], fos);
                    }
                    // The callback fires only when a library URL was given; a template downloaded
                    // on its own goes unreported.
                    if(engFile!=null){
                        if (mOnUpdateCallback != null)
                            mOnUpdateCallback.onEngineUpdate(engFile, tempFile);
                    }
				} catch (BaseException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * The result becomes the part after the dash in the token built by queryPrecisedResult.
     */
    private String encrypt(String text) {
        return b.toMD516(text + "-YOUR_KEY_SALT");
    }

    /**
     * Detect path type.
     * @param path
     * @return path type
     */
    public int DetectImagePathType(String path){
        return BCREngine.DetectImagePathType(path);
    }

	/**
	 * The order must match REGION_CH through REGION_EU, because getAPI indexes this array with
	 * currentRegionCode.
	 */
	String BAPILIST[] = new String[] {
		"https://bcrs-cn.ocr-service.example/bcr",
		"https://bcrs-jp.ocr-service.example/bcr",
		"https://bcrs-us.ocr-service.example/bcr",
		"https://bcrs-eu.ocr-service.example/bcr"
	};

    /**
     * Query updates for cards.
     * This function should not be used by other app.
     * @param cards contact card
     * @return
     * @throws BaseException
     */
	@Deprecated
	private ContactInfo[] QueryCardUpdates(final ContactInfo[] cards) throws BaseException{
		// Posts {device_id, vendor_id, time_stamp, token, data:[...]}; each card adds person_id
		// and image_eigenvalue only when present, and vcf_info always.
		final String path= "/dm/cardupdate";
		final ContactInfo[] result=new ContactInfo[cards.length];
        operation(path, new RequestHandler() {
            @Override
            public void post(HttpsURLConnection conn) {
                try{
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    OutputStream os=conn.getOutputStream();
                    JsonWriter jsonWriter=new JsonWriter(new OutputStreamWriter(os,"utf-8"));

                    jsonWriter.beginObject();
                    jsonWriter.name("device_id");
                    jsonWriter.value(deviceId);
                    jsonWriter.name("vendor_id");
                    jsonWriter.value(vendorId);
					String timeStamp = (System.currentTimeMillis() / 1000) + "";
					jsonWriter.name("time_stamp").value(timeStamp);
					// This request uses the engine's GenToken instead of the encrypt() token used
					// by the precise-result query.
					jsonWriter.name("token").value(BCREngine.GenToken(timeStamp));
                    jsonWriter.name("data");
                    jsonWriter.beginArray();
                    for(ContactInfo d:cards){
						jsonWriter.beginObject();
						if(d.getPersonId()!=null) {
							jsonWriter.name("person_id");
							jsonWriter.value(d.getPersonId());
						}
						if(d.hasFeature()){
							jsonWriter.name("image_eigenvalue").value(d.getFeatureBase64());
						}
						jsonWriter.name("vcf_info");
						JsonValueWriter.write(jsonWriter, d.toJSONObject());
						jsonWriter.endObject();
						jsonWriter.flush();
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    jsonWriter.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseOk(HttpsURLConnection conn, int sum) throws BaseException {
                try {
                    String r = getBody(conn.getInputStream());
                    JSONObject json = new JSONObject(r);
                    int result_code=json.optInt("code");
                    // A non-zero code becomes a BaseException carrying the server's message.
                    if(result_code!=0){
                        throw new BaseException(result_code, json.optString("message"));
                    }
                    JSONArray data = (JSONArray) json.get("data");
                    // Results map to cards by index; if data is shorter than cards, getJSONObject
                    // throws, the JSONException is printed, and the remaining entries stay null.
                    for(int i = 0,l=result.length; i < l; i++){
                        JSONObject vcf_info = data.getJSONObject(i);
                        result[i] = new ContactInfo(vcf_info);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
		return result;
	}

	private String report() throws BaseException{
		// Sends the update query only for the request it makes; the URLs are thrown away and null
		// is always returned.
		querySDKUpdate();
		return null;
	}
	private void innerCheck(long targetTimeMillis) {
		final long timeSpan = 365L * 24 * 60 * 60 * 1000;
		// Once more than a year has passed since targetTimeMillis, every call raises the InitTimes
		// count and sends a report.
		if (System.currentTimeMillis() > targetTimeMillis + timeSpan) {
			int times = mInnerUtil.getInt("InitTimes", 0);
			times++;
			mInnerUtil.putInt("InitTimes", times);
			if (times % 1 == 0) {
				sendReport();
			}
		}
	}

	void ReportCheck() {
		switch (type_of_report) {
			case TYPE_REPORT_EVERY_TIME:
				sendReport();
				break;
			case TYPE_REPORT_AFTER_YEAR:
				// The install time is written on the first call in this mode, so the year is
				// counted from that first ReportCheck call.
				long installTime = mInnerUtil.getLong("PELROFEN-SDK-INSTALL-TIME", -1L);
				if (installTime == -1) {
					installTime = System.currentTimeMillis();
					mInnerUtil.putLong("PELROFEN-SDK-INSTALL-TIME", installTime);
				}
				innerCheck(installTime);
				break;

			default:
				break;
		}
	}

	void sendReport(){
		// The request runs on its own thread; failures are only printed and never reach the
		// caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					report();
				} catch (BaseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	private String urlencode(String url){
		try {
			// If UTF-8 is unavailable, the raw string is returned unencoded.
			return URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

    /**
     * Detect card edge from yuv data.
     * @param yuv yuv data
     * @param w width
     * @param h height
     * @return edge points, or null on failure
     */
	public int[] DetectCardEdge(byte []yuv, int w, int h){
        // The engine fills eight values for one card; any negative code returns null instead of
        // the buffer.
        int[] buf=new int[8];
        int ret= BCREngine.DetectCardEdge(yuv,w,h,buf);
        if(ret<0)
            return null;
        return buf;
    }
    /**
     * Detect card edges.
     * @param data data
     * @param w width
     * @param h height
     * @param format DETECT_YUV420SP for preview frame data, DETECT_RGB for encoded image data
     * @return edge points, 8 values per card, or null on failure
     */
    public List<Integer> DetectCardEdgeArray(byte []data, int w, int h, int format){
        Log.d("DetectCardEdge","start");
        // Room for at most 10 cards of 8 values; the engine's non-negative return is the card
        // count, so 2 cards yield 16 list entries, and 0 yields an empty list rather than null.
        int[] buf=new int[10*8];
        int ret= BCREngine.DetectCardEdgeArray(data,w,h,buf,format);
        Log.d("DetectCardEdge","end");
        if(ret<0)
            return null;
        List<Integer> list=new ArrayList<Integer>();
        for(int i=0;i<ret*8;i++){
            list.add(buf[i]);
        }
        Log.d("DetectCardEdge","return");
        return list;
    }

	public int DetectImageType(byte[ ] data, int nWidth, int nHeight){
		return BCREngine.DetectImageType(data, nWidth, nHeight);
	}


	public int ImageProcessDataWithBorder(byte []jpgData,int[] border,String path){
        // The engine takes the output path before the border array, the reverse of this method's
        // parameter order.
        return BCREngine.ImageProcessDataWithBorder(jpgData,path,border);
    }

	/**
	 * Adapts a plain ResultCallback, or null, to ProgressCallback: progress always answers 1, and
	 * the other events return true when there is no inner callback.
	 */
	static class DefaultProgressCallback implements ProgressCallback{
		ResultCallback callback;
		public DefaultProgressCallback(ResultCallback callback) {
			this.callback = callback;
		}

		@Override
		public int onProgress(int percent) {
			return 1;
		}

		@Override
		public boolean onImageProcessed(int ret, String file) {
			if(callback!=null)
				return callback.onImageProcessed(ret, file);
			return true;
		}

		@Override
		public boolean onRecognize(int result, ContactInfo cardInfo) {
			if(callback!=null)
				return callback.onRecognize(result, cardInfo);
			return true;
		}

		@Override
		public boolean onReceivePrecisedResult(int ret, ContactInfo cardInfo) {
			if(callback!=null)
				return callback.onReceivePrecisedResult(ret, cardInfo);
			return true;
		}
	}
	/**
	 * Stays REGION_OTHER unless InitEngine sets it for the matching vendor string; both getAPI and
	 * queryPrecisedResult read it.
	 */
	int currentRegionCode=REGION_OTHER;
	/**
	 * Get region code
	 * @return -1->other code 1->japan, 2->us, 3->eu
	 */
	private int getRegionCode(){
		// The default locale's country picks the region: "US" gives REGION_US, "DE" gives
		// REGION_EU, and "CN" gives REGION_OTHER; REGION_CH is never returned here, only set
		// through utf8 in InitEngine.
		String country = Locale.getDefault().getCountry();
		final String EU[]=new String[]{"AT","BE","BG","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IT","LV","LT","LU","MT","NL","PL",
				"PT","RO","SK","SI","ES","SE","GB","NO","IS","LI"};
		if("US".equalsIgnoreCase(country)) return REGION_US;
		if("JP".equalsIgnoreCase(country)) return REGION_JP;
		for(String s : EU){
			if(s.equalsIgnoreCase(country)){
				return REGION_EU;
			}
		}
		return REGION_OTHER;
	}
}
