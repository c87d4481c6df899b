/*
 * Tells desk clients to open the map or one place on it.
 */
package com.elsatia.deskl.common.packets;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MapCommandDto {
    public MapAction action;
    public String place;
}
