package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for GeoTools' {@code DbaseFileWriter}: writes the records of a dBase III (.dbf) file after its header.
 * Text is cut to its column's width, numbers are right-aligned with the column's decimals (fewer when they would
 * not fit, stars when nothing fits), booleans are T or F, dates YYYYMMDD; no value is blanks, or ? for a boolean.
 */
public class DbaseFileWriter {

    private final DbaseFileHeader header;
    private final FileChannel channel;
    private final Charset charset;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public DbaseFileWriter(DbaseFileHeader header, FileChannel channel, Charset charset, TimeZone timeZone)
            throws IOException {
        this.header = header;
        this.channel = channel;
        this.charset = charset;
        dateFormat.setTimeZone(timeZone);
        header.writeHeader(channel);
    }

    /**
     * Writes a record of the values, one a column.
     */
    public void write(Object[] values) throws IOException {
        ByteBuffer record = ByteBuffer.allocate(header.getRecordLength());
        record.put((byte) ' ');
        for (int i = 0; i < values.length; i++) {
            record.put(format(header.getFields().get(i), values[i]));
        }
        record.flip();
        while (record.hasRemaining()) {
            channel.write(record);
        }
    }

    private byte[] format(DbaseFileHeader.Field field, Object value) {
        byte[] bytes = new byte[field.getLength()];
        Arrays.fill(bytes, (byte) ' ');
        String text;
        if (value == null) {
            text = field.getType() == 'L' ? "?" : "";
        } else if (value instanceof Number) {
            text = number(field, value);
        } else if (value instanceof Boolean) {
            text = (Boolean) value ? "T" : "F";
        } else if (value instanceof Date) {
            text = dateFormat.format((Date) value);
        } else {
            text = value.toString();
            while (text.getBytes(charset).length > bytes.length) {
                text = text.substring(0, text.length() - 1);
            }
        }
        byte[] encoded = text.getBytes(charset);
        System.arraycopy(encoded, 0, bytes, value instanceof Number ? bytes.length - encoded.length : 0, encoded.length);
        return bytes;
    }

    private static String number(DbaseFileHeader.Field field, Object value) {
        BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        for (int decimals = field.getDecimalCount(); decimals >= 0; decimals--) {
            String text = decimal.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
            if (text.length() <= field.getLength()) {
                return text;
            }
        }
        return "*".repeat(field.getLength());
    }

    /**
     * Ends the file after its last record.
     */
    public void close() throws IOException {
        channel.write(ByteBuffer.wrap(new byte[] {0x1A}), channel.size());
        channel.close();
    }
}
