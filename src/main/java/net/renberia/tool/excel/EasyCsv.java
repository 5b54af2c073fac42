/*
 * Writes lists of annotated beans to comma-separated text in GBK and reads such text back into new
 * bean instances. Both directions share one column layout: getFiledInfo reflects the @ExcelField
 * fields of a class, caches them by class name, and the sorted list order fixes each field's
 * column index. Writing formats each value by its cell type and wraps all-digit text and numbers
 * as ="…" so spreadsheets keep them whole. Parsing strips that wrapper and converts each cell back
 * by the same type and format. The startRow setting only affects parsing, deciding how many
 * leading records are skipped.
 */
package net.renberia.tool.excel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.csvreader.CsvReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.util.IOUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * CSV导出，与poi一致
 *
 */
public class EasyCsv {

    protected static final Log logger = LogFactory.getLog(EasyCsv.class);

    /**
     * Per-class column metadata keyed by fully qualified class name and shared by all instances;
     * it is filled lazily on the first create or parse for a class and never cleared.
     */
    protected static final ConcurrentMap<String, List<ExcelFiledInfo>> filedInfo = new ConcurrentHashMap<>();
    /**
     * Shared Spring converter that turns cell strings into numeric and other field types and
     * coerces non-numeric bool values.
     */
    protected static final ConversionService convert = DefaultConversionService.getSharedInstance();
    protected static final ExpressionParser elParser = new SpelExpressionParser();
    /**
     * Template context, so el attributes are parsed as templates with #{...} parts rather than as
     * bare expressions.
     */
    protected static final TemplateParserContext elContext = new TemplateParserContext();
    public static final String DEFAULT_NUM_FORMAT = "#.##";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_BOOL_FORMAT = "true:false";

    /**
     * Parse skips startRow + 1 leading records, so the default 0 skips just the header line.
     */
    protected int startRow = 0;

    public EasyCsv(){}

    /**
     * The argument equals the number of leading records parse skips: setStartRow(3) stores 2, and
     * idx 0, 1 and 2 then pass the skip check idx < 3.
     */
    public void setStartRow(int startRow) {
        if(startRow < 1){
            throw new RuntimeException("最小为1");
        }
        this.startRow = startRow - 1;
    }

    public <T> boolean create(String filePath, List<T> list) {
        return create(new File(filePath), list);
    }

    public <T> boolean create(File file, List<T> list) {
        try {
            // Creates the file if it is absent; the stream opened here is closed by the
            // OutputStream overload.
            tryFile(file);
            return create(new FileOutputStream(file), list);
        } catch (IOException e){
            throw unchecked(e);
        }
    }

    public <T> boolean create(OutputStream outputStream, List<T> list) {
        Assert.notNull(outputStream, "OutputStream is null");
        // An empty or null list writes nothing, not even a header, but still closes the caller's
        // stream before returning false.
        if (null == list || list.isEmpty()) {
            IOUtils.closeQuietly(outputStream);
            return false;
        }
        // Output is always GBK, buffered at 1 MiB; closing this writer in finally also closes the
        // given stream.
        Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("GBK")), 1024*1024);
        // Column metadata comes from the first element's class only, so every element must be of
        // that class for field.get to work.
        // 获取ExcelFiledInfo信息
        List<ExcelFiledInfo> infoList = getFiledInfo(list.get(0).getClass());
        try {
            // Header row: each column uses the annotation title and falls back to the Java field
            // name when the title is blank.
            int fieldSize = infoList.size();
            StringJoiner titleJoiner = new StringJoiner(",");
            for (int i = 0; i < fieldSize; i++) {
                ExcelFiledInfo info = infoList.get(i);
                // convert title
                String cellName = info.getCellName();
                if(!StringUtils.hasText(cellName)){
                    cellName = info.getField().getName();
                }
                titleJoiner.add(cellName);
            }
            writer.write(titleJoiner.toString());
            writer.write('\n');

            int length = list.size();
            for (int i = 0; i < length; i++) {
                T t = list.get(i);
                StringJoiner rowJoiner = new StringJoiner(",");
                for (int j = 0; j < fieldSize; j++) {
                    ExcelFiledInfo info = infoList.get(j);
                    String format = info.getFormat();
                    Field field = info.getField();
                    String el = info.getEl();
                    Object object;
                    // When an el template is present it replaces the field read. It is evaluated
                    // against the whole element and converted to the field's declared type, then
                    // formatted by the cell type like a plain field value.
                    if(StringUtils.hasText(el)){
                        Expression expression = elParser.parseExpression(el, elContext);
                        object = expression.getValue(t, field.getType());
                    } else {
                        object = field.get(t);
                    }
                    // Null values become empty cells, so every row keeps the same column count.
                    if(object == null){
                        rowJoiner.add("");
                        continue;
                    }
                    ExcelCellType cellType = info.getType();
                    switch (cellType) {
                        case TEXT:
                            // TEXT columns must hold Strings; any other type fails this cast, and
                            // the whole call then returns false.
                            String text = (String) object;
                            if(!StringUtils.hasText(text)){
                                rowJoiner.add("");
                                continue;
                            }
                            // Commas and line breaks would split cells or rows, so ASCII commas
                            // and apostrophes become full-width ones and CR/LF become spaces.
                            text = text.replace(',', '，')
                                    .replace('\'', '＇')
                                    .replaceAll("[\r\n,]", " ");
                            // Digit-only text such as 007 is written as ="007", so spreadsheet
                            // tools keep leading zeros and long digit strings intact.
                            if (isNumeric(text)) {
                                fullValue(rowJoiner, text);
                            } else {
                                rowJoiner.add(text);
                            }
                            break;
                        case NUMBER:
                            // Status columns map an integer code to a label by its position in the
                            // colon-separated format. With the format 正常:冻结:删除, the value 1 writes
                            // 冻结, and a code outside the list makes the call fail.
                            if(info.isStatus() && StringUtils.hasText(format)){
// 				        	        	eg: code	status
// 				        	        		0	0	正常
// 				        	        		1	1	冻结
// 				        	        		2	2	删除
                                String[] statusValues = format.split(":|:");
                                rowJoiner.add(statusValues[(Integer) object]);
                                break;
                            }
                            // Numbers go through DecimalFormat with the default #.##, so 3.456
                            // becomes 3.46 and 5.0 becomes 5; the result is then wrapped as ="..."
                            // too.
                            format = StringUtils.hasText(format) ? format : DEFAULT_NUM_FORMAT;
                            fullValue(rowJoiner, new DecimalFormat(format).format(object));
                            break;
                        case DATE:
                            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_TIME_FORMAT;
                            // DATE values are formatted with SimpleDateFormat, using the default
                            // yyyy-MM-dd HH:mm:ss.
                            fullValue(rowJoiner, new SimpleDateFormat(format).format(object));
                            break;
                        // J8DATE sets its date-only default and then falls through into
                        // J8DATE_TIME. Because format is no longer blank, the date-time default
                        // there does not apply, so a LocalDate comes out as yyyy-MM-dd.
                        case J8DATE:
                            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_FORMAT;
                        case J8DATE_TIME:
                            // JDK8 LocalDate / LocalDateTime 支持
                            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_TIME_FORMAT;
                            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
                            fullValue(rowJoiner, dateTimeFormatter.format((TemporalAccessor)object));
                            break;
                        case BOOL:
                            // eg: code	status
                            //	0	是
                            //	1	否
                            // 先取 format
                            format = StringUtils.hasText(format) ? format : DEFAULT_BOOL_FORMAT;
                            String[] boolValues = format.split(":|:");
                            // Numeric booleans pick a label by index: with the default true:false,
                            // 0 writes true and 1 writes false.
                            if(object instanceof Number){
                                int value = object == null ? 0 : ((Number) object).intValue();
                                rowJoiner.add(boolValues[value]);
                                break;
                            }
                            // Other values are converted to Boolean; true writes the first label
                            // and false the second.
                            Boolean value = convert.convert(object, Boolean.class);
                            rowJoiner.add(object == null ? boolValues[0] : value ? boolValues[0] : boolValues[1]);
                            break;
                    }
                }
                writer.write(rowJoiner.toString());
                writer.write('\n');
            }
            // Flushing before returning true pushes the buffered rows to the stream. Any exception
            // is instead logged and yields false, and the writer is closed either way.
            writer.flush();
            return true;
        } catch (IOException e) {
            logger.error("流异常", e);
        } catch (IllegalAccessException e) {
            logger.error("反射异常", e);
        } catch (Exception e) {
            logger.error("其他异常", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
        return false;
    }

    /**
     * Creates an empty file when the path does not exist and raises IOException if creation
     * reports failure; an existing file is left untouched.
     */
    protected void tryFile(File file) throws IOException {
        if (!file.exists()) {
            logger.warn("文件:" + file.getAbsolutePath() + " 不存在！创建此文件！");
            if (!file.createNewFile()) {
                throw new IOException("文件创建失败");
            }
        }
    }

    /**
     * 强制把所有的值显示全（以 ="值" 的形式输出）
     */
    private void fullValue(StringJoiner rowJoiner, String text) {
        // Produces ="text"; parse reverses this with the ^="(.*)"$ pattern.
        rowJoiner.add("=\"" + text + "\"");
    }

    /**
     * Returns runtime exceptions as they are and wraps checked ones, so the File overloads can
     * rethrow IOException without declaring it.
     */
    protected static RuntimeException unchecked(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    /**
     * 纯数字
     */
    protected static boolean isNumeric(String str) {
        // Scans from the end and returns false at the first character outside ASCII 0-9, so signs,
        // decimal points and full-width digits give false. An empty string has no characters and
        // returns true.
        int i = str.length();
        while (--i >= 0) {
            int chr = str.charAt(i);
            if (chr < '0' || chr > '9') {
                return false;
            }
        }
        return true;
    }

    protected List<ExcelFiledInfo> getFiledInfo(Class<?> clazz) {
        String name = clazz.getName();
        // Two threads that miss the cache at the same time may both load the same class; the later
        // put replaces the list built from the same fields.
        if (filedInfo.containsKey(name)) {
            return filedInfo.get(name);
        }
        List<ExcelFiledInfo> infoList = loadFiledInfo(clazz);
        filedInfo.put(name, infoList);
        return infoList;
    }

    private static List<ExcelFiledInfo> loadFiledInfo(Class<?> clazz) {
        // 读取Field信息
        List<ExcelFiledInfo> infoList = new ArrayList<>();
        // Only fields declared directly on the class are seen, not inherited ones. The declaration
        // index i is passed along with the annotation, and the sort uses ExcelFiledInfo's own
        // ordering; setAccessible lets private fields be read and written.
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.isAnnotationPresent(ExcelField.class)) {
                ExcelField excelField = field.getAnnotation(ExcelField.class);
                field.setAccessible(true);
                infoList.add(new ExcelFiledInfo(field, excelField, i));
            }
        }
        Collections.sort(infoList);
        return infoList;
    }

    public <T> List<T> parse(String filePath, Class<T> clazz) {
        return parse(new File(filePath), clazz);
    }

    /**
     * The file is created if missing, so a missing file parses as an empty list; the input stream
     * is closed here after the parse.
     */
    public <T> List<T> parse(File file, Class<T> clazz) {
        InputStream in = null;
        try {
            tryFile(file);
            in = new FileInputStream(file);
            return parse(in, clazz);
        } catch (IOException e){
            throw unchecked(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public <T> List<T> parse(InputStream inputStream, Class<T> clazz) {
        // Default input decoding is GBK with a comma delimiter, matching what create writes.
        return parse(inputStream, ',', Charset.forName("GBK"), clazz);
    }

    public <T> List<T> parse(InputStream inputStream, char delimiter, Class<T> clazz) {
        return parse(inputStream, delimiter, Charset.forName("GBK"), clazz);
    }

    public <T> List<T> parse(InputStream inputStream, Charset charset, Class<T> clazz) {
        return parse(inputStream, ',', charset, clazz);
    }

    public <T> List<T> parse(InputStream inputStream, char delimiter, Charset charset, Class<T> clazz) {
        return parse(new InputStreamReader(inputStream, charset), delimiter, clazz);
    }

    public <T> List<T> parse(Reader reader, Class<T> clazz) {
        return parse(reader, ',', clazz);
    }

    public <T> List<T> parse(Reader reader, char delimiter, Class<T> clazz) {
        // CsvReader handles quoting and splitting; every Reader and InputStream overload ends up
        // here.
        CsvReader csvReader = new CsvReader(reader, delimiter);
        return parse(csvReader, clazz);
    }

    public <T> List<T> parse(CsvReader csvReader, Class<T> clazz){
        try {
            int idx = 0;
            List<T> resultList = new ArrayList<>();
            // 获取ExcelFiledInfo信息
            List<ExcelFiledInfo> infoList = getFiledInfo(clazz);
            // Every record, the header included, counts toward idx, so with startRow 0 only the
            // first record is skipped.
            while (csvReader.readRecord()) {
                if(idx++ < startRow + 1){
                    continue;
                }
                String[] values = csvReader.getValues();
                // The target class needs an accessible no-argument constructor. Cells are matched
                // to fields purely by column position in the sorted metadata list.
                T t = clazz.newInstance();

                // A record shorter than the field list throws on values[i], and like any error
                // here the method logs it and returns null. Blank cells are skipped, which leaves
                // the field at its constructor default.
                for (int i = 0; i < infoList.size(); i++) {
                    String value = values[i];
                    if(!StringUtils.hasText(value)) {
                        continue;
                    }
                    value = value.trim();

                    // 全显的值（通过=“号）
                    String cellValue = value.replaceAll("^=\"(.*)\"$", "$1");
                    setFieldValue(cellValue, t, infoList.get(i));
                }
                resultList.add(t);
            }
            return resultList;
        } catch (IOException e) {
            logger.error("其他异常", e);
        } catch (IllegalAccessException e) {
            logger.error("初始化异常", e);
        } catch (InstantiationException e){
            logger.error("初始化异常", e);
        } catch (ParseException e) {
            logger.error("时间格式化异常", e);
        } catch (Exception e) {
            logger.error("其他异常", e);
        } finally {
            // The reader is closed on every path. Callers get an empty list when only skipped rows
            // exist and null after any failure.
            csvReader.close();
        }
        return null;
    }

    private void setFieldValue(String cellValue, Object object, ExcelFiledInfo info) throws IllegalAccessException, ParseException {
        Field field = info.getField();
        String format = info.getFormat();
        ExcelCellType excelCellType = info.getType();
        // BOOL cells are true only when they exactly equal the first label; with true:false, any
        // other text, including TRUE, sets false.
        if (excelCellType == ExcelCellType.BOOL) {
            // 先取 format
            format = StringUtils.hasText(format) ? format : DEFAULT_BOOL_FORMAT;
            String[] boolValues = format.split(":|:");
            field.set(object, boolValues[0].equals(cellValue));
        } else if (excelCellType == ExcelCellType.NUMBER) {
            if(info.isStatus() && StringUtils.hasText(format)){
                // Status cells store the label's index: 冻结 under 正常:冻结:删除 gives 1, and an unknown
                // label gives -1.
                field.set(object, getStatusValue(format, cellValue));
            } else {
                // Other numbers convert through the conversion service to the field's declared
                // type, so 3.5 into an int field throws and aborts the parse.
                Object value = convert.convert(cellValue, field.getType());
                field.set(object, value);
            }
        } else if (excelCellType == ExcelCellType.DATE) {
            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_TIME_FORMAT;
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Dates must match the same pattern used on export; a mismatch throws ParseException,
            // and the parse returns null.
            field.set(object, dateFormat.parse(cellValue));
        } else if (excelCellType == ExcelCellType.J8DATE) {
            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_FORMAT;
            // JDK8 LocalDate 支持
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            field.set(object, LocalDate.parse(cellValue, dateTimeFormatter));
        }  else if (excelCellType == ExcelCellType.J8DATE_TIME) {
            format = StringUtils.hasText(format) ? format : DEFAULT_DATE_TIME_FORMAT;
            // JDK8 LocalDateTime 支持
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            field.set(object, LocalDateTime.parse(cellValue, dateTimeFormatter));
        } else {
            // TEXT cells are stored as the trimmed string, so the full-width commas written by
            // create are not converted back.
            field.set(object, cellValue);
        }
    }

    /**
     * Returns the zero-based position of cellValue among the colon-separated labels, or -1 when it
     * is absent. With a blank format the true:false labels apply, so true gives 0.
     */
    protected int getStatusValue(String format, String cellValue){
        format = StringUtils.hasText(format) ? format : DEFAULT_BOOL_FORMAT;
        String[] statusValues = format.split(":|:");
        return Arrays.asList(statusValues).indexOf(cellValue);
    }
}
