package nz.org.telbero.engine.output;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.org.telbero.engine.GeometryProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.TelberoIOException;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.GeomType;
import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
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

/**
 * A class used for writing shapefiles.
 * 
 * Only the first geometry attribute of the type is written as the shapefile's geometry. Any other geometry attributes are
 * written to the dbf file as WKT.
 */
public class ShapefileWriter2 extends TelberoWriter {
  private static final Logger log = LoggerFactory.getLogger(ShapefileWriter2.class);

  /**
   * Matches a name ending in an underscore and digits, e.g. pop_3, so the next ordinal can be
   * worked out.
   */
  private static final Pattern ORDINAL_PATTERN = Pattern.compile("(.+)_([0-9]+)");
  
  private final WKTWriter writer = new WKTWriter();
  /**
   * Every shp record is preceded by an 8 byte header; this is added to shapefileLength by hand for
   * each record.
   */
  private static final short SHP_RECORD_SEPARATOR_BYTES=8; //(4 byte header, 4 byte content length)
  private static final short SHP_NULL_GEOM_BYTES=4; //(4 byte type)
  private static final Geometry POINTLESS = new GeometryFactory().createPoint();
  
  private static final int MAX_COLUMN_NAME_LENGTH = 10; //max length of column name in a dbf file.
  
  private final SRIDSet sridSet;
  final ShpFiles shpFiles;
  final DbaseFileWriter dbfWriter;
  final DbaseFileHeader dbfHeader;
  final org.geotools.data.shapefile.shp.ShapefileWriter shpWriter;

  /**
   * Used for both the dbf writer and the cpg file, so the two always agree.
   */
  protected TimeZone timeZone = TimeZone.getDefault();
  protected Charset charset = Charset.defaultCharset();

  private int recordsWritten = 0;
  
  //row information
  final int dbfRowLength;
  /**
   * One array is reused for every row; each write overwrites all dbfRowLength entries before it is
   * written.
   */
  private final Object[] dbfRow;
  
  /**
   * Positions to return to once the values of a nested struct have been written.
   */
  private final LinkedList<WritePosition> arrayStack = new LinkedList<>();
  
  /**
   * The index within each row at which the geometry resides. For example, if the geometry is at position 2
   * within the top-level struct but 3 if reached via first position, then this would be 3. 
   */
  int geomIndex = -1;
  /**
   * Indexed by dbf column, in the same order the columns were added to the header.
   */
  private final Boolean[] toStringThese;
  
  //shp-related information
  private Envelope bounds = new Envelope();
  private ShapeType shapeType;
  /**
   * Running byte length of the shp file, its 100 byte header included, needed for the headers rewritten in close().
   */
  private int shapefileLength = 100;
  final FileChannel dbfChannel;
  private GeometryFactory geometryFactory = new GeometryFactory();
  private ShapeHandler handler;
  
  private StorageFile shpStorageFile; //shp and shx are opened via the ShpFiles
  private StorageFile dbfStorageFile;
  private StorageFile shxStorageFile;
  private StorageFile prjStorageFile;
  private StorageFile cpgStorageFile;
  
  /**
   * -1 means no non-null geometry has been written yet; it is then fixed to the SRID of the first
   * one.
   */
  private int srid = -1;
  private AxisSwapper axisSwapper = null;
  /**
   * Type of the geometry attribute - just used for working out shapefile headers
   */
  private Type geomType;
  
  private final URI storedAt;
  private final ProblemSink problemSink;
  /**
   * Makes sure the mixed-CRS reprojection problem is logged at most once per file.
   */
  private boolean loggedReprojection = false;

  ShapeFileNullMapper nullMapper = new ShapeFileNullMapper();
  
  /**
   * Construct a shapefile writer with the given columns in the column type.
   *  
   * Note a shapefile must have a single geometry column, it can't work without any geometry - so the type must have a column of type Geom 
   * @param shpFile The location of the shapefile
   * @param type The type of data which will be passed into the shapefile
   * @param problemSink Any warnings get dumped here
   * @throws IOException
   */
  public ShapefileWriter2(File shpFile, Struct type, SRIDSet sridSet, ProblemSink problemSink) throws IOException {
    this.sridSet = sridSet;
    this.problemSink = problemSink; //for logging messages

    this.storedAt = shpFile.toURI();
    shpFiles = new ShpFiles(shpFile);
    shpStorageFile = shpFiles.getStorageFile(ShpFileType.SHP);
    dbfStorageFile = shpFiles.getStorageFile(ShpFileType.DBF);
    shxStorageFile = shpFiles.getStorageFile(ShpFileType.SHX);
    prjStorageFile = shpFiles.getStorageFile(ShpFileType.PRJ);
    cpgStorageFile = shpFiles.getStorageFile(ShpFileType.CPG);
    
    dbfHeader = createDbaseHeader();
    List<Boolean> toStringList = new LinkedList<>();
    List<String> colsSoFar = new LinkedList<>();
    // This walk also sets geomIndex and geomType, and it fills the header columns, so it has to
    // finish before the dbf writer is created from dbfHeader.
    dbfRowLength = calculateDbfRowLength(0, type, toStringList, colsSoFar);
    dbfRow = new Object[dbfRowLength];
    
    // A type with no geometry member cannot be written as a shapefile.
    if(geomIndex==-1) {
      throw new TelberoException(Problem.error(StandardCodes.GEOMETRY_REQUIRED, type));
    }
    // The files are opened once the type is known to fit, so that none is left behind when it does not.
    dbfChannel = dbfStorageFile.getWriteChannel();
    shpWriter = createShpWriter();
    dbfWriter = createDbaseWriter();
    
    toStringThese = toStringList.toArray( new Boolean[toStringList.size()] );
  }
  
  protected DbaseFileHeader createDbaseHeader() {
    return new DbaseFileHeader();
  }
  
  protected org.geotools.data.shapefile.shp.ShapefileWriter createShpWriter() throws IOException {
    return new org.geotools.data.shapefile.shp.ShapefileWriter(shpStorageFile.getWriteChannel(), shxStorageFile.getWriteChannel());
  }
  
  protected DbaseFileWriter createDbaseWriter() throws IOException {
    return new DbaseFileWriter(dbfHeader, dbfChannel, charset, timeZone);
  }

  /**
   * Record all the attributes in the header in dbaseHeader with column titles. The column values will be written separately later.
   * 
   * If tables have the same column names, then the _1, _2, etc, suffix is added until a free column name is found. If the names
   * are too long, they are stripped down until they can fit (possibly with an added integer at the end).    
   * 
   * Sets geomIndex to be index (within a given row) where geometry parts are.
   * 
   * @param startAt The column index the given type's members start at
   * @param type
   * @param toStringList If we're not a geometry column, do we need to toString it ? - this tells the dbf code to stringify the value
   * @param namesSoFar The names of the columns found so far - used to determine whether an added column name is unique or not
   * @return The number of dbf columns added for the given type
   */
  private int calculateDbfRowLength(int startAt, Struct type, List<Boolean> toStringList, List<String> namesSoFar) {
    int counter=0;
    // loop over struct members
    for (StructMember member : type.getMembers()) {
      final Struct childStruct = member.getType().findAllowNull(Struct.class).orElse(null);
      if (childStruct != null) {
        // we're a struct, so we need to recurse
        counter += calculateDbfRowLength(startAt + counter, childStruct, toStringList, namesSoFar);
      }else {
        //check if we're a geography
        if( geomIndex==-1 && member.getType().findAllowNull(Geom.class).isPresent() ) {
          // Only the first geometry member becomes the shp geometry. Because it is the first, the
          // number of columns counted before it equals its position among all leaf members.
          geomIndex=startAt+counter;
          geomType = Nullable.strip( member.getType() );
        } else {
          //not a geography so not a struct we're going to add a column to the header
          try {
            // Later geometry members fall through to here and become ordinary dbf columns holding
            // WKT.
            toStringList.add( addColumn(member, namesSoFar) );
            counter++;
          } catch (DbaseFileException ex) {
            throw new RuntimeException(ex);
          }
        }
      }
    }
    return counter;
  }
  
  /**
   * Add a column for the given member to the dbfHeader.
   * 
   * If columns have the same name, then _1, _2, etc are added to the name.
   * 
   * @param member The member to add a column for
   * @param namesSoFar The set of column names already used. If the column already is used, a number is added to it to make it unique 
   * @return Whether we need to run toString() on this column or not. Tells runtime code that it needs to stringify the value before saving
   *           it in the shapefile or not
   * @throws DbaseFileException
   */
  private boolean addColumn(StructMember member, List<String> namesSoFar) throws DbaseFileException {
    final Type type = Nullable.strip( member.getType() );
    final Class<?> colType = type.internalType();
    
    String rawColName = member.getKey();
    String colName = adjust(rawColName, namesSoFar);
    namesSoFar.add(colName);

    return ShapefileWriting.addDbfHeader(colType, colName, dbfHeader);
  }
  
  /**
   * Adjust name to ensure that it meets shapefile rules. Correct as many issues up with name as possible. This includes
   * issues with accepted characters (replaced with _), name is too long (truncated) and name is not unique within table (adding _1, _2, etc).
   * 
   * @param colName The name to adjust
   * @param namesSoFar Check the adjusted (if needed) name is unique within all previous column names in its table 
   * @return Valid column name
   */
  String adjust(String colName, List<String> namesSoFar) {
    // A member literally named the_geom is renamed first, before any other rule is applied.
    if( colName.equals("the_geom") ) {
      colName = "the_geom_1";
    }

    //replace any disallowed characters with _
    colName = colName.replaceAll("[^a-zA-Z0-9_]", "_");
    if(colName.length()>MAX_COLUMN_NAME_LENGTH) {
      colName=colName.substring(0, MAX_COLUMN_NAME_LENGTH);
    }
    // Example with a 10 character limit: population_total is cut to population. If that is taken
    // it becomes populati_1, and if that is also taken it becomes populati_2.
    while( namesSoFar.contains(colName) ) {
      int ord;
      Matcher matcher = ORDINAL_PATTERN.matcher(colName);
      if(matcher.find()) {
        ord = Integer.parseInt(matcher.group(2)) + 1;
        colName=matcher.group(1);
      } else {
        ord =1;
      }
      String ordinatedColName = colName + "_" + ord;
      // When adding the suffix would go past the limit, the base name is shortened by the excess
      // so the suffix is kept whole.
      int delta = ordinatedColName.length() - MAX_COLUMN_NAME_LENGTH;
      if(delta>0) {
        colName = colName.substring(0, colName.length()-delta) + "_" + ord;
      } else {
        colName = ordinatedColName;
      }
      
      
    }
    
    return colName;
  }

  @Override
  public void close() throws IOException {
    // No record set the shape type (e.g. nothing was written), so it is taken from the declared
    // geometry type, falling back to POINT.
    if(shapeType==null) {
      shapeType = shapeTypeFrom(geomType,ShapeType.POINT);
    }
    
    // Headers are rewritten now that the final bounds, record count and length are known. The dbf
    // header is rewritten at offset 0 for the same reason.
    shpWriter.writeHeaders(bounds, shapeType, recordsWritten, shapefileLength);
    dbfHeader.setNumRecords(recordsWritten);
    dbfChannel.position(0);
    dbfHeader.writeHeader(dbfChannel);
    
    shpWriter.close();
    dbfWriter.close();
    
    //move the written files over the originals
    shpStorageFile.replaceOriginal();
    shxStorageFile.replaceOriginal();
    dbfStorageFile.replaceOriginal();
    writeCpg();
    // A failed prj is logged rather than thrown, so the shp, shx and dbf files already in place
    // are kept.
    try {
      writePrj();
    } catch (Exception e) {
      log.error("Failed to write prj file {}", prjStorageFile, e);
    }
  }

  private void writePrj() throws IOException {
    // If axes were swapped, the prj must describe the swapped CRS, not the SRID of the source
    // geometries.
    int sridToUse = axisSwapper == null ? srid : sridSet.get(axisSwapper.getNewCrs());
    // -1 here means no non-null geometry was ever written.
    if (sridToUse == -1) {
      //no srid is known, so assume EPSG4326
      sridToUse = sridSet.get( SRIDSet.EPSG4326_LONLAT );
    }
    // A prj is written only for a positive SRID; otherwise none is produced.
    if ( sridToUse > 0 ) {
      CoordinateReferenceSystem crs = sridSet.get( sridToUse );
      try ( FileChannel channel = prjStorageFile.getWriteChannel() ){
        Formattable formattableCRS = (Formattable)crs;
        String crsWKT = formattableCRS.toWKT(2);
        ByteBuffer bytes = ByteBuffer.wrap( crsWKT.getBytes() );
        channel.write( bytes );
      }
      prjStorageFile.replaceOriginal();
    }
  }

  private void writeCpg() {
    // The cpg file records the dbf charset name. A failure is only logged.
    try ( FileChannel channel = cpgStorageFile.getWriteChannel() ){
      channel.write( ByteBuffer.wrap(charset.name().getBytes()) );
      cpgStorageFile.replaceOriginal();
    } catch (Exception e) {
      log.error("Failed to write cpg file {}", cpgStorageFile, e);
    }
  }

  public void write(Tuple value) {
    // Nested tuples are walked depth-first without recursion: arrayStack saves where to resume in
    // the parent once a child's values are used up.
    Object[] rawValues = value.unsafeValues();
    int rowIndex=0; //index within the raw values currently being written
    int iterIndex=-1; //index of column we're iterating over
    int dbfIndex=0;
    Struct structType = value.getStruct();
    
    while(true) {
      
      // The end of the current values array: resume in the parent, or finish the row when the
      // stack is empty.
      if(rowIndex>=rawValues.length) {
        //pop the current info off the stack and process it
        if(arrayStack.isEmpty()) {
          break;
        } else {
          WritePosition popped = arrayStack.removeLast();
          rowIndex = popped.rowIndex;
          rawValues = popped.rawValues;
          structType = popped.structType;
          continue; //begin writing to rawValues at the given index
        }
      }
      Object attrValue = rawValues[rowIndex];   //could be a sub-struct, tuple, array etc
      Type valueType = structType.getMembers().get( rowIndex ).getType(); //type under consideration
      rowIndex++;
      
      Optional<Struct> nestedStruct = valueType.findAllowNull(Struct.class);
      if( nestedStruct.isPresent() ) {
        //replace current raw value,with child tuple's raw values, and iterate over them - save current details as we go, so we can pop it back
        Tuple child = (Tuple)attrValue;
        arrayStack.addLast( new WritePosition( rowIndex, rawValues, structType) );
        structType = nestedStruct.get();
        rowIndex=0; //go to first position of the new attrValue
        // A null child is replaced by an array of nulls of the struct's size, so its leaves still
        // produce columns and dbfIndex stays in line with the header.
        rawValues = child==null? new Object[structType.size()] : child.unsafeValues();  //need to pad out empty values with nulls - otherwise code below breaks
        continue;
      }
      
      // Counts leaf members, including the geometry, so it can be compared with geomIndex.
      // dbfIndex skips the geometry.
      iterIndex++;
      //recording the geometry
      if(iterIndex==geomIndex) {
        //record geometry for writing out shp
        writeGeom((Geometry)attrValue);
        continue;
      }
      
      // Null mapping happens before stringifying, so a mapped value is the one converted.
      attrValue = nullMapper.mapValueIfNecessary(attrValue, valueType);
      Object toSet;
      // Any non-primary geometry is stored as WKT text in its dbf column.
      if(attrValue instanceof Geometry) {
        toSet = writer.write((Geometry)attrValue);  //toString doesnt work on geometries
      } else if(toStringThese[dbfIndex]) {
        toSet = attrValue==null? null : attrValue.toString();
      } else {
        toSet = attrValue;
      }
      dbfRow[dbfIndex] = toSet;
      dbfIndex++;
    }
    
    // The dbf row and shp record are written together, once per tuple, so record counts in both
    // files always match.
    writeDbf();
    recordsWritten++;
    
  }
  
  /**
   * Write out the dbfRow to the dbf table
   */
  private void writeDbf() {
    try{
    dbfWriter.write(dbfRow);
    } catch(IOException e) {
      throw new TelberoIOException("Could not write to dbf file", e);
    }
  }

  /**
   * Returns a copy of the Geometry with coordinates reprojected to the CRS of the first geometry written.
   * @param geom
   * @return geom reprojected if necessary, the original geom if no reprojection was necessary 
   */
  private Geometry reprojectToConsistentCrs(Geometry geom) {
    if (srid != -1 && geom.getSRID() != srid) {
      // A problem is logged only when the transform actually changes coordinates; identity
      // transforms between different SRIDs are silent.
      if (!loggedReprojection) {
        // Log a problem (once) if the transform is not an identity transform. This covers the case
        // of Mixed CRS geometries passed on via algos like area intersect.
        if (!this.sridSet.getReprojectionTransform(geom.getSRID(), srid).isIdentity()) {
          problemSink.log(GeometryProblems.get().crsMixtureReprojected(storedAt, sridSet.get(srid)));
          loggedReprojection = true;
        }
      }
      return sridSet.reproject(geom, srid);
    }
    return geom;
  }
  
  private void writeGeom(Geometry geom) {
    if(geom==null) {
      try{
      // A null geometry in the first record fixes the shape type from the declared type, which can
      // be UNDEFINED.
      if( recordsWritten==0 ) {
        //we haven't worked out the shape type yet, and its our first record. So our shape type is based on the unparameterised geometry attribute
        shapeType = shapeTypeFrom(geomType);
        handler = shapeType.getShapeHandler(geometryFactory);
        // Placeholder headers reserve space; close() overwrites them with the real values.
        shpWriter.writeHeaders(new Envelope(), shapeType, 0, 0);
      }
      // 8 byte record header plus 4 byte shape type = 12 bytes per null record.
      shapefileLength+=SHP_RECORD_SEPARATOR_BYTES + SHP_NULL_GEOM_BYTES; //need to add these values manually as geometry is null
      shpWriter.writeGeometry(null);
      return;
      } catch(IOException e) {
        throw new TelberoIOException("Could not write geometry to shp file", e);
      }
    } else if(shapeType==null || shapeType==ShapeType.UNDEFINED) {
      //The first non-null feature sets the shape type for future features, unless the declared type already did.
      int dims = JTSUtilities.guessCoorinateDims(geom.getCoordinates());
      // A non-null first geometry fixes the shape type for all later records.
      try {
        shapeType = JTSUtilities.getShapeType(geom, dims);
        handler = shapeType.getShapeHandler(geometryFactory);
      } catch (ShapefileException ex) {
        throw new RuntimeException(ex);
      }
      try {
        shpWriter.writeHeaders(new Envelope(), shapeType, 0, 0);  //We re-write the header when we close.
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
    // the srid (and any axis swapping) is taken from the first geometry that is written
    if (srid == -1) {
      // Only the first non-null geometry sets the SRID; later geometries with a different SRID are
      // reprojected to it.
      srid = geom.getSRID();
      if (srid > 0) {
        axisSwapper = AxisSwapper.getForceXY( sridSet.get(srid), getStoredAt(), problemSink ).orElse(null);
      }
    }
    // reproject if the geom doesn't match the srid defined when we started writing, then swap axis if needed
    Geometry reprojectedGeom = reprojectToConsistentCrs(geom);
    // Axis swapping is done after reprojection, so every geometry is in the output CRS before the
    // swap.
    if (axisSwapper != null) {
      reprojectedGeom = axisSwapper.swapAxis(reprojectedGeom);
    }
    Envelope env = reprojectedGeom.getEnvelopeInternal();
    // An empty geometry has a null envelope and would not extend the bounds.
    if (!env.isNull()) {
      bounds.expandToInclude(env);
    }
    
    //single lines and polygons are written out as their multi forms
    if(reprojectedGeom instanceof LineString) {
      // Single lines and polygons are wrapped as their multi forms so they fit the shape type,
      // whose handler computes the record length below.
      reprojectedGeom = reprojectedGeom.getFactory().createMultiLineString(new LineString[]{(LineString)reprojectedGeom});
    } else if(reprojectedGeom instanceof Polygon) {
      reprojectedGeom = reprojectedGeom.getFactory().createMultiPolygon(new Polygon[]{(Polygon)reprojectedGeom});
    }
    
    //update total length and write out to GeoTools
    shapefileLength += handler.getLength(reprojectedGeom) + SHP_RECORD_SEPARATOR_BYTES;
    try {
      // The length is added before the write, so shapefileLength already counts this record if the
      // write throws.
      shpWriter.writeGeometry(reprojectedGeom);
    } catch(IOException e) {
      throw new TelberoIOException("Could not write geometry to shp file", e);
    }
  }

  /**
   * The shape type for the given geometry type, or UNDEFINED if it can't be worked out.
   */
  private ShapeType shapeTypeFrom(Type type) throws ShapefileException {
    return shapeTypeFrom(type, ShapeType.UNDEFINED);
  }
  private ShapeType shapeTypeFrom(Type type, ShapeType orElse) throws ShapefileException {
    // Multi geometry types are checked first, then single geometry types; orElse is returned when
    // neither is present.
    Optional<Class> jtsClass = type.find(MultiGeom.class).map(mg->mg.internalType());
    if(jtsClass.isPresent()) {
      return JTSUtilities.getShapeType(jtsClass.get());
    } else {
      jtsClass = type.find(GeomType.class).map(gt->gt.internalType());
      if(jtsClass.isPresent()) {
        return JTSUtilities.getShapeType(jtsClass.get());
      } else {
        return orElse;
      }
    }
  }
  
  /**
   * Gets the URI where the data is to be stored.
   * 
   * @return The URI of the shapefile
   */
  @Override
  public URI getStoredAt() {
    return storedAt;
  }

  /**
   * Saved resume point in a parent struct: the index to continue from, its values and its type.
   */
  private static final class WritePosition {
    private final int rowIndex;
    private final Object[] rawValues;
    private final Struct structType;

    public WritePosition(int rowIndex, Object[] rawValues, Struct structType) {
      this.rowIndex = rowIndex;
      this.rawValues = rawValues;
      this.structType = structType;
    }

    public int getRowIndex() {
      return rowIndex;
    }

    public Object[] getRawValues() {
      return rawValues;
    }

    public Struct getStructType() {
      return structType;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof WritePosition)) {
        return false;
      }
      final WritePosition other = (WritePosition) o;
      if (this.getRowIndex() != other.getRowIndex()) {
        return false;
      }
      if (!Arrays.deepEquals(this.getRawValues(), other.getRawValues())) {
        return false;
      }
      final Object thisStructType = this.getStructType();
      final Object otherStructType = other.getStructType();
      if (thisStructType == null ? otherStructType != null : !thisStructType.equals(otherStructType)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + this.getRowIndex();
      result = result * PRIME + Arrays.deepHashCode(this.getRawValues());
      final Object structTypeValue = this.getStructType();
      result = result * PRIME + (structTypeValue == null ? 43 : structTypeValue.hashCode());
      return result;
    }

    @Override
    public String toString() {
      return "ShapefileWriter2.WritePosition(rowIndex=" + this.getRowIndex() + ", rawValues=" + Arrays.deepToString(this.getRawValues()) + ", structType=" + this.getStructType() + ")";
    }
  }
}
