/*
 * Feeds a list view with one row per loader known to LoaderManager, reading each loader's
 * LoaderInfo on every getView call instead of holding items itself. Each row shows the loader
 * name, a percentage progress bar and a status line. The row at selectedPosition gets a
 * translucent grey highlight; a new selection shows only once the caller refreshes the list.
 */
package com.ixrato.m3u8loader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrato.loader.LoaderManager;

import dwl.LoaderInfo;

public class LoaderListAdapter extends BaseAdapter {

    private Context context;
    private int selectedPosition;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public LoaderListAdapter(Context context) {
        this.context = context;
        // -1 matches no row, so nothing is highlighted until a selection is set.
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        // The count is read live from LoaderManager, so the adapter keeps no copy of the loader
        // list and matches it only when the view is refreshed.
        return LoaderManager.getLoaderCount();
    }

    public Object getItem(int position) {
        // Rows are built from LoaderManager by position, so no item object is handed out.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View cell = view;

        // A recycled cell is reused as it is, so every field below must be set again on each call.
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = inflater.inflate(R.layout.activity_main_loader_adaptorlist_item, parent, false);
        }

        // set value into textview
        TextView textView = cell.findViewById(R.id.textViewNameItem);
        // The position number is a fallback label, replaced by the loader name when LoaderInfo
        // exists.
        textView.setText(String.valueOf(position));

        if(this.selectedPosition==position){
            cell.setBackgroundColor(Color.parseColor("#cccccc"));
            cell.getBackground().setAlpha(128);
        }else{
            // Recycled cells may still carry another row's highlight, so the background is reset
            // here.
            cell.setBackgroundColor(ContextCompat.getColor(this.context,android.R.color.transparent));
        }

        LoaderInfo loaderInfo = LoaderManager.getLoaderInfo(position);
        if (loaderInfo != null) {
            try {
                textView.setText(loaderInfo.getName());
                TextView textViewStatus = cell.findViewById(R.id.textViewStatusItem);
                ProgressBar progressBar = cell.findViewById(R.id.progressBarItem);
                // The bar shows only once at least one part is done; for example, 25 of 200 gives
                // 25*100/200 = 12 percent.
                if (loaderInfo.getLoadingCount() > 0 && loaderInfo.getCompleted() > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress((int) ((loaderInfo.getCompleted() * 100) / loaderInfo.getLoadingCount()));
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.getProgressDrawable().setColorFilter(ResourcesCompat.getColor(this.context.getResources(),R.color.button_color_light,null), PorterDuff.Mode.SRC_IN);

                // status codes: 0 stopped, 1 loading, 2 complete, 3 error
                switch ((int) loaderInfo.getStatus()) {
                    case 3:
                        textViewStatus.setText(this.context.getText(R.string.status_load_error) +": " + loaderInfo.getError());
                        break;
                    case 1:
                        textViewStatus.setText(this.context.getText(R.string.status_load_loading));
                        break;
                    case 2:
                        textViewStatus.setText(R.string.status_load_complete);
                        break;
                    case 0:
                        textViewStatus.setText(R.string.status_load_stopped);
                        break;
                    default:
                        textViewStatus.setText(R.string.status_load_unknown);
                }
            }catch (Exception ex){
                // A failure while filling the row is printed, and the partly filled cell is still
                // returned.
                ex.printStackTrace();
            }
        }

        return cell;
    }
}
