/*
 * Menu endpoints under /menu for categories and the items inside them. The four reads need
 * MENU_READ, and every create, update and delete needs MENU_WRITE. Category calls go to
 * MenuCategoryService and item calls go to MenuItemService, with items always addressed through
 * their category id in the path. Entities from the services are converted with the DTOs' static
 * from methods. Handler names are overloaded, so the routes, not the method names, tell the
 * handlers apart.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateMenuCategoryRequest;
import io.caldabex.apps.tresen.dtos.CreateMenuItemRequest;
import io.caldabex.apps.tresen.dtos.MenuCategoryResponse;
import io.caldabex.apps.tresen.dtos.MenuItemResponse;
import io.caldabex.apps.tresen.dtos.UpdateMenuCategoryRequest;
import io.caldabex.apps.tresen.dtos.UpdateMenuItemRequest;
import io.caldabex.apps.tresen.services.MenuCategoryService;
import io.caldabex.apps.tresen.services.MenuItemService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/menu")
@RequiredArgsConstructor
public class MenuController {

    private final MenuCategoryService menuCategoryService;
    private final MenuItemService menuItemService;

    @GetMapping("/categories")
    @PreAuthorize("hasAuthority('MENU_READ')")
    public List<MenuCategoryResponse> list() {
        // Every category from the service is mapped to MenuCategoryResponse, in the order the
        // service returns them.
        return menuCategoryService.list().stream().map(MenuCategoryResponse::from).toList();
    }

    @GetMapping("/categories/{id}")
    @PreAuthorize("hasAuthority('MENU_READ')")
    public MenuCategoryResponse get(@PathVariable UUID id) {
        return MenuCategoryResponse.from(menuCategoryService.get(id));
    }

    @GetMapping("/categories/{categoryId}/items")
    @PreAuthorize("hasAuthority('MENU_READ')")
    public List<MenuItemResponse> list(@PathVariable UUID categoryId) {
        // Each item of the path's category is mapped to MenuItemResponse, and Stream.toList gives
        // an unmodifiable list.
        return menuItemService.listByCategory(categoryId).stream().map(MenuItemResponse::from).toList();
    }

    @GetMapping("/categories/{categoryId}/items/{itemId}")
    @PreAuthorize("hasAuthority('MENU_READ')")
    public MenuItemResponse get(@PathVariable UUID categoryId, @PathVariable UUID itemId) {
        // The item is fetched through getForCategory with both path ids, not by item id alone.
        return MenuItemResponse.from(menuItemService.getForCategory(categoryId, itemId));
    }

    @PostMapping("/categories")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public ResponseEntity<MenuCategoryResponse> create(@Valid @RequestBody CreateMenuCategoryRequest req) {
        // Creation answers 200 with the new category rather than 201, and the body must pass bean
        // validation first.
        return ResponseEntity.ok(MenuCategoryResponse.from(menuCategoryService.create(req)));
    }

    @PatchMapping("/categories/{id}")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public MenuCategoryResponse update(@PathVariable UUID id, @Valid @RequestBody UpdateMenuCategoryRequest req) {
        // Updates use their own request type, UpdateMenuCategoryRequest, separate from the create
        // body.
        return MenuCategoryResponse.from(menuCategoryService.update(id, req));
    }

    @DeleteMapping("/categories/{id}")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public ResponseEntity<Void> delete(@PathVariable UUID id) {
        menuCategoryService.delete(id);
        // Deletion returns 204 with no body once the service call returns; any exception from the
        // service propagates instead.
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/categories/{categoryId}/items")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public ResponseEntity<MenuItemResponse> create(@PathVariable UUID categoryId, @Valid @RequestBody CreateMenuItemRequest req) {
        // The item is created under the path's category id, and as with category creation the
        // reply is 200 with the created item.
        return ResponseEntity.ok(MenuItemResponse.from(menuItemService.createForCategory(categoryId, req)));
    }

    @PatchMapping("/categories/{categoryId}/items/{itemId}")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public MenuItemResponse update(@PathVariable UUID categoryId, @PathVariable UUID itemId, @Valid @RequestBody UpdateMenuItemRequest req) {
        // Both path ids and the validated body go to updateForCategory.
        return MenuItemResponse.from(menuItemService.updateForCategory(categoryId, itemId, req));
    }

    @DeleteMapping("/categories/{categoryId}/items/{itemId}")
    @PreAuthorize("hasAuthority('MENU_WRITE')")
    public ResponseEntity<Void> delete(@PathVariable UUID categoryId, @PathVariable UUID itemId) {
        menuItemService.deleteForCategory(categoryId, itemId);
        // This follows the same 204 pattern as category deletion, with both ids passed to
        // deleteForCategory.
        return ResponseEntity.noContent().build();
    }
}
