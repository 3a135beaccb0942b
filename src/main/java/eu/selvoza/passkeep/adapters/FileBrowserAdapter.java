/*
 * Shows a directory listing in a RecyclerView, with one position rendered as a header row and
 * every other position as a file or folder row. The adapter keeps the caller's list rather than a
 * copy, so addFile's re-sorting also reorders the list the caller holds. getItemViewType picks the
 * row kind by comparing the position with headerPosition, and onCreateViewHolder and
 * onBindViewHolder switch on that kind. Row clicks go to the shared listener with the row's
 * adapter position, which callers can resolve through getItem.
 */
package eu.selvoza.passkeep.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.views.FastScroller;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FileBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTitleProvider {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private ArrayList<File> files;
    private PasswordAdapter.PasswordClickListener listener;
    private Context context;
    /**
     * The pattern gives a two-digit day, an abbreviated month name in English whatever the device
     * locale, and a four-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    // header / files
    private int headerPosition;

    public FileBrowserAdapter(ArrayList<File> files, int headerPosition, PasswordAdapter.PasswordClickListener listener, Context context) {
        this.files = files;
        this.context = context;
        this.headerPosition = headerPosition;
        this.listener = listener;
    }

    /**
     * Rebuilds the list as all folders first, then all plain files, each group sorted by name
     * without regard to case. headerPosition is left as it was.
     */
    public void addFile(File file) {
        ArrayList<File> folderFiles = new ArrayList<>();
        ArrayList<File> keepkeepFiles = new ArrayList<>();

        files.add(file);


        for (File f : files) {
            if (f.isDirectory())
                folderFiles.add(f);
        }

        Collections.sort(folderFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file.getName().compareToIgnoreCase(file2.getName());
            }
        });

        // Only folders are searched, so the index is -1 when the new entry is a plain file. For
        // folders "b" and "c" plus a new folder "a", the index is 0.
        int newItemIndex = folderFiles.indexOf(file);

        for (File f : files) {
            if (!f.isDirectory())
                keepkeepFiles.add(f);
        }

        Collections.sort(keepkeepFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file.getName().compareToIgnoreCase(file2.getName());
            }
        });

        // files is cleared before being refilled, so the two sorted groups replace the old order
        // in place rather than being appended to it.
        files.clear();
        files.addAll(folderFiles);
        files.addAll(keepkeepFiles);

        // A new folder raises an insert notification. A new plain file can move other rows, so
        // the whole list is redrawn.
        if (newItemIndex != -1)
            notifyItemInserted(newItemIndex);
        else
            notifyDataSetChanged();
    }

    /**
     * Gives the fast scroller the upper-cased first letter of the name at that position, so
     * "notes.txt" gives "N". The default locale is used for the case change.
     */
    @Override
    public String getSectionTitle(int pos) {
        return files.get(pos).getName().substring(0, 1).toUpperCase();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case TYPE_ITEM:

                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_file_browser_item, parent, false);

                vh = new FileViewHolder(itemView, listener);

                break;
            case TYPE_HEADER:

                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_file_browser_header, parent, false);

                vh = new HeaderViewHolder(headerView);
                break;
            // getItemViewType only returns the two handled types, so this branch is reached only
            // if a subclass or caller passes some other value.
            default:
                throw new RuntimeException("There is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File file = files.get(position);

        // A null entry returns before the view type is checked, so that row is left with whatever
        // the recycled holder last showed.
        if (file == null)
            return;

        int viewType = getItemViewType(position);

        if (viewType == TYPE_ITEM) {
            FileViewHolder viewHolder = (FileViewHolder) holder;

            if (file.isDirectory()) {
                viewHolder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_folder));
                viewHolder.titleText.setText(file.getName());
            } else {
                // Folders always get the same icon, but plain files get a separate icon on the
                // dark theme.
                viewHolder.icon.setBackground(AppPrefs.isDarkTheme(context) ? ContextCompat.getDrawable(context, R.drawable.ic_file_dark) : ContextCompat.getDrawable(context, R.drawable.ic_file));
                viewHolder.titleText.setText(file.getName());
            }

            viewHolder.modifiedText.setText(context.getString(R.string.message_modified, dateFormat.format(file.lastModified())));

        } else if (viewType == TYPE_HEADER) {
            HeaderViewHolder headerVH = (HeaderViewHolder) holder;

            headerVH.headerText.setText(context.getString(R.string.title_files));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any files are loaded.
        return files == null ? 0 : files.size();
    }

    public File getItem(int pos) {
        return files.get(pos);
    }

    /**
     * Replaces the list reference and the header index together and redraws everything, since
     * either change can move every row.
     */
    public void setFiles(ArrayList<File> newFiles, int headerPosition) {
        this.files = newFiles;
        this.headerPosition = headerPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isHeaderPosition(int pos) {
        return pos == headerPosition;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        HeaderViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.headerTV);
        }

    }

    private class FileViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView titleText;
        TextView modifiedText;

        FileViewHolder(View view, final PasswordAdapter.PasswordClickListener listener) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.item_icon);
            titleText = (TextView) view.findViewById(R.id.item_title);
            modifiedText = (TextView) view.findViewById(R.id.item_modified);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reports the row's current place in the adapter, which can
                    // be RecyclerView.NO_POSITION while the row is being removed or a layout is
                    // pending.
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
