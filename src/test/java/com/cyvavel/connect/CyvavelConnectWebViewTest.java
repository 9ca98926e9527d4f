/*
 * the hub sheet over the app's own activity: one test per job, then the rules they rest on.
 */
package com.cyvavel.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltetia.yarnflow.YarnFlowLauncher;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test opens the sheet on the activity made in launch(), drives it through Robolectric's main
 * looper, and checks the result through the Dialog's view tree and the listener's call count.
 */
@RunWith(RobolectricTestRunner.class)
public class CyvavelConnectWebViewTest
{
	/**
	 * Every sheet opened by the helper loads this url, so it is the page the bridge sees as its
	 * own.
	 */
	private static final String HUB  = "https://hub.example.com/start";
	/**
	 * An https url on another host, used only as the target the bridge is asked to open outside
	 * the app.
	 */
	private static final String SHOP = "https://shop.example.org/item";

	private Activity activity;
	/**
	 * A running total across the whole test: each sheet opened with counting adds to it, so
	 * assertClosed checks a cumulative count, not a per-sheet one.
	 */
	private int      closed;
	private final CyvavelConnectWebViewListener counting = () -> closed++;

	@Before
	public void launch()
	{
		// No Vulkan feature and an empty command line: the activity is only a host for the sheet
		// here.
		activity = YarnFlowLauncher.launch(null, "");
	}

	// ── jobs ─────────────────────────────────────────────────────────────────────────────

	@Test
	public void openShowsTheHubInACardOfTheClampedHeight()
	{
		// 0.1 is below the range the sheet accepts, so the card is raised to 0.3 of the screen; on
		// a 1000-pixel screen that is 300 pixels.
		Dialog d = open(0.1f, 0, counting);
		WebView web = web(d);
		ProgressBar spinner = spinner(d);
		int screen = activity.getResources().getDisplayMetrics().heightPixels;

		assertTrue(d.isShowing());
		assertEquals(HUB, shadowOf(web).getLastLoadedUrl());
		assertEquals(Math.round(screen * 0.3f), card(d).getHeight());
		assertTrue(shadowOf(web).getJavascriptInterface(CyvavelConnectBridge.NAME) instanceof CyvavelConnectBridge);

		// no host colour in light mode: the spinner takes the dark surface colour.
		assertEquals(0xFF111827, spinner.getIndeterminateTintList().getDefaultColor());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Finishing the page load by hand is what hides the spinner; nothing else has run on the
		// looper yet.
		shadowOf(web).getWebViewClient().onPageFinished(web, HUB);
		assertEquals(View.GONE, spinner.getVisibility());

		// 1.5 is held down to the whole screen height.
		assertEquals(screen, card(open(1.5f, 0, counting)).getHeight());
	}

	@Test
	public void backWalksTheHubHistoryThenSlidesTheSheetAway()
	{
		Dialog d = open(0.9f, 0, counting);
		WebView web = web(d);

		// While the page has history, back goes back inside the page and the sheet stays up.
		shadowOf(web).setCanGoBack(true);
		d.onBackPressed();
		idle(1000);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(d.isShowing());

		shadowOf(web).setCanGoBack(false);
		d.onBackPressed();
		// The second press arrives while the sheet is already sliding away; the count of 1 shows
		// it adds no second onClosed.
		d.onBackPressed();
		idle(1000);
		assertClosed(d, 1);
	}

	@Test
	public void aLongDragAFlingOrAScrimTapDismissesAndAShortDragSpringsBack()
	{
		Dialog d = open(0.9f, 0, counting);
		View card = card(d);
		// A card of 400 pixels gives 80: a slow 80-pixel drag springs back, a slow 120-pixel drag
		// dismisses, and 80 pixels in 20 ms is fast enough to count as a fling.
		int fifth = card.getHeight() / 5;

		drag(d, fifth, 5000);
		assertEquals(0f, card.getTranslationY(), 0f);
		assertTrue(d.isShowing());

		drag(d, fifth + fifth / 2, 5000);
		assertClosed(d, 1);

		drag(d = open(0.9f, 0, counting), fifth, 20);
		assertClosed(d, 2);

		d = open(0.9f, 0, counting);
		// Halfway between the top of the sheet and the card's top edge lands on the scrim above
		// the card, not on the card.
		float scrim = card(d).getTop() / 2f;
		touch(sheet(d), MotionEvent.ACTION_DOWN, 0, scrim);
		touch(sheet(d), MotionEvent.ACTION_UP, 50, scrim);
		idle(1000);
		assertClosed(d, 3);
	}

	@Test
	public void closeARendererCrashAndTheHostsDestroyEachEndInOneOnClosed()
	{
		Dialog d = open(0.9f, 0, counting);
		CyvavelConnectWebView.close();
		// A close with no sheet up does nothing, so the count stays at 1.
		CyvavelConnectWebView.close();
		idle(1000);
		assertClosed(d, 1);

		d = open(0.9f, 0, counting);
		WebView web = web(d);
		// Returning true from onRenderProcessGone tells WebView the app handled the crash; the
		// sheet must then destroy the dead webview and close.
		assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
		idle(1000);
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertClosed(d, 2);

		// a rotation destroys the host with the sheet up.
		web = web(d = open(0.9f, 0, counting));
		// Recreating the activity destroys the host while the sheet is showing.
		activity.recreate();
		idle(1000);
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertClosed(d, 3);
	}

	@Test
	public void theSheetFollowsNightModeAtOpenAndRepaintsOnAChange()
	{
		// Night mode ignores the host's spinner colour 0xFF336699 and uses white on the dark
		// surface.
		RuntimeEnvironment.setQualifiers("+night");
		Dialog d = open(0.9f, 0xFF336699, counting);
		assertTheme(d, 0xFF111827, 0xFF374151, 0xFFFFFFFF, 0);

		Configuration light = new Configuration(activity.getApplication().getResources().getConfiguration());
		light.uiMode = (light.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
		// The change reaches the open sheet through the application, without reopening it: the
		// light surface and grabber return, the host colour comes back on the spinner, and the
		// navigation bar icons turn dark.
		activity.getApplication().onConfigurationChanged(light);
		assertTheme(d, 0xFFF3F4F6, 0xFFD1D5DB, 0xFF336699, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
	}

	@Test
	public void nonHttpLinksGoToTheSystemAndHttpsStaysInTheSheet()
	{
		WebView web = web(open(0.9f, 0, counting));
		WebViewClient client = shadowOf(web).getWebViewClient();

		// true means the webview does not load it; instead an ACTION_VIEW intent for the same
		// address goes to the system.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:player@example.com"));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("mailto:player@example.com", sent.getDataString());

		assertFalse(client.shouldOverrideUrlLoading(web, "https://hub.example.com/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// with no app to handle it, the link is still kept out of the webview.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
	}

	@Test
	public void theBridgeOpensAnHttpsUrlOutsideTheApp()
	{
		bridge(web(open(0.9f, 0, counting))).openInExternalBrowser(SHOP);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(SHOP, sent.getDataString());
		// The bridge call adds FLAG_ACTIVITY_NEW_TASK so the browser starts in a task of its own.
		assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	// ── rules ────────────────────────────────────────────────────────────────────────────

	@Test
	public void theSpinnerIsHiddenAfterFifteenSecondsWithoutAPaint()
	{
		ProgressBar spinner = spinner(open(0.9f, 0, counting));
		// open() already idled 1000 ms, so the spinner is still up at 14 s and gone once the clock
		// reaches 15 s.
		idle(13_000);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle(1_000);
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void aMissingActivityOrUrlClosesAtOnceAndLeavesTheSheetUp()
	{
		Dialog d = open(0.9f, 0, counting);
		int[] missing = { 0 };

		CyvavelConnectWebView.open(activity, null, 0, 0.9f, () -> missing[0]++);
		CyvavelConnectWebView.open(null, HUB, 0, 0.9f, () -> missing[0]++);
		// Both calls report closed before any idle, so the listener runs at once, and the sheet
		// already up is left alone.
		assertEquals(2, missing[0]);

		idle(1000);
		assertTrue(d.isShowing());
		assertEquals(0, closed);
	}

	@Test
	public void aSecondOpenReplacesTheSheetWithoutCallingTheFirstListener()
	{
		Dialog first = open(0.9f, 0, counting);
		int[] second = { 0 };
		Dialog next = open(0.5f, 0, () -> second[0]++);

		assertNotSame(first, next);
		// The first sheet is dismissed, yet its listener is never called.
		assertFalse(first.isShowing());

		next.onBackPressed();
		idle(1000);
		assertFalse(next.isShowing());
		assertEquals(1, second[0]);
		assertEquals(0, closed);
	}

	@Test
	public void theBridgeRefusesOtherSchemesEmptyUrlsOtherOriginsAndAClosedSheet()
	{
		WebView web = web(open(0.9f, 0, counting));
		CyvavelConnectBridge bridge = bridge(web);

		bridge.openInExternalBrowser("mailto:player@example.com");
		bridge.openInExternalBrowser("");

		// loadUrl moves the page to another host, so a call from it is refused.
		web.loadUrl("https://other.example.net/");
		bridge.openInExternalBrowser(SHOP);

		web.loadUrl(HUB);
		// Back on the hub but closed: a bridge held after close still starts nothing.
		CyvavelConnectWebView.close();
		idle(1000);
		bridge.openInExternalBrowser(SHOP);

		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ── helpers ──────────────────────────────────────────────────────────────────────────

	/** opens a sheet on the activity, lets it slide in, and returns its dialog. */
	private Dialog open(float heightFraction, int spinnerColor, CyvavelConnectWebViewListener l)
	{
		CyvavelConnectWebView.open(activity, HUB, spinnerColor, heightFraction, l);
		// One second covers the slide-in, so the card has its final height and position before the
		// test reads it.
		idle(1000);
		// The newest Dialog Robolectric saw, which is the sheet just opened.
		return ShadowDialog.getLatestDialog();
	}

	/** the sheet is gone and onClosed has fired total times in this test. */
	private void assertClosed(Dialog d, int total)
	{
		assertFalse(d.isShowing());
		assertEquals(total, closed);
	}

	private static void idle(long ms)
	{
		// Moving the main looper's clock forward runs delayed work such as the slide animations
		// and the spinner timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ViewGroup sheet(Dialog d)
	{
		// The sheet is the only child placed in the dialog's content; the card is its first child
		// and the frame the card's second, after the grabber row.
		return (ViewGroup)((ViewGroup)d.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ViewGroup card(Dialog d)
	{
		return (ViewGroup)sheet(d).getChildAt(0);
	}

	/** the frame below the grabber that holds the webview and the spinner. */
	private static ViewGroup frame(Dialog d)
	{
		return (ViewGroup)card(d).getChildAt(1);
	}

	private static WebView web(Dialog d)
	{
		// The frame's order is webview first, spinner second.
		return (WebView)frame(d).getChildAt(0);
	}

	private static ProgressBar spinner(Dialog d)
	{
		return (ProgressBar)frame(d).getChildAt(1);
	}

	private static CyvavelConnectBridge bridge(WebView web)
	{
		return (CyvavelConnectBridge)shadowOf(web).getJavascriptInterface(CyvavelConnectBridge.NAME);
	}

	/** presses the card near its top, takes the drag past the slop, pulls it down by dy over ms and lets go there. */
	private static void drag(Dialog d, int dy, long ms)
	{
		View sheet = sheet(d);
		// A card top of 200 gives a press at 240; with a slop of 8 the first move goes to 249, so
		// the drag starts and dy is measured from there.
		float press = card(d).getTop() + 40;
		float y = press + ViewConfiguration.get(sheet.getContext()).getScaledTouchSlop() + 1;
		touch(sheet, MotionEvent.ACTION_DOWN, 0, press);
		touch(sheet, MotionEvent.ACTION_MOVE, 10, y);
		// Lifting at the end of this move makes the release speed follow dy over ms.
		touch(sheet, MotionEvent.ACTION_MOVE, 10 + ms, y + dy);
		touch(sheet, MotionEvent.ACTION_UP, 10 + ms, y + dy);
		idle(1000);
	}

	private static void touch(View v, int action, long at, float y)
	{
		// The clock does not move between calls without idle, so each event shares the same down
		// time and at sets its place in the gesture.
		long down = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(down, down + at, action, 100f, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private static void assertTheme(Dialog d, int surface, int grabber, int spinnerTint, int navAppearance)
	{
		ViewGroup card = card(d);
		assertEquals(surface, ((GradientDrawable)card.getBackground()).getColor().getDefaultColor());
		assertEquals(surface, shadowOf(web(d)).getBackgroundColor());
		// The grabber pill is the first child of the card's first child.
		View pill = ((ViewGroup)card.getChildAt(0)).getChildAt(0);
		assertEquals(grabber, ((GradientDrawable)pill.getBackground()).getColor().getDefaultColor());
		assertEquals(spinnerTint, spinner(d).getIndeterminateTintList().getDefaultColor());
		// Only the light-navigation-bars bit is compared, so 0 means light icons on the dark
		// surface.
		assertEquals(navAppearance, d.getWindow().getInsetsController().getSystemBarsAppearance()
			& WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
	}
}
