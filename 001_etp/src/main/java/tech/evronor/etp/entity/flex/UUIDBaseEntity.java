/*
 * Entity base for tables keyed by a generated string id. It adds that key to BaseEntity's audit
 * columns, with the same Lombok accessors and builder.
 */
package tech.evronor.etp.entity.flex;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * <p>UUID的基础类</p>
 */
@Getter
@Setter
@Accessors(chain = true)
@SuperBuilder
@FieldDefaults(level = AccessLevel.PROTECTED)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class UUIDBaseEntity extends BaseEntity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Each ORM fills the id on insert in its own way. Nutz treats it as a Name key and runs the
     * uuid() expression before insert, while MyBatis-Flex uses its generator registered as "uuid".
     * A new object holds null until then.
     */
    @Name
    @PrevInsert(els = @EL("uuid()"))
    @Id(value = "uuid", keyType = KeyType.Generator)
    @Column("id")
    @Schema(description = "id", requiredMode = Schema.RequiredMode.REQUIRED)
    protected String id;

}
