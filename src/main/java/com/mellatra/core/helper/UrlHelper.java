/*
 * Splits a URL string with one regular expression into protocol, user info, host, port, path,
 * query and anchor. It keeps the query as an editable list of items and rebuilds the URL in
 * toString. Parse fills the public fields and refills the list. AddParams, RemoveParams and
 * ClearParams change only the list, so edits made after parsing appear in toString's output.
 */
package com.mellatra.core.helper;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于对url进行解析，添加删除参数
 */
public class UrlHelper {
    protected static final String TAG = UrlHelper.class.getSimpleName();
    public String Anchor;//#号及后面的字符串
    public String Authority;//同 Netloc,包含端口号
    public String Directory;//当前文件夹
    public String File;//文件名
    public String Host; //主机名
    public String Password;//登录授权的密码
    public String Path; //路径 <Directory>+<File>
    public int Port;//端口
    public String Protocol;//协议 http或https
    public String Query;//参数
    public String Relative;//同Resource，不含协议名
    public String Source;//源数据
    public String UserInfo;//同Login.包含用户名和密码
    public String UserName;//登录授权的用户名
    /**
     * Keeps the query items in their original order and allows duplicates; toString joins them
     * with "&".
     */
    private List<String> m_Query = new ArrayList<String>();  //List形式的参数,用于添加和删除参数
    public Map<String, Object> m_query = new HashMap<String, Object>();
    /**
     * 构造方法
     *
     * @param strUrl url
     */
    public UrlHelper(String strUrl) {
    	Parse(strUrl);
    }
    /**
     * 解析url
     *
     * @param strUrl url
     */
    public void Parse(String strUrl) {
        // A null or empty input leaves every field and the query list unchanged, because the list
        // is cleared only inside this branch.
        if (!TextUtils.isEmpty(strUrl)) {
            Pattern regex = Pattern.compile(
                    "^(?:(?![^:@]+:[^:@\\/]*@)([^:\\/?#.]+):)?(?:\\/\\/)?((?:(([^:@]*):?([^:@]*))?@)?([^:\\/?#]*)(?::(\\d*))?)(((\\/(?:[^?#](?![^?#\\/]*\\.[^?#\\/.]+(?:[?#]|$)))*\\/?)?([^?#\\/]*))(?:\\?([^#]*))?(?:#(.*))?)",
                    Pattern.CASE_INSENSITIVE);
            List<String> paramNames = new ArrayList<String>();
            paramNames.add("Source");
            paramNames.add("Protocol");
            paramNames.add("Authority");
            paramNames.add("UserInfo");
            paramNames.add("UserName");
            paramNames.add("Password");
            paramNames.add("Host");
            paramNames.add("Port");
            paramNames.add("Relative");
            paramNames.add("Path");
            paramNames.add("Directory");
            paramNames.add("File");
            paramNames.add("Query");
            paramNames.add("Anchor");
            Matcher regexMatcher = regex.matcher(strUrl);
            m_Query.clear();
            // The expression's groups are 1 protocol, 3 user info, 6 host, 7 port, 9 path
            // (directory plus file), 12 query and 13 anchor; only these groups are copied into
            // fields.
            if (regexMatcher.find()) {
                Protocol = regexMatcher.group(1);//协议
                Host = regexMatcher.group(6);//主机名
                Path = regexMatcher.group(9);
                Anchor = regexMatcher.group(13);//#号及后面的字符串
                UserInfo = regexMatcher.group(3);//用户名和密码
                // Port is reset to 0 so that a URL without a port does not keep the previous
                // value; toString treats 0 as no port.
                Port = 0;
                // Group 7 holds only digits, so parsing fails only on overflow: "99999999999" is
                // beyond int range, the exception is printed and Port stays 0.
                try {
                    if (!TextUtils.isEmpty(regexMatcher.group(7))) {
                        Port = Integer.parseInt(regexMatcher.group(7));//端口
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //如果有参数,按&拆分后添加进入List
                if (regexMatcher.group(12) != null && !TextUtils.isEmpty(regexMatcher.group(12))) {
                    for (String item : regexMatcher.group(12).split("&")) {
                        m_Query.add(item);
                    }
                }
            }
        }
    }

    /**
     * 添加单个参数 该参数是用户可见参数
     *
     * @param strParam 参数 一般形式为:xx=value
     */
    public void AddParams(String strParam) {
        if (!TextUtils.isEmpty(strParam)) {
            m_Query.add(strParam);
        }
    }

    /**
     * 添加键值参数 (用户可见参数),值会进行url编码
     *
     * @param strParam 参数名
     * @param value    参数值,为空时只添加参数名
     */
    public void AddParams(String strParam, Object value) {
        if (!TextUtils.isEmpty(strParam)) {
            try {

                // A null or empty value adds the bare name; otherwise the value is UTF-8
                // form-encoded, so ("q", "a b") adds "q=a+b". An existing item with the same name
                // is not replaced.
                m_Query.add(value == null || TextUtils.isEmpty(value.toString()) ? strParam : String.format("%1$s=%2$s", strParam,
                        URLEncoder.encode(value.toString(), "utf-8")));
            } catch (UnsupportedEncodingException e) {

            }
        }
    }

    /**
     * 移除参数
     *
     * @param strParam 参数名
     */
    public void RemoveParams(String strParam) {
        if (!TextUtils.isEmpty(strParam)) {
            int nIndex = 0;
            int remove = -1;
            // Only the first item whose name (the text before the first "=") matches, ignoring
            // case and surrounding spaces, is removed. A bare item such as "flag" splits into one
            // part and still matches. The removal happens after the loop so the list is not
            // changed while it is being iterated.
            for (String strItem : m_Query) {
                String[] strVal = strItem.split("=", 2);
                if (strVal.length >= 1 && strVal[0].toLowerCase(Locale.ENGLISH).trim().equals(strParam.toLowerCase(Locale.ENGLISH).trim())) {
                    remove = nIndex;
                    break;
                }
                nIndex++;
            }
            if (remove >= 0)
                m_Query.remove(remove);
        }
    }

    /**
     * 清空参数
     */
    public void ClearParams() {
        m_Query.clear();
    }

    @Override
    public String toString() {
        List<String> buffer = new ArrayList<String>();
        if (!TextUtils.isEmpty(Protocol)) {
            buffer.add(Protocol);
            buffer.add("://");
        }
        if (!TextUtils.isEmpty(UserInfo)) {
            buffer.add(UserInfo);
            buffer.add("@");
        }
        buffer.add(Host);
        // The port is written unless it is 0, or it is 80 with protocol http; so https with 443
        // still gets ":443".
        if (Port != 0 && !(Port == 80 && "http".equalsIgnoreCase(Protocol))) {
            buffer.add(":" + Port);
        }
        buffer.add(Path);
        if (m_Query.size() > 0) {
            buffer.add("?");
            buffer.add(TextUtils.join("&", m_Query.toArray()));
        }
        if (!TextUtils.isEmpty(Anchor)) {
            buffer.add("#");
            buffer.add(Anchor);
        }
        return TextUtils.join("", buffer.toArray());
    }

    /**
     * url编码
     *
     * @param strUrlCode 需要编码的字符串
     * @return 编码后的字符串,编码失败时返回原字符串
     */
    public static String UrlEncode(String strUrlCode) {
        // Null or empty input gives "" rather than null; if encoding throws, the input is returned
        // unchanged.
        if (TextUtils.isEmpty(strUrlCode))
            return "";
        String strResult = strUrlCode;
        try {
            strResult = URLEncoder.encode(strUrlCode, "utf-8");
        } catch (Exception e) {
        }

        return strResult;
    }
}
