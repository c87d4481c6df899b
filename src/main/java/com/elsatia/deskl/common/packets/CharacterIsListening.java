package com.elsatia.deskl.common.packets;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Sent by a client to switch listening on (true) or off (false).
 */
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CharacterIsListening {
    /**
     * False makes the server suppress recognised speech until true arrives again.
     */
    public boolean state;
}
