/*
 * JPA entity for the application's own settings in the app_settings table: names, base URL, API
 * path, logo asset id and the time of the last change.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The single row (id 1) of the app's own settings. */
@Entity
@Table(name = "app_settings")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppSettings {

    @Id
    private Long id;

    private String appName;
    private String shortName;
    private String publicBaseUrl;
    private String apiPath;
    private UUID logoAssetId;
    private Instant updatedAt;
}
