/*
 * Pairs a reflected field with its ExcelField annotation and declaration index, and fixes the cell
 * type once in the constructor; the accessors expose the annotation's name, format, status flag
 * and el text, and sorting instances gives the column order.
 */
package net.renberia.tool.excel;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.util.ClassUtils;

/**
 * 单元格 - 字段信息
 *
 */
class ExcelFiledInfo implements Comparable<ExcelFiledInfo> {

    private final Field field;
    private final ExcelField excelField;
    private final int index;
    private final ExcelCellType type;

    ExcelFiledInfo(Field field, ExcelField excelField, int index) {
        this.field = field;
        this.excelField = excelField;
        this.index = index;
        this.type = typeOf(field.getType());
    }

    /**
     * 由字段的 Java 类型得到单元格类型，其他类型按文本处理
     */
    private static ExcelCellType typeOf(Class<?> fieldType) {
        // Primitives are boxed first, so a double field becomes NUMBER and a boolean field becomes
        // BOOL; subclasses of Number or Date also match, and any other type, String included,
        // falls through to TEXT.
        Class<?> clazz = ClassUtils.resolvePrimitiveIfNecessary(fieldType);
        if (Number.class.isAssignableFrom(clazz)) {
            return ExcelCellType.NUMBER;
        } else if (Date.class.isAssignableFrom(clazz)) {
            return ExcelCellType.DATE;
        } else if (clazz == LocalDate.class) {
            return ExcelCellType.J8DATE;
        } else if (clazz == LocalDateTime.class) {
            return ExcelCellType.J8DATE_TIME;
        } else if (clazz == Boolean.class) {
            return ExcelCellType.BOOL;
        }
        return ExcelCellType.TEXT;
    }

    public Field getField() {
        return field;
    }

    public String getCellName() {
        return excelField.value();
    }

    public String getFormat() {
        return excelField.format();
    }

    public boolean isStatus() {
        return excelField.status();
    }

    public String getEl() {
        return excelField.el();
    }

    public ExcelCellType getType() {
        return type;
    }

    /**
     * 先按 order 升序，相同时按字段声明顺序
     */
    @Override
    public int compareTo(ExcelFiledInfo other) {
        // The index only breaks ties: two fields that both have order 1 keep declaration order,
        // while order 1 against order 2 is negative whatever the indexes.
        int result = Integer.compare(excelField.order(), other.excelField.order());
        return result != 0 ? result : Integer.compare(index, other.index);
    }
}
