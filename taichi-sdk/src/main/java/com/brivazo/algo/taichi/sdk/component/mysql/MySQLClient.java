/*
 * Builds a HikariCP connection pool from the system configuration and hands out pooled JDBC
 * connections. init must run before getConnection, because the data source stays null until init
 * sets it.
 */
package com.brivazo.algo.taichi.sdk.component.mysql;

import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * MySQL客户端
 *
 */
public class MySQLClient {

    /**
     * Set only by init. Calling getConnection before init fails on a null reference instead of
     * returning null, because that failure is not an SQLException.
     */
    private DataSource dataSource = null;


    public void init() {
        // initialize HikariCp
        HikariConfig config = new HikariConfig();
        // Every setting is read from the system configuration once, when init runs, and the pool
        // is built from that snapshot.
        config.setJdbcUrl(ConfigManager.getSystemConfiguration().getString("mysql.jdbc-url"));
        config.setUsername(ConfigManager.getSystemConfiguration().getString("mysql.username"));
        config.setPassword(ConfigManager.getSystemConfiguration().getString("mysql.password"));

        config.setConnectionTimeout(ConfigManager.getSystemConfiguration().getLongValue("mysql.hikari.connectionTimeout"));
        config.setIdleTimeout(ConfigManager.getSystemConfiguration().getLongValue("mysql.hikari.idleTimeout"));
        config.setMaximumPoolSize(ConfigManager.getSystemConfiguration().getIntValue("mysql.hikari.maximumPoolSize"));

        dataSource = new HikariDataSource(config);
    }

    /**
     * Returns a pooled connection, or null after printing the stack trace if the pool throws
     * SQLException. Callers must check for null and close the connection to hand it back to the
     * pool.
     */
    public Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (SQLException exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
