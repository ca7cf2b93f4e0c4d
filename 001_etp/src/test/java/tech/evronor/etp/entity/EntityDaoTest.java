/*
 * Checks that the shared entity base classes get their ids and creation times filled in when rows
 * are inserted through Nutz Dao into an in-memory H2 database. Each nested class adds one name
 * column to a base entity and maps to its own table, and setUp drops and recreates all three
 * tables before every test, so no rows carry over between tests.
 */
package tech.evronor.etp.entity;

import static org.assertj.core.api.Assertions.assertThat;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.impl.NutDao;

import lombok.Getter;
import lombok.Setter;

import tech.evronor.etp.entity.flex.NumeralIdBaseEntity;

class EntityDaoTest {

    /**
     * The fully qualified superclass name is needed because both the flex and plus packages
     * declare a class called UUIDBaseEntity.
     */
    @Getter
    @Setter
    @Table("t_flex_uuid")
    public static class FlexUuid extends tech.evronor.etp.entity.flex.UUIDBaseEntity {
        @Column
        String name;
    }

    @Getter
    @Setter
    @Table("t_flex_num")
    public static class FlexNumber extends NumeralIdBaseEntity {
        @Column
        String name;
    }

    @Getter
    @Setter
    @Table("t_plus_uuid")
    public static class PlusUuid extends tech.evronor.etp.entity.plus.UUIDBaseEntity {
        @Column
        String name;
    }

    Dao dao;

    @BeforeEach
    void setUp() {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
        // tables stay there for the whole test.
        ds.setURL("jdbc:h2:mem:entity;DB_CLOSE_DELAY=-1");
        dao = new NutDao(ds);
        dao.create(FlexUuid.class, true);
        dao.create(FlexNumber.class, true);
        dao.create(PlusUuid.class, true);
    }

    @Test
    void flexUuidEntityGetsUuidAndCreatedTime() {
        FlexUuid saved = new FlexUuid();
        saved.setName("a");
        dao.insert(saved);
        // The insert fills the id on the saved object itself, and the flex UUID base gives it 32
        // characters.
        assertThat(saved.getId()).hasSize(32);
        FlexUuid fetched = dao.fetch(FlexUuid.class, saved.getId());
        assertThat(fetched.getName()).isEqualTo("a");
        assertThat(fetched.getCreatedTime()).isNotNull();
    }

    @Test
    void flexNumeralEntityGetsGeneratedId() {
        FlexNumber first = new FlexNumber();
        dao.insert(first);
        FlexNumber second = new FlexNumber();
        dao.insert(second);
        assertThat(first.getId()).isNotNull();
        // Numeric ids are generated per insert and rise, so the second row's id is larger than the
        // first's.
        assertThat(second.getId()).isGreaterThan(first.getId());
        assertThat(dao.fetch(FlexNumber.class, second.getId()).getCreatedTime()).isNotNull();
    }

    @Test
    void plusUuidEntityGetsUuid() {
        PlusUuid saved = new PlusUuid();
        saved.setName("b");
        dao.insert(saved);
        // For the plus UUID base only a non-blank id is checked, not its length.
        assertThat(saved.getId()).isNotBlank();
        assertThat(dao.fetch(PlusUuid.class, saved.getId()).getName()).isEqualTo("b");
    }
}
