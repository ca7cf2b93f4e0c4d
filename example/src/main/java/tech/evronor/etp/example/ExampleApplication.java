/*
 * Runs the example as a Spring Boot app whose beans the starter picks up. The connection manager
 * bean is shared with the RestTemplate built on it, and the Dao is built directly on the Druid
 * bean, so both the pool metrics and the data access go through the same instances.
 */
package tech.evronor.etp.example;

import com.alibaba.druid.pool.DruidDataSource;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.auth.service.UserDetailService;
import tech.evronor.etp.auth.service.impl.InMemoryUserDetailService;

/**
 * The app's part for the starter: a Druid data source on H2 with a Nutz Dao (audit log, pool
 * metrics), the user store when OpenID Connect is off, and a pooled RestTemplate (chain health
 * check, HTTP pool metrics).
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean(initMethod = "init", destroyMethod = "close")
    DruidDataSource dataSource() {
        DruidDataSource dataSource = new DruidDataSource();
        // A fixed database name, so every connection in the JVM reaches the same in-memory H2
        // database; DB_CLOSE_DELAY=-1 keeps it until the JVM ends.
        dataSource.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        // Druid runs this query to check pooled connections.
        dataSource.setValidationQuery("SELECT 1");
        return dataSource;
    }

    @Bean
    Dao dao(DruidDataSource dataSource) {
        return new NutDao(dataSource);
    }

    @Bean
    @ConditionalOnProperty(name = "etp.oidc.enabled", havingValue = "false", matchIfMissing = true)
    UserDetailService userDetailService() {
        return new InMemoryUserDetailService();
    }

    @Bean
    PoolingHttpClientConnectionManager connectionManager() {
        return new PoolingHttpClientConnectionManager();
    }

    @Bean
    RestTemplate restTemplate(PoolingHttpClientConnectionManager connectionManager) {
        // Uses the manager bean above, so its pool is the one the client sends through.
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(
                HttpClients.custom().setConnectionManager(connectionManager).build()));
    }
}
