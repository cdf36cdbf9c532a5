/*
 * Decodes records in order from a buffer holding the whole file, after the header that the
 * constructor reads. This stub takes that buffer, whereas GeoTools' DbaseFileReader is opened on a
 * channel or on a shapefile's files.
 */
package org.geotools.data.shapefile.dbf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Stand-in for GeoTools' {@code DbaseFileReader}: reads the records of a dBase (.dbf) file.  Character columns give
 * text without its trailing blanks, numeric ones Long (no decimals) or Double, logical ones Boolean, date ones
 * java.util.Date; blanks and values that do not parse give null.
 */
public class DbaseFileReader {

    private final ByteBuffer buffer;
    private final Charset charset;
    private final DbaseFileHeader header;
    private int read = 0;

    public DbaseFileReader(ByteBuffer buffer, Charset charset) throws DbaseFileException {
        this.buffer = buffer;
        this.charset = charset;
        this.header = DbaseFileHeader.read(buffer);
    }

    public DbaseFileHeader getHeader() {
        return header;
    }

    public boolean hasNext() {
        return read < header.getNumRecords();
    }

    public Object[] readEntry() {
        int start = buffer.position() + 1;
        Object[] values = new Object[header.getFields().size()];
        for (int i = 0; i < values.length; i++) {
            DbaseFileHeader.Field field = header.getFields().get(i);
            byte[] bytes = new byte[field.getLength()];
            buffer.get(start, bytes);
            start += bytes.length;
            values[i] = value(field, new String(bytes, charset).stripTrailing());
        }
        buffer.position(start);
        read++;
        return values;
    }

    private static Object value(DbaseFileHeader.Field field, String text) {
        String trimmed = text.trim();
        try {
            switch (field.getType()) {
                case 'N':
                case 'F':
                    if (trimmed.isEmpty()) {
                        return null;
                    }
                    return field.getType() == 'N' && field.getDecimalCount() == 0 ? (Object) Long.valueOf(trimmed)
                            : (Object) Double.valueOf(trimmed);
                case 'L':
                    return "TtYy".contains(trimmed) && !trimmed.isEmpty() ? Boolean.TRUE
                            : "FfNn".contains(trimmed) && !trimmed.isEmpty() ? Boolean.FALSE : null;
                case 'D':
                    return trimmed.isEmpty() ? null : new SimpleDateFormat("yyyyMMdd").parse(trimmed);
                default:
                    return text;
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }
}
