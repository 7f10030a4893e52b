/*
 * Drives the app's VIN flows end to end under Robolectric against an in-process backend whose
 * store the tests seed and read back: typing or scanning a VIN, choosing among candidate models,
 * paying by balance, prize, free count or Alipay, and reading the query and maintenance report
 * histories. The static helpers build on one another: vinQuery opens the query screen from the
 * main screen, and query types a VIN, clicks query and waits through next for whatever screen the
 * answer starts. page, rows, layout and click lay out tab lists and drive them by their VIN rows.
 * Two shadows bring Robolectric's YuvImage and Camera nearer to a phone's, and frame and read feed
 * drawn camera frames to the scanner. Stored lists are keyed by phone number, so each test logs in
 * with its own number.
 */
package com.renrivia.guguche_pe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.filick.vin_scanner.ScanActivity;
import com.renrivia.guguche_pe.activity.MaintenanceQueryActivity;
import com.renrivia.guguche_pe.activity.MaintenanceReportHistory;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.activity.RechargeVinQueryActivity;
import com.renrivia.guguche_pe.activity.SelectCarTypeActivity;
import com.renrivia.guguche_pe.activity.ValuationQueryActivity;
import com.renrivia.guguche_pe.activity.VinQueryActivity;
import com.renrivia.guguche_pe.activity.VinQueryHistory;
import com.renrivia.guguche_pe.activity.VinQueryedListActivity;
import com.renrivia.guguche_pe.activity.VinvalidateResultActivity;
import com.renrivia.guguche_pe.adapter.SelectCarTypeAdapter;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VIN query, VIN scan, car type and payment, VIN history, maintenance reports and their history. */
public class VinTest extends AppTest {
    /**
     * One model (a digit in position 8) of the 朗逸 series, 2022 (N in position 10); each test
     * queries its own serial, as screens that earlier tests left open still listen on the bus.
     */
    static final String VIN = "LSVAU2180N2183294";

    /** The bus posts a test sees. */
    public static class Posts {
        /**
         * Filled in posting order; a test takes the last element as the latest post.
         */
        final List<IntentAction> seen = new ArrayList<>();

        /**
         * Otto delivers IntentAction posts here only while the instance is registered, so the test
         * registers it before the flow and unregisters it after.
         */
        @Subscribe
        public void on(IntentAction action) {
            seen.add(action);
        }
    }

    /** Robolectric has no YuvImage encoder: this stand-in for the phone's turns an NV21 frame's luma into a JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowNv21Image {
        /**
         * The YuvImage this shadow stands for, so its NV21 bytes and width can be read.
         */
        @RealObject
        YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream stream) {
            // One grey ARGB pixel per pixel of the requested rectangle, row by row.
            int[] grey = new int[r.width() * r.height()];
            for (int i = 0; i < grey.length; i++) {
                // NV21 stores width*height luma bytes first, row after row, so pixel i of the
                // rectangle sits at row r.top + i / r.width() and column r.left + i % r.width().
                // For example, with left 10, top 20 and width 100, i = 205 gives row 22, column
                // 15, index 22 * width + 15. The & 0xff turns the signed byte into 0..255. Chroma
                // is not read, so the JPEG is grey.
                int l = real.getYuvData()[(r.top + i / r.width()) * real.getWidth() + r.left + i % r.width()] & 0xff;
                grey[i] = Color.rgb(l, l, l);
            }
            // Whatever Bitmap.compress reports becomes compressToJpeg's own result.
            return Bitmap.createBitmap(grey, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** Robolectric's camera lets itself be used after release(): the phone's throws, as this stand-in does. */
    @Implements(Camera.class)
    public static class ShadowPhoneCamera extends ShadowCamera {
        @Implementation
        protected void stopPreview() {
            // Only stopPreview gets this check; every other call after release behaves as in
            // ShadowCamera.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            // Calling the parent keeps ShadowCamera's own preview bookkeeping intact.
            super.stopPreview();
        }
    }

    /** A 640x480 NV21 camera frame of printed text, turned as the sensor of a phone held upright sees it. */
    static byte[] frame(String text) {
        // A landscape buffer, the shape a phone's camera sensor delivers.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(34);
        paint.setTextAlign(Paint.Align.CENTER);
        // Rotating -90 degrees about the centre makes the text run along the buffer's short side,
        // so the scanner has to turn the frame back to read it.
        canvas.rotate(-90, 320, 240);
        canvas.drawText(text, 320, 252, paint);
        int[] argb = new int[640 * 480];
        bitmap.getPixels(argb, 0, 640, 0, 0, 640, 480);
        // NV21 size is width*height luma plus half that again for the interleaved chroma: 640*480
        // = 307200, so 460800 bytes in total.
        byte[] nv21 = new byte[argb.length * 3 / 2];
        // Chroma of 128 is neutral, which leaves the picture grey.
        Arrays.fill(nv21, argb.length, nv21.length, (byte) 128);
        for (int i = 0; i < argb.length; i++) {
            // On white with black, anti-aliased text all three channels are equal, so green alone
            // serves as the luma value.
            nv21[i] = (byte) Color.green(argb[i]);
        }
        return nv21;
    }

    /**
     * Shows the scanner's camera one frame of each text while the scanner reads: the camera (auto
     * focus only, as Robolectric's) focuses when asked, then a one-shot callback gets one frame.
     */
    static void read(ScanActivity scan, String... shown) throws Exception {
        for (String text : shown) {
            // Read afresh for each text so that a camera the scanner has opened anew, as after a
            // resume, is the one driven.
            Camera real = ReflectionHelpers.getField(scan, "camera");
            // The wait also ends once the scanner is finishing, for example after it has accepted
            // a VIN; any texts left over are then skipped.
            waitUntil(() -> scan.isFinishing() || shadowOf(real).hasRequestedAutoFocus());
            if (!scan.isFinishing()) {
                // Focus is answered with success before the frame is delivered.
                shadowOf(real).invokeAutoFocusCallback(true, real);
                shadowOf(real).invokePreviewCallback(frame(text));
                // With the callback cleared, a later frame reaches the scanner only once it
                // installs a callback again.
                ReflectionHelpers.setField(shadowOf(real), "previewCallback", null);
            }
        }
    }

    /** Waits for the screen that the given one starts next, and opens it. */
    static <T extends Activity> T next(Activity from) throws Exception {
        // Peeking leaves the started intent in place, so follow can still take it afterwards.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /**
     * Starts from a fresh main screen and opens the VIN query screen by its button.
     */
    static VinQueryActivity vinQuery() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.vin_query_btn).performClick();
        return follow(main);
    }

    /** Lets the time pass that a second click on the same view waits for. */
    static void later() {
        // Advancing the main looper's clock also runs every task posted within that second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Types a VIN, queries it and opens the screen the answer leads to. */
    static <T extends Activity> T query(Activity screen, int edit, String vin) throws Exception {
        // Waiting first keeps this click from counting as a repeat of an earlier click on the same
        // query button, which several tests press more than once on one screen.
        later();
        ((EditText) screen.findViewById(edit)).setText(vin);
        screen.findViewById(R.id.query_btn).performClick();
        // next rather than follow, because the screen starts only after the backend's answer
        // arrives.
        return next(screen);
    }

    /** The page of a tabbed screen, shown, with its list answered. */
    static RecyclerView page(FragmentActivity screen, int index, int rows) throws Exception {
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(index);
        // Lets the pager create the chosen page's fragment before it is looked up.
        settle();
        // The page is found by the tag under which a FragmentPagerAdapter files page index of this
        // pager.
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // Counts rows only after a layout, so this waits until the page's request has been
        // answered with exactly that many rows.
        waitUntil(() -> rows(list).size() == rows);
        return list;
    }

    /** The VINs of a list's rows, laid out as the screen shows them. */
    static List<String> rows(RecyclerView list) {
        // A 1080x1920 phone screen; rows beyond that height are not laid out and so are not
        // returned.
        return layout(list, 1920);
    }

    /** Lays the list out in the given height and returns the VINs of its rows. */
    static List<String> layout(RecyclerView list, int height) {
        // The explicit measure and layout make the RecyclerView bind children for its current
        // adapter contents; only rows inside the given height get views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        List<String> vins = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView vin = list.getChildAt(i).findViewById(R.id.tv_vin_value);
            // Children without a VIN view, such as a footer or loading row, are skipped.
            if (vin != null) {
                vins.add(vin.getText().toString());
            }
        }
        return vins;
    }

    static void click(RecyclerView list, int row) {
        // seen counts only children carrying a VIN view; because of the short-circuit it grows
        // just for those, so row indexes VIN rows among the children laid out by the last rows or
        // layout call. A row beyond them clicks nothing.
        int seen = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_vin_value) != null && ++seen == row) {
                list.getChildAt(i).performClick();
            }
        }
    }

    static JSONObject vinlog(String cellphone, String vin) throws Exception {
        // The backend's stored query log for that phone number; the first entry with a matching
        // vincode is returned, or null when none matches.
        JSONArray log = backend.store.list(cellphone, "vinlog");
        for (int i = 0; i < log.length(); i++) {
            if (log.getJSONObject(i).getString("vincode").equals(vin)) {
                return log.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void typedVinIsPaidShownWithItsActionsAndPickedAgainFromTheRecognisedList() throws Exception {
        // The balance is put into the same user object the test reads later, so changes the
        // backend makes show up there.
        JSONObject user = loggedIn("13800000001", "pw1234").put("balance", "50");
        String vin = "LSVAU2180N2100001";
        VinQueryActivity query = vinQuery();
        // Typed in lower case; the payment screen showing the upper-case VIN shows that the query
        // upper-cases it.
        RechargeActivity pay = query(query, R.id.edit_vin, vin.toLowerCase());
        assertEquals(vin, text(pay, R.id.tv_content));
        payWithBalance(pay, "￥10.00");
        VinvalidateResultActivity result = next(query);
        assertEquals(vin, text(result, R.id.tv_vin));
        assertEquals("朗逸2022款 1.4T 自动 280TSI 豪华版", text(result, R.id.tv_vehicle));
        assertEquals("14.19", text(result, R.id.tv_price));
        // 50 minus the ￥10.00 paid.
        assertEquals("40", user.getString("balance"));
        later();
        MenuItem again = ((Toolbar) result.findViewById(R.id.toolbar)).getMenu().findItem(R.id.query_again);
        // For this paid single-model result the query-again menu item has to stay hidden.
        waitUntil(() -> !again.isVisible());

        result.findViewById(R.id.btn_car_config).performClick();
        // The car configuration link carries the model's vehicle key.
        assertTrue(shadowOf(result).getNextStartedActivity().getStringExtra("url").endsWith("?vehicleKey=40103"));
        result.findViewById(R.id.maintain_btn).performClick();
        MaintenanceQueryActivity maintenance = follow(result);
        assertEquals(vin, text(maintenance, R.id.vin_et));
        result.findViewById(R.id.valuation_query_btn).performClick();
        ValuationQueryActivity valuation = follow(result);
        assertEquals("朗逸2022款 1.4T 自动 280TSI 豪华版", text(valuation, R.id.car_type_tv));

        query.findViewById(R.id.vin_list_tv).performClick();
        VinQueryedListActivity list = follow(query);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rows(rows).equals(Arrays.asList(vin)));
        ((EditText) query.findViewById(R.id.edit_vin)).setText("");
        click(rows, 0);
        assertTrue(list.isFinishing());
        assertEquals(vin, text(query, R.id.edit_vin));
        later();
        query.findViewById(R.id.query_btn).performClick();
        // Querying the same, already paid VIN again opens a screen carrying it, and the balance
        // below stays 40: no second charge.
        assertEquals(vin, next(query).getIntent().getStringExtra("vin"));
        assertEquals("40", user.getString("balance"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowNv21Image.class)
    public void scannerReadsTheVinOfCameraFramesIntoTheQuery() throws Exception {
        loggedIn("13800000002", "pw1234");
        VinQueryActivity query = vinQuery();
        query.findViewById(R.id.scan_btn).performClick();
        // Peeked, not taken, so this request intent can be used to hand the scanner's result back.
        Intent scanning = shadowOf(query).peekNextStartedActivityForResult().intent;
        // The camera feature has to be set before the scanner screen is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScanActivity scan = follow(query);
        scan.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        SurfaceView surface = scan.findViewById(R.id.surface_view);
        // Gives the scanner its surface at the view's own size; the camera it opens from there is
        // what read then drives.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        // A blank frame first, then the same VIN more than once, since the scanner only settles on
        // a VIN after agreeing reads; read skips the spare texts once it finishes.
        read(scan, "", VIN, VIN, VIN);
        waitUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(VIN, shadowOf(scan).getResultIntent().getStringExtra("vin"));
        // The result is returned by hand with the peeked intent, so the request it answers
        // matches.
        shadowOf(query).receiveResult(scanning, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals(VIN, text(query, R.id.edit_vin));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowNv21Image.class, ShadowPhoneCamera.class})
    public void scannerLetsTheCameraGoWhileAwayAndALeftReadEndsQuietly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Built directly rather than from the query screen, so no caller waits for its result.
        ActivityController<ScanActivity> scanning = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = scanning.get();
        scan.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        SurfaceView surface = scan.findViewById(R.id.surface_view);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        // The first camera is kept so its release can be checked after the screen goes away.
        Camera first = ReflectionHelpers.getField(scan, "camera");
        waitUntil(() -> shadowOf(first).hasRequestedAutoFocus());
        // The user switches to another app: the camera is let go, the surface goes after onStop.
        scanning.pause().stop();
        // A phone destroys the surface after onStop, so the callback is called by hand at that
        // point.
        scan.surfaceDestroyed(surface.getHolder());
        assertTrue(shadowOf(first).isReleased());
        scanning.restart().resume();
        // A new surface after the restart; read then picks up whichever camera the scanner opens
        // for it.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        read(scan, VIN, VIN);
        // The user leaves while the second, agreeing read still runs; its result comes after.
        scanning.pause().stop().destroy();
        waitUntil(scan::isFinishing);
    }

    @Test
    public void severalModelsArePickedByTheirFeaturesAndPaidWithAPrize() throws Exception {
        String vin = "LSVAU21A0N2100003";
        JSONObject user = loggedIn("13800000003", "pw1234");
        JSONObject prize = new JSONObject().put("id", 1).put("prizetype", "1").put("status", 0).put("endtime", "");
        backend.store.list("13800000003", "prizes").put(prize);
        Posts posts = new Posts();
        BusProvider.getInstance().register(posts);
        VinQueryActivity query = vinQuery();
        SelectCarTypeActivity select = query(query, R.id.edit_vin, vin);
        RecyclerView cars = select.findViewById(R.id.recyclerview_car_type);
        // The VIN has three candidate models.
        waitUntil(() -> cars.getAdapter().getItemCount() == 3);
        android.widget.GridView features = select.findViewById(R.id.gridView_function);
        assertEquals(4, features.getAdapter().getCount());
        int leather = 0;
        // Looks for the feature whose map's first key is the leather-seat label, wherever it sits
        // in the grid.
        while (!"真皮座椅".equals(((java.util.Map<?, ?>) features.getAdapter().getItem(leather)).keySet().iterator().next())) {
            leather++;
        }
        features.getAdapter().getView(leather, null, features).findViewById(R.id.function_ll).performClick();
        // Choosing that feature narrows the matching models to the single key 40103.
        assertEquals(Arrays.asList("40103"), SelectCarTypeAdapter.selectCarKeys);

        // Lays the list out so getChildAt finds row views.
        rows(cars);
        cars.getChildAt(2).findViewById(R.id.car_type_ll).performClick();
        RechargeVinQueryActivity voucher = next(select);
        assertEquals("尊敬的用户", text(voucher, R.id.tv_tag01));
        assertEquals(vin, text(voucher, R.id.car_detail_tv));
        voucher.findViewById(R.id.confirm_btn).performClick();
        // The last bus post carries the payment call's parameters as JSON, and its source is
        // recharge_result.
        JSONObject posted = new JSONObject(posts.seen.get(posts.seen.size() - 1).getCallParameter());
        assertEquals("recharge_result", posts.seen.get(posts.seen.size() - 1).getCallfrom());
        // Three fields joined into one string so a single assert checks key, VIN and use type
        // together.
        assertEquals("40103|" + vin + "|1", posted.getString("vehiclekey") + "|" + posted.getString("vin") + "|" + posted.getString("useType"));
        VinvalidateResultActivity result = next(query);
        assertEquals("朗逸2022款 1.4T 自动 280TSI 豪华版", text(result, R.id.tv_vehicle));
        assertEquals(1, prize.getInt("status"));

        later();
        // The query-again item shows only once the result reports ispayed 2.
        waitUntil(() -> result.result.optInt("ispayed") == 2);
        assertTrue(((Toolbar) result.findViewById(R.id.toolbar)).getMenu().findItem(R.id.query_again).isVisible());
        shadowOf(result).clickMenuItem(R.id.query_again);
        SelectCarTypeActivity again = follow(result);
        RecyclerView cars2 = again.findViewById(R.id.recyclerview_car_type);
        waitUntil(() -> cars2.getAdapter().getItemCount() == 3);
        rows(cars2);
        // Choosing another model of the same paid VIN opens a result for that model, and the
        // balance stays "0".
        cars2.getChildAt(0).findViewById(R.id.car_type_ll).performClick();
        assertEquals("朗逸2022款 1.5L 手动 风尚版", text(next(query), R.id.tv_vehicle));
        assertEquals("0", user.getString("balance"));
        // Unregistered so posts from later tests do not land in this list.
        BusProvider.getInstance().unregister(posts);
    }

    @Test
    public void carTypeScreenShowsNoModelsWhenTheirAnswerIsRefused() throws Exception {
        loggedIn("13800000011", "pw1234");
        own("/app/vehicleDiff");
        backend.route("/app/vehicleDiff", req -> Backend.fail(500, "服务繁忙"));
        SelectCarTypeActivity select = query(vinQuery(), R.id.edit_vin, "LSVAU21A0N2100009");
        // Lets the refused answer reach the screen and its toast.
        settle();
        assertEquals("无车型数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) select.findViewById(R.id.recyclerview_car_type)).getAdapter().getItemCount());
    }

    @Test
    public void recognisedListEndsAFailedLoadMoreAndAsksForThatPageAgain() throws Exception {
        JSONObject user = loggedIn("13800000010", "pw1234");
        for (int i = 10; i < 21; i++) {
            // Eleven paid entries, ids "10" to "20", one more than a first page holds.
            backend.store.list("13800000010", "vinlog").put(new JSONObject().put("id", String.valueOf(i))
                    .put("createtime", "2024-01-01 00:00:00").put("ispayed", "2").put("lastVehiclekey", "40103")
                    .put("memberid", user.optString("id")).put("saledesc", "朗逸").put("usetype", "1")
                    .put("vehiclekey", "40103").put("vincode", "LSVAU2180N21000" + i));
        }
        List<String> pages = pageTwoFailsTwice("/app/vinlogList", "totalpage");
        RecyclerView list = Robolectric.buildActivity(VinQueryedListActivity.class).setup().get().findViewById(R.id.recyclerView);
        // The first page: ten of the eleven entries.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        loadMoreThrice(list, pages);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void historyPagesQueriesByPaidStateAndOpensThem() throws Exception {
        String vin = "LSVAU2180N2100004";
        // One free VIP query, used up by the first VIN, so the second one goes to payment and the
        // count drops to 0.
        JSONObject user = loggedIn("13800000004", "pw1234").put("cjhCount", 1);
        VinQueryActivity query = vinQuery();
        RechargeVinQueryActivity vip = query(query, R.id.edit_vin, vin);
        assertEquals("您是尊贵的VIP用户", text(vip, R.id.tv_tag01));
        vip.findViewById(R.id.confirm_btn).performClick();
        next(query);
        String unpaid = "LFV3A2380L3100004";
        assertEquals(RechargeActivity.class, query(query, R.id.edit_vin, unpaid).getClass());
        assertEquals(0, user.getInt("cjhCount"));

        query.findViewById(R.id.history_tv).performClick();
        VinQueryHistory history = follow(query);
        assertEquals(3, ((android.support.design.widget.TabLayout) history.findViewById(R.id.tablayout)).getTabCount());
        // The first tab lists all queries, newest first; the second lists paid ones and the third
        // unpaid ones.
        assertEquals(Arrays.asList(unpaid, vin), rows(page(history, 0, 2)));
        RecyclerView paid = page(history, 1, 1);
        assertEquals(Arrays.asList(vin), rows(paid));
        click(paid, 0);
        // A paid row opens its result, while an unpaid row opens payment.
        VinvalidateResultActivity detail = next(history);
        assertEquals("朗逸2022款 1.4T 自动 280TSI 豪华版", text(detail, R.id.tv_vehicle));
        RecyclerView unpaidPage = page(history, 2, 1);
        assertEquals(Arrays.asList(unpaid), rows(unpaidPage));
        click(unpaidPage, 0);
        RechargeActivity pay = next(history);
        assertEquals(unpaid, text(pay, R.id.tv_content));
    }

    @Test
    public void historyLoadsMoreAfterAFailedPageAndOpensAModelChoiceOfTheSecondPage() throws Exception {
        loggedIn("13800000009", "pw1234");
        JSONArray log = backend.store.list("13800000009", "vinlog");
        for (int i = 0; i < 11; i++) {
            // Eleven unpaid entries with VINs ending 00 to 10; entry 0 alone has two vehicle keys,
            // comma-separated.
            log.put(new JSONObject().put("id", "90" + i).put("createtime", "2024-05-01 10:00:00").put("ispayed", "1")
                    .put("lastVehiclekey", "").put("memberid", "").put("saledesc", "朗逸").put("usetype", "")
                    .put("vehiclekey", i == 0 ? "40101,40102" : "40103").put("vincode", String.format("LSVAU2180N21009%02d", i)));
        }
        VinQueryActivity query = vinQuery();
        query.findViewById(R.id.history_tv).performClick();
        VinQueryHistory history = follow(query);
        settle();
        RecyclerView all = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
                .getView().findViewById(R.id.recyclerView);
        // A tall layout so all ten rows of the first page are counted.
        waitUntil(() -> layout(all, 20000).size() == 10);
        // The current route is kept so it can be put back in finally, even when a wait fails.
        Backend.Route list = own("/app/vinlogList");
        backend.route("/app/vinlogList", req -> Backend.fail(500, "服务器繁忙"));
        try {
            // A short layout and a far scroll reach the end of the list and set off a load-more,
            // which the refusing route fails.
            layout(all, 600);
            all.scrollBy(0, 100000);
            waitUntil(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
            settle();
        } finally {
            backend.route("/app/vinlogList", list);
        }
        // The failed load has ended, so a new scroll may ask again.
        assertFalse(ReflectionHelpers.<Boolean>getField(all, "loadingMore"));
        // Scrolling back up and down again triggers load-more anew, this time answered normally.
        all.scrollBy(0, -300);
        all.scrollBy(0, 100000);
        waitUntil(() -> layout(all, 20000).size() == 11);
        // The eleventh row is the entry stored first (i = 0), the one with two vehicle keys, so it
        // opens the model choice and not a result.
        click(all, 10);
        Intent pick = shadowOf(history).getNextStartedActivity();
        assertEquals(SelectCarTypeActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("LSVAU2180N2100900", new JSONObject(pick.getStringExtra("result")).getString("vincode"));
    }

    @Test
    public void historyOpenedFromValuationHandsTheVehicleBack() throws Exception {
        String vin = "LSVAU2180N2100005";
        loggedIn("13800000005", "pw1234").put("cjhCount", 1);
        VinQueryActivity first = vinQuery();
        // The free VIP query is confirmed, and next(first) waits for its result, so a paid entry
        // is in the history.
        query(first, R.id.edit_vin, vin).findViewById(R.id.confirm_btn).performClick();
        next(first);

        MainActivity main = main();
        main.findViewById(R.id.valuation_query_btn).performClick();
        ValuationQueryActivity valuation = follow(main);
        valuation.findViewById(R.id.sel_vin_rl).performClick();
        VinQueryActivity query = follow(valuation);
        query.findViewById(R.id.history_tv).performClick();
        VinQueryHistory history = follow(query);
        click(page(history, 1, 1), 0);
        // Picking a row from history opened by valuation closes history and the query screen, and
        // the model lands on the valuation screen.
        waitUntil(history::isFinishing);
        assertTrue(query.isFinishing());
        assertEquals("朗逸2022款 1.4T 自动 280TSI 豪华版", text(valuation, R.id.car_type_tv));
    }

    @Test
    public void maintenanceReportIsOrderedPaidAndShown() throws Exception {
        String vin = "LSVAU2180N2100006";
        JSONObject user = loggedIn("13800000006", "pw1234").put("balance", "50");
        MainActivity main = main();
        main.findViewById(R.id.maitenance_query_ll).performClick();
        MaintenanceQueryActivity query = follow(main);
        query.findViewById(R.id.agreement_tv).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.maintenance_query_agreement),
                text(follow(query), R.id.textview));
        RechargeActivity pay = query(query, R.id.vin_et, vin);
        // The VIN, a newline, then the series and model year.
        assertEquals(vin + "\n 朗逸 2022款", text(pay, R.id.tv_content));
        payWithBalance(pay, "￥30.00");
        MaintenanceReportHistory history = next(query);
        assertTrue(query.isFinishing());
        // 50 minus the ￥30.00 paid.
        assertEquals("20", user.getString("balance"));
        // The third tab holds the finished report.
        RecyclerView done = page(history, 2, 1);
        click(done, 0);
        String url = shadowOf(history).getNextStartedActivity().getStringExtra("url");
        // The report link carries the signed password as one &-separated parameter.
        assertTrue(url, url.contains("&pwd=" + MyTabFragment.signedPwd + "&"));
        // Fetches the report page from the link to check that it names the VIN and a mileage.
        String report = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(report, report.contains("车架号：" + vin) && report.contains("公里"));
    }

    @Test
    public void unpaidReportIsPaidFromTheHistory() throws Exception {
        String vin = "LSVAU2180N2100007";
        JSONObject user = loggedIn("13800000007", "pw1234");
        ActivityController<MaintenanceQueryActivity> ordering = Robolectric.buildActivity(MaintenanceQueryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaintenanceQueryActivity.class)).setup();
        // Ordering leads to the payment screen; the screen is then closed without paying, which
        // leaves an unpaid report.
        query(ordering.get(), R.id.vin_et, vin);
        ordering.pause().stop().destroy();
        // One free report, given only after the order exists, so history offers it for free.
        user.put("wbCount", 1);

        MainActivity main = main();
        main.findViewById(R.id.my_info_btn).performClick();
        // Lets the switch to the personal info tab finish before its history entry is clicked.
        settle();
        main.findViewById(R.id.maitenance_query_history_ll).performClick();
        MaintenanceReportHistory history = follow(main);
        RecyclerView all = page(history, 0, 1);
        click(all, 0);
        RechargeVinQueryActivity vip = next(history);
        assertEquals("本次查询免费,您当前还剩1次免费精准定价", text(vip, R.id.free_num_tv));
        vip.findViewById(R.id.confirm_btn).performClick();
        // Confirming uses up the free report.
        waitUntil(() -> user.optInt("wbCount") == 0);
        click(page(history, 2, 1), 0);
        assertTrue(shadowOf(history).getNextStartedActivity().getStringExtra("url").contains("/vinreport/h5getReport?id="));
    }

    @Test
    public void badVinsAreRefusedBeforeAnyRequestAndARefusedPaymentShowsNothing() throws Exception {
        String vin = "LSVAU2180N2100008";
        loggedIn("13800000008", "pw1234");
        VinQueryActivity query = vinQuery();
        // Requests before the bad inputs, so only those sent afterwards are checked.
        int sent = backend.requests.size();
        ((EditText) query.findViewById(R.id.edit_vin)).setText(vin.substring(1));
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("请输入17位车架号", ShadowToast.getTextOfLatestToast());
        ((EditText) query.findViewById(R.id.edit_vin)).setText(vin.replace('V', 'O'));
        later();
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("车架号只含数字和字母，且不含I、O、Q", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(backend.requests.subList(sent, backend.requests.size()).contains("/app/vinValidate"));

        // The Alipay task will answer that nothing was paid.
        com.alipay.sdk.app.PayTask.payAnswersPaid = false;
        RechargeActivity pay = query(query, R.id.edit_vin, vin);
        // Waits for the price to load before paying.
        waitUntil(() -> text(pay, R.id.price_tv).startsWith("￥"));
        pay.findViewById(R.id.alipay_ll).performClick();
        pay.findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertNull(shadowOf(query).getNextStartedActivity());
        // The stored log entry keeps ispayed "1", the value it had before paying.
        assertEquals("1", vinlog("13800000008", vin).getString("ispayed"));

        query.findViewById(R.id.scan_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScanActivity scan = follow(query);
        // A denied camera permission makes the scanner toast and finish.
        scan.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(scan.getString(R.string.camera_cannot_open), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }
}
