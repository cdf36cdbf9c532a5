package nz.org.telbero.engine.projection;

import java.util.function.BiFunction;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.query.TupleUtils;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;
import nz.org.telbero.rl.ast.PropertyAccess;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Creates a new tuple type based on the source tuple type with an extra attribute for coverage
 * queries.
 */
@Value
@NonFinal
@Builder
@Deprecated
public class SampleCoverageProjection implements Projection, FlatProjection {
  @NonNull String name;
  @NonNull Expression geometryExpression;
  PropertyAccess coverageExpression;
  TypedCoverage coverage;
  protected Struct wrappingType;
  RealizationContext realizationContext;
  @NonFinal @Setter protected BiFunction<Point, Object, Object> resultMapper;
  
  public ResultOrProblems<FlatProjector> getFlatProjector(Struct sourceType){
    return validateGeomExpression(sourceType).flatMap(ge -> {
      ResultOrProblems<RealizedExpression> cExpr;
      if (coverageExpression != null) {
        cExpr = getRealizedCoverageExpression(sourceType);
        if (cExpr.hasProblems()) {
          return  ResultOrProblems.failed(cExpr);
        }
      }else{
        cExpr = null;
      }
      var covExpr =  cExpr == null ? null : cExpr.get();
      return getProducedType(sourceType, covExpr).flatMap(cmt -> {
        // build the produced entity type
        var projectedType = sourceType.and(name, cmt);
        return ResultOrProblems.of(new FlatProjectorImpl(sourceType, projectedType, ge, covExpr));
      });
    });
  }
  
  private Type removeNullable(Type type){
    if (type.isNullable()){
      // Only one Nullable wrapper is removed. If none is found, the type is returned unchanged.
      return type.find(Nullable.class).map(n -> n.getContainedType()).orElse(type);
    }
    return type;
  }
  /**
   * Returns a function mapping values in the sample coverage to nullable entities
   */
  @Override
  public ResultOrProblems<Projector> getProjectionFunction(Struct sourceType) {
   
    return validateGeomExpression(sourceType).flatMap(ge -> {
      
      ResultOrProblems<RealizedExpression> cExpr;
      if (coverageExpression != null) {
        cExpr = getRealizedCoverageExpression(sourceType);
        if (cExpr.hasProblems()) {
          return  ResultOrProblems.failed(cExpr);
        }
      }else{
        cExpr = null;
      }
      var covExpr =  cExpr == null ? null : cExpr.get();
     
      return getProducedType(sourceType, covExpr).flatMap(cmt -> {
        // build the produced entity type
        var projectedType = sourceType.and(name, Nullable.of(cmt));
        return ResultOrProblems.of(new ProjectorImpl(sourceType, projectedType, ge, covExpr));
      });
    });
  }
  
  private ResultOrProblems<Type> getProducedType(Struct sourceType,   RealizedExpression covExpr){
    
    if (wrappingType == null) {
      // This sets the shared mapper as a side effect. Projectors read resultMapper when they are
      // applied, so building another projector later also changes the mapper used by projectors
      // built earlier.
      resultMapper = (c, v) -> v;
      return getCoverageMemberType(covExpr);
    }
    return getCoverageMemberType(covExpr)
        .flatMap(cmp -> 
          getWrappingMapper(cmp).map(mapper -> {
            // The same shared-field rule applies here: this mapper replaces the one used by every
            // projector this instance has already handed out.
            resultMapper = mapper;
            return wrappingType;
          })
        );
  }
 
  
  /**
   * Constructs a mapping function that converts the coverage value, plus geometry, into 
   * a tuple of the correct shape
   */
  private ResultOrProblems<BiFunction<Point, Object, Object>> getWrappingMapper(Type coverageType){
    
    Struct.StructMember wrappedGeomMember = null;
    Struct.StructMember wrappedValueMember = null;
    // A lone member becomes the value member whatever its nullability, but it must still be
    // numeric.
    if (wrappingType.getMembers().size() == 1) {
      // One member, so matching will be based on position.
      wrappedValueMember = wrappingType.getMembers().get(0);
    }else{
      // For example, with {value: Floating, geom: Nullable(Geometry), note: Nullable(Text)}, value
      // holds the sample, geom gets the centroid, and note is left unset.
      for (var member : wrappingType.getMembers()) {
        if (Nullable.strip(member.getType()) == Types.GEOMETRY) {
          wrappedGeomMember = member;
        } else if (!Nullable.is(member.getType())) {
          if (wrappedValueMember != null) {
            // A second non-nullable, non-geometry member makes the value member ambiguous.
            return ResultOrProblems.failed(Problem.error("Wrapping type can only have one non-nullable member"));
          }
          wrappedValueMember = member;
        }
      }
    }
    if (wrappedValueMember == null || !Nullable.strip(wrappedValueMember.getType()).isNumeric()){
      return ResultOrProblems.failed(Problem.error("Wrapping type must contain a single numeric attribute"));
    }
    return ResultOrProblems.of(buildMapper(wrappingType, wrappedValueMember, wrappedGeomMember));
  }
  
  
  private BiFunction<Point, Object, Object> buildMapper(Struct returnType, Struct.StructMember valueMember, Struct.StructMember geomMember){
    return (c, v) -> {
      // A missing sample gives null rather than a tuple with a null value, so the nullable or
      // dropped-tuple handling still applies.
      if (v == null) {
        return null;
      }
      Tuple result = Tuple.of(returnType);
      // The sample is coerced to the value member's type, for example an integer sample into a
      // floating member.
      result.set(valueMember, valueMember.getType().coerce(v));
      if (geomMember != null) {
        result.set(geomMember, c);
      }
      return result;
    };
  }

  private ResultOrProblems<RealizedExpression> getRealizedCoverageExpression(Struct sourceType){
     return realizationContext.getExpressionRealizer().realize(sourceType, coverageExpression).flatMap(ce -> {
        // Any result type in which a CoverageType can be found is accepted.
        if (ce.getResultType().find(CoverageType.class).isPresent()) {
          return ResultOrProblems.of(ce);
        }
        return ResultOrProblems.error("Returned type '%s' not a coverage type", ce.getResultType());
      }).composeProblems("Failed to validate coverage expression '%s'", coverageExpression.toSource());
  }
  
  private ResultOrProblems<Type> getCoverageMemberType(RealizedExpression cExpr){
    Type t;
    if (cExpr == null) {
      t = coverage.getType();
    } else {
      // The element type sampled from the coverage. Its outer Nullable is removed so the produced
      // type is nullable only where the callers choose.
      t = cExpr.getResultType().find(CoverageType.class).map(ct -> ct.getMemberType()).orElse(null);
    }
    return ResultOrProblems.of(removeNullable(t));
  }
  
  
  private ResultOrProblems<RealizedExpression> validateGeomExpression(Struct sourceType){
    // validate the geometry expression - what geometry are we traversing?
    var realizedGeomExpr
        = realizationContext.getExpressionRealizer().realize(sourceType, geometryExpression);
    // Only errors stop realization here. Warnings pass through with the realized expression.
    if (realizedGeomExpr.hasErrors()) {
      return realizedGeomExpr.composeProblems(
          "Failed to validate expression '%s' against type %s", geometryExpression, sourceType);
    }

    Type validatedType = realizedGeomExpr.get().getResultType();
    var structOpt = validatedType.find(Struct.class);
    // A struct is accepted when it has a geometry member, while non-struct types must themselves
    // be a geometry.
    if (structOpt.isPresent()) {
      Struct struct = structOpt.get();
      Struct.StructMember geometry =
          TupleUtils.findGeometryMember(struct, TupleUtils.FindOption.OPTIONAL);
      if (geometry == null) {
        return ResultOrProblems.failed(Problem.error("Failed to find geometry type in %s", validatedType));
      }
    } else if (!validatedType.find(Geom.class).isPresent()) {
      return ResultOrProblems.failed(Problem.error("Failed to find geometry type in %s", validatedType));
    }
    return realizedGeomExpr;
  }
  
  
  /**
   * The geometry itself, or the geometry member of a struct, which validateGeomExpression accepts too.
   */
  private static Geometry geometryOf(Object evaluated) {
    if (evaluated instanceof Tuple) {
      Tuple struct = (Tuple) evaluated;
      return (Geometry) struct.fetch(TupleUtils.findGeometryMember(struct.getStruct(), TupleUtils.FindOption.OPTIONAL));
    }
    return (Geometry) evaluated;
  }

  /**
   * During execution, samples the coverage at the centroid of the evaluated geometry and appends
   * the mapped result to a copy of the source tuple.
   */
  public class ProjectorImpl implements Projector {
    @Getter
    private final Struct sourceType;
    @Getter
    private final Struct projectedType;
    private final RealizedExpression geomExpression;
    private final RealizedExpression covExpression;

    /**
     * @param sourceType tuple type the projected type is derived from
     * @param projectedType the type returned by the projector (includes source type)
     * @param geomExpression used to retrieve geometry from a tuple
     * @param covExpression used to retrieve the coverage from a tuple, or null if a fixed coverage is used
     */
    public ProjectorImpl(Struct sourceType,  Struct projectedType,
        RealizedExpression geomExpression,
        RealizedExpression covExpression
        ) {
      this.sourceType = sourceType;
      this.projectedType = projectedType;
      this.geomExpression = geomExpression;
      this.covExpression = covExpression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tuple apply(Tuple tuple) {
      Geometry geom = geometryOf(geomExpression.evaluate(tuple));
      Point centroid = geom.getCentroid();
      // The SRID is copied from the source geometry so the coverage is sampled with the same SRID.
      centroid.setSRID(geom.getSRID());
      
      // A fixed coverage takes precedence over the expression. When coverageExpression is null,
      // coverage must be set, since covExpression is then null here and in getCoverageMemberType.
      var coverageToUse = 
          (coverage == null) ? (TypedCoverage) covExpression.evaluate(tuple) : coverage;
      Object result =  resultMapper.apply(centroid, coverageToUse.evaluate(centroid));

      Tuple projected = new Tuple(projectedType);
      Object[] values = projected.unsafeValues();
      System.arraycopy(tuple.unsafeValues(), 0, values, 0, tuple.unsafeValues().length);
      // The projected type is the source type with one member appended, so the source values fill
      // the leading slots and the sampled result goes in the last one. For example, a 3-member
      // source gives a 4-member projection with the result at index 3.
      projected.unsafeValues()[values.length - 1] = result;
      return projected;
    }
  }
  
  
  public class FlatProjectorImpl implements FlatProjector {
    @Getter
    private final Struct sourceType;
    @Getter
    private final Struct projectedType;
    private final RealizedExpression geomExpression;
    private final RealizedExpression covExpression;

    /**
     * @param sourceType tuple type the projected type is derived from
     * @param projectedType the type returned by the projector (includes source type)
     * @param geomExpression used to retrieve geometry from a tuple
     * @param covExpression used to retrieve the coverage from a tuple, or null if a fixed coverage is used
     */
    public FlatProjectorImpl(Struct sourceType,  Struct projectedType,
        RealizedExpression geomExpression,
        RealizedExpression covExpression
        ) {
      this.sourceType = sourceType;
      this.projectedType = projectedType;
      this.geomExpression = geomExpression;
      this.covExpression = covExpression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TupleIterator  apply(Tuple tuple) {
      Geometry geom = geometryOf(geomExpression.evaluate(tuple));
      Point centroid = geom.getCentroid();
      centroid.setSRID(geom.getSRID());
      
      TypedCoverage coverageToUse = (coverage == null) 
          ? (TypedCoverage) covExpression.evaluate(tuple) 
          : coverage;
      
      Object result =  resultMapper.apply(centroid, coverageToUse.evaluate(centroid));
      
      if (result == null) {
        // A tuple without a sample produces no output rather than a null column.
        return TupleIterator.EMPTY;
      }
      
      var projected = new Tuple(projectedType);
      Object[] values = projected.unsafeValues();
      System.arraycopy(tuple.unsafeValues(), 0, values, 0, tuple.unsafeValues().length);
      projected.unsafeValues()[values.length - 1] = result;
    
      return TupleIterator.singleton(projected);
    }
  }

}
