/*
 * Menu categories keyed by UUID; existsByName checks for an exact name match.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.MenuCategory;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MenuCategoryRepository extends JpaRepository<MenuCategory, UUID> {
    boolean existsByName(String name);
}
