/*
 * Comparator ordering android.util.Size values by ascending height; the fragment argument is
 * unused.
 */
package ekyc;

import android.util.Size;

import java.util.Comparator;

public class SizeHeightComparator implements Comparator {

    public SizeHeightComparator(CameraFragment fragment) {

    }

    @Override
    public int compare(Object o1, Object o2) {
        return ((Size) o1).getHeight() - ((Size) o2).getHeight();
    }
}
