/*
 * Entity base for tables keyed by a numeric id. It adds that key to the audit columns inherited
 * from BaseEntity and keeps the same Lombok accessors and builder.
 */
package tech.evronor.etp.entity.flex;

import com.mybatisflex.annotation.Column;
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

import org.nutz.dao.entity.annotation.Id;

@Getter
@Setter
@Accessors(chain = true)
@SuperBuilder
@FieldDefaults(level = AccessLevel.PROTECTED)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class NumeralIdBaseEntity extends BaseEntity {
    @Serial
    private static final long serialVersionUID = 1L;


    /**
     * Marked as the primary key for both ORMs. With KeyType.Auto, MyBatis-Flex leaves the value to
     * the database's auto-increment, so a new object holds null until it is inserted.
     */
    @Id
    @com.mybatisflex.annotation.Id(keyType = KeyType.Auto)
    @Column("id")
    @Schema(description = "id", requiredMode = Schema.RequiredMode.REQUIRED)
    protected Long id;

}
