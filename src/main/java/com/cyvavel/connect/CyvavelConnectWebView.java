/*
 * shows a web page in a full-window dialog whose bottom card slides up over the host activity, and
 * keeps its state in static fields, so only one sheet exists at a time. open moves to the main
 * thread and tears down any earlier sheet without calling its listener. present then builds the
 * dialog, webview, card, grabber and spinner, records the hub origin the bridge checks, and starts
 * the entry slide. back, drag, fling, scrim tap, close(), a renderer crash and the host's destroy
 * each end in the dialog's dismiss listener, which runs teardown and then fires the listener once. a
 * ComponentCallbacks on the application context repaints the surfaces when night mode changes
 * while the sheet is up.
 */
package com.cyvavel.connect;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Embeds the cyvavel merchant hub inside a dialog, sliding up from the bottom of the merchant's
 * own activity.
 *
 * <p>use {@link CyvavelConnectWebViewListener} to receive the callback when the merchant closes the
 * web view.
 */
public final class CyvavelConnectWebView
{
	/**
	 *  @param activity
	 * 		     The activity to use to embed the new dialog on top.
	 *
	 * @param url
	 * 		     The url of the connection hub. its origin is the only one allowed to call the
	 * 	         javascript bridge.
 	 *
	 * @param spinnerLightColor
	 *                 Optional spinner color for when the dialog background is light; 0 keeps the
	 *                 default.
	 *
	 * @param heightFraction
	 *                 fraction of the screen height the bottom dialog spans, clamped between 30%
	 *                 and 100%.
	 *
	 * @param listener
	 * 		     Optional listener to capture an event for when the webview closes.
	 */
	public static void open(
		final Activity activity,
		final String url,
		final int spinnerLightColor,
		final float heightFraction,
		final CyvavelConnectWebViewListener listener)
	{
		// a missing activity or url fires the listener at once, on the caller's thread, and leaves
		// any sheet already up as it is.
		if (
			activity == null ||
			url == null)
		{
			if (listener != null)
				listener.onClosed();

			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// this must run before the new listener is stored, because dismissWithoutCallback
				// sets the listener field to null and would otherwise drop the new one.
				dismissWithoutCallback();
				CyvavelConnectWebView.listener    = listener;
				CyvavelConnectWebView.hubActivity = activity;
				CyvavelConnectWebView.spinnerLight = spinnerLightColor;

				present(activity, url, heightFraction);
			}
		});
	}

	/** tears down a sheet without firing its listener. used when a second open() supersedes one. */
	private static void dismissWithoutCallback()
	{
		Dialog current = dialog;
		if (current == null)
			return;

		// the listener is cleared and the dismiss listener removed before dismiss, so onClosed
		// does not fire for the superseded sheet; teardown is called directly here because that
		// dismiss listener no longer will.
		listener = null;

		teardown();
		current.setOnDismissListener(null);
		current.dismiss();
	}

	/**
	 * bottom padding used until real insets arrive; at density 2.75 it is round(48 × 2.75) = 132
	 * px.
	 */
	private static final float FALLBACK_NAV_BAR_DP = 48f;
	/**
	 * lower bound for heightFraction; present applies the upper bound of 1.
	 */
	private static final float MIN_SHEET_HEIGHT_FRACTION = 0.3f;

	/** how long the spinner may stay up before it is hidden regardless of the page. */
	private static final long FIRST_PAINT_TIMEOUT_MS = 15_000;
	/**
	 * spinner tint in night mode; in light mode spinnerTint uses the host colour, or SURFACE_DARK
	 * when none was given.
	 */
	private static final int  SPINNER_DARK   = 0xFFFFFFFF; // white - dark mode
	private static final float SPINNER_SIZE_DP = 48f;

	/** a drag this far below the rest position dismisses the sheet on release. */
	private static final float DISMISS_FRACTION = 0.25f;

	/** card surface, light / dark. */
	private static final int SURFACE_LIGHT = 0xFFF3F4F6;
	private static final int SURFACE_DARK  = 0xFF111827;

	/** the drag handle, light / dark. */
	private static final int GRABBER_LIGHT = 0xFFD1D5DB;
	private static final int GRABBER_DARK  = 0xFF374151;

	/** asks for dark navigation-bar icons on the light surface, and light ones in night mode. */
	@SuppressWarnings("deprecation")
	private static void applyNavigationBarAppearance(Window window, boolean dark) {
		// below api 30 there is no insets controller, so the bars keep whatever appearance the
		// system gives them.
		if (
			window == null ||
			Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

		WindowInsetsController controller = window.getInsetsController();
		if (controller == null) return;

		int flags = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

		// the mask names only the light-navigation-bar bit, so other appearance bits are
		// unchanged; a value of 0 clears that bit for night mode.
		controller.setSystemBarsAppearance(
			dark ? 0 : flags,
			flags);
	}

	/** on api 30+ pads the hub frame by the navigation bar inset, so content is not drawn under it. */
	private static void applyNavigationBarInset(FrameLayout frame) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

		// fallback until the insets arrive.
		frame.setPadding(0, 0, 0, dp(frame.getContext(), FALLBACK_NAV_BAR_DP));
		frame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// the real inset replaces the fallback padding; for example, a 132 px gesture bar
				// gives a bottom padding of 132, and the top stays 0.
				Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
				v.setPadding(nav.left, 0, nav.right, nav.bottom);
				return insets;
			}
		});
	}

	// ── state ────────────────────────────────────────────────────────────────────────────

	/** non-null while the sheet is up. main thread only. */
	private static Activity hubActivity;
	/**
	 * set at the end of present and cleared by teardown; the static helpers read them into locals
	 * and do nothing when they are null.
	 */
	private static Dialog   dialog;
	private static WebView  webView;

	/** the view we slide, and the colored surfaces theming repaints. */
	private static SheetLayout sheet;
	/**
	 * kept so applyTheme can recolour the card and grabber after a night-mode change.
	 */
	private static GradientDrawable cardFill;
	private static GradientDrawable grabberFill;

	/** the host-supplied spinner color, or 0 if the host did not supply one. */
	private static int spinnerLight;

	/** the loading spinner, null once it has been hidden. */
	private static ProgressBar spinner;

	/** watches the host configuration so the sheet surface tracks dark/light without a reopen. */
	private static ComponentCallbacks themeWatcher;
	/**
	 * the context the watcher was registered on, kept so it is unregistered from that same
	 * context.
	 */
	private static Context themeWatcherHost;

	/** dismisses the sheet when its host is destroyed; registered by present, dropped by teardown. */
	private static Application.ActivityLifecycleCallbacks hostWatcher;

	private static CyvavelConnectWebViewListener listener;

	/** the one origin permitted to reach {@link CyvavelConnectBridge}. lowercased
	 * {@code scheme://host}, parsed out of the url we were opened with. cleared whenever the sheet
	 * closes, so a later open against a different host cannot inherit this one. */
	private static String hubOrigin;

	/**
	 * static-only; never instantiated.
	 */
	private CyvavelConnectWebView() {}

	// ── lifecycle ────────────────────────────────────────────────────────────────────────

	private static void present(Activity host, String url, float heightFraction) {
		// a full-screen theme; the visible sheet is the card inside a transparent, dimmed window.
		Dialog dialog = new HubDialog(host);
		dialog.setOwnerActivity(host);

		Window window = dialog.getWindow();
		if (window != null)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// the window covers the whole screen, so SheetLayout also receives presses on the
			// dimmed area above the card.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.45f);

			makeEdgeToEdge(window);
		}

		WebView web = new WebView(host);
		configure(web);
		web.setWebViewClient(new HubWebViewClient(host));

		// the origin is recorded before the bridge is attached, and the bridge reads it on every
		// call; a url with no scheme or host leaves it null, and then every bridge call is
		// refused.
		hubOrigin = originOf(url);
		web.addJavascriptInterface(new CyvavelConnectBridge(host, web), CyvavelConnectBridge.NAME);

		LinearLayout card = new LinearLayout(host);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(cardFill = cardBackground(host));
		card.setClipToOutline(true);
		spinner = new ProgressBar(host, null, android.R.attr.progressBarStyleLarge);

		FrameLayout webframe = new FrameLayout(host);
		applyNavigationBarInset(webframe);
		webframe.addView(web, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

		int spinnerSize = dp(host, SPINNER_SIZE_DP);

		webframe.addView(
			spinner,
			new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER));

		// after FIRST_PAINT_TIMEOUT_MS the spinner is hidden even if the page never painted.
		// identity-checked via the local reference, not the static, so this timer going off late can
		// not hide the spinner of whatever sheet is up by then.
		final ProgressBar pending = spinner;
		pending.postDelayed(new Runnable() { @Override public void run() {
			if (spinner == pending)
				hideSpinner();
		}}, FIRST_PAINT_TIMEOUT_MS);

		// example: 0.1 becomes 0.3 and 1.5 becomes 1; with 0.9 on a display 2400 px tall, the card
		// is round(2160) = 2160 px.
		float clamped = Math.max(MIN_SHEET_HEIGHT_FRACTION, Math.min(1f, heightFraction));
		int sheetHeight = Math.round(host.getResources().getDisplayMetrics().heightPixels * clamped);

		card.addView(grabber(host));
		// a height of 0 with weight 1 gives the webframe all the card height left after the
		// grabber row.
		card.addView(webframe, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		SheetLayout sheet = new SheetLayout(host, card);
		sheet.addView(card, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			sheetHeight,
			Gravity.BOTTOM));
		// this uses the local dialog built in this call, so the end of a slide-out dismisses this
		// sheet's own dialog, not whatever the static holds by then.
		sheet.setOnDismiss(new Runnable() {
			@Override public void run() {
				dialog.dismiss();
			}
		});

		dialog.setContentView(sheet);

		web.loadUrl(url);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) {
				// hubActivity is cleared first, so close() becomes a no-op. the listener is read
				// and cleared before it is called, so it fires at most once, and an open started
				// from inside onClosed keeps its own listener.
				hubActivity = null;

				teardown();

				CyvavelConnectWebViewListener finish = listener;
				listener = null;

				if (finish != null)
					finish.onClosed();
			}
		});

		// destroying the host, as a rotation does, removes this window without a dismiss, so the
		// sheet is dismissed first and the listener above still tears it down and fires onClosed.
		hostWatcher = new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityDestroyed(Activity a) {
				if (a == host)
					dialog.dismiss();
			}
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		};
		host.getApplication().registerActivityLifecycleCallbacks(hostWatcher);

		// the statics are published only once the views exist, so applyTheme, back handling and
		// the drag code find them set.
		CyvavelConnectWebView.dialog  = dialog;
		CyvavelConnectWebView.webView = web;
		CyvavelConnectWebView.sheet   = sheet;

		// read from the application context, the same context the theme watcher listens on.
		boolean dark = isNight(host.getApplicationContext().getResources().getConfiguration());

		applyTheme(dark);
		watchThemeChanges(host);

		// the card starts one full height below its rest position; post defers the slide until the
		// card is attached after show.
		card.setTranslationY(sheetHeight);
		dialog.show();
		card.post(new Runnable() {
			@Override public void run() {
				card.animate()
					.translationY(0f)
					.setDuration(ENTRY_MS)
					.setInterpolator(new DecelerateInterpolator(1.6f))
					.start();
			}
		});

		applyNavigationBarAppearance(dialog.getWindow(), dark);

		// asks for insets, so the listener set in applyNavigationBarInset replaces the fallback
		// padding.
		webframe.requestApplyInsets();

		// the call into Api33Back, and so the OnBackInvokedCallback types, is only reached on api
		// 33 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			Api33Back.register(dialog);
	}

	/** paints the sheet's surfaces, spinner and navigation bar for the light or dark theme. */
	private static void applyTheme(boolean dark) {
		// every target is read into a local and null-checked, so a theme change that arrives after
		// teardown recolours nothing.
		int surface = dark ? SURFACE_DARK : SURFACE_LIGHT;

		GradientDrawable fill = cardFill;
		if (fill != null)
			fill.setColor(surface);

		WebView web = webView;
		if (web != null)
			web.setBackgroundColor(surface);

		GradientDrawable grabber = grabberFill;
		if (grabber != null)
			grabber.setColor(dark ? GRABBER_DARK : GRABBER_LIGHT);

		ProgressBar spin = spinner;
		if (spin != null)
			spin.setIndeterminateTintList(ColorStateList.valueOf(spinnerTint(dark)));

		Dialog d = dialog;
		if (d != null)
			applyNavigationBarAppearance(d.getWindow(), dark);
	}

	private static int spinnerTint(boolean dark) {
		if (dark)
			return SPINNER_DARK;

		// 0 stands for no host colour, so a host colour of exactly 0 is treated the same as none
		// and gives a dark spinner on the light card.
		return spinnerLight == 0 ? SURFACE_DARK : spinnerLight;
	}

	private static boolean isNight(Configuration c)
	{
		// only the night bits are compared, so a uiMode that also carries a device-type bit still
		// matches when NIGHT_YES is set.
		return (c.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * follows night/light changes through the application context while the sheet is open, and
	 * repaints the sheet to match.
	 */
	private static void watchThemeChanges(Activity host)
	{
		// drops any earlier watcher first, so at most one is registered at a time.
		stopWatchingThemeChanges();

		Context app = host.getApplicationContext();
		if (app == null)
			return;

		themeWatcher = new ComponentCallbacks() {
			@Override public void onConfigurationChanged(Configuration config) {
				// each new configuration repaints the sheet from its night bit alone.
				applyTheme(isNight(config));
			}
			@Override public void onLowMemory() {}
		};

		themeWatcherHost = app;
		app.registerComponentCallbacks(themeWatcher);
	}

	private static void stopWatchingThemeChanges() {
		Context watchedHost = themeWatcherHost;
		ComponentCallbacks watcher = themeWatcher;

		// the fields are cleared before the unregister, so a repeat call finds nothing to undo.
		themeWatcherHost = null;
		themeWatcher     = null;

		if (
			watchedHost != null &&
			watcher != null)
		{
			watchedHost.unregisterComponentCallbacks(watcher);
		}
	}

	public static void close() {
		Activity owner = hubActivity;
		// does nothing when no sheet is up; otherwise dismiss is posted to the owner's main thread
		// and goes through the dismiss listener, so onClosed fires.
		if (owner == null)
			return;

		owner.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (dialog != null)
					dialog.dismiss();
			}
		});
	}

	private static void teardown()
	{
		// shared by the dismiss listener and dismissWithoutCallback; it resets every per-sheet
		// static except hubActivity, listener and spinnerLight, which the callers handle.
		hideSpinner();

		stopWatchingThemeChanges();

		Dialog d = dialog;
		if (d != null)
			d.getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(hostWatcher);
		hostWatcher = null;

		WebView wv = webView;
		webView    = null;
		dialog     = null;
		sheet      = null;
		// with the origin cleared, isHubOrigin is false for any bridge call that arrives after the
		// sheet closes.
		hubOrigin  = null;

		cardFill    = null;
		grabberFill = null;

		if (wv == null)
			return;

		// the bridge is removed and the client replaced before destroy, so late page events no
		// longer reach HubWebViewClient or these statics.
		wv.stopLoading();

		wv.removeJavascriptInterface(CyvavelConnectBridge.NAME);
		wv.setWebViewClient(new WebViewClient());

		ViewGroup parent = (ViewGroup)wv.getParent();
		if (parent != null)
			parent.removeView(wv);

		wv.removeAllViews();
		wv.destroy();
	}

	/** hides the spinner, if it is still showing, and forgets it. */
	private static void hideSpinner() {
		ProgressBar s = spinner;
		if (s == null)
			return;
		// clearing the field makes repeat calls from onPageCommitVisible, onPageFinished, the
		// timeout and teardown do nothing, and lets the timeout tell whether this spinner is still
		// current.
		spinner = null;
		s.setVisibility(View.GONE);
	}

	// ── back press ───────────────────────────────────────────────────────────────────────

	/**
	 * back walks the hub's own history before it dismisses the sheet.
	 *
	 * @return true if it consumed the press.
	 */
	private static boolean goBackOrClose() {
		// example: after the hub moves from its start page to a second page, the first back
		// returns to the start page and the second slides the sheet away.
		WebView wv = webView;
		if (
			wv != null &&
			wv.canGoBack())
		{
			wv.goBack();
			return true;
		}

		SheetLayout s = sheet;
		if (s != null)
		{
			s.close();
			return true;
		}

		// false only when no sheet is up, which leaves the dialog to its default back handling.
		return false;
	}

	private static final class HubDialog extends Dialog {
		HubDialog(Activity host) {
			super(host, android.R.style.Theme_Black_NoTitleBar);
		}

		@Override public void onBackPressed() {

			if (goBackOrClose())
				return;

			// reached only when no webview or sheet is left; the default handling cancels the
			// dialog.
			super.onBackPressed();
		}
	}

	/** api 33+: back is also registered through the dialog's back dispatcher. */
	private static final class Api33Back {
		static void register(final Dialog host) {
			// registered at default priority on this dialog's own dispatcher, and routed through
			// goBackOrClose just as onBackPressed is.
			host.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT,
				new OnBackInvokedCallback() {
					@Override public void onBackInvoked() {

						if (goBackOrClose())
							return;

						// with no sheet to slide away, dismiss still runs the normal dismiss
						// listener.
						host.dismiss();
					}
				});
		}
	}

	// ── bar-drag dismissal ───────────────────────────────────────────────────────────────

	/**
	 * a sheet the merchant can drag off with their thumb. the card tracks the finger, and a
	 * long-enough drag, or a fling, dismisses it; anything less springs back.
	 *
	 * <p>a drag is only taken from the hub when it is downward, more vertical than horizontal, and
	 * the hub is scrolled to its top ({@link #hubCanScrollUp}); otherwise the finger stays a scroll
	 * of the hub.
	 */
	private static final class SheetLayout extends FrameLayout
	{
		/**
		 * the view that is translated; its top plus its translationY marks where the scrim ends.
		 */
		private final View card;
		private final int touchSlop;
		private final int flingVelocity;

		/**
		 * raw screen y that the drag is measured from; moved to the finger when a drag is taken,
		 * so the card starts from 0.
		 */
		private float     anchorY;
		private boolean   dragging;
		/**
		 * set once by close and never cleared; after that every touch is swallowed, so the card
		 * can't be grabbed while it slides out.
		 */
		private boolean   closing;
		/** whether the gesture began over the dimmed scrim above the card. */
		private boolean   onScrim;
		private VelocityTracker tracker;
		private Runnable        onDismiss;

		SheetLayout(Context context, View card) {
			super(context);
			this.card = card;

			ViewConfiguration cfg = ViewConfiguration.get(context);
			this.touchSlop     = cfg.getScaledTouchSlop();
			this.flingVelocity = cfg.getScaledMinimumFlingVelocity();
		}

		void setOnDismiss(Runnable r) {
			this.onDismiss = r;
		}

		@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (closing)
				return true;

			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// the press is recorded but not taken, so the hub still receives it.
					beginGesture(ev);
					return false;

				case MotionEvent.ACTION_MOVE:
					// once a drag is taken, the rest of the gesture goes to onTouchEvent.
					if (dragging)
						return true;

					// example: with a slop of 24 px, a move of dy 30 and dx 10 starts a drag,
					// while dy 30 and dx 40 stays with the hub.
					float dy = ev.getRawY() - anchorY;
					float dx = ev.getRawX() - anchorX;

					// it has to be a downward drag past the slop, more vertical than horizontal.
					boolean drag = dy > touchSlop &&  dy > Math.abs(dx);

					// and the hub must be at the top of itself, or this finger is a scroll.
					if (drag && ! hubCanScrollUp())
					{
						dragging = true;
						anchorY  = ev.getRawY();
						return true;
					}
					return false;

				default:
					return false;
			}
		}

		@Override public boolean onTouchEvent(MotionEvent ev) {

			if (closing)
				return true;

			switch (ev.getActionMasked()) {

				// a press reaches this case only when no child took it, such as a press on the
				// scrim above the card.
				case MotionEvent.ACTION_DOWN:
					beginGesture(ev);
					// example: with the card top at 600 and translationY 0, a press at y 400 is on
					// the scrim and one at y 700 is on the card.
					onScrim = ev.getY() < card.getTop() + card.getTranslationY();
					// returning true claims the gesture, so its later events come here.
					return true;

				case MotionEvent.ACTION_MOVE:
					if (tracker != null)
						tracker.addMovement(ev);

					float dy = ev.getRawY() - anchorY;

					// measure from where the drag was taken, so the card does not jump by the slop.
					if (
						! dragging &&
						! onScrim &&
						dy > touchSlop)
					{
						// a gesture that began on the scrim never drags the card; when it is
						// released it closes the sheet, however far it moved.
						dragging = true;
						anchorY  = ev.getRawY();
						dy       = 0f;
					}

					if (dragging)
					{
						// the card never rises above its rest position.
						card.setTranslationY(Math.max(0f, dy));
					}
					return true;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {

					// the velocity is read first, so the tracker is recycled on both UP and
					// CANCEL.
					float velocity = endGesture(ev);
					// a tap on the scrim closes the sheet
					boolean tapped = ev.getActionMasked() == MotionEvent.ACTION_UP;

					// CANCEL still settles a drag but never counts as a scrim tap.
					if (dragging)
						settle(velocity);
					else
						if (
							onScrim &&
							tapped)
						{
							close();
						}

					// reset for the next gesture; closing stays set.
					dragging = false;
					onScrim  = false;

					return true;
				}
			}
			// any other action, such as a second finger, is consumed and ignored.
			return true;
		}

		// ── gesture plumbing ─────────────────────────────────────────────────────────

		private float anchorX;

		private void beginGesture(MotionEvent ev) {
			anchorX = ev.getRawX();
			anchorY  = ev.getRawY();
			dragging = false;

			// a tracker left by a gesture that never ended is recycled before a new one is
			// obtained.
			if (
				tracker !=
					null)
			{
				tracker.recycle();
			}

			tracker = VelocityTracker.obtain();
			tracker.addMovement(ev);
		}

		/** @return the release velocity in pixels per second, positive is downward. */
		private float endGesture(MotionEvent ev) {
			VelocityTracker t = tracker;
			if (t == null)
				return 0f;

			t.addMovement(ev);
			// units of 1000 give pixels per second.
			t.computeCurrentVelocity(1000);
			float velocity = t.getYVelocity();
			t.recycle();
			tracker = null;

			return velocity;
		}

		private boolean hubCanScrollUp() {
			WebView wv = webView;
			// -1 asks whether the page can still scroll toward its top; when it can, the finger is
			// treated as a page scroll rather than a drag.
			return wv != null && wv.canScrollVertically(-1);
		}

		// ── settle / dismiss ─────────────────────────────────────────────────────────

		/** slides the card off the bottom and dismisses the dialog when it lands. */
		void close() {
			// repeat calls from back, scrim or settle do nothing while the first slide is running.
			if (closing)
				return;
			closing = true;

			// slides exactly the card's height, so the card ends just off-screen before the
			// dismiss runnable from present runs.
			card.animate()
				.translationY(card.getHeight())
				.setDuration(SETTLE_MS)
				.setInterpolator(new AccelerateInterpolator())
				.withEndAction(new Runnable() { @Override public void run() {
					if (onDismiss != null)
						onDismiss.run();
				}})
				.start();
		}

		/** a fling or a long-enough pull dismisses; anything else springs back to rest. */
		private void settle(float velocity) {

			// example: with a minimum fling velocity of 150 px/s, a downward release at 400 px/s
			// dismisses however short the pull. on a 1600 px card, 400 px is the 25% line, so 401
			// dismisses and 400 springs back. an upward fling is negative and never counts.
			boolean flung = velocity > flingVelocity;
			boolean pulledFar = card.getTranslationY() > card.getHeight() * DISMISS_FRACTION;

			if (flung ||
				pulledFar)
			{
				close();

				return;
			}

			card.animate()
				.translationY(0f)
				.setDuration(SETTLE_MS)
				.setInterpolator(new DecelerateInterpolator())
				.start();
		}
	}

	// ── webview client ───────────────────────────────────────────────────────────────

	private static final class HubWebViewClient extends WebViewClient
	{
		private final Activity activity;

		HubWebViewClient(Activity activity) {
			this.activity = activity;
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// both overloads go through handle; the platform calls the request form on newer
			// releases and the string form on older ones.
			return handle(request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handle(Uri.parse(url));
		}

		private boolean handle(Uri uri) {
			String scheme = uri.getScheme();
			// a url with no scheme is left to the webview.
			if (scheme == null)
				return false;

			if (
				scheme.equals("http") ||
				scheme.equals("https"))
			{
				return false;
			}

			// every non-http(s) scheme is handed to the system instead of the webview.
			try
			{
				// a scheme such as tel: or mailto: goes to whatever app handles it, and the
				// webview load is cancelled even when none does.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			catch (Exception e) {
				// no handler installed.
			}

			return true;
		}

		/** hides the spinner as soon as the page's first frame is visible. */
		@Override public void onPageCommitVisible(WebView view, String url) {
			// either of the two callbacks may come first; hideSpinner ignores the later one.
			hideSpinner();
		}

		/** hides the spinner once the page has finished loading, in case it was still up. */
		@Override public void onPageFinished(WebView view, String url) {
			hideSpinner();
		}

		/**
		 * the renderer died: the webview cannot be recovered, so it is removed and destroyed and
		 * the sheet is closed. returning {@code true} tells the platform the crash was handled.
		 */
		@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// forget the dead view first, so teardown does not touch it again.
			if (view == webView) webView = null;

			// the dead view is detached and destroyed here, because teardown will now skip it.
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent != null) parent.removeView(view);

			view.destroy();

			// close posts the dismiss through the owner activity, so the dismiss listener still
			// runs teardown and fires onClosed.
			close();

			return true;
		}
	}

	// ── helpers ──────────────────────────────────────────────────────────────────────

	private static int dp(Context c, float dp) {
		float density = c.getResources().getDisplayMetrics().density;
		// example: 20 dp at density 2.0 is 40 px; 2.5 dp at density 1.5 is round(3.75) = 4 px.
		return Math.round(dp * density);
	}

	/** a card surface with rounded top corners and square bottom corners. */
	private static GradientDrawable cardBackground(Context context) {
		float radius = dp(context, 20f);
		// radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the first four values round the top corners.
		float[] top = new float[] { radius, radius, radius, radius, 0f, 0f, 0f, 0f };
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadii(top);
		return background;
	}

	private static void configure(WebView wv) {
		WebSettings s = wv.getSettings();

		// javascript is required by the hub page and by the bridge that present installs.
		s.setJavaScriptEnabled(true);

		s.setDomStorageEnabled(true);
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		s.setSupportZoom(false);

		s.setBuiltInZoomControls(false);
		// no tap-to-play gate, the hub must play its own media.
		s.setMediaPlaybackRequiresUserGesture(false);

		// a page loaded over https may not pull in http subresources.
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		// the hub may rely on third party cookies.
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		// third-party cookies are switched on for this webview only, while accepting cookies at
		// all is set on the shared CookieManager for the whole process.
		cm.setAcceptThirdPartyCookies(wv, true);
	}

	private static View grabber(Context context) {
		FrameLayout row = new FrameLayout(context);
		row.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 26f)
		));

		GradientDrawable bar = new GradientDrawable();
		bar.setCornerRadius(dp(context, 2.5f));

		// stored so applyTheme can colour it; it has no colour until then.
		grabberFill = bar;

		View pill = new View(context);
		pill.setBackground(bar);
		row.addView(pill, new FrameLayout.LayoutParams(
			dp(context, 40f),
			dp(context, 5f),
			Gravity.CENTER
		));

		return row;
	}

	/** the lowercased {@code scheme://host} a url names, or {@code null} if it has no scheme or host. */
	private static String originOf(String url) {
		if (url == null)
			return null;

		// the port, path and query are dropped and case is folded, so two urls that differ only in
		// port, or in the case of scheme or host, share one origin.
		Uri uri = Uri.parse(url);

		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null ||
			host == null)
		{
			return null;
		}

		return scheme.toLowerCase() + "://" + host.toLowerCase();
	}

	/**
	 * @return whether {@code url}'s origin is the hub this sheet was opened against. read by the
	 * bridge before it will act.
	 */
	static boolean isHubOrigin(String url) {
		String origin = originOf(url);
		// a null origin never matches, and with no sheet up hubOrigin is null, so nothing matches
		// then either.
		return origin != null &&
			origin.equals(hubOrigin);
	}

	private static void makeEdgeToEdge(Window window) {
		// on api 30 and above the window draws under transparent system bars, and the inset
		// padding on the webframe keeps the hub clear of the navigation bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

		window.addFlags           (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags         (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		window.setNavigationBarColor     (Color.TRANSPARENT);
		window.setStatusBarColor         (Color.TRANSPARENT);
		// turns off the system's contrast scrim, so the card colour shows through the navigation
		// bar area.
		window.setNavigationBarContrastEnforced(false);

		window.setDecorFitsSystemWindows     (false);
	}

	/** duration of the slide back to rest, and of the slide out on dismissal. */
	private static final long SETTLE_MS = 200;

	/** duration of the slide up on the way in. */
	private static final long ENTRY_MS  = 260;
}
