/*
 * Adds four payment fields to NetworkRequest as plain strings with getters and setters; nothing
 * here validates or formats them, so the transaction amount stays text exactly as set and each
 * field is null until its setter runs.
 */
package com.jalvedex.core;

public final class PaymentRequest extends NetworkRequest {

	public final String getCallerReference() {
		return callerReference;
	}

	public final String getCurrencyCode() {
		return currencyCode;
	}

	public final String getSenderTokenId() {
		return senderTokenId;
	}

	public final String getTransactionAmount() {
		return transactionAmount;
	}

	public final void setCallerReference(String callerReference) {
		this.callerReference = callerReference;
	}

	public final void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public final void setSenderTokenId(String senderTokenId) {
		this.senderTokenId = senderTokenId;
	}

	public final void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	private String senderTokenId;
	private String callerReference;
	private String transactionAmount;
	private String currencyCode;
}
