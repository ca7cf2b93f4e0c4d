/*
 * Response body for errors: a numeric code and a message.
 */
package tech.evronor.etp.starter.exception;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 全局异常的响应体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GlobalError {
    private int code;
    private String message;
}
