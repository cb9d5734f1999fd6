/*
 * Push device records keyed by UUID, found by token alone or by token and owning user.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.PushDevice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PushDeviceRepository extends JpaRepository<PushDevice, UUID> {

    /**
     * Matches a token no matter which user owns it.
     */
    Optional<PushDevice> findByToken(String token);

    Optional<PushDevice> findByTokenAndUserId(String token, UUID userId);

    /**
     * Devices with enabled set to false are left out.
     */
    List<PushDevice> findAllByUserIdAndEnabledTrue(UUID userId);
}
