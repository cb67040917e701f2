/*
 * Shows a draggable round icon in a panel window over one activity and forwards taps to a
 * listener. A weak registry holds at most one bubble per activity. Once attached, the bubble
 * restores its saved edge and vertical ratio from shared preferences and starts an idle timer. A
 * drag moves it, a release snaps it to the nearer side and saves the position, and after a quiet
 * period it fades and slides partly past that edge. Every position change goes through apply,
 * which writes posX+peekX and posY into the window params.
 */
package com.IxmeRex.sdk_android.helpers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class FloatingBubbleView extends FrameLayout {

	/**
	 * Fired from performClick, which a release that stayed within the touch slop triggers.
	 */
	public interface OnBubbleTapListener {
		void onBubbleTap();
	}

	private static final String TAG = "FloatingBubble";
	private static final String PREFS = "okami_bubble";
	private static final String KEY_EDGE = "edge";
	private static final String KEY_Y_RATIO = "y_ratio";

	private static final int SIZE_DP = 48;
	private static final int EDGE_MARGIN_DP = 6;
	private static final float DIM_ALPHA = 0.4f;
	private static final float PEEK_RATIO = 0.45f; // half-tucked slide
	private static final long IDLE_DELAY_MS = 3000;
	private static final long ANIM_MS = 220;

	/**
	 * Keyed weakly by activity, and the bubble, which holds its activity, is held weakly too, so the
	 * map alone does not keep a finished activity or its bubble reachable. The window holds an
	 * attached bubble.
	 */
	private static final Map<Activity, WeakReference<FloatingBubbleView>> REGISTRY = new WeakHashMap<>();

	private final WindowManager windowManager;
	private final View hostDecor;
	private final ImageView iconView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int sizePx;
	private final int edgeMarginPx;
	private final int touchSlop;

	private WindowManager.LayoutParams windowParams;

	private OnBubbleTapListener tapListener;

	/**
	 * Drops the registry entry before removing the view, so a later find or attach for that
	 * activity sees no bubble.
	 */
	public static void detach(Activity activity) {
		FloatingBubbleView bubble = find(activity);
		REGISTRY.remove(activity);
		if (bubble != null) {
			bubble.removeFromWindow();
		}
	}

	private boolean addedToWindow;
	private boolean dimmed;
	private boolean dragging;

	/**
	 * An edge of 0 is the left side and any other value the right. posX and posY are the resting
	 * top-left in host pixels, and peekX is an extra horizontal shift used while dimmed.
	 */
	private int edge;
	private float posX;
	private float posY;
	private float peekX;

	private float downRawX;
	private float downRawY;
	private float startPosX;
	private float startPosY;

	private ValueAnimator snapAnimator;
	private ValueAnimator dimAnimator;

	private final Runnable idleRunnable = this::dim;

	/**
	 * Reacts only when the host decor changes size, such as on rotation. It then re-reads the
	 * saved edge and ratio, so the bubble keeps its side and relative height.
	 */
	private final View.OnLayoutChangeListener hostLayoutListener =
			(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
				restorePosition();
			};

	public FloatingBubbleView(Activity activity) {
		super(activity);
		windowManager = activity.getWindowManager();
		hostDecor = activity.getWindow().getDecorView();
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		sizePx = dp(SIZE_DP);
		edgeMarginPx = dp(EDGE_MARGIN_DP);

		setElevation(dp(6));
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		setClipToOutline(false);
		setClickable(true);
		setFocusable(false);
		setContentDescription(activity.getString(R.string.BUBBLE_CONTENT_DESC));

		iconView = new ImageView(activity);
		iconView.setImageResource(R.drawable.ic_bubble_okami);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(iconView, iconLp);

		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		edge = prefs.getInt(KEY_EDGE, 0);
	}

	/**
	 * An attached bubble is reused by swapping its listener and making it visible. Without a
	 * window token, the method reposts itself on the decor view and returns null, so that caller
	 * gets no handle and must use find later. The bubble is registered only after addView
	 * succeeds.
	 */
	public static FloatingBubbleView attach(Activity activity, OnBubbleTapListener listener) {
		FloatingBubbleView existing = find(activity);
		if (existing != null && existing.addedToWindow) {
			existing.tapListener = listener;
			existing.setVisibility(View.VISIBLE);
			return existing;
		}

		if (activity.isFinishing() || activity.isDestroyed()) {
			return null;
		}

		IBinder token = activity.getWindow().getDecorView().getWindowToken();
		if (token == null) {
			Log.w(TAG, "window token not ready, retrying");
			activity.getWindow().getDecorView().post(
					new Runnable() {
						@Override
						public void run() {
							attach(activity, listener);
						}
					});
			return null;
		}

		FloatingBubbleView bubble = new FloatingBubbleView(activity);
		bubble.tapListener = listener;

		// A panel tied to the activity's token that neither takes key focus nor blocks touches
		// outside it. The no-limits flag lets a negative x from the left-edge peek push it partly
		// off screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				bubble.sizePx,
				bubble.sizePx,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		lp.token = token;
		lp.gravity = Gravity.TOP | Gravity.START;
		lp.setTitle("OkamiBubble");
		bubble.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

		bubble.windowParams = lp;

		try {
			bubble.windowManager.addView(bubble, lp);
			bubble.addedToWindow = true;
			REGISTRY.put(activity, new WeakReference<>(bubble));
			Log.d(TAG, "attached");
			return bubble;
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("addView failed: "), TAG);
			return null;
		}
	}

	public static FloatingBubbleView find(Activity activity) {
		WeakReference<FloatingBubbleView> ref = REGISTRY.get(activity);
		return ref == null ? null : ref.get();
	}

	/**
	 * Cancels any running fade, then blends alpha and peekX linearly with a 0..1 fraction over
	 * ANIM_MS. For example, at t=0.5 from alpha 1.0 toward 0.4, alpha is 0.7.
	 */
	private void animateDim(float startAlpha, float targetAlpha, float startPeekX, float targetPeekX) {
		cancelDim();
		dimAnimator = ValueAnimator.ofFloat(0f, 1f);
		dimAnimator.setDuration(ANIM_MS);
		dimAnimator.setInterpolator(new DecelerateInterpolator());
		dimAnimator.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator anim) {
						float t = (float) anim.getAnimatedValue();
						setAlpha(startAlpha + (targetAlpha - startAlpha) * t);
						peekX = startPeekX + (targetPeekX - startPeekX) * t;
						apply();
					}
				});
		dimAnimator.start();
	}

	/**
	 * Does nothing until the view is in the window; updateViewLayout failures are logged, not
	 * thrown.
	 */
	private void apply() {
		if (!addedToWindow || windowParams == null) return;
		windowParams.x = Math.round(posX + peekX);
		windowParams.y = Math.round(posY);
		try {
			windowManager.updateViewLayout(this, windowParams);
		} catch (Exception ex) {
			Log.w(TAG, "updateViewLayout failed: " + ex.getMessage());
		}
	}

	private void cancelAnimators() {
		cancelSnap();
		cancelDim();
	}

	private void cancelDim() {
		if (dimAnimator != null) {
			dimAnimator.cancel();
			dimAnimator = null;
		}
	}

	private void cancelSnap() {
		if (snapAnimator != null) {
			snapAnimator.cancel();
			snapAnimator = null;
		}
	}

	/**
	 * Keeps the bubble edgeMarginPx inside the host. Because maxX is floored at 0, a host narrower
	 * than the bubble plus its margins leaves the bubble at minX.
	 */
	private float clampX(float x) {
		float minX = edgeMarginPx;
		float maxX = Math.max(0, hostW() - sizePx - edgeMarginPx);
		return Math.max(minX, Math.min(x, maxX));
	}

	private float clampY(float y) {
		float minY = edgeMarginPx;
		float maxY = Math.max(0, hostH() - sizePx - edgeMarginPx);
		return Math.max(minY, Math.min(y, maxY));
	}

	private void dim() {
		if (dimmed || dragging) return;
		dimmed = true;
		animateDim(getAlpha(), DIM_ALPHA, peekX, peekOffset());
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
	}

	private int hostH() {
		return hostDecor.getHeight();
	}

	private int hostW() {
		return hostDecor.getWidth();
	}

	/**
	 * The slide is 45% of the size toward the current edge. A 96px bubble gives 43.2px, negative
	 * on the left edge.
	 */
	private float peekOffset() {
		float hide = sizePx * PEEK_RATIO;
		return edge == 0 ? -hide : hide;
	}

	/**
	 * The flag is cleared first so apply stops issuing layout updates. removeViewImmediate then
	 * detaches synchronously, which runs the onDetachedFromWindow cleanup.
	 */
	private void removeFromWindow() {
		if (!addedToWindow) return;
		addedToWindow = false;
		try {
			windowManager.removeViewImmediate(this);
		} catch (Exception ex) {
			Log.w(TAG, "removeView failed: " + ex.getMessage());
		}
	}

	/**
	 * Waits until the host has a size. The ratio maps onto the free vertical range, then is
	 * clamped: ratio 0.35 with a 1000px host and a 96px bubble gives y 316.4. A dimmed bubble
	 * keeps its peek.
	 */
	private void restorePosition() {
		int hostWidth = hostW();
		int hostHeight = hostH();
		if (hostWidth == 0 || hostHeight == 0) return;

		SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		edge = prefs.getInt(KEY_EDGE, 0);
		float ratio = prefs.getFloat(KEY_Y_RATIO, 0.35f);

		cancelAnimators();
		posX = edge == 0 ? edgeMarginPx : hostWidth - sizePx - edgeMarginPx;
		posY = clampY(ratio * (hostHeight - sizePx));
		peekX = dimmed ? peekOffset() : 0f;
		apply();
	}

	private void savePosition() {
		// Stores y as a fraction of the free height so it survives size changes. A host no taller
		// than the bubble stores 0.35 instead of dividing by zero or a negative.
		float ratio = hostH() > sizePx ? posY / (hostH() - sizePx) : 0.35f;
		SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit()
				.putInt(KEY_EDGE, edge)
				.putFloat(KEY_Y_RATIO, ratio)
				.apply();
	}

	private void scheduleIdle() {
		handler.removeCallbacks(idleRunnable);
		handler.postDelayed(idleRunnable, IDLE_DELAY_MS);
	}

	public void setIcon(int drawableResId) {
		iconView.setImageResource(drawableResId);
	}

	public void setOnBubbleTapListener(OnBubbleTapListener l) {
		tapListener = l;
	}

	/**
	 * Picks the side by the bubble's centre: posX 400 with a 96px bubble on a 1080px host puts the
	 * centre at 448, below 540, so left. Edge and posY are already final when savePosition runs,
	 * even though posX is still animating.
	 */
	private void snapToEdge() {
		int hostWidth = hostW();
		if (hostWidth == 0) return;
		final float startX = posX;
		int newEdge = posX + sizePx / 2f < hostWidth / 2f ? 0 : 1;
		edge = newEdge;
		float targetX = newEdge == 0 ? edgeMarginPx : hostWidth - sizePx - edgeMarginPx;
		cancelSnap();
		snapAnimator = ValueAnimator.ofFloat(0f, 1f);
		snapAnimator.setDuration(ANIM_MS);
		snapAnimator.setInterpolator(new DecelerateInterpolator());
		snapAnimator.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator anim) {
						float t = (float) anim.getAnimatedValue();
						posX = startX + (targetX - startX) * t;
						apply();
					}
				});
		snapAnimator.start();
		savePosition();
	}

	/**
	 * Returns early only when the bubble is fully shown; otherwise it animates from wherever a
	 * partial dim left alpha and peekX.
	 */
	private void wake() {
		if (!dimmed && getAlpha() >= 1f && peekX == 0f) return;
		dimmed = false;
		animateDim(getAlpha(), 1f, peekX, 0f);
	}

	/**
	 * The host layout listener lives only while the bubble is in the window; onDetachedFromWindow
	 * removes it.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		hostDecor.addOnLayoutChangeListener(hostLayoutListener);
		restorePosition();
		scheduleIdle();
	}

	@Override
	public void onDetachedFromWindow() {
		handler.removeCallbacks(idleRunnable);
		cancelAnimators();
		hostDecor.removeOnLayoutChangeListener(hostLayoutListener);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// DOWN records start points, stops the timer and animations, and wakes the bubble. MOVE
		// becomes a drag only past touchSlop, then follows the finger within the clamp. UP taps or
		// snaps, and CANCEL snaps only a drag; both restart the idle timer.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = ev.getRawX();
				downRawY = ev.getRawY();
				startPosX = posX;
				startPosY = posY;
				dragging = false;
				handler.removeCallbacks(idleRunnable);
				cancelAnimators();
				wake();
				return true;

			case MotionEvent.ACTION_MOVE:
				float dx = ev.getRawX() - downRawX;
				float dy = ev.getRawY() - downRawY;
				if (!dragging && Math.hypot(dx, dy) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					posX = clampX(startPosX + dx);
					posY = clampY(startPosY + dy);
					apply();
				}
				return true;

			case MotionEvent.ACTION_UP:
				if (!dragging) {
					performClick();
				} else {
					snapToEdge();
				}
				scheduleIdle();
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (dragging) snapToEdge();
				scheduleIdle();
				return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (tapListener != null) {
			tapListener.onBubbleTap();
		}
		return true;
	}
}
