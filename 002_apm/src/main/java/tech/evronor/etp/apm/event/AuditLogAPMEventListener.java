/*
 * Concrete audit listener driven by OpenAPI annotations: the class-level Tag description becomes
 * the tag, and the method-level Operation summary becomes the operation name. A call is skipped
 * when the method carries APMIgnore or either text is blank. Rows are written through the nutz Dao
 * into a table named with the suffix.
 */
package tech.evronor.etp.apm.event;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.reflect.Method;

import org.jspecify.annotations.NonNull;
import org.nutz.dao.Dao;
import org.nutz.dao.TableName;
import org.nutz.lang.Strings;
import org.springframework.core.annotation.AnnotationUtils;

import tech.evronor.etp.apm.APMIgnore;
import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.apm.event.audit.AuditLog;
import tech.evronor.etp.apm.event.audit.TableSuffixProvider;

public class AuditLogAPMEventListener extends AbstractAuditLogAPMEventListener {

    public AuditLogAPMEventListener(Dao dao, String application,
                                    TableSuffixProvider tableSuffixProvider) {
        super(dao, application, tableSuffixProvider);
    }

    @Override
    public String tagName(@NonNull Class<?> clazz, @NonNull Method method) {
        Tag tag = AnnotationUtils.getAnnotation(clazz, Tag.class);
        return tag != null ? tag.description() : "";
    }

    @Override
    public String operationName(@NonNull Class<?> clazz, @NonNull Method method) {
        Operation operation = AnnotationUtils.getAnnotation(method, Operation.class);
        return operation != null ? operation.summary() : "";
    }

    @Override
    public boolean ignore(APMLog log, @NonNull Class<?> clazz, @NonNull Method method) {
        APMIgnore ignore = AnnotationUtils.getAnnotation(method, APMIgnore.class);
        // As a result, only methods that have a non-blank Operation summary and whose class has a
        // non-blank Tag description are audited.
        return ignore != null
                || Strings.isBlank(tagName(clazz, method))
                || Strings.isBlank(operationName(clazz, method));
    }

    @Override
    public void createTable(String suffix) {
        // TableName.run applies the suffix to table names for the Dao calls inside the lambda;
        // create with false keeps an existing table instead of dropping it.
        TableName.run(suffix, () -> {
            getDao().create(AuditLog.class, false);
        });
    }

    @Override
    public void saveLog(String suffix, AuditLog log) {
        TableName.run(suffix, () -> {
            getDao().insert(log);
        });
    }

}
