package nz.org.telbero.ogr;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;
import java.util.Set;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.bind.JavaParameterSet;
import nz.org.telbero.problem.Problem;

/**
 * The GDB resolver class is built on top of the OGR resolver, but builds in the appropriate 
 * OGR driver name
 *  
 */
public class GdbResolver extends OgrResolver{
  
  private static final String OPEN_GDB_DRIVER_NAME = "OpenFileGDB";
  
  public GdbResolver(Engine engine, OgrHelper helper) {
    super(engine, helper);
  }


  @Override
  protected Map<String, String> getExtensionsToFormats() {
    // Both keys map to format "gdb", so a location matches with or without a trailing slash.
    return ImmutableMap.of("gdb/", "gdb", "gdb", "gdb");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getFormats() {
    // The values repeat, so this set holds only "gdb".
    return Sets.newHashSet(getExtensionsToFormats().values());
  }

  /**
   * Overriding {@link OgrResolver#checkFile(OgrParams, File)}. Check that the file, if it exists, is a
   * directory.
   * 
   * @param params the OGR parameters that are being checked, problems are added to these
   * @param file the .gdb/ directory
   */
  @Override
  protected void checkFile(OgrParams params, File file) {
    super.checkFile(params, file);
    // Only an existing non-directory is rejected here.
    if (file.exists() && !file.isDirectory()) {
      params.add(Problem.error("'%s' is not a directory - set location to be your geodatabase directory", file));
    }
  }
  
  protected JavaParameterSet<OgrParams> buildParameterSet() {
    OgrParams ogrParams = new OgrParams();
    // Preset on the binding instance, so bound parameters default to the OpenFileGDB driver.
    ogrParams.ogrDriver = OPEN_GDB_DRIVER_NAME;  
    return JavaParameterSet.fromBindingInstance(OgrParams.class, ogrParams);
  }

}
