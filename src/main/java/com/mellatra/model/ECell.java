package com.mellatra.model;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

/**
 * 小区
 */
@TableInfo("Cell")
public class ECell {
    /**
     * 小区代码
     */
    @FieldInfo
    public int CellID;
    /**
     * 区域代码
     */
    @FieldInfo
    public int RegionID;
    /**
     * 区域名称
     */
    @FieldInfo(Length = 50)
    public String RegionName;
    /**
     * 小区名称
     */
    @FieldInfo(Length = 100)
    public String CellName;
    /**
     * 小区地址
     */
    @FieldInfo(Length = 100)
    public String Address;
}
