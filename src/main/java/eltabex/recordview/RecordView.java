/*
 * Renders the model with the FDS renderer into a text pane and re-parses edited text through an
 * ImportFDSFile task. Two flags keep model and text apart: d_stale says the model changed since
 * rendering, d_modified says the user has unapplied edits. The text is rebuilt only while the view
 * is shown and nothing is pending, so model events never overwrite the user's typing. d_setting
 * brackets the view's own text and style changes so the document listener does not take them for
 * edits.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

// RecordView
// the model as FDS 6 text; edited text is read back into the model when the
// view is left or the model is saved
public class RecordView extends JPanel implements Modifiable, ColorChangedListener, IEventObserver {
   private static final long serialVersionUID = 2905466870806237342L;

   private final PyroMod d_mediator;
   private final JTextPane d_text = new JTextPane();
   private boolean d_modified; // text edited and not yet applied
   private boolean d_stale = true; // the model changed since the text was made
   private boolean d_setting; // true while the view sets its own text
   private boolean d_dark; // dark background: lighter highlighting colours

   public RecordView (PyroMod mod) {
      super (new BorderLayout());
      d_mediator = mod;
      add (new JScrollPane (d_text), BorderLayout.CENTER);
      // Inserts and removals count as edits; changedUpdate is ignored because it reports attribute
      // changes such as the highlighting.
      d_text.getDocument().addDocumentListener (new DocumentListener() {
         public void insertUpdate (DocumentEvent e) { edited(); }
         public void removeUpdate (DocumentEvent e) { edited(); }
         public void changedUpdate (DocumentEvent e) { }
      });
      addComponentListener (new ComponentAdapter() {
         public void componentShown (ComponentEvent e) {
            // A stale text is re-rendered on showing only when no edits are pending; pending edits
            // stay until applied.
            if (d_stale && ! d_modified)
               refresh();
         }
         public void componentHidden (ComponentEvent e) {
            applyChanges();
         }
      });
      // With no application or no colour manager the pane keeps its default colours.
      if (EltaBex.getApp() != null && EltaBex.getApp().getColorManager() != null)
         colorsChanged (EltaBex.getApp().getColorScheme());
      applyFont();
      mod.getEvents().addObserver (this);
   }

   private void edited() {
      if (! d_setting)
         d_modified = true;
   }

   public boolean isModified() {
      return d_modified;
   }

   public void setModified (boolean modified) {
      d_modified = modified;
   }

   // applyChanges()
   // reads the edited text back into the model; a text that does not parse
   // is reported and stays in the view
   public void applyChanges() {
      if (! d_modified)
         return;
      // Cleared before the import so model events it raises can refresh the text; a failed task
      // sets it back so the edits are kept and retried.
      d_modified = false;
      ImportFDSFile tsk = new ImportFDSFile (EltaBex.getApp(), d_mediator,
                                             Intl.intl ("Record View"), d_text.getText());
      if (! d_mediator.getTaskManager().exec (tsk, Intl.intl ("Edit FDS Records"), 2))
         d_modified = true;
   }

   public void update (Events events) {
      // Font size and highlighting both read preferences, so a preference change re-applies them
      // without re-rendering.
      if (events.getEvents (PyroMod.class).containsChange (PyroMod.EVT_PREFS_CHANGED)) {
         applyFont();
         highlight();
      }
      // One channel with added or removed objects, or with any change other than selection or
      // preferences, makes the text stale; the rest need not be checked. A hidden view or one with
      // pending edits is only marked and is refreshed later on showing.
      for (var c : events.getChannels())
         if (c.isAdded() || c.isRemoved() || ! c.getChanges().stream().allMatch (
                  e -> e == PyroMod.EVT_SEL || e == PyroMod.EVT_PREFS_CHANGED)) {
            d_stale = true;
            if (isShowing() && ! d_modified)
               refresh();
            return;
         }
   }

   public void colorsChanged (ColorScheme s) {
      Color bg = s.getColor ("background", Color.WHITE);
      d_text.setBackground (bg);
      d_text.setForeground (s.getColor ("foreground", Color.BLACK));
      d_text.setCaretColor (d_text.getForeground());
      // Weighted brightness on a 0 to 255 scale: white gives 255000/1000 = 255, not dark; a grey
      // of 40,40,40 gives 40, dark.
      d_dark = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
      highlight();
   }

   private void applyFont() {
      d_text.setFont (new Font (Font.MONOSPACED, Font.PLAIN, 12)
                         .deriveFont (PyroPrefs.getFloat (PyroPrefs.RECORD_VIEW_FONTSIZE)));
   }

   // renders the model as FDS text
   private void refresh() {
      String text;
      try {
         // A rendering failure puts the error message into the pane in place of records.
         text = FDS.newRenderer (d_mediator, EltaBex.getApp().getFDSRenderProps()).renderString();
      }
      catch (Exception e) {
         e.printStackTrace();
         text = Intl.intl ("Error creating the FDS records") + ": " + e;
      }
      // The caret is clamped to the new text, e.g. caret 500 in a new 300-character text goes to
      // 300.
      int caret = d_text.getCaretPosition();
      d_setting = true;
      d_text.setText (text);
      d_setting = false;
      d_text.setCaretPosition (Math.min (caret, text.length()));
      // Rendering discards any edits and clears staleness.
      d_modified = false;
      d_stale = false;
      highlight();
   }

   // colours record names, parameter names, strings and the text between records
   private void highlight() {
      StyledDocument doc = d_text.getStyledDocument();
      String t;
      try {
         t = doc.getText (0, doc.getLength());
      }
      catch (BadLocationException e) {
         return;
      }
      d_setting = true;
      // All attributes are removed first; highlighting is then skipped when disabled or when the
      // obstruction count exceeds the limit, leaving plain text.
      doc.setCharacterAttributes (0, t.length(), new SimpleAttributeSet(), true);
      if (PyroPrefs.getBoolean (PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE)
            && d_mediator.getObstructions().flatten().size()
               <= PyroPrefs.getInt (PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT)) {
         // Outside a record, & followed by a letter starts a bold record name and anything else up
         // to the next & is grey. Inside, quotes start strings, / ends the record, and a word
         // followed by optional spaces and = is a parameter name. In "&MESH IJK=10 /" &MESH is
         // bold, IJK a parameter, and / closes the record.
         boolean inRec = false;
         int i = 0, n = t.length();
         while (i < n) {
            char c = t.charAt (i);
            int j = i + 1;
            if (! inRec) {
               if (c == '&' && j < n && Character.isLetter (t.charAt (j))) {
                  while (j < n && (Character.isLetterOrDigit (t.charAt (j)) || t.charAt (j) == '_'))
                     ++j;
                  style (doc, i, j, d_dark ? new Color (120, 170, 255) : Color.BLUE, true);
                  inRec = true;
               }
               else {
                  while (j < n && t.charAt (j) != '&')
                     ++j;
                  style (doc, i, j, Color.GRAY, false);
               }
            }
            else if (c == '\'' || c == '"') {
               // An unterminated string runs to the end of the text.
               j = t.indexOf (c, j);
               j = j < 0 ? n : j + 1;
               style (doc, i, j, d_dark ? new Color (120, 220, 120) : new Color (0, 128, 0), false);
            }
            else if (c == '/')
               inRec = false;
            else if (Character.isLetter (c)) {
               while (j < n && (Character.isLetterOrDigit (t.charAt (j)) || "_(),:".indexOf (t.charAt (j)) >= 0))
                  ++j;
               int k = j;
               while (k < n && t.charAt (k) == ' ')
                  ++k;
               if (k < n && t.charAt (k) == '=')
                  style (doc, i, j, d_dark ? new Color (255, 150, 120) : new Color (128, 0, 0), false);
            }
            // Every branch sets j past i, so the scan always advances.
            i = j;
         }
      }
      d_setting = false;
   }

   /**
    * Replaces, not merges, the attributes of the range from inclusive to exclusive.
    */
   private static void style (StyledDocument doc, int from, int to, Color c, boolean bold) {
      SimpleAttributeSet a = new SimpleAttributeSet();
      StyleConstants.setForeground (a, c);
      StyleConstants.setBold (a, bold);
      doc.setCharacterAttributes (from, to - from, a, true);
   }
}
