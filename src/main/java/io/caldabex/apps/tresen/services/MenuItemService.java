/*
 * Manages menu items within a category: listing by category, lookup, create, partial update and
 * delete. Items are addressed together with their category, so an item id from another category is
 * treated as not found. Creation and update stamp the current user and can attach a picture, which
 * must be a stored file asset with the MENU_ITEM scope.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateMenuItemRequest;
import io.caldabex.apps.tresen.dtos.UpdateMenuItemRequest;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.models.MenuItem;
import io.caldabex.apps.tresen.repositories.FileAssetRepository;
import io.caldabex.apps.tresen.repositories.MenuItemRepository;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MenuItemService {

    private final MenuItemRepository itemRepository;
    private final MenuCategoryService categoryService;
    private final FileAssetRepository fileAssetRepository;
    private final UserService userService;

    public List<MenuItem> listByCategory(UUID categoryId) {
        // The category lookup only makes an unknown category throw NoSuchElementException instead
        // of returning an empty list; results sort by priority, then name, then id.
        categoryService.get(categoryId);
        return itemRepository.findAllByCategoryIdOrderByPriorityAscNameAscIdAsc(categoryId);
    }

    public MenuItem getForCategory(UUID categoryId, UUID itemId) {
        return itemRepository.findByIdAndCategoryId(itemId, categoryId)
                .orElseThrow(() -> new NoSuchElementException("Item " + itemId + " not found in category " + categoryId));
    }

    @Transactional
    public MenuItem createForCategory(UUID categoryId, CreateMenuItemRequest req) {
        var category = categoryService.get(categoryId);
        var current = userService.getCurrentUser();
        var picture = resolvePicture(req.pictureId(), FileAsset.Scope.MENU_ITEM);

        // Without a priority, the item gets one above the value findMaxPriority returns, e.g. 7
        // when that is 6, so it sorts after items with that priority.
        var item = MenuItem.builder()
                .category(category)
                .name(req.name())
                .description(req.description())
                .price(req.price())
                .priority(req.priority() == null ? itemRepository.findMaxPriority() + 1 : req.priority())
                .picture(picture)
                .createdBy(current)
                .updatedBy(current)
                .build();
        return itemRepository.save(item);
    }

    /**
     * Null fields leave values unchanged; name must also be non-blank, while description accepts
     * an empty string. clearPicture wins over pictureId when both are sent, and the managed entity
     * is returned without an explicit save.
     */
    @Transactional
    public MenuItem updateForCategory(UUID categoryId, UUID itemId, UpdateMenuItemRequest req) {
        var item = getForCategory(categoryId, itemId);

        if (req.name() != null && !req.name().isBlank()) item.setName(req.name());
        if (req.description() != null) item.setDescription(req.description());
        if (req.price() != null) item.setPrice(req.price());
        if (req.priority() != null) item.setPriority(req.priority());

        if (Boolean.TRUE.equals(req.clearPicture())) {
            item.setPicture(null);
        } else if (req.pictureId() != null) {
            item.setPicture(resolvePicture(req.pictureId(), FileAsset.Scope.MENU_ITEM));
        }

        item.setUpdatedBy(userService.getCurrentUser());
        return item;
    }

    @Transactional
    public void deleteForCategory(UUID categoryId, UUID itemId) {
        var item = getForCategory(categoryId, itemId);
        itemRepository.delete(item);
    }

    /**
     * Returns null for no id; an unknown id and an asset of another scope both give the same
     * IllegalArgumentException.
     */
    private FileAsset resolvePicture(UUID pictureId, FileAsset.Scope expectedScope) {
        if (pictureId == null) return null;
        return fileAssetRepository.findById(pictureId)
                .filter(asset -> asset.getScope() == expectedScope)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Das Speisebild wurde nicht gefunden oder hat den falschen Dateityp."
                ));
    }
}
