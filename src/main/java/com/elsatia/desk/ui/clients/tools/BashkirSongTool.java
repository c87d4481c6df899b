/*
 * Loads a list of songs, each a title and lyrics, from a JSON classpath resource once at startup
 * and exposes two Spring AI tools over that in-memory list. searchSong matches case-insensitively
 * by title first and falls back to lyrics only when no title matches. reciteSong returns one song
 * by whole title, ignoring case, or else lists every known title. If loading fails, the list stays
 * empty and both tools return their not-found messages.
 */
package com.elsatia.desk.ui.clients.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class BashkirSongTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(BashkirSongTool.class);

    private static final String SONGS_PATH = "songs/songs.json";

    private final ObjectMapper objectMapper;

    /**
     * Starts empty and is replaced by init, so it stays empty when the resource cannot be read.
     */
    private List<Song> songs = new ArrayList<>();

    public BashkirSongTool(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Extra JSON fields on each entry are ignored; only title and lyrics are mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record Song(String title, String lyrics) {
    }

    @PostConstruct
    private void init() {
        try {
            ClassPathResource resource = new ClassPathResource(SONGS_PATH);
            // A collection type is built explicitly because List<Song>.class cannot express the
            // element type after erasure.
            songs = objectMapper.readValue(resource.getInputStream(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, Song.class));
        } catch (IOException e) {
            // The error is logged and swallowed, so the bean still starts with an empty song list.
            LOGGER.error("Failed to load songs data", e);
        }
    }

    @Tool(description = """
            Поиск башкирских песен по названию или тексту.
            Примеры запросов: 'найди песню про Буранбай', 'песни', 'поиск песен', 'какие песни знаешь'
            """)
    public String searchSong(@ToolParam(description = "Поисковый запрос для поиска песен") String query) {
        LOGGER.info("Tool call searchSong: {}", query);

        // Query and fields are both lowercased, so "урал" matches a title "Урал"; an empty query
        // is contained in every title and returns them all.
        var q = query.toLowerCase();
        String titleSearch = songs.stream()
                .filter(it -> it.title().toLowerCase().contains(q))
                .map(Song::title)
                .collect(Collectors.joining(", "));

        // Titles take priority: lyrics are searched only when no title matched, and a lyric match
        // returns the title together with the full lyrics.
        if (Strings.isNotBlank(titleSearch))
            return titleSearch;

        String lyricsSearch = songs.stream()
                .filter(it -> it.lyrics().toLowerCase().contains(q))
                .map(it -> it.title() + ": " + it.lyrics())
                .collect(Collectors.joining(", "));

        if (Strings.isNotBlank(lyricsSearch))
            return lyricsSearch;

        return "Ничего не найдено по запросу: " + query;
    }

    @Tool(description = """
            Прочитать полный текст известной башкирской песни по её названию.
            Примеры запросов: 'расскажи песню Урал', 'текст песни Ҡурай', 'спой Сыбай ҡашҡа'
            """)
    public String reciteSong(@ToolParam(description = "Точное название песни для чтения") String songName) {
        LOGGER.info("Tool call reciteSong: {}", songName);

        // The whole title must match, ignoring case; with duplicate titles the first in file order
        // wins.
        return songs.stream()
                .filter(it -> it.title().equalsIgnoreCase(songName))
                .findFirst()
                .map(it -> it.title() + "\n\n" + it.lyrics())
                .orElseGet(() -> "Песня не найдена: " + songName + ". Доступные песни: " + allSongsToOneString());
    }

    private String allSongsToOneString() {
        return songs.stream().map(Song::title).collect(Collectors.joining(", "));
    }

}
