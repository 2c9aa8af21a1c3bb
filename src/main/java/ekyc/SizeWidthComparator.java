/*
 * Comparator ordering android.util.Size values by descending width; the fragment argument is
 * unused.
 */
package ekyc;

import android.util.Size;

import java.util.Comparator;

public class SizeWidthComparator implements Comparator {

    public SizeWidthComparator(CaptureFragment fragment) {

    }

    @Override
    public int compare(Object o1, Object o2) {
        return ((Size) o2).getWidth() - ((Size) o1).getWidth();
    }
}
