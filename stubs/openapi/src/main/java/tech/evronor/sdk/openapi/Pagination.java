package tech.evronor.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * STAND-IN for the maker's open-api SDK, which no registry serves: one page of items with the
 * page number (from 1), the page size and the total count, as the IAM portal sends them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pagination<T> {
    private int page;
    private int size;
    private long total;
    private List<T> items = new ArrayList<>();
}
