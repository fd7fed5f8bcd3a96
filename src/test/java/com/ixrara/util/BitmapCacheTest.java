package com.ixrara.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import ixnovia.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Images that BitmapCache downloads are kept on external storage, one cached file per image.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	@Test
	public void sameNamedImagesInTwoFoldersShowTheirOwnContent() throws Exception {
		File data = Files.createTempDirectory("images").toFile();
		writePng(new File(data, "files/a/icon.png"), Color.RED);
		writePng(new File(data, "files/b/icon.png"), Color.BLUE);
		StandInServer server = StandInServer.start(0, data);
		try {
			String base = "http://127.0.0.1:" + server.getPort() + "/";
			BitmapCache cache = new BitmapCache(RuntimeEnvironment.getApplication());

			assertEquals(Color.RED, cache.loadBitmap(base + "a/icon.png").getPixel(0, 0));
			assertEquals(Color.BLUE, cache.loadBitmap(base + "b/icon.png").getPixel(0, 0));
		} finally {
			server.stop();
		}
	}

	private static void writePng(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
