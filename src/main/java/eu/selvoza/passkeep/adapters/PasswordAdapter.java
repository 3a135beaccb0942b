/*
 * Shows password entries from a database cursor as RecyclerView rows with a title, optional
 * username, last-edited text and a round icon that flips between a front and a back face with the
 * row's selection. Each bind moves the shared cursor to the row, marks the row activated when
 * selected, picks the card face, then fills the views from a Password built through one
 * ColumnIndexCache. The icon is a brand logo when a logo name occurs in the title and brand icons
 * are allowed, otherwise a tinted circle with the title's first letter. getSectionTitle gives a
 * FastScroller the letter for a position.
 */
package eu.selvoza.passkeep.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.CardFlipAnimator;
import eu.selvoza.passkeep.utils.ColumnIndexCache;
import eu.selvoza.passkeep.utils.DateFormatter;
import eu.selvoza.passkeep.views.FastScroller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class PasswordAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> implements FastScroller.SectionTitleProvider {

    public final static String TAG = PasswordAdapter.class.getSimpleName();
    static List<String> iconNames;
    static List<Integer> iconResIds = new ArrayList<>();

    public interface PasswordClickListener {

        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    private PasswordClickListener listener;
    private Context context;

    public PasswordAdapter(Cursor cursor, PasswordClickListener listener, Context context) {
        super(cursor);
        LinkedHashMap<String, Integer> map = AndroidUtils.getLogoMap();
        // Names and ids come from the keySet and values of the same LinkedHashMap, which iterate
        // in the same order, so the name at index i goes with the id added at index i.
        iconNames = new ArrayList<>(map.keySet());

        for (Integer resId : map.values()) {
            iconResIds.add(resId);
        }
        this.listener = listener;
        // Kept for loading typefaces in bind and for starting the flip animation.
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PasswordViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPasswordViewHolder(parent, viewType);
    }

    public PasswordViewHolder createPasswordViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View rootView = layoutInflater.inflate(R.layout.row_password, parent, false);

        return new PasswordViewHolder(rootView, listener);
    }

    /**
     * One cache shared by every Password built from this adapter's cursor, whether by binding or
     * by getItem.
     */
    private ColumnIndexCache columnIndexState = new ColumnIndexCache();

    public void bindViewHolder(PasswordViewHolder holder, int position) {
        getCursor().moveToPosition(position);
        // Activated state follows the selection, so the row's drawables can show their activated
        // look for selected rows.
        holder.itemView.setActivated(isSelected(position));
        flipCard(holder, position);
        holder.bind(new Password(columnIndexState, getCursor()), context);

    }

    public Password getItem(int position) {
        Password password = null;
        // Null while the adapter has no cursor; otherwise the shared cursor is moved, which is why
        // bindViewHolder sets the position again before each read.
        if (getCursor() != null) {
            getCursor().moveToPosition(position);
            password = new Password(columnIndexState, getCursor());
        }
        return password;
    }

    @Override
    public String getSectionTitle(int pos) {
        Password password = getItem(pos);
        // Uppercased first character of the title, e.g. a title starting with b gives "B"; null
        // when there is no cursor or the title is null or empty.
        return password != null && password.getTitle() != null && !TextUtils.isEmpty(password.getTitle()) ? String.valueOf(password.getTitle().charAt(0)).toUpperCase() : null;
    }

    private void flipCard(PasswordViewHolder holder, int pos) {
        // Both branches clear rotation and restore alpha because a recycled holder may still carry
        // the end state of an earlier flip animation.
        if (isSelected(pos)) {
            holder.frontFace.setVisibility(View.GONE);
            resetRotation(holder.backFace);
            holder.backFace.setVisibility(View.VISIBLE);
            holder.backFace.setAlpha(1);

            // The flip plays only for the position recorded as current index, and resetting it to
            // -1 makes it play once rather than on every later bind of that row.
            if (getCurrentIndex() == pos) {
                CardFlipAnimator.flipCards(context, holder.backFace, holder.frontFace, true);
                setCurrentIndex(-1);
            }
        } else {
            holder.backFace.setVisibility(View.GONE);
            resetRotation(holder.frontFace);
            holder.frontFace.setVisibility(View.VISIBLE);
            holder.frontFace.setAlpha(1);
            // Turning back to the front face also animates when a reverse animation is under way
            // and this position is marked as animated.
            if ((isReverseAnim() && isAnimated(pos)) || getCurrentIndex() == pos) {
                CardFlipAnimator.flipCards(context, holder.backFace, holder.frontFace, false);
                setCurrentIndex(-1);
            }
        }
    }

    private void resetRotation(View face) {
        if (face.getRotationY() != 0) {
            face.setRotationY(0);
        }
    }

    static class PasswordViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView usernameView;
        TextView lastEditedView;
        TextView iconTextView;
        FrameLayout backFace, frontFace;

        PasswordViewHolder(View rootView, final PasswordClickListener listener) {
            super(rootView);

            iconView = (ImageView) rootView.findViewById(R.id.icon_profile);
            titleView = (TextView) rootView.findViewById(R.id.tv_password_title);
            iconTextView = (TextView) rootView.findViewById(R.id.icon_text);
            lastEditedView = (TextView) rootView.findViewById(R.id.tv_password_last_edited);
            usernameView = (TextView) rootView.findViewById(R.id.tv_password_username);
            backFace = (FrameLayout) rootView.findViewById(R.id.icon_back);
            frontFace = (FrameLayout) rootView.findViewById(R.id.icon_front);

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
                    return false;
                }
            });
        }

        void bind(final Password password, Context context) {

            Typeface typefaceLight = Typeface.createFromAsset(context.getResources().getAssets(), "san-serif-light.ttf");
            Typeface typefaceMedium = Typeface.createFromAsset(context.getResources().getAssets(), "san-serif.ttf");

            titleView.setText(password.getTitle());
            titleView.setTypeface(typefaceMedium, Typeface.BOLD);

            // show username if exists
            if (!AppPrefs.isHideUsernames(context) && !TextUtils.isEmpty(password.getUserName())) {
                // The username shows only when the hide-usernames setting is off and the username
                // is not empty.
                usernameView.setVisibility(View.VISIBLE);
                usernameView.setText(password.getUserName());
            } else
                usernameView.setVisibility(View.GONE);

            // password last edited formatting
            try {
                // The stored value is first shown as relative text; if DateFormatter cannot parse
                // it, the fallback below tries another layout.
                String lastEditedRelativeTimeString = DateFormatter.formatRelativeDate(password.getLastEdited().trim());
                lastEditedView.setText(lastEditedRelativeTimeString);
            } catch (ParseException e) {
                String lastEdited = password.getLastEdited().trim();

                // Fallback parses the value with the default locale as month name, day, year and
                // hours:minutes, then shows it as year-month-day with seconds, formatted in
                // English.
                SimpleDateFormat passwordCreatedAtDateFormatter = new SimpleDateFormat("MMMM d y HH:mm", Locale.getDefault());
                SimpleDateFormat dateFormatterFullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                try {
                    String formattedFullDate = dateFormatterFullDate.format(passwordCreatedAtDateFormatter.parse(lastEdited));
                    lastEditedView.setText(formattedFullDate);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    lastEditedView.setText(AndroidUtils.xorStringsOrEmpty(password.getLastEdited(), AppSettings.getInstance().getMasterPassword()));
                }
            }

            usernameView.setTypeface(typefaceLight, Typeface.BOLD);
            lastEditedView.setTypeface(typefaceMedium);

            // ArrayList.indexOf calls equals on this probe object with each icon name, so the
            // result is the first name found anywhere in the title, ignoring case; for names mail
            // and bank and the title Work Bank, the lowercased title contains bank and the index
            // is 1, and it is -1 when none occurs.
            int itemIndex = iconNames.indexOf(new Object() {
                @Override
                public boolean equals(Object obj) {
                    return password.getTitle().toLowerCase().contains(obj.toString().toLowerCase());
                }
            });
            // Letter avatar when brand icons are turned off or no name matched: the circle
            // drawable is tinted with the entry's colour and the title's first letter is shown
            // over it.
            if (AppPrefs.isDontShowBrandIcons(iconView.getContext()) || itemIndex == -1) {
                if (!TextUtils.isEmpty(password.getTitle()))
                    iconTextView.setText(String.valueOf(password.getTitle().charAt(0)).toUpperCase());
                iconView.setImageDrawable(ContextCompat.getDrawable(iconTextView.getContext(), R.drawable.bg_circle));
                iconView.setColorFilter(password.getColor());
                iconTextView.setTypeface(typefaceLight, Typeface.BOLD);
                iconTextView.setVisibility(View.VISIBLE);
            } else {
                iconView.setImageDrawable(ContextCompat.getDrawable(frontFace.getContext(), iconResIds.get(itemIndex)));
                // Clears the tint a letter avatar may have left on a recycled holder, so the logo
                // shows in its own colours.
                iconView.setColorFilter(null);
                iconTextView.setVisibility(View.GONE);
            }

        }
    }
}
