package app.text

import java.util.Deque
import java.util.LinkedList

object TextCounter
{

    internal class Counter
    {
        // Variation selectors FE0E and FE0F, the combining keycap 20E3 and the tag characters; any
        // run of them stays in the current cluster.
        private val extenders = setOf(0xfe0e,0xfe0f, 0x20e3) + TAG_RANGE
        val clusters = mutableListOf<InnerNode>()
        var current: InnerNode = InnerNode(0)
        var index: Int = 0
        var codePoint: Int = 0
        var state: Int = 0

        companion object
        {
            val TAG_RANGE = (0xE0020..0xE007F)
        }

        fun markEmoji()
        {
            current.isEmoji = true
        }


        fun flush()
        {
            state = STATE_START
            // An empty node is never stored, so a second flush only resets the state.
            if (current.codePoint.isNotEmpty())
            {
                clusters.add(current)
                current = InnerNode(index)
            }
        }

        fun count(): Int = clusters.size

        fun append()
        {
            current.codePoint.add(codePoint)
            // A supplementary code point such as U+1F600 takes a surrogate pair and advances index
            // by 2.
            index += Character.charCount(codePoint)
        }

        fun removeLast()
        {
            // Only reached right after a joiner was appended, so the deque is not empty; index
            // moves back so the joiner is read again.
            val lastCodePoint = current.codePoint.removeLast()
            index -= Character.charCount(lastCodePoint)
        }

        // Everything from 0 through '9' qualifies, including '#' and '*' besides the digits.
        fun isKeycapBase(codePoint: Int) = codePoint in 0..KEYCAP_CHAR


        // Mahjong tiles, playing cards and enclosed alphanumerics, including regional indicators
        fun isEmojiBase(codePoint: Int): Boolean = codePoint in 0x1F000..0x1F1FF

        fun isPictographic(codePoint: Int): Boolean =
            when (codePoint) {
                in 0x1F200..0x1FFFF,
                in 0x2500..0x2FFF -> true
                else -> {
                    isTextEmojiSymbol(codePoint)
                }
            }


        // 〰, ©, ®, ™
        fun isTextEmojiSymbol(codePoint: Int) =
            codePoint == 0x3030 || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x2122

        // Groups the code points into clusters, stopping once [limit] clusters have been found.
        fun scan(
            charSequence: CharSequence,
            limit: Int = charSequence.length
        )
        {
            while (index < charSequence.length)
            {
                codePoint = Character.codePointAt(charSequence, index)
                when
                {
                    state == STATE_AFTER_ZWJ ->
                    {
                        if (isPictographic(codePoint))
                        {
                            state = STATE_PICTOGRAPHIC_EMOJI
                            append()
                        }
                        else
                        {
                            // The joiner is dropped and then counted alone: U+1F600, U+200D, 'a'
                            // gives 3. At the end of the text it stays attached, so U+1F600,
                            // U+200D gives 1.
                            removeLast()
                            flush()
                        }
                    }
                    state == STATE_EMOJI_BASE ->
                    {
                        // Two regional indicators form one cluster; a third starts a new one. An
                        // extender continues the cluster.
                        if (codePoint in 0x1F1E6..0x1F1FF && current.codePoint.first() in 0x1F1E6..0x1F1FF)
                        {
                            append()
                            markEmoji()
                            flush()
                        }
                        else if (extenders.contains(codePoint))
                        {
                            state = STATE_EXTENDERS
                            append()
                        }
                        else
                        {
                            markEmoji()
                            flush()
                        }
                    }
                    state == STATE_INITIAL_KEYCAP ->
                    {
                        if (extenders.contains(codePoint))
                        {
                            state = STATE_EXTENDERS
                            append()
                        }
                        else
                        {
                            // Flushing without append() leaves index unchanged, so this code point
                            // is read again from STATE_START.
                            flush()
                        }
                    }
                    (state and STATE_ENDS_WITH_EMOJI_CHAR) != 0   ->   {
                        // A joiner or extender continues the cluster; anything else closes it as
                        // emoji and is read again.
                        when {
                            0x200D == codePoint -> {
                                state = STATE_AFTER_ZWJ
                                append()
                            }
                            extenders.contains(codePoint) || codePoint in 0x1F3FB..0x1F3FF -> {
                                state = STATE_EXTENDERS
                                append()
                            }
                            else -> {
                                markEmoji()
                                flush()
                            }
                        }
                    }
                    isEmojiBase(codePoint) ->
                    {
                        state = STATE_EMOJI_BASE
                        append()
                    }
                    isKeycapBase(codePoint) ->
                    {
                        state = STATE_INITIAL_KEYCAP
                        append()
                    }
                    isPictographic(codePoint) ->
                    {
                        state = STATE_PICTOGRAPHIC_EMOJI
                        append()
                    }
                    else ->
                    {
                        append()
                        flush()
                    }
                }
                // Clusters are added only by flush(); with limit <= 0 the loop stops after the
                // first code point.
                if(count() >= limit) {
                    break
                }
            }


            // Flush whatever remains of the last cluster.
            if (state != STATE_START)
            {
                // Pending pictographic, emoji-base or extender clusters are marked emoji; a
                // trailing keycap base or joiner cluster is not.
                if ((state and STATE_ENDS_WITH_EMOJI_CHAR) != 0)
                {
                    markEmoji()
                }
                flush()
            }
        }

    }

    data class InnerNode(
        /** index of the first code point of this node */
        val startIndex: Int,
        var isEmoji: Boolean = false,
        val codePoint: Deque<Int> = LinkedList(),
    )

    /**
     * Returns the number of characters in the given text, counting an emoji sequence as one.
     */
    fun count(charSequence: CharSequence): Int
    {
        // A new Counter per call, since it keeps index and state.
        val counter = Counter()
        counter.scan(charSequence)
        return counter.count()
    }

    // no cluster is in progress
    const val STATE_START = 0;

    // the last code point was a zero width joiner
    const val STATE_AFTER_ZWJ = 65536;

    // the last code point was a pictographic emoji
    const val STATE_PICTOGRAPHIC_EMOJI = 1;

    // the last code point was the first of a pair such as two regional indicators
    const val STATE_EMOJI_BASE = 257;

    // the last code point may start a keycap sequence
    const val STATE_INITIAL_KEYCAP = 16;

    // the last code point was a variation selector, keycap, tag or skin tone modifier
    const val STATE_EXTENDERS = 4097;
    // Low bit shared by STATE_PICTOGRAPHIC_EMOJI (1), STATE_EMOJI_BASE (257) and STATE_EXTENDERS
    // (4097); clear in STATE_AFTER_ZWJ and STATE_INITIAL_KEYCAP.
    const val STATE_ENDS_WITH_EMOJI_CHAR = 1;

    const val KEYCAP_CHAR = 0x39;

}
