/*
 * Turns an implementing enum into a Codebook of its constant name; build casts this to Enum.
 */
package tech.evronor.etp.enums;

/**
 * 可作为码表的枚举: 编码为枚举常量名.
 */
public interface ICodeBook {

    String getDescription();

    default Codebook build() {
        return Codebook.builder().code(((Enum<?>) this).name()).description(getDescription()).build();
    }
}
