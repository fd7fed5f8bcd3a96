package com.ixnovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ixnovia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProbeWalkTest {
	private StandInServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = MainFrameSupport.startServer();
		MainFrameSupport.prepareService();
		main = MainFrameSupport.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	@After
	public void tearDown() {
		MainFrameSupport.stopServer(server);
	}

	static void print(String label, View view) {
		System.out.println("=== " + label);
		walk(view);
	}

	static void walk(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
			System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void walk() throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		MainFrameSupport.idle();
		print("menu", menu.getRootView());
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		MainFrameSupport.idle();
		Dialog share = ShadowDialog.getLatestDialog();
		print("share dialog", share.getWindow().getDecorView());
		GridView grid = (GridView) share.findViewById(R.id.gridView_share_dialog);
		for (int i = 0; i < 4; i++) {
			try {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				MainFrameSupport.idle();
				System.out.println("share " + i + " -> " + shadowOf(main).getNextStartedActivity());
			} catch (Throwable t) { t.printStackTrace(System.out); }
		}
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
		MainFrameSupport.idle();
		print("after sync", main.getWindow().getDecorView());
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		MainFrameSupport.idle();
		print("settings", main.getWindow().getDecorView());
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.linearLayout_setting);
		rows.getChildAt(0).findViewById(R.id.button_setting_item_open).performClick();
		MainFrameSupport.idle();
		print("choose", main.getWindow().getDecorView());
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		MainFrameSupport.idle();
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		MainFrameSupport.idle();
		print("feedback", main.getWindow().getDecorView());
		main.findViewById(R.id.imageView_top_share).performClick();
		MainFrameSupport.idle();
		print("feedback retry", ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}
}
