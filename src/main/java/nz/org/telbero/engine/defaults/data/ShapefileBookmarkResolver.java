/*
 * Reads a shapefile set as a relation. It checks that the .dbf exists, takes the reference system
 * from the .prj and the charset from the .cpg, and maps the .shp into memory. It scans the .shp
 * records once to find whether any shape is null, and builds the type from the file's shape type
 * and the .dbf field headers. Each iteration maps the .shp and .dbf again and walks them in step,
 * one shape record for each dbf entry. Header and record offsets follow the shapefile layout.
 */
package nz.org.telbero.engine.defaults.data;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.resource.ResourceProblems;
import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.apache.sis.referencing.CRS;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.files.ShpFileType;
import org.geotools.data.shapefile.files.ShpFiles;
import org.geotools.data.shapefile.shp.ShapeHandler;
import org.geotools.data.shapefile.shp.ShapeType;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Reads ESRI shapefiles (extension shp, format shapefile) as relations: the shapes as {@code the_geom}, in the
 * reference system of the .prj file (WGS 84, longitude first, without one) and nullable when a shape is null,
 * followed by the columns of the .dbf file, typed as it gives them, in the charset of the .cpg file (ISO-8859-1
 * without one).  Lines and polygons are read as their multi forms.
 */
public class ShapefileBookmarkResolver extends BaseBookmarkResolver<BookmarkParameters> {

    /**
     * The geometry member always comes first, so dbf attributes start at index 1 in each tuple.
     */
    public static final String GEOMETRY_MEMBER = "the_geom";

    public ShapefileBookmarkResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("shp", "shapefile");
    }

    @Override
    protected ResultOrProblems<Relation> build(BookmarkParameters parameters) {
        ShpFiles files = new ShpFiles(getBookmarkedPath(parameters).toFile());
        File dbf = files.get(ShpFileType.DBF);
        // A missing .dbf is reported as not found before anything else is read.
        if (!dbf.exists()) {
            return ResultOrProblems.failed(ResourceProblems.get().notFound(dbf.toURI()));
        }
        try {
            SRIDSet sridSet = parameters.getProject().getSridSet();
            File prj = files.get(ShpFileType.PRJ);
            // Without a .prj, longitude and latitude WGS 84 is used. Going through the SRID set
            // gives its own instance of the system, matching the geometry factory used later.
            CoordinateReferenceSystem crs = sridSet.get(sridSet.get(
                    prj.exists() ? CRS.fromWKT(Files.readString(prj.toPath())) : SRIDSet.EPSG4326_LONLAT));
            File cpg = files.get(ShpFileType.CPG);
            // The .cpg text is trimmed before lookup. An unknown or invalid charset name throws an
            // IllegalArgumentException subclass, caught below.
            Charset charset = cpg.exists() ? Charset.forName(Files.readString(cpg.toPath()).trim())
                    : StandardCharsets.ISO_8859_1;

            ByteBuffer shp = map(files.get(ShpFileType.SHP));
            // The file's shape type is the little-endian int at byte 32 of the 100-byte header.
            ShapeType shapeType = ShapeType.forId(shp.getInt(32));
            boolean nullable = false;
            // Records start after the 100-byte header. Each has an 8-byte header whose second int
            // is the content length in 16-bit words, stored big-endian, hence reverseBytes on this
            // little-endian buffer. A length of 10 moves the position on by 8 + 20 = 28 bytes.
            for (int position = 100; position < shp.limit(); position += 8 + 2 * Integer.reverseBytes(shp.getInt(position + 4))) {
                // Each record's content starts with its shape type. A null shape anywhere makes
                // the geometry member nullable.
                nullable |= shp.getInt(position + 8) == ShapeType.UNDEFINED.id;
            }
            Type geometryType = Referenced.of(geometryType(shapeType), crs);
            Struct.StructBuilder builder = Struct.builder().add(GEOMETRY_MEMBER, nullable ? Nullable.of(geometryType) : geometryType);
            // Dbf fields follow the geometry in header order and are read with the same charset as
            // the rows.
            for (DbaseFileHeader.Field field : new DbaseFileReader(map(dbf), charset).getHeader().getFields()) {
                builder.add(field.getName(), attributeType(field));
            }
            GeometryFactory geometryFactory = sridSet.getGeometryFactory(crs);
            // The handler for the file's shape type builds geometries with the factory of the
            // chosen system.
            return builder.buildOr().map(type -> new ShapefileRelation(new BaseRelation.Fields(type), files, charset,
                    shapeType.getShapeHandler(geometryFactory)));
        } catch (IOException | FactoryException | IllegalArgumentException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    /**
     * Lines and polygons map to their multi forms, as the handler reads them. Shape types with no
     * case here are typed as any geometry.
     */
    private static Type geometryType(ShapeType shapeType) {
        switch (shapeType) {
            case POINT:
                return Types.POINT;
            case MULTIPOINT:
                return new MultiGeom(MultiPoint.class);
            case ARC:
                return new MultiGeom(MultiLineString.class);
            case POLYGON:
                return new MultiGeom(MultiPolygon.class);
            default:
                return Types.GEOMETRY;
        }
    }

    private static Type attributeType(DbaseFileHeader.Field field) {
        switch (field.getType()) {
            case 'N':
                // N fields with no decimals are integers and otherwise floating. Typed fields are
                // nullable, because blank dbf values can read as null.
                return Nullable.of(field.getDecimalCount() == 0 ? Types.INTEGER : Types.FLOATING);
            case 'F':
                return Nullable.of(Types.FLOATING);
            case 'L':
                return Nullable.of(Types.BOOLEAN);
            case 'D':
                return Nullable.of(Types.DATE);
            default:
                // Character and any other field types are text, and not nullable.
                return Types.TEXT;
        }
    }

    /**
     * The file's bytes, little-endian.
     */
    static ByteBuffer map(File file) throws IOException {
        // The mapping stays valid after the channel is closed, so closing it here doesn't affect
        // the returned buffer.
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * The shapes of the .shp file and the records of the .dbf file, read anew by each iterator.
     */
    static class ShapefileRelation extends BaseRelation {

        private final ShpFiles files;
        private final Charset charset;
        private final ShapeHandler handler;

        ShapefileRelation(Fields fields, ShpFiles files, Charset charset, ShapeHandler handler) {
            super(fields);
            this.files = files;
            this.charset = charset;
            this.handler = handler;
        }

        @Override
        protected TupleIterator rawIterator() {
            Struct type = getRawType();
            ByteBuffer shp;
            DbaseFileReader dbf;
            try {
                // Each iterator maps its own buffers, positioned at the first record after the
                // header, so iterations don't share positions.
                shp = map(files.get(ShpFileType.SHP)).position(100);
                dbf = new DbaseFileReader(map(files.get(ShpFileType.DBF)), charset);
            } catch (IOException e) {
                throw new TelberoIOException("Could not read " + files.get(ShpFileType.SHP), e);
            }
            return TupleIterator.wrapped(new Iterator<Tuple>() {
                @Override
                public boolean hasNext() {
                    // The dbf entries drive iteration, and each entry is paired with the next
                    // shape record.
                    return dbf.hasNext();
                }

                @Override
                public Tuple next() {
                    int content = shp.position() + 8;
                    // The next record's offset is computed before reading, because the handler
                    // moves the buffer's position.
                    int next = content + 2 * Integer.reverseBytes(shp.getInt(shp.position() + 4));
                    Object[] values = new Object[type.size()];
                    // A null shape leaves the geometry value null, as the nullable type allows.
                    if (shp.getInt(content) != ShapeType.UNDEFINED.id) {
                        // The handler reads from just after the record's shape type int.
                        values[0] = handler.read(shp.position(content + 4));
                    }
                    // Jumps to the next record by its stated length, whatever the handler
                    // consumed.
                    shp.position(next);
                    Object[] attributes = dbf.readEntry();
                    // Attributes are copied in after the geometry, at index 1 onward.
                    System.arraycopy(attributes, 0, values, 1, attributes.length);
                    return Tuple.ofValues(type, values);
                }
            });
        }

        @Override
        protected BaseRelation clone(Fields fields) {
            return new ShapefileRelation(fields, files, charset, handler);
        }

        @Override
        public String getSourceInformation() {
            return files.get(ShpFileType.SHP).toString();
        }
    }
}
