package com.elsatia.desk.ui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DeskUiApplication {

    /**
     * JobsTest calls init() itself, since a test context never runs this main method.
     */
    public static void main(String[] args) {
        // The conversation loop and the state broadcaster start once every bean is up.
        SpringApplication.run(DeskUiApplication.class, args).getBean(ConversationService.class).init();
    }
}
