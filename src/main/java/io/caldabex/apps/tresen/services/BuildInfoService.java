/*
 * Reports version and commit from Spring Boot build properties when that bean exists, and returns
 * development and local otherwise.
 */
package io.caldabex.apps.tresen.services;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BuildInfoService {
  private final ObjectProvider<BuildProperties> buildProperties;

  public String version() {
    return value("version", "development");
  }

  public String commit() {
    return value("commit", "local");
  }

  private String value(String name, String fallback) {
    // getIfAvailable yields null when no BuildProperties bean is present; a missing or blank entry
    // also takes the fallback.
    var properties = buildProperties.getIfAvailable();
    var value = properties == null ? null : properties.get(name);
    return value == null || value.isBlank() ? fallback : value;
  }
}
