/*
 * Base entity that adds audit columns (creation and update time, creator and updater) to Nutz's
 * Entity. Each column is mapped for both Nutz Dao and MyBatis-Flex, so one subclass works with
 * either. Lombok generates getters, chained setters, both constructors and a builder that
 * subclasses extend through SuperBuilder. The id-bearing subclasses add the primary key.
 */
package tech.evronor.etp.entity.flex;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.spring.boot.service.entity.Entity;

@Getter
@Setter
@Accessors(chain = true)
@SuperBuilder
@FieldDefaults(level = AccessLevel.PROTECTED)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class BaseEntity extends Entity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The no-arg constructor and the builder (through Builder.Default) both set this to the
     * construction moment. JSON carries it as a "yyyy-MM-dd HH:mm:ss" string.
     */
    @Schema(description = "创建时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("created_time")
    @Comment("创建时间")
    @com.mybatisflex.annotation.Column("created_time")
    @Builder.Default
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
    protected LocalDateTime createdTime = LocalDateTime.now();

    /**
     * Set by its own now() call, separate from createdTime, so on a new object the two values may
     * differ slightly.
     */
    @Schema(description = "最后更新时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("updated_time")
    @Comment("最后更新时间")
    @com.mybatisflex.annotation.Column("updated_time")
    @Builder.Default
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
    protected LocalDateTime updatedTime = LocalDateTime.now();

    /**
     * Has no default, so it stays null until a caller sets it, unlike the two timestamps.
     */
    @Schema(description = "创建人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("created_by")
    @Comment("创建人")
    @com.mybatisflex.annotation.Column("created_by")
    protected String createdBy;

    @Schema(description = "更新人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("updated_by")
    @Comment("更新人")
    @com.mybatisflex.annotation.Column("updated_by")
    protected String updatedBy;

}
