/*
 * Mutable holder for the values of one payment exchange: gateway and callback addresses, merchant
 * credentials and signing fields, order, buyer and goods details, amounts and delivery charges,
 * and the reply text, codes and flags recorded after a request. Every accessor except getTotalFee
 * reads or writes its own field with no checks or conversion, so callers may fill fields in any
 * order. getTotalFee is the one derived value: when totalFee holds no positive number, it is
 * computed from totalAmount in hundredths and then kept in the field. No method here sends, signs
 * or verifies anything; the values are only stored.
 */
package com.mellatra.core.domain;

import java.math.BigDecimal;
import java.util.Date;

public class Pay {

	/**
	 * Addresses are held as plain strings that nothing here validates or combines, and payGateUrl
	 * and payGateUrl2 are independent fields with no fallback between them.
	 */
	private String payGateUrl,payNotifyUrl,payReturnUrl,payShowUrl,payGateUrl2;
	private String queryGateUrl;
	/**
	 * Credential strings are stored and returned exactly as given; nothing in this class masks or
	 * encodes them.
	 */
	private String key,bargainorid;
	private String partnerid,partnerName,password;
	private String sellerid;
	private String version;
	
	private String payerid,buyerid,buyerName;
	/**
	 * sign and signType are only stored; signMatch is a separate flag set through its own setter
	 * and is never computed from them.
	 */
	private String requestType,encoding,sign,signType;
	private String gatewaySerialNumber;
	private String responseText;
	private String privateKey;
	/**
	 * resultCode and resultStatus are independent: setting one never changes the other or the
	 * success flag.
	 */
	private Integer resultCode;
	private String resultStatus;
	
	private String transactionid;
	private Date orderDate,payDate;
	/**
	 * A null or non-positive value counts as unset, and getTotalFee then replaces it with a figure
	 * derived from totalAmount, so setting 0 or a negative value does not stick.
	 */
	private Long totalFee;
	private Integer feeType,quantity;
	
	private String currency;
	
	private String cmd;
	private String queryReturn;
	/**
	 * Primitive flags start false on a new instance and change only through their setters, so an
	 * unfilled result reads as not successful and not matched.
	 */
	private boolean success,signMatch;
	

	private String userip;

	private String token;
	
	private String description;
	
	private Integer payPlatformid;
	private String bankid;
	private Integer openType;
	private Integer payGateType;
	private Integer postMethod;
	/**
	 * Primitive boolean, false until setDebug(true) is called.
	 */
	private boolean debug;
	

	private Integer dataType;
	
	private String orderNo;
	
	private String purchaserid;

	private String attach;
	private String goodsName,goodsCategory,payMethod;
	private Boolean needAddress;
	private String status;
	
	private String transport;//物流体系
	private String transportType;//配送方式
	
	/**
	 * These charges are boxed Floats left null until set, and no method here adds them into
	 * totalAmount or totalFee.
	 */
	private Float freight,taxes,insurance;
	private Integer transportFee;
	private Integer errorCode;
	private String errorMessage;
	
	private String message;

	/**
	 * Source for getTotalFee when totalFee is unset; it must be non-null at that point, because
	 * its toString() is called without a check.
	 */
	private Float  totalAmount;
	private Long price;
	private Integer tradeType;
	private Integer transactionType;
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	public Float getFreight() {
		return freight;
	}

	public void setFreight(Float freight) {
		this.freight = freight;
	}

	public Float getTaxes() {
		return taxes;
	}

	public void setTaxes(Float taxes) {
		this.taxes = taxes;
	}

	public Float getInsurance() {
		return insurance;
	}

	public void setInsurance(Float insurance) {
		this.insurance = insurance;
	}

	public Integer getTransportFee() {
		return transportFee;
	}

	public void setTransportFee(Integer transportFee) {
		this.transportFee = transportFee;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserip() {
		return userip;
	}

	public void setUserip(String userip) {
		this.userip = userip;
	}

	public String getPurchaserid() {
		return purchaserid;
	}

	public void setPurchaserid(String purchaserid) {
		this.purchaserid = purchaserid;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsCategory() {
		return goodsCategory;
	}

	public void setGoodsCategory(String goodsCategory) {
		this.goodsCategory = goodsCategory;
	}

	public Boolean getNeedAddress() {
		return needAddress;
	}

	public void setNeedAddress(Boolean needAddress) {
		this.needAddress = needAddress;
	}

	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(String transactionid) {
		this.transactionid = transactionid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * 总金额；未设置时由totalAmount乘以100得出
	 */
	public Long getTotalFee() {
		// Both null and any value at or below zero trigger the recomputation, so a caller can
		// force a fresh figure by setting the fee to null or 0.
		if(totalFee==null||totalFee<=0)
			totalFee=new BigDecimal(totalAmount.toString()).movePointRight(2).longValue();
		// A positive computed value is kept in totalFee, so later changes to totalAmount no longer
		// affect the result unless totalFee is cleared first.
		return totalFee;
	}

	/**
	 * Passing null, 0 or a negative value here makes the next getTotalFee call recompute from
	 * totalAmount.
	 */
	public void setTotalFee(Long totalFee) {
		this.totalFee = totalFee;
	}

	public Float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(Float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public Integer getTradeType() {
		return tradeType;
	}

	public void setTradeType(Integer tradeType) {
		this.tradeType = tradeType;
	}

	

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public Integer getFeeType() {
		return feeType;
	}

	public void setFeeType(Integer feeType) {
		this.feeType = feeType;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getQueryReturn() {
		return queryReturn;
	}

	public void setQueryReturn(String queryReturn) {
		this.queryReturn = queryReturn;
	}

	public String getPayNotifyUrl() {
		return payNotifyUrl;
	}

	public void setPayNotifyUrl(String payNotifyUrl) {
		this.payNotifyUrl = payNotifyUrl;
	}

	public String getPayReturnUrl() {
		return payReturnUrl;
	}

	public void setPayReturnUrl(String payReturnUrl) {
		this.payReturnUrl = payReturnUrl;
	}

	public String getPayShowUrl() {
		return payShowUrl;
	}

	public void setPayShowUrl(String payShowUrl) {
		this.payShowUrl = payShowUrl;
	}

	public String getQueryGateUrl() {
		return queryGateUrl;
	}

	public void setQueryGateUrl(String queryGateUrl) {
		this.queryGateUrl = queryGateUrl;
	}



	public String getPayGateUrl() {
		return payGateUrl;
	}

	public void setPayGateUrl(String payGateUrl) {
		this.payGateUrl = payGateUrl;
	}

	public String getPayGateUrl2() {
		return payGateUrl2;
	}

	public void setPayGateUrl2(String payGateUrl2) {
		this.payGateUrl2 = payGateUrl2;
	}

	public Integer getPayGateType() {
		return payGateType;
	}

	public void setPayGateType(Integer payGateType) {
		this.payGateType = payGateType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getBargainorid() {
		return bargainorid;
	}

	public void setBargainorid(String bargainorid) {
		this.bargainorid = bargainorid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPayerid() {
		return payerid;
	}

	public void setPayerid(String payerid) {
		this.payerid = payerid;
	}

	public String getSellerid() {
		return sellerid;
	}

	public void setSellerid(String sellerid) {
		this.sellerid = sellerid;
	}

	public String getBuyerid() {
		return buyerid;
	}

	public void setBuyerid(String buyerid) {
		this.buyerid = buyerid;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getGatewaySerialNumber() {
		return gatewaySerialNumber;
	}

	public void setGatewaySerialNumber(String gatewaySerialNumber) {
		this.gatewaySerialNumber = gatewaySerialNumber;
	}

	public Integer getResultCode() {
		return resultCode;
	}

	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	public Integer getPayPlatformid() {
		return payPlatformid;
	}

	public void setPayPlatformid(Integer payPlatformid) {
		this.payPlatformid = payPlatformid;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	/**
	 * Sets no defaults: every object field stays null and the boolean flags stay false.
	 */
	public Pay() {
		super();
	}

	public Integer getPostMethod() {
		return postMethod;
	}

	public void setPostMethod(Integer postMethod) {
		this.postMethod = postMethod;
	}

	public Integer getOpenType() {
		return openType;
	}

	public void setOpenType(Integer openType) {
		this.openType = openType;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isSignMatch() {
		return signMatch;
	}

	public void setSignMatch(boolean signMatch) {
		this.signMatch = signMatch;
	}

	/**
	 * Returns the stored flag only; resultCode, errorCode and resultStatus do not feed into it.
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
