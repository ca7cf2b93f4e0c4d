/*
 * Adapts a Druid connection pool to Spring Boot's generic pool metadata, so its active
 * connections, maximum, minimum, validation query and auto-commit default can be read like any
 * other pool's.
 */
package tech.evronor.etp.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

/**
 * DruidDataSource 连接池元数据
 */
public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {

    public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Integer getActive() {
        return getDataSource().getActiveCount();
    }

    @Override
    public Integer getMax() {
        return getDataSource().getMaxActive();
    }

    @Override
    public Integer getMin() {
        // The minimum-idle setting is what gets reported as the pool minimum.
        return getDataSource().getMinIdle();
    }

    @Override
    public String getValidationQuery() {
        return getDataSource().getValidationQuery();
    }

    @Override
    public Boolean getDefaultAutoCommit() {
        return getDataSource().isDefaultAutoCommit();
    }
}
