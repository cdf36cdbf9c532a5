package nz.org.telbero.engine.bind;

import java.io.File;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import nz.org.telbero.engine.FailedObjectException;
import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.NoSuchObjectException;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A binder is an object that that knows how to turn a descriptor of a resource: a path or uri, into an object of the corresponding type.
 * This interface is the basis for extension points for reading and writing files of different types.
 *
 */
public interface ParameterBinder extends Identified {

    /**
     * The default number of records to page through from a WFS by default.
     */
    public static final int DEFAULT_WFS_PAGE_SIZE = 100000;

    /**
     * Validate that value points to a valid URI or a non-directory file that
     * exists.
     * <p>
     * Note that this prefers to validate paths rather than URIs. 
     * <p>
     * Note that this is a pure function.
     * 
     * @param param
     * @param value
     * @return true if the value is valid
     */
    public static boolean validateExistingFileOrUri(Parameter param, String value) {
        // A relative value is checked against the working directory. An existing directory is not
        // accepted here and falls through to the URI check.
        try {
            File file = Paths.get(value).toFile();
            if (file.exists() && file.isDirectory() == false) {
                return true;
            }                
        }
        catch (InvalidPathException x) {
            // The value is not a path - continue. 
        }
        try {
            // NB: make sure a URI parse exception is not thrown for unknown
            //     scheme types: only values with a scheme separator are
            //     treated as URIs.
            boolean containsProtocol = value.contains("://"); // not fool proof, but simple and good enough
            // A value without '://', such as a relative path to a file that does not exist, is
            // rejected rather than parsed as a relative URI.
            if (!containsProtocol) {
                return false;
            }
            
            // Only the syntax is checked and nothing is contacted, so a well-formed URI to a
            // missing resource still counts as valid.
            URI.create(value);
            return true; 
        }
        catch (IllegalArgumentException x) {
            // The value is not a URI
        }
        
        return false;
    }
    
    /**
     * Utility function to lookup a FAILED object and wrap a FailedObjectException as a ParameterBindingException
     */
    public static <T extends Identified> T wrapFailedObject(Parameter param, String id, IdentifiedCollection<T> collection) {
        try {
            // Only FailedObjectException is converted here. Any other exception from get passes
            // through unchanged.
            return collection.get(id);
        } catch (FailedObjectException ex) {
            throw new ParameterBindingException(param, ex.getProblem());
        }
    }
    
    /**
     * Utility function to lookup a FAILED object from a project and wrap a FailedObjectException as a 
     * ParameterBindingException
     */
    public static <T extends Identified> T wrapLookup(Parameter param, String id, BindingContext modelCtx, Class<T> targetType) {
        
        // Unlike wrapFailedObject, this finds the collection on the project by target class and
        // also turns an unknown id into a binding error.
        IdentifiedCollection<T> collection = modelCtx.getProject().getCollectionByClass(targetType);
        try {
            // problems found resolving the object are recorded in the project's problem sink
            return collection.get(id, modelCtx.getProject().getProblemSink());
        }
        catch (NoSuchObjectException | FailedObjectException ex) {
            throw new ParameterBindingException(param, ex.getProblem());
        }
    }
    

    
    public boolean canBind(Class<?> sourceType, Class<?> targetType);

    /**
     * Return zero or more binding objects for the given descriptor. The denominator for most simple
     * bindings is a file, so file patterns e.g. *.shp can be given to bind a folder of files to a 
     * list of binding objects.
     * 
     * @param modelContext the context the binding is done in
     * @param parameter of the parameter described by the ParameterBinder
     * @param value descriptor of any value
     * @return the bound object. Note that an empty list is 
     *          possible if the filter yields zero results, or an empty code list.
     */
    @Deprecated
    public Object bind(BindingContext modelContext, Parameter parameter, String value) throws ParameterBindingException;


    public <T> ResultOrProblems<T> bindValue(BindingContext modelContext, Object sourceValue, final Class<T> clType);
}
