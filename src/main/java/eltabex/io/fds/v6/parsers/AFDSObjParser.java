package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSParseRecord;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

import org.jscience.physics.units.SI;

/**
 * A parser whose records become objects of the model's geometry (obstructions, holes): names, boxes,
 * surfaces, evacuation and device/control inputs.
 */
public abstract class AFDSObjParser extends AFDS6Parser
{
    protected AFDSObjParser(FDS6ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }

    /** @return the key field's value, or defaultName if the record has none. */
    protected String generateName(FDSParseRecord rec, String key, String defaultName)
    {
        String name = parseName(rec, key, null);
        return name == null || name.isEmpty() ? defaultName : name;
    }

    protected AABoxGeom parseXBGeom(FDSParseRecord rec, String type, String key, boolean useDefault)
    {
        UnitPoint3D[] xb = parseXB(rec, type, key, useDefault);
        return new AABoxGeom(new AABox(xb[0].get(SI.METER), xb[1].get(SI.METER)));
    }

    /** @return the evacuation flag and mesh, null if the record has neither. */
    protected Pair<Boolean, String> parseEvac(FDSParseRecord rec, String evacKey, String meshKey)
    {
        Boolean evac = rec.getBoolean(evacKey);
        String mesh = rec.getString(meshKey);
        return evac == null && mesh == null ? null : new Pair<>(evac, mesh);
    }

    /**
     * Hands the device or control that activates obj (at most one of the keys) to pinConns, which checks at
     * the end that it is defined; the field stays as written with obj.
     */
    protected void markSingleInputForRetrieval(FDSParseRecord rec, IPyroObject obj, PinConnParser pinConns,
        String... keys)
    {
        String found = null;
        for (String key : keys)
        {
            String id = rec.getString(key);
            rec.unread(key);
            if (id == null)
                continue;
            if (found != null)
                addWarning(rec, String.format(Intl.intl("Only one of %1$s and %2$s may be given."), found, key),
                    Intl.intl("Both are kept as written."));
            found = key;
            pinConns.addInput(rec, obj, key, id);
        }
    }

    /** @return the model's surface named name that filter accepts, else (with a warning) the default surface. */
    protected Surface getSurfaceSafe(FDSParseRecord rec, String name, Predicate<Surface> filter)
    {
        for (Surface s : getContainer().getSurfaceMgr().flatten())
        {
            if (s.getName().equals(name))
            {
                if (filter.test(s))
                    return s;
                addWarning(rec, String.format(Intl.intl("Surface '%1$s' cannot be used here."), name),
                    String.format(Intl.intl("Using %1$s instead."), Surface.INERT));
                return getDefaultMat();
            }
        }
        if (!Surface.INERT.equals(name))
            addWarning(rec, String.format(Intl.intl("Surface '%1$s' is not defined."), name),
                String.format(Intl.intl("Using %1$s instead."), Surface.INERT));
        return getDefaultMat();
    }

    /** @return FDS's INERT surface (added to the model when it is first used). */
    protected Surface getDefaultMat()
    {
        for (Surface s : getContainer().getSurfaceMgr().flatten())
            if (s.getName().equals(Surface.INERT))
                return s;
        Surface inert = new Surface(Surface.INERT);
        flagObjectAdded(inert);
        getContainer().getSurfaceMgr().add(inert);
        return inert;
    }

    protected void addObject(IPyroObject obj)
    {
        autoRename(obj);
        flagObjectAdded(obj);
        Composite<?> objs = getContainer().getObstructions();
        objs.addChild(objs.getChildren().size(), obj);
    }

    /** Adds objs to the model, in a group named name if there are several (MULT copies). */
    protected void addObjects(String name, List<? extends IPyroObject> objs)
    {
        if (objs.size() == 1)
        {
            addObject(objs.get(0));
            return;
        }
        Composite<IPyroObject> group = new Composite<>(name);
        for (IPyroObject obj : objs)
        {
            autoRename(obj);
            flagObjectAdded(obj);
            group.add(obj);
        }
        Composite<?> all = getContainer().getObstructions();
        all.addChild(all.getChildren().size(), group);
    }
}
