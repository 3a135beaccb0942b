/*
 * Shows a list of AppEntry items in a RecyclerView, one row per entry with its name, package name
 * and icon. onCreateViewHolder inflates a row and gives it the adapter's single click listener,
 * onBindViewHolder copies the entry at the given position into the holder's views, and a tap on a
 * row reports the holder's current adapter position through OnAppClickListener. The constructor
 * keeps the list by reference, so the row count and row contents follow whatever that list holds
 * when RecyclerView asks.
 */
package eu.selvoza.passkeep.adapters;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.model.AppEntry;

import java.util.List;

/**
 * Adapter for displaying the {@link AppEntry} objects in a {@link RecyclerView}
 */
public class AppInfoAdapter extends RecyclerView.Adapter<AppInfoAdapter.AppInfoViewHolder> {

    public interface OnAppClickListener {
        /**
         * A click has occurred for the item with the specified position
         */
        void onItemClick(int position);
    }

    private List<AppEntry> apps;
    private OnAppClickListener listener;

    public AppInfoAdapter(List<AppEntry> apps, OnAppClickListener listener) {
        this.apps = apps;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public AppInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Inflated without a parent, so the layout_* attributes on the row's root view are not
        // applied; the lint warning for that is suppressed on the method.
        View rootView = layoutInflater.inflate(R.layout.row_app_info, null);

        return new AppInfoViewHolder(rootView, listener);
    }

    @Override
    public void onBindViewHolder(AppInfoViewHolder holder, int position) {

        // get app entry at specified position
        AppEntry appInfo = apps.get(position);

        // set fields in view holder with app data
        holder.appName.setText(appInfo.getName());
        holder.packageName.setText(appInfo.getPackageName());
        holder.logo.setImageDrawable(appInfo.getIcon());

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * View holder instance for the {@link RecyclerView.Adapter} implementation of {@link AppInfoAdapter}
     */
    static class AppInfoViewHolder extends RecyclerView.ViewHolder {

        TextView appName;
        TextView packageName;
        ImageView logo;

        AppInfoViewHolder(View rootView, final OnAppClickListener listener) {

            super(rootView);

            appName = (TextView) rootView.findViewById(R.id.tvApkName);
            packageName = (TextView) rootView.findViewById(R.id.tvApkPackageName);
            logo = (ImageView) rootView.findViewById(R.id.ivAppLogo);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, so it matches the
                    // row's current place even after items move; it is RecyclerView.NO_POSITION
                    // (-1) when the holder is no longer bound to an item.
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

}
