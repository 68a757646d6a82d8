/*
 * Turns FDS namelist text into records and converts their fields on demand. readAll scans the text
 * for records and parseBody splits each body into keys and raw value tokens, expanding repeat
 * counts. The getters pass through values and convert, which type each token by the static kind
 * table and can fill an absent field from the per-type defaults. Every key a getter asks for is
 * noted in d_read, so getUnreadFields yields what no parser used. Any malformed token or record
 * throws FDSRecordFormatException tied to this record.
 */
package eltabex.io.fds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * One FDS namelist record (&TYPE KEY=value, ... /) as read from a file: its fields hold the value tokens as
 * written (strings with their quotes); the getters convert them to the field's type and mark the field read.
 */
public class FDSParseRecord
{
    // field kinds: L length (m), A angle (deg), T time (s), I integer, D real, B logical, S string
    private static final Map<String, Character> s_kinds = new HashMap<>();
    // FDS defaults of the fields the parsers ask for with "use the default", by TYPE.KEY
    private static final Map<String, String> s_defaults = new HashMap<>();
    /**
     * Fills both tables once per class load; keys missing from s_kinds are typed by their token
     * text ('?').
     */
    static
    {
        kinds('L', "XB", "XYZ", "XYZ0", "CC", "PC", "EVAC_Z_OFFSET");
        kinds('A', "AZIM", "ELEV", "GROTATE");
        kinds('T', "T_BEGIN", "T_END");
        kinds('I', "IJK", "IDERIV", "MESH_NUMBER", "FACES", "RGB", "I_LOWER", "I_UPPER", "J_LOWER", "J_UPPER",
            "K_LOWER", "K_UPPER");
        kinds('D', "VERTS", "SCALE", "GAXIS", "TRANSPARENCY", "DX", "DY", "DZ", "DX0", "DY0", "DZ0");
        kinds('B', "CYLINDRICAL", "EVACUATION", "EVAC_HUMANS", "COMPONENT_ONLY");
        kinds('S', "ID", "FYI", "COLOR", "SURF_ID", "GEOM_IDS", "MULT_ID", "MESH_ID", "DEVC_ID", "CTRL_ID", "CHID",
            "TITLE");
        // Each default is a comma-separated token list that values splits and converts like file
        // text, e.g. MESH.IJK gives three Integers 10, 10, 10.
        String[][] defs = {
            { "MESH.CYLINDRICAL", ".FALSE." }, { "MESH.XB", "0,1,0,1,0,1" }, { "MESH.IJK", "10,10,10" },
            { "GEOM.SCALE", "1,1,1" }, { "GEOM.GAXIS", "0,0,1" }, { "GEOM.GROTATE", "0" }, { "GEOM.XYZ", "0,0,0" },
            { "GEOM.AZIM", "0" }, { "GEOM.ELEV", "0" }, { "GEOM.XYZ0", "0,0,0" }, { "GEOM.COMPONENT_ONLY", ".FALSE." },
            { "TIME.T_BEGIN", "0" }, { "TIME.T_END", "1" } };
        for (String[] d : defs)
            s_defaults.put(d[0], d[1]);
    }

    private static void kinds(char kind, String... keys)
    {
        for (String k : keys)
            s_kinds.put(k, kind);
    }

    private final String d_type;
    private final int d_line;
    /**
     * Raw tokens per key, quotes included, in the order written; a key written twice keeps only
     * its last list.
     */
    private final Map<String, List<String>> d_fields = new LinkedHashMap<>();
    /**
     * Holds every key a getter asked for, even keys the record does not contain.
     */
    private final Set<String> d_read = new HashSet<>();
    /**
     * Set by readAll once the body is parsed; stays null for records built any other way.
     */
    private String d_text;

    public FDSParseRecord(String type, int line)
    {
        d_type = type;
        d_line = line;
    }

    public String getType()
    {
        return d_type;
    }

    public int getLine()
    {
        return d_line;
    }

    /**
     * @return the record as written in the file.
     */
    public String getText()
    {
        return d_text;
    }

    public boolean contains(String key)
    {
        return d_fields.containsKey(key);
    }

    /**
     * @return the fields no getter has read yet: key to the value text as written, in record order.
     */
    public Map<String, String> getUnreadFields()
    {
        Map<String, String> res = new LinkedHashMap<>();
        // Tokens are rejoined with commas as written, e.g. SURF_ID='A','B' gives "'A','B'", and
        // 3*'X' gives three copies.
        d_fields.forEach((k, v) -> {
            if (!d_read.contains(k))
                res.put(k, String.join(",", v));
        });
        return res;
    }

    /**
     * Forgets that key was read, so that it stays among the unread (custom) fields.
     */
    public void unread(String key)
    {
        d_read.remove(key);
    }

    public <T> T get(String key, boolean useDefault)
    {
        List<Object> vals = values(key, useDefault);
        // Only the first value is returned; the cast is unchecked, so a T that does not match the
        // converted type fails where the caller uses the result.
        return vals.isEmpty() ? null : (T)vals.get(0);
    }

    public String getString(String key)
    {
        return getString(key, false);
    }

    public String getString(String key, boolean useDefault)
    {
        Object v = get(key, useDefault);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public Boolean getBoolean(String key, boolean useDefault)
    {
        // The first value is converted a second time with the forced kind, so a key with no kind
        // of its own that read as Double 1.0 is not accepted as logical.
        return (Boolean)convert(key, 'B', get(key, useDefault));
    }

    public Integer getInteger(String key)
    {
        return getInteger(key, false);
    }

    public Integer getInteger(String key, boolean useDefault)
    {
        // An unlisted key whose token read as Double 4.0 becomes 4 here; 4.5 is rejected.
        return (Integer)convert(key, 'I', get(key, useDefault));
    }

    public UnitDouble getUnitDouble(String key)
    {
        return getUnitDouble(key, false);
    }

    public UnitDouble getUnitDouble(String key, boolean useDefault)
    {
        // An unlisted key's plain number becomes metres here; an angle or time value, already a
        // UnitDouble, passes through in its own unit.
        return (UnitDouble)convert(key, 'L', get(key, useDefault));
    }

    public <T> FDSArray<T> getArray(String key, boolean useDefault)
    {
        // FDSArray turns a get past the end into a format error of this record.
        FDSArray<T> res = new FDSArray<>(this, key);
        for (Object v : values(key, useDefault))
            res.add((T)v);
        return res;
    }

    public <T> List<T> getList(String key, boolean useDefault)
    {
        return getArray(key, useDefault);
    }

    private List<Object> values(String key, boolean useDefault)
    {
        List<String> toks = d_fields.get(key);
        // Marked read before the lookup, so asking for an absent key also counts.
        d_read.add(key);
        if (toks == null)
        {
            // Defaults apply only when the key is absent, e.g. GEOM.SCALE gives "1,1,1" and three
            // Doubles.
            String def = useDefault ? s_defaults.get(d_type + "." + key) : null;
            if (def == null)
                return new ArrayList<>();
            toks = List.of(def.split(","));
        }
        // The kind is looked up without any subscript, so "XB(1:6)" is typed as a length like XB.
        Character kind = s_kinds.get(key.replaceAll("\\(.*", ""));
        List<Object> res = new ArrayList<>(toks.size());
        for (String t : toks)
            res.add(convert(key, kind == null ? '?' : kind, t));
        return res;
    }

    private Object convert(String key, char kind, Object val)
    {
        // Values already of the wanted type are returned unchanged.
        if (val == null || kind == 'B' && val instanceof Boolean || kind == 'I' && val instanceof Integer ||
            kind == 'L' && val instanceof UnitDouble)
            return val;
        // Handles numbers from keys of no kind that are then asked for as integer or length.
        if (val instanceof Double && kind == 'I' && (Double)val == Math.rint((Double)val))
            return ((Double)val).intValue();
        if (val instanceof Double && kind == 'L')
            return new UnitDouble((Double)val, SI.METER);
        if (!(val instanceof String))
            throw badValue(key, val.toString());
        String tok = (String)val;
        // A token opening with a quote is taken as quoted; its first and last characters are
        // dropped.
        boolean quoted = tok.length() > 1 && (tok.charAt(0) == '\'' || tok.charAt(0) == '"');
        String s = quoted ? tok.substring(1, tok.length() - 1) : tok;
        // Accepts the logical forms .TRUE., T, .FALSE. and F in any case, e.g. ".t." becomes "T".
        String b = s.toUpperCase().replace(".", "");
        Boolean bool = b.equals("TRUE") || b.equals("T") ? Boolean.TRUE : b.equals("FALSE") || b.equals("F") ? Boolean.FALSE : null;
        // String kinds keep unquoted tokens as written; an untyped token is a string only if
        // quoted.
        if (kind == 'S' || kind == '?' && quoted)
            return s;
        // An untyped unquoted T or F becomes a Boolean; a quoted logical is an error.
        if (kind == 'B' || kind == '?' && bool != null)
        {
            if (bool == null || quoted)
                throw badValue(key, tok);
            return bool;
        }
        double d;
        try
        {
            // Fortran exponents are read too: "1.5D3" becomes 1.5E3, i.e. 1500.
            d = Double.parseDouble(s.replace('D', 'E').replace('d', 'e'));
        }
        catch (NumberFormatException e)
        {
            // An untyped token that is no number, such as a bare word, stays a string.
            if (kind == '?')
                return s;
            throw badValue(key, tok);
        }
        // Only typed kinds get here quoted (untyped quoted tokens returned above), so XB='1' is an
        // error.
        if (quoted)
            throw badValue(key, tok);
        switch (kind)
        {
            case 'L': return new UnitDouble(d, SI.METER);
            case 'A': return new UnitDouble(d, NonSI.DEGREE_ANGLE);
            case 'T': return new UnitDouble(d, SI.SECOND);
            case 'I':
                // "3.0" is taken as 3 and "3.5" is rejected.
                if (d != Math.rint(d))
                    throw badValue(key, tok);
                return (int)d;
            // D kinds and untyped numbers stay plain Doubles.
            default: return d;
        }
    }

    private FDSRecordFormatException badValue(String key, String tok)
    {
        return new FDSRecordFormatException(this, String.format(Intl.intl("Invalid value %1$s for %2$s."), tok, key));
    }

    /**
     * Reads the records of an FDS input file. A record starts with & as the first character of a line and ends
     * with / outside quotes; all other text is comment.
     * @throws FDSRecordFormatException for a record that is not terminated or has a value without a field.
     */
    public static List<FDSParseRecord> readAll(CharSequence text)
    {
        List<FDSParseRecord> recs = new ArrayList<>();
        // Lines are counted from 1 for the error messages.
        int n = text.length(), line = 1;
        boolean lineStart = true;
        for (int i = 0; i < n; i++)
        {
            char c = text.charAt(i);
            // A record starts only where & is the first non-blank character of a line and a letter
            // follows; any other text is skipped as comment.
            if (c == '&' && lineStart && i + 1 < n && Character.isLetter(text.charAt(i + 1)))
            {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'))
                    j++;
                // The type is upper-cased, so &mesh and &MESH both give MESH.
                FDSParseRecord rec = new FDSParseRecord(text.subSequence(i + 1, j).toString().toUpperCase(), line);
                int end = rec.parseBody(text, j);
                rec.d_text = text.subSequence(i, end).toString();
                recs.add(rec);
                // The loop skips the record's text, so its newlines are counted here.
                line += rec.d_text.chars().filter(ch -> ch == '\n').count();
                // The loop's i++ then resumes just after the closing /.
                i = end - 1;
                // Text after the / on the same line cannot start another record.
                lineStart = false;
                continue;
            }
            if (c == '\n')
            {
                line++;
                lineStart = true;
            }
            else if (!Character.isWhitespace(c))
                lineStart = false;
        }
        return recs;
    }

    // reads the fields from pos up to the closing /; returns the index after it
    private int parseBody(CharSequence text, int pos)
    {
        int n = text.length();
        List<String> cur = null;
        String curKey = null;
        int i = pos;
        while (true)
        {
            // Empty list slots such as ",," are skipped and add no value.
            while (i < n && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ','))
                i++;
            // Reaching the end of the text, or an & that starts a line, before any / means the
            // record is not closed.
            if (i >= n || text.charAt(i) == '&' && (text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\r'))
                throw new FDSRecordFormatException(this, Intl.intl("The record does not end with /."));
            char c = text.charAt(i);
            if (c == '/')
            {
                // A last key with no values before / is an error.
                if (cur != null && cur.isEmpty())
                    throw new FDSRecordFormatException(this, String.format(Intl.intl("%1$s has no value."), curKey));
                return i + 1;
            }
            int start = i;
            // A quoted token runs to the next same quote and keeps both quotes.
            if (c == '\'' || c == '"')
            {
                int close = i + 1;
                while (close < n && text.charAt(close) != c)
                    close++;
                if (close >= n)
                    throw new FDSRecordFormatException(this, Intl.intl("A string is not closed."));
                i = close + 1;
            }
            else
            {
                // Parentheses are counted so that a subscripted key such as MATL_ID(1,2) stays one
                // token despite its comma.
                int depth = 0;
                while (i < n)
                {
                    char t = text.charAt(i);
                    if (t == '(')
                        depth++;
                    else if (t == ')')
                        depth--;
                    else if ((t == '\'' || t == '"') && i > start && text.charAt(i - 1) == '*')
                    {
                        // a repeated string, e.g. 3*'INERT': the string is part of the token
                        int close = text.toString().indexOf(t, i + 1);
                        if (close < 0)
                            throw new FDSRecordFormatException(this, Intl.intl("A string is not closed."));
                        i = close;
                    }
                    else if (depth == 0 && (Character.isWhitespace(t) || t == ',' || t == '/' || t == '=' ||
                        t == '\'' || t == '"'))
                        break;
                    i++;
                }
            }
            String tok = text.subSequence(start, i).toString();
            int k = i;
            while (k < n && Character.isWhitespace(text.charAt(k)))
                k++;
            // A token followed by = (whitespace allowed) is a key; quoted tokens never are.
            if (c != '\'' && c != '"' && k < n && text.charAt(k) == '=')
            {
                if (cur != null && cur.isEmpty())
                    throw new FDSRecordFormatException(this, String.format(Intl.intl("%1$s has no value."), curKey));
                // Keys are upper-cased and spaces dropped, e.g. "matl_id(1, 2)" becomes
                // "MATL_ID(1,2)".
                curKey = tok.toUpperCase().replace(" ", "");
                cur = new ArrayList<>();
                // A repeated key replaces the earlier list in d_fields.
                d_fields.put(curKey, cur);
                i = k + 1;
            }
            else if (cur == null)
                throw new FDSRecordFormatException(this,
                    String.format(Intl.intl("The value %1$s has no field name."), tok));
            else if (tok.matches("\\d+\\*.+"))
            {
                // A repeat such as 3*'INERT' adds three "'INERT'" tokens; a count of 0 adds none.
                int star = tok.indexOf('*');
                for (int r = Integer.parseInt(tok.substring(0, star)); r > 0; r--)
                    cur.add(tok.substring(star + 1));
            }
            else
                cur.add(tok);
        }
    }
}
