/*
 * Supplies a serializable base record whose id and audit fields (creation and update time,
 * creating and updating user) are mapped to the same columns for both MyBatis-Plus and Nutz DAO.
 * Lombok generates chainable setters, constructors and a builder that subclasses can extend. Both
 * timestamps start at the moment of construction, through either constructor path or the builder.
 * In JSON they are written as "yyyy-MM-dd HH:mm:ss" strings. The user columns are marked for
 * filling on insert or update, and the id is database-generated. Equality and hashing use only id,
 * so two instances that are not yet saved, both with a null id, compare equal.
 */
package tech.evronor.etp.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Id;

/**
* 实体类
*/
@Data
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Accessors(chain = true)
@SuperBuilder(builderMethodName = "builder")
@NoArgsConstructor
@AllArgsConstructor
public class Entity implements Serializable {

  /**
   * A fixed value keeps the serialized form compatible after recompiling, as long as the field
   * layout stays compatible.
   */
  private static final long serialVersionUID = 1L;

  /** 主键 */
  @TableId(value = "id", type = IdType.AUTO)
  @Id
  @EqualsAndHashCode.Include
  protected Long id;

  /** 创建时间 */
  @Schema(description = "创建时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @TableField(value = "created_time", fill = FieldFill.INSERT)
  @Column(value = "created_time")
  @Comment(value = "创建时间")
  @Builder.Default
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
  protected LocalDateTime createdTime = LocalDateTime.now();

  /** 最后更新时间 */
  @Schema(description = "最后更新时间", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @TableField(value = "updated_time", fill = FieldFill.UPDATE)
  @Column(value = "updated_time")
  @Comment(value = "最后更新时间")
  @Builder.Default
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", locale = "GMT+8", shape = JsonFormat.Shape.STRING)
  protected LocalDateTime updatedTime = LocalDateTime.now();

  /** 创建人 */
  @Schema(description = "创建人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @TableField(value = "created_by", fill = FieldFill.INSERT)
  @Column(value = "created_by")
  @Comment(value = "创建人")
  protected String createdUser;

  /** 更新人 */
  @Schema(description = "更新人", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @TableField(value = "updated_by", fill = FieldFill.UPDATE)
  @Column(value = "updated_by")
  @Comment(value = "更新人")
  protected String updatedUser;
}
