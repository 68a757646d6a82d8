/*
 * Supplies drawing settings for the model view. The clipping manager and rasterizer are set after
 * construction, and the hole-cutting flag becomes a hole filter. Tessellation tolerances are
 * fixed, material lookup is passed to the wrapped native props, and merged meshes come from a
 * supplier.
 */
package eltabex.mv;

import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.domain.GridMergeUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.util.Predicates;

public class PyroDrawProps implements IPyroDisplayProps, INativeDisplayProps, Cloneable {
	
	private final PyroNativeProps d_nprops;
	
	/**
	 * The clipping manager and rasterizer stay null until their setters run, so their getters may
	 * return null.
	 */
	private ClippingManager d_clipRegion = null;
	private boolean d_cutHoles = true;
	
	private FDSRasterization d_rasterizer = null;
	private Supplier<GridMergeUtil.MergeResult> d_getMergedMeshes;
	
	public PyroDrawProps(PyroNativeProps nprops, Supplier<GridMergeUtil.MergeResult> getMergedMeshes) {
		super();
		d_nprops = nprops;
		d_getMergedMeshes = getMergedMeshes;
	}
	
	@Override
	public PyroDrawProps clone() {
		try {
			return (PyroDrawProps) super.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public ClippingManager getClippingManager() {
		return d_clipRegion;
	}
	
	public void setClippingManager(ClippingManager clipRegion) {
		d_clipRegion = clipRegion;
	}
	
	@Override
	public FDSRasterization getRasterizer() {
		return d_rasterizer;
	}
	
	public void setRasterizer(FDSRasterization rasterizer) {
		d_rasterizer = rasterizer;
	}

	public void setCutHoles(boolean cut) {
		if (d_cutHoles == cut)
			return;
		
		d_cutHoles = cut;
	}
	
	public boolean cutHoles() {
		return d_cutHoles;
	}
	
	@Override
	public Predicate<IHole> getHoleFilter() {
		// The predicate is built only from d_cutHoles, never from the hole passed to it.
		return Predicates.always(d_cutHoles);
	}
	
	@Override
	public double getCurveError() {
		return 0.01;
	}
	
	@Override
	public double getFaceError() {
		return 0.1;
	}

	// Calls through to d_nprops
	@Override
	public NativeMaterial getNativeMat(IMaterial mat) {
		return d_nprops.getNativeMat(mat);
	}

	@Override
	public boolean getVentOrientVisible() {
		return true;
	}
	
	@Override
	public GridMergeUtil.MergeResult getMergedMeshes() {
		// The supplier runs on every call, and its result is not cached here.
		return d_getMergedMeshes.get();
	}
}
