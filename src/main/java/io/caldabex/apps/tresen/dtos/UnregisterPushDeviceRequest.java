/*
 * Request body naming the push token to remove; a blank token or one longer than 4096 characters
 * fails validation.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UnregisterPushDeviceRequest(@NotBlank @Size(max = 4096) String token) {
}
