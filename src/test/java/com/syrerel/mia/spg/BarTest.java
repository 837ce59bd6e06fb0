/*
 * Robolectric tests of the title bar that a page controls through TestKit.call events, on a fresh
 * Main for each test. Each clickable part answers the page, and the tests read that answer back
 * from TestKit.js as a javascript:window[...] call. They also check that the right button and the
 * popup-menu button replace each other, and that bad menu setups give toasts.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// job 6: the page bar
@RunWith(RobolectricTestRunner.class)
public class BarTest {
	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void setTitleShowsText() {
		TestKit.call(main, "{event:'setTitle',title:'我的账单'}");
		assertEquals("我的账单", ((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void leftButtonShowsCallsBackAndHides() {
		TestKit.call(main, "{event:'setLeftButton',state:'show',callbackid:'l'}");
		View left = main.findViewById(R.id.btn_left);
		assertEquals(View.VISIBLE, left.getVisibility());
		left.performClick();
		assertEquals("javascript:window['l']()", TestKit.js(main));
		TestKit.call(main, "{event:'setLeftButton',state:'hide'}");
		// hide leaves the button INVISIBLE, not GONE, so it still takes its space in the layout.
		assertEquals(View.INVISIBLE, left.getVisibility());
	}

	@Test
	public void rightButtonReplacesMenuCallsBackAndHides() {
		TestKit.call(main, "{event:'setPopupMenu',type:'0',menus:[]}");
		TestKit.call(main, "{event:'setRightButton',state:'show',title:'保存',callbackid:'r'}");
		Button right = main.findViewById(R.id.btn_right);
		// Showing the right button hides the popup-menu button, the reverse of what menu() checks.
		assertEquals(View.GONE, main.findViewById(R.id.bar_button_popupmenu).getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals("保存", right.getText().toString());
		right.performClick();
		assertEquals("javascript:window['r']()", TestKit.js(main));
		// With no state given, the button is hidden.
		TestKit.call(main, "{event:'setRightButton'}");
		assertEquals(View.INVISIBLE, right.getVisibility());
	}

	@Test
	public void topMenuItemAnswersTitleValueIndex() {
		PopupWindow menu = menu("0");
		click(menu, "删除");
		assertFalse(menu.isShowing());
		// index counts from 0 in the order of menus, so the second item answers 1; choosing an
		// item also closes the popup.
		assertEquals("javascript:window['m']({\"title\":\"删除\",\"value\":\"del\",\"index\":1})", TestKit.js(main));
	}

	@Test
	public void bottomMenuItemAnswersTitleValueIndex() {
		click(menu("2"), "新建");
		assertEquals("javascript:window['m']({\"title\":\"新建\",\"value\":\"new\",\"index\":0})", TestKit.js(main));
	}

	@Test
	public void badMenusShowTips() {
		// Type 9 is rejected while building and type 1 is known but not done. A menu without menus
		// fails only when the button is clicked.
		menu("9");
		assertEquals("创建菜单失败[ 参数类型未知! ]", ShadowToast.getTextOfLatestToast());
		menu("1");
		assertEquals("抱歉!未实现该功能.", ShadowToast.getTextOfLatestToast());
		TestKit.call(main, "{event:'setPopupMenu',type:'0'}");
		main.findViewById(R.id.bar_button_popupmenu).performClick();
		assertEquals("解释参数出错!", ShadowToast.getTextOfLatestToast());
	}

	private PopupWindow menu(String type) {
		TestKit.call(main, "{event:'setPopupMenu',type:'" + type + "',callbackid:'m',menus:[{title:'新建',value:'new'},{title:'删除',value:'del'}]}");
		assertEquals(View.GONE, main.findViewById(R.id.btn_right).getVisibility());
		View button = main.findViewById(R.id.bar_button_popupmenu);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The shadow application keeps the latest popup shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void click(PopupWindow menu, String title) {
		ViewGroup items = menu.getContentView().findViewById(R.id.popupmenu_item);
		// Clicks every TextView child whose text matches, then lets TestKit.idle run before the
		// answer is read.
		for (int i = 0; i < items.getChildCount(); i++)
			if (items.getChildAt(i) instanceof TextView && ((TextView) items.getChildAt(i)).getText().toString().equals(title))
				items.getChildAt(i).performClick();
		TestKit.idle();
	}
}
