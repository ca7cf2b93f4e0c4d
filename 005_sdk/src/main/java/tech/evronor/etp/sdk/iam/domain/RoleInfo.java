/*
 * A role with a flag telling whether the queried user holds it, as listed by the user service.
 */
package tech.evronor.etp.sdk.iam.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色及用户是否拥有它
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleInfo {
    private String key;
    private String name;
    private boolean granted;
}
