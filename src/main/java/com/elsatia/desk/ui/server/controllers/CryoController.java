/*
 * Runtime-retained annotation carrying a single Class value.
 */
package com.elsatia.desk.ui.server.controllers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CryoController {
    Class value();
}
