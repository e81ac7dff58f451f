/*
 * Gathers static helpers the app shares: string and id cleanup, comma strings for the 8-int corner
 * lists of detected cards, and geometric checks on those corners. It also builds pinyin keys for
 * sorting and search, formats dates, copies files through copyStream and closeQuietly, and
 * launches other apps. Every intent goes through startIntent, which adds FLAG_ACTIVITY_NEW_TASK
 * for non-activity contexts and turns a missing handler into a false result. I/O and provider
 * failures are logged through LogUtil and reported as null or false instead of being thrown.
 */
package com.pelrofen.salesforcecard.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens and view models.
 */
public class CommonUtils {

    /**
     * Debug builds only: enables checks such as SalesDatabase.hasTable.
     */
    public static boolean isDebug = false;
    /**
     * Platforms from N on deliver redirects through shouldOverrideUrlLoading(WebView, WebResourceRequest).
     */
    public static boolean useWebResourceRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * getUriForFile only accepts an authority the app declares for a FileProvider, so this value
     * must match that declaration.
     */
    private static final String FILE_PROVIDER = "com.pelrofen.salesforcecard.fileprovider";
    /**
     * Pages under the back end's base URL, by the page number openPage receives.
     */
    private static final String[] PAGES = {"help", "contact"};
    /**
     * Largest angle in degrees between a card edge and the frame's axes before the card counts as inclined.
     */
    private static final double MAX_TILT = 15;

    public static String safeString(String s) {
        // Turns null into "" and leaves every other string as it is.
        return s == null ? "" : s;
    }

    public static int compare(long a, long b) {
        // Negative, zero or positive as a is below, equal to or above b, without the overflow a
        // subtraction could hit.
        return Long.compare(a, b);
    }

    /**
     * Null values are left out, so the column keeps its default; "" is kept (the signed-out user's ids are "").
     */
    public static void putValue(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Comma separated, e.g. {1, 2, 3} gives "1,2,3"; null gives null. parsePos reads it back.
     */
    public static String intArrayToString(int[] array) {
        if (array == null) {
            // An empty array gives "", which parsePos turns back into null rather than an empty
            // array.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(i > 0 ? "," : "").append(array[i]);
        }
        return sb.toString();
    }

    public static int[] parsePos(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // split drops trailing empty pieces, so "1,2," reads as {1, 2}. An empty piece in the
        // middle, as in "1,,2", makes parseInt throw NumberFormatException.
        String[] parts = text.split(",");
        int[] array = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // trim lets spaces around the commas through: " 3, 4" gives {3, 4}.
            array[i] = Integer.parseInt(parts[i].trim());
        }
        return array;
    }

    /**
     * Appends the 8-int corner groups of second to those of first; either may be null.
     */
    public static int[] mergePositions(int[] first, int[] second) {
        if (first == null || second == null) {
            // With one side null, the other array itself is returned, not a copy. Both null give
            // null.
            return first == null ? second : first;
        }
        // The lengths are not checked against groups of 8; the arrays are simply joined.
        int[] merged = new int[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * The card at offset (x,y of four corners, in order around the quad) is complete when no corner
     * lies outside the image (negative) and the quad is convex.
     */
    public static boolean isCardComplete(List<Integer> corners, int offset) {
        // The turn direction at the first corner. Each later corner must turn the same way,
        // whether clockwise or not.
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            // A negative coordinate marks a corner outside the image.
            if (corners.get(offset + 2 * i) < 0 || corners.get(offset + 2 * i + 1) < 0) {
                return false;
            }
            // a, b and c are three corners in a row, wrapping from the fourth corner back to the
            // first.
            int a = offset + 2 * i, b = offset + 2 * ((i + 1) % 4), c = offset + 2 * ((i + 2) % 4);
            // The cross product of edges a→b and b→c, computed in long so large coordinates cannot
            // overflow. For the square (0,0), (10,0), (10,10), (0,10) every corner gives +100, so
            // the quad is convex.
            long cross = (long) (corners.get(b) - corners.get(a)) * (corners.get(c + 1) - corners.get(b + 1))
                    - (long) (corners.get(b + 1) - corners.get(a + 1)) * (corners.get(c) - corners.get(b));
            int s = Long.signum(cross);
            // A zero product means three corners lie on one line, which also counts as incomplete.
            if (s == 0 || (sign != 0 && s != sign)) {
                return false;
            }
            sign = s;
        }
        return true;
    }

    /**
     * Judges the card at offset in a w x h frame: flags[0] (incomplete) when it is not complete or a
     * corner is within borderSize of the frame's edge, flags[1] (inclined) when an edge leans more than
     * MAX_TILT from the axes. Flags are only set, never cleared. Cards past maxCardCount are not judged.
     */
    public static void checkBorder(boolean[] flags, List<Integer> corners, int offset, int w, int h, int borderSize, int maxCardCount) {
        // offset / 8 is the card's index. With maxCardCount 1, only the card at offset 0 is
        // judged.
        if (offset / 8 >= maxCardCount) {
            return;
        }
        if (!isCardComplete(corners, offset)) {
            flags[0] = true;
        }
        for (int i = 0; i < 4; i++) {
            int x = corners.get(offset + 2 * i), y = corners.get(offset + 2 * i + 1);
            // Example: a w of 1000 with a borderSize of 20 flags any x below 20 or above 980.
            if (x < borderSize || y < borderSize || x > w - borderSize || y > h - borderSize) {
                flags[0] = true;
            }
            int next = offset + 2 * ((i + 1) % 4);
            // Absolute differences keep the angle between 0 and 90 degrees. An edge from (0,0) to
            // (100,30) has atan2(30, 100) ≈ 16.7, and min(16.7, 73.3) is above 15, so the card
            // counts as inclined.
            double angle = Math.toDegrees(Math.atan2(Math.abs(corners.get(next + 1) - y), Math.abs(corners.get(next) - x)));
            if (Math.min(angle, 90 - angle) > MAX_TILT) {
                flags[1] = true;
            }
        }
    }

    /**
     * Chinese characters become lower-case pinyin without tones ("张三" gives "zhangsan"); other
     * characters are kept.
     */
    public static String getPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // ü is written as v. Lower case without tones keeps to plain letters for sorting and
        // search.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // Characters with several readings take the first one. Non-Chinese characters give
                // null and conversion errors are logged; in both cases the character is kept as it
                // is.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                LogUtil.logError("getPinyin " + e);
            }
            if (pinyin != null && pinyin.length > 0) {
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The upper-case first letter (of the pinyin for Chinese), or "#" when the text does not start
     * with a letter; the lists group and sort "#" after the letters.
     */
    public static String getHeadChar(String text) {
        String trimmed = text == null ? "" : text.trim();
        // Only the first character is converted, so a long name costs one lookup.
        String pinyin = trimmed.isEmpty() ? "" : getPinyin(trimmed.substring(0, 1));
        // Examples: "  张" gives "Z" and "abc" gives "A", while "1abc", "" and null all give "#".
        if (pinyin.isEmpty() || !Character.isLetter(pinyin.charAt(0))) {
            return "#";
        }
        return String.valueOf(Character.toUpperCase(pinyin.charAt(0)));
    }

    public static String formatDate(long time) {
        // A new formatter is made per call, in the default locale and time zone, so no instance is
        // shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Midnight at the start of the current week (the locale's first day), in milliseconds.
     */
    public static long getWeekStartTime() {
        Calendar calendar = Calendar.getInstance();
        // The first day is set inside the current week. Should that land after now, the previous
        // week's first day is taken, so the result is never in the future.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * A Salesforce record id (15 or 18 letters and digits), trimmed; anything else, such as "" or the
     * "null" that optString gives for a JSON null, gives "".
     */
    public static String parseId(String id) {
        String trimmed = id == null ? "" : id.trim();
        // Only exactly 15 or 18 characters match. 16 or 17 characters, inner spaces or punctuation
        // give "".
        return trimmed.matches("[a-zA-Z0-9]{15}([a-zA-Z0-9]{3})?") ? trimmed : "";
    }

    /**
     * The file's bytes in Base64 (no line breaks), or null when it cannot be read.
     */
    public static String readImage(String path) {
        if (!isPathValid(path)) {
            return null;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyStream(input, output);
            // The whole file is held in memory before encoding. NO_WRAP keeps the text on one
            // line.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            LogUtil.logError("readImage " + e);
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    public static boolean writeImage(String base64, String path) {
        OutputStream output = null;
        try {
            // Bad Base64 and a file that cannot be opened are both caught and give false.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            output = new FileOutputStream(path);
            output.write(data);
            return true;
        } catch (Exception e) {
            LogUtil.logError("writeImage " + e);
            return false;
        } finally {
            closeQuietly(output);
        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Neither stream is closed here, since the caller owns both. The final flush pushes out
        // any buffered bytes.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are logged and swallowed, so cleanup in finally never throws over
                // the real result.
                closeable.close();
            } catch (IOException e) {
                LogUtil.logError("closeQuietly " + e);
            }
        }
    }

    public static boolean copyFile(String src, String dst) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            copyStream(input, output);
            return true;
        } catch (IOException e) {
            LogUtil.logError("copyFile " + e);
            return false;
        } finally {
            // Both streams close even when the copy failed halfway.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * A missing source moves nothing and gives false.
     */
    public static boolean moveFile(String src, String dst) {
        File source = new File(src);
        if (!source.exists()) {
            return false;
        }
        // Renaming is tried first. If it fails, as it can between file systems, the file is
        // copied, and the source is deleted only after a successful copy. If that delete fails,
        // the result is false even though dst already holds the copy.
        return source.renameTo(new File(dst)) || (copyFile(src, dst) && source.delete());
    }

    public static boolean isPathValid(String path) {
        // Existence is all that is checked, so a directory also passes.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToastRes(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel: 40 dp at density 2.75 gives 110 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int spToPx(float sp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // The view takes focus first so the input method has a target.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service or no active network the result is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE screen sizes both count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Name matches the query (case-insensitive) in the full name, first or last name or pinyin.
     */
    public static boolean matchesName(CardItem item, String query) {
        // A plain substring test, so an empty query matches any item that has at least one
        // non-null name field.
        return contains(item.name, query) || contains(item.firstName, query) || contains(item.lastName, query)
                || contains(item.pinyinName, query);
    }

    /**
     * The second list line: company or title.
     */
    public static boolean matchesDetail(CardItem item, String query) {
        return contains(item.company, query) || contains(item.title, query);
    }

    /**
     * Same person: equal non-empty name (last + first) and the same company, or the same non-empty
     * email or mobile.
     */
    public static boolean isDuplicate(CardItem a, CardItem b) {
        String nameA = (safeString(a.lastName) + safeString(a.firstName)).trim();
        String nameB = (safeString(b.lastName) + safeString(b.firstName)).trim();
        // An empty name never matches, so nameless cards are never merged. Names are joined last
        // name first and compared case-insensitively.
        if (nameA.isEmpty() || !nameA.equalsIgnoreCase(nameB)) {
            return false;
        }
        // Company is compared even when both are empty, so two cards with the same name and no
        // company count as the same person. Phones must match exactly.
        return safeString(a.company).trim().equalsIgnoreCase(safeString(b.company).trim())
                || (!TextUtils.isEmpty(a.email) && a.email.equalsIgnoreCase(b.email))
                || (!TextUtils.isEmpty(a.phone) && a.phone.equals(b.phone));
    }

    private static boolean contains(String text, String query) {
        // Locale.ROOT keeps lower-casing independent of the device language, for example the
        // Turkish dotted i.
        return text != null && query != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Adds a phone contact (name, mobile, email) as one raw contact; true when the provider took it.
     */
    public static boolean saveToContacts(Context context, String name, String phone, String email) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name put the contact in the device's local store rather than
        // under a sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        if (!TextUtils.isEmpty(phone)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        if (!TextUtils.isEmpty(email)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
        }
        try {
            // The whole batch goes in one call. Any exception, including a missing contacts
            // permission, is logged and gives false.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            LogUtil.logError("saveToContacts " + e);
            return false;
        }
    }

    /**
     * Copies the image file into the MediaStore images collection under title.
     */
    public static boolean saveToAlbum(Context context, String path, String title) {
        if (!isPathValid(path)) {
            return false;
        }
        // Any path not ending in .png is stored as JPEG.
        boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title + (png ? ".png" : ".jpg"));
        values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        InputStream input = null;
        OutputStream output = null;
        try {
            // A null uri means the store refused the row.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            input = new FileInputStream(path);
            output = resolver.openOutputStream(uri);
            copyStream(input, output);
            return true;
        } catch (Exception e) {
            LogUtil.logError("saveToAlbum " + e);
            return false;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Shares the image file through the app's FileProvider with the system chooser.
     */
    public static boolean shareImage(Context context, String path) {
        if (!isPathValid(path)) {
            return false;
        }
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, which gives false.
            Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER, new File(path));
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return startIntent(context, Intent.createChooser(intent, null));
        } catch (IllegalArgumentException e) {
            LogUtil.logError("shareImage " + e);
            return false;
        }
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Opens the dialer; a non-empty extension is dialled after a pause.
     */
    public static void dialPhone(Context context, String number, String extension) {
        // A comma in a dial string is a pause, so "12345678" with extension "801" dials
        // "12345678,801".
        String dial = TextUtils.isEmpty(extension) ? number : number + "," + extension;
        startIntent(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null)));
    }

    public static void composeEmail(Context context, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startIntent(context, intent);
    }

    public static void openMap(Context context, String address) {
        // geo:0,0 with a query asks the map app to search for the encoded address.
        startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /**
     * Opens page PAGES[page] of the back end's site in a browser, the chooser titled title.
     */
    public static void openPage(Context context, String title, int page) {
        // The string resource is joined directly to the page name. page must be 0 or 1, or the
        // array index throws.
        Uri uri = Uri.parse(context.getString(R.string.crm_server_url) + PAGES[page]);
        startIntent(context, Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), title));
    }

    public static void openHelpPage(Context context) {
        // A null title leaves the chooser's default heading.
        openPage(context, null, 0);
    }

    /**
     * Starts the package's launcher activity, or its store page when it is not installed.
     */
    public static void launchApp(Context context, String packageName) {
        // Null both when the package is missing and when it has no launcher activity; either case
        // opens the store page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openAppDownload(context, packageName);
        } else {
            startIntent(context, intent);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package's store page: the store app, else the web store.
     */
    public static void openAppDetail(Context context, String packageName) {
        if (!startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openAppDownload(Context context, String packageName) {
        openAppDetail(context, packageName);
    }

    private static boolean startIntent(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.logError("startIntent " + e);
            return false;
        }
    }
}
