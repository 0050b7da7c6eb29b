/*
 * Mutable record for one task: order and trade numbers, status, owner user and lawyer, contact
 * numbers, lifecycle timestamps, earnings, ratings, service selections, price and totals. The
 * constructor sets the numeric fields to zero and userdiscount to 1, so those getters return
 * non-null values on a fresh instance. Ids, dates, strings, status, type, column and the two owner
 * references stay null until they are set. Every accessor just reads or writes its own field, and
 * no method links fields, so total, price, discount and earnings are not computed from one another
 * here.
 */
package com.mellatra.core.domain;

import java.util.Date;

public class Task {

	/**
	 * The constructor does not set taskId, so a new instance reports null until a value is
	 * assigned.
	 */
	private Long taskId;// 任务编号

	private String orderNum;
	private String tradeNum;
	private Date taskBeginTime;


	private Integer status; // 状态
	private String taskName;
	private Date created;

	private Date updated;
	/**
	 * Owner user and lawyer are held by reference: the setter stores the object passed in and the
	 * getter returns that same object, so changes made through either one are seen by both.
	 */
	private UserBase ownerUser;
	private String userIp;
	private String origin;
	private Lawyer ownerLawyer;
	private String telephone;


	private Integer taskType;
	private Integer columnId;
	private String descriptions;


	/**
	 * These lifecycle dates are independent fields; no method checks that the accept, complete and
	 * confirm times come in order or fall after taskBeginTime.
	 */
	private Date acceptTime;
	private Date completeTime;
	private Date confirmTime;


	private String lawTelephone;
	private String comment;// 评论

	/**
	 * Earnings start at 0 from the constructor rather than null, but the setters still accept
	 * null, which would make the getter return null again.
	 */
	private Float lfEarnings;
	private Float lyEarnings;
	private Float estEarnings;
	/**
	 * All six rating fields start at 0; nothing here limits them to a range or combines the five
	 * numbered ratings into rating.
	 */
	private Float rating;
	private Float rating1;
	private Float rating2;
	private Float rating3;
	private Float rating4;
	private Float rating5;
	/**
	 * Starts at 0L rather than null, as do currentSubTask, pushRegionId, productid and orgid.
	 */
	private Long parentId;
	private Integer service1;
	private Integer service2;
	private Integer service3;
	private Long currentSubTask;
	private Integer paymentType;
	private Float price;
	private Integer kind;
	private Long pushRegionId;
	private Long productid;
	private Float total;
	private Long orgid;
	/**
	 * The only field given a non-zero default: the constructor sets it to 1.
	 */
	private Float userdiscount;


	/**
	 * Defaults are assigned through the setters, so a subclass that overrides any of them runs its
	 * own code during construction, before its own fields are initialised.
	 */
	public Task() {

		setLfEarnings(0f);
		setLyEarnings(0f);
		setEstEarnings(0f);
		setRating(0f);
		setRating1(0f);
		setRating2(0f);
		setRating3(0f);
		setRating4(0f);
		setRating5(0f);
		setParentId(0L);
		setService1(0);
		setService2(0);
		setService3(0);
		setCurrentSubTask(0L);
		setPaymentType(0);
		setPrice(0f);
		setKind(0);
		setPushRegionId(0L);
		setProductid(0L);
		setTotal(0f);
		setOrgid(0L);
		// userdiscount gets 1f, the one default here that is not zero; no method in this class
		// applies it to price or total.
		setUserdiscount(1f);
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public UserBase getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(UserBase ownerUser) {
		this.ownerUser = ownerUser;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Lawyer getOwnerLawyer() {
		return ownerLawyer;
	}

	public void setOwnerLawyer(Lawyer ownerLawyer) {
		this.ownerLawyer = ownerLawyer;
	}

	public Integer getTaskType() {
		return taskType;
	}

	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	public Integer getColumnId() {
		return columnId;
	}

	public void setColumnId(Integer columnId) {
		this.columnId = columnId;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

	public Date getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public Date getConfirmTime() {
		return confirmTime;
	}

	public void setConfirmTime(Date confirmTime) {
		this.confirmTime = confirmTime;
	}

	public Float getLfEarnings() {
		return lfEarnings;
	}

	public void setLfEarnings(Float lfEarnings) {
		this.lfEarnings = lfEarnings;
	}

	public Float getLyEarnings() {
		return lyEarnings;
	}

	public void setLyEarnings(Float lyEarnings) {
		this.lyEarnings = lyEarnings;
	}

	public Float getEstEarnings() {
		return estEarnings;
	}

	public void setEstEarnings(Float estEarnings) {
		this.estEarnings = estEarnings;
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	public Float getRating1() {
		return rating1;
	}

	public void setRating1(Float rating1) {
		this.rating1 = rating1;
	}

	public Float getRating2() {
		return rating2;
	}

	public void setRating2(Float rating2) {
		this.rating2 = rating2;
	}

	public Float getRating3() {
		return rating3;
	}

	public void setRating3(Float rating3) {
		this.rating3 = rating3;
	}

	public Float getRating4() {
		return rating4;
	}

	public void setRating4(Float rating4) {
		this.rating4 = rating4;
	}

	public Float getRating5() {
		return rating5;
	}

	public void setRating5(Float rating5) {
		this.rating5 = rating5;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Integer getService1() {
		return service1;
	}

	public void setService1(Integer service1) {
		this.service1 = service1;
	}

	public Integer getService2() {
		return service2;
	}

	public void setService2(Integer service2) {
		this.service2 = service2;
	}

	public Integer getService3() {
		return service3;
	}

	public void setService3(Integer service3) {
		this.service3 = service3;
	}

	public Long getCurrentSubTask() {
		return currentSubTask;
	}

	public void setCurrentSubTask(Long currentSubTask) {
		this.currentSubTask = currentSubTask;
	}

	public Date getTaskBeginTime() {
		return taskBeginTime;
	}

	public void setTaskBeginTime(Date taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public Integer getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(Integer paymentType) {
		this.paymentType = paymentType;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public Long getPushRegionId() {
		return pushRegionId;
	}

	public void setPushRegionId(Long pushRegionId) {
		this.pushRegionId = pushRegionId;
	}

	public Long getProductid() {
		return productid;
	}

	public void setProductid(Long productid) {
		this.productid = productid;
	}

	public Float getTotal() {
		return total;
	}

	public void setTotal(Float total) {
		this.total = total;
	}

	public String getTradeNum() {
		return tradeNum;
	}

	public void setTradeNum(String tradeNum) {
		this.tradeNum = tradeNum;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public Float getUserdiscount() {
		return userdiscount;
	}

	/**
	 * Accepts null and any value; the 1f default is lost once a caller sets it.
	 */
	public void setUserdiscount(Float userdiscount) {
		this.userdiscount = userdiscount;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * lawTelephone is a separate string from telephone and from ownerLawyer; setting the lawyer
	 * does not fill it.
	 */
	public String getLawTelephone() {
		return lawTelephone;
	}

	public void setLawTelephone(String lawTelephone) {
		this.lawTelephone = lawTelephone;
	}
}
