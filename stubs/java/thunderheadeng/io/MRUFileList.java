// Stand-in for the maker's thunderheadeng.io class MRUFileList: the most recently used files, most recent first,
// loaded from and stored in the preferences under an entry prefix (prefix + index, prefix + "max").
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.TeciProps;

public class MRUFileList {
    private String d_prefix = "MRU.";
    private int d_max = 4;
    private final List<String> d_files = new ArrayList<>();

    public void setEntryPrefix(String prefix) { d_prefix = prefix; }

    public List<String> getFiles() { return d_files; }

    /** Puts path first (moving it if listed) and drops the oldest entries beyond the maximum. */
    public void add(String path) {
        d_files.remove(path);
        d_files.add(0, path);
        trim();
    }

    public void remove(String path) { d_files.remove(path); }

    public int getMaxSize() { return d_max; }

    public void setMaxSize(int max) {
        d_max = Math.max(1, max);
        trim();
    }

    private void trim() {
        while (d_files.size() > d_max) d_files.remove(d_files.size() - 1);
    }

    public void load(TeciProps props) {
        d_max = Math.max(1, props.getInt(d_prefix + "max", d_max));
        d_files.clear();
        for (int i = 0; i < d_max; i++) {
            String f = props.getString(d_prefix + i, null);
            if (f != null && !d_files.contains(f)) d_files.add(f);
        }
    }

    public void store(TeciProps props) {
        props.set(d_prefix + "max", d_max);
        for (int i = 0; props.containsKey(d_prefix + i) || i < d_files.size(); i++)
            props.set(d_prefix + i, i < d_files.size() ? d_files.get(i) : null);
    }
}
