package org.geotools.geopkg.geom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;

/**
 * Stand-in for GeoTools' {@code GeoPkgGeomWriter}: writes geometries as GeoPackage geometry blobs, a header (the
 * magic "GP", version 0, flags, the geometry's SRID and its x/y envelope) followed by the geometry's two-dimensional
 * WKB from JTS, all little-endian.
 */
public class GeoPkgGeomWriter {

    private final WKBWriter wkbWriter = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN);

    public void write(Geometry geometry, OutputStream out) throws IOException {
        Envelope envelope = geometry.getEnvelopeInternal();
        boolean empty = geometry.isEmpty();
        ByteBuffer header = ByteBuffer.allocate(empty ? 8 : 40).order(ByteOrder.LITTLE_ENDIAN);
        // flags: little-endian (bit 0); an x/y envelope (envelope indicator 1, bits 1-3) or, when empty, bit 4 and none
        header.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) (empty ? 0x11 : 0x03));
        header.putInt(geometry.getSRID());
        if (!empty) {
            header.putDouble(envelope.getMinX()).putDouble(envelope.getMaxX())
                    .putDouble(envelope.getMinY()).putDouble(envelope.getMaxY());
        }
        out.write(header.array());
        out.write(wkbWriter.write(geometry));
    }
}
