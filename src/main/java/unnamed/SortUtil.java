/*
 * Two routines on int arrays: binarySearch finds a value's index in an ascending range [start,
 * end), or -1, and shellSort reorders keys and values together so values fall from highest to
 * lowest.
 */
package unnamed;

public final class SortUtil
{
    private static final int[] gaps = {0, 1, 4, 13, 40, 121, 364, 1093};

    public static int binarySearch(int target, int[] array, int start, int end)
    {
        int low = start;
        int high = end - 1;
        while (low <= high)
        {
            int mid = (low + high) / 2;

            if (array[mid] < target)
            {
                low = mid + 1;
            }
            else if (array[mid] > target)
            {
                high = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -1;
    }

    public static void shellSort(int[] keys, int[] values, int start, int count)
    {
        int i;

        // Picks the largest gap below count: count 30 stops the scan at 40 and steps back to 13,
        // so the passes use 13, 4 and 1; gaps[0] ends the loop, and count 0 or 1 sorts nothing.
        for (i = 1; gaps[i] < count; i++)
        {
        }

        for (i--; i > 0; i--)
        {
            int h = gaps[i];
            for (int j = h; j < count; j++)
            {
                int insertedKey = keys[j];
                int insertedValue = values[j];

                int k = j - h;

                while (k >= 0 && insertedValue > values[k])
                {
                    keys[k + h] = keys[k];
                    values[k + h] = values[k];

                    k -= h;
                }
                keys[k + h] = insertedKey;
                values[k + h] = insertedValue;
            }

        }
    }
}
