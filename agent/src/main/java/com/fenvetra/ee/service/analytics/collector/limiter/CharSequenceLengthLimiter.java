package com.fenvetra.ee.service.analytics.collector.limiter;

/**
 * Limits the size by counting the number of characters and then returning an offset calculated by adding maxCharSequenceLength
 * to the start offset given.  This class assumes the start offset is included and the end offset is excluded for character indexes.
 */
public class CharSequenceLengthLimiter implements CharSequenceSizeLimiter
{

    private static final int DEFAULT_MAX_CHAR_SEQUENCE_LENGTH = 8191;

    private final int maxCharSequenceLength;

    public CharSequenceLengthLimiter()
    {
        maxCharSequenceLength = DEFAULT_MAX_CHAR_SEQUENCE_LENGTH;
    }

    /**
     * Zero is allowed and makes every non-empty range over the limit, returning its start offset.
     */
    public CharSequenceLengthLimiter(int maxCharSequenceLength)
    {
        if (maxCharSequenceLength < 0)
        {
            throw new IllegalArgumentException("maxCharSequenceLength can't be negative");
        }
        this.maxCharSequenceLength = maxCharSequenceLength;
    }

    public int getSizeLimitedOffset(CharSequence charSequence)
    {
        if (charSequence == null)
        {
            return -1;
        }
        else
        {
            return getSizeLimitedOffset(charSequence, 0, charSequence.length());
        }
    }

    public int getSizeLimitedOffset(CharSequence charSequence, int startInclusive, int endExclusive)
    {
        if (charSequence == null)
        {
            return -1;
        }

        int charSequenceLength = charSequence.length();
        // An empty sequence returns -1 before the offsets are checked, so any start and end are
        // accepted for it.
        if (charSequenceLength == 0)
        {
            return -1;
        }

        // A start equal to the length is rejected, so an empty range at the very end of the
        // sequence throws instead of returning -1.
        if (startInclusive < 0 || startInclusive >= charSequenceLength)
        {
            throw new IllegalArgumentException(String.format("startInclusive value [%s] was invalid for charSequence [%s]", startInclusive, charSequence));
        }

        if (endExclusive < startInclusive || endExclusive > charSequenceLength)
        {
            throw new IllegalArgumentException(String.format("endExclusive value [%s] was invalid for charSequence [%s]", endExclusive, charSequence));
        }

        // Only sequences longer than the limit are cut, so a range exactly maxCharSequenceLength
        // long returns -1.
        if (endExclusive-startInclusive <= maxCharSequenceLength)
        {
            return -1;
        }

        // The offset is absolute, not relative to the range: start 10 with limit 8191 gives 8201,
        // which is the exclusive end of the kept part.
        return startInclusive + maxCharSequenceLength;
    }
}
