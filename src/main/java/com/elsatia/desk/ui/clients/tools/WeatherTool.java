/*
 * Keeps a cached text report of current weather for five fixed cities and serves it through a tool
 * method. On startup, init fetches once and then schedules refreshWeather on one background
 * thread, running again 30 minutes after each run ends. refreshWeather sends all city coordinates
 * in a single Open-Meteo request and pairs each result with a city by position. It builds a
 * Russian-language report and replaces the shared weatherReport string. getWeather only reads that
 * string, so tool calls never wait on the network, and a failed or empty fetch keeps the previous
 * report.
 */
package com.elsatia.desk.ui.clients.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

@Service
public class WeatherTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(WeatherTool.class);

    /**
     * Default base URL, used when the weather.url property is not set.
     */
    private static final String OPEN_METEO_URL = "https://api.open-meteo.com/v1/forecast";
    /**
     * Serves as both the initial delay and the delay between refreshes; the synchronous fetch in
     * init covers the first interval.
     */
    private static final int REFRESH_MINUTES = 30;

    /**
     * Order matters, because refreshWeather sends coordinates in this order and pairs the i-th API
     * result with the i-th city.
     */
    private static final List<City> CITIES = List.of(
            new City("Уфа",          54.7355, 55.9582),
            new City("Стерлитамак",  53.6302, 55.9509),
            new City("Салават",      53.3568, 55.9061),
            new City("Нефтекамск",   56.0880, 54.2478),
            new City("Октябрьский",  54.4788, 53.4750)
    );

    /**
     * Maps WMO weather interpretation codes, as returned in weather_code, to Russian descriptions;
     * codes not listed are shown as unknown.
     */
    private static final Map<Integer, String> WMO_CODES = Map.ofEntries(
            Map.entry(0, "ясно"),
            Map.entry(1, "преимущественно ясно"),
            Map.entry(2, "переменная облачность"),
            Map.entry(3, "пасмурно"),
            Map.entry(45, "туман"),
            Map.entry(48, "изморозь"),
            Map.entry(51, "лёгкая морось"),
            Map.entry(53, "умеренная морось"),
            Map.entry(55, "сильная морось"),
            Map.entry(56, "ледяная морось"),
            Map.entry(57, "сильная ледяная морось"),
            Map.entry(61, "небольшой дождь"),
            Map.entry(63, "умеренный дождь"),
            Map.entry(65, "сильный дождь"),
            Map.entry(66, "ледяной дождь"),
            Map.entry(67, "сильный ледяной дождь"),
            Map.entry(71, "небольшой снег"),
            Map.entry(73, "умеренный снег"),
            Map.entry(75, "сильный снег"),
            Map.entry(77, "снежная крупа"),
            Map.entry(80, "ливень"),
            Map.entry(81, "сильный ливень"),
            Map.entry(82, "шквальный ливень"),
            Map.entry(85, "снегопад"),
            Map.entry(86, "сильный снегопад"),
            Map.entry(95, "гроза"),
            Map.entry(96, "гроза с градом"),
            Map.entry(99, "сильная гроза с градом")
    );

    private final WebClient webClient;
    /**
     * A single thread means refreshes never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Placeholder returned until the first successful refresh; after that it holds the last good
     * report.
     */
    private String weatherReport = "Погода ещё не загружена.";

    /**
     * The placeholder falls back to OPEN_METEO_URL when weather.url is absent.
     */
    public WeatherTool(@Value("${weather.url:" + OPEN_METEO_URL + "}") String weatherUrl) {
        this.webClient = WebClient.builder()
                .baseUrl(weatherUrl)
                .build();
    }

    @PostConstruct
    private void init() {
        // The first fetch runs synchronously during bean initialization, so startup waits for it,
        // while its errors are caught inside refreshWeather.
        refreshWeather();
        // Fixed delay counts from the end of each run, so a slow request pushes later runs back
        // instead of stacking them.
        scheduler.scheduleWithFixedDelay(this::refreshWeather, REFRESH_MINUTES, REFRESH_MINUTES, TimeUnit.MINUTES);
    }

    @PreDestroy
    private void stop() {
        // Lets a running refresh finish but starts no new ones.
        scheduler.shutdown();
    }

    @Tool(description = """
            Получить текущую погоду в 5 крупных городах Башкортостана: Уфа, Стерлитамак, Салават, Нефтекамск, Октябрьский.
            Примеры запросов: 'какая погода в башкирии', 'погода в уфе', 'что на улице', 'погода в башкортостане'
            """)
    public String getWeather() {
        LOGGER.info("Tool call getWeather");
        // Returns the cached text without contacting the API.
        return weatherReport;
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    private void refreshWeather() {
        try {
            // Comma-joined lists such as "54.7355,53.6302,…" let one request cover every city.
            var lats = CITIES.stream().map(c -> String.valueOf(c.lat)).collect(Collectors.joining(","));
            var lons = CITIES.stream().map(c -> String.valueOf(c.lon)).collect(Collectors.joining(","));

            // Several coordinate pairs yield one result per location, which bodyToFlux decodes as
            // separate elements; block makes the scheduler thread wait for the whole body.
            var response = webClient.get()
                    .uri(uriBuilder -> uriBuilder
                            .queryParam("latitude", lats)
                            .queryParam("longitude", lons)
                            .queryParam("current", "temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m")
                            .queryParam("timezone", "auto")
                            .build())
                    .retrieve()
                    .bodyToFlux(WeatherApiResponse.class)
                    .collectList()
                    .block();

            // Returning here leaves the old report untouched.
            if (response == null || response.isEmpty()) {
                LOGGER.warn("Weather API returned null/empty response");
                return;
            }

            var sb = new StringBuilder();
            // The timestamp comes from the server's local clock in day.month.year hours:minutes
            // form.
            sb.append("Погода в Башкортостане на ").append(LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")))
                    .append(":\n");

            // One result per requested coordinate pair, matched to CITIES by index
            for (int i = 0; i < CITIES.size() && i < response.size(); i++) {
                City city = CITIES.get(i);
                WeatherApiResponse weather = response.get(i);
                // Skips a city whose result lacks a current block; the loop bound also stops at
                // the shorter of the two lists.
                if (weather == null || weather.current() == null) continue;

                CurrentWeather cur = weather.current();
                // Null codes and unlisted codes both read as unknown.
                String desc = cur.weather_code == null ? "неизвестно" : WMO_CODES.getOrDefault(cur.weather_code, "неизвестно");

                // A missing temperature prints as no data, a missing feels-like value is omitted,
                // and missing humidity or wind prints "?".
                sb.append("\n")
                        .append(city.name)
                        .append(": ")
                        .append(cur.temperature_2m != null ? formatTemp(cur.temperature_2m) + "°C" : "нет данных")
                        .append(cur.apparent_temperature != null ? " (ощущается " + formatTemp(cur.apparent_temperature) + "°C)" : "")
                        .append(", влажность ").append(cur.relative_humidity_2m != null ? String.format("%.0f", cur.relative_humidity_2m) : "?").append("%")
                        .append(", ветер ").append(cur.wind_speed_10m != null ? String.format("%.1f", cur.wind_speed_10m) : "?").append(" м/с")
                        .append(", код ").append(cur.weather_code).append(" (").append(desc).append(")");
            }

            // Assigned only after the full text is built, so readers get either the old report or
            // the complete new one.
            weatherReport = sb.toString();
            LOGGER.info("Weather updated:\n{}", weatherReport);

        } catch (Exception e) {
            // Catching everything keeps the schedule alive, since an exception escaping a
            // scheduleWithFixedDelay task cancels all later runs.
            LOGGER.error("Failed to refresh weather", e);
        }
    }

    /**
     * Always shows a sign and one decimal, so 2.0 gives "+2.0" and -3.46 gives "-3.5", with the
     * decimal separator taken from the default locale.
     */
    private static String formatTemp(double t) {
        return String.format("%+.1f", t);
    }

    // ------------------------------------------------------------------
    // Data classes — response DTOs & internal city record
    // ------------------------------------------------------------------

    private record City(String name, double lat, double lon) {
    }

    /**
     * Only current is read, and every other field of a result is ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record WeatherApiResponse(
            CurrentWeather current
    ) {
    }

    /**
     * Component names match the requested current variables so Jackson binds them by name, and
     * boxed types let absent values arrive as null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record CurrentWeather(
            Double temperature_2m,
            Double relative_humidity_2m,
            Double apparent_temperature,
            Integer weather_code,
            Double wind_speed_10m
    ) {
    }
}
