/*
 * Checks the playback screen's keyboard popup, which opens when a real player notifies
 * KEYBOARD_INPUT with two bytes. In these cases the first byte picks the charset, 0x00 for text
 * and 0x01 for numbers. The second byte picks the prompt: 0x03 for a password, 0x04 for a PIN and
 * 0x01 for a passcode, while 0x00 closes the page. The password case checks the masked input type,
 * the show and hide toggle with its icons, and that send writes the text to KEYBOARD_INPUT_TEXT.
 * The PIN case sends through the IME's done action.
 */
package com.obmelio.jp.bleapp.view.main;

import static com.obmelio.jp.bleapp.view.main.Screens.click;
import static com.obmelio.jp.bleapp.view.main.Screens.expectIcon;
import static com.obmelio.jp.bleapp.view.main.Screens.expectText;
import static com.obmelio.jp.bleapp.view.main.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.RealPlayer;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input page a real player asks for, its masking, send and close. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static final GattCharacteristicUuid KEYBOARD = GattCharacteristicUuid.KEYBOARD_INPUT;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void playerAsksForAPasswordAPinAndAPasscode() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        View frame = view(screen, "popup_keyboard_frame");
        // The popup starts hidden with INVISIBLE, before any request.
        assertEquals(View.INVISIBLE, frame.getVisibility());

        // a password (default charset): masked text, the toggle shows it; send writes the text
        assertTrue(player.notify(KEYBOARD, new byte[] {0x00, 0x03}));
        assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.VISIBLE, 3000));
        expectText("Enter the password", screen, "input_title_label");
        EditText edit = (EditText) view(screen, "text_edit");
        // Masked text is the text class combined with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        expectIcon("btn_kb_hide_pw", screen, "pw_button");
        // The toggle switches to the visible-password variation and swaps its icon.
        click(screen, "pw_button");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType());
        expectIcon("btn_kb_show_pw", screen, "pw_button");
        edit.setText("abc");
        click(screen, "send_button");
        // The write is a length byte followed by the characters, so "abc" goes out as 3, 'a', 'b',
        // 'c'.
        assertTrue(AppHost.runUntil(() -> player.wrote(GattCharacteristicUuid.KEYBOARD_INPUT_TEXT, 3, 'a', 'b', 'c'), 3000));
        // A second byte of 0x00 closes the page, which must happen before the next request is
        // raised.
        assertTrue(player.notify(KEYBOARD, new byte[] {0x00, 0x00}));
        assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.INVISIBLE, 3000));

        // a PIN of the number charset: a masked number keyboard; the IME's done sends
        assertTrue(player.notify(KEYBOARD, new byte[] {0x01, 0x04}));
        assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.VISIBLE, 3000));
        expectText("Enter the PIN code", screen, "input_title_label");
        EditText pin = (EditText) view(screen, "text_edit");
        // The number charset uses the number class with its own password variation, not the text
        // one.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());
        // The leading zeros are kept because the PIN is sent as characters, here 4, '0', '0', '4',
        // '2'.
        pin.setText("0042");
        // The IME's done action sends the text just as the send button does.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppHost.runUntil(() -> player.wrote(GattCharacteristicUuid.KEYBOARD_INPUT_TEXT, 4, '0', '0', '4', '2'), 3000));
        assertTrue(player.notify(KEYBOARD, new byte[] {0x00, 0x00}));
        assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.INVISIBLE, 3000));

        // a passcode opens the page too
        assertTrue(player.notify(KEYBOARD, new byte[] {0x00, 0x01}));
        assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.VISIBLE, 3000));
        expectText("Enter the passcode", screen, "input_title_label");
    }
}
