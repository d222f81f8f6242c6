package net.torlelix.fittingmodenative.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.resources.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists modes with one selected. Tapping another item selects it and notifies the listener;
 * tapping the selected item closes the dialog.
 */
public class ModeListDialog extends ImmersiveDialog {

    private final String TAG = "ModeListDialog";

    /**
     * 디밍처리 정도
     */
    private final float dimAmount = 0.7f;

    /**
     * 타이틀이 위치할 레이아웃
     */
    private RelativeLayout titleContainer;

    /**
     * 팝업 창 타이틀이 표시될 텍스트뷰
     */
    private TextView titleText;

    /**
     * Mode 목록이 표시될 리스트
     */
    private ListView modeList;

    /**
     * 리스트 목록을 표시해줄 어댑터
     */
    private ModeAdapter adapter;

    /**
     * 항목클릭이벤트를 처리할 리스너
     */
    private ItemSelectListener itemSelectListener;

    /**
     * 목록에 표시 될 항목들
     */
    private ArrayList<String> modes;

    /**
     * 현재 선택 된 모드
     */
    private int selectedIndex;

    /**
     * 아이템이 클릭되었을 때 호출 되는 리스너
     */
    public interface ItemSelectListener {

        /**
         * 아이템이 클릭되었을 때의 이벤트
         *
         * @param position 아이템 인덱스
         * @param text 아이템 텍스트
         */
        public void onItemSelected(int position, String text);
    }

    public ModeListDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mode_list);

        // Must follow setContentView because it looks up views from that layout.
        initView();

        Window window = getWindow();

        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = dimAmount;
        window.setAttributes(layoutParams);
    }

    /**
     * 레이아웃을 설정한다.
     */
    private void initView() {
        Log.i(TAG, "InitializeDialog()+");
        // modes must exist before setAdapter, because the list asks the adapter for its count at
        // that point.
        adapter = new ModeAdapter();
        modes = new ArrayList<String>();

        titleContainer = (RelativeLayout) findViewById(R.id.layout_title_container);
        titleText = (TextView) findViewById(R.id.dialog_title_text);
        modeList = (ListView) findViewById(R.id.mode_list_contents);
        modeList.setAdapter(adapter);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * 항목 클릭 이벤트 처리
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedIndex is 0 until setModes runs, so tapping the first item before then
                // closes the dialog.
                if (selectedIndex != position) {
                    selectedIndex = position;
                    // Only visible rows are restyled. Child i is adapter position
                    // getFirstVisiblePosition() + i, e.g. first visible 3 and child 2 give
                    // position 5. Off-screen rows take their state from getView.
                    int size = parent.getChildCount();
                    for (int i = 0; i < size; i++) {
                        ModeItemView itemView = (ModeItemView) parent.getChildAt(i);
                        if (parent.getFirstVisiblePosition() + i == position) {
                            itemView.setItemSelected(true);
                        } else {
                            itemView.setItemSelected(false);
                        }
                    }

                    // Receives the new index and its label. The dialog stays open.
                    if (itemSelectListener != null)
                        itemSelectListener.onItemSelected(position, modes.get(position));
                } else {
                    // Tapping the current selection again closes the dialog without calling the
                    // listener.
                    ModeItemView itemView = (ModeItemView) view;
                    itemView.setItemSelected(true);
                    ModeListDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * 아이템이 선택된 이벤트를 처리할 리스너를 등록한다.
     *
     * @param listener 아이템 선택 리스너
     */
    public void setItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    /**
     * 메뉴목록을 설정한다.
     *
     * @param items 메뉴 목록
     * @param selectedIndex 선택된 메뉴 인덱스
     */
    public void setModes(String[] items, int selectedIndex) {
        // selectedIndex is not range-checked; a value outside the list leaves no row selected. The
        // items are copied, so later edits to the array are not shown.
        this.selectedIndex = selectedIndex;
        modes.clear();
        modes.addAll(Arrays.asList(items));
        adapter.notifyDataSetChanged();
    }

    /**
     * 팝업 타이틀의 텍스트를 설정한다.
     *
     * @param title 타이틀 텍스트
     */
    public void setTitleText(String title) {
        Log.i(TAG, "SetTitleText()+, title : " + title);
        if (title != null) {
            // The title is never hidden again here. null leaves both the title and its visibility
            // unchanged.
            if (titleContainer.getVisibility() != View.VISIBLE) {
                titleContainer.setVisibility(View.VISIBLE);
            }
            titleText.setText(title);
        }
    }

    /** 메뉴 모드 목록을 표시해주는 어댑터 */
    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return modes.size();
        }

        @Override
        public Object getItem(int position) {
            return modes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes if the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentsView = convertView;

            if (contentsView == null) {
                // Recycled views keep their old label and selection, so both are always set below.
                contentsView = new ModeItemView(getContext());
            }

            boolean isSelected;
            ModeItemView selectItem = (ModeItemView) contentsView;

            isSelected = (selectedIndex == position) ? true : false;
            selectItem.setLabel(modes.get(position));
            selectItem.setItemSelected(isSelected);

            return contentsView;
        }
    }

    /** 아이템 목록에 표시할 아이템 뷰 */
    private class ModeItemView extends RelativeLayout {

        /**
         * Both text colors come from the same resource, so only the bold flag and the background
         * tell selected and unselected rows apart.
         */
        private final int selectedTextColor;
        private final int normalTextColor;

        /**
         * 기본 아이템 색상
         */
        private final int normalBackground;

        /**
         * 눌렸을 때 아이템 색상
         */
        private final int pressedBackground;

        /** 현재 버튼의 선택된 상태 */
        private boolean selected;

        /** 버튼 레이블이 표시될 텍스트뷰 */
        private TextView label;

        public ModeItemView(Context context) {
            super(context);

            Resources res = context.getResources();
            selectedTextColor = res.getColor(R.color.dialog_text_color);
            normalTextColor = res.getColor(R.color.dialog_text_color);
            normalBackground = res.getColor(R.color.dialog_btn_background_normal);
            pressedBackground = res.getColor(R.color.dialog_btn_background_pressed);

            inflate(getContext(), R.layout.layout_dialog_mode_list_item, this);
            label = (TextView) findViewById(R.id.tv_item_title);
        }

        @Override
        public void setPressed(boolean pressed) {
            // The text style follows the press only on unselected items. The background follows
            // the press, and a selected item keeps its selected background when released.
            if (!selected) {
                updateStyle(pressed);
            }

            if (pressed) {
                setBackgroundColor(pressedBackground);
            } else {
                setBackgroundColor(selected ? pressedBackground : normalBackground);
            }
        }

        /**
         * 아이템 레이블을 설정한다.
         *
         * @param text 아이템이 표시할 텍스트
         */
        public void setLabel(String text) {
            label.setText(text);
        }

        /**
         * 아이템을 선택된 상태로 만든다.
         *
         * @param selected 선택 여부
         */
        public void setItemSelected(boolean selected) {
            this.selected = selected;
            updateStyle(this.selected);
        }

        /**
         * 아이템의 스타일을 업데이트 한다.<br>
         *
         * @param selected 아이템의 선택 여부
         */
        public void updateStyle(boolean selected) {
            if (selected) {
                label.setTextColor(selectedTextColor);
                // Sets or clears only the fake-bold bit and keeps the other paint flags.
                label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                setBackgroundColor(pressedBackground);
            } else {
                label.setTextColor(normalTextColor);
                label.setPaintFlags(label.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
                setBackgroundColor(normalBackground);
            }
        }
    }
}
