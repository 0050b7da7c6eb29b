/*
 * Renders ELink items as either spacer rows or link rows with a title, optional subtitle and intro
 * text, a background and an icon. getView picks the holder type from item.isSpacing(), reuses a
 * recycled view only when its tag holds the matching holder, and otherwise inflates a fresh one.
 * Icons and backgrounds come from resource ids first. Names in IconUrl or BackgroundUrl are read
 * as files under DataPath, and a missing file is fetched from ResHost by getImage, whose success
 * calls notifyDataSetChanged so rows bind again. Direction, IconSize, LoadPic and ResHost are
 * plain settings read during binding, so they take effect at the next bind.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ELink;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.io.File;
import java.util.List;

@SuppressLint("NewApi")
public class LinkAdapter extends BaseAdapter {
    /**
     * Directory from Helper.getDataPath(context, "image") in which image files are looked up by
     * name.
     */
    private File DataPath;
    private Activity context;
    private List<ELink> items;
    private Resources res;
    LayoutInflater mInflater;
    /**
     * Side of the title for a compound icon: 2 right, 3 bottom, 4 left, and any other value,
     * including the default 0, top.
     */
    private int Direction;
    private boolean m_LoadPic;
    private String ResHost;
    /**
     * Layout used for link rows whose item.Layout is 0 or less; it stays 0 with the two-argument
     * constructor.
     */
    private int layout_2 = 0;
    /**
     * Square icon size in pixels for compound icons; 0 leaves the drawable's bounds untouched.
     */
    private int IconSize = 0;

    public LinkAdapter(List<ELink> items, Activity context) {
        super();
        this.context = context;
        this.items = items;
        Init();
    }

    public LinkAdapter(List<ELink> items, Activity context, int layout, int Height) {
        super();
        this.context = context;
        this.items = items;
        layout_2 = layout;
        Init();
    }

    public void setDirection(int val) {
        this.Direction = val;
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the caller has to refresh the list
     * view.
     */
    public void setData(List<ELink> data) {
        this.items = data;
    }

    /**
     * Needs context already set, so both constructors assign it before calling this.
     */
    private void Init() {
        DataPath = Helper.getDataPath(context, "image");
        res = context.getResources();
        mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ELink getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class SpacingHolder {
        View v_spacing;

        public SpacingHolder(View v, final ELink item) {
            v_spacing = v.findViewById(R.id.v_spacing);
            DataBind(item);
            v.setTag(this);
        }

        public void DataBind(final ELink item) {
            // The default gap is 10dp and a positive item.Height replaces it, e.g. Height 24 gives
            // dip2px(24). Both are converted to pixels for the current density.
            int h = Helper.dip2px(context, 10f);
            if (item.Height > 0) {
                h = Helper.dip2px(context, item.Height);
            }
            // Fresh layout params on each bind, so a recycled spacer row resizes to the new item's
            // height.
            v_spacing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        }
    }

    class ViewHolder {
        public TextView tv_title;
        public ImageView vIcon;
        public TextView tv_intro;
        public TextView tv_subtitle;
        private ColorStateList titleColors;
        private Drawable defaultBackground;

        public ViewHolder(View v, final ELink item) {
            vIcon = (ImageView) v.findViewById(R.id.imageView1);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
            tv_intro = (TextView) v.findViewById(R.id.tv_intro);
            // Taken before the first bind changes them, so a recycled row can restore the layout's
            // original title colors and background for items that set none.
            titleColors = tv_title.getTextColors();
            defaultBackground = v.getBackground();
            DataBind(v, item);
            v.setTag(this);
        }

        public void DataBind(View v, final ELink item) {
            // A positive Background is a resource id; otherwise the saved default is put back so a
            // recycled row drops the previous item's background.
            if (item.Background > 0) {
                v.setBackgroundResource(item.Background);
            } else {
                v.setBackgroundDrawable(defaultBackground);
            }
            // URL images are only tried after setLoadPic(true). When the file is missing under
            // DataPath, a download starts and this row goes without that image until the rebind
            // that follows a successful download.
            if (m_LoadPic) {
                if (!TextUtils.isEmpty(item.BackgroundUrl)) {
                    Drawable bg = DrawingHelper.fileToDrawable(context.getResources(), new File(DataPath, item.BackgroundUrl));
                    if (bg != null) {
                        // setBackground exists from API 16 on; older versions use
                        // setBackgroundDrawable.
                        if (Helper.ApiVersion >= 16) {
                            v.setBackground(bg);
                        } else {
                            v.setBackgroundDrawable(bg);
                        }
                    } else {
                        getImage(item.BackgroundUrl);
                    }
                }
            }

            // A positive Color is a color resource id; otherwise the saved ColorStateList restores
            // the layout's own colors.
            if (item.Color > 0) {
                tv_title.setText(item.Title);
                tv_title.setTextColor(context.getResources().getColor(item.Color));
            } else {
                tv_title.setText(item.Title);
                tv_title.setTextColor(titleColors);
            }
            if (vIcon != null) {
                // Cleared first so a recycled row never shows the previous item's icon while its
                // own is absent or still downloading.
                vIcon.setImageDrawable(null);
                // A resource icon wins over IconUrl; the URL is tried only when Icon is 0 or less
                // and LoadPic is on.
                if (item.Icon > 0) {
                    vIcon.setImageResource(item.Icon);
                } else if (m_LoadPic) {
                    if (!TextUtils.isEmpty(item.IconUrl)) {
                        Drawable bg = DrawingHelper.fileToDrawable(context.getResources(), new File(DataPath, item.IconUrl));
                        if (bg != null) {
                            vIcon.setImageDrawable(bg);
                        } else {
                            getImage(item.IconUrl);
                        }
                    }
                }

            } else if (item.Icon > 0) {
                // Layouts without imageView1 show the icon as a compound drawable on the title
                // instead.
                Drawable drawable = res.getDrawable(item.Icon);
                if (IconSize > 0) {
                    // setCompoundDrawables draws with the drawable's own bounds, so with IconSize
                    // 32 the icon occupies (1,1) to (32,32).
                    drawable.setBounds(1, 1, IconSize, IconSize);
                }
                // setCompoundDrawables takes left, top, right, bottom, so Direction 2 puts the
                // icon on the right, 3 below, 4 on the left and any other value above the title.
                switch (Direction) {
                    case 2:
                        tv_title.setCompoundDrawables(null, null, drawable, null);
                        break;
                    case 3:
                        tv_title.setCompoundDrawables(null, null, null, drawable);
                        break;
                    case 4:
                        tv_title.setCompoundDrawables(drawable, null, null, null);
                        break;
                    default:
                        tv_title.setCompoundDrawables(null, drawable, null, null);
                        break;
                }
            } else {
                // Clears compound drawables that a recycled row may still carry.
                tv_title.setCompoundDrawables(null, null, null, null);
            }
            // The subtitle and intro views are optional in the row layouts and are filled only
            // when present.
            if (tv_intro != null) {
                tv_intro.setText(item.Tips);
            }
            if (tv_subtitle != null) {
                tv_subtitle.setText(item.SubText);
            }
        }
    }

    /**
     * Linear scan that returns the first item with a matching ID, or null when none match.
     */
    public ELink getItemById(int id) {
        for (ELink item : items) {
            if (item.ID == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Index of the first item with that ID, or -1 when none match.
     */
    public int getPositionById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).ID == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ELink item = getItem(position);

        if (view == null) {
            // Spacer items always use link_item_spacing; other items use their own Layout when
            // positive, else layout_2.
            if (item.isSpacing()) {
                view = mInflater.inflate(R.layout.link_item_spacing, null);
                new SpacingHolder(view, item);
            } else {
                view = mInflater.inflate(item.Layout > 0 ? item.Layout : layout_2, null);
                new ViewHolder(view, item);
            }
        } else {
            // A recycled view may belong to the other row kind, so the tag's type decides whether
            // it is rebound or a fresh view is inflated.
            if (item.isSpacing()) {
                if (view.getTag() instanceof SpacingHolder) {
                    ((SpacingHolder) view.getTag()).DataBind(item);
                } else {
                    view = mInflater.inflate(R.layout.link_item_spacing, null);
                    new SpacingHolder(view, item);
                }
            } else {
                if (view.getTag() instanceof ViewHolder) {
                    ((ViewHolder) view.getTag()).DataBind(view, item);
                } else {
                    view = mInflater.inflate(item.Layout > 0 ? item.Layout : layout_2, null);
                    new ViewHolder(view, item);
                }
            }
        }

        return view;
    }

    /**
     * Downloads ResHost + pic in the background and saves it as "image/" + pic through
     * HttpHelper.DownloadFile.
     */
    private void getImage(final String pic) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b = false;
                try {
                    b = HttpHelper.DownloadFile(context, getResHost() + pic, "image/" + pic);
                } catch (Exception e) {
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // onPostExecute runs on the UI thread, where notifyDataSetChanged may be
                    // called.
                    notifyDataSetChanged();
                }
            }
        }.execute();
    }

    public boolean getLoadPic() {
        return m_LoadPic;
    }

    /**
     * Only changes the flag; rows already shown pick it up at their next bind.
     */
    public void setLoadPic(boolean val) {
        m_LoadPic = val;
    }

    public String getResHost() {
        return ResHost;
    }

    public void setResHost(String resHost) {
        this.ResHost = resHost;
    }

    public int getIconSize() {
        return IconSize;
    }

    public void setIconSize(int iconSize) {
        IconSize = iconSize;
    }

}
