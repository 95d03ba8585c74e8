/*
 * Wraps a list of display features as a value object whose equality, hash and text form all come
 * from that list.
 */
package layout;

import collections.CollectionUtils;

import java.util.List;

public final class WindowLayoutInfo {

    public final List displayFeatures;

    public WindowLayoutInfo(List list) {
        this.displayFeatures = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals this one even with an
        // equal list.
        if (obj == null || !WindowLayoutInfo.class.equals(obj.getClass())) {
            return false;
        }
        return this.displayFeatures.equals(((WindowLayoutInfo) obj).displayFeatures);
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        // For features A and B this gives WindowLayoutInfo{ DisplayFeatures[A, B] }.
        return CollectionUtils.joinToString(this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", null);
    }
}
