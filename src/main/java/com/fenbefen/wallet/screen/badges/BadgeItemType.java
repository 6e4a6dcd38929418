/*
 * Five kinds of badge-screen items: head, grid, list, profile and detail header.
 */
package com.fenbefen.wallet.screen.badges;

public enum BadgeItemType {
    TYPE_HEAD,
    TYPE_ITEM_GRID,
    TYPE_ITEM_LIST,
    TYPE_ITEM_PROFILE,
    TYPE_DETAIL_HEADER
}
