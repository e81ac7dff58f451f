/*
 * Tests the crop screen of a saved card. openCrop draws a card photo tilted by 3 degrees, saves it
 * the way a capture is saved, and reaches Crop through Files and then Edit. The first test goes
 * through the whole flow: corners found by detection, a corner drag with the magnifier, a touch
 * that moves nothing, the straightened cut-out, six filters, a save that re-recognises the card
 * and a second crop of a damaged photo. The second test leaves the licence refused and checks that
 * saving stays off.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.CropFragment;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesFragment;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.view.ImageEditView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CropTest extends AppDriver {
    /** The card's corners (TL, TR, BR, BL) in the 1200x900 photo: an 800x500 card turned by 3 degrees. */
    private final float[] corners = { 200, 200, 1000, 200, 1000, 700, 200, 700 };
    private SalesActivity sales;

    /** Job 19: crop a saved card's photo (detected corners, drag with magnifier, straighten, filters) and re-recognise it. */
    @Test
    public void cropStraightenEnhanceAndRecognise() throws Exception {
        // openCrop also rotates the corners field, so the expected corners match the tilted card
        // that was drawn.
        CardItem card = openCrop();
        CropFragment crop = (CropFragment) top(sales);
        View root = crop.getView();
        // Just behind the licence gate: the app's own code for an accepted key.
        call(crop, "onSdkInitResult", 0);
        // Result 0 means an accepted licence. It starts detection on the loaded photo.
        settle();

        ImageEditView editView = (ImageEditView) ((ViewGroup) root.findViewById(R.id.image_container)).getChildAt(0);
        // The corners are read in image coordinates and must each be within 12 px of the drawn
        // card's corners.
        int[] detected = editView.getRegion(false);
        for (int i = 0; i < 8; i++) {
            assertEquals(Arrays.toString(detected), corners[i], detected[i], 12);
        }
        // The top-left corner is mapped from view coordinates onto the screen, where the touch
        // events are dispatched.
        float[] at = editView.getRegionF(true);
        editView.getImageMatrix().mapPoints(at);
        int[] gesture = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int step = 0; step < gesture.length; step++) {
            // The magnifier must be showing before the finger lifts, and gone afterwards.
            if (step == 3) {
                assertEquals(View.VISIBLE, root.findViewById(R.id.magnifierView).getVisibility());
            }
            long now = SystemClock.uptimeMillis();
            // The gesture moves the finger 5 px right and 4 px down at each step, so it lifts
            // 15,12 px away from the corner.
            editView.dispatchTouchEvent(MotionEvent.obtain(now, now, gesture[step], at[0] + 5 * step, at[1] + 4 * step, 0));
        }
        int[] moved = editView.getRegion(false);
        assertTrue(Arrays.toString(moved), moved[0] > detected[0] + 10 && moved[1] > detected[1] + 8);
        assertEquals(View.GONE, root.findViewById(R.id.magnifierView).getVisibility());
        // a cancelled drag ends there: a touch inside the card then moves no corner
        float[] c = editView.getRegionF(true);
        editView.getImageMatrix().mapPoints(c);
        // The first touch is pressed on the midpoint of the top edge and then cancelled. The
        // second is pressed on the card's center and dragged 30 px down.
        float[][] touches = { { MotionEvent.ACTION_DOWN, (c[0] + c[2]) / 2, (c[1] + c[3]) / 2 }, { MotionEvent.ACTION_CANCEL, 0, 0 },
                { MotionEvent.ACTION_DOWN, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2 }, { MotionEvent.ACTION_MOVE, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2 + 30 } };
        for (float[] e : touches) {
            long now = SystemClock.uptimeMillis();
            editView.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) e[0], e[1], e[2], 0));
        }
        assertArrayEquals(moved, editView.getRegion(false));

        click(root, R.id.save_btn);
        File trimmed = new File(sales.getExternalFilesDir(null), "oriTrimWaitEn.jpg");
        // Save writes the straightened cut-out and then shows the list of filters.
        waitFor(() -> root.findViewById(R.id.enhance_list).getVisibility() == View.VISIBLE);
        Bitmap straight = BitmapFactory.decodeFile(trimmed.getPath());
        // The cut-out should have the card's 800:500 ratio, within 0.05.
        assertEquals(800.0 / 500, straight.getWidth() / (double) straight.getHeight(), 0.05);
        // Points 20 px inside the bottom-left and top-right corners must be the card's near-white
        // colour. That shows the background was cut away.
        for (int p : new int[] { straight.getPixel(20, straight.getHeight() - 20), straight.getPixel(straight.getWidth() - 20, 20) }) {
            assertTrue("card white " + Integer.toHexString(p), Color.red(p) > 180 && Color.blue(p) > 180);
        }
        assertEquals(View.VISIBLE, root.findViewById(R.id.preview).getVisibility());

        AdapterView<?> filters = root.findViewById(R.id.enhance_list);
        File result = new File(sales.getExternalFilesDir(null), "oriTrimResult.jpg");
        List<Integer> looks = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            filters.performItemClick(filters.getChildAt(i), i, i);
            CountDownLatch filtered = new CountDownLatch(1);
            // The latch is posted behind the filter job on the same worker handler, so when it is
            // released that job has run.
            ThreadUtil.getWorkerHandler().post(filtered::countDown);
            filtered.await();
            // the screen draws while the filtered image is on its way
            root.findViewById(R.id.preview).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            settle();
            waitFor(result::exists);
            Bitmap out = BitmapFactory.decodeFile(result.getPath());
            assertEquals(straight.getWidth(), out.getWidth());
            // Each filter's output is recorded as a hash of the file's bytes.
            looks.add(Arrays.hashCode(Files.readAllBytes(result.toPath())));
            int p = out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
            // Filters 4 and 5 are expected to give grey output, with red within 8 of blue.
            if (i >= 4) {
                assertEquals("filter " + i + " is grey", Color.red(p), Color.blue(p), 8);
            }
        }
        // Six filters give only five distinct outputs, because one pair produces the same bytes.
        assertEquals("modes -1, 0, 15, 17, 10, 16 (the stand-in leaves 0 as is)", 5, new HashSet<>(looks).size());
        assertNotEquals("each filter its thumbnail's mode", looks.get(1), looks.get(3));

        long before = card.time;
        // Saving again re-recognises the card. That changes its time, and the stored row must
        // carry the drawn text and the new time.
        click(root, R.id.save_btn);
        CardItem edited = new ViewModelProvider(sales).get(EditViewModel.class).getCards().get(0);
        waitFor(() -> edited.time != before);
        waitFor(() -> top(sales) instanceof EditFragment);
        ContentValues row = stored(card);
        assertEquals("Jane Doe", row.getAsString("name"));
        assertEquals("jane@example.com", row.getAsString("email"));
        assertEquals(edited.time, (long) row.getAsLong("time"));
        // The thumbnail is saved under the card's new time.
        assertTrue(new File(CardDatabase.getInstance().getThumbnailDir(), edited.time + ".png").exists());

        // a damaged photo: its header reads, its pixels do not
        click(top(sales).getView().findViewById(R.id.view_pager), R.id.btn_crop);
        waitFor(() -> top(sales) instanceof CropFragment);
        byte[] damaged = png(draw(CARD));
        // The first 200 bytes are kept and everything after is overwritten. The test passes as
        // long as loading the damaged photo does not throw.
        Arrays.fill(damaged, 200, damaged.length, (byte) 7);
        Files.write(new File((String) get(top(sales), "originalPath")).toPath(), damaged);
        call(top(sales), "onSdkInitResult", 0);
        settle();
    }

    /** A refused scanner licence: the crop screen shows the refusal with the key line, Save does nothing, Back leaves. */
    @Test
    public void refusedScannerLicenceKeepsSaveOff() throws Exception {
        openCrop();
        View root = top(sales).getView();
        // Without onSdkInitResult the licence stays refused. The toast text begins with the
        // refusal prefix and names the key.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权失败 "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SCANNER_SDK_APP_KEY"));
        click(root, R.id.save_btn);
        // Save writes no cut-out and leaves both the preview and the filter list hidden.
        assertFalse(new File(sales.getExternalFilesDir(null), "oriTrimWaitEn.jpg").exists());
        assertEquals(View.GONE, root.findViewById(R.id.preview).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.enhance_list).getVisibility());
        click(root, R.id.back_btn);
        // Back still works and returns to Edit.
        assertTrue(top(sales) instanceof EditFragment);
    }

    /** Saves a card whose photo is drawn here, opens it from the Files tab in Edit and presses the pager's Crop. */
    private CardItem openCrop() throws Exception {
        // A later start (the splash screen restores the session: the user's folders); the camera it opens is left for Files.
        sales = start();
        // After a later start, Files is on top.
        assertTrue(top(sales) instanceof FilesFragment);
        CardItem card = new CardItem();
        card.time = System.currentTimeMillis();
        card.date = "2024-05-06";
        // The name set here is replaced later, when the card is recognised from the drawn text.
        card.name = "Old Name";
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(50, 60, 70));
        // The whole card and its text are drawn under a rotation of 3 degrees about the photo's
        // center.
        canvas.rotate(3, 600, 450);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 238, 228));
        canvas.drawRect(200, 200, 1000, 700, paint);
        paint.setColor(Color.rgb(20, 30, 110));
        paint.setTextSize(64);
        canvas.drawText("Jane Doe", 260, 330, paint);
        paint.setTextSize(48);
        canvas.drawText("jane@example.com", 260, 600, paint);
        Matrix tilt = new Matrix();
        // The same rotation is applied to the corners field, so the expected corners follow the
        // drawn card.
        tilt.setRotate(3, 600, 450);
        tilt.mapPoints(corners);
        // The photo is stored in the thumbnail directory under the card's time.
        writePng(new File(CardDatabase.getInstance().getThumbnailDir(), card.time + ".png"), photo);
        // Saved as the app saves a new capture (EditFragment in select mode).
        CameraViewModel camera = new ViewModelProvider(sales).get(CameraViewModel.class);
        FilesViewModel files = new ViewModelProvider(sales).get(FilesViewModel.class);
        // The card is added as pending, handed to Files, saved and then announced. This is the
        // same order a new capture goes through.
        camera.addPendingCard(card);
        files.addAllCards(camera.getPendingCards());
        camera.savePendingCards();
        files.notifyCards();
        RecyclerView list = sales.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        // The first row opens Edit, and the pager's Crop button then opens the crop screen.
        list.getChildAt(0).performClick();
        waitFor(() -> top(sales) instanceof EditFragment);
        click(top(sales).getView().findViewById(R.id.view_pager), R.id.btn_crop);
        waitFor(() -> top(sales) instanceof CropFragment);
        return card;
    }
}
