/*
 * Configurable entry that combines display settings, a target activity, a URL template and an
 * argument map. A URL or string argument may contain {name} placeholders. getUrl and getBundle
 * expand these through enArgs, which looks each name up in the separate values map, so values must
 * be set before either getter is read for substitution to take effect. getBundle also converts
 * args into an Android Bundle, keeping Integer and Boolean types.
 */
package com.mellatra.core.domain;

import android.os.Bundle;
import android.text.TextUtils;

import com.mellatra.core.util.JsonUtils;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Link {
    private String title;
    private String url;
    private int background;
    private String backgroundUrl;
    private String icon;
    private String iconUrl;
    private int textColor;
    private String tips;
    private Class<?> activity;
    private int id;
    private int layout;
    private int iconResid;
    private String subText;
    private int subTextColor;
    private boolean needLogin;
    private int newMsg=0;
    private int newMsgIcon;
    private int height;
    private boolean spacing;
    /**
     * key starts as an empty string, useCache as true and newMsg as 0, so a link parsed without
     * them has these values.
     */
    private String key="";
    private boolean useCache=true;
    private String activityName;
    private Map<String,Object> args;
    private String rightCorner;
    private String plugin;

    public static Link fromJson(String json) {
        return JsonUtils.fromJson(json,Link.class);
    }

    /**
     * Returns the stored template with placeholders expanded, never the raw url; a null or empty
     * url yields an empty string.
     */
    public String getUrl() {
        return enArgs(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Class<?> getActivity() {
        return activity;
    }

    /**
     * Records both the class and its name, and returns this for chaining. A null class throws
     * NullPointerException at getName.
     */
    public Link setActivity(Class<?> activity) {
        this.activity = activity;
        setActivityName(activity.getName());

        return this;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public int getSubTextColor() {
        return subTextColor;
    }

    public void setSubTextColor(int subTextColor) {
        this.subTextColor = subTextColor;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public int getNewMsg() {
        return newMsg;
    }

    public void setNewMsg(int newMsg) {
        this.newMsg = newMsg;
    }

    public int getNewMsgIcon() {
        return newMsgIcon;
    }

    public void setNewMsgIcon(int newMsgIcon) {
        this.newMsgIcon = newMsgIcon;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSpacing() {
        return spacing;
    }

    public void setSpacing(boolean spacing) {
        this.spacing = spacing;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIconResid() {
        return iconResid;
    }

    public void setIconResid(int iconResid) {
        this.iconResid = iconResid;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public String getRightCorner() {
        return rightCorner;
    }

    public void setRightCorner(String rightCorner) {
        this.rightCorner = rightCorner;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }


    /**
     * Source of placeholder values for enArgs. It is separate from args, so an entry in args is
     * never used for substitution.
     */
    private Map<String,Object> values;

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A missing map, a missing key and a null value all yield an empty string, so an unknown
     * placeholder is removed rather than left in place.
     */
    private String getString(String name){
        if(values==null)
            return "";

        Object obj= values.get(name);
        return obj == null ? "" : obj.toString();
    }

    // Replaces each {name} placeholder with the matching entry from values
    private String enArgs(String url)
    {
        // Returned only when url is null or empty.
        String res = "";

        if(!TextUtils.isEmpty(url)){
            // The pattern needs at least one character between the braces, so "{}" is left as is.
            // Group 1 is the text inside the braces, e.g. "id" from "{id}".
            Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
            Matcher m = p.matcher(url);
            while(m.find()){
                String fild=m.group(1);
                res = getString(fild);
                // String.replace swaps every copy of the placeholder literally. The matcher still
                // scans the original text, so a repeated placeholder is simply replaced again with
                // no change. Example: "detail?id={id}" with values {id=42} becomes "detail?id=42".
                url = url.replace(m.group(), res);
            }
            return url;
        }
        return res;
    }



    public Bundle getBundle() {
        // Returns null rather than an empty Bundle when no args are set.
        if(getArgs()==null)
        {
            return null;
        }
        else
        {
            Bundle b=new Bundle();
            Set<String> keys= args.keySet();
            for(String key : keys)
            {
                Object obj= args.get(key);
                // Null entries are skipped, so their keys are absent from the Bundle.
                if(obj==null)
                    continue;
                // Only Integer and Boolean keep their types. Anything else, including Long or
                // Double, is stored as its string with placeholders expanded; e.g. "{uid}" with
                // values {uid=5} becomes "5".
                if(obj instanceof Integer)
                {
                    b.putInt(key,Integer.valueOf(obj.toString()));
                }
                else if(obj instanceof Boolean)
                {
                    b.putBoolean(key,Boolean.valueOf(obj.toString()));
                }
                else
                {
                    b.putString(key,enArgs(obj.toString()));
                }
            }
            return b;
        }
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
