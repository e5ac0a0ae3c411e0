/*
 * Builds the shared look of the TV screens: density conversion, gradient backgrounds, styled
 * labels, a decorative backdrop, a two-part vector logo and a focusable tile. shape() feeds
 * states(), and states() gives Tile its pressed, focused and default backgrounds. text() styles
 * the labels it creates, including each Tile's title and detail. Backdrop rebuilds its gradient
 * shader in onSizeChanged before drawing, and Logo scales a fixed 120 by 88 design to its bounds.
 * Tile handles D-pad centre and Enter itself so that key presses animate and click the same way
 * touches do.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BrandViews {
	/**
	 * Palette shared by the screens as ARGB ints with full alpha; BG also fills DemoActivity's
	 * root.
	 */
	static final int BG = 0xff070b15, SURFACE = 0xff101a2d, BLUE = 0xff0752ff, LINE = 0xff293a59,
			WHITE = 0xffffffff, MUTED = 0xffb0bfd9;

	/**
	 * Multiplies by the screen density and rounds to whole pixels, so 14 dp at density 2.0 gives
	 * 28 px.
	 */
	static int dp(Context c, float v) {
		return Math.round(v * c.getResources().getDisplayMetrics().density);
	}

	/**
	 * Diagonal gradient from a at the top-left to b at the bottom-right, with corner radius r in
	 * dp. A stroke colour of 0 skips the border; any other colour gets a 2 dp border.
	 */
	static GradientDrawable shape(Context c, int a, int b, int stroke, float r) {
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { a, b });
		d.setCornerRadius(dp(c, r));
		if (stroke != 0) {
			d.setStroke(dp(c, 2), stroke);
		}
		return d;
	}

	/**
	 * StateListDrawable uses the first state set that matches, so pressed is listed before focused
	 * and the empty catch-all set comes last. A tile that is both focused and pressed therefore
	 * shows the pressed look. primary picks the bright blue variant over the dark one.
	 */
	static StateListDrawable states(Context c, boolean primary) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, shape(c, 0xff0734a8, 0xff062479, 0xff82a9ff, 18));
		d.addState(new int[] { android.R.attr.state_focused },
				shape(c, primary ? 0xff256dff : 0xff18396f, primary ? 0xff0752e5 : 0xff102343, WHITE, 18));
		d.addState(new int[] {}, shape(c, primary ? BLUE : 0xff15223a, primary ? 0xff073ac0 : 0xff0e1728,
				primary ? 0xff3874ff : LINE, 18));
		return d;
	}

	/**
	 * Labels are not focusable, so D-pad focus skips them and lands on tiles. size is in sp, as
	 * setTextSize(float) uses. Font padding is dropped so the text box hugs the glyphs.
	 */
	static TextView text(Context c, String s, float size, int color, boolean bold) {
		TextView t = new TextView(c);
		t.setText(s);
		t.setTextSize(size);
		t.setTextColor(color);
		t.setTypeface(Typeface.create(bold ? "sans-serif-black" : "sans-serif-medium", Typeface.NORMAL));
		t.setIncludeFontPadding(false);
		t.setFocusable(false);
		return t;
	}

	/**
	 * Decorative full-size view, hidden from accessibility, that paints a radial glow and two
	 * translucent slanted bands.
	 */
	static final class Backdrop extends View {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path art = new Path();
		Shader glow;

		Backdrop(Context c) {
			super(c);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			// The glow is centred at 76% of the width and 30% of the height, with a radius of 80%
			// of the width. max(1f, …) keeps the radius positive at width 0, because
			// RadialGradient rejects a zero radius.
			glow = new RadialGradient(w * .76f, h * .30f, Math.max(1f, w * .80f),
					new int[] { 0xff10295f, 0xff0a1429, BG },
					null, Shader.TileMode.CLAMP);
		}

		@Override
		protected void onDraw(Canvas x) {
			// setColor below also sets the paint's alpha to the bands' low values. Without this
			// reset, the next frame's glow would draw with the last band's alpha.
			p.setAlpha(255);
			p.setShader(glow);
			x.drawRect(0, 0, getWidth(), getHeight(), p);
			// The shader must be cleared, or the bands would paint with the gradient instead of
			// their flat colours.
			p.setShader(null);
			float w = getWidth(), h = getHeight();
			p.setColor(0x190752ff);
			// One Path is reset and reused for both bands so onDraw allocates nothing. This band
			// runs from 63% along the top edge to the top-right corner, down to 80% of the height,
			// and across to 34% along the bottom.
			art.reset();
			art.moveTo(w * .63f, 0);
			art.lineTo(w, 0);
			art.lineTo(w, h * .80f);
			art.lineTo(w * .34f, h);
			art.close();
			x.drawPath(art, p);
			p.setColor(0x09416fff);
			// Thin strip, 2% of the width wide, slanting from about 75% along the top to about 44%
			// along the bottom.
			art.reset();
			art.moveTo(w * .74f, 0);
			art.lineTo(w * .76f, 0);
			art.lineTo(w * .45f, h);
			art.lineTo(w * .43f, h);
			art.close();
			x.drawPath(art, p);
		}
	}

	/**
	 * part 1 draws only the blue shape a, part 2 only the white shape c, and any other value draws
	 * both.
	 */
	static final class Logo extends View {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path a = new Path(), c = new Path();
		final int part;

		Logo(Context ctx, int part) {
			super(ctx);
			this.part = part;
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			// Both outlines use a 120 by 88 design space: a spans x 0–74, y 0–68 and c spans x
			// 36–120, y 26–88.
			a.moveTo(16, 0);
			a.lineTo(59, 0);
			a.cubicTo(68, 0, 74, 6, 74, 15);
			a.lineTo(74, 24);
			a.cubicTo(74, 26, 73, 27, 71, 27);
			a.lineTo(29, 27);
			a.cubicTo(27, 27, 26, 28, 26, 30);
			a.lineTo(26, 65);
			a.cubicTo(26, 67, 25, 68, 23, 68);
			a.lineTo(12, 68);
			a.cubicTo(5, 68, 0, 63, 0, 56);
			a.lineTo(0, 16);
			a.cubicTo(0, 7, 7, 0, 16, 0);
			a.close();
			c.moveTo(95, 26);
			c.lineTo(105, 26);
			c.cubicTo(113, 26, 120, 33, 120, 41);
			c.lineTo(120, 72);
			c.cubicTo(120, 81, 113, 88, 104, 88);
			c.lineTo(48, 88);
			c.cubicTo(41, 88, 36, 83, 36, 76);
			c.lineTo(36, 64);
			c.cubicTo(36, 62, 37, 61, 39, 61);
			c.lineTo(89, 61);
			c.cubicTo(91, 61, 92, 60, 92, 58);
			c.lineTo(92, 29);
			c.cubicTo(92, 27, 93, 26, 95, 26);
			c.close();
		}

		@Override
		protected void onDraw(Canvas x) {
			super.onDraw(x);
			// Uses one scale for both axes so the design fits without distortion. For example, a
			// 100 by 74 px view gives min(0.833, 0.841) = 0.833. The translate then centres the
			// leftover space, here about 0.33 px top and bottom.
			float s = Math.min(getWidth() / 120f, getHeight() / 88f);
			// save and restoreToCount bracket the translate and scale so they do not affect later
			// drawing on this canvas.
			int n = x.save();
			x.translate((getWidth() - 120 * s) / 2f, (getHeight() - 88 * s) / 2f);
			x.scale(s, s);
			if (part != 2) {
				p.setColor(BLUE);
				x.drawPath(a, p);
			}
			if (part != 1) {
				p.setColor(WHITE);
				x.drawPath(c, p);
			}
			x.restoreToCount(n);
		}
	}

	static final class Tile extends LinearLayout {
		final TextView title;
		final TextView detail;

		Tile(Context c, String t, String d, boolean main, final Runnable action) {
			super(c);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(dp(c, 22), dp(c, 8), dp(c, 22), dp(c, 8));
			setBackground(states(c, main));
			setFocusable(true);
			setFocusableInTouchMode(true);
			setClickable(true);
			setClipToPadding(false);
			setClipChildren(false);
			// Title is bold 22 sp, at most two lines.
			title = BrandViews.text(c, t, 22, WHITE, true);
			title.setMaxLines(2);
			addView(title, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			// detail is always created so the field is never null, and a null d becomes empty
			// text. It joins the layout only when d has text.
			detail = BrandViews.text(c, d == null ? "" : d, 14, 0xffd5e1fc, false);
			if (d != null && !d.isEmpty()) {
				LayoutParams p = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
				p.topMargin = dp(c, 5);
				addView(detail, p);
			}
			// The spoken description joins title and detail with ". "; a null detail gives just
			// the title.
			setContentDescription(t + (d == null ? "" : ". " + d));
			// A null action leaves the tile clickable but inert.
			setOnClickListener(v -> {
				if (action != null) {
					action.run();
				}
			});
			setOnFocusChangeListener((v, focused) -> {
				// Cancelling first stops a quick focus change from fighting a running animation.
				// Focus grows the tile to 102.5% and lifts it 8 dp over 160 ms.
				animate().cancel();
				animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f)
						.translationZ(dp(c, focused ? 8 : 0)).setDuration(160).setInterpolator(new DecelerateInterpolator())
						.start();
			});
			setOnHoverListener((v, e) -> {
				// Hovering a pointer moves focus to the tile, so mouse and D-pad share one
				// highlight. Returning false leaves the event for other handlers.
				if (e.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
					requestFocus();
				}
				return false;
			});
		}

		@Override
		public boolean onKeyDown(int code, KeyEvent event) {
			// Only the first down event starts the 98.5% shrink. Repeats are still consumed, so
			// holding the key neither restarts the animation nor reaches the default handling.
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				if (event.getRepeatCount() == 0) {
					setPressed(true);
					animate().cancel();
					animate().scaleX(.985f).scaleY(.985f).setDuration(75).start();
				}
				return true;
			}
			return super.onKeyDown(code, event);
		}

		@Override
		public boolean onKeyUp(int code, KeyEvent event) {
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				// The click fires only if a matching down set pressed on this tile and the system
				// did not cancel the key. An up with no down on this tile does nothing.
				boolean active = isPressed();
				setPressed(false);
				animate().cancel();
				// Returns to the focused size of 102.5%, or to the rest size if focus has moved
				// away.
				animate().scaleX(hasFocus() ? 1.025f : 1f).scaleY(hasFocus() ? 1.025f : 1f).setDuration(130).start();
				if (active && !event.isCanceled()) {
					performClick();
				}
				return true;
			}
			return super.onKeyUp(code, event);
		}
	}
}
