/*
 * Runs a business-card camera screen where live preview frames are scanned for card edges to draw
 * a guide border and, in auto mode, to trigger a capture; the shutter button and a gallery import
 * feed the same recognition path. A captured or imported image is split by the BCR SDK into one
 * cropped file per complete card, its corners kept in cardCorners, and cardIndex walks those cards
 * through CameraViewModel recognition one at a time. The LiveData observer set up in initViews
 * receives each result, adds or merges the card, animates its thumbnail and asks for the next
 * index until none remain, when resumePreview re-arms the camera. The flags previewEnabled,
 * importing and recognizeEnabled are shared between the main thread and worker threads and decide
 * which frames get analysed. Lifecycle callbacks start and release the preview around the surface
 * and register the light sensor that drives the torch.
 */
package com.pelrofen.salesforcecard.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.ui.BorderView;
import com.pelrofen.salesforcecard.ui.IconView;
import com.pelrofen.salesforcecard.ui.NumView;
import com.pelrofen.salesforcecard.ui.SlideHorizontalAdapter;
import com.pelrofen.salesforcecard.ui.SlideHorizontalView;
import com.pelrofen.salesforcecard.ui.ZoomView;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.BitmapUtil;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.sdk.BCRSDK;
import com.pelrofen.view.DocumentUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every control's click lands in the onClick override below, and the fragment is also the
 * SurfaceHolder callback that starts the preview once a surface exists.
 */
public class CameraFragment extends BaseFragment implements SurfaceHolder.Callback {
    private SurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to start the preview
     * directly instead of waiting for a new surface callback.
     */
    private boolean surfaceReady;

    private CameraController cameraController;
    /**
     * Read from the camera's preview size on each analysed frame; used as the frame size for edge
     * detection, as the image size when recognizing a captured photo, and to pick the rotation in
     * computeCardBounds.
     */
    private int previewWidth;
    private int previewHeight;

    private Sensor lightSensor;
    private LightSensorListener lightListener;
    private SensorManager sensorManager;

    private IconView autoIcon;
    private IconView flashIcon;
    private IconView galleryIcon;
    private View shutterButton;
    private TextView hintText;

    private BorderView borderView;
    private ZoomView zoomView;
    private ImageView previewImage;

    /**
     * Both come from resources and are handed to CommonUtils.checkBorder for each card found in a
     * preview frame.
     */
    private int maxCardCount;
    private int borderSize;
    /**
     * Launch argument: 0 keeps the one-side/both-side slider and the auto toggle, any other value
     * hides them and forces manual mode; after a card's fly-in animation, 1, 2 and 3 hand control
     * to the view model instead of moving on to the next card.
     */
    private int type;
    private boolean autoMode;
    private boolean flashOn;
    private ProgressBar progressBar;

    /**
     * The type travels in the arguments bundle so it survives fragment re-creation; initViews
     * reads it back with getArguments.
     */
    public static CameraFragment newInstance(int type) {
        CameraFragment fragment = new CameraFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Views are looked up first because loadStrings writes into autoLabel, businessCardLabel and
     * confirmText, and the observer and slider listeners below touch most of them.
     */
    @Override
    public void initViews() {
        previewSurface = findView(R.id.preview);
        borderView = findView(R.id.border);
        borderView.setOnClickListener(this);
        hintText = findView(R.id.hint);
        previewImage = findView(R.id.preview_image);
        progressBar = findView(R.id.progress_bar);
        thumbnailIcon = findView(R.id.thumbnail_icon);
        confirmText = findView(R.id.confirm_view);
        countView = findView(R.id.filtered_count);
        countView.setOnClickListener(this);
        thumbnailIcon.setVisibility(View.VISIBLE);
        countView.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        settingsText = findView(R.id.settings_text);
        deleteIcon = findView(R.id.delete_icon);
        switchModeView = findView(R.id.switch_mode);
        switchModeView.setOnClickListener(this);
        businessCardLabel = findView(R.id.business_card_label);
        backButton = findView(R.id.back_button);
        backButton.setOnClickListener(this);
        autoIcon = findView(R.id.auto_icon);
        autoLabel = findView(R.id.auto_label);
        flashIcon = findView(R.id.flash_icon);
        galleryIcon = findView(R.id.gallery_icon);
        shutterButton = findView(R.id.shutter_button);
        deleteIcon.setOnClickListener(this);
        flashIcon.setOnClickListener(this);
        galleryIcon.setOnClickListener(this);
        shutterButton.setOnClickListener(this);

        // Fresh session state: recognition stays off until the engine reports success, capture
        // starts single-sided on the front face, and no import is running.
        type = getArguments().getInt("type");
        surfaceReady = false;
        recognizeEnabled = false;
        importing = false;
        captureMode = MODE_ONE_SIDE;
        frontSide = true;
        // The app's external files directory is the root for the bcrsdk folder, which holds the
        // SDK template files and the cropped card images.
        storageDir = getContext().getExternalFilesDir(null).getAbsolutePath();
        borderSize = getResources().getDimensionPixelSize(R.dimen.border_size);
        maxCardCount = getResources().getInteger(R.integer.max_card_count);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        // Needs loginViewModel, assigned on the line before, because every label and toast text is
        // first looked up as a translation.
        loadStrings();
        cameraController = new CameraController(getContext());
        taskExecutor = new ThreadUtil();
        // Engine setup copies assets and initialises the SDK, so it runs off the main thread;
        // until onSdkInit sees a zero result, recognizeEnabled stays false and frames, the shutter
        // and gallery import do nothing.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                int result = initEngine();
                onSdkInit(result);
                LogUtil.logDebug("initBCR " + result);
            }
        });
        flashOn = false;
        flashIcon.setSelected(false);
        cardCorners.clear();
        cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Clears the shared view model's previous session so pending cards from an earlier visit
        // are not counted again.
        cameraViewModel.resetSession(requireActivity().getApplicationContext());
        // Called once per recognized card slot; each branch either asks for the next slot or ends
        // the run, so exactly one recognition is in flight at a time.
        cameraViewModel.getRecognizeResult().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                LogUtil.logError("recognize result = " + result + " index = " + cardIndex);
                progressBar.setVisibility(View.GONE);
                // A result with no stored corners outside an import belongs to no current capture,
                // so it is cleared and ignored.
                if (cardCorners.size() <= 0 && !importing) {
                    cameraViewModel.clearRecognized();
                    return;
                }
                if (result && cameraViewModel.getRecognizedCards().size() > 0) {
                    ArrayList<CardItem> cardList = cameraViewModel.getRecognizedCards();
                    CardItem card = cardList.get(0);
                    // frontSide is read before the two-side toggle below flips it, so the path is
                    // that of the side just captured: the front image key for the front, the back
                    // key for the back.
                    final String imagePath = frontSide ? cameraViewModel.getImagePath(card.time) : cameraViewModel.getImagePath(card.backTime);
                    // Import branch: no fly-in animation; the badge is updated at once and the
                    // next slot is recognized, or the import ends when all slots are used.
                    if (importing) {
                        cameraViewModel.addPendingCard(card);
                        Glide.with(getContext()).load(imagePath).centerCrop().into(countView);
                        countView.setNum(cameraViewModel.getPendingCards().size());
                        countView.setVisibility(View.VISIBLE);
                        thumbnailIcon.setVisibility(View.INVISIBLE);
                        cameraViewModel.clearRecognized();
                        cardIndex++;
                        // Each card fills 8 entries, so with 24 corners there are 3 cards; once
                        // cardIndex reaches 3, 24 / 8 is not greater than 3 and the import
                        // finishes with frames re-enabled.
                        if (cardCorners.size() / 8 > cardIndex) {
                            taskExecutor.runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    recognizeNext();
                                }
                            });
                        } else {
                            importing = false;
                            previewEnabled = true;
                        }
                        return;
                    }
                    if (cardCorners.size() <= 0) {
                        return;
                    }
                    // One-sided capture and the front of a two-sided capture add a new pending
                    // card; a back side is merged into the last pending card instead.
                    if (captureMode == MODE_ONE_SIDE) {
                        cameraViewModel.addPendingCard(card);
                    } else {
                        if (frontSide) {
                            cameraViewModel.addPendingCard(card);
                        } else {
                            cameraViewModel.mergeCard(card, cameraViewModel.getLastCard());
                        }
                    }
                    // Reads the corner slot at the current cardIndex, so it must run before
                    // cardIndex is advanced, which only happens after the animation ends.
                    computeCardBounds();
                    // The flight target is whichever of the placeholder icon or the count badge is
                    // visible: the first card flies to the icon, later cards to the badge.
                    final boolean useThumbnail = thumbnailIcon.getVisibility() == View.VISIBLE;
                    float startX = useThumbnail ? thumbnailIcon.getX() : countView.getX();
                    float targetWidth = useThumbnail ? thumbnailIcon.getWidth() : countView.getWidth();
                    float startY = useThumbnail ? thumbnailIcon.getY() : countView.getY();
                    float targetHeight = useThumbnail ? thumbnailIcon.getHeight() : countView.getHeight();
                    // The animation starts at the card's top-left corner in view coordinates and
                    // ends at the centre of the target view.
                    final float fX = mDetectMinX;
                    final float fY = mDetectMinY;
                    final float tX = startX + targetWidth / 2;
                    final float tY = startY + targetHeight / 2;
                    final int iWidth = mDetectMaxX - mDetectMinX;
                    final int iHeight = mDetectMaxY - mDetectMinY;
                    final int pWidth;
                    final int pHeight;
                    // The longer side always becomes the width, so a box of 400 by 600 or 600 by
                    // 400 both give a 600 wide, 400 tall preview image.
                    if (iWidth > iHeight) {
                        pWidth = iWidth;
                        pHeight = iHeight;
                    } else {
                        pWidth = iHeight;
                        pHeight = iWidth;
                    }
                    taskExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                // In two-sided mode the face alternates: after a front the hint
                                // asks to flip, then after 2 s asks for the back; after a back it
                                // returns to the front hint.
                                if (captureMode == MODE_TWO_SIDE) {
                                    if (frontSide) {
                                        frontSide = false;

                                        hintText.setText(flipToast);
                                        hintText.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hintText.setText(backToast);
                                            }
                                        }, 2000);
                                    } else {
                                        frontSide = true;
                                        hintText.setText(frontToast);
                                    }
                                }
                                // The previous animation leaves the image scaled to zero, so scale
                                // is reset before resizing it to the card box.
                                previewImage.setScaleX(1.0f);
                                previewImage.setScaleY(1.0f);
                                ViewGroup.LayoutParams params = previewImage.getLayoutParams();
                                params.width = pWidth;
                                params.height = pHeight;
                                previewImage.setLayoutParams(params);
                                Glide.with(getContext()).load(imagePath).into(previewImage);
                                animateToThumbnail(fX, tX, fY, tY, 2000, imagePath);
                                LogUtil.logError("--- X = " + fX + " toX = " + tX);
                                LogUtil.logError("--- Y = " + fY + " toY = " + tY);
                            }
                        }
                    });
                } else {
                    // Failed or empty result: manual mode shows a hint to change the angle, and
                    // either way the run skips to the next slot.
                    if (!autoMode) {
                        taskExecutor.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    CommonUtils.showToast(getActivity(), changeToast, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                    taskExecutor.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            cardIndex++;
                            recognizeNext();
                        }
                    });
                }
                // Cleared on both the capture-success and failure paths so the next recognition
                // starts from an empty list.
                cameraViewModel.clearRecognized();
            }
        });
        zoomView = findView(R.id.zoom);
        zoomView.setOnClickListener(this);
        // Level 2 corresponds to a 1.5 zoom factor in startPreview and the zoom click handler;
        // level 1 to 1.0.
        zoomLevel = 2;
        modeSlider = findView(R.id.mode_slider);
        // Non-zero types lose the mode controls and always run manual capture; type 0 restores the
        // saved auto setting.
        if (type != 0) {
            switchModeView.setVisibility(View.GONE);
            modeSlider.setVisibility(View.GONE);
            businessCardLabel.setVisibility(View.GONE);
            autoMode = false;
        } else {
            autoMode = AppPreferences.isAutoMode(getActivity());
            setModeColor(autoMode);
        }
        // Slider position 0 is single-sided capture and position 1 is double-sided, matching the
        // selection listener below.
        ArrayList<String> items = new ArrayList<>();
        items.add(onesideText);
        items.add(bothsideText);
        TextPaint textPaint = new TextPaint();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        textPaint.setTextSize(CommonUtils.spToPx(16.0f, metrics));
        // Each slot is the measured width of the both-sides label at 16 sp plus 5 dp, rounded up
        // to an even number, for example 131 px becomes 132 px.
        int itemWidth = (int) textPaint.measureText(bothsideText) + CommonUtils.dpToPx(5.0f, metrics);
        SlideHorizontalAdapter adapter = new SlideHorizontalAdapter(items);
        if (itemWidth % 2 != 0) {
            itemWidth++;
        }
        adapter.setItemWidth(itemWidth);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        modeSlider.setLayoutManager(layoutManager);
        modeSlider.setOnSelectedPositionChangedListener(new SlideHorizontalView.OnSelectedPositionChangedListener() {
            @Override
            public void onSelected(int position) {
                // Choosing double-sided resets to the front face, shows the front hint, and
                // switches auto mode off and saves that, since auto capture is not offered for two
                // sides.
                if (position == 0) {
                    captureMode = MODE_ONE_SIDE;
                    frontSide = true;
                    hintText.setVisibility(View.INVISIBLE);
                } else {
                    captureMode = MODE_TWO_SIDE;
                    frontSide = true;
                    hintText.setText(frontToast);
                    hintText.setVisibility(View.VISIBLE);
                    autoMode = false;
                    setModeColor(autoMode);
                    AppPreferences.setAutoMode(getActivity(), autoMode);
                }
                LogUtil.logError("slide select pos = " + position);
            }
        });
        adapter.setItemClickListener(new SlideHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                modeSlider.slideToPosition(position);
                LogUtil.logError("slide click pos = " + position);
            }
        });
        modeSlider.setAdapter(adapter);
        // The light sensor may be absent, in which case lightSensor is null and registration in
        // onResume is skipped.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightListener = new LightSensorListener();
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Only a press between the bottom of the back button and the top of the zoom control
        // focuses; returning false leaves the event for other handlers.
        touchListener = new BaseFragment.TouchListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN && y > backButton.getBottom() && y < zoomView.getTop()) {
                    int w = previewSurface.getWidth();
                    int h = previewSurface.getHeight();
                    focusAt(x, y, w, h);
                    LogUtil.logError("onTouch x = " + x + " y = " + y + " w = " + w + " h = " + h);
                }
                return false;
            }
        };
    }

    // Maps the touched point into the camera's -1000..1000 focus area coordinates.
    void focusAt(float x, float y, int previewWidth, int previewHeight) {
        // Pending periodic autofocus is cancelled so it cannot override the tapped area;
        // autoFocusCallback schedules it again after this focus completes.
        taskExecutor.getMainHandler().removeCallbacks(autoFocusRetry);
        // Example on a 1080 by 1920 preview touched at (540, 960): ty = 960 * 2000 / 1920 = 1000
        // and tx = 540 * 2000 / 1080 = 1000, so both centre values are 0 and the rect is (-50,
        // -50, 50, 50).
        int ty = (int) y * 2000 / previewHeight;
        int tx = (int) (previewWidth - x) * 2000 / previewWidth;
        int y1 = ty - 1000, x1 = tx - 1000;
        Rect focusRect = new Rect();
        // Axes are swapped: the rect's horizontal extent comes from the screen y value and its
        // vertical extent from the mirrored screen x; each edge is 50 from the centre and clamped,
        // so a centre at 980 gives a right edge of 1000, not 1030.
        focusRect.left = clampFocus(y1 - 50);
        focusRect.top = clampFocus(x1 - 50);
        focusRect.right = clampFocus(y1 + 50);
        focusRect.bottom = clampFocus(x1 + 50);
        cameraController.autoFocusArea(autoFocusCallback, focusRect);
        LogUtil.logError("autoFocus " + focusRect);
    }

    /**
     * Drives the torch from ambient light, only while the preview runs and no import is in
     * progress: readings above 10 turn it off, anything at or below turns it on, and the torch is
     * touched only when its state actually changes.
     */
    class LightSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (importing) {
                return;
            }
            if (cameraController.isPreviewing()) {
                float value = event.values[0];
                if (Float.compare(value, 10) > 0) {
                    if (cameraController.isOpened() && flashOn) {
                        flashOn = false;
                        cameraController.setTorch(flashOn);
                        flashIcon.setSelected(flashOn);
                    }
                } else {
                    if (cameraController.isOpened() && !flashOn) {
                        flashOn = true;
                        cameraController.setTorch(flashOn);
                        flashIcon.setSelected(flashOn);
                    }
                }
                LogUtil.logError("onSensorChanged " + value);
            }
        }
    }

    /**
     * Together with autoFocusRetry forms a loop: after each focus completes, another focus is
     * posted 2 s later when the camera supports autofocus; otherwise the controller's focus mode
     * is applied instead.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            taskExecutor.getMainHandler().removeCallbacks(autoFocusRetry);
            if (cameraController.isAutoFocusSupported()) {
                scheduleAutoFocusRetry();
            } else {
                cameraController.applyFocusMode();
            }
            LogUtil.logDebug("CameraFragment onAutoFocus " + success);
        }
    };

    private void scheduleAutoFocusRetry() {
        taskExecutor.getMainHandler().postDelayed(autoFocusRetry, 2000);
    }

    /**
     * Keeps a value inside the camera area range, for example 1030 becomes 1000 and -1100 becomes
     * -1000.
     */
    int clampFocus(int val) {
        if (val < -1000) return -1000;
        if (val > 1000) return 1000;
        return val;
    }

    Runnable autoFocusRetry = new Runnable() {
        @Override
        public void run() {
            cameraController.autoFocus(autoFocusCallback);
        }
    };

    /**
     * Only one frame is analysed at a time: previewEnabled is cleared here and set again at the
     * end of detectBorder, so frames arriving in between are dropped.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                return;
            }
            LogUtil.logDebug("onPreviewFrame " + previewEnabled);
            if (recognizeEnabled && previewEnabled) {
                previewEnabled = false;
                ThreadUtil.getWorkerHandler().removeCallbacks(recognizeTask);
                previewWidth = camera.getParameters().getPreviewSize().width;
                previewHeight = camera.getParameters().getPreviewSize().height;
                // Allocated once and reused; YUV 4:2:0 frames take 3/2 bytes per pixel, so a 1280
                // by 720 preview needs 1,382,400 bytes.
                if (previewData == null) {
                    previewData = new byte[previewWidth * previewHeight * 3 / 2];
                }
                // The worker thread reads this copy rather than the array passed to the callback.
                System.arraycopy(data, 0, previewData, 0, previewWidth * previewHeight * 3 / 2);
                scheduleRecognize();
            }
        }
    };

    // In auto mode a found border triggers a capture, at most once every 3 seconds.
    private Runnable recognizeTask = new Runnable() {
        // detectBorder always redraws the guide border; only auto mode goes on to capture, and
        // manual mode just leaves the border on screen.
        @Override
        public void run() {
            if (detectBorder() ) {
                if (autoMode) {
                    long currentTime = System.currentTimeMillis();
                    // With the last capture at 10,000 ms and now at 12,500 ms, 13,000 is later
                    // than now, so this frame is skipped.
                    if (lastRecognizeTime + 3000 > currentTime) {
                        return;
                    }
                    // Frames stay off after an auto capture until resumePreview re-arms them,
                    // overriding the true that detectBorder just set.
                    previewEnabled = false;
                    lastRecognizeTime = currentTime;
                    taskExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                takePicture();
                                CommonUtils.showToast(getActivity(), nextCardToast, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                    LogUtil.logError("mPreviewRunnable mRecognizeTime = " + lastRecognizeTime + " isAutoMode = " + autoMode);
                }
            }
        }
    };

    /**
     * Any failure is printed and swallowed, and both streams are closed either way, so initEngine
     * goes on to initialise the engine whatever happened here.
     */
    public void copyAsset(String assetName, String target) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = getResources().getAssets().open(assetName);
            output = new FileOutputStream(target);
            CommonUtils.copyStream(input, output);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(output);
            CommonUtils.closeQuietly(input);
        }
    }

    /**
     * Posts to the shared worker handler, so previewCallback, takePicture and onPause can still
     * remove the task if it has not started yet.
     */
    public void scheduleRecognize() {
        ThreadUtil.runOnWorkerThread(recognizeTask);
    }

    private CameraViewModel cameraViewModel;
    private NumView countView;
    private TextView settingsText;
    private int zoomLevel;
    private IconView deleteIcon;
    private View switchModeView;
    private TextView businessCardLabel;
    private View backButton;
    private TextView autoLabel;
    private IconView thumbnailIcon;
    private TextView confirmText;
    private SlideHorizontalView modeSlider;
    private LoginViewModel loginViewModel;

    /**
     * Values of captureMode: one-sided adds every card as new; two-sided alternates front and back
     * and merges each back into the last card.
     */
    static final int MODE_ONE_SIDE = 0;
    static final int MODE_TWO_SIDE = 1;
    private String onesideText;
    private String bothsideText;
    private String flipToast;
    private String frontToast;
    private String backToast;
    private String changeToast;
    private String steadyToast;
    private String nextCardToast;
    private String incompleteToast;
    private String inclinedToast;
    /**
     * Which face the next two-sided capture is; one-sided capture keeps it true.
     */
    private boolean frontSide;
    /**
     * Full source image passed with each cropped file to recognizeCard: the saved bitmap for a
     * capture, the copied recognize.png for an import.
     */
    private String currentImagePath;
    /**
     * Set only by onSdkInit; gates frame analysis, the shutter, gallery results and the import
     * worker.
     */
    private boolean recognizeEnabled;
    /**
     * True while an imported image is being processed; selects the import branch in the result
     * observer and keeps the light sensor and frame analysis idle.
     */
    private boolean importing;
    private BaseFragment.TouchListener touchListener;
    private int captureMode;
    private ThreadUtil taskExecutor;
    private String storageDir;
    /**
     * Flat corner values from every card in the last analysed frame, handed to BorderView for
     * drawing.
     */
    private ArrayList<Integer> borderList = new ArrayList<>();
    /**
     * Slot of the card being recognized; slot n uses cardCorners entries n*8 to n*8+7 and the file
     * recognize<n>.png.
     */
    private int cardIndex;
    /**
     * Eight values per complete card, four corners as x,y pairs, kept in the order the cards were
     * cropped.
     */
    private ArrayList<Integer> cardCorners = new ArrayList<>();
    /**
     * Corners of one card in the form ImageProcessDataWithBorder takes; overwritten for each card.
     */
    private int[] cornerBuffer = new int[8];
    /**
     * Filled by CommonUtils.checkBorder; index 0 selects the incomplete hint and index 1 the
     * inclined hint.
     */
    private boolean[] borderFlags = new boolean[2];
    private MediaPlayer shutterSound;
    /**
     * Gate for analysing preview frames; cleared while a frame, capture or import is being
     * processed.
     */
    private boolean previewEnabled;
    private byte[] previewData;
    /**
     * Time of the last auto capture, preview start or mode switch; auto capture waits 3 s after
     * it.
     */
    private long lastRecognizeTime;
    /**
     * Bounding box of the current card in view coordinates, filled by computeCardBounds and used
     * as the start of the fly-in animation.
     */
    private int mDetectMinX;
    private int mDetectMinY;
    private int mDetectMaxX;
    private int mDetectMaxY;
    private ValueAnimator flyAnimator;

    /**
     * Imports run only in manual mode; a missing intent, URI or context, or a path without an
     * image suffix, ends with no processing.
     */
    private void importImage(Intent data) {
        if (autoMode) {
            return;
        }
        if (data != null) {
            Uri imageUri = data.getData();
            LogUtil.logDebug("progressExportImage " + imageUri);
            if (imageUri != null && getContext() != null) {
                final String path = DocumentUtil.getInstance().getPath(getContext(), imageUri);
                if (isImagePath(path)) {
                    // importing and the disabled frames are set before the worker starts, so the
                    // observer takes the import branch and no preview frame runs detection
                    // alongside the import.
                    progressBar.setVisibility(View.VISIBLE);
                    importing = true;
                    previewEnabled = false;
                    ThreadUtil.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recognizeEnabled) {
                                // The picked image is copied to a fixed recognize.png, and that
                                // copy, not the picked file, becomes the full image for
                                // recognition.
                                String imagePath = storageDir + File.separator + "bcrsdk" + File.separator + "recognize.png";
                                CommonUtils.copyFile(path, imagePath);
                                // The image's pixel size is read from the file; if that fails the
                                // copy is never recognized.
                                int[] imageSize = BitmapUtil.getImageSize(path);
                                if (imageSize != null) {
                                    InputStream input = null;
                                    ByteArrayOutputStream output = null;
                                    try {
                                        input = new FileInputStream(path);
                                        output = new ByteArrayOutputStream();
                                        CommonUtils.copyStream(input, output);
                                        currentImagePath = imagePath;
                                        // Passes the file's encoded bytes with its width and
                                        // height; recognizeCards detects in RGB format and crops
                                        // each card.
                                        recognizeCards(output.toByteArray(), imageSize[0], imageSize[1]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        CommonUtils.closeQuietly(input);
                                        CommonUtils.closeQuietly(output);
                                    }
                                }
                            }
                            // No complete card was found, so the user is told to change the angle
                            // and the spinner is hidden.
                            if (cardCorners.size() <= 0) {
                                taskExecutor.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            CommonUtils.showToast(getActivity(), changeToast, Toast.LENGTH_LONG);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    CommonUtils.showToastRes(getContext(), R.string.import_wrong_notice_unsupport, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Recognizes the next stored slot while one remains; the cropped file name matches the one
     * recognizeCards wrote for that slot, and once all slots are used the preview is re-armed.
     */
    private void recognizeNext() {
        LogUtil.logError("recognize size = " + cardCorners.size() + " index = " + cardIndex);
        if (cardCorners.size() / 8 > cardIndex) {
            String imagePath = storageDir + File.separator + "bcrsdk" + File.separator + "recognize" + cardIndex + ".png";
            cameraViewModel.recognizeCard(imagePath, currentImagePath, frontSide, false);
        } else {
            resumePreview();
        }
    }

    /**
     * If any of the four translated texts is empty, all four fall back to bundled resources, so
     * the dialog never mixes translated and bundled text; discarding leaves the screen through
     * goBack.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String title = loginViewModel.translate("dialogCameraDiscardTitle");
        String note = loginViewModel.translate("dialogCameraDiscardSupportingText");
        String btnCancel = loginViewModel.translate("btnCancel");
        String btnDiscard = loginViewModel.translate("textBtnDiscard");

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(note) || TextUtils.isEmpty(btnCancel) || TextUtils.isEmpty(btnDiscard)) {
            builder.setTitle(R.string.scanner_discard_dialog_title);
            builder.setMessage(R.string.scanner_discard_dialog_msg);
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.textDiscard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBack();
                    dialog.dismiss();
                }
            });
        } else {
            builder.setTitle(title);
            builder.setMessage(note);
            builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(btnDiscard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBack();
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Flies the card image toward the thumbnail: the value runs from 0 to 1 with acceleration,
     * scale is 1 minus the value about the top-left pivot, and position moves in a straight line;
     * at 0.5 the image is half size and halfway.
     */
    private void animateToThumbnail(final float fX, final float tX, final float fY, final float tY, long duration, final String imagePath) {
        flyAnimator = ValueAnimator.ofFloat(0, 1);
        flyAnimator.setDuration(duration);
        flyAnimator.setInterpolator(new AccelerateInterpolator());
        flyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                previewImage.setPivotX(0);
                previewImage.setPivotY(0);
                previewImage.setScaleX(1.0f - fraction);
                previewImage.setScaleY(1.0f - fraction);
                previewImage.setX(fX + (tX - fX) * fraction);
                previewImage.setY(fY + (tY - fY) * fraction);
            }
        });
        flyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The image is moved to the start point before it becomes visible, so it never
                // appears at its last position.
                previewImage.setX(fX);
                previewImage.setY(fY);
                previewImage.setVisibility(View.VISIBLE);
                LogUtil.logError("--- onAnimationStart X = " + fX + " Y = " + fY);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Skipped once the fragment has no context; otherwise the badge shows this card
                // and the pending count, replacing the placeholder icon.
                if (getContext() != null) {
                    Glide.with(getContext()).load(imagePath).centerCrop().into(countView);
                    countView.setNum(cameraViewModel.getPendingCards().size());
                    countView.setVisibility(View.VISIBLE);
                    thumbnailIcon.setVisibility(View.INVISIBLE);
                    previewImage.setVisibility(View.INVISIBLE);
                    // Type 1 marks processing and types 2 and 3 report progress, each after 500
                    // ms; type 0 continues with the next card slot on a worker thread.
                    if (type == 1) {
                        taskExecutor.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraViewModel.setProcessing(true);
                            }
                        }, 500);
                    } else if (type == 2 || type == 3) {
                        taskExecutor.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraViewModel.setProgress(type);
                            }
                        }, 500);
                    } else {
                        ThreadUtil.runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                cardIndex++;
                                recognizeNext();
                            }
                        });
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flyAnimator.start();
    }

    /**
     * Ends an import. While the preview is already running (an import stops none) it only re-arms
     * frame handling. In auto mode the timestamp is refreshed so the next auto capture waits 3 s.
     */
    private void resumePreview() {
        // importing is cleared first; when the preview is still running, as after an import,
        // re-arming frames is enough.
        importing = false;
        if (cameraController.isPreviewing()) {
            previewEnabled = true;
            return;
        }
        // After a capture the preview was stopped by capturePhoto, so it is restarted here with
        // the frame callback and the periodic autofocus.
        taskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (autoMode) {
                    if (getActivity() != null) {
                        progressBar.setVisibility(View.GONE);
                        CommonUtils.showToast(getActivity(), steadyToast, Toast.LENGTH_SHORT);
                    }
                    lastRecognizeTime = System.currentTimeMillis();
                }
                // The pending focus retry is dropped and focus cancelled before restarting, so the
                // loop restarts from one scheduled retry.
                taskExecutor.getMainHandler().removeCallbacks(autoFocusRetry);
                cameraController.cancelAutoFocus();
                cameraController.startPreview();
                cameraController.setPreviewCallback(previewCallback);
                if (cameraController.isAutoFocusSupported()) {
                    scheduleAutoFocusRetry();
                }
                previewEnabled = true;
            }
        });
    }

    /**
     * Cancelling a running ValueAnimator also delivers onAnimationEnd, so the end logic still runs
     * if the fragment has a context; the field is cleared either way.
     */
    private void cancelFlyAnimation() {
        if (flyAnimator != null && flyAnimator.isRunning()) {
            flyAnimator.cancel();
        }
        flyAnimator = null;
    }

    /**
     * Queued frame detection and focus retries are dropped so they cannot act during the capture;
     * the photo is taken in the focus callback whether or not focus succeeded.
     */
    private void takePicture() {
        playShutterSound();
        ThreadUtil.getWorkerHandler().removeCallbacks(recognizeTask);
        taskExecutor.getMainHandler().removeCallbacks(autoFocusRetry);
        cameraController.cancelAutoFocus();
        cameraController.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                capturePhoto();
            }
        });
    }

    /**
     * The preview stops as soon as the JPEG arrives and stays stopped until resumePreview;
     * decoding, rotating for the camera id and saving run on a worker, and recognition uses the
     * raw bytes with the last preview size.
     */
    private void capturePhoto() {
        cameraController.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                if (data == null) {
                    return;
                }
                LogUtil.logError("takePicture length = " + data.length);
                cameraController.stopPreview();
                taskExecutor.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtil.decodeBitmap(data);
                        if (bitmap != null) {
                            bitmap = BitmapUtil.rotateBitmap(bitmap, cameraController.getCameraId());
                        }
                        if (bitmap != null) {
                            currentImagePath = cameraViewModel.saveBitmap(bitmap);
                            BitmapUtil.recycleBitmap(bitmap);
                        }
                        recognizeCards(data, previewWidth, previewHeight);
                    }
                });
            }
        });
    }

    /**
     * Results come as 8 values per card; incomplete cards are skipped and the rest are numbered
     * from 0. Example: 24 values are 3 cards; if card 1 is incomplete, cards 0 and 2 become
     * recognize0.png and recognize1.png and cardCorners holds 16 values.
     */
    private void recognizeCards(byte[] image, int imgWidth, int imgHeight) {
        cardCorners.clear();
        cardIndex = 0;
        LogUtil.startTimer();
        try {
            int format = BCRSDK.DETECT_RGB;
            List<Integer> results = BCRSDK.getInstance().DetectCardEdgeArray(image, imgWidth, imgHeight, format);
            if (results != null && results.size() > 0) {
                int cardCount = results.size() / 8;
                for (int i = 0; i < cardCount; i++) {
                    int offset = 8 * i;
                    boolean isComplete = CommonUtils.isCardComplete(results, offset);
                    if (isComplete) {
                        for (int j = 0; j < 8; j++) {
                            int cornerIndex = offset + j;
                            int corner = results.get(cornerIndex);
                            cornerBuffer[j] = corner;
                            cardCorners.add(corner);
                        }
                        // cardIndex counts only complete cards here, so file numbers stay in step
                        // with the slots in cardCorners.
                        String savePath = storageDir + File.separator + "bcrsdk" + File.separator + "recognize" + cardIndex + ".png";
                        BCRSDK.getInstance().ImageProcessDataWithBorder(image, cornerBuffer, savePath);
                        cardIndex++;
                        LogUtil.logError("detectCard path = " + savePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.logElapsedTime("detectCard diff ");
        LogUtil.logError("detectCard size = " + cardCorners.size());
        // cardIndex is reset after cropping so recognition starts at slot 0; with no complete
        // cards recognizeNext goes straight to resumePreview.
        cardIndex = 0;
        recognizeNext();
    }

    /**
     * Analyses the last copied preview frame in YUV420SP format, collects every card's corners for
     * drawing, and returns true when at least one card was found, whether or not it was flagged.
     */
    private boolean detectBorder() {
        boolean available = false;
        previewEnabled = false;
        borderFlags[0] = false;
        borderFlags[1] = false;
        borderList.clear();
        LogUtil.startTimer();
        try {
            int format = BCRSDK.DETECT_YUV420SP;
            List<Integer> results = BCRSDK.getInstance().DetectCardEdgeArray(previewData, previewWidth, previewHeight, format);
            if (results != null && results.size() > 0) {
                int cardCount = results.size() / 8;
                for (int i = 0; i < cardCount; i++) {
                    int offset = 8 * i;
                    for (int j = 0; j < 8; j++) {
                        borderList.add(results.get(offset + j));
                    }
                    // The flags are reset only at the start, so a flag set for any card in the
                    // frame marks the whole frame.
                    CommonUtils.checkBorder(borderFlags, results, offset, previewWidth, previewHeight, borderSize, maxCardCount);
                    LogUtil.logError("detectBorder incomplete = " + borderFlags[0] + " inclined = " + borderFlags[1]);
                }
                LogUtil.logError("detectBorder list size = " + results.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.logElapsedTime("detectBorder diff ");
        available = borderList.size() > 0;
        LogUtil.logError("detectBorder border = " + borderList);
        // View updates are posted to the main thread; the border is drawn in its invalid style and
        // a hint shown when either flag is set.
        taskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    borderView.setSourceSize(previewWidth, previewHeight);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraController.getCameraId(), info);
                    borderView.setOrientation(info.orientation);
                    borderView.setInvalid(borderFlags[0] || borderFlags[1]);
                    borderView.setBorder(borderList);
                    borderView.invalidate();
                    if (borderFlags[0] || borderFlags[1]) {
                        hintText.setText(borderFlags[0] ? incompleteToast : inclinedToast);
                        hintText.setVisibility(View.VISIBLE);
                    } else {
                        hintText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // Frames are re-armed after each analysis; an auto capture in recognizeTask clears this
        // again.
        previewEnabled = true;
        LogUtil.logError("detectBorder " + available);
        return available;
    }

    /**
     * Only a zero result enables recognition; any other result leaves it off and shows a long
     * toast if an activity is still attached.
     */
    private void onSdkInit(final int result) {
        if (result == 0) {
            recognizeEnabled = true;
        } else {
            recognizeEnabled = false;
            taskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        CommonUtils.showToast(getActivity(), "初始化过程中如果报错，报错日志会自动存储在/sdcard/ExampleLog/ExampleLog.txt文件中，请前往拷贝发送给示例公司技术支持分析解决问题，谢谢", Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    /**
     * Creates the bcrsdk folder, copies the two template assets into it and initialises the engine
     * with them; returns -1 without initialising when the fragment has no activity.
     */
    private int initEngine() {
        String sdcardFolder = storageDir + File.separator + "bcrsdk";
        File folder = new File(sdcardFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String file1 = "IS_BCRAllTemplete.dat";
        String sdcardFile1 = sdcardFolder + File.separator + file1;
        copyAsset(file1, sdcardFile1);
        String file2 = "IS_BCRTemplete_AddressParse.dat";
        String sdcardFile2 = sdcardFolder + File.separator + file2;
        copyAsset(file2, sdcardFile2);
        if (getActivity() == null) {
            return -1;
        }
        return BCRSDK.getInstance().InitEngine(getActivity().getApplicationContext(), folder, sdcardFile1, sdcardFile2, "YOUR_BCR_APP_KEY", new BCRSDK.OnUpdateCallback() {
            @Override
            public void onEngineUpdate(String s, String s1) {
            }
        });
    }

    /**
     * Does nothing while the controller reports an open camera, so repeated surfaceCreated and
     * onResume calls do not start it twice.
     */
    private void startPreview(SurfaceHolder holder) {
        if (cameraController.isOpened()) {
            return;
        }
        try {
            cameraController.setPreviewDisplay(holder);
            // The zoom follows zoomLevel: 1 gives 1.0 and any other level 1.5.
            cameraController.setZoom(zoomLevel == 1 ? 1.0 : 1.5);
            // Resetting the timestamp makes auto capture wait 3 s after the preview starts.
            lastRecognizeTime = System.currentTimeMillis();
            cameraController.startPreview();
            cameraController.setPreviewCallback(previewCallback);
            if (cameraController.isAutoFocusSupported()) {
                scheduleAutoFocusRetry();
            }
        } catch (Exception e) {
            cameraController.setPreviewCallback(null);
            cameraController.release();
        }
    }

    /**
     * Only all-lowercase or all-uppercase png, jpg and jpeg suffixes match, so "card.Jpg" is
     * rejected; empty or null paths return false.
     */
    public boolean isImagePath(String path) {
        return !TextUtils.isEmpty(path) && (path.endsWith("png") || path.endsWith("jpg") || path.endsWith("jpeg")
                || path.endsWith("PNG") || path.endsWith("JPG") || path.endsWith("JPEG"));
    }

    /**
     * Plays only when the notification stream volume is not zero; the player is created on first
     * use, reused, and released in onDestroy.
     */
    public void playShutterSound() {
        AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shutterSound == null) {
                shutterSound = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shutterSound != null) {
                shutterSound.start();
            }
        }
    }

    /**
     * Request code 0 is the gallery pick started in onClick; results are ignored until the engine
     * is ready.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && recognizeEnabled) {
            importImage(data);
        }
        LogUtil.logDebug("onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode);
    }

    /**
     * Full screen is entered on attach and left in onDetach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        enterFullScreen();
    }

    /**
     * Every control listener routes here by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutter_button:
                // Frame analysis stops at once; a capture starts only when recognition is ready
                // and the preview is running.
                previewEnabled = false;
                if (recognizeEnabled && cameraController.isPreviewing()) {
                    takePicture();
                }
                break;
            case R.id.flash_icon:
                // Touching the flash drops the light sensor for the rest of this fragment's life,
                // so the manual torch choice is not overridden.
                releaseSensor();
                if (cameraController.isOpened()) {
                    flashOn = !flashOn;
                    cameraController.setTorch(flashOn);
                    flashIcon.setSelected(flashOn);
                }
                break;
            case R.id.gallery_icon:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
                break;
            case R.id.filtered_count:
                openEdit(true, true);
                break;
            case R.id.delete_icon:
                if (cameraViewModel.getPendingCards().size() > 0) {
                    showDiscardDialog();
                } else {
                    goBack();
                }
                break;
            case R.id.zoom:
                // Toggles between level 1 (factor 1.0) and level 2 (factor 1.5) and updates the
                // badge.
                if (zoomLevel == 1) {
                    cameraController.setZoom(1.5);
                    zoomLevel = 2;
                    zoomView.setNum(2);
                } else {
                    cameraController.setZoom(1.0);
                    zoomLevel = 1;
                    zoomView.setNum(1);
                }
                zoomView.invalidate();
                break;
            case R.id.switch_mode:
                // Auto mode cannot be switched on in two-sided capture; otherwise the new mode is
                // saved and the 3 s auto-capture wait starts over.
                if (captureMode == MODE_TWO_SIDE) {
                    CommonUtils.showToastRes(getActivity(), R.string.text_disable_auto_feature, Toast.LENGTH_LONG);
                    break;
                }
                autoMode = !autoMode;
                setModeColor(autoMode);
                AppPreferences.setAutoMode(getActivity(), autoMode);
                lastRecognizeTime = System.currentTimeMillis();
                break;
            case R.id.back_button:
                // The back button opens the language screen.
                openLanguages(true);
                break;
        }
    }

    /**
     * Auto mode colours the label and icon sky blue; manual mode makes both white.
     */
    private void setModeColor(boolean auto) {
        if (auto) {
            autoLabel.setTextColor(getResources().getColor(R.color.color_text_sky_blue));
            autoIcon.setTextColor(getResources().getColor(R.color.color_text_sky_blue));
        } else {
            autoLabel.setTextColor(Color.WHITE);
            autoIcon.setTextColor(Color.WHITE);
        }
    }

    // Bounding box of the current card's corners, rotated into view coordinates for a landscape preview.
    private void computeCardBounds() {
        // A landscape preview is rotated into portrait view coordinates with x = height - cornerY
        // and y = cornerX; with height 1080 a corner at (100, 200) becomes (880, 100).
        boolean reversed = previewWidth > previewHeight;
        mDetectMinX = Integer.MAX_VALUE;
        mDetectMinY = Integer.MAX_VALUE;
        mDetectMaxX = Integer.MIN_VALUE;
        mDetectMaxY = Integer.MIN_VALUE;
        int start = cardIndex * 8;
        // Steps of 2 from the slot start visit its four x,y pairs, at offsets 0, 2, 4 and 6.
        for (int i = start; i < start + 7; i += 2) {
            int x;
            int y;
            if (reversed) {
                x = previewHeight - cardCorners.get(i + 1);
                y = cardCorners.get(i);
            } else {
                x = cardCorners.get(i);
                y = cardCorners.get(i + 1);
            }
            if (mDetectMinX > x) {
                mDetectMinX = x;
            }
            if (mDetectMinY > y) {
                mDetectMinY = y;
            }
            if (mDetectMaxX < x) {
                mDetectMaxX = x;
            }
            if (mDetectMaxY < y) {
                mDetectMaxY = y;
            }
        }
        LogUtil.logError("mDetectMinX = " + mDetectMinX + " mDetectMinY = " + mDetectMinY + " mDetectMaxX = " + mDetectMaxX + " mDetectMaxY = " + mDetectMaxY);
    }

    /**
     * The saved value is a comma-separated list of indices into the languages array; "0,2" gives
     * languages[0] and languages[2] joined by "、", with the trailing separator removed.
     */
    private void updateSettingsText() {
        String[] languages = getResources().getStringArray(R.array.languages);
        String ids = AppPreferences.getCurLanguage(getContext());
        String[] idArray = ids.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idArray.length; i++) {
            sb.append(languages[Integer.parseInt(idArray[i])] + "、");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        settingsText.setText(sb.toString());
    }

    /**
     * Each text comes from the login translations first and falls back to a bundled resource when
     * empty; the three labels are left as laid out when no translation exists.
     */
    private void loadStrings() {
        String text = loginViewModel.translate("icoTextBtnAuto");
        if (!TextUtils.isEmpty(text)) {
            autoLabel.setText(text);
        }
        text = loginViewModel.translate("btnTabBusinessCard");
        if (!TextUtils.isEmpty(text)) {
            businessCardLabel.setText(text);
        }
        text = loginViewModel.translate("textBtnConfirm");
        if (!TextUtils.isEmpty(text)) {
            confirmText.setText(text);
        }
        onesideText = loginViewModel.translate("textBtnOneside");
        if (TextUtils.isEmpty(onesideText)) {
            onesideText = getString(R.string.text_oneside);
        }
        bothsideText = loginViewModel.translate("textBtnBothside");
        if (TextUtils.isEmpty(bothsideText)) {
            bothsideText = getString(R.string.text_bothside);
        }
        flipToast = loginViewModel.translate("toastFlip");
        if (TextUtils.isEmpty(flipToast)) {
            flipToast = getString(R.string.text_flip_card);
        }
        frontToast = loginViewModel.translate("toastFront");
        if (TextUtils.isEmpty(frontToast)) {
            frontToast = getString(R.string.text_anchor_to_card_front);
        }
        backToast = loginViewModel.translate("toastBack");
        if (TextUtils.isEmpty(backToast)) {
            backToast = getString(R.string.text_anchor_to_card_back);
        }
        changeToast = loginViewModel.translate("toastchange");
        if (TextUtils.isEmpty(changeToast)) {
            changeToast = getString(R.string.text_try_change_angle);
        }
        steadyToast = loginViewModel.translate("toastSteady");
        if (TextUtils.isEmpty(steadyToast)) {
            steadyToast = getString(R.string.text_can_touch_screen_toscan);
        }
        nextCardToast = loginViewModel.translate("toastNextCard");
        if (TextUtils.isEmpty(nextCardToast)) {
            nextCardToast = getString(R.string.continue_capture_card);
        }
        incompleteToast = loginViewModel.translate("toastIncomplete");
        if (TextUtils.isEmpty(incompleteToast)) {
            incompleteToast = getString(R.string.text_incomplete_notice);
        }
        inclinedToast = loginViewModel.translate("toastInclined");
        if (TextUtils.isEmpty(inclinedToast)) {
            inclinedToast = getString(R.string.text_inclined_notice);
        }
    }

    /**
     * Releases the sensor and the shutter player and drops the frame buffer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSensor();
        if (shutterSound != null) {
            shutterSound.release();
        }
        shutterSound = null;
        previewData = null;
    }

    @Override
    public void onDetach() {
        exitFullScreen();
        super.onDetach();
    }

    /**
     * Stops frame analysis and animation, detaches the touch listener and sensor, cancels pending
     * detection and focus, then stops and releases the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        previewEnabled = false;
        cancelFlyAnimation();
        removeTouchListener(touchListener);
        if (lightSensor != null) {
            sensorManager.unregisterListener(lightListener, lightSensor);
        }
        ThreadUtil.getWorkerHandler().removeCallbacks(recognizeTask);
        taskExecutor.getMainHandler().removeCallbacks(autoFocusRetry);
        cameraController.cancelAutoFocus();
        cameraController.stopPreview();
        cameraController.setPreviewCallback(null);
        cameraController.release();
        // The surface callback is removed only when no surface exists; while one exists it stays
        // registered, so surfaceDestroyed can still clear the flag.
        if (!surfaceReady) {
            surfaceHolder.removeCallback(this);
        }
        LogUtil.logDebug("CameraFragment onPause " + surfaceReady);
    }

    /**
     * With a live surface the preview restarts at once; otherwise it starts in surfaceCreated, and
     * frames stay off while an import is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSettingsText();
        surfaceHolder = previewSurface.getHolder();
        if (surfaceReady) {
            startPreview(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        previewEnabled = !importing;
        addTouchListener(touchListener);
        if (lightSensor != null) {
            sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        LogUtil.logDebug("CameraFragment onResume " + surfaceReady);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        LogUtil.logDebug("CameraFragment surfaceChanged");
    }

    /**
     * Guarded so a second creation while already marked ready does not start the preview again.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (!surfaceReady) {
            surfaceReady = true;
            startPreview(holder);
        }
        LogUtil.logDebug("CameraFragment surfaceCreated");
    }

    /**
     * Clearing the flag makes the next onResume wait for a new surface.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        LogUtil.logDebug("CameraFragment surfaceDestroyed");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_camera_view;
    }

    /**
     * Nulls the manager, listener and sensor, so later onPause and onResume calls skip the sensor
     * entirely.
     */
    private void releaseSensor() {
        if (sensorManager != null) {
            if (lightSensor != null) {
                sensorManager.unregisterListener(lightListener, lightSensor);
            }
            sensorManager = null;
            lightListener = null;
            lightSensor = null;
        }
    }
}
