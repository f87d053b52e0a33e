/*
 * Maps key events to the Atari console switches in SWCHB, the joystick value and a port-swap
 * request. Atari2600PLA reads SWCHB and joystick_port, and clears swap after applying it.
 */
package model.atari2600;

import common.Command;
import common.Keyboard;

import java.awt.event.KeyEvent;

class AtariInput extends Keyboard{
    public int SWCHB = 0xB;
    private boolean F1;
    private boolean F9;
    public boolean swap;
    public int joystick_port;

    public AtariInput() {
        super(new Command());
    }

    /**
     * F1, F2, F3, F6, F9 and F11 act only on key down, as toggles. F7 and F8 clear their SWCHB bit
     * while held and set it again on release.
     */
    @Override public void get_key(KeyEvent keyEvent, boolean keyDown) {
       switch (keyEvent.getKeyCode()) {
            case KeyEvent.VK_F1:
                if (keyDown) {
                    F1 = !F1;
                    update = true;
                }
                break;
            case KeyEvent.VK_F2:
                if (keyDown) SWCHB ^= 0x08;//Color/BW
                break;
            case KeyEvent.VK_F3:
                if (keyDown) SWCHB ^= 0x40; // left diff
                break;
            case KeyEvent.VK_F6:
                if (keyDown) SWCHB ^= 0x80; // right diff
                break;
            case KeyEvent.VK_F7:
                SWCHB = keyDown ? (SWCHB & ~0x2):(SWCHB | 0x2); // select
                break;
            case KeyEvent.VK_F8:
                SWCHB = keyDown ? (SWCHB & ~0x1):(SWCHB | 0x1); // reset
                break;
           case KeyEvent.VK_F9:
               if (keyDown)
                   F9 = ! F9;
                break;
            case KeyEvent.VK_F11:
                if (keyDown) {
                    swap = true;
                    // Flips joystick_port between 0 and 1. powerCycle applies the swap once per
                    // frame and then clears the flag.
                    joystick_port =  ++joystick_port & 0x1; // swap controller ports
                }
                break;
            case KeyEvent.VK_NUMPAD8:
                joystick(0x1,keyDown);
                break;
            case KeyEvent.VK_NUMPAD9:
                joystick(0x9,keyDown);
                break;
            case KeyEvent.VK_NUMPAD6:
                joystick(0x8,keyDown);
                break;
            case KeyEvent.VK_NUMPAD3:
                joystick(0xA,keyDown);
                break;
            case KeyEvent.VK_NUMPAD2:
                joystick(0x2,keyDown);
                break;
            case KeyEvent.VK_NUMPAD1:
                joystick(0x6,keyDown);
                break;
            case KeyEvent.VK_NUMPAD4:
                joystick(0x4,keyDown);
                break;
            case KeyEvent.VK_NUMPAD7:
                joystick(0x5,keyDown);
                break;
            case KeyEvent.VK_CONTROL:
                // right control is the fire button
                if (keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
                    joystick(0x10,keyDown);
                break;
            case KeyEvent.VK_ALT:
                // A second Alt press while Alt is already down calls reset_keyboard.
                if (alt_on && keyDown)
                    reset_keyboard();
                alt_on = keyDown;
                break;
            default:
                break;
        }
    }

    /**
     * Joystick bits are active low, so pressing clears the direction bits and releasing sets them.
     * Diagonals combine two directions, for example numpad 9 uses 0x9 = 0x1 | 0x8, the bits of
     * numpad 8 and numpad 6.
     */
    private void joystick(int joy, boolean pressed) {
        int value = joystick.getValue();
        if ( pressed)
            value = value & ~joy;
        else
            value = value | joy;
        joystick.value = value;
    }
}
