/*
 * Wires monitoring beans into a Spring Boot application from the etp.monitor properties. Druid
 * pool metadata, a Druid stat filter and per-pool Druid metrics are created only when a
 * DruidDataSource bean exists and etp.monitor.druid.enabled is true. Connection-pool metrics for
 * HTTP clients need a PoolingHttpClientConnectionManager bean and etp.monitor.http.enabled. A
 * HealthChecker built on the application's RestTemplate feeds the chain health indicator, which
 * also takes the configured services and interval. An actuator filter, built from the security
 * settings, is created unconditionally and registered on the configured paths.
 */
package tech.evronor.etp.starter.monitor;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;

import jakarta.servlet.Filter;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.metrics.jdbc.DataSourcePoolMetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.starter.monitor.filter.ActuatorFilter;
import tech.evronor.etp.starter.monitor.health.ChainHealthIndicator;
import tech.evronor.etp.starter.monitor.health.HealthChecker;
import tech.evronor.etp.starter.monitor.metrics.druid.DruidDataSourcePoolMetadata;
import tech.evronor.etp.starter.monitor.metrics.druid.DruidMetrics;
import tech.evronor.etp.starter.monitor.metrics.http.PoolingHttpClientConnectionManagerMetricsBinder;

/**
 * 监控配置类
 * <p>
 * Runs before the data source pool metrics configuration, so that its Druid pool metadata
 * provider is there when that configuration looks for one.
 */
@AllArgsConstructor
@AutoConfiguration(before = DataSourcePoolMetricsAutoConfiguration.class)
@EnableConfigurationProperties(MonitorConfigurationProperties.class)
public class MonitorAutoConfiguration {
    /**
     * Filled through the Lombok-generated constructor; read by the chain indicator, actuator
     * filter and filter registration beans.
     */
    private final MonitorConfigurationProperties config;

    /**
     * Matched case-insensitively and cut from the end of data source bean names to form the names
     * that key the Druid metrics.
     */
    private static final String DATASOURCE_SUFFIX = "dataSource";

    /**
     * Create a druid data source pool metadata provider bean.
     *
     * @return new {@link DataSourcePoolMetadataProvider}
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnExpression("${etp.monitor.druid.enabled:false}")
    DataSourcePoolMetadataProvider dataSourcePoolMetadataProvider() {
        // Returns null for any data source that does not unwrap to a DruidDataSource, so this
        // provider gives no metadata for other pool types.
        return (dataSource) -> {
            // Unwrapping reaches a Druid pool even when the bean is a wrapper or proxy around it.
            var druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            if (druidDataSource != null) {
                return new DruidDataSourcePoolMetadata(druidDataSource);
            }
            return null;
        };
    }

    /**
     * Create a stat filter bean for druid data source pool metrics.
     *
     * @return new {@link StatFilter}
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnClass(StatFilter.class)
    @ConditionalOnExpression("${etp.monitor.druid.enabled:false}")
    @ConditionalOnMissingBean
    StatFilter statFilter() {
        return new StatFilter();
    }

    /**
     * Create a druid metrics bean to register druid data source pool metadata
     * producer.
     *
     * @param dataSourcesProvider {@link DataSource} map provider
     * @return new {@link DruidMetrics}
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnExpression("${etp.monitor.druid.enabled:false}")
    DruidMetrics druidMetrics(ObjectProvider<Map<String, DataSource>> dataSourcesProvider) {
        // With no DataSource map available, the empty default makes the loop do nothing and the
        // method return null.
        var dataSourceMap = dataSourcesProvider.getIfAvailable(HashMap::new);
        var druidDataSourceMap = new HashMap<String, DruidDataSource>(2);
        dataSourceMap.forEach((name, dataSource) -> {
            var druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            if (druidDataSource != null) {
                // Keys are shortened bean names, e.g. "orderDataSource" becomes "order"; if two
                // beans shorten to the same key, the one visited later replaces the earlier.
                druidDataSourceMap.put(getDataSourceName(name), druidDataSource);
            }
        });
        // Null when no bean unwrapped to a Druid pool; otherwise all found pools go to one
        // DruidMetrics.
        return druidDataSourceMap.isEmpty() ? null : new DruidMetrics(druidDataSourceMap);
    }

    private static String getDataSourceName(String beanName) {
        // The length check keeps a bean named just "dataSource" (in any case) whole rather than
        // cutting it to an empty string; "readDATASOURCE" becomes "read".
        if (beanName.length() > DATASOURCE_SUFFIX.length() && StringUtils.endsWithIgnoreCase(beanName, DATASOURCE_SUFFIX)) {
            return beanName.substring(0, beanName.length() - DATASOURCE_SUFFIX.length());
        }
        return beanName;
    }

    @Bean
    @ConditionalOnBean(RestTemplate.class)
    HealthChecker healthChecker(RestTemplate restTemplate) {
        return new HealthChecker(restTemplate);
    }

    /**
     * Depends on the HealthChecker bean above, which exists only when a RestTemplate bean does.
     */
    @Bean
    @ConditionalOnExpression("${etp.monitor.chain.enabled:false}")
    ChainHealthIndicator chainHealthIndicator(HealthChecker healthChecker) {
        // Passes the configured chain services and the top-level interval, which defaults to 10.
        return new ChainHealthIndicator(config.getChain().getServices(), config.getInterval(), healthChecker);
    }

    @Bean
    @ConditionalOnBean(PoolingHttpClientConnectionManager.class)
    @ConditionalOnExpression("${etp.monitor.http.enabled:false}")
    PoolingHttpClientConnectionManagerMetricsBinder httpClientConnectionManagerMetricsBinder(PoolingHttpClientConnectionManager manager) {
        return new PoolingHttpClientConnectionManagerMetricsBinder(manager, "default", "default");
    }

    @Bean
    ActuatorFilter actuatorFilter() {
        return new ActuatorFilter(config.getSecurity().getIpWhitelist(), config.getSecurity().isAllowPrivate());
    }

    @Bean
    FilterRegistrationBean<Filter> registerAuthFilter(ActuatorFilter actuatorFilter) {
        var registration = new FilterRegistrationBean<Filter>();
        registration.setFilter(actuatorFilter);
        registration.addUrlPatterns(config.getSecurity().getPaths());
        registration.setName("actuatorFilter");
        // Order 1 places this filter early among registered servlet filters, since lower orders
        // run first.
        registration.setOrder(1);
        return registration;
    }
}
