/*
 * Main screen: adding a URL creates a loader and starts notification updates for it. A tap on a
 * row marks it in the adapter, and the Start, Stop and Remove handlers act on that selected
 * position. While the activity is resumed, a handler callback that posts itself again redraws the
 * list every 500 ms so progress stays current, and onPause cancels it.
 */
package com.ixrato.m3u8loader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrato.loader.LoaderManager;
import com.ixrato.m3u8loader.notification.LoaderNotifier;

/** The start: a URL to add, the loaders below, and Start, Stop and Remove for the selected one. */
public class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoaderListAdapter adapter;
    private EditText editTextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editTextUrl = findViewById(R.id.editTextUrl);
        adapter = new LoaderListAdapter(this);
        ListView list = findViewById(R.id.listViewLoaders);
        list.setAdapter(adapter);
        // Redraw so the highlight moves from the old row to the tapped one.
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        });
    }

    // Refreshes the rows about twice a second while shown.
    private void refresh() {
        adapter.notifyDataSetChanged();
        handler.postDelayed(this::refresh, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onPause() {
        // Drops every pending refresh on this handler; without it the loop would keep posting
        // itself after the screen is hidden.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public void onAddClick(View view) {
        String url = editTextUrl.getText().toString().trim();
        // The input is trimmed first, so a URL of spaces only also gets the toast and adds
        // nothing.
        if (url.isEmpty()) {
            LoaderNotifier.showToast(getString(R.string.url_empty));
            return;
        }
        editTextUrl.setText("");
        // LoaderManager.add returns the new loader's index, which is the last in the list.
        LoaderNotifier.startUpdating(LoaderManager.add(url));
    }

    public void onStartClick(View view) {
        int index = adapter.getSelectedPosition();
        if (index >= 0) {
            LoaderManager.start(index);
            LoaderNotifier.startUpdating(index);
        }
    }

    public void onStopClick(View view) {
        LoaderManager.stop(adapter.getSelectedPosition());
    }

    public void onRemoveClick(View view) {
        int index = adapter.getSelectedPosition();
        if (index >= 0) {
            LoaderManager.remove(index);
            // Removal shifts later indices down, so the selection is cleared rather than left
            // pointing at another loader.
            adapter.setSelectedPosition(-1);
            LoaderNotifier.startUpdating(-1);
        }
    }
}
