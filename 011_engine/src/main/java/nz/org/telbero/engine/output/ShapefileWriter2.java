/*
 * Writes a stream of tuples to a shapefile set (shp, shx, dbf, cpg and, when an SRID is known,
 * prj) through the GeoTools low-level writers. The constructor flattens the struct type
 * depth-first into dbf columns, takes the first geometry-typed member as the shape geometry, and
 * notes which columns are written as strings. Each write walks the tuple in that same depth-first
 * order, sending the geometry to the shp writer and every other leaf into a reused dbf row. The
 * first record fixes the shape type, SRID and axis swap, while bounds, record count and shp length
 * accumulate. Close rewrites the headers with these totals, moves the files into place and writes
 * the cpg and prj files.
 */
package nz.org.telbero.engine.output;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.GeomType;
import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.StandardCodes;

import org.geotools.data.ShapefileWriting;
import org.geotools.data.shapefile.dbf.DbaseFileException;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileWriter;
import org.geotools.data.shapefile.files.ShpFileType;
import org.geotools.data.shapefile.files.ShpFiles;
import org.geotools.data.shapefile.files.StorageFile;
import org.geotools.data.shapefile.shp.JTSUtilities;
import org.geotools.data.shapefile.shp.ShapeHandler;
import org.geotools.data.shapefile.shp.ShapeType;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.referencing.wkt.Formattable;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTWriter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapefileWriter2 extends TelberoWriter {
    private static final Logger log = LoggerFactory.getLogger(ShapefileWriter2.class);

    /**
     * Splits a name ending in an underscore and digits, so "name_3" gives base "name" and ordinal
     * 3; the greedy first group means "a_1_2" splits as "a_1" and "2".
     */
    private static final Pattern ORDINAL_PATTERN = Pattern.compile("(.+)_([0-9]+)");
    private final WKTWriter writer = new WKTWriter();
    /**
     * In the shapefile format each record starts with an 8-byte header, and a null shape's content
     * is just its 4-byte shape type.
     */
    private static final short SHP_RECORD_SEPARATOR_BYTES = 8;
    private static final short SHP_NULL_GEOM_BYTES = 4;
    private static final Geometry POINTLESS = new GeometryFactory().createPoint();
    /**
     * dBase field names hold at most 10 characters.
     */
    private static final int MAX_COLUMN_NAME_LENGTH = 10;
    private final SRIDSet sridSet;

    final ShpFiles shpFiles;
    final DbaseFileWriter dbfWriter;
    final DbaseFileHeader dbfHeader;
    final org.geotools.data.shapefile.shp.ShapefileWriter shpWriter;


    protected TimeZone timeZone = TimeZone.getDefault();
    protected Charset charset = Charset.defaultCharset();

    private int recordsWritten = 0;

    final int dbfRowLength;
    private final Object[] dbfRow;
    private final LinkedList<WritePosition> arrayStack = new LinkedList<WritePosition>();
    /**
     * Depth-first leaf position of the first geometry member, which equals the number of dbf
     * columns before it; -1 until calculateDbfRowLength finds one.
     */
    int geomIndex = -1;
    /**
     * One entry per dbf column, from ShapefileWriting.addDbfHeader, saying whether write converts
     * the value with toString.
     */
    private final Boolean[] toStringThese;

    /**
     * Union of the envelopes of all non-empty geometries after any axis swap, written into the shp
     * header by close.
     */
    private Envelope bounds = new Envelope();
    /**
     * Stays null until writeGeom handles the first record, so close falls back to UNDEFINED when
     * nothing was written.
     */
    private ShapeType shapeType;
    /**
     * Running total of the shp file's bytes, its 100-byte header and the records, for the shp header, rewritten with
     * the real value in close.
     */
    private int shapefileLength = 100;
    final FileChannel dbfChannel;

    private GeometryFactory geometryFactory = new GeometryFactory();
    private ShapeHandler handler;

    private StorageFile shpStorageFile;
    private StorageFile dbfStorageFile;
    private StorageFile shxStorageFile;
    private StorageFile prjStorageFile;
    private StorageFile cpgStorageFile;

    /**
     * -1 means no non-null geometry has been seen; afterwards it holds that first geometry's SRID,
     * which later geometries do not change.
     */
    private int srid = -1;
    /**
     * Set only when getForceXY returns a swapper for the first geometry's CRS; it is then applied
     * to every later geometry and decides which CRS goes in the prj.
     */
    private AxisSwapper axisSwapper = null;
    private Type geomType;

    private final URI storedAt;
    private final ProblemSink problemSink;
    ShapeFileNullMapper nullMapper = new ShapeFileNullMapper();


    public ShapefileWriter2(File shpPath, Struct type, SRIDSet sridSet, ProblemSink problemSink) throws IOException {
        this.sridSet = sridSet;
        this.problemSink = problemSink;
        this.storedAt = shpPath.toURI();

        shpFiles = new ShpFiles(shpPath);

        shpStorageFile = shpFiles.getStorageFile(ShpFileType.SHP);
        dbfStorageFile = shpFiles.getStorageFile(ShpFileType.DBF);
        shxStorageFile = shpFiles.getStorageFile(ShpFileType.SHX);
        prjStorageFile = shpFiles.getStorageFile(ShpFileType.PRJ);
        cpgStorageFile = shpFiles.getStorageFile(ShpFileType.CPG);

        dbfHeader = createDbaseHeader();

        List<Boolean> toStringList = new LinkedList<Boolean>();
        final List<String> colsSoFar = new LinkedList<String>();
        // Fills toStringList, geomIndex and geomType as side effects, and the count excludes the
        // geometry. Example: {id, geom, props{name, height}} gives 3 columns and geomIndex 1.
        this.dbfRowLength = calculateDbfRowLength(0, type, toStringList, colsSoFar);
        this.dbfRow = new Object[dbfRowLength];

        // A type with no geometry member anywhere is rejected here, before any channel is opened.
        if (geomIndex == -1) {
            throw new TelberoException(Problem.error(StandardCodes.GEOMETRY_REQUIRED, type));
        }
        // The files are opened once the type is known to fit, so that none is left open when it does not.
        this.dbfChannel = dbfStorageFile.getWriteChannel();
        shpWriter = createShpWriter();

        dbfWriter = createDbaseWriter();
        toStringThese = toStringList.toArray(new Boolean[toStringList.size()]);
    }


    /**
     * Overridable factory, allowing settings such as the time zone or charset to be customised.
     */
    protected DbaseFileHeader createDbaseHeader() {
        return new DbaseFileHeader();
    }

    /**
     * Overridable factory, allowing settings such as the time zone or charset to be customised.
     */
    protected org.geotools.data.shapefile.shp.ShapefileWriter createShpWriter() throws IOException {
        return new org.geotools.data.shapefile.shp.ShapefileWriter(shpStorageFile.getWriteChannel(), shxStorageFile.getWriteChannel());
    }

    /**
     * Overridable factory, allowing settings such as the time zone or charset to be customised.
     */
    protected DbaseFileWriter createDbaseWriter() throws IOException {
        return new DbaseFileWriter(dbfHeader, dbfChannel, charset, timeZone);
    }

    private int calculateDbfRowLength(int startAt, Struct type, List<Boolean> toStringList, List<String> namesSoFar) {
        int counter = 0;
        for (Struct.StructMember member : type.getMembers()) {
            // Nested structs, nullable ones too, are recursed into with an offset start so
            // geomIndex stays a position across the whole flattened row.
            Struct childStruct = member.getType().findAllowNull(Struct.class).orElse(null);
            if (childStruct != null) {
                counter += calculateDbfRowLength(startAt + counter, childStruct, toStringList, namesSoFar);
            } else if (geomIndex == -1 && member.getType().findAllowNull(Geom.class).isPresent()) {
                geomIndex = startAt + counter;
                geomType = Nullable.strip(member.getType());
            } else {
                try {
                    toStringList.add(addColumn(member, namesSoFar));
                    counter++;
                } catch (DbaseFileException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return counter;
    }

    private boolean addColumn(Struct.StructMember member, List<String> namesSoFar) throws DbaseFileException {
        Type type = Nullable.strip(member.getType());
        Class<?> colType = type.internalType();
        String rawColName = member.getKey();
        // The adjusted name is what goes into namesSoFar, so later duplicates are checked against
        // the names actually used in the header.
        String colName = adjust(rawColName, namesSoFar);
        namesSoFar.add(colName);

        return ShapefileWriting.addDbfHeader(colType, colName, dbfHeader);
    }

    String adjust(String colName, List<String> namesSoFar) {
        // the_geom is handled before sanitising, so it becomes the_geom_1 and may still be
        // renumbered by the loop below.
        if (colName.equals("the_geom")) { // reserved
            colName = "the_geom_1";
        }

        colName = colName.replaceAll("[^a-zA-Z0-9_]", "_");
        if (colName.length() > MAX_COLUMN_NAME_LENGTH) {
            colName = colName.substring(0, MAX_COLUMN_NAME_LENGTH);
        }

        // Repeats until the name is unused, bumping any existing ordinal. Example: a second
        // "population" gives "population_1" (12 chars), delta 2, so "populati_1"; if that is taken
        // too, the base "populati" with ordinal 2 gives "populati_2".
        while (namesSoFar.contains(colName)) {
            Matcher matcher = ORDINAL_PATTERN.matcher(colName);
            int ord;
            if (matcher.find()) {
                ord = Integer.parseInt(matcher.group(2)) + 1;
                colName = matcher.group(1);
            } else {
                ord = 1;
            }
            String ordinatedColName = colName + "_" + ord;

            int delta = ordinatedColName.length() - MAX_COLUMN_NAME_LENGTH;
            if (delta > 0) { // truncate
                colName = colName.substring(0, colName.length() - delta) + "_" + ord;
            } else {
                colName = ordinatedColName;
            }
        }
        return colName;
    }

    public void close() throws IOException {
        // shapeType is still null only when writeGeom never ran, so the header falls back to
        // UNDEFINED.
        if (shapeType == null) {
            shpWriter.writeHeaders(bounds, ShapeType.UNDEFINED, recordsWritten, shapefileLength);
        } else {
            shpWriter.writeHeaders(bounds, shapeType, recordsWritten, shapefileLength);

        }

        // update the header with the record count, then rewrite it at the start of the file
        dbfHeader.setNumRecords(recordsWritten);
        // The dbf header is rewritten at offset 0 now that the record count is known.
        dbfChannel.position(0);
        dbfHeader.writeHeader(dbfChannel);

        // Both writers are closed before replaceOriginal so their complete contents are moved over
        // the target paths.
        shpWriter.close();
        dbfWriter.close();

        // lets write the files back to where they belong
        shpStorageFile.replaceOriginal();
        shxStorageFile.replaceOriginal();
        dbfStorageFile.replaceOriginal();

        // write the cpg file and, if possible, the prj file
        writeCpg();
        // prj failures are only logged, so the already placed shp, shx, dbf and cpg files remain.
        try {
            writePrj();
        } catch (Exception e) {
            log.error("Failed to write prj file {}", prjStorageFile, e);
        }
    }

    private void writePrj() throws IOException {
        // When axes were swapped the prj describes the swapped CRS, mapped back to an SRID through
        // sridSet.
        int sridToUse = axisSwapper == null ? srid : sridSet.get(axisSwapper.getNewCrs());

        // No prj is written when the SRID is not positive, as when no non-null geometry was
        // written or it carried SRID 0.
        if (sridToUse > 0) {
            CoordinateReferenceSystem crs = sridSet.get(sridToUse);
            try (FileChannel channel = prjStorageFile.getWriteChannel()) {
                Formattable formattableCRS = (Formattable) crs;
                String crsWKT = formattableCRS.toWKT(2);
                // getBytes() with no argument encodes the WKT in the platform default charset.
                ByteBuffer bytes = ByteBuffer.wrap(crsWKT.getBytes());
                channel.write(bytes);
            }
            prjStorageFile.replaceOriginal();
        }
    }

    private void writeCpg() {
        try (FileChannel channel = cpgStorageFile.getWriteChannel()) {
            // Records the same charset that createDbaseWriter passes to DbaseFileWriter, so
            // readers can decode the dbf text; failures are only logged.
            channel.write(ByteBuffer.wrap(charset.name().getBytes()));
            cpgStorageFile.replaceOriginal();
        } catch (Exception e) {
            log.error("Failed to write cpg file {}", cpgStorageFile, e);
        }
    }

    public void write(Tuple value) {
        Object[] rawValues = value.unsafeValues();
        int rowIndex = 0;
        // Counts leaf members in the same depth-first order as calculateDbfRowLength, so comparing
        // it with geomIndex finds the geometry.
        int iterIndex = -1;
        int dbfIndex = 0;
        Struct structType = value.getStruct();

        // nested structs are walked depth-first and flattened into a single dbf row
        while (rowIndex < rawValues.length) {
            Object attrValue = rawValues[rowIndex];
            final Type valueType = structType.getMembers().get(rowIndex).getType();
            rowIndex++;

            final Optional<Struct> nestedStruct = valueType.findAllowNull(Struct.class);
            if (nestedStruct.isPresent()) {
                Tuple child = (Tuple) attrValue;

                // rowIndex has already moved past the struct member, so the saved position resumes
                // at its next sibling.
                arrayStack.addLast(new WritePosition(rowIndex, rawValues, structType));

                rowIndex = 0;
                structType = nestedStruct.get();
                // A null nested tuple becomes an array of nulls sized to its struct, so its
                // columns still take their slots in dbfRow.
                rawValues = child == null ? new Object[structType.size()] : child.unsafeValues();
            } else {
                iterIndex++;

                if (iterIndex == geomIndex) {
                    writeGeom((Geometry) attrValue);
                } else {
                    attrValue = nullMapper.mapValueIfNecessary(attrValue, valueType);

                    Object toSet;
                    if (attrValue instanceof Geometry) {
                        // Geometries other than the chosen shape geometry are stored as WKT
                        // strings.
                        toSet = writer.write((Geometry) attrValue);
                    } else if (toStringThese[dbfIndex]) {
                        toSet = attrValue == null ? null : attrValue.toString();
                    } else {
                        toSet = attrValue;
                    }
                    // dbfRow is shared across calls, and dbfIndex advances only for non-geometry
                    // leaves, matching the column order in the header.
                    dbfRow[dbfIndex++] = toSet;

                }
            }

            // Pops as many levels as are exhausted, so a struct ending at the end of its parent
            // returns straight to the grandparent.
            while (rowIndex >= rawValues.length && !arrayStack.isEmpty()) {
                WritePosition popped = arrayStack.removeLast();
                rowIndex = popped.getRowIndex();
                rawValues = popped.getRawValues();
                structType = popped.getStructType();
            }
        }

        // The dbf row is written only after the whole tuple is walked, then the record count used
        // by close is advanced.
        writeDbf();
        recordsWritten++;
    }

    private void writeDbf() {
        try {
            dbfWriter.write(dbfRow);
        } catch (IOException e) {
            throw new TelberoIOException("Could not write to dbf file", e);
        }
    }

    private void writeGeom(Geometry geom) {
        if (geom == null) {
            try {
                // the first record has no geometry, so take the shape type from the declared type
                // and write placeholder headers
                if (recordsWritten == 0) {
                    shapeType = shapeTypeFrom(geomType);
                    handler = shapeType.getShapeHandler(geometryFactory);
                    shpWriter.writeHeaders(new Envelope(), ShapeType.POINT, 0, 0);
                }
                // A null record adds its 8-byte header and 4-byte type to the running length.
                shapefileLength += SHP_RECORD_SEPARATOR_BYTES + SHP_NULL_GEOM_BYTES;

                shpWriter.writeGeometry(null);
            } catch (IOException e) {
                throw new TelberoIOException("Could not write geometry to shp file", e);
            }
            return;
        }

        if (shapeType == null) {
            // the shape type is taken from the first geometry written; it could perhaps be
            // set from the schema of the inputs instead
            int dims = JTSUtilities.guessCoorinateDims(geom.getCoordinates());
            try {
                shapeType = JTSUtilities.getShapeType(geom, dims);
                handler = shapeType.getShapeHandler(geometryFactory);
            } catch (ShapefileException ex) {
                throw new RuntimeException(ex);
            }
            try {
                // Placeholder headers with empty bounds and zero counts; close overwrites them
                // with the real totals.
                shpWriter.writeHeaders(new Envelope(), shapeType, 0, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }

        if (srid == -1) {
            // 1st time we have a geometry. get the srid and check if we need to fix up the XY ordering
            srid = geom.getSRID();
            if (srid > 0) {
                // getStoredAt and problemSink are passed along with the CRS looked up for this
                // SRID.
                axisSwapper = AxisSwapper.getForceXY(sridSet.get(srid), getStoredAt(), problemSink).orElse(null);
            }
        }

        if (axisSwapper != null) {
            geom = axisSwapper.swapAxis(geom);
        }
        Envelope env = geom.getEnvelopeInternal();

        // only non-empty envelopes are added to the bounds
        if (!env.isNull()) {
            bounds.expandToInclude(env);
        }

        // convert all Polygon Geometry objects to MultiPolygon, and all LineString to MultiLineString
        if (geom instanceof LineString) {
            geom = geom.getFactory().createMultiLineString(new LineString[] { (LineString) geom });
        } else if (geom instanceof Polygon) {
            geom = geom.getFactory().createMultiPolygon(new Polygon[] { (Polygon) geom });
        }

        // need to increment by  =8+bytes(geom)
        shapefileLength += handler.getLength(geom) + SHP_RECORD_SEPARATOR_BYTES;

        try {
            shpWriter.writeGeometry(geom);
        } catch (IOException e) {
            throw new TelberoIOException("Could not write geometry to shp file", e);
        }
    }

    /**
     * Checks a multi-geometry type first, then a single geometry type, and otherwise returns
     * UNDEFINED.
     */
    private ShapeType shapeTypeFrom(Type type) throws ShapefileException {

        // we have to check if we have multi geom
        Optional<Class> multiGeom = type.find(MultiGeom.class).map(MultiGeom::internalType);
        if (multiGeom.isPresent()) {
            return JTSUtilities.getShapeType(multiGeom.get());
        }
        // if no multi geom we must have zero or one geoms
        // we can the just return the type
        Optional<Class> geometryType = type.find(GeomType.class).map(GeomType::internalType);
        if (geometryType.isPresent()) {
            return JTSUtilities.getShapeType(geometryType.get());
        }

        // does not have a geometry
        return ShapeType.UNDEFINED;
    }

    public URI getStoredAt() {
        return storedAt;
    }

    @Value
    private static class WritePosition {
        private int rowIndex;
        private Object[] rawValues;
        private Struct structType;

    }

}
