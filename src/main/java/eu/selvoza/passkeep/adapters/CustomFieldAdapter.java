/*
 * Binds the rows of a database cursor of custom fields to a RecyclerView, each shown as a label,
 * an editable value and edit, delete and copy buttons. Each bind or getItem call moves the one
 * shared cursor to the wanted row and builds a CustomField from it through a single
 * ColumnIndexCache kept for the adapter's life. The public editMode flag decides at bind time
 * which buttons a row shows, and password fields get a masked value, a visibility toggle and a
 * strength bar updated as the text changes. Clicks go to CustomFieldListener with the holder's
 * current adapter position.
 */
package eu.selvoza.passkeep.adapters;

import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;

import java.util.ArrayList;

public class CustomFieldAdapter extends CursorRecyclerAdapter {

    public interface CustomFieldListener {
        void onItemClick(int position);

        void onDeleteClick(int position);

        void onEditClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Read only inside bind, so a change shows on a row only once that row is bound again.
     */
    public boolean editMode;

    private CustomFieldListener listener;
    /**
     * One cache shared by every CustomField built from this adapter's cursor, whichever row it
     * reads.
     */
    private ColumnIndexCache columnIndexCache = new ColumnIndexCache();

    public CustomFieldAdapter(Cursor cursor, CustomFieldListener listener) {
        super(cursor);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The superclass is used as a raw type, so the holder arrives as a plain ViewHolder; every
        // holder here comes from createFieldViewHolder, which makes the cast hold.
        bindViewHolder((CustomFieldViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFieldViewHolder(parent, viewType);
    }

    public CustomFieldViewHolder createFieldViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View rootView = layoutInflater.inflate(R.layout.row_custom_field_entry, parent, false);

        return new CustomFieldViewHolder(rootView, listener);
    }

    public void bindViewHolder(CustomFieldViewHolder holder, int position) {
        // The cursor position must be set right before reading, because getItem and getAllFields
        // move the same cursor.
        getCursor().moveToPosition(position);
        CustomField customField = new CustomField(columnIndexCache, getCursor());

        holder.bind(customField, editMode);
    }

    /**
     * Returns {@link CustomField} object using current position of Cursor
     *
     * @param position int position in cursor set
     */
    public CustomField getItem(int position) {
        // Moves the adapter's own cursor, so the row it was on before is lost to any later reader
        // that does not move it again.
        getCursor().moveToPosition(position);
        return new CustomField(columnIndexCache, getCursor());
    }

    /**
     * Returns ArrayList of CustomFields associated with the current account position
     * in the cursor. Cursor must have been set to the correct account position in database
     * prior to calling this method
     *
     * @return ArrayList of CustomFields
     */
    public ArrayList<CustomField> getAllFields() {
        Cursor cursor = getCursor();
        ArrayList<CustomField> fields = new ArrayList<>();

        // Walks every row from the first, whatever position the cursor had; an empty cursor gives
        // an empty list, and afterwards the cursor sits past the last row.
        if (cursor.moveToFirst()) {
            do {
                fields.add(new CustomField(columnIndexCache, cursor));
            } while (cursor.moveToNext());
        }
        return fields;
    }

    static class CustomFieldViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextInputLayout valueLayout;
        ImageButton deleteButton;
        ImageButton editButton;
        ImageButton copyButton;
        ProgressBar strengthBar;
        TextWatcher strengthWatcher;

        CustomFieldViewHolder(final View rootView, final CustomFieldListener listener) {
            super(rootView);

            label = (TextView) rootView.findViewById(R.id.tv_label_custom_field_entry_title);
            valueLayout = (TextInputLayout) rootView.findViewById(R.id.til_custom_field_entry_value);
            deleteButton = (ImageButton) rootView.findViewById(R.id.ib_delete_cf);
            editButton = (ImageButton) rootView.findViewById(R.id.ib_edit_cf);
            copyButton = (ImageButton) rootView.findViewById(R.id.ib_copy_cf);
            strengthBar = (ProgressBar) rootView.findViewById(R.id.pb_cf_password_strength);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(getAdapterPosition());
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so the view may still
                    // deliver its ordinary click, and with it onItemClick, when the touch ends.
                    return false;
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(getAdapterPosition());
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClick(getAdapterPosition());
                }
            });

            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the text now in the field, which includes any edits typed since the
                    // row was bound, not only the stored value.
                    AndroidUtils.copyToClipboard(valueLayout.getEditText().getText().toString(), true, rootView.getContext());
                }
            });
        }

        void bind(CustomField field, boolean editMode) {

            // The watcher of an earlier bind is taken off, so a reused holder keeps at most one.
            valueLayout.getEditText().removeTextChangedListener(strengthWatcher);
            if (field.isPassword()) {
                strengthBar.setVisibility(View.VISIBLE);
                // The watcher is added before the setText below, so setting the stored value fires
                // afterTextChanged and the bar shows that value's strength at once; the reference
                // is kept so the next bind can remove it.
                valueLayout.getEditText().addTextChangedListener(strengthWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        ViewHelper.applyStrengthToBar(editable.toString(), strengthBar, strengthBar.getContext());
                    }
                });
            } else {
                // Non-password rows end up with no watcher, since any from an earlier bind was
                // already removed above.
                strengthBar.setVisibility(View.GONE);
            }

            label.setText(field.getKey());
            valueLayout.getEditText().setText(field.getValue());

            // A recycled holder may have shown either kind of field, so both branches set the
            // toggle and the transformation; a null transformation shows the value as plain text.
            if (field.isPassword()) {
                valueLayout.setPasswordVisibilityToggleEnabled(true);
                valueLayout.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                valueLayout.setPasswordVisibilityToggleEnabled(false);
                valueLayout.getEditText().setTransformationMethod(null);
            }

            // Edit mode shows edit and delete and hides copy; view mode shows only copy.
            if (editMode) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
