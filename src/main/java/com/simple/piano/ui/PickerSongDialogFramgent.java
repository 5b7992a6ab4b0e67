/*
 * Builds an alert dialog whose rows are MidiFileService's titles in the service's order, so a
 * clicked row index is also the song's index there; the click goes straight to the listener set
 * beforehand.
 */
package com.simple.piano.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.simple.piano.R;
import com.simple.piano.services.MidiFileService;

/**
 * Lists the song titles in MidiFileService's order and hands the clicked index to the listener.
 */
public class PickerSongDialogFramgent extends DialogFragment {
    private DialogInterface.OnClickListener mListener;

    /**
     * Call this before the dialog is created, because onCreateDialog reads the listener only once.
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_pick_song)
                .setItems(MidiFileService.getInstance(getActivity()).getTitles(), mListener)
                .create();
    }
}
