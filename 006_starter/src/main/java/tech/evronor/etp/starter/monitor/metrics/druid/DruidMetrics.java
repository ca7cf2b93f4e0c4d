/*
 * Registers six Micrometer gauges for each Druid pool in the map. Each gauge is tagged name with
 * the pool's map key. Each reads its value from the data source whenever the registry samples it,
 * so the numbers are live rather than copied at binding. Max and min idle are configured limits,
 * while the other gauges are running counts and a peak.
 */
package tech.evronor.etp.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Map;
import java.util.function.ToDoubleFunction;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

/**
 * Druid 连接池指标, 以数据源名称为 name 标签.
 */
@RequiredArgsConstructor
public class DruidMetrics implements MeterBinder {
    private final Map<String, DruidDataSource> dataSources;

    @Override
    public void bindTo(@NonNull MeterRegistry registry) {
        // Pools share the same metric names and differ only by the name tag, e.g.
        // druid.connections.active{name=master} and druid.connections.active{name=slave}.
        dataSources.forEach((name, dataSource) -> {
            gauge(registry, name, dataSource, "druid.connections.active", "当前借出的连接数", DruidDataSource::getActiveCount);
            gauge(registry, name, dataSource, "druid.connections.max", "最大连接数", DruidDataSource::getMaxActive);
            gauge(registry, name, dataSource, "druid.connections.min.idle", "最小空闲连接数", DruidDataSource::getMinIdle);
            gauge(registry, name, dataSource, "druid.connections.pooling", "池中空闲的连接数", DruidDataSource::getPoolingCount);
            gauge(registry, name, dataSource, "druid.connections.wait.threads", "等待连接的线程数", DruidDataSource::getWaitThreadCount);
            gauge(registry, name, dataSource, "druid.connections.active.peak", "借出连接数的峰值", DruidDataSource::getActivePeak);
        });
    }

    private void gauge(MeterRegistry registry, String name, DruidDataSource dataSource, String metric,
                       String description, ToDoubleFunction<DruidDataSource> value) {
        Gauge.builder(metric, dataSource, value).description(description).tag("name", name).register(registry);
    }
}
