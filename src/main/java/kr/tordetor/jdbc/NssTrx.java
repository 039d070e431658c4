package kr.tordetor.jdbc;

import org.springframework.transaction.TransactionStatus;

/**
 * Holds the status from NssTemplate.begin; package-private accessors keep it opaque outside
 * kr.tordetor.jdbc.
 */
public class NssTrx {
	private TransactionStatus transactionStatus;

	TransactionStatus getTransactionStatus() {
		return transactionStatus;
	}

	void setTransactionStatus(final TransactionStatus transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
}
