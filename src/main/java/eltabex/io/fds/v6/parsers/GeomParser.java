/*
 * Turns GEOM records into triangle-mesh geometry nodes and stores each one by ID so that later
 * GEOM records can nest it through GEOM_IDS. Unless a record is COMPONENT_ONLY, it is also added
 * to the model as an obstruction. process builds the optional mesh from VERTS and FACES, gathers
 * the child components and their surfaces, and wraps everything in a node under the transform that
 * parseTransform builds. Children are looked up in d_components while each record is processed, so
 * a component must be parsed before any GEOM that refers to it.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GeomParser extends AFDSObjParser
{
    // <component name, <component, surfs info> >
    private final Map<String, Pair<IGeomNode, Surface[]> > d_components;
    
    public GeomParser(FDS6ParsingInfo parsingInfo)
    {
        super(parsingInfo);
        d_components = new HashMap<>();
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("GEOM");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields)
    {
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String id = rec.getString("ID");
        // A record without an ID falls back to the name Geom.
        if (id == null)
            id = "Geom";
        
        // Without both FACES and VERTS the node keeps an empty geometry and no surfaces, so it can
        // still group child components.
        IGeom geom = EmptyGeom.INSTANCE;
        Surface[] surfs = new Surface[0];
        List<Integer> faces = rec.getList("FACES", true);
        List<Double> vertComps = rec.getList("VERTS", true);
        if (!faces.isEmpty() && !vertComps.isEmpty())
        {
            List<String> surfNames = rec.getList("SURF_ID", true);
            Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
            List<Surface> uniqueSurfs = new ArrayList<>(surfNames.size());
            for (String surfName : surfNames)
                uniqueSurfs.add(getSurfaceSafe(rec, surfName, surfFilter));
            
            // VERTS is a flat x, y, z list, so every three numbers make one vertex.
            Point3d[] verts = new Point3d[vertComps.size() / 3];
            for (int vix = 0, m = 0; m < vertComps.size();)
                verts[vix++] = new Point3d(vertComps.get(m++), vertComps.get(m++), vertComps.get(m++));
            
            // 1 material index per face
            surfs = new Surface[faces.size() / 4];
            
            // 3 indices per tri, 1 tri per GEOM face
            int[] indices = new int[surfs.length * 3];
            
            int soffset = 0, ioffset = 0;
            // Each face uses four FACES entries: three 1-based vertex numbers and a surface
            // number. For example, 1, 2, 3, 2 gives triangle indices 0, 1, 2 and the second
            // SURF_ID entry.
            for (int m = 0; m < faces.size();)
            {
                indices[ioffset++] = faces.get(m++) - 1;
                indices[ioffset++] = faces.get(m++) - 1;
                indices[ioffset++] = faces.get(m++) - 1;
                // A surface number of 0 picks the default material. Other values are 1-based
                // positions in SURF_ID.
                int isurf = faces.get(m++);
                surfs[soffset++] = (isurf == 0) ? getDefaultMat() : uniqueSurfs.get(isurf - 1);
            }
            geom = new SolidGeom(new Mesh(verts, indices, (byte) 2));
        }
        
        List<String> compNames = rec.getList("GEOM_IDS", true);
        List<IGeomNode> childNodes = Collections.emptyList();
        if (!compNames.isEmpty())
        {
            childNodes = new ArrayList<IGeomNode>(compNames.size());
            // Own face surfaces come first, so the mesh's face-to-surface positions hold, and each
            // child's surfaces follow in GEOM_IDS order.
            List<Surface> allSurfs = new ArrayList<Surface>(Arrays.asList(surfs));
            for (String compName : compNames)
            {
                Pair<IGeomNode, Surface[]> comp = d_components.get(compName);
                // A name with no earlier GEOM is skipped without a warning.
                if (comp == null)
                    continue;
                
                allSurfs.addAll(Arrays.asList(comp.v2));
                childNodes.add(comp.v1);
            }
            surfs = theUtil.toArray(allSurfs, Surface.class);
            ((ArrayList<?>)childNodes).trimToSize();
        }
        
        // make up transform
        ITransform xform = parseTransform(rec);
        
        IGeomNode geomNode = GeomNodeUtil.newNode(xform, geom, Elements.NONE, childNodes);
        d_components.put(id, new Pair<IGeomNode, Surface[]>(geomNode, surfs));
        
        // Component-only geometry stops here. It stays available to later GEOM_IDS lookups but
        // produces no obstruction.
        if (rec.getBoolean("COMPONENT_ONLY", true))
            return true;

        // The stored component keeps the array reference taken before this call.
        surfs = GeomUtil.optimize(surfs);
        
        Obstruction obst = new Obstruction(id, geomNode, surfs);
        obst.setOptions(128, true);
        parseCustomFDSProps(obst, rec);
        
        addObject(obst);
        return true;
    }
    
    /**
     * Builds the node transform from SCALE, GAXIS, GROTATE, XYZ, AZIM, ELEV and XYZ0. Lengths are
     * read in Geometry.LU and angles in Geometry.AU.
     */
    private static ITransform parseTransform(FDSParseRecord rec)
    {
        Function<String, Vector3d> getOffset = (key) ->
        {
            FDSArray<UnitDouble> offset = rec.getArray(key, true);
            return new Vector3d(offset.get(0).get(Geometry.LU), offset.get(1).get(Geometry.LU),
                                offset.get(2).get(Geometry.LU));
        };
        
        ToDoubleFunction<String> getAngle = (key) ->
            rec.getUnitDouble(key, true).get(Geometry.AU);
        
        FDSArray<Double> scale = rec.getArray("SCALE", true);
        FDSArray<Double> gaxis = rec.getArray("GAXIS", true);
        Vector3d axis = new Vector3d(gaxis.get(0), gaxis.get(1), gaxis.get(2));
        Util3D.safeNormalize(axis, 0);
        
        double grotate = getAngle.applyAsDouble("GROTATE");

        Vector3d xyz = getOffset.apply("XYZ");
        double azim = getAngle.applyAsDouble("AZIM");
        double elev = getAngle.applyAsDouble("ELEV");
        Vector3d xyz0 = getOffset.apply("XYZ0");
        
        // Scale and the three rotations sit between a shift by XYZ0 and a shift by -XYZ0, so XYZ0
        // is their fixed point when the chain is read from the last factor to the first; XYZ then
        // moves the result. Elevation turns about the horizontal axis (cos AZIM, sin AZIM, 0), and
        // GROTATE is applied with its sign reversed.
        ITransform xform = TransformUtil.translate(xyz.x, xyz.y, xyz.z).
            concatenate(TransformUtil.translate(xyz0.x, xyz0.y, xyz0.z)).
            concatenate(TransformUtil.rotate(axis.x, axis.y, axis.z, -grotate)).
            concatenate(TransformUtil.rotate(Math.cos(azim), Math.sin(azim), 0, elev)).
            concatenate(TransformUtil.rotate(0, 0, 1, azim)).
            concatenate(TransformUtil.scale(scale.get(0), scale.get(1), scale.get(2))).
            concatenate(TransformUtil.translate(-xyz0.x, -xyz0.y, -xyz0.z));
        return xform;
    }
}
