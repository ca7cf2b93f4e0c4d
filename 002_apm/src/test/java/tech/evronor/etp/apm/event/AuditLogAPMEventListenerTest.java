/*
 * Runs AuditLogAPMEventListener against a fresh in-memory H2 database with a monthly table policy
 * and checks which published calls become audit rows. publish builds a call log and an event for a
 * named method of the sample controller, and rows reads the current month's table back through
 * TableName.run. A method with @Tag and @Operation writes one row carrying the tag description and
 * the operation summary. An @APMIgnore method, or one without @Operation, writes nothing.
 */
package tech.evronor.etp.apm.event;

import static org.assertj.core.api.Assertions.assertThat;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Dao;
import org.nutz.dao.TableName;
import org.nutz.dao.impl.NutDao;
import org.nutz.lang.Times;

import tech.evronor.etp.apm.APMIgnore;
import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.apm.event.audit.AuditLog;
import tech.evronor.etp.apm.event.audit.DefaultTableSuffixProvider;
import tech.evronor.etp.apm.event.audit.Policy;

class AuditLogAPMEventListenerTest {

    @Tag(name = "orders", description = "订单")
    static class OrderController {
        @Operation(summary = "下单")
        public String place(Object[] items, Map<String, Object> extra, Item item) {
            return "ok";
        }

        @APMIgnore
        @Operation(summary = "忽略")
        public void ignored() {
        }

        public void untagged() {
        }
    }

    record Item(String name, int count) {
    }

    Dao dao;
    AuditLogAPMEventListener listener;
    /**
     * Uses the same yyyyMM pattern as Policy.MONTH, so this suffix names the table the listener
     * writes to.
     */
    String suffix = Times.format("yyyyMM", Times.now());

    @BeforeEach
    void setUp() {
        JdbcDataSource ds = new JdbcDataSource();
        // System.nanoTime in the URL gives each test its own database; otherwise DB_CLOSE_DELAY=-1
        // would keep the previous test's tables and rows.
        ds.setURL("jdbc:h2:mem:audit" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        dao = new NutDao(ds);
        listener = new AuditLogAPMEventListener(dao, "app", new DefaultTableSuffixProvider(Policy.MONTH));
        listener.init();
    }

    void publish(String method, Object... args) throws Exception {
        APMLog log = APMLog.builder().url("/orders").user("bob").args(args).returnObj("ok")
                .actionTime(Times.now()).httpMethod("POST").clientIp("127.0.0.1").build();
        // The method is found by name among the public methods, and orElseThrow fails the test if
        // no such method exists.
        listener.onApplicationEvent(APMEvent.build(log, false, Map.of(), OrderController.class,
                java.util.Arrays.stream(OrderController.class.getMethods())
                        .filter(m -> m.getName().equals(method)).findFirst().orElseThrow()));
    }

    List<AuditLog> rows() {
        // The one-element array lets the lambda passed to TableName.run hand its result back,
        // because a local variable used in a lambda must be effectively final.
        List<AuditLog>[] rows = new List[1];
        // If the table was never created, an empty list is returned instead of querying a missing
        // table; the nothing-written test relies on this.
        TableName.run(suffix, () -> rows[0] = dao.exists(AuditLog.class) ? dao.query(AuditLog.class, null) : List.of());
        return rows[0];
    }

    @Test
    void taggedOperationWritesOneRowToThisMonthsTable() throws Exception {
        publish("place", new Object[]{"a", 1}, Map.of("k", "v"), new Item("pen", 2));

        assertThat(dao.exists("t_audit_log_" + suffix)).isTrue();
        List<AuditLog> rows = rows();
        assertThat(rows).hasSize(1);
        AuditLog row = rows.get(0);
        assertThat(row.getTag()).isEqualTo("订单");
        assertThat(row.getOperating()).isEqualTo("下单");
        assertThat(row.getUser()).isEqualTo("bob");
        assertThat(row.getApplication()).isEqualTo("app");
        // The args text must include the record value "pen" and the text java.util., and the
        // string return value is stored in its quoted JSON form.
        assertThat(row.getArgs()).contains("\"pen\"").contains("java.util.");
        assertThat(row.getReturnObj()).isEqualTo("\"ok\"");
    }

    @Test
    void ignoredOrUnannotatedMethodsWriteNothing() throws Exception {
        publish("ignored");
        publish("untagged");
        // Both calls go through the listener, yet no row is written, so rows() comes back empty
        // whether or not the table exists.
        assertThat(rows()).isEmpty();
    }
}
