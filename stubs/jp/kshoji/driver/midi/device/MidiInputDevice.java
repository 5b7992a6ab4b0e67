/*
 * Stand-in for the USB MIDI driver library's input device (jp.kshoji.driver.midi), which no
 * registry serves; the driver's callbacks name the device that sent an event.
 */
package jp.kshoji.driver.midi.device;

public class MidiInputDevice {
}
