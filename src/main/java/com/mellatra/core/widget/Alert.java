/*
 * Builds a custom dialog from one inflated layout. Each constructor inflates that layout and
 * caches its parts in a ViewHolder, and each setter writes both a field and the matching view, so
 * changes show at once. onCreate runs on the first show: it installs the view, then adds the
 * optional edit box and any extra buttons queued with addButton, so those options must be set
 * before showing. The fixed left and right buttons route through onClick to the caller's
 * OnClickListener, while radio groups and other added views go into the shared content frame.
 */
package com.mellatra.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Alert extends AlertDialog implements View.OnClickListener {
    /**
     * Holds the dialog most recently made by newInstance; each call replaces it.
     */
    private static Alert m_instance = null;
    private String inputText;
    private static String tag = Alert.class.getSimpleName();
    private OnClickListener onClickListener;
    private EditText editText;
    private CharSequence title;
    private CharSequence content;
    private CharSequence leftText;
    private CharSequence rightText;
    private String editHint;
    private int inputType;
    private boolean editbox;
    private boolean oneButton;
    private boolean editMultiline;
    private View view;
    private LayoutInflater inflate;
    /**
     * 0 means unset, and Init swaps any value below 1 for the default layout. The four-argument
     * constructor assigns it after field initializers have run, so its value reaches Init.
     */
    private Integer layoutId = 0;
    /**
     * Extra buttons queued by addButton; InitButtons turns them into views only in onCreate.
     */
    private List<ButtonItem> buttons = new ArrayList<ButtonItem>();

    /**
     * Same as newInstance, so each call builds a new dialog.
     */
    public static Alert getInstance(Context context) {
        return newInstance(context);
    }

    /**
     * Creates a fresh Alert on every call and records it in m_instance under a lock on the
     * CacheServiceImpl class. The new dialog's button list is already empty, so clearButtons
     * leaves it empty.
     */
    public static Alert newInstance(Context context) {
        synchronized (CacheServiceImpl.class) {
            m_instance = new Alert(context);
            m_instance.clearButtons();
        }
        return m_instance;
    }

    public Alert(Context context) {
        super(context);
        Init();
    }

    /**
     * layoutId is stored before Init, so the custom layout is the one inflated.
     */
    public Alert(Context context, int theme, int layoutId, String message) {
        super(context, theme);
        this.layoutId = layoutId;
        Init();
        setContent(message);
    }

    public Alert(Context context, int theme, String message) {
        super(context, theme);
        Init();
        setContent(message);
    }

    public Alert(Context context, String message) {
        super(context);
        Init();
        setContent(message);
    }

    public final View getView() {
        return view;
    }

    public void setlayoutId(Integer layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Inflates the layout and fills it with defaults. Every constructor runs it before any setter,
     * because each setter writes through holder, which is null until here. At this point leftText
     * and rightText are still null, so the buttons get the OK and cancel strings. oneButton is
     * false, so both buttons show, and the message stays hidden until setContent supplies text.
     */
    private void Init() {
        if (layoutId < 1) {
            layoutId = R.layout.dialog_alert2;
        }
        inflate = LayoutInflater.from(getContext().getApplicationContext());
        view = inflate.inflate(layoutId, null);
        // Back presses and outside taps don't cancel the dialog.
        setCancelable(false);
        holder = new ViewHolder(view);

        if (TextUtils.isEmpty(getLeftText())) {
            setLeftText(getString(R.string.btn_ok));
        }
        if (TextUtils.isEmpty(getRightText())) {
            setRightText(getString(R.string.btn_cancel));
        }
        holder.left_button.setText(getLeftText());
        holder.right_button.setText(getRightText());
        holder.dialog_button_group.setVisibility(View.VISIBLE);
        if (isOneButton()) {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.GONE);
            holder.right_button.setVisibility(View.GONE);
        } else {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.VISIBLE);
            holder.right_button.setVisibility(View.VISIBLE);
        }
        holder.dialog_title.setText(getTitle());
        holder.dialog_message.setText(getContent());

        if (TextUtils.isEmpty(getContent())) {
            holder.dialog_message.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the text field only from onCreate, so editbox, hint, input type, multiline and
     * inputText take effect only if set before the first show. With editbox off, a field built
     * earlier is removed and the frame hidden. When a field already exists, nothing is reapplied.
     */
    private void InitEditBox() {
        Window window = getWindow();
        if (!isEditbox()) {
            if (editText != null) {
                holder.dialog_content_view.removeView(editText);
                holder.dialog_content_view.setVisibility(View.GONE);
            }
            return;
        }
        if (editText == null) {
            editText = (EditText) LayoutInflater.from(getContext().getApplicationContext()).inflate(
                    R.layout.edit_text_1, null);
            holder.dialog_content_view.addView(editText);
            holder.dialog_content_view.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        // A multiline field grows from 3 up to 10 lines; otherwise it stays on one line.
        if (isEditMultiline()) {
            editText.setMinLines(3);
            editText.setMaxLines(10);
        } else {
            editText.setMaxLines(1);
        }
        // 0, the unset value, keeps the input type from the inflated layout.
        if (getInputType() > 0) {
            editText.setInputType(getInputType());
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds a 10dp gap above and below the field.
        int margin = IntegerUtils.dip2px(getContext(), 10);
        lp.setMargins(0, margin, 0, margin);
        editText.setLayoutParams(lp);
        editText.setHint(getEditHint());
        editText.setText(inputText);
        // allow the soft keyboard to show for the edit box
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getView returns the tree inflated in Init, so anything set before show is already in it.
        // The edit box and buttons come after because they add views to this tree.
        setContentView(getView());
        InitEditBox();
        InitButtons();
    }

    private View getSplit() {
        View line = inflate.inflate(R.layout.button_split1, null);
        return line;
    }

    /**
     * Replaces the contents of btn_box with one button per addButton call, each weighted 1 so they
     * share the row equally, with a 1dp wide, 45dp tall divider between neighbours. For three
     * buttons the row reads button, divider, button, divider, button. A layout without btn_box, or
     * an empty list, leaves the row as inflated.
     */
    private void InitButtons() {
        if (holder.btn_box == null || buttons.size() < 1) {
            return;
        }
        Log.d(tag, "InitButtons");
        holder.btn_box.removeAllViews();
        int h = ViewUtils.dip2px(getContext().getApplicationContext(), 45);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.height = h;
        lp2.width = ViewUtils.dip2px(getContext().getApplicationContext(), 1);

        for (int i = 0; i < buttons.size(); i++) {
            ButtonItem btn = buttons.get(i);
            holder.btn_box.addView(btn.getButton(), lp);
            // No divider after the last button.
            if (i < buttons.size() - 1) {
                holder.btn_box.addView(getSplit(), lp2);
            }
        }
        holder.dialog_button_group.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a radio group built from the map's entries, in the map's iteration order, with a 1px
     * line before each entry. Each button's id and tag are its key, and the button whose key
     * equals SelectIndex starts checked; a null SelectIndex checks none. holder.rg points at the
     * newest group, so getRadioSelectID reads only that one.
     */
    public void setSingleChoiceItems(Integer SelectIndex,
                                     final RadioGroup.OnCheckedChangeListener listener,
                                     Map<Integer, String> map) {
        holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);
        int margin = IntegerUtils.dip2px(getContext(), 10);
        for (Integer key : map.keySet()) {
            View _line = new View(getContext().getApplicationContext());
            _line.setBackgroundResource(R.drawable.shape_line);
            RadioGroup.LayoutParams _lp2 = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            holder.rg.addView(_line, _lp2);
            RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
            rb.setText(map.get(key));
            rb.setTag(key);
            rb.setId(key);
            rb.setChecked(key.equals(SelectIndex));
            RadioGroup.LayoutParams _lp = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _lp.setMargins(margin, 0, margin, 0);
            holder.rg.addView(rb, _lp);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The listener is attached after the initial check is set, so building the group doesn't
        // fire it.
        if (listener != null) {
            holder.rg.setOnCheckedChangeListener(listener);
        }
        addView(holder.rg, lp);
    }

    /**
     * Works like the map version, but ids run 0, 1, 2… in argument order. With data "A", "B", "C"
     * and SelectIndex 1, "B" gets id 1 and starts checked. An index outside 0 to n-1 leaves none
     * checked.
     */
    public void setSingleChoiceItems(int SelectIndex,
                                     final RadioGroup.OnCheckedChangeListener listener,
                                     String... data) {
        holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);
        int index = 0;
        int margin = IntegerUtils.dip2px(getContext(), 10);
        for (String s : data) {
            View _line = new View(getContext().getApplicationContext());
            _line.setBackgroundResource(R.drawable.shape_line);
            RadioGroup.LayoutParams _lp2 = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            holder.rg.addView(_line, _lp2);
            RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
            rb.setText(s);
            rb.setId(index);
            rb.setChecked(index == SelectIndex);
            RadioGroup.LayoutParams _lp = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _lp.setMargins(margin, 0, margin, 0);
            holder.rg.addView(rb, _lp);
            index++;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (listener != null) {
            holder.rg.setOnCheckedChangeListener(listener);
        }
        addView(holder.rg, lp);
    }

    /**
     * Returns 0 when no group was added or the group has no children. Otherwise it returns the
     * checked button's id, which RadioGroup gives as -1 when nothing is checked. The varargs
     * version also uses 0 as the id of its first item.
     */
    public Integer getRadioSelectID() {
        if (holder.rg != null
                && holder.rg.getChildCount() >= 1) {
            return holder.rg.getCheckedRadioButtonId();
        }
        return 0;
    }

    /**
     * Appends to the shared content frame and makes the frame visible.
     */
    public void addView(View view, FrameLayout.LayoutParams params) {
        holder.dialog_content_view.addView(
                view, params);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    public void addView(View view) {
        holder.dialog_content_view.addView(view);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates with no parent, so the root's layout attributes are not turned into params; a null
     * result is skipped.
     */
    public void addView(int resId) {
        View view = inflate.inflate(resId, null);
        if (view != null)
            addView(view);
    }

    public String getString(int resId) {
        return getContext().getApplicationContext().getString(resId);
    }

    /**
     * Only prefills the field when InitEditBox builds it; later calls don't change the text shown.
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * Reads the live field rather than inputText, and returns an empty string when no edit box was
     * built.
     */
    public String getInputText() {
        return editText == null ? "" : editText.getText().toString();
    }

    /**
     * Registering a listener forces two-button mode, so call setOneButton(true) afterwards for a
     * single button.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.setOneButton(false);
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            if (v.getId() == R.id.left_button) {
                onClickListener.onLeftClick(this, v);
            } else if (v.getId() == R.id.right_button) {
                onClickListener.onRightClick(this, v);
            }
        }
    }

    public boolean isOneButton() {
        return oneButton;
    }

    /**
     * Updates the views at once as well as the flag; the left button stays visible either way.
     */
    public void setOneButton(boolean oneButton) {
        this.oneButton = oneButton;
        holder.dialog_split_v.setVisibility(oneButton ? View.GONE : View.VISIBLE);
        holder.right_button.setVisibility(oneButton ? View.GONE : View.VISIBLE);
    }

    public CharSequence getContent() {
        return content;
    }

    /**
     * Empty or null text hides the message view; non-empty text shows it again.
     */
    public void setContent(CharSequence content) {
        this.content = content;
        holder.dialog_message.setText(content);
        if (TextUtils.isEmpty(content)) {
            holder.dialog_message.setVisibility(View.GONE);
        } else {
            holder.dialog_message.setVisibility(View.VISIBLE);
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        holder.dialog_title.setText(title);
    }

    public String getEditHint() {
        return editHint;
    }

    /**
     * Setting a hint also turns the edit box on.
     */
    public void setEditHint(String editHint) {
        this.editHint = editHint;
        setEditbox(true);
    }

    public boolean isEditbox() {
        return editbox;
    }

    public void setEditbox(boolean editbox) {
        this.editbox = editbox;
    }

    public CharSequence getLeftText() {
        return leftText;
    }

    public void setLeftText(CharSequence leftText) {
        this.leftText = leftText;
        holder.left_button.setText(leftText);
    }

    public CharSequence getRightText() {
        return rightText;
    }

    public void setRightText(CharSequence rightText) {
        this.rightText = rightText;
        holder.right_button.setText(rightText);
    }

    public boolean isEditMultiline() {
        return editMultiline;
    }

    public void setEditMultiline(boolean editMultiline) {
        this.editMultiline = editMultiline;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void clearButtons() {
        buttons.clear();
    }

    public void addButton(int id, CharSequence text, View.OnClickListener clickListener) {
        buttons.add(new ButtonItem(id, text, clickListener));
    }

    /**
     * Callback for the fixed buttons. Both methods receive the dialog so the handler can dismiss
     * it or call getInputText.
     */
    public interface OnClickListener {
        public void onLeftClick(Alert dialog, View view);

        public void onRightClick(Alert dialog, View view);
    }

    /**
     * Null until Init runs in the constructor.
     */
    private ViewHolder holder;

    /**
     * Describes one extra button. getButton inflates a new Button on each call, so InitButtons
     * gets fresh views each time it runs.
     */
    class ButtonItem {
        private CharSequence text;
        private int id;
        private View.OnClickListener clickListener;

        public ButtonItem(int id, CharSequence text, View.OnClickListener clickListener) {
            this.id = id;
            this.text = text;
            this.clickListener = clickListener;
        }

        public Button getButton() {
            Button item = (Button) inflate.inflate(R.layout.button_item1, null);
            item.setId(id);
            item.setText(text);
            item.setOnClickListener(clickListener);
            return item;
        }
    }

    /**
     * Looks up the layout's parts once, and any of them is null if the layout lacks that id. Only
     * the two fixed buttons are checked before use here, and both send clicks to Alert.onClick.
     */
    class ViewHolder {
        private LinearLayout btn_box;
        public Button left_button;
        public Button right_button;
        public View dialog_split_v;
        public TextView dialog_title;
        public TextView dialog_message;
        public View dialog_button_group;
        public FrameLayout dialog_content_view;
        public RadioGroup rg;

        public ViewHolder(View v) {
            btn_box = (LinearLayout) v.findViewById(R.id.btn_box);
            left_button = (Button) v.findViewById(R.id.left_button);
            right_button = (Button) v.findViewById(R.id.right_button);
            dialog_split_v = v.findViewById(R.id.dialog_split_v);
            dialog_title = (TextView) v.findViewById(R.id.dialog_title);
            dialog_message = (TextView) v.findViewById(R.id.dialog_message);
            dialog_button_group = v.findViewById(R.id.dialog_button_group);
            dialog_content_view = (FrameLayout) v.findViewById(R.id.dialog_content_view);
            if (left_button != null) {
                left_button.setOnClickListener(Alert.this);
            }
            if (right_button != null) {
                right_button.setOnClickListener(Alert.this);
            }
        }
    }
}
