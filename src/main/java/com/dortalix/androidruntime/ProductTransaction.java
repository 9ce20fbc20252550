/*
 * A plain mutable holder for one purchase: a payment object, a uid and a state that starts at
 * NoTransactions.
 */
package com.dortalix.androidruntime;

public class ProductTransaction
{
	public enum TRANSACTION_STATE
	{
		NoTransactions,
		TransactionInProgress,
		TransactionSuccess,
		TransactionNowDownloading,
		TransactionCancelled,
		TransactionFailure
	}
	
	public Object 			payment;
	public String			uid;
	public TRANSACTION_STATE state;
	/**
	 * The constructor doesn't set it, so it keeps Java's default of false.
	 */
	public boolean 			isLocal;

	public ProductTransaction()
	{
		payment = null;
		uid = null;
		state = TRANSACTION_STATE.NoTransactions;
	}
}
