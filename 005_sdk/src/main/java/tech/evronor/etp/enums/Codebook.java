/*
 * A code and its description, as built by ICodeBook.build from an enum constant.
 */
package tech.evronor.etp.enums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 码表项: 编码及其描述
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Codebook {
    private String code;
    private String description;
}
