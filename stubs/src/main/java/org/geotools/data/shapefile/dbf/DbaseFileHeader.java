/*
 * A dBase III header, built column by column or read from a buffer. This stub's addColumn accepts
 * any type letter and throws for a name over 10 characters, whereas GeoTools truncates such names
 * and rejects unknown type letters.
 */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.Value;

/**
 * Stand-in for GeoTools' {@code DbaseFileHeader}: the header of a dBase III (.dbf) file, its record count and its
 * columns.
 */
public class DbaseFileHeader {

    /**
     * A column: its name of up to 10 characters, its dBase type (C, N, F, L or D), its width and its decimals.
     */
    @Value
    public static class Field {
        String name;
        char type;
        int length;
        int decimalCount;
    }

    private final List<Field> fields = new ArrayList<>();
    @Getter @Setter private int numRecords;

    public void addColumn(String name, char type, int length, int decimalCount) throws DbaseFileException {
        if (name.length() > 10 || length < 1 || length > 254) {
            throw new DbaseFileException(String.format("A dbf column can not be %s %s(%d)", name, type, length));
        }
        fields.add(new Field(name, type, length, decimalCount));
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public int getHeaderLength() {
        return 32 + 32 * fields.size() + 1;
    }

    public int getRecordLength() {
        return 1 + fields.stream().mapToInt(Field::getLength).sum();
    }

    public void writeHeader(FileChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(getHeaderLength()).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        header.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue())
                .put((byte) today.getDayOfMonth()).putInt(numRecords).putShort((short) getHeaderLength())
                .putShort((short) getRecordLength()).position(32);
        for (Field field : fields) {
            byte[] name = field.getName().getBytes(StandardCharsets.US_ASCII);
            int start = header.position();
            header.put(name).position(start + 11);
            header.put((byte) field.getType()).position(start + 16);
            header.put((byte) field.getLength()).put((byte) field.getDecimalCount()).position(start + 32);
        }
        header.put((byte) 0x0D).flip();
        while (header.hasRemaining()) {
            channel.write(header);
        }
    }

    /**
     * The header at the start of the buffer, which is left at the first record.
     */
    public static DbaseFileHeader read(ByteBuffer buffer) throws DbaseFileException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        DbaseFileHeader header = new DbaseFileHeader();
        header.numRecords = buffer.getInt(4);
        int headerLength = buffer.getShort(8) & 0xFFFF;
        for (int start = 32; start + 32 <= headerLength && buffer.get(start) != 0x0D; start += 32) {
            byte[] name = new byte[11];
            buffer.position(start);
            buffer.get(name);
            int nameLength = 0;
            while (nameLength < name.length && name[nameLength] != 0) {
                nameLength++;
            }
            header.addColumn(new String(name, 0, nameLength, StandardCharsets.US_ASCII).trim(), (char) buffer.get(start + 11),
                    buffer.get(start + 16) & 0xFF, buffer.get(start + 17) & 0xFF);
        }
        buffer.position(headerLength);
        return header;
    }
}
