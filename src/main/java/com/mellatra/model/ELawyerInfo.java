package com.mellatra.model;

/**
 * 律师详细信息
 */
public class ELawyerInfo {
    public int UserRole;//用户角色ID(类型)
    /**
     * A boxed Long, so unlike the int IDs it can be null when unset.
     */
    public Long pm_id;//用户ID

    public int LawFirmID;//所属律所ID

    public String LawFirmName;//所属律所名称

    public String FullName;//真实姓名

    public String CellPhone;//用户手机号

    public String UserPassword;

    public String UserFace;


    public String CertificateNo;//律师证号
    public String CertificatePic;//律师证照片
    public String QualificationsNo;//执业证号

    public int fUserType;
}
