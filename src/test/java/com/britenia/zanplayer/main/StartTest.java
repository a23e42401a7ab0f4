/*
 * Follows the app from its launcher intent. launch() resolves the package's launch intent, which
 * must name GuideActivity, and finishGuide() pages to the guide's last page and clicks its finish
 * button, returning the intent that follows. The first test builds MainActivity from that intent,
 * waits until one item of each recommend kind is shown, and draws the window into a PNG. That
 * drawing gives real pixels because the graphics mode is NATIVE and the qualifiers fix a 360×640
 * dp screen. animate() moves the drawer and pager animations, which advance only as frames are
 * drawn. page() and shows() find the views under test.
 */
package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.mainpage.FragmentPageRecommend;
import com.britenia.zanplayer.business.mainpage.library.FragmentPageLibrary;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: the launcher intent, through the guide as a user goes, to MainActivity showing the
 * Recommend tab filled from the stand-in; a picture of its screen is written to target/start.png
 * (the README's start runs only that test: -Dtest='StartTest#start*'). Then the splash of a later
 * launch, the drawer (switches, sign-in state) and the three tabs of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @Test
    public void startFromTheLauncherThroughTheGuideToTheRecommendTabFilledFromTheServer() throws Exception {
        // finishGuide already asserts that the guide finished; this checks where it leads.
        Intent next = finishGuide();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is given the guide's own intent, so it starts as it would after the guide.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Item 1 is Recommend, going by the pager order used in the tab test (0 Library, 1
        // Recommend, 2 Mine).
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
        View recommend = page(main, FragmentPageRecommend.class);
        // One item of each kind of module: song list, album, song, video, artist.
        for (String item : new String[] {"清晨灵修", "Morning Light", "溪水边", "晨光 MV", "林清"}) {
            // Each text must sit in a shown TextView under the Recommend page, and waitFor keeps
            // polling while the modules load.
            HostApplication.waitFor(() -> shows(recommend, item));
        }
        // The quiet update check finds the served version (1.0.1) no newer than the app's.
        assertNull(ShadowDialog.getLatestDialog());

        // The decor view's laid-out size is that of the configured screen, and it gives the
        // bitmap's width and height.
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The build.dir system property chooses the folder, falling back to "target" relative to
        // the working directory.
        File file = new File(System.getProperty("build.dir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of MainActivity written to " + file.getAbsolutePath());
    }

    @Test
    public void onceTheGuideIsSeenTheLauncherGoesThroughTheSplash() {
        // Going through the guide once records it as seen; the intent it returns is not needed
        // here.
        finishGuide();
        // The second launch still enters through GuideActivity, which now finishes at once and
        // hands over to the splash.
        GuideActivity guide = launch();
        assertTrue(guide.isFinishing());
        Intent splash = shadowOf(guide).getNextStartedActivity();
        assertEquals(FlickerActivity.class.getName(), splash.getComponent().getClassName());

        FlickerActivity flicker = Robolectric.buildActivity(FlickerActivity.class, splash).setup().get();
        // Right after setup the splash has started nothing; its move to MainActivity is delayed.
        assertNull(shadowOf(flicker).getNextStartedActivity());
        // Idling the main looper for two seconds runs the splash's delayed start, and the two
        // assertions below need it to fall within that span.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(flicker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(flicker.isFinishing());
    }

    @Test
    public void theDrawerOpensFromTheToggleAndSavesItsSwitches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The toggle only begins the drawer's slide; isDrawerOpen turns true only after animate()
        // has drawn the slide to its end.
        main.findViewById(R.id.ibtn_toggle).performClick();
        animate(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(main.findViewById(R.id.sbtn_wifi_only).isShown());

        // The player and the downloads read what the drawer saves.
        boolean mobileData = FragmentPageMine.isMobileDataAllowed();
        // The current values are recorded so the test holds from either saved state, since each
        // click flips one setting.
        boolean cache = FragmentPageMine.isCacheSaveEnabled();
        main.findViewById(R.id.sbtn_wifi_only).performClick();
        main.findViewById(R.id.btn_autocache).performClick();
        assertEquals(!mobileData, FragmentPageMine.isMobileDataAllowed());
        assertEquals(!cache, FragmentPageMine.isCacheSaveEnabled());
        // After the flip, the background is switch_off exactly when mobile data was allowed
        // before. For example, allowed true, then a click gives isMobileDataAllowed false and
        // switch_off.
        assertEquals(mobileData ? R.drawable.switch_off : R.drawable.switch_on,
                shadowOf(main.findViewById(R.id.sbtn_wifi_only).getBackground()).getCreatedFromResId());

        // With the drawer open, back closes it instead of leaving the activity, and the close also
        // needs frames drawn.
        main.onBackPressed();
        animate(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void theDrawerAndMineFollowSignInAndOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginHelper login = LoginHelper.getInstance(main);
        View loginButton = main.findViewById(R.id.btn_login);
        TextView user = main.findViewById(R.id.tv_user_name);
        TextView account = page(main, FragmentPageMine.class).findViewById(R.id.textview_accountname);
        // The test works from either sign-in state: if a token is present it signs out first and
        // waits for the login button to show again.
        if (login.hasBduss()) {
            main.findViewById(R.id.btn_logout).performClick();
            HostApplication.waitFor(() -> loginButton.getVisibility() == View.VISIBLE);
            assertEquals("登录/注册", account.getText().toString());
        }
        assertEquals(View.GONE, user.getVisibility());

        // Sign-in finishes asynchronously, so the test waits for the user-name view to become
        // visible before comparing it with getUname().
        login.loginWithPassword(main, "tester", "test1234", "", "");
        HostApplication.waitFor(() -> user.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loginButton.getVisibility());
        assertEquals(login.getUname(), user.getText().toString());
        assertEquals(login.getUname(), account.getText().toString());
    }

    @Test
    public void theTabsShowLibraryRecommendAndMine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_main);
        TextView library = main.findViewById(R.id.tv_library);
        TextView recommend = main.findViewById(R.id.tv_recommend);
        int[] tabs = {R.id.tab_rl_library, R.id.tab_rl_recommend, R.id.tab_rl_mine};
        Class<?>[] pages = {FragmentPageLibrary.class, FragmentPageRecommend.class, FragmentPageMine.class};
        // The order 0, 2, 1 makes every click move the pager away from its current page, starting
        // from Recommend, and ends on Recommend for the text-size checks.
        for (int i : new int[] {0, 2, 1}) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            animate(main);
            // Once the scroll has settled, the pager's scrollX equals the chosen page's left edge,
            // which shows that page is the one scrolled into view.
            assertEquals(pager.getScrollX(), page(main, pages[i]).getLeft());
        }
        // The selected tab's label is drawn larger, and clicking Library swaps which label is
        // larger.
        assertTrue(recommend.getTextSize() > library.getTextSize());
        main.findViewById(R.id.tab_rl_library).performClick();
        assertTrue(library.getTextSize() > recommend.getTextSize());
    }

    /**
     * Runs a second of frames, each drawn as a device's screen is: the drawer's slide and the
     * pager's scroll move on only as they are drawn.
     */
    private static void animate(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps cover about 960 ms. Each step runs the looper's due work and then
        // draws, which is what advances the animations.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    /** Opens the app by its launcher intent and leaves the guide by its last page's button. */
    private static Intent finishGuide() {
        GuideActivity guide = launch();
        ((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(2);
        guide.findViewById(R.id.buttonFinishGuide).performClick();
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity();
    }

    private static GuideActivity launch() {
        // The launch intent is resolved from the package's manifest, so this checks that
        // GuideActivity is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zms.android");
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
    }

    private static View page(MainActivity main, Class<?> type) {
        // Returns the view of the first fragment of the given class, and throws an AssertionError
        // if the activity holds none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " is not in MainActivity");
    }

    /** Whether a TextView under view shows text on the screen. */
    private static boolean shows(View view, String text) {
        // isShown() requires the view and all its ancestors to be visible and attached, so hidden
        // or off-window text does not count.
        if (view instanceof TextView) {
            return view.isShown() && text.contentEquals(((TextView) view).getText());
        }
        // Depth-first search over the children. A view that is neither a TextView nor a ViewGroup
        // yields false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
