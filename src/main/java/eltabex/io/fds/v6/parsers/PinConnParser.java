package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSParseRecord;

/**
 * Collects the devices and controls (DEVC, CTRL) of the file and the inputs (DEVC_ID, CTRL_ID) objects name;
 * at the end warns of inputs that name nothing. The DEVC and CTRL records stay additional records.
 */
public class PinConnParser extends AFDS6Parser
{
    private final Set<String> d_ids = new HashSet<>();
    private final List<Object[]> d_inputs = new ArrayList<>();

    public PinConnParser(FDS6ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("DEVC");
        types.add("CTRL");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
    {
    }

    @Override
    protected boolean process(FDSParseRecord rec)
    {
        String id = rec.getString("ID");
        if (id != null)
            d_ids.add(rec.getType() + ":" + id);
        return false;
    }

    /** Notes that obj is activated by the device or control id (key DEVC_ID or CTRL_ID of rec). */
    public void addInput(FDSParseRecord rec, IPyroObject obj, String key, String id)
    {
        d_inputs.add(new Object[]{ rec, obj, key, id });
    }

    @Override
    public void done()
    {
        for (Object[] in : d_inputs)
        {
            String key = (String)in[2];
            if (!d_ids.contains(key.substring(0, 4) + ":" + in[3]))
                addWarning((FDSParseRecord)in[0], String.format(Intl.intl("%1$s '%2$s' of '%3$s' is not defined."),
                    key, in[3], ((IPyroObject)in[1]).getName()), Intl.intl("The field is kept as written."));
        }
    }
}
