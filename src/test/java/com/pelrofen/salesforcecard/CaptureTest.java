/*
 * Drives the camera screen of the running app through Robolectric: shutter capture, the live edge
 * guide, auto capture, both-sides mode, gallery import, focus, zoom and torch, discarding a batch
 * and reviewing it. Every test first calls openCamera, which launches SalesActivity and sets the
 * camera, model and sales fields. Private members of the fragment and its controller are reached
 * by name through the driver's get and call helpers. Input reaches the fragment the same way the
 * platform would deliver it: NV21 bytes through the shadow camera's preview callback, a JPEG
 * passed to recognizeCards on the worker thread, or a picker result carrying a file URI. Because
 * much of the work is asynchronous, results are awaited with pump.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.camera.CameraFragment;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

public class CaptureTest extends AppDriver {
    /**
     * The second sample card. It is drawn beside CARD in the shutter test and alone for imports.
     * Its Tel line ends up as workPhone and its Direct line as the stored otherPhone.
     */
    static final String[] CARD2 = {"Mary Jones", "Chief Engineer", "Globex Corporation", "Tel: +1 555 987 6543",
            "Direct: +1 555 987 0000", "mary@globex.com"};
    /**
     * These three fields are reset by openCamera at the start of each test. The model comes from
     * the activity scope, so it is the same instance the fragment uses.
     */
    private SalesActivity sales;
    private CameraFragment camera;
    private CameraViewModel model;

    /** Job 4: the shutter takes a photo; each complete card in it is cut out, recognised and counted on the badge. */
    @Test
    public void photographOneOrMoreCards() throws Exception {
        openCamera();
        // The controller's camera is released first. startPreview then opens it again against the
        // preview surface, so the shadow camera reports that it is previewing.
        call(get(camera, "cameraController"), "release");
        call(camera, "startPreview", ((SurfaceView) view(R.id.preview)).getHolder());
        assertTrue(shadowOf(device()).isPreviewing());
        click(R.id.shutter_button);
        // Clicking the shutter only requests autofocus. Reporting focus success is what lets the
        // capture go on and the preview restart.
        shadowOf(device()).invokeAutoFocusCallback(true, device());
        pump(() -> shadowOf(device()).isPreviewing());
        // The photo is passed in directly. It holds both sample cards, so two cards should become
        // pending.
        recognize(png(draw(CARD, CARD2)));
        // The badge text is checked as well as the list size, because the list is filled before
        // the view is updated.
        pump(() -> model.getPendingCards().size() == 2 && "2".equals(get(view(R.id.filtered_count), "text")));
        CardItem card = model.getPendingCards().get(0);
        assertEquals("John Smith", card.name);
        assertEquals("Smith", card.lastName);
        assertEquals("Johnny", card.nickName);
        assertEquals("Sales Manager", card.title);
        assertEquals("Marketing Department", card.department);
        assertEquals("Acme Corporation", card.company);
        assertEquals("+1 555 123 4567", card.phone);
        assertEquals("john.smith@acme.com", card.email);
        assertEquals("www.acme.com", card.website);
        assertEquals("100 Main Street", card.street);
        assertEquals("Springfield", card.city);
        assertEquals("IL", card.province);
        assertEquals("62701", card.postcode);
        assertEquals("USA", card.country);
        // A card's position is stored as a quad of eight coordinates: four x,y corners.
        assertEquals(8, card.fullNamePos.length);
        // These are the expected corners of the first card in the photo, (150,120) to (1250,1080).
        // Each value may be off by up to 12 px.
        int[] quad = {150, 120, 1250, 120, 1250, 1080, 150, 1080};
        for (int i = 0; i < 8; i++) {
            assertEquals(quad[i], ((java.util.List<Integer>) get(camera, "cardCorners")).get(i), 12.0);
        }
        // The cut-out image is saved under a path derived from the card's time.
        assertTrue(new File(model.getImagePath(card.time)).exists());
        CardItem second = model.getPendingCards().get(1);
        assertEquals("Mary Jones", second.name);
        assertEquals("+1 555 987 6543", second.workPhone);
        // The preview must be running again after recognition, so that the next card can be shot.
        assertTrue(shadowOf(device()).isPreviewing());
    }

    /** Job 5: preview frames get a border with incomplete / inclined hints; auto mode takes the picture itself. */
    @Test
    public void liveEdgeGuideAndAutoCapture() throws Exception {
        openCamera();
        TextView hint = (TextView) view(R.id.hint);
        // A card turned by 30 degrees at half the frame width gets a border plus the inclined
        // hint.
        frame(30, 0.5f);
        // A detected border is a list of eight values, meaning four corners.
        assertEquals(8, ((java.util.List<?>) get(view(R.id.border), "border")).size());
        assertEquals(sales.getString(R.string.text_inclined_notice), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        // At scale 1.2 the card is wider than the frame, so the hint switches to incomplete.
        frame(0, 1.2f);
        assertEquals(sales.getString(R.string.text_incomplete_notice), hint.getText().toString());
        // An upright card that fits inside the frame hides the hint.
        frame(0, 0.5f);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        View border = view(R.id.border);
        Bitmap guide = Bitmap.createBitmap(border.getWidth(), border.getHeight(), Bitmap.Config.ARGB_8888);
        border.draw(new Canvas(guide));
        // The bounds start out inverted, so the first blue pixel sets all four. The center of the
        // box is then required to lie within 1/20 of the view's center.
        int left = guide.getWidth(), right = 0, top = guide.getHeight(), bottom = 0;
        for (int y = 0; y < guide.getHeight(); y++) {
            for (int x = 0; x < guide.getWidth(); x++) {
                if (guide.getPixel(x, y) == Color.BLUE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertEquals(guide.getWidth() / 2f, (left + right) / 2f, guide.getWidth() / 20f);
        assertEquals(guide.getHeight() / 2f, (top + bottom) / 2f, guide.getHeight() / 20f);
        click(R.id.switch_mode);
        assertTrue(com.pelrofen.salesforcecard.util.AppPreferences.isAutoMode(sales));
        // Auto mode gets a frame only after this pause. That upright, in-frame card is enough for
        // auto mode to request focus and show the continue toast.
        sleep(3100);
        frame(0, 0.5f);
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());
        assertEquals(sales.getString(R.string.continue_capture_card), ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: in both-sides mode the back's fields go into the card taken from the front. */
    @Test
    public void captureBothSides() throws Exception {
        openCamera();
        View slider = view(R.id.mode_slider);
        // The slider's items are bound asynchronously, so the test waits until the both-sides
        // label can be found.
        pump(() -> findText(slider, sales.getString(R.string.text_bothside)) != null);
        findText(slider, sales.getString(R.string.text_bothside)).performClick();
        pump(() -> sales.getString(R.string.text_anchor_to_card_front).equals(text(view(R.id.hint))));
        // Both-sides mode turns auto mode off. The hint then asks for the front side.
        assertFalse(com.pelrofen.salesforcecard.util.AppPreferences.isAutoMode(sales));
        recognize(png(draw(new String[]{"John Smith", "Sales Manager", "Acme Corporation"})));
        // The front becomes one pending card, and the hint switches to the back.
        pump(() -> model.getPendingCards().size() == 1 && shadowOf(device()).isPreviewing());
        assertEquals(sales.getString(R.string.text_anchor_to_card_back), text(view(R.id.hint)));
        recognize(png(draw(new String[]{"john.smith@acme.com", "Mobile: +1 555 123 4567", "www.acme.com"})));
        // The back is merged into that same card rather than added as a new one. backTime becomes
        // set, the count stays at 1, and the Mobile line fills in phone.
        pump(() -> model.getPendingCards().get(0).backTime > 0 && shadowOf(device()).isPreviewing());
        assertEquals(1, model.getPendingCards().size());
        CardItem card = model.getPendingCards().get(0);
        assertEquals("John Smith", card.name);
        assertEquals("john.smith@acme.com", card.email);
        assertEquals("+1 555 123 4567", card.phone);
        assertTrue(new File(model.getImagePath(card.backTime)).exists());
        com.pelrofen.salesforcecard.ui.SlideHorizontalAdapter modes = (com.pelrofen.salesforcecard.ui.SlideHorizontalAdapter) get(slider, "originAdapter");
        ((java.util.List<String>) get(modes, "items")).set(0, "Front");
        modes.notifyItemChanged(0);
        pump(() -> findText(slider, "Front") != null);
    }

    /** Job 7: a picked gallery image goes through edge detection, cut-out and recognition; the card is pending. */
    @Test
    public void importCardImagesFromTheGallery() throws Exception {
        openCamera();
        // The image is passed in as a picker result. It goes through edge detection, cut-out and
        // recognition just like a photo.
        importImage("gallery.png", draw(CARD2));
        pump(() -> model.getPendingCards().size() == 1);
        CardItem card = model.getPendingCards().get(0);
        assertEquals("Mary Jones", card.name);
        assertEquals("Globex Corporation", card.company);
        assertEquals("mary@globex.com", card.email);
        assertTrue(new File(model.getImagePath(card.time)).exists());
        assertEquals(View.VISIBLE, view(R.id.filtered_count).getVisibility());
    }

    /** Job 8: a tap on the preview focuses there; zoom toggles 1.0x / 1.5x; the light sensor and the button drive the torch. */
    @Test
    public void focusZoomAndTorch() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The light sensor must exist before the camera opens, so that the fragment can find it
        // and register for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        openCamera();
        Camera.Parameters params = device().getParameters();
        // The zoom ratios are 100, 150 and 200. Index 1 is therefore the 1.5x step.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,150,200");
        shadowOf(params).setSupportedFlashModes("off", "torch");
        device().setParameters(params);
        View preview = view(R.id.preview);
        // The y coordinate sits between the back button and the zoom control, so the touch hits
        // the preview and not a control.
        int y = (view(R.id.back_button).getBottom() + view(R.id.zoom).getTop()) / 2;
        long now = SystemClock.uptimeMillis();
        sales.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, y, 0));
        assertEquals(1, device().getParameters().getFocusAreas().size());
        click(R.id.zoom);
        // After the first click the zoom index is 0 (ratio 100, 1.0x). The second click sets index
        // 1 (ratio 150).
        assertEquals(0, device().getParameters().getZoom());
        click(R.id.zoom);
        assertEquals(1, device().getParameters().getZoom());
        // A reading of 3 from the light sensor counts as dark, which switches the torch on and
        // selects its icon.
        SensorEvent dark = org.robolectric.shadows.SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_LIGHT), new float[]{3}).build();
        shadowOf(sensors).sendSensorEventToListeners(dark);
        assertEquals("torch", device().getParameters().getFlashMode());
        assertTrue(view(R.id.flash_icon).isSelected());
        click(R.id.flash_icon);
        assertEquals("off", device().getParameters().getFlashMode());
        // Once the button has turned the torch off, another dark reading does not switch it back
        // on.
        shadowOf(sensors).sendSensorEventToListeners(dark);
        assertEquals("off", device().getParameters().getFlashMode());
    }

    /** Job 9: with cards pending, the close button asks first; discarding leaves the camera. */
    @Test
    public void discardTheBatchAndLeaveTheCamera() throws Exception {
        openCamera();
        // One pending card is enough to make the close button ask first. Until the dialog is
        // confirmed, the camera fragment stays on top.
        model.addPendingCard(new CardItem());
        click(R.id.delete_icon);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(top(sales) instanceof CameraFragment);
        confirm();
        assertFalse(top(sales) instanceof CameraFragment);
    }

    /** Job 10: the count badge saves the pending cards to SQLite and opens Edit on them. */
    @Test
    public void reviewTheBatch() throws Exception {
        openCamera();
        importImage("gallery.png", draw(CARD2));
        pump(() -> model.getPendingCards().size() == 1);
        // The badge saves the pending cards, clears the list and opens Edit. The stored row keeps
        // the Direct line as otherPhone.
        click(R.id.filtered_count);
        assertTrue(top(sales) instanceof EditFragment);
        assertEquals(0, model.getPendingCards().size());
        android.content.ContentValues row = stored((String) null);
        assertEquals("Mary Jones", row.getAsString("name"));
        assertEquals("Globex Corporation", row.getAsString("company"));
        assertEquals("+1 555 987 0000", row.getAsString("otherPhone"));
    }

    /** A refused key (the app started normally): toast, and the shutter, gallery import and frame analysis stay off. */
    @Test
    public void refusedLicenceKeepsCaptureOff() throws Exception {
        // Passing false skips onSdkInit, so the engine's licence is never accepted.
        openCamera(false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ExampleLog"));
        click(R.id.shutter_button);
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        importImage("gallery.png", draw(CARD2));
        settle();
        // An import made while the licence is refused never starts, so the progress bar stays
        // hidden.
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
        click(R.id.switch_mode);
        sleep(3100);
        frame(0, 0.5f);
        // Even in auto mode after the pause, the frame gets no border and triggers no focus
        // request.
        assertEquals(0, ((java.util.List<?>) get(view(R.id.border), "border")).size());
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        assertEquals(0, model.getPendingCards().size());
    }

    /** An imported card with no text, or an image with no card, is not a card: the change-angle toast, nothing pending,
     * the preview runs on. */
    @Test
    public void cardWithNoTextIsNotRecognised() throws Exception {
        openCamera();
        // A card that has no text gives the change-angle toast. The preview stays enabled and the
        // importing flag is cleared.
        importImage("blank.png", draw(new String[0]));
        pump(() -> sales.getString(R.string.text_try_change_angle).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, model.getPendingCards().size());
        assertTrue((Boolean) get(camera, "previewEnabled"));
        assertFalse((Boolean) get(camera, "importing"));
        // An image that has no card at all also ends the import and leaves the preview running.
        importImage("desk.png", draw());
        pump(() -> !(Boolean) get(camera, "importing"));
        assertTrue((Boolean) get(camera, "previewEnabled"));
    }

    private void openCamera() throws Exception {
        openCamera(true);
    }

    /** The camera screen as SalesActivity opens it at start; accepted = just behind the engine's licence gate. */
    private void openCamera(boolean accepted) throws Exception {
        // A back-facing camera with orientation 90 is registered at index 0 before launch, so the
        // fragment has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        sales = launch();
        camera = (CameraFragment) top(sales);
        model = new ViewModelProvider(sales).get(CameraViewModel.class);
        if (accepted) {
            // Result code 0 is how the fragment is told the licence was accepted.
            call(camera, "onSdkInit", 0);
        }
        // surfaceCreated is called directly and then settled, so preview setup runs before the
        // test goes on.
        camera.surfaceCreated(((SurfaceView) view(R.id.preview)).getHolder());
        settle();
    }

    private Camera device() {
        return (Camera) get(get(camera, "cameraController"), "camera");
    }

    private View view(int id) {
        return camera.getView().findViewById(id);
    }

    private void click(int id) {
        click(camera.getView(), id);
    }

    /** A photo handed to the fragment's recognition, as the camera hands over its JPEG. */
    private void recognize(byte[] photo) {
        // The call runs on the worker thread, like a camera picture callback, and passes the
        // fragment's own preview size.
        ThreadUtil.runOnWorkerThread(() -> call(camera, "recognizeCards", photo, get(camera, "previewWidth"), get(camera, "previewHeight")));
    }

    /** One NV21 preview frame of a card turned by degrees, scale = card width / frame width. */
    private void frame(float degrees, float scale) {
        Camera.Size size = device().getParameters().getPreviewSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.rotate(degrees, size.width / 2f, size.height / 2f);
        // The card is w*2 wide and h*2 high, with a ratio of 1/0.6. For example, a 640-wide frame
        // at scale 0.5 gives w=160, h=96, which is a 320x192 rectangle.
        float w = size.width * scale / 2, h = w * 0.6f;
        canvas.drawRect(size.width / 2f - w, size.height / 2f - h, size.width / 2f + w, size.height / 2f + h, paint);
        // NV21 stores a full-size luma plane and then a half-size interleaved chroma plane. For
        // 640x480 that is 307200 + 153600 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 leaves the chroma neutral. The loop below then overwrites only the luma
        // plane.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++) {
            int c = bitmap.getPixel(i % size.width, i / size.width);
            // Luma is computed with 299/587/114 weights. White gives 255 and the background gives
            // 40.
            nv21[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        shadowOf(device()).invokePreviewCallback(nv21);
        settle();
    }

    /** An image picked in the gallery, handed back to the camera screen as the picker returns it. */
    private void importImage(String name, Bitmap bitmap) throws Exception {
        File file = writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), bitmap);
        // The result carries a file URI, just as the picker hands back its choice.
        camera.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void pump(BooleanSupplier cond) {
        pump(sales, cond);
    }
}
