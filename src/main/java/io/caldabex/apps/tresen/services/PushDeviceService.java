/*
 * Stores push-notification device tokens per user. register upserts by token, so a token already
 * on file is reassigned to the given user and re-enabled; unregister deletes a token only when it
 * belongs to that user; disableAll switches off every enabled device of a user and does nothing
 * for an unknown username.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.RegisterPushDeviceRequest;
import io.caldabex.apps.tresen.models.PushDevice;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.PushDeviceRepository;
import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.transaction.Transactional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PushDeviceService {

    private final PushDeviceRepository repository;
    private final UserRepository userRepository;

    @Transactional
    public void register(String username, RegisterPushDeviceRequest request) {
        User user = userRepository.findByUsername(username).orElseThrow(() -> new IllegalArgumentException("User not found"));
        // Looking up by token first keeps one record per token; a device logging in as another
        // user moves its record to that user.
        var device = repository.findByToken(request.token()).orElseGet(PushDevice::new);
        device.setUserId(user.getId());
        device.setToken(request.token());
        // The platform text is upper-cased with Locale.ROOT and passed to Enum.valueOf, which
        // throws IllegalArgumentException for an unknown platform.
        device.setPlatform(PushDevice.Platform.valueOf(request.platform().toUpperCase(java.util.Locale.ROOT)));
        device.setEnabled(true);
        repository.save(device);
    }

    @Transactional
    public void unregister(String username, String token) {
        User user = userRepository.findByUsername(username).orElseThrow(() -> new IllegalArgumentException("User not found"));
        repository.findByTokenAndUserId(token, user.getId()).ifPresent(repository::delete);
    }

    @Transactional
    public void disableAll(String username) {
        var user = userRepository.findByUsername(username).orElse(null);
        if (user == null) return;
        // No save is called; the loaded entities are managed inside the transaction, so the flag
        // changes are written on commit.
        repository.findAllByUserIdAndEnabledTrue(user.getId()).forEach(d -> d.setEnabled(false));
    }
}
