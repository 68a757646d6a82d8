/*
 * Reads MESH records and the TRNX, TRNY and TRNZ stretching records, then builds grids only once
 * all input has been seen. process only collects data: each MESH becomes a TempGridInfo in input
 * order, and each TRN record becomes a TRNCard filed by mesh index and axis. A MESH_NUMBER of 0
 * files the card as a global transform. done first copies global transforms into every mesh's
 * TransformInfo, then creates each grid, uniform or stretched, expands it through MULT_ID and adds
 * it to the grid manager. A mesh's position in d_gridInfos is what ties it to its transforms.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class GridParser extends AFDS6Parser
{
    /**
     * Mesh settings in record order. A mesh's position here is the 0-based mesh index used as the
     * key in d_xformInfos.
     */
    private final List<TempGridInfo> d_gridInfos;
    /**
     * Per-mesh transforms keyed by 0-based mesh index. Keys with no matching MESH are never read
     * by createGrids.
     */
    private final Map<Integer, TransformInfo> d_xformInfos;
    /**
     * Transforms given with MESH_NUMBER 0. done copies them into every mesh.
     */
    private final TransformInfo d_globalxforms;
    
    public GridParser(FDS6ParsingInfo parsingInfo)
    {
        super(parsingInfo);
        d_gridInfos = new ArrayList<TempGridInfo>();
        d_xformInfos = new HashMap<Integer, TransformInfo>();
        d_globalxforms = new TransformInfo();
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("MESH");
        types.add("TRNX");
        types.add("TRNY");
        types.add("TRNZ");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields)
    {
        // Each field listed here is reported as unsupported, mapped to its note.
        unsupportedFields.put("LEVEL", "UNSUPPORTED");
        unsupportedFields.put("MPI_PROCESS", "UNSUPPORTED");
        unsupportedFields.put("SYNCHRONIZE", "FDS Version 6.3");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        if (rec.getType().equals("MESH"))
            return processMeshRec(rec);
        
        if (rec.getType().equals("TRNX"))
            return processTRN(rec, 0);
        
        if (rec.getType().equals("TRNY"))
            return processTRN(rec, 1);
        
        if (rec.getType().equals("TRNZ"))
            return processTRN(rec, 2);
        
        assert(false);
        return false;
    }

    private boolean processMeshRec(FDSParseRecord rec) throws FDSRecordFormatException
    {
        boolean cylindrical = rec.get("CYLINDRICAL", true);
        // Returning false after the warning leaves the record unconverted, and no grid info is
        // stored for it.
        if (cylindrical)
        {
            addWarning(rec, Intl.intl("EltaBex does not currently support cylindrical grids."),
                Intl.intl("Adding record to \"Additional Records\" section."));
            return false;
        }
        
        TempGridInfo gi = new TempGridInfo(rec);
        
        // A missing or empty ID keeps the default name Mesh.
        String name = parseName(rec, "ID", Grid.class);
        if (name != null && !name.equals(""))
            gi.d_gridName = name;
        
        gi.d_fyi = rec.getString("FYI", false);
        
        gi.d_color = parseColor(rec, "RGB", "COLOR", null, false);
        
        UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
        gi.d_min = xb[0];
        gi.d_max = xb[1];
        
        FDSArray<Integer> ijk = rec.getArray("IJK", true);
        gi.d_div = new int[]{ ijk.get(0), ijk.get(1), ijk.get(2) };
        
        // These three stay null when the field is absent, and createGrids then leaves the grid's
        // own setting alone.
        gi.d_evacuation = rec.getBoolean("EVACUATION");
        gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");
        gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");

        parseCustomFDSProps(gi, rec);
        
        // No Grid is built yet, because TRN records that refer to this mesh may still follow.
        d_gridInfos.add(gi);
        return true;
    }
    
    private boolean processTRN(FDSParseRecord rec, int trnix) throws FDSRecordFormatException
    {
        if (rec.contains("IDERIV"))
        {
            // A nonzero IDERIV drops the record with a warning. Returning true still counts the
            // record as handled.
            if (rec.getInteger("IDERIV") != 0)
            {
                addWarning(rec, Intl.intl("EltaBex does not currently support transform records with IDERIV > 0."),
                    Intl.intl("Transform record dropped."));
                
                return true;
            }
        }

        TRNCard trn = new TRNCard(rec);
        int gix;
        // Without MESH_NUMBER the card goes to the mesh read next, whose index will be the current
        // list size. MESH_NUMBER 0 gives -1, the TRANSFORM_ALL slot.
        if (rec.contains("MESH_NUMBER"))
            gix = rec.getInteger("MESH_NUMBER") - 1;
        else
            gix = d_gridInfos.size();

        // IDERIV is absent or 0 here, since other values returned above.
        trn.d_ideriv = rec.contains("IDERIV") ? rec.getInteger("IDERIV", false) : 0;
        if (rec.contains("CC") && rec.contains("PC"))
        {
            trn.cc = rec.get("CC", false);
            trn.pc = rec.get("PC", false);

            TransformInfo ti = d_xformInfos.get(gix);
            // The global holder is never put into d_xformInfos, so index -1 always reaches this
            // branch and appends to d_globalxforms.
            if (ti == null)
            {
                if (gix == TRANSFORM_ALL)
                    ti = d_globalxforms;
                else
                {
                    ti = new TransformInfo();
                    d_xformInfos.put(gix, ti);
                }
            }
            // Cards are kept per axis in record order, and applyTransform requires that order to
            // be increasing.
            ti.d_trn[trnix].add(trn);
        }
        else
            throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("Each Mesh transformation must specify %1$s and %2$s."), "CC", "PC"));
        
        return true;
    }

    @Override
    public void done() throws FDSRecordFormatException
    {
        // we have to do this here rather than within processTRN() because we don't know how many meshes
        // we have yet if a global xform shows before all meshes are defined
        collectGlobalXforms();
        createGrids();
    }

    /**
     * On every axis, global cards are appended after each mesh's own cards, so applyTransform
     * checks them as a continuation of that mesh's sequence. Meshes with no cards of their own
     * first get an empty holder so they receive the global cards too.
     */
    private void collectGlobalXforms()
    {
        if (!d_globalxforms.containsEntries())
            return;
        
        for (int i = 0; i < d_gridInfos.size(); i++)
        {
            d_xformInfos.computeIfAbsent(i, key ->
            {
                return new TransformInfo();
            });
        }
        for (int i = 0; i < 3; i++)
        {
            for (TransformInfo ti : d_xformInfos.values())
                ti.d_trn[i].addAll(d_globalxforms.d_trn[i]);
        }
    }
    
    private void createGrids() throws FDSRecordFormatException
    {
        GridList gridlist = getContainer().getGridManager();
        
        // Transforms stored under an index with no MESH are ignored here.
        for (int gix = 0; gix < d_gridInfos.size(); gix++)
        {
            TempGridInfo gi = d_gridInfos.get(gix);
            TransformInfo ti = d_xformInfos.get(gix);

            Grid grid;
            if (ti == null)
            {
                grid = new Grid(gi.d_gridName, gi.d_min, gi.d_max,
                                gi.d_div[0], gi.d_div[1], gi.d_div[2]);
            }
            else
                grid = createTransformedGrid(gi, ti);
            
            grid.setFYI(gi.d_fyi);
            
            grid.setColor(gi.d_color);
            
            grid.setCustomFDSProps(gi.d_CustomFDSProps);
            
            if (gi.d_evacuation != null)
                grid.setEvacuation(gi.d_evacuation);
            if (gi.d_evacHumans != null)
                grid.setEvacHumans(gi.d_evacHumans);
            if (gi.d_evacZOffset != null)
                grid.setEvacZOffset(gi.d_evacZOffset);
            
            // applyMult returns a group name and the grids to add. An empty list adds nothing, a
            // single grid goes in directly, and several are wrapped in a sublist named after the
            // group.
            Pair<String, List<Grid> > toAdd = applyMult(gi.rec, "MULT_ID", grid);
            if (!toAdd.v2.isEmpty())
            {
                for (Grid g : toAdd.v2)
                {
                    // Each copy is renamed and flagged before it joins the grid list.
                    autoRename(g);
                    flagObjectAdded(g);
                }
                
                // add
                if (toAdd.v2.size() == 1)
                {
                    gridlist.add(toAdd.v2.get(0));
                }
                else
                {
                    GridList sublist = new GridList(toAdd.v1);
                    sublist.addAll(toAdd.v2);
                    gridlist.add(sublist);
                }
            }
        }
    }
    
    /**
     * Axes without cards keep uniform divisions from IJK. The other axes get per-cell widths from
     * applyTransform.
     */
    private Grid createTransformedGrid(TempGridInfo gi, TransformInfo ti) throws FDSRecordFormatException
    {
        UnitDouble[][] divs = new UnitDouble[3][];
        UnitDouble[] mins = new UnitDouble[]{ gi.d_min.xu(), gi.d_min.yu(), gi.d_min.zu() };
        UnitDouble[] maxes = new UnitDouble[]{ gi.d_max.xu(), gi.d_max.yu(), gi.d_max.zu() };
        for (int m = 0; m < 3; m++)
        {
            if (!ti.d_trn[m].isEmpty())
                divs[m] = applyTransform(ti.d_trn[m], gi.d_div[m], mins[m], maxes[m]);
            else
                divs[m] = Grid.makeUniformDivisions(gi.d_div[m], mins[m], maxes[m]);
        }
        return new Grid(gi.d_gridName, gi.d_min, gi.d_max, divs[0], divs[1], divs[2]);
    }
    
    /**
     * Returns numDiv cell widths in meters along one axis. CC is a position on the evenly divided
     * axis and PC is where that position moves to, so the cards split the axis into linearly
     * stretched pieces.
     */
    private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv, UnitDouble minu, UnitDouble maxu)
        throws FDSRecordFormatException
    {
        /*@todo we need to access units through the parse record so that it knows what unit system the FDS
         *      file was written with and can convert to the EltaBex standard units
         */
        Unit lu = SI.METER;
        
        // first, scan through and verify all xforms have valid consecutive coords
        UnitDouble lastcc = null;
        UnitDouble lastpc = null;
        // Each CC and PC must lie within the mesh bounds, and both must rise strictly from one
        // card to the next.
        for (TRNCard tc : xforms)
        {
            if (tc.d_ideriv != 0)
                addWarning(tc.d_rec, Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
                    Intl.intl("Treating transformation as a piece-wise linear coordinate."));
            
            if (tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0 ||
                tc.pc.compareTo(minu) < 0 || tc.pc.compareTo(maxu) > 0)
            {
                throw new FDSRecordFormatException(tc.d_rec,
                    String.format(Intl.intl("%1$s and %2$s must be between %3$g and %4$g inclusive."),
                            "CC", "PC", minu.getValue(lu), maxu.getValue(lu)));
            }
            
            if (lastcc != null && (tc.cc.compareTo(lastcc) <= 0 || tc.pc.compareTo(lastpc) <= 0))
            {
                throw new FDSRecordFormatException(tc.d_rec,
                    String.format(Intl.intl("%1$s and %2$s must be specified in increasing order."), "CC", "PC"));
            }
            
            lastcc = tc.cc;
            lastpc = tc.pc;
        }
        
        UnitDouble[] divs = new UnitDouble[numDiv];
        int numOldCells = 0;
        
        // interpolate
        double min = minu.getValue(lu);
        double max = maxu.getValue(lu);
        double oldPC = min;
        // factor is cells per meter on the uniform axis and turns each CC into a cell count.
        double factor = numDiv / (max - min);
        for (TRNCard xform : xforms)
        {
            final double cc = xform.cc.getValue(lu);
            final double pc = xform.pc.getValue(lu);
            
            // The cells from the previous breakpoint up to CC share equal widths that cover PC
            // minus the previous PC. With bounds 0 to 10, 10 cells and one card with CC 5 and PC
            // 3: factor is 1, giving five cells of 0.6. The padding step then adds five cells of
            // 1.4, for a total of 10.
            final int numCells = (int)Math.round((cc - min) * factor) - numOldCells;
            final double cellWid = (pc - oldPC) / numCells;
            
            Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));

            oldPC = pc;
            numOldCells += numCells;
        }
        
        // finally, pad the mesh with cells (we may have discarded fractional cells above)
        int numCells = numDiv - numOldCells;
        double cellWid = (max - oldPC) / numCells;
        Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));

        return divs;
    }
    
    /**
     * The index that MESH_NUMBER 0 maps to.
     */
    private static final int TRANSFORM_ALL = -1;
    private static final String s_defGridName = "Mesh";
    
    /**
     * Holds one MESH record's settings until done, and receives that record's custom FDS
     * properties as a MESH container.
     */
    private static class TempGridInfo implements ICustomFDSPropsContainer
    {
        /**
         * The record is kept so that createGrids can later read MULT_ID from it.
         */
        public final FDSParseRecord rec;
        public String d_gridName;
        public String d_fyi;
        public Boolean d_sync;
        public Color d_color;
        public UnitPoint3D d_min;
        public UnitPoint3D d_max;
        public int[] d_div;
        public Boolean d_evacuation;
        public Boolean d_evacHumans;
        public UnitDouble d_evacZOffset;
        public CustomFDSProps d_CustomFDSProps;
        
        public TempGridInfo(FDSParseRecord rec)
        {
            this.rec = rec;
            d_gridName = s_defGridName;
            d_CustomFDSProps = CustomFDSProps.EMPTY;
        }
        
        @Override
        public void getCustomFDSTypes(Collection<String> recTypes)
        {
            recTypes.add("MESH");
        }
        
        @Override
        public void setCustomFDSProps(String recType, CustomFDSProps props)
        {
            d_CustomFDSProps = props;
        }
        
        @Override
        public CustomFDSProps getCustomFDSProps(String recType)
        {
            return d_CustomFDSProps;
        }
    }
    
    /**
     * Three card lists, indexed 0, 1 and 2 for TRNX, TRNY and TRNZ.
     */
    private static class TransformInfo
    {
        public List<TRNCard>[] d_trn;
        
        public TransformInfo()
        {
            d_trn = new ArrayList[3];
            d_trn[0] = new ArrayList<TRNCard>();
            d_trn[1] = new ArrayList<TRNCard>();
            d_trn[2] = new ArrayList<TRNCard>();
        }
        
        public boolean containsEntries()
        {
            for (List<TRNCard> infos : d_trn)
            {
                if (!infos.isEmpty())
                    return true;
            }
            return false;
        }
    }
    
    /**
     * One TRN record. The record is kept so that validation errors and warnings can point at it.
     */
    private static class TRNCard
    {
        public final FDSParseRecord d_rec;
        public int d_ideriv;
        public UnitDouble cc;
        public UnitDouble pc;
        
        public TRNCard(FDSParseRecord rec)
        {
            d_rec = rec;
        }
    }
}
