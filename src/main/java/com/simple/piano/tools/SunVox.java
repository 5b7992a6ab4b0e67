/*
 * Starts the SunVox library on construction and hands out slots, tracking each one so teardown can
 * close it. The packed version from SunVoxLib.init also acts as the readiness flag: only a
 * positive value counts. Until then newSlot returns null. onDestroy closes every tracked slot,
 * deinitializes, and zeroes the version, so any later call, including the one from finalize, does
 * nothing.
 */
package com.simple.piano.tools;

import java.util.ArrayList;
import java.util.List;

import syrilio.sunvoxlib.SunVoxLib;

public class SunVox {

    public static class Slot extends SunVoxSlot {
        private Slot() {
         }

    }

    private int mSunvoxVersion;
    private List<SunVoxSlot> mSlots = new ArrayList<>(2);

    public SunVox() {
        mSunvoxVersion = SunVoxLib.init(44100, 2, 0);
    }

    public boolean isInit() {
        return mSunvoxVersion > 0;
    }

    public int getVersion() {
        return mSunvoxVersion;
    }

    public int getVersionMajor() {
        // Each version part takes one byte, so 0x020105 gives major 2, then 1 and 5, shown as
        // "2.1.5".
        return (mSunvoxVersion >> 16) & 0xff;
    }

    public int getVersionMinor1() {
        return (mSunvoxVersion >> 8) & 0xff;
    }

    public int getVersionMinor2() {
        return mSunvoxVersion & 0xff;
    }

    public String getVersionAsString() {
        int maj = getVersionMajor();
        int min1 = getVersionMinor1();
        int min2 = getVersionMinor2();
        return maj + "." + min1 + "." + min2;
    }

    public void onDestroy() {
        if (isInit()) {
            for (SunVoxSlot slot : mSlots)
                slot.onDestroy();
            mSlots.clear();
            SunVoxLib.deinit();
        }
        mSunvoxVersion = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        onDestroy();
        super.finalize();
    }

    public Slot newSlot() {
        Slot slot = isInit() ? new Slot() : null;
        if (slot != null)
            mSlots.add(slot);
        return slot;
    }
}
