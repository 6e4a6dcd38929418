/*
 * Three request states: pending, sent and completed, declared in that order.
 */
package com.fenbefen.wallet.screen.fio;

public enum FioRequestStatus {
    PENDING,
    SENT,
    COMPLETED
}
