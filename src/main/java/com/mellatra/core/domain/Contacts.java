/*
 * Model for one row of a contact list. Besides person data such as name, icon, user id and peer
 * id, it carries display flags that let the same type stand for a letter separator row or a footer
 * row. It has no logic beyond accessors. Six of the wrapped fields start with defaults, while id,
 * name, userid, alif, icon and layout start null.
 */
package com.mellatra.core.domain;

//通讯录实体类
public class Contacts {
    private Long id;
    /*
        通讯录名称
     */
    private String name;

    private Long userid;

    /*
            用于排序的首拼音
     */
    private String alif;
    /*
      通讯录头像
     */
    private String icon;

    /**
     * peerid starts at 0L while id and userid start null, so an unset peer reads as 0L, not null.
     */
    private Long peerid=0L;

    /*
        通讯录类别   默认为0
     */
    private Integer kind=0;
    /*
        UI模板
     */
    private String layout;
    /*
        是否显示行线
     */
    private Boolean showLine=true;
    /*
        是否显示为底线
     */
    private Boolean footer=false;

    private Boolean split=false;//是否是字母分隔项

    private Integer userRole=0; // 身份

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getAlif() {
        return alif;
    }

    public void setAlif(String alif) {
        this.alif = alif;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Long getPeerid() {
        return peerid;
    }

    public void setPeerid(Long peerid) {
        this.peerid = peerid;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Unboxes showLine. setShowLine only accepts a primitive, so these accessors cannot make the
     * field null and this getter does not throw; isFooter works the same way.
     */
    public boolean isShowLine() {
        return showLine;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    /**
     * Unlike isShowLine and isFooter, this returns the wrapper, because setSplit accepts a Boolean
     * that may be null; callers that unbox it must allow for that.
     */
    public Boolean isSplit() {
        return split;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public Integer getUserRole() {
        return userRole;
    }

    public void setUserRole(Integer userRole) {
        this.userRole = userRole;
    }
}
