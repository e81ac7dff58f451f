/*
 * Shows a captured card image with draggable corners, trims and optionally enhances it, and sends
 * the result for card recognition. After the scanner SDK initializes on a worker, the image is
 * loaded into the corner editor and its border is detected. The first save press decodes the
 * region, dewarps it with a progress animation, builds enhancement thumbnails and writes the
 * trimmed file; later presses submit that file or its enhanced version. Worker threads do the
 * engine work and hand results back through taskRunner.runOnMainThread or progressHandler, and the
 * fields holding bitmaps, paths and corner bounds are shared between those threads. Two observers
 * on the shared camera view model re-run the load for a new capture and copy recognition results
 * into the edited card.
 */
package com.pelrofen.salesforcecard.edit;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.ui.HorizontalListView;
import com.pelrofen.salesforcecard.util.BitmapUtil;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.scanner.CommonUtil;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.scanner.ScannerSDK;
import com.pelrofen.view.ImageEditView;
import com.pelrofen.view.MagnifierView;
import com.pelrofen.view.RotateBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CropFragment extends BaseFragment {

    /**
     * JPEG quality for the enhanced file written by enhanceImage; the plain trimmed file is saved
     * at quality 100 instead.
     */
    private static int saveQuality = 60;
    /** 切边图像显示区域的宽 */
    public static int targetWidth = 800;
    /**
     * Static, so every instance shares both target sizes; computeDecodeSize overwrites them before
     * prepareTrim decodes the trim region.
     */
    public static int targetHeight = 1280;
    /**
     * Integer half of the decoded bitmap's width, raised to MIN_RESOLUTION when smaller;
     * createScaledCopy fits the progress-animation source inside a square of this side.
     */
    private static double minTrimSize;

    /**
     * Message codes for progressHandler: DISPLAY_THUMB and PROCESS carry a bitmap to show,
     * PROCESS_IMAGE carries only a percent and has no action there.
     */
    private static final int HANDLER_DEWARP_DISPLAY_THUMB = 1007;
    private static final int HANDLER_DEWARP_PROCESS = 1005;
    private static final int HANDLER_DEWARP_PROCESS_IMAGE = 1006;
    /**
     * Argument keys written by newInstance and read back in initViews.
     */
    private static final String KEY_INDEX = "index";
    private static final String KEY_IS_FRONT = "isFront";

    private TextView titleView;
    private TextView reshootText;
    private TextView okButton;
    private FrameLayout imageContainer;
    private ImageView previewView;
    private View enhanceList;
    private MagnifierView magnifierView;

    /**
     * Capture being edited, chosen in initViews or replaced by the processing observer;
     * onSdkInitResult loads it once the SDK reports success.
     */
    private String originalPath;
    /**
     * Output of enhanceImage; whether this file exists at save time decides if the enhanced or the
     * plain trimmed file is sent for recognition.
     */
    private String trimResultPath;

    private ThumbnailGenerator thumbnailGenerator;
    private ScanCacheManager scanCacheManager;

    /**
     * Native context created in initSdk's worker and used by the corner check, trimBitmap, the
     * dewarp listener and thumbnailGenerator; it is destroyed before each re-init and in
     * onDestroy.
     */
    private int engineContext;
    /**
     * False until initSDK returns 0; onClick ignores save while it is false, and the processing
     * observer resets it before re-initializing.
     */
    private boolean sdkInitialized;

    /**
     * Trim region decoded by prepareTrim; progressHandler later replaces it with each frame it
     * displays.
     */
    private Bitmap decodedBitmap;
    private RotateBitmap rotateBitmap;
    private int rotation = 0;
    /**
     * Trimmed image decoded at reduced size by loadTrimResultBitmap; showPreview displays it and
     * enhancedBitmap is copied from it.
     */
    private Bitmap originalEnhanceBitmap;
    private Bitmap previewBitmap;
    /**
     * Copy of the latest decoded result kept for the preview; enhanceImage recycles the old copy
     * before reloading.
     */
    private Bitmap enhancedBitmap;
    /** 缩放比例 */
    float scaleRatio = 1.0F;
    /**
     * Index into editViewModel.getCards() of the card being edited; isFront picks whether its time
     * or backTime keys the image paths.
     */
    private int fragmentIndex;
    private boolean isFront;
    /**
     * Factor set by createScaledCopy and reused by DewarpProgressListener.prepare to map region
     * points onto the scaled source.
     */
    private double trimScale;

    /**
     * JPEG of decodedBitmap written in prepareTrim and handed to thumbnailGenerator together with
     * sourcePath.
     */
    private String thumbPath;

    private View rotateButton;
    private AlertDialog loadingDialog;

    private LoginViewModel loginViewModel;
    private EditViewModel editViewModel;
    private CameraViewModel cameraViewModel;

    /**
     * Border found by detectBorder, placed on the editor together with scaleRatio.
     */
    private float[] originalBounds = null;
    /** 选择的图像处理模式*/
    private int enhanceModeIndex = 0;
    private int baseEnhanceMode;
    /**
     * Thumbnails by list position: slot 0 holds the unenhanced crop and slots 1 to 5 the engine
     * modes in mapEnhanceModeToAlgorithm order; the adapter shows an empty image for a null or
     * recycled slot.
     */
    private Bitmap[] enhancedBitmaps = new Bitmap[7];
    /**
     * List labels, taken from the resource array unless loadTexts finds all six translations.
     */
    private String[] enhanceModeNames;

    /**
     * Full-size capture path set by ImageLoadTask; prepareTrim decodes from it and the trim worker
     * trims it.
     */
    String sourcePath;
    private DewarpProgressListener dewarpListener;
    private Bitmap dewarpedBitmap;
    /**
     * Created lazily by runEnhanceTasks, reused for later trims and shut down in onDestroy.
     */
    private ExecutorService dewarpExecutor = null;
    /** 等待增强的切边图路径 */
    private String waitTrimPath;
    /**
     * Read from the editor with getRegion(true) in prepareTrim and then overwritten entry by entry
     * with trimRegion; dewarping and the progress overlay both use it.
     */
    private int[] innerTrimRegion;
    private String cacheDir;
    /**
     * Toast shown when recognition reports no usable result.
     */
    private String changeToastText;

    /**
     * Binds views and the activity-scoped view models, which are shared with other screens of the
     * same activity, then resolves the image path and starts SDK init. Observers are registered
     * against the view lifecycle, so they stop with the view.
     */
    @Override
    public void initViews() {

        bindClickById(R.id.back_btn);
        bindClickById(R.id.reset_btn);
        titleView = findView(R.id.title_text);
        reshootText = findView(R.id.reshoot_text);
        okButton = findView(R.id.save_btn);
        okButton.setOnClickListener(this);
        imageContainer = findView(R.id.image_container);
        rotateButton = findView(R.id.rotate_btn);
        rotateButton.setOnClickListener(this);
        magnifierView = findView(R.id.magnifierView);
        previewView = findView(R.id.preview);
        enhanceList = findView(R.id.enhance_list);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);

        // Missing keys default to index 0 and the front side.
        fragmentIndex = getArguments().getInt(KEY_INDEX, 0);
        isFront = getArguments().getBoolean(KEY_IS_FRONT, true);

        // An index past the card list skips all setup, so the SDK is never initialized here and
        // save does nothing.
        if (editViewModel.getCards().size() > fragmentIndex) {
            CardItem task = editViewModel.getCards().get(fragmentIndex);
            titleView.setText(task.date + " " + getResources().getString(R.string.string_edit_title));
            // 优先使用第一个路径，无效时使用第二个路径
            if (isFront) {
                if (!CommonUtils.isPathValid(originalPath = editViewModel.getBackImagePath(task.time))) {
                    originalPath = editViewModel.getFrontImagePath(task.time);
                }
            } else {
                if (!CommonUtils.isPathValid(originalPath = editViewModel.getBackImagePath(task.backTime))) {
                    originalPath = editViewModel.getFrontImagePath(task.backTime);
                }
            }

            // Save starts the trim on its first press and submits for recognition afterwards;
            // reusePreviousTrim is set to true only by the processing observer.
            pendingRegionTrim = true;
            reusePreviousTrim = false;
            // Eight values, matching the editor's getRegion output; detectBorder and the corner
            // listener refill both arrays together.
            trimBounds = new int[8];
            trimBoundsFloat = new float[8];

            // Must precede loadTexts, which replaces these names only when every translation is
            // present.
            enhanceModeNames = getResources().getStringArray(R.array.enhance_mode_names);
            loadTexts();

            // Created before initSdk because the chain started there posts through taskRunner,
            // both on SDK failure and from ImageLoadTask.
            taskRunner = new ThreadUtil();
            initSdk();
            // Set after initSdk returns; these paths are first read once the user presses save, by
            // prepareTrim, trimImage and onClick.
            cacheDir = getContext().getExternalFilesDir(null).getAbsolutePath();
            waitTrimPath = cacheDir + File.separator + "oriTrimWaitEn.jpg";
            trimResultPath = cacheDir + File.separator + "oriTrimResult.jpg";
            // Fires on every processing change: the screen always goes back, and on true with a
            // pending card the editor is rebuilt for that card's back image.
            cameraViewModel.getProcessing().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean processing) {
                    goBack();
                    if (processing) {
                        taskRunner.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first pending card is used.
                                if (cameraViewModel.getPendingCards().size() > 0) {
                                    CardItem item = cameraViewModel.getPendingCards().get(0);
                                    originalPath = editViewModel.getBackImagePath(item.time);
                                    // Makes the precised observer copy the back image from
                                    // originalPath instead of from the card's last scan.
                                    reusePreviousTrim = true;
                                    // Blocks save until the new initSDK call reports success.
                                    sdkInitialized = false;
                                    // Frees the previous native context before initSdk creates a
                                    // new one; 0 means none was created.
                                    if (engineContext != 0 && scannerSdk != null) {
                                        scannerSdk.destroyContext(engineContext);
                                    }
                                    initSdk();
                                }
                            }
                        });
                    }
                }
            });
            // On true with at least one recognized card, the edited card's images are copied under
            // a new timestamp and the card is updated; any other value shows changeToastText.
            cameraViewModel.getPrecisedResult().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean precised) {
                    if (precised && cameraViewModel.getRecognizedCards().size() > 0) {
                        if (editViewModel.getCards().size() > fragmentIndex) {
                            CardItem task0 = editViewModel.getCards().get(fragmentIndex);
                            CardItem task = cameraViewModel.getRecognizedCards().get(0);
                            long scanTime = isFront ? task.time : task.backTime;
                            long lastScanTime = isFront ? task0.time : task0.backTime;
                            // New key for both image copies; the back copy's source depends on
                            // reusePreviousTrim, while the front copy always comes from the
                            // recognized card's scanTime.
                            long curTime = System.currentTimeMillis();
                            if (reusePreviousTrim) {
                                CommonUtils.copyFile(originalPath, editViewModel.getBackImagePath(curTime));
                            } else {
                                CommonUtils.copyFile(editViewModel.getBackImagePath(lastScanTime), editViewModel.getBackImagePath(curTime));
                            }

                            if (isFront) {
                                // recognized is the same object as task0, so these assignments
                                // change the card held in editViewModel's list in place.
                                CardItem recognized = task0;
                                recognized.time = curTime;
                                recognized.date = CommonUtils.formatTime(curTime);
                                recognized.cid = task.cid;
                                recognized.company = task.company;
                                recognized.department = task.department;
                                recognized.name = task.name;
                                recognized.pinyinName = task.pinyinName;
                                recognized.title = task.title;
                                recognized.phone = task.phone;
                                recognized.workPhone = task.workPhone;
                                recognized.email = task.email;
                                recognized.nickName = task.nickName;
                            } else {
                                // Back side: only the timestamp moves and the recognized fields
                                // are not copied.
                                task0.backTime = curTime;
                            }

                            CommonUtils.copyFile(editViewModel.getFrontImagePath(scanTime), editViewModel.getFrontImagePath(curTime));
                            // Leaves the recognized card as the only pending card and empties the
                            // recognized list.
                            cameraViewModel.getPendingCards().clear();
                            cameraViewModel.addPendingCard(task);
                            cameraViewModel.clearRecognized();
                            editViewModel.setShowProgress(reusePreviousTrim);
                            LogUtil.logError("crop scanTime = " + scanTime + " curTime = " + curTime + " isFront = " + isFront);
                        }
                    } else {
                        // Shown on the main thread, and only while the fragment still has an
                        // activity.
                        taskRunner.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    CommonUtils.showToast(getActivity(), changeToastText, Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private boolean pendingRegionTrim;
    private boolean reusePreviousTrim;

    /**
     * Replaces any previous editor with a freshly inflated ImageEditView, so corners and image
     * from an earlier load are dropped, then creates a new ScannerSDK and initializes it off the
     * main thread.
     */
    private void initSdk() {
        imageContainer.removeAllViews();
        imageEditView = (ImageEditView) LayoutInflater.from(getActivity()).inflate(R.layout.image_edit_layout2, null);
        imageContainer.addView(imageEditView);
        imageEditView.setDrapPoint(R.drawable.gray_point);
        imageEditView.setRegionVisibility(false);
        imageEditView.setOnCornorChangeListener(new CornorChangeListener());
        imageEditView.setOffset(getResources().getDimension(R.dimen.edit_offset));
        scannerSdk = new ScannerSDK();
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // engineContext is created whether or not init returned 0; the result reaches
                // onSdkInitResult on this same worker thread.
                int result = scannerSdk.initSDK(getActivity(), "SCANNER_SDK_APP_KEY");
                engineContext = scannerSdk.initThreadContext();
                onSdkInitResult(result);
                LogUtil.logDebug("initSDK " + result + " mEngineContext = " + engineContext);
            }
        });
    }

    /**
     * Builds the enhancement strip after trimImage has a result. Item width comes from
     * getItemSize, or from a 4.5th of the screen width when the editor has no width yet, so four
     * and a half items fit: a 1080 px wide screen gives 240 px items.
     */
    private void setupEnhanceList() {
        // Does nothing unless the layout's enhance_list view is a HorizontalListView.
        if (enhanceList instanceof HorizontalListView) {
            int[] itemSize = getItemSize();
            if (itemSize[0] <= 0) {
                DisplayMetrics outMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

                Display display = wm.getDefaultDisplay();
                display.getMetrics(outMetrics);
                itemSize[0] = (int) (outMetrics.widthPixels / 4.5f);
            }
            final int oneItemWidth = itemSize[0];
            LogUtil.logDebug(" oneItemWidth=" + oneItemWidth);
            HorizontalListView filterList = (HorizontalListView) enhanceList;

            int padding = getResources().getDimensionPixelSize(R.dimen.dimen_6dp);
            // Image side is the item width less the 6dp padding on both sides, e.g. 240 - 2 * 18 =
            // 204 px at density 3.
            final int imgViewSize = oneItemWidth - padding - padding;
            BaseAdapter adapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    // Count follows the label array, so a label whose thumbnail slot is empty
                    // shows no image.
                    return enhanceModeNames.length;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ImageView imageView;
                    TextView filterNameView;
                    // A reused row keeps the sizes set when it was inflated, so only its child
                    // views are looked up.
                    if (convertView == null) {
                        convertView = View.inflate(getContext(), R.layout.photo_filter_list_item, null);
                        convertView.setMinimumWidth(oneItemWidth);
                        imageView = convertView.findViewById(R.id.id_bitmap_imageview);
                        filterNameView = convertView.findViewById(R.id.tv_filter_name);
                        filterNameView.setMinimumWidth(imgViewSize);
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        layoutParams.height = layoutParams.width = imgViewSize;
                        imageView.setLayoutParams(layoutParams);
                    } else {
                        imageView = convertView.findViewById(R.id.id_bitmap_imageview);
                        filterNameView = convertView.findViewById(R.id.tv_filter_name);

                    }
                    RelativeLayout rl_filter = convertView.findViewById(R.id.rl_filter);
                    try {
                        // Null or recycled thumbnails show as empty, e.g. before runEnhanceTasks
                        // fills a slot or after recycleEnhancedBitmaps.
                        if (enhancedBitmaps[position] != null && !enhancedBitmaps[position].isRecycled()) {
                            imageView.setImageBitmap(enhancedBitmaps[position]);
                        } else {
                            imageView.setImageBitmap(null);
                        }
                        // Rows are reused, so every row resets its background: the selected
                        // position gets the frame, the others the black background.
                        if (enhanceModeIndex == position) {
                            rl_filter.setBackgroundDrawable(getResources().getDrawable(R.drawable.filter_frame));

                        } else {
                            rl_filter.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_bg));
                        }
                    } catch (Exception e) {
                        LogUtil.logDebug(e.getMessage());

                    }
                    LogUtil.logDebug("getView mEnhanceModeIndex=" + enhanceModeIndex + " pos=" + position);
                    filterNameView.setText(enhanceModeNames[position]);

                    return convertView;
                }
            };
            filterList.setAdapter(adapter);
            // 选择目标
            filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    enhanceModeIndex = position;
                    LogUtil.logDebug("mEnhanceModeIndex=" + enhanceModeIndex);
                    // Enhancement needs a decoded trimmed image; the worker re-enhances from the
                    // saved trimmed file and enhanceImage dismisses the dialog when done.
                    if (originalEnhanceBitmap != null) {
                        showLoadingDialog();
                        taskRunner.runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                enhanceImage(mapEnhanceModeToAlgorithm(position));
                            }
                        });
                    } else {
                        LogUtil.logDebug("mOriginalEnhanceBitmap=" + originalEnhanceBitmap);
                    }
                    // Redraws the rows so the frame moves to the new selection right away, before
                    // the enhanced preview arrives.
                    adapter.notifyDataSetChanged();
                }
            });
            // Scrolls a selection past the fourth item into view: index 5 with 240 px items
            // scrolls (5 - 3.5) * 240 = 360 px.
            if (enhanceModeIndex > 3) {
                filterList.scrollTo((int) ((enhanceModeIndex - 3.5f) * oneItemWidth));
            }
        }
    }

    /**
     * Empty or missing paths are logged and dropped; otherwise ImageLoadTask runs through the
     * editor's post on the main thread and chains into border detection.
     */
    private void loadTrimImageFile(final String imageFilePath) {
        if (TextUtils.isEmpty(imageFilePath)) {
            LogUtil.logDebug("imageFilePath is empty");
            return;
        }
        if (!new File(imageFilePath).exists()) {
            LogUtil.logDebug("imageFilePath is not exist");
            return;
        }
        LogUtil.logDebug("loadTrimImageFile, imageFilePath=" + imageFilePath);
        onTrimStart();
        imageEditView.post(new ImageLoadTask(this, imageFilePath));

    }

    /**
     * Stores the card index and side as arguments, which initViews reads back.
     */
    public static CropFragment newInstance(int index, boolean isFront) {
        CropFragment fragment = new CropFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_INDEX, index);
        bundle.putBoolean(KEY_IS_FRONT, isFront);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 当前图像框有效边界 */
    private int[] trimBounds;
    /**
     * Float mirror of trimBounds, refilled wherever trimBounds changes.
     */
    private float[] trimBoundsFloat;
    /** 正常边界颜色 */
    private int lineColorNormal = 0xFF5F95F5;
    /** 无效边界颜色 */
    private int lineColorInvalid = 0xFFFF9500;
    /**
     * Package-visible, like imageEditView and sourceBitmap below, because ImageLoadTask reads and
     * writes them directly.
     */
    ThreadUtil taskRunner;
    ImageEditView imageEditView;
    // 扫描引擎SDK
    private ScannerSDK scannerSdk;
    Bitmap sourceBitmap;

    /**
     * Clears the view's image before recycling, so the view is not left drawing a recycled bitmap;
     * other views and non-bitmap drawables are left alone.
     */
    public static void recycleImageViewBitmap(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            Drawable draw = iv.getDrawable();
            if (draw instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) draw).getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    iv.setImageBitmap(null);
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Slots are nulled after recycling so the adapter shows them empty instead of touching a
     * recycled bitmap.
     */
    private void recycleEnhancedBitmaps() {
        if (enhancedBitmaps != null) {
            for (int i = 0; i < enhancedBitmaps.length; i++) {
                if (enhancedBitmaps[i] != null && !enhancedBitmaps[i].isRecycled()) {
                    enhancedBitmaps[i].recycle();
                    enhancedBitmaps[i] = null;
                }
            }
        }
    }

    /**
     * Runs on a worker queued by ImageLoadCallback. Decodes the file through the SDK under a
     * short-lived thread context, detects the border, and stores it as originalBounds and,
     * truncated to ints, in trimBounds. The context is destroyed before returning, and only a
     * successful decode posts the region to the main thread.
     */
    final boolean detectBorder(final String path) {
        boolean success = false;
        int context = scannerSdk.initThreadContext();
        LogUtil.logError("detectBorder path = " + path);
        int image = scannerSdk.decodeImageS(path);
        final int[] bitmapSize = BitmapUtil.getImageSize(path);
        if (image != 0) {
            int[] detectedBounds = scannerSdk.detectBorder(context, image);
            this.originalBounds = BitmapUtil.scaleBounds(bitmapSize, detectedBounds);
            float[] fbounds = BitmapUtil.scaleBounds(bitmapSize, detectedBounds);
            if (fbounds != null) {
                for (int i = 0; i < fbounds.length; i++) {
                    // Truncates each coordinate, e.g. 312.8 becomes 312; trimImage later trims
                    // with these ints.
                    trimBounds[i] = (int) fbounds[i];
                    trimBoundsFloat[i] = trimBounds[i];
                }
            }
            scannerSdk.releaseImage(image);
            success = true;
            LogUtil.logError("mOrginBounds " + Arrays.toString(originalBounds));
        } else {
            originalBounds = BitmapUtil.scaleBounds(bitmapSize, null);
        }

        scannerSdk.destroyContext(context);

        if (success) {
            taskRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have left its activity by the time this runs; then nothing
                    // is touched.
                    if (getActivity() != null) {
                        // scaleRatio comes from ImageLoadTask; a value within 0.001 of zero is
                        // replaced by 1 before the region is placed.
                        if (scaleRatio < 0.001 && scaleRatio > -0.001) {
                            scaleRatio = 1.0F;
                        }
                        if (originalBounds != null) {
                            imageEditView.setRegion(originalBounds, scaleRatio);
                            imageEditView.setRegionVisibility(true);
                        }
                        dismissLoadingDialog();
                    }
                }
            });
        }
        return success;
    }

    /**
     * Reuses one dialog until dismissLoadingDialog clears the field; the transparent window
     * background leaves only the inflated progress layout visible.
     */
    final void showLoadingDialog() {
        if (loadingDialog == null) {
            View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.proging_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(loadingView);
            loadingDialog = builder.create();
        }
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * First-save path: prepareTrim decodes the region on the main thread and the editing controls
     * are hidden, then a worker dewarps, builds thumbnails and writes the trimmed file. The
     * worker's trimImage switches to the preview and dismisses the dialog.
     */
    private void startTrim() {
        prepareTrim();
        // A new listener per trim, bound to progressHandler so its frames are applied on the
        // handler's thread.
        dewarpListener = new DewarpProgressListener(progressHandler);
        imageEditView.setRegionVisibility(false);
        rotateButton.setVisibility(View.INVISIBLE);
        magnifierView.setVisibility(View.GONE);
        showLoadingDialog();
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                dewarpAndEnhance();
                // trimImage writes waitTrimPath from the full-size capture and then switches to
                // the preview.
                if (!TextUtils.isEmpty(sourcePath)) {
                    trimImage(sourcePath);
                }
            }
        });
    }

    /**
     * Produces dewarpedBitmap and the thumbnails: with a usable region it dewarps a temporary
     * copy, otherwise or on failure it takes a plain copy of decodedBitmap. Only when that copy
     * also fails are the thumbnails cleared instead of rebuilt.
     */
    private void dewarpAndEnhance() {
        Bitmap.Config config = decodedBitmap.getConfig();
        if (config == null) {
            config = chooseBitmapConfig();
        }
        if (imageEditView.isRegionAvailable()) {
            Bitmap copy = copyBitmap(decodedBitmap, config);
            dewarpedBitmap = dewarpImagePlane(copy, innerTrimRegion);
            // dewarpImagePlane returns its own output bitmap, so the input copy can be freed at
            // once.
            recycleBitmap(copy);
        }
        if (dewarpedBitmap == null) {
            dewarpedBitmap = copyBitmap(decodedBitmap, config);
        }
        Bitmap bitmap = dewarpedBitmap;
        if (bitmap == null) {
            recycleEnhancedBitmaps();
            progressHandler.sendMessage(progressHandler.obtainMessage(1008, 0, 0, decodedBitmap));
        } else {
            runEnhanceTasks(bitmap);
        }
    }

    /**
     * 预处理
     */
    private void prepareTrim() {
        // Both regions come from the editor: getRegion(true) into innerTrimRegion and
        // getRegion(false) into trimRegion.
        if (imageEditView.isRegionVisible()) {
            innerTrimRegion = imageEditView.getRegion(true);
            trimRegion = imageEditView.getRegion(false);
        } else {
            LogUtil.logDebug("getTrimRegions while mImageView.isRegionAvailable() = false");
        }
        // Target sizes must be set before decoding, since decodeTrimBitmap receives targetWidth
        // and targetWidth * targetHeight.
        computeDecodeSize();
        Bitmap.Config conf = chooseBitmapConfig();
        decodedBitmap = BitmapUtil.decodeTrimBitmap(sourcePath, targetWidth, targetWidth * targetHeight,
                conf, false, trimRegion);
        // Afterwards innerTrimRegion holds trimRegion's values, so dewarping and the progress
        // overlay work from the same points as the decode.
        for (int i = 0; i < innerTrimRegion.length; i++) {
            innerTrimRegion[i] = trimRegion[i];
        }
        rotateBitmap = new RotateBitmap(decodedBitmap, rotation);
        // Integer half of the decoded width with a floor of 400: 960 px gives 480, 700 px gives
        // 350 and so 400.
        minTrimSize = decodedBitmap.getWidth() / 2;
        if (minTrimSize < MIN_RESOLUTION) {
            minTrimSize = MIN_RESOLUTION;
        }
        // Singleton built from the application context; onDestroy releases it.
        thumbnailGenerator = ThumbnailGenerator.getInstance(getActivity().getApplicationContext(), null, scannerSdk);

        thumbPath = cacheDir + File.separator + "pretempthumb.jpg";
        // Written at JPEG quality 100 before its path is passed to the generator.
        saveThumbToFile(thumbPath);

        thumbnailGenerator.setImagePaths(sourcePath, thumbPath);
        thumbnailGenerator.setEngineContext(engineContext);

        scanCacheManager = ScanCacheManager.getInstance(getActivity().getApplicationContext());
        // Caching is switched on when it is off but its directory already exists.
        if (!scanCacheManager.isCacheEnabled() && new File(scanCacheManager.getCachePath()).exists()) {
            scanCacheManager.setCacheEnabled(true);
        }
    }

    /**
     * 按屏幕尺寸和可用内存计算解码尺寸
     */
    public void computeDecodeSize() {
        // Screen sides set a minimum of 960 x 1280. The estimate treats decodeHeight squared times
        // 12 bytes as a share of the maximum heap and trims decodeHeight in 50 px-per-density
        // steps. Example: 1080 x 1920 at density 3 with a 128 MiB heap gives 1920 * 1920 * 12 =
        // 44,236,800 bytes, about 33 percent, so the height drops by (3 + 1) * 50 to 1720.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int shortSide = Math.min(metrics.heightPixels, metrics.widthPixels);
        int longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        int decodeWidth = Math.max(shortSide, 960);
        int decodeHeight = Math.max(longSide, 1280);
        float memoryPercent = decodeHeight * decodeHeight * 4 * 3 * 100.0F / Runtime.getRuntime().maxMemory();
        if (memoryPercent > 25.0F) {
            if (memoryPercent > 35.0F) {
                decodeHeight = (int) (decodeHeight - (metrics.density + 2.0F) * 50.0F);
            } else if (memoryPercent > 30.0F) {
                decodeHeight = (int) (decodeHeight - (metrics.density + 1.0F) * 50.0F);
            } else if (memoryPercent > 25.0F) {
                decodeHeight = (int) (decodeHeight - metrics.density * 50.0F);
            }
        }
        // Both values are static, so the last computed size applies to every instance.
        targetWidth = decodeWidth;
        targetHeight = decodeHeight;
    }

    /**
     * Builds the thumbnails: crops the dewarped bitmap to the strip's item aspect, enhances five
     * copies in parallel and blocks this worker until all are done. Slot 0 keeps the unenhanced
     * crop.
     */
    private void runEnhanceTasks(Bitmap bitmap) {
        if (dewarpExecutor == null) {
            // Two threads on devices with more than two cores, otherwise one.
            dewarpExecutor = Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors() > 2) ? 2 : 1);
        }

        int[] enhancedTrimRegion;
        {
            // A short-lived context just for computing the dewarped plane's size; cropToAspect
            // reads its first two entries as a width and a height.
            int context = ScannerEngine.initThreadContext();
            enhancedTrimRegion = ScannerEngine.nativeDewarpImagePlaneForSize(context, bitmap.getWidth(), bitmap.getHeight(),
                    innerTrimRegion);
            ScannerEngine.destroyThreadContext(context);
        }
        final Bitmap compressedBitmap;
        final int previewWidth = getResources().getDimensionPixelSize(R.dimen.dimen_6dp);
        int[] imgSize = getItemSize();

        // Same width as the adapter's image views: item width less twice the 6dp dimension.
        int itemViewWidth = imgSize[0] - previewWidth - previewWidth;
        int itemViewHeight = imgSize[1];
        // Swapped for 90 or 270 degrees so the crop matches the image after rotation.
        int[] result = getRotatedSize(itemViewWidth, itemViewHeight, rotation);
        compressedBitmap = cropToAspect(bitmap, result[0], result[1], enhancedTrimRegion);
        // The five modes line up with mapEnhanceModeToAlgorithm indices 1 to 5, so a thumbnail and
        // the full-size enhancement chosen from it use the same engine mode.
        final Future<Bitmap> resultFuture0 = dewarpExecutor.submit(
                new EnhanceTask(compressedBitmap, baseEnhanceMode));
        final Future<Bitmap> resultFuture1 = dewarpExecutor.submit(
                new EnhanceTask(compressedBitmap, 15));
        final Future<Bitmap> resultFuture2 = dewarpExecutor.submit(
                new EnhanceTask(compressedBitmap, 17));
        final Future<Bitmap> resultFuture3 = dewarpExecutor.submit(
                new EnhanceTask(compressedBitmap, 10));
        final Future<Bitmap> resultFuture4 = dewarpExecutor.submit(
                new EnhanceTask(compressedBitmap, 16));
        // get() waits in submission order; if one task fails, the assignments after it are skipped
        // and those slots keep what they held before.
        try {
            enhancedBitmaps[1] = resultFuture0.get();
            enhancedBitmaps[0] = compressedBitmap;
            enhancedBitmaps[2] = resultFuture1.get();
            enhancedBitmaps[3] = resultFuture2.get();
            enhancedBitmaps[4] = resultFuture3.get();
            enhancedBitmaps[5] = resultFuture4.get();
        } catch (InterruptedException e) {
            LogUtil.logDebug("InterruptedException msg=" + e.getMessage());
        } catch (ExecutionException e) {
            LogUtil.logDebug("ExecutionException msg=" + e.getMessage());
        }
        for (int i = 0; i < enhancedBitmaps.length; i++) {
            if (enhancedBitmaps[i] == null) {
                break;
            }
        }
    }

    /**
     * Divides the editor width by 4.5 so four and a half items fit; before layout this gives width
     * 0, which setupEnhanceList replaces with a screen-based value. Height is a fixed dimension.
     */
    private int[] getItemSize() {
        int[] imgSize = new int[2];
        int oneItemWidth = (int) (imageEditView.getWidth() / (1f + 3 + 0.5f));
        imgSize[0] = oneItemWidth;
        imgSize[1] = getResources().getDimensionPixelSize(R.dimen.enhance_item_fixed_height);
        return imgSize;
    }

    /**
     * Runs on the trim worker. Trims the copy with the native engine, then runs
     * thumbnailGenerator.dewarp with the progress listener attached to engineContext for just that
     * call. Returns the trimmed copy, or null if trimming failed, which dewarpAndEnhance replaces
     * with a plain copy.
     */
    private Bitmap dewarpImagePlane(final Bitmap bitmap, int[] trimRegion) {
        if (bitmap == null) {
            return decodedBitmap;
        }
        // Sent through the handler rather than applied directly, because this runs off the main
        // thread.
        progressHandler.sendMessage(progressHandler.obtainMessage(HANDLER_DEWARP_DISPLAY_THUMB, 0, 0, decodedBitmap));
        scanCacheManager.setCurrentStep("dewarp_image_plane");
        Bitmap trimmedBitmap = trimBitmap(engineContext, bitmap, trimRegion, true);
        // prepare must run before the listener is registered, since onProcess draws from the
        // scaled source it creates.
        dewarpListener.prepare(bitmap);
        LogUtil.logDebug("dewarpImagePlane beign");
        final long start = System.currentTimeMillis();
        ScannerEngine.setProcessListener(engineContext, dewarpListener);
        thumbnailGenerator.dewarp(innerTrimRegion);
        // Detached again so later engine work on this context reports no progress here.
        ScannerEngine.setProcessListener(engineContext, null);
        LogUtil.logDebug("dewarpImagePlane ok consume "
                + (int) (System.currentTimeMillis() - start) + ", finish at " + System.currentTimeMillis());
        return trimmedBitmap;
    }

    /**
     * Floor for minTrimSize, in pixels.
     */
    private static final int MIN_RESOLUTION = 400;

    /**
     * Turns engine progress into animation frames: prepare scales the source and region down, and
     * onProcess draws each step-3 frame and sends it to the handler.
     */
    private class DewarpProgressListener implements ScannerEngine.ScannerProcessListener {
        private Bitmap scaledSource;
        // 目标区域
        private int[] scaledRegion;
        private long lastFrameTime = 0;
        /**
         * Minimum gap between animation frames: 100 ms.
         */
        private int frameDelayMs;
        /** 进度条图片 */
        private Bitmap progressBitmap;
        private Handler handler;

        public DewarpProgressListener(Handler handler) {
            this.handler = handler;
            frameDelayMs = 100;
        }

        /**
         * 生成缩小的源图和对应缩放后的区域
         */
        public void prepare(Bitmap source) {
            // createScaledCopy sets trimScale, so it must run before the region is scaled below.
            // Example: 960 x 1280 with minTrimSize 480 gives trimScale 0.375, a 360 x 480 copy,
            // and a region x of 800 maps to 300.
            scaledSource = createScaledCopy(source);
            scaledRegion = new int[innerTrimRegion.length];
            for (int i = 0; i < scaledRegion.length; i++) {
                scaledRegion[i] = (int) (innerTrimRegion[i] * trimScale);
            }
        }

        @Override
        public boolean onProcess(int currentStep, int percent) {
            // Once the fragment is detached the engine gets false and no message is sent.
            if (CropFragment.this.isDetached()) {
                return false;
            }
            switch (currentStep) {
                // Steps 4 and 0 only forward the percent, which progressHandler takes no action
                // on.
                case 4:
                    // fall-through
                case 0:
                    handler.sendMessage(Message.obtain(handler, HANDLER_DEWARP_PROCESS_IMAGE, percent, 0));
                    break;
                case 3:
                    // Step 3 is drawn 10 points ahead and capped, so 95 is drawn as 100.
                    percent += 10;
                    if (percent > 100) {
                        percent = 100;
                    }
                    // A new bitmap per frame; the one sent last may still be on screen through the
                    // handler.
                    progressBitmap = copyBitmap(scaledSource, null);
                    ScannerEngine.drawDewarpProgressImage(engineContext, scaledSource, scaledRegion, progressBitmap,
                            percent, 100);
                    // Keeps frames at least frameDelayMs apart: a callback 40 ms after the
                    // previous one sleeps 60 ms on the thread making the callback.
                    long diff = System.currentTimeMillis() - lastFrameTime;
                    long toSleep = frameDelayMs - diff;
                    if (toSleep > 0) {
                        LogUtil.logDebug("trim anim sleep: " + toSleep);
                        try {
                            Thread.sleep(toSleep);
                        } catch (InterruptedException e) {
                            LogUtil.logDebug(e.getMessage());
                        }
                    }
                    handler.sendMessage(
                            handler.obtainMessage(HANDLER_DEWARP_PROCESS, percent, 0, progressBitmap));
                    break;
            }
            // Updated after every callback, not only drawn frames, so the gap is measured from the
            // previous step of any kind.
            lastFrameTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Fits the source in a square of side minTrimSize, keeping its aspect, and records the factor
     * in trimScale; returns null for a null source or after an OutOfMemoryError.
     */
    private Bitmap createScaledCopy(Bitmap source) {
        Bitmap scaledBitmap = null;
        if (source != null) {
            if (source.getConfig() == null) {
                chooseBitmapConfig();
            }
            try {
                // minTrimSize is a double, so these divisions are not truncated.
                trimScale = Math.min(minTrimSize / source.getWidth(), minTrimSize / source.getHeight());
                int dstWidth = (int) (source.getWidth() * trimScale);
                int dstHeight = (int) (source.getHeight() * trimScale);
                scaledBitmap = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
                LogUtil.logDebug("ori w,h = " + source.getWidth() + ", "
                        + source.getHeight() + "; dst w,h = "
                        + (int) (source.getWidth() * trimScale) + ", "
                        + (int) (source.getHeight() * trimScale) + ", mTrimScale = " + trimScale);
            } catch (OutOfMemoryError e) {
                LogUtil.logDebug("copyBitmap" + e);
                System.gc();
            }
        }
        return scaledBitmap;
    }

    /**
     * The no-argument constructor binds it to the looper of the thread that constructs the
     * fragment, where the worker's frames are applied. Both bitmap messages replace decodedBitmap
     * and redisplay it with the current rotation.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_DEWARP_DISPLAY_THUMB:
                    decodedBitmap = (Bitmap) msg.obj;
                    rotateBitmap.setBitmap(decodedBitmap);
                    rotateBitmap.setRotation(rotation);
                    imageEditView.setImageRotateBitmapResetBase(rotateBitmap, false);
                    break;
                case HANDLER_DEWARP_PROCESS:
                    decodedBitmap = (Bitmap) msg.obj;
                    rotateBitmap.setBitmap(decodedBitmap);
                    rotateBitmap.setRotation(rotation);
                    imageEditView.setImageRotateBitmapResetBase(rotateBitmap, false);
                    break;
                case HANDLER_DEWARP_PROCESS_IMAGE:
                    break;
            }
            // Passing on keeps Handler's normal callback and handleMessage dispatch.
            super.dispatchMessage(msg);
        }
    };

    /**
     * Applies translations from loginViewModel: button texts change only when a translation
     * exists, the toast falls back to a string resource, and the six list labels are replaced only
     * as a set, so an incomplete translation never mixes with resource names.
     */
    private void loadTexts() {
        String text = loginViewModel.translate("icoTextBtnReshoot");
        if (!TextUtils.isEmpty(text)) {
            reshootText.setText(text);
        }
        text = loginViewModel.translate("textBtnOkay");
        if (!TextUtils.isEmpty(text)) {
            okButton.setText(text);
        }
        text = loginViewModel.translate("toastchange");
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.string_toast_change);
        }
        changeToastText = text;
        String originalText = loginViewModel.translate("switchOriginalpicture");
        String removeText = loginViewModel.translate("switchRemove");
        String brightenText = loginViewModel.translate("switchBrighten");
        String enhanceText = loginViewModel.translate("switchEnhance");
        String grayscaleText = loginViewModel.translate("switchGrayscalemode");
        String blackWhiteText = loginViewModel.translate("switchBlackWhite");
        if (!TextUtils.isEmpty(originalText)
                && !TextUtils.isEmpty(removeText)
                && !TextUtils.isEmpty(brightenText)
                && !TextUtils.isEmpty(enhanceText)
                && !TextUtils.isEmpty(grayscaleText)
                && !TextUtils.isEmpty(blackWhiteText)) {
            enhanceModeNames = new String[6];
            enhanceModeNames[0] = originalText;
            enhanceModeNames[1] = removeText;
            enhanceModeNames[2] = brightenText;
            enhanceModeNames[3] = enhanceText;
            enhanceModeNames[4] = grayscaleText;
            enhanceModeNames[5] = blackWhiteText;
        }
    }

    /**
     * Enhances a private copy of the shared crop, so the parallel tasks never write to the same
     * bitmap; each uses its own engine context on its pool thread.
     */
    private class EnhanceTask implements Callable<Bitmap> {

        private Bitmap sourceBitmap;
        private int enhanceMode;

        public EnhanceTask(Bitmap sourceBitmap, int enhanceMode) {
            this.sourceBitmap = sourceBitmap;
            this.enhanceMode = enhanceMode;
        }

        @Override
        public Bitmap call() {
            int retry = 0;
            Bitmap clonedBitmap = null;
            // Two copy attempts: copyBitmap returns null after an OutOfMemoryError and runs
            // System.gc(), so the second try may succeed. If both fail the task returns null.
            while (clonedBitmap == null && retry < 2) {
                clonedBitmap = copyBitmap(sourceBitmap, null);
                retry++;
            }
            if (clonedBitmap != null) {
                int engineContext = ScannerEngine.initThreadContext();
                ScannerEngine.enhanceImage(engineContext, clonedBitmap, enhanceMode);
                ScannerEngine.destroyThreadContext(engineContext);
            }
            return clonedBitmap;
        }
    }

    /**
     * Runs on a worker after trimImage or enhanceImage writes a file. Decodes it to fit the
     * editor, recycling the previous originalEnhanceBitmap; an existing file whose bounds cannot
     * be read leaves originalEnhanceBitmap null.
     */
    public void loadTrimResultBitmap(String path) {
        Bitmap bitmap = null;
        File trimFile = new File(path);
        LogUtil.logError("mOriTrimImagePathResult " + trimFile.length());
        if (trimFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int bitmapWidth = options.outWidth;
            int bitmapHeight = options.outHeight;
            LogUtil.logDebug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                int viewWidth = imageEditView.getWidth();
                int viewHeight = imageEditView.getHeight();
                float wScale = viewWidth * 1F / bitmapWidth;
                float hScale = viewHeight * 1F / bitmapHeight;
                LogUtil.logDebug("viewWidth:" + viewWidth + "viewHeight" + viewHeight + "bitmapWidth" + bitmapWidth + "bitmapHeight：" + bitmapHeight);
                // Fit scale is the smaller ratio, and scales from 0.5 up to 1 are forced to 0.5 so
                // the decode halves: a 1500 x 2000 file in a 1080 x 1600 view gives 0.72, then
                // 0.5, inSampleSize 2 and 750 x 1000. At 1 or more, 1 / scale truncates to 0 and
                // is raised to 1.
                float fscale = wScale > hScale ? hScale : wScale;
                if (fscale >= 0.5 && fscale < 1f) {
                    fscale = 0.5f;
                }
                int inSampleSize = (int) (1 / fscale);
                if (inSampleSize == 0) {
                    inSampleSize = 1;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (originalEnhanceBitmap != null && !originalEnhanceBitmap.isRecycled()) {
                originalEnhanceBitmap.recycle();
            }
            originalEnhanceBitmap = bitmap;
        }
    }

    /**
     * Non-positive sizes become 100; width and height swap for 90 and 270 degrees, e.g. (204, 300,
     * 90) gives {300, 204}.
     */
    private int[] getRotatedSize(int width, int height, int degrees) {
        int viewWidth = width > 0 ? width : 100;
        int viewHeight = height > 0 ? height : 100;

        if (degrees == 90 || degrees == 270) {
            return new int[] { viewHeight, viewWidth };
        }
        return new int[] { viewWidth, viewHeight };
    }

    /**
     * Center-crops the source to the control-point aspect, then to the target aspect, scales down
     * when needed and applies rotation. Example: a 1000 x 800 source with points 600 x 400 (1.5)
     * gives a 1000 x 666 crop; a 200 x 300 target (0.667) narrows it to 444 x 666 at scale 300 /
     * 666, about 0.45, taken from left 278, top 67. Returns null on bad input, an out-of-range
     * crop or an OutOfMemoryError.
     */
    private Bitmap cropToAspect(Bitmap source, int targetWidth, int targetHeight, int[] controlPoints) {
        Bitmap result = null;
        if (source != null && targetWidth > 0 && targetHeight > 0) {
            float srcRatio = source.getWidth() * 1f / source.getHeight();
            int cropHeight;
            int cropWidth;
            // Missing or non-positive first points mean the source's own aspect is used.
            if (controlPoints == null || controlPoints[0] <= 0 || controlPoints[1] <= 0) {

                cropHeight = source.getHeight();
                cropWidth = source.getWidth();
            } else {
                float srcPointRatio = controlPoints[0] * 1f / controlPoints[1];
                if (srcRatio > srcPointRatio) {
                    cropHeight = source.getHeight();
                    cropWidth = (int) (cropHeight * srcPointRatio);
                } else {
                    cropWidth = source.getWidth();
                    cropHeight = (int) (cropWidth / srcPointRatio);
                }
                srcRatio = srcPointRatio;
            }

            float scale = 1f;
            float dstRatio = targetWidth * 1f / targetHeight;
            // Matching aspects keep the crop and only set the width-based scale.
            if (Math.abs(dstRatio - srcRatio) > 0.001) {
                if (dstRatio > srcRatio) {
                    scale = targetWidth / (float) cropWidth;
                    cropHeight = (int) (cropWidth / dstRatio);
                } else { // 宽窄图刚好反过来
                    scale = targetHeight / (float) cropHeight;
                    cropWidth = (int) (cropHeight * dstRatio);

                }
            } else {
                scale = targetWidth / (float) cropWidth;
            }

            // Centers the crop; negative offsets or oversize crops fail the check below and give
            // null.
            int top = (source.getHeight() - cropHeight) / 2;
            int left = (source.getWidth() - cropWidth) / 2;
            if (left >= 0 && left <= source.getWidth() && top >= 0 && top <= source.getHeight() && cropWidth > 0
                    && cropWidth <= source.getWidth() && cropHeight > 0 && cropHeight <= source.getHeight()) {
                Matrix m = null;
                // Only shrinks; a scale of 1 or more leaves the crop at source pixels.
                if (scale < 1) {
                    m = new Matrix();
                    m.postScale(scale, scale);
                }
                if (rotation != 0) {
                    if (m == null) {
                        m = new Matrix();
                    }
                    m.postRotate(rotation);
                }
                try {
                    result = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight, m, true);
                    // createBitmap can return the source itself when nothing changes; a copy keeps
                    // the thumbnail separate from the dewarped bitmap, so each can be recycled on
                    // its own.
                    if (result == source) {
                        LogUtil.logDebug("dstBitmap == src");
                        result = copyBitmap(source, null);
                    }
                } catch (OutOfMemoryError e) {
                    LogUtil.logDebug(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Writes decodedBitmap as JPEG at quality 100; any failure is only logged and the caller
     * carries on.
     */
    private void saveThumbToFile(String outFile) {
        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
        }
        LogUtil.logDebug("storeThumbToFile： " + outFile);
    }

    /**
     * Returns a mutable copy, which EnhanceTask and trimBitmap write into. The config is the given
     * one, else the source's, else chooseBitmapConfig; an OutOfMemoryError gives null after
     * System.gc().
     */
    public Bitmap copyBitmap(Bitmap source, Bitmap.Config conf) {
        Bitmap result = null;
        if (source != null) {
            try {
                if (conf == null) {
                    conf = source.getConfig();
                }
                if (conf == null) {
                    conf = chooseBitmapConfig();
                }
                result = source.copy(conf, true);
            } catch (OutOfMemoryError e) {
                LogUtil.logDebug("copyBitmap " + e);
                System.gc();
            }
        }
        return result;
    }

    /**
     * Trims source into a same-size mutable copy with the native engine; without a config the copy
     * uses RGB_565. A negative engine result recycles the copy and returns null, and an
     * OutOfMemoryError also returns null.
     */
    public Bitmap trimBitmap(int engineContext, final Bitmap source, final int[] trimRegion, boolean isCombine) {
        int scaleWidth = 1;
        int scaleHeight = 1;
        Bitmap deWarpedBitmap = null;
        Bitmap.Config config = source.getConfig();
        if (config == null) {
            config = Bitmap.Config.RGB_565;
        }
        deWarpedBitmap = copyBitmap(source, config);
        try {
            if (ScannerEngine.trimBitmap(engineContext, source, trimRegion, deWarpedBitmap, scaleWidth, scaleHeight) < 0) {
                if (deWarpedBitmap != null) {
                    deWarpedBitmap.recycle();
                }
                deWarpedBitmap = null;
            }

        } catch (OutOfMemoryError e) {
            LogUtil.logDebug(e.getMessage());
            deWarpedBitmap = null;
        }
        return deWarpedBitmap;
    }

    /**
     * Editor callbacks: corner moves recolor the frame and refresh trimBounds, and touches drive
     * the magnifier.
     */
    private class CornorChangeListener implements ImageEditView.OnCornorChangeListener {

        @Override
        public void onPreMove() {
        }

        @Override
        public void onCornorChanged() {
            if (imageEditView != null) {
                // The line color tells the user whether the engine accepts the current corners;
                // save checks the same isCanTrim before trimming.
                if (imageEditView.isCanTrim(engineContext)) {
                    imageEditView.setLinePaintColor(lineColorNormal);
                } else {
                    imageEditView.setLinePaintColor(lineColorInvalid);
                }
                // Keeps trimBounds on the user's corners, which trimImage later uses on the
                // full-size file.
                trimBounds = imageEditView.getRegion(false);
                for (int i = 0; i < trimBounds.length; i++) {
                    trimBoundsFloat[i] = trimBounds[i];
                }
                imageEditView.invalidate();
            }
        }

        @Override
        public void onPostMove() {
            dismissMagnifier();
        }

        @Override
        public void onClickPoint(float touchX, float touchY) {
            showMagnifier(touchX, touchY);

        }
    }

    /**
     * Hides the magnifier and frees its background bitmap after a drag ends.
     */
    public void dismissMagnifier() {
        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
            magnifierView.dismiss();
            magnifierView.recycleBGBitmap();
        }
    }

    /**
     * Always clears the field, so the next showLoadingDialog builds a new dialog.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Swaps the corner editor for the preview and the enhancement strip; originalEnhanceBitmap
     * must be set, since setPreviewBitmap reads its size.
     */
    public void showPreview() {
        imageEditView.setVisibility(View.GONE);
        enhanceList.setVisibility(View.VISIBLE);
        previewView.setVisibility(View.VISIBLE);
        setPreviewBitmap(originalEnhanceBitmap);
    }

    /**
     * ARGB_8888 only when both the device's available memory and the heap limit reach 48 MiB
     * (50,331,648 bytes); otherwise RGB_565 at half the bytes per pixel.
     */
    public Bitmap.Config chooseBitmapConfig() {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long minMemory = 48 * 1024 * 1024;
        boolean isMemoryHigh = mi.availMem >= minMemory;
        long jvmMax = Runtime.getRuntime().maxMemory();
        boolean isMemoryHigher = jvmMax >= minMemory;
        return isMemoryHigh && isMemoryHigher ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Hands the magnifier the source, its on-screen rectangle and a marker icon decoded from
     * resources on each call.
     */
    public void setMagnifierImage(Bitmap bitmap, RectF rect) {
        Bitmap locateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.locate);
        float smallRadius = getResources().getDimension(R.dimen.dimen_17dp);
        float bound = getResources().getDimension(R.dimen.dimen_10dp);
        magnifierView.setImage(bitmap, rect, smallRadius, bound, locateBitmap);
    }

    /**
     * Caps the longer side at 1200 px and never upscales. Example: 3000x2000 gives scale 0.4 and a
     * 1200x800 preview. With scale 1, createBitmap may return the input itself; the preview then
     * takes a copy, so recycling originalEnhanceBitmap or enhancedBitmap on the worker never frees
     * the bitmap on screen.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        Matrix m = new Matrix();
        float scale = 1200f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float dstValue = 0f;
        if (width > height) {
            dstValue = width;
        } else {
            dstValue = height;
        }
        float scaleFloat = scale / dstValue;
        LogUtil.logDebug(dstValue + ",scaleFloat:" + scaleFloat);
        if (scaleFloat > 1) {
            scaleFloat = 1;
        }
        m.setScale(scaleFloat, scaleFloat);
        previewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (previewBitmap == bitmap) {
            previewBitmap = bitmap.copy(bitmap.getConfig(), false);
        }
        previewView.setImageBitmap(previewBitmap);
    }

    /**
     * Runs on the trim worker: trims the full-size file with trimBounds under a fresh SDK context,
     * saves it to waitTrimPath at quality 100 and decodes it for the preview. On success the main
     * thread switches to the preview, resets the selection to the original and builds the strip;
     * the return value says whether the file decoded.
     */
    public boolean trimImage(String path) {
        boolean isSuccess = false;
        int context = scannerSdk.initThreadContext();
        int image = scannerSdk.decodeImageS(path);
        if (image != 0) {
            // trimBounds holds the latest corners from detectBorder or the corner listener.
            scannerSdk.trimImage(context, image, trimBounds, 0);
            scannerSdk.saveImage(image, waitTrimPath, 100);
            scannerSdk.releaseImage(image);
            loadTrimResultBitmap(this.waitTrimPath);
            isSuccess = true;
        }
        scannerSdk.destroyContext(context);
        if (isSuccess) {
            taskRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        showPreview();
                        // A separate copy, so enhanceImage can recycle enhancedBitmap without
                        // freeing originalEnhanceBitmap.
                        enhancedBitmap = originalEnhanceBitmap.copy(originalEnhanceBitmap.getConfig(), true);
                        enhanceModeIndex = 0;
                        setupEnhanceList();
                        dismissLoadingDialog();
                    }
                }
            });
        }
        LogUtil.logError("trimImage path = " + path + " success = " + isSuccess);
        return isSuccess;
    }

    public void showMagnifier(float touchX, float touchY) {
        magnifierView.setVisibility(View.VISIBLE);
        magnifierView.update(touchX, touchY, rotation, imageEditView.getImageMatrix());
    }

    /**
     * Runs on a worker and always starts from the plain trimmed file, so modes replace each other
     * instead of stacking: it enhances that file, saves it to trimResultPath at saveQuality,
     * reloads originalEnhanceBitmap and shows a copy as the preview.
     */
    private void enhanceImage(int mode) {
        int context = scannerSdk.initThreadContext();
        int image = scannerSdk.decodeImageS(waitTrimPath);
        if (enhancedBitmap != null && !enhancedBitmap.isRecycled()) {
            enhancedBitmap.recycle();
        }
        scannerSdk.enhanceImage(context, image, mode);
        scannerSdk.saveImage(image, trimResultPath, saveQuality);
        scannerSdk.releaseImage(image);
        scannerSdk.destroyContext(context);
        loadTrimResultBitmap(trimResultPath);
        // A fresh copy read by the main-thread preview below; the next enhanceImage recycles it.
        enhancedBitmap = originalEnhanceBitmap.copy(originalEnhanceBitmap.getConfig(), true);
        taskRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    setPreviewBitmap(enhancedBitmap);
                    dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * Save works in two stages behind sdkInitialized: the first press trims if the corners pass
     * isCanTrim, and later presses submit the enhanced file if it exists, else the plain trimmed
     * one.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.rotate_btn) {
            openCameraPage(1);
        } else if (viewId == R.id.reset_btn || viewId == R.id.back_btn) {
            goBack();
        } else if (viewId == R.id.save_btn) {
            if (!sdkInitialized) {
                return;
            }
            if (pendingRegionTrim) {
                if (imageEditView.isCanTrim(engineContext)) {
                    startTrim();
                    // Cleared only after a trim starts, so a rejected region keeps the next press
                    // on this branch.
                    pendingRegionTrim = false;
                } else {
                    CommonUtils.showToastRes(getActivity(), R.string.string_tips_trim_area_effective,
                            Toast.LENGTH_SHORT);
                }
            } else {
                String imagePath = waitTrimPath;
                File file = new File(trimResultPath);
                if (file.exists()) {
                    imagePath = trimResultPath;
                }

                // Magnifier bitmaps are released once the image is submitted.
                magnifierView.setVisibility(View.GONE);
                magnifierView.recycleAllBitmap();
                magnifierView.recycleBGBitmap();
                cameraViewModel.recognizeCard(imagePath, null, isFront, true);
                // Removes the enhanced file after its path is handed over; the next submit then
                // uses waitTrimPath unless enhanceImage writes the file again.
                if (file.exists()) {
                    file.delete();
                }
                LogUtil.logError("crop path = " + imagePath + " mOriTrimImagePathResult = " + trimResultPath);
            }
        }
    }

    /** 裁剪区域 */
    private int[] trimRegion;

    /**
     * Hook called by loadTrimImageFile before the load is posted; it does nothing here.
     */
    public void onTrimStart() {
    }

    /**
     * Called on the SDK init worker. A non-zero result keeps save blocked and shows a toast with
     * the code and CommonUtil's package key log; zero enables save and loads originalPath.
     */
    private void onSdkInitResult(int result) {
        if (result != 0) {
            sdkInitialized = false;
            taskRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        String pkgData =  CommonUtil.getPkgSigKeyLog(getContext(),
                                "SCANNER_SDK_APP_KEY");
                        LogUtil.logError("CameraFragment initSDK " + pkgData);
                        CommonUtils.showToast(getContext(), "授权失败 " + result + "\n" + pkgData, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            sdkInitialized = true;
            loadTrimImageFile(originalPath);
        }
    }

    /**
     * Frees native and bitmap resources in one pass, null-checking and nulling each; pending
     * progress messages are dropped so no queued frame is applied after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (engineContext != 0 && scannerSdk != null) {
            scannerSdk.destroyContext(engineContext);
        }
        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
            magnifierView.recycleAllBitmap();
            magnifierView = null;
        }
        if (previewView != null) {
            recycleImageViewBitmap(previewView);
            previewView = null;
        }
        if (originalEnhanceBitmap != null && !originalEnhanceBitmap.isRecycled()) {
            originalEnhanceBitmap.recycle();
            originalEnhanceBitmap = null;
        }
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (enhancedBitmap != null && !enhancedBitmap.isRecycled()) {
            enhancedBitmap.recycle();
            enhancedBitmap = null;
        }

        if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
            decodedBitmap.recycle();
            decodedBitmap = null;
        }

        if (rotateBitmap != null) {
            rotateBitmap.recycle();
            rotateBitmap = null;
        }
        recycleEnhancedBitmaps();
        if (thumbnailGenerator != null) {

            // The generator's context is cleared before the singleton is released, since
            // engineContext has just been destroyed.
            thumbnailGenerator.setEngineContext(0);

            thumbnailGenerator = null;
            ThumbnailGenerator.release();
        }
        if (dewarpExecutor != null) {
            dewarpExecutor.shutdown();
            dewarpExecutor = null;
        }

        if (dewarpedBitmap != null && !dewarpedBitmap.isRecycled()) {
            dewarpedBitmap.recycle();
            dewarpedBitmap = null;
        }
        progressHandler.removeCallbacksAndMessages(null);
        progressHandler = null;

        imageEditView = null;

        scanCacheManager = null;

        dewarpListener = null;
    }

    /**
     * The dialog is dismissed and cleared on pause; it is rebuilt when shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissLoadingDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_crop;
    }

    /**
     * Maps list index to engine mode: 0 and unknown map to -1, 1 to baseEnhanceMode, 2 to 15, 3 to
     * 17, 4 to 10, 5 to 16, the modes of the thumbnails in runEnhanceTasks.
     */
    public int mapEnhanceModeToAlgorithm(int modeIndex) {
        if (modeIndex != 0) {
            if (modeIndex != 1) {
                if (modeIndex != 2) {
                    if (modeIndex != 3) {
                        if (modeIndex != 4) {
                            return modeIndex != 5 ? -1 : 16;
                        }
                        return 10;
                    }
                    return 17;
                }
                return 15;
            }
            return baseEnhanceMode;
        }
        return -1;
    }
}
