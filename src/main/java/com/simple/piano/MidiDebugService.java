/*
 * Turns a USB MIDI keyboard into a synth front end for the SunVox engine. The constructor starts
 * SunVox at 44100 Hz in stereo, opens slot 0 and loads a project from the raw resource test4; if
 * startup returns a non-positive value it only reports the failure. Note-on and note-off messages
 * become SunVox events for the current module, and each full press of the sustain pedal moves to
 * the next module. Status messages are shown as toasts through a Handler, and onDestroy closes the
 * driver and, when it was started, the engine.
 */
package com.simple.piano;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

import syrilio.sunvoxlib.SunVoxLib;

public class MidiDebugService extends UsbMidiDriver {
	private Context mContext;
	private Handler mHandler;
	/**
	 * Packed version returned by init; zero or below means the engine did not start, which gates
	 * isSunVoxInit and the shutdown in onDestroy.
	 */
	private int mSunvox_version = 0;
	/**
	 * Module that note events target; starts at 0 and only the sustain pedal changes it, by adding
	 * one.
	 */
	private int module = 0;
	
	protected MidiDebugService(Context context) {
		super(context);
		mContext = context;
		// A no-argument Handler binds to the constructing thread's looper, where log posts its
		// toasts.
		mHandler = new Handler();
		mSunvox_version = SunVoxLib.init(44100, 2, 0);
		if(mSunvox_version > 0)
		{
			// One byte each from bits 16-23, 8-15 and 0-7; for example 0x030201 prints "3.2.1".
			int ver1=(mSunvox_version>>16)&255;
			int ver2=(mSunvox_version>>8)&255;
			int ver3=(mSunvox_version>>0)&255;
			log("SunVox lib version: " + ver1 + "." + ver2 + "." + ver3);
			// Slot 0 is the slot every later SunVox call in this class uses.
			SunVoxLib.open_slot( 0 );
			SunVoxLib.volume(0, 256);
			loadSound();
		}
		else
		{
			log("Can't open SunVox library");
		}  
	}
	
	public boolean isSunVoxInit() {
		return mSunvox_version > 0;
	}
	
	public int getSunVoxVersion() {
		return mSunvox_version;
	}
		
	@Override
	public void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
	}

	@Override
	public void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure) {
	}

	@Override
	public void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value) {
		// sustain pedal pressed: switch to the next module
		if (function == 64) {
			if (value == 127) {
				module++;
				log("module = " + module);
			}
		}

	}

	@Override
	public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
	}

	@Override
	public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
		// Channel and incoming velocity are ignored; both note handlers send a fixed 80 to the
		// current module, and note-off puts 128 in the note field.
		SunVoxLib.send_event(0, note, 128, 80 , module, 0, 0);
	}

	@Override
	public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
		// The incoming MIDI note number is passed unchanged as the note field.
		SunVoxLib.send_event(0, note, note, 80 , module, 0, 0);
	}

	@Override
	public void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount) {
		log("onMidiPitchWheel: amount=" + amount);

	}

	@Override
	public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure) {
	}

	@Override
	public void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program) {
		log("onMidiProgramChange: program=" + program);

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
	 * Posting lets MIDI callbacks call this from any thread while the toast is shown on the
	 * handler's looper.
	 */
	private void log(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void loadSound() {
		byte[] song_data = null;
		// The stream is closed automatically; a missing resource or read error leaves song_data
		// null, so no load is attempted.
		try (InputStream inputStream = mContext.getResources().openRawResource(R.raw.test4)) {
	    	song_data = convertStreamToByteArray(inputStream);
		}
		catch (Resources.NotFoundException e) {
	    	log("test.sunvox not found");
		}
		catch (IOException e) {
	    	log("openRawResource error");
		}
		if (song_data != null) {
			// SunVox reports success as 0; any other code is shown in the toast.
			int rv = SunVoxLib.load_from_memory(0, song_data);
			if (rv == 0) {
				log("Song loaded");
			}
	    	else
	    	{
	    		log("Song load error " + rv);
	    	}
		}
	}

	private byte[] convertStreamToByteArray(InputStream is) throws IOException {

	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   byte[] buff = new byte[10240];
	   int i;
	   // Copies in 10240-byte chunks until read returns no more bytes.
	   while ( (i = is.read(buff, 0, buff.length)) > 0 ) {
	        baos.write(buff, 0, i);
	   }
	  return baos.toByteArray();
	} 

	public void onDestroy() {
		// Closes the USB MIDI driver first; the slot is then closed before deinit, and only if
		// startup had succeeded.
		this.close();
		if(mSunvox_version > 0)
		{
			SunVoxLib.close_slot(0);
			SunVoxLib.deinit();
			log("SunVox engine closed");
		}
	}

}
