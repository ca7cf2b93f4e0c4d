/*
 * Permission as exchanged with the IAM; keyPath extends the parent's keyPath, so key report under
 * system gives system:report, as the SDK test shows; Type lists as codes through ICodeBook.
 */
package tech.evronor.etp.sdk.iam.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import tech.evronor.etp.enums.ICodeBook;

/**
 * 权限, keyPath 为从根到本权限的 key 以冒号相连, parent 为上级的 keyPath.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Permission {
    private long id;
    private String key;
    private String keyPath;
    private String name;
    private Type type;
    private String parent;

    @Getter
    @AllArgsConstructor
    public enum Type implements ICodeBook {
        MENU("菜单"),
        BUTTON("按钮"),
        API("接口");

        private final String description;
    }
}
