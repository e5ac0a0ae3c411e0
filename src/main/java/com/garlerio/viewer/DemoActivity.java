/*
 * Full-screen test page with the logo, a title, two lines of body text and a single back tile that
 * closes the activity. Every view and colour comes from BrandViews.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DemoActivity extends Activity {
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Immersive sticky mode hides the status and navigation bars, which reappear only briefly
		// on a swipe.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(BrandViews.BG);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		// part 0 draws both logo shapes, and 100 by 74 dp roughly keeps the 120 by 88 design
		// ratio.
		page.addView(new BrandViews.Logo(this, 0), new LinearLayout.LayoutParams(BrandViews.dp(this, 100), BrandViews.dp(this, 74)));
		TextView title = BrandViews.text(this, "Altyaz\u0131 testi", 32, BrandViews.WHITE, true);
		title.setPadding(0, BrandViews.dp(this, 20), 0, BrandViews.dp(this, 12));
		page.addView(title);
		TextView body = BrandViews.text(this,
				"Test yaz\u0131s\u0131 12 saniye g\u00f6r\u00fcn\u00fcr.\nBu test PC ba\u011flant\u0131s\u0131 kullanmaz.", 17,
				BrandViews.MUTED, false);
		body.setGravity(Gravity.CENTER);
		page.addView(body);
		// With no detail, the tile shows only its title; primary gives it the blue style.
		BrandViews.Tile back = new BrandViews.Tile(this, "Geri d\u00f6n", null, true, this::finish);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(BrandViews.dp(this, 220), BrandViews.dp(this, 60));
		p.topMargin = BrandViews.dp(this, 24);
		page.addView(back, p);
		root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		setContentView(root);
		// Requested after setContentView so the D-pad starts on the back tile, and centre or Enter
		// closes the page at once.
		back.requestFocus();
	}
}
