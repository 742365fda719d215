/*
 * Mounts external storage, serves the shipped catalog from a local content server, writes a config
 * file pointing the app at that server, then launches the launcher activity. Once tabs appear it
 * prints the tabs, the visible tiles and the ticker, and saves a screenshot.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.pep.platform.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README, "Start"), not a test: does the host's part of starting the launcher.
 * External storage is mounted, the content stand-in serves the shipped catalog (its addresses
 * pointed at the stand-in) with its pictures and PEPPlatform/config/config.properties points the app at it; then the
 * manifest's launcher activity starts with the launcher intent, in the manifest's application.
 * It prints what the home screen shows and saves it to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class HomeScreenStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File content = Files.createTempDirectory("content").toFile();
		// the pictures the shipped catalog names, copies of the placeholders under src/main/res
		new File(content, "res").mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/logo.png"), new File(content, "res/logo1.png").toPath());
		Files.copy(Paths.get("src/main/res/drawable/logo.png"), new File(content, "res/logo2.png").toPath());
		Files.copy(Paths.get("src/main/res/raw/main_fragment_bg.png"), new File(content, "res/bg.png").toPath());
		ContentServer server = new ContentServer(content);
		String catalog = new String(Files.readAllBytes(Paths.get("src/main/assets/pep_forclass_s.xml")), StandardCharsets.UTF_8);
		server.padFile("PEPForclassS", catalog.replace("http://127.0.0.1:8080/", server.url()));
		File config = new File(Environment.getExternalStorageDirectory(), "PEPPlatform/config");
		config.mkdirs();
		Files.write(new File(config, "config.properties").toPath(),
				("HTTP_NAMESPACE=" + server.url() + "\nHTTP_ENDPOINT=RSACode.asmx/\n").getBytes(StandardCharsets.ISO_8859_1));

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("application: " + context.getClass().getName() + ", launcher activity: " + launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.actionbar_compat_head_scroll_liners);
		// Polls up to 500 times with a 20 ms sleep each, about 10 seconds, until the catalog fills
		// the tab row. If the row is still empty after that, the test goes on and prints an empty
		// tab list.
		for (int i = 0; i < 500 && tabs.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();

		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			names.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		System.out.println("tabs: " + names);
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.main_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page whose left edge equals the pager's scroll offset is the one on screen.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				System.out.println("tiles: " + titles(pager.getChildAt(i), new ArrayList<String>()));
			}
		}
		View ticker = ((TextSwitcher) home.findViewById(R.id.main_adv_text)).getCurrentView();
		System.out.println("ticker: " + (ticker == null ? "" : ((TextView) ticker).getText()));

		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/home-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		server.close();
	}

	/** The tile titles of a page, in order. */
	private static List<String> titles(View v, List<String> out) {
		if (v.getId() == R.id.page_item_text && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				titles(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
