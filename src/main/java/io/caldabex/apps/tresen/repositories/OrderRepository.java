package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Order;
import io.caldabex.apps.tresen.models.OrderStatus;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrderRepository extends JpaRepository<Order, UUID> {
    List<Order> findByDeskSession_IdOrderByCreatedAtAsc(UUID deskSessionId);

    boolean existsByDeskSession_IdAndStatusNot(UUID deskSessionId, OrderStatus status);

    /**
     * Kitchen view: only orders in still-open sessions and with a status in kitchenStatuses. A
     * null status means any status. The createdAt window is half-open, e.g. from 10:00 to 11:00
     * includes 10:00 and excludes 11:00. An empty search string turns the text filter off, so
     * callers pass "" rather than null. DISTINCT is needed because the item fetch join yields one
     * row per item. Inner joins drop orders without a session or desk. The left join on waiter
     * keeps orders with no waiter. An order matches if any one of its items matches; the search
     * goes through a subquery, so the fetched order still holds all of its items. Oldest first.
     */
    @Query("""
            select distinct o
            from Order o
            join fetch o.deskSession session
            join fetch session.desk desk
            left join fetch o.waiter waiter
            left join fetch o.items item
            where session.closedAt is null
              and o.status in :kitchenStatuses
              and (:status is null or o.status = :status)
              and o.createdAt >= :from
              and o.createdAt < :to
              and (
                  :search = ''
                  or lower(str(o.id)) like lower(concat('%', :search, '%'))
                  or lower(desk.name) like lower(concat('%', :search, '%'))
                  or lower(waiter.username) like lower(concat('%', :search, '%'))
                  or lower(o.note) like lower(concat('%', :search, '%'))
                  or exists (
                      select 1 from OrderItem i
                      where i.order = o
                        and (lower(i.name) like lower(concat('%', :search, '%'))
                          or lower(i.note) like lower(concat('%', :search, '%')))
                  )
              )
            order by o.createdAt asc
            """)
    List<Order> findKitchenOrders(
            @Param("kitchenStatuses") Collection<OrderStatus> kitchenStatuses,
            @Param("status") OrderStatus status,
            @Param("from") Instant from,
            @Param("to") Instant to,
            @Param("search") String search
    );

    /**
     * Same filters as findKitchenOrders without the open-session and kitchen-status limits. Newest
     * first.
     */
    @Query("""
            select distinct o
            from Order o
            join fetch o.deskSession session
            join fetch session.desk desk
            left join fetch o.waiter waiter
            left join fetch o.items item
            where (:status is null or o.status = :status)
              and o.createdAt >= :from
              and o.createdAt < :to
              and (
                  :search = ''
                  or lower(str(o.id)) like lower(concat('%', :search, '%'))
                  or lower(desk.name) like lower(concat('%', :search, '%'))
                  or lower(waiter.username) like lower(concat('%', :search, '%'))
                  or lower(o.note) like lower(concat('%', :search, '%'))
                  or exists (
                      select 1 from OrderItem i
                      where i.order = o
                        and (lower(i.name) like lower(concat('%', :search, '%'))
                          or lower(i.note) like lower(concat('%', :search, '%')))
                  )
              )
            order by o.createdAt desc
            """)
    List<Order> findHistoryOrders(
            @Param("status") OrderStatus status,
            @Param("from") Instant from,
            @Param("to") Instant to,
            @Param("search") String search
    );
}
