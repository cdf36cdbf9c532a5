package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.linearref.LengthIndexedLine;

/**
 * {@code segment(geometry, distance)}: the geometry cut into parts by the distance in metres, as a list: each line
 * into pieces of that length from its start (the last one shorter), each area by a grid of squares of that side (see
 * {@link SegmentByGrid}), and each point as it is.
 */
public class Segment extends SegmentByGrid {

    public Segment() {
        super(Segment::byLength);
    }

    static List<Geometry> byLength(Geometry geometry, double length) {
        List<Geometry> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry component = geometry.getGeometryN(i);
            if (component instanceof LineString) {
                LengthIndexedLine line = new LengthIndexedLine(component);
                double end = component.getLength();
                for (double start = 0; start < end; start += length) {
                    parts.add(line.extractLine(start, Math.min(start + length, end)));
                }
            } else if (component.getDimension() == 2) {
                parts.addAll(byGrid(component, length));
            } else {
                parts.add(component);
            }
        }
        return parts;
    }
}
