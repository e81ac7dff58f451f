package com.pelrofen.nativelib;

import android.content.Context;

import com.pelrofen.sdk.BCRSDK;

import java.io.FileDescriptor;
import java.util.Arrays;

/**
 * Static JNI wrapper around the native card engine. Engine state is global to the process, so
 * every method here acts on the same native instance. Status codes from the native calls are the
 * constants declared below.
 */
public class BCREngine {
    static {
        // Runs on first use of the class. If the library cannot be loaded, this throws
        // UnsatisfiedLinkError and the class fails to initialize, so no native method below can be
        // reached.
        System.loadLibrary("BCREngine");
    }

    /**
     * One static callback is shared by every recognition, whoever started it.
     */
    static BCRSDK.ProgressCallback sCallback;

	/*
	 * Language options for OCR.
	 */

    /**
     * Chinese simplified
     */
    public static final int ISLangOpt_Chinese_Simp = 5;

    /**
     * Chinese Traditional
     */
    public static final int ISLangOpt_Chinese_Trad = 6;

    /**
     * English
     */
    public static final int ISLangOpt_English = 11;

    /**
     * Japanese
     */
    public static final int ISLangOpt_Japanese = 22;

    /**
     * Korean
     */
    public static final int ISLangOpt_Korean = 23;


    /**
     * Hungarian
     */
    public static final int ISLangOpt_Hungarian = 61;

    /**
     * German
     */
    public static final int ISLangOpt_German = 50;

    /**
     * Dutch
     */
    public static final int ISLangOpt_Dutch= 47;

    /**
     * Finnish
     */
    public static final int ISLangOpt_Finnish= 48;

    /**
     * French
     */
    public static final int ISLangOpt_French= 49;

    /**
     * Norwegian
     */
    public static final int ISLangOpt_Norwegian= 53;

    /**
     * Swedish
     */
    public static final int ISLangOpt_Swedish= 56;

    /**
     * Danish
     */
    public static final int ISLangOpt_Danish= 46;

    /**
     * Italian
     */
    public static final int ISLangOpt_Italian= 52;

    /**
     * Portuguese
     */
    public static final int ISLangOpt_Portuguese= 54;

    /**
     * Spanish
     */
    public static final int ISLangOpt_Spanish= 55;

    /**
     * Russian
     */
    public static final int ISLangOpt_Russia= 59;



    /****************************************************************************
     *                      Recognition result attribute codes
     ****************************************************************************/

    /**
     * No attribute.
     */
    public static final int AttrbStyle_NONE = 0;

    /**
     * Name
     */
    public static final int AttrbStyle_NAME = 1;

    /**
     * Name part1, first name
     */
    public static final int AttrbStyle_FIRST_NAME = 2;
    /**
     * Name part2, last name
     */
    public static final int AttrbStyle_LAST_NAME = 3;
    /**
     * Worktel
     */
    public static final int AttrbStyle_WORKTEL = 4;
    /**
     * Hometel
     */
    public static final int AttrbStyle_HOMETEL = 5;

    /**
     * Fax
     */
    public static final int AttrbStyle_FAX = 6;
    /**
     * Mobile phone
     */
    public static final int AttrbStyle_MOBILE = 7;

    /**
     * Email
     */
    public static final int AttrbStyle_EMAIL = 8;
    /**
     * Web
     */
    public static final int AttrbStyle_WEB = 9;
    /**
     * Title
     */
    public static final int AttrbStyle_JOBTITLE = 10;
    /**
     * Company
     */
    public static final int AttrbStyle_COMPANY = 11;
    /**
     * Address
     */
    public static final int AttrbStyle_ADDRESS = 12;
    /**
     * Postcode
     */
    public static final int AttrbStyle_POSTCODE = 13;
    /**
     * Memo
     */
    public static final int AttrbStyle_NOTE = 14;
    /**
     * IM
     */
    public static final int AttrbStyle_IM = 15;
    /**
     * SNS
     */
    public static final int AttrbStyle_SNS = 16;
    /**
     * Department
     */
    public static final int AttrbStyle_DEPARTMENT = 17;
    /**
     * OtherName
     */
    public static final int AttrbStyle_OTHERNAME = 18;
    /**
     * Company register code
     */
    public static final int AttrbStyle_COMPANY_REGISTER_CODE = 19;

    /**
     * Memory alignment error.
     */
    static public final int OCR_ERROR_MEMORY_ALIGHMENT = -2;

    /**
     * Memory pointer error.
     */
    static public final int OCR_ERROR_MEMORY_POINTER = -1;

    /**
     * Failed to allocate memory.
     */
    static public final int OCR_ERROR_MEMORY_ALLOCATION = -3;

    /**
     * The engine lost focus.
     */
    static public final int OCR_LOSE_FOCUS = -4;

    /**
     * Light too weak.
     */
    static public final int OCR_LIGHT_TOO_WEAK = -5;

    /**
     * Illegal point or rectangle.
     */
    static public final int OCR_ERROR_ILLEGAL_POINT_OR_RECT = -6;

    /**
     * Not recognizable.
     */
    static public final int OCR_NOT_RECOGNIZABLE = -7;

    /**
     * No text line in page.
     */
    static public final int OCR_NO_TEXT_LINE_IN_PAGE = -8;

    /**
     * The engine has not been initialized.
     */
    static public final int OCR_ERROR_INITIALIZE = -9;

    /**
     * Bad input data.
     */
    static public final int OCR_ERROR_BADINPUTDATA = -10;

    /**
     * The user has canceled the OCR operation.
     */
    static public final int OCR_CANCELED_BY_USER = -11;

    /**
     * Language conflict
     */
    static public final int OCR_LANGUAGE_CONFICT = -90;

    /**
     * Language not supported.
     */
    static public final int OCR_LANGUAGE_NOT_SUPPORTED = -100;

	/*
	 *
	 * The NativeFunc method access
	 */

    @Deprecated
    private static native int InitEngineByFD(FileDescriptor fd, long offset, long size);

    private static native int InitEngineByPath(Context context, String name, String applicationId,
                                               String phone_md5, String model, String cloudAppid);

    static void analytis(Context context) {
    }

    public static int InitEngine(Context headContext, String bcrCloudData, String bcrCloudServer,
                                 String phone_md5, String model, String cloudAppid) {
        analytis(headContext);
        // Arguments are passed by position. bcrCloudData becomes the native name and
        // bcrCloudServer becomes applicationId.
        int ret = InitEngineByPath(headContext, bcrCloudData, bcrCloudServer, phone_md5, model, cloudAppid);

        // The native status is returned unchanged. Callers compare it against the OCR_* codes.
        return ret;
    }

    public static native void ReleaseEngine();

    /**
     * Return the version of native engine
     */
    public static native String GetVersion();

    /**
     * Return the vendor of native engine
     */
    public static native String GetVendor();

    /**
     * Processes an image file.
     *
     * @param dataPath The source image.
     * @param savePath The destination image.
     */
    public static native int ImageProcess(String dataPath, String savePath);

    /**
     * Processes image data.
     *
     * @param data     The source image data.
     * @param savePath The destination image.
     */
    public static native int ImageProcessData(byte[] data, String savePath);

    /**
     * Processes image data with the given card border.
     *
     * @param data           The source image data.
     * @param savePath       The destination image.
     * @param cardBorderInfo The card border.
     */
    public static native int ImageProcessDataWithBorder(byte[] data, String savePath, int[] cardBorderInfo);

    /**
     * Set languages, it is used for OCR.
     */
    public static native int SetLanguage(final int languages[]);

    /*
     * Turns the image at inputPath by rotation degrees, scales it and writes it to outPath at quality.
     */
    public static native int ScaleImage(String inputPath, int rotation, float scale, int quality, String outPath);

    /**
     * Called from Native code.
     *
     * @return The callback's result, or 1 when no callback is set.
     */
    public static int onBCRProgress(int percent) {
        // Reads the field once into a local. A concurrent SetProgressCallback(null) between the
        // check and the call therefore cannot cause a NullPointerException.
        BCRSDK.ProgressCallback callback = sCallback;
        if (callback != null) {
            return callback.onProgress(percent);
        }

        // With no callback installed the native side always receives 1.
        return 1;
    }

    /**
     * Set the progress callback of bcr engine.
     *
     * @param callback The progress callback for bcr engine
     */
    public static void SetProgressCallback(BCRSDK.ProgressCallback callback) {
        // Replaces any previous callback for all later recognitions. Passing null makes
        // onBCRProgress fall back to returning 1.
        sCallback = callback;
    }

    /**
     * The native code fills the passed Result in place and also returns a status. The public
     * overloads below copy that status into Result.result.
     */
    private static native int RecognizeCard(String path, Result result, int headAngle);

    public static Result RecognizeCard(String path) {
        Result contacts = new Result();
        // A Result is returned even on failure. Check getResultCode() before reading items, which
        // stays null unless the native code sets it.
        contacts.result = RecognizeCard(path, contacts, 1);
        return contacts;
    }

    private static native int RecognizeCardData(byte[] idimageData, Result contacts, int headAngle);

    public static Result RecognizeCard(byte[] idimageData) {
        Result contacts = new Result();
        // Same contract as the path overload: the status goes into result and items may be null.
        contacts.result = RecognizeCardData(idimageData, contacts, 1);

        return contacts;
    }

    /**
     * Recognize YUV card image
     *
     * @param YUVData input YUV image
     * @param width   image width
     * @param height  image height
     */
    private static native int RecognizeCardYUV(byte[] YUVData, int width, int height, Result contacts);

    public static native String GenToken(String longToken);

    public static native String DecodeQRYUV(byte[] YUVData, int width, int height);

    public static native int DetectImagePathType(String path);

    public static native int DetectImageType(byte[] idimageData, int width, int height);

    /**
     * result is an output array that the caller allocates and the native code writes into.
     */
    public static native int DetectCardEdge(byte[] imageData, int width, int height, int[] result);

    /**
     * Same output contract as DetectCardEdge; format is BCRSDK.DETECT_YUV420SP or DETECT_RGB.
     */
    public static native int DetectCardEdgeArray(byte[] imageData, int width, int height, int[] result, int format);

    /**
     * The result of recognize namecard by bcr engine native library. The format of recognition result.
     *
     */
    public static class Result {
        /**
         * Null until the native recognition assigns it. A fresh Result has no items.
         */
        public ResultItem[] items;
        public int rotateAngle;
        /**
         * Holds the status copied from the native return value. On failure it holds one of the
         * negative OCR_* codes.
         */
        public int result;
        public byte[] feature;

        public ResultItem[] getContactInfo() {
            return items;
        }

        public int getResultCode() {
            return result;
        }

        public int getRotateAngle() {
            return rotateAngle;
        }

        /**
         * Does not throw when items is null, because Arrays.toString prints "null" in that case.
         */
        public String toString() {
            return "Result [rotateAngle=" + rotateAngle + ", items=\n"
                    + Arrays.toString(items) + ", result=" + result + "]";
        }
    }

    /**
     * One recognized field of a card. AttrbStyle is compared against the AttrbStyle_* codes
     * declared above.
     */
    public static class ResultItem {
        /**
         * Preallocated with eight ints, so a new item reads as all zeros until the native code
         * writes it.
         */
        public int[] Rect = new int[8];
        public String Content;
        public int AttrbStyle;
        public String[] extraData;

        public String getContent() {
            return Content;
        }

        public int getType() {
            return AttrbStyle;
        }

        public String toString() {
            return "ResultItem [AttrbStyle=" + AttrbStyle + ", Content="
                    + Content + "]\n";
        }

    }
}
