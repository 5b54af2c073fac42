/*
 * Tests EasyCsv against one expected GBK text. create must reproduce that text from the Book
 * fixtures, and parse followed by create must reproduce it from a file and from a
 * semicolon-separated UTF-8 stream. The tests also check that startRow drops leading data rows and
 * that bad input gives false or null instead of an exception.
 */
package net.renberia.tool.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyCsvTest {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Expected output for books(). note and 编号, with order 1 and 2, come last, and note has no
     * name so its field name heads it. Page, price, date and total cells are wrapped in ="...".
     * Status 1 shows as 冻结 and 0 as 正常. Total is price times two, so 12.5 gives 25. The comma in
     * a,b becomes full-width, and null values stay empty.
     */
    private static final String CSV = "书名,页数,价格,状态,出版,更新,入库,在售,总价,note,编号\n"
            + "a，b,=\"320\",=\"12.50\",冻结,=\"2020-01-02\",=\"2020-01-02 03:04:05\",=\"2020-01-02 03:04:05\",是,=\"25\",,=\"0071\"\n"
            + "plain,,=\"3.00\",正常,,,,否,=\"6\",n,X-1\n";

    public static class Book {
        @ExcelField("书名") public String title;
        @ExcelField(value = "编号", order = 2) public String isbn;
        @ExcelField("页数") public Integer pages;
        @ExcelField(order = 1) public String note;
        @ExcelField(value = "价格", format = "0.00") public double price;
        @ExcelField(value = "状态", status = true, format = "正常:冻结:删除") public Integer status;
        @ExcelField("出版") public LocalDate published;
        @ExcelField("更新") public LocalDateTime updated;
        @ExcelField("入库") public Date stored;
        @ExcelField(value = "在售", format = "是:否") public Boolean onSale;
        @ExcelField(value = "总价", el = "#{price * 2}") public Double total;
    }

    public static class Level {
        @ExcelField(status = true) public Integer level;
    }

    /**
     * The date fields are set only when updated is given, so the second book writes empty 出版, 更新
     * and 入库 cells; stored uses the system zone so it prints the same local time as updated.
     */
    private static Book book(String title, String isbn, Integer pages, String note, double price, int status,
                             LocalDateTime updated, boolean onSale) {
        Book book = new Book();
        book.title = title;
        book.isbn = isbn;
        book.pages = pages;
        book.note = note;
        book.price = price;
        book.status = status;
        book.onSale = onSale;
        if (updated != null) {
            book.published = updated.toLocalDate();
            book.updated = updated;
            book.stored = Date.from(updated.atZone(ZoneId.systemDefault()).toInstant());
        }
        return book;
    }

    private static List<Book> books() {
        return Arrays.asList(
                book("a,b", "0071", 320, null, 12.5, 1, LocalDateTime.of(2020, 1, 2, 3, 4, 5), true),
                book("plain", "X-1", null, "n", 3, 0, null, false));
    }

    /**
     * Writes the list through the OutputStream overload and decodes the result as GBK, the charset
     * create uses when none is given.
     */
    private static String csv(List<Book> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EasyCsv().create(out, list);
        return new String(out.toByteArray(), GBK);
    }

    private static ByteArrayInputStream gbk(String text) {
        return new ByteArrayInputStream(text.getBytes(GBK));
    }

    @Test
    void createWritesEveryCellTypeInGbk(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("books.csv");
        assertEquals(true, new EasyCsv().create(file.toString(), books()));
        assertEquals(CSV, new String(Files.readAllBytes(file), GBK));
    }

    @Test
    void parseReadsBackWhatCreateWrote(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("books.csv");
        Files.write(file, CSV.getBytes(GBK));
        List<Book> parsed = new EasyCsv().parse(file.toString(), Book.class);
        assertEquals(CSV, csv(parsed));
        // Parse strips the ="..." wrapper, so the leading zeros stay in the String field.
        assertEquals("0071", parsed.get(0).isbn);

        // Only ASCII commas become semicolons; the full-width comma in the first title is
        // untouched, so the rows still round-trip.
        byte[] utf8 = CSV.replace(',', ';').getBytes(StandardCharsets.UTF_8);
        parsed = new EasyCsv().parse(new ByteArrayInputStream(utf8), ';', StandardCharsets.UTF_8, Book.class);
        assertEquals(CSV, csv(parsed));

        // A status field without labels is written as a plain number and read back as that number.
        assertEquals(2, new EasyCsv().parse(gbk("level\n=\"2\"\n"), Level.class).get(0).level);
    }

    @Test
    void startRowSkipsEarlierRows() {
        EasyCsv easyCsv = new EasyCsv();
        // Start row 2 skips the first book below the header and keeps only the second; zero is
        // rejected.
        easyCsv.setStartRow(2);
        List<Book> parsed = easyCsv.parse(gbk(CSV), Book.class);
        assertEquals(1, parsed.size());
        assertEquals("plain", parsed.get(0).title);
        assertThrows(RuntimeException.class, () -> easyCsv.setStartRow(0));
    }

    @Test
    void failuresGiveFalseOrNull() {
        EasyCsv easyCsv = new EasyCsv();
        boolean[] closed = {false};
        OutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // An empty list makes create return false, but the stream is still closed.
        assertFalse(easyCsv.create(out, Collections.emptyList()));
        assertTrue(closed[0]);
        Book unknownStatus = books().get(1);
        // The format has three labels, for 0 to 2, so status 3 has no label and create fails.
        unknownStatus.status = 3;
        assertFalse(easyCsv.create(new ByteArrayOutputStream(), Collections.singletonList(unknownStatus)));
        // A header that holds only two of Book's columns makes parse return null.
        assertNull(easyCsv.parse(gbk("书名,页数\nonly,1\n"), Book.class));
    }
}
