/*
 * Manages menu categories: listing, lookup by id, and create, rename and delete, keeping category
 * names unique and recording the current user as creator and last editor. Lookups that miss throw
 * NoSuchElementException, and name clashes throw IllegalArgumentException.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateMenuCategoryRequest;
import io.caldabex.apps.tresen.dtos.UpdateMenuCategoryRequest;
import io.caldabex.apps.tresen.models.MenuCategory;
import io.caldabex.apps.tresen.repositories.MenuCategoryRepository;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MenuCategoryService {

    private final MenuCategoryRepository repository;
    private final UserService userService;

    public List<MenuCategory> list() {
        return repository.findAll();
    }

    /**
     * Also used by update, delete and MenuItemService to turn an unknown id into
     * NoSuchElementException.
     */
    public MenuCategory get(UUID id) {
        return repository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Category not found: " + id));
    }

    @Transactional
    public MenuCategory create(CreateMenuCategoryRequest req) {
        // A taken name is rejected before the current user is resolved or anything is built.
        if (repository.existsByName(req.name())) {
            throw new IllegalArgumentException("Category already exists");
        }
        var current = userService.getCurrentUser();
        return repository.save(MenuCategory.builder()
                .name(req.name())
                .createdBy(current)
                .updatedBy(current)
                .build());
    }

    /**
     * A null or blank name leaves the name as is, and keeping the same name skips the uniqueness
     * check. updatedBy is set even when nothing else changed, and the entity is returned without
     * calling save, relying on the transaction to write the change.
     */
    @Transactional
    public MenuCategory update(UUID id, UpdateMenuCategoryRequest req) {
        var category = get(id);
        if (req.name() != null && !req.name().isBlank()) {
            String newName = req.name();
            if (!newName.equals(category.getName()) && repository.existsByName(newName)) {
                throw new IllegalArgumentException("Category name already used");
            }
            category.setName(newName);
        }
        category.setUpdatedBy(userService.getCurrentUser());
        return category;
    }

    @Transactional
    public void delete(UUID id) {
        // Going through get makes deleting an unknown id fail with NoSuchElementException.
        var category = get(id);
        repository.delete(category);
    }
}
