/*
 * Serializable user record holding account, profile, balance and pay-password fields, created from
 * JSON through fromJson or filled through its setters. Beyond the plain accessors, three helpers
 * derive display text: getStatusText reads the status flags, getGenderText reads the gender code
 * and getName picks between the two name fields. Each helper falls back to a single dash or to
 * another field instead of throwing when its source is empty.
 */
package com.mellatra.core.domain;

import android.text.TextUtils;

import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.Power;

import java.io.Serializable;
import java.util.Date;

public class UserBase implements Serializable {

	/**
	 * A fixed serialization ID keeps serialized copies readable by this class across changes that
	 * keep the field layout compatible; changing it makes earlier serialized data fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3039946518713360381L;

	private String username;
	private String password;
	private Long userid;
	private Long buserid;
	private Integer roleid;
	private String nickName;
	/**
	 * Starts at 0 rather than null, so a newly constructed object reports zero spent; unlike the
	 * primitive money fields it can still be set to null.
	 */
	private Float consumeMoney = 0f;
	private Date lastOnline;
	private Long pmid;
	private String sign;
	private Integer status;
	private Date birthday;
	private String mix;
	private String email;
	private String cellPhone;
	private Date joinTime;
	private String joinIp;
	private String gender;
	private String deviceToken;
	/**
	 * Gender codes stored in the gender field and compared case-sensitively by getGenderText.
	 */
	public final static String MALE = "M";
	public final static String FEMALE = "F";
	private String realName;
	private String defTelephone;
	/**
	 * Primitive, so it defaults to 0 and can never be null, unlike the boxed consumeMoney.
	 */
	private float money;
	private float lockMoney;
	private String payPassword;
	private Date payPasswordTryTime;
	private Integer payPasswordTryTimes;
	private Long promoter;
	private Long integral;
	private Long lockIntegral;
	private String userFace;

	private Long regionid;
	private String regionName;

	public static UserBase fromJson(String json) {
		return JsonUtils.fromJson(json, UserBase.class);
	}

	/**
	 * Tests status against the flag values 2, 4 and 32 in that order and returns the label of the
	 * first that passes: pending review, approved, then rejected. If none passes, the result stays
	 * "-". Because of this order, a status that passes both the 2 and the 4 check is reported as
	 * pending review.
	 */
	public String getStatusText() {
		String result = "-";
		
		if(Power.ValidateRight(status, 2)){
			result = "待审核";
		}else if(Power.ValidateRight(status, 4)){
			result = "审核通过";
		}else if(Power.ValidateRight(status, 32)){
			result = "审核未通过";
		}
		
		return result;
	}
	
	/**
	 * Returns the real name when it is non-empty; a null or empty real name falls back to the
	 * nickname, which may itself be null.
	 */
	public String getName(){
		return TextUtils.isEmpty(getRealName()) ? getNickName() : getRealName();
	}
 
	/**
	 * Maps "F" to the female label and "M" to the male label. Null, empty or any other value,
	 * including lower-case "f" or "m", yields "-".
	 */
	public String getGenderText() {
		String g = getGender();
		
		if(g == null || TextUtils.isEmpty(g)){ 
			return "-";
		}
		
		return g.equals(FEMALE) ? "女" :(g.equals(MALE) ? "男" : "-");
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String userName) {
		this.username = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userID) {
		this.userid = userID;
	}

	public Long getBuserid() {
		return buserid;
	}

	public void setBuserid(Long bUserID) {
		this.buserid = bUserID;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getMix() {
		return mix;
	}

	public void setMix(String mix) {
		this.mix = mix;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public Date getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(Date joinTime) {
		this.joinTime = joinTime;
	}

	public String getJoinIp() {
		return joinIp;
	}

	public void setJoinIp(String joinIp) {
		this.joinIp = joinIp;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getDefTelephone() {
		return defTelephone;
	}

	public void setDefTelephone(String defTelephone) {
		this.defTelephone = defTelephone;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public float getLockMoney() {
		return lockMoney;
	}

	public void setLockMoney(float lockMoney) {
		this.lockMoney = lockMoney;
	}

	public String getPayPassword() {
		return payPassword;
	}

	public void setPayPassword(String payPassword) {
		this.payPassword = payPassword;
	}

	public Date getPayPasswordTryTime() {
		return payPasswordTryTime;
	}

	public void setPayPasswordTryTime(Date payPasswordTryTime) {
		this.payPasswordTryTime = payPasswordTryTime;
	}

	/**
	 * Stored together with payPasswordTryTime; nothing in this class reads or changes either
	 * value.
	 */
	public Integer getPayPasswordTryTimes() {
		return payPasswordTryTimes;
	}

	public void setPayPasswordTryTimes(Integer payPasswordTryTimes) {
		this.payPasswordTryTimes = payPasswordTryTimes;
	}

	public Long getPromoter() {
		return promoter;
	}

	public void setPromoter(Long promoter) {
		this.promoter = promoter;
	}

	public Long getIntegral() {
		return integral;
	}

	public void setIntegral(Long integral) {
		this.integral = integral;
	}

	public Long getLockIntegral() {
		return lockIntegral;
	}

	public void setLockIntegral(Long lockIntegral) {
		this.lockIntegral = lockIntegral;
	}

	public String getUserFace() {
		return userFace;
	}

	public void setUserFace(String userFace) {
		this.userFace = userFace;
	}

	/**
	 * Boxed Float, so callers that unbox the result must handle a null stored through
	 * setConsumeMoney.
	 */
	public Float getConsumeMoney() {
		return consumeMoney;
	}

	public void setConsumeMoney(Float consumeMoney) {
		this.consumeMoney = consumeMoney;
	}

	public Date getLastOnline() {
		return lastOnline;
	}

	public void setLastOnline(Date lastOnline) {
		this.lastOnline = lastOnline;
	}

	public Long getPmid() {
		return pmid;
	}

	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public Long getRegionid() {
		return regionid;
	}

	public void setRegionid(Long regionid) {
		this.regionid = regionid;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public Integer getRoleid() {
		return roleid;
	}

	public void setRoleid(Integer roleid) {
		this.roleid = roleid;
	}

}
