/*
 * Mirrors the model's tree roots as nodes built recursively, and keeps tree and model selection in
 * step both ways; d_syncing stops the tree's own selection changes from being sent back to the
 * model. Added or removed objects or a model change rebuild the whole tree, keeping expanded
 * nodes; other object changes only repaint their nodes; selection events reselect the matching
 * nodes. The three buttons are created here but not added to the tree, and their getters hand them
 * out.
 */
package eltabex.treeview;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;

// PyroTreeView
// the model's objects under their managers; the selection follows the model's
// selection and selecting in the tree selects in the model
public class PyroTreeView extends JTree implements IEventObserver {
   private static final long serialVersionUID = -4720190566093358421L;

   private final PyroMod d_mediator;
   private final DefaultMutableTreeNode d_root = new DefaultMutableTreeNode();
   private final JToggleButton d_autoExpandBtn;
   private final JButton d_collapseAllBtn;
   private final JButton d_expandAllBtn;
   private boolean d_syncing; // true while the tree follows the model

   public PyroTreeView (PyroMod mod) {
      d_mediator = mod;
      // asksAllowsChildren is true, so a composite with no children is still drawn as a folder.
      setModel (new DefaultTreeModel (d_root, true));
      setRootVisible (false);
      setShowsRootHandles (true);
      getSelectionModel().setSelectionMode (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      setCellRenderer (new DefaultTreeCellRenderer() {
         private static final long serialVersionUID = 1L;
         public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel,
               boolean exp, boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent (tree, value, sel, exp, leaf, row, focus);
            Object o = ((DefaultMutableTreeNode)value).getUserObject();
            // Hidden objects are greyed only when unselected, so selected rows keep the selection
            // colours.
            if (o instanceof IPyroObject && ! ((IPyroObject)o).isVisible() && ! sel)
               setForeground (Color.GRAY);
            return this;
         }
      });

      d_autoExpandBtn = new JToggleButton (PyroGuiUtil.loadEltaBexIcon ("tree_autoexpand.png"), true);
      d_autoExpandBtn.setToolTipText (Intl.intl ("Automatically expand the tree to show selected objects"));
      // The button starts selected, matching JTree's default of expanding selected paths.
      d_autoExpandBtn.addActionListener (e -> setExpandsSelectedPaths (d_autoExpandBtn.isSelected()));
      d_collapseAllBtn = new JButton (PyroGuiUtil.loadEltaBexIcon ("tree_collapse.png"));
      d_collapseAllBtn.setToolTipText (Intl.intl ("Collapse All"));
      d_collapseAllBtn.addActionListener (e -> {
         // Collapsing from the last row upward leaves the indices of rows still to visit
         // unchanged.
         for (int i = getRowCount() - 1; i >= 0; --i)
            collapseRow (i);
      });
      d_expandAllBtn = new JButton (PyroGuiUtil.loadEltaBexIcon ("tree_expand.png"));
      d_expandAllBtn.setToolTipText (Intl.intl ("Expand All"));
      d_expandAllBtn.addActionListener (e -> {
         // getRowCount is re-read each pass, so rows revealed by expanding are expanded in turn,
         // opening the whole tree.
         for (int i = 0; i < getRowCount(); ++i)
            expandRow (i);
      });

      addTreeSelectionListener (e -> {
         if (d_syncing)
            return;
         List<IPyroObject> sel = new ArrayList<>();
         TreePath[] paths = getSelectionPaths();
         // No selected paths give an empty list, clearing the model selection; the root is hidden,
         // so each selected node holds an object.
         if (paths != null)
            for (TreePath p : paths)
               sel.add ((IPyroObject)((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject());
         d_mediator.getSelectionModel().setSelected (sel);
      });

      rebuild();
      mod.getEvents().addObserver (this);
   }

   public JToggleButton getAutoExpandButton() {
      return d_autoExpandBtn;
   }

   public JButton getCollapseAllButton() {
      return d_collapseAllBtn;
   }

   public JButton getExpandAllButton() {
      return d_expandAllBtn;
   }

   public void update (Events events) {
      IEventRecord<PyroMod> modEvts = events.getEvents (PyroMod.class);
      IEventRecord<IPyroObject> objEvts = events.getEvents (IPyroObject.class);
      // Structural changes rebuild; rebuild also follows the selection, hence the return.
      if (modEvts.containsChange (PyroMod.EVT_MODEL_CHANGED) || objEvts.hasAddedObjs()
            || objEvts.hasRemovedObjs()) {
         rebuild();
         return;
      }
      // Only the affected nodes are repainted, so names and the grey of hidden objects update
      // without losing expansion.
      Set<IPyroObject> changed = objEvts.getChangedNotOfType (PyroMod.EVT_SEL); // names, visibility
      if (! changed.isEmpty())
         for (Enumeration<?> en = d_root.depthFirstEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)en.nextElement();
            if (changed.contains (n.getUserObject()))
               ((DefaultTreeModel)getModel()).nodeChanged (n);
         }
      if (objEvts.containsChange (PyroMod.EVT_SEL))
         followSelection();
   }

   // rebuilds the nodes from the model, keeping what was expanded
   private void rebuild() {
      // Expansion is remembered by user object identity because the nodes are recreated; the
      // enumeration is null when nothing is expanded.
      Set<Object> expanded = new IdentityHashSet<>();
      Enumeration<TreePath> en = getExpandedDescendants (new TreePath (d_root));
      while (en != null && en.hasMoreElements())
         expanded.add (((DefaultMutableTreeNode)en.nextElement().getLastPathComponent()).getUserObject());
      d_root.removeAllChildren();
      for (Composite<?> mgr : d_mediator.getTreeRoots())
         d_root.add (node (mgr));
      d_syncing = true;
      ((DefaultTreeModel)getModel()).reload();
      d_syncing = false;
      // Parents come before their children in row order and new rows are counted as they appear,
      // so nested expanded nodes are restored too.
      for (int i = 0; i < getRowCount(); ++i) {
         Object o = ((DefaultMutableTreeNode)getPathForRow (i).getLastPathComponent()).getUserObject();
         if (expanded.contains (o))
            expandRow (i);
      }
      followSelection();
   }

   private static DefaultMutableTreeNode node (IPyroObject o) {
      DefaultMutableTreeNode n = new DefaultMutableTreeNode (o) {
         private static final long serialVersionUID = 1L;
         public String toString() {
            return ((IPyroObject)getUserObject()).getName();
         }
      };
      // Composites allow children even when empty; other objects are leaves.
      n.setAllowsChildren (o instanceof Composite);
      if (o instanceof Composite)
         for (IPyroObject c : ((Composite<?>)o).getChildren())
            n.add (node (c));
      return n;
   }

   // selects in the tree what is selected in the model
   private void followSelection() {
      Collection<?> sel = d_mediator.getSelectionModel().getSelected();
      Set<Object> selSet = new IdentityHashSet<>();
      selSet.addAll (sel);
      List<TreePath> paths = new ArrayList<>();
      for (Enumeration<?> en = d_root.depthFirstEnumeration(); en.hasMoreElements();) {
         DefaultMutableTreeNode n = (DefaultMutableTreeNode)en.nextElement();
         if (n != d_root && selSet.contains (n.getUserObject()))
            paths.add (new TreePath (n.getPath()));
      }
      // The enumeration is post-order; reversing puts later subtrees first and parents before
      // children, e.g. selected a1 under A and b1 under B give b1 first, and that path is scrolled
      // to.
      Collections.reverse (paths);
      // Guarded so setting the tree selection does not echo back into the model.
      d_syncing = true;
      setSelectionPaths (paths.toArray (new TreePath[0]));
      d_syncing = false;
      // Scrolling to the selection happens only while auto-expand is on.
      if (d_autoExpandBtn.isSelected() && ! paths.isEmpty())
         scrollPathToVisible (paths.get (0));
   }
}
