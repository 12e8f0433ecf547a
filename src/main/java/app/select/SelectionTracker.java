/*
 * Keeps one storage object in one of two roles, chosen by the constructor. The no-argument form
 * makes a SparseArray of weak holder references keyed by adapter position, which findHolder reads.
 * The other form stores a NodeVisitor, which walk drives over a jsoup node tree. Each method casts
 * storage to the type it needs, so calling a method on a tracker built for the other role throws
 * ClassCastException.
 */
package app.select;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

public final class SelectionTracker {
  public Object storage;

  public SelectionTracker() {
    this.storage = new SparseArray();
  }

  public SelectionTracker(NodeVisitor contentDecrypter) {
    this.storage = contentDecrypter;
  }

  public final Selectable findHolder(int adapterPosition) {
    WeakReference ref = (WeakReference) ((SparseArray) this.storage).get(adapterPosition);
    if (ref == null) {
      return null;
    }
    Selectable holder = (Selectable) ref.get();
    // A holder that was collected, or that now sits at another position, is stale: its entry is
    // removed and null is returned.
    if (holder == null || holder.getAdapterPosition() != adapterPosition) {
      ((SparseArray) this.storage).remove(adapterPosition);
      return null;
    }
    return holder;
  }

  // Depth-first walk from contentSource, calling enter on the way down and exit on the way back up.
  public final void walk(Node contentSource) {
    Node rootNode = contentSource;
    Node sourceNode = contentSource;
    int depth = 0;
    while (true) {
      if (sourceNode == null) {
        break;
      }
      ((NodeVisitor)storage).head(sourceNode, depth);
      if (sourceNode.childNodeSize() > 0) {
        sourceNode = sourceNode.childNode(0);
        depth++;
      } else {
        // On a leaf, climb while there is no next sibling, calling tail for each finished node;
        // depth > 0 stops the climb at the root.
        while (sourceNode.nextSibling() == null && depth > 0) {
          ((NodeVisitor)storage).tail(sourceNode, depth);
          sourceNode = sourceNode.parentNode();
          depth--;
        }
        ((NodeVisitor)storage).tail(sourceNode, depth);
        // Example: for a root with one child, the calls are head(root,0), head(child,1),
        // tail(child,1), tail(root,0), and then the walk ends here, so siblings of the root are
        // never visited.
        if (sourceNode == rootNode) {
          break;
        }
        sourceNode = sourceNode.nextSibling();
      }
    }
  }
}
