/*
 * Builds the pooled JDBC DataSource over an embedded Derby database under derby.root.folder. Both
 * the user password and the boot password come from RegisterUtil.getPassword. Its Windows API
 * exceptions propagate from the bean method, so if either call fails no DataSource is created and
 * context startup fails.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.lenovo.research.cv.lgpt.sc.application.util.RegisterUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfig {
    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);
    @Value("${derby.root.folder}")
    private String derbyPath;

    @Bean
    public HikariDataSource dataSource() throws InitializationFailedException, WinAPICallFailedException {
        String password = RegisterUtil.getPassword("db.password", 18);
        String encrypt = RegisterUtil.getPassword("db.encrypt", 8);

        HikariConfig config = new HikariConfig();
        config.setDriverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
        // The database lives in a data subfolder and is created on first connection if absent. It
        // is stored with AES encryption keyed by the boot password in the URL, so reopening an
        // existing database needs the same boot password.
        config.setJdbcUrl("jdbc:derby:" + derbyPath + "/data;create=true;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKeyLength=256;bootPassword=" + encrypt);
        config.setUsername("aiNow");
        config.setPassword(password);
        // At most ten connections are held in the pool at once.
        config.setMaximumPoolSize(10);
        return new HikariDataSource(config);
    }

}
