/*
 * A permission's key path, name and type, with a flag telling whether it is granted to the queried
 * user or role.
 */
package tech.evronor.etp.sdk.iam.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 权限及是否已授予
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PermissionInfo {
    private String keyPath;
    private String name;
    private Permission.Type type;
    private boolean granted;
}
