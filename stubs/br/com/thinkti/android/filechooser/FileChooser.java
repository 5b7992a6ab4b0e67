/*
 * Replacement for the file chooser library's activity (br.com.thinkti.android.filechooser), which
 * no registry serves. It lists the folders and the files ending in one of the extensions of the
 * "filterFileExtension" extra, starting in the folder of the "currentDirExtension" extra, else in
 * external storage. A folder opens on click ("../" goes up); a file finishes the activity with
 * RESULT_OK and its absolute path in the "fileSelected" extra.
 */
package br.com.thinkti.android.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileChooser extends ListActivity {
    private final List<File> entries = new ArrayList<>();
    private List<String> extensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = getIntent().getStringArrayListExtra("filterFileExtension");
        String dir = getIntent().getStringExtra("currentDirExtension");
        show(dir != null ? new File(dir) : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        setTitle(dir.getAbsolutePath());
        File[] children = dir.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        entries.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("../");
        }
        for (File child : children) {
            if (child.isDirectory()) {
                entries.add(child);
                names.add(child.getName() + "/");
            }
        }
        for (File child : children) {
            if (child.isFile() && accepts(child)) {
                entries.add(child);
                names.add(child.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepts(File file) {
        if (extensions == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("fileSelected", file.getAbsolutePath()));
            finish();
        }
    }
}
