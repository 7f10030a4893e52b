// Stand-in for the ImagePicker library (not served): in place of the phone's gallery, lists the
// image files in the app's external Pictures folder and the shared Pictures and DCIM folders, and
// answers with the tapped one as ImagePicker.EXTRA_RESULT_ITEMS (result ImagePicker.RESULT_CODE_ITEMS).
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImageGridActivity extends Activity {

    private static final List<String> IMAGE_SUFFIXES = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp");

    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scans these folders down to two levels of subfolders, instead of the media store that
        // the library's grid reads, so images kept elsewhere are not offered.
        collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 2);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 2);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 2);

        if (images.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No images found");
            empty.setPadding(32, 32, 32, 32);
            setContentView(empty);
            return;
        }
        List<String> names = new ArrayList<>();
        for (File file : images) {
            names.add(file.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = new ImageItem();
                item.name = images.get(position).getName();
                item.path = images.get(position).getAbsolutePath();
                ArrayList<ImageItem> result = new ArrayList<>();
                result.add(item);
                setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, result));
                finish();
            }
        });
        setContentView(list);
    }

    private void collect(File dir, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory() && depth > 0) {
                collect(file, depth - 1);
            } else if (file.isFile() && IMAGE_SUFFIXES.contains(name.substring(Math.max(0, name.lastIndexOf('.'))))) {
                images.add(file);
            }
        }
    }
}
