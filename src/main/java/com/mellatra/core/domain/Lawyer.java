/*
 * Lawyer profile model that is stored in the lawyers table and filled from several JSON shapes.
 * Field annotations mark which values are columns, with their lengths, and carry capitalised key
 * names such as UserID and FullName. BindItem reads a few of those keys by hand. fromPhpJson
 * unwraps a Lawyer object and takes the region from a sibling UserInfo object. fromJson(String)
 * converts a flat document, then patches the user id and organisation from nested objects. Two
 * text helpers turn the numeric work age and level codes into display strings; the remaining
 * members are plain accessors.
 */
package com.mellatra.core.domain;

import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;
import com.mellatra.core.annotation.JsonProperty;
import com.mellatra.core.util.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table name here repeats TABLE_NAME, so a rename must change both.
 */
@DbTable("lawyers")
public class Lawyer{

    /**
     * Besides naming the table, this string is the log tag used by the deprecated
     * fromJson(JSONObject).
     */
    public static String TABLE_NAME="lawyers";

    /**
     * The only field marked as primary key. It starts at 0L rather than null, so a Lawyer built
     * without an id still carries a number.
     */
    @JsonProperty(deprecated ="UserID")
    @DbColumn(IsPrimaryKey = true)
    private Long userid=0L;
    @DbColumn(length = 50)
    @JsonProperty(deprecated = "LastName")
    private String lastName;
    /**
     * realName is tied to the FullName key, while lastName and firstName have their own keys.
     */
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="FullName")
    private String realName;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="FirstName")
    private String firstName;
    @DbColumn
    @JsonProperty(deprecated ="JoinTime")
    private Date joinTime;
    @DbColumn(length = 100)
    @JsonProperty(deprecated ="ColumnIds")
    private String columnIds;
    @DbColumn
    @JsonProperty(deprecated ="Timeouts")
    private Integer timeouts;
    @DbColumn
    @JsonProperty(deprecated = "Status")
    private Integer status;
    /**
     * Stored as kind but tied to the LawyerLevel key; getKindText turns its code into a title.
     */
    @DbColumn
    @JsonProperty(deprecated = "LawyerLevel")
    private Integer kind;
    @DbColumn
    @JsonProperty(deprecated = "LastTimeout")
    private Date lastTimeout;
    @DbColumn(length = 50)
    @JsonProperty(deprecated = "CertificateNo")
    private String certificateNo;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="CertificateUrl")
    private String certificateUrl;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="QualificationsNo")
    private String qualificationsNo;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="QualificationsUrl")
    private String qualificationsUrl;
    /**
     * Holds a band code, not a count of years; see getWorkAgeText for the mapping.
     */
    @DbColumn
    @JsonProperty(deprecated ="WorkAge")
    private Integer workAge;
    @DbColumn(length = 100)
    @JsonProperty(deprecated ="AuditColumnIds")
    private String auditColumnIds;
    @DbColumn
    @JsonProperty(deprecated ="AuditColumnDate")
    private Date auditColumnDate;
    @DbColumn
    @JsonProperty(deprecated ="ImportantCase")
    private String importantCase;
    @DbColumn
    @JsonProperty(deprecated ="Honors")
    private String honors;
    @DbColumn
    @JsonProperty(deprecated ="RecvType")
    private Integer recvType;
    @DbColumn
    @JsonProperty(deprecated ="TaskCount")
    private Integer taskCount;
    @DbColumn
    @JsonProperty(deprecated ="UserSign")
    private String userSign;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="RegionName")
    private String regionName;
    @DbColumn
    @JsonProperty(deprecated ="ActivityTag")
    private Long activityTag=0L;
    @DbColumn
    @JsonProperty(deprecated ="PriceTag")
    private Long priceTag=0L;
    @DbColumn
    @JsonProperty(deprecated ="LockEndTime")
    private Date lockEndTime;
    @DbColumn
    @JsonProperty(deprecated ="Description")
    private String description;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="Organization")
    private String organization;
    @DbColumn
    @JsonProperty(deprecated ="DefIntegralRatio")
    private Integer defIntegralRatio;
    /**
     * This field and the next three have a DbColumn but no JsonProperty key name, as do updated
     * and columnNames.
     */
    @DbColumn(length = 50)
    private String bankAccount;
    @DbColumn(length = 50)
    private String bankName;
    @DbColumn(length = 50)
    private String bankAccountName;
    @DbColumn
    private Integer accountType;
    @DbColumn(length = 50)
    @JsonProperty(deprecated ="AuditRemark")
    private String auditRemark;
    @DbColumn
    @JsonProperty(deprecated ="AuditDate")
    private Date auditDate;
    @DbColumn
    private Date updated;
    /**
     * buserid is the first of three fields with no DbColumn; userBase and prValue below have
     * neither annotation.
     */
    @JsonProperty(deprecated ="BUserID")
    private Long buserid=0L;
    /**
     * totalEarnings starts at 0F, so an instance with no earnings set reports zero rather than
     * null.
     */
    @DbColumn
    @JsonProperty(deprecated ="TotalEarnings")
    private Float totalEarnings=0F;
    @DbColumn(length = 100)
    private String columnNames;
    private UserBase userBase;
    private Long prValue=0L;

    /**
     * Builds a Lawyer from a list-style JSON item by reading only five capitalised keys. Every
     * other field keeps its default; for example, activityTag stays 0L and joinTime stays null.
     */
    public static Lawyer BindItem(JSONObject item)
    {
        Lawyer lawyer=new Lawyer();
        // The setters run in order inside one try, so if one read throws, the fields after it are
        // skipped. A failure on UserID leaves realName set, userid at 0L and the last three fields
        // unset.
        try {
            lawyer.setRealName(JsonUtils.getString(item, "FullName"));
            lawyer.setUserid(JsonUtils.getLong(item, "UserID"));
            lawyer.setRegionName(JsonUtils.getString(item, "RegionName"));
            lawyer.setKind(JsonUtils.getInt(item, "LawyerLevel"));
            lawyer.setOrganization(JsonUtils.getString(item,"Organization"));
        } catch (JSONException e) {
            // The exception is only printed, so callers get the partly filled object rather than
            // an error.
            e.printStackTrace();
        }
        return lawyer;
    }

    /**
     * Expects an envelope holding both a Lawyer object and a UserInfo object. getJSONObject throws
     * JSONException when either key is missing or is not an object, and that exception reaches the
     * caller.
     */
    public static Lawyer fromPhpJson(JSONObject json) throws JSONException {
        JSONObject _law=json.getJSONObject("Lawyer");
        Lawyer item;
        try {
            // Any failure in the model conversion is rethrown as a JSONException carrying the
            // original exception's text, so callers handle a single exception type.
            item=JsonUtils.Convert.toModel(Lawyer.class,_law.toString(),true);
        } catch (Exception e) {
            throw new JSONException(String.valueOf(e));
        }
        // TextUtils.isEmpty is true for both null and an empty string. An organisation set by the
        // conversion therefore wins, and LawFirmName is read only as a fallback.
        if(TextUtils.isEmpty(item.organization))
            item.organization = JsonUtils.getString(_law,"LawFirmName");
        // Region is always overwritten from UserInfo.Province, even when the Lawyer object had its
        // own RegionName.
        item.regionName=JsonUtils.getString(json.getJSONObject("UserInfo"),"Province");
        return item;
    }

    @Deprecated
    public static Lawyer fromJson(JSONObject json) {
        // The values logged under the lawyers tag are, in order: the start time, the milliseconds
        // taken to construct the empty object, the start of conversion, the end time, and the
        // conversion's elapsed milliseconds.
        Long s= System.currentTimeMillis();
        Log.d(TABLE_NAME,String.valueOf(s));
        // This empty instance is the fallback: if conversion throws, a blank Lawyer is returned
        // instead of null.
        Lawyer lawyer=new Lawyer();
        Log.d(TABLE_NAME,String.valueOf(System.currentTimeMillis()-s));
        s= System.currentTimeMillis();
        Log.d(TABLE_NAME,String.valueOf(s));
        try {
            lawyer=JsonUtils.Convert.toModel(Lawyer.class,json.toString(),true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TABLE_NAME,String.valueOf(System.currentTimeMillis()));
        Log.d(TABLE_NAME,String.valueOf(System.currentTimeMillis()-s));
        return lawyer;
    }

    public static Lawyer fromJson(String json)
    {
        // Converts the whole string first, then parses the same text again to read two nested
        // values.
        Lawyer result = JsonUtils.fromJson(json, Lawyer.class);
        try {
            JSONObject _item=new JSONObject(json);
            // userid is replaced by userBase.userid, overriding any value the first conversion
            // set. If this read throws, the catch skips both this step and the organisation
            // fallback, leaving the converted values as they were.
            result.setUserid(JsonUtils.getLong(_item, "userBase", "userid"));
            // Falls back to ownerOrg.orgName only when the converted organisation is null or
            // empty.
            if(TextUtils.isEmpty(result.getOrganization()))
                result.setOrganization(JsonUtils.getString(_item,"ownerOrg","orgName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the workAge band code: null gives "-", 1 gives the under-five-years text, and 2 gives
     * the five-to-ten text. Any other value, including 0 or 3, gives the over-ten-years text.
     */
    public String getWorkAgeText()
    {
        String kindText;
        // The null check must come before the switch, because switching on a null Integer throws
        // NullPointerException when it is unboxed.
        if (this.getWorkAge() == null)
            kindText = "-";
        else
        {
            switch (this.getWorkAge()) {
                case 1:
                    kindText = "5年以下";
                    break;
                case 2:
                    kindText = "5-10年";
                    break;
                default:
                    kindText = "10年以上";
                    break;
            }
        }
        return kindText;
    }

    /**
     * Maps the level code the same way: null gives "-", 1 gives the intern lawyer title, and 2
     * gives the lawyer title. Any other value, such as 0 or 5, gives the partner title.
     */
    public String getKindText()
    {
        String kindText;
        if (this.getKind() == null)
            kindText = "-";
        else
        {
            switch (this.getKind())
            {
                case 1:
                    kindText = "实习律师";
                    break;
                case 2:
                    kindText = "律师";
                    break;
                default:
                    kindText = "合伙人";
                    break;
            }
        }
        return kindText;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Date getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(Date joinTime) {
        this.joinTime = joinTime;
    }

    public String getColumnIds() {
        return columnIds;
    }

    public void setColumnIds(String columnIds) {
        this.columnIds = columnIds;
    }

    public Integer getTimeouts() {
        return timeouts;
    }

    public void setTimeouts(Integer timeouts) {
        this.timeouts = timeouts;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public Date getLastTimeout() {
        return lastTimeout;
    }

    public void setLastTimeout(Date lastTimeout) {
        this.lastTimeout = lastTimeout;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public String getCertificateUrl() {
        return certificateUrl;
    }

    public void setCertificateUrl(String certificateUrl) {
        this.certificateUrl = certificateUrl;
    }

    public String getQualificationsNo() {
        return qualificationsNo;
    }

    public void setQualificationsNo(String qualificationsNo) {
        this.qualificationsNo = qualificationsNo;
    }

    public String getQualificationsUrl() {
        return qualificationsUrl;
    }

    public void setQualificationsUrl(String qualificationsUrl) {
        this.qualificationsUrl = qualificationsUrl;
    }

    public Integer getWorkAge() {
        return workAge;
    }

    public void setWorkAge(Integer workAge) {
        this.workAge = workAge;
    }

    public String getAuditColumnIds() {
        return auditColumnIds;
    }

    public void setAuditColumnIds(String auditColumnIds) {
        this.auditColumnIds = auditColumnIds;
    }

    public Date getAuditColumnDate() {
        return auditColumnDate;
    }

    public void setAuditColumnDate(Date auditColumnDate) {
        this.auditColumnDate = auditColumnDate;
    }

    public String getImportantCase() {
        return importantCase;
    }

    public void setImportantCase(String importantCase) {
        this.importantCase = importantCase;
    }

    public String getHonors() {
        return honors;
    }

    public void setHonors(String honors) {
        this.honors = honors;
    }

    public Integer getRecvType() {
        return recvType;
    }

    public void setRecvType(Integer recvType) {
        this.recvType = recvType;
    }

    public Integer getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(Integer taskCount) {
        this.taskCount = taskCount;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public Long getActivityTag() {
        return activityTag;
    }

    public void setActivityTag(Long activityTag) {
        this.activityTag = activityTag;
    }

    public Long getPriceTag() {
        return priceTag;
    }

    public void setPriceTag(Long priceTag) {
        this.priceTag = priceTag;
    }

    public Date getLockEndTime() {
        return lockEndTime;
    }

    public void setLockEndTime(Date lockEndTime) {
        this.lockEndTime = lockEndTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public Integer getDefIntegralRatio() {
        return defIntegralRatio;
    }

    public void setDefIntegralRatio(Integer defIntegralRatio) {
        this.defIntegralRatio = defIntegralRatio;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankAccountName() {
        return bankAccountName;
    }

    public void setBankAccountName(String bankAccountName) {
        this.bankAccountName = bankAccountName;
    }

    public Integer getAccountType() {
        return accountType;
    }

    public void setAccountType(Integer accountType) {
        this.accountType = accountType;
    }

    public String getAuditRemark() {
        return auditRemark;
    }

    public void setAuditRemark(String auditRemark) {
        this.auditRemark = auditRemark;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Float getTotalEarnings() {
        return totalEarnings;
    }

    public void setTotalEarnings(Float totalEarnings) {
        this.totalEarnings = totalEarnings;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public Long getBuserid() {
        return buserid;
    }

    public void setBuserid(Long buserid) {
        this.buserid = buserid;
    }

    public UserBase getUserBase() {
        return userBase;
    }

    public void setUserBase(UserBase userBase) {
        this.userBase = userBase;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    public Long getPrValue() {
        return prValue;
    }

    public void setPrValue(Long prValue) {
        this.prValue = prValue;
    }
}
