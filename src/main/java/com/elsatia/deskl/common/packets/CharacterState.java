/*
 * The four states a character can be in, carried by CharacterStateDto.
 */
package com.elsatia.deskl.common.packets;

public enum CharacterState {
    IDLE, LISTENING, THINKING, TALKING
}
