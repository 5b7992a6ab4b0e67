/*
 * Keeps a USB MIDI driver running while dropping every incoming MIDI message and every attach or
 * detach, so a subclass overrides only the callbacks it needs. The constructor hands the context
 * unchanged to UsbMidiDriver. Every override below has an empty body, so anything not overridden
 * is lost without error. The owner must call onDestroy when finished, because that is the only
 * place here that calls the base class's close.
 */
package com.simple.piano.tools;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * USB MIDI driver that ignores every event; subclasses override the callbacks they need.
 */
public class SimpleUsbMidiDriver extends UsbMidiDriver {

	public SimpleUsbMidiDriver(Context context) {
		super(context);
	}

	/**
	 * Raw cable events arrive here as three separate bytes. Like every handler below, the body is
	 * empty, so a subclass that needs the data must override it.
	 */
	@Override
	public void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
	}

	@Override
	public void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure) {
	}

	@Override
	public void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value) {
	}

	@Override
	public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
	}

	@Override
	public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
	}

	@Override
	public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
	}

	@Override
	public void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount) {
	}

	@Override
	public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure) {
	}

	@Override
	public void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program) {
	}

	@Override
	public void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1) {
	}

	@Override
	public void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes) {
	}

	@Override
	public void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive) {
	}

	@Override
	public void onDeviceAttached(UsbDevice usbDevice) {
	}

	@Override
	public void onDeviceDetached(UsbDevice usbDevice) {
	}

	/**
	 * Only delegates to close; nothing else in this class releases the driver.
	 */
	public void onDestroy() {
		this.close();
	}
}
