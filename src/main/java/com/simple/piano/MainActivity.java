/*
 * Runs the piano practice screen: touches on the keyboard view go to a sound controller from
 * PianoService, and the sheet view and key colours are driven by TeacherService callbacks.
 * onCreate wires the views and services, then changeOptions pushes six stored booleans (display,
 * audio and autoplay for each clef) into the sheet view and both services. Each checkable menu
 * item flips its preference and calls changeOptions again. A song comes either from a picker
 * dialog of bundled titles or from an external file chooser activity, and both routes go through
 * openMusic, which starts playback only when the song opened. Every teacher callback is reposted
 * with runOnUiThread so the view updates run on the UI thread whatever thread calls it.
 */
package com.simple.piano;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import br.com.thinkti.android.filechooser.FileChooser;

import com.midisheetmusic.Clef;
import com.simple.piano.interfaces.PianoServiceListener;
import com.simple.piano.interfaces.TeacherServiceListener;
import com.simple.piano.model.Note;
import com.simple.piano.model.PianoKey;
import com.simple.piano.services.MidiFileService;
import com.simple.piano.services.PianoService;
import com.simple.piano.services.TeacherService;
import com.simple.piano.tools.FileUtils;
import com.simple.piano.ui.MusicSheetView;
import com.simple.piano.ui.PianoKeyboardView;
import com.simple.piano.ui.PickerSongDialogFramgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements TeacherServiceListener {
    /**
     * The preferences file is named after the package, so it resolves to "com.simple.piano".
     */
    private static final String PREF_NAME = MainActivity.class.getPackage().getName();

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the chooser's reply.
     */
    private static final int FILE_CHOOSER = 5001;
    // define options or preferences of this application
    private static final String PREF_CURRENT_DIR = "midiCurrentDir";
    /**
     * Holds the last chosen directory and the six clef toggles; onCreateOptionsMenu and
     * changeOptions read them with the same defaults (display and audio true, autoplay false),
     * which must stay in step or the menu checks will disagree with what is applied.
     */
    private SharedPreferences mSharedPreferences;
    private static final String PREF_TREBLE_DISPLAY = "trebleDisplay";
    private static final String PREF_TREBLE_AUDIO = "trebleAudio";
    private static final String PREF_TREBLE_AUTOPLAY = "trebleAutoplay";
    private static final String PREF_BASS_DISPLAY = "bassDisplay";
    private static final String PREF_BASS_AUDIO = "bassAudio";
    private static final String PREF_BASS_AUTOPLAY = "bassAutoplay";

    private PianoService mPianoService;
    private TeacherService mTeacherService;

    // views
    private PianoKeyboardView mPianoView;
    private MusicSheetView mSheetView;

    private TextView mFilenameLabel;

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Make sure the screen won't turn off
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPianoView = findViewById(R.id.piano_view);
        mSheetView = findViewById(R.id.sheet_view);
        mFilenameLabel = findViewById(R.id.label_filename);
        // The label stays empty until a song is picked.
        mFilenameLabel.setText(null);

        mSharedPreferences = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // The listener added here is removed in onDestroy, and activate is paired with deactivate
        // there.
        mTeacherService = TeacherService.getInstance(this);
        mTeacherService.addListener(this);

        mPianoService = PianoService.getInstance(this);
        mPianoService.activate();

        // The picker is shown only on a fresh start; when the activity is recreated the saved
        // state is non-null and no second dialog is opened.
        if (savedInstanceState == null) {
            showPickerDialog();
        }

        mPianoView.setListener(new PianoServiceListener() {
            // One controller is created per listener, so every keyboard note of this activity
            // instance goes through the same controller.
            private final PianoService.SoundController mController = mPianoService.createSoundController();

            @Override
            public void onKeyboardNoteOn(Note note) {
                mController.play(note);
            }

            @Override
            public void onKeyboardNoteOn(List<Note> note) {
                mController.play(note);
            }

            @Override
            public void onKeyboardNoteOff(Note note) {
                mController.stop(note);
            }
        });
        // Must run after the sheet view and preferences are set above, since it reads both to
        // apply the stored options at startup.
        changeOptions();
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with activate() and addListener in onCreate.
        mPianoService.deactivate();
        mTeacherService.removeListener(this);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main, menu);

        // Check marks mirror the stored preferences, using the same defaults as changeOptions.
        menu.findItem(R.id.action_treble_audio).setChecked(mSharedPreferences.getBoolean(PREF_TREBLE_AUDIO, true));
        menu.findItem(R.id.action_treble_display).setChecked(mSharedPreferences.getBoolean(PREF_TREBLE_DISPLAY, true));
        menu.findItem(R.id.action_treble_autoplay).setChecked(mSharedPreferences.getBoolean(PREF_TREBLE_AUTOPLAY, false));

        menu.findItem(R.id.action_bass_audio).setChecked(mSharedPreferences.getBoolean(PREF_BASS_AUDIO, true));
        menu.findItem(R.id.action_bass_display).setChecked(mSharedPreferences.getBoolean(PREF_BASS_DISPLAY, true));
        menu.findItem(R.id.action_bass_autoplay).setChecked(mSharedPreferences.getBoolean(PREF_BASS_AUTOPLAY, false));
        return true;
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for every handled item; unknown ids fall through to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_change:
                showPickerDialog();
                break;
            case R.id.action_file:
                showChooseFile();
                break;
            case R.id.action_treble_display:
                // Checkable menu items are not toggled by the framework, so each case flips the
                // state itself, stores the new value and reapplies all options.
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                // apply writes to disk later but updates the in-memory value at once, so
                // changeOptions on the next line already reads the new setting.
                mSharedPreferences.edit().putBoolean(PREF_TREBLE_DISPLAY, item.isChecked()).apply();
                changeOptions();
                break;
            case R.id.action_treble_audio:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                mSharedPreferences.edit().putBoolean(PREF_TREBLE_AUDIO, item.isChecked()).apply();
                changeOptions();
                break;
            case R.id.action_treble_autoplay:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                mSharedPreferences.edit().putBoolean(PREF_TREBLE_AUTOPLAY, item.isChecked()).apply();
                changeOptions();
                break;
            case R.id.action_bass_display:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                mSharedPreferences.edit().putBoolean(PREF_BASS_DISPLAY, item.isChecked()).apply();
                changeOptions();
                break;
            case R.id.action_bass_audio:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                mSharedPreferences.edit().putBoolean(PREF_BASS_AUDIO, item.isChecked()).apply();
                changeOptions();
                break;
            case R.id.action_bass_autoplay:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                mSharedPreferences.edit().putBoolean(PREF_BASS_AUTOPLAY, item.isChecked()).apply();
                changeOptions();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Change options to apply
     */
    private void changeOptions() {
        // Reads all six flags afresh each time, so calling it after any single change applies the
        // full current set.
        boolean displayTreble = mSharedPreferences.getBoolean(PREF_TREBLE_DISPLAY, true);
        boolean displayBass = mSharedPreferences.getBoolean(PREF_BASS_DISPLAY, true);
        mSheetView.setVisible(displayTreble, Clef.Treble);
        mSheetView.setVisible(displayBass, Clef.Bass);
        // set display notes range
        mTeacherService.setDisplayNoteRange(displayBass, displayTreble);

        mPianoService.setRangeEnablePlaySound(	mSharedPreferences.getBoolean(PREF_BASS_AUDIO, true),
        										mSharedPreferences.getBoolean(PREF_TREBLE_AUDIO, true));
                
        // set automatic range
        mTeacherService.setAutoPlayRange(mSharedPreferences.getBoolean(PREF_BASS_AUTOPLAY, false),
                mSharedPreferences.getBoolean(PREF_TREBLE_AUTOPLAY, false));
    }

    /**
     * Display dialog to pick a song
     */
    private void showPickerDialog() {
        PickerSongDialogFramgent newFragment = new PickerSongDialogFramgent();
        newFragment.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row; openMusic gets it as the index with no file path, and
                // the label uses the same index into getTitles, so the picker's rows must follow
                // that titles order. The label is set even if opening failed.
                openMusic(which, null);
                // display file name on the label
                mFilenameLabel.setText(FileUtils.extractFileName(MidiFileService.getInstance(MainActivity.this)
                        .getTitles()[which]));
            }
        });
        // Shows the dialog under the tag "sound_picker".
        newFragment.show(this.getFragmentManager(), "sound_picker");
    }

    // file choose button
    private void showChooseFile() {
        // FileChooser reads "filterFileExtension" to show only .mid files and
        // "currentDirExtension" as its start directory.
        Intent intent = new Intent(this, FileChooser.class);
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".mid");
        intent.putStringArrayListExtra("filterFileExtension", extensions);
        // The start directory exists only after a chosen file has once opened successfully, so the
        // first chooser opens at its own default.
        if (mSharedPreferences.contains(PREF_CURRENT_DIR))
            intent.putExtra("currentDirExtension", mSharedPreferences.getString(PREF_CURRENT_DIR, null));
        this.startActivityForResult(intent, FILE_CHOOSER);
    }

    /**
     * Open the music file to playing
     * 
     * @param index the ID of the music file, or labeled id
     * @param file the midi file to parse and play or null
     */
    private boolean openMusic(int index, String file) {
        MidiFileService service = MidiFileService.getInstance(this);
        // Playback starts only on a successful open, and the same flag is returned so callers can
        // decide whether to remember the directory.
        boolean result = service.openMusic(index, file);
        if (result) {
            service.play();
        }
        return result;
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled choices and other request codes are ignored.
        if (requestCode == FILE_CHOOSER && resultCode == RESULT_OK) {
            String fileSelected = data.getStringExtra("fileSelected");
            // A chosen path is opened with index 0; the directory is saved only on success, but
            // the label and toast below show the file either way.
            if (openMusic(0, fileSelected)) {
                // save current dir to shared preferences
                mSharedPreferences.edit().putString(PREF_CURRENT_DIR, FileUtils.extractFileDir(fileSelected)).apply();
            }
            // display file name on the label
            mFilenameLabel.setText(FileUtils.extractFileName(fileSelected));
            // display selected file path
            Toast.makeText(this, fileSelected, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.simple.piano.interfaces.TeacherServiceListener#onNoteChange(com.simple.piano.model.Note,
     * com.simple.piano.model.PianoKey.SelectType)
     */
    @Override
    public void onNoteChange(final Note note, final PianoKey.SelectType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key takes the colour of type; a RED note also adds a marker on the staff
                // chosen by isTrebleNote, and any other type removes the marker for that note
                // number.
                mPianoView.setSelect(note.getNoteNumber(), type);
                if (type == PianoKey.SelectType.RED) {
                    mSheetView.addFakeNote(note.getNoteNumber(), note.isTrebleNote());
                } else {
                    mSheetView.removeFakeNote(note.getNoteNumber());
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.simple.piano.interfaces.TeacherServiceListener#onSheetShadeLeftStateChange(com.simple.piano.ui.MusicSheetView.
     * SheetShadeState)
     */
    @Override
    public void onSheetShadeLeftStateChange(final MusicSheetView.SheetShadeState state) {
        // Left shade state is applied on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSheetView.setShadeStateLeft(state);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.simple.piano.interfaces.TeacherServiceListener#onSheetShadeRightStateChange(com.simple.piano.ui.MusicSheetView
     * .SheetShadeState)
     */
    @Override
    public void onSheetShadeRightStateChange(final MusicSheetView.SheetShadeState state) {
        // Right shade state is applied on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSheetView.setShadeStateRight(state);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.simple.piano.interfaces.TeacherServiceListener#onSelectSheetNoteChange(com.simple.piano.model.Note[])
     */
    @Override
    public void onSelectSheetNoteChange(final Note[] notes) {
        // The array is handed to the sheet view as given, replacing the current selection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSheetView.setSelection(notes);
            }
        });
    }

}
