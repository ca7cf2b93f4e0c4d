/*
 * A role as the IAM reports it: the key that identifies it and a display name.
 */
package tech.evronor.etp.sdk.iam.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Role {
    private String key;
    private String name;
}
