/*
 * Keeps the registered display materials in step with the model's surfaces. removeAllMats and
 * addAllMats drop or register every surface of a model at once. update handles event batches:
 * added, removed and changed IMaterial objects are registered, removed or updated in that order. A
 * changed Material triggers an update of each surface in the application mediator's surface list
 * that uses it as its appearance.
 */
package eltabex.mv;

import java.util.Set;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/*********************************************************************
 * Extends the base properties class for EltaBex. This class is intended to 
 * work with EltaBex's singleton approach.
 *********************************************************************/
public class PyroNativeProps extends DefNativeDisplayProps implements IEventObserver {
	
	public void removeAllMats(PyroMod mod) {
		for (Surface surf : mod.getSurfaceMgr().flatten())
			removeMat(surf);
	}
	
	public void addAllMats(PyroMod mod) {
		for (Surface surf : mod.getSurfaceMgr().flatten())
			registerMat(surf);
	}

	@Override
	public void update(Events events) {
		// Process material and appearance events
		IEventRecord<IMaterial> surfEvts = events.getEvents(IMaterial.class);
		for (IMaterial tadded : surfEvts.getAddedObjs())
			registerMat(tadded);
		
		for (IMaterial tremoved : surfEvts.getRemovedObjs())
			removeMat(tremoved);
		
		for (IMaterial tchanged : surfEvts.getChangedObjs())
			updateMat(tchanged);
		
		IEventRecord<Material> appEvts = events.getEvents(Material.class);
		// Surfaces are matched to changed appearances by scanning the mediator's whole surface
		// list, not the list of a model passed in. Surfaces with no appearance are skipped.
		if (appEvts.hasChangedObjs()) {
			Set<Material> changedApps = appEvts.getChangedObjs();
			for (Surface surf : EltaBex.getApp().getMediator().getSurfaceMgr().flatten()) {
				if (surf.getAppearance() != null && changedApps.contains(surf.getAppearance()))
					updateMat(surf);
			}
		}
	}

}
