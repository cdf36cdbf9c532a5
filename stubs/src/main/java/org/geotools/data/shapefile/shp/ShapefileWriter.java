package org.geotools.data.shapefile.shp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Stand-in for GeoTools' {@code ShapefileWriter}: writes the records of a .shp file and their index, the .shx file,
 * after the 100-byte header of each, as the ESRI shapefile specification lays them out.
 */
public class ShapefileWriter {

    static final int HEADER_LENGTH = 100;

    private final FileChannel shpChannel;
    private final FileChannel shxChannel;
    private ShapeHandler handler;
    private int recordNumber = 0;

    public ShapefileWriter(FileChannel shpChannel, FileChannel shxChannel) {
        this.shpChannel = shpChannel;
        this.shxChannel = shxChannel;
    }

    /**
     * Writes, or writes again, the headers of both files, and sets the shape type of the geometries written next.
     *
     * @param fileLength the length in bytes of the .shp file, header included
     */
    public void writeHeaders(Envelope bounds, ShapeType type, int numberOfGeometries, int fileLength)
            throws IOException {
        handler = type.getShapeHandler(new GeometryFactory());
        writeHeader(shpChannel, bounds, type, fileLength);
        writeHeader(shxChannel, bounds, type, HEADER_LENGTH + 8 * numberOfGeometries);
    }

    private static void writeHeader(FileChannel channel, Envelope bounds, ShapeType type, int fileLength)
            throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
        header.putInt(9994).position(24);
        header.putInt(fileLength / 2);
        header.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type.id);
        if (!bounds.isNull()) {
            header.putDouble(bounds.getMinX()).putDouble(bounds.getMinY()).putDouble(bounds.getMaxX())
                    .putDouble(bounds.getMaxY());
        }
        header.rewind();
        channel.write(header, 0);
        if (channel.position() < HEADER_LENGTH) {
            channel.position(HEADER_LENGTH);
        }
    }

    /**
     * Writes the record of the geometry, a null shape for null, and its index entry.
     */
    public void writeGeometry(Geometry geometry) throws IOException {
        int length = geometry == null ? 4 : handler.getLength(geometry);
        ByteBuffer record = ByteBuffer.allocate(8 + length);
        record.putInt(++recordNumber).putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN);
        if (geometry == null) {
            record.putInt(ShapeType.UNDEFINED.id);
        } else {
            handler.write(record, geometry);
        }
        ByteBuffer index = ByteBuffer.allocate(8).putInt((int) (shpChannel.position() / 2)).putInt(length / 2);
        shpChannel.write(record.flip());
        shxChannel.write(index.flip());
    }

    public void close() throws IOException {
        shpChannel.close();
        shxChannel.close();
    }
}
