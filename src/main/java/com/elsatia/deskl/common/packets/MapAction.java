/*
 * The two commands a MapCommandDto can carry: whole map or place.
 */
package com.elsatia.deskl.common.packets;

public enum MapAction {
    OPEN_MAP, OPEN_PLACE
}
