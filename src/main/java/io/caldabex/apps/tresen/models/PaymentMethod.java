/*
 * Lists the two ways a payment can be made: cash or card.
 */
package io.caldabex.apps.tresen.models;

public enum PaymentMethod {
    CASH,
    CARD
}
