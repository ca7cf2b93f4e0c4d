/*
 * Base entity that gives subclasses four audit columns: creation and last-update time and user.
 * The columns are mapped for both Nutz Dao and MyBatis-Plus, described for OpenAPI, and formatted
 * by Jackson as "yyyy-MM-dd HH:mm:ss" strings. Lombok generates chained setters, constructors, and
 * equality that includes the parent Entity's fields.
 */
package tech.evronor.etp.entity.plus;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.spring.boot.service.entity.Entity;

@SuperBuilder
@Accessors(chain = true)
@NoArgsConstructor(force = true)
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseEntity extends Entity {

    private static final long serialVersionUID = 1L;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("created_time")
    @Comment("创建时间")
    @TableField(value = "created_time", fill = FieldFill.INSERT)
    @Builder.Default
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
    protected LocalDateTime createdTime = LocalDateTime.now();


    /**
     * 最后更新时间
     */
    @Schema(description = "最后更新时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("updated_time")
    @Comment("最后更新时间")
    @TableField(value = "updated_time", fill = FieldFill.UPDATE)
    @Builder.Default
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
    protected LocalDateTime updatedTime = LocalDateTime.now();


    /**
     * Marked for MyBatis-Plus insert fill. With no default it stays null unless the caller or a
     * fill handler sets it.
     */
    @Schema(description = "创建人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("created_by")
    @Comment("创建人")
    @TableField(value = "created_by", fill = FieldFill.INSERT)
    protected String createdBy;

    /**
     * Filled only on update, so a new row keeps this null unless it is set, unlike updatedTime,
     * which defaults to now.
     */
    @Schema(description = "更新人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Column("updated_by")
    @Comment("更新人")
    @TableField(value = "updated_by", fill = FieldFill.UPDATE)
    protected String updatedBy;

}
