/*
 * Turns 3D points into 2D texture coordinates by projecting them onto a plane through a fixed
 * texture origin, then dividing by the surface texture's width and height. Both generate overloads
 * get a tangent and bitangent from a normal through generateLocalVecs and pass each point through
 * generateTexUV. The polygon overload uses the face normal, while the mesh overload averages its
 * per-triangle normals. fromLegacy converts the stored origin into a PlanarCoordMapper.
 */
package eltabex.legacy_2012_1.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

public class TexCoordGenerator implements ITexCoordGenerator, Serializable {
	static final long serialVersionUID = 1L;
	private final Point3d d_texOrigin;
	
	public TexCoordGenerator(IGeom geom, TexOrigin origin) {
		// With no origin the constant origin point is used; otherwise the origin's world position
		// is read in Geometry.LU units.
		this(origin != null ? origin.getWorld(geom).getValue(Geometry.LU) : GeomConstants.PNT3D_ORIGIN);
		
	}

	public TexCoordGenerator(Point3d texOrigin) {
		d_texOrigin = texOrigin;
		
	}


	@Override
	public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict) {
		PlanarCoordMapper mapper = eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);

		// An equal mapper is swapped for the shared default object, so callers get that same
		// instance for the default case.
		return mapper.equals(eltabex.geom.TexCoordGenerator.DEFAULT_OBJ)
				? eltabex.geom.TexCoordGenerator.DEFAULT_OBJ
				: mapper;
	}

	/***************************************************************
	 * {@inheritDoc}
	 **************************************************************/
	@Override
	public void generate(int primIx, IPolygon face, IPrimProps props, List<Point2d> texuv) {
		Surface surf = (Surface) props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();
		
		// The reciprocals are taken once so each point needs only a multiply; a zero width or
		// height makes them infinite.
		double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
		double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);

		Vector3d localVecs[] = generateLocalVecs(face.getNormal());
		
		// One tex coord for every point of every loop.
		int numLoops = face.getNumLoops();
		// Coordinates are appended loop by loop, point by point, so texuv follows the order in
		// which the face's points are visited.
		for (int m = 0; m < numLoops; m++) {
			int numVerts = face.getNumPoints(m);
			for (int n = 0; n < numVerts; n++) {
				Point3d p = face.getPoint(m, n);
				
				Point2d p2d = generateTexUV(d_texOrigin, iwidth, iheight, localVecs[0], localVecs[1], p);
				
				texuv.add(p2d);
			}
		}
	}

	@Override
	public void generate(int primIx, IFace face, IPrimProps props, Mesh tmesh, List<Point2d> texuv) {
		assert tmesh.primtype == 2;

		Point3d[] tempPoints = new Point3d[3];
		// The fixed-size list is a view over tempPoints, so refilling the array each pass changes
		// what simplePolygonNormal sees without building new lists.
		List<Point3d> pList = Arrays.asList(tempPoints);

		// Calculate plane normal.
		
		// Triangle specific stuff.
		// Sum the polygon normals for each triangle. Only good for computing
		// a plane normal, but that's all we need from it.
		Vector3d avgNormal = new Vector3d(0, 0, 0);

		// Indices are taken three at a time; a length that is not a multiple of three would index
		// past the end of the array.
		for (int m = 0; m < tmesh.indices.length;) {
			tempPoints[0] = tmesh.vertices[tmesh.indices[m++]];
			tempPoints[1] = tmesh.vertices[tmesh.indices[m++]];
			tempPoints[2] = tmesh.vertices[tmesh.indices[m++]];

			Vector3d tnorm = Util3D.simplePolygonNormal(pList);
			// Triangles for which no normal is returned add nothing to the sum.
			if (tnorm != null)
				avgNormal.add(tnorm);
		}

		double len = avgNormal.length();
		if (len > 0) {
			int numPolys = tmesh.getNumPrims(1);
			// Dividing by the primitive count only changes the length, which normalize then
			// discards; only the direction matters.
			avgNormal.scale(1.0/numPolys);
			avgNormal.normalize();
		}
		else
			avgNormal = GeomConstants.VEC3D_ZPOS; // Degenerate solution, just
													// use plane containing x-y
													// origin.
		
		Vector3d localVecs[] = generateLocalVecs(avgNormal);

		
		Surface surf = (Surface) props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();
		
		double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
		double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);

		// One coordinate is produced per vertex in vertex-array order, not per index, so a vertex
		// shared by several triangles gets a single coordinate.
		for (Point3d p : tmesh.vertices) {
			Point2d p2d = generateTexUV(d_texOrigin, iwidth, iheight,
					localVecs[0], localVecs[1], p);
			texuv.add(p2d);

		}

	}


	/**
	 * The offset from the origin is dotted with the tangent and the bitangent, and its component
	 * along the normal is dropped. With tangent (1,0,0), bitangent (0,1,0), origin (0,0,0), point
	 * (2,3,5), width 4 and height 2, the result is (0.5, 1.5).
	 */
	private static Point2d generateTexUV(Point3d origin, double iwidth, double iheight,
			Vector3d tangent, Vector3d bitangent, Point3d p) {
		double dx = p.x - origin.x;
		double dy = p.y - origin.y;
		double dz = p.z - origin.z;

		double lx = 
				tangent.x * dx +
				tangent.y * dy +
				tangent.z * dz;
		double ly =
			bitangent.x * dx +
			bitangent.y * dy +
			bitangent.z * dz;

		return new Point2d(lx * iwidth, ly * iheight);
	}

	private static Vector3d[] generateLocalVecs(Vector3d normal) {
		Vector3d localVt, localVb;
		// A normal along the z axis has no horizontal part, so the x axis serves as the tangent.
		if (normal.x == 0.0 && normal.y == 0.0) {
			//handle the case where both x,y are 0 to avoid normalizing a zero vector
			localVt = new Vector3d(1.0, 0.0, 0.0);
			
		} else {
			// Rotating the normal's (x, y) by a quarter turn gives a horizontal vector whose dot
			// product with the normal is -nx*ny + ny*nx = 0.
			localVt = new Vector3d(-normal.y, normal.x, 0.0);
			localVt.normalize();
		}
		
		// The bitangent is perpendicular to both the normal and the tangent. It is normalized
		// because the incoming normal need not be unit length.
		localVb = Util3D.cross(normal, localVt);
		localVb.normalize();
		
		return new Vector3d[] { localVt, localVb };
		
	}
	
}
