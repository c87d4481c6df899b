/*
 * Builds a NamedParameterJdbcTemplate over a given DataSource for running SQL with named
 * parameters.
 */
package com.elsatia.desk.ui.server.config;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class DbConfig {


    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

}
