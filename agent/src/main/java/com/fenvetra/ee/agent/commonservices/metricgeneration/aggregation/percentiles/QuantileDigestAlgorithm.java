/*
 * Estimates percentiles of reported long values with a quantile digest: a complete binary tree
 * laid out by node id, with root 1 and children 2n and 2n+1. Leaf firstLeaf+v counts value v, and
 * each inner node holds counts folded up from the leaves beneath it. Only nodes with counts are
 * kept in node2count. Each _report call bumps a leaf, grows the tree when the value exceeds what
 * the height holds, and merges sparse nodes into parents so the map stays near a size set by the
 * shared compressionFactor. getPercentile turns the map into sorted value ranges with counts and
 * walks their running total.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.util.MathUtils;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.agent.util.collection.hppc.LongCollection;
import com.fenvetra.ee.agent.util.collection.hppc.LongCursor;
import com.fenvetra.ee.agent.util.collection.hppc.LongLongCursor;
import com.fenvetra.ee.agent.util.collection.hppc.LongLongOpenHashMap;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.math.LongUtils;

import java.util.ArrayList;
import java.util.List;

public class QuantileDigestAlgorithm
        extends APercentileAlgorithm
{

    /**
     * Height 8 puts leaves at ids 128..255, so values 0..127 fit before any expansion.
     */
    private static final long INIT_HEIGHT = 8;
    private long height;
    /**
     * Shared by every instance; it sets both the merge threshold, count/compressionFactor, and the
     * map size, 3*compressionFactor, above which _report runs a full compress, so changing it
     * affects all digests at once.
     */
    public static final AgentVolatileLongImpl compressionFactor = new AgentVolatileLongImpl(1000L);
    private LongLongOpenHashMap node2count;
    /**
     * Largest value the current height holds, 2^(height-1)-1; _report expands the tree for
     * anything larger.
     */
    private long CURRENT_MAX_SUPPORTED_VALUE;
    /**
     * Leaf id of value 0, 2^(height-1); leaf ids run from here to twice this minus one.
     */
    private long nodeIdOfFirstLeaf;
    private static RangeComparator rangeComparator = new RangeComparator();
    /**
     * Raw values, collected only while debug logging is on, for comparing against exact results.
     */
    private final LongArrayList _dataForDebug;

    public QuantileDigestAlgorithm(double[] percentiles, ILogger loggerForPercentileDebug)
    {
        super(percentiles, loggerForPercentileDebug);
        height = INIT_HEIGHT;
        node2count = new LongLongOpenHashMap();
        CURRENT_MAX_SUPPORTED_VALUE = calculateCurrentMaxSupportedValue(INIT_HEIGHT);
        nodeIdOfFirstLeaf = calculateNodeIdOfFirstLeaf(INIT_HEIGHT);
        _dataForDebug = new LongArrayList();
    }


    /**
     * Compares the reported percentile, min and max with exact values from the raw data, using
     * only the first configured percentile; percentiles hold fractions, so it is scaled by 100 for
     * evaluate.
     */
    private void logDebugData(long reportedPercentile, long reportedMin, long reportedMax, long[] rawData)
    {
        double[] _data = new double[rawData.length];
        for (int i = 0; i < rawData.length; i++)
        {
            _data[i] = rawData[i];
        }


        double actual = evaluate(_data, 0, _data.length, percentiles[0] * 100);
        logger.debug("-------------------------------------------------------------------------\n");
        logger.debug(ArrayUtils.arrayFriendlyToString(_data));
        logger.debug("-------------------------------------------------------------------------\n");
        logger.debug("Method Option 2");
        logger.debug("Count = " + _data.length);
        logger.debug("Actual Percentile [" + percentiles[0] + "] = " + Math.round(actual));
        logger.debug("Reported Percentile [" + percentiles[0] + "] = " + reportedPercentile);
        logger.debug("Actual Min = " + min(_data));
        logger.debug("Reported Min = " + reportedMin);
        logger.debug("Actual Max = " + max(_data));
        logger.debug("Reported Max = " + reportedMax);
        logger.debug("-------------------------------------------------------------------------\n");
    }

    /**
     * Starts at Double.MAX_VALUE so any element replaces it; an empty array returns that start
     * value.
     */
    private double min(double[] data)
    {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] < min)
            {
                min = data[i];
            } // if
        }

        return min;
    }

    private double max(double[] data)
    {
        // Starts at -Double.MAX_VALUE, the most negative finite double, since Double.MIN_VALUE is
        // positive.
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] > max)
            {
                max = data[i];
            }
        }

        return max;
    }

    /**
     * Exact percentile of values[begin..begin+length) for p in (0,100], using position p*(n+1)/100
     * and linear interpolation on a sorted copy; for {10,20,30,40} and p=50, pos is 2.5, so the
     * result is 20+0.5*(30-20)=25.
     */
    public double evaluate(double[] values, int begin, int length, double p)
    {
        if (p > 100 || p <= 0)
        {
            throw new IllegalArgumentException("invalid quantile value: " + p);
        }
        if (length == 0)
        {
            return Double.NaN;
        }
        if (length == 1)
        {
            return values[begin];
        }
        double n = (double) length;
        double pos = p * (n + 1) / 100;
        double fpos = Math.floor(pos);
        int intPos = (int) fpos;
        double dif = pos - fpos;
        double[] sorted = new double[length];
        System.arraycopy(values, begin, sorted, 0, length);
        ArrayUtilsHelper.sort(sorted);

        // Positions outside [1,n) clamp to the ends, so p=100 on four values (pos 5) returns the
        // largest.
        if (pos < 1)
        {
            return sorted[0];
        }
        if (pos >= n)
        {
            return sorted[length - 1];
        }
        double lower = sorted[intPos - 1];
        double upper = sorted[intPos];
        return lower + dif * (upper - lower);
    }

    @Override
    protected void _report(long value)
    {
        synchronized (this)
        {
            count++;
            // The first value sets both min and max, so the zeros left by init never leak into the
            // result.
            if (count == 1)
            {
                _min = value;
                _max = value;
            }
            else
            {
                _min = value < _min ? value : _min;
                _max = value > _max ? value : _max;
            }
            // Expanding before computing the leaf is needed because getNodeIdOfLeafForValue adds
            // the value to nodeIdOfFirstLeaf without checking its range.
            if (value > CURRENT_MAX_SUPPORTED_VALUE)
            {
                expandTree(value);
            }
            long leaf = getNodeIdOfLeafForValue(value);
            // An absent leaf reads as zero, so the first report of a value stores 1.
            node2count.put(leaf, getCountForNodeId(leaf) + 1L);
            // A cheap fold along the new leaf's path; the full pass below runs only once the map
            // outgrows three times the compression factor.
            compressUpward(leaf);
            if (node2count.Size() > (3 * compressionFactor.get()))
            {
                compress();
            }
            if (logger.isDebugEnabled())
            {
                _dataForDebug.add(value);
            } // if
        }
    }

    private void init()
    {
        count = 0;
        _max = 0L;
        _min = 0L;
        node2count.clear();
        _dataForDebug.clear();
    }

    /**
     * For height 8 this is 2^7-1 = 127.
     */
    private static long calculateCurrentMaxSupportedValue(long height)
    {
        return (MathUtils.powBaseTwo(height - 1) - 1);
    }

    /**
     * Doubles the value's top set bit and turns its bit position into a height one greater; for
     * 200 the top bit is 128, doubled 256 at position 8, giving height 9, whose range reaches 255.
     */
    private long calculateNewHeight(long value)
    {
        // the new height has to allow for more than the value
        return (63 - LongUtils.numberOfLeadingZeros(LongUtils.highestOneBit(value) << 1)) + 1;
    }

    private long getNodeIdOfLeafForValue(long value)
    {
        // This method assumes that the number is on range [0,MAX_VALUE]. If the input is greater than MAX_VALUE,
        // the result is undefined.
        return (nodeIdOfFirstLeaf + value);
    }

    private long getValueForLeafNodeId(long nodeId)
    {
        // This method assumes a node with this id exists

        return nodeId - nodeIdOfFirstLeaf;
    }

    /**
     * Calculate first node id given the height of the tree
     */
    private static long calculateNodeIdOfFirstLeaf(long height)
    {

        return (MathUtils.powBaseTwo(height - 1));
    }

    private boolean isRoot(long nodeId)
    {
        return nodeId == 1L;
    }

    private boolean isLeaf(long nodeId)
    {
        return (nodeId >= nodeIdOfFirstLeaf);
    }

    /**
     * @param nodeId
     * @return this method assumes the node has a sibling. No validation is performed.
     */
    private long getSibling(long nodeId)
    {
        // Even ids are left children and odd ids right children, so 130 pairs with 131.
        return (nodeId % 2L == 0L) ? nodeId + 1 : nodeId - 1;
    }

    private long getParent(long nodeId)
    {
        // Integer halving maps both 2n and 2n+1 to n.
        return (nodeId / 2L);
    }

    private long getLeftChild(long nodeId)
    {
        return (2 * nodeId);
    }

    private long getRightChild(long nodeId)
    {
        return (2 * nodeId + 1L);
    }

    /**
     * Smallest value a node covers, reached by following left children to a leaf; max mirrors this
     * on the right, so at height 8 node 2 covers 0..63.
     */
    private long min(long nodeId)
    {
        while (!isLeaf(nodeId))
        {
            nodeId = getLeftChild(nodeId);
        }
        return (getValueForLeafNodeId(nodeId));
    }

    private long max(long nodeId)
    {
        while (!isLeaf(nodeId))
        {
            nodeId = getRightChild(nodeId);
        }
        return (getValueForLeafNodeId(nodeId));
    }

    @Override
    protected void reinit(double[] percentiles)
    {
        init();

    }

    /**
     * Rebuilds the map for a taller tree so the old tree becomes the leftmost subtree of the new
     * root; a node at a level starting at L moves to k+L*(2^d-1), d being the height gain.
     */
    private void expandTree(long value)
    {
        // we need to expand the tree to be tall enough to accommodate the new value
        // compute new height. the new height must allow for more than the value
        long newHeight = calculateNewHeight(value);

        // compute nodes ids for the new height vector.
        // a node x whose level starts at id L (a power of two) maps to x + L*heightFactor on the new height
        LongLongOpenHashMap newNode2count = new LongLongOpenHashMap();
        long heightFactor = MathUtils.powBaseTwo(newHeight - height) - 1L;
        final long[] keys = node2count.keys().ToArray();
        ArrayUtilsHelper.sort(keys);
        for (long k : keys)
        {
            // Finds L, the largest power of two not above k; for k=130 the loop stops at 128.
            long levelFactor = 1;
            while (levelFactor <= k / 2)
            {
                levelFactor <<= 1;
            } // while
            // With a gain of 1, leaf 130 (value 2) moves to 258 = 256+2, keeping its value, and
            // root 1 moves to 2.
            newNode2count.put(k + (levelFactor) * heightFactor, node2count.get(k));
        } // for

        node2count = newNode2count;
        height = newHeight;
        // Both derived values are recomputed from the new height so leaf lookups and the expansion
        // check match the remapped keys.
        CURRENT_MAX_SUPPORTED_VALUE = calculateCurrentMaxSupportedValue(height);
        nodeIdOfFirstLeaf = calculateNodeIdOfFirstLeaf(height);
        // will compress now to reduce the tree size
        compress();
    }

    /**
     * Offers each stored node one merge into its parent via compressNode; unlike compressUpward,
     * merged parents are not carried further up.
     */
    private void compress()
    {
        // try to merge every node currently in the map into its parent
        LongCollection keysContainer = node2count.keys();
        ADIterator<LongCursor> it = new ADIterator<LongCursor>(keysContainer);
        while (it.hasNext())
        {
            long node = it.next().value;
            compressNode(node);
        }

    }

    /**
     * Walks toward the root, folding node, sibling and parent into the parent while their sum is
     * at most count/compressionFactor; with count 5000 and factor 1000 the threshold is 5, so
     * leaves holding 1 and 2 under an empty parent become a parent of 3, and the walk continues
     * there.
     */
    private void compressUpward(long currentNodeId)
    {
        // merge the node with its sibling into the parent, moving up while the counts stay under the threshold
        double threshold = Math.floor(count / compressionFactor.get());
        long countAtCurrentNode = getCountForNodeId(currentNodeId);
        // The root has no sibling or parent, so the walk ends there.
        while (!isRoot(currentNodeId))
        {
            long siblingNodeId = getSibling(currentNodeId);
            long countAtSibling = getCountForNodeId(siblingNodeId);
            long parentNodeId = getParent(currentNodeId);
            long countAtParent = getCountForNodeId(parentNodeId);
            if ((countAtCurrentNode + countAtSibling + countAtParent) > threshold)
            {
                break;
            }
            // remove all nodes and replace by the parent with the sum
            node2count.put(parentNodeId, countAtParent + countAtCurrentNode + countAtSibling);
            node2count.remove(currentNodeId);
            node2count.remove(siblingNodeId);
            currentNodeId = parentNodeId;
            // Carries the merged sum up so the next step tests the parent against its own sibling.
            countAtCurrentNode = countAtParent + countAtCurrentNode + countAtSibling;
        }
    }

    /**
     * One merge step like compressUpward's, but the sum must be strictly below the threshold and
     * it does not climb.
     */
    private void compressNode(long currentNodeId)
    {
        double threshold = Math.floor(count / compressionFactor.get());
        long countAtCurrentNode = getCountForNodeId(currentNodeId);
        long siblingNodeId = getSibling(currentNodeId);
        long countAtSiblingNode = getCountForNodeId(siblingNodeId);
        long parentNodeId = getParent(currentNodeId);
        long countAtParentNode = getCountForNodeId(parentNodeId);

        if ((countAtParentNode + countAtCurrentNode + countAtSiblingNode) < threshold)
        {
            // remove all nodes and replace by the parent with the sum
            node2count.put(parentNodeId, countAtParentNode + countAtCurrentNode + countAtSiblingNode);
            node2count.remove(currentNodeId);
            node2count.remove(siblingNodeId);
        }
    }

    /**
     * Callers treat an id missing from the map as a count of zero.
     */
    private long getCountForNodeId(long nodeId)
    {
        return node2count.get(nodeId);
    }

    /**
     * percentile is a fraction; with ranges 0..3 (count 2) and 4..7 (count 3), 0.5 gives a target
     * of 2.5, the running sum 2 is not above it, 5 is, so 7 is returned; returning a range's upper
     * end can exceed the true value by up to the range's width.
     */
    @Override
    protected long getPercentile(double percentile)
    {
        if (count == 0L)
        {
            return 0L;
        }
        List<long[]> ranges = postOrder();
        long s = 0;
        for (long[] r : ranges)
        {
            s += r[2];
            if (s > ((percentile) * count))
            {
                return r[1];
            }
        }
        // Reached when percentile*count is not below the total, as with 1.0; the last range's
        // upper end is returned.
        return ranges.get(ranges.size() - 1)[1];
    }

    /**
     * Grows with the tree height, since CURRENT_MAX_SUPPORTED_VALUE roughly doubles with each
     * added level.
     */
    public double getEPS()
    {
        return (CURRENT_MAX_SUPPORTED_VALUE) / compressionFactor.get();
    }

    /**
     * Turns every stored node into {lowest value, highest value, count} for the leaves it covers,
     * then sorts with the shared rangeComparator.
     */
    private List<long[]> postOrder()
    {
        ArrayList<long[]> ranges = new ArrayList<long[]>();
        ADIterator<LongLongCursor> cursor = new ADIterator<LongLongCursor>(node2count);
        while (cursor.hasNext())
        {
            LongLongCursor entry = cursor.next();
            ranges.add(new long[]{min(entry.key), max(entry.key), entry.value});
        }
        CollectionHelper.sort(ranges, rangeComparator);
        return ranges;
    }
}
