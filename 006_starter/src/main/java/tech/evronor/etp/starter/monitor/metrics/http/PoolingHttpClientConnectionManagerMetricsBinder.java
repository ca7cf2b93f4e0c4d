package tech.evronor.etp.starter.monitor.metrics.http;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.core5.pool.ConnPoolControl;

/**
 * HTTP 连接池指标 (leased, available, pending, max), 由 Micrometer 的 hc5 绑定器完成;
 * name 为绑定器名称, pool 为 pool 标签的值.
 */
public class PoolingHttpClientConnectionManagerMetricsBinder
        extends io.micrometer.core.instrument.binder.httpcomponents.hc5.PoolingHttpClientConnectionManagerMetricsBinder {

    public PoolingHttpClientConnectionManagerMetricsBinder(ConnPoolControl<HttpRoute> manager, String name, String pool) {
        super(manager, name, "pool", pool);
    }
}
