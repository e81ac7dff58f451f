/*
 * Robolectric tests drive the card editor end to end. Each test builds a CardItem and either
 * stores it through CameraViewModel or queues it as a pending camera card. It then opens the
 * EditFragment from the Files list or from the camera's count badge, works the form rows, and
 * reads the saved SQLite row back with stored(). The fields sales and edit are shared by all the
 * helpers: card() checks sales == null to decide whether it must initialise the database itself.
 * Every row lookup searches inside edit's list, so openFromFiles or openBatch must run before row,
 * input, click(int) or type. Waits go through pump with the condition that the next step depends
 * on.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.camera.CameraFragment;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.AccountFragment;
import com.pelrofen.salesforcecard.edit.CampaignFragment;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

public class EditTest extends AppDriver {
    /**
     * The running activity. It stays null until launch, and card() and openFromFiles() test that
     * to decide whether to set up the database or start the app.
     */
    private SalesActivity sales;
    /**
     * The editor opened last by openFromFiles or openBatch. view, list, row and click(int) all
     * search inside its view, so they throw a NullPointerException if neither has run.
     */
    private EditFragment edit;

    @Before
    public void tallScreen() {
        // A RecyclerView only creates children for rows that fit on screen. This very tall screen
        // lets every form row be laid out at once, so row() finds any row by scanning children
        // without scrolling.
        RuntimeEnvironment.setQualifiers("w400dp-h5000dp");
    }

    /** Job 11: a card opens in view mode, Edit switches to the form, changed fields are saved to SQLite. This org's
     * layout pairs Title with Last Name: touching it marks the title on the card. */
    @Test
    @SuppressWarnings("unchecked")
    public void viewEditAndSaveACard() throws Exception {
        // Changes the fake server's seeded field layout in place before the app fetches it. The
        // test then expects the title in the Last Name row's right-hand input.
        List<List<Object>> layout = (List<List<Object>>) ((Map<String, Object>) get(server, "seed")).get("fields");
        layout.get(1).set(4, 5L);
        layout.get(4).set(4, 2L);
        CardItem card = card("Lead");
        // Four x,y corner pairs that mark where the name and title sit on the front image.
        // Touching the title input must make the small card view use titlePos exactly.
        card.fullNamePos = new int[]{60, 100, 600, 100, 600, 160, 60, 160};
        card.titlePos = new int[]{60, 270, 600, 270, 600, 320, 60, 320};
        store(card, 1);
        openFromFiles();
        // The header joins last name and first name with no separator: Smith then John.
        assertEquals("SmithJohn", text(view(R.id.txt_title)));
        assertEquals("Sales Manager", text(row("Last Name").findViewById(R.id.txt_item_value_input_right)));
        // In view mode the inputs stay disabled until btn_primary switches the card to the form.
        assertFalse(input("Company").isEnabled());
        click(R.id.btn_primary);
        type("Company", "Acme Holdings");
        // The title lives in the right-hand input of the Last Name row, so type() cannot reach it
        // because it looks up txt_item_value; the focus, set and clear steps are done by hand.
        EditText title = row("Last Name").findViewById(R.id.txt_item_value_input_right);
        // A bare ACTION_UP inside the input is enough for it to report its field to the small card
        // view.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertArrayEquals(card.titlePos, (int[]) get(get(edit, "smallCardView"), "rect"));
        title.requestFocus();
        title.setText("Sales Director");
        title.clearFocus();
        // The second btn_primary press saves the card and leaves the editor.
        click(R.id.btn_primary);
        assertFalse(top(sales) instanceof EditFragment);
        ContentValues row = stored(card);
        assertEquals("Acme Holdings", row.getAsString("company"));
        assertEquals("Sales Director", row.getAsString("title"));
        // The save keeps state at 1, the value store() gave the card.
        assertEquals(1, (long) row.getAsLong("state"));
    }

    /** An empty required field and an unknown country each block the save and show red; nothing is stored. */
    @Test
    public void saveChecksRequiredFieldsAndCountry() throws Exception {
        CardItem card = card("Lead");
        // A country the app cannot match, so the save is still refused after Company has been
        // filled in again.
        card.country = "Narnia";
        store(card, 1);
        openFromFiles();
        click(R.id.btn_primary);
        // Company is cleared first so the required-field check fires before the country check.
        type("Company", "");
        click(R.id.btn_primary);
        assertTrue(top(sales) instanceof EditFragment);
        // The required-field failure colours the row's title red, while the country failure below
        // colours the input with R.color.text_error.
        assertEquals(Color.RED, title("Company").getCurrentTextColor());
        type("Company", "Acme Holdings");
        click(R.id.btn_primary);
        assertTrue(top(sales) instanceof EditFragment);
        assertEquals(sales.getColor(R.color.text_error), input("Country").getCurrentTextColor());
        // Both refusals leave the stored row untouched, so company still holds the value card()
        // set.
        assertEquals("Acme Corporation", stored(card).getAsString("company"));
    }

    /** Job 12: Contact rebuilds the form from the Contact fields and lists the server's matching accounts (3 at most). */
    @Test
    public void chooseLeadOrContact() throws Exception {
        startAndLogin();
        for (String name : new String[]{"Northwind Labs", "Northwind Foods", "Northwind Air"}) {
            // Adds three accounts to the first user on the fake server, each with the same website
            // domain as the card's e-mail; the sf_account_id is "001" followed by the name's
            // hashCode.
            server.users.values().iterator().next().accounts.add(new java.util.HashMap<>(Map.of(
                    "name", name, "sf_account_id", "001" + name.hashCode(), "website", "https://northwind.example")));
        }
        CardItem card = card("Lead");
        card.company = "Northwind Systems";
        card.email = "jane@northwind.example";
        openBatch(card);
        // The dialog shown on opening a batch offers Lead or Contact. Choosing Contact rebuilds
        // the form, which the next line waits for.
        tap(ShadowDialog.getLatestDialog(), R.id.txt_type_contact);
        pump(sales, () -> findText(list(), "Northwind Systems") != null);
        assertNotNull(row("Department"));
        assertNull(row("Lead Source"));
        assertNotNull(findText(list(), "+1 415 555 0100"));
        // Counts the rows that carry a selected_mark view; there is one per listed account.
        int accounts = 0;
        for (int i = 0; i < list().getChildCount(); i++) {
            accounts += list().getChildAt(i).findViewById(R.id.selected_mark) != null ? 1 : 0;
        }
        assertEquals(3, accounts);
        // Switching back to Lead swaps the Contact-only Department row for Lead Source.
        click(R.id.r_lead);
        assertNotNull(row("Lead Source"));
        assertNull(row("Department"));
    }

    /** Job 13: the account page searches the server, a pick goes onto the card; a filled form creates one there. */
    @Test
    public void chooseOrCreateAnAccount() throws Exception {
        // Stored before the app starts, so card() initialises the database itself and switches it
        // to user 1.
        CardItem card = seed("Contact", 1);
        startAndLogin();
        openFromFiles();
        click(R.id.btn_primary);
        tap(list(), R.id.tv_add_new);
        AccountFragment account = (AccountFragment) top(sales);
        EditText search = account.getView().findViewById(R.id.account_search);
        search.setText("pelrofen");
        // The search runs on the IME search action, and exactly one result is expected for this
        // query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = account.getView().findViewById(R.id.account_list);
        pump(sales, () -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // Picking an account closes the account page and returns to the same EditFragment
        // instance.
        pump(sales, () -> top(sales) == edit);
        assertNotNull(findText(list(), "Pelrofen Trading"));
        tap(list(), R.id.tv_add_new);
        account = (AccountFragment) top(sales);
        // account_add switches the page to a form whose fields load later, hence the wait for at
        // least one child.
        click(account.getView(), R.id.account_add);
        RecyclerView fields = account.getView().findViewById(R.id.account_fields);
        pump(sales, () -> fields.getChildCount() > 0);
        EditText name = row(fields, "Account Name").findViewById(R.id.txt_item_value);
        name.requestFocus();
        name.setText("Acme Corporation");
        // account_okay sends the form to the server. The new account is then the last entry in the
        // first user's list.
        click(account.getView(), R.id.account_okay);
        pump(sales, () -> top(sales) == edit);
        List<Map<String, Object>> accounts = server.users.values().iterator().next().accounts;
        Map<String, Object> created = accounts.get(accounts.size() - 1);
        assertEquals("Acme Corporation", created.get("name"));
        // go_layout on the Home Phone row opens a label wheel.
        row("Home Phone").findViewById(R.id.go_layout).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.txt_save);
        assertNotNull("OK on the label wheel without scrolling keeps the label", row("Home Phone"));
        row("Home Phone").findViewById(R.id.go_layout).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // Swiping one row changes the label. The final assertion expects the Home Phone number to
        // end up in the stored fax column.
        swipe(wheel.findViewById(R.id.wv_datewheel), -1);
        tap(wheel, R.id.txt_save);
        click(R.id.btn_primary);
        ContentValues row = stored(card);
        // The saved card links to the account created above, through its server id.
        assertEquals(created.get("sf_account_id"), row.getAsString("accountId"));
        assertEquals(card.homePhone, row.getAsString("fax"));
    }

    /** Job 14: campaigns are searched on the server, picked, given a member status on the wheel and saved. */
    @Test
    @SuppressWarnings("unchecked")
    public void chooseCampaignsAndStatus() throws Exception {
        ((List<Map<String, Object>>) ((Map<String, Object>) get(server, "seed")).get("campaigns")).get(0).remove("optionalStatus");
        // Seeded only after the first seeded campaign has lost its optionalStatus key.
        CardItem card = seed("Lead", 1);
        startAndLogin();
        openFromFiles();
        click(R.id.btn_primary);
        row("Spring Trade Show").findViewById(R.id.picklist_layout).performClick();
        View header = (View) findText(list(), sales.getString(R.string.title_field_campaign)).getParent();
        // The campaign header's action icon opens CampaignFragment. This first open is cancelled
        // to check that cancel returns to the same editor.
        header.findViewById(R.id.action_icon).performClick();
        click(top(sales).getView(), R.id.btn_cancel);
        assertTrue(top(sales) == edit);
        header.findViewById(R.id.action_icon).performClick();
        settle();
        CampaignFragment campaigns = (CampaignFragment) top(sales);
        RecyclerView found = campaigns.getView().findViewById(R.id.rv_campaigns);
        ((EditText) campaigns.getView().findViewById(R.id.et_search)).setText("Spring");
        pump(sales, () -> findText(found, "Product Webinar") == null);
        assertEquals("the chosen one, not offered again", 2, found.getAdapter().getItemCount());
        EditText input = campaigns.getView().findViewById(R.id.et_search);
        input.setText("Webinar");
        pump(sales, () -> findText(found, "Product Webinar") != null);
        input.setText("Zebra");
        pump(sales, () -> findText(found, "Product Webinar") == null);
        // An empty query sent with IME_ACTION_SEND brings the full list back.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        pump(sales, () -> findText(found, "Product Webinar") != null);
        ((View) findText(found, "Product Webinar").getParent()).findViewById(R.id.view_delete).performClick();
        // tv_toggle flips between the search results and the chosen campaigns; the second toggle
        // further down returns to the editor.
        click(campaigns.getView(), R.id.tv_toggle);
        RecyclerView chosen = campaigns.getView().findViewById(R.id.rv_chosen);
        pump(sales, () -> findText(chosen, "Product Webinar") != null);
        ((View) findText(chosen, "Product Webinar").getParent()).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        swipe(wheel.findViewById(R.id.wheel_view), 1);
        tap(wheel, R.id.tv_deal_title);
        click(campaigns.getView(), R.id.tv_toggle);
        pump(sales, () -> top(sales) == edit && findText(list(), "Attended") != null);
        click(R.id.btn_primary);
        ContentValues row = stored(card);
        // Ids and statuses are stored as parallel comma-joined lists in the order they were
        // picked: the earlier campaign with Sent first, then the new one with Attended.
        assertEquals("701000000000001AAA,701000000000002AAA", row.getAsString("campaignId"));
        assertEquals("Sent,Attended", row.getAsString("campaignStatus"));
    }

    /** Job 15: a field is removed and added back, pick lists set values, LeadSource is remembered, region pickers. */
    @Test
    public void optionalFieldsPickListsAndRegions() throws Exception {
        // Launched before card() runs, so card() leaves database setup to the app.
        sales = launch();
        CardItem first = card("Lead");
        // Two cards make a batch, so btn_next saves the first card and moves on; only the first
        // card is checked.
        openBatch(first, card("Lead"));
        tap(ShadowDialog.getLatestDialog(), R.id.txt_type_lead);
        // The Fax row's action icon removes this optional field. The contact-add entry in the list
        // then brings it back empty.
        row("Fax").findViewById(R.id.action_icon).performClick();
        pump(sales, () -> row("Fax") == null);
        findText(list(), sales.getString(R.string.title_field_contact_add)).performClick();
        pump(sales, () -> row("Fax") != null);
        type("Fax", "+1 555 000 1111");
        row("Salutation").findViewById(R.id.picklist_layout).performClick();
        pick(ShadowDialog.getLatestDialog(), "Dr.");
        row("Lead Source").findViewById(R.id.picklist_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // r_remember_option is ticked before the pick so that Lead Source is remembered; the
        // second card then shows Web.
        tap(sheet, R.id.r_remember_option);
        pick(sheet, "Web");
        row("Country").findViewById(R.id.picklist_layout).performClick();
        pick(ShadowDialog.getLatestDialog(), "United States");
        // The State/Province choices depend on the country picked just before.
        row("State/Province").findViewById(R.id.picklist_layout).performClick();
        pick(ShadowDialog.getLatestDialog(), "Texas");
        click(R.id.btn_next);
        // On the last card of the batch, btn_next becomes the data sync button.
        assertEquals(sales.getString(R.string.btn_data_sync), text(view(R.id.btn_next)));
        assertEquals("Web", input("Lead Source").getText().toString());
        ContentValues row = stored(first);
        assertEquals("+1 555 000 1111", row.getAsString("fax"));
        assertEquals("Dr.", row.getAsString("salutation"));
        assertEquals("Web", row.getAsString("leadSource"));
        assertEquals("United States", row.getAsString("country"));
        assertEquals("Texas", row.getAsString("province"));
    }

    /** Job 16: in view mode the rows dial, copy the extra phone, compose an e-mail and open the map. */
    @Test
    public void contactActionsInViewMode() throws Exception {
        // Stays in view mode: btn_primary is never pressed before the rows are tapped.
        CardItem card = seed("Contact", 1);
        openFromFiles();
        click(R.id.ll_mobile);
        Intent dial = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the dial URI is the phone number itself.
        assertEquals(card.phone, dial.getData().getSchemeSpecificPart());
        // ll_call copies homePhone to the clipboard instead of dialling.
        click(R.id.ll_call);
        ClipboardManager clipboard = (ClipboardManager) sales.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(card.homePhone, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.ll_email);
        Intent mail = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(card.email, mail.getData().getSchemeSpecificPart());
        click(R.id.ll_address);
        Intent map = shadowOf(sales).getNextStartedActivity();
        assertEquals("geo", map.getData().getScheme());
        // The map intent is a geo URI whose scheme-specific part contains the street.
        assertTrue(map.getData().getSchemeSpecificPart().contains("100 Main Street"));
        // back_btn leaves the editor without saving.
        click(R.id.back_btn);
        assertFalse(top(sales) instanceof EditFragment);
    }

    /** Job 17: Gmail export signs in to Google first, then uploads the card; share hands the image on. */
    @Test
    public void exportOneCard() throws Exception {
        seed("Lead", 1);
        // The app is logged in to the backend before the Google sign-in that the export asks for.
        startAndLogin();
        openFromFiles();
        click(R.id.export_btn);
        tap(ShadowDialog.getLatestDialog(), R.id.r_export_gmail_contact);
        signIn(sales, "google");
        // Contacts on the fake server are keyed by provider and login, so the upload is done once
        // that key appears.
        pump(sales, () -> server.contacts.containsKey("google:" + com.pelrofen.backend.BackendServer.DEFAULT_LOGIN));
        assertEquals(1, server.contacts.get("google:" + com.pelrofen.backend.BackendServer.DEFAULT_LOGIN).size());
        assertTrue(top(sales) instanceof EditFragment);
        click(R.id.export_btn);
        // r_more_option wraps an ACTION_SEND of the card in a chooser intent.
        tap(ShadowDialog.getLatestDialog(), R.id.r_more_option);
        Intent chooser = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Job 18: the back page's guide opens the camera for the back; its capture becomes the card's back image. */
    @Test
    public void recaptureTheBackImage() throws Exception {
        CardItem card = seed("Lead", 1);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // Robolectric reports no cameras until one is registered, so camera 0 is added before the
        // camera page opens.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        openFromFiles();
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) view(R.id.view_pager);
        pager.setCurrentItem(1);
        pump(sales, () -> pager.getChildCount() == 2);
        // The page child that has a txt_label guide is the back page without an image. Clicking it
        // opens the camera for the back.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.txt_label) != null) {
                pager.getChildAt(i).performClick();
            }
        }
        settle();
        CameraFragment camera = (CameraFragment) top(sales);
        // onSdkInit and surfaceCreated are called by hand, since nothing in Robolectric starts a
        // preview to trigger them.
        call(camera, "onSdkInit", 0);
        camera.surfaceCreated(((android.view.SurfaceView) camera.getView().findViewById(R.id.preview)).getHolder());
        // A drawn image showing an e-mail and a website goes straight to recognizeCards on a
        // worker thread, in place of a real capture.
        byte[] photo = png(draw(new String[]{"john.smith@acme.com", "www.acme.com"}));
        com.pelrofen.salesforcecard.util.ThreadUtil.runOnWorkerThread(() -> call(camera, "recognizeCards", photo, 0, 0));
        // After recognition the editor is back on top with an AlertDialog, which confirm()
        // accepts.
        pump(sales, () -> top(sales) == edit && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        confirm();
        // backTime is also the PNG file name of the back image in the image directory.
        long back = stored(card).getAsLong("backTime");
        assertTrue(back > 0);
        assertTrue(new File(CardDatabase.getInstance().getImageDir(), back + ".png").exists());
    }

    /** A recognised card as a capture leaves it, with its front image (before the start: the default user's). */
    private CardItem card(String type) throws Exception {
        CardDatabase db = CardDatabase.getInstance();
        // Before launch nothing has set up the database singleton, so this initialises it and
        // switches to user 1; once the app has started, that step is skipped.
        if (sales == null) {
            db.init(RuntimeEnvironment.getApplication());
            db.switchUser(1L);
        }
        CardItem card = new CardItem();
        card.name = "John Smith";
        card.firstName = "John";
        card.lastName = "Smith";
        card.title = "Sales Manager";
        card.company = "Acme Corporation";
        card.email = "john.smith@acme.com";
        card.phone = "+1 555 123 4567";
        card.workPhone = "+1 555 987 6543";
        card.homePhone = "+1 555 222 3333";
        card.website = "www.acme.com";
        card.country = "United States";
        card.province = "California";
        card.city = "Springfield";
        card.mailingCountry = card.country;
        card.mailingProvince = card.province;
        card.street = "100 Main Street";
        card.cardType = type;
        // time names the front image file, time.png, which is written below.
        card.time = System.nanoTime();
        card.date = com.pelrofen.salesforcecard.util.CommonUtils.formatDate(System.currentTimeMillis());
        writePng(new File(db.getImageDir(), card.time + ".png"), draw(CARD));
        return card;
    }

    /** A card stored earlier in SQLite with the given state (1 = edited, to sync). */
    private CardItem seed(String type, long state) throws Exception {
        return store(card(type), state);
    }

    /**
     * Sets the state and saves through CameraViewModel, the same path the camera uses, then
     * settles before the card is read back.
     */
    private CardItem store(CardItem card, long state) {
        card.state = state;
        new CameraViewModel().saveToDatabase(card);
        settle();
        return card;
    }

    private void startAndLogin() throws Exception {
        sales = launch();
        login(sales);
    }

    /** Starts the app (unless started), closes the camera it opened, and taps the card in the Files list. */
    private void openFromFiles() {
        if (sales == null) {
            sales = launch();
        }
        // A launch can open on the camera; delete_icon closes it so the Files list is reachable.
        if (top(sales) instanceof CameraFragment) {
            click(top(sales).getView(), R.id.delete_icon);
        }
        RecyclerView files = sales.findViewById(R.id.recycler_view);
        // The Files list fills in later. The first row showing Acme Corporation is clicked, so the
        // helper expects one such card.
        pump(sales, () -> findText(files, "Acme Corporation") != null);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (findText(files.getChildAt(i), "Acme Corporation") != null) {
                files.getChildAt(i).performClick();
                break;
            }
        }
        settle();
        edit = (EditFragment) top(sales);
        // The form rows are bound after the fragment appears, and a Last Name row shows they are
        // ready.
        pump(sales, () -> row("Last Name") != null);
    }

    /** The cards as the camera left them pending, reviewed through the count badge. */
    private void openBatch(CardItem... cards) {
        if (!(top(sales) instanceof CameraFragment)) {
            click(sales, R.id.tab_camera);
        }
        CameraFragment camera = (CameraFragment) top(sales);
        for (CardItem card : cards) {
            // Cards go into the activity-scoped CameraViewModel, where the camera fragment holds
            // them as pending.
            new ViewModelProvider(sales).get(CameraViewModel.class).addPendingCard(card);
        }
        // filtered_count is the count badge, and clicking it opens the editor on the batch.
        click(camera.getView(), R.id.filtered_count);
        edit = (EditFragment) top(sales);
        pump(sales, () -> row("Last Name") != null);
    }

    private View view(int id) {
        return edit.getView().findViewById(id);
    }

    private RecyclerView list() {
        return edit.getView().findViewById(R.id.list);
    }

    private void click(int id) {
        click(edit.getView(), id);
        // The condition is always true: no state is awaited, only the pump itself.
        pump(sales, () -> true);
    }

    private View row(String label) {
        return row(list(), label);
    }

    /** The list row whose title is label. */
    private static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_item_title);
            // contentEquals compares against any CharSequence, so a styled title still matches.
            if (title != null && label.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private TextView title(String label) {
        return row(label).findViewById(R.id.txt_item_title);
    }

    private EditText input(String label) {
        // The left-hand value input; throws a NullPointerException if no row has this label.
        return row(label).findViewById(R.id.txt_item_value);
    }

    /** Types into a row as the keyboard does: focus first (the row records typing only while focused). */
    private void type(String label, String text) {
        EditText input = input(label);
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
        pump(sales, () -> true);
    }

    private void tap(Dialog dialog, int id) {
        tap(dialog.getWindow().getDecorView(), id);
    }

    private void tap(View root, int id) {
        // Only shown views count, because dialogs and pages can hold hidden views with the same
        // id.
        View v = find(root, c -> c.getId() == id && c.isShown());
        assertNotNull("no view " + id, v);
        v.performClick();
        pump(sales, () -> true);
    }

    /** Taps the entry text in a sheet's list. */
    private void pick(Dialog sheet, String text) {
        pump(sales, () -> findText(sheet.getWindow().getDecorView(), text) != null);
        View item = findText(sheet.getWindow().getDecorView(), text);
        // Climbs from the text view to the first ancestor with a click listener, the list entry
        // itself; the text alone would ignore the click.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        pump(sales, () -> true);
    }

    /** Drags a wheel up by rows (slowly, so it does not fling) and lets it settle. */
    private void swipe(View wheel, int rows) {
        pump(sales, () -> wheel.getHeight() > 0);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // Each of the ten moves shifts by a tenth of rows times 40 dp. At density 1 with rows 1,
        // that is 4 px per move and 40 px in total; a negative rows drags down.
        float step = com.pelrofen.salesforcecard.util.CommonUtils.dpToPx(40, sales.getResources().getDisplayMetrics()) * rows / 10f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 100 ms apart so the velocity stays low and the wheel snaps to a row
            // instead of flinging.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - step * i, 0));
        }
        // Released two seconds after the down event at the final position, which keeps the release
        // velocity near zero.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - step * 10, 0));
        // The wheel is a RecyclerView, so the helper waits for its scroll state to go back to
        // idle.
        pump(sales, () -> ((RecyclerView) wheel).getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }
}
