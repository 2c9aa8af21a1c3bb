/*
 * Orders Size objects by ascending height alone, returning the height difference, so equal heights
 * compare as 0 whatever the widths.
 */
package app.face.fragment;

import android.util.Size;

import java.util.Comparator;

public class SizeHeightComparator implements Comparator {

    public SizeHeightComparator(CaptureController captureController) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        Size size1 = (Size) o1;
        Size size2 = (Size) o2;
        return size1.getHeight() - size2.getHeight();
    }


}
