/*
 * The five states an order's status can take, stored by name.
 */
package io.caldabex.apps.tresen.models;

public enum OrderStatus {
    NEW,
    IN_PROGRESS,
    READY,
    SERVED,
    CANCELLED
}
