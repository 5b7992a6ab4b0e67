package com.simple.piano;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int combine_interval_entries=0x7f080000;
        public static final int combine_interval_values=0x7f080001;
        public static final int key_signature_entries=0x7f080002;
        public static final int key_signature_values=0x7f080003;
        public static final int midi_files=0x7f080004;
        public static final int midi_titles=0x7f080005;
        public static final int show_note_letter_entries=0x7f080006;
        public static final int show_note_letter_values=0x7f080007;
        public static final int transpose_entries=0x7f080008;
        public static final int transpose_values=0x7f080009;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int android32=0x7f020000;
        public static final int back32=0x7f020001;
        public static final int bass=0x7f020002;
        public static final int black_key=0x7f020003;
        public static final int black_key_green=0x7f020004;
        public static final int black_key_pressed=0x7f020005;
        public static final int black_key_red=0x7f020006;
        public static final int black_key_yellow=0x7f020007;
        public static final int doc=0x7f020008;
        public static final int eight=0x7f020009;
        public static final int folder=0x7f02000a;
        public static final int folder_icon=0x7f02000b;
        public static final int four=0x7f02000c;
        public static final int gif32=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
        public static final int jpg32=0x7f02000f;
        public static final int key=0x7f020010;
        public static final int key_pressed=0x7f020011;
        public static final int key_pressed_green=0x7f020012;
        public static final int key_pressed_red=0x7f020013;
        public static final int key_pressed_yellow=0x7f020014;
        public static final int nine=0x7f020015;
        public static final int pdf=0x7f020016;
        public static final int png32=0x7f020017;
        public static final int ppt=0x7f020018;
        public static final int rtf32=0x7f020019;
        public static final int six=0x7f02001a;
        public static final int splash_landscape=0x7f02001b;
        public static final int three=0x7f02001c;
        public static final int treble=0x7f02001d;
        public static final int twelve=0x7f02001e;
        public static final int two=0x7f02001f;
        public static final int txt32=0x7f020020;
        public static final int whitepage32=0x7f020021;
        public static final int xls=0x7f020022;
        public static final int zip32=0x7f020023;
    }
    public static final class id {
        public static final int TextView01=0x7f0b0005;
        public static final int TextView02=0x7f0b0006;
        public static final int action_bass_audio=0x7f0b0010;
        public static final int action_bass_autoplay=0x7f0b0011;
        public static final int action_bass_display=0x7f0b000f;
        public static final int action_change=0x7f0b0007;
        public static final int action_file=0x7f0b0008;
        public static final int action_options=0x7f0b0009;
        public static final int action_treble_audio=0x7f0b000c;
        public static final int action_treble_autoplay=0x7f0b000d;
        public static final int action_treble_display=0x7f0b000b;
        public static final int imageView=0x7f0b0003;
        public static final int img1=0x7f0b0004;
        public static final int label_filename=0x7f0b0001;
        public static final int options_bass=0x7f0b000e;
        public static final int options_treble=0x7f0b000a;
        public static final int piano_view=0x7f0b0002;
        public static final int sheet_view=0x7f0b0000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_splash=0x7f030001;
        public static final int file_view=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class raw {
        public static final int organ=0x7f050000;
        public static final int piano=0x7f050001;
        public static final int test1=0x7f050002;
        public static final int test2=0x7f050003;
        public static final int test3=0x7f050004;
        public static final int test4=0x7f050005;
    }
    public static final class string {
        public static final int action_change=0x7f090000;
        public static final int app_name=0x7f090001;
        public static final int currentDir=0x7f090002;
        public static final int fileSize=0x7f090003;
        public static final int folder=0x7f090004;
        public static final int hello=0x7f090005;
        public static final int hello_world=0x7f090006;
        public static final int menu_title_clef_bass=0x7f090007;
        public static final int menu_title_clef_treble=0x7f090008;
        public static final int menu_title_file=0x7f090009;
        public static final int menu_title_options=0x7f09000a;
        public static final int menu_titles_audio=0x7f09000b;
        public static final int menu_titles_autoplay=0x7f09000c;
        public static final int menu_titles_display=0x7f09000d;
        public static final int music_adele=0x7f09000e;
        public static final int music_bethoven_moonlight=0x7f09000f;
        public static final int music_bette_midler_rose=0x7f090010;
        public static final int music_canon_madore=0x7f090011;
        public static final int music_coldplay_clocks=0x7f090012;
        public static final int music_jingle_bells=0x7f090013;
        public static final int music_morrowind=0x7f090014;
        public static final int music_pachelbel_canon_d=0x7f090015;
        public static final int parentDirectory=0x7f090016;
        public static final int title_pick_song=0x7f090017;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
