/*
 * Reads a spread index and then exactly two optional links, and passes the index together with the
 * two-element list to every event listener's onItemsLoaded.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class SpreadLinkHandler implements ViewerCore.StreamHandler {

    public final ViewerCore viewer;

    public SpreadLinkHandler(ViewerCore viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean handle(DataInputStream in) throws IOException {
        int spreadIndex = in.readInt();
        ArrayList<OptionalLink> links = new ArrayList<>();
        // Each of the two slots starts with a presence boolean; an absent slot becomes an empty
        // OptionalLink, so the list always holds two elements in stream order.
        for (int i = 0; i < 2; i++) {
            final OptionalLink link;
            if (!in.readBoolean()) {
                link = new OptionalLink();
            } else {
                // A present link's fields arrive as start offset, end offset, target URL, text,
                // then label. The command target takes only the start offset and the URL, while
                // the end offset is kept on the link alone.
                final int startOffset = in.readInt();
                final int endOffset = in.readInt();
                final String absoluteTargetURL = ViewerCore.readText(viewer, in);
                final String text = ViewerCore.readText(viewer, in);
                final String label = ViewerCore.readText(viewer, in);
                final MarsView.CommandTarget target = new MarsView.CommandTarget(startOffset,
                        absoluteTargetURL);
                link = new OptionalLink(startOffset, endOffset, text, label, target);
            }

            links.add(link);
        }

        for (ViewerEventListener listener : viewer.eventListeners) {
            listener.onItemsLoaded(spreadIndex, links);
        }

        return true;
    }
}
