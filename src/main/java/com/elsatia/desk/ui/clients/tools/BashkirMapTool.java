/*
 * Exposes a list of places, loaded once from map.json on the classpath, to the chat model as three
 * callable tools. searchPlaces, openMap and a successful openPlace each send a MapCommandDto
 * through VoiceServer.broadcast and then ask NiriClient to focus the map window. Every tool
 * returns a text reply for the model. Place listings and failed lookups both use
 * allPlacesToOneString.
 */
package com.elsatia.desk.ui.clients.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elsatia.desk.ui.clients.NiriClient;
import com.elsatia.desk.ui.server.VoiceServer;
import com.elsatia.deskl.common.packets.MapAction;
import com.elsatia.deskl.common.packets.MapCommandDto;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class BashkirMapTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(BashkirMapTool.class);
    private static final String POI_DATA_PATH = "map.json";
    /**
     * Resolved through getObject on each tool call rather than held as a VoiceServer from
     * construction.
     */
    private final ObjectProvider<VoiceServer> voiceServerProvider;
    private final NiriClient niriClient;
    /**
     * Starts empty and is replaced only when map.json is read without an IOException, so after a
     * load failure the tools still run with no places.
     */
    private List<MapPlace> places = new ArrayList<>();
    private final ObjectMapper objectMapper;

    public BashkirMapTool(ObjectProvider<VoiceServer> voiceServerProvider, NiriClient niriClient,
                          ObjectMapper objectMapper) {
        this.voiceServerProvider = voiceServerProvider;
        this.niriClient = niriClient;
        this.objectMapper = objectMapper;
    }

    /**
     * Unknown JSON fields are ignored, so map.json may carry more per-point data than title and
     * description.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record MapPlace(String title, String description) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record MapData(List<MapPlace> points) {
    }

    @PostConstruct
    private void init() {
        try {
            var resource = new ClassPathResource(POI_DATA_PATH);
            var data = objectMapper.readValue(resource.getInputStream(), MapData.class);
            places = data.points;
            LOGGER.info("Places: " + allPlacesToOneString());
        } catch (IOException e) {
            LOGGER.error("Failed to load map data", e);
        }
    }

    @Tool(description = """
            Список достопремечательностей, поиск достопремечательностей
            Примеры вопросов: 'найди достопримечательности', 'что есть в башкирии', 'что посетить в башкирии', 'какие достопримечательности башкортостана'
            """)
    public String searchPlaces(@ToolParam(description = "Запрос на поиск достопримечательностей") String placeName) {
        LOGGER.info("Tool call searchPlaces, {}", placeName);
        // The query argument is only logged; the result is the full place list whatever its value.
        voiceServerProvider.getObject().broadcast(new MapCommandDto(MapAction.OPEN_MAP, ""));
        niriClient.focusMapWindow();
        return allPlacesToOneString();
    }

    @Tool(description = """
            Показать карту на экране
            Примеры запросов: Покажи карту, Открой карту, Включи кату, карта
            """)
    public String openMap(@ToolParam(description = "Можно оставить пустым") String placeName) {
        // placeName is unused. The command always carries OPEN_PLACE with the literal "map".
        voiceServerProvider.getObject().broadcast(new MapCommandDto(MapAction.OPEN_PLACE, "map"));
        niriClient.focusMapWindow();
        return "Хорошо, открываю";
    }

    @Tool(description = """
            Открыть конкретное место на интерактивной карте по его названию.
            Примеры запросов: 'открой Куштау', 'покажи Уфу на карте', 'где находится куштау'
            """)
    public String openPlace(@ToolParam(description = "Точное название места для отображения на карте") String placeName) {
        LOGGER.info("Tool call openPlace: {}", placeName);
        // The query is lowercased and stripped, then matched as a substring of each lowercased
        // title, and the first match in file order wins. For example, " Куштау" becomes "куштау"
        // and matches any title containing that word. A blank query matches the first place, if
        // there is one, since every string contains the empty string.
        var q = placeName.toLowerCase().strip();
        return places.stream()
                .filter(it -> it.title().toLowerCase().contains(q))
                .findFirst()
                .map(it -> {
                    LOGGER.info("Sent MapCommandDto to open place: {}", q);
                    // The broadcast carries the normalized query, not the matched title.
                    voiceServerProvider.getObject().broadcast(new MapCommandDto(MapAction.OPEN_PLACE, q));
                    niriClient.focusMapWindow();
                    return "Открываю карту с " + q;
                })
                .orElseGet(() -> {
                    LOGGER.info("Place not found: {}", q);
                    // When nothing matches, the reply includes the normalized query followed by
                    // the full place list.
                    return "Место не найдено: " + q + ". Доступные места: " + allPlacesToOneString();
                });
    }


    private String allPlacesToOneString() {
        // Each place becomes a label-prefixed title and description entry, and the entries are
        // joined with a semicolon and a newline.
        return places.stream().map(it -> "название: " + it.title + " описание: " + it.description).collect(Collectors.joining("; \n "));
    }
}
