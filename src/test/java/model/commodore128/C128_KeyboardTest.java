/*
 * Drives a C128_Keyboard with KeyEvents built here and reads back its extra port, its column value
 * and its joystick. The second Command given to the constructor counts status changes in a field.
 * That count starts at 0 in each test, because JUnit makes a new instance for each test method.
 */
package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import common.Command;

/**
 * The C128's extra keys as the K lines select them, and its locking keys.
 */
class C128_KeyboardTest {
    private int statusChanges;
    private final C128_Keyboard keyboard = new C128_Keyboard(new Command(), new Command() {
        @Override
        public void execute() {
            statusChanges++;
        }
    });

    private void key(int code, int location, boolean down) {
        // The location goes into the event so a keypad key can be sent as a keypad key and not as
        // its main-keyboard twin.
        keyboard.get_key(new KeyEvent(new JPanel(), down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0,
                code, KeyEvent.CHAR_UNDEFINED, location), down);
    }

    @Test
    void extraKeysAreReadOnTheColumnsOfTheRowTheirKLineSelects() {
        keyboard.reset_keyboard();
        keyboard.extra_keys_on = true;
        key(KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD, true); // keypad ENTER: K1, column 4
        keyboard.extra_port.write(0xfd);
        assertEquals(0xfd, keyboard.extra_port.read() & 0xff);
        // $FD has bit 1 low, which selects K1; keypad ENTER then pulls column 4 low, giving $EF.
        assertEquals(0xef, keyboard.columns(0xff));
        keyboard.extra_port.write(0xfe);
        assertEquals(0xff, keyboard.columns(0xff));
        key(KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD, false);
        // $F8 selects K0, K1 and K2 at once, but with ENTER up no column goes low.
        keyboard.extra_port.write(0xf8);
        assertEquals(0xff, keyboard.columns(0xff));
        // without the extra keys the keypad is the joystick
        keyboard.extra_keys_on = false;
        key(KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, true);
        assertEquals(0xff, keyboard.columns(0xff));
        // Keypad 8 pulls the joystick's bit 0 low instead of any column.
        assertEquals(0xfe, keyboard.joystick.value & 0xff);
    }

    @Test
    void capsLockAndDisplayToggleOnPress() {
        key(KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, true);
        key(KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, false);
        assertEquals(true, keyboard.caps_lock);
        key(KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, true);
        key(KeyEvent.VK_SCROLL_LOCK, KeyEvent.KEY_LOCATION_STANDARD, true);
        assertEquals(false, keyboard.caps_lock);
        assertEquals(true, keyboard.Display_40_80_pressed);
        // The first release changed nothing and the second Caps Lock press turned it off again, so
        // the three status changes match the three presses.
        assertEquals(3, statusChanges);
    }
}
