/*
 * Lists the files of the CE_MergeVideos folder on external storage by name, ordered by
 * last-modified time with the newest first. Each file also gets a MyCreationsMediaModel in a list
 * that keeps the same order as the shown names.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.mycreations;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlelin.video.cutter.movie.maker.video.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the exported videos of CE_MergeVideos, newest first, by file name.
 */
public class ActivityMyCreations extends Activity {

    /**
     * Filled in the same order as the adapter's names, so entry i here matches row i of the list.
     */
    ArrayList<MyCreationsMediaModel> creations = new ArrayList<MyCreationsMediaModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        // listFiles returns null when the folder does not exist, which the check below turns into
        // an empty list.
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_MergeVideos").listFiles();
        ArrayList<String> names = new ArrayList<String>();
        if (files != null) {
            // The comparator orders by ascending modification time; reversing it puts the newest
            // file first. For example, times of 2,000,000 and 1,000,000 give the order 2,000,000
            // then 1,000,000.
            Arrays.sort(files, Collections.reverseOrder(new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            }));
            for (File file : files) {
                creations.add(new MyCreationsMediaModel(file.getAbsolutePath(), false));
                names.add(file.getName());
            }
        }
        ((ListView) findViewById(R.id.listCreations)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
