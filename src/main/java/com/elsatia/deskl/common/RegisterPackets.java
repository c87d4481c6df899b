package com.elsatia.deskl.common;

import com.elsatia.deskl.common.packets.CharacterIsListening;
import com.elsatia.deskl.common.packets.CharacterMetadata;
import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.CharacterStateDto;
import com.elsatia.deskl.common.packets.MapAction;
import com.elsatia.deskl.common.packets.MapCommandDto;
import com.elsatia.deskl.common.packets.PhraseDto;
import com.elsatia.deskl.common.packets.SwitchCharacterRequest;
import com.esotericsoftware.kryo.Kryo;

import java.time.Instant;

/**
 * Registers the packets in one fixed order, so the server and the desk client give each class the
 * same id. Add new packets at the end only.
 */
public final class RegisterPackets {

    private RegisterPackets() {
    }

    public static void register(Kryo kryo) {
        // Kryo writes enums by ordinal, so reordering the constants of CharacterState or MapAction
        // also breaks older clients.
        kryo.register(CharacterState.class);
        kryo.register(CharacterStateDto.class);
        kryo.register(CharacterMetadata.class);
        kryo.register(CharacterIsListening.class);
        kryo.register(MapAction.class);
        kryo.register(MapCommandDto.class);
        kryo.register(SwitchCharacterRequest.class);
        // Instant is registered because PhraseDto carries one.
        kryo.register(Instant.class);
        kryo.register(PhraseDto.class);
    }
}
