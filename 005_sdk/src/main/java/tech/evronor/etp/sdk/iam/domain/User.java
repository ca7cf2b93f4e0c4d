/*
 * User profile fields returned by the IAM user queries; userName is the identifier passed to the
 * SDK calls.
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
public class User {
    private String userName;
    private String fullName;
    private String email;
    private String mobile;
}
