/*
 * Shows a horizontal row of text labels, each a quarter of the screen width, and reports which one
 * was tapped. setModes copies the given strings into the adapter's own list and rebinds the row. A
 * tap on a label sends its adapter position to the listener. release drops the recycler view,
 * adapter, listener and context, after which setModes does nothing.
 */
package net.torlelix.fittingmodenative.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.resource.R;

public class AvatarSettingModeView extends RelativeLayout {

    private final String tag = "AvatarSettingModeView";

    public interface AvatarSettingModeListener {
        void OnClickAvatarSettingButton(int position);
    }

    /**
     * Kept for the layout manager built in initialize.
     */
    private Context context;
    private RecyclerView recyclerView;
    private SettingModeAdapter adapter;
    private AvatarSettingModeListener listener;
    private boolean enabled;

    public AvatarSettingModeView(Context context) {
        super(context);
        Log.i(tag, "AvatarSettingModeView()+");

        this.context = context;
        initialize();
    }


    /**
     * Only the label listens for clicks, and a tap is reported only if the holder still has a
     * valid adapter position.
     */
    private class SettingModeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final String tag = "AvatarSettingModeViewHolder";
        private TextView label;

        public SettingModeViewHolder(View view) {
            super(view);
            if (view != null) {
                label = view.findViewById(R.id.avatar_setting_mode_item_textView);
                label.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (v != null && v.getId() == R.id.avatar_setting_mode_item_textView) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (AvatarSettingModeView.this.listener != null) {
                        AvatarSettingModeView.this.listener.OnClickAvatarSettingButton(position);
                    }
                } else
                    Log.e(tag, "[ERROR] onClick - NO_POSITION");
            }
        }
    }

    private class SettingModeAdapter extends RecyclerView.Adapter<AvatarSettingModeView.SettingModeViewHolder> {
        private final String tag = "AvatarSettingModeRecyclerViewAdapter";

        /**
         * With 0.25 four labels fill the screen width; on a screen 1080 pixels wide each item is
         * 270 pixels wide.
         */
        private final float widthRatio = 0.25f;
        private ArrayList<String> modes = null;

        public SettingModeAdapter() {
            super();
            Log.i(tag, "AvatarSettingModeRecyclerViewAdapter()+");

            modes = new ArrayList<>();
        }

        /**
         * Copies into the adapter's own list, so later changes to the caller's list are not shown;
         * a null argument makes addAll throw a NullPointerException.
         */
        public void setModes(ArrayList<String> modes) {
            if (this.modes != null) {
                this.modes.clear();
                this.modes.addAll(modes);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return (modes != null) ? modes.size() : 0;
        }

        @Override
        public void onBindViewHolder(AvatarSettingModeView.SettingModeViewHolder vHolder, int position) {
            if (vHolder != null) {
                vHolder.label.setText(modes.get(position));
            }
        }

        @Override
        public SettingModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates from the parent's context, which stays valid after release().
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_avatar_setting_mode_view_recycler_item, parent, false);

            // Measured once for each new holder, so a holder keeps the width it was created with
            // when it is recycled.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int)(displayMetrics.widthPixels * widthRatio);

            // The height follows the parent row, and only the width comes from the screen
            // measurement.
            view.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            return new AvatarSettingModeView.SettingModeViewHolder(view);
        }

    }

    private void initialize() {
        Log.i(tag, "Initialize()+");

        View rootView = inflate(getContext(), R.layout.layout_recycler_view_horizontal, this);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        adapter = new AvatarSettingModeView.SettingModeAdapter();
        recyclerView.setAdapter(adapter);
        // With no cache, labels that scroll away are rebound from the recycled pool when they come
        // back.
        recyclerView.setItemViewCacheSize(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Does nothing after release, because the adapter is null, including not storing the enabled
     * flag.
     */
    public void setModes(ArrayList<String> modes, boolean enabled) {
        if (adapter != null) {
            this.enabled = enabled;
            adapter.setModes(modes);
            adapter.notifyDataSetChanged();
        }
    }

    public void release() {
        Log.d(tag, "Finalize()+");
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView = null;
        }

        adapter = null;
        listener = null;
        context = null;
    }

    public void setListener(AvatarSettingModeListener settingListener) {
        listener = settingListener;
    }
}
