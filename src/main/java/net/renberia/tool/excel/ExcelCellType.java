/*
 * Value kinds that decide how EasyCsv formats and parses each column.
 */
package net.renberia.tool.excel;

/**
 * excel 数据类型
 *
 */
enum ExcelCellType {
    TEXT, NUMBER, DATE, J8DATE, J8DATE_TIME, BOOL
}
