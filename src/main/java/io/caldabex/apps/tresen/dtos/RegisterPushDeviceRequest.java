/*
 * Push device registration: a non-blank token of up to 4096 characters and a platform that must be
 * exactly ANDROID or IOS.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public record RegisterPushDeviceRequest(
        @NotBlank @Size(max = 4096) String token,
        @NotBlank @Pattern(regexp = "ANDROID|IOS") String platform
) {
}
