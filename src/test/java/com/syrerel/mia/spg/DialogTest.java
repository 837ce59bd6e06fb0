/*
 * Robolectric tests of the dialogs a page opens through TestKit.call on Main, and of SDialog used
 * directly. shown() takes the latest dialog and checks that it is showing with the given message,
 * while answers are read from TestKit.js. The last two tests check that a timed tip and a step
 * message act only on their own dialog, even after a newer dialog opens from the same SDialog.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.TestKit;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// job 9: dialogs the page opens
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void showTipToasts() {
		TestKit.call(main, "{event:'showTip',message:'已保存'}");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showMessageClosesAfterTimeoutAndAnswers() {
		TestKit.call(main, "{event:'showMessage',message:'处理完成',timeout:500,callbackid:'m'}");
		Dialog dialog = shown("处理完成");
		// Advances the main looper clock by the 500 ms timeout so the delayed close runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(dialog.isShowing());
		assertEquals("javascript:window['m']()", TestKit.js(main));
	}

	@Test
	public void showAlertAnswersIndex() {
		TestKit.call(main, "{event:'showAlert',message:'余额不足',callbackid:'a'}");
		Dialog dialog = shown("余额不足");
		dialog.findViewById(R.id.bottom_left).performClick();
		assertFalse(dialog.isShowing());
		// An alert answers a bare index, 0 for its button.
		assertEquals("javascript:window['a'](0)", TestKit.js(main));
	}

	@Test
	public void showConfirmAnswersIndexAndText() {
		TestKit.call(main, "{event:'showConfirm',message:'删除吗?',buttons:['取消','删除'],callbackid:'c'}");
		Dialog dialog = shown("删除吗?");
		dialog.findViewById(R.id.bottom_right).performClick();
		assertEquals("javascript:window['c']({\"index\":1,\"text\":\"删除\"})", TestKit.js(main));
		TestKit.call(main, "{event:'showConfirm',message:'删除吗?',buttons:['取消','删除'],callbackid:'c'}");
		shown("删除吗?").findViewById(R.id.bottom_left).performClick();
		// The left button answers index -1 with its own text, and the right one answers index 1.
		assertEquals("javascript:window['c']({\"index\":-1,\"text\":\"取消\"})", TestKit.js(main));
	}

	@Test
	public void showConfirmWithoutButtonsShowsNothing() {
		TestKit.call(main, "{event:'showConfirm',message:'删除吗?',callbackid:'c'}");
		// Without buttons the confirm is not opened at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void showPromptAnswersEditedText() {
		TestKit.call(main, "{event:'showPrompt',title:'备注',message:'原值',buttons:['取消','确定'],callbackid:'p'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("备注", ((TextView) dialog.findViewById(R.id.weight_dialog_title)).getText().toString());
		EditText edit = dialog.findViewById(R.id.weight_dialog_edittext);
		assertEquals("原值", edit.getText().toString());
		edit.setText("新值");
		dialog.findViewById(R.id.bottom_right).performClick();
		// The answer holds the edited text, not the original message.
		assertEquals("javascript:window['p']({\"index\":1,\"text\":\"新值\"})", TestKit.js(main));
	}

	@Test
	public void promptLeftButtonOnlyCloses() {
		TestKit.call(main, "{event:'showPrompt',message:'原值',buttons:['取消','确定'],callbackid:'p'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bottom_left).performClick();
		assertFalse(dialog.isShowing());
		// The left button closes without any answer to the page.
		assertFalse(TestKit.js(main).startsWith("javascript:"));
	}

	@Test
	public void showProgressStepUpdatesAndCloses() {
		TestKit.call(main, "{event:'showProgress',type:'2',message:'第1步'}");
		Dialog dialog = shown("第1步");
		TestKit.call(main, "{event:'showProgress',type:'2',message:'第2步'}");
		// Type 2 reuses one dialog and only changes its message.
		assertEquals(dialog, shown("第2步"));
		TestKit.call(main, "{event:'closeProgress'}");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showProgressDoingShowsAndCloses() {
		// Type 1 shows a busy dialog; only its showing state is checked.
		TestKit.call(main, "{event:'showProgress',type:'1'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TestKit.call(main, "{event:'closeProgress'}");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tipTimeoutClosesItsOwnDialog() {
		SDialog sd = SDialog.build(main, null).tip("{message:'已保存',timeout:500}");
		Dialog tip = shown("已保存");
		sd.alert("{message:'余额不足'}");
		Dialog alert = shown("余额不足");
		// Only the tip had a timeout, so the alert opened after it stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(tip.isShowing());
		assertTrue(alert.isShowing());
		// This tip is closed before its timeout, and idling afterward lets the late timer run
		// without failing.
		sd.tip("{message:'已保存'}").close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void stepMessageChangesOnlyTheStepDialog() {
		SDialog sd = SDialog.build(main, null).progressStep("{message:'第1步'}");
		Dialog step = shown("第1步");
		sd.alert("{message:'余额不足'}");
		Dialog alert = shown("余额不足");
		sd.setMessage("第2步");
		// The step dialog's message changes, not that of the newer alert.
		assertEquals("余额不足", ((TextView) alert.findViewById(R.id.weight_dialog_message)).getText().toString());
		assertEquals("第2步", ((TextView) step.findViewById(R.id.weight_dialog_message)).getText().toString());
		sd.close();
		// Changing the message after close must not throw.
		sd.setMessage("第3步");
	}

	private static Dialog shown(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(R.id.weight_dialog_message)).getText().toString());
		return dialog;
	}
}
