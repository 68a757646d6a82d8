/*
 * Turns each FDS HOLE record into Hole objects. It builds a box node from XB, then applies color
 * or hiding, evacuation settings, a DEVC_ID or CTRL_ID input passed to the shared PinConnParser,
 * and custom properties, and finally expands MULT_ID copies before registering them.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Pair;

public class HoleParser extends AFDSObjParser
{
    /**
     * Shared with other parsers; receives this hole's device or control input reference.
     */
    private final PinConnParser d_pinConns;
    
    public HoleParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
    {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("HOLE");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields)
    {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String name = generateName(rec, "ID", Intl.intl("Hole"));
        AABoxGeom geom = parseXBGeom(rec, "HOLE", "XB", true);
        Hole hole = new Hole(name, GeomNodeUtil.newNode(geom));
        
        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        // Compares by identity against the INVISIBLE_COLOR constant, so only that exact object
        // hides the hole and clears its colors.
        if (color == INVISIBLE_COLOR)
        {
            hole.setVisible(false);
            hole.setColors((Color)null);
        }
        else
            hole.setColors(color);
        
        hole.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

        markSingleInputForRetrieval(rec, hole, d_pinConns, "DEVC_ID", "CTRL_ID");
        
        parseCustomFDSProps(hole, rec);
        
        // v1 is the name and v2 the list of holes, including MULT_ID copies, which are added
        // together.
        Pair<String, List<Hole> > holes = applyMult(rec, "MULT_ID", hole);
        addObjects(holes.v1, holes.v2);
        return true;
    }
}
