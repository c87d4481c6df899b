package com.elsatia.deskl.common.packets;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * What the character does now, with the subtitle shown under it; isDirty marks a change not yet
 * sent to the clients.
 */
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CharacterStateDto {
    public CharacterState state;
    /**
     * Holds the heard phrase while LISTENING, THINKING and TALKING, as the tests expect.
     */
    public String subtitle;
    public boolean isDirty;
}
