/*
 * Builds the dashboard with native graphics and walks its decor view depth-first to gather the
 * visible, non-empty texts. It prints those texts and renders the whole window into a bitmap saved
 * as a PNG. Finally it asserts that the grid has 19 tiles, that the title array has 19 entries,
 * and that every title appears among the gathered texts.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's launcher, Dashboard_000, prints the texts on its screen and draws the screen
 * to target/dashboard.png. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDashboard {

	@Test
	public void showsATitledTileForEachScreen() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		View screen = dashboard.getWindow().getDecorView();

		List<String> texts = new ArrayList<>();
		collectTexts(screen, texts);
		for (String text : texts)
			System.out.println(text);

		// The bitmap takes the laid-out size of the decor view, so it holds exactly one full
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws and the test fails.
		try (FileOutputStream out = new FileOutputStream(new File("target", "dashboard.png"))) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
		String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		assertEquals(19, grid.getAdapter().getItemCount());
		assertEquals(19, titles.length);
		for (String title : titles)
			assertEquals(title, true, texts.contains(title));
	}

	private static void collectTexts(View view, List<String> texts) {
		// Only TextViews that are themselves VISIBLE and hold text are recorded. ViewGroups are
		// descended into whatever their own visibility.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
