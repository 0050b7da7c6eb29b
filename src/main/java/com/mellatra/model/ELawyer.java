/*
 * Holds one lawyer's profile and fills it from one of four sources: a preferences entry, a row of
 * the local Lawyer table, a flat JSON object with PascalCase keys, or a raw JSON string in the
 * server's nested camelCase shape. @FieldInfo marks fields stored as table columns, with UserID as
 * primary key, and @JsonProperty records each field's dotted path in the nested server form. No
 * constructor calls another, so a new field has to be added to each source it should come from.
 * The two JSON constructors catch and log parse errors, while the Cursor constructor lets them
 * propagate.
 */
package com.mellatra.model;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps this model to the Lawyer table.
 */
@TableInfo("Lawyer")
public class ELawyer {
    @FieldInfo
    @JsonProperty("userBase.buserid")
    public int BUserID;
    /**
     * The only field flagged as primary key, so UserID identifies a row; the preferences
     * constructor sets nothing else.
     */
    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    @JsonProperty("userBase.userid")
    public int UserID;// 律师用户id

    @FieldInfo(Length = 50)
    @JsonProperty("userBase.username")
    public String UserName;// 用户名
    @FieldInfo
    @JsonProperty("workAge")
    public int WorkAge; // ----工作年限
    @FieldInfo
    @JsonProperty("regionid")
    public int RegionID;// 地区id
    @FieldInfo(Length = 50)
    @JsonProperty("regionName")
    public String RegionName;// 地区名称

    /**
     * Both law firm fields come from the nested ownerOrg object, and the ID is that object's own
     * userBase.userid, so LawFirmID is the firm's user ID.
     */
    @FieldInfo(Length = 100)
    @JsonProperty("ownerOrg.orgName")
    public String LawFirmName;// 律所名称
    @FieldInfo
    @JsonProperty("ownerOrg.userBase.userid")
    public int LawFirmID;// 律所id

    @FieldInfo(Length = 50)
    @JsonProperty("realName")
    public String FullName;// 姓名
    @FieldInfo(Length = 50)
    @JsonProperty("firstName")
    public String FirstName;// 名字
    @FieldInfo(Length = 50)
    @JsonProperty("lastName")
    public String LastName;// 姓
    @FieldInfo
    @JsonProperty("status")
    public int Status;

    //----律师认证信息-----
    @FieldInfo(Length = 50)
    @JsonProperty("certificatePicUrl")
    public String CertificatePicUrl;//        律师证照片
    @FieldInfo(Length = 50)
    @JsonProperty("certificateNo")
    public String CertificateNo;//                律师证号
    @FieldInfo(Length = 50)
    @JsonProperty("qualificationsPicUrl")
    public String QualificationsPicUrl;//        执业资格证照片
    @FieldInfo(Length = 50)
    @JsonProperty("qualificationsNo")
    public String QualificationsNo;//                执业资格证号
    @FieldInfo(Length = 50)
    @JsonProperty("shopPicUrl")
    public String ShopPicUrl;//                门店照片
    @FieldInfo(Length = 50)
    @JsonProperty("spacePicUrl")
    public String SpacePicUrl;//                工作照片
    public String UploadFile1;//                上传证件1
    public String UploadFile2;//                上传证件2
    @FieldInfo
    @JsonProperty("lockEndTime")
    public Date LockEndTime;//                账号锁定结束时间
    @FieldInfo
    @JsonProperty("auditColumnDate")
    public Date AuditColumnDate;//              专业栏目审核时间
    @FieldInfo(Length = 50)
    @JsonProperty("auditColumnIds")
    public String AuditColumnIds;//                专业栏目审核结果
    /**
     * The server names this value kind, and the String constructor reads it under that key.
     */
    @FieldInfo
    @JsonProperty("kind")
    public int LawyerLevel;//              律师级别
    @FieldInfo
    @JsonProperty("taskCount")
    public int TaskCount;
    @FieldInfo
    public int TaskCount1;
    @FieldInfo
    public int TaskCount2;
    @FieldInfo
    public int TaskCount3;
    @FieldInfo
    public int TaskCount4;
    @FieldInfo
    public int TaskCount5;
    @FieldInfo(Length = 500)
    @JsonProperty("columnIds")
    public String ColumnIds;        //所属专业栏目(领域/方向)
    @FieldInfo
    @JsonProperty("recvType")
    public int RecvType;    //        接单类型
    @FieldInfo
    @JsonProperty("priceTag")
    public int PriceTag;
    @FieldInfo
    public int PRValue;//PR 积分
    //----律师认证信息-----
    @FieldInfo
    @JsonProperty("defIntegralRatio")
    public int DefIntegralRatio;

    //---增加律师相关信息
    @FieldInfo(Length = 1000)
    @JsonProperty("honors")
    public String Honors;     //律师业绩或荣誉

    @FieldInfo
    @JsonProperty("activityTag")
    public int ActivityTag;
    @FieldInfo
    @JsonProperty("importantCase")
    public String ImportantCase;

    @FieldInfo
    @JsonProperty("auditDate")
    public Date AuditDate;
    @FieldInfo(Length = 255)
    @JsonProperty("auditRemark")
    public String AuditRemark;

    //用户签名
    @FieldInfo(Length = 200)
    @JsonProperty("userSign")
    public String UserSign;

    @FieldInfo
    @JsonProperty("description")
    public String Description;
    @FieldInfo(Length = 50)
    @JsonProperty("organization")
    public String Organization;

    // 最后修改时间
    @FieldInfo
    public Date LastUpdated;
    /**
     * IDCard and the two ID card picture URLs have columns but no JSON path, and only the Cursor
     * constructor fills them.
     */
    @FieldInfo(Length = 50)
    public String IDCard;

    @FieldInfo(Length = 50)
    public String IDCardPicUrl;

    @FieldInfo(Length = 50)
    public String IDCardBackPicUrl;


    /**
     * All fields start at Java defaults: 0 for ints and null for strings and dates.
     */
    public ELawyer() {

    }

    public ELawyer(SharedPreferences sp) {

        // Reads only the ID stored under the UserID preference key, or 0 when none is stored;
        // every other field stays at its default.
        this.UserID = sp.getInt("UserID", 0);
    }

    /**
     * Reads the row the cursor currently points at. Unlike the other parsing constructors, this
     * one has no try/catch, so a column missing from the query gives index -1 and the read throws
     * to the caller. BUserID is not read here and stays 0.
     */
    public ELawyer(Cursor cursor) {
        DefIntegralRatio = cursor.getInt(cursor.getColumnIndex("DefIntegralRatio"));
        ActivityTag = cursor.getInt(cursor.getColumnIndex("ActivityTag"));
        ColumnIds = cursor.getString(cursor.getColumnIndex("ColumnIds"));
        FirstName = cursor.getString(cursor.getColumnIndex("FirstName"));
        FullName = cursor.getString(cursor.getColumnIndex("FullName"));
        LastName = cursor.getString(cursor.getColumnIndex("LastName"));
        LawFirmID = cursor.getInt(cursor.getColumnIndex("LawFirmID"));
        LawFirmName = cursor.getString(cursor.getColumnIndex("LawFirmName"));
        LawyerLevel = cursor.getInt(cursor.getColumnIndex("LawyerLevel"));
        QualificationsNo = cursor.getString(cursor.getColumnIndex("QualificationsNo"));
        QualificationsPicUrl = cursor.getString(cursor.getColumnIndex("QualificationsPicUrl"));
        Status = cursor.getInt(cursor.getColumnIndex("Status"));
        TaskCount = cursor.getInt(cursor.getColumnIndex("TaskCount"));
        TaskCount1 = cursor.getInt(cursor.getColumnIndex("TaskCount1"));
        TaskCount2 = cursor.getInt(cursor.getColumnIndex("TaskCount2"));
        TaskCount3 = cursor.getInt(cursor.getColumnIndex("TaskCount3"));
        TaskCount4 = cursor.getInt(cursor.getColumnIndex("TaskCount4"));
        TaskCount5 = cursor.getInt(cursor.getColumnIndex("TaskCount5"));
        UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
        UserName = cursor.getString(cursor.getColumnIndex("UserName"));
        WorkAge = cursor.getInt(cursor.getColumnIndex("WorkAge"));
        RegionID = cursor.getInt(cursor.getColumnIndex("RegionID"));
        RegionName = cursor.getString(cursor.getColumnIndex("RegionName"));
        // LastUpdated and AuditDate are rebuilt with the Date constructor, so a stored 0 becomes
        // the epoch instant; LockEndTime and AuditColumnDate go through TimeHelper.getDate
        // instead.
        LastUpdated = new Date(cursor.getLong(cursor.getColumnIndex("LastUpdated")));
        LockEndTime = TimeHelper.getDate(cursor.getLong(cursor.getColumnIndex("LockEndTime")));
        AuditColumnDate = TimeHelper.getDate(cursor.getLong(cursor.getColumnIndex("AuditColumnDate")));
        AuditColumnIds = cursor.getString(cursor.getColumnIndex("AuditColumnIds"));
        CertificateNo = cursor.getString(cursor.getColumnIndex("CertificateNo"));
        CertificatePicUrl = cursor.getString(cursor.getColumnIndex("CertificatePicUrl"));
        ImportantCase = cursor.getString(cursor.getColumnIndex("ImportantCase"));
        Honors = cursor.getString(cursor.getColumnIndex("Honors"));
        RecvType = cursor.getInt(cursor.getColumnIndex("RecvType"));
        UserSign = cursor.getString(cursor.getColumnIndex("UserSign"));
        Organization = cursor.getString(cursor.getColumnIndex("Organization"));
        AuditRemark = cursor.getString(cursor.getColumnIndex("AuditRemark"));
        AuditDate = new Date(cursor.getLong(cursor.getColumnIndex("AuditDate")));
        Description = cursor.getString(cursor.getColumnIndex("Description"));
        ShopPicUrl = cursor.getString(cursor.getColumnIndex("ShopPicUrl"));
        SpacePicUrl = cursor.getString(cursor.getColumnIndex("SpacePicUrl"));
        PriceTag = cursor.getInt(cursor.getColumnIndex("PriceTag"));
        PRValue = cursor.getInt(cursor.getColumnIndex("PRValue"));
        IDCard = cursor.getString(cursor.getColumnIndex("IDCard"));
        IDCardBackPicUrl = cursor.getString(cursor.getColumnIndex("IDCardBackPicUrl"));
        IDCardPicUrl = cursor.getString(cursor.getColumnIndex("IDCardPicUrl"));
    }

    /**
     * Reads the flat PascalCase form. isNull is true for a missing key or a JSON null, which gives
     * 0, an empty string or a null date. FirstName, LastUpdated and the ID card fields are not
     * read and stay at their defaults, and a null object leaves every field at its default.
     */
    public ELawyer(JSONObject jo) {
        if (jo != null) {
            try {
                ActivityTag = jo.isNull("ActivityTag") ? 0 : jo.getInt("ActivityTag");
                DefIntegralRatio = jo.isNull("DefIntegralRatio") ? 0 : jo.getInt("DefIntegralRatio");
                RecvType = jo.isNull("RecvType") ? 0 : jo.getInt("RecvType");
                UserID = jo.isNull("UserID") ? 0 : jo.getInt("UserID");
                BUserID = jo.isNull("BUserID") ? 0 : jo.getInt("BUserID");
                WorkAge = jo.isNull("WorkAge") ? 0 : jo.getInt("WorkAge");
                RegionID = jo.isNull("RegionID") ? 0 : jo.getInt("RegionID");
                RegionName = jo.isNull("RegionName") ? "" : jo.getString("RegionName");
                LawyerLevel = jo.isNull("LawyerLevel") ? 0 : jo.getInt("LawyerLevel");
                ColumnIds = jo.isNull("ColumnIds") ? "" : jo.getString("ColumnIds");
                LawFirmID = jo.isNull("LawFirmID") ? 0 : jo.getInt("LawFirmID");
                TaskCount = jo.isNull("TaskCount") ? 0 : jo.getInt("TaskCount");
                TaskCount1 = jo.isNull("TaskCount1") ? 0 : jo.getInt("TaskCount1");
                TaskCount2 = jo.isNull("TaskCount2") ? 0 : jo.getInt("TaskCount2");
                TaskCount3 = jo.isNull("TaskCount3") ? 0 : jo.getInt("TaskCount3");
                TaskCount4 = jo.isNull("TaskCount4") ? 0 : jo.getInt("TaskCount4");
                TaskCount5 = jo.isNull("TaskCount5") ? 0 : jo.getInt("TaskCount5");

                Status = jo.isNull("Status") ? 0 : jo.getInt("Status");

                FullName = jo.isNull("FullName") ? "" : jo.getString("FullName");

                LastName = jo.isNull("LastName") ? "" : jo.getString("LastName");

                LawFirmName = jo.isNull("LawFirmName") ? "" : jo.getString("LawFirmName");

                CertificateNo = jo.isNull("CertificateNo") ? "" : jo.getString("CertificateNo");

                CertificatePicUrl = jo.isNull("CertificatePicUrl") ? "" : jo.getString("CertificatePicUrl");

                QualificationsNo = jo.isNull("QualificationsNo") ? "" : jo.getString("QualificationsNo");

                QualificationsPicUrl = jo.isNull("QualificationsPicUrl") ? "" : jo.getString("QualificationsPicUrl");

                // Dates in this form go through TimeHelper.JsonToDate, a different helper from the
                // strToDate used by the law firm model.
                LockEndTime = jo.isNull("LockEndTime") ? null : TimeHelper.JsonToDate(jo.getString("LockEndTime"));

                AuditColumnDate = jo.isNull("AuditColumnDate") ? null : TimeHelper.JsonToDate(jo.getString("AuditColumnDate"));

                AuditColumnIds = jo.isNull("AuditColumnIds") ? "" : jo.getString("AuditColumnIds");

                ImportantCase = jo.isNull("ImportantCase") ? "" : jo.getString("ImportantCase");

                Honors = jo.isNull("Honors") ? "" : jo.getString("Honors");

                UserSign = jo.isNull("UserSign") ? "" : jo.getString("UserSign");

                Organization = jo.isNull("Organization") ? "" : jo.getString("Organization");

                AuditRemark = jo.isNull("AuditRemark") ? "" : jo.getString("AuditRemark");

                AuditDate = jo.isNull("AuditDate") ? null : TimeHelper.JsonToDate(jo.getString("AuditDate"));

                Description = jo.isNull("Description") ? "" : jo.getString("Description");

                ShopPicUrl = jo.isNull("ShopPicUrl") ? "" : jo.getString("ShopPicUrl");

                SpacePicUrl = jo.isNull("SpacePicUrl") ? "" : jo.getString("SpacePicUrl");

                PriceTag = jo.isNull("PriceTag") ? 0 : jo.getInt("PriceTag");

                PRValue = jo.isNull("PRValue") ? 0 : jo.getInt("PRValue");
            } catch (JSONException e) {
                // A JSONException, such as text under an int key, ends parsing at that field;
                // earlier fields keep their values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the server's nested camelCase form. The three-argument JsonUtils calls read a value
     * inside a child object, so getInt(obj, "userBase", "userid") takes userid from the userBase
     * object. Invalid JSON text makes the JSONObject constructor throw before any field is set,
     * leaving all fields at defaults.
     */
    public ELawyer(String json) {

        try {
            JSONObject obj = new JSONObject(json);

            ActivityTag = JsonUtils.getInt(obj, "activityTag");
            AuditColumnDate = JsonUtils.getDate(obj, "auditColumnDate");
            AuditColumnIds = JsonUtils.getString(obj, "auditColumnIds");
            AuditDate = JsonUtils.getDate(obj, "auditDate");
            AuditRemark = JsonUtils.getString(obj, "auditRemark");
            BUserID = JsonUtils.getInt(obj, "userBase", "buserid");
            CertificateNo = JsonUtils.getString(obj, "certificateNo");
            CertificatePicUrl = JsonUtils.getString(obj, "certificatePicUrl");
            ColumnIds = JsonUtils.getString(obj, "columnIds");
            Description = JsonUtils.getString(obj, "description");
            FirstName = JsonUtils.getString(obj, "firstName");
            FullName = JsonUtils.getString(obj, "realName");
            Honors = JsonUtils.getString(obj, "honors");
            ImportantCase = JsonUtils.getString(obj, "importantCase");
            LastName = JsonUtils.getString(obj, "lastName");
            // LastUpdated does not come from the server data; it is stamped with the time of
            // parsing.
            LastUpdated = new Date(System.currentTimeMillis());
            // The firm ID and name are read only when ownerOrg is present and not null; otherwise
            // they stay 0 and null.
            if (!obj.isNull("ownerOrg")){
                JSONObject org = obj.getJSONObject("ownerOrg");
                LawFirmID = JsonUtils.getInt(org, "userBase", "userid");
                LawFirmName = JsonUtils.getString(org, "orgName");
            }
            LawyerLevel = JsonUtils.getInt(obj, "kind");
            LockEndTime = JsonUtils.getDate(obj, "lockEndTime");
            Organization = JsonUtils.getString(obj, "organization");
            PriceTag = JsonUtils.getInt(obj, "priceTag");
            QualificationsNo = JsonUtils.getString(obj, "qualificationsNo");
            QualificationsPicUrl = JsonUtils.getString(obj, "qualificationsPicUrl");
            RecvType = JsonUtils.getInt(obj, "recvType");

            // Region data sits in a nested region object with id and name keys, and stays 0 and
            // null when that object is absent or null.
            if (!obj.isNull("region")){
                JSONObject region = obj.getJSONObject("region");
                RegionID = JsonUtils.getInt(region, "id");
                RegionName = JsonUtils.getString(region, "name");
            }

            ShopPicUrl = JsonUtils.getString(obj, "shopPicUrl");
            SpacePicUrl = JsonUtils.getString(obj, "spacePicUrl");
            Status = JsonUtils.getInt(obj, "status");
            TaskCount = JsonUtils.getInt(obj, "taskCount");
            TaskCount1 = JsonUtils.getInt(obj, "taskCount1");
            TaskCount2 = JsonUtils.getInt(obj, "taskCount2");
            TaskCount3 = JsonUtils.getInt(obj, "taskCount3");
            TaskCount4 = JsonUtils.getInt(obj, "taskCount4");
            TaskCount5 = JsonUtils.getInt(obj, "taskCount5");
            // UserID, the primary key, comes from the same userBase child object as BUserID and
            // UserName.
            UserID = JsonUtils.getInt(obj, "userBase", "userid");
            UserName = JsonUtils.getString(obj, "userBase", "username");
            UserSign = JsonUtils.getString(obj, "userSign");
            WorkAge = JsonUtils.getInt(obj, "workAge");
            // PRValue is read under an upper-case key, unlike the camelCase keys above.
            PRValue = JsonUtils.getInt(obj, "PRValue");

        }catch (JSONException ex){
            // A JSONException here, for example when ownerOrg or region holds a non-object value,
            // stops parsing; fields assigned earlier keep their values.
            ex.printStackTrace();
        }
    }
}
