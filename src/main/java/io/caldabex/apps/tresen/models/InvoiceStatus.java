/*
 * The two states an invoice's status can hold, stored by name.
 */
package io.caldabex.apps.tresen.models;

public enum InvoiceStatus {
    OPEN,
    PAID
}
