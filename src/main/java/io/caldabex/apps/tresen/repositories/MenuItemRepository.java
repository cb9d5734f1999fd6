/*
 * Menu items keyed by UUID, listed or found within one category, plus the highest priority across
 * all items.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.MenuItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface MenuItemRepository extends JpaRepository<MenuItem, UUID> {
    /**
     * Id is the last sort key, so items with the same priority and name still come back in a fixed
     * order.
     */
    List<MenuItem> findAllByCategoryIdOrderByPriorityAscNameAscIdAsc(UUID categoryId);

    Optional<MenuItem> findByIdAndCategoryId(UUID id, UUID categoryId);

    /**
     * Returns -1 when there are no items, so max + 1 gives 0 for the first item, and with
     * priorities 0 to 4 stored it gives 5.
     */
    @Query("select coalesce(max(item.priority), -1) from MenuItem item")
    int findMaxPriority();
}
