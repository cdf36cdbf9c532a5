/*
 * Writes a single-band float GeoTIFF from either a coverage member or cells built from a geometry
 * member and a number member. The writer constructor picks those members from the tuple type and
 * fails when neither source is present. GeoTiffWriter only collects while tuples arrive, keeping
 * the first non-null coverage or each geometry's envelope with its value. close turns what was
 * collected into a DatasetCoverage, fills a float image from it, adds the georeferencing fields to
 * the TIFF writer's default metadata, writes through the handle and stores it.
 */
package nz.org.telbero.engine.output;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.util.FactoryException;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.coverage.Dataset2D;
import nz.org.telbero.engine.data.coverage.DatasetCoverage;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * GeoTIFF, written with the JDK's TIFF writer: one band of 32-bit floats (NaN where there is no value), placed by
 * its ModelPixelScale and ModelTiepoint tags, in the EPSG system of its GeoKeys.  It holds the grid of the first
 * tuple's first coverage, which must be a grid's or made of one (its values on that grid's cells); or else the grid
 * of the tuples as cells: a geometry's envelope is a cell, as large as the first one, and the first number its value.
 */
public class GeoTiffFormat implements Format {

    /**
     * Tag ids of the TIFF fields added in close, each paired there with the one data type the tag
     * allows.
     */
    private static final int MODEL_PIXEL_SCALE = 33550;
    private static final int MODEL_TIEPOINT = 33922;
    private static final int GEO_KEY_DIRECTORY = 34735;

    @Override
    public String getId() {
        return "geotiff";
    }

    @Override
    public String getExtension() {
        return "tif";
    }

    @Override
    public String getMediaType() {
        return "image/tiff";
    }

    @Override
    public Set<Characteristics> getCharacteristics() {
        // Declares no characteristics: nothing is written until close, once the whole grid is
        // known.
        return EnumSet.noneOf(Characteristics.class);
    }

    @Override
    public ResultOrProblems<? extends FormatOptions> buildOptions(Map<String, List<?>> arguments,
            BindingContext context, Struct optionsFromArgs) {
        return ResultOrProblems.of(new FormatOptions());
    }

    @Override
    public Optional<WriterConstructor> getWriterConstructor() {
        return Optional.of((context, type, handle, options) -> {
            // The first member whose stripped type is a CoverageType; when present the writer uses
            // it and ignores the geometry and number members.
            Optional<Struct.StructMember> coverage = member(type, CoverageType.class);
            Optional<Struct.StructMember> geometry = type.getMembers().stream()
                    .filter(m -> Geometry.class.isAssignableFrom(Nullable.strip(m.getType()).internalType())).findFirst();
            Optional<Struct.StructMember> value = type.getMembers().stream()
                    .filter(m -> Nullable.strip(m.getType()).isNumeric()).findFirst();
            // Fails at construction, before any tuple, when there is no coverage and the type
            // lacks either a geometry or a numeric member.
            if (coverage.isEmpty() && (geometry.isEmpty() || value.isEmpty())) {
                return ResultOrProblems.failed(notAGrid(type));
            }
            return ResultOrProblems.of(new GeoTiffWriter(handle, context.getProject().getSridSet(), coverage.orElse(null),
                    geometry.orElse(null), value.orElse(null)));
        });
    }

    private static Optional<Struct.StructMember> member(Struct type, Class<?> typeClass) {
        return type.getMembers().stream().filter(m -> typeClass.isInstance(Nullable.strip(m.getType()))).findFirst();
    }

    private static Problem notAGrid(Object what) {
        // Used both for a type with no usable members and, from close, for no data or a coverage
        // without a grid.
        return TypeProblems.get().mismatch("GeoTIFF output", "a grid coverage, or grid cells with a number", what);
    }

    /**
     * Keeps the coverage or the cells, and writes the file when closed.
     */
    static class GeoTiffWriter extends TelberoWriter {

        private final CreateHandle handle;
        private final SRIDSet sridSet;
        private final Struct.StructMember coverage;
        private final Struct.StructMember geometry;
        private final Struct.StructMember value;
        /**
         * The first non-null coverage fetched; never replaced after that.
         */
        private TypedCoverage grid;
        /**
         * Each written geometry's envelope paired with its value, in arrival order.
         */
        private final List<Pair<Envelope, Object>> cells = new ArrayList<>();
        /**
         * The SRID of the last geometry written, which sets the system of every cell.
         */
        private int srid;
        private URI storedAt;

        GeoTiffWriter(CreateHandle handle, SRIDSet sridSet, Struct.StructMember coverage, Struct.StructMember geometry,
                Struct.StructMember value) {
            this.handle = handle;
            this.sridSet = sridSet;
            this.coverage = coverage;
            this.geometry = geometry;
            this.value = value;
        }

        @Override
        public void write(Tuple tuple) {
            if (coverage != null) {
                // Later tuples' coverages are dropped; a null coverage leaves grid null, so a
                // later tuple can still set it.
                grid = grid == null ? (TypedCoverage) tuple.fetch(coverage) : grid;
            } else if (tuple.fetch(geometry) != null) {
                Geometry cell = (Geometry) tuple.fetch(geometry);
                srid = cell.getSRID();
                cells.add(Pair.of(cell.getEnvelopeInternal(), tuple.fetch(value)));
            }
        }

        @Override
        public void close() throws IOException {
            // Cells become a grid; a coverage gives its grid, which is null when it is not a grid
            // or made of one; no coverage at all leaves null.
            DatasetCoverage written = coverage == null ? gridOfCells() : grid == null ? null : grid.getGrid();
            if (written == null) {
                // Reports the coverage's type when it had no grid, or nothing when no tuple gave
                // data.
                throw new TelberoException(notAGrid(grid == null ? "nothing" : new CoverageType(grid.getType())));
            }
            Dataset2D dataset = written.getDataset();
            ReferencedEnvelope envelope = written.getEnvelope();
            GeometryFactory factory = sridSet.getGeometryFactory(envelope.getCoordinateReferenceSystem());
            // For example an envelope 300 wide over 3 columns gives cells 100 wide, and column 1's
            // centre lies at minX + 150.
            double cellWidth = envelope.getWidth() / dataset.getWidth();
            double cellHeight = envelope.getHeight() / dataset.getHeight();
            // A one-band grey float raster, pixel-interleaved with the dataset's width as scanline
            // stride, so samples are set by column and row.
            BufferedImage image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                    false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT), Raster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, dataset.getWidth(), dataset.getHeight(), 1,
                                    dataset.getWidth(), new int[] {0}), null), false, null);
            for (int row = 0; row < dataset.getHeight(); row++) {
                for (int column = 0; column < dataset.getWidth(); column++) {
                    // a coverage made of the grid, such as a mapped one, at the cell's centre
                    Object cell = grid == null || grid == written ? dataset.getValue(column, row)
                            : grid.evaluate(factory.createPoint(new Coordinate(envelope.getMinX() + (column + 0.5) * cellWidth,
                                    envelope.getMaxY() - (row + 0.5) * cellHeight)));
                    // Anything not a number, including null, becomes NaN.
                    image.getRaster().setSample(column, row, 0, cell instanceof Number ? ((Number) cell).floatValue() : Float.NaN);
                }
            }
            // Takes the first TIFF writer ImageIO offers; its default metadata for this image is
            // the base the GeoTIFF fields are added to.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                    writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
            // Pixel size in x and y, with 0 for z; y is given positive, as rows run downward from
            // maxY.
            directory.addTIFFField(doubles(MODEL_PIXEL_SCALE, envelope.getWidth() / dataset.getWidth(),
                    envelope.getHeight() / dataset.getHeight(), 0));
            // Ties raster point (0, 0, 0), the top-left corner, to the model point (minX, maxY,
            // 0).
            directory.addTIFFField(doubles(MODEL_TIEPOINT, 0, 0, 0, envelope.getMinX(), envelope.getMaxY(), 0));
            CoordinateReferenceSystem crs = envelope.getCoordinateReferenceSystem();
            boolean geographic = crs instanceof GeographicCRS;
            // the version (1.1.0) and count of the keys, then each key's id, location (0: in place), count and value:
            // the model type (projected 1, geographic 2), the raster type (pixel is area) and the system's EPSG code
            char[] keys = {1, 1, 0, 3, 1024, 0, 1, (char) (geographic ? 2 : 1), 1025, 0, 1, 1,
                    (char) (geographic ? 2048 : 3072), 0, 1, (char) epsgCode(crs)};
            // The keys are a char array because the JDK's TIFFField holds SHORT data that way.
            directory.addTIFFField(new TIFFField(new TIFFTag("GeoKeyDirectory", GEO_KEY_DIRECTORY,
                    1 << TIFFTag.TIFF_SHORT), TIFFTag.TIFF_SHORT, keys.length, keys));
            // The stream is closed before store is called, and the writer is disposed even when
            // writing fails, in which case store is never reached and storedAt stays null.
            try (ImageOutputStream output = ImageIO.createImageOutputStream(handle.getOutputStream())) {
                writer.setOutput(output);
                writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), param);
            } finally {
                writer.dispose();
            }
            storedAt = handle.store();
        }

        /**
         * The grid whose cells are those written, in the system of their SRID, or null for none.
         */
        private DatasetCoverage gridOfCells() {
            // No cells means no grid, which close reports as nothing.
            if (cells.isEmpty()) {
                return null;
            }
            Envelope first = cells.get(0).getLeft();
            Envelope all = new Envelope();
            cells.forEach(cell -> all.expandToInclude(cell.getLeft()));
            // Counts come from the first envelope's size: cells 10 wide at minX 0, 10 and 20 with
            // maxY 100, plus one at minX 0 with maxY 90, span 30 by 20, giving 3 columns, 2 rows
            // and 6 values.
            int width = (int) Math.round(all.getWidth() / first.getWidth());
            int height = (int) Math.round(all.getHeight() / first.getHeight());
            double[] values = new double[width * height];
            Arrays.fill(values, Double.NaN);
            for (Pair<Envelope, Object> cell : cells) {
                // Rows count down from the top: the cell at minX 20, maxY 100 lands at column 2,
                // row 0, index 2, and the one at minX 0, maxY 90 at index 3; a later cell at the
                // same index overwrites an earlier one.
                int column = (int) Math.round((cell.getLeft().getMinX() - all.getMinX()) / first.getWidth());
                int row = (int) Math.round((all.getMaxY() - cell.getLeft().getMaxY()) / first.getHeight());
                values[row * width + column] = cell.getRight() == null ? Double.NaN : ((Number) cell.getRight()).doubleValue();
            }
            // The envelope is rebuilt from the counts and the first cell's size, from the
            // north-west corner, in the system sridSet gives for the last SRID.
            return new DatasetCoverage(new ReferencedEnvelope(all.getMinX(), all.getMinX() + width * first.getWidth(),
                    all.getMaxY() - height * first.getHeight(), all.getMaxY(), sridSet.get(srid)),
                    Dataset2D.fromDoubles(width, height, values), DatasetCoverage.GridStartPoint.NORTH_WEST_CORNER, sridSet);
        }

        private static TIFFField doubles(int tag, double... values) {
            // The tag is named by its number and allows only the DOUBLE type.
            return new TIFFField(new TIFFTag(String.valueOf(tag), tag, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE,
                    values.length, values);
        }

        /**
         * The EPSG code of the system, whatever its axis order.
         */
        private static int epsgCode(CoordinateReferenceSystem crs) {
            try {
                // false asks for a lookup without a full scan of the EPSG database; a null result
                // and a FactoryException both end in unsupportedCrs.
                Integer code = CRS.lookupEpsgCode(crs, false);
                if (code != null) {
                    return code;
                }
            } catch (FactoryException e) {
                // not one of the EPSG data's systems
            }
            throw new TelberoException(OutputProblems.get().unsupportedCrs(crs));
        }

        @Override
        public URI getStoredAt() {
            return storedAt;
        }
    }
}
