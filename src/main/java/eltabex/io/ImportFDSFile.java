package eltabex.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;

import thunderheadeng.util.Task;

/**
 * Replaces the model's contents with an FDS 6 input file (or FDS text edited in the record view). The file is
 * first read into a scratch model: a format error leaves the model as it was. Warnings and errors are shown
 * to the user once the task is over.
 */
public class ImportFDSFile extends Task
{
    private final EltaBex d_app;
    private final PyroMod d_mod;
    private final String d_filename;
    private final String d_text;

    public ImportFDSFile(EltaBex app, PyroMod mod, String filename)
    {
        this(app, mod, filename, null);
    }

    /**
     * @param text the FDS text to read instead of the file name (record view); Recent FDS Files stays as it is.
     */
    public ImportFDSFile(EltaBex app, PyroMod mod, String name, String text)
    {
        d_app = app;
        d_mod = mod;
        d_filename = name;
        d_text = text;
    }

    @Override
    protected boolean execute()
    {
        List<String> warnings;
        try
        {
            String text = d_text != null ? d_text
                : new String(Files.readAllBytes(Path.of(d_filename)), StandardCharsets.UTF_8);
            FDS6ParsingInfo.parse(new PyroMod(false), FDSParseRecord.readAll(text));
            d_mod.pauseUpdates(false);
            try
            {
                if (d_text == null)
                    d_mod.resetModel();
                else
                    clearFDSContents();
                warnings = FDS6ParsingInfo.parse(d_mod, FDSParseRecord.readAll(text));
            }
            finally
            {
                d_mod.resumeUpdates();
            }
        }
        catch (IOException | RuntimeException e)
        {
            if (!(e instanceof FDSRecordFormatException))
                e.printStackTrace();
            String msg = e.toString();
            if (e instanceof FDSRecordFormatException)
            {
                String rec = ((FDSRecordFormatException)e).getRecord().getText();
                msg = e.getMessage() + (rec == null ? "" : "\n\n" + rec);
            }
            show(String.format(Intl.intl("Could not import %1$s:"), d_filename) + "\n" + msg,
                Intl.intl("FDS Import Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (d_text == null)
        {
            d_app.getFDSMRUMenu().usedFile(d_filename);
            d_app.setFilename(null, true);
            d_mod.getEvents().changed(d_mod, PyroMod.EVT_FILENAME_CHANGED);
        }
        d_mod.getEvents().changed(d_mod, PyroMod.EVT_MODEL_CHANGED);
        if (!warnings.isEmpty())
            show(String.join("\n\n", warnings), Intl.intl("FDS Import Warnings"), JOptionPane.WARNING_MESSAGE);
        return true;
    }

    // empties what the FDS text holds, keeping the rest of the model (OpenMP, runs, protection, views)
    private void clearFDSContents()
    {
        for (Composite<?> c : List.of(d_mod.getGridManager(), d_mod.getSurfaceMgr(), d_mod.getReactions(),
            d_mod.getObstructions()))
            for (IPyroObject obj : new ArrayList<>(c.getChildren()))
                c.remove(obj);
        d_mod.getAdditionalRecords().clear();
        SimParams sim = d_mod.getSimParams();
        sim.setCHID(null);
        sim.setTitle(null);
        sim.setCustomFDSProps("HEAD", CustomFDSProps.EMPTY);
        sim.setCustomFDSProps("TIME", CustomFDSProps.EMPTY);
    }

    // shown after the task (never blocks it)
    private void show(String text, String title, int type)
    {
        SwingUtilities.invokeLater(() -> {
            JTextArea area = new JTextArea(text, Math.min(20, text.split("\n").length + 1), 80);
            area.setEditable(false);
            JOptionPane.showMessageDialog(d_app.getMainFrame(), new JScrollPane(area), title, type);
        });
    }
}
