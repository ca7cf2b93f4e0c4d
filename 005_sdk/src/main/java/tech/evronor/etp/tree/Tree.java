/*
 * Generic tree node with an id and a parentId link; @Builder.Default keeps children an empty list
 * rather than null when built.
 */
package tech.evronor.etp.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 树节点及其子节点
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Tree<T> {
    private T id;
    private T parentId;
    private String name;
    @Builder.Default
    private List<Tree<T>> children = new ArrayList<>();
}
