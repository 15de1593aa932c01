/*
 * A small ListView row framework: ItemAdapter serves a list of Item objects and hands each getView
 * call to the item at that position, which reuses or inflates its row and then binds its data.
 * Each row view carries its holder as its tag, and the holder records the layout it was built for,
 * so a recycled row is reused only by an item with the same layout. createHolder runs once per
 * inflated view, bindHolder on every call. TitleItem and DetailItem bind a title row and a
 * title-detail-arrow row, leaving the layout id to subclasses.
 */
package com.obmelio.jp.bleapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.onkyodapcontroller.R;

import java.util.List;

public interface ListItems {
    /**
     * Keeps the caller's list itself, not a copy, so edits to that list are seen by the next
     * getCount and getView.
     */
    class ItemAdapter extends BaseAdapter {
        private List<Item> items;
        private LayoutInflater inflater;

        public ItemAdapter(Context ctx, List<Item> list) {
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
        }

        /**
         * False makes ListView ask isEnabled per row, which defers to each item's isSelectable;
         * every item here answers false unless a subclass overrides it, so rows are not
         * list-clickable by default.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        public boolean isEnabled(int position) {
            return items.get(position).isSelectable();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The id is the position, so ids follow positions rather than items.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).inflateView(inflater, convertView, position);
        }
    }

    /**
     * layoutId tells inflateView which layout a holder's view came from.
     */
    abstract class ViewHolder {
        public int layoutId;
    }

    abstract class Item<CLASS extends ViewHolder> {
        private CLASS boundHolder;

        protected abstract int getLayoutId();
        protected abstract CLASS createHolder(View view);
        protected abstract void bindHolder(CLASS viewHolder, View view);

        /**
         * The holder from the latest inflateView call; since rows are recycled, its view may by
         * now show another item.
         */
        protected CLASS getBoundHolder() {
            return boundHolder;
        }

        /**
         * Reuses view when its tag is a holder built for this item's layout, otherwise inflates a
         * new row; for example a recycled title row passed to a detail item has a different
         * layoutId, so a fresh detail row is inflated instead.
         */
        public final View inflateView(LayoutInflater inflater, View view, int position) {
            // The cast is unchecked; a recycled view from another item type is caught by the
            // layoutId check below, not here.
            CLASS holder = (view != null ? (CLASS)view.getTag() : null);

            // NOTE:
            // Layout hierarchy is not changed every time.
            if (holder == null || holder.layoutId != getLayoutId()) {
                // Create View from resource
                view = inflater.inflate(getLayoutId(), null);
                holder = createHolder(view);
                holder.layoutId = getLayoutId();
                view.setTag(holder);
            }

            // bindHolder runs on reused rows too, so a bind must set every view it touches,
            // including hiding what another item showed there.
            boundHolder = holder;
            bindHolder(holder, view);

            return view;
        }

        public boolean isSelectable() {
            return false;
        }

        public void detachListeners() {
        }
    }

    /**
     * Subclasses supply getLayoutId, and that layout needs a title_label view.
     */
    abstract class TitleItem extends Item<TitleHolder> {
        private final String title;

        public TitleItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        protected TitleHolder createHolder(View view) {
            return findViews(view);
        }

        protected TitleHolder findViews(View view) {
            TitleHolder ret = new TitleHolder();
            ret.titleLabel = (TextView)view.findViewById(R.id.title_label);
            return ret;
        }

        @Override
        protected void bindHolder(TitleHolder holder, View view) {
            bind(holder, view);
        }

        /**
         * A null or empty title hides the label with GONE, so "" collapses the label while "Audio"
         * shows it.
         */
        protected void bind(TitleHolder holder, View view) {
            if (title != null && title.length() > 0) {
                holder.titleLabel.setVisibility(View.VISIBLE);
                holder.titleLabel.setText(title);
            } else {
                holder.titleLabel.setVisibility(View.GONE);
            }
        }
    }

    class TitleHolder extends ViewHolder {
        TextView titleLabel;
    }

    interface Action {
        void onAction();
    }

    abstract class DetailItem extends Item<DetailHolder> {
        private final String title;
        private final String detail;
        private final Action action;

        public DetailItem(String title, String detail, Action action) {
            this.title = title;
            this.detail = detail;
            this.action = action;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        protected DetailHolder createHolder(View view) {
            return findViews(view);
        }

        protected DetailHolder findViews(View view) {
            DetailHolder ret = new DetailHolder();
            ret.titleLabel = (TextView)view.findViewById(R.id.title_label);
            ret.dataLabel = (TextView)view.findViewById(R.id.data_label);
            ret.arrowImage = (ImageView)view.findViewById(R.id.dive_image);
            return ret;
        }

        @Override
        protected void bindHolder(DetailHolder holder, View view) {
            bind(holder, view);
        }

        /**
         * A null title shows as empty text; a null detail hides dataLabel, but an empty detail
         * keeps it visible and blank.
         */
        protected void bind(DetailHolder holder, View view) {
            holder.titleLabel.setText(title != null ? title : "");

            if (detail == null) {
                holder.dataLabel.setVisibility(View.GONE);
            } else {
                holder.dataLabel.setVisibility(View.VISIBLE);
            }
            holder.dataLabel.setText(detail != null ? detail : "");
            // A recycled view may hold the click listener of another row, so a row without an
            // action clears it.
            if (action != null) {
                holder.arrowImage.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.onAction();
                    }
                });
            } else {
                // INVISIBLE keeps the arrow's space in the layout, unlike GONE.
                holder.arrowImage.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
            }
        }
    }

    class DetailHolder extends ViewHolder {
        TextView titleLabel;
        TextView dataLabel;
        ImageView arrowImage;
    }
}
