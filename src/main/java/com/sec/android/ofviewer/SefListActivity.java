/*
 * Lists the files in the camera folder of external storage and opens the one tapped in
 * SEFViewerActivity, passing its absolute path. The list is built from onStart through a handler
 * post. A start that follows onRestart is skipped, so the list is filled on the first start only.
 */
package com.sec.android.ofviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

public class SefListActivity extends Activity {
    /**
     * Built once, when the activity is constructed, from the primary external storage root.
     */
    private String mSefFolderPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    File[] files;
    private Handler mHandler = new Handler();

    private boolean fromRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listView = new ListView(this);
        setContentView(listView);
    }

    ListView listView;

    /**
     * Fills the files field and the adapter from the same listing, so an adapter position indexes
     * files directly. When the folder is missing or empty, the folder is created if absent and a
     * toast is shown, and no adapter is set.
     */
    protected void populateFiles() {
        File dir = new File(mSefFolderPath);
        files = dir.listFiles();
        if (files == null || files.length == 0) {
            File f = new File(mSefFolderPath);
            if (!f.exists()) {
                boolean val = f.mkdirs();
                Log.i("selectiveFocus", "val is" + val);
            }

            Toast.makeText(SefListActivity.this,
                    "No Files in " + mSefFolderPath, Toast.LENGTH_LONG).show();
        } else {
            String[] dirs = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                dirs[i] = files[i].getName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, dirs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The viewer receives the path under the "inputfile" extra.
                    Intent intent = new Intent(SefListActivity.this,
                            SEFViewerActivity.class);
                    intent.putExtra("inputfile",
                            files[position].getAbsolutePath());
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onRestart sets fromRestart just before onStart, so returning to this activity does not
        // reload the list. The flag is cleared afterwards, and when the post does run, its delay
        // is 0.
        if (!fromRestart)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    populateFiles();
                }
            }, fromRestart ? 500 : 0);
        fromRestart = false;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        fromRestart = true;
    }

}
